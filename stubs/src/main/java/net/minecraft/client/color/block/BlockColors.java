/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks' tint providers; the game registers them once, when the client starts. */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    public static BlockColors createDefault() {
        BlockColors colors = new BlockColors();
        colors.register((state, level, pos, tintIndex) -> level != null && pos != null ? BiomeColors.getAverageGrassColor(level, pos) : 0xFF91BD59,
                Blocks.GRASS_BLOCK);
        colors.register((state, level, pos, tintIndex) -> level != null && pos != null ? BiomeColors.getAverageFoliageColor(level, pos) : 0xFF48B518,
                Blocks.OAK_LEAVES);
        colors.register((state, level, pos, tintIndex) -> level != null && pos != null ? BiomeColors.getAverageWaterColor(level, pos) : -1,
                Blocks.WATER, Blocks.BUBBLE_COLUMN);
        return colors;
    }

    public void register(BlockColor blockColor, Block... blocks) {
        for (Block block : blocks) {
            this.blockColors.put(block, blockColor);
        }
    }

    /** The tint of a state's tint index where no world says otherwise, or null when its block has no provider. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        BlockColor color = this.blockColors.get(state.getBlock());
        return color == null ? null : s -> color.getColor(s, null, null, tintIndex);
    }
}
