/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Where a tooltip goes relative to the mouse: "x,y" of its top left corner. */
public interface ClientTooltipPositioner {
    int[] positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height);
}
