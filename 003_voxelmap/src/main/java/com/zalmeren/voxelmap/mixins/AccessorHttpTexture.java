/*
 * Mixin interface: casting an HttpTexture to it gives outside code its file field and a way to run
 * its processLegacySkin on a supplied image.
 */
package com.zalmeren.voxelmap.mixins;

import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;

import net.minecraft.client.renderer.texture.HttpTexture;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(HttpTexture.class)
public interface AccessorHttpTexture {
    @Accessor("file")
    File voxelmap$getFile();

    @Invoker("processLegacySkin")
    NativeImage voxelmap$processLegacySkin(NativeImage image);
}
