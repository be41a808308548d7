/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.narration;

/** Where an element puts what the narrator says about it. */
public interface NarrationElementOutput {
}
