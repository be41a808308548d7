/*
 * Declares one callback method that receives a class_3300 argument named resourceManager.
 */
package com.zalmeren.voxelmap.interfaces;

import net.minecraft.class_3300;

public interface IReloadListener {
    void onResourceManagerReload(class_3300 resourceManager);
}
