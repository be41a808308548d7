package com.zalmeren.voxelmap.util;

/** A block position moved in place, so loops over many blocks allocate none. */
public class MutableBlockPos {
    public int x;
    public int y;
    public int z;

    public MutableBlockPos(int x, int y, int z) {
        this.setXYZ(x, y, z);
    }

    public void setXYZ(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
