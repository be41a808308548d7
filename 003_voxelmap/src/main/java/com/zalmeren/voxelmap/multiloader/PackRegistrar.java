/*
 * Defines a single loader-specific hook that registers a resource pack under an id with a display
 * title.
 */
package com.zalmeren.voxelmap.multiloader;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * Registers a resource pack through the loader-specific hook.
 */
public interface PackRegistrar {
    void registerPack(Identifier id, Component title);
}
