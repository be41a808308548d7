package com.zalmeren.voxelmap.multiloader;

/** Holds the loader's PacketBridge, installed by the loader's entry class. */
public final class MultiLoaderManager {
    private static PacketBridge packetBridge;

    private MultiLoaderManager() {
    }

    public static PacketBridge getPacketBridge() {
        return packetBridge;
    }

    public static void setPacketBridge(PacketBridge bridge) {
        packetBridge = bridge;
    }
}
