package com.zalmeren.voxelmap.rendering;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** GUI drawing the game's GuiGraphicsExtractor has no call for, in the map's screens. */
public final class VoxelMapGuiGraphics {
    private VoxelMapGuiGraphics() {
    }

    /** A textured rectangle, the texture tiled from (u, v) in a texture of the given size. */
    public static void blit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                            int width, int height, int textureWidth, int textureHeight) {
        graphics.blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }
}
