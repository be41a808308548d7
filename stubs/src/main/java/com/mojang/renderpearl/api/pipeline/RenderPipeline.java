/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.pipeline;

import net.minecraft.resources.Identifier;

/** A GPU pipeline, known by its location. */
public class RenderPipeline {
    private final Identifier location;

    public RenderPipeline(Identifier location) {
        this.location = location;
    }

    public Identifier getLocation() {
        return this.location;
    }

    @Override
    public String toString() {
        return this.location.toString();
    }
}
