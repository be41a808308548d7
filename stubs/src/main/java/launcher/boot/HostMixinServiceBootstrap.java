/*
 * Part of the launcher's host stand-in: it plays the game's mod loader, applying the mod's
 * mixin configs with the served SpongePowered Mixin library. Mixin runs this bootstrap
 * service (found through META-INF/services) before it picks its service, so that it records
 * HostMixinService as the service that was booted for this launch.
 */
package launcher.boot;

import org.spongepowered.asm.service.IMixinServiceBootstrap;

/** Mixin service bootstrap for the host stand-in. */
public final class HostMixinServiceBootstrap implements IMixinServiceBootstrap {

    public HostMixinServiceBootstrap() {
    }

    @Override
    public String getName() {
        return HostMixinService.NAME;
    }

    @Override
    public String getServiceClassName() {
        return HostMixinService.class.getName();
    }

    @Override
    public void bootstrap() {
        // Nothing to set up: MixinBoot binds the loader before Mixin boots.
    }
}
