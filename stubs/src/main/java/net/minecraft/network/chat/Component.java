/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.network.chat;

import java.util.IllegalFormatException;

import net.minecraft.locale.Language;

/** A piece of chat or GUI text: literal, or a translation key with arguments. */
public class Component {
    private final String text;
    private final String key;
    private final Object[] args;

    private Component(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public static Component literal(String text) {
        return new Component(text, null, new Object[0]);
    }

    public static Component empty() {
        return literal("");
    }

    public static Component translatable(String key, Object... args) {
        return new Component(null, key, args);
    }

    /** The text as shown: a translation is formatted with its arguments. */
    public String getString() {
        if (this.key == null) {
            return this.text;
        }
        Object[] shown = new Object[this.args.length];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = this.args[i] instanceof Component c ? c.getString() : this.args[i];
        }
        String format = Language.translate(this.key);
        try {
            return String.format(format, shown);
        } catch (IllegalFormatException e) {
            return format;
        }
    }

    @Override
    public String toString() {
        return this.getString();
    }
}
