/*
 * Holds four pipeline constants, each built once when the class loads. All of them keep the
 * builder's QUADS mode, LEQUAL depth test and depth writes, and turn culling off so quads draw
 * whatever their winding.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;

public class RenderPipelines {
	public static final RenderPipeline GUI = RenderPipeline.builder()
			.withLocation(new ResourceLocation("voxelmap", "pipeline/gui"))
			.withShader(GameRenderer::m_172811_, DefaultVertexFormat.f_85815_)
			.withBlend(RenderPipeline.Blend.TRANSLUCENT)
			.withCull(false)
			.build();
	public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
			.withLocation(new ResourceLocation("voxelmap", "pipeline/gui_textured"))
			.withShader(GameRenderer::m_172814_, DefaultVertexFormat.f_85818_)
			.withBlend(RenderPipeline.Blend.TRANSLUCENT)
			.withCull(false)
			.build();
	/**
	 * Uses the same shader and vertex format as GUI_TEXTURED, with only the blend changed, for
	 * colors already multiplied by alpha.
	 */
	public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = RenderPipeline.builder()
			.withLocation(new ResourceLocation("voxelmap", "pipeline/gui_textured_premultiplied_alpha"))
			.withShader(GameRenderer::m_172814_, DefaultVertexFormat.f_85818_)
			.withBlend(RenderPipeline.Blend.TRANSLUCENT_PREMULTIPLIED_ALPHA)
			.withCull(false)
			.build();

	/**
	 * INVERT blending makes white texels invert the colors beneath them, leaving black texels
	 * showing the background unchanged.
	 */
	public static final RenderPipeline CROSSHAIR = RenderPipeline.builder()
			.withLocation(new ResourceLocation("voxelmap", "pipeline/crosshair"))
			.withShader(GameRenderer::m_172814_, DefaultVertexFormat.f_85818_)
			.withBlend(RenderPipeline.Blend.INVERT)
			.withCull(false)
			.build();
}
