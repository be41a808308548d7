/*
 * Declares one callback method that receives a ResourceManager argument named resourceManager.
 */
package com.zalmeren.voxelmap.interfaces;

import net.minecraft.server.packs.resources.ResourceManager;

public interface IReloadListener {
    void onResourceManagerReload(ResourceManager resourceManager);
}
