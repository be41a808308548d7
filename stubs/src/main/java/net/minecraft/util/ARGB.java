/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.util;

/** Colours packed as ARGB ints. */
public final class ARGB {
    private ARGB() {
    }

    public static int alpha(int color) {
        return color >>> 24;
    }

    public static int red(int color) {
        return color >> 16 & 0xFF;
    }

    public static int green(int color) {
        return color >> 8 & 0xFF;
    }

    public static int blue(int color) {
        return color & 0xFF;
    }

    public static int color(int alpha, int red, int green, int blue) {
        return (alpha & 0xFF) << 24 | (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
    }

    /** 0xAABBGGRR to 0xAARRGGBB: red and blue swap places. */
    public static int fromABGR(int abgr) {
        return abgr & 0xFF00FF00 | (abgr & 0xFF) << 16 | abgr >> 16 & 0xFF;
    }

    /** 0xAARRGGBB to 0xAABBGGRR. */
    public static int toABGR(int argb) {
        return fromABGR(argb);
    }

    /** Each colour channel scaled by {@code scale}, alpha kept. */
    public static int scaleRGB(int color, float scale) {
        return color(alpha(color), Math.clamp((int) (red(color) * scale), 0, 255),
                Math.clamp((int) (green(color) * scale), 0, 255), Math.clamp((int) (blue(color) * scale), 0, 255));
    }

    /** Channel-wise product of two colours. */
    public static int multiply(int a, int b) {
        return color(alpha(a) * alpha(b) / 255, red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }
}
