/*
 * Wires the shared VoxelMap payload types into NeoForge networking in two phases: initCommon
 * declares each payload's id, codec and direction, and initClient attaches the client handlers
 * that pass incoming payloads to the shared parsing code or the overlay manager. Payloads bound
 * for the server get empty handlers, so a server running this code receives them and discards
 * them.
 */
package com.zalmeren.voxelmap.neoforge;

import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.packets.VoxelMapIconRequestPayload;
import com.zalmeren.voxelmap.packets.VoxelMapOverlayPayload;
import com.zalmeren.voxelmap.packets.VoxelMapSettingsPayload;
import com.zalmeren.voxelmap.packets.VoxelMapWorldIdPayload;

import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * NeoForge payload registration and client handlers for the common {@code packets/}.
 */
public class NeoForgePacketHandler {
    private NeoForgePacketHandler() {}

    /** Registers the payload types; server-bound payloads are accepted and ignored. */
    public static void initCommon(RegisterPayloadHandlersEvent event) {
        // Marked optional so a peer that lacks these channels can still connect.
        PayloadRegistrar registrar = event.registrar("1").optional();

        // Settings and overlay payloads get no handler here because their client handlers are
        // supplied later by initClient.
        registrar.commonToClient(VoxelMapSettingsPayload.PACKET_ID, VoxelMapSettingsPayload.PACKET_CODEC);
        // World id payloads travel both ways, and the server-side handler is empty, so world ids
        // sent by clients are received and dropped.
        registrar.commonBidirectional(VoxelMapWorldIdPayload.PACKET_ID, VoxelMapWorldIdPayload.PACKET_CODEC, (VoxelMapWorldIdPayload payload, IPayloadContext context) -> {
        });
        registrar.playToClient(VoxelMapOverlayPayload.PACKET_ID, VoxelMapOverlayPayload.PACKET_CODEC);
        registrar.playToServer(VoxelMapIconRequestPayload.PACKET_ID, VoxelMapIconRequestPayload.PACKET_CODEC, (VoxelMapIconRequestPayload payload, IPayloadContext context) -> {});
    }

    /** Registers the client-side handlers for payloads sent by the server. */
    public static void initClient(RegisterClientPayloadHandlersEvent event) {
        // Each handler passes the decoded payload straight to shared code and never uses the
        // context.
        event.register(VoxelMapSettingsPayload.PACKET_ID,
                (payload, context) -> VoxelMapSettingsPayload.parse(payload));
        event.register(VoxelMapWorldIdPayload.PACKET_ID,
                (payload, context) -> VoxelMapWorldIdPayload.parse(payload));
        event.register(VoxelMapOverlayPayload.PACKET_ID,
                (payload, context) -> OverlayManager.receive(payload.data()));
    }
}
