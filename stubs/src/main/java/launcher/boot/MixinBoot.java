/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. MixinBoot starts Mixin once per
 * JVM for one HostClassLoader: it binds the loader to the Mixin service, bootstraps Mixin,
 * registers the mod's mixin configs, sets the side to CLIENT, moves the Mixin environment
 * through PREINIT and INIT to DEFAULT, and gives the loader the transformer, so every class
 * the loader defines from then on has the mod's mixins applied.
 */
package launcher.boot;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.MixinEnvironment.Phase;
import org.spongepowered.asm.mixin.MixinEnvironment.Side;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.IMixinService;
import org.spongepowered.asm.service.MixinService;

/** Starts the served Mixin library for a {@link HostClassLoader}. */
public final class MixinBoot {

    private static HostClassLoader started;

    private MixinBoot() {
    }

    /**
     * Starts Mixin for {@code loader} with the given mixin config resource names (e.g.
     * {@code "voxelmap.mixins.json"}, looked up as resources of {@code loader}).
     *
     * <p>Call it before the loader loads any game or mod class. Mixin's state is global to the
     * JVM, so this runs at most once per JVM; a second call throws IllegalStateException.
     *
     * @throws IllegalStateException if Mixin was already started, another Mixin service won,
     *         or a config was not registered
     * @throws Error Mixin's own errors (e.g. MixinInitialisationError for a config that cannot
     *         be read, MixinApplyError for a mixin that cannot be prepared) propagate as they are
     */
    public static synchronized void start(HostClassLoader loader, List<String> mixinConfigs) {
        Objects.requireNonNull(loader, "loader");
        Objects.requireNonNull(mixinConfigs, "mixinConfigs");
        if (started != null) {
            throw new IllegalStateException("Mixin was already started in this JVM"
                    + (started == loader ? "" : " for another HostClassLoader"));
        }
        started = loader;
        HostMixinService.bind(loader);

        // Boot services, pick the service, offer the transformer factory; environment at PREINIT.
        MixinBootstrap.init();
        IMixinService service = MixinService.getService();
        if (!(service instanceof HostMixinService hostService)) {
            throw new IllegalStateException("Mixin picked the service " + service.getName() + " ("
                    + service.getClass().getName() + ") instead of " + HostMixinService.class.getName());
        }

        // The service has no platform agents to tell the side, so set it on every phase's environment.
        for (Phase phase : List.of(Phase.PREINIT, Phase.INIT, Phase.DEFAULT)) {
            MixinEnvironment.getEnvironment(phase).setSide(Side.CLIENT);
        }

        for (String config : mixinConfigs) {
            Mixins.addConfiguration(config);
        }
        checkConfigsRegistered(mixinConfigs);

        // The library only moves through its phases when told to by the launch it runs in.
        hostService.gotoPhase(Phase.INIT);
        hostService.gotoPhase(Phase.DEFAULT);

        IMixinTransformer transformer = hostService.createTransformer();
        prepareNow(transformer);
        loader.setTransformer(transformer);
    }

    /**
     * Makes Mixin select and prepare the configs now rather than at the first class load, so a
     * broken config, a missing mixin class, or a target class this loader already defined
     * before Mixin started (MixinTargetAlreadyLoadedException) fails here, loudly.
     */
    private static void prepareNow(IMixinTransformer transformer) {
        transformer.couldTransformClass(MixinEnvironment.getCurrentEnvironment(), MixinBoot.class.getName());
    }

    /** Safety net: every requested config must now be registered (Mixin throws for most failures itself). */
    private static void checkConfigsRegistered(List<String> mixinConfigs) {
        Set<String> registered = new TreeSet<>();
        for (Config config : Mixins.getConfigs()) {
            registered.add(config.getName());
        }
        List<String> missing = new ArrayList<>();
        for (String name : mixinConfigs) {
            if (!registered.contains(name)) {
                missing.add(name);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Mixin could not register the mixin configs " + missing
                    + " (not found on the HostClassLoader, or not valid); registered: " + registered);
        }
    }
}
