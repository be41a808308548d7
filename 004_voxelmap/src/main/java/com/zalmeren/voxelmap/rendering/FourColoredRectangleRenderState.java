/*
 * Emits an untextured rectangle, which is why texture() returns null, with each corner carrying
 * its own colour. The digits in each colour name give the corner's x and y ends: color10 sits at
 * (x1,y0) and color01 at (x0,y1). The corners go in the same order as the textured blit.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public record FourColoredRectangleRenderState(RenderPipeline pipeline, Matrix4f pose, float x0, float y0, float x1,
                                              float y1, int color00, int color10, int color01,
                                              int color11) implements GuiElementRenderState {
    @Override
    public ResourceLocation texture() {
        return null;
    }

    @Override
    public void buildVertices(final VertexConsumer vertexConsumer) {
        vertexConsumer.m_252986_(pose(), x0(), y0(), 0).m_193479_(color00()).m_5752_();
        vertexConsumer.m_252986_(pose(), x0(), y1(), 0).m_193479_(color01()).m_5752_();
        vertexConsumer.m_252986_(pose(), x1(), y1(), 0).m_193479_(color11()).m_5752_();
        vertexConsumer.m_252986_(pose(), x1(), y0(), 0).m_193479_(color10()).m_5752_();
    }
}
