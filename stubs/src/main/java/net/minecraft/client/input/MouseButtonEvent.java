/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.input;

/** A mouse click at a GUI point. */
public record MouseButtonEvent(double x, double y, MouseButtonInfo buttonInfo) implements InputWithModifiers {
    public int button() {
        return this.buttonInfo.button();
    }

    @Override
    public int modifiers() {
        return this.buttonInfo.modifiers();
    }
}
