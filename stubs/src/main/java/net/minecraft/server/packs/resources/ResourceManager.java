/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

/** The resource packs' files; the stand-in has none. */
public interface ResourceManager extends ResourceProvider {
}
