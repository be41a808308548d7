/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import org.joml.Matrix4f;

/** A perspective projection of a width, height and field of view, kept in a uniform buffer until they change. */
public class CachedPerspectiveProjectionMatrixBuffer {
    private final String name;
    private final float zNear;
    private final float zFar;
    private int width;
    private int height;
    private float fov;
    private GpuBuffer buffer;

    public CachedPerspectiveProjectionMatrixBuffer(String name, float zNear, float zFar) {
        this.name = name;
        this.zNear = zNear;
        this.zFar = zFar;
    }

    public GpuBufferSlice getBuffer(int width, int height, float fov) {
        if (this.buffer == null || width != this.width || height != this.height || fov != this.fov) {
            this.width = width;
            this.height = height;
            this.fov = fov;
            this.buffer = new GpuBuffer(() -> this.name, GpuBuffer.USAGE_UNIFORM, 64);
            new Matrix4f().perspective((float) Math.toRadians(fov), (float) width / height, this.zNear, this.zFar).get(this.buffer.data());
        }
        return this.buffer.slice();
    }
}
