package com.zalmeren.voxelmap;

/**
 * The owner the old version's samplers (002: ConstantSampler, ColumnSampler, ...) keep a field of.
 * No folder holds the old class; the samplers never read the field, so it needs no members.
 */
final class SamplerOwner {
}
