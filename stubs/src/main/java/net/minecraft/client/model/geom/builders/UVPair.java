/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.model.geom.builders;

/** A texture coordinate pair packed in a long: u's float bits high, v's low. */
public final class UVPair {
    private UVPair() {
    }

    public static long pack(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
