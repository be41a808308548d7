/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import org.joml.Matrix3x2f;

/** Takes vertices; the stand-in GPU draws nothing. */
public interface VertexConsumer {
    VertexConsumer addVertexWith2DPose(Matrix3x2f pose, float x, float y);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setColor(int color);
}
