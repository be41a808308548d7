/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.color.block;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** The blocks' tint providers. */
public class BlockColors {
    private final Map<Block, BlockColor> blockColors = new HashMap<>();

    public void register(BlockColor blockColor, Block... blocks) {
        for (Block block : blocks) {
            this.blockColors.put(block, blockColor);
        }
    }

    /** The tint of a state's tint index where no world says otherwise, or null when its block has no provider. */
    public BlockTintSource getTintSource(BlockState state, int tintIndex) {
        BlockColor color = this.blockColors.get(state.getBlock());
        return color == null ? null : s -> color.getColor(s, null, null, tintIndex);
    }
}
