/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block;

import net.minecraft.client.color.block.BlockTintSource;
import net.minecraft.client.resources.model.Material;

/** How a fluid is drawn: its still texture and, for a tinted fluid, its tint (null otherwise). */
public record FluidModel(Material stillMaterial, BlockTintSource tintSource) {
}
