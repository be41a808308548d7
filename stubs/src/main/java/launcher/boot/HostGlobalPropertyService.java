/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This is the global property
 * store Mixin keeps its cross-component state in (registered configs, the platform manager,
 * the subsystem version); in this launch it is a plain in-memory map for the JVM.
 */
package launcher.boot;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.service.IGlobalPropertyService;
import org.spongepowered.asm.service.IPropertyKey;

/** In-memory global properties for Mixin. */
public final class HostGlobalPropertyService implements IGlobalPropertyService {

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();
    private static final Map<Key, Object> VALUES = new ConcurrentHashMap<>();

    public HostGlobalPropertyService() {
    }

    private record Key(String name) implements IPropertyKey {
        @Override
        public String toString() {
            return name;
        }
    }

    @Override
    public IPropertyKey resolveKey(String name) {
        return KEYS.computeIfAbsent(name, Key::new);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key) {
        return (T) VALUES.get((Key) key);
    }

    @Override
    public void setProperty(IPropertyKey key, Object value) {
        if (value == null) {
            VALUES.remove((Key) key);
        } else {
            VALUES.put((Key) key, value);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        Object value = VALUES.get((Key) key);
        return value != null ? (T) value : defaultValue;
    }

    @Override
    public String getPropertyString(IPropertyKey key, String defaultValue) {
        Object value = VALUES.get((Key) key);
        return value != null ? value.toString() : defaultValue;
    }
}
