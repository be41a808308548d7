/*
 * Adapts a loaded chunk to the ColumnSource that ColumnEncoder reads. It answers block ids and
 * light for local positions, and coordinates just past the chunk edge are served from the four
 * side neighbours. Palette ids come from the region's shared palette, which encode passes in, so
 * stored ids stay consistent across the region. A per-instance identity cache keeps each state
 * instance's id, and a bit set records which ids count as full opaque blocks.
 */
package com.zalmeren.voxelmap.persistent.columns;

import com.zalmeren.voxelmap.util.BlockStateParser;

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
 * Feeds {@link ColumnEncoder} columns from a {@link LevelChunk} and its
 * cardinal neighbours (x-1/x+1/z-1/z+1). Block states come from the chunks
 * ({@code m_8055_}); light is read through {@code level} positions.
 */
public final class LevelChunkColumnSource implements ColumnSource {

    /**
     * Properties left out of palette names (leaf distances, redstone state, ...),
     * so states differing only in them share one id.
     */
    public static final Set<String> STRIPPED_PROPERTIES = Set.of(
            "distance", "persistent", "power", "snowy", "note", "instrument", "powered");

    private final Level level;
    /**
     * The order here must match the selector in stateId.
     */
    private final LevelChunk[] chunks = new LevelChunk[5]; // [c, x-1, x+1, z-1, z+1]
    private final int baseX;
    private final int baseZ;
    private final RegionPalette palette;
    // Cache of palette ids keyed by state instance.
    private final Map<BlockState, Integer> ids = new IdentityHashMap<>();
    /**
     * Bit n is set when palette id n passed the opacity test on the first lookup of its state.
     */
    private final BitSet opaque = new BitSet();
    /**
     * stateId and light both overwrite this one mutable position, so calls on one instance must
     * not overlap.
     */
    private final BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();

    /**
     * @param neighbours lookup of neighbouring chunks; any may be null
     */
    public LevelChunkColumnSource(Level level, LevelChunk chunk, NeighbourLookup neighbours, RegionPalette palette) {
        this.level = level;
        this.palette = palette;
        // The chunk's origin in block coordinates; local 0..15 offsets are added to it.
        this.baseX = chunk.m_7697_().m_45604_();
        this.baseZ = chunk.m_7697_().m_45605_();
        int cx = chunk.m_7697_().f_45578_;
        int cz = chunk.m_7697_().f_45579_;
        chunks[0] = chunk;
        chunks[1] = neighbours.get(cx - 1, cz);
        chunks[2] = neighbours.get(cx + 1, cz);
        chunks[3] = neighbours.get(cx, cz - 1);
        chunks[4] = neighbours.get(cx, cz + 1);
    }

    /**
     * Encodes a whole chunk into a column chunk using the region's palette.
     */
    public static ColumnChunk encode(Level level, LevelChunk chunk, NeighbourLookup neighbours,
                                     ColumnRegion region) {
        // A new source, with an empty id cache, is built for every chunk encoded.
        return ColumnEncoder.encode(new LevelChunkColumnSource(level, chunk, neighbours, region.palette()),
                region.palette(), dimension(level));
    }

    /**
     * The column dimension of a level.
     */
    public static ColumnDimension dimension(Level level) {
        // Only these two level keys are singled out; every other level, custom ones included, is
        // treated as OVERWORLD.
        if (level.m_46472_() == Level.f_46429_) {
            return ColumnDimension.NETHER;
        }
        if (level.m_46472_() == Level.f_46430_) {
            return ColumnDimension.END;
        }
        return ColumnDimension.OVERWORLD;
    }

    /**
     * The palette name of a state: modern block id plus the non-stripped
     * properties, {@code minecraft:oak_log[axis=y]}.
     */
    public static String stateName(BlockState state) {
        String name = BlockStateParser.modernName(BuiltInRegistries.f_256975_.m_7981_(state.m_60734_()).toString());
        // Properties keep their map iteration order and are joined with commas; if every property
        // is stripped, the bare block name is returned.
        String properties = state.m_61148_().entrySet().stream()
                .filter(entry -> !STRIPPED_PROPERTIES.contains(entry.getKey().m_61708_()))
                .map(entry -> entry.getKey().m_61708_() + "=" + valueName(entry.getKey(), entry.getValue()))
                .collect(Collectors.joining(","));
        return properties.isEmpty() ? name : name + "[" + properties + "]";
    }

    private static <T extends Comparable<T>> String valueName(Property<T> property, Comparable<?> value) {
        // The unchecked cast lets the value go to the property's typed m_6940_ method.
        return property.m_6940_((T) value);
    }

    @Override
    public int minY() {
        return level.m_141937_();
    }

    @Override
    public int maxY() {
        // The level's m_151558_ bound is exclusive, so 1 is subtracted to get the top Y
        // inclusively.
        return level.m_151558_() - 1;
    }

    @Override
    public int stateId(int localX, int y, int localZ) {
        // The x tests come first, so a diagonal position such as localX -1, localZ 16 is read from
        // the x-1 neighbour, not the z+1 one.
        LevelChunk chunk = chunks[localX < 0 ? 1 : localX > 15 ? 2 : localZ < 0 ? 3 : localZ > 15 ? 4 : 0];
        if (chunk == null) {
            // -1 marks a missing neighbour; isOpaqueFull treats it as not opaque.
            return -1;
        }
        BlockState state = chunk.m_8055_(pos.m_122178_(baseX + localX, y, baseZ + localZ));
        Integer id = ids.get(state);
        if (id == null) {
            // States for which m_60795_ holds take id 0 without any palette entry; every other
            // state interns its stripped name, so states that differ only in stripped properties
            // share one id.
            id = state.m_60795_() ? 0 : palette.idFor(stateName(state));
            ids.put(state, id);
            if (state.m_60804_(EmptyBlockGetter.INSTANCE, BlockPos.f_121853_)) {
                opaque.set(id);
            }
        }
        return id;
    }

    @Override
    public boolean isOpaqueFull(int stateId) {
        // The bounds check keeps the -1 marker away from BitSet.get, which throws on negative
        // indices.
        return stateId >= 0 && opaque.get(stateId);
    }

    @Override
    public int light(int localX, int y, int localZ) {
        pos.m_122178_(baseX + localX, y, baseZ + localZ);
        int sky = level.m_45517_(LightLayer.SKY, pos);
        int block = level.m_45517_(LightLayer.BLOCK, pos);
        // Sky light fills the high four bits and block light the low four: sky 15 with block 3
        // gives 0xF3, that is 243.
        return (sky & 15) << 4 | (block & 15);
    }

    /**
     * Supplies the chunk at the given chunk coordinates, or null if unavailable.
     */
    @FunctionalInterface
    public interface NeighbourLookup {
        LevelChunk get(int chunkX, int chunkZ);
    }
}
