/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This is the bytecode provider
 * Mixin reads classes through (mixin classes, their targets and every class in their
 * hierarchies) without loading them: the bytes come from the HostClassLoader's own URLs for
 * the classes it defines itself and from the parent loader's resources for JDK and libraries.
 */
package launcher.boot;

import java.io.IOException;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.service.IClassBytecodeProvider;

/** Reads untransformed class bytes for Mixin as ASM ClassNodes. */
final class HostBytecodeProvider implements IClassBytecodeProvider {

    private final HostClassLoader loader;

    HostBytecodeProvider(HostClassLoader loader) {
        this.loader = loader;
    }

    @Override
    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    @Override
    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    /** There are no other transformers in this launch, so {@code runTransformers} changes nothing. */
    @Override
    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags)
            throws ClassNotFoundException, IOException {
        String className = name.replace('/', '.');
        byte[] bytes = loader.getClassBytes(className);
        if (bytes == null) {
            throw new ClassNotFoundException(className);
        }
        ClassNode node = new ClassNode();
        new ClassReader(bytes).accept(node, readerFlags);
        return node;
    }
}
