/*
 * Holds a labelled offscreen colour texture and depth texture, each with a view that render passes
 * draw into or sample from. The formats are fixed at construction and the size by each
 * createBuffers call, which frees the old pair first, so calling it again on a resize replaces the
 * textures rather than leaking them.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.GpuFormat;

/**
 * An offscreen colour and depth target of one size. createBuffers makes its textures,
 * destroyBuffers frees them; a new size takes a new pair.
 */
public class VoxelMapRenderTarget {
    private final String label;
    private final GpuFormat colorFormat;
    private final GpuFormat depthFormat;
    public int width;
    public int height;
    private GpuTexture colorTexture;
    private GpuTextureView colorTextureView;
    private GpuTexture depthTexture;
    private GpuTextureView depthTextureView;

    public VoxelMapRenderTarget(String label, GpuFormat colorFormat, GpuFormat depthFormat) {
        this.label = label;
        this.colorFormat = colorFormat;
        this.depthFormat = depthFormat;
    }

    public void createBuffers(int width, int height) {
        this.destroyBuffers();
        this.width = width;
        this.height = height;
        // Both textures get the same usage flags: drawn into as attachments, bound for sampling,
        // and used as a copy source.
        int usage = GpuTexture.USAGE_RENDER_ATTACHMENT | GpuTexture.USAGE_TEXTURE_BINDING | GpuTexture.USAGE_COPY_SRC;
        this.colorTexture = RenderSystem.getDevice().createTexture(() -> this.label + " / Color", usage, this.colorFormat, width, height, 1, 1);
        this.colorTextureView = RenderSystem.getDevice().createTextureView(this.colorTexture);
        this.depthTexture = RenderSystem.getDevice().createTexture(() -> this.label + " / Depth", usage, this.depthFormat, width, height, 1, 1);
        this.depthTextureView = RenderSystem.getDevice().createTextureView(this.depthTexture);
    }

    public void destroyBuffers() {
        // Only the colour texture is tested because createBuffers sets all four fields together;
        // the views close before the textures they were made from.
        if (this.colorTexture != null) {
            this.colorTextureView.close();
            this.depthTextureView.close();
            this.colorTexture.close();
            this.depthTexture.close();
        }
        this.colorTexture = null;
        this.colorTextureView = null;
        this.depthTexture = null;
        this.depthTextureView = null;
    }

    /**
     * Null until createBuffers runs and again after destroyBuffers.
     */
    public GpuTextureView getColorTextureView() {
        return this.colorTextureView;
    }

    public GpuTextureView getDepthTextureView() {
        return this.depthTextureView;
    }
}
