package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import net.minecraft.core.BlockPos;
import net.minecraft.util.ARGB;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The colours the maps paint blocks in, as ARGB. */
public class ColorManager {
    /**
     * A block state's colour at a place: its block's map colour, multiplied by the tint of its
     * first tint index where the block has a colour provider (grass, leaves, water...).
     */
    public int getBlockColor(BlockAndTintGetter level, BlockPos pos, BlockState state) {
        int color = state.getBlock().mapColor();
        BlockTintSource tint = BlockTintSource.get(state, 0);
        if (tint != null) {
            color = ARGB.multiply(color, tint.colorInWorld(state, level, pos) | 0xFF000000);
        }
        return color;
    }

    /**
     * A block state's colour where no biome says otherwise, as 0xAABBGGRR: its map colour times
     * its tint's default. The position is where the colour is wanted; the default doesn't depend on it.
     */
    public int getBlockColorWithDefaultTint(MutableBlockPos blockPos, int blockStateID) {
        BlockState state = BlockRepository.getStateById(blockStateID);
        int color = state.getBlock().mapColor();
        BlockTintSource tint = BlockTintSource.get(state, 0);
        if (tint != null) {
            color = ARGB.multiply(color, tint.color(state) | 0xFF000000);
        }
        return ARGB.toABGR(color);
    }
}
