/*
 * Emits batched screen-space quads through the untextured GUI pipeline, all with one pose and one
 * colour. Each quad's corner order is chosen so that every quad comes out with the same winding.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

import org.joml.Matrix4f;

/**
 * A batch of screen-space quads recorded as one GUI element, all sharing one pose and color. Each quad takes 8 floats
 * of {@link #points}: its four corners as (x, y) pairs. {@link #count} is the used length; only that prefix is read.
 */
public record QuadRenderState(Matrix4f pose, float[] points, int count, int color) implements GuiElementRenderState {

    @Override
    public RenderPipeline pipeline() {
        return RenderPipelines.GUI;
    }

    @Override
    public Identifier texture() {
        return null;
    }

    @Override
    public void buildVertices(VertexConsumer vc) {
        float[] p = this.points;

        // the sign of the cross product picks the vertex order so every quad is emitted with the same winding
        for (int i = 0; i + 7 < count; i += 8) {
            // The z of (corner1 - corner0) × (corner2 - corner0), whose sign gives the corners'
            // winding in screen space.
            float cross = (p[i + 2] - p[i]) * (p[i + 5] - p[i + 1]) - (p[i + 3] - p[i + 1]) * (p[i + 4] - p[i]);
            // For (0,0),(1,0),(1,1),(0,1), cross = 1·1 - 0·1 = 1 > 0, so the corners are emitted
            // 0,3,2,1. A zero or negative cross keeps 0,1,2,3. Corner 2, at offset 4, is always
            // third.
            int above = cross > 0.0F ? 6 : 2;
            int below = cross > 0.0F ? 2 : 6;
            vc.addVertex(this.pose, p[i],          p[i + 1],          0).setColor(this.color);
            vc.addVertex(this.pose, p[i + above],  p[i + above + 1],  0).setColor(this.color);
            vc.addVertex(this.pose, p[i + 4],      p[i + 5],          0).setColor(this.color);
            vc.addVertex(this.pose, p[i + below],  p[i + below + 1],  0).setColor(this.color);
        }
    }
}
