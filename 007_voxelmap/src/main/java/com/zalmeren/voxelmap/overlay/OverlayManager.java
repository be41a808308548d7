/*
 * Decodes server overlay payloads into categories, regions, markers, icon transfers and
 * live-player updates, and keeps per-world visibility choices for categories. receive parses the
 * whole payload first into a list of deferred operations, so a malformed payload changes nothing,
 * then runs them in order on the client thread, where a failing operation is logged and skipped
 * without stopping the rest. Visibility overrides live in one properties file keyed by world name
 * and category id and are reloaded whenever the current world name changes.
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

import net.minecraft.class_2540;
import net.minecraft.class_310;

public final class OverlayManager {
    /**
     * Category id for items whose category is unknown, and the single visibility key shared by all
     * of them.
     */
    public static final String UNCATEGORIZED = "";
    private static final int PROTOCOL_VERSION = 1;
    private static final int MAX_STRING = 32767;
    private static final int MAX_ID = 128;

    /**
     * Insertion-ordered maps; putting an existing id replaces the value but keeps its original
     * position.
     */
    private static final Map<String, OverlayCategory> categories = new LinkedHashMap<>();
    private static final Map<String, OverlayRegion> regions = new LinkedHashMap<>();
    private static final Map<String, OverlayMarker> markers = new LinkedHashMap<>();
    /**
     * Overrides for visibilityWorld only, keyed by category id.
     */
    private static final Map<String, Boolean> visibility = new HashMap<>();
    /**
     * Null until the first load, so the first loadVisibility call always reads the file.
     */
    private static String visibilityWorld;

    private OverlayManager() {
    }

    /** Controlled codec entry point: a malformed payload is logged and ignored, never thrown. */
    public static void receive(byte[] data) {
        List<Consumer<Void>> ops;
        try {
            // Decoding touches no state; only the returned operations change the maps, and only
            // once they run on the client thread.
            ops = decode(new class_2540(Unpooled.wrappedBuffer(data)));
        } catch (RuntimeException e) {
            VoxelConstants.getLogger().warn("Ignoring malformed VoxelMap overlay payload: " + e.getMessage());
            return;
        }
        class_310.method_1551().execute(() -> {
            for (Consumer<Void> op : ops) {
                try {
                    op.accept(null);
                } catch (RuntimeException e) {
                    VoxelConstants.getLogger().warn("Ignoring bad VoxelMap overlay op: " + e.getMessage());
                }
            }
        });
    }

    static List<Consumer<Void>> decode(class_2540 buf) {
        // readByte is signed, so a version byte above 127 reads negative and is rejected as well.
        int version = buf.readByte();
        if (version != PROTOCOL_VERSION) throw new IllegalArgumentException("unsupported protocol version " + version);
        int count = buf.method_10816();
        // Initial capacity is capped at 1024 so a large declared count does not preallocate before
        // the ops are actually read.
        if (count < 0 || count > 100000) throw new IllegalArgumentException("bad op count " + count);

        List<Consumer<Void>> ops = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            int code = buf.method_10816();
            switch (code) {
                // Each case reads its fields now and defers only the state change; ops apply in
                // payload order, so a clear after some puts empties the maps again.
                case 0 -> ops.add(v -> clear());
                case 1 -> {
                    OverlayCategory category = new OverlayCategory(
                        id(buf), buf.method_10800(MAX_STRING), buf.readInt(),
                        buf.readBoolean(), buf.method_10816());
                    ops.add(v -> categories.put(category.id(), category));
                }
                case 2 -> {
                    String id = id(buf);
                    ops.add(v -> categories.remove(id));
                }
                case 3 -> {
                    OverlayRegion region = readRegion(buf);
                    ops.add(v -> regions.put(region.id(), region));
                }
                case 4 -> {
                    String id = id(buf);
                    ops.add(v -> regions.remove(id));
                }
                case 5 -> {
                    // categoryId allows an empty string, which places the marker in the
                    // uncategorized group.
                    OverlayMarker marker = new OverlayMarker(
                        id(buf), categoryId(buf), buf.method_10800(MAX_STRING), buf.method_10800(MAX_STRING),
                        buf.readInt(), buf.readInt(), buf.readInt(), buf.method_10800(64), buf.readInt());
                    ops.add(v -> markers.put(marker.id(), marker));
                }
                case 6 -> {
                    String id = id(buf);
                    ops.add(v -> markers.remove(id));
                }
                case 7 -> {
                    int n = buf.method_10816();
                    // Manifests are limited to 65536 hashes; OverlayIcons.manifest still skips
                    // strings that are not valid hashes.
                    if (n < 0 || n > 65536) throw new IllegalArgumentException("bad manifest size " + n);
                    List<String> hashes = new ArrayList<>(n);
                    for (int k = 0; k < n; k++) hashes.add(buf.method_10800(64));
                    ops.add(v -> OverlayIcons.manifest(hashes));
                }
                case 8 -> {
                    String hash = buf.method_10800(64);
                    int total = buf.method_10816();
                    int offset = buf.method_10816();
                    // Chunks up to 32768 bytes pass decoding; OverlayIcons.data still rejects any
                    // total above MAX_ICON_BYTES.
                    byte[] chunk = buf.method_10803(32768);
                    ops.add(v -> OverlayIcons.data(hash, total, offset, chunk));
                }
                case 9 -> {
                    // An invalid UUID string throws here, during decoding, which rejects the whole
                    // payload.
                    UUID id = UUID.fromString(buf.method_10800(36));
                    String name = buf.method_10800(MAX_ID);
                    int x = buf.readInt();
                    int y = buf.readInt();
                    int z = buf.readInt();
                    // ttl is clamped to 0..600000 ms; with 0 the entry expires at once and the
                    // next LivePlayers.current call drops it.
                    int ttl = Math.clamp(buf.method_10816(), 0, 600000);
                    ops.add(v -> LivePlayers.put(id, name, x, y, z, ttl, System.currentTimeMillis()));
                }
                case 10 -> {
                    UUID id = UUID.fromString(buf.method_10800(36));
                    ops.add(v -> LivePlayers.remove(id));
                }
                // An unknown code aborts the whole payload, since the fields that follow cannot be
                // located.
                default -> throw new IllegalArgumentException("unknown op " + code);
            }
        }
        return ops;
    }

    private static OverlayRegion readRegion(class_2540 buf) {
        String id = id(buf);
        String categoryId = categoryId(buf);
        String label = buf.method_10800(MAX_STRING);
        String tooltip = buf.method_10800(MAX_STRING);
        int fill = buf.readInt();
        int stroke = buf.readInt();
        int shape = buf.readByte();
        // The shape byte picks the geometry that follows: 0 reads four ints, 1 a point count and
        // int pairs, 2 a centre and a radius.
        OverlayRegion region = switch (shape) {
            case 0 -> OverlayRegion.rectangle(id, categoryId, label, tooltip, fill, stroke,
                buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
            case 1 -> {
                int n = buf.method_10816();
                // Polygons need 3..4096 points; e.g. a count of 2 fails the whole payload.
                if (n < 3 || n > 4096) throw new IllegalArgumentException("bad polygon size " + n);
                float[] xs = new float[n];
                float[] zs = new float[n];
                for (int i = 0; i < n; i++) {
                    // Vertices arrive as ints and are stored as floats.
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
        // A trailing flag, read for every shape, says whether a y-range pair follows.
        if (buf.readBoolean()) region.yRange(buf.readInt(), buf.readInt());
        return region;
    }

    private static String id(class_2540 buf) {
        String id = buf.method_10800(MAX_ID);
        // Empty ids fail the whole payload; category references go through categoryId, which
        // allows empty.
        if (id.isEmpty()) throw new IllegalArgumentException("empty id");
        return id;
    }

    private static String categoryId(class_2540 buf) {
        return buf.method_10800(MAX_ID);
    }

    public static void clear() {
        categories.clear();
        regions.clear();
        markers.clear();
        // Also resets live players and in-flight icon transfers, but keeps loaded icons and
        // visibility settings.
        LivePlayers.clear();
        OverlayIcons.clearTransfers();
    }

    public static Collection<OverlayRegion> regions() {
        // A live view of the map, not a copy, so it reflects later ops.
        return regions.values();
    }

    public static Collection<OverlayMarker> markers() {
        return markers.values();
    }

    public static boolean isEmpty() {
        // Categories and live players do not count toward emptiness.
        return regions.isEmpty() && markers.isEmpty();
    }

    public static OverlayCategory category(String id) {
        return categories.get(id);
    }

    /** Categories in display order, plus a synthetic "uncategorized" entry when items have no known category. */
    public static List<OverlayCategory> visibleCategoryList() {
        List<OverlayCategory> list = new ArrayList<>();
        boolean uncategorized = false;
        // Flags any region or marker whose category id has no category, including the empty id.
        for (OverlayRegion region : regions.values()) uncategorized |= !categories.containsKey(region.categoryId());
        for (OverlayMarker marker : markers.values()) uncategorized |= !categories.containsKey(marker.categoryId());
        list.addAll(categories.values());
        // Sorted by sortOrder, then case-insensitive name; the synthetic entry is appended after
        // sorting so it always comes last.
        list.sort(Comparator.comparingInt(OverlayCategory::sortOrder).thenComparing(OverlayCategory::name, String.CASE_INSENSITIVE_ORDER));
        if (uncategorized) list.add(new OverlayCategory(UNCATEGORIZED, "", 0xFFAAAAAA, true, Integer.MAX_VALUE));
        return list;
    }

    public static boolean isVisible(String categoryId) {
        loadVisibility();
        OverlayCategory category = categories.get(categoryId);
        // All unknown categories share the override stored under UNCATEGORIZED and default to
        // visible when none is set.
        String key = category == null ? UNCATEGORIZED : categoryId;
        Boolean override = visibility.get(key);
        if (override != null) return override;
        return category == null || category.defaultVisible();
    }

    public static void setVisible(String categoryId, boolean visible) {
        loadVisibility();
        // The override is kept for the current world and written to disk at once.
        visibility.put(categoryId, visible);
        saveVisibility();
    }

    private static File visibilityFile() {
        return new File(class_310.method_1551().field_1697, "config/voxelmap-overlay-categories.properties");
    }

    private static String currentWorld() {
        String world = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentWorldName();
        return world == null ? "" : world;
    }

    private static void loadVisibility() {
        String world = currentWorld();
        // Rereads the file only when the world name changes; later calls reuse the cached map.
        if (world.equals(visibilityWorld)) return;
        visibilityWorld = world;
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
        // Keys take the form world|categoryId; e.g. in world survival the key survival|ores sets
        // category ores.
        String prefix = world + "|";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) visibility.put(key.substring(prefix.length()), Boolean.parseBoolean(properties.getProperty(key)));
        }
    }

    private static void saveVisibility() {
        Properties properties = new Properties();
        File file = visibilityFile();
        // Rereads the file so entries of other worlds are kept, then replaces every entry of the
        // current world with the in-memory map.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Could not read overlay category settings", e);
                return;
            }
        }
        String prefix = visibilityWorld + "|";
        properties.keySet().removeIf(key -> key.toString().startsWith(prefix));
        for (Map.Entry<String, Boolean> entry : visibility.entrySet()) {
            properties.setProperty(prefix + entry.getKey(), entry.getValue().toString());
        }
        // Files.newBufferedWriter does not create the config directory; if it is missing the write
        // fails and is only logged.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, null);
        } catch (IOException e) {
            VoxelConstants.getLogger().warn("Could not save overlay category settings", e);
        }
    }
}
