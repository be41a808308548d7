/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This is the class provider Mixin
 * uses when it needs a live class (error handlers, plugins, agents): classes come from the
 * HostClassLoader, agent classes from the loader that holds the launcher's boot code.
 */
package launcher.boot;

import java.net.URL;

import org.spongepowered.asm.service.IClassProvider;

/** Mixin's view of the classes of the host stand-in's {@link HostClassLoader}. */
final class HostClassProvider implements IClassProvider {

    private final HostClassLoader loader;

    HostClassProvider(HostClassLoader loader) {
        this.loader = loader;
    }

    @Override
    @Deprecated
    public URL[] getClassPath() {
        return loader.getURLs();
    }

    @Override
    public Class<?> findClass(String name) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), true, loader);
    }

    @Override
    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, loader);
    }

    @Override
    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name.replace('/', '.'), initialize, HostClassProvider.class.getClassLoader());
    }
}
