/*
 * Reads states and light around one loaded chunk so ColumnEncoder can build a ColumnChunk from it.
 * Each distinct state object is named once, with the listed properties removed, and given a
 * palette id. That id is cached in an identity map, along with the flag isOpaqueFull reports for
 * it. Local coordinates are relative to the centre chunk, and positions just past an edge are read
 * from the neighbour fetched in the constructor.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.util.BitSet;

/**
 * {@link ColumnSource} over a live {@link net.minecraft.class_2818} and its four
 * horizontal neighbours, assigning palette ids by state name. Used together with
 * {@link ColumnEncoder} to turn a loaded chunk into a {@link ColumnChunk}.
 */
public final class LevelChunkColumnSource implements ColumnSource {

    /**
     * Properties left out of palette state names.
     */
    public static final java.util.Set<String> STRIPPED_PROPERTIES =
            java.util.Set.of("distance", "persistent", "power", "snowy", "note", "instrument", "powered");

    private final net.minecraft.class_1937 level;
    /**
     * A neighbour may be null when the lookup has none, and stateId then returns -1 there.
     */
    private final net.minecraft.class_2818[] chunks = new net.minecraft.class_2818[5]; // center, -x, +x, -z, +z
    private final int baseX;
    private final int baseZ;
    private final RegionPalette palette;
    /**
     * Keyed by object identity, so repeated use of the same state object costs one map lookup and
     * no naming.
     */
    private final java.util.Map<net.minecraft.class_2680, Integer> ids = new java.util.IdentityHashMap<>();
    private final BitSet opaque = new BitSet();
    /**
     * One mutable position is shared by every lookup, so calls on one source must not run
     * concurrently.
     */
    private final net.minecraft.class_2338.class_2339 pos = new net.minecraft.class_2338.class_2339();

    public LevelChunkColumnSource(
            final net.minecraft.class_1937 level, final net.minecraft.class_2818 chunk, final NeighbourLookup neighbours,
            final RegionPalette palette
    ) {
        this.level = level;
        this.palette = palette;
        this.baseX = chunk.method_12004().method_8326();
        this.baseZ = chunk.method_12004().method_8328();
        final int chunkX = chunk.method_12004().field_9181;
        final int chunkZ = chunk.method_12004().field_9180;
        this.chunks[0] = chunk;
        this.chunks[1] = neighbours.get(chunkX - 1, chunkZ);
        this.chunks[2] = neighbours.get(chunkX + 1, chunkZ);
        this.chunks[3] = neighbours.get(chunkX, chunkZ - 1);
        this.chunks[4] = neighbours.get(chunkX, chunkZ + 1);
    }

    /** Encodes a loaded chunk against the region's palette. */
    public static ColumnChunk encode(
            final net.minecraft.class_1937 level, final net.minecraft.class_2818 chunk, final NeighbourLookup neighbours,
            final ColumnRegion region
    ) {
        return ColumnEncoder.encode(
                new LevelChunkColumnSource(level, chunk, neighbours, region.palette()), region.palette(), dimension(level)
        );
    }

    /** The column dimension of the given level. */
    public static ColumnDimension dimension(final net.minecraft.class_1937 level) {
        // Level keys are compared by reference; any other level, including custom ones, counts as
        // OVERWORLD.
        if (level.method_27983() == net.minecraft.class_1937.field_25180) return ColumnDimension.NETHER;
        if (level.method_27983() == net.minecraft.class_1937.field_25181) return ColumnDimension.END;
        return ColumnDimension.OVERWORLD;
    }

    /**
     * Palette entry for a state: the bare block id when no properties remain,
     * {@code id[key=value,…]} otherwise, with {@link #STRIPPED_PROPERTIES} removed.
     */
    public static String stateName(final net.minecraft.class_2680 state) {
        final String name = net.minecraft.class_7923.field_41175.method_10221(state.method_26204()).toString();
        // Removing those properties lets states that differ only in them share one palette name
        // and id.
        final String properties = state.method_11656().entrySet().stream()
                .filter(entry -> !STRIPPED_PROPERTIES.contains(entry.getKey().method_11899()))
                .map(entry -> entry.getKey().method_11899() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(java.util.stream.Collectors.joining(","));
        return properties.isEmpty() ? name : name + "[" + properties + "]";
    }

    private static <T extends Comparable<T>> String valueName(final net.minecraft.class_2769<T> property, final Comparable<?> value) {
        // The unchecked cast lets the property format a value of its own type.
        return property.method_11901((T) value);
    }

    @Override
    public int minY() {
        return this.level.method_31607();
    }

    @Override
    public int maxY() {
        return this.level.method_31600();
    }

    @Override
    public int stateId(final int localX, final int y, final int localZ) {
        // Chooses the chunk by the edge the position crosses, testing x before z.
        final net.minecraft.class_2818 chunk = this.chunks[localX < 0 ? 1 : localX > 15 ? 2 : localZ < 0 ? 3 : localZ > 15 ? 4 : 0];
        if (chunk == null) return -1;
        final net.minecraft.class_2680 state = chunk.method_8320(this.pos.method_10103(this.baseX + localX, y, this.baseZ + localZ));
        Integer id = this.ids.get(state);
        if (id == null) {
            // States passing method_26215 take id 0 and never enter the palette.
            id = state.method_26215() ? 0 : this.palette.idFor(stateName(state));
            this.ids.put(state, id);
            // The bit is only ever set, so an id shared by several states is flagged if any one of
            // them passed method_26216.
            if (state.method_26216()) this.opaque.set(id);
        }
        return id;
    }

    @Override
    public boolean isOpaqueFull(final int stateId) {
        // Negative ids, from missing neighbours, are never reported as opaque.
        return stateId >= 0 && this.opaque.get(stateId);
    }

    @Override
    public int light(final int localX, final int y, final int localZ) {
        this.pos.method_10103(this.baseX + localX, y, this.baseZ + localZ);
        final int sky = this.level.method_8314(net.minecraft.class_1944.field_9284, this.pos);
        final int block = this.level.method_8314(net.minecraft.class_1944.field_9282, this.pos);
        // Sky light goes in the high four bits and block light in the low four, e.g. sky 15 and
        // block 7 give 0xF7 = 247.
        return ((sky & 0xF) << 4) | (block & 0xF);
    }

    /** Neighbour lookup by absolute chunk coords; may return null. */
    @FunctionalInterface
    public interface NeighbourLookup {
        net.minecraft.class_2818 get(int chunkX, int chunkZ);
    }
}
