/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

/** The client's loaded chunks; any thread may look them up. */
public class ClientChunkCache extends ChunkSource {
    private final Map<Long, LevelChunk> chunks = new ConcurrentHashMap<>();

    @Override
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return this.chunks.get(key(chunkX, chunkZ));
    }

    /** Loads a chunk, replacing the one at its position (the launcher plays the server's chunk packets). */
    public void replace(LevelChunk chunk) {
        this.chunks.put(key(chunk.getPos().x(), chunk.getPos().z()), chunk);
    }

    private static long key(int chunkX, int chunkZ) {
        return (long) chunkX << 32 | (chunkZ & 0xFFFFFFFFL);
    }
}
