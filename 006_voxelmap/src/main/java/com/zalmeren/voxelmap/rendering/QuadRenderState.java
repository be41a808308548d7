package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

/**
 * Simple {@link GuiElementRenderState} for filled quads, each given as four points (eight floats).
 * Rendered with the default GUI pipeline.
 */
public record QuadRenderState(Matrix3x2f pose, float[] points, int count, int color,
        @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds) implements GuiElementRenderState {

    public QuadRenderState(Matrix3x2f pose, float[] points, int count, int color,
            @Nullable ScreenRectangle scissorArea) {
        // Bounds are taken once, from the points as they are at construction.
        this(pose, points, count, color, scissorArea, bounds(pose, scissorArea, points, count));
    }

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public TextureSetup textureSetup() {
        return TextureSetup.noTexture();
    }

    @Override
    public void buildVertices(VertexConsumer vertexConsumer) {
        // 4 vertices per quad. The sign of cross((p1 - p0), (p2 - p0)) decides whether the second and
        // fourth points are swapped, so every quad is emitted with the same winding.
        float[] p = points;
        // count is a number of floats, not quads; only whole groups of eight are drawn.
        for (int i = 0; i + 7 < count; i += 8) {
            // Z of the 2D cross product of p1 - p0 and p2 - p0. For (0,0),(1,0),(1,1),(0,1) it is
            // 1*1 - 0*1 = 1, so the quad is emitted as p0, p3, p2, p1.
            float cross = (p[i + 2] - p[i]) * (p[i + 5] - p[i + 1]) - (p[i + 3] - p[i + 1]) * (p[i + 4] - p[i]);
            int b = cross > 0.0F ? 6 : 2;
            int d = cross > 0.0F ? 2 : 6;
            vertexConsumer.addVertexWith2DPose(pose, p[i], p[i + 1]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, p[i + b], p[i + b + 1]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, p[i + 4], p[i + 5]).setColor(color);
            vertexConsumer.addVertexWith2DPose(pose, p[i + d], p[i + d + 1]).setColor(color);
        }
    }

    @Nullable
    private static ScreenRectangle bounds(Matrix3x2f pose, @Nullable ScreenRectangle scissor, float[] points, int count) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        // -MAX_VALUE, not Float.MIN_VALUE, which is the smallest positive float.
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Walks every x,y pair below count, so leftover points that buildVertices skips still
        // widen the bounds.
        for (int i = 0; i + 1 < count; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        // At least 1px tall/wide so a degenerate (collinear) quad doesn't produce a zero-size rectangle.
        ScreenRectangle rect = new ScreenRectangle(
                Mth.floor(minX), Mth.floor(minY),
                Math.max(1, Mth.ceil(maxX) - Mth.floor(minX)), Math.max(1, Mth.ceil(maxY) - Mth.floor(minY))
        ).transformMaxBounds(pose);
        // rect is never null here, so a null result can only come from the intersection.
        return scissor != null ? scissor.intersection(rect) : rect;
    }

    @Override
    @Nullable
    public ScreenRectangle scissorArea() {
        return scissorArea;
    }

    @Override
    @Nullable
    public ScreenRectangle bounds() {
        return bounds;
    }
}
