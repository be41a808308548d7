package com.zalmeren.voxelmap.multiloader;

/**
 * Loader-specific hook for sending VoxelMap packets to the server.
 */
public interface PacketBridge {
    /**
     * Sends a world id packet to the server.
     */
    void sendWorldIDPacket(String worldID);

    /** Sends encoded icon request bytes to the server; does nothing by default. */
    default void sendIconRequest(byte[] payload) {
    }
}
