/*
 * Backs a DynamicTexture with a fresh width x height NativeImage. Size reads and setRGB go
 * straight to that image, so pixel writes change only the CPU-side copy until the texture is
 * uploaded.
 */
package com.zalmeren.voxelmap.util;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.DynamicTexture;

/** A texture whose pixels the mod changes in place and then uploads. */
public class MutableNativeImageBackedTexture extends DynamicTexture {
    public MutableNativeImageBackedTexture(String label, int width, int height) {
        super(() -> label, new NativeImage(width, height, true));
    }

    public int getWidth() {
        return this.getPixels().getWidth();
    }

    public int getHeight() {
        return this.getPixels().getHeight();
    }

    public void setRGB(int x, int y, int argb) {
        this.getPixels().setPixel(x, y, argb);
    }
}
