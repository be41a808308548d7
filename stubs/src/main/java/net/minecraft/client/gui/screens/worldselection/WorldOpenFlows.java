/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** Opens a singleplayer world by its folder name. Here opening closes the screen and notes the world. */
public class WorldOpenFlows {
    private final Minecraft minecraft;
    private String loadedLevel;

    public WorldOpenFlows(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void loadLevel(Screen lastScreen, String levelId) {
        this.minecraft.gui.setScreen(null);
        this.loadedLevel = levelId;
    }

    /** The world the last loadLevel opened, or null. */
    public String loadedLevel() {
        return this.loadedLevel;
    }
}
