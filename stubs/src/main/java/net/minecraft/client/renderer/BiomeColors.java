/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** The biome colours at a position; the launcher's world is all plains. */
public final class BiomeColors {
    private BiomeColors() {
    }

    public static int getAverageGrassColor(BlockAndTintGetter level, BlockPos pos) {
        return 0xFF91BD59;
    }

    public static int getAverageFoliageColor(BlockAndTintGetter level, BlockPos pos) {
        return 0xFF77AB2F;
    }

    public static int getAverageWaterColor(BlockAndTintGetter level, BlockPos pos) {
        return 0xFF3F76E4;
    }
}
