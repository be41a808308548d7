/*
 * Tracks remote players sent by the overlay protocol, each with an expiry time, and smooths their
 * movement by interpolating from the last shown position to the newly reported one. put records
 * updates, current drops expired entries and returns a snapshot, and entity builds or reuses one
 * cached player entity per id and moves it to the interpolated position for a given time. All
 * state is static and shared between these methods.
 */
package com.zalmeren.voxelmap.overlay;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_745;

public final class LivePlayers {
    public record Entry(UUID id, String name, double fromX, double fromY, double fromZ, int x, int y, int z, long updatedAt, long lerpMillis, long expiresAt) {
        private double progress(long now) {
            // Fraction of the glide elapsed, clamped to 0..1; a zero lerp jumps straight to the
            // target. E.g. updatedAt 1000, lerpMillis 200 and now 1100 give 0.5, halfway between
            // from and target.
            return this.lerpMillis <= 0L ? 1.0D : Math.clamp((double) (now - this.updatedAt) / (double) this.lerpMillis, 0.0D, 1.0D);
        }

        public double x(long now) {
            return this.fromX + (double) (this.x - this.fromX) * this.progress(now);
        }

        public double y(long now) {
            return this.fromY + (double) (this.y - this.fromY) * this.progress(now);
        }

        public double z(long now) {
            return this.fromZ + (double) (this.z - this.fromZ) * this.progress(now);
        }
    }

    private static final Map<UUID, Entry> players = new LinkedHashMap<>();
    private static final Map<UUID, class_745> entities = new HashMap<>();

    private LivePlayers() {
    }

    public static void put(UUID id, String name, int x, int y, int z, int ttlMillis, long now) {
        Entry previous = players.get(id);
        // A new or expired entry starts at its target with no lerp, so a player reappearing after
        // expiry does not slide in from a stale spot.
        if (previous == null || now >= previous.expiresAt()) {
            players.put(id, new Entry(id, name, x, y, z, x, y, z, now, 0L, now + ttlMillis));
            return;
        }
        // The glide lasts as long as the gap since the last update, bounded to 1..5000 ms, and
        // starts from the currently shown position so motion stays continuous when an update lands
        // mid-glide; e.g. updates 300 ms apart give a 300 ms glide.
        long lerp = Math.clamp(now - previous.updatedAt(), 1L, 5000L);
        players.put(id, new Entry(id, name, previous.x(now), previous.y(now), previous.z(now), x, y, z, now, lerp, now + ttlMillis));
    }

    public static void remove(UUID id) {
        players.remove(id);
        entities.remove(id);
    }

    public static void clear() {
        players.clear();
        entities.clear();
    }

    public static class_745 entity(Entry entry, long now) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return null;

        class_745 player = entities.get(entry.id());
        // The cached entity is rebuilt when missing or when its method_73183() result is not the
        // current level.
        if (player == null || player.method_73183() != level) {
            player = new class_745(level, new GameProfile(entry.id(), entry.name()));
            player.method_5838(-1);
            entities.put(entry.id(), player);
        }

        // Adds 0.5 to x and z so the entity stands at the middle of the integer block coordinate
        // it was reported at.
        player.method_5814(entry.x(now) + 0.5D, entry.y(now), entry.z(now) + 0.5D);
        player.method_22862();
        return player;
    }

    /** True if the entity was produced by {@link #entity} for the currently active tracked player. */
    public static boolean isLive(class_1297 entity) {
        return entities.get(entity.method_5667()) == entity;
    }

    public static boolean move(class_1297 entity, long now) {
        Entry entry = players.get(entity.method_5667());
        // True only for an unexpired entry whose cached entity is this same instance; calling
        // entity also repositions it as a side effect.
        return entry != null && now < entry.expiresAt() && entity(entry, now) == entity;
    }

    public static List<Entry> current(long now) {
        // Expired entries are only removed here, so they stay in the map until current is called.
        players.values().removeIf(entry -> {
            if (now < entry.expiresAt()) return false;
            entities.remove(entry.id());
            return true;
        });
        return new ArrayList<>(players.values());
    }
}
