/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/** The payload types registered by mods, with their codecs, directions and handlers. */
public final class NetworkRegistry {
    public enum Flow { TO_CLIENT, TO_SERVER, BIDIRECTIONAL }

    /**
     * Entries keep no protocol phase, so play and common registrations look alike here, unlike
     * NeoForge, which registers common payloads for both the configuration and play phases.
     */
    public static final class Entry {
        public final CustomPacketPayload.Type<?> type;
        public final StreamCodec<? super FriendlyByteBuf, ?> codec;
        public final Flow flow;
        public final String version;
        public final boolean optional;
        public IPayloadHandler<?> serverHandler;
        public IPayloadHandler<?> clientHandler;

        Entry(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec, Flow flow, String version, boolean optional) {
            this.type = type;
            this.codec = codec;
            this.flow = flow;
            this.version = version;
            this.optional = optional;
        }
    }

    private static final Map<Identifier, Entry> ENTRIES = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    static synchronized Entry register(CustomPacketPayload.Type<?> type, StreamCodec<? super FriendlyByteBuf, ?> codec, Flow flow, String version, boolean optional) {
        if (ENTRIES.containsKey(type.id())) {
            throw new IllegalStateException("payload type registered twice: " + type.id());
        }
        Entry entry = new Entry(type, codec, flow, version, optional);
        ENTRIES.put(type.id(), entry);
        return entry;
    }

    public static synchronized Entry get(Identifier id) {
        return ENTRIES.get(id);
    }

    public static synchronized Map<Identifier, Entry> entries() {
        return new LinkedHashMap<>(ENTRIES);
    }

    public static synchronized void clear() {
        ENTRIES.clear();
    }
}
