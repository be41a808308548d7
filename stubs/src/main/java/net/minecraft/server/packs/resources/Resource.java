/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** One resource found in the loaded packs. */
public class Resource {
    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream open() throws IOException {
        return this.url.openStream();
    }
}
