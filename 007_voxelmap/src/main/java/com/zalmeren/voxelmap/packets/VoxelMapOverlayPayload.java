/*
 * Carries an opaque byte array on the voxelmap:overlay channel, and PACKET_ID ties the payload to
 * that channel. The codec writes the array into the buffer and reads every remaining readable byte
 * back into a fresh array.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record VoxelMapOverlayPayload(byte[] data) implements class_8710 {
	public static final class_8710.class_9154<VoxelMapOverlayPayload> PACKET_ID =
			new class_8710.class_9154(class_2960.method_60655("voxelmap", "overlay"));

	public static final class_9139<class_2540, VoxelMapOverlayPayload> PACKET_CODEC = class_9139.method_56437(
			(bufPayload, value) -> bufPayload.method_52983(value.data),
			(bufPayload) -> {
				// The array size comes from the bytes left in the buffer rather than from a length
				// prefix, so an empty buffer gives an empty array.
				byte[] data = new byte[bufPayload.readableBytes()];
				bufPayload.method_52979(data);
				return new VoxelMapOverlayPayload(data);
			}
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return PACKET_ID;
	}
}
