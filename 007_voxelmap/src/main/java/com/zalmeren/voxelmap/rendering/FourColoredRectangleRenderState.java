/*
 * Describes an untextured rectangle with its own color at each corner. The short constructor works
 * out bounds limited by an optional scissor area, and method_70917 emits the corners through the
 * pose. In each color name the first digit picks the x end and the second the y end, so color10
 * sits at (x1,y0).
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public record FourColoredRectangleRenderState(
    RenderPipeline pipeline, class_11231 textureSetup, Matrix3x2f pose, float x0, float y0, float x1, float y1, int color00, int color10, int color01, int color11,
    @Nullable class_8030 scissorArea, @Nullable class_8030 bounds
) implements class_11244 {
    public FourColoredRectangleRenderState(
        final RenderPipeline renderPipeline,
        final class_11231 textureSetup,
        final Matrix3x2f pose,
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final int color00,
        final int color10,
        final int color01,
        final int color11,
        final @Nullable class_8030 screenRectangle
    ) {
        this(
            renderPipeline, textureSetup, pose, x0, y0, x1, y1, color00, color10, color01, color11, screenRectangle,
            FourColoredRectangleRenderState.getBounds(x0, y0, x1, y1, pose, screenRectangle)
        );
    }

    public void method_70917(final class_4588 vertexConsumer) {
        // Only position and color are written, with no texture coordinates, even though a texture
        // setup is carried.
        vertexConsumer.method_70815(this.pose(), this.x0(), this.y0()).method_39415(this.color00());
        vertexConsumer.method_70815(this.pose(), this.x0(), this.y1()).method_39415(this.color01());
        // Corners follow the same order as FloatBlitRenderState: down the x0 side, then back up
        // the x1 side.
        vertexConsumer.method_70815(this.pose(), this.x1(), this.y1()).method_39415(this.color11());
        vertexConsumer.method_70815(this.pose(), this.x1(), this.y0()).method_39415(this.color10());
    }

    private static @Nullable class_8030 getBounds(
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final Matrix3x2f pose,
        final @Nullable class_8030 screenRectangle
    ) {
        final class_8030 screenRectangle2 = new class_8030(
            class_3532.method_15375(x0), class_3532.method_15375(y0), class_3532.method_15386(x1 - x0), class_3532.method_15386(y1 - y0)
        ).method_71523(pose);
        // Without a scissor area the bounds are the transformed rectangle itself.
        return screenRectangle != null ? screenRectangle.method_49701(screenRectangle2) : screenRectangle2;
    }

    public RenderPipeline comp_4055() {
        return this.pipeline;
    }

    public class_11231 comp_4056() {
        return this.textureSetup;
    }

    /**
     * Null when the caller passed no screen rectangle.
     */
    public @Nullable class_8030 comp_4069() {
        return this.scissorArea;
    }

    public @Nullable class_8030 comp_4274() {
        return this.bounds;
    }
}
