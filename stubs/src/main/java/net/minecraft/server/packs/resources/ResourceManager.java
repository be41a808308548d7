/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;

/** The resource packs' files. */
public interface ResourceManager extends ResourceProvider {
    /** The mods' own files: namespace:path is assets/namespace/path on the class path. */
    static ResourceManager classPath() {
        return location -> {
            URL url = ResourceManager.class.getClassLoader().getResource("assets/" + location.getNamespace() + "/" + location.getPath());
            return url == null ? Optional.empty() : Optional.of(new Resource(url));
        };
    }
}
