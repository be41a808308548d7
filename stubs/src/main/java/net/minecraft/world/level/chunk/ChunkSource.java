/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.chunk;

/** A level's loaded chunks. */
public abstract class ChunkSource {
    /** The loaded chunk at these chunk coordinates, or null. */
    public abstract LevelChunk getChunkNow(int chunkX, int chunkZ);
}
