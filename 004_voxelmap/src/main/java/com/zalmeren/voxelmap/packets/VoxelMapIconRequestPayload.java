/*
 * Payload with the id voxelmap:icons that carries an opaque byte array; the codec writes the bytes
 * with no length prefix.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

public record VoxelMapIconRequestPayload(byte[] data) implements CustomPacketPayload  {

    public static final Type<VoxelMapIconRequestPayload> PACKET_ID = new Type<>(Identifier.fromNamespaceAndPath("voxelmap", "icons"));
    public static final StreamCodec<FriendlyByteBuf, VoxelMapIconRequestPayload> PACKET_CODEC = StreamCodec.of((buf, payload) -> buf.writeBytes(payload.data), buf -> {
        // With no length prefix, decoding takes every readable byte, so the payload must end the
        // buffer; an empty buffer gives an empty array.
        byte[] data = new byte[buf.readableBytes()];

        buf.readBytes(data);

        return new VoxelMapIconRequestPayload(data);
    });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }

}
