/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.color.block;

import net.minecraft.world.level.block.state.BlockState;

/** The tint one tint index of a block has where no world says otherwise. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);
}
