/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The registered textures, by id. */
public class TextureManager {
    private final Map<Identifier, AbstractTexture> textures = new LinkedHashMap<>();

    public void register(Identifier id, AbstractTexture texture) {
        AbstractTexture old = this.textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture getTexture(Identifier id) {
        return this.textures.get(id);
    }

    public void release(Identifier id) {
        AbstractTexture old = this.textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    public Map<Identifier, AbstractTexture> textures() {
        return this.textures;
    }
}
