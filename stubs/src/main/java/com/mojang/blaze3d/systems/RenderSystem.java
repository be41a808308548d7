/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;

import net.minecraft.client.renderer.DynamicUniforms;

/** The render system's shared objects: the device, samplers, dynamic uniforms and the current projection. */
import com.mojang.blaze3d.platform.GlStateManager;

import java.util.function.Supplier;

import launcher.DrawRecord;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.Identifier;

/** The render system's shared objects. */
public final class RenderSystem {
    private static final SamplerCache SAMPLER_CACHE = new SamplerCache();
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final DynamicUniforms DYNAMIC_UNIFORMS = new DynamicUniforms();
    private static GpuBufferSlice projectionMatrixBuffer;
    private static ProjectionType projectionType = ProjectionType.ORTHOGRAPHIC;

    private RenderSystem() {
    }

    public static SamplerCache getSamplerCache() {
        return SAMPLER_CACHE;
    }

    /** Clears the bound target's buffers named by the GL mask bits; recorded. */
    public static void clear(int mask, boolean checkError) {
        DrawRecord.add("clear " + mask);
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static DynamicUniforms getDynamicUniforms() {
        return DYNAMIC_UNIFORMS;
    }

    public static void setProjectionMatrix(GpuBufferSlice buffer, ProjectionType type) {
        projectionMatrixBuffer = buffer;
        projectionType = type;
    }

    public static GpuBufferSlice getProjectionMatrixBuffer() {
        return projectionMatrixBuffer;
    }

    public static ProjectionType getProjectionType() {
        return projectionType;
    }

    private static com.mojang.renderpearl.api.buffers.GpuBufferSlice shaderLights;
    private static final java.util.Map<com.mojang.renderpearl.api.pipeline.PrimitiveTopology, AutoStorageIndexBuffer> SEQUENTIAL = new java.util.EnumMap<>(com.mojang.renderpearl.api.pipeline.PrimitiveTopology.class);

    /** The client thread renders. */
    public static boolean isOnRenderThread() {
        return net.minecraft.client.Minecraft.getInstance().isSameThread();
    }

    /** The two light directions the next passes light their faces with. */
    public static void setShaderLights(com.mojang.renderpearl.api.buffers.GpuBufferSlice lights) {
        shaderLights = lights;
    }

    public static com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline getCompiledPipeline(com.mojang.renderpearl.api.pipeline.RenderPipeline pipeline) {
        return new com.mojang.renderpearl.api.pipeline.CompiledRenderPipeline(pipeline);
    }

    /** The shared index buffer that draws vertices in order (quads as two triangles each). */
    public static synchronized AutoStorageIndexBuffer getSequentialBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology) {
        return SEQUENTIAL.computeIfAbsent(topology, AutoStorageIndexBuffer::new);
    }

    /** Binds the projection and the shader lights to a pass. */
    public static void bindDefaultUniforms(com.mojang.renderpearl.api.commands.RenderPass pass) {
        if (projectionMatrixBuffer != null) {
            pass.setUniform("Projection", projectionMatrixBuffer);
        }
        if (shaderLights != null) {
            pass.setUniform("Lighting", shaderLights);
        }
    }

    /** Indices 0, 1, 2... (for quads 0, 1, 2, 2, 3, 0 per four vertices), grown to the largest count asked for. */
    public static final class AutoStorageIndexBuffer {
        private final com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology;
        private com.mojang.blaze3d.buffers.GpuBuffer buffer;

        private AutoStorageIndexBuffer(com.mojang.renderpearl.api.pipeline.PrimitiveTopology topology) {
            this.topology = topology;
        }

        public com.mojang.renderpearl.api.buffers.GpuBuffer getBuffer(int indexCount) {
            if (this.buffer == null || this.buffer.size() < indexCount * 4) {
                this.buffer = DEVICE.createBuffer(() -> "Auto Storage index buffer", com.mojang.blaze3d.buffers.GpuBuffer.USAGE_INDEX, indexCount * 4);
                java.nio.ByteBuffer data = this.buffer.data();
                for (int i = 0; i < indexCount; i++) {
                    boolean quads = this.topology == com.mojang.renderpearl.api.pipeline.PrimitiveTopology.QUADS;
                    data.putInt(quads ? i / 6 * 4 + new int[] {0, 1, 2, 2, 3, 0}[i % 6] : i);
                }
            }
            return this.buffer;
        }

        public com.mojang.blaze3d.vertex.VertexFormat.IndexType type() {
            return com.mojang.blaze3d.vertex.VertexFormat.IndexType.INT;
        }
    }

    /** Binds the projection as the pass's "Projection" uniform. */
    public static void bindDefaultUniforms(RenderPass pass) {
        if (projectionMatrixBuffer != null) {
            pass.setUniform("Projection", projectionMatrixBuffer);
        }
    }

    // The older host's GL state calls, used only by the back-ported rendering.RenderPipeline and GpuSampler.
    public static void assertOnRenderThread() {
    }

    public static void assertOnRenderThreadOrInit() {
    }

    public static void setShader(Supplier<ShaderInstance> shader) {
    }

    public static void setShaderTexture(int unit, Identifier texture) {
    }

    public static void enableBlend() {
    }

    public static void disableBlend() {
    }

    public static void defaultBlendFunc() {
    }

    public static void blendFuncSeparate(GlStateManager.SourceFactor srcColor, GlStateManager.DestFactor dstColor,
            GlStateManager.SourceFactor srcAlpha, GlStateManager.DestFactor dstAlpha) {
    }

    public static void enableDepthTest() {
    }

    public static void disableDepthTest() {
    }

    public static void depthFunc(int func) {
    }

    public static void depthMask(boolean write) {
    }

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
    }

    public static void enableCull() {
    }

    public static void disableCull() {
    }
}
