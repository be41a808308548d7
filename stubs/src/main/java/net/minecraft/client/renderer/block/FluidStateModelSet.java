/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.Material;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

/** The fluids' models: water tinted by its colour provider, lava untinted. */
public class FluidStateModelSet {
    private final FluidModel water;
    private final FluidModel lava;

    public FluidStateModelSet(BlockColors blockColors) {
        this.water = new FluidModel(new Material(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("block/water_still")),
                blockColors.getTintSource(Blocks.WATER.defaultBlockState(), 0));
        this.lava = new FluidModel(new Material(TextureAtlas.LOCATION_BLOCKS, Identifier.withDefaultNamespace("block/lava_still")), null);
    }

    public FluidModel get(FluidState fluid) {
        return fluid.getType() == Fluids.LAVA || fluid.getType() == Fluids.FLOWING_LAVA ? this.lava : this.water;
    }
}
