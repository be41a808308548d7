/*
 * Drives an oblique, rotatable 3D view of the persistent map. It keeps a camera made of a center,
 * a focus height, an animated zoom and a quarter-turn yaw, and builds one transform from world
 * space to backbuffer pixels that screenToWorld, worldToScreen, pick and the renderer all share.
 * Each render call runs updateZoom and then updateMesh, which ranks the square tiles around the
 * center, publishes the wanted Spec for each tile, and submits fine and coarse mesh jobs to a
 * queue drained by a small daemon pool. Workers mesh a tile off-thread and hand the result back to
 * the render thread, where finish uploads it into the static tile cache that every view shares.
 * The generation counter and the cache epoch let late results be discarded after a close, a
 * re-anchor or a cache clear.
 */
package com.zalmeren.voxelmap.map3d;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.ColumnStore;
import com.zalmeren.voxelmap.persistent.GuiPersistentMap;
import com.zalmeren.voxelmap.persistent.PersistentMap;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.persistent.columns.ColumnRun;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTarget;
import com.zalmeren.voxelmap.util.EasingUtils;
import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.class_156;
import net.minecraft.class_2350;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_638;
import net.minecraft.class_9799;
import net.minecraft.class_9801;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector3d;

public final class ObliqueMapView implements AutoCloseable {
    public static final float MIN_ZOOM = 0.5F;
    public static final float MAX_ZOOM = 16.0F;
    public static final int BACKGROUND = 0xFF222222;
    private static final double PITCH = Math.toRadians(60.0D);
    /**
     * Pushed onto the z axis in transform, after the pitch, so the projected terrain lands inside
     * the renderer's depth range.
     */
    private static final double DEPTH = 8192.0D;
    private static final int RELIEF = 32;
    private static final int TILE_CHUNKS = 4;
    /**
     * A tile is 4 chunks, so 64 blocks on a side.
     */
    private static final int TILE = TILE_CHUNKS * 16;
    private static final double BLOCK_PIXELS = 3.0D;
    /**
     * The cache anchor is snapped to multiples of 1024 blocks. It is moved, and the cache is
     * cleared, only when the center drifts more than 16384 blocks from it.
     */
    private static final int ANCHOR_STEP = 1024;
    private static final int REANCHOR = 16384;
    private static final long MISSING_RETRY_MILLIS = 2_000L;
    private static final long FAILURE_RETRY_MILLIS = 5_000L;
    private static final long RECHECK_MILLIS = 2_000L;
    private static final int RECHECKS_PER_FRAME = 256;
    /**
     * Half the processors, clamped to 1..4. For example, 12 processors give 4 workers, and 1
     * processor gives 0, which is raised to 1.
     */
    private static final int WORKERS = Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 1, 4);
    private static final String[] COMPASS = {"N", "E", "S", "W"};
    /**
     * Static, so it outlives any single view. close therefore only trims it, and a new view may
     * find tiles already resident.
     */
    private static final Map3DTileCache TILES = new Map3DTileCache(256L * 1024 * 1024, 8_192);

    private final class_310 minecraft = class_310.method_1551();
    private final MapSettingsManager options = VoxelConstants.getVoxelMapInstance().getMapOptions();
    private final PersistentMap persistentMap = VoxelConstants.getVoxelMapInstance().getPersistentMap();
    private final ColumnStore store = persistentMap.getColumnStore();
    // dimensions with a ceiling are always shown cut just above the player
    private final int ceilingCutY = ceilingCutY(minecraft.field_1687,
            minecraft.field_1724 == null ? Double.NaN : minecraft.field_1724.method_23318());
    private Map3DRenderer renderer;
    private double centerX;
    private double centerZ;
    private double focusY;
    private float zoom = 4.0F;
    private float zoomStart = 4.0F;
    private float zoomGoal = 4.0F;
    private long zoomTime;
    private double zoomAnchorX;
    private double zoomAnchorY;
    private int quarter;
    private int x;
    private int y;
    private int width = 1;
    private int height = 1;
    private final List<Map3DTileCache.Tile> visible = new ArrayList<>();
    /**
     * Last time each tile's chunks were scanned for edits, keyed like the tiles. Entries are
     * pruned to the wanted set in every update.
     */
    private final Map<Long, Long> checkedAt = new HashMap<>();
    /**
     * Number of due change checks spent in the current updateMesh. It is reset every frame and
     * capped by RECHECKS_PER_FRAME.
     */
    private int rechecks;
    /**
     * Last cache epoch this view saw. A different TILES.epoch() resets all pending bookkeeping and
     * cancels running builds.
     */
    private int epoch = -1;
    /**
     * Describes how a tile is built. A resident tile counts as current only while its Spec equals
     * the one wanted for its key.
     */
    record Spec(boolean blocks, int cell, int sides, boolean textured,
                int cutY, int edges) {}
    private record Failure(Spec spec, long at) {}
    /**
     * The id separates two submissions of the same Spec, so finish retires only the entry that
     * belongs to its own job.
     */
    record InFlight(Spec spec, long id) {}
    private final Map<Long, InFlight> inFlight = new HashMap<>();
    private long submitted;
    /**
     * Coarse jobs are tracked by key alone, because a coarse tile is a placeholder that cancelled
     * does not tie to a Spec.
     */
    private final Set<Long> coarseInFlight = new HashSet<>();
    private final Map<Long, Failure> failures = new HashMap<>();
    // volatile: read on worker threads during a build to detect a cancelled build
    private volatile Map<Long, Spec> wanted = Map.of();
    // Bumped to cancel queued builds; read by worker threads.
    private volatile int generation;
    private ExecutorService executor;
    private final Map3DTileQueue queue = new Map3DTileQueue(64);
    /**
     * Any tile whose builtAt is earlier than this is rebuilt by updateMesh.
     */
    private long refreshedAt;
    /**
     * -1 until updateMesh first composes the visible list.
     */
    private int quads = -1;
    /**
     * Start of the current build burst, or -1 when no burst is running. It feeds buildMillis.
     */
    private long buildStarted = -1L;
    private long buildMillis;

    public ObliqueMapView(double centerX, double centerZ) {
        // setCenter also derives focusY from the terrain at the center, which puts the center on
        // the ground.
        setCenter(centerX, centerZ);
    }

    /**
     * Returns Integer.MAX_VALUE, meaning no cut, when there is no level or the comp_643 check
     * fails. Otherwise it returns one above the player's height, or, without a player, a height
     * halfway up the comp_653 span from method_31607. The result is clamped between method_31607
     * and method_31600.
     */
    private static int ceilingCutY(class_638 level, double playerY) {
        if (level == null || !level.method_8597().comp_643()) return Integer.MAX_VALUE;
        int y = Double.isNaN(playerY) ? level.method_31607() + level.method_8597().comp_653() / 2 : class_3532.method_15357(playerY) + 1;
        return Math.clamp(y, level.method_31607(), level.method_31600());
    }

    /**
     * True in the persistent map's cave view, and always in a ceiling dimension. caveY picks the
     * cut height for whichever case applies.
     */
    private boolean cave() {
        return GuiPersistentMap.isCaveView() || ceilingCutY != Integer.MAX_VALUE;
    }

    private int caveY() {
        return GuiPersistentMap.isCaveView() ? GuiPersistentMap.caveY() : ceilingCutY;
    }

    /**
     * Moves the center without re-centering. The focus plane is read from the terrain under the
     * new center, or from the cave height.
     */
    public void setCenter(double x, double z) {
        centerX = x;
        centerZ = z;
        focusY = surfaceY(class_3532.method_15357(x), class_3532.method_15357(z));
    }

    public double getCenterX() {
        return centerX;
    }

    public double getCenterZ() {
        return centerZ;
    }

    /**
     * Sets the start, the goal and the current value together, so no zoom animation runs.
     */
    public void setZoom(float pixelsPerBlock) {
        float clamped = Math.clamp(pixelsPerBlock, MIN_ZOOM, MAX_ZOOM);
        zoomGoal = zoomStart = zoom = clamped;
    }

    /**
     * Returns the goal rather than the animated value, so repeated zoomAt calls compound from the
     * target.
     */
    public float getZoom() {
        return zoomGoal;
    }

    /**
     * Each unit of direction multiplies the goal by 1.26. From 4, a direction of 1 gives 5.04 and
     * a direction of -2 gives about 2.52, clamped to 0.5..16. updateZoom then animates toward the
     * goal over 700 ms, keeping the world point under guiX and guiY fixed.
     */
    public void zoomAt(double guiX, double guiY, double direction) {
        zoomStart = zoom;
        zoomGoal = Math.clamp(zoomGoal * (float) Math.pow(1.26D, direction), MIN_ZOOM, MAX_ZOOM);
        zoomTime = class_156.method_658();
        zoomAnchorX = guiX;
        zoomAnchorY = guiY;
    }

    public void rotate(int quarterTurns) {
        // floorMod keeps the result in 0..3 for negative turns, so rotating -1 from 0 gives 3.
        quarter = Math.floorMod(quarter + quarterTurns, 4);
    }

    public int getQuarterTurns() {
        return quarter;
    }

    /**
     * Finds the world point under the viewport center shifted by the drag, then moves the center
     * by the opposite offset on the focus plane, so the terrain follows the cursor.
     */
    public void pan(double dxGui, double dyGui) {
        double cx = x + width / 2.0D;
        double cy = y + height / 2.0D;
        Vector2d after = screenToWorld(cx + dxGui, cy + dyGui);
        centerX -= after.x - centerX;
        centerZ -= after.y - centerZ;
    }

    /** Returns the world X/Z projected on the current focus plane. */
    public Vector2d screenToWorld(double guiX, double guiY) {
        // guiScale converts GUI units into the backbuffer pixels that transform works in.
        return unproject((guiX - x) * guiScale(), (guiY - y) * guiScale(), focusY);
    }

    /**
     * An origin of 0,0 leaves world coordinates unshifted. Dividing by guiScale converts the pixel
     * result back into GUI units.
     */
    public Vector2d worldToScreen(double worldX, double worldY, double worldZ) {
        Vector3d pixel = transform(0.0D, 0.0D).transformPosition(new Vector3d(worldX, worldY, worldZ));
        return new Vector2d(x + pixel.x / guiScale(), y + pixel.y / guiScale());
    }

    /**
     * Stamping refreshedAt makes updateMesh rebuild every tile built before now. In cave mode the
     * focus jumps to the cut without moving the center; otherwise setFocusY keeps the screen
     * center over the same ground.
     */
    public void refresh() {
        refreshedAt = class_156.method_658();
        if (cave()) {
            focusY = caveY();
            return;
        }
        setFocusY(surfaceY(class_3532.method_15357(centerX), class_3532.method_15357(centerZ)));
    }

    /** True while any tile build is still pending. */
    public boolean isBuilding() {
        // A fine job stops counting as pending once a resident tile carries the Spec it was
        // submitted with, even if its entry has not been retired yet.
        if (!coarseInFlight.isEmpty()) return true;
        for (var pending : inFlight.entrySet()) {
            var present = TILES.get(pending.getKey());
            if (present == null || !present.spec().equals(pending.getValue().spec())) return true;
        }
        return false;
    }

    /** {wanted, gpuPresent, gpuCurrent, inFlight, coarseInFlight, queued, visibleQuads} */
    public long[] autotestStats() {
        Map<Long, Spec> keys = wanted;
        long present = 0, current = 0;
        for (var entry : keys.entrySet()) {
            var tile = TILES.get(entry.getKey());
            if (tile != null) {
                present++;
                if (tile.spec().equals(entry.getValue())) current++;
            }
        }
        return new long[]{keys.size(), present, current, inFlight.size(), coarseInFlight.size(),
                queue.size(), Math.max(0, quads)};
    }

    /** The last composed tiles' quads total, -1 before the first update. Test aid. */
    public int quads() {
        return quads;
    }

    /** The last completed build burst's wall time in milliseconds. Test aid. */
    public long buildMillis() {
        return buildMillis;
    }

    public void render(class_332 graphics, int x, int y, int width, int height) {
        // The viewport must be recorded first, because pixelWidth, pixelHeight and every transform
        // below derive from it.
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        if (renderer == null) renderer = new Map3DRenderer();
        updateZoom();
        updateMesh();
        int pixelWidth = pixelWidth();
        int pixelHeight = pixelHeight();
        // The view is offset by the cache anchor, which submit also hands to the mesher, so tile
        // vertices stay relative to the same origin.
        Matrix4f view = new Matrix4f().set(transform(TILES.anchorX(), TILES.anchorZ()));
        // the lightmap is only applied outside the cave view
        boolean lit = !cave() && options.dynamicLighting;
        VoxelMapRenderTarget target = renderer.render(pixelWidth, pixelHeight, view,
                options.map3dTextured, BACKGROUND,
                lit ? persistentMap.getLightmapColors() : null, visible);
        RenderUtils.blitToScreen(graphics, target.method_71639(), x, y, this.width, this.height, -1);
    }

    /** Returns the world position of the terrain under a GUI point. */
    public Vector3d pick(double guiX, double guiY) {
        // Inverting the transform maps pixel depth 0 and 1 back to world points on the view ray.
        Matrix4d inverse = transform(0.0D, 0.0D).invertAffine();
        double pixelX = (guiX - x) * guiScale();
        double pixelY = (guiY - y) * guiScale();
        Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0D));
        Vector3d far = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0D));
        Vector3d along = new Vector3d(far).sub(near);
        // After dividing by its y component, near plus along times (y minus near.y) is the ray's
        // point at height y, which is how below and the return value step by height.
        along.div(along.y);
        // march down the ray in half-block steps, then refine the first hit by bisection
        class_638 level = minecraft.field_1687;
        // The march starts one block above the cut or above method_31600, falling back to 320 and
        // -64 without a level.
        double top = cave() ? caveY() + 1 : level != null ? level.method_31600() + 1 : 320;
        double bottom = level != null ? level.method_31607() : -64;
        double previous = top;
        for (double candidate = top; candidate >= bottom; candidate -= 0.5D) {
            if (below(near, along, candidate)) {
                double low = candidate;
                double high = previous;
                // Twelve halvings shrink the half-block bracket to about 0.0001 blocks. low always
                // stays at or under the terrain.
                for (int i = 0; i < 12; i++) {
                    double middle = (high + low) / 2.0D;
                    if (below(near, along, middle)) low = middle;
                    else high = middle;
                }
                return new Vector3d(along).mul(low - near.y).add(near);
            }
            previous = candidate;
        }
        // No column along the ray was hit, so the point falls back to the focus plane.
        Vector2d surface = screenToWorld(guiX, guiY);
        return new Vector3d(surface.x, focusY, surface.y);
    }

    /** The ground height at a position, or the focus height where none is known. */
    public double groundY(double worldX, double worldZ) {
        double y = knownGroundY(worldX, worldZ);
        return Double.isNaN(y) ? focusY : y;
    }

    /** The visible ground height, or NaN where nothing is known. */
    public double knownGroundY(double worldX, double worldZ) {
        // Column and region coordinates come from shifts: x >> 4 selects the chunk, x >> 8 the
        // region, and x & 15 the column in the chunk.
        int x = class_3532.method_15357(worldX);
        int z = class_3532.method_15357(worldZ);
        // In the cave view column stays null, so the result always comes from terrainTop and its
        // cut rule.
        ColumnChunk column = cave() ? null : store.chunk(x >> 4, z >> 4);
        ColumnRegion region = column == null ? null : store.region(x >> 8, z >> 8, false);
        // runs tile the column, so the ground block is the topmost non-passable one
        if (region != null) for (ColumnRun run : column.runs(x & 15, z & 15)) {
            var state = region.blockState(run.paletteIndex());
            if (!state.method_26215() && !state.method_26164(class_3481.field_15503)
                    && !state.method_26164(class_3481.field_15475)
                    && (state.method_51367() || !state.method_26227().method_15769())) {
                return run.topY() + 1.0D;
            }
        }
        return terrainTop(x, z);
    }

    /**
     * For example, zoom 4 at a guiScale of 2, with method_4489 at or below 1600, gives 2 GUI units
     * per block.
     */
    public double guiPerBlock() {
        return pixelsPerBlock() / guiScale();
    }

    /** True when the marched ray is at or under the rendered terrain. */
    private boolean below(Vector3d near, Vector3d along, double y) {
        double ground = terrainTop(class_3532.method_15357(near.x + along.x * (y - near.y)),
                class_3532.method_15357(near.z + along.z * (y - near.y)));
        return y <= ground;
    }

    /** The height just above the rendered terrain of a column, or NaN where nothing is known. */
    private double terrainTop(int x, int z) {
        ColumnChunk column = store.chunk(x >> 4, z >> 4);
        if (cave()) {
            int y = column == null ? Integer.MIN_VALUE : column.firstSolidAtOrBelow(x & 15, caveY(), z & 15);
            return y == Integer.MIN_VALUE ? Double.NaN : y + 1.0D;
        }
        if (column != null) {
            int top = column.topNonAir(x & 15, z & 15);
            if (top != Integer.MIN_VALUE) return top + 1.0D;
        }
        int region = persistentMap.getHeightAt(x, z);
        return region == -32768 ? Double.NaN : region;
    }

    @Override
    public void close() {
        // The generation is bumped first, so queued and running jobs see themselves as cancelled
        // and finish discards anything that still arrives.
        generation++;
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        queue.clear();
        if (renderer != null) {
            renderer.close();
            renderer = null;
        }
        visible.clear();
        inFlight.clear();
        coarseInFlight.clear();
        failures.clear();
        // the tile cache is shared across instances
        TILES.trim(Set.of());
    }

    public static void clearCache() {
        // Off the render thread the clear is scheduled through method_1551().execute instead of
        // being run directly.
        if (RenderSystem.isOnRenderThread()) TILES.clear();
        else class_310.method_1551().execute(TILES::clear);
    }

    /**
     * Projects one-block steps east, west, north and south from the center onto the screen and
     * scales each to 12 GUI units, so the letters follow the yaw and pitch. The letter for north
     * is drawn red, and each letter is lifted 4 units.
     */
    public void drawCompass(class_332 graphics, int cx, int cy) {
        class_327 font = minecraft.field_1772;
        Vector2d center = worldToScreen(centerX, focusY, centerZ);
        for (int i = 0; i < 4; i++) {
            double dx = i == 1 ? 1.0D : i == 3 ? -1.0D : 0.0D;
            double northSouth = i == 0 ? -1.0D : i == 2 ? 1.0D : 0.0D;
            Vector2d tip = worldToScreen(centerX + dx, focusY, centerZ + northSouth).sub(center).normalize(12.0D);
            graphics.method_25300(font, COMPASS[i], cx + (int) Math.round(tip.x), cy + (int) Math.round(tip.y) - 4,
                    i == 0 ? 0xFFFF5050 : 0xFFFFFFFF);
        }
    }

    private void updateZoom() {
        if (zoom == zoomGoal) return;
        // The world point under the anchor is sampled before and after the zoom changes, and the
        // center is shifted by the difference, so the point under the cursor stays put.
        Vector2d anchor = screenToWorld(zoomAnchorX, zoomAnchorY);
        long elapsed = class_156.method_658() - zoomTime;
        // After 700 ms zoom snaps to the goal, which ends the animation through the equality check
        // above.
        zoom = elapsed < 700L
                ? EasingUtils.easeOutExpo(zoomStart, zoomGoal, elapsed, 700.0F)
                : zoomGoal;
        Vector2d after = screenToWorld(zoomAnchorX, zoomAnchorY);
        centerX += anchor.x - after.x;
        centerZ += anchor.y - after.y;
    }

    private double guiScale() {
        return minecraft.method_22683().method_4495();
    }

    private int pixelWidth() {
        return Math.max(1, (int) Math.round(width * guiScale()));
    }

    private int pixelHeight() {
        return Math.max(1, (int) Math.round(height * guiScale()));
    }

    private double pixelsPerBlock() {
        // Zoom is scaled by method_4489 / 1600, never below 1. A value of 3200 doubles the pixels
        // per block, while anything up to 1600 leaves zoom unchanged.
        return zoom * Math.max(1.0D, minecraft.method_22683().method_4489() / 1600.0D);
    }

    private double yaw() {
        // Always a diagonal: 45, 135, 225 or 315 degrees.
        return Math.toRadians(45.0D + 90.0D * quarter);
    }

    /** Maps world space, offset by the given origin, into backbuffer pixels. */
    private Matrix4d transform(double originX, double originZ) {
        // Read right to left for a point: shift by the origin minus the center and focus height,
        // turn by the yaw, tilt by the pitch, scale with y flipped so up is up on screen, then
        // center in the viewport and push back by DEPTH.
        double scale = pixelsPerBlock();
        return new Matrix4d()
                .translate(pixelWidth() / 2.0D, pixelHeight() / 2.0D, -DEPTH)
                .scale(scale, -scale, 1.0D)
                .rotateX(PITCH)
                .rotateY(yaw())
                .translate(originX - centerX, -focusY, originZ - centerZ);
    }

    private Vector2d unproject(double pixelX, double pixelY, double planeY) {
        Matrix4d inverse = transform(0.0D, 0.0D).invertAffine();
        Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0D));
        Vector3d far = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0D));
        // t is where the ray through the pixel crosses the plane y = planeY, interpolated between
        // depth 0 and depth 1.
        double t = (planeY - near.y) / (far.y - near.y);
        return new Vector2d(near.x + (far.x - near.x) * t, near.z + (far.z - near.z) * t);
    }

    private void setFocusY(double y) {
        // The center ray is intersected with the new plane while the old focusY is still in the
        // transform. Assigning focusY first would change the ray being intersected.
        Vector2d center = unproject(pixelWidth() / 2.0D, pixelHeight() / 2.0D, y);
        centerX = center.x;
        centerZ = center.y;
        focusY = y;
    }

    private float surfaceY(int x, int z) {
        if (cave()) return caveY();
        double top = terrainTop(x, z);
        if (!Double.isNaN(top)) return (float) top;
        // With neither terrain nor a player, the focus falls back to height 64.
        return minecraft.field_1724 != null ? (float) minecraft.field_1724.method_23318() : 64.0F;
    }

    /** Sample cell size in blocks for a zoom level, at most 16. */
    static int cellFor(double pixelsPerBlock) {
        // Powers of two from 2 / pixelsPerBlock. For example 4 gives 0, raised to 1; 0.5 gives 4;
        // 0.3 gives 6, rounded down to 4; 0.1 gives 20, capped at 16.
        return Math.min(16, Integer.highestOneBit(Math.max(1, (int) (2.0D / pixelsPerBlock))));
    }

    static int visibleSides(int quarter) {
        // Uses the same pitch and yaw as transform, without translation, so only the normals'
        // directions matter.
        Matrix4d view = new Matrix4d().rotateX(PITCH).rotateY(Math.toRadians(45.0D + 90 * quarter));
        int mask = 0;
        for (class_2350 direction : class_2350.class_2353.field_11062) {
            // keep the horizontal sides whose normals point toward the viewer
            if (view.transformDirection(new Vector3d(direction.method_10148(), 0.0D, direction.method_10165())).z > 0.0D) {
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    private static long tileKey(int x, int z) {
        // The tile x fills the high 32 bits. Masking z keeps a negative z from sign-extending over
        // x, so (1, -1) packs to 0x00000001FFFFFFFF. The key is decoded with >> 32 and an int
        // cast.
        return (long) x << 32 | z & 0xFFFFFFFFL;
    }

    private void updateMesh() {
        if (renderer == null) return;
        // The first frame and a large drift both re-anchor. The clear is needed because resident
        // meshes were built relative to the old anchor.
        if (!TILES.anchored() || Math.abs(centerX - TILES.anchorX()) > REANCHOR || Math.abs(centerZ - TILES.anchorZ()) > REANCHOR) {
            TILES.clear();
            TILES.anchor(Math.round((float) (centerX / ANCHOR_STEP)) * ANCHOR_STEP,
                    Math.round((float) (centerZ / ANCHOR_STEP)) * ANCHOR_STEP);
        }
        // A new cache epoch means every pending job targets tiles that no longer exist. Bumping
        // generation makes them cancel, and their bookkeeping is dropped.
        if (epoch != TILES.epoch()) {
            epoch = TILES.epoch();
            generation++;
            inFlight.clear();
            coarseInFlight.clear();
            failures.clear();
            checkedAt.clear();
        }
        long now = class_156.method_658();
        double scale = pixelsPerBlock();
        boolean cave = cave();
        int cutY = cave ? caveY() : Integer.MAX_VALUE;
        // Caves always mesh at one-block cells; elsewhere the cell grows as zoom shrinks.
        int cell = cave ? 1 : cellFor(scale);
        int sides = visibleSides(quarter);
        boolean textured = options.map3dTextured;
        int centerChunkX = class_3532.method_15357(centerX) >> 4;
        int centerChunkZ = class_3532.method_15357(centerZ) >> 4;
        int radius = options.map3dRadius;
        // The block radius is counted in chunks and converted to an inclusive tile range. Only
        // tiles inside it may be meshed as real blocks.
        int minTileX = Math.floorDiv(centerChunkX - radius, TILE_CHUNKS);
        int minTileZ = Math.floorDiv(centerChunkZ - radius, TILE_CHUNKS);
        int maxTileX = Math.floorDiv(centerChunkX + radius, TILE_CHUNKS);
        int maxTileZ = Math.floorDiv(centerChunkZ + radius, TILE_CHUNKS);
        // Below 3 pixels per block, every tile is meshed in the simpler non-block form.
        boolean blocksVisible = cave || scale >= BLOCK_PIXELS;
        // pad the visible footprint so tiles just off screen are kept
        double pad = 45.44D + 0.1D * Math.max(0.5D * pixelWidth() / scale,
                0.5D * pixelHeight() / (scale * Math.sin(PITCH)) + RELIEF);
        double halfX = 0.5D * pixelWidth() / scale + pad;
        double halfZ = 0.5D * pixelHeight() / (scale * Math.sin(PITCH)) + RELIEF + pad;
        Matrix4d view = new Matrix4d().rotateY(yaw());
        // The square scan covers the padded footprint's diagonal plus one tile. The yaw test below
        // then cuts it down to the rotated rectangle.
        int reach = (int) Math.ceil(Math.hypot(halfX, halfZ) / TILE) + 1;
        int centerTileX = Math.floorDiv(class_3532.method_15357(centerX), TILE);
        int centerTileZ = Math.floorDiv(class_3532.method_15357(centerZ), TILE);
        List<long[]> ranked = new ArrayList<>();
        for (int tx = centerTileX - reach; tx <= centerTileX + reach; tx++) {
            for (int tz = centerTileZ - reach; tz <= centerTileZ + reach; tz++) {
                boolean blocks = tx >= minTileX && tx <= maxTileX && tz >= minTileZ && tz <= maxTileZ;
                if (cave && !blocks) continue; // cave views only show tiles inside the block radius
                double worldX = tx * TILE + TILE / 2.0D - centerX;
                double worldZ = tz * TILE + TILE / 2.0D - centerZ;
                Vector3d flat = view.transformDirection(new Vector3d(worldX, 0.0D, worldZ));
                if (Math.abs(flat.x) > halfX || Math.abs(flat.z) > halfZ) continue;
                // Each entry is the packed key, the squared distance from the center, and a flag
                // for whether the tile is in block form. Sorting on the distance makes nearer
                // tiles come first in keys, so they are submitted first.
                ranked.add(new long[]{tileKey(tx, tz), (long) (worldX * worldX + worldZ * worldZ),
                        blocks && blocksVisible ? 1L : 0L});
            }
        }
        ranked.sort(Comparator.comparingLong(tile -> tile[1]));
        Map<Long, Spec> keys = new LinkedHashMap<>();
        for (long[] tile : ranked) {
            boolean blocks = tile[2] == 1L || cave; // the cut always comes as real blocks
            int tx = (int) (tile[0] >> 32);
            int tz = (int) tile[0];
            // The edge bits mark which sides of the tile face another tile inside the block range:
            // bit 1 for x above the minimum, 2 for x below the maximum, 4 and 8 likewise for z.
            int edges = !blocks ? 0 : (tx > minTileX ? 1 : 0) | (tx < maxTileX ? 2 : 0)
                    | (tz > minTileZ ? 4 : 0) | (tz < maxTileZ ? 8 : 0);
            // Block tiles take -1 for sides, and textures apply only to block tiles, so a texture
            // toggle never invalidates the non-block ones.
            keys.put(tile[0], new Spec(blocks, cell, blocks ? -1 : sides, blocks && textured, cutY, edges));
        }
        // Published as a new map rather than mutated, so workers reading it through cancelled see
        // one consistent set.
        wanted = keys;
        TILES.trim(keys.keySet());
        // Cancelled jobs leave the queue without ever running finish, so their in-flight entries
        // must be removed here.
        queue.focus(centerX, centerZ);
        for (var job : queue.dropCancelled()) {
            if (job.coarse()) coarseInFlight.remove(job.key());
            else inFlight.remove(job.key());
        }

        // draw the resident tiles that match the current cut and texture mode
        visible.clear();
        int totalQuads = 0;
        for (long key : keys.keySet()) {
            var tile = TILES.get(key);
            // A tile built for another cut, or in block form with the other texture mode, stays
            // hidden until it is rebuilt. Non-block tiles ignore the texture flag.
            if (tile != null && tile.spec().cutY() == cutY
                    && (!tile.spec().blocks() || tile.spec().textured() == textured)) {
                visible.add(tile);
                totalQuads += tile.quads();
            }
        }
        quads = totalQuads;

        failures.keySet().removeIf(key -> !keys.containsKey(key));
        // drop recheck times for tiles that are no longer wanted
        checkedAt.keySet().retainAll(keys.keySet());
        rechecks = 0;
        // Created lazily, and created again after close has shut it down.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(WORKERS, task -> {
                Thread thread = new Thread(task, "VoxelMap 3D Mesher");
                thread.setDaemon(true);
                return thread;
            });
        }
        // The chunk rectangle, inclusive, inside which the mesher may emit blocks.
        int[] renderableArea = {minTileX * TILE_CHUNKS, minTileZ * TILE_CHUNKS,
                (maxTileX + 1) * TILE_CHUNKS - 1, (maxTileZ + 1) * TILE_CHUNKS - 1};
        // Here the minimum exceeds the maximum, which leaves the rectangle empty.
        if (!blocksVisible) renderableArea = new int[]{1, 1, 0, 0}; // everything is coarse
        if (!cave) {
            // The coarse placeholder is meshed at twice the cell size, capped at 16, without
            // textures or edges. It goes only to tiles with nothing resident and nothing in
            // flight, so the screen fills quickly.
            Spec coarse = new Spec(false, Math.min(16, cell * 2), sides, false, cutY, 0);
            for (long key : keys.keySet()) {
                if (TILES.get(key) != null || coarseInFlight.contains(key) || inFlight.containsKey(key)) continue;
                if (failed(key, coarse, now)) continue;
                submit(key, coarse, renderableArea, true);
            }
        }
        for (var entry : keys.entrySet()) {
            long key = entry.getKey();
            Spec spec = entry.getValue();
            InFlight inFlightTile = inFlight.get(key);
            // The same Spec is already being built; a different Spec is resubmitted, and the older
            // job then cancels itself.
            if (inFlightTile != null && spec.equals(inFlightTile.spec())) continue;

            var tile = TILES.get(key);
            // no new tiles while the cache is full
            if (tile == null && TILES.full()) continue;
            // Because of short-circuiting, changed runs only for tiles that are otherwise current,
            // so the per-frame recheck budget goes only to them.
            boolean stale = tile == null || !tile.spec().equals(spec) || tile.builtAt() < refreshedAt
                    || missingLoaded(tile, now) || changed(key, tile, now);
            if (stale && !failed(key, spec, now)) submit(key, spec, renderableArea, false);
        }
        // A burst ends on the first frame with nothing in flight, and its duration is recorded.
        if (inFlight.isEmpty() && coarseInFlight.isEmpty() && buildStarted >= 0L) {
            buildMillis = now - buildStarted;
            buildStarted = -1L;
        }
    }

    /** Supersession check: a new world, replaced view set, or retargeted job. */
    private boolean cancelled(int build, long key, Spec spec, boolean coarse) {
        Spec want = wanted.get(key);
        // Coarse jobs skip the Spec comparison because they never match a wanted Spec; they are
        // dropped only when the generation changes or the key is no longer wanted.
        return build != generation || want == null || (!coarse && !want.equals(spec));
    }

    private boolean failed(long key, Spec spec, long now) {
        Failure failure = failures.get(key);
        // A failure blocks only the same Spec, and only for 5 seconds. A changed Spec retries at
        // once.
        return failure != null && failure.spec.equals(spec) && now - failure.at < FAILURE_RETRY_MILLIS;
    }

    private boolean changed(long key, Map3DTileCache.Tile tile, long now) {
        Long last = checkedAt.get(key);
        // A tile never checked is always scanned and is not counted against the budget. A recently
        // checked tile returns false without counting. A due tile consumes budget, so the 257th
        // due check in a frame returns false and waits for a later frame.
        if (last != null && (now - last < RECHECK_MILLIS || rechecks++ >= RECHECKS_PER_FRAME)) return false;
        checkedAt.put(key, now);
        // The comparison uses the build's start time, not its finish time, so edits made while the
        // mesher was running still mark the tile stale.
        return changedSince(key, tile.startedAt());
    }

    private boolean changedSince(long key, long captured) {
        int firstChunkX = (int) (key >> 32) * TILE_CHUNKS;
        int firstChunkZ = (int) key * TILE_CHUNKS;
        // include the ring of neighbouring chunks around the tile
        for (int chunkX = firstChunkX - 1; chunkX <= firstChunkX + TILE_CHUNKS; chunkX++)
            for (int chunkZ = firstChunkZ - 1; chunkZ <= firstChunkZ + TILE_CHUNKS; chunkZ++)
                if (persistentMap.getChunkChangedAt(chunkX, chunkZ) >= captured) return true;
        return false;
    }

    /**
     * True once a region that was missing when the tile was built has loaded;
     * the regions still missing are requested again.
     */
    private boolean missingLoaded(Map3DTileCache.Tile tile, long now) {
        // Waits 2 seconds after the build before polling. One loaded region is enough to rebuild,
        // and each region still missing is requested again.
        if (tile.missing().isEmpty() || now - tile.builtAt() < MISSING_RETRY_MILLIS) return false;
        for (long request : tile.missing()) {
            int regionX = (int) (request >> 32);
            int regionZ = (int) request;
            if (persistentMap.isRegionLoaded(regionX * 256, regionZ * 256)) return true;
            persistentMap.requestRegion(regionX, regionZ);
        }
        return false;
    }

    private void submit(long key, Spec spec, int[] renderableArea, boolean coarse) {
        if (buildStarted < 0L) buildStarted = class_156.method_658();
        long id = ++submitted;
        if (coarse) coarseInFlight.add(key);
        else inFlight.put(key, new InFlight(spec, id));
        // These values are captured on the calling thread, because the worker must not read the
        // live fields.
        int build = generation;
        int gpuEpoch = epoch;
        class_638 level = minecraft.field_1687;
        long startedAt = class_156.method_658();
        int tileX = (int) (key >> 32);
        int tileZ = (int) key;
        int anchorX = TILES.anchorX();
        int anchorZ = TILES.anchorZ();
        boolean cave = spec.cutY != Integer.MAX_VALUE;
        // lowest wall height: below the cut in caves, below sea level otherwise
        int floorY = cave ? spec.cutY - 48 : level != null ? level.method_8615() - 24 : 39;
        // The cancellation supplier lets the queue drop the job before it runs; the mesher also
        // polls it while it builds.
        boolean accepted = queue.add(new Map3DTileQueue.Job(key, coarse,
                () -> cancelled(build, key, spec, coarse), () -> {
            class_9799 buffer = null;
            class_9801 tile = null;
            Map3DMesher tileMesher = null;
            boolean failed = false;
            boolean cancelled = cancelled(build, key, spec, coarse);
            try {
                // Thrown so that a cancellation detected before meshing takes the same cleanup
                // path as one raised inside buildTile.
                if (cancelled) throw new CancellationException();
                buffer = new class_9799(256 * 1024);
                tileMesher = new Map3DMesher(store, level, anchorX, anchorZ,
                        spec.textured, spec.cutY, floorY, () -> cancelled(build, key, spec, coarse));
                tileMesher.setBlockArea(renderableArea[0], renderableArea[1], renderableArea[2], renderableArea[3]);
                tile = tileMesher.buildTile(buffer, tileX, tileZ, TILE_CHUNKS,
                        spec.blocks, spec.cell, spec.sides);
            } catch (CancellationException ignored) {
                cancelled = true;
            } catch (Throwable throwable) {
                failed = true;
                VoxelConstants.getLogger().error("Building 3D map failed", throwable);
            }
            class_9799 finalBuffer = buffer;
            class_9801 finalTile = tile;
            boolean finalFailed = failed;
            boolean finalCancelled = cancelled;
            // Counters and missing regions are read even after a failure or cancellation; they are
            // 0 or empty only when no mesher was created.
            int tileQuads = tileMesher == null ? 0 : tileMesher.quads();
            int solidTileQuads = tileMesher == null ? 0 : tileMesher.solidQuads();
            Set<Long> tileMissing = tileMesher == null ? Set.of() : Set.copyOf(tileMesher.missingRegions());
            // if the hand-off to the render thread fails, free the mesh and buffer here
            boolean handedOff = false;
            try {
                minecraft.execute(() -> {
                    try {
                        // finish runs on the render thread, and the staging buffer is closed after
                        // it whether or not the tile is kept.
                        finish(build, gpuEpoch, key, spec, id, coarse, finalTile, finalFailed,
                                finalCancelled, tileQuads, solidTileQuads, tileMissing, startedAt);
                    } finally {
                        if (finalBuffer != null) finalBuffer.close();
                    }
                });
                handedOff = true;
            } finally {
                if (!handedOff) {
                    if (finalTile != null) finalTile.close();
                    if (finalBuffer != null) finalBuffer.close();
                }
            }
        }));
        if (!accepted) return;
        // One pool task is posted for each accepted job, but the task takes whichever job the
        // queue yields next, so build order follows the queue's focus rather than submission
        // order.
        executor.execute(() -> {
            var job = queue.take();
            // the job may already have been dropped from the queue
            if (job != null) job.work().run();
        });
    }

    private void finish(int build, int gpuEpoch, long key, Spec spec, long id, boolean coarse,
                        class_9801 tile, boolean failed, boolean cancelled, int tileQuads, int solidTileQuads,
                        Set<Long> tileMissing, long buildStartedAt) {
        // A result from a cancelled generation, an older cache epoch or a closed view is freed
        // without touching the maps, which were already cleared.
        if (build != generation || gpuEpoch != TILES.epoch() || renderer == null) {
            if (tile != null) tile.close();
            return;
        }
        // only retire the in-flight entry if it still belongs to this job
        if (coarse) coarseInFlight.remove(key);
        else inFlight.remove(key, new InFlight(spec, id));
        var resident = TILES.get(key);
        // A coarse result never replaces a resident tile. A fine result is dropped when its Spec
        // is no longer wanted or a build started later is already resident.
        boolean outdated = resident != null && (coarse || !spec.equals(wanted.get(key))
                || resident.startedAt() > buildStartedAt);
        // keep the previous good tile on screen across a refresh or a refine
        if (failed || cancelled || outdated) {
            if (tile != null) tile.close();
            if (failed) failures.put(key, new Failure(spec, class_156.method_658()));
            return;
        }
        failures.remove(key);
        GpuBuffer vertices = null;
        int indices = 0;
        long byteSize = 0L;
        if (tile != null) {
            try (tile) {
                byteSize = tile.method_60818().remaining();
                // The vertex data is uploaded, and the try block closes the mesh afterward.
                vertices = RenderSystem.getDevice().createBuffer(() -> "VoxelMap 3D Mesh", 32, tile.method_60818());
                indices = tile.method_60822().comp_751();
            }
        }
        // Solid indices use six per quad, bounded by the total. For example, 100 solid quads give
        // 600 indices.
        TILES.put(key, new Map3DTileCache.Tile(spec, vertices, indices,
                Math.min(indices, solidTileQuads * 6), byteSize, tileQuads, tileMissing,
                class_156.method_658(), buildStartedAt), wanted.keySet());
        // the tile under the focus point now carries the real surface height
        if (!cave() && key == tileKey(Math.floorDiv(class_3532.method_15357(centerX), TILE),
                Math.floorDiv(class_3532.method_15357(centerZ), TILE))) {
            setFocusY(surfaceY(class_3532.method_15357(centerX), class_3532.method_15357(centerZ)));
        }
    }
}
