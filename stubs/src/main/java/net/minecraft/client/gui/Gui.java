/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.ChatComponent;

/** The in-game GUI: its chat. */
public class Gui {
    private final ChatComponent chat = new ChatComponent();

    public ChatComponent getChat() {
        return this.chat;
    }
}
