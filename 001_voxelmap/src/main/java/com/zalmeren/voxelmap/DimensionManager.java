package com.zalmeren.voxelmap;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/** The dimensions the client has been in, one container per dimension id. */
public class DimensionManager {
    private final Map<ResourceKey<Level>, DimensionContainer> containers = new ConcurrentHashMap<>();

    public DimensionContainer getDimensionContainerByWorld(Level level) {
        return this.containers.computeIfAbsent(level.dimension(), key -> new DimensionContainer(key.identifier()));
    }

    /** One dimension and the name its files are stored under. */
    public static class DimensionContainer {
        private final Identifier id;

        DimensionContainer(Identifier id) {
            this.id = id;
        }

        /** The dimension's path for the game's own dimensions ("overworld"), else its full id. */
        public String getStorageName() {
            return this.id.getNamespace().equals("minecraft") ? this.id.getPath() : this.id.toString();
        }
    }
}
