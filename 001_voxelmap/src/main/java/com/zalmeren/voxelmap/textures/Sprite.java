package com.zalmeren.voxelmap.textures;

import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/** One image placed in a texture atlas: its name, its size in pixels and, once stitched, its place. */
public class Sprite {
    private final String name;
    private final int width;
    private final int height;
    private int originX;
    private int originY;
    private float minU;
    private float maxU;
    private float minV;
    private float maxV;
    /** The atlas texture the sprite is drawn from. */
    Identifier atlas;

    public Sprite(String name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** Places the sprite at (x, y) of an atlas of the given size. */
    void place(int x, int y, int atlasWidth, int atlasHeight) {
        this.originX = x;
        this.originY = y;
        this.minU = (float) x / atlasWidth;
        this.maxU = (float) (x + this.width) / atlasWidth;
        this.minV = (float) y / atlasHeight;
        this.maxV = (float) (y + this.height) / atlasHeight;
    }

    public String getIconName() {
        return this.name;
    }

    public int getIconWidth() {
        return this.width;
    }

    public int getIconHeight() {
        return this.height;
    }

    public int getOriginX() {
        return this.originX;
    }

    public int getOriginY() {
        return this.originY;
    }

    public float getMinU() {
        return this.minU;
    }

    public float getMaxU() {
        return this.maxU;
    }

    public float getMinV() {
        return this.minV;
    }

    public float getMaxV() {
        return this.maxV;
    }

    /** The u at a pixel column of the sprite, 0 to its width. */
    public float getU(float pixel) {
        return this.minU + (this.maxU - this.minU) * pixel / this.width;
    }

    public float getV(float pixel) {
        return this.minV + (this.maxV - this.minV) * pixel / this.height;
    }

    /** Draws the sprite over a rectangle at a float position. */
    public void blit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, float x, float y, float width, float height) {
        this.blit(graphics, pipeline, x, y, width, height, 0xFFFFFFFF);
    }

    /** Draws the sprite over a rectangle at a float position, tinted by {@code color}. */
    public void blit(GuiGraphicsExtractor graphics, RenderPipeline pipeline, float x, float y, float width, float height, int color) {
        VoxelMapGuiGraphics.blitFloat(graphics, pipeline, this.atlas, x, y, width, height, this.minU, this.maxU, this.minV, this.maxV, color);
    }
}
