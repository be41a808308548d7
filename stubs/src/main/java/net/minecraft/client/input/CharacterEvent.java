/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.input;

/** A typed character. */
public record CharacterEvent(int codepoint, int modifiers) implements InputWithModifiers {
    public String codepointAsString() {
        return Character.toString(this.codepoint);
    }
}
