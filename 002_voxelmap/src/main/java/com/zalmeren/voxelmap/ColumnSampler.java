/*
 * Implements IntSampler from the world alone: the position is ignored and world.o() is returned.
 */
package com.zalmeren.voxelmap;

import unnamed.akd;
import unnamed.co;

final class ColumnSampler implements IntSampler {
   private SamplerOwner owner;

   ColumnSampler(SamplerOwner owner) {
   }

   @Override
   public final int sample(akd world, co pos) {
      return world.o();
   }
}
