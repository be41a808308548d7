/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.resources.model;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.BlockStateModelSet;
import net.minecraft.client.renderer.block.FluidStateModelSet;

/** The baked models of blocks and fluids. */
public class ModelManager {
    private final BlockStateModelSet blockStateModelSet;
    private final FluidStateModelSet fluidStateModelSet;

    public ModelManager(BlockColors blockColors) {
        this.blockStateModelSet = new BlockStateModelSet(blockColors);
        this.fluidStateModelSet = new FluidStateModelSet(blockColors);
    }

    public BlockStateModelSet getBlockStateModelSet() {
        return this.blockStateModelSet;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return this.fluidStateModelSet;
    }
}
