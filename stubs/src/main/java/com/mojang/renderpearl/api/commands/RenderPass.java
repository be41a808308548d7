/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.renderpearl.api.commands;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.renderpearl.api.buffers.GpuBuffer;
import com.mojang.renderpearl.api.buffers.GpuBufferSlice;
import com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import launcher.DrawRecord;

/**
 * A render pass into a colour and depth target. Nothing is rasterised: each draw adds one line to
 * the DrawRecord with the pass, its target, the pipeline, the bound textures, the vertex buffer and
 * the range of indices it draws (as quads of six indices).
 */
public class RenderPass implements AutoCloseable {
    private final String label;
    private final GpuTextureView colorTarget;
    private final Map<String, GpuTextureView> textures = new LinkedHashMap<>();
    private final Map<String, GpuBufferSlice> uniforms = new LinkedHashMap<>();
    private CompiledRenderPipeline pipeline;
    private GpuBufferSlice vertexBuffer;
    private GpuBuffer indexBuffer;
    private boolean closed;

    public RenderPass(String label, GpuTextureView colorTarget) {
        this.label = label;
        this.colorTarget = colorTarget;
    }

    public void setPipeline(CompiledRenderPipeline pipeline) {
        this.pipeline = pipeline;
    }

    public void setUniform(String name, GpuBufferSlice value) {
        this.uniforms.put(name, value);
    }

    public void setUniform(String name, GpuTextureView texture, GpuSampler sampler) {
        this.textures.put(name, texture);
    }

    public void setVertexBuffer(int slot, GpuBufferSlice buffer) {
        this.vertexBuffer = buffer;
    }

    public void setIndexBuffer(GpuBuffer buffer, VertexFormat.IndexType type) {
        this.indexBuffer = buffer;
    }

    public void drawIndexed(int indexCount, int instanceCount, int firstIndex, int baseVertex, int firstInstance) {
        if (this.closed || this.pipeline == null || this.vertexBuffer == null || this.indexBuffer == null) {
            throw new IllegalStateException("draw in " + this.label + " without an open pass, pipeline, vertex and index buffer");
        }
        StringBuilder line = new StringBuilder("draw ").append(this.label).append(" -> ").append(this.colorTarget.label())
                .append(' ').append(this.pipeline.info());
        this.textures.forEach((name, view) -> line.append(' ').append(name).append('=').append(view.label()));
        line.append(' ').append(indexCount / 6).append(" quads from index ").append(firstIndex)
                .append(" of ").append(this.vertexBuffer.buffer()).append(' ').append(this.vertexBuffer.length()).append(" bytes");
        DrawRecord.add(line.toString());
    }

    @Override
    public void close() {
        this.closed = true;
    }
}
