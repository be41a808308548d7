/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

/** The client's options. */
public class Options {
    private int renderDistance = 12;
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    /** The view distance in chunks. */
    public int getEffectiveRenderDistance() {
        return this.renderDistance;
    }

    public OptionInstance<Boolean> forceUnicodeFont() {
        return this.forceUnicodeFont;
    }
}
