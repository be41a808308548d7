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

    /** A line {@code width} thick from (x1, y1) to (x2, y2): a fill turned along it. */
    public static void line(GuiGraphicsExtractor graphics, float x1, float y1, float x2, float y2, float width, int color) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        int half = Math.max(1, Math.round(width / 2));
        graphics.pose().pushMatrix();
        graphics.pose().translate(x1, y1);
        graphics.pose().rotate((float) Math.atan2(y2 - y1, x2 - x1));
        graphics.fill(0, -half, Math.max(1, Math.round(length)), half, color);
        graphics.pose().popMatrix();
    }
}
