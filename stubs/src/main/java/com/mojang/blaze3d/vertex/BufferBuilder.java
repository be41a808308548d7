/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Writes vertices into a buffer. The constructor, begin, buffer and the nested classes are the older host's, used by the back-ported rendering.ByteBufferBuilder and MeshData. */
public class BufferBuilder {
    public ByteBuffer buffer;

    public BufferBuilder(int capacity) {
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
