/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.bus.api;

/** Base of the events posted on a bus. */
public abstract class Event {
}
