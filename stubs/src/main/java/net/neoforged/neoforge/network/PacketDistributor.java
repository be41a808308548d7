/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Sends payloads over the client's connection. */
public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Minecraft.getInstance().getConnection().send(payload);
        for (CustomPacketPayload other : payloads) {
            Minecraft.getInstance().getConnection().send(other);
        }
    }
}
