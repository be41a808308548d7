/*
 * Puts one of two projection buffer providers behind a single getBuffer call; each factory sets
 * exactly one of them, and only the perspective one uses fov.
 */
package com.zalmeren.voxelmap.rendering;

public class CachedProjectionMatrixBuffer {
    private final net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer orthographic;
    private final net.minecraft.client.renderer.CachedPerspectiveProjectionMatrixBuffer perspective;
    private final float fov;

    public static CachedProjectionMatrixBuffer perspective(final String name, final float zNear, final float zFar, final float fov) {
        return new CachedProjectionMatrixBuffer(null, new net.minecraft.client.renderer.CachedPerspectiveProjectionMatrixBuffer(name, zNear, zFar), fov);
    }

    public static CachedProjectionMatrixBuffer orthographic(final String name, final float zNear, final float zFar, final boolean invertY) {
        return new CachedProjectionMatrixBuffer(new net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer(name, zNear, zFar, invertY), null, 0);
    }

    private CachedProjectionMatrixBuffer(final net.minecraft.client.renderer.CachedOrthoProjectionMatrixBuffer orthographic, final net.minecraft.client.renderer.CachedPerspectiveProjectionMatrixBuffer perspective, final float fov) {
        this.orthographic = orthographic;
        this.perspective = perspective;
        this.fov = fov;
    }

    public com.mojang.blaze3d.buffers.GpuBufferSlice getBuffer(final float width, final float height) {
        // A non-null orthographic provider always wins; the perspective path truncates width and
        // height, so 853.9 becomes 853.
        if (this.orthographic != null) return this.orthographic.getBuffer(width, height);
        return this.perspective.getBuffer((int) width, (int) height, this.fov);
    }
}
