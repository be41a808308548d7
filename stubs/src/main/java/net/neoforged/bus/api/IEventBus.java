/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.bus.api;

import java.util.function.Consumer;

/** The mod event bus: listeners get the events of their parameter's type. */
public interface IEventBus {
    <T extends Event> void addListener(Class<T> type, Consumer<T> listener);

    <T extends Event> T post(T event);
}
