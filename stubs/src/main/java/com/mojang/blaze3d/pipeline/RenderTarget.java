/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.pipeline;

import launcher.DrawRecord;

/** A framebuffer of a size; binding it for writing is recorded. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void bindWrite(boolean setViewport) {
        DrawRecord.add("bind target " + this.width + "x" + this.height);
    }
}
