/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.block.dispatch;

/** The model of a block state. */
public interface BlockStateModel {
}
