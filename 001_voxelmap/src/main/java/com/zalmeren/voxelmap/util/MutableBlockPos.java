package com.zalmeren.voxelmap.util;

/** A block position the map reuses while it walks columns, so no position is allocated per block. */
public class MutableBlockPos {
    private int x;
    private int y;
    private int z;

    public MutableBlockPos(int x, int y, int z) {
        this.setXYZ(x, y, z);
    }

    public void setXYZ(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return this.z;
    }
}
