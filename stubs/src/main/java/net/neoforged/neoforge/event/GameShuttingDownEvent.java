/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.event;

import net.neoforged.bus.api.Event;

/** Posted on the game bus when the game is shutting down. */
public class GameShuttingDownEvent extends Event {
}
