/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

/** The client's resources. */
public class ResourceManager {
    /** The stand-in finds none here. */
    public Optional<Resource> getResource(Identifier id) {
        return Optional.empty();
    }
}
