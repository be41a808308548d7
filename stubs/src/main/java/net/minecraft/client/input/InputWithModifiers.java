/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.input;

/** An input event with the GLFW modifier bits held at the time. */
public interface InputWithModifiers {
    int modifiers();

    default boolean hasShiftDown() {
        return (this.modifiers() & 1) != 0;
    }
}
