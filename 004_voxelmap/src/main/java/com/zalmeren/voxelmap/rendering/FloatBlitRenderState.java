/*
 * Emits one textured quad as four vertices in the order (x0,y0), (x0,y1), (x1,y1), (x1,y0). Both
 * y0 corners take color and both y1 corners take color2, so the fill blends between the two
 * colours from the y0 edge to the y1 edge. Texture coordinates follow the same corners across
 * u0..u1 and v0..v1.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.ResourceLocation;

import org.joml.Matrix4f;

public record FloatBlitRenderState(RenderPipeline pipeline, ResourceLocation texture, Matrix4f pose, float x0, float y0,
                                   float x1, float y1, float u0, float u1, float v0, float v1, int color,
                                   int color2) implements GuiElementRenderState {

    @Override
    public void buildVertices(final VertexConsumer vertexConsumer) {
        vertexConsumer.m_252986_(pose(), x0(), y0(), 0).m_193479_(color()).m_7421_(u0(), v0()).m_5752_();
        vertexConsumer.m_252986_(pose(), x0(), y1(), 0).m_193479_(color2()).m_7421_(u0(), v1()).m_5752_();
        vertexConsumer.m_252986_(pose(), x1(), y1(), 0).m_193479_(color2()).m_7421_(u1(), v1()).m_5752_();
        vertexConsumer.m_252986_(pose(), x1(), y0(), 0).m_193479_(color()).m_7421_(u1(), v0()).m_5752_();
    }
}
