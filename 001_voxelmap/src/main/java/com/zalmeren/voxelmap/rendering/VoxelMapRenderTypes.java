package com.zalmeren.voxelmap.rendering;

import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.DepthTestFunction;

import java.util.function.Function;

import net.minecraft.resources.Identifier;

/**
 * The render types of the minimap's overlays: fills in the vertex colour and textured quads, both
 * depth-tested in the minimap's target.
 */
public final class VoxelMapRenderTypes {
    private static final RenderPipeline GEQUAL_DEPTH_PIPELINE = RenderPipeline.builder(RenderUtils.POS_TEX_COLOR_SNIPPET)
            .withLocation("voxelmap/pos_tex_color_gequal_depth")
            .withDepthTestFunction(DepthTestFunction.GREATER_DEPTH_TEST)
            .build();

    /** Untextured fills in the vertex colour. */
    public static final Type TEXT_BACKGROUND_GEQUAL_DEPTH = new Type("voxelmap_text_background_gequal_depth", GEQUAL_DEPTH_PIPELINE, RenderHelper.WHITE_TEXTURE);
    /** Quads of a texture, tinted by the vertex colour. */
    public static final Function<Identifier, Type> GUI_TEXTURED_GEQUAL_DEPTH = texture -> new Type("voxelmap_gui_textured_gequal_depth", GEQUAL_DEPTH_PIPELINE, texture);

    private VoxelMapRenderTypes() {
    }

    /** A render type: its pipeline and the texture bound as Sampler0. Equal types draw in one batch. */
    public record Type(String name, RenderPipeline pipeline, Identifier texture) {
    }
}
