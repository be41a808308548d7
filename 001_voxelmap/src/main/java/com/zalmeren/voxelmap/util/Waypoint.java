package com.zalmeren.voxelmap.util;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * A named point the player keeps. Its x and z are overworld blocks; getX and getZ give them in the
 * blocks of the dimension the player is in (DimensionScale).
 */
public class Waypoint {
    private final int x;
    private final int y;
    private final int z;
    /** The world id it belongs to ("" for none), and the ids of the dimensions it is shown in. */
    public String world = "";
    public List<String> dimensions = List.of();
    /** Whether it belongs to the current world, and is shown in the current dimension. */
    public boolean inWorld = true;
    public boolean inDimension = true;
    /** A disabled waypoint is drawn faint. */
    public boolean enabled = true;
    /** Its colour on the map. */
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
        return (int) Math.floor(this.x / scale());
    }

    public int getY() {
        return this.y;
    }

    public int getZ() {
        return (int) Math.floor(this.z / scale());
    }

    private static double scale() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? 1.0 : DimensionScale.of(level.dimensionType());
    }

    /** Whether it is in the world and dimension the player is in. */
    public boolean isActive() {
        return this.inWorld && this.inDimension;
    }
}
