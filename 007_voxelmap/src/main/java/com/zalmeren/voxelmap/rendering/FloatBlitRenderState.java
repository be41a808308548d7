/*
 * Describes a textured rectangle with float corners for 2D drawing. The short constructor works
 * out the screen bounds, and method_70917 later writes four vertices through the pose. The y0 edge
 * takes color and the y1 edge takes color2, giving a two-color gradient along y.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.joml.Matrix3x2f;

public record FloatBlitRenderState(
    RenderPipeline pipeline, class_11231 textureSetup, Matrix3x2f pose, float x0, float y0, float x1, float y1, float u0, float u1, float v0, float v1, int color,
    int color2, class_8030 scissorArea, class_8030 bounds
) implements class_11244 {
    public FloatBlitRenderState(
        final RenderPipeline renderPipeline,
        final class_11231 textureSetup,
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
        final class_8030 screenRectangle
    ) {
        this(
            renderPipeline, textureSetup, pose, x0, y0, x1, y1, u0, u1, v0, v1, color, color2, screenRectangle,
            FloatBlitRenderState.getBounds(x0, y0, x1, y1, pose, screenRectangle)
        );
    }

    public void method_70917(final class_4588 vertexConsumer) {
        // Corners go out as (x0,y0), (x0,y1), (x1,y1), (x1,y0); u follows x and v follows y, so
        // swapping u0 and u1 mirrors the texture.
        vertexConsumer.method_70815(this.pose(), this.x0(), this.y0()).method_22913(this.u0(), this.v0()).method_39415(this.color());
        vertexConsumer.method_70815(this.pose(), this.x0(), this.y1()).method_22913(this.u0(), this.v1()).method_39415(this.color2());
        vertexConsumer.method_70815(this.pose(), this.x1(), this.y1()).method_22913(this.u1(), this.v1()).method_39415(this.color2());
        vertexConsumer.method_70815(this.pose(), this.x1(), this.y0()).method_22913(this.u1(), this.v0()).method_39415(this.color());
    }

    private static class_8030 getBounds(
        final float x0,
        final float y0,
        final float x1,
        final float y1,
        final Matrix3x2f pose,
        final class_8030 screenRectangle
    ) {
        // The origin is converted with method_15375 and the spans x1 - x0 and y1 - y0 with
        // method_15386, then carried through the pose.
        final class_8030 screenRectangle2 = new class_8030(
            class_3532.method_15375(x0), class_3532.method_15375(y0), class_3532.method_15386(x1 - x0), class_3532.method_15386(y1 - y0)
        ).method_71523(pose);
        // With a screen rectangle the bounds are its method_49701 with this rectangle; without
        // one, the transformed rectangle itself.
        return screenRectangle != null ? screenRectangle.method_49701(screenRectangle2) : screenRectangle2;
    }

    /**
     * These accessors expose record components under the interface's method names.
     */
    public RenderPipeline comp_4055() {
        return this.pipeline;
    }

    public class_11231 comp_4056() {
        return this.textureSetup;
    }

    public class_8030 comp_4069() {
        return this.scissorArea;
    }

    public class_8030 comp_4274() {
        return this.bounds;
    }
}
