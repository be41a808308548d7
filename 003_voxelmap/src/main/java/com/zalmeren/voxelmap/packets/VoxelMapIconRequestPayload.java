/*
 * Wraps the client's icon request as opaque bytes on the voxelmap:icons channel. The codec writes
 * the array with no length prefix and reads back everything left in the buffer, so the array is
 * the whole payload body. OverlayIcons.requestIcons lays out its contents.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/** Client to server: send me the overlay icons with these hashes. */
public record VoxelMapIconRequestPayload(byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VoxelMapIconRequestPayload> PACKET_ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelmap", "icons"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapIconRequestPayload> PACKET_CODEC = StreamCodec.of((buf, payload) -> buf.writeBytes(payload.data), (buf) -> {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new VoxelMapIconRequestPayload(bytes);
    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }
}
