/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** The sprite shown for a texture that is not there. */
public final class MissingTextureAtlasSprite {
    private MissingTextureAtlasSprite() {
    }

    public static Identifier getLocation() {
        return Identifier.withDefaultNamespace("missingno");
    }
}
