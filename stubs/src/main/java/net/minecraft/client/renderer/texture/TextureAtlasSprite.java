/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

/** A sprite on a texture atlas. */
public class TextureAtlasSprite {
}
