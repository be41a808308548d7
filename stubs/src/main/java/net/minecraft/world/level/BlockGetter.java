/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** Something blocks can be read from. */
public interface BlockGetter {
}
