/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.pipeline;

/** How a draw is shaded and blended on the stand-in GPU: only its name is kept. */
public class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
