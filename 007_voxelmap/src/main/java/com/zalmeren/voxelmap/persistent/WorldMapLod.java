/*
 * Keeps a five-level pyramid of 256x256 map tiles for the fullscreen world map, both as PNG files
 * on disk and as textures for drawing. Each frame the render thread calls draw, which first
 * applies pending uploads and then chooses a level and walks the visible tiles. A resident tile is
 * drawn directly; otherwise its key goes on the loads deque and the nearest resident ancestor
 * stands in for it. The worker loop started by the constructor answers those loads and, when
 * asked, scans the region zip files to rebuild stale level-0 tiles and the ancestors averaged from
 * them. Both threads share the concurrent sets, the loads deque and the uploads map, and the
 * volatile flags; close sets closed, which ends the worker loop.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_10799;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_638;

/**
 * Level-of-detail pyramid for the fullscreen world map.
 *
 * Level 0 is built from region thumbnails; every level above is an
 * alpha-weighted block average of level 0, stored as 256x256 PNG tiles.
 *
 * The renderer picks one level for the current zoom and draws the visible
 * area with one textured quad per tile at that level.
 *
 * Reading regions and tiles runs on a worker thread, and the render thread
 * applies a limited number of texture uploads per frame.
 */
final class WorldMapLod {
    /**
     * Texels per tile side; at level 0 one tile spans 256 * 8 = 2048 blocks, which is exactly
     * L0_REGIONS regions of 256 blocks.
     */
    static final int TILE = 256;
    /** Levels 0..4: 8, 16, 32, 64, 128 blocks per texel at 256x256 texels. */
    static final int LEVELS = 5;
    /**
     * Texels one region contributes per side at level 0; 256 blocks / 32 = 8 blocks per texel,
     * matching blocksPerTexel(0).
     */
    static final int REGION_TEXELS = 32;
    /** One level-0 tile per 8x8 regions. */
    static final int L0_REGIONS = 8;

    /** Most textures kept resident at once. */
    static final int MAX_TEXTURES = 512;
    /** Above this many visible tiles, a coarser level wins regardless of scale. */
    static final int MAX_VISIBLE = 320;

    private static final int SAMPLES = 64; // samples per side of a region
    /**
     * Part of lodDir; deleteObsolete removes every sibling directory under lod whose name differs
     * from this one.
     */
    private static final String VERSION = "v3";
    /**
     * At most this many textures are created or refreshed per draw call.
     */
    private static final int UPLOADS_PER_FRAME = 8;
    /**
     * draw sets scanRequested once this many milliseconds have passed since the last request, and
     * the worker then starts a new pass.
     */
    private static final long RESCAN_MS = 15_000;
    /**
     * During a pass, dirty ancestors are written at least this often, with the provisional stamp.
     */
    private static final long FLUSH_MS = 3_000;

    /**
     * One thread shared by all instances, so worker-only fields need no locking; a new instance's
     * run only starts after an earlier instance's run has returned.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "VoxelMap World Map LOD");
        t.setDaemon(true);
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    });

    /**
     * Tile (x, z) at a level covers blocks x * tileBlocks(level) up to the next tile edge;
     * equality by value lets a Key be rebuilt anywhere and used as a map key.
     */
    record Key(int level, int x, int z) {
    }

    private record Tile(Key key, class_2960 id, ConfiguredDynamicTexture texture) {
    }

    /**
     * Coordinates of a level-0 tile, the regions to redraw, every region in its group, and full
     * when no tile file existed, so process skips reading it.
     */
    private record Job(int x, int z, List<int[]> stale, List<int[]> all, boolean full) {
    }

    /**
     * Access-ordered (the true passed to super), so get moves an entry to the youngest end and
     * eviction drops the least recently drawn tile.
     */
    static final class Lru<K, V> extends LinkedHashMap<K, V> {
        private final int capacity;
        private final Consumer<V> onEvict;

