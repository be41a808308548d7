/*
 * Shared contract: each sampler derives one int from a world and a position.
 */
package com.zalmeren.voxelmap;

import unnamed.akd;
import unnamed.co;

interface IntSampler {
   int sample(akd world, co pos);
}
