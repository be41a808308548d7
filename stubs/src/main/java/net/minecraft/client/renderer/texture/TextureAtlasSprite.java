/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/**
 * A texture's place on an atlas. The stand-in atlas gives each sprite name, in the order they are
 * first asked for, one cell of a 64 x 64 grid.
 */
public class TextureAtlasSprite {
    private static final int CELLS = 64;
    private static final Map<Identifier, Integer> SLOTS = new HashMap<>();

    private final Identifier atlasLocation;
    private final Identifier name;

    public TextureAtlasSprite(Identifier atlasLocation, Identifier name) {
        this.atlasLocation = atlasLocation;
        this.name = name;
    }

    public Identifier atlasLocation() {
        return this.atlasLocation;
    }

    public Identifier name() {
        return this.name;
    }

    private int slot() {
        synchronized (SLOTS) {
            return SLOTS.computeIfAbsent(this.name, name -> SLOTS.size());
        }
    }

    public float getU0() {
        return (float) (this.slot() % CELLS) / CELLS;
    }

    public float getU1() {
        return (float) (this.slot() % CELLS + 1) / CELLS;
    }

    public float getV0() {
        return (float) (this.slot() / CELLS) / CELLS;
    }

    public float getV1() {
        return (float) (this.slot() / CELLS + 1) / CELLS;
    }
}
