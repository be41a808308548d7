/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus as the client's player joins a server. */
public abstract class ClientPlayerNetworkEvent extends Event {
    /** Posted once the client has logged in to a server (a new connection): its level and player are set. */
    public static class LoggingIn extends ClientPlayerNetworkEvent {
    }
}
