/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture on an atlas, by the atlas's and the texture's ids. */
public record Material(Identifier atlasLocation, Identifier texture) {
    public TextureAtlasSprite sprite() {
        return new TextureAtlasSprite(this.atlasLocation, this.texture);
    }
}
