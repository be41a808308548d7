/*
 * Builds a map-icon mesh for Alex's Mobs entities by picking a head-like box from the model, or
 * else using the whole model, and rendering it twice. The first pass goes into a BoundsConsumer
 * that only records vertex extents. The second goes into the real buffer, under a scale and
 * translation worked out from those extents. The measuring pass uses a fresh PoseStack, so its
 * bounds are in model space. isMultipartSegment separately flags entities that implement the
 * multipart hurt interface.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox;
import com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel;
import com.github.alexthe666.alexsmobs.entity.IHurtableMultipart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

/// Builds an entity's mesh from its Alex's Mobs `BasicEntityModel`.
final class AlexsMobsMeshSupport {
    /**
     * Names are tried in this order, so a "head" box wins over "neck" and "neck" over "beak",
     * whatever the model's part order.
     */
    private static final String[] HEAD_BOX_NAMES = {"head", "neck", "beak"};
    private static final float MIN_ICON_SIZE = 0.375F;
    private static final float MAX_ICON_SIZE = 0.75F;
    private static final int LIGHT = 15_728_880;
    private static final int OVERLAY = OverlayTexture.NO_OVERLAY;

    private AlexsMobsMeshSupport() {
    }

    static boolean isMultipartSegment(Entity entity) {
        return entity instanceof IHurtableMultipart;
    }

    /// Renders the model's head box (or the whole model when it has none) into [buffer], centred and scaled to icon size.
    /// Returns `false` when the renderer's model isn't a [BasicEntityModel] or it renders no geometry.
    static boolean buildEntityMeshes(PoseStack matrix, VertexConsumer buffer, EntityRenderer renderer) {
        if (!(renderer instanceof LivingEntityRenderer livingRenderer)
                || !(livingRenderer.getModel() instanceof BasicEntityModel<?> model)) {
            return false;
        }
        @Nullable AdvancedModelBox head = null;
        if (model instanceof AdvancedEntityModel<?> advancedModel) {
            // Resetting before measuring makes both passes render the same default pose, so the
            // measured bounds match what is drawn.
            advancedModel.resetToDefaultPose();
            head = findHeadBox(advancedModel);
        }
        // Copied into a local that never changes because the lambdas below cannot capture head,
        // which is reassigned.
        @Nullable AdvancedModelBox headBox = head;
        BiConsumer<PoseStack, VertexConsumer> render = headBox != null
                ? (pose, consumer) -> headBox.render(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F)
                : (pose, consumer) -> model.renderToBuffer(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);

        // Measure the mesh bounds with a dry render pass.
        BoundsConsumer bounds = new BoundsConsumer();
        render.accept(new PoseStack(), bounds);
        // Stays empty when the render emitted no vertex, because each min is still positive
        // infinity and each max negative infinity.
        if (bounds.isEmpty()) {
            return false;
        }

        // Only the X and Y extents decide the size; depth is centred but never limits the scale.
        float size = Math.max(bounds.maxX - bounds.minX, bounds.maxY - bounds.minY);
        // Keeps the larger extent between 0.375 and 0.75 units; for example, size 2.0 gives scale
        // 0.375, size 0.2 gives 1.875, and size 0.5 gives 1.
        float scale = Math.clamp(size, MIN_ICON_SIZE, MAX_ICON_SIZE) / size;
        matrix.pushPose();
        matrix.scale(scale, scale, scale);
        // Applied after scale, so the offset is in model units and moves the bounds centre to the
        // origin before scaling.
        matrix.translate(
                (-(bounds.minX + bounds.maxX) / 2),
                (-(bounds.minY + bounds.maxY) / 2),
                (-(bounds.minZ + bounds.maxZ) / 2));
        render.accept(matrix, buffer);
        // Restores the caller's matrix, so the scale and translation never leak out of this call.
        matrix.popPose();
        return true;
    }

    private static @Nullable AdvancedModelBox findHeadBox(AdvancedEntityModel<?> model) {
        for (String name : HEAD_BOX_NAMES) {
            for (AdvancedModelBox part : model.getAllParts()) {
                // Case-insensitive, and a part with a null name never matches.
                if (name.equalsIgnoreCase(part.boxName)) {
                    return part;
                }
            }
        }
        return null;
    }

    /// Minimal [VertexConsumer] that only records the bounds of the vertices it receives.
    private static final class BoundsConsumer implements VertexConsumer {
        /**
         * The infinite starting values make the first vertex set both min and max on every axis.
         */
        private float minX = Float.POSITIVE_INFINITY;
        private float minY = Float.POSITIVE_INFINITY;
        private float minZ = Float.POSITIVE_INFINITY;
        private float maxX = Float.NEGATIVE_INFINITY;
        private float maxY = Float.NEGATIVE_INFINITY;
        private float maxZ = Float.NEGATIVE_INFINITY;

        boolean isEmpty() {
            return this.minX > this.maxX || this.minY > this.maxY;
        }

        public VertexConsumer addVertex(float x, float y, float z) {
            this.minX = Math.min(this.minX, x);
            this.minY = Math.min(this.minY, y);
            this.minZ = Math.min(this.minZ, z);
            this.maxX = Math.max(this.maxX, x);
            this.maxY = Math.max(this.maxY, y);
            this.maxZ = Math.max(this.maxZ, z);
            return this;
        }

        /**
         * Colour, UV and normal data are ignored; only positions matter for the bounds.
         */
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int rgba) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
