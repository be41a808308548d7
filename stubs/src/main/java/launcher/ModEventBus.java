/* Part of the host stand-in (NeoForge): the mod event bus the launcher hands to the mod's entry. */
package launcher;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

/** Calls each listener whose event type the posted event is an instance of, in the order added. */
public class ModEventBus implements IEventBus {
    private record Listener(Class<?> type, Consumer<Object> consumer) {
    }

    private final List<Listener> listeners = new ArrayList<>();

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(Class<T> type, Consumer<T> listener) {
        this.listeners.add(new Listener(type, event -> listener.accept(type.cast(event))));
    }

    @Override
    public <T extends Event> T post(T event) {
        for (Listener listener : List.copyOf(this.listeners)) {
            if (listener.type.isInstance(event)) {
                listener.consumer.accept(event);
            }
        }
        return event;
    }

    /** Drops every listener, so a bus that outlives a game starts empty for the next. */
    public void clear() {
        this.listeners.clear();
    }
}
