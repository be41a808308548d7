/*
 * Wraps the raw bytes of a voxelmap:overlay custom payload, which a codec writes and reads
 * verbatim with no framing or length field, and exposes its channel through type().
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record VoxelMapOverlayPayload(byte[] data) implements CustomPacketPayload {
    public static final Type<VoxelMapOverlayPayload> PACKET_ID = new Type<>(Identifier.fromNamespaceAndPath("voxelmap", "overlay"));

    public static final StreamCodec<FriendlyByteBuf, VoxelMapOverlayPayload> PACKET_CODEC =
            StreamCodec.of(
                    (buf, value) -> buf.writeBytes(value.data),
                    buf -> {
                        // The array is sized to all the bytes left in the buffer, which works only
                        // because nothing else follows the data.
                        byte[] data = new byte[buf.readableBytes()];
                        buf.readBytes(data);
                        return new VoxelMapOverlayPayload(data);
                    }
            );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return PACKET_ID;
    }
}
