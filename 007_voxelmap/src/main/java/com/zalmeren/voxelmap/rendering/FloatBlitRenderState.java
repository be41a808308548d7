/*
 * Describes a textured rectangle with float corners for 2D drawing. The short constructor works
 * out the screen bounds, and buildVertices later writes four vertices through the pose. The y0 edge
 * takes color and the y1 edge takes color2, giving a two-color gradient along y.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.Mth;

import org.joml.Matrix3x2f;

public record FloatBlitRenderState(
    RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color,
    int color2, ScreenRectangle scissorArea, ScreenRectangle bounds
) implements GuiElementRenderState {
    public FloatBlitRenderState(
        final RenderPipeline renderPipeline,
        final TextureSetup textureSetup,
        final Matrix3x2f pose,
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final float u0,
        final float u1,
        final float v0,
        final float v1,
        final int color,
        final int color2,
        final ScreenRectangle screenRectangle
    ) {
        this(
            renderPipeline, textureSetup, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, color2, screenRectangle,
            FloatBlitRenderState.getBounds(x0, y0, x1, y1, pose, screenRectangle)
        );
    }

    public void buildVertices(final VertexConsumer vertexConsumer) {
        // Corners go out as (x0,y0), (x0,y1), (x1,y1), (x1,y0); u follows x and v follows y, so
        // swapping u0 and u1 mirrors the texture.
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x0(), this.y0()).setUv(this.u0(), this.v0()).setColor(this.color());
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x0(), this.y1()).setUv(this.u0(), this.v1()).setColor(this.color2());
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x1(), this.y1()).setUv(this.u1(), this.v1()).setColor(this.color2());
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x1(), this.y0()).setUv(this.u1(), this.v0()).setColor(this.color());
    }

    private static ScreenRectangle getBounds(
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final Matrix3x2f pose,
        final ScreenRectangle screenRectangle
    ) {
        // The origin is converted with floor and the spans x1 - x0 and y1 - y0 with
        // ceil, then carried through the pose.
        final ScreenRectangle screenRectangle2 = new ScreenRectangle(
            Mth.floor(x0), Mth.floor(y0), Mth.ceil(x1 - x0), Mth.ceil(y1 - y0)
        ).transformMaxBounds(pose);
        // With a screen rectangle the bounds are its intersection with this rectangle; without
        // one, the transformed rectangle itself.
        return screenRectangle != null ? screenRectangle.intersection(screenRectangle2) : screenRectangle2;
    }

    /**
     * These accessors expose record components under the interface's method names.
     */
    public RenderPipeline pipeline() {
        return this.pipeline;
    }

    public TextureSetup textureSetup() {
        return this.textureSetup;
    }

    public ScreenRectangle scissorArea() {
        return this.scissorArea;
    }

    public ScreenRectangle bounds() {
        return this.bounds;
    }
}
