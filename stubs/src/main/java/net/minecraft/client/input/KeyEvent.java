/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.input;

/** A key press: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) implements InputWithModifiers {
    public boolean isEscape() {
        return this.key == 256;
    }

    /** Enter, keypad Enter or Space. */
    public boolean isConfirmation() {
        return this.key == 257 || this.key == 335 || this.key == 32;
    }

    /** Tab. */
    public boolean isCycleFocus() {
        return this.key == 258;
    }
}
