/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

/** The chat: each line added is kept and printed. */
public class ChatComponent {
    private final List<String> lines = new ArrayList<>();

    public void addMessage(Component message) {
        this.lines.add(message.getString());
        System.out.println("chat " + message.getString());
    }

    public List<String> lines() {
        return this.lines;
    }
}
