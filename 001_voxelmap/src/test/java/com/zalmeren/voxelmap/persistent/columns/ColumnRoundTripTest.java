/*
 * Checks that ColumnRegion keeps ColumnEncoder chunks intact. A synthetic column source is encoded
 * against the region's own palette, saved to disk and read back byte for byte. A hand-built
 * version-1 file is also parsed, and truncated or altered files must raise IOException. Each test
 * encodes into region.palette() before saving, so the ids that stateAt returns resolve through the
 * loaded region's blockState to the names the source used.
 */
package com.zalmeren.voxelmap.persistent.columns;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ColumnRoundTripTest {
    @TempDir
    Path dir;

    /** A synthetic chunk: stone up to a height that varies per column, a log on top, unloaded neighbours. */
    private static ColumnSource synthetic(RegionPalette palette, int seed) {
        // Both ids come from the palette that is later passed to encode and saved with the region,
        // so an id read back after load maps to the same block name.
        int stone = palette.idFor("minecraft:stone");
        int log = palette.idFor("minecraft:oak_log[axis=x]");
        return new ColumnSource() {
            @Override
            public int minY() {
                return -64;
            }

            @Override
            public int maxY() {
                return 127;
            }

            @Override
            public int stateId(int x, int y, int z) {
                // Coordinates off the chunk, such as x = -1 or 16, give MISSING rather than 0, so
                // neighbouring columns count as absent, not as air.
                if (x < 0 || z < 0 || x > 15 || z > 15) {
                    return MISSING;
                }
                // The modulo of these non-negative sums is 0 to 19, so the top runs from 10 to 29,
                // well inside minY -64 and maxY 127.
                int top = 10 + (x * 7 + z * 3 + seed) % 20;
                return y < top ? stone : y == top ? log : 0;
            }

            @Override
            public boolean isOpaqueFull(int id) {
                // Only stone counts as opaque and full; the log on top does not.
                return id == stone;
            }

            @Override
            public int light(int x, int y, int z) {
                return 0xF0;
            }
        };
    }

    @Test
    void chunksSurviveTheRegionFile() throws IOException {
        ColumnRegion region = new ColumnRegion();
        ColumnChunk a = ColumnEncoder.encode(synthetic(region.palette(), 0), region.palette(), ColumnDimension.OVERWORLD);
        ColumnChunk b = ColumnEncoder.encode(synthetic(region.palette(), 5), region.palette(), ColumnDimension.OVERWORLD);
        // Two chunks go in different cells, one with a negative x, while cell (1,1) stays empty
        // and must read back as null.
        region.putChunk(0, 0, a);
        region.putChunk(-1, 3, b);
        Path file = this.dir.resolve(ColumnRegion.fileName(0, 0));
        region.save(file);

        // The payloads are compared as raw bytes, so any change to the encoding or the file layout
        // that alters them fails here.
        ColumnRegion loaded = ColumnRegion.load(file);
        assertArrayEquals(a.payload(), loaded.getChunk(0, 0).payload());
        assertArrayEquals(b.payload(), loaded.getChunk(-1, 3).payload());
        assertEquals(null, loaded.getChunk(1, 1));
        // The top block of a column reads back as the state the source held.
        int top = 10 + (3 * 7 + 4 * 3) % 20;
        int id = loaded.getChunk(0, 0).stateAt(3, top, 4);
        assertEquals(Blocks.OAK_LOG.defaultBlockState().setValue(Blocks.AXIS, "x"), loaded.blockState(id));
        assertEquals(Blocks.AIR.defaultBlockState(), loaded.blockState(loaded.getChunk(0, 0).stateAt(3, top + 1, 4)));
    }

    @Test
    void version1FilesStillLoad() throws IOException {
        ColumnRegion region = new ColumnRegion();
        ColumnChunk chunk = ColumnEncoder.encode(synthetic(region.palette(), 2), region.palette(), ColumnDimension.OVERWORLD);
        // v1: the palette, then an offset and a length for each of the 256 cells, then the cell payloads.
        java.io.ByteArrayOutputStream body = new java.io.ByteArrayOutputStream();
        // The version-1 layout built here is the palette count, then each name as a length
        // followed by its UTF-8 bytes.
        VarInt.write(body, region.palette().size());
        for (String name : region.palette().names()) {
            VarInt.write(body, name.length());
            body.writeBytes(name.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        }
        // Cell 17 is 16 + 1, which is chunk (1,1) whichever axis is major. It alone gets a length,
        // with offset 0, because the only payload starts right after the table.
        for (int cell = 0; cell < 256; cell++) {
            VarInt.write(body, 0);
            VarInt.write(body, cell == 17 ? chunk.payload().length : 0);
        }
        body.writeBytes(chunk.payload());
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        // The magic bytes and the version byte 1 stay uncompressed and only the body is deflated.
        // Closing the stream at the end of the try finishes the deflate data.
        file.writeBytes(ColumnRegion.MAGIC);
        file.write(1);
        try (java.util.zip.DeflaterOutputStream out = new java.util.zip.DeflaterOutputStream(file)) {
            out.write(body.toByteArray());
        }

        ColumnRegion loaded = ColumnRegion.fromBytes(file.toByteArray());
        assertArrayEquals(chunk.payload(), loaded.getChunk(1, 1).payload());
        assertEquals(null, loaded.getChunk(0, 0));
        // With seed 2 the top at (1,1) is 10 + (7 + 3 + 2) % 20 = 22, where the log with axis x
        // sits.
        assertEquals(Blocks.OAK_LOG.defaultBlockState().setValue(Blocks.AXIS, "x"),
                loaded.blockState(loaded.getChunk(1, 1).stateAt(1, 10 + (7 + 3 + 2) % 20, 1)));
    }

    @Test
    void damagedFilesAreRefused() throws IOException {
        ColumnRegion region = new ColumnRegion();
        region.putChunk(0, 0, ColumnEncoder.encode(synthetic(region.palette(), 1), region.palette(), ColumnDimension.OVERWORLD));
        Path file = this.dir.resolve("r.v3d");
        region.save(file);
        byte[] bytes = Files.readAllBytes(file);

        // Half a file must fail with IOException rather than load partly.
        Files.write(file, java.util.Arrays.copyOf(bytes, bytes.length / 2));
        assertThrows(IOException.class, () -> ColumnRegion.load(file));
        // bytes still holds the whole save, so this writes a full-length file that differs only at
        // byte 4.
        bytes[4] = 9;
        Files.write(file, bytes);
        assertThrows(IOException.class, () -> ColumnRegion.load(file));
    }
}
