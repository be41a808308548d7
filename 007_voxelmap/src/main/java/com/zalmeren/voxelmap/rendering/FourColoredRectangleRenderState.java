/*
 * Describes an untextured rectangle with its own color at each corner. The short constructor works
 * out bounds limited by an optional scissor area, and buildVertices emits the corners through the
 * pose. In each color name the first digit picks the x end and the second the y end, so color10
 * sits at (x1,y0).
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public record FourColoredRectangleRenderState(
    RenderPipeline pipeline, TextureSetup textureSetup, Matrix3x2f pose, float x0, float y0, float x1, float y1, int color00, int color10, int color01, int color11,
    @Nullable ScreenRectangle scissorArea, @Nullable ScreenRectangle bounds
) implements GuiElementRenderState {
    public FourColoredRectangleRenderState(
        final RenderPipeline renderPipeline,
        final TextureSetup textureSetup,
        final Matrix3x2f pose,
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final int color00,
        final int color10,
        final int color01,
        final int color11,
        final @Nullable ScreenRectangle screenRectangle
    ) {
        this(
            renderPipeline, textureSetup, pose, x0, y0, x1, y1, color00, color10, color01, color11, screenRectangle,
            FourColoredRectangleRenderState.getBounds(x0, y0, x1, y1, pose, screenRectangle)
        );
    }

    public void buildVertices(final VertexConsumer vertexConsumer) {
        // Only position and color are written, with no texture coordinates, even though a texture
        // setup is carried.
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x0(), this.y0()).setColor(this.color00());
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x0(), this.y1()).setColor(this.color01());
        // Corners follow the same order as FloatBlitRenderState: down the x0 side, then back up
        // the x1 side.
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x1(), this.y1()).setColor(this.color11());
        vertexConsumer.addVertexWith2DPose(this.pose(), this.x1(), this.y0()).setColor(this.color10());
    }

    private static @Nullable ScreenRectangle getBounds(
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final Matrix3x2f pose,
        final @Nullable ScreenRectangle screenRectangle
    ) {
        final ScreenRectangle screenRectangle2 = new ScreenRectangle(
            Mth.floor(x0), Mth.floor(y0), Mth.ceil(x1 - x0), Mth.ceil(y1 - y0)
        ).transformMaxBounds(pose);
        // Without a scissor area the bounds are the transformed rectangle itself.
        return screenRectangle != null ? screenRectangle.intersection(screenRectangle2) : screenRectangle2;
    }

    public RenderPipeline pipeline() {
        return this.pipeline;
    }

    public TextureSetup textureSetup() {
        return this.textureSetup;
    }

    /**
     * Null when the caller passed no screen rectangle.
     */
    public @Nullable ScreenRectangle scissorArea() {
        return this.scissorArea;
    }

    public @Nullable ScreenRectangle bounds() {
        return this.bounds;
    }
}
