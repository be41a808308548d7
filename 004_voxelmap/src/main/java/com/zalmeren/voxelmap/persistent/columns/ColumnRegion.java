/*
 * Serializes and restores one region's chunk columns, with one palette shared by all of them.
 * toBytes writes the palette names, then a height and minimum Y for each of the 256 cells, then
 * the ColumnCodec payload, and deflates it all behind a magic and a version byte. fromBytes checks
 * that header, inflates, and branches on the version to rebuild the chunks. The instance methods
 * are synchronized, so putChunk, getChunk, blockState and save on one region never interleave.
 * blockState turns palette ids back into block states and caches each result.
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
 * A region file ({@code VM3D} v2): the {@link ColumnCodec}d payload of up to a
 * 16x16-chunk grid behind one shared palette. The whole body is DEFLATE-wrapped.
 *
 * <pre>
 * uncompressed data:
 *   varint paletteSize, { varint nameLength, utf8 } x paletteSize
 *   256 cells: varint stripHeight, [varint signed minY] if present
 *   the {@link ColumnCodec} region payload
 * file:
 *   'V','M','3','D', u8 version, deflated(data)
 * </pre>
 *
 * Layout versions {@value #VERSION} and the v1 per-chunk format
 * ({@link #VERSION_CHUNKS}) both load; saves write the current layout.
 */
public final class ColumnRegion {

    /**
     * fromBytes rejects any data whose first four bytes differ from these, before it reads the
     * version byte that follows them.
     */
    public static final byte[] MAGIC = {'V', 'M', '3', 'D'};
    public static final int VERSION = 2;
    /**
     * The older v1 per-chunk layout, still loadable.
     */
    private static final int VERSION_CHUNKS = 1;
    /**
     * Upper bound for a v2 cell's stored strip height; a larger value makes fromBytes fail rather
     * than decode a corrupt size.
     */
    private static final int MAX_HEIGHT = 4096;

    private final RegionPalette palette;
    /**
     * One slot per chunk of the 16x16 grid, addressed through index(); a null slot means no chunk
     * is stored there.
     */
    private final ColumnChunk[] chunks = new ColumnChunk[256];
    /**
     * Lazily filled cache indexed by palette id, so each id's name is parsed at most once.
     */
    private BlockState[] blockStates = new BlockState[0];

    public ColumnRegion() {
        this(new RegionPalette());
    }

    private ColumnRegion(RegionPalette palette) {
        this.palette = palette;
    }

    /**
     * The cache-directory file name for region {@code (rx, rz)}: "20,-7.v3d".
     */
    public static String fileName(int regionX, int regionZ) {
        return regionX + "," + regionZ + ".v3d";
    }

    /**
     * The palette shared by every chunk column of this region.
     */
    public RegionPalette palette() {
        return palette;
    }

    /**
     * Stores chunk {@code (chunkX, chunkZ)}; returns whether the column
     * content changed.
     */
    public synchronized boolean putChunk(int chunkX, int chunkZ, ColumnChunk chunk) {
        // The slot is replaced even when the content is equal; the payload bytes are compared only
        // to report a change, and an empty slot always counts as changed.
        ColumnChunk old = chunks[index(chunkX, chunkZ)];
        chunks[index(chunkX, chunkZ)] = chunk;
        return old == null || !Arrays.equals(old.payload(), chunk.payload());
    }

    /**
     * The chunk column at {@code (chunkX, chunkZ)}, or null if absent.
     */
    public synchronized ColumnChunk getChunk(int chunkX, int chunkZ) {
        return chunks[index(chunkX, chunkZ)];
    }

    /**
     * The block state named by palette id {@code id} — parsed once from its
     * stored id line, then cached.
     */
    public synchronized BlockState blockState(int id) {
        // Id 0 and ids outside the palette never reach the parser; they return the state from
        // Blocks.f_50016_.
        if (id <= 0 || id >= palette.size()) {
            return Blocks.f_50016_.m_49966_();
        }
        // The cache is widened to the palette's current size only when an id falls past its end.
        if (id >= blockStates.length) {
            blockStates = Arrays.copyOf(blockStates, palette.size());
        }
        BlockState state = blockStates[id];
        if (state == null) {
            BiMap<BlockState, Integer> parsed = HashBiMap.create(1);
            // The parser takes a line of the form "id name", for example id 3 gives "3
            // minecraft:oak_log[axis=y]", and fills the map; the inverse lookup by that id
            // recovers the state.
            BlockStateParser.parseLine(id + " " + palette.name(id), parsed);
            state = parsed.inverse().get(id);
            if (state == null) {
                state = Blocks.f_50016_.m_49966_();
            }
            blockStates[id] = state;
        }
        return state;
    }

    /**
     * Writes the v3d file atomically.
     */
    public synchronized void save(Path path) throws IOException {
        ThreadManager.writeAtomically(path, toBytes());
    }

    /**
     * Loads a v3d file.
     */
    public static ColumnRegion load(Path path) throws IOException {
        return fromBytes(Files.readAllBytes(path));
    }

