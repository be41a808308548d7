/*
 * Draws flat-colored four-point polygons from packed x,y pairs, eight floats per quad, of which
 * only the first count are read. The pipeline and an empty texture setup are fixed for every
 * instance. The bounds cover every point read and are limited by the scissor area when one is
 * given.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.class_10799;
import net.minecraft.class_11231;
import net.minecraft.class_11244;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_8030;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix3x2f;

public record QuadRenderState(Matrix3x2f pose, float[] points, int count, int color, @Nullable class_8030 scissorArea, @Nullable class_8030 bounds) implements class_11244 {
    public QuadRenderState(final Matrix3x2f pose, final float[] points, final int count, final int color, final @Nullable class_8030 scissorArea) {
        this(pose, points, count, color, scissorArea, QuadRenderState.bounds(pose, scissorArea, points, count));
    }

    public RenderPipeline comp_4055() {
        return class_10799.field_56879;
    }

    public class_11231 comp_4056() {
        return class_11231.method_70899();
    }

    public void method_70917(final class_4588 vertexConsumer) {
        final float[] p = this.points;
        // A trailing partial quad is skipped; e.g. count 20 draws two quads and ignores the last
        // four floats.
        for (int i = 0; i + 7 < this.count; i += 8) {
            // Winding of the quad decides which of the side corners is emitted second
            final float cross = (p[i + 2] - p[i]) * (p[i + 5] - p[i + 1]) - (p[i + 3] - p[i + 1]) * (p[i + 4] - p[i]);
            // cross is the z of (p1 - p0) x (p2 - p0). If it is positive the order is p0, p3, p2,
            // p1, otherwise p0, p1, p2, p3, so convex quads always come out in one winding. E.g.
            // p0 (0,0), p1 (1,0), p2 (1,1) give cross 1, so p3 is sent second.
            final int a = cross > 0 ? 6 : 2, c = cross > 0 ? 2 : 6;
            vertexConsumer.method_70815(this.pose, p[i], p[i + 1]).method_39415(this.color);
            vertexConsumer.method_70815(this.pose, p[i + a], p[i + a + 1]).method_39415(this.color);
            vertexConsumer.method_70815(this.pose, p[i + 4], p[i + 5]).method_39415(this.color);
            vertexConsumer.method_70815(this.pose, p[i + c], p[i + c + 1]).method_39415(this.color);
        }
    }

    private static @Nullable class_8030 bounds(final Matrix3x2f pose, final @Nullable class_8030 scissor, final float[] points, final int count) {
        float minX = Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        // Reads whole pairs only, so an odd count ignores its last float.
        for (int i = 0; i + 1 < count; i += 2) {
            minX = Math.min(minX, points[i]);
            maxX = Math.max(maxX, points[i]);
            minY = Math.min(minY, points[i + 1]);
            maxY = Math.max(maxY, points[i + 1]);
        }
        // Width and height are at least 1, so a flat quad such as a line still gets bounds of
        // nonzero size.
        final class_8030 rect = new class_8030(
            class_3532.method_15375(minX), class_3532.method_15375(minY), Math.max(1, class_3532.method_15386(maxX) - class_3532.method_15375(minX)), Math.max(1, class_3532.method_15386(maxY) - class_3532.method_15375(minY))
        ).method_71523(pose);
        return scissor != null ? scissor.method_49701(rect) : rect;
    }

    public @Nullable class_8030 comp_4069() {
        return this.scissorArea;
    }

    public @Nullable class_8030 comp_4274() {
        return this.bounds;
    }
}
