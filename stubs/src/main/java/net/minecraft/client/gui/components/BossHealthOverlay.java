/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;

/** The boss bars at the top of the HUD; the launcher's world has no bosses, so it draws nothing. */
public class BossHealthOverlay {
    public void render(GuiGraphicsExtractor graphics) {
    }
}