        Lru(int capacity, Consumer<V> onEvict) {
            super(16, 0.75f, true);
            this.capacity = capacity;
            this.onEvict = onEvict;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Checked after every put, so the map is never more than one entry over capacity and
            // exactly one tile is released per excess insert.
            if (size() > this.capacity) {
                this.onEvict.accept(eldest.getValue());
                return true;
            }
            return false;
        }
    }

    // GPU textures: touched by the render thread only. Fresh pixels arrive via
    // uploads and are applied to the existing texture when there is one.
    private final Lru<Key, Tile> textures = new Lru<>(MAX_TEXTURES, this::release);
    /**
     * resident mirrors the keys of textures so the worker can test them in publish; requested
     * deduplicates queued loads; missing stops tile() from queuing keys that have no file until
     * publish writes one.
     */
    private final Set<Key> resident = ConcurrentHashMap.newKeySet(); // keys that have a texture
    private final Set<Key> requested = ConcurrentHashMap.newKeySet();
    private final Set<Key> missing = ConcurrentHashMap.newKeySet(); // no file on disk yet

    /**
     * Render thread adds to loads and the worker polls; uploads is keyed by tile, so a newer post
     * for the same key replaces pixels that were not yet applied.
     */
    private final LinkedBlockingDeque<Key> loads = new LinkedBlockingDeque<>();
    private final ConcurrentHashMap<Key, int[]> uploads = new ConcurrentHashMap<>();

    // Worker state only.
    private final Map<Key, int[]> ancestors = new HashMap<>();
    /**
     * Ancestor tiles touched since the last flush; flushAncestors writes exactly these and then
     * empties both this set and ancestors.
     */
    private final Set<Key> dirtyAncestors = new HashSet<>();
    /**
     * Stamping these with 1 keeps them older than any level-0 tile (always stamped at least 2), so
     * an interrupted pass leaves them to be rebuilt by the next scan.
     */
    private final Set<Key> provisional = new HashSet<>(); // written mid-pass, restamped when the pass ends
    /**
     * Scratch positions handed to getLodPixelColor; used only on the worker thread.
     */
    private final MutableBlockPos blockPos = new MutableBlockPos(0, 0, 0);
    private final MutableBlockPos loopBlockPos = new MutableBlockPos(0, 0, 0);

    private volatile boolean closed;
    private volatile boolean scanning;
    /**
     * Starts true so the worker runs a pass as soon as it starts.
     */
    private volatile boolean scanRequested = true;
    private volatile float viewX;
    private volatile float viewZ;
    /**
     * Read and written only by draw on the render thread.
     */
    private long lastScanRequest = System.currentTimeMillis();
    private long lastFlush;

    private final PersistentMap map;
    private final class_638 world;
    final File cacheDir;
    final String style;
    private final File lodDir;
    final boolean underground;

    WorldMapLod(PersistentMap map, class_638 world, File cacheDir, String style, boolean underground) {
        this.map = map;
        this.world = world;
        this.cacheDir = cacheDir;
        this.style = style;
        // For example cacheDir/lod/v3/<style>, so each style keeps its own tiles.
        this.lodDir = new File(cacheDir, "lod/" + VERSION + "/" + style);
        this.underground = underground;
        // The task runs until close sets closed; on exit it flushes ancestors and clears uploads.
        WORKER.execute(this::run);
    }

    /**
     * Level 0 gives 8 blocks per texel, level 4 gives 128.
     */
    static int blocksPerTexel(int level) {
        return 8 << level;
    }

    /**
     * Level 0 gives 2048 blocks per tile side, level 4 gives 32768.
     */
    static int tileBlocks(int level) {
        return TILE * blocksPerTexel(level);
    }

    /** The coarsest level whose texels cover at most one screen pixel. */
    static int levelFor(float scale) {
        // scale is screen pixels per block, so blocksPerTexel * scale is pixels per texel; at
        // scale 0.05 level 4 gives 6.4, level 3 3.2, level 2 1.6 and level 1 0.8, so level 1 is
        // returned.
        for (int level = LEVELS - 1; level > 0; level--) {
            if (blocksPerTexel(level) * scale <= 1.001F) return level;
        }
        return 0;
    }

