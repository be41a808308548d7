/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

/** A part of a block model: its quads culled by a face, or (null) never culled. */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction side);
}
