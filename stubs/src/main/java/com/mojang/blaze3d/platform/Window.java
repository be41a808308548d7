/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.platform;

/** The game window. There is no native window: its handle is 0. */
public class Window {
    public long getWindow() {
        return 0L;
    }
}
