/*
 * Presents a loaded chunk and its four edge neighbours as a ColumnSource, assigning palette ids to
 * block states the first time each state is seen. stateId chooses the chunk from the local
 * coordinates, so a read one block past an edge goes to the neighbour and returns MISSING when
 * that neighbour is absent. Ids and opacity are cached per BlockState instance in plain maps, and
 * a single mutable position is reused. Nothing here is synchronized, so one instance must not be
 * used from several threads at once.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

/** {@link ColumnSource} virtualized over a live {@link LevelChunk}. */
public final class LevelChunkColumnSource implements ColumnSource {

    /** State properties stripped before palette lookup. */
    public static final Set<String> STRIPPED_PROPERTIES = Set.of("distance", "persistent", "power", "snowy", "note", "instrument", "powered");

    /**
     * May return null for a chunk that is not loaded; stateId then reports MISSING for blocks on
     * that side.
     */
    @FunctionalInterface
    public interface NeighbourLookup { LevelChunk get(int chunkX, int chunkZ); }

    private final Level level;
    // index 0 = the chunk itself, 1..4 = xMinus, xPlus, zMinus, zPlus
    private final LevelChunk[] chunks = new LevelChunk[5];
    /**
     * World block coordinates of the chunk's minimum corner; local coordinates are added to them,
     * so -1 or 16 reach into a neighbour.
     */
    private final int baseX;
    private final int baseZ;
    private final RegionPalette palette;
    /**
     * Keyed by identity, relying on each distinct block state being a single shared instance.
     */
    private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    /**
     * One bit per palette id, set when a state with that id renders as a solid block; it is filled
     * only as stateId meets each state.
     */
    private final BitSet opaque = new BitSet();
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public LevelChunkColumnSource(Level level, LevelChunk chunk, NeighbourLookup neighbours, RegionPalette palette) {
        this.level = level;
        this.palette = palette;
        this.baseX = chunk.getPos().getMinBlockX();
        this.baseZ = chunk.getPos().getMinBlockZ();
        int chunkX = chunk.getPos().x();
        int chunkZ = chunk.getPos().z();
        this.chunks[0] = chunk;
        this.chunks[1] = neighbours.get(chunkX - 1, chunkZ);
        this.chunks[2] = neighbours.get(chunkX + 1, chunkZ);
        this.chunks[3] = neighbours.get(chunkX, chunkZ - 1);
        this.chunks[4] = neighbours.get(chunkX, chunkZ + 1);
    }

    /** Encodes one chunk column against the region's palette. */
    public static ColumnChunk encode(Level level, LevelChunk chunk, NeighbourLookup neighbours, ColumnRegion region) {
        return ColumnEncoder.encode(new LevelChunkColumnSource(level, chunk, neighbours, region.palette()),
                region.palette(), dimension(level));
    }

    public static ColumnDimension dimension(Level level) {
        return level.dimension() == Level.NETHER ? ColumnDimension.NETHER
                : level.dimension() == Level.END ? ColumnDimension.END : ColumnDimension.OVERWORLD;
    }

    /** Canonical palette name: block id plus its non-stripped properties. */
    public static String stateName(BlockState state) {
        // Stripped properties are dropped, so a state with facing=north and powered=true is named
        // by its block id followed by [facing=north] only.
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        String values = state.getValues()
                .filter(value -> !STRIPPED_PROPERTIES.contains(value.property().getName()))
                .map(Object::toString)
                .collect(Collectors.joining(","));
        // A block with no remaining properties keeps its bare id, without empty brackets.
        return values.isEmpty() ? name : name + "[" + values + "]";
    }

    @Override
    public int minY() {
        return this.level.getMinY();
    }

    @Override
    public int maxY() {
        return this.level.getMaxY();
    }

    @Override
    public int stateId(int localX, int y, int localZ) {
        // x is checked before z, so a diagonal position such as (-1, y, -1) is served by the
        // x-minus neighbour.
        LevelChunk chunk = this.chunks[localX < 0 ? 1 : localX > 15 ? 2 : localZ < 0 ? 3 : localZ > 15 ? 4 : 0];
        if (chunk == null) return MISSING;
        BlockState state = chunk.getBlockState(this.pos.set(this.baseX + localX, y, this.baseZ + localZ));
        Integer id = this.ids.get(state);
        if (id == null) {
            // Air always takes id 0, the palette's reserved slot; every other state is registered
            // in the shared region palette on first sight.
            id = state.isAir() ? 0 : this.palette.idFor(stateName(state));
            this.ids.put(state, id);
            // Several states can share one name once properties are stripped, so an id counts as
            // opaque if any of its states renders solid.
            if (state.isSolidRender()) this.opaque.set(id);
        }
        return id;
    }

    @Override
    public boolean isOpaqueFull(int stateId) {
        // Guards negative ids such as MISSING, which are never opaque and would make BitSet.get
        // throw.
        return stateId >= 0 && this.opaque.get(stateId);
    }

    @Override
    public int light(int localX, int y, int localZ) {
        this.pos.set(this.baseX + localX, y, this.baseZ + localZ);
        // Light is read through the level rather than the chosen chunk, then both levels are
        // masked to 4 bits and packed with sky light high, so sky 15 and block light 3 give 0xF3.
        int sky = this.level.getBrightness(LightLayer.SKY, this.pos);
        int block = this.level.getBrightness(LightLayer.BLOCK, this.pos);
        return (sky & 15) << 4 | (block & 15);
    }
}
