/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;
import org.joml.Matrix4fc;
import org.joml.Vector2f;
import org.joml.Vector3f;

/** Receives vertices one attribute at a time: a position, then its colour, uv, light and normal. */
public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    /** An ARGB colour. */
    default VertexConsumer setColor(int argb) {
        return this.setColor(argb >> 16 & 0xFF, argb >> 8 & 0xFF, argb & 0xFF, argb >>> 24);
    }

    default VertexConsumer setOverlay(int overlay) {
        return this.setUv1(overlay & 0xFFFF, overlay >> 16 & 0xFFFF);
    }

    default VertexConsumer setLight(int light) {
        return this.setUv2(light & 0xFFFF, light >> 16 & 0xFFFF);
    }

    /** The position moved through {@code pose}. */
    default VertexConsumer addVertex(Matrix4fc pose, float x, float y, float z) {
        Vector3f at = pose.transformPosition(x, y, z, new Vector3f());
        return this.addVertex(at.x(), at.y(), at.z());
    }

    default VertexConsumer addVertex(PoseStack.Pose pose, float x, float y, float z) {
        return this.addVertex(pose.pose(), x, y, z);
    }

    /** A GUI vertex: the point moved through a 2D pose, at depth 0. */
    default VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y) {
        Vector2f at = pose.transformPosition(x, y, new Vector2f());
        return this.addVertex(at.x(), at.y(), 0.0F);
    }
}
