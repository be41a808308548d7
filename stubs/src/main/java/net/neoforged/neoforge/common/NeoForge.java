/* Stand-in for the host (NeoForge): a plain class with only the members the mod calls. */
package net.neoforged.neoforge.common;

import launcher.ModEventBus;
import net.neoforged.bus.api.IEventBus;

/** NeoForge's game event bus. */
public final class NeoForge {
    public static final IEventBus EVENT_BUS = new ModEventBus();

    private NeoForge() {
    }
}
