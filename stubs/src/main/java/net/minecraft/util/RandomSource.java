/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.util;

import java.util.Random;

/** A seeded random source. */
public class RandomSource {
    private final Random random;

    private RandomSource(long seed) {
        this.random = new Random(seed);
    }

    public static RandomSource create(long seed) {
        return new RandomSource(seed);
    }

    public void setSeed(long seed) {
        this.random.setSeed(seed);
    }

    public int nextInt(int bound) {
        return this.random.nextInt(bound);
    }
}
