/*
 * Marker interface for payloads that name their own type, a record wrapping a ResourceLocation id.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {}

}
