package com.zalmeren.voxelmap.textures;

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
}
