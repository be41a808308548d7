/*
 * Holds a 16x16 grid of chunk columns with one shared palette of block-state names, and converts
 * the whole region to and from a byte image. putChunk and getChunk place a chunk in a cell by the
 * low four bits of its coordinates, so chunks from other regions would overwrite cells silently.
 * toBytes writes the palette, a height/minY table for each cell and the ColumnCodec stream, then
 * deflates everything after the magic and version. fromBytes reverses this and still reads the
 * older version 1 layout. blockState turns palette ids back into block states lazily and caches
 * each parse.
 */
package com.zalmeren.voxelmap.persistent.columns;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.zalmeren.voxelmap.persistent.ThreadManager;
import com.zalmeren.voxelmap.util.BlockStateParser;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A {@code .v3d} region file: up to 16x16 chunk columns behind a shared
 * palette, encoded with {@link ColumnCodec}.
 */
public final class ColumnRegion {

    /**
     * Written uncompressed at the start of every file, so fromBytes can reject foreign data before
     * inflating anything.
     */
    public static final byte[] MAGIC = {'V', 'M', '3', 'D'};
    /**
     * Only this version is written, while fromBytes accepts both 1 and 2.
     */
    public static final int VERSION = 2;
    /**
     * Upper bound on a decoded cell height in version 2 data; a larger value is reported as
     * corruption before it reaches ColumnCodec.decode.
     */
    private static final int MAX_HEIGHT = 4096;

    private final RegionPalette palette;
    /**
     * Cells are indexed by index(), with z in the high nibble and x in the low one, so chunk (3,
     * 2) lands in cell 2*16+3 = 35; null marks an empty cell.
     */
    private final ColumnChunk[] chunks = new ColumnChunk[256];
    /**
     * Lazy cache of parsed states by palette id, grown on demand because the palette can gain
     * entries after the region is created.
     */
    private BlockState[] blockStates = new BlockState[0];

    public ColumnRegion() {
        this(new RegionPalette());
    }

    private ColumnRegion(RegionPalette palette) {
        this.palette = palette;
    }

    /**
     * Coordinates are written as signed decimals, so region (-1, 2) becomes -1,2.v3d.
     */
    public static String fileName(int regionX, int regionZ) {
        return regionX + "," + regionZ + ".v3d";
    }

    public RegionPalette palette() {
        return this.palette;
    }

    /** Replaces a cell; true when the encoded bytes differ from the old. */
    public synchronized boolean putChunk(int chunkX, int chunkZ, ColumnChunk chunk) {
        // Compares encoded payloads rather than object identity, so re-encoding an unchanged chunk
        // reports no change; filling an empty cell always reports true.
        ColumnChunk old = this.chunks[index(chunkX, chunkZ)];
        this.chunks[index(chunkX, chunkZ)] = chunk;
        return old == null || !Arrays.equals(old.payload(), chunk.payload());
    }

    public synchronized ColumnChunk getChunk(int chunkX, int chunkZ) {
        return this.chunks[index(chunkX, chunkZ)];
    }

    public synchronized BlockState blockState(int id) {
        // Id 0 is air by the palette rule, and ids outside the palette also fall back to air
        // instead of throwing.
        if (id <= 0 || id >= this.palette.size()) return Blocks.AIR.defaultBlockState();
        // Grows the cache to the full current palette size rather than id + 1, so ids added since
        // the last growth fit without another copy.
        if (id >= this.blockStates.length) this.blockStates = Arrays.copyOf(this.blockStates, this.palette.size());
        BlockState state = this.blockStates[id];
        if (state == null) {
            BiMap<BlockState, Integer> parsed = HashBiMap.create(1);
            // The parser takes an "id name" line and fills the map, and only the entry for this id
            // is read back through the inverse view.
            BlockStateParser.parseLine(id + " " + this.palette.name(id), parsed);
            state = parsed.inverse().get(id);
            // A name the parser cannot resolve is cached as air, so it is not parsed again on
            // every lookup.
            if (state == null) state = Blocks.AIR.defaultBlockState();
            this.blockStates[id] = state;
        }
        return state;
    }

    public synchronized void save(Path path) throws IOException {
        // The whole image is built in memory under this region's lock before it is handed to
        // ThreadManager.writeAtomically.
        ThreadManager.writeAtomically(path, toBytes());
    }

    public static ColumnRegion load(Path path) throws IOException {
        // Reads the whole file into memory; format and corruption problems surface as IOException
        // from fromBytes.
        return fromBytes(Files.readAllBytes(path));
    }

