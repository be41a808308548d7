/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;
import com.mojang.renderpearl.api.pipeline.RenderPipeline;

import launcher.DrawRecord;
import net.minecraft.network.chat.Component;
import net.minecraft.client.renderer.state.gui.GuiRenderState;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * What a GUI frame asks to draw. Nothing is rasterised: each call adds a line to the DrawRecord
 * with its corners moved through the current pose.
 */
public class GuiGraphicsExtractor {
    private final int width;
    private final int height;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    /** The elements the frame submits beside its fills, texts and blits. */
    public final GuiRenderState guiRenderState = new GuiRenderState();

    public GuiGraphicsExtractor(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int guiWidth() {
        return this.width;
    }

    public int guiHeight() {
        return this.height;
    }

    public Matrix3x2fStack pose() {
        return this.pose;
    }

    /** "x,y" of a GUI point after the pose, rounded to a tenth. */
    protected String at(float x, float y) {
        Vector2f p = this.pose.transformPosition(new Vector2f(x, y));
        return Math.round(p.x * 10) / 10.0F + "," + Math.round(p.y * 10) / 10.0F;
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        // Corners are recorded exactly as passed, whereas Minecraft's fill swaps reversed corners
        // so that both orders give the same box.
        DrawRecord.add("fill " + this.at(x1, y1) + " " + this.at(x2, y2) + " " + String.format("%08x", color));
    }

    /**
     * The font and the shadow flag are ignored, so no glyph or shadow is drawn. Only the position,
     * colour and string reach the record.
     */
    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        DrawRecord.add("text " + this.at(x, y) + " " + String.format("%08x", color) + " \"" + text + "\"");
    }

    public void text(Font font, String text, int x, int y, int color) {
        this.text(font, text, x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color) {
        this.text(font, text.getString(), x, y, color, true);
    }

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {
        this.text(font, text.getString(), x, y, color, shadow);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        this.text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        this.centeredText(font, text.getString(), x, y, color);
    }

    public void fillGradient(int x1, int y1, int x2, int y2, int colorFrom, int colorTo) {
        DrawRecord.add("gradient " + this.at(x1, y1) + " " + this.at(x2, y2) + " " + String.format("%08x %08x", colorFrom, colorTo));
    }

    public void renderOutline(int x, int y, int width, int height, int color) {
        DrawRecord.add("outline " + this.at(x, y) + " " + this.at(x + width, y + height) + " " + String.format("%08x", color));
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        DrawRecord.add("blit " + texture + " " + this.at(x, y) + " " + this.at(x + width, y + height) + " uv " + u + "," + v
                + " of " + textureWidth + "x" + textureHeight);
    }

    public void blitSprite(RenderPipeline pipeline, Identifier sprite, int x, int y, int width, int height) {
        DrawRecord.add("sprite " + sprite + " " + this.at(x, y) + " " + this.at(x + width, y + height));
    }

    /** The texture's region u,v (uWidth x vHeight of a texWidth x texHeight texture) stretched over x,y,width,height. */
    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int uWidth, int vHeight, int texWidth, int texHeight, int color) {
        DrawRecord.add("blit " + texture + " " + this.at(x, y) + " " + this.at(x + width, y + height)
                + " uv " + u + "," + v + " " + uWidth + "x" + vHeight + " of " + texWidth + "x" + texHeight + " " + String.format("%08x", color));
    }

    /** Runs a draw that manages its own state. */
    public void drawManaged(Runnable draw) {
        draw.run();
    }

    /**
     * The UV range u0 to v1 is dropped and does not appear in the record.
     */
    public void blit(Identifier texture, int x, int y, int width, int height, float u0, float u1, float v0, float v1) {
        DrawRecord.add("blit " + texture + " " + this.at(x, y) + " " + this.at(x + width, y + height));
    }

    public void blit(GpuTextureView texture, GpuSampler sampler, int x0, int y0, int x1, int y1, float u0, float u1, float v0, float v1) {
        DrawRecord.add("blit " + texture.label() + " " + this.at(x0, y0) + " " + this.at(x1, y1));
    }
}
