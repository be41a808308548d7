/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.textures.GpuTextureView;

import launcher.DrawRecord;

/** A framebuffer of a size, whose colour the passes draw into; binding it for writing is recorded. */
public class RenderTarget {
    public int width;
    public int height;
    private final GpuTextureView colorTextureView;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
        this.colorTextureView = new GpuTextureView("main", width, height);
    }

    public GpuTextureView getColorTextureView() {
        return this.colorTextureView;
    }

    public void bindWrite(boolean setViewport) {
        DrawRecord.add("bind target " + this.width + "x" + this.height);
    }
}