    /** Upper bound on tiles a view of this size needs at this level. */
    static int maxTiles(float viewW, float viewH, int level) {
        // The +1 per axis covers a view that is not aligned to tile edges; a 2400-block width at
        // level 0 gives ceil(2400 / 2048) + 1 = 3 columns.
        int size = tileBlocks(level);
        return ((int) Math.ceil(viewW / size) + 1) * ((int) Math.ceil(viewH / size) + 1);
    }

    /** Alpha-weighted box downsample by an integer factor. */
    static int[] downsample(int[] src, int srcW, int factor) {
        // Rows and columns left over after integer division by factor are dropped.
        int dstW = srcW / factor;
        int dstH = src.length / srcW / factor;
        int[] dst = new int[dstW * dstH];
        downsampleInto(src, srcW, factor, dst, dstW, 0, 0);
        return dst;
    }

    /** Same, writing the block at (dstX, dstY) of a larger image. */
    static void downsampleInto(int[] src, int srcW, int factor, int[] dst, int dstW, int dstX, int dstY) {
        int srcH = src.length / srcW;
        int n = factor * factor;
        for (int y = 0; y < srcH / factor; y++) {
            for (int x = 0; x < srcW / factor; x++) {
                // Each output texel sums factor * factor source texels, which is up to 256 texels
                // when an ancestor is built at level 4.
                long alpha = 0;
                long r = 0;
                long g = 0;
                long b = 0;
                for (int sy = y * factor; sy < (y + 1) * factor; sy++) {
                    for (int sx = x * factor; sx < (x + 1) * factor; sx++) {
                        int color = src[sy * srcW + sx];
                        int a = color >>> 24;
                        alpha += a;
                        // Channels are weighted by alpha so transparent texels add no color; with
                        // factor 2, one opaque white texel and three transparent ones give alpha
                        // 255 / 4 = 63 and r = 255 * 255 / 255 = 255, which is white at quarter
                        // alpha.
                        r += ((color >> 16) & 0xFF) * a;
                        g += ((color >> 8) & 0xFF) * a;
                        b += (color & 0xFF) * a;
                    }
                }
                // A fully transparent block stays fully transparent.
                dst[(dstY + y) * dstW + dstX + x] = alpha == 0 ? 0
                        : (int) (alpha / n) << 24 | (int) (r / alpha) << 16 | (int) (g / alpha) << 8 | (int) (b / alpha);
            }
        }
    }

