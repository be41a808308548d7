/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** The game window: its size in pixels and the GUI scale. */
public class Window {
    private int screenWidth = 854;
    private int screenHeight = 480;
    private int guiScale = 2;

    public int getScreenWidth() {
        return this.screenWidth;
    }

    public int getScreenHeight() {
        return this.screenHeight;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return this.screenWidth / this.guiScale;
    }

    public int getGuiScaledHeight() {
        return this.screenHeight / this.guiScale;
    }
}
