/*
 * Decodes a versioned binary overlay payload into a list of deferred operations, then runs them in
 * order on the Minecraft client thread. Those operations change static maps of categories, regions
 * and markers, or are passed on to OverlayIcons and LivePlayers. decode reads the whole buffer
 * before anything is applied, so an exception anywhere discards the entire batch. Category
 * visibility combines each category's server default with per-player overrides. The overrides are
 * cached in memory for one world and stored in a properties file under the game directory, and
 * loadVisibility reloads them only when the current world name changes.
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

/**
 * Receives, decodes and holds server-authored overlay data, and per-player category visibility.
 *
 * <p>A payload is decoded ({@link #decode}) into a list of operations that are then applied on the
 * client thread, so rendering never sees a half-updated state.
 *
 * <p>To keep memory bounded against a misbehaving server, collection sizes are checked before
 * allocation and string lengths are limited by {@link FriendlyByteBuf#readUtf(int)}; out-of-range
 * values reject the whole payload.
 */
public final class OverlayManager {

    /** Category id for items whose category is not defined. */
    public static final String UNCATEGORIZED = "";

    /**
     * The first byte of every payload must equal this value, and any other value rejects the
     * payload before the op count is read.
     */
    private static final int PROTOCOL_VERSION = 1;
    /**
     * Length limit for labels, tooltips and category names, passed to readUtf.
     */
    private static final int MAX_STRING = 32767;
    /**
     * Length limit for ids, category references and live-player names.
     */
    private static final int MAX_ID = 128;

    /**
     * LinkedHashMap iterates in the order an id was first inserted. Putting an existing id again
     * replaces the value but keeps its position.
     */
    private static final Map<String, OverlayCategory> categories = new LinkedHashMap<>();
    private static final Map<String, OverlayRegion> regions = new LinkedHashMap<>();
    private static final Map<String, OverlayMarker> markers = new LinkedHashMap<>();
    /**
     * Overrides for visibilityWorld only, keyed by category id. visibilityWorld starts as null and
     * currentWorld never returns null, so the first loadVisibility call always reads the file.
     */
    private static final Map<String, Boolean> visibility = new HashMap<>();
    private static String visibilityWorld;

    private OverlayManager() {
    }

    /**
     * Decodes a payload and applies it on the client thread as one update. Malformed payloads are
     * ignored entirely: nothing decoded before the corruption point is applied either, so the map
     * only ever shows a fully-consistent snapshot (or keeps the previous one).
     */
    public static void receive(byte[] data) {
        List<Consumer<Void>> ops;
        try {
            // Decoding runs on the calling thread, and the closures it returns are the only code
            // that touches the shared maps.
            ops = decode(new FriendlyByteBuf(Unpooled.wrappedBuffer(data)));
        } catch (RuntimeException e) {
            // A truncated buffer makes Netty throw IndexOutOfBoundsException, which is a
            // RuntimeException, so it is handled here like any decode error.
            VoxelConstants.getLogger().warn("Ignoring malformed VoxelMap overlay payload: " + e.getMessage());
            return;
        }
        // Ops run in decode order within one task. For example, a clear followed by three puts
        // leaves exactly those three items.
        Minecraft.getInstance().execute(() -> {
            for (Consumer<Void> op : ops) {
                try {
                    op.accept(null);
                } catch (RuntimeException e) {
                    // Defensive per-op isolation; decode already rejected anything malformed.
                    VoxelConstants.getLogger().warn("Ignoring bad VoxelMap overlay op: " + e.getMessage());
                }
            }
        });
    }

