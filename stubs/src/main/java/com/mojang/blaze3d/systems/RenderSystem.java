/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import launcher.DrawRecord;

/** The render system's shared objects. */
public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();

    private RenderSystem() {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /** Clears the bound target's buffers named by the GL mask bits; recorded. */
    public static void clear(int mask, boolean checkError) {
        DrawRecord.add("clear " + mask);
    }

    public static void assertOnRenderThread() {
    }
}
