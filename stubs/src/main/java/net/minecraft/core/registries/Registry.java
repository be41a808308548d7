/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.core.registries;

import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Values by id, ids by value. */
public class Registry<T> {
    private final Map<Identifier, T> byId = new LinkedHashMap<>();
    private final Map<T, Identifier> byValue = new IdentityHashMap<>();

    public synchronized <V extends T> V register(Identifier id, V value) {
        // A repeated id silently replaces the value here, whereas the game's registry throws on a
        // duplicate key.
        this.byId.put(id, value);
        this.byValue.put(value, id);
        return value;
    }

    public synchronized Identifier getKey(T value) {
        return this.byValue.get(value);
    }

    public synchronized Optional<T> getOptional(Identifier id) {
        return Optional.ofNullable(this.byId.get(id));
    }

    public synchronized T getValue(Identifier id) {
        return this.byId.get(id);
    }

    public synchronized boolean containsKey(Identifier id) {
        return this.byId.containsKey(id);
    }

    public synchronized Collection<T> values() {
        return this.byId.values();
    }
}
