/*
 * Lets the radar icon renderer use Alex's Mobs and Citadel entity models only when their classes
 * are actually on the classpath. Presence is probed once, at class initialisation, into three
 * flags. Each public method checks those flags before touching a helper class that imports the mod
 * types. It also catches LinkageError, so a missing or mismatched install yields false instead of
 * crashing.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

public final class AlexsMobsCompat {
	private static final String BASIC_ENTITY_MODEL_CLASS = "com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel";
	private static final String CITADEL_BASIC_ENTITY_MODEL_CLASS = "com.github.alexthe666.citadel.client.model.basic.BasicEntityModel";
	private static final String MULTIPART_CLASS = "com.github.alexthe666.alexsmobs.entity.IHurtableMultipart";

	private static final boolean AVAILABLE = isClassPresent(BASIC_ENTITY_MODEL_CLASS);
	private static final boolean CITADEL_AVAILABLE = isClassPresent(CITADEL_BASIC_ENTITY_MODEL_CLASS);
	private static final boolean MULTIPART_AVAILABLE = isClassPresent(MULTIPART_CLASS);

	private AlexsMobsCompat() {
	}

	public static boolean isMultipartSegment(Entity entity) {
		if (!MULTIPART_AVAILABLE) {
			return false;
		}

		try {
			return AlexsMobsMeshSupport.isMultipartSegment(entity);
		} catch (LinkageError e) {
			return false;
		}
	}

	public static boolean buildEntityMeshes(PoseStack matrix, VertexConsumer buffer, EntityRenderer renderer) {
		if (!AVAILABLE && !CITADEL_AVAILABLE) {
			return false;
		}

		try {
			// The short-circuit order makes the Alex's Mobs helper win. Citadel runs only when
			// that helper is absent or returns false; for example, with AVAILABLE false and
			// CITADEL_AVAILABLE true, only CitadelMeshSupport is called.
			return (AVAILABLE && AlexsMobsMeshSupport.buildEntityMeshes(matrix, buffer, renderer))
					|| (CITADEL_AVAILABLE && CitadelMeshSupport.buildEntityMeshes(matrix, buffer, renderer));
		} catch (RuntimeException | LinkageError e) {
			VoxelConstants.getLogger().warn("Failed to build Alex's Mobs mesh for radar icon", e);
			return false;
		}
	}

	// Checks for the class without initializing it
	private static boolean isClassPresent(String className) {
		try {
			// The class is looked up through this class's own loader, and a LinkageError during
			// lookup also counts as absent.
			Class.forName(className, false, AlexsMobsCompat.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

}
