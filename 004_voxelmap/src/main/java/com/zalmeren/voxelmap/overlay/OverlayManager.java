/*
 * Keeps the client's copy of server-defined map categories, regions and markers, plus per-world
 * category visibility toggles. Payload bytes enter through receive, which runs decode to turn
 * every operation into a deferred mutation. Only if the whole payload parses does it hand those
 * mutations to execute, where they change the three static maps, LivePlayers and OverlayIcons in
 * payload order. Renderers read the maps through the accessors. isVisible and setVisible share the
 * visibility cache, which loadVisibility refills from a properties file whenever the current world
 * name changes, and saveVisibility writes back.
 */
package com.zalmeren.voxelmap.overlay;

import com.zalmeren.voxelmap.VoxelConstants;

import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;

/**
 * Client-side store of the server's custom map overlays, populated from the
 * payloads the server pushes.
 *
 * <p>{@link #receive} decodes a payload fully before applying it, and {@link #clear} wipes the whole set.
 */
public final class OverlayManager {

    /** Sentinel category id for overlays the server didn't categorize. */
    public static final String UNCATEGORIZED = "";

    /**
     * decode rejects any payload whose first byte differs from this before reading anything else.
     */
    private static final int PROTOCOL_VERSION = 1;
    /** Caps a rogue length prefix */
    private static final int MAX_STRING = 32767;
    /**
     * Length cap for ids, category references and live-player names; empty ids are rejected
     * separately by id.
     */
    private static final int MAX_ID = 128;

    /** Insertion order preserved so the map renders in the order the server sent. */
    private static final Map<String, OverlayCategory> categories = new LinkedHashMap<>();
    /**
     * Keyed by region id, so a put with an existing id replaces the old region without changing
     * its position in iteration order.
     */
    private static final Map<String, OverlayRegion> regions = new LinkedHashMap<>();
    private static final Map<String, OverlayMarker> markers = new LinkedHashMap<>();

    /**
     * Per-category overrides for the current world only; a key missing here falls back to the
     * category default in isVisible.
     */
    private static final Map<String, Boolean> visibility = new HashMap<>();
    /** World the in-memory {@link #visibility} map is for; reloaded when it changes. */
    private static String visibilityWorld;

    private OverlayManager() {
    }

    /** Decode a payload and apply it. */
    public static void receive(byte[] data) {
        List<Consumer<Void>> ops;
        // Any exception while reading aborts here with nothing applied, so a half-read payload
        // never leaves the store partly updated.
        try {
            ops = decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
        } catch (RuntimeException e) {
            VoxelConstants.getLogger().warn("Ignoring malformed VoxelMap overlay payload: " + e.getMessage());
            return;
        }
        // The ops run inside a task passed to execute, and each has its own try, so one failing op
        // is logged and skipped while the rest still run in order.
        Minecraft.m_91087_().execute(() -> {
            for (Consumer<Void> op : ops) {
                try {
                    op.accept(null);
                } catch (RuntimeException e) {
                    VoxelConstants.getLogger().warn("Ignoring bad VoxelMap overlay op: " + e.getMessage());
                }
            }
        });
    }

