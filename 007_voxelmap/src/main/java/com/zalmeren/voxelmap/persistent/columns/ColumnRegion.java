/*
 * Holds one region of column data in memory and converts it to and from bytes. It keeps 256 chunk
 * slots, a palette of state names that chunk data refers to by id, and a lazily filled cache that
 * turns those ids back into states. Writers call putChunk then save; readers call load then
 * getChunk and blockState. Every method that touches the slots or the cache is synchronized on the
 * region. toBytes and fromBytes define the byte layout, and fromBytes also reads the version 1
 * layout.
 */
package com.zalmeren.voxelmap.persistent.columns;

import com.zalmeren.voxelmap.persistent.ThreadManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

/**
 * An in-memory region of the surface-column map: a {@link RegionPalette} plus
 * 16x16 optional {@link ColumnChunk}s, (de)serialised to a magic-tagged, deflated
 * VM3D file.
 */
public final class ColumnRegion {
    public static final byte[] MAGIC = {'V', 'M', '3', 'D'};
    /** Version 1 stored raw per-chunk payloads; version 2 stores ColumnCodec chunks with explicit height and minimum Y. */
    public static final int VERSION = 2;
    /**
     * Upper limit for a stored chunk height; fromBytes throws if a larger value appears, so it
     * never reaches ColumnCodec.decode.
     */
    private static final int MAX_HEIGHT = 4096;

    private final RegionPalette palette;
    /**
     * One slot per chunk of a 16 by 16 region, addressed through index(); a null slot has no data
     * and is written as height 0.
     */
    private final ColumnChunk[] chunks = new ColumnChunk[256];
    /**
     * Indexed by palette id and grown on demand to the palette's current size, so ids are parsed
     * only when first asked for.
     */
    private net.minecraft.class_2680[] blockStates = new net.minecraft.class_2680[0];

    public ColumnRegion() {
        this(new RegionPalette());
    }

    private ColumnRegion(final RegionPalette palette) {
        this.palette = palette;
    }

    /**
     * Filename for a region: {@code x,z.v3d}.
     */
    public static String fileName(final int regionX, final int regionZ) {
        return regionX + "," + regionZ + ".v3d";
    }

    public RegionPalette palette() {
        return this.palette;
    }

    /**
     * Store (or replace) the column chunk at the given chunk coords.
     *
     * @return true if the chunk is new or its payload changed
     */
    public synchronized boolean putChunk(final int chunkX, final int chunkZ, final ColumnChunk chunk) {
        // Payloads are compared by content, so storing an equal chunk returns false even though
        // the stored object is still replaced.
        final ColumnChunk old = this.chunks[index(chunkX, chunkZ)];
        this.chunks[index(chunkX, chunkZ)] = chunk;
        return old == null || !Arrays.equals(old.payload(), chunk.payload());
    }

    public synchronized ColumnChunk getChunk(final int chunkX, final int chunkZ) {
        return this.chunks[index(chunkX, chunkZ)];
    }

    /** Lazily parse and cache the block state for a palette id; air for id 0 or ids outside the palette. */
    public synchronized net.minecraft.class_2680 blockState(final int id) {
        // Ids 0 and above the last palette id never reach the cache; e.g. with palette size 5,
        // both 0 and 5 return the fallback state.
        if (id <= 0 || id >= this.palette.size()) return net.minecraft.class_2246.field_10124.method_9564();
        if (id >= this.blockStates.length) this.blockStates = java.util.Arrays.copyOf(this.blockStates, this.palette.size());
        net.minecraft.class_2680 state = this.blockStates[id];
        if (state == null) {
            // Builds a one-line entry of the id followed by its name, lets BlockStateParser fill a
            // one-entry map, then reads the state back by the same id. A name that does not parse
            // leaves the map empty and yields the fallback state, which is cached so the parse is
            // not repeated.
            final com.google.common.collect.BiMap<net.minecraft.class_2680, Integer> parsed = com.google.common.collect.HashBiMap.create(1);
            com.zalmeren.voxelmap.util.BlockStateParser.parseLine(id + " " + this.palette.name(id), parsed);
            state = parsed.inverse().get(id);
            if (state == null) state = net.minecraft.class_2246.field_10124.method_9564();
            this.blockStates[id] = state;
        }
        return state;
    }

    public synchronized void save(final Path path) throws IOException {
        // Serialises under the lock, so the written bytes reflect one consistent set of chunks.
        ThreadManager.writeAtomically(path, this.toBytes());
    }

    public static ColumnRegion load(final Path path) throws IOException {
        return fromBytes(Files.readAllBytes(path));
    }

    /* ---------------------------------------------------------- serialisation */

