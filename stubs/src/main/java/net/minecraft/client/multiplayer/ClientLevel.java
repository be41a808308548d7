/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;

/** The level the client shows, with the chunks and entities the server sent. */
public class ClientLevel extends Level {
    private final ClientChunkCache chunkSource = new ClientChunkCache();
    private final List<Entity> entities = new ArrayList<>();

    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType) {
        super(dimension, dimensionType);
    }

    @Override
    public ClientChunkCache getChunkSource() {
        return this.chunkSource;
    }

    /** The entities in the level, the client's player among them. */
    public Iterable<Entity> entitiesForRendering() {
        return this.entities;
    }

    public void addEntity(Entity entity) {
        this.entities.add(entity);
    }

    /** The launcher's: the entity leaves the level. */
    public void removeEntity(Entity entity) {
        this.entities.remove(entity);
    }
}
