/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

/** Built vertices and how to draw them. */
public class MeshData implements AutoCloseable {
    private final ByteBuffer vertexBuffer;
    private final DrawState drawState;

    MeshData(ByteBuffer vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return this.vertexBuffer;
    }

    public DrawState drawState() {
        return this.drawState;
    }

    @Override
    public void close() {
    }

    /** A quad mode draws six indices (two triangles) per four vertices. */
    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode) {
    }
}