    // Format: magic, version byte, then a deflated body:
    //   [palette: varint count, { varint len + utf8 }]
    //   [256 x { varint cell height, and for non-empty cells a signed varint minY }]
    //   [ColumnCodec stream covering all non-empty cells]
    // Magic and version live outside compression.
    synchronized byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream(64 * 1024);
        List<String> names = this.palette.names();
        VarInt.write(body, names.size());
        for (String name : names) {
            byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
            VarInt.write(body, utf8.length);
            body.writeBytes(utf8);
        }
        // Exactly 256 entries are written in cell order, with height 0 marking an empty cell; a
        // cell spanning y -64..319 stores height 384 and minY -64, which is ZigZag value 127.
        for (ColumnChunk chunk : this.chunks) {
            if (chunk == null) VarInt.write(body, 0);
            else {
                VarInt.write(body, chunk.maxY() - chunk.minY() + 1);
                VarInt.writeSigned(body, chunk.minY());
            }
        }
        // The codec stream follows the cell table directly with no length prefix, so fromBytes
        // starts decoding at the reader position right after the table.
        body.writeBytes(ColumnCodec.encode(this.chunks, names.size()));

        // Sized on a guess of roughly 4:1 compression; the stream grows if the output is larger.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.size() / 4 + 64);
        out.writeBytes(MAGIC);
        out.write(VERSION);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(body.toByteArray());
            deflater.finish();
            // deflate() returns how many bytes it produced in each call, and looping until
            // finished() drains output larger than the 8 KiB buffer.
            byte[] buffer = new byte[8192];
            while (!deflater.finished()) out.write(buffer, 0, deflater.deflate(buffer));
        } finally { deflater.end(); }
        return out.toByteArray();
    }

    static ColumnRegion fromBytes(byte[] data) throws IOException {
        // Requires at least the magic plus one version byte, so reading the version below cannot
        // run past the array.
        if (data.length < MAGIC.length + 1 || !Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException("Not a VM3D column region");
        }
        // Read unsigned, so a version byte above 127 appears in the error as its real value.
        int version = data[MAGIC.length] & 0xFF;
        if (version != 1 && version != 2) {
            throw new IOException("Unsupported VM3D version " + version);
        }
        // Inflation starts right after the version byte, matching toBytes, which deflates only the
        // body.
        byte[] body = inflate(data, MAGIC.length + 1);
        try {
            VarInt.Reader reader = new VarInt.Reader(body, 0);
            int paletteSize = reader.read();
            List<String> names = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                int length = reader.read();
                // Names are decoded straight from the body at the reader position and then
                // skipped, because Reader only parses varints.
                names.add(new String(body, reader.pos(), length, StandardCharsets.UTF_8));
                reader.skip(length);
            }
            // RegionPalette rejects a list whose first name is not air; that
            // IllegalArgumentException is caught below and rethrown as IOException.
            ColumnRegion region = new ColumnRegion(new RegionPalette(names));

            if (version == 2) {
                int[] minYs = new int[256];
                int[] heights = new int[256];
                for (int cell = 0; cell < heights.length; cell++) {
                    // A height of 0 means an empty cell, and no minY follows it in the stream.
                    heights[cell] = reader.read();
                    if (heights[cell] > MAX_HEIGHT) {
                        throw new IOException("Corrupt VM3D chunk height " + heights[cell]);
                    }
                    if (heights[cell] > 0) minYs[cell] = reader.readSigned();
                }
                // If decode returned fewer than 256 cells, arraycopy would throw, and that
                // exception is turned into IOException below.
                System.arraycopy(ColumnCodec.decode(body, reader.pos(), paletteSize, minYs, heights),
                        0, region.chunks, 0, 256);
            } else {
                // v1: a per-cell offset/length table followed by the raw cell payloads.
                int[] offsets = new int[256];
                int[] lengths = new int[256];
                for (int i = 0; i < offsets.length; i++) {
                    // In version 1 each offset counts from the start of the payload area that
                    // follows this table, not from the start of the body.
                    offsets[i] = reader.read();
                    lengths[i] = reader.read();
                }
                int payloadStart = reader.pos();
                for (int i = 0; i < offsets.length; i++) {
                    if (lengths[i] > 0) {
                        int start = payloadStart + offsets[i];
                        // Each version 1 payload is copied into its own array; cells with length 0
                        // stay null as empty cells.
                        region.chunks[i] = new ColumnChunk(Arrays.copyOfRange(body, start, start + lengths[i]));
                    }
                }
            }
            return region;
        } catch (RuntimeException corrupt) {
            // Out-of-range reads, overlong varints and palette errors caused by malformed input
            // all reach callers as one IOException type.
            throw new IOException("Corrupt VM3D column region", corrupt);
        }
    }

    private static byte[] inflate(byte[] data, int start) throws IOException {
        Inflater inflater = new Inflater();
        // Initial capacity guesses a 4:1 expansion; the stream grows past it as needed.
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4)) {
            inflater.setInput(data, start, data.length - start);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // Zero output while the inflater still wants input or a dictionary means the
                // compressed data ended early; without this check the loop would never end.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated VM3D column region");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (DataFormatException corrupt) {
            throw new IOException("Corrupt VM3D column region", corrupt);
        } finally {
            // end() releases the inflater's native state whether inflation succeeded or failed.
            inflater.end();
        }
    }

    private static int index(int chunkX, int chunkZ) {
        // The masks keep only the position inside the 16x16 region, so negative chunk coordinates
        // also map into 0..255; for example, chunk x -1 gives -1 & 15 = 15.
        return (chunkZ & 15) * 16 + (chunkX & 15);
    }
}
