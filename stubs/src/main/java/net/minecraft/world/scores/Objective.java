/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;

/** A named score list on a scoreboard. */
public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final Component displayName;

    public Objective(Scoreboard scoreboard, String name, Component displayName) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.displayName = displayName;
    }

    public Scoreboard getScoreboard() {
        return this.scoreboard;
    }

    public String getName() {
        return this.name;
    }

    public Component getDisplayName() {
        return this.displayName;
    }
}
