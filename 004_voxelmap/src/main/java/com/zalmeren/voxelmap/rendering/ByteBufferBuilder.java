/*
 * Owns one BufferBuilder. begin starts it with a draw mode and vertex format and hands it back for
 * writing. close drops the reference first and then frees the memory behind its buffer
 * through LWJGL's allocator, so a second close does nothing.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.lwjgl.system.MemoryUtil;

public final class ByteBufferBuilder implements AutoCloseable {
    private BufferBuilder builder;

    public ByteBufferBuilder(final int pCapacity) {
        this.builder = new BufferBuilder(pCapacity);
    }

    public BufferBuilder begin(final VertexFormat.Mode pMode, final VertexFormat pFormat) {
        builder.begin(pMode, pFormat);
        return this.builder;
    }

    public void close() {
        final BufferBuilder bufferbuilder = this.builder;
        this.builder = null;
        if (bufferbuilder != null) {
            final MemoryUtil.MemoryAllocator allocator = MemoryUtil.getAllocator(false);
            allocator.free(MemoryUtil.memAddress0(bufferbuilder.buffer));
        }
    }
}
