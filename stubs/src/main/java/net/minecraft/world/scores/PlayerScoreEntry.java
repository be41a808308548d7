/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.scores;

/** One score of an objective; owners starting with '#' are hidden. */
public record PlayerScoreEntry(String owner, int value) {
    public boolean isHidden() {
        return this.owner.startsWith("#");
    }
}
