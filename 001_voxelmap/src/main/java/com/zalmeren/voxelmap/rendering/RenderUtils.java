package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.ProjectionType;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.AddressMode;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.commands.RenderPass;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.joml.Matrix4fStack;
import org.joml.Vector4f;

/** Render helpers shared by the map's screens and textures. */
public final class RenderUtils {
    private static final Matrix4fStack MATRIX_STACK = new Matrix4fStack(16);
    /** Projections saved by setupProjectionMatrix, newest first. */
    private static final Deque<SavedProjection> savedProjections = new ArrayDeque<>();

    private RenderUtils() {
    }

    /** A sampler without mipmaps: clamped or repeating, linear or nearest. */
    public static GpuSampler getSampler(boolean clamp, boolean linear) {
        AddressMode address = clamp ? AddressMode.CLAMP_TO_EDGE : AddressMode.REPEAT;
        FilterMode filter = linear ? FilterMode.LINEAR : FilterMode.NEAREST;
        return RenderSystem.getSamplerCache().getSampler(address, address, filter, filter, false);
    }

    /** The matrix stack the map's in-world drawing shares; users push before and pop after. */
    public static Matrix4fStack getMatrixStack() {
        return MATRIX_STACK;
    }

    /** Makes {@code projection} current; {@link #restoreProjectionMatrix} brings back the one before. */
    public static void setupProjectionMatrix(GpuBufferSlice projection, ProjectionType type) {
        savedProjections.push(new SavedProjection(RenderSystem.getProjectionMatrixBuffer(), RenderSystem.getProjectionType()));
        RenderSystem.setProjectionMatrix(projection, type);
    }

    public static void restoreProjectionMatrix() {
        SavedProjection saved = savedProjections.pop();
        RenderSystem.setProjectionMatrix(saved.slice(), saved.type());
    }

    private record SavedProjection(GpuBufferSlice slice, ProjectionType type) {
    }

    /** A pass into the target that clears its colour to {@code clearColor} and its depth to {@code clearDepth}. */
    public static RenderPass createRenderPass(String label, VoxelMapRenderTarget target, Vector4f clearColor, double clearDepth) {
        return RenderSystem.getDevice().createCommandEncoder().createRenderPass(() -> label, target.getColorTextureView(),
                clearColor, target.getDepthTextureView(), clearDepth);
    }

    /** Sends the recorded GPU commands on. */
    public static void flushCmds() {
        RenderSystem.getDevice().createCommandEncoder().submit();
    }

    /** Draws a texture over a GUI rectangle, upright (render targets are stored bottom row first). */
    public static void blitToScreen(GuiGraphicsExtractor graphics, GpuTextureView texture, int x, int y, int width, int height, int color) {
        graphics.blit(texture, getSampler(true, false), x, y, x + width, y + height, 0.0F, 1.0F, 1.0F, 0.0F);
    }
}
