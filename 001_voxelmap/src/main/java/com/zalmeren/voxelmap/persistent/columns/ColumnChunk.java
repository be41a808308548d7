package com.zalmeren.voxelmap.persistent.columns;

import java.util.ArrayList;
import java.util.List;

/**
 * An immutable, random-access view of a column chunk: vertical runs per (x,z) column, each a
 * palette id plus a packed light byte, covering exactly [minY, maxY]. Backed by one byte array.
 * Column lookups read one 2-byte/4-byte offset and then walk the column's varints.
 */
public final class ColumnChunk {
    /**
     * Returned by topNonAir and firstSolidAtOrBelow when no non-air run qualifies. Callers must
     * compare against it, not against a y value.
     */
    public static final int NONE = Integer.MIN_VALUE;
    static final int COLUMNS = 256;

    private final byte[] payload;

    private final int minY;
    private final int height;
    private final int offsetWidth;
    private final int tableStart;
    private final int dataStart;

    public ColumnChunk(byte[] payload) {
        this.payload = payload;
        VarInt.Reader reader = new VarInt.Reader(payload, 0);
        this.minY = reader.readSigned();
        this.height = reader.read();
        this.offsetWidth = reader.readByte();
        if (this.offsetWidth != 2 && this.offsetWidth != 4) {
            throw new IllegalArgumentException("Bad column offset width " + this.offsetWidth);
        }
        this.tableStart = reader.pos();
        // The offset table has 256 fixed-width entries, so with offsetWidth 2 the column data
        // starts 512 bytes after the header.
        this.dataStart = this.tableStart + COLUMNS * this.offsetWidth;
        if (this.dataStart > payload.length) {
            throw new IllegalArgumentException("Truncated column chunk");
        }
    }

    byte[] payload() {
        return this.payload;
    }

    public int minY() {
        return this.minY;
    }

    public int maxY() {
        return this.minY + this.height - 1;
    }

    public int sizeInBytes() {
        return this.payload.length;
    }

    public List<ColumnRun> runs(int localX, int localZ) {
        VarInt.Reader reader = column(localX, localZ);
        int count = reader.read();
        List<ColumnRun> runs = new ArrayList<>(count);
        // Runs are stored top-down. The first run starts at maxY and each later run's top is the
        // previous top minus its length.
        int top = maxY();
        for (int i = 0; i < count; i++) {
            int id = reader.read();
            int length = reader.read();
            int light = reader.readByte();
            runs.add(new ColumnRun(id, top, length, light));
            top -= length;
        }
        return runs;
    }

    /**
     * O(runs) point query; unlike runs() this allocates nothing. Returns 0 (air) outside the chunk's
     * height range or when no run covers y.
     */
    public int stateAt(int localX, int y, int localZ) {
        if (y < this.minY || y > maxY()) {
            return 0;
        }
        VarInt.Reader reader = column(localX, localZ);
        int count = reader.read();
        int top = maxY();
        for (int i = 0; i < count; i++) {
            int id = reader.read();
            int length = reader.read();
            reader.skip(1); // light byte
            // A run covers [top - length + 1, top]. For example, top 10 with length 3 covers
            // 8..10, and y = 8 passes because 8 > 7.
            if (y > top - length) {
                return id;
            }
            top -= length;
        }
        return 0;
    }

    /**
     * The top of the topmost non-air run in a column; NONE when the column is all air.
     */
    public int topNonAir(int localX, int localZ) {
        return firstSolidAtOrBelow(localX, maxY(), localZ);
    }

    /** Top of the topmost block at or below y, skipping air; NONE when nothing solid is there. */
    public int firstSolidAtOrBelow(int localX, int y, int localZ) {
        VarInt.Reader reader = column(localX, localZ);
        int count = reader.read();
        int top = maxY();
        for (int i = 0; i < count; i++) {
            int id = reader.read();
            int length = reader.read();
            reader.skip(1);
            int bottom = top - length + 1;
            // Air runs are skipped. The first non-air run reaching down to y wins, and min(top, y)
            // yields y itself when the run straddles y.
            if (id != 0 && bottom <= y) {
                return Math.min(top, y);
            }
            top = bottom - 1;
        }
        return NONE;
    }

    /** A reader positioned at the column's run count; runs follow as (id varint, length varint, light). */
    private VarInt.Reader column(int localX, int localZ) {
        // Coordinates are masked to 0..15, so out-of-range values wrap instead of failing. Entries
        // are z-major: z * 16 + x.
        int entry = this.tableStart + ((localZ & 15) * 16 + (localX & 15)) * this.offsetWidth;
        int offset = 0;
        for (int i = 0; i < this.offsetWidth; i++) {
            // Offsets are big-endian and relative to dataStart, matching how
            // ColumnEncoder.assemble writes them.
            offset = (offset << 8) | (this.payload[entry + i] & 0xff);
        }
        return new VarInt.Reader(this.payload, this.dataStart + offset);
    }
}
