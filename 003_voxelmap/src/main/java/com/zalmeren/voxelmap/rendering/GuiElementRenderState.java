/*
 * Contract for a recorded GUI element: its pipeline, its texture, and how to emit its vertices
 * into a consumer. A null texture selects the pipeline's untextured RenderType.
 */
package com.zalmeren.voxelmap.rendering;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.resources.Identifier;

/** A recorded GUI element: a pipeline, a texture, and how to build its vertices. */
public interface GuiElementRenderState {
    RenderPipeline pipeline();

    Identifier texture();

    void buildVertices(VertexConsumer vertexConsumer);
}
