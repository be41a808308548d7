package com.zalmeren.voxelmap.rendering;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The mod's own GPU pipelines. */
public final class VoxelMapPipelines {
    /** The 3D map's tiles: block-entity vertices (position, colour, uv, overlay, light, normal) drawn as quads. */
    public static final RenderPipeline MAP_3D = new RenderPipeline(Identifier.fromNamespaceAndPath("voxelmap", "pipeline/map_3d"));

    private VoxelMapPipelines() {
    }
}
