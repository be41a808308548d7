/*
 * Tracks remote players reported by position updates, each expiring after a time to live, and
 * exposes them as RemotePlayer entities that glide between reported positions. put starts each
 * glide from where the old entry currently is, current prunes expired entries, and entity creates
 * or reuses one RemotePlayer per UUID and moves it. Both static maps are plain unsynchronized
 * collections.
 */
package com.zalmeren.voxelmap.overlay;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.RemotePlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;

public final class LivePlayers {
    public record Entry(UUID id, String name, double fromX, double fromY, double fromZ, int x, int y, int z, long updatedAt, long lerpMillis, long expiresAt) {
        private double progress(long now) {
            // A lerpMillis of 0 puts the entry at its target at once; otherwise elapsed time over
            // lerpMillis goes through m_14008_ with 0.0 and 1.0, e.g. 250 ms into a 500 ms glide
            // gives 0.5, so x goes from 10.0 towards 20 and reaches 15.0.
            return this.lerpMillis <= 0 ? 1.0 : Mth.m_14008_((double)(now - this.updatedAt) / (double)this.lerpMillis, 0.0, 1.0);
        }

        public double x(long now) {
            return this.fromX + ((double)this.x - this.fromX) * this.progress(now);
        }

        public double y(long now) {
            return this.fromY + ((double)this.y - this.fromY) * this.progress(now);
        }

        public double z(long now) {
            return this.fromZ + ((double)this.z - this.fromZ) * this.progress(now);
        }
    }

    private static final Map<UUID, Entry> players = new LinkedHashMap<UUID, Entry>();
    private static final Map<UUID, RemotePlayer> entities = new HashMap<UUID, RemotePlayer>();

    private LivePlayers() {
    }

    public static void put(UUID id, String name, int x, int y, int z, int ttlMillis, long now) {
        Entry previous = players.get(id);
        if (previous != null && now < previous.expiresAt()) {
            // The glide lasts as long as the gap since the last update, held to 1..5000 ms;
            // updates 2000 ms apart glide for 2000 ms. Starting from previous.x(now) keeps the
            // position continuous when a glide is cut short.
            long lerp = Math.max(1L, Math.min(5000L, now - previous.updatedAt()));
            players.put(id, new Entry(id, name, previous.x(now), previous.y(now), previous.z(now), x, y, z, now, lerp, now + (long)ttlMillis));
        } else {
            players.put(id, new Entry(id, name, x, y, z, x, y, z, now, 0L, now + (long)ttlMillis));
        }
    }

    public static void remove(UUID id) {
        players.remove(id);
        entities.remove(id);
    }

    public static void clear() {
        players.clear();
        entities.clear();
    }

    public static RemotePlayer entity(Entry entry, long now) {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return null;
        }
        RemotePlayer player = entities.get(entry.id());
        // A cached entity whose m_9236_ is not the current level is replaced, so a level change
        // yields fresh entities.
        if (player == null || player.m_9236_() != level) {
            player = new RemotePlayer(level, new GameProfile(entry.id(), entry.name()));
            player.m_20234_(-1);
            entities.put(entry.id(), player);
        }
        player.m_6034_(entry.x(now) + 0.5, entry.y(now), entry.z(now) + 0.5);
        player.m_146867_();
        return player;
    }

    public static boolean isLive(Entity entity) {
        // Identity comparison: only the exact cached instance counts, not another entity with the
        // same UUID.
        return entities.get(entity.m_20148_()) == entity;
    }

    public static boolean move(Entity entity, long now) {
        Entry entry = players.get(entity.m_20148_());
        // Needs an unexpired entry and also repositions the cached entity; it succeeds only when
        // entity() hands back the very instance passed in.
        return entry != null && now < entry.expiresAt() && entity(entry, now) == entity;
    }

    public static List<Entry> current(long now) {
        players.values().removeIf(entry -> {
            if (now < entry.expiresAt()) return false;
            entities.remove(entry.id());
            return true;
        });
        return new ArrayList<Entry>(players.values());
    }
}
