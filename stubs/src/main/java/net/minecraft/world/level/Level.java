/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** A world: the launcher fills it with chunks. */
public class Level implements BlockGetter {
}
