/*
 * Implements IntSampler by ignoring world and position and returning the static ajm.a() result on
 * each call.
 */
package com.zalmeren.voxelmap;

import unnamed.ajm;
import unnamed.akd;
import unnamed.co;

final class ConstantSampler implements IntSampler {
   private SamplerOwner owner;

   ConstantSampler(SamplerOwner owner) {
   }

   @Override
   public final int sample(akd world, co pos) {
      return ajm.a();
   }
}
