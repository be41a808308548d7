/*
 * Describes a textured quad at float screen coordinates with a vertical colour gradient: the y0
 * edge takes color and the y1 edge takes color2. The supplied pipeline and texture choose how it
 * is drawn.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public record FloatBlitRenderState(RenderPipeline pipeline, Identifier texture, Matrix4f pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color, int color2) implements GuiElementRenderState {
    @Override
    public void buildVertices(VertexConsumer vertexConsumer) {
        // The corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0). UVs follow the same corners, so u0/v0
        // map to x0/y0.
        vertexConsumer.addVertex(this.pose(), this.x0(), this.y0(), 0).setUv(this.u0(), this.v0()).setColor(this.color());
        vertexConsumer.addVertex(this.pose(), this.x0(), this.y1(), 0).setUv(this.u0(), this.v1()).setColor(this.color2());
        vertexConsumer.addVertex(this.pose(), this.x1(), this.y1(), 0).setUv(this.u1(), this.v1()).setColor(this.color2());
        vertexConsumer.addVertex(this.pose(), this.x1(), this.y0(), 0).setUv(this.u1(), this.v0()).setColor(this.color());
    }
}
