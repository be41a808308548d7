/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. This is the Mixin service the
 * library finds through META-INF/services and uses to reach the HostClassLoader: through it
 * Mixin reads the mod's mixin configs and the bytes of the classes it transforms, logs plainly
 * to stderr, and hands over its transformer factory and the hook that moves its environment
 * through the PREINIT, INIT and DEFAULT phases.
 */
package launcher.boot;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;

import org.spongepowered.asm.launch.platform.container.ContainerHandleVirtual;
import org.spongepowered.asm.launch.platform.container.IContainerHandle;
import org.spongepowered.asm.logging.ILogger;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.CompatibilityLevel;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.IMixinTransformerFactory;
import org.spongepowered.asm.service.IClassBytecodeProvider;
import org.spongepowered.asm.service.IClassProvider;
import org.spongepowered.asm.service.IClassTracker;
import org.spongepowered.asm.service.IMixinAuditTrail;
import org.spongepowered.asm.service.IMixinInternal;
import org.spongepowered.asm.service.ITransformerProvider;
import org.spongepowered.asm.service.MixinServiceAbstract;
import org.spongepowered.asm.util.IConsumer;

/** The Mixin service of the host stand-in, bound to one {@link HostClassLoader} per JVM. */
public final class HostMixinService extends MixinServiceAbstract implements IClassTracker {

    static final String NAME = "HostStandIn";

    /** Set by MixinBoot before Mixin boots; Mixin builds this service with no arguments. */
    private static volatile HostClassLoader boundLoader;

    private volatile IConsumer<Phase> phaseConsumer;
    private volatile IMixinTransformerFactory transformerFactory;
    private HostClassProvider classProvider;
    private HostBytecodeProvider bytecodeProvider;

    public HostMixinService() {
    }

    static void bind(HostClassLoader loader) {
        boundLoader = loader;
    }

    private static HostClassLoader loader() {
        HostClassLoader loader = boundLoader;
        if (loader == null) {
            throw new IllegalStateException("No HostClassLoader bound: start Mixin with MixinBoot.start");
        }
        return loader;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /** Only valid once MixinBoot has bound a loader, so it never takes over a foreign launch. */
    @Override
    public boolean isValid() {
        return boundLoader != null;
    }

    @Override
    public synchronized IClassProvider getClassProvider() {
        if (classProvider == null) {
            classProvider = new HostClassProvider(loader());
        }
        return classProvider;
    }

    @Override
    public synchronized IClassBytecodeProvider getBytecodeProvider() {
        if (bytecodeProvider == null) {
            bytecodeProvider = new HostBytecodeProvider(loader());
        }
        return bytecodeProvider;
    }

    @Override
    public ITransformerProvider getTransformerProvider() {
        return null; // no other transformers in this launch
    }

    @Override
    public IClassTracker getClassTracker() {
        return this;
    }

    @Override
    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    @Override
    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    @Override
    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(NAME);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        return loader().getResourceAsStream(name);
    }

    @Override
    public CompatibilityLevel getMinCompatibilityLevel() {
        return CompatibilityLevel.JAVA_8;
    }

    @Override
    protected ILogger createLogger(String name) {
        return new HostMixinLogger(name);
    }

    // --- hooks Mixin hands to the service ---------------------------------------------------

    @Override
    public void offer(IMixinInternal internal) {
        super.offer(internal);
        if (internal instanceof IMixinTransformerFactory factory) {
            transformerFactory = factory;
        }
    }

    // Deprecated in the library, but wire() is still how it hands a launch its phase consumer.
    @Override
    @SuppressWarnings("deprecation")
    public void wire(Phase phase, IConsumer<Phase> phaseConsumer) {
        super.wire(phase, phaseConsumer);
        this.phaseConsumer = phaseConsumer;
    }

    @Override
    @SuppressWarnings("deprecation")
    public void unwire() {
        super.unwire();
        this.phaseConsumer = null;
    }

    /** Moves Mixin's environment to {@code phase}; only possible while Mixin keeps us wired. */
    void gotoPhase(Phase phase) {
        IConsumer<Phase> consumer = phaseConsumer;
        if (consumer == null) {
            throw new IllegalStateException("Mixin did not wire a phase consumer (current phase "
                    + MixinEnvironment.getCurrentEnvironment().getPhase() + ")");
        }
        consumer.accept(phase);
    }

    /** Builds the one Mixin transformer of this JVM from the factory Mixin offered at boot. */
    IMixinTransformer createTransformer() {
        IMixinTransformerFactory factory = transformerFactory;
        if (factory == null) {
            throw new IllegalStateException("Mixin offered no transformer factory: was MixinBootstrap.init() run?");
        }
        return factory.createTransformer();
    }

    // --- IClassTracker ------------------------------------------------------------------------

    @Override
    public void registerInvalidClass(String className) {
        loader().registerInvalidClass(className.replace('/', '.'));
    }

    @Override
    public boolean isClassLoaded(String className) {
        return loader().isClassLoaded(className.replace('/', '.'));
    }

    @Override
    public String getClassRestrictions(String className) {
        return "";
    }
}
