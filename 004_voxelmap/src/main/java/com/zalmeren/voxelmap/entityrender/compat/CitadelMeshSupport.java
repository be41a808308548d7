/*
 * Builds a radar icon mesh from a model built on the com.github.alexthe666.citadel model types. It
 * follows the same steps as the Alex's Mobs helper: accept only a LivingEntityRenderer with a
 * BasicEntityModel, reset advanced models to their default pose, prefer a head-like box, and
 * otherwise draw the whole model through IconBounds.renderScaled.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.github.alexthe666.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.citadel.client.model.AdvancedModelBox;
import com.github.alexthe666.citadel.client.model.basic.BasicEntityModel;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import org.jetbrains.annotations.Nullable;

final class CitadelMeshSupport {
	private static final String[] HEAD_BOX_NAMES = {
			"head",
			"neck",
			"beak"
	};
	private static final int LIGHT = 15728880;
	private static final int OVERLAY = OverlayTexture.NO_OVERLAY;

	private CitadelMeshSupport() {
	}

	/**
	 * This returns false for non-living renderers or models outside Citadel's BasicEntityModel
	 * hierarchy. AlexsMobsCompat then reports the entity as not handled.
	 */
	static boolean buildEntityMeshes(PoseStack matrix, VertexConsumer buffer, EntityRenderer renderer) {
		if (!(renderer instanceof LivingEntityRenderer)) {
			return false;
		}
		LivingEntityRenderer<?, ?> livingRenderer = (LivingEntityRenderer<?, ?>) renderer;
		Object model = livingRenderer.getModel();
		if (!(model instanceof BasicEntityModel)) {
			return false;
		}

		BasicEntityModel<?> basicModel = (BasicEntityModel<?>) model;
		AdvancedModelBox head = null;
		if (basicModel instanceof AdvancedEntityModel) {
			((AdvancedEntityModel<?>) basicModel).resetToDefaultPose();
			head = findHeadBox((AdvancedEntityModel<?>) basicModel);
		}
		// This copy is effectively final so the render lambda below can capture it.
		AdvancedModelBox headBox = head;
		// Render only the head box when one is found, otherwise the whole model
		BiConsumer<PoseStack, VertexConsumer> render = headBox != null
				? (pose, consumer) -> headBox.render(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F)
				: (pose, consumer) -> ((EntityModel) basicModel).renderToBuffer(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);

		return IconBounds.renderScaled(matrix, buffer, render);
	}

	@Nullable
	private static AdvancedModelBox findHeadBox(AdvancedEntityModel<?> model) {
		// Names are tried in array order across all parts, so a "head" box is preferred over a
		// "neck" or "beak" box wherever it sits in getAllParts. Matching ignores case.
		for (String name : HEAD_BOX_NAMES) {
			for (AdvancedModelBox part : model.getAllParts()) {
				if (name.equalsIgnoreCase(part.boxName)) {
					return part;
				}
			}
		}
		return null;
	}
}
