/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface ResourceProvider {
    Optional<Resource> getResource(Identifier location);
}
