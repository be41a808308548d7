/*
 * Implements IntSampler by passing the position to world.c(pos) and returning that int unchanged.
 */
package com.zalmeren.voxelmap;

import unnamed.akd;
import unnamed.co;

final class SecondLookupSampler implements IntSampler {
   private SamplerOwner owner;

   SecondLookupSampler(SamplerOwner owner) {
   }

   @Override
   public final int sample(akd world, co pos) {
      return world.c(pos);
   }
}
