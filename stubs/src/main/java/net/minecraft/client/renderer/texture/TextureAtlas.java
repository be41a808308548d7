/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.textures.GpuTextureView;

import net.minecraft.resources.Identifier;

/** A texture made of many. */
public class TextureAtlas extends AbstractTexture {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");

    /** The atlas on the stand-in GPU: 64 x 64 sprite cells of 16 pixels (see TextureAtlasSprite). */
    public TextureAtlas(Identifier location) {
        this.textureView = new GpuTextureView(location.toString(), 1024, 1024);
    }
}
