/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.buffers;

/** A byte range of a GPU buffer. */
public interface GpuBufferSlice {
    GpuBuffer buffer();

    int offset();

    int length();
}
