/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/**
 * Writes vertices into a ByteBufferBuilder, each attribute at its place in the format, and builds
 * them into MeshData. The int constructor, begin, buffer and the nested classes are the older
 * host's, used by the back-ported rendering.ByteBufferBuilder and MeshData.
 */
public class BufferBuilder implements VertexConsumer {
    public ByteBuffer buffer;
    private ByteBufferBuilder bytes;
    private VertexFormat.Mode mode;
    private VertexFormat format;
    private int start;
    private int vertex = -1;
    private int vertices;

    public BufferBuilder(int capacity) {
    }

    public BufferBuilder(ByteBufferBuilder bytes, VertexFormat.Mode mode, VertexFormat format) {
        this.bytes = bytes;
        this.mode = mode;
        this.format = format;
        this.start = bytes.buffer().position();
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        this.vertex = this.bytes.reserve(this.format.getVertexSize());
        this.vertices++;
        this.bytes.buffer().putFloat(this.vertex, x).putFloat(this.vertex + 4, y).putFloat(this.vertex + 8, z);
        return this;
    }

    /** Where the element of the current vertex goes, or -1 when the format has none. */
    private int at(String element) {
        if (this.vertex < 0) {
            throw new IllegalStateException("no vertex started");
        }
        int offset = this.format.getOffset(element);
        return offset < 0 ? -1 : this.vertex + offset;
    }

    @Override
    public VertexConsumer setColor(int red, int green, int blue, int alpha) {
        int at = this.at("Color");
        if (at >= 0) {
            this.bytes.buffer().put(at, (byte) red).put(at + 1, (byte) green).put(at + 2, (byte) blue).put(at + 3, (byte) alpha);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        int at = this.at("UV0");
        if (at >= 0) {
            this.bytes.buffer().putFloat(at, u).putFloat(at + 4, v);
        }
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        return this.putShorts(this.at("UV1"), u, v);
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        return this.putShorts(this.at("UV2"), u, v);
    }

    private VertexConsumer putShorts(int at, int u, int v) {
        if (at >= 0) {
            this.bytes.buffer().putShort(at, (short) u).putShort(at + 2, (short) v);
        }
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        int at = this.at("Normal");
        if (at >= 0) {
            this.bytes.buffer().put(at, (byte) (x * 127)).put(at + 1, (byte) (y * 127)).put(at + 2, (byte) (z * 127));
        }
        return this;
    }

    /** The vertices written, or null when there are none. */
    public MeshData build() {
        if (this.vertices == 0) {
            return null;
        }
        int indices = this.mode == VertexFormat.Mode.QUADS ? this.vertices / 4 * 6 : this.vertices;
        return new MeshData(this.bytes.copy(this.start), new MeshData.DrawState(this.format, this.vertices, indices, this.mode));
    }

    public void begin(VertexFormat.Mode mode, VertexFormat format) {
    }

    public static class DrawState {
    }

    public static class RenderedBuffer {
        public ByteBuffer vertexBuffer() {
            return null;
        }

        public DrawState drawState() {
            return null;
        }

        public void release() {
        }
    }
}
