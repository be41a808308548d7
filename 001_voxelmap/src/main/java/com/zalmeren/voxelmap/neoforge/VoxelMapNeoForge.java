package com.zalmeren.voxelmap.neoforge;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.VoxelMap;
import com.zalmeren.voxelmap.multiloader.MultiLoaderManager;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

/**
 * The mod's NeoForge entry: joins the payloads, the key bindings, the packet bridge and the mod instance to the host,
 * starts afresh on each server the client joins, and saves the map when the game shuts down.
 */
@Mod("voxelmap")
public class VoxelMapNeoForge {
    public VoxelMapNeoForge(IEventBus modEventBus) {
        modEventBus.addListener(RegisterPayloadHandlersEvent.class, NeoForgePacketHandler::initCommon);
        modEventBus.addListener(RegisterClientPayloadHandlersEvent.class, NeoForgePacketHandler::initClient);
        modEventBus.addListener(RegisterKeyMappingsEvent.class,
                event -> event.register(VoxelConstants.getVoxelMapInstance().getMapOptions().keyBindFullscreen));
        MultiLoaderManager.setPacketBridge(new NeoForgePacketBridge());
        new VoxelMap();
        NeoForge.EVENT_BUS.addListener(GameShuttingDownEvent.class,
                event -> VoxelConstants.getVoxelMapInstance().getPersistentMap().saveAll());
        NeoForge.EVENT_BUS.addListener(ClientPlayerNetworkEvent.LoggingIn.class, event -> VoxelConstants.joinServer());
    }
}
