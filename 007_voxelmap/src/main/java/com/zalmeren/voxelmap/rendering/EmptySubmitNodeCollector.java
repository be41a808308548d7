/*
 * Accepts every submission and drops it, so code that needs a collector can run without anything
 * being queued or drawn. It keeps no state, so nothing accumulates that could be flushed later.
 */
package com.zalmeren.voxelmap.rendering;

public class EmptySubmitNodeCollector implements net.minecraft.class_11659 {
	/**
	 * Any layer number, negative or not, gives back this same collector, so layered submissions
	 * are dropped too.
	 */
	public net.minecraft.class_11785 method_73529(final int layer) {
		return this;
	}

	public void method_73479(final net.minecraft.class_4587 poseStack, final float radius, final java.util.List<net.minecraft.class_10017.class_11680> volumes) {}
	/**
	 * The nullable attachment is never read, so passing null needs no handling.
	 */
	public void method_73482(final net.minecraft.class_4587 poseStack, final net.minecraft.@org.jspecify.annotations.Nullable class_243 nameTagAttachment, final int offset, final net.minecraft.class_2561 name, final boolean seeThrough, final int lightCoords, final double distanceToCameraSq, final net.minecraft.class_12075 camera) {}
	/**
	 * Text, colors and display mode are all ignored; no call is made on the string.
	 */
	@Override
	public void method_73478(final net.minecraft.class_4587 poseStack, final float x, final float y, final net.minecraft.class_5481 string, final boolean dropShadow, final net.minecraft.class_327.class_6415 displayMode, final int lightCoords, final int color, final int backgroundColor, final int outlineColor) {}
	public void method_73488(final net.minecraft.class_4587 poseStack, final net.minecraft.class_10017 renderState, final org.joml.Quaternionf rotation) {}
	public void method_73486(final net.minecraft.class_4587 poseStack, final net.minecraft.class_10017.class_10018 leashState) {}
	/**
	 * Generic over the model's state type; neither the model nor the state is touched.
	 */
	public <S> void method_73490(
			final net.minecraft.class_3879<? super S> model, final S state, final net.minecraft.class_4587 poseStack, final net.minecraft.class_1921 renderType, final int lightCoords,
			final int overlayCoords, final int tintedColor, final net.minecraft.@org.jspecify.annotations.Nullable class_1058 sprite, final int outlineColor, final net.minecraft.class_11683.@org.jspecify.annotations.Nullable class_11792 crumblingOverlay
	) {}
	public void method_73494(
			final net.minecraft.class_630 modelPart, final net.minecraft.class_4587 poseStack, final net.minecraft.class_1921 renderType, final int lightCoords,
			final int overlayCoords, final net.minecraft.@org.jspecify.annotations.Nullable class_1058 sprite, final boolean sheeted, final boolean hasFoil, final int tintedColor,
			final net.minecraft.class_11683.@org.jspecify.annotations.Nullable class_11792 crumblingOverlay, final int outlineColor
	) {}
	public void method_73481(final net.minecraft.class_4587 poseStack, final net.minecraft.class_2680 blockState, final int lightCoords, final int overlayCoords, final int outlineColor) {}
	public void method_73485(final net.minecraft.class_4587 poseStack, final net.minecraft.class_11791 movingBlockRenderState) {}
	public void method_73484(
			final net.minecraft.class_4587 poseStack, final net.minecraft.class_1921 renderType, final net.minecraft.class_1087 model, final float red,
			final float green, final float blue, final int lightCoords, final int overlayCoords, final int outlineColor
	) {}
	public void method_73480(
			final net.minecraft.class_4587 poseStack, final net.minecraft.class_811 displayContext, final int lightCoords, final int overlayCoords, final int outlineColor,
			final int[] tintLayers, final java.util.List<net.minecraft.class_777> quads, final net.minecraft.class_1921 renderType, final net.minecraft.class_10444.class_10445 foilType
	) {}
	/**
	 * Receives the custom geometry callback without ever calling it, so no geometry is produced.
	 */
	@Override
	public void method_73483(final net.minecraft.class_4587 poseStack, final net.minecraft.class_1921 renderType, final net.minecraft.class_11659.class_11660 customGeometryRenderer) {}
	/**
	 * Particle groups are dropped like everything else, so no particle work results from this
	 * collector.
	 */
	public void method_74315(final net.minecraft.class_11659.class_11947 particleGroupRenderer) {}
}
