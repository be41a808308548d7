/*
 * Allocates a width x height RGBA8 GPU texture with a view, plus a DEPTH32 texture and view when
 * depth is true. The accessors give these out for drawing into and sampling. Every texture and
 * view is made once in the constructor and never replaced.
 */
package com.zalmeren.voxelmap.util;

import com.mojang.blaze3d.systems.GpuDevice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.textures.TextureFormat;

/** An offscreen target the minimap is drawn into: a colour texture and, when asked for, a depth texture. */
public class MinimapFbo {
    private final int width;
    private final int height;
    private final GpuTexture texture;
    private final GpuTextureView view;
    private final GpuTexture depthTexture;
    private final GpuTextureView depthView;

    public MinimapFbo(int width, int height, boolean depth) {
        this.width = width;
        this.height = height;
        GpuDevice device = RenderSystem.getDevice();
        // Render attachment to draw into, texture binding to sample, copy source to copy from; the
        // depth texture gets the same flags.
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC;
        // The label carries the size, such as voxelmap_fbo_768x768.
        this.texture = device.createTexture(() -> "voxelmap_fbo_" + width + "x" + height, usage, TextureFormat.RGBA8, width, height, 1, 1);
        this.view = device.createTextureView(this.texture);
        this.depthTexture = depth ? device.createTexture(() -> "voxelmap_fbo_depth_" + width + "x" + height, usage, TextureFormat.DEPTH32, width, height, 1, 1) : null;
        this.depthView = depth ? device.createTextureView(this.depthTexture) : null;
    }

    public int width() {
        return this.width;
    }

    public int height() {
        return this.height;
    }

    public GpuTexture texture() {
        return this.texture;
    }

    public GpuTextureView view() {
        return this.view;
    }

    /** Null when made without depth. */
    public GpuTextureView depthView() {
        return this.depthView;
    }
}
