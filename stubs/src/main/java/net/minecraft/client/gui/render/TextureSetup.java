/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.render;

import com.mojang.blaze3d.textures.GpuSampler;
import com.mojang.blaze3d.textures.GpuTextureView;

/** The textures a GUI element is drawn with: none, or one texture and its sampler. */
public class TextureSetup {
    private static final TextureSetup NONE = new TextureSetup(null, null);

    private final GpuTextureView texture;
    private final GpuSampler sampler;

    private TextureSetup(GpuTextureView texture, GpuSampler sampler) {
        this.texture = texture;
        this.sampler = sampler;
    }

    public static TextureSetup noTexture() {
        return NONE;
    }

    public static TextureSetup singleTexture(GpuTextureView texture, GpuSampler sampler) {
        return new TextureSetup(texture, sampler);
    }

    @Override
    public String toString() {
        return this.texture == null ? "untextured" : this.texture.label();
    }
}
