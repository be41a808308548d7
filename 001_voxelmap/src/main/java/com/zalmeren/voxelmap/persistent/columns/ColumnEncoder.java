/*
 * Loads the chunk's block states plus a one-column ring around it into flat arrays and marks which
 * ones are fully opaque. It then scans each of the 256 columns top-down, swapping enclosed voxels
 * for filler and merging equal ids into runs. Each run is written as id, length and one light
 * byte. assemble prefixes the concatenated columns with minY, height, offset width and a
 * per-column offset table, which is the layout ColumnChunk parses.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.io.ByteArrayOutputStream;

/**
 * Builds a column chunk from a column source. Hidden voxels (all six orthogonal neighbours opaque,
 * opacity per the source's isOpaqueFull test) are replaced by the dimension filler so they merge
 * into the surrounding runs.
 */
public final class ColumnEncoder {
    // Side of the chunk plus a one-column border on each side.
    private static final int SIDE = 18;

    private ColumnEncoder() {
    }

    public static ColumnChunk encode(ColumnSource source, RegionPalette palette, ColumnDimension dimension) {
        final int minY = source.minY();
        final int maxY = source.maxY();
        final int height = maxY - minY + 1;

        // One-voxel border for the hidden test; -1 marks missing states (never opaque).
        int[] ids = new int[SIDE * SIDE * height];
        boolean[] full = new boolean[ids.length];
        // The four corner columns are skipped because isHidden reads only orthogonal neighbours;
        // they stay id 0 and not opaque.
        for (int cz = -1; cz <= 16; cz++) {
            for (int cx = -1; cx <= 16; cx++) {
                if ((cx < 0 || cx >= 16) && (cz < 0 || cz >= 16)) {
                    continue;
                }
                int base = index(cx, cz, height);
                for (int y = 0; y < height; y++) {
                    int id = source.stateId(cx, minY + y, cz);
                    ids[base + y] = id;
                    full[base + y] = id != -1 && source.isOpaqueFull(id);
                }
            }
        }
        // filler(0) and filler(-1) give the ids used at or above y=0 and below it. For dimensions
        // whose filler ignores y, both are the same id.
        int fillerOverworld = palette.idFor(dimension.filler(0));
        int fillerDeep = palette.idFor(dimension.filler(-1));

        ByteArrayOutputStream columns = new ByteArrayOutputStream(4096);
        ByteArrayOutputStream column = new ByteArrayOutputStream(256);
        int[] offsets = new int[ColumnChunk.COLUMNS];
        for (int cz = 0; cz < 16; cz++) {
            for (int cx = 0; cx < 16; cx++) {
                // Offsets are relative to the start of the column data, which is what
                // ColumnChunk.column adds to dataStart.
                offsets[cz * 16 + cx] = columns.size();
                column.reset();
                int base = index(cx, cz, height);
                int runs = 0;
                int runId = -1;
                int runTop = maxY;
                int runLength = 0;
                // The scan runs top-down because ColumnChunk.runs rebuilds run tops by subtracting
                // lengths from maxY.
                for (int y = height - 1; y >= 0; y--) {
                    int id = Math.max(ids[base + y], 0); // missing states become air
                    if (isHidden(full, cx, y, cz, height)) {
                        id = minY + y >= 0 ? fillerOverworld : fillerDeep;
                    }
                    if (id == runId) {
                        runLength++;
                        continue;
                    }
                    // runLength is 0 only before the first voxel. Otherwise a changed id closes
                    // the previous run.
                    if (runLength > 0) {
                        writeRun(column, source, cx, cz, runId, runTop, runLength);
                        runs++;
                    }
                    runId = id;
                    runTop = minY + y;
                    runLength = 1;
                }
                // The last run reaches down to minY and is only flushed here.
                if (runLength > 0) {
                    writeRun(column, source, cx, cz, runId, runTop, runLength);
                    runs++;
                }
                VarInt.write(columns, runs);
                columns.writeBytes(column.toByteArray());
            }
        }
        return assemble(minY, height, columns.toByteArray(), columns.size(), offsets);
    }

    /** Concatenates pre-built columns (from encode or the codec's decoder) into a column chunk. */
    static ColumnChunk assemble(int minY, int height, byte[] columns, int length, int[] offsets) {
        // Offsets only grow, so the last one decides the width. For example, a last offset of
        // 70000 exceeds 0xFFFF and needs 4 bytes.
        int offsetWidth = offsets[ColumnChunk.COLUMNS - 1] <= 0xFFFF ? 2 : 4;
        ByteArrayOutputStream out = new ByteArrayOutputStream(length + 1024);
        VarInt.writeSigned(out, minY);
        VarInt.write(out, height);
        out.write(offsetWidth);
        for (int offset : offsets) {
            // Offsets are written big-endian, and out.write keeps only the low 8 bits. This
            // matches the left-shifting read in ColumnChunk.column.
            for (int shift = (offsetWidth - 1) * 8; shift >= 0; shift -= 8) {
                out.write(offset >>> shift);
            }
        }
        out.write(columns, 0, length);
        return new ColumnChunk(out.toByteArray());
    }

    private static void writeRun(ByteArrayOutputStream out, ColumnSource source, int cx, int cz, int id, int runTop, int length) {
        VarInt.write(out, id);
        VarInt.write(out, length);
        // Air runs sample light at their own top. Other runs sample the block directly above their
        // top.
        out.write(source.light(cx, id == 0 ? runTop : runTop + 1, cz));
    }

    private static boolean isHidden(boolean[] full, int cx, int y, int cz, int height) {
        // The top and bottom layers are never hidden, so they keep their true ids.
        if (y == 0 || y == height - 1) {
            return false; // chunk bottom/top is always exposed
        }
        int base = index(cx, cz, height) + y;
        // y is the innermost index, so base+1 and base-1 are the voxels directly above and below.
        return full[base + 1] && full[base - 1]
                && full[index(cx - 1, cz, height) + y]
                && full[index(cx + 1, cz, height) + y]
                && full[index(cx, cz - 1, height) + y]
                && full[index(cx, cz + 1, height) + y];
    }

    private static int index(int cx, int cz, int height) {
        // The +1 shifts -1..16 into 0..17. For example, (0,0) maps to 19*height.
        return ((cz + 1) * SIDE + (cx + 1)) * height;
    }
}
