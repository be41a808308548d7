/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Growable memory that a BufferBuilder writes vertices into (little-endian, as the GPU reads them). */
public class ByteBufferBuilder implements AutoCloseable {
    private ByteBuffer buffer;
    private boolean closed;

    public ByteBufferBuilder(int capacity) {
        this.buffer = ByteBuffer.allocate(capacity).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** Room for {@code bytes} more at the end; returns where they start. */
    int reserve(int bytes) {
        if (this.closed) {
            throw new IllegalStateException("ByteBufferBuilder was closed");
        }
        int at = this.buffer.position();
        if (at + bytes > this.buffer.capacity()) {
            ByteBuffer grown = ByteBuffer.allocate(Math.max(this.buffer.capacity() * 2, at + bytes)).order(ByteOrder.LITTLE_ENDIAN);
            grown.put(this.buffer.flip());
            this.buffer = grown;
        }
        this.buffer.position(at + bytes);
        return at;
    }

    ByteBuffer buffer() {
        return this.buffer;
    }

    /** The bytes written since {@code from}, copied out. */
    ByteBuffer copy(int from) {
        ByteBuffer out = ByteBuffer.allocateDirect(this.buffer.position() - from).order(ByteOrder.LITTLE_ENDIAN);
        out.put(this.buffer.duplicate().position(from).limit(this.buffer.position()));
        return out.flip();
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
