/*
 * Base screen for the map's menus. It switches off the inherited background and instead draws, on
 * request, a gradient when field_1687 is null, a blur pass and a translucent tint. The blur state
 * is static, so every screen reuses one instance that is built once and resized to match the
 * framebuffer. A failure disables blur with no retry. Closing returns to lastScreen, which
 * subclasses must set.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_2561;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_364;
import net.minecraft.class_437;
import net.minecraft.class_7919;
import net.minecraft.class_8001;

public class GuiScreenMinimap extends class_437 {
	private static final class_2960 BLUR = new class_2960("voxelmap", "shaders/post/menu_blur.json");
	private static class_279 blur;
	private static boolean blurFailed;
	/**
	 * Size the blur was last resized to. Both start at zero, which forces a resize on first use; a
	 * 1920x1080 framebuffer is resized again only when either side changes.
	 */
	private static int blurWidth;
	private static int blurHeight;
	protected class_437 lastScreen;

	protected GuiScreenMinimap() {
		this(class_2561.method_43470(""));
	}

	protected GuiScreenMinimap(class_2561 component) {
		super(component);
	}

	@Override
	public void method_25432() {
		MapSettingsManager.instance.saveAll();
	}

	@Override
	public void method_25420(class_332 graphics) {
	}

	public void renderScreenBackground(class_332 graphics, int mouseX, int mouseY, float delta) {
		if (this.field_22787.field_1687 == null) {
			graphics.method_25296(0, 0, this.field_22789, this.field_22790, -14933719, -16052975);
		}

		this.renderBlurredBackground(delta);
		this.renderMenuBackground(graphics);
	}

	protected void renderBlurredBackground(float partialTick) {
		class_276 framebuffer = this.field_22787.method_1522();
		if (blurFailed) {
			return;
		}

		try {
			if (blur == null) {
				blur = new class_279(this.field_22787.method_1531(), this.field_22787.method_1478(), framebuffer, BLUR);
			}

			if (blurWidth != framebuffer.field_1482 || blurHeight != framebuffer.field_1481) {
				blur.method_1259(framebuffer.field_1482, framebuffer.field_1481);
				blurWidth = framebuffer.field_1482;
				blurHeight = framebuffer.field_1481;
			}
		} catch (Exception e) {
			blurFailed = true;
			// The failure path calls method_1235(false) just as the success path does, so both
			// exits leave the framebuffer in the same state.
			framebuffer.method_1235(false);
			VoxelConstants.getLogger().warn("Menu blur unavailable", e);
			return;
		}

		blur.method_1258(partialTick);
		framebuffer.method_1235(false);
		RenderSystem.clear(256, class_310.field_1703);
	}

	public void renderMenuBackground(class_332 graphics) {
		graphics.method_25294(0, 0, this.field_22789, this.field_22790, 1073741824);
	}

	protected void renderTransparentBackground(class_332 graphics) {
		graphics.method_25296(0, 0, this.field_22789, this.field_22790, -1072689136, -804253680);
	}

	public void renderTooltip(class_332 graphics, class_2561 text, int x, int y) {
		// Null or empty text draws nothing.
		if (text == null || text.getString() == null || text.getString().isEmpty()) {
			return;
		}
		this.method_47412(class_7919.method_47407(text), class_8001.field_41687, false);
	}

	public class_327 getFont() {
		return this.field_22793;
	}

	@Override
	public List<? extends class_364> method_25396() {
		return super.method_25396();
	}

	public int getWidth() {
		return this.field_22789;
	}

	public int getHeight() {
		return this.field_22790;
	}

	public void method_25419() {
		this.field_22787.method_1507(this.lastScreen);
	}
}
