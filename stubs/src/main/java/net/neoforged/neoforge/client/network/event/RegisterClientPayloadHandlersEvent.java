/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Posted on the mod bus so mods attach client handlers to their declared payload types. */
public class RegisterClientPayloadHandlersEvent extends Event {
    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.Entry entry = NetworkRegistry.get(type.id());
        if (entry == null) {
            throw new IllegalStateException("client handler for an undeclared payload type " + type.id());
        }
        if (entry.flow == NetworkRegistry.Flow.TO_SERVER) {
            throw new IllegalStateException("client handler for a server-bound payload type " + type.id());
        }
        entry.clientHandler = handler;
    }
}
