package com.zalmeren.voxelmap.entityrender.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

/**
 * Fits a model's mesh to a radar icon: a dry render measures the mesh, then the real render is
 * scaled so its larger side (x or y) lies between 0.375 and 0.75 units and centred on the origin.
 */
final class IconBounds {
    private static final float MIN_ICON_SIZE = 0.375F;
    private static final float MAX_ICON_SIZE = 0.75F;

    private IconBounds() {
    }

    /** Renders into {@code buffer} under {@code matrix}, scaled and centred; false when the render gives no vertex. */
    static boolean renderScaled(PoseStack matrix, VertexConsumer buffer, BiConsumer<PoseStack, VertexConsumer> render) {
        BoundsConsumer bounds = new BoundsConsumer();
        // The measuring pass uses a fresh PoseStack, so the bounds are in model space.
        render.accept(new PoseStack(), bounds);
        if (bounds.isEmpty()) {
            return false;
        }

        // Only x and y decide the size; for example, size 2.0 gives scale 0.375 and 0.5 gives 1.
        float size = Math.max(bounds.maxX - bounds.minX, bounds.maxY - bounds.minY);
        float scale = Math.clamp(size, MIN_ICON_SIZE, MAX_ICON_SIZE) / size;
        matrix.pushPose();
        matrix.scale(scale, scale, scale);
        // Applied after the scale, so the offset is in model units.
        matrix.translate(-(bounds.minX + bounds.maxX) / 2.0F, -(bounds.minY + bounds.maxY) / 2.0F, -(bounds.minZ + bounds.maxZ) / 2.0F);
        render.accept(matrix, buffer);
        matrix.popPose();
        return true;
    }

    /** Records only the vertex positions' bounds. */
    static final class BoundsConsumer implements VertexConsumer {
        float minX = Float.POSITIVE_INFINITY;
        float minY = Float.POSITIVE_INFINITY;
        float minZ = Float.POSITIVE_INFINITY;
        float maxX = Float.NEGATIVE_INFINITY;
        float maxY = Float.NEGATIVE_INFINITY;
        float maxZ = Float.NEGATIVE_INFINITY;

        boolean isEmpty() {
            return this.minX > this.maxX || this.minY > this.maxY;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
