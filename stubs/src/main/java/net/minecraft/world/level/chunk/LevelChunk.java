/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of blocks kept in sections of 16 levels; a section never set is all air. */
public class LevelChunk {
    private static final BlockState AIR = Blocks.AIR.defaultBlockState();

    private final Level level;
    private final ChunkPos pos;
    private final BlockState[][] sections;
    /** The highest non-air level of each column, worked out again after a change. */
    private int[] tops;

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
        this.sections = new BlockState[level.getHeight() >> 4][];
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    /** Whether the chunk holds no block at all. */
    public boolean isEmpty() {
        for (BlockState[] section : this.sections) {
            if (section != null) {
                return false;
            }
        }
        return true;
    }

    public BlockState getBlockState(BlockPos pos) {
        int section = (pos.getY() - this.level.getMinY()) >> 4;
        if (section < 0 || section >= this.sections.length || this.sections[section] == null) {
            return AIR;
        }
        return this.sections[section][index(pos.getX(), pos.getY(), pos.getZ())];
    }

    public synchronized void setBlockState(BlockPos pos, BlockState state) {
        int section = (pos.getY() - this.level.getMinY()) >> 4;
        if (section < 0 || section >= this.sections.length) {
            return;
        }
        if (this.sections[section] == null) {
            if (state.isAir()) {
                return;
            }
            this.sections[section] = new BlockState[4096];
            java.util.Arrays.fill(this.sections[section], AIR);
        }
        this.sections[section][index(pos.getX(), pos.getY(), pos.getZ())] = state;
        this.tops = null;
    }

    /** The highest non-air level of a column, or one below the level's floor if there is none. */
    public synchronized int topY(int localX, int localZ) {
        if (this.tops == null) {
            this.tops = new int[256];
            BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
            for (int i = 0; i < 256; i++) {
                int y = this.level.getMaxY();
                while (y >= this.level.getMinY() && this.getBlockState(at.set(this.pos.getMinBlockX() + (i & 15), y, this.pos.getMinBlockZ() + (i >> 4))).isAir()) {
                    y--;
                }
                this.tops[i] = y;
            }
        }
        return this.tops[(localZ & 15) << 4 | (localX & 15)];
    }

    private static int index(int x, int y, int z) {
        return (y & 15) << 8 | (z & 15) << 4 | (x & 15);
    }
}
