/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.server.packs.resources;

/** One resource file of a pack. */
public class Resource {
}
