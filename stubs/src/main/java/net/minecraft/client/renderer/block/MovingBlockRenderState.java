/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block;

/** A moving block (piston) as a frame draws it. */
public class MovingBlockRenderState {
}
