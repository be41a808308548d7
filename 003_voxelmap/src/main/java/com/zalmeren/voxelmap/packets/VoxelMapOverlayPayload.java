/*
 * Carries one overlay message as opaque bytes on the voxelmap:overlay channel. Encoding writes the
 * array without a length prefix, and decoding takes every remaining readable byte, so each payload
 * holds exactly one message. The NeoForge handler passes that message to OverlayManager.receive.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

/**
 * Carries one server-to-client overlay message.
 */
public record VoxelMapOverlayPayload(byte[] data) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<VoxelMapOverlayPayload> PACKET_ID = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("voxelmap", "overlay"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapOverlayPayload> PACKET_CODEC = StreamCodec.of((buf, payload) -> buf.writeBytes(payload.data), (buf) -> {
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return new VoxelMapOverlayPayload(bytes);
    });

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }
}
