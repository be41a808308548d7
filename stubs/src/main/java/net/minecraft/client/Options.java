/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

/** The game's options. */
public class Options {
    private final OptionInstance<Boolean> forceUnicodeFont = new OptionInstance<>(false);

    public OptionInstance<Boolean> forceUnicodeFont() {
        return this.forceUnicodeFont;
    }
}
