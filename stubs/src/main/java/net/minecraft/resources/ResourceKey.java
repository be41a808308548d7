/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.resources;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A typed id; one shared instance per id, so keys compare with ==. */
public final class ResourceKey<T> {
    private static final Map<Identifier, ResourceKey<?>> KEYS = new ConcurrentHashMap<>();

    private final Identifier identifier;

    private ResourceKey(Identifier identifier) {
        this.identifier = identifier;
    }

    @SuppressWarnings("unchecked")
    public static <T> ResourceKey<T> create(Identifier identifier) {
        return (ResourceKey<T>) KEYS.computeIfAbsent(identifier, ResourceKey::new);
    }

    public Identifier identifier() {
        return this.identifier;
    }

    @Override
    public String toString() {
        return "ResourceKey[" + this.identifier + "]";
    }
}
