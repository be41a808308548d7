/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This class loader defines the
 * host stand-in classes (net.minecraft.* and the rest) and the mod's own classes itself,
 * child-first, from its URLs, passing each class's bytes through Mixin's transformer once
 * MixinBoot has started Mixin; the JDK, the libraries and the launcher's boot code come from
 * the parent loader.
 */
package launcher.boot;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.CodeSource;
import java.security.cert.Certificate;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Child-first, Mixin-transforming class loader for the host stand-in and the mod.
 *
 * <p>Names under {@link #PARENT_FIRST} prefixes are delegated to the parent loader; every
 * other class is defined by this loader from its own URLs (falling back to the parent only
 * when the URLs do not have it), after Mixin has transformed its bytes.
 */
public class HostClassLoader extends URLClassLoader {
    // Deliberately not registered as parallel capable: one lock per loader keeps Mixin's
    // transformer, which re-enters this loader while it works, on one thread at a time.

    /** Package prefixes always loaded through the parent loader. */
    private static final String[] PARENT_FIRST = {
        "java.", "javax.", "jdk.", "sun.", "com.sun.",
        "org.spongepowered.", "org.objectweb.", "launcher.boot.",
        "com.google.", "org.apache.logging.", "org.slf4j.", "io.netty.", "org.joml.",
        "it.unimi.", "org.lwjgl.", "org.jetbrains.", "org.jspecify.",
        "org.junit.", "org.opentest4j.", "org.apiguardian.",
    };

    /** Classes Mixin generates at run time (e.g. @ModifyArgs argument bundles). */
    private static final String SYNTHETIC_PREFIX = "org.spongepowered.asm.synthetic.";

    private final Set<String> invalidClasses = ConcurrentHashMap.newKeySet();
    private volatile IMixinTransformer transformer;

    public HostClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /** Whether {@code className} (binary name, dots) is always loaded by the parent loader. */
    public static boolean isParentFirst(String className) {
        if (className.startsWith(SYNTHETIC_PREFIX)) {
            return false;
        }
        for (String prefix : PARENT_FIRST) {
            if (className.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /** Called by MixinBoot: every class defined from now on passes through this transformer. */
    void setTransformer(IMixinTransformer transformer) {
        this.transformer = transformer;
    }

    /** Mixin's class tracker: a class Mixin found it must refuse to let load. */
    void registerInvalidClass(String className) {
        invalidClasses.add(className);
    }

    /** Mixin's class tracker: whether this loader has already defined {@code className}. */
    boolean isClassLoaded(String className) {
        synchronized (getClassLoadingLock(className)) {
            return findLoadedClass(className) != null;
        }
    }

    /**
     * The original (untransformed) bytes of a class, for Mixin's bytecode provider: from this
     * loader's own URLs for the classes it defines itself, else from the parent's resources
     * (JDK and library classes). Null if there are none.
     */
    byte[] getClassBytes(String className) throws IOException {
        String path = className.replace('.', '/') + ".class";
        URL url = isParentFirst(className) ? null : findResource(path);
        if (url == null) {
            url = getResource(path);
        }
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                if (isParentFirst(name)) {
                    c = super.loadClass(name, false);
                } else {
                    c = defineFromHere(name);
                    if (c == null) {
                        // Not on this loader's URLs: the parent may still have it.
                        c = super.loadClass(name, false);
                    }
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        Class<?> c = defineFromHere(name);
        if (c == null) {
            throw new ClassNotFoundException(name);
        }
        return c;
    }

    /**
     * Defines {@code name} from this loader's URLs (or, for Mixin's synthetic classes, from the
     * transformer), transformed by Mixin once it is started. Null if this loader has no such class.
     */
    private Class<?> defineFromHere(String name) throws ClassNotFoundException {
        String path = name.replace('.', '/') + ".class";
        URL url = findResource(path);
        IMixinTransformer t = transformer;
        byte[] bytes;
        CodeSource source = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
            source = codeSourceOf(url, path);
        } else if (t != null) {
            // Mixin's synthetic classes exist only in the transformer.
            bytes = t.generateClass(MixinEnvironment.getCurrentEnvironment(), name);
            if (bytes == null) {
                return invalidOrNull(name);
            }
        } else {
            return invalidOrNull(name);
        }
        if (t != null) {
            // Mixin's errors propagate as they are: a required mixin that cannot be applied,
            // or a class of a mixin package referenced directly (IllegalClassLoadError).
            bytes = t.transformClassBytes(name, name, bytes);
        }
        if (invalidClasses.contains(name)) {
            throw new ClassNotFoundException(name + " is a mixin class and cannot be loaded directly");
        }
        return defineClass(name, bytes, 0, bytes.length, source);
    }

    /** A class Mixin marked invalid is never looked up in the parent either. */
    private Class<?> invalidOrNull(String name) throws ClassNotFoundException {
        if (invalidClasses.contains(name)) {
            throw new ClassNotFoundException(name + " is a mixin class and cannot be loaded directly");
        }
        return null;
    }

    /** The URL of the jar or directory a class resource lives in. */
    private static CodeSource codeSourceOf(URL url, String path) {
        String s = url.toString();
        String base;
        if (s.startsWith("jar:")) {
            int bang = s.indexOf("!/");
            base = bang >= 0 ? s.substring(4, bang) : s.substring(4);
        } else if (s.endsWith(path)) {
            base = s.substring(0, s.length() - path.length());
        } else {
            return null;
        }
        try {
            return new CodeSource(URI.create(base).toURL(), (Certificate[]) null);
        } catch (MalformedURLException | IllegalArgumentException e) {
            return null;
        }
    }
}
