/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.color.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.state.BlockState;

/** The tint one tint index of a block has where no world says otherwise, and what it is at a place. */
@FunctionalInterface
public interface BlockTintSource {
    int color(BlockState state);

    default int colorInWorld(BlockState state, BlockAndTintGetter level, BlockPos pos) {
        return this.color(state);
    }
}
