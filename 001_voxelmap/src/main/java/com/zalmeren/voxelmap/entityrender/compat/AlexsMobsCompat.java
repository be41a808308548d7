/*
 * Guards access to optional Alex's Mobs model support. A class lookup with no initialization, done
 * once, decides whether the mod is present. Only when it is does any call reach
 * AlexsMobsMeshSupport, whose code references that mod's types. Link errors and, for mesh
 * building, runtime errors turn into a false result instead of propagating.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

public final class AlexsMobsCompat {
   private static final String BASIC_ENTITY_MODEL_CLASS = "com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel";
   private static final boolean AVAILABLE = isClassPresent("com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel");

   private AlexsMobsCompat() {
   }

   public static boolean isMultipartSegment(Entity entity) {
      // Without the mod, AlexsMobsMeshSupport is never touched, so its references to the mod's
      // classes are never resolved.
      if (!AVAILABLE) {
         return false;
      }

      try {
         return AlexsMobsMeshSupport.isMultipartSegment(entity);
      } catch (LinkageError ignored) {
         return false;
      }
   }

   public static boolean buildEntityMeshes(PoseStack matrix, VertexConsumer buffer, EntityRenderer renderer) {
      if (!AVAILABLE) {
         return false;
      }

      try {
         return AlexsMobsMeshSupport.buildEntityMeshes(matrix, buffer, renderer);
      } catch (RuntimeException | LinkageError e) {
         // A failed build is logged and reported as false, so the caller can use another way to
         // make the icon.
         VoxelConstants.getLogger().warn("Failed to build Alex's Mobs mesh for radar icon", e);
         return false;
      }
   }

   private static boolean isClassPresent(String className) {
      try {
         // initialize=false only checks that the class can be found, without running its static
         // initializers.
         Class.forName(className, false, AlexsMobsCompat.class.getClassLoader());
         return true;
      } catch (ClassNotFoundException | LinkageError ignored) {
         return false;
      }
   }
}
