/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.util;

/** Math helpers. */
public final class Mth {
    private Mth() {
    }

    public static float cos(float value) {
        return (float) Math.cos(value);
    }
}
