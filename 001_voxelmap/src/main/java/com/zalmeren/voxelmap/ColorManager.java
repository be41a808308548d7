package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import net.minecraft.util.ARGB;

/** The colours the map paints blocks in, as 0xAABBGGRR. */
public class ColorManager {
    /**
     * A block state's colour with the tint it has where no biome says otherwise. The position is
     * where the colour is wanted; the default tint does not depend on it.
     */
    public int getBlockColorWithDefaultTint(MutableBlockPos blockPos, int blockStateID) {
        return ARGB.toABGR(BlockRepository.getStateById(blockStateID).getBlock().mapColor());
    }
}
