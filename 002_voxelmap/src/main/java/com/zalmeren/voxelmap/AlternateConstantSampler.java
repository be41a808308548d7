/*
 * Implements IntSampler by ignoring world and position and returning the result of the static
 * ajm.b() call.
 */
package com.zalmeren.voxelmap;

import unnamed.ajm;
import unnamed.akd;
import unnamed.co;

final class AlternateConstantSampler implements IntSampler {
   private SamplerOwner owner;

   AlternateConstantSampler(SamplerOwner owner) {
   }

   @Override
   public final int sample(akd world, co pos) {
      return ajm.b();
   }
}