    /**
     * The body order here (names, cell heights, codec payload) must match what fromBytes reads for
     * VERSION.
     */
    synchronized byte[] toBytes() {
        ByteArrayOutputStream body = new ByteArrayOutputStream(1 << 16);
        List<String> names = palette.names();
        VarInt.write(body, names.size());
        for (String name : names) {
            byte[] utf8 = name.getBytes(StandardCharsets.UTF_8);
            VarInt.write(body, utf8.length);
            body.writeBytes(utf8);
        }
        for (ColumnChunk chunk : chunks) {
            if (chunk == null) {
                // A height of 0 marks an empty cell, and no minimum Y follows it, which is why the
                // loader reads minY only for positive heights.
                VarInt.write(body, 0);
            } else {
                // The height is inclusive: minY -64 and maxY 319 give 319 - (-64) + 1 = 384.
                VarInt.write(body, chunk.maxY() - chunk.minY() + 1);
                VarInt.writeSigned(body, chunk.minY());
            }
        }
        body.writeBytes(ColumnCodec.encode(chunks, names.size()));
        // The output is presized to a quarter of the body plus room for the header, as a first
        // guess; the stream grows if the estimate is short.
        ByteArrayOutputStream out = new ByteArrayOutputStream(body.size() / 4 + 64);
        out.writeBytes(MAGIC);
        out.write(VERSION);
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        try {
            deflater.setInput(body.toByteArray());
            deflater.finish();
            byte[] buffer = new byte[8192];
            // Calling deflate repeatedly drains the compressed output in 8 KiB pieces until
            // finish() has been fully honoured.
            while (!deflater.finished()) {
                out.write(buffer, 0, deflater.deflate(buffer));
            }
        } finally {
            // end() frees the deflater's native memory whether or not compression succeeded.
            deflater.end();
        }
        return out.toByteArray();
    }

    static ColumnRegion fromBytes(byte[] data) throws IOException {
        if (data.length < MAGIC.length + 1 || !Arrays.equals(data, 0, MAGIC.length, MAGIC, 0, MAGIC.length)) {
            throw new IOException("Not a VM3D column region");
        }
        // The version is read as an unsigned byte, so 0xFF reads as 255 rather than -1.
        int version = data[MAGIC.length] & 0xFF;
        if (version != VERSION_CHUNKS && version != VERSION) {
            throw new IOException("Unsupported VM3D version " + version);
        }
        byte[] body = inflate(data, MAGIC.length + 1);
        // Parsing errors such as a bad varint or an out-of-range slice raise runtime exceptions;
        // the catch turns them into one IOException.
        try {
            VarInt.Reader reader = new VarInt.Reader(body, 0);
            int paletteSize = reader.read();
            List<String> names = new ArrayList<>(paletteSize);
            for (int i = 0; i < paletteSize; i++) {
                int length = reader.read();
                // Each name is decoded in place at the reader's position, and skip then moves past
                // exactly its byte length.
                names.add(new String(body, reader.pos(), length, StandardCharsets.UTF_8));
                reader.skip(length);
            }
            ColumnRegion region = new ColumnRegion(new RegionPalette(names));
            if (version == VERSION) {
                int[] minYs = new int[256];
                int[] heights = new int[256];
                for (int i = 0; i < 256; i++) {
                    heights[i] = reader.read();
                    if (heights[i] > MAX_HEIGHT) {
                        throw new IOException("Corrupt VM3D chunk height " + heights[i]);
                    }
                    if (heights[i] > 0) {
                        minYs[i] = reader.readSigned();
                    }
                }
                // The decoded chunk array is copied into the region's own slots.
                System.arraycopy(ColumnCodec.decode(body, reader.pos(), paletteSize, minYs, heights), 0, region.chunks, 0, 256);
                return region;
            }
            // v1 stores an offset and a length for each cell, with offsets counted from the end of
            // this table.
            int[] offsets = new int[256];
            int[] lengths = new int[256];
            for (int i = 0; i < 256; i++) {
                offsets[i] = reader.read();
                lengths[i] = reader.read();
            }
            int payloadStart = reader.pos();
            for (int i = 0; i < 256; i++) {
                if (lengths[i] > 0) {
                    int start = payloadStart + offsets[i];
                    // Each v1 chunk gets its own copy of its byte range; a zero length leaves the
                    // slot null.
                    region.chunks[i] = new ColumnChunk(Arrays.copyOfRange(body, start, start + lengths[i]));
                }
            }
            return region;
        } catch (RuntimeException e) {
            throw new IOException("Corrupt VM3D column region", e);
        }
    }

    private static byte[] inflate(byte[] data, int start) throws IOException {
        Inflater inflater = new Inflater();
        try (ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 4)) {
            inflater.setInput(data, start, data.length - start);
            byte[] buffer = new byte[8192];
            while (!inflater.finished()) {
                int count = inflater.inflate(buffer);
                // No output while input or a dictionary is still needed means the stream ended
                // early, so the loop throws instead of spinning forever.
                if (count == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    throw new IOException("Truncated VM3D column region");
                }
                out.write(buffer, 0, count);
            }
            return out.toByteArray();
        } catch (DataFormatException e) {
            throw new IOException("Corrupt VM3D column region", e);
        } finally {
            inflater.end();
        }
    }

    private static int index(int chunkX, int chunkZ) {
        // Masking to the low four bits maps any chunk coordinate to its position in the region,
        // negatives included: chunk (-1, 17) gives 1*16 + 15 = 31.
        return (chunkZ & 0xF) * 16 + (chunkX & 0xF);
    }
}
