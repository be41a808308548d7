/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.input;

/** Which mouse button, and the modifier bits held. */
public record MouseButtonInfo(int button, int modifiers) {
}
