package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockStateParser;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A region of the surface map held in memory: 256 x 256 columns, saved as {@code x,z.zip} in the
 * world's cache folder. The zip holds "data" (per column, row by row: height as a short, the
 * index of its state in "key" as a short, light as a byte) and "key" (one "index name" line per
 * state, so the file outlives the session's state ids).
 */
public class CachedRegion {
    private static final int COLUMN_BYTES = 5;

    final int x;
    final int z;
    private final boolean underground;
    private final CompressibleMapData data;
    /** Set when a column changes, cleared when the region is written. */
    volatile boolean dirty;
    /** When a column last changed. */
    volatile long modified;

    CachedRegion(ClientLevel world, int x, int z, boolean underground) {
        this.x = x;
        this.z = z;
        this.underground = underground;
        this.data = new CompressibleMapData(world);
    }

    public CompressibleMapData getMapData() {
        return this.data;
    }

    /** Whether the columns are the floor under a ceiling rather than the open surface. */
    public boolean isUnderground() {
        return this.underground;
    }

    /**
     * Reads a region zip into {@code data}; returns how many explored columns it held. Columns
     * whose state this game doesn't know are left unexplored.
     */
    public static int readCachedData(File file, ClientLevel world, CompressibleMapData data) throws IOException {
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry key = zip.getEntry("key");
            ZipEntry columns = zip.getEntry("data");
            if (key == null || columns == null) {
                throw new IOException("not a map region: " + file.getName());
            }
            Map<Integer, Integer> stateIds = new HashMap<>();
            try (InputStream in = zip.getInputStream(key)) {
                for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                    int space = line.indexOf(' ');
                    if (space > 0) {
                        BlockState state = BlockStateParser.parseState(line.substring(space + 1).trim());
                        if (state != null) {
                            stateIds.put(Integer.parseInt(line.substring(0, space)), BlockRepository.getStateId(state));
                        }
                    }
                }
            } catch (NumberFormatException e) {
                throw new IOException("bad key in " + file.getName(), e);
            }
            int read = 0;
            try (DataInputStream in = new DataInputStream(zip.getInputStream(columns))) {
                for (int z = 0; z < CompressibleMapData.SIZE; z++) {
                    for (int x = 0; x < CompressibleMapData.SIZE; x++) {
                        int height = in.readShort();
                        Integer stateId = stateIds.get((int) in.readShort());
                        int light = in.readUnsignedByte();
                        if (height != CompressibleMapData.NO_DATA && stateId != null) {
                            data.setData(x, z, height, stateId, light);
                            read++;
                        }
                    }
                }
            }
            return read;
        }
    }

    /** Writes the region's zip. */
    void write(File file) throws IOException {
        this.dirty = false;
        Map<Integer, Integer> indices = new LinkedHashMap<>();
        ByteArrayOutputStream columns = new ByteArrayOutputStream(CompressibleMapData.SIZE * CompressibleMapData.SIZE * COLUMN_BYTES);
        DataOutputStream out = new DataOutputStream(columns);
        for (int z = 0; z < CompressibleMapData.SIZE; z++) {
            for (int x = 0; x < CompressibleMapData.SIZE; x++) {
                int height = this.data.getHeight(x, z);
                out.writeShort(height);
                out.writeShort(height == CompressibleMapData.NO_DATA ? -1
                        : indices.computeIfAbsent(this.data.getBlockstateId(x, z), id -> indices.size()));
                out.writeByte(this.data.getLight(x, z));
            }
        }
        List<String> key = new ArrayList<>();
        indices.forEach((stateId, index) -> key.add(index + " " + stateName(BlockRepository.getStateById(stateId))));
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("data"));
            zip.write(columns.toByteArray());
            zip.closeEntry();
            zip.putNextEntry(new ZipEntry("key"));
            zip.write(String.join("\n", key).getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        ThreadManager.writeAtomically(file.toPath(), zipped.toByteArray());
    }

    /** "minecraft:oak_log[axis=x]", as BlockStateParser reads it back. */
    private static String stateName(BlockState state) {
        String name = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
        String values = state.getValues().map(Object::toString).collect(Collectors.joining(","));
        return values.isEmpty() ? name : name + "[" + values + "]";
    }
}
