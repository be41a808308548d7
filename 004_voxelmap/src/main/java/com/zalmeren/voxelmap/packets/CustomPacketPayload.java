/*
 * Marker interface for payloads that name their own type, a record wrapping an Identifier id.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.resources.Identifier;

public interface CustomPacketPayload {

    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(Identifier id) {}

}
