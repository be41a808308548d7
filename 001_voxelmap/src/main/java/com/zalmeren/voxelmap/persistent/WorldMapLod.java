/*
 * Keeps a pyramid of map tiles for a zoomed-out view. The render thread calls draw, which picks a
 * level, blits resident tiles or a scaled slice of a coarser one, and queues keys that have no
 * texture. A shared worker thread reads PNG tiles from disk or rebuilds them from region zips, and
 * hands pixel arrays back through a concurrent map that draw turns into textures, a few per frame.
 * Textures live in an LRU capped at MAX_TEXTURES, and evicting one frees it in the texture
 * manager. File modification times carry the build state: 0 means no tile, 1 marks a provisional
 * ancestor, and other times are compared with region zips and child tiles to decide what to
 * rebuild. close must be called to stop the worker loop and free the textures.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.mojang.blaze3d.platform.NativeImage;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

// Zoomed-out world map built from 256x256 ARGB PNG tiles: level 0 covers 8x8 cached
// regions at 32 texels per region, levels 1-4 each downsample 2x. A low-priority
// background thread rebuilds tiles whose region zips are newer than the tile, nearest
// to the view first, and then updates the ancestor levels.
final class WorldMapLod {
    /**
     * Texels per tile side; every tile file and texture is TILE x TILE ARGB.
     */
    static final int TILE = 256;
    static final int LEVELS = 5;
    static final int REGION_TEXELS = 32;
    /**
     * Regions per level-0 tile side: 256 / 32 = 8, so a level-0 tile spans 8 x 256 = 2048 blocks.
     */
    static final int L0_REGIONS = TILE / REGION_TEXELS;
    /**
     * Capacity of the texture LRU; the 513th resident texture evicts the least recently looked-up
     * one.
     */
    static final int MAX_TEXTURES = 512;
    /**
     * Upper bound on tiles the window may need at the chosen level; draw steps to coarser levels
     * until maxTiles fits under it.
     */
    static final int MAX_VISIBLE = 320;

    // Samples per side taken from each region before downsampling to its thumbnail.
    private static final int SAMPLES = TILE / REGION_TEXELS * 8;
    /**
     * Folder name under lod/; deleteObsolete removes every sibling folder with another name, so
     * changing it discards all older tiles.
     */
    private static final String VERSION = "v3";
    /**
     * Caps the texture uploads done on the render thread per draw call.
     */
    private static final int UPLOADS_PER_FRAME = 8;
    /**
     * Interval after which draw asks the worker for another scan of the region zips.
     */
    private static final long RESCAN_MS = 15_000;
    /**
     * During a scan, pending ancestor buffers are written at least this often so partial progress
     * shows up.
     */
    private static final long FLUSH_MS = 3_000;

    /**
     * One shared daemon thread at minimum priority runs every instance's loop; because run() loops
     * until closed or failure, a later instance's loop starts only after the earlier one ends.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "VoxelMap World Map LOD");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });

    /**
     * Tile coordinates at a level: tile x covers blocks from x * tileBlocks(level) up to the start
     * of the next tile.
     */
    record Key(int level, int x, int z) {
    }

    private record Tile(Key key, Identifier id, ConfiguredDynamicTexture texture) {
    }

    /**
     * Work for one level-0 tile at (x, z): stale holds regions whose zips are newer than the tile,
     * all holds every region in it, and full means no tile file existed.
     */
    private record Job(int x, int z, List<int[]> stale, List<int[]> all, boolean full) {
    }

    private final PersistentMap map;
    private final ClientLevel world;
    final File cacheDir;
    final String style;
    private final File lodDir;
    final boolean underground;

    /**
     * Render-thread only: draw, processUploads and close touch it, and the eviction callback
     * releases the texture.
     */
    private final Lru<Key, Tile> textures = new Lru<>(MAX_TEXTURES, this::release);
    /**
     * Thread-safe mirror of the keys in textures, so the worker can tell in publish whether a tile
     * currently has a texture.
     */
    private final Set<Key> resident = ConcurrentHashMap.newKeySet();
    /**
     * Keys queued for loading or waiting for upload; tile() adds them, and they are cleared once
     * the texture is made or the file turns out missing.
     */
    private final Set<Key> requested = ConcurrentHashMap.newKeySet();
    /**
     * Keys whose tile file was absent when loaded; draw neither requests them again nor looks for
     * a fallback until publish clears the key.
     */
    private final Set<Key> missing = ConcurrentHashMap.newKeySet();
    private final LinkedBlockingDeque<Key> loads = new LinkedBlockingDeque<>();
    /**
     * Pixel arrays passed from the worker to the render thread; a newer post for the same key
     * replaces one not yet uploaded.
     */
    private final ConcurrentHashMap<Key, int[]> uploads = new ConcurrentHashMap<>();
    /**
     * Worker-only buffers for ancestor tiles (levels 1-4) being updated, kept until the next
     * flushAncestors.
     */
    private final Map<Key, int[]> ancestors = new HashMap<>();
    private final Set<Key> dirtyAncestors = new HashSet<>();
    /**
     * Ancestor keys written with the provisional timestamp 1 during the current scan.
     */
    private final Set<Key> provisional = new HashSet<>();
    /**
     * Scratch positions handed to getLodPixelColor on the worker thread.
     */
    private final MutableBlockPos blockPos = new MutableBlockPos(0, 0, 0);
    private final MutableBlockPos loopBlockPos = new MutableBlockPos(0, 0, 0);
    private volatile boolean closed;
    private volatile boolean scanning;
    private volatile boolean scanRequested = true;
    /**
     * View center in blocks, written by draw and read by the worker in nearest.
     */
    private volatile float viewX;
    private volatile float viewZ;
    /**
     * scanRequested already starts true, so the first scan runs without waiting RESCAN_MS.
     */
    private long lastScanRequest = System.currentTimeMillis();
    private long lastFlush;

    WorldMapLod(PersistentMap map, ClientLevel world, File cacheDir, String style, boolean underground) {
        this.map = map;
        this.world = world;
        this.cacheDir = cacheDir;
        this.style = style;
        lodDir = new File(cacheDir, "lod/" + VERSION + "/" + style);
        this.underground = underground;
        WORKER.execute(this::run);
    }

    /**
     * A level-0 texel covers 8 blocks and each level doubles it: 8, 16, 32, 64, 128.
     */
    static int blocksPerTexel(int level) {
        return 8 << level;
    }

    /**
     * Blocks per tile side: 2048 at level 0 up to 32768 at level 4.
     */
    static int tileBlocks(int level) {
        return TILE * blocksPerTexel(level);
    }

    // Coarsest level whose texels still cover at most one screen pixel.
    static int levelFor(float pixelsPerBlock) {
        // At 0.05 pixels per block: level 4 gives 128 * 0.05 = 6.4, level 3 3.2, level 2 1.6,
        // level 1 0.8, so level 1 is returned; the 1e-3 slack lets a product a hair above 1 still
        // pass.
        for (int level = LEVELS - 1; level > 0; level--) {
            if (blocksPerTexel(level) * pixelsPerBlock <= 1F + 1e-3F) {
                return level;
            }
        }
        // Level 0 is the fallback even when its texels span more than one pixel.
        return 0;
    }

    static int maxTiles(float widthBlocks, float heightBlocks, int level) {
        int tile = tileBlocks(level);
        // One extra tile per axis covers a view that straddles tile edges; 4000 blocks wide at
        // level 0 needs ceil(4000 / 2048) + 1 = 3 columns.
        return ((int) Math.ceil(widthBlocks / tile) + 1) * ((int) Math.ceil(heightBlocks / tile) + 1);
    }

    static int[] downsample(int[] source, int width, int factor) {
        int outWidth = width / factor;
        // Trailing rows or columns that don't fill a whole factor block are dropped.
        int outHeight = source.length / width / factor;
        int[] out = new int[outWidth * outHeight];
        downsampleInto(source, width, factor, out, outWidth, 0, 0);
        return out;
    }

    /**
     * Writes each factor x factor block average into out at (offsetX, offsetY) with row stride
     * outWidth, so a small result can be placed inside a larger tile.
     */
    static void downsampleInto(int[] source, int width, int factor, int[] out, int outWidth, int offsetX, int offsetY) {
        int height = source.length / width;
        int count = factor * factor;
        for (int y = 0; y < height / factor; y++) {
            for (int x = 0; x < width / factor; x++) {
                long alpha = 0, red = 0, green = 0, blue = 0;
                for (int sy = y * factor; sy < (y + 1) * factor; sy++) {
                    for (int sx = x * factor; sx < (x + 1) * factor; sx++) {
                        int c = source[sy * width + sx];
                        int a = c >>> 24;
                        alpha += a;
                        red += (long) ((c >> 16) & 0xFF) * a; // premultiplied: transparent pixels don't pull colors
                        green += (long) ((c >> 8) & 0xFF) * a;
                        blue += (long) (c & 0xFF) * a;
                    }
                }
                // Alpha is the mean over all factor squared pixels, while color is weighted by
                // alpha: factor 2 with one opaque 0xFFFF0000 and three transparent pixels gives
                // alpha 255 / 4 = 63 and red 255 * 255 / 255 = 255, so 0x3FFF0000. An
                // all-transparent block yields 0.
                out[(offsetY + y) * outWidth + offsetX + x] = alpha == 0 ? 0
                        : ((int) (alpha / count) << 24) | ((int) (red / alpha) << 16) | ((int) (green / alpha) << 8) | (int) (blue / alpha);
            }
        }
    }

    void draw(GuiGraphicsExtractor graphics, float leftX, float topY, float rightX, float bottomY, float pixelsPerBlock, int color) {
        // Uploads run first so tiles the worker finished since the last frame are drawn in this
        // one.
        processUploads();
        viewX = (leftX + rightX) / 2F;
        viewZ = (topY + bottomY) / 2F;

        long now = System.currentTimeMillis();
        if (now - lastScanRequest > RESCAN_MS) {
            lastScanRequest = now;
            scanRequested = true;
        }

        int level = levelFor(pixelsPerBlock);
        // The tile budget is judged from the whole window size in blocks, not from the passed
        // rectangle.
        float screenBlocksX = Minecraft.getInstance().getWindow().getScreenWidth() / pixelsPerBlock;
        float screenBlocksY = Minecraft.getInstance().getWindow().getScreenHeight() / pixelsPerBlock;
        int tile;
        int minTileX;
        int maxTileX;
        int minTileZ;
        int maxTileZ;
        // Step to coarser levels until the tile count for the screen size fits MAX_VISIBLE.
        while (true) {
            tile = tileBlocks(level);
            minTileX = Math.floorDiv((int) Math.floor(leftX), tile);
            // The -1 keeps a right or bottom edge lying exactly on a tile boundary from pulling in
            // the next tile: rightX 2048 at level 0 gives floorDiv(2047, 2048) = 0.
            maxTileX = Math.floorDiv((int) Math.ceil(rightX) - 1, tile);
            minTileZ = Math.floorDiv((int) Math.floor(topY), tile);
            maxTileZ = Math.floorDiv((int) Math.ceil(bottomY) - 1, tile);
            if (level == LEVELS - 1 || maxTiles(screenBlocksX, screenBlocksY, level) <= MAX_VISIBLE) {
                break;
            }
            level++;
        }

        for (int tileZ = minTileZ; tileZ <= maxTileZ; tileZ++) {
            for (int tileX = minTileX; tileX <= maxTileX; tileX++) {
                Key key = new Key(level, tileX, tileZ);
                // tile() also queues the key for loading when it has no texture.
                Tile loaded = tile(key);
                if (loaded != null) {
                    // The destination is in block coordinates, one tile of tileBlocks(level)
                    // blocks, sampling the whole 256x256 texture.
                    graphics.blit(RenderPipelines.GUI_TEXTURED, loaded.id(), tileX * tile, tileZ * tile,
                            0.0F, 0.0F, tile, tile, TILE, TILE, TILE, TILE, color);
                } else if (!missing.contains(key)) {
                    // Fallback: upscale the nearest coarser level already resident.
                    for (int up = level + 1; up < LEVELS; up++) {
                        // Each lookup here also queues the coarser key, so walking up requests
                        // ancestors until a resident one is found.
                        int factor = 1 << (up - level);
                        int px = Math.floorDiv(tileX, factor);
                        int py = Math.floorDiv(tileZ, factor);
                        Tile parent = tile(new Key(up, px, py));
                        if (parent != null) {
                            int section = TILE / factor;
                            // The source rectangle is the child's section of the parent: for level
                            // 0 tile (5, -3) and up = 2, factor 4 gives parent (1, -1), section 64
                            // texels, and u, v = (5 - 4) * 64, (-3 + 4) * 64 = 64, 64.
                            graphics.blit(RenderPipelines.GUI_TEXTURED, parent.id(), tileX * tile, tileZ * tile,
                                    (tileX - px * factor) * section, (tileZ - py * factor) * section,
                                    tile, tile, section, section, TILE, TILE, color);
                            break;
                        }
                    }
                }
            }
        }
    }

    private Tile tile(Key key) {
        Tile loaded = textures.get(key);
        // The requested.add guard keeps a key from being queued again while a load or upload is
        // still pending.
        if (loaded == null && !missing.contains(key) && requested.add(key)) {
            loads.add(key);
        }
        return loaded;
    }

    private void processUploads() {
        int uploaded = 0;
        for (Key key : uploads.keySet()) {
            // The counter includes skipped keys, so at most eight keys are visited per frame.
            if (uploaded++ >= UPLOADS_PER_FRAME) {
                break;
            }
            int[] pixels = uploads.remove(key);
            // A key can vanish between iteration and removal when the worker clears uploads on
            // exit.
            if (pixels == null) {
                continue;
            }
            Tile existing = textures.get(key);
            // An existing texture is refilled in place and uploaded again, keeping its id.
            if (existing != null) {
                fill(existing.texture().getPixels(), pixels);
                existing.texture().upload();
            } else {
                NativeImage image = new NativeImage(TILE, TILE, false);
                fill(image, pixels);
                ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap world map LOD", image);
                texture.setSampler(RenderUtils.getSampler(true, false));
                // The instance hash in the id keeps textures of separate LOD instances apart.
                Identifier id = Identifier.fromNamespaceAndPath("voxelmap",
                        "maplod/" + key.level() + "/" + key.x() + "_" + key.z() + "_" + Integer.toHexString(System.identityHashCode(this)));
                Minecraft.getInstance().getTextureManager().register(id, texture);
                resident.add(key);
                // This put may evict the least recently used tile, whose release drops it from
                // resident and frees its texture.
                textures.put(key, new Tile(key, id, texture));
            }
            // Clearing requested lets a later miss, such as after eviction, queue the key again.
            requested.remove(key);
        }
    }

    private static void fill(NativeImage image, int[] pixels) {
        for (int i = 0; i < pixels.length; i++) {
            // Row-major: index i maps to column i % 256 and row i / 256.
            image.setPixel(i % TILE, i / TILE, pixels[i]);
        }
    }

    /**
     * Called by the LRU on eviction; publish then stops pushing updates for the key unless it is
     * requested again.
     */
    private void release(Tile tile) {
        resident.remove(tile.key());
        Minecraft.getInstance().getTextureManager().release(tile.id());
    }

    void close() {
        // Setting closed first makes the worker leave its loop and makes post drop further pixel
        // arrays.
        closed = true;
        loads.clear();
        // Iterates a copy; textures are released here directly, without the eviction callback.
        for (Tile tile : new ArrayList<>(textures.values())) {
            Minecraft.getInstance().getTextureManager().release(tile.id());
        }
        textures.clear();
        resident.clear();
        uploads.clear();
    }

    // {queued+pending, resident, scanning}
    long[] stats() {
        return new long[]{requested.size() + uploads.size(), textures.size(), scanning ? 1 : 0};
    }

    // Deletes LOD directories of versions other than the current one.
    static void deleteObsolete(File cacheDir) {
        File lod = new File(cacheDir, "lod");
        // The whole cleanup is skipped when lod is a symbolic link, so no deletion goes through a
        // linked folder.
        if (Files.isSymbolicLink(lod.toPath())) {
            return;
        }
        File[] versions = lod.listFiles();
        if (versions == null) {
            return;
        }
        for (File version : versions) {
            if (!version.getName().equals(VERSION)) {
                try (Stream<Path> paths = Files.walk(version.toPath())) {
                    // Reverse path order deletes files before the folders that contain them, so
                    // each folder is empty when its turn comes.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                } catch (IOException | RuntimeException exception) {
                    VoxelConstants.getLogger().warn("Could not delete old world map LOD tiles " + version.getPath(), exception);
                }
            }
        }
    }

    private void run() {
        try {
            deleteObsolete(cacheDir);
            while (!closed) {
                // Pending loads always go before a scan, and the loop checks again after draining
                // in case more arrived.
                if (drainLoads()) {
                    continue;
                }
                if (scanRequested) {
                    scanRequested = false;
                    scanning = true;
                    try {
                        scan();
                    } finally {
                        scanning = false;
                    }
                    continue;
                }
                // A blocking poll with a timeout, so closed and scanRequested are rechecked at
                // least every 250 ms while idle.
                Key key = loads.poll(250, TimeUnit.MILLISECONDS);
                if (key != null) {
                    load(key);
                }
            }
        } catch (InterruptedException exception) {
            // shutting down
        } catch (RuntimeException | OutOfMemoryError exception) {
            VoxelConstants.getLogger().error("World map LOD worker failed", exception);
        } finally {
            flushAncestors(1L); // 1 marks the flushed tiles as provisional
            uploads.clear();
        }
    }

    private boolean drainLoads() {
        // Returns whether any key was handled, letting run recheck the queue before starting a
        // scan.
        boolean any = false;
        Key key;
        while (!closed && (key = loads.poll()) != null) {
            load(key);
            any = true;
        }
        return any;
    }

    private void load(Key key) {
        int[] pixels = readTile(key);
        // An absent or unreadable file marks the key missing and ends the request, so draw stops
        // asking for it.
        if (pixels == null) {
            missing.add(key);
            requested.remove(key);
            return;
        }
        post(key, pixels);
    }

    private void post(Key key, int[] pixels) {
        if (!closed) {
            // The copy decouples the queued array from the caller's buffer.
            uploads.put(key, pixels.clone());
        }
    }

    private void publish(Key key, int[] pixels) {
        // The tile now exists on disk, so a key marked missing becomes loadable again.
        missing.remove(key);
        // Only tiles with a texture or awaiting upload are pushed; others are read from disk when
        // draw next asks for them.
        if (resident.contains(key) || requested.contains(key)) {
            post(key, pixels);
        }
    }

    private File tileFile(Key key) {
        // Layout: lod/<version>/<style>/<level>/<x>,<z>.png under the cache folder.
        return new File(lodDir, key.level() + "/" + key.x() + "," + key.z() + ".png");
    }

    private int[] readTile(Key key) {
        File file = tileFile(key);
        if (!file.isFile()) {
            return null;
        }
        try (InputStream stream = Files.newInputStream(file.toPath());
             NativeImage image = NativeImage.read(stream)) {
            // A tile of any other size is treated as corrupt.
            if (image.getWidth() != TILE || image.getHeight() != TILE) {
                throw new IOException("unexpected size");
            }
            int[] pixels = new int[TILE * TILE];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = image.getPixel(i % TILE, i / TILE);
            }
            return pixels;
        } catch (IOException | RuntimeException exception) {
            VoxelConstants.getLogger().warn("Could not read world map LOD tile " + file.getPath(), exception);
            // The bad file is deleted so the next scan sees no tile (timestamp 0) and rebuilds it.
            file.delete();
            return null;
        }
    }

    private void writeTile(Key key, int[] pixels, long modified) {
        File file = tileFile(key);
        // The tile is written to a temporary file and then moved over the target atomically, so a
        // reader never sees a half-written PNG.
        File temp = new File(file.getParentFile(), file.getName() + ".tmp");
        try (NativeImage image = new NativeImage(TILE, TILE, false)) {
            Files.createDirectories(file.getParentFile().toPath());
            fill(image, pixels);
            image.writeToFile(temp);
            // The build time is set before the move so the tile appears under its real name
            // already carrying its final timestamp.
            temp.setLastModified(modified);
            Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException | RuntimeException exception) {
            temp.delete();
            // On failure the target is removed too, so an old tile with a newer timestamp can't
            // hide that the rebuild failed.
            file.delete();
            VoxelConstants.getLogger().warn("Could not write world map LOD tile " + file.getPath(), exception);
        }
    }

    private void scan() {
        // Tiles built during this scan are stamped with this start time, so zips saved while the
        // scan runs look newer and are picked up by the next scan.
        long scanStart = System.currentTimeMillis();
        String[] names = cacheDir.list();
        if (names == null) {
            return;
        }
        Map<Key, List<int[]>> byTile = new HashMap<>();
        Map<String, Long> regionTimes = new HashMap<>();
        for (String name : names) {
            if (name.endsWith(".zip")) {
                // Names without a comma make substring throw and non-numbers make parseInt throw;
                // both are caught below and the name is skipped.
                int comma = name.indexOf(',');
                try {
                    int rx = Integer.parseInt(name.substring(0, comma));
                    int rz = Integer.parseInt(name.substring(comma + 1, name.length() - 4));
                    // Regions group into level-0 tiles of 8 x 8: region (-1, 9) falls in tile
                    // (floorDiv(-1, 8), floorDiv(9, 8)) = (-1, 1).
                    byTile.computeIfAbsent(new Key(0, Math.floorDiv(rx, L0_REGIONS), Math.floorDiv(rz, L0_REGIONS)), key -> new ArrayList<>()).add(new int[]{rx, rz});
                    regionTimes.put(name, new File(cacheDir, name).lastModified());
                } catch (RuntimeException ignored) {
                    // not a region zip
                }
            }
        }

        List<Job> jobs = new ArrayList<>();
        for (Map.Entry<Key, List<int[]>> entry : byTile.entrySet()) {
            Key key = entry.getKey();
            long tileTime = tileFile(key).lastModified();
            List<int[]> stale = new ArrayList<>();
            for (int[] region : entry.getValue()) {
                // A tile time of 0 means no tile file, so every region is stale; otherwise only
                // zips modified after the tile are.
                if (tileTime == 0 || regionTimes.get(region[0] + "," + region[1] + ".zip") > tileTime) {
                    stale.add(region);
                }
            }
            if (!stale.isEmpty()) {
                jobs.add(new Job(key.x(), key.z(), stale, entry.getValue(), tileTime == 0));
                continue;
            }
            // The tile is current, but if any ancestor file is older, or absent with time 0, a job
            // with an empty stale list only redoes the downsampling into ancestors.
            for (int level = 1; level < LEVELS; level++) {
                int factor = 1 << level;
                if (tileFile(new Key(level, Math.floorDiv(key.x(), factor), Math.floorDiv(key.z(), factor))).lastModified() < tileTime) {
                    jobs.add(new Job(key.x(), key.z(), stale, entry.getValue(), false));
                    break;
                }
            }
        }

        lastFlush = System.currentTimeMillis();
        // Jobs run nearest to the current view first, and drainLoads between them keeps on-screen
        // requests from waiting for the whole scan.
        while (!jobs.isEmpty() && !closed) {
            drainLoads();
            Job job = jobs.remove(nearest(jobs));
            process(job, scanStart);
            if (System.currentTimeMillis() - lastFlush > FLUSH_MS) {
                flushAncestors(1L); // housekeeping flush, provisional
            }
        }
        if (closed) {
            flushAncestors(1L);
            return;
        }
        // Finished: stamp provisional ancestor tiles with their real times so later
        // scans do not rebuild them.
        long finishTime = System.currentTimeMillis();
        flushAncestors(finishTime);
        for (Key key : provisional) {
            tileFile(key).setLastModified(finishTime);
        }
        provisional.clear();
    }

    private int nearest(List<Job> jobs) {
        // View center in level-0 tile units, shifted by half a tile so it compares with tile
        // centers: viewX 3072 gives 3072 / 2048 - 0.5 = 1.0, a distance of 0 to tile 1, which
        // spans blocks 2048 to 4096.
        float viewXc = viewX / tileBlocks(0) - 0.5F;
        float viewZc = viewZ / tileBlocks(0) - 0.5F;
        int best = 0;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < jobs.size(); i++) {
            float dx = jobs.get(i).x() - viewXc;
            float dz = jobs.get(i).z() - viewZc;
            float distance = dx * dx + dz * dz;
            // The strict comparison keeps the earliest job among equal distances.
            if (distance < bestDistance) {
                bestDistance = distance;
                best = i;
            }
        }
        return best;
    }

    private void process(Job job, long scanStart) {
        Key key = new Key(0, job.x(), job.z());
        // A partial job reuses the tile on disk and overwrites only stale regions; if that read
        // fails it starts blank and redraws every region.
        int[] pixels = job.full() ? null : readTile(key);
        List<int[]> regions = job.stale();
        if (pixels == null) {
            pixels = new int[TILE * TILE]; // missing cells stay transparent
            regions = job.all();
        }
        long tileTime = scanStart;
        for (int[] region : regions) {
            drainLoads();
            if (closed) {
                return;
            }
            int[] thumbnail;
            try {
                thumbnail = thumbnail(region[0], region[1]);
            } catch (IOException | RuntimeException exception) {
                // Keep the old pixels and stamp the tile just behind the broken zip
                // so it is retried next scan.
                VoxelConstants.getLogger().warn("World map LOD could not read region " + region[0] + "," + region[1], exception);
                tileTime = Math.min(tileTime, new File(cacheDir, region[0] + "," + region[1] + ".zip").lastModified() - 1);
                continue;
            }
            // Cell offset in texels: region 13 in tile 1 lands at (13 - 8) * 32 = 160.
            int offsetX = (region[0] - job.x() * L0_REGIONS) * REGION_TEXELS;
            int offsetY = (region[1] - job.z() * L0_REGIONS) * REGION_TEXELS;
            for (int y = 0; y < REGION_TEXELS; y++) {
                for (int x = 0; x < REGION_TEXELS; x++) {
                    // A zip that has disappeared yields a null thumbnail and clears its cell to
                    // transparent.
                    pixels[(offsetY + y) * TILE + offsetX + x] = thumbnail == null ? 0 : thumbnail[y * REGION_TEXELS + x];
                }
            }
        }
        // An ancestor-only job has no regions, so the level-0 file and its timestamp are left
        // untouched.
        if (!regions.isEmpty()) {
            // Timestamps 0 and 1 are reserved for no tile and provisional, so the stamp is at
            // least 2.
            writeTile(key, pixels, Math.max(2L, tileTime));
            publish(key, pixels);
        }
        for (int level = 1; level < LEVELS; level++) {
            int factor = 1 << level;
            Key ancestor = new Key(level, Math.floorDiv(job.x(), factor), Math.floorDiv(job.z(), factor));
            // Each ancestor buffer is read from disk, or made blank, once per flush cycle, then
            // reused by every job under it until flushed.
            int[] buffer = ancestors.computeIfAbsent(ancestor, a -> {
                int[] existing = readTile(a);
                return existing != null ? existing : new int[TILE * TILE];
            });
            int section = TILE / factor;
            // The 256x256 tile shrinks into a section of 256 / factor texels: at level 2, factor
            // 4, job x 5 has ancestor x 1 and lands at x offset (5 - 4) * 64 = 64.
            downsampleInto(pixels, TILE, factor, buffer, TILE,
                    (job.x() - ancestor.x() * factor) * section, (job.z() - ancestor.z() * factor) * section);
            dirtyAncestors.add(ancestor);
        }
    }

    private void flushAncestors(long modified) {
        for (Key key : dirtyAncestors) {
            // Timestamp 1 is older than any level-0 tile, so the next scan's ancestor check
            // rebuilds these unless this scan finishes and restamps them.
            if (modified == 1) {
                provisional.add(key);
            }
            int[] pixels = ancestors.get(key);
            writeTile(key, pixels, modified);
            publish(key, pixels);
        }
        dirtyAncestors.clear();
        // Clearing the buffers makes later jobs re-read the ancestors from disk, where the flushed
        // pixels now are.
        ancestors.clear();
        lastFlush = System.currentTimeMillis();
    }

    private int[] thumbnail(int rx, int rz) throws IOException {
        File file = new File(cacheDir, rx + "," + rz + ".zip");
        ThreadManager.awaitSave(file.toPath());
        // A missing zip returns null, which process turns into a transparent cell.
        if (!file.isFile()) {
            return null;
        }
        CompressibleMapData data = new CompressibleMapData(world);
        if (CachedRegion.readCachedData(file, world, data) <= 0) {
            // An empty or failed read is raised as an IOException so process keeps the old pixels
            // and marks the tile for retry.
            throw new IOException("unreadable region " + file.getName());
        }
        // 64 samples per side at 4-block spacing cover the 256-block region, each taken at the
        // middle of its 4-block cell: offsets 2, 6, ..., 254.
        int step = 4; // blocks between samples
        int[] samples = new int[SAMPLES * SAMPLES];
        for (int z = 0; z < SAMPLES; z++) {
            for (int x = 0; x < SAMPLES; x++) {
                samples[z * SAMPLES + x] = map.getLodPixelColor(data, world, blockPos, loopBlockPos, underground,
                        rx * 256, rz * 256,
                        x * step + step / 2, z * step + step / 2, underground);
            }
        }
        // Halving 64 samples gives the 32x32 thumbnail, one texel per 8 blocks.
        return downsample(samples, SAMPLES, 2);
    }

    static final class Lru<K, V> extends LinkedHashMap<K, V> {
        private final int capacity;
        private final Consumer<V> onEvict;

        Lru(int capacity, Consumer<V> onEvict) {
            // Access order makes get move an entry to the newest end, so the eldest entry is the
            // least recently used.
            super(16, 0.75F, true);
            this.capacity = capacity;
            this.onEvict = onEvict;
        }

        @Override
        protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
            // Called after each put; once size passes capacity, the eldest value is handed to
            // onEvict and then removed.
            if (size() > capacity) {
                onEvict.accept(eldest.getValue());
                return true;
            }
            return false;
        }
    }
}
