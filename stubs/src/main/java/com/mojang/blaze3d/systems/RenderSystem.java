/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import net.minecraft.client.Minecraft;

/** The render system's shared objects. */
public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /** Throws unless called on the client's thread, which renders. */
    public static void assertOnRenderThread() {
        if (!Minecraft.getInstance().isSameThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }
}
