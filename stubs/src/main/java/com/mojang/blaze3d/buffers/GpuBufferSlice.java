/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.buffers;

/** A byte range of a GPU buffer. */
public record GpuBufferSlice(GpuBuffer buffer, int offset, int length) {
}