    static List<Consumer<Void>> decode(FriendlyByteBuf buf) {
        // readByte is signed, so bytes 0x80 to 0xFF come back negative and never match the
        // version.
        int version = buf.readByte();
        if (version != PROTOCOL_VERSION) {
            throw new IllegalArgumentException("unsupported protocol version " + version);
        }
        int count = buf.readVarInt();
        // Caps the number of ops per payload at 100000.
        if (count < 0 || count > 100_000) {
            throw new IllegalArgumentException("bad op count " + count);
        }
        // Initial capacity is capped at 1024, so a large declared count does not preallocate
        // memory. A buffer shorter than the count claims fails on underflow instead.
        List<Consumer<Void>> ops = new ArrayList<>(Math.min(count, 1024));
        for (int i = 0; i < count; i++) {
            int code = buf.readVarInt();
            switch (code) {
                case 0 -> ops.add(ignored -> clear());
                case 1 -> {
                    // Java evaluates arguments left to right, so this argument order is the wire
                    // order: id, name, an int, a boolean, then a varint.
                    OverlayCategory category = new OverlayCategory(
                            id(buf), buf.readUtf(MAX_STRING),
                            buf.readInt(), buf.readBoolean(), buf.readVarInt());
                    // The category is captured now and stored later on the client thread. A second
                    // definition with the same id replaces the first.
                    ops.add(ignored -> categories.put(category.id(), category));
                }
                case 2 -> {
                    String id = id(buf);
                    ops.add(ignored -> categories.remove(id));
                }
                case 3 -> {
                    OverlayRegion region = readRegion(buf);
                    ops.add(ignored -> regions.put(region.id(), region));
                }
                case 4 -> {
                    String id = id(buf);
                    ops.add(ignored -> regions.remove(id));
                }
                case 5 -> {
                    // Wire order is id, category reference (may be empty), label, tooltip, x, y,
                    // z, an icon hash of up to 64 chars, then color.
                    OverlayMarker marker = new OverlayMarker(
                            id(buf), categoryId(buf), buf.readUtf(MAX_STRING),
                            buf.readUtf(MAX_STRING), buf.readInt(), buf.readInt(), buf.readInt(),
                            buf.readUtf(64), buf.readInt());
                    ops.add(ignored -> markers.put(marker.id(), marker));
                }
                case 6 -> {
                    String id = id(buf);
                    ops.add(ignored -> markers.remove(id));
                }
                case 7 -> {
                    int n = buf.readVarInt();
                    // The manifest size is checked before the list is allocated.
                    if (n < 0 || n > 65536) {
                        throw new IllegalArgumentException("bad manifest size " + n);
                    }
                    List<String> hashes = new ArrayList<>(n);
                    for (int k = 0; k < n; k++) {
                        hashes.add(buf.readUtf(64));
                    }
                    ops.add(ignored -> OverlayIcons.manifest(hashes));
                }
                case 8 -> {
                    String hash = buf.readUtf(64);
                    int total = buf.readVarInt();
                    int offset = buf.readVarInt();
                    // readByteArray rejects chunks longer than 32768 bytes.
                    byte[] chunk = buf.readByteArray(32768);
                    ops.add(ignored -> OverlayIcons.data(hash, total, offset, chunk));
                }
                case 9 -> {
                    // UUID.fromString throws IllegalArgumentException on malformed text, which
                    // rejects the payload.
                    UUID id = UUID.fromString(buf.readUtf(36));
                    String name = buf.readUtf(MAX_ID);
                    int x = buf.readInt();
                    int y = buf.readInt();
                    int z = buf.readInt();
                    // Clamps the varint to 0 to 600000. For example, -5 becomes 0 and 1000000
                    // becomes 600000.
                    int ttl = Math.clamp(buf.readVarInt(), 0,
                            600000);
                    // The timestamp is taken when the op runs on the client thread, not when it is
                    // decoded.
                    ops.add(ignored -> LivePlayers.put(id, name, x, y, z, ttl, System.currentTimeMillis()));
                }
                case 10 -> {
                    UUID id = UUID.fromString(buf.readUtf(36));
                    ops.add(ignored -> LivePlayers.remove(id));
                }
                // An unknown code rejects the payload, because the length of its fields cannot be
                // known and later ops could not be located.
                default -> throw new IllegalArgumentException("unknown op " + code);
            }
        }
        return ops;
    }

