/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.core.registries;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/** The game's registries. */
public final class BuiltInRegistries {
    public static final Registry<Block> BLOCK = new Registry<>();

    static {
        // Initialising Blocks registers the game's blocks.
        try {
            Class.forName(Blocks.class.getName(), true, Blocks.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private BuiltInRegistries() {
    }
}
