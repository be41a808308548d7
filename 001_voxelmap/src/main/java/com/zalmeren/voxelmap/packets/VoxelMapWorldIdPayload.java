package com.zalmeren.voxelmap.packets;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** The server's name for the current world, one UTF string. */
public record VoxelMapWorldIdPayload(String worldId) implements CustomPacketPayload {
    /**
     * The longest id read, in characters: it names a folder, and 85 characters of up to 3 bytes
     * each in UTF-8 fit the 255 bytes a file name may have. A longer one fails to decode.
     */
    private static final int MAX_LENGTH = 85;
    public static final Type<VoxelMapWorldIdPayload> PACKET_ID = new Type<>(Identifier.fromNamespaceAndPath("voxelmap", "world_id"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapWorldIdPayload> PACKET_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeUtf(value.worldId),
            buf -> new VoxelMapWorldIdPayload(buf.readUtf(MAX_LENGTH)));

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }

    /** Makes the server's world id the current world name, on the client thread. */
    public static void parse(VoxelMapWorldIdPayload payload) {
        Minecraft.getInstance().execute(() ->
                VoxelConstants.getVoxelMapInstance().getWaypointManager().setCurrentWorldName(payload.worldId));
    }
}
