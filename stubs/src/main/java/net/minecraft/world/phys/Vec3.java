/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.phys;

/** A point in the world. */
public class Vec3 {
}
