/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

/** The en_us translations of every namespace on the class path (assets/NS/lang/en_us.json). */
public final class Language {
    private static Map<String, String> table;

    private Language() {
    }

    public static synchronized String translate(String key) {
        if (table == null) {
            table = load();
        }
        return table.getOrDefault(key, key);
    }

    private static Map<String, String> load() {
        Map<String, String> out = new HashMap<>();
        ClassLoader loader = Language.class.getClassLoader();
        try {
            // Only these two namespaces and only en_us are read here, whereas the game reads every
            // loaded namespace for the chosen language, with en_us underneath.
            for (String namespace : new String[] {"minecraft", "voxelmap"}) {
                Enumeration<URL> files = loader.getResources("assets/" + namespace + "/lang/en_us.json");
                while (files.hasMoreElements()) {
                    try (InputStream in = files.nextElement().openStream()) {
                        JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
                        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                            out.put(entry.getKey(), entry.getValue().getAsString());
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out;
    }
}
