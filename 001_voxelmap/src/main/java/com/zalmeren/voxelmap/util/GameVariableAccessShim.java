package com.zalmeren.voxelmap.util;

import net.minecraft.client.Minecraft;

/** The local player's position, read from the client. */
public final class GameVariableAccessShim {
    private GameVariableAccessShim() {
    }

    /** The block x the player stands in. */
    public static int xCoord() {
        return (int) Math.floor(xCoordDouble());
    }

    /** The block y the player stands in. */
    public static int yCoord() {
        return (int) Math.floor(yCoordDouble());
    }

    /** The block z the player stands in. */
    public static int zCoord() {
        return (int) Math.floor(zCoordDouble());
    }

    public static double xCoordDouble() {
        return Minecraft.getInstance().player.getX();
    }

    public static double yCoordDouble() {
        return Minecraft.getInstance().player.getY();
    }

    public static double zCoordDouble() {
        return Minecraft.getInstance().player.getZ();
    }
}
