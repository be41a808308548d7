/*
 * Common contract for packet payloads, each reporting a Type record that wraps its class_2960
 * identifier.
 */
package com.zalmeren.voxelmap.packets;

import net.minecraft.class_2960;

public interface CustomPacketPayload {
   Type<? extends CustomPacketPayload> type();

   public static record Type<T extends CustomPacketPayload>(class_2960 id) {
   }
}
