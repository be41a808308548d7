/*
 * Accepts every submission and drops it, so code that needs a collector can run without anything
 * being queued or drawn. It keeps no state, so nothing accumulates that could be flushed later.
 */
package com.zalmeren.voxelmap.rendering;

public class EmptySubmitNodeCollector implements net.minecraft.client.renderer.SubmitNodeCollector {
	/**
	 * Any layer number, negative or not, gives back this same collector, so layered submissions
	 * are dropped too.
	 */
	public net.minecraft.client.renderer.OrderedSubmitNodeCollector order(final int layer) {
		return this;
	}

	public void submitShadow(final com.mojang.blaze3d.vertex.PoseStack poseStack, final float radius, final java.util.List<net.minecraft.client.renderer.entity.state.EntityRenderState.ShadowPiece> volumes) {}
	/**
	 * The nullable attachment is never read, so passing null needs no handling.
	 */
	public void submitNameTag(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.world.phys.@org.jspecify.annotations.Nullable Vec3 nameTagAttachment, final int offset, final net.minecraft.network.chat.Component name, final boolean seeThrough, final int lightCoords, final double distanceToCameraSq, final net.minecraft.client.renderer.state.CameraRenderState camera) {}
	/**
	 * Text, colors and display mode are all ignored; no call is made on the string.
	 */
	@Override
	public void submitText(final com.mojang.blaze3d.vertex.PoseStack poseStack, final float x, final float y, final net.minecraft.util.FormattedCharSequence string, final boolean dropShadow, final net.minecraft.client.gui.Font.DisplayMode displayMode, final int lightCoords, final int color, final int backgroundColor, final int outlineColor) {}
	public void submitFlame(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.entity.state.EntityRenderState renderState, final org.joml.Quaternionf rotation) {}
	public void submitLeash(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.entity.state.EntityRenderState.LeashState leashState) {}
	/**
	 * Generic over the model's state type; neither the model nor the state is touched.
	 */
	public <S> void submitModel(
			final net.minecraft.client.model.Model<? super S> model, final S state, final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.RenderType renderType, final int lightCoords,
			final int overlayCoords, final int tintedColor, final net.minecraft.client.renderer.texture.@org.jspecify.annotations.Nullable TextureAtlasSprite sprite, final int outlineColor, final net.minecraft.client.renderer.feature.ModelFeatureRenderer.@org.jspecify.annotations.Nullable CrumblingOverlay crumblingOverlay
	) {}
	public void submitModelPart(
			final net.minecraft.client.model.geom.ModelPart modelPart, final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.RenderType renderType, final int lightCoords,
			final int overlayCoords, final net.minecraft.client.renderer.texture.@org.jspecify.annotations.Nullable TextureAtlasSprite sprite, final boolean sheeted, final boolean hasFoil, final int tintedColor,
			final net.minecraft.client.renderer.feature.ModelFeatureRenderer.@org.jspecify.annotations.Nullable CrumblingOverlay crumblingOverlay, final int outlineColor
	) {}
	public void submitBlock(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.world.level.block.state.BlockState blockState, final int lightCoords, final int overlayCoords, final int outlineColor) {}
	public void submitMovingBlock(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.block.MovingBlockRenderState movingBlockRenderState) {}
	public void submitBlockModel(
			final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.RenderType renderType, final net.minecraft.client.renderer.block.dispatch.BlockStateModel model, final float red,
			final float green, final float blue, final int lightCoords, final int overlayCoords, final int outlineColor
	) {}
	public void submitItem(
			final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.world.item.ItemDisplayContext displayContext, final int lightCoords, final int overlayCoords, final int outlineColor,
			final int[] tintLayers, final java.util.List<net.minecraft.client.renderer.block.model.BakedQuad> quads, final net.minecraft.client.renderer.RenderType renderType, final net.minecraft.client.renderer.item.ItemStackRenderState.FoilType foilType
	) {}
	/**
	 * Receives the custom geometry callback without ever calling it, so no geometry is produced.
	 */
	@Override
	public void submitCustomGeometry(final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.RenderType renderType, final net.minecraft.client.renderer.SubmitNodeCollector.CustomGeometryRenderer customGeometryRenderer) {}
	/**
	 * Particle groups are dropped like everything else, so no particle work results from this
	 * collector.
	 */
	public void submitParticleGroup(final net.minecraft.client.renderer.SubmitNodeCollector.ParticleGroupRenderer particleGroupRenderer) {}
}
