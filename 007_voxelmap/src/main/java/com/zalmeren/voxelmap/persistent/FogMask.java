/*
 * Turns a grid of map colors into a SIZE by SIZE fog alpha mask. alphas seeds every cell whose
 * color has a zero top byte and spreads a chamfer distance from those seeds in two raster passes.
 * It then reduces each block of cells to its smallest distance and fades that into an alpha. build
 * packs the alphas into a class_1011, and register stores that image under an id, or passes the id
 * to method_4615 when build returned null.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;

import java.util.Arrays;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Builds a {@value #SIZE}x{@value #SIZE} fog texture from map colors: opaque over cells with no
 * color, fading out with the distance to the nearest such cell.
 */
final class FogMask {
    static final int SIZE = 128;
    // Distance, in cells, over which the fog fades out.
    private static final float RANGE = 10.0F;
    private static final float DIAGONAL = (float) Math.sqrt(2.0);

    private FogMask() {}

    /**
     * Builds the mask of {@code colors}, or null where there is nothing to hide.
     */
    static class_1011 build(int[] colors, int width) {
        // Null means no cell had zero alpha, so the caller gets null too.
        int[] alphas = alphas(colors, width);
        if (alphas == null) {
            return null;
        }
        class_1011 mask = new class_1011(SIZE, SIZE, true);
        for (int i = 0; i < alphas.length; i++) {
            // i walks the mask row by row, so i % SIZE is the column and i / SIZE the row; the
            // alpha fills the top byte above a fixed RGB.
            mask.method_61941(i % SIZE, i / SIZE, (alphas[i] << 24) | 0x222222);
        }
        return mask;
    }

    /**
     * Per-pixel fog alpha: a distance transform over the fully transparent cells of {@code colors},
     * downsampled to {@value #SIZE} by taking the smallest distance of each block. Null when no cell
     * is transparent.
     */
    static int[] alphas(int[] colors, int width) {
        int height = colors.length / width;
        float[] distance = new float[colors.length];
        // MAX_VALUE marks cells no seed has reached; adding 1 or √2 to it rounds back to
        // MAX_VALUE, so it never becomes infinity.
        Arrays.fill(distance, Float.MAX_VALUE);
        boolean any = false;
        for (int i = 0; i < colors.length; i++) {
            if ((colors[i] >>> 24) == 0) {
                distance[i] = 0.0F;
                any = true;
            }
        }
        // Past this point a seed exists, and 8-neighbour steps connect the grid, so the two passes
        // leave every cell finite.
        if (!any) {
            return null;
        }
        // Chamfer distance: forward then backward pass, orthogonal steps cost 1, diagonal √2.
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int i = y * width + x;
                float d = distance[i];
                // Only neighbours this pass has already finished are read; a seed at (0,0) gives
                // (1,1) the value √2 and (2,1) the value 1 + √2.
                if (x > 0) d = Math.min(d, distance[i - 1] + 1.0F);
                if (y > 0) {
                    d = Math.min(d, distance[i - width] + 1.0F);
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
                // The mirrored mask lets distances flow from seeds below and to the right.
                if (x < width - 1) d = Math.min(d, distance[i + 1] + 1.0F);
                if (y < height - 1) {
                    d = Math.min(d, distance[i + width] + 1.0F);
                    if (x < width - 1) d = Math.min(d, distance[i + width + 1] + DIAGONAL);
                    if (x > 0) d = Math.min(d, distance[i + width - 1] + DIAGONAL);
                }
                distance[i] = d;
            }
        }
        // Each mask pixel takes the smallest distance in its block, then a smoothstep fade.
        int scaleX = width / SIZE;
        // With width 512 each mask pixel covers a 4 by 4 block of cells.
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
                // Distances of RANGE or more give alpha 0 and a seed gives 255; d = 5 gives t =
                // 0.5, smoothstep 0.5, and Math.round(127.5) = 128.
                float t = Math.min(d / RANGE, 1.0F);
                float a = 1.0F - (t * t * (3.0F - 2.0F * t));
                alphas[my * SIZE + mx] = Math.round(255.0F * a);
            }
        }
        return alphas;
    }

    /**
     * Uploads {@code mask} under {@code id}, or releases {@code id} when there is no mask.
     *
     * @return {@code id} if there is a mask to draw with, null otherwise.
     */
    static class_2960 register(class_2960 id, class_1011 mask) {
        // A null return tells the caller there is no fog to draw.
        if (mask == null) {
            class_310.method_1551().method_1531().method_4615(id);
            return null;
        }
        ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap fog mask", mask);
        texture.setSampler(RenderUtils.getSampler(true, false));
        class_310.method_1551().method_1531().method_4616(id, texture);
        return id;
    }
}
