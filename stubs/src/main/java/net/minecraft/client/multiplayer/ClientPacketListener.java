/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.multiplayer;

import io.netty.buffer.Unpooled;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** The client's connection to the server; packets sent are encoded and kept for the launcher to show. */
public class ClientPacketListener {
    public record SentPacket(Identifier id, byte[] data) {
    }

    private final List<SentPacket> sent = new ArrayList<>();
    /** Plays the server's side of chat commands; the launcher sets it. */
    public Consumer<String> commandHandler = command -> { };

    @SuppressWarnings("unchecked")
    public void send(CustomPacketPayload payload) {
        Identifier id = payload.type().id();
        NetworkRegistry.Entry entry = NetworkRegistry.get(id);
        if (entry == null || entry.flow == NetworkRegistry.Flow.TO_CLIENT) {
            throw new IllegalStateException("no server-bound payload type " + id);
        }
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        ((StreamCodec<FriendlyByteBuf, CustomPacketPayload>) entry.codec).encode(buf, payload);
        byte[] data = new byte[buf.readableBytes()];
        buf.readBytes(data);
        synchronized (this.sent) {
            this.sent.add(new SentPacket(id, data));
        }
    }

    /** The packets sent since the last call. */
    public List<SentPacket> drainSent() {
        synchronized (this.sent) {
            List<SentPacket> out = new ArrayList<>(this.sent);
            this.sent.clear();
            return out;
        }
    }

    /** Sends a chat command (without its slash) for the server to run. */
    public void sendCommand(String command) {
        this.commandHandler.accept(command);
    }
}
