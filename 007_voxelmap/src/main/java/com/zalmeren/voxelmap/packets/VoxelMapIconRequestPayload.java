/*
 * Carries an opaque byte array on the voxelmap:icons channel, and PACKET_ID ties the payload to
 * that channel. The codec writes the array into the buffer and reads every remaining readable byte
 * back into a fresh array.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_8710;
import net.minecraft.class_9139;

public record VoxelMapIconRequestPayload(byte[] data) implements class_8710 {
	public static final class_8710.class_9154<VoxelMapIconRequestPayload> PACKET_ID =
			new class_8710.class_9154(class_2960.method_60655("voxelmap", "icons"));

	public static final class_9139<class_2540, VoxelMapIconRequestPayload> PACKET_CODEC = class_9139.method_56437(
			(bufPayload, value) -> bufPayload.method_52983(value.data),
			(bufPayload) -> {
				// Decoding takes all bytes left in the buffer, so the array has no length field
				// and must be the last thing in the buffer.
				byte[] data = new byte[bufPayload.readableBytes()];
				bufPayload.method_52979(data);
				return new VoxelMapIconRequestPayload(data);
			}
	);

	@Override
	public class_8710.class_9154<? extends class_8710> method_56479() {
		return PACKET_ID;
	}
}
