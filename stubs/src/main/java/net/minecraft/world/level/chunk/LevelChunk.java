/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A 16x16 column of blocks; a block never set is air. */
public class LevelChunk {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Long, BlockState> blocks = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        this.level = level;
        this.pos = pos;
    }

    public ChunkPos getPos() {
        return this.pos;
    }

    public BlockState getBlockState(BlockPos pos) {
        return this.blocks.getOrDefault(key(pos), Blocks.AIR.defaultBlockState());
    }

    public void setBlockState(BlockPos pos, BlockState state) {
        this.blocks.put(key(pos), state);
    }

    private static long key(BlockPos pos) {
        return ((long) pos.getY() << 8) | (pos.getZ() & 15) << 4 | pos.getX() & 15;
    }
}
