package com.zalmeren.voxelmap.textures;

import com.zalmeren.voxelmap.util.ImageUtils;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.image.BufferedImage;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;

import org.joml.Matrix4f;

/**
 * Writes text as quads of a 16x16-glyph font image that sits, padded by one pixel, in a texture
 * atlas. Each glyph cell is drawn 8 units square; the pen moves on by the glyph's width, measured
 * from the font image on reload.
 */
public class FontRendererWithAtlas {
    private final Identifier fontLocation;
    private final Identifier atlasLocation;
    private final int[] charWidth = new int[256];
    private Sprite fontSprite;

    public FontRendererWithAtlas(Identifier fontLocation, Identifier atlasLocation) {
        this.fontLocation = fontLocation;
        this.atlasLocation = atlasLocation;
    }

    public void setSprites(Sprite fontSprite) {
        this.fontSprite = fontSprite;
    }

    public Identifier getAtlasLocation() {
        return this.atlasLocation;
    }

    /**
     * Measures the glyphs: a glyph is as wide as its last column with a visible pixel, plus one
     * column of spacing, in 8-unit cells. The space is 4 wide; a glyph with no visible pixel is 6.
     */
    public void onResourceManagerReload(ResourceManager resourceManager) {
        BufferedImage image = ImageUtils.loadImage(this.fontLocation, 0, 0, 128, 128, 128, 128);
        int cell = image.getWidth() / 16;
        for (int c = 0; c < 256; c++) {
            int cellX = c % 16 * cell;
            int cellY = c / 16 * cell;
            int last = -1;
            for (int x = 0; x < cell && cellY < image.getHeight(); x++) {
                for (int y = 0; y < cell && cellY + y < image.getHeight(); y++) {
                    if (image.getRGB(cellX + x, cellY + y) >>> 24 != 0) {
                        last = x;
                        break;
                    }
                }
            }
            this.charWidth[c] = c == ' ' ? 4 : last < 0 ? 6 : (last + 1) * 8 / cell + 1;
        }
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += this.charWidth[text.charAt(i) & 0xFF];
        }
        return width;
    }

    /** Draws the text with a shadow one unit down and right; the texture is bound by the caller. */
    public void drawStringWithShadow(RenderPass pass, PoseStack poseStack, String text, float x, float y, int color) {
        this.drawString(poseStack.last().pose(), text, x, y, color, false);
    }

    /**
     * Appends the glyph quads of the text: first its shadow, or with {@code outline} a dark copy
     * one unit off in each of the four directions, then the text itself. A colour with no alpha
     * is drawn opaque.
     */
    public void drawString(Matrix4f matrix, String text, float x, float y, int color, boolean outline) {
        if ((color & 0xFC000000) == 0) {
            color |= 0xFF000000;
        }
        int dark = (color & 0xFCFCFC) >> 2 | color & 0xFF000000;
        if (outline) {
            this.drawGlyphs(matrix, text, x - 1.0F, y, dark);
            this.drawGlyphs(matrix, text, x + 1.0F, y, dark);
            this.drawGlyphs(matrix, text, x, y - 1.0F, dark);
            this.drawGlyphs(matrix, text, x, y + 1.0F, dark);
        } else {
            this.drawGlyphs(matrix, text, x + 1.0F, y + 1.0F, dark);
        }
        this.drawGlyphs(matrix, text, x, y, color);
    }

    private void drawGlyphs(Matrix4f matrix, String text, float x, float y, int color) {
        float r = (color >> 16 & 0xFF) / 255.0F;
        float g = (color >> 8 & 0xFF) / 255.0F;
        float b = (color & 0xFF) / 255.0F;
        float a = (color >>> 24) / 255.0F;
        // The sprite holds the font padded by one pixel on each side.
        float cell = (this.fontSprite.getIconWidth() - 2) / 16.0F;
        for (int i = 0; i < text.length(); i++) {
            int c = text.charAt(i) & 0xFF;
            if (c != ' ') {
                float u = 1.0F + c % 16 * cell;
                float v = 1.0F + c / 16 * cell;
                RenderHelper.drawSpriteRegion(matrix, this.fontSprite.getU(u), this.fontSprite.getV(v), this.fontSprite.getU(u + cell), this.fontSprite.getV(v + cell), x, y, x + 8.0F, y + 8.0F, r, g, b, a);
            }
            x += this.charWidth[c];
        }
    }
}
