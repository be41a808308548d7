/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** The GUI font: a fixed 6 pixels a character and 9 a line. */
public class Font {
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.length() * 6;
    }

    public int width(Component text) {
        return this.width(text.getString());
    }

    public enum DisplayMode {
        NORMAL
    }
}
