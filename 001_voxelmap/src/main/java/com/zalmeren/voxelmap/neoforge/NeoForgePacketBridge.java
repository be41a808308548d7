/*
 * Wraps each string or byte array in its payload record and hands it to NeoForge's
 * PacketDistributor for the server; VoxelMapNeoForge installs it as the loader's bridge before it
 * creates the VoxelMap instance.
 */
package com.zalmeren.voxelmap.neoforge;

import com.zalmeren.voxelmap.multiloader.PacketBridge;
import com.zalmeren.voxelmap.packets.VoxelMapIconRequestPayload;
import com.zalmeren.voxelmap.packets.VoxelMapWorldIdPayload;

import net.neoforged.neoforge.network.PacketDistributor;

/** Sends the mod's server-bound payloads through NeoForge. */
public class NeoForgePacketBridge implements PacketBridge {
    @Override
    public void sendWorldIDPacket(String worldID) {
        PacketDistributor.sendToServer(new VoxelMapWorldIdPayload(worldID));
    }

    @Override
    public void sendIconRequest(byte[] payload) {
        PacketDistributor.sendToServer(new VoxelMapIconRequestPayload(payload));
    }
}
