/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** Blocks and the biome tints at their positions. */
public interface BlockAndTintGetter extends BlockGetter {
}
