/*
 * Carries an opaque byte array on the voxelmap:icons custom payload channel, and its codec copies
 * the bytes through unchanged with no length prefix.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VoxelMapIconRequestPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<VoxelMapIconRequestPayload> PACKET_ID = new Type<>(Identifier.fromNamespaceAndPath("voxelmap", "icons"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapIconRequestPayload> PACKET_CODEC = StreamCodec.of(
            (buf, value) -> buf.writeBytes(value.data),
            buf -> {
                // Decoding takes every remaining readable byte, so the data must be the whole
                // packet body; an empty body yields a zero-length array.
                byte[] data = new byte[buf.readableBytes()];
                buf.readBytes(data);
                return new VoxelMapIconRequestPayload(data);
            }
    );

    public Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }
}
