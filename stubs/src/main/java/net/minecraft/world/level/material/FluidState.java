/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** The fluid in a block. */
public class FluidState {
    private final Fluid type;

    FluidState(Fluid type) {
        this.type = type;
    }

    public Fluid getType() {
        return this.type;
    }

    public boolean isEmpty() {
        return this.type == Fluids.EMPTY;
    }

    /** The block this fluid is on its own: water, lava, or air for no fluid. */
    public BlockState createLegacyBlock() {
        return (this.type == Fluids.WATER || this.type == Fluids.FLOWING_WATER ? Blocks.WATER
                : this.type == Fluids.LAVA || this.type == Fluids.FLOWING_LAVA ? Blocks.LAVA : Blocks.AIR).defaultBlockState();
    }
}
