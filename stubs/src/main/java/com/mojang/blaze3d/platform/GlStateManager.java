/* Stand-in for the host (an older Minecraft, for the back-ported rendering classes; no place in today's host): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public static void _bindTexture(int texture) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public enum SourceFactor {
        ONE,
        ONE_MINUS_DST_COLOR,
        SRC_ALPHA
    }

    public enum DestFactor {
        ONE_MINUS_SRC_ALPHA,
        ONE_MINUS_SRC_COLOR,
        ZERO
    }
}
