/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;

/** A block that is a fluid (water, lava): drawn as a liquid, not a model. */
public class LiquidBlock extends Block {
    private final Fluid fluid;

    public LiquidBlock(Identifier id, int mapColor, Fluid fluid, Property<?>... properties) {
        super(id, false, false, mapColor, properties);
        this.fluid = fluid;
    }

    public Fluid fluid() {
        return this.fluid;
    }
}
