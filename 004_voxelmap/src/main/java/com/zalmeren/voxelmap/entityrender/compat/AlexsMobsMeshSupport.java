/*
 * Builds a radar icon mesh from an Alex's Mobs entity model and recognises multipart segment
 * entities. buildEntityMeshes accepts only a LivingEntityRenderer whose getModel result is a
 * BasicEntityModel. Advanced models are reset to their default pose and searched for a head-like
 * box, and then either that box or the whole model is drawn through IconBounds.renderScaled. A
 * false result means the renderer was not handled, letting AlexsMobsCompat try Citadel instead.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox;
import com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel;
import com.github.alexthe666.alexsmobs.entity.IHurtableMultipart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.function.BiConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

final class AlexsMobsMeshSupport {
	private static final String[] HEAD_BOX_NAMES = {
			"head",
			"neck",
			"beak"
	};
	private static final int LIGHT = 15728880;
	private static final int OVERLAY = OverlayTexture.NO_OVERLAY;

	private AlexsMobsMeshSupport() {
	}

	/**
	 * This is true for any entity implementing IHurtableMultipart; it is reached only after
	 * AlexsMobsCompat confirms that interface exists.
	 */
	static boolean isMultipartSegment(Entity entity) {
		return entity instanceof IHurtableMultipart;
	}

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
		// Only advanced models are reset and searched for a head box. A plain BasicEntityModel
		// always falls through to whole-model rendering.
		if (basicModel instanceof AdvancedEntityModel) {
			((AdvancedEntityModel<?>) basicModel).resetToDefaultPose();
			head = findHeadBox((AdvancedEntityModel<?>) basicModel);
		}
		// The head variable is reassigned above, so this effectively final copy is what the lambda
		// can capture.
		AdvancedModelBox headBox = head;
		// Render only the head box when one is found, otherwise the whole model
		BiConsumer<PoseStack, VertexConsumer> render = headBox != null
				? (pose, consumer) -> headBox.render(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F)
				: (pose, consumer) -> ((EntityModel) basicModel).renderToBuffer(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);

		return IconBounds.renderScaled(matrix, buffer, render);
	}

	@Nullable
	private static AdvancedModelBox findHeadBox(AdvancedEntityModel<?> model) {
		// The outer loop over names sets the priority, not the part order. For example, parts
		// ordered [neck, head] return the head box, because "head" is tried against every part
		// first. Matching ignores case, and null is returned when no name matches.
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
