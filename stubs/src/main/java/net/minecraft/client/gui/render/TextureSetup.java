/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.render;

/** The textures a GUI element is drawn with. */
public class TextureSetup {
}