    /**
     * Reads the common header, then a shape byte, then the shape's fields, then the optional
     * Y-range flag.
     */
    private static OverlayRegion readRegion(FriendlyByteBuf buf) {
        String id = id(buf);
        String categoryId = categoryId(buf);
        String label = buf.readUtf(MAX_STRING);
        String tooltip = buf.readUtf(MAX_STRING);
        int fill = buf.readInt();
        int stroke = buf.readInt();
        int shape = buf.readByte();
        OverlayRegion region = switch (shape) {
            // The rectangle's four ints are read as x1, z1, x2, z2.
            case 0 -> OverlayRegion.rectangle(id, categoryId, label, tooltip, fill, stroke,
                    buf.readInt(), buf.readInt(), buf.readInt(), buf.readInt());
            case 2 -> {
                int cx = buf.readInt();
                int cz = buf.readInt();
                int radius = buf.readInt();
                // A radius of 0 passes this check, and circle raises it to 1 block.
                if (radius < 0 || radius > 30_000_000) {
                    throw new IllegalArgumentException("bad radius " + radius);
                }
                yield OverlayRegion.circle(id, categoryId, label, tooltip, fill, stroke, cx, cz, radius);
            }
            case 1 -> {
                int n = buf.readVarInt();
                // Polygons need at least 3 points and at most MAX_POINTS. This is checked before
                // the two arrays are allocated.
                if (n < 3 || n > OverlayRegion.MAX_POINTS) {
                    throw new IllegalArgumentException("bad polygon size " + n);
                }
                float[] xs = new float[n];
                float[] zs = new float[n];
                for (int i = 0; i < n; i++) {
                    // Points arrive as ints and are widened to float.
                    xs[i] = buf.readInt();
                    zs[i] = buf.readInt();
                }
                yield new OverlayRegion(id, categoryId, label, tooltip, fill, stroke, xs, zs);
            }
            default -> throw new IllegalArgumentException("unknown shape " + shape);
        };
        // Optional Y range: present iff the flag is true.
        return buf.readBoolean() ? region.yRange(buf.readInt(), buf.readInt()) : region;
    }

    private static String id(FriendlyByteBuf buf) {
        String id = buf.readUtf(MAX_ID);
        // Rejecting the empty id keeps every defined category, region and marker id distinct from
        // UNCATEGORIZED.
        if (id.isEmpty()) {
            throw new IllegalArgumentException("empty id");
        }
        return id;
    }

    /** Category references may be empty (uncategorized), so no non-empty requirement. */
    private static String categoryId(FriendlyByteBuf buf) {
        return buf.readUtf(MAX_ID);
    }

    /**
     * Player visibility overrides are not touched, so preferences survive a server-sent clear.
     */
    public static void clear() {
        categories.clear();
        regions.clear();
        markers.clear();
        LivePlayers.clear();
        OverlayIcons.clearTransfers();
    }

    /**
     * Returns a live view of the map, not a copy, so later ops show through it.
     */
    public static Collection<OverlayRegion> regions() {
        return regions.values();
    }

    public static Collection<OverlayMarker> markers() {
        return markers.values();
    }

    /**
     * Categories are ignored, so a payload that defines only categories still counts as empty.
     */
    public static boolean isEmpty() {
        return regions.isEmpty() && markers.isEmpty();
    }

    public static OverlayCategory category(String id) {
        return categories.get(id);
    }

