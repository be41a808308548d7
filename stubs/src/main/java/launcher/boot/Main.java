/*
 * Part of the host stand-in: the launcher's start. Like the game's mod loader it reads the mods'
 * metadata, applies their mixin configs with the served Mixin library to every class loaded
 * through a HostClassLoader, and then runs launcher.Game inside that loader.
 */
package launcher.boot;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public final class Main {
    private Main() {
    }

    /** A loader over the class path with the mixin configs of every mod's metadata applied. */
    public static HostClassLoader boot() throws Exception {
        List<URL> urls = new ArrayList<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            if (!entry.isEmpty()) {
                try {
                    urls.add(new File(entry).toURI().toURL());
                } catch (MalformedURLException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        HostClassLoader loader = new HostClassLoader(urls.toArray(URL[]::new), Main.class.getClassLoader());
        List<String> configs = new ArrayList<>();
        // Read through the parent's copy of Game, so no game class is loaded into the host loader
        // before Mixin starts.
        for (String[] mod : launcher.Game.modMetadata(loader)) {
            if (mod[1] != null) {
                configs.add(mod[1]);
            }
        }
        MixinBoot.start(loader, configs);
        return loader;
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("log4j2.simplelogLevel", System.getProperty("log4j2.simplelogLevel", "INFO"));
        HostClassLoader loader = boot();
        Thread.currentThread().setContextClassLoader(loader);
        Class.forName("launcher.Game", true, loader).getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
