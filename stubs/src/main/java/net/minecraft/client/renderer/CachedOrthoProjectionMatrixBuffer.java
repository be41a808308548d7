/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

/** An orthographic projection of a width and height, kept in a uniform buffer until the size changes. */
public class CachedOrthoProjectionMatrixBuffer {
    private final String name;
    private final float zNear;
    private final float zFar;
    private final boolean invertY;
    private float width;
    private float height;
    private GpuBuffer buffer;

    public CachedOrthoProjectionMatrixBuffer(String name, float zNear, float zFar, boolean invertY) {
        this.name = name;
        this.zNear = zNear;
        this.zFar = zFar;
        this.invertY = invertY;
    }

    public GpuBufferSlice getBuffer(float width, float height) {
        if (this.buffer == null || width != this.width || height != this.height) {
            this.width = width;
            this.height = height;
            this.buffer = new GpuBuffer(() -> this.name, GpuBuffer.USAGE_UNIFORM, 64);
            Matrix4f matrix = new Matrix4f().setOrtho(0.0F, width, this.invertY ? 0.0F : height, this.invertY ? height : 0.0F, this.zNear, this.zFar);
            matrix.get(this.buffer.data());
        }
        return this.buffer.slice();
    }
}
