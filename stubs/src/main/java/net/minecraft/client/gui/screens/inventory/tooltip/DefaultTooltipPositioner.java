/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens.inventory.tooltip;

/** Right of and above the mouse, kept on the screen. */
public final class DefaultTooltipPositioner implements ClientTooltipPositioner {
    public static final ClientTooltipPositioner INSTANCE = new DefaultTooltipPositioner();

    private DefaultTooltipPositioner() {
    }

    @Override
    public int[] positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int width, int height) {
        int x = Math.min(mouseX + 12, screenWidth - width - 4);
        int y = Math.max(4, Math.min(mouseY - 12, screenHeight - height - 4));
        return new int[] {x, y};
    }
}
