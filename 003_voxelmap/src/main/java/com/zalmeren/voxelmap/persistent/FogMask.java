/*
 * Turns the alpha channel of a pixel buffer into a SIZE×SIZE fog texture. The fog is opaque over
 * transparent pixels and fades out within ten pixels of them. alphas seeds distance 0 at every
 * pixel whose alpha byte is zero and runs a forward and a backward chamfer pass to get each
 * pixel's distance to the nearest seed. It then keeps the smallest distance in each mask cell and
 * maps it through a smoothstep ramp. build writes those alphas into a NativeImage, and register
 * installs that image as a texture or releases the texture when build returned null.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.ARGB;
import com.mojang.blaze3d.platform.NativeImage;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds a fog mask from the alpha of a rendered image. Every pixel's distance
 * to the nearest transparent pixel is computed with two distance transform
 * passes (straight steps cost 1, diagonal steps cost sqrt 2), and that distance
 * is mapped to an alpha ramp, so the fog edge is smooth rather than following
 * the shape of the transparent area pixel by pixel.
 */
final class FogMask {
    /**
     * Side length of the output mask, so the mask always has SIZE*SIZE texels whatever the source
     * size.
     */
    static final int SIZE = 128;
    /**
     * Cost of a diagonal step, so diagonal distances come closer to Euclidean than counting each
     * diagonal as two straight steps.
     */
    private static final float DIAGONAL = (float) Math.sqrt(2);

    private FogMask() {
    }

    /**
     * Builds a {@link #SIZE}x{@link #SIZE} mask from a pixel buffer of the
     * given width, or null if nothing in it is transparent.
     */
    static NativeImage build(int[] pixels, int width) {
        int[] alpha = alphas(pixels, width);
        if (alpha == null) {
            return null;
        }
        NativeImage mask = new NativeImage(SIZE, SIZE, true);
        for (int i = 0; i < alpha.length; ++i) {
            // Texel i goes to column i % SIZE and row i / SIZE, matching the row-major order
            // alphas fills; the colour is a fixed dark grey whose alpha byte is the fog value,
            // converted to the channel order setPixelRGBA takes.
            mask.setPixelRGBA(i % SIZE, i / SIZE, ARGB.toABGR(alpha[i] << 24 | 0x222222));
        }
        return mask;
    }

    /**
     * Computes the fog alpha (0-255) for every mask texel, or null if nothing
     * in the buffer is transparent.
     */
    static int[] alphas(int[] pixels, int width) {
        // Integer division, so any pixels past the last full row are seeded but never reached by
        // the passes or the sampling below.
        int height = pixels.length / width;
        float[] dist = new float[pixels.length];
        // Non-seed pixels start at MAX_VALUE; adding 1 or DIAGONAL to it rounds back to MAX_VALUE,
        // so it acts as unreached until a pass lowers it.
        Arrays.fill(dist, Float.MAX_VALUE);
        boolean hasGap = false;
        for (int i = 0; i < pixels.length; ++i) {
            if (pixels[i] >>> 24 == 0) {
                dist[i] = 0.0f;
                hasGap = true;
            }
        }
        // Without a seed every distance stays MAX_VALUE and every alpha would be 0, so null stands
        // for no fog and lets register release the texture.
        if (!hasGap) {
            return null;
        }

        // Forward pass in row-major order: each pixel takes the cheapest route through its left,
        // upper, upper-left and upper-right neighbours, which are already final for this pass.
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                int i = y * width + x;
                float d = dist[i];
                if (x > 0) {
                    d = Math.min(d, dist[i - 1] + 1.0f);
                }
                if (y > 0) {
                    d = Math.min(d, dist[i - width] + 1.0f);
                    if (x > 0) {
                        d = Math.min(d, dist[i - width - 1] + DIAGONAL);
                    }
                    if (x < width - 1) {
                        d = Math.min(d, dist[i - width + 1] + DIAGONAL);
                    }
                }
                dist[i] = d;
            }
        }
        // Backward pass in reverse order covers the right and lower neighbours, so together the
        // two passes find the nearest seed in any direction.
        for (int y = height - 1; y >= 0; --y) {
            for (int x = width - 1; x >= 0; --x) {
                int i = y * width + x;
                float d = dist[i];
                if (x < width - 1) {
                    d = Math.min(d, dist[i + 1] + 1.0f);
                }
                if (y < height - 1) {
                    d = Math.min(d, dist[i + width] + 1.0f);
                    if (x < width - 1) {
                        d = Math.min(d, dist[i + width + 1] + DIAGONAL);
                    }
                    if (x > 0) {
                        d = Math.min(d, dist[i + width - 1] + DIAGONAL);
                    }
                }
                dist[i] = d;
            }
        }

        // map to the mask grid, keeping each cell's smallest distance...
        int sx = width / SIZE;
        // Each mask cell spans sx by sy source pixels, using integer division; columns and rows
        // beyond SIZE*sx and SIZE*sy are never sampled.
        int sy = height / SIZE;
        int[] alpha = new int[SIZE * SIZE];
        for (int my = 0; my < SIZE; ++my) {
            for (int mx = 0; mx < SIZE; ++mx) {
                float min = Float.MAX_VALUE;
                for (int y = my * sy; y < (my + 1) * sy; ++y) {
                    for (int x = mx * sx; x < (mx + 1) * sx; ++x) {
                        min = Math.min(min, dist[y * width + x]);
                    }
                }
                // ...and fade the fog out over 10 pixels from the transparent edge
                float t = Math.min(min / 10.0f, 1.0f);
                // Worked values: distance 0 gives t 0 and alpha 255; distance 5 gives t 0.5, ramp
                // 0.5 and alpha round(127.5) = 128; distance 10 or more gives alpha 0.
                float ramp = t * t * (3.0f - 2.0f * t); // smoothstep
                alpha[my * SIZE + mx] = Math.round((1.0f - ramp) * 255.0f);
            }
        }
        return alpha;
    }

    /**
     * Registers the mask as a texture at the given location, or releases the
     * texture at that location when the mask is null. Returns the registered
     * location, or null when there is no mask.
     */
    static ResourceLocation register(ResourceLocation location, NativeImage mask) {
        // A null mask means no fog, so any texture left at this location from an earlier mask is
        // released.
        if (mask == null) {
            Minecraft.getInstance().getTextureManager().release(location);
            return null;
        }
        // Registering under the same location replaces the texture already there, so callers can
        // rebuild the mask and keep the same location.
        ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap fog mask", mask);
        texture.setSampler(RenderUtils.getSampler(true, false));
        Minecraft.getInstance().getTextureManager().register(location, texture);
        return location;
    }
}
