/*
 * Base screen for the map's menus. It switches off the inherited background and instead draws, on
 * request, a gradient when level is null, a blur pass and a translucent tint. The blur state
 * is static, so every screen reuses one instance that is built once and resized to match the
 * framebuffer. A failure disables blur with no retry. Closing returns to lastScreen, which
 * subclasses must set.
 */
package com.zalmeren.voxelmap.gui.overridden;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.DefaultTooltipPositioner;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class GuiScreenMinimap extends Screen {
	private static final Identifier BLUR = Identifier.fromNamespaceAndPath("voxelmap", "shaders/post/menu_blur.json");
	private static PostChain blur;
	private static boolean blurFailed;
	/**
	 * Size the blur was last resized to. Both start at zero, which forces a resize on first use; a
	 * 1920x1080 framebuffer is resized again only when either side changes.
	 */
	private static int blurWidth;
	private static int blurHeight;
	protected Screen lastScreen;

	protected GuiScreenMinimap() {
		this(Component.literal(""));
	}

	protected GuiScreenMinimap(Component component) {
		super(component);
	}

	@Override
	public void removed() {
		MapSettingsManager.instance.saveAll();
	}

	@Override
	public void renderBackground(GuiGraphicsExtractor graphics) {
	}

	public void renderScreenBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
		if (this.minecraft.level == null) {
			graphics.fillGradient(0, 0, this.width, this.height, -14933719, -16052975);
		}

		this.renderBlurredBackground(delta);
		this.renderMenuBackground(graphics);
	}

	protected void renderBlurredBackground(float partialTick) {
		RenderTarget framebuffer = this.minecraft.getMainRenderTarget();
		if (blurFailed) {
			return;
		}

		try {
			if (blur == null) {
				blur = new PostChain(this.minecraft.getTextureManager(), this.minecraft.getResourceManager(), framebuffer, BLUR);
			}

			if (blurWidth != framebuffer.width || blurHeight != framebuffer.height) {
				blur.resize(framebuffer.width, framebuffer.height);
				blurWidth = framebuffer.width;
				blurHeight = framebuffer.height;
			}
		} catch (Exception e) {
			blurFailed = true;
			// The failure path calls bindWrite(false) just as the success path does, so both
			// exits leave the framebuffer in the same state.
			framebuffer.bindWrite(false);
			VoxelConstants.getLogger().warn("Menu blur unavailable", e);
			return;
		}

		blur.process(partialTick);
		framebuffer.bindWrite(false);
		RenderSystem.clear(256, Minecraft.ON_OSX);
	}

	public void renderMenuBackground(GuiGraphicsExtractor graphics) {
		graphics.fill(0, 0, this.width, this.height, 1073741824);
	}

	protected void renderTransparentBackground(GuiGraphicsExtractor graphics) {
		graphics.fillGradient(0, 0, this.width, this.height, -1072689136, -804253680);
	}

	public void renderTooltip(GuiGraphicsExtractor graphics, Component text, int x, int y) {
		// Null or empty text draws nothing.
		if (text == null || text.getString() == null || text.getString().isEmpty()) {
			return;
		}
		this.setTooltipForNextRenderPass(Tooltip.create(text), DefaultTooltipPositioner.INSTANCE, false);
	}

	public Font getFont() {
		return this.font;
	}

	@Override
	public List<? extends GuiEventListener> children() {
		return super.children();
	}

	public int getWidth() {
		return this.width;
	}

	public int getHeight() {
		return this.height;
	}

	public void onClose() {
		this.minecraft.gui.setScreen(this.lastScreen);
	}
}
