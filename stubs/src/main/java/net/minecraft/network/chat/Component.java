/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.IllegalFormatException;
import java.util.List;

import net.minecraft.ChatFormatting;

import net.minecraft.locale.Language;

/** A piece of chat or GUI text: literal, or a translation key with arguments. */
public class Component {
    private final String text;
    private final String key;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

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

    /** Adds text after this one's. */
    public Component append(Component sibling) {
        this.siblings.add(sibling);
        return this;
    }

    /** A colour for the text; the stand-in shows none. */
    public Component withStyle(ChatFormatting format) {
        return this;
    }

    /** The text as shown: a translation is formatted with its arguments, followed by the appended text. */
    public String getString() {
        StringBuilder out = new StringBuilder(this.ownString());
        for (Component sibling : this.siblings) {
            out.append(sibling.getString());
        }
        return out.toString();
    }

    private String ownString() {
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
