package com.zalmeren.voxelmap.rendering;

import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;

/**
 * GUI drawing the game's GuiGraphicsExtractor has no call for, in the map's screens: shapes at
 * float positions, so they stay in place under a scaled pose, submitted as GUI elements.
 */
public final class VoxelMapGuiGraphics {
    private VoxelMapGuiGraphics() {
    }

    /** A textured rectangle, the texture tiled from (u, v) in a texture of the given size. */
    public static void blit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                            int width, int height, int textureWidth, int textureHeight) {
        graphics.blit(pipeline, texture, x, y, u, v, width, height, textureWidth, textureHeight);
    }

    /** A rectangle with a colour at each corner: 00 top left, 10 top right, 01 bottom left, 11 bottom right. */
    public static void fillGradient(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1,
                                    int color00, int color10, int color01, int color11) {
        graphics.guiRenderState.submitGuiElement(new FourColoredRectangleRenderState(RenderPipelines.GUI, TextureSetup.noTexture(),
                new Matrix3x2f(graphics.pose()), x0, y0, x1, y1, color00, color10, color01, color11, null));
    }

    /** A texture's u0..u1, v0..v1 stretched over a rectangle at a float position; nothing while the texture isn't registered. */
    public static void blitFloat(GuiGraphicsExtractor graphics, RenderPipeline pipeline, Identifier texture, float x, float y, float width, float height,
                                 float u0, float u1, float v0, float v1, int color) {
        AbstractTexture registered = Minecraft.getInstance().getTextureManager().getTexture(texture);
        if (registered == null) {
            return;
        }
        graphics.guiRenderState.submitGuiElement(new FloatBlitRenderState(pipeline,
                TextureSetup.singleTexture(registered.getTextureView(), registered.getSampler()), new Matrix3x2f(graphics.pose()),
                x, y, x + width, y + height, u0, u1, v0, v1, color, color, null));
    }

    /** Quads given as four x,y points each; {@code count} is the number of floats used. */
    public static void quads(GuiGraphicsExtractor graphics, float[] points, int count, int color) {
        if (count >= 8) {
            graphics.guiRenderState.submitGuiElement(new QuadRenderState(new Matrix3x2f(graphics.pose()), points, count, color, null));
        }
    }

    /** A filled triangle: a quad whose last corner repeats the third. */
    public static void triangle(GuiGraphicsExtractor graphics, float x0, float y0, float x1, float y1, float x2, float y2, int color) {
        quads(graphics, new float[] {x0, y0, x1, y1, x2, y2, x2, y2}, 8, color);
    }

    /** A line {@code width} thick from (x1, y1) to (x2, y2): a quad along it, half the width to each side. */
    public static void line(GuiGraphicsExtractor graphics, float x1, float y1, float x2, float y2, float width, int color) {
        float length = (float) Math.hypot(x2 - x1, y2 - y1);
        if (length < 1e-6F) {
            return;
        }
        float nx = -(y2 - y1) / length * width / 2;
        float ny = (x2 - x1) / length * width / 2;
        quads(graphics, new float[] {x1 + nx, y1 + ny, x1 - nx, y1 - ny, x2 - nx, y2 - ny, x2 + nx, y2 + ny}, 8, color);
    }
}
