/*
 * Fills convex quads in one colour, always through the GUI pipeline and with no texture. points
 * holds groups of eight floats, four x,y corners each. Only the first count floats are read, and a
 * final group of fewer than eight floats is dropped.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public record QuadRenderState(Matrix4f pose, float[] points, int count, int color) implements GuiElementRenderState {
    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public ResourceLocation texture() {
        return null;
    }

    @Override
    public void buildVertices(final VertexConsumer vertexConsumer) {
        float[] p = this.points;
        for (int i = 0; i + 7 < this.count; i += 8) {
            // Pick the corner order from the winding so every quad is emitted the same way round.
            float cross = (p[i + 2] - p[i]) * (p[i + 5] - p[i + 1]) - (p[i + 3] - p[i + 1]) * (p[i + 4] - p[i]);
            // A positive cross puts the corners out in the order 0, 3, 2, 1, and any other value,
            // zero included, keeps 0, 1, 2, 3; corner 2 (offset 4) is always third.
            final int a = cross > 0 ? 6 : 2;
            final int c = cross > 0 ? 2 : 6;
            vertexConsumer.m_252986_(this.pose, p[i], p[i + 1], 0).m_193479_(this.color).m_5752_();
            vertexConsumer.m_252986_(this.pose, p[i + a], p[i + a + 1], 0).m_193479_(this.color).m_5752_();
            vertexConsumer.m_252986_(this.pose, p[i + 4], p[i + 5], 0).m_193479_(this.color).m_5752_();
            vertexConsumer.m_252986_(this.pose, p[i + c], p[i + c + 1], 0).m_193479_(this.color).m_5752_();
        }
    }
}
