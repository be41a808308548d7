/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.buffers;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.function.Supplier;

/** A buffer on the stand-in GPU: its label, usage bits and bytes, kept in native memory as a mapped GPU buffer would be (little-endian). */
public class GpuBuffer implements AutoCloseable {
    public static final int USAGE_MAP_READ = 1;
    public static final int USAGE_MAP_WRITE = 2;
    public static final int USAGE_HINT_CLIENT_STORAGE = 4;
    public static final int USAGE_COPY_DST = 8;
    public static final int USAGE_COPY_SRC = 16;
    public static final int USAGE_VERTEX = 32;
    public static final int USAGE_INDEX = 64;
    public static final int USAGE_UNIFORM = 128;

    private final String label;
    private final int usage;
    private final ByteBuffer data;
    private boolean closed;

    public GpuBuffer(Supplier<String> label, int usage, int size) {
        this.label = label.get();
        this.usage = usage;
        this.data = ByteBuffer.allocateDirect(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    public String label() {
        return this.label;
    }

    public int usage() {
        return this.usage;
    }

    public int size() {
        return this.data.capacity();
    }

    /** The buffer's bytes: a view sharing them, positioned at 0. */
    public ByteBuffer data() {
        return this.data.duplicate().clear().order(ByteOrder.LITTLE_ENDIAN);
    }

    public GpuBufferSlice slice(int offset, int length) {
        if (offset < 0 || length < 0 || offset + length > this.size()) {
            throw new IllegalArgumentException("slice " + offset + "+" + length + " outside " + this.label + " of " + this.size());
        }
        return new GpuBufferSlice(this, offset, length);
    }

    public GpuBufferSlice slice() {
        return this.slice(0, this.size());
    }

    public boolean isClosed() {
        return this.closed;
    }

    @Override
    public void close() {
        this.closed = true;
    }

    /** A mapping of a buffer range into memory; writes go straight to the buffer's bytes. */
    public interface MappedView extends AutoCloseable {
        ByteBuffer data();

        @Override
        void close();
    }
}