    /**
     * Parses a payload into deferred mutations without touching shared state, so malformed input fails before anything is applied.
     */
    static List<Consumer<Void>> decode(FriendlyByteBuf buf) {
        int version = buf.readByte();
        if (version != PROTOCOL_VERSION) {
            throw new IllegalArgumentException("unsupported protocol version " + version);
        }

        int count = buf.m_130242_();
        // The upper bound keeps a corrupt count from driving a very long read loop.
        if (count < 0 || count > 100_000) {
            throw new IllegalArgumentException("bad op count " + count);
        }

        // Initial capacity is capped at 1024 so a large claimed count can't force a big allocation
        // before its ops are read; the list still grows as needed.
        List<Consumer<Void>> ops = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            int code = buf.m_130242_();
            // Each case reads its fields in wire order and captures the decoded values in a
            // lambda; nothing touches shared state until receive runs the list.
            switch (code) {
                // clear
                case 0 -> ops.add(ignored -> clear());
                // put category
                case 1 -> {
                    // Java evaluates constructor arguments left to right, which is what makes
                    // their order match the payload layout.
                    OverlayCategory category = new OverlayCategory(
                            id(buf),
                            buf.m_130136_(MAX_STRING),
                            buf.readInt(),
                            buf.readBoolean(),
                            buf.m_130242_()
                    );
                    // Putting an existing id replaces that category.
                    ops.add(ignored -> categories.put(category.id(), category));
                }
                // remove category
                case 2 -> {
                    String id = id(buf);
                    ops.add(ignored -> categories.remove(id));
                }
                // put region
                case 3 -> {
                    OverlayRegion region = readRegion(buf);
                    ops.add(ignored -> regions.put(region.id(), region));
                }
                // remove region
                case 4 -> {
                    String id = id(buf);
                    ops.add(ignored -> regions.remove(id));
                }
                // put marker
                case 5 -> {
                    OverlayMarker marker = new OverlayMarker(
                            id(buf),
                            categoryId(buf),
                            buf.m_130136_(MAX_STRING),
                            buf.m_130136_(MAX_STRING),
                            buf.readInt(),
                            buf.readInt(),
                            buf.readInt(),
                            buf.m_130136_(64),
                            buf.readInt()
                    );
                    ops.add(ignored -> markers.put(marker.id(), marker));
                }
                // remove marker
                case 6 -> {
                    String id = id(buf);
                    ops.add(ignored -> markers.remove(id));
                }
                // icon manifest
                case 7 -> {
                    int n = buf.m_130242_();
                    // The size is checked before the list is allocated, so a negative or huge
                    // claim fails as malformed input.
                    if (n < 0 || n > 65536) throw new IllegalArgumentException("bad manifest size " + n);
                    List<String> hashes = new ArrayList<>(n);
                    for (int k = 0; k < n; k++) hashes.add(buf.m_130136_(64));
                    ops.add(ignored -> OverlayIcons.manifest(hashes));
                }
                // icon data chunk
                case 8 -> {
                    String hash = buf.m_130136_(64);
                    int total = buf.m_130242_();
                    int offset = buf.m_130242_();
                    // The chunk read carries its own limit; total and offset are forwarded exactly
                    // as read.
                    byte[] chunk = buf.m_130101_(32768);
                    ops.add(ignored -> OverlayIcons.data(hash, total, offset, chunk));
                }
                // put live player
                case 9 -> {
                    // UUID.fromString throws IllegalArgumentException on a badly formed string,
                    // which receive catches as a malformed payload.
                    java.util.UUID id = java.util.UUID.fromString(buf.m_130136_(36));
                    String name = buf.m_130136_(MAX_ID);
                    int x = buf.readInt();
                    int y = buf.readInt();
                    int z = buf.readInt();
                    int ttl = Mth.m_14045_(buf.m_130242_(), 0, 600_000);
                    // The timestamp is taken when the op is applied, not when it is decoded, so
                    // the ttl counts from application time.
                    ops.add(ignored -> LivePlayers.put(id, name, x, y, z, ttl, System.currentTimeMillis()));
                }
                // remove live player
                case 10 -> {
                    java.util.UUID id = java.util.UUID.fromString(buf.m_130136_(36));
                    ops.add(ignored -> LivePlayers.remove(id));
                }
                // An unknown code fails the whole payload, since the bytes after it can't be
                // framed without knowing that op's layout.
                default -> throw new IllegalArgumentException("unknown op " + code);
            }
        }
        return ops;
    }

    /**
     * Field order is id, category, label, tooltip, fill, stroke, shape byte, shape body, then a
     * flag for an optional Y band.
     */
    private static OverlayRegion readRegion(FriendlyByteBuf buf) {
        String id = id(buf);
        String categoryId = categoryId(buf);
        String label = buf.m_130136_(MAX_STRING);
        String tooltip = buf.m_130136_(MAX_STRING);
        int fill = buf.readInt();
        int stroke = buf.readInt();
        int shape = buf.readByte();
        // Shape 0 reads two corners, 1 a vertex list, 2 a centre and radius; any other byte fails
        // the payload.
        OverlayRegion built = switch (shape) {
            case 0 -> OverlayRegion.rectangle(id, categoryId, label, tooltip, fill, stroke,
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
            case 1 -> {
                int n = buf.m_130242_();
                // A polygon needs at least three vertices, and MAX_POINTS bounds the two arrays
                // allocated next.
                if (n < 3 || n > OverlayRegion.MAX_POINTS) throw new IllegalArgumentException("bad polygon size " + n);
                float[] xs = new float[n];
                float[] zs = new float[n];
                for (int i = 0; i < n; i++) {
                    // Polygon vertices are stored as sent, without the +1 or +0.5 offsets the
                    // rectangle and circle factories apply.
                    xs[i] = buf.readInt();
                    zs[i] = buf.readInt();
                }
                yield new OverlayRegion(id, categoryId, label, tooltip, fill, stroke, xs, zs);
            }
            case 2 -> {
                int cx = buf.readInt();
                int cz = buf.readInt();
                int radius = buf.readInt();
                if (radius < 0 || radius > 30_000_000) throw new IllegalArgumentException("bad radius " + radius);
                yield OverlayRegion.circle(id, categoryId, label, tooltip, fill, stroke, cx, cz, radius);
            }
            default -> throw new IllegalArgumentException("unknown shape " + shape);
        };
        // The band is attached after construction; yRange orders the two values, so they may
        // arrive in either order.
        if (buf.readBoolean()) built.yRange(buf.readInt(), buf.readInt());
        return built;
    }

    /** Identifiers are required: an empty one can't be keyed or removed, so it's a malformed payload rather than a valid entry. */
    private static String id(FriendlyByteBuf buf) {
        String id = buf.m_130136_(MAX_ID);
        if (id.isEmpty()) throw new IllegalArgumentException("empty id");
        return id;
    }

    /** A category reference may be empty ({@link #UNCATEGORIZED}); only the reference form is allowed to be. */
    private static String categoryId(FriendlyByteBuf buf) {
        // Not checked for emptiness: an empty or unknown reference makes the feature count as
        // uncategorized in visibleCategoryList and isVisible.
        return buf.m_130136_(MAX_ID);
    }

    /** Wipe everything. */
    public static void clear() {
        // Visibility toggles are kept; only server-sent data, live players and in-progress icon
        // transfers are dropped.
        categories.clear();
        regions.clear();
        markers.clear();
        LivePlayers.clear();
        OverlayIcons.clearTransfers();
    }

    public static Collection<OverlayRegion> regions() {
        // Returns the map's values view rather than a copy, so it reflects later ops and iterates
        // in insertion order.
        return regions.values();
    }

    public static Collection<OverlayMarker> markers() {
        return markers.values();
    }

    public static boolean isEmpty() {
        // Categories alone don't count, so a set holding only categories is empty.
        return regions.isEmpty() && markers.isEmpty();
    }

    public static OverlayCategory category(String id) {
        return categories.get(id);
    }

    /** The categories present in the current set, plus a synthetic uncategorized bucket for any uncategorized features. */
    public static List<OverlayCategory> visibleCategoryList() {
        List<OverlayCategory> list = new ArrayList<>();
        boolean uncategorized = false;
        // A feature counts as uncategorized when its category id has no entry, which covers the
        // empty reference and any id never sent or since removed.
        for (OverlayRegion region : regions.values()) uncategorized |= !categories.containsKey(region.categoryId());
        for (OverlayMarker marker : markers.values()) uncategorized |= !categories.containsKey(marker.categoryId());
        list.addAll(categories.values());
        // Lower sortOrder comes first, with ties broken by name ignoring case.
        list.sort(Comparator.comparingInt(OverlayCategory::sortOrder).thenComparing(OverlayCategory::name, String.CASE_INSENSITIVE_ORDER));
        // The synthetic bucket is appended after sorting, so it always comes last.
        if (uncategorized) list.add(new OverlayCategory(UNCATEGORIZED, "", 0xFFAAAAAA, true, Integer.MAX_VALUE));
        return list;
    }

    public static boolean isVisible(String categoryId) {
        // Refreshes the cache first in case the world changed since the last call.
        loadVisibility();
        OverlayCategory category = categories.get(categoryId);
        // Unknown ids share the uncategorized override. Example: a marker in category ores that
        // was never sent looks up the UNCATEGORIZED key and, with no override stored, is visible.
        String key = category == null ? UNCATEGORIZED : categoryId;
        Boolean override = visibility.get(key);
        if (override != null) return override;
        return category == null || category.defaultVisible();
    }

    public static void setVisible(String categoryId, boolean visible) {
        loadVisibility();
        // The id is stored as given, so toggling the synthetic bucket means passing UNCATEGORIZED.
        visibility.put(categoryId, visible);
        saveVisibility();
    }

    private static File visibilityFile() {
        // One file holds every world's toggles, each key being the world name, a vertical bar,
        // then the category id.
        return new File(Minecraft.m_91087_().f_91069_, "config/voxelmap-overlay-categories.properties");
    }

    private static String currentWorld() {
        String world = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentWorldName();
        // A null world name becomes empty, so that world's keys start with just the bar.
        return world == null ? "" : world;
    }

    /** Load this world's category toggles from disk, if we haven't already for the current world. */
    private static void loadVisibility() {
        String world = currentWorld();
        // Cached per world, so repeat calls in the same world do no file I/O.
        if (world.equals(visibilityWorld)) return;
        visibilityWorld = world;
        // Cleared before reading, so a missing or unreadable file leaves no toggles from the
        // previous world.
        visibility.clear();

        Properties properties = new Properties();
        File file = visibilityFile();
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Could not read overlay category settings", e);
            }
        }
        String prefix = world + "|";
        for (String key : properties.stringPropertyNames()) {
            // Example: in world survival, key survival|ores with value false becomes ores mapped
            // to false; keys of other worlds are skipped, and any value other than true ignoring
            // case reads as false.
            if (key.startsWith(prefix)) visibility.put(key.substring(prefix.length()), Boolean.parseBoolean(properties.getProperty(key)));
        }
    }

    /**
     * Rewrite the file, replacing only the current world's keys and preserving all other worlds'.
     */
    private static void saveVisibility() {
        Properties properties = new Properties();
        File file = visibilityFile();
        // The file is reloaded so other worlds' keys survive the rewrite; if the read fails, the
        // rewrite keeps only this world's keys.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Could not read overlay category settings", e);
                return;
            }
        }
        String prefix = visibilityWorld + "|";
        // This world's old keys are dropped first, so toggles no longer in the cache don't linger
        // in the file.
        properties.keySet().removeIf(key -> key.toString().startsWith(prefix));
        for (Map.Entry<String, Boolean> entry : visibility.entrySet()) {
            properties.setProperty(prefix + entry.getKey(), entry.getValue().toString());
        }
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not save overlay category settings", e);
        }
    }
}
