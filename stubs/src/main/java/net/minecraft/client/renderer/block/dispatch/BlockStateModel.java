/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.util.RandomSource;

/** The model of a block state. */
public interface BlockStateModel {
    /** Adds the parts this model is made of; {@code random} picks among variants. */
    void collectParts(RandomSource random, List<BlockStateModelPart> parts);
}
