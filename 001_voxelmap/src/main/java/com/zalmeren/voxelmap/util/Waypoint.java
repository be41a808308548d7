package com.zalmeren.voxelmap.util;

/**
 * A named point the player keeps, drawn on the minimap in its colour with the icon its suffix
 * names. A disabled waypoint is drawn faint.
 */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    /** Whether it belongs to the current world, and is shown in the current dimension. */
    public boolean inWorld = true;
    public boolean inDimension = true;
    public boolean enabled = true;
    public float red = 1.0F;
    public float green = 1.0F;
    public float blue = 1.0F;
    /** Appended to the icon name: "" for the plain waypoint and marker icons. */
    public String imageSuffix = "";

    public Waypoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() {
        return this.x;
    }

    public int getZ() {
        return this.z;
    }

    /** Whether it is in the world and dimension the player is in. */
    public boolean isActive() {
        return this.inWorld && this.inDimension;
    }
}
