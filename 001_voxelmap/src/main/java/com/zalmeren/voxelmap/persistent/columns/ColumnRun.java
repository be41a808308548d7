package com.zalmeren.voxelmap.persistent.columns;

/** One vertical block run within a column: {@code paletteIndex} for
 *  {@code topY-length+1 .. topY}, with a packed sky/block light byte. */
public record ColumnRun(int paletteIndex, int topY, int length, int light) {
    public int bottomY() {
        // For example, topY 70 and length 3 cover 68..70.
        return this.topY - this.length + 1;
    }

    /**
     * High nibble is sky light and low nibble is block light.
     */
    public int skyLight() {
        return this.light >> 4 & 0xF;
    }

    public int blockLight() {
        return this.light & 0xF;
    }
}
