/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.scores.Scoreboard;

/** A world of one dimension: its chunks, blocks and light. The launcher fills it with chunks. */
public abstract class Level implements BlockAndTintGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Identifier.withDefaultNamespace("the_end"));

    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Scoreboard scoreboard = new Scoreboard();

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
    }

    public ResourceKey<Level> dimension() {
        return this.dimension;
    }

    public DimensionType dimensionType() {
        return this.dimensionType;
    }

    public int getMinY() {
        return this.dimensionType.minY();
    }

    /** The highest block level, inclusive. */
    public int getMaxY() {
        return this.getMinY() + this.getHeight() - 1;
    }

    public int getHeight() {
        return this.dimensionType.height();
    }

    public abstract ChunkSource getChunkSource();

    public BlockState getBlockState(BlockPos pos) {
        LevelChunk chunk = this.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    /**
     * Sky light is 15 above the highest block of the column and 0 under it; block light is what
     * the block itself gives off. Light does not spread.
     */
    public int getBrightness(LightLayer layer, BlockPos pos) {
        LevelChunk chunk = this.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        if (layer == LightLayer.SKY) {
            return chunk == null || pos.getY() > chunk.topY(pos.getX() & 15, pos.getZ() & 15) ? 15 : 0;
        }
        return chunk == null ? 0 : chunk.getBlockState(pos).getLightEmission();
    }

    public WorldBorder getWorldBorder() {
        return this.worldBorder;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }
}
