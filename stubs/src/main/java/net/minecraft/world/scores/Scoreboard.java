/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.scores;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;

/** Objectives, their scores, and which objective each display slot shows. */
public class Scoreboard {
    /**
     * Objective names are not checked for duplicates here, unlike Minecraft, which throws
     * IllegalArgumentException when an objective with that name already exists.
     */
    private final Map<Objective, Map<String, Integer>> scores = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displayed = new EnumMap<>(DisplaySlot.class);

    public Objective addObjective(String name, Component displayName) {
        Objective objective = new Objective(this, name, displayName);
        this.scores.put(objective, new LinkedHashMap<>());
        return objective;
    }

    public void setScore(String owner, Objective objective, int value) {
        this.scores.get(objective).put(owner, value);
    }

    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        List<PlayerScoreEntry> entries = new ArrayList<>();
        this.scores.getOrDefault(objective, Map.of()).forEach((owner, value) -> entries.add(new PlayerScoreEntry(owner, value)));
        return entries;
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        this.displayed.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) {
        return this.displayed.get(slot);
    }
}
