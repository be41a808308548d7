/*
 * Describes an untextured rectangle with a separate colour at each corner, which the GPU blends
 * across the face. Colours are named by corner: the first digit picks x0/x1 and the second y0/y1.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

public record FourColoredRectangleRenderState(RenderPipeline pipeline, Matrix4f pose, float x0, float y0, float x1, float y1, int color00, int color10, int color01, int color11) implements GuiElementRenderState {
    @Override
    public Identifier texture() {
        // With a null texture, RenderPipeline.renderType hands back its shared untextured
        // RenderType.
        return null;
    }

    @Override
    public void buildVertices(VertexConsumer vertexConsumer) {
        // The corners go (x0,y0), (x0,y1), (x1,y1), (x1,y0). So color10 lands on the last vertex
        // and color01 on the second.
        vertexConsumer.addVertex(this.pose(), this.x0(), this.y0(), 0).setColor(this.color00());
        vertexConsumer.addVertex(this.pose(), this.x0(), this.y1(), 0).setColor(this.color01());
        vertexConsumer.addVertex(this.pose(), this.x1(), this.y1(), 0).setColor(this.color11());
        vertexConsumer.addVertex(this.pose(), this.x1(), this.y0(), 0).setColor(this.color10());
    }
}
