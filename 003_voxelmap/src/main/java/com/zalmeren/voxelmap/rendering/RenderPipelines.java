/*
 * Shared pipeline constants for voxelmap GUI drawing. Each one uses a translucent or inverting
 * blend and keeps the builder's LEQUAL depth test, with culling off so faces draw whatever their
 * winding.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.Identifier;

/** The render pipelines used for voxelmap's GUI drawing. */
public class RenderPipelines {
    /**
     * Untextured position-colour pipeline, used by QuadRenderState.
     */
    public static final RenderPipeline GUI = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("voxelmap", "pipeline/gui"))
            .withShader(GameRenderer::getPositionColorShader, DefaultVertexFormat.POSITION_COLOR)
            .withBlend(RenderPipeline.Blend.TRANSLUCENT)
            .withCull(false)
            .build();
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("voxelmap", "pipeline/gui_textured"))
            .withShader(GameRenderer::getPositionTexColorShader, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withBlend(RenderPipeline.Blend.TRANSLUCENT)
            .withCull(false)
            .build();
    /**
     * For textures whose colour already carries alpha. It blends with ONE rather than SRC_ALPHA.
     */
    public static final RenderPipeline GUI_TEXTURED_PREMULTIPLIED_ALPHA = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("voxelmap", "pipeline/gui_textured_premultiplied_alpha"))
            .withShader(GameRenderer::getPositionTexColorShader, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withBlend(RenderPipeline.Blend.TRANSLUCENT_PREMULTIPLIED_ALPHA)
            .withCull(false)
            .build();
    /**
     * Uses INVERT blending so the marks stay visible against both light and dark backgrounds.
     */
    public static final RenderPipeline CROSSHAIR = RenderPipeline.builder()
            .withLocation(Identifier.fromNamespaceAndPath("voxelmap", "pipeline/crosshair"))
            .withShader(GameRenderer::getPositionTexColorShader, DefaultVertexFormat.POSITION_TEX_COLOR)
            .withBlend(RenderPipeline.Blend.INVERT)
            .withCull(false)
            .build();
}
