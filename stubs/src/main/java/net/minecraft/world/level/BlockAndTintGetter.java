/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** What block colour providers may read of a world. */
public interface BlockAndTintGetter extends BlockGetter {
}
