/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.navigation;

/** A rectangle on the GUI: its left, top, width and height. */
public record ScreenRectangle(int left, int top, int width, int height) {
}
