/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The tint of one tint index of a block: its default, or what it is at a place. */
public interface BlockTintSource {
    int color(BlockState state);

    int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos);
}
