/*
 * Implements IntSampler by passing the position straight to world.b(pos) and returning that int
 * unchanged.
 */
package com.zalmeren.voxelmap;

import unnamed.akd;
import unnamed.co;

final class FirstLookupSampler implements IntSampler {
   private SamplerOwner owner;

   FirstLookupSampler(SamplerOwner owner) {
   }

   @Override
   public final int sample(akd world, co pos) {
      return world.b(pos);
   }
}