    /**
     * Magic, version byte, then a deflated body of: the palette names (varint count, then
     * varint length and UTF-8 bytes each), a varint height and signed varint minimum Y per
     * chunk (height 0 for absent chunks), and the {@link ColumnCodec} data.
     */
    synchronized byte[] toBytes() {
        final ByteArrayOutputStream body = new ByteArrayOutputStream(64 * 1024);
        final java.util.List<String> names = this.palette.names();
        // The palette comes first, so the reader knows paletteSize before it reaches data that
        // refers to ids.
        VarInt.write(body, names.size());
        for (final String name : names) {
            final byte[] bytes = name.getBytes(StandardCharsets.UTF_8);
            VarInt.write(body, bytes.length);
            body.writeBytes(bytes);
        }
        // All 256 slots are always written in index order, so the reader takes exactly 256 headers
        // without a count.
        for (final ColumnChunk chunk : this.chunks) {
            if (chunk == null) VarInt.write(body, 0);
            else {
                // Both ends are counted, e.g. minY -64 and maxY 319 give a height of 384.
                VarInt.write(body, chunk.maxY() - chunk.minY() + 1);
                VarInt.writeSigned(body, chunk.minY());
            }
        }
        body.writeBytes(com.zalmeren.voxelmap.persistent.columns.ColumnCodec.encode(this.chunks, names.size()));

        final ByteArrayOutputStream out = new ByteArrayOutputStream(body.size() / 4 + 64);
        out.writeBytes(MAGIC);
        // write(int) keeps only the low byte, which matches fromBytes reading the version with &
        // 0xff.
        out.write(VERSION);
        final Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(body.toByteArray());
            deflater.finish();
            final byte[] buffer = new byte[8192];
            // finish() has been called, so this drains output until the end of the deflate stream.
            while (!deflater.finished()) {
                final int count = deflater.deflate(buffer);
                out.write(buffer, 0, count);
            }
        } finally {
            deflater.end();
        }
        return out.toByteArray();
    }

    static ColumnRegion fromBytes(final byte[] data) throws IOException {
        // Needs the four magic bytes plus the version byte before anything is inflated.
        if (data.length < MAGIC.length + 1 || !Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException("Not a VM3D column region");
        }
        final int version = data[MAGIC.length] & 0xff;
        if (version != 1 && version != 2) throw new IOException("Unsupported VM3D version " + version);
        final byte[] body = inflate(data, MAGIC.length + 1);
        try {
            final VarInt.Reader reader = new VarInt.Reader(body, 0);
            final int paletteSize = reader.read();
            final java.util.List<String> names = new java.util.ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                final int length = reader.read();
                // The name is read in place at the reader's position and then skipped. A length
                // past the end throws a runtime exception, which the catch below turns into an
                // IOException.
                names.add(new String(body, reader.pos(), length, StandardCharsets.UTF_8));
                reader.skip(length);
            }
            final RegionPalette palette = new RegionPalette(names);
            final ColumnRegion region = new ColumnRegion(palette);
            if (version == 2) {
                final int[] minYs = new int[256];
                final int[] heights = new int[minYs.length];
                for (int i = 0; i < heights.length; i++) {
                    // minimum Y is present only for non-zero heights, mirroring toBytes, which
                    // keeps the reader in step with the stream.
                    heights[i] = reader.read();
                    if (heights[i] > MAX_HEIGHT) throw new IOException("Corrupt VM3D chunk height " + heights[i]);
                    if (heights[i] > 0) minYs[i] = reader.readSigned();
                }
                final ColumnChunk[] decoded = com.zalmeren.voxelmap.persistent.columns.ColumnCodec.decode(body, reader.pos(), paletteSize, minYs, heights);
                System.arraycopy(decoded, 0, region.chunks, 0, region.chunks.length);
                return region;
            }
            // Version 1 stores a varint offset and length per slot into a payload area after the
            // headers, and each slice becomes a chunk payload unchanged.
            final int[] offsets = new int[region.chunks.length];
            final int[] lengths = new int[region.chunks.length];
            for (int i = 0; i < region.chunks.length; i++) {
                offsets[i] = reader.read();
                lengths[i] = reader.read();
            }
            final int payloadStart = reader.pos();
            for (int i = 0; i < region.chunks.length; i++) {
                if (lengths[i] <= 0) continue;
                final int start = payloadStart + offsets[i];
                region.chunks[i] = new ColumnChunk(java.util.Arrays.copyOfRange(body, start, start + lengths[i]));
            }
            return region;
        } catch (final RuntimeException exception) {
            throw new IOException("Corrupt VM3D column region", exception);
        }
    }

    private static byte[] inflate(final byte[] data, final int start) throws IOException {
        final Inflater inflater = new Inflater();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4)) {
            inflater.setInput(data, start, data.length - start);
            final byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                final int count = inflater.inflate(buffer);
                // No output while more input or a dictionary is needed means the stream cannot
                // finish; without this check the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated VM3D column region");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (final DataFormatException exception) {
            throw new IOException("Corrupt VM3D column region", exception);
        } finally {
            inflater.end();
        }
    }

    /**
     * Keeps only the low four bits, so absolute chunk coordinates work directly; e.g. chunk (-1,
     * 2) gives 2*16 + 15 = 47.
     */
    private static int index(final int chunkX, final int chunkZ) {
        return (chunkZ & 0xf) * 16 + (chunkX & 0xf);
    }
}
