/*
 * Adapts a loaded chunk and its four side neighbours into a ColumnSource, so that ColumnEncoder
 * can read block ids, opacity and light for each column. encode builds a source over the region's
 * palette and dimension and hands it to ColumnEncoder. stateId turns each BlockState into a
 * palette id through stateName once, then caches it in ids. On that first sighting it also records
 * solid-render ids in opaque. isOpaqueFull reads that bitset, so it only knows ids that stateId
 * has already returned. All lookups reuse one MutableBlockPos held by the instance.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.util.BitSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Column source backed by a loaded {@link LevelChunk} and its four horizontal neighbours ({@link NeighbourLookup}).
 * Columns just outside the chunk are read from the west / east / north / south neighbour, picked by which boundary
 * is crossed first. A neighbour that is not available reads back as -1. Light packs sky light into the high nibble
 * and block light into the low nibble.
 */
public final class LevelChunkColumnSource implements ColumnSource {
    /** Block-state property keys left out of palette names. */
    public static final Set<String> STRIPPED_PROPERTIES = Set.of(
            "distance", "persistent", "power", "snowy", "note", "instrument", "powered");

    /** Lookup of a horizontal neighbour chunk; may return null. */
    @FunctionalInterface
    public interface NeighbourLookup {
        LevelChunk get(int chunkX, int chunkZ);
    }

    private final Level level;
    private final LevelChunk[] chunks = new LevelChunk[5]; // index 0 centre, 1 west, 2 east, 3 north, 4 south
    private final int baseX;
    private final int baseZ;
    private final RegionPalette palette;
    /**
     * Keyed by BlockState instance identity, so each distinct state object is named and looked up
     * in the palette only once per source.
     */
    private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    /**
     * Indexed by palette id. Bits are only ever set, never cleared.
     */
    private final BitSet opaque = new BitSet();
    /**
     * Overwritten by every stateId and light call, so no BlockPos is allocated per column.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    public LevelChunkColumnSource(Level level, LevelChunk chunk, NeighbourLookup neighbours, RegionPalette palette) {
        this.level = level;
        this.palette = palette;
        // World coordinates of the chunk's minimum corner. Local lx/lz are added to these, so -1
        // and 16 become world positions in the neighbouring chunks.
        this.baseX = chunk.getPos().getMinBlockX();
        this.baseZ = chunk.getPos().getMinBlockZ();
        int cx = chunk.getPos().x;
        int cz = chunk.getPos().z;
        chunks[0] = chunk;
        // Each lookup may give null, for example when the neighbour isn't loaded. stateId then
        // returns -1 for columns on that side.
        chunks[1] = neighbours.get(cx - 1, cz);
        chunks[2] = neighbours.get(cx + 1, cz);
        chunks[3] = neighbours.get(cx, cz - 1);
        chunks[4] = neighbours.get(cx, cz + 1);
    }

    /** Encode one chunk's columns using the region's palette. */
    public static ColumnChunk encode(Level level, LevelChunk chunk, NeighbourLookup neighbours, ColumnRegion region) {
        // The same palette feeds the source's ids and the encoder, so ids written into the chunk
        // match the region's names.
        return ColumnEncoder.encode(new LevelChunkColumnSource(level, chunk, neighbours, region.palette()),
                region.palette(), dimension(level));
    }

    /**
     * Compares dimension keys by reference. Any dimension other than the Nether or the End,
     * including custom ones, is encoded as OVERWORLD.
     */
    public static ColumnDimension dimension(Level level) {
        if (level.dimension() == Level.NETHER) {
            return ColumnDimension.NETHER;
        }
        if (level.dimension() == Level.END) {
            return ColumnDimension.END;
        }
        return ColumnDimension.OVERWORLD;
    }

    /**
     * The region-palette name of a block state - "namespace:path", followed by its properties in brackets, leaving
     * out the {@link #STRIPPED_PROPERTIES}.
     */
    public static String stateName(BlockState state) {
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        // Properties are joined in the order getValues yields them. For example, a block whose
        // only properties are facing=north and powered=true becomes
        // "namespace:path[facing=north]", and one with only snowy gets the bare name.
        String properties = state.getValues().entrySet().stream()
                .filter(entry -> !STRIPPED_PROPERTIES.contains(entry.getKey().getName()))
                .map(entry -> entry.getKey().getName() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(","));
        return properties.isEmpty() ? name : name + "[" + properties + "]";
    }

    /**
     * The cast is unchecked because the map value is Comparable<?> while getName needs the
     * property's own T. It holds because each value comes from its own property's entry.
     */
    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    @Override
    public int minY() {
        return level.getMinBuildHeight();
    }

    @Override
    public int maxY() {
        // getMaxBuildHeight is exclusive, so subtracting 1 makes the range inclusive at both ends.
        return level.getMaxBuildHeight() - 1;
    }

    @Override
    public int stateId(int lx, int y, int lz) {
        // x is tested before z, so a diagonal column such as lx=16, lz=-1 takes index 2 (the east
        // chunk), never the north one.
        LevelChunk chunk = chunks[lx < 0 ? 1 : lx > 15 ? 2 : lz < 0 ? 3 : lz > 15 ? 4 : 0];
        if (chunk == null) {
            return -1;
        }
        BlockState state = chunk.getBlockState(this.pos.set(this.baseX + lx, y, this.baseZ + lz));
        Integer id = ids.get(state);
        if (id == null) {
            // Air always maps to 0 without asking the palette. Other states go by stateName. Since
            // stripped properties are dropped from the name, several states can share one id.
            id = state.isAir() ? 0 : palette.idFor(stateName(state));
            ids.put(state, id);
            // Solid-render test against an empty world, so only the block's own shape counts.
            if (state.isSolidRender(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)) {
                // Because the bit is only set, an id shared by several states counts as opaque if
                // any one of them is a solid render.
                opaque.set(id);
            }
        }
        return id;
    }

    @Override
    public boolean isOpaqueFull(int stateId) {
        // -1 from a missing neighbour must not reach BitSet.get, which throws on a negative index;
        // it reports false instead.
        return stateId >= 0 && opaque.get(stateId);
    }

    @Override
    public int light(int lx, int y, int lz) {
        // Reads through the level, not the cached chunks, so a missing neighbour still yields a
        // value rather than -1.
        this.pos.set(this.baseX + lx, y, this.baseZ + lz);
        int sky = level.getBrightness(LightLayer.SKY, this.pos);
        int block = level.getBrightness(LightLayer.BLOCK, this.pos);
        // Sky 15 and block 3 give (15 << 4) | 3 = 0xF3 = 243. Each level is masked to 4 bits
        // first.
        return ((sky & 0x0F) << 4) | (block & 0x0F);
    }
}
