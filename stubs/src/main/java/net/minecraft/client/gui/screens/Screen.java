/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens;

/** A screen the client shows. */
public abstract class Screen {
}
