/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.buffers;

/** A buffer on the GPU. The stand-in GPU's buffers (com.mojang.blaze3d.buffers.GpuBuffer) are these. */
public interface GpuBuffer extends AutoCloseable {
    int size();

    GpuBufferSlice slice();

    @Override
    void close();
}
