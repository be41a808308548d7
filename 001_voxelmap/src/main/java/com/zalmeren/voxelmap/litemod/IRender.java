package com.zalmeren.voxelmap.litemod;

import net.minecraft.entity.Entity;
import net.minecraft.util.ResourceLocation;

/** Implemented on the old host's entity renderers to make their protected texture lookup public. */
public interface IRender {
    ResourceLocation publicGetEntityTexture(Entity entity);
}
