/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** The game window: 854x480 pixels at GUI scale 2, so the GUI is 427x240. No native window is opened. */
public class Window {
    private final int width = 854;
    private final int height = 480;
    private final int guiScale = 2;

    /** The native window handle; 0, as no window is opened. */
    public long handle() {
        return 0L;
    }

    public long getWindow() {
        return this.handle();
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.height;
    }

    public int getScreenWidth() {
        return this.width;
    }

    public int getScreenHeight() {
        return this.height;
    }

    public int getGuiScale() {
        return this.guiScale;
    }

    public int getGuiScaledWidth() {
        return this.width / this.guiScale;
    }

    public int getGuiScaledHeight() {
        return this.height / this.guiScale;
    }
}
