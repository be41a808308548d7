package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;

import org.joml.Matrix4fStack;

/** Render helpers shared by the map's screens and textures. */
public final class RenderUtils {
    private static final Matrix4fStack MATRIX_STACK = new Matrix4fStack(16);

    private RenderUtils() {
    }

    /** A sampler without mipmaps: clamped or repeating, linear or nearest. */
    public static GpuSampler getSampler(boolean clamp, boolean linear) {
        AddressMode address = clamp ? AddressMode.CLAMP_TO_EDGE : AddressMode.REPEAT;
        FilterMode filter = linear ? FilterMode.LINEAR : FilterMode.NEAREST;
        return RenderSystem.getSamplerCache().getSampler(address, address, filter, filter, false);
    }

    /** The matrix stack the map's in-world drawing shares; users push before and pop after. */
    public static Matrix4fStack getMatrixStack() {
        return MATRIX_STACK;
    }
}
