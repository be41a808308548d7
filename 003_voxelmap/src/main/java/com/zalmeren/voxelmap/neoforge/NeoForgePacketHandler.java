/*
 * Registers VoxelMap's payload types with NeoForge, pairing each identifier and codec with a
 * handler. Decoded data goes to the payload parsers or to OverlayManager. initCommon must receive
 * the payload-registration event, and the class is static-only.
 */
package com.zalmeren.voxelmap.neoforge;

import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.packets.VoxelMapIconRequestPayload;
import com.zalmeren.voxelmap.packets.VoxelMapOverlayPayload;
import com.zalmeren.voxelmap.packets.VoxelMapSettingsPayload;
import com.zalmeren.voxelmap.packets.VoxelMapWorldIdPayload;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

public class NeoForgePacketHandler {
    private NeoForgePacketHandler() {
    }

    public static void initCommon(RegisterPayloadHandlersEvent event) {
        // Every channel shares version "1" and is marked optional, so a peer without these
        // channels can still connect.
        PayloadRegistrar registrar = event.registrar("1").optional();
        registrar.commonToClient(VoxelMapSettingsPayload.PACKET_ID, VoxelMapSettingsPayload.PACKET_CODEC, (payload, context) -> VoxelMapSettingsPayload.parse(payload));
        registrar.commonBidirectional(VoxelMapWorldIdPayload.PACKET_ID, VoxelMapWorldIdPayload.PACKET_CODEC, (payload, context) -> {
            // World ids are registered in both directions, but only the clientbound copy is
            // parsed.
            if (context.flow().isClientbound()) {
                VoxelMapWorldIdPayload.parse(payload);
            }
        });
        registrar.playToClient(VoxelMapOverlayPayload.PACKET_ID, VoxelMapOverlayPayload.PACKET_CODEC, (payload, context) -> OverlayManager.receive(payload.data()));
        // Registered so the client can send icon requests; this handler takes no action on them.
        registrar.playToServer(VoxelMapIconRequestPayload.PACKET_ID, VoxelMapIconRequestPayload.PACKET_CODEC, (payload, context) -> {
        });
    }
}
