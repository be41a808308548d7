/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

/** Translated text for the client's language. */
public final class I18n {
    private I18n() {
    }

    public static String get(String key, Object... args) {
        return Component.translatable(key, args).getString();
    }
}
