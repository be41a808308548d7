/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.biome;

/** A biome; the launcher's world has none of its own, so nothing hands one out. */
public class Biome {
}
