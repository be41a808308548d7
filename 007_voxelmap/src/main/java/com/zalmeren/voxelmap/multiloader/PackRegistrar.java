/*
 * Declares one operation that registers a pack from a packId and displayName.
 */
package com.zalmeren.voxelmap.multiloader;

import net.minecraft.class_2561;
import net.minecraft.class_2960;

public interface PackRegistrar {
    void registerPack(class_2960 packId, class_2561 displayName);
}
