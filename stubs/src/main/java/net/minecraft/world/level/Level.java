/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.scores.Scoreboard;

/** A world: the launcher fills it with chunks. */
public abstract class Level implements BlockAndTintGetter {
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();

    public int getMinY() {
        return -64;
    }

    /** The highest block level, inclusive. */
    public int getMaxY() {
        return 319;
    }

    public abstract ChunkSource getChunkSource();

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }
}