    /**
     * Bounds are in blocks and scale is pixels per block; uploads are applied first so that
     * textures created this frame are drawn in this frame.
     */
    void draw(class_332 context, float minX, float minZ, float maxX, float maxZ, float scale, int alpha) {
        processUploads();

        // Read by nearest on the worker so that jobs close to the view run first.
        viewX = (minX + maxX) / 2;
        viewZ = (minZ + maxZ) / 2;
        long now = System.currentTimeMillis();
        if (now - this.lastScanRequest > RESCAN_MS) {
            this.lastScanRequest = now;
            this.scanRequested = true;
        }

        // Step to coarser levels until the tiles a screen-sized view needs
        // fit within the visible budget.
        int level = levelFor(scale);
        // Divided by scale, these sizes are in blocks; the budget therefore depends on zoom and
        // screen size, not on the passed bounds.
        float screenW = class_310.method_1551().method_22683().method_4480() / scale;
        float screenH = class_310.method_1551().method_22683().method_4507() / scale;
        int tileBlocks;
        int minTileX;
        int maxTileX;
        int minTileZ;
        int maxTileZ;
        while (true) {
            tileBlocks = tileBlocks(level);
            // Taking ceil minus one stops a bound that lies exactly on a tile edge from adding the
            // next tile, so maxX 2048 at level 0 stays in tile 0; floorDiv puts minX -1 in tile
            // -1.
            minTileX = Math.floorDiv((int) Math.floor(minX), tileBlocks);
            maxTileX = Math.floorDiv((int) Math.ceil(maxX) - 1, tileBlocks);
            minTileZ = Math.floorDiv((int) Math.floor(minZ), tileBlocks);
            maxTileZ = Math.floorDiv((int) Math.ceil(maxZ) - 1, tileBlocks);
            // At scale 0.125 on a 1920x1080 screen, level 0 sees 15360 x 8640 blocks, giving (8 +
            // 1) * (5 + 1) = 54 tiles, which is within 320; level 4 is accepted whatever the
            // count.
            if (level == LEVELS - 1 || maxTiles(screenW, screenH, level) <= MAX_VISIBLE) break;
            level++;
        }

        for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                Key key = new Key(level, tileX, tileZ);
                Tile tile = tile(key);
                if (tile != null) {
                    // Position and size are in blocks, and the whole 256x256 texture is stretched
                    // over tileBlocks.
                    context.method_25293(class_10799.field_56883, tile.id, tileX * tileBlocks, tileZ * tileBlocks, 0.0F, 0.0F, tileBlocks, tileBlocks, TILE, TILE, TILE, TILE, alpha);
                    continue;
                }

                // Fallback while the tile is not loaded yet: walk up until a
                // resident ancestor covers this tile and draw only this tile's
                // part of it.
                if (this.missing.contains(key)) continue;

                // tile() also queues each ancestor it misses, so walking up requests every coarser
                // level until a resident one is found.
                for (int ancestorLevel = level + 1; ancestorLevel < LEVELS; ancestorLevel++) {
                    int factor = 1 << (ancestorLevel - level);
                    int ancestorX = Math.floorDiv(tileX, factor);
                    int ancestorZ = Math.floorDiv(tileZ, factor);
                    Tile ancestor = tile(new Key(ancestorLevel, ancestorX, ancestorZ));
                    if (ancestor == null) continue;

                    // Level-0 tile (5, -3) under a level-2 ancestor: factor 4, ancestor (1, -1),
                    // quadrant 64, so texels (64, 64) to (128, 128) are drawn.
                    int quadrant = TILE / factor;
                    context.method_25293(class_10799.field_56883, ancestor.id,
                            tileX * tileBlocks, tileZ * tileBlocks,
                            (tileX - ancestorX * factor) * quadrant, (tileZ - ancestorZ * factor) * quadrant, tileBlocks, tileBlocks,
                            quadrant, quadrant, TILE, TILE, alpha);
                    break;
                }
            }
        }
    }

    /** Counts as a touch, so tiles on screen never age out of the LRU. */
    private Tile tile(Key key) {
        // requested.add returns false while a load is pending, so each key is queued once;
        // processUploads or load removes it again.
        Tile tile = this.textures.get(key);
        if (tile == null && !this.missing.contains(key) && this.requested.add(key)) {
            this.loads.add(key);
        }
        return tile;
    }

    private void processUploads() {
        int budget = UPLOADS_PER_FRAME;
        for (Key key : this.uploads.keySet()) {
            // Checked before remove, so a call applies at most UPLOADS_PER_FRAME entries and
            // leaves the rest for later frames.
            if (budget-- <= 0) return;
            // Can be null when the worker's exit or close cleared the map during the iteration.
            int[] pixels = this.uploads.remove(key);
            if (pixels == null) continue;

            Tile tile = this.textures.get(key);
            // Existing texture is refilled in place, keeping its id.
            if (tile != null) {
                fill(tile.texture.method_4525(), pixels);
                tile.texture.method_4524();
            } else {
                // The put below can evict the least recently used tile and release its texture,
                // but never this key, since the new entry is the youngest.
                class_1011 image = new class_1011(TILE, TILE, false);
                fill(image, pixels);
                ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap world map LOD", image);
                texture.setSampler(RenderUtils.getSampler(true, false));
                // The instance suffix keeps the ids of different LOD instances apart.
                class_2960 id = class_2960.method_60655("voxelmap", "maplod/" + key.level() + "/" + key.x() + "_" + key.z() + "_" + Integer.toHexString(System.identityHashCode(this)));
                class_310.method_1551().method_1531().method_4616(id, texture);
                this.resident.add(key);
                this.textures.put(key, new Tile(key, id, texture));
            }
            // Removing the key lets tile() request it again if it is evicted later.
            this.requested.remove(key);
        }
    }

    /**
     * Row-major: index i goes to x = i % 256 and y = i / 256, so pixels must hold TILE * TILE
     * values.
     */
    private static void fill(class_1011 image, int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            image.method_61941(i % TILE, i / TILE, pixels[i]);
        }
    }

    /**
     * Called by the Lru when a tile is evicted.
     */
    private void release(Tile tile) {
        this.resident.remove(tile.key);
        class_310.method_1551().method_1531().method_4615(tile.id);
    }

    /**
     * closed makes the worker loop exit and makes post drop any further pixels.
     */
    void close() {
        this.closed = true;
        this.loads.clear();
        for (Tile tile : new ArrayList<>(this.textures.values())) {
            class_310.method_1551().method_1531().method_4615(tile.id);
        }
        this.textures.clear();
        this.resident.clear();
        this.uploads.clear();
    }

    /** Pending tiles, resident textures, and whether a scan is running. */
    long[] stats() {
        // A key whose pixels wait in uploads is still in requested, so it counts in both terms of
        // the first value.
        return new long[]{this.requested.size() + this.uploads.size(), this.textures.size(), this.scanning ? 1 : 0};
    }

    // ---- worker ----

    /**
     * Deletes tiles of every other on-disk version.
     *
     * A symlinked {@code lod} is left alone, so its target is never deleted.
     */
    static void deleteObsolete(File cacheDir) {
        File lod = new File(cacheDir, "lod");
        if (Files.isSymbolicLink(lod.toPath())) return;
        File[] dirs = lod.listFiles();
        if (dirs == null) return;
        for (File dir : dirs) {
            if (dir.getName().equals(VERSION)) continue;
            // Reverse order visits children before their parents, so a directory is empty when its
            // turn to be deleted comes.
            try (Stream<Path> tree = Files.walk(dir.toPath())) {
                tree.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (IOException | RuntimeException e) {
                VoxelConstants.getLogger().warn("Could not delete old world map LOD tiles " + dir.getPath(), e);
            }
        }
    }

    /**
     * Each round gives queued loads priority over a scan, and the scan priority over waiting; the
     * 250 ms poll rechecks closed and scanRequested at least that often.
     */
    private void run() {
        try {
            deleteObsolete(this.cacheDir);
            while (!this.closed) {
                if (drainLoads()) continue;

                if (this.scanRequested) {
                    this.scanRequested = false;
                    this.scanning = true;
                    try {
                        scan();
                    } finally {
                        this.scanning = false;
                    }
                    continue;
                }

                Key key = this.loads.poll(250, TimeUnit.MILLISECONDS);
                if (key != null) load(key);
            }
        } catch (InterruptedException ignored) {
        } catch (RuntimeException | OutOfMemoryError e) {
            VoxelConstants.getLogger().error("World map LOD worker failed", e);
        } finally {
            // Half-built ancestors are written with the provisional stamp, so the next run's scan
            // sees them as older than their level-0 tiles and rebuilds them.
            flushAncestors(1);
            this.uploads.clear(); // stop the UI thread holding pixels nothing will drain
        }
    }

    /** Demand reads outrank the pass. */
    private boolean drainLoads() {
        // Returns true when any load ran, so run loops back and checks for new loads before it
        // starts a scan.
        boolean did = false;
        Key key;
        while (!this.closed && (key = this.loads.poll()) != null) {
            load(key);
            did = true;
        }
        return did;
    }

    /**
     * A key marked missing is also removed from requested, so tile() will not queue it again until
     * publish clears missing.
     */
    private void load(Key key) {
        int[] pixels = readTile(key);
        if (pixels == null) {
            this.missing.add(key);
            this.requested.remove(key);
        } else {
            post(key, pixels);
        }
    }

    /**
     * The posted array is a copy, so the render thread never holds an array that the worker keeps
     * writing.
     */
    private void post(Key key, int[] pixels) {
        if (!this.closed) this.uploads.put(key, pixels.clone());
    }

    /** Freshly written tile data replaces whatever is loaded or requested. */
    private void publish(Key key, int[] pixels) {
        // Only tiles that are resident or pending are sent; others are loaded from the new file
        // when tile() next asks for them.
        this.missing.remove(key);
        if (this.resident.contains(key) || this.requested.contains(key)) post(key, pixels);
    }

    // ---- disk ----

    private File tileFile(Key key) {
        // Key(2, -1, 3) maps to lodDir/2/-1,3.png.
        return new File(this.lodDir, key.level() + "/" + key.x() + "," + key.z() + ".png");
    }

    /** Null means missing or unreadable; an unreadable file is deleted so it gets rebuilt. */
    private int[] readTile(Key key) {
        File file = tileFile(key);
        if (!file.isFile()) return null;
        try (InputStream in = Files.newInputStream(file.toPath()); class_1011 image = class_1011.method_4309(in)) {
            if (image.method_4307() != TILE || image.method_4323() != TILE) throw new IOException("unexpected size");
            int[] pixels = new int[TILE * TILE];
            for (int i = 0; i < pixels.length; i++) pixels[i] = image.method_61940(i % TILE, i / TILE);
            return pixels;
        } catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Could not read world map LOD tile " + file.getPath(), e);
            file.delete();
            return null;
        }
    }

    /**
     * dataTime becomes the file's last-modified time, which scan compares against region times to
     * decide staleness.
     */
    private void writeTile(Key key, int[] pixels, long dataTime) {
        File file = tileFile(key);
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (class_1011 image = new class_1011(TILE, TILE, false)) {
            Files.createDirectories(file.getParentFile().toPath());
            fill(image, pixels);
            image.method_4325(temp);
            temp.setLastModified(dataTime);
            // Move last: a half-written file is never named .png.
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException e) {
            // Deleting the target too leaves no file, so the next scan reads its time as 0 and
            // rebuilds it.
            temp.delete();
            file.delete();
            VoxelConstants.getLogger().warn("Could not write world map LOD tile " + file.getPath(), e);
        }
    }

    // ---- pass ----

    private void scan() {
        // Taken before listing, so a region saved during the pass is newer than the tiles stamped
        // with cutoff and is picked up next pass.
        long cutoff = System.currentTimeMillis();
        String[] names = this.cacheDir.list();
        if (names == null) return;

        Map<Key, List<int[]>> groups = new HashMap<>();
        Map<String, Long> regionTimes = new HashMap<>();
        for (String name : names) {
            // Names are expected as x,z.zip; a name without a comma or with non-numeric parts
            // throws and is skipped.
            if (!name.endsWith(".zip")) continue;
            int comma = name.indexOf(',');
            try {
                int regionX = Integer.parseInt(name.substring(0, comma));
                int regionZ = Integer.parseInt(name.substring(comma + 1, name.length() - 4));
                // floorDiv groups regions into level-0 tiles, so regions 0 to 7 go to tile 0 and
                // region -1 goes to tile -1.
                groups.computeIfAbsent(new Key(0, Math.floorDiv(regionX, L0_REGIONS), Math.floorDiv(regionZ, L0_REGIONS)), k -> new ArrayList<>()).add(new int[]{regionX, regionZ});
                regionTimes.put(name, new File(this.cacheDir, name).lastModified());
            } catch (RuntimeException ignored) {
            }
        }

        List<Job> jobs = new ArrayList<>();
        for (var group : groups.entrySet()) {
            Key key = group.getKey();
            long tileTime = tileFile(key).lastModified(); // missing => 0 => every region is newer
            List<int[]> stale = new ArrayList<>();
            for (int[] region : group.getValue()) {
                // A region is stale when no tile exists or its zip is newer than the tile file.
                if (tileTime == 0 || regionTimes.get(region[0] + "," + region[1] + ".zip") > tileTime) stale.add(region);
            }
            if (!stale.isEmpty()) {
                jobs.add(new Job(key.x(), key.z(), stale, group.getValue(), tileTime == 0));
                continue;
            }
            // Level 0 is current, but an ancestor is older than it: rebuild
            // only the ancestors from the existing level-0 tile.
            for (int level = 1; level < LEVELS; level++) {
                int factor = 1 << level;
                // An ancestor that is missing (0) or provisional (1) is older than any level-0
                // stamp, so the job redoes only the ancestors from the level-0 file.
                if (tileFile(new Key(level, Math.floorDiv(key.x(), factor), Math.floorDiv(key.z(), factor))).lastModified() < tileTime) {
                    jobs.add(new Job(key.x(), key.z(), stale /*empty*/, group.getValue(), false));
                    break;
                }
            }
        }

        this.lastFlush = System.currentTimeMillis();
        while (!jobs.isEmpty() && !this.closed) {
            drainLoads();
            // The nearest job is chosen again on every iteration, so the order follows the view as
            // it moves.
            Job job = jobs.remove(nearest(jobs));
            process(job, cutoff);
            // Periodic flushes bound the number of buffered ancestors and show progress on screen
            // before the pass ends.
            if (System.currentTimeMillis() - this.lastFlush > FLUSH_MS) flushAncestors(1);
        }
        if (this.closed) {
            flushAncestors(1);
        } else {
            // The pass finished: stamp its remaining ancestors and every
            // provisional one with the current time.
            long time = System.currentTimeMillis();
            flushAncestors(time);
            // Files written mid-pass with time 1 get the final time, so the next scan treats them
            // as current.
            for (Key key : this.provisional) tileFile(key).setLastModified(time);
            this.provisional.clear();
        }
    }

    private int nearest(List<Job> jobs) {
        int l0TileBlocks = tileBlocks(0);
        // Subtracting 0.5 measures from tile centers: viewX 3072 gives 1.0, which matches tile 1,
        // whose center lies at 1.5 * 2048 = 3072 blocks.
        float cx = this.viewX / l0TileBlocks - 0.5F;
        float cz = this.viewZ / l0TileBlocks - 0.5F;
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < jobs.size(); i++) {
            float dx = jobs.get(i).x() - cx;
            float dz = jobs.get(i).z() - cz;
            float distance = dx * dx + dz * dz;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private void process(Job job, long cutoff) {
        Key key = new Key(0, job.x, job.z);
        // Without a readable tile, every region in the group is redrawn onto a blank tile.
        int[] pixels = job.full ? null : readTile(key);
        List<int[]> stale = job.stale;
        if (pixels == null) { // first write, or a bad file: rebuild from every region
            pixels = new int[TILE * TILE];
            stale = job.all;
        }

        // The tile is stamped with the pass start, or just before any region
        // that could not be read, so that region counts as newer next pass.
        long dataTime = cutoff;
        for (int[] region : stale) {
            drainLoads(); // a demand read must not sit behind a whole tile of regions
            if (this.closed) return;
            int[] region16;
            try {
                region16 = thumbnail(region[0], region[1]);
            } catch (IOException | RuntimeException e) {
                VoxelConstants.getLogger().warn("World map LOD could not read region " + region[0] + "," + region[1], e);
                // One millisecond before the region's time keeps that region newer than the tile,
                // so the next pass retries it.
                dataTime = Math.min(dataTime, new File(this.cacheDir, region[0] + "," + region[1] + ".zip").lastModified() - 1);
                continue;
            }
            // Region 13 in job x 1 starts at column (13 - 8) * 32 = 160.
            int offsetX = (region[0] - job.x * L0_REGIONS) * REGION_TEXELS;
            int offsetZ = (region[1] - job.z * L0_REGIONS) * REGION_TEXELS;
            for (int row = 0; row < REGION_TEXELS; row++) {
                for (int col = 0; col < REGION_TEXELS; col++) {
                    // A region with no file clears its block to transparent.
                    pixels[(offsetZ + row) * TILE + offsetX + col] = region16 == null ? 0 : region16[row * REGION_TEXELS + col];
                }
            }
        }

        if (!stale.isEmpty()) { // level unchanged => its file stands as it is
            // The floor of 2 keeps real stamps above the provisional 1 and the 0 that reads as
            // missing.
            writeTile(key, pixels, Math.max(2, dataTime));
            publish(key, pixels);
        }

        for (int level = 1; level < LEVELS; level++) {
            int factor = 1 << level;
            Key ancestor = new Key(level, Math.floorDiv(job.x, factor), Math.floorDiv(job.z, factor));
            // One buffer per ancestor gathers every job of the pass that falls under it until the
            // next flush.
            int[] buffer = this.ancestors.computeIfAbsent(ancestor, k -> {
                // Seed from disk so the parts of the ancestor this job does
                // not cover are kept.
                int[] tile = readTile(k);
                return tile != null ? tile : new int[TILE * TILE];
            });
            int quadrant = TILE / factor;
            // Level 1 with job x 3: ancestor x 1, quadrant 128, and the tile shrunk to 128 texels
            // lands at column (3 - 2) * 128 = 128.
            downsampleInto(pixels, TILE, factor, buffer, TILE, (job.x - ancestor.x() * factor) * quadrant, (job.z - ancestor.z() * factor) * quadrant);
            this.dirtyAncestors.add(ancestor);
        }
    }

    /**
     * Writes and publishes the dirty ancestors. A time of 1 marks them
     * provisional until the pass finishes and restamps them.
     */
    private void flushAncestors(long dataTime) {
        for (Key key : this.dirtyAncestors) {
            if (dataTime == 1) this.provisional.add(key);
            int[] pixels = this.ancestors.get(key);
            writeTile(key, pixels, dataTime);
            publish(key, pixels);
        }
        this.dirtyAncestors.clear();
        // Clearing the buffers means a later job reseeds from the file that was just written.
        this.ancestors.clear();
        this.lastFlush = System.currentTimeMillis();
    }

    /** 32x32 block-averaged colors, or null when the region has no file. */
    private int[] thumbnail(int x, int z) throws IOException {
        File file = new File(this.cacheDir, x + "," + z + ".zip");
        ThreadManager.awaitSave(file.toPath());

        if (!file.isFile()) return null;
        CompressibleMapData data = new CompressibleMapData(this.world);
        // Unreadable data is an error, so the caller does not stamp past it.
        int readResult = CachedRegion.readCachedData(file, this.world, data);
        // Only a result above zero counts as read; zero or less throws, so process sets the tile
        // stamp below this region's time.
        if (readResult <= 0) throw new IOException("unreadable region " + file.getName());

        int step = 4; // 64 samples across 256 blocks
        int[] samples = new int[SAMPLES * SAMPLES];
        for (int row = 0; row < SAMPLES; row++) {
            for (int col = 0; col < SAMPLES; col++) {
                // Samples are taken at the middle of each 4-block cell, at offsets 2, 6 and so on
                // up to 254, from the region origin x * 256, z * 256.
                samples[row * SAMPLES + col] = this.map.getLodPixelColor(data, this.world, this.blockPos, this.loopBlockPos, this.underground, x * TILE, z * TILE, col * step + step / 2, row * step + step / 2, this.underground);
            }
        }
        // Halving 64 samples to 32 texels averages 2x2 samples, so each texel covers 8 blocks.
        return downsample(samples, SAMPLES, 2);
    }
}
