/*
 * Returns the dimension's scale, letting a positive map-option override replace any value other
 * than 1.0; e.g. vanilla 8.0 with override 4.0 gives 4.0, while override 0 gives 8.0.
 */
package com.zalmeren.voxelmap.util;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.world.level.dimension.DimensionType;

public final class DimensionScale {
   private DimensionScale() {
   }

   public static double of(DimensionType dimensionType) {
      double vanilla = dimensionType.f_63859_();
      if (vanilla == 1.0D) {
         return vanilla;
      } else {
         double override = VoxelConstants.getVoxelMapInstance().getMapOptions().netherScaleOverride();
         return override > 0.0D ? override : vanilla;
      }
   }
}
