/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import launcher.DrawRecord;

/**
 * A render pass into a colour target. Nothing is rasterised: each draw adds one line to the
 * DrawRecord with the pass, pipeline, bound textures and, read back from the bound buffers' bytes,
 * the bounds of each quad (six indices) or triangle it draws, in target units, and where the
 * layout has a colour, after them the colour of each one's first vertex (" colours RRGGBBAA ...").
 */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView colorTarget;
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private RenderPipeline pipeline;
    private GpuBuffer vertexBuffer;
    private GpuBuffer indexBuffer;
    private VertexFormat.IndexType indexType;
    private boolean closed;

    public RenderPass(String label, GpuTextureView colorTarget) {
        this.label = label;
        this.colorTarget = colorTarget;
    }

    public void setPipeline(RenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    /**
     * The sampler is ignored; only the view is kept, for the draw record, so filtering and
     * wrapping settings have no effect in this stub.
     */
    public void bindTexture(String name, GpuTextureView texture, GpuSampler sampler) {
        this.textures.put(name, texture);
    }

    public void setUniform(String name, GpuBufferSlice value) {
        this.uniforms.put(name, value);
    }

    /**
     * The slot is ignored: one vertex buffer is kept, so binding any slot replaces the last one.
     */
    public void setVertexBuffer(int slot, GpuBuffer buffer) {
        this.vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        this.indexBuffer = buffer;
        this.indexType = type;
    }

    /**
     * instanceCount is ignored and nothing is rasterised; each call only adds one record line,
     * grouping indices by six for quad-sized triangle lists (12 indices give 2 quads) and by three
     * otherwise (9 give 3 triangles).
     */
    public void drawIndexed(int baseVertex, int firstIndex, int indexCount, int instanceCount) {
        if (this.closed || this.pipeline == null || this.vertexBuffer == null || this.indexBuffer == null) {
            throw new IllegalStateException("draw in " + this.label + " without an open pass, pipeline, vertex and index buffer");
        }
        ByteBuffer indices = this.indexBuffer.data();
        ByteBuffer vertices = this.vertexBuffer.data();
        int stride = this.pipeline.getVertexFormat().getVertexSize();
        VertexFormat.Mode mode = this.pipeline.getVertexFormatMode();
        int group = indexCount % 6 == 0 && (mode == VertexFormat.Mode.TRIANGLES || mode == VertexFormat.Mode.QUADS) ? 6 : 3;
        StringBuilder line = new StringBuilder("draw ").append(this.label).append(" -> ").append(this.colorTarget.label())
                .append(' ').append(this.pipeline.getLocation());
        this.textures.forEach((name, view) -> line.append(' ').append(name).append('=').append(view.label()));
        line.append(' ').append(indexCount / group).append(group == 6 ? " quads" : " triangles");
        int colorOffset = this.pipeline.getVertexFormat().getOffset("Color");
        StringBuilder colors = new StringBuilder(" colours");
        for (int start = 0; start + group <= indexCount; start += group) {
            float minX = Float.POSITIVE_INFINITY;
            float minY = Float.POSITIVE_INFINITY;
            float maxX = Float.NEGATIVE_INFINITY;
            float maxY = Float.NEGATIVE_INFINITY;
            for (int i = start; i < start + group; i++) {
                int at = (firstIndex + i) * this.indexType.bytes;
                int index = this.indexType == VertexFormat.IndexType.SHORT ? Short.toUnsignedInt(indices.getShort(at)) : indices.getInt(at);
                int vertex = (baseVertex + index) * stride;
                if (i == start && colorOffset >= 0) {
                    colors.append(' ').append(String.format("%08x", Integer.reverseBytes(vertices.getInt(vertex + colorOffset))));
                }
                float x = vertices.getFloat(vertex);
                float y = vertices.getFloat(vertex + 4);
                minX = Math.min(minX, x);
                minY = Math.min(minY, y);
                maxX = Math.max(maxX, x);
                maxY = Math.max(maxY, y);
            }
            line.append(' ').append(round(minX)).append(',').append(round(minY)).append("..").append(round(maxX)).append(',').append(round(maxY));
        }
        DrawRecord.add(colorOffset >= 0 ? line.append(colors).toString() : line.toString());
    }

    private static float round(float value) {
        return Math.round(value * 10.0F) / 10.0F;
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
