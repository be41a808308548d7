/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.render.state.pip;

import net.minecraft.client.gui.navigation.ScreenRectangle;

/** Something drawn into its own target and then placed on the GUI between two corners. */
public interface PictureInPictureRenderState {
    int x0();

    int y0();

    int x1();

    int y1();

    float scale();

    ScreenRectangle scissorArea();

    ScreenRectangle bounds();
}