    /**
     * All known categories, sorted by sort order and then name, followed by an uncategorized entry
     * when any region or marker refers to a category that is not known.
     */
    public static List<OverlayCategory> visibleCategoryList() {
        List<OverlayCategory> list = new ArrayList<>();
        boolean uncategorized = false;
        for (OverlayRegion region : regions.values()) {
            // Any region whose category reference, including the empty one, is not a defined
            // category sets the flag.
            uncategorized |= !categories.containsKey(region.categoryId());
        }
        for (OverlayMarker marker : markers.values()) {
            uncategorized |= !categories.containsKey(marker.categoryId());
        }
        list.addAll(categories.values());
        // Sorts by sortOrder ascending, then by name ignoring case. For example, order 1 "beta"
        // comes before order 2 "Alpha", and with equal order "alpha" comes before "Beta".
        list.sort(Comparator.comparingInt(OverlayCategory::sortOrder)
                .thenComparing(OverlayCategory::name, String.CASE_INSENSITIVE_ORDER));
        if (uncategorized) {
            // Synthetic bucket for items whose category the server never defined, so they can still
            // be toggled rather than appearing unconditionally.
            list.add(new OverlayCategory(UNCATEGORIZED, "", 0xFFAAAAAA, true, Integer.MAX_VALUE));
        }
        return list;
    }

    /**
     * Whether a category is shown. A per-player override (saved locally) wins, then the server's
     * default. Unknown/absent categories share the uncategorized override and are visible by default.
     */
    public static boolean isVisible(String categoryId) {
        // Loading first makes sure the overrides belong to the current world.
        loadVisibility();
        OverlayCategory category = categories.get(categoryId);
        // An undefined id is looked up under the UNCATEGORIZED key. For example, a marker in
        // undefined category "x" with no "" override falls through and is visible.
        Boolean override = visibility.get(category == null ? UNCATEGORIZED : categoryId);
        if (override != null) {
            return override;
        }
        return category == null || category.defaultVisible();
    }

    /**
     * Stores the override under categoryId exactly as given, so isVisible finds it for an
     * undefined category only if the caller passes UNCATEGORIZED.
     */
    public static void setVisible(String categoryId, boolean visible) {
        loadVisibility();
        visibility.put(categoryId, visible);
        saveVisibility();
    }

    // ---- Per-player, per-world visibility preference ------------------------------------------
    //
    // Stored as one property per category per world, keyed "world|category".

    private static File visibilityFile() {
        // The path is relative to the game directory, and the file is shared by every world.
        return new File(Minecraft.getInstance().gameDirectory, "config/voxelmap-overlay-categories.properties");
    }

    private static String currentWorld() {
        String world = VoxelConstants.getVoxelMapInstance().getWaypointManager().getCurrentWorldName();
        // A null world name maps to "", so its overrides use the key prefix "|".
        return world == null ? "" : world;
    }

    private static void loadVisibility() {
        String world = currentWorld();
        // Returns early while the world is unchanged, so repeated isVisible calls do not reread
        // the file.
        if (world.equals(visibilityWorld)) {
            return;
        }
        visibilityWorld = world;
        // The map is cleared before reading. If the read fails, overrides stay empty and the world
        // still counts as loaded.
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
        // For example, in world "survival" the key "survival|ores" becomes category "ores".
        String prefix = world + "|";
        for (String key : properties.stringPropertyNames()) {
            if (key.startsWith(prefix)) {
                // parseBoolean yields true only for "true", ignoring case, and anything else
                // becomes false.
                visibility.put(key.substring(prefix.length()), Boolean.parseBoolean(properties.getProperty(key)));
            }
        }
    }

    private static void saveVisibility() {
        Properties properties = new Properties();
        File file = visibilityFile();
        // The file is reread so that entries for other worlds are kept when it is rewritten.
        if (file.isFile()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                VoxelConstants.getLogger().warn("Could not read overlay category settings", e);
                // Returns without writing when the read fails, so a file that could not be read is
                // not replaced by this world's entries alone.
                return;
            }
        }
        String prefix = visibilityWorld + "|";
        // Drops this world's old keys before writing the in-memory map, so the file mirrors that
        // map for this world.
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
