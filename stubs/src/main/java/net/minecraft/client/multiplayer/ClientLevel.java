/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The level the client shows, with the chunks the server sent. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }
}
