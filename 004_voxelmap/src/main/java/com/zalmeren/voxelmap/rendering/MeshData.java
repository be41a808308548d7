/*
 * Wraps a rendered buffer so that it is released exactly once. of maps a null buffer to a null
 * wrapper. close releases it through release() unless buffer() has already handed it over, which
 * marks it closed and leaves the release to the caller.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;

import org.jetbrains.annotations.Nullable;

public final class MeshData implements AutoCloseable {
    private final BufferBuilder.RenderedBuffer buffer;
    private boolean closed;

    private MeshData(final BufferBuilder.RenderedBuffer buffer) {
        this.buffer = buffer;
    }

    @Nullable
    public static MeshData of(@Nullable final BufferBuilder.RenderedBuffer buffer) {
        return buffer == null ? null : new MeshData(buffer);
    }

    /**
     * Hands the buffer over to the caller; this wrapper will no longer release it.
     */
    public BufferBuilder.RenderedBuffer buffer() {
        this.closed = true;
        return this.buffer;
    }

    public ByteBuffer vertexBuffer() {
        return this.buffer.vertexBuffer();
    }

    public BufferBuilder.DrawState drawState() {
        return this.buffer.drawState();
    }

    public void close() {
        if (!this.closed) {
            this.closed = true;
            this.buffer.release();
        }
    }
}
