package com.zalmeren.voxelmap.persistent.columns;

/** Column-shaped block access used by the encoder. Coordinates are
 *  chunk-local. State ids index a {@link RegionPalette}; air is id 0 and
 *  unloaded space is {@link #MISSING}. */
public interface ColumnSource {
    /**
     * Negative, so it can never collide with a palette index.
     */
    int MISSING = -1;

    int minY();

    int maxY();

    int stateId(int localX, int y, int localZ);

    boolean isOpaqueFull(int stateId);

    /**
     * Packed with sky light in the high nibble and block light in the low nibble, as ColumnRun
     * reads it.
     */
    int light(int localX, int y, int localZ);
}
