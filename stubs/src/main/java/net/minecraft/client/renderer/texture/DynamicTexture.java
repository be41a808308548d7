/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.textures.GpuTextureView;

import java.util.function.Supplier;

import launcher.DrawRecord;

/** A texture whose pixels live in a NativeImage and are uploaded on request. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private NativeImage pixels;
    private int uploads;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
        this.textureView = new GpuTextureView(label.get(), pixels.getWidth(), pixels.getHeight());
        this.upload();
    }

    public NativeImage getPixels() {
        return this.pixels;
    }

    public void setPixels(NativeImage pixels) {
        this.pixels = pixels;
        this.textureView = new GpuTextureView(this.label.get(), pixels.getWidth(), pixels.getHeight());
    }

    public void upload() {
        this.uploads++;
        DrawRecord.add("upload " + this.label.get() + " " + this.pixels.getWidth() + "x" + this.pixels.getHeight());
    }

    public int uploads() {
        return this.uploads;
    }

    @Override
    public void close() {
        if (this.pixels != null) {
            this.pixels.close();
            this.pixels = null;
        }
        super.close();
    }
}
