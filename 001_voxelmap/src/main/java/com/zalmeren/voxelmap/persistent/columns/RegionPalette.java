/*
 * Assigns dense integer ids to block-state names in first-seen order, with air fixed at id 0, and
 * maps ids back to names. Every method locks the palette, so concurrent idFor calls hand out
 * distinct, consecutive ids.
 */
package com.zalmeren.voxelmap.persistent.columns;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Region-wide block state palette. Index 0 is always air.
 */
public final class RegionPalette {

    public static final String AIR = "minecraft:air";

    private final List<String> names = new ArrayList<>();
    private final Map<String, Integer> ids = new HashMap<>();

    public RegionPalette() {
        idFor(AIR);
    }

    /**
     * Used when loading, and keeps the stored order so ids in the file stay valid; a repeated name
     * still takes a slot, but lookup keeps its first index.
     */
    RegionPalette(List<String> names) {
        if (names.isEmpty() || !AIR.equals(names.get(0))) {
            throw new IllegalArgumentException("Palette index 0 must be air");
        }
        for (String name : names) {
            this.names.add(name);
            this.ids.putIfAbsent(name, this.names.size() - 1);
        }
    }

    public synchronized int idFor(String name) {
        Integer id = this.ids.get(name);
        if (id == null) {
            id = this.names.size();
            this.names.add(name);
            this.ids.put(name, id);
        }
        return id;
    }

    public synchronized String name(int id) {
        // Out-of-range ids read as air instead of throwing.
        return id >= 0 && id < this.names.size() ? this.names.get(id) : AIR;
    }

    public synchronized int size() {
        return this.names.size();
    }

    synchronized List<String> names() {
        // Returns a copy, so callers iterate over a snapshot while other threads keep adding
        // names.
        return new ArrayList<>(this.names);
    }
}
