package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

/**
 * Builds an edge mask around undiscovered (transparent) map pixels from a
 * distance field and uploads the per-pixel alpha as an RGBA texture.
 */
final class FogMask {

    /** Mask resolution. */
    static final int SIZE = 128;

    private FogMask() {
    }

    /**
     * @param colors ARGB map pixels; a zero alpha marks undiscovered land
     * @param width  width of the pixel array
     */
    static NativeImage build(int[] colors, int width) {
        int[] alphas = alphas(colors, width);
        if (alphas == null) {
            return null;
        }
        NativeImage image = new NativeImage(SIZE, SIZE, true);
        for (int i = 0; i < alphas.length; i++) {
            // Row-major index i maps to column i % SIZE and row i / SIZE. The three color channels
            // are equal, so channel order cannot change the gray.
            image.setPixel(i % SIZE, i / SIZE, alphas[i] << 24 | 0x00222222);
        }
        return image;
    }

    /** Computes the mask alphas; returns null when no pixel is undiscovered. */
    static int[] alphas(int[] colors, int width) {
        // Width must be positive. Pixels past whole multiples of SIZE get distances but are never
        // sampled below.
        int height = colors.length / width;

        // Brushfire outward from undiscovered (transparent) pixels, in pixels.
        float[] distance = new float[colors.length];
        // Float.MAX_VALUE + 1 rounds back to Float.MAX_VALUE, so unreached pixels never overflow
        // to infinity.
        Arrays.fill(distance, Float.MAX_VALUE);
        boolean any = false;
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] >>> 24) == 0) {
                distance[i] = 0;
                any = true;
            }
        }
        if (!any) {
            return null;
        }
        // Two-pass chamfer transform: this pass pulls from the left and the row above, the next
        // from the right and the row below. Straight steps cost 1 and diagonals sqrt(2), so two
        // across and one down gives 2.414 against the exact 2.236.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float d = distance[i];
                if (x > 0) d = Math.min(d, distance[i - 1] + 1);
                if (y > 0) {
                    d = Math.min(d, distance[i - width] + 1);
                    if (x > 0) d = Math.min(d, distance[i - width - 1] + DIAGONAL);
                    if (x < width - 1) d = Math.min(d, distance[i - width + 1] + DIAGONAL);
                }
                distance[i] = d;
            }
        }
        for (int y = height - 1; y >= 0; y--) {
            for (int x = width - 1; x >= 0; x--) {
                int i = y * width + x;
                float d = distance[i];
                if (x < width - 1) d = Math.min(d, distance[i + 1] + 1);
                if (y < height - 1) {
                    d = Math.min(d, distance[i + width] + 1);
                    if (x < width - 1) d = Math.min(d, distance[i + width + 1] + DIAGONAL);
                    if (x > 0) d = Math.min(d, distance[i + width - 1] + DIAGONAL);
                }
                distance[i] = d;
            }
        }

        // Downsample (min: an edge anywhere in a block fades the whole block)
        // and fade smoothly over the nearest 10 pixels of discovered land.
        int scaleX = width / SIZE;
        int scaleY = height / SIZE;
        int[] alphas = new int[SIZE * SIZE];
        for (int my = 0; my < SIZE; my++) {
            for (int mx = 0; mx < SIZE; mx++) {
                float d = Float.MAX_VALUE;
                for (int y = my * scaleY; y < (my + 1) * scaleY; y++) {
                    for (int x = mx * scaleX; x < (mx + 1) * scaleX; x++) {
                        d = Math.min(d, distance[y * width + x]);
                    }
                }
                // Inverted smoothstep: d = 0 gives 255, d = 5 gives 128, and d of 10 or more gives
                // 0.
                float t = Math.min(d / 10, 1);
                alphas[my * SIZE + mx] = Math.round((1 - t * t * (3 - 2 * t)) * 255);
            }
        }
        return alphas;
    }

    private static final float DIAGONAL = (float) Math.sqrt(2);

    static Identifier register(Identifier id, NativeImage mask) {
        // A null mask releases any texture under this id and returns null.
        if (mask == null) {
            Minecraft.getInstance().getTextureManager().release(id);
            return null;
        }
        ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap fog mask", mask);
        texture.setSampler(RenderUtils.getSampler(true, false));
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }
}
