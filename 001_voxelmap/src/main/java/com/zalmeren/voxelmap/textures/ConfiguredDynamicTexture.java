/*
 * Lets the mod change the sampler a DynamicTexture built from a NativeImage is drawn with, by
 * writing the inherited sampler field directly.
 */
package com.zalmeren.voxelmap.textures;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuSampler;

import java.util.function.Supplier;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** A dynamic texture whose sampler the mod chooses. */
public class ConfiguredDynamicTexture extends DynamicTexture {
    public ConfiguredDynamicTexture(Supplier<String> label, NativeImage image) {
        super(label, image);
    }

    public void setSampler(GpuSampler sampler) {
        this.sampler = sampler;
    }
}
