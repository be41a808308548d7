/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block.model;

/** One quad of a baked model. */
public class BakedQuad {
}
