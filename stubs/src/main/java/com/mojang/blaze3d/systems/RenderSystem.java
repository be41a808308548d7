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
