/*
 * Keeps the latest server-reported position of each other player and turns it into a marker
 * position that glides from where the marker was toward the new block coordinates. put records
 * updates with a time-to-live, current prunes expired entries for rendering, and entity and move
 * keep one client-side RemotePlayer per UUID at the interpolated spot. Both maps are static and
 * shared, and remove and clear are the calls that drop a player from both.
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
import net.minecraft.world.entity.Entity;

/**
 * Server-fed live positions of other players, rendered as markers that interpolate between the last
 * two updates. The interpolation time is fitted to the observed interval between updates, so the
 * marker arrives about when the next update does.
 *
 * <p>Client-built players are only used for rendering the markers.
 */
public final class LivePlayers {
    public record Entry(UUID id, String name, double fromX, double fromY, double fromZ, int x, int y,
                        int z, long updatedAt, long lerpMillis, long expiresAt) {
        /** Fraction of the way from the previous position to the current one. */
        private double progress(long now) {
            // A zero lerp marks a first sighting, so the marker snaps to its target; otherwise 250
            // ms into a 500 ms lerp gives 0.5.
            return this.lerpMillis <= 0L
                    ? 1.0D
                    : Math.clamp((now - this.updatedAt) / (double) this.lerpMillis, 0.0D, 1.0D);
        }

        public double x(long now) {
            return this.fromX + (this.x - this.fromX) * progress(now);
        }

        public double y(long now) {
            return this.fromY + (this.y - this.fromY) * progress(now);
        }

        public double z(long now) {
            return this.fromZ + (this.z - this.fromZ) * progress(now);
        }
    }

    /** Insertion order (first-seen order); existing players are updated in place so order is stable. */
    private static final Map<UUID, Entry> players = new LinkedHashMap<>();
    private static final Map<UUID, RemotePlayer> entities = new HashMap<>();

    private LivePlayers() {}

    public static void put(UUID id, String name, int x, int y, int z, int ttlMillis, long now) {
        Entry previous = players.get(id);
        // Only an entry that has not expired serves as a starting point; an unknown or expired
        // entry restarts without interpolation.
        if (previous != null && now < previous.expiresAt()) {
            // The glide lasts as long as the gap since the last update, clamped to 1..5000 ms:
            // updates 400 ms apart give a 400 ms glide, and a 9 s gap is capped at 5000.
            long lerp = Math.clamp(now - previous.updatedAt(), 1L, 5000L);
            // Starts from the marker's current interpolated spot rather than the old target, so an
            // update that arrives mid-glide does not make the marker jump.
            players.put(id, new Entry(id, name, previous.x(now), previous.y(now), previous.z(now),
                    x, y, z, now, lerp, now + ttlMillis));
        } else {
            // Start and target are the same and the lerp is zero, so progress is 1 at once.
            players.put(id, new Entry(id, name, x, y, z, x, y, z, now, 0L, now + ttlMillis));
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

    /**
     * An entity positioned at the player's interpolated spot, cached per player and rebuilt when
     * the client level changes.
     */
    public static RemotePlayer entity(Entry entry, long now) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return null;
        }
        RemotePlayer player = entities.get(entry.id());
        // A cached entity that belongs to an earlier level is replaced, so the marker is always
        // built against the current level.
        if (player == null || player.level() != level) {
            player = new RemotePlayer(level, new GameProfile(entry.id(), entry.name()));
            player.setId(-1); // Never a real entity id
            entities.put(entry.id(), player);
        }
        // Adds 0.5 on x and z to centre the marker in its block; y is used as given.
        player.setPos(entry.x(now) + 0.5D, entry.y(now), entry.z(now) + 0.5D);
        // Making the old position equal to the new one stops tick interpolation from adding motion
        // on top of this glide.
        player.setOldPosAndRot();
        return player;
    }

    /** Whether {@code entity} is the cached marker entity for its UUID. */
    public static boolean isLive(Entity entity) {
        // Compares by identity, so a real entity with the same UUID is not taken for the marker.
        return entities.get(entity.getUUID()) == entity;
    }

    /**
     * Advances a live player's marker entity to {@code now}; false if the player is unknown,
     * expired, or the entity is not its cached marker entity.
     */
    public static boolean move(Entity entity, long now) {
        Entry entry = players.get(entity.getUUID());
        // entity() also repositions the cached marker; with no level loaded it returns null, so
        // this yields false.
        return entry != null && now < entry.expiresAt() && entity(entry, now) == entity;
    }

    /** Drops expired players and returns the rest, in first-seen order. */
    public static List<Entry> current(long now) {
        // Expired entries are pruned only when this runs, their cached entities with them.
        players.values().removeIf(entry -> {
            if (now < entry.expiresAt()) {
                return false;
            }
            entities.remove(entry.id());
            return true;
        });
        return new ArrayList<>(players.values());
    }
}
