package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.world.level.dimension.DimensionType;

// Resolves the X/Z scale factor between a dimension and the overworld.
// Dimensions with a vanilla coordinateScale() of 1.0 use it as is; for any
// other dimension a positive netherScaleOverride from the map options takes
// precedence over the vanilla value.
public final class DimensionScale {
    private DimensionScale() {}

    /**
     * For a dimension whose vanilla scale is 8.0, an override of 0 returns 8.0 and an override of
     * 4.0 returns 4.0.
     */
    public static double of(DimensionType type) {
        double vanilla = type.coordinateScale();
        // Exact comparison, so a scale of 1.0 returns before the map options are read at all.
        if (vanilla == 1.0) {
            return vanilla;
        }
        double override = VoxelConstants.getVoxelMapInstance().getMapOptions().netherScaleOverride();
        // A zero or negative override falls back to the vanilla scale.
        return override > 0 ? override : vanilla;
    }
}
