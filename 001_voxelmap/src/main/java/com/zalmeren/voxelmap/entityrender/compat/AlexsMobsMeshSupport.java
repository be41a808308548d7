/*
 * Builds a radar icon mesh from an Alex's Mobs model. The model is reset to its default pose, and
 * a head part is drawn when one is found, otherwise the whole model. A first render into
 * BoundsConsumer measures the mesh with an identity pose. The real render into the caller's buffer
 * is then scaled and centred from those bounds. False means no mesh was written, either because
 * the renderer or model is of another kind or because nothing was rendered.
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

import org.jspecify.annotations.Nullable;

final class AlexsMobsMeshSupport {
   private static final String[] HEAD_BOX_NAMES = new String[]{"head", "neck", "beak"};
   private static final float MIN_ICON_SIZE = 0.375F;
   private static final float MAX_ICON_SIZE = 0.75F;
   private static final int LIGHT = 15728880;
   private static final int OVERLAY = OverlayTexture.NO_OVERLAY;

   private AlexsMobsMeshSupport() {
   }

   static boolean isMultipartSegment(Entity entity) {
      return entity instanceof IHurtableMultipart;
   }

   static boolean buildEntityMeshes(PoseStack matrix, VertexConsumer buffer, EntityRenderer renderer) {
      // Only living-entity renderers whose model is a BasicEntityModel are handled; everything
      // else returns false.
      if (renderer instanceof LivingEntityRenderer livingRenderer && livingRenderer.getModel() instanceof BasicEntityModel<?> model) {
         AdvancedModelBox head = null;
         if (model instanceof AdvancedEntityModel<?> advancedModel) {
            // Resetting first means the bounds and the final mesh both come from the default pose,
            // not whatever animation state the model was left in.
            advancedModel.resetToDefaultPose();
            head = findHeadBox(advancedModel);
         }

         // Copied into an effectively final local so the lambdas can capture it.
         AdvancedModelBox headBox = head;
         BiConsumer<PoseStack, VertexConsumer> render = headBox != null
            ? (pose, consumer) -> headBox.render(pose, consumer, 15728880, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F)
            : (pose, consumer) -> model.renderToBuffer(pose, consumer, 15728880, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
         BoundsConsumer bounds = new BoundsConsumer();
         // Measuring pass with a fresh pose stack, so the bounds are in the model's own
         // coordinates.
         render.accept(new PoseStack(), bounds);
         if (bounds.isEmpty()) {
            return false;
         }

         // Only the X and Y extents decide the size. The larger one is clamped to [0.375, 0.75]. A
         // size of 2 gives scale 0.375 and a size of 0.1 gives scale 3.75.
         float size = Math.max(bounds.maxX - bounds.minX, bounds.maxY - bounds.minY);
         float scale = Math.clamp(size, 0.375F, 0.75F) / size;
         matrix.pushPose();
         matrix.scale(scale, scale, scale);
         // Moves the bounds centre to the origin, applied after the scale, so the icon is centred
         // on all three axes.
         matrix.translate(
            -(bounds.minX + bounds.maxX) / 2.0F,
            -(bounds.minY + bounds.maxY) / 2.0F,
            -(bounds.minZ + bounds.maxZ) / 2.0F
         );
         render.accept(matrix, buffer);
         // Restores the caller's pose stack to its depth on entry.
         matrix.popPose();
         return true;
      } else {
         return false;
      }
   }

   private static @Nullable AdvancedModelBox findHeadBox(AdvancedEntityModel<?> model) {
      // Names are tried in order, so a "head" part wins over a "neck" part wherever they sit in
      // the part list. Matching ignores case.
      for (String name : HEAD_BOX_NAMES) {
         for (AdvancedModelBox part : model.getAllParts()) {
            if (name.equalsIgnoreCase(part.boxName)) {
               return part;
            }
         }
      }

      return null;
   }

   /**
    * A VertexConsumer that only records the axis-aligned bounds of the vertex positions it
    * receives; every other attribute is ignored and this is returned for chaining.
    */
   private static final class BoundsConsumer implements VertexConsumer {
      private float minX = Float.POSITIVE_INFINITY;
      private float minY = Float.POSITIVE_INFINITY;
      private float minZ = Float.POSITIVE_INFINITY;
      private float maxX = Float.NEGATIVE_INFINITY;
      private float maxY = Float.NEGATIVE_INFINITY;
      private float maxZ = Float.NEGATIVE_INFINITY;

      boolean isEmpty() {
         // The infinite starting values stay inverted until the first vertex arrives, so true here
         // means nothing was rendered.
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

      public VertexConsumer setColor(int r, int g, int b, int a) {
         return this;
      }

      @Override
      public VertexConsumer setColor(int color) {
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

      public VertexConsumer setLineWidth(float width) {
         return this;
      }
   }
}
