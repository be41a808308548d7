package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Hands out each loaded chunk within view once per sweep; a new sweep begins every
 * {@code interval} ticks, so chunks are handed out again as they change.
 */
public final class LoadedChunkSweep {
    private final int interval;
    private final Set<LevelChunk> offered = Collections.newSetFromMap(new WeakHashMap<>());
    private int ticks;

    public LoadedChunkSweep(int interval) {
        this.interval = interval;
    }

    /** Starts over, for a new world. */
    public void reset() {
        this.offered.clear();
        this.ticks = 0;
    }

    /**
     * Counts a tick and hands {@code offer} the loaded chunks around block x, z not handed out in
     * this sweep; with a null {@code offer} the tick is only counted.
     */
    public void tick(ClientLevel level, int x, int z, Consumer<LevelChunk> offer) {
        if (this.ticks++ % this.interval == 0) {
            this.offered.clear();
        }
        if (offer == null) {
            return;
        }
        int radius = VoxelConstants.getMinecraft().options.getEffectiveRenderDistance();
        for (int chunkX = (x >> 4) - radius; chunkX <= (x >> 4) + radius; chunkX++) {
            for (int chunkZ = (z >> 4) - radius; chunkZ <= (z >> 4) + radius; chunkZ++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chunkX, chunkZ);
                if (chunk != null && this.offered.add(chunk)) {
                    offer.accept(chunk);
                }
            }
        }
    }
}
