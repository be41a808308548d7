/*
 * Draws a tilted, rotatable 3D view of stored map columns around a movable center point. Each
 * render call sets the viewport, eases the zoom, then updateMesh picks the 64-block tiles in view
 * and gives each a Spec. Tiles that are missing or out of date are queued for background meshing,
 * and finish uploads the results on the client thread into the static TILES cache. The cached
 * tiles that match the current settings go to Map3DRenderer. One transform matrix drives drawing,
 * screen-to-world mapping, picking and the compass. The generation and cache-epoch counters make
 * stale worker results get discarded, and close must be called to stop the workers.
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
import com.zalmeren.voxelmap.rendering.ByteBufferBuilder;
import com.zalmeren.voxelmap.rendering.MeshData;
import com.zalmeren.voxelmap.rendering.RenderUtils;
import com.zalmeren.voxelmap.rendering.VoxelMapRenderTarget;
import com.zalmeren.voxelmap.util.EasingUtils;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexBuffer;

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

import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * Holds a worker pool and a renderer, so close must run when the view is discarded; the tile cache
 * itself is static and outlives instances.
 */
public final class ObliqueMapView implements AutoCloseable {
    public static final float MIN_ZOOM = 0.5F;
    public static final float MAX_ZOOM = 16.0F;
    public static final int BACKGROUND = 0xFF222222;

    /**
     * Tilt applied about the X axis after the yaw in transform and visibleSides.
     */
    private static final double PITCH = Math.toRadians(60.0);
    private static final double DEPTH = 8192.0;

    /**
     * Extra blocks added to the visible half-height in updateMesh, so tall terrain just off the
     * ground rectangle still gets tiles.
     */
    private static final int RELIEF = 32;
    /**
     * A tile spans 4x4 chunks, so TILE is 64 blocks per side.
     */
    private static final int TILE_CHUNKS = 4;
    private static final int TILE = TILE_CHUNKS * 16;
    /**
     * Below this many pixels per block, surface tiles are built without blocks; cave views ignore
     * it.
     */
    private static final double BLOCK_PIXELS = 3.0;
    /**
     * The cache anchor is rounded to a multiple of ANCHOR_STEP and reset once the center drifts
     * more than REANCHOR blocks from it, which also clears all tiles.
     */
    private static final int ANCHOR_STEP = 1024;
    private static final int REANCHOR = 16384;
    private static final long MISSING_RETRY_MILLIS = 2000L;
    private static final long FAILURE_RETRY_MILLIS = 5000L;
    private static final long RECHECK_MILLIS = 2000L;
    private static final int RECHECKS_PER_FRAME = 256;
    /**
     * Half the available processors, passed through Mth.m_14045_ with 1 and 4.
     */
    private static final int WORKERS = Mth.m_14045_(Runtime.getRuntime().availableProcessors() / 2, 1, 4);
    private static final String[] COMPASS = {"N", "E", "S", "W"};
    /**
     * Static so built tiles are shared by every view and survive between them; close trims it and
     * clearCache empties it.
     */
    private static final Map3DTileCache TILES = new Map3DTileCache(256L * 1024 * 1024, 8192);

    private final Minecraft minecraft = Minecraft.m_91087_();
    private final MapSettingsManager options = VoxelConstants.getVoxelMapInstance().getMapOptions();
    private final PersistentMap persistentMap = VoxelConstants.getVoxelMapInstance().getPersistentMap();
    private final ColumnStore store = persistentMap.getColumnStore();
    /**
     * Computed once at construction from the player's height at that time; Integer.MAX_VALUE means
     * no ceiling cut.
     */
    private final int ceilingCutY = ceilingCutY(minecraft.f_91073_, minecraft.f_91074_ == null ? Double.NaN : minecraft.f_91074_.m_20186_());

    private Map3DRenderer renderer;

    private double centerX;
    private double centerZ;
    private double focusY;

    /**
     * zoom is the animated value in use, zoomStart and zoomGoal bound the current ease, and
     * zoomAnchorX/Y is the GUI point kept fixed while easing.
     */
    private float zoom = 4.0F;
    private float zoomStart = 4.0F;
    private float zoomGoal = 4.0F;
    private long zoomTime;
    private double zoomAnchorX;
    private double zoomAnchorY;

    /**
     * Quarter turns of the yaw, always 0 to 3.
     */
    private int quarter;

    private int x;
    private int y;
    private int width = 1;
    private int height = 1;

    private final List<Map3DTileCache.Tile> visible = new ArrayList<>();
    /**
     * Per-tile time of the last changedSince scan, used to rate-limit rescans.
     */
    private final Map<Long, Long> checkedAt = new HashMap<>();
    private int rechecks;

    /**
     * Last seen TILES.epoch(); a mismatch means the cache was cleared and all bookkeeping is
     * reset.
     */
    private int epoch = -1;
    /**
     * Full builds pending per tile key, with the spec and submission id; coarseInFlight tracks
     * placeholder builds separately.
     */
    private final Map<Long, InFlight> inFlight = new HashMap<>();
    private long submitted;
    private final Set<Long> coarseInFlight = new HashSet<>();
    private final Map<Long, Failure> failures = new HashMap<>();
    /**
     * Read by worker threads through cancelled, hence volatile; replaced as a whole each frame
     * rather than mutated.
     */
    private volatile Map<Long, Spec> wanted = Map.of();
    /**
     * Bumped on close and on epoch change, so every job captured with an older value reports
     * itself cancelled.
     */
    private volatile int generation;
    private ExecutorService executor;
    private final Map3DTileQueue queue = new Map3DTileQueue(64);

    private long refreshedAt;
    /**
     * -1 until the first updateMesh fills in the quad total of the visible tiles.
     */
    private int quads = -1;
    /**
     * Time of the first submit of the current burst, or -1 when idle; buildMillis is the length of
     * the last burst.
     */
    private long buildStarted = -1L;
    private long buildMillis;

    /**
     * Full description of how a tile is built: blocks selects block geometry, cell is the column
     * cell size, sides is a direction bitmask (-1 for block tiles), cutY is the cave cut
     * (Integer.MAX_VALUE for none) and edges flags neighbouring block tiles. Equal specs mean an
     * interchangeable mesh.
     */
    record Spec(boolean blocks, int cell, int sides, boolean textured, int cutY, int edges) {
    }

    /**
     * A build error for one spec and when it happened, used to delay retries of that same spec.
     */
    private record Failure(Spec spec, long at) {
    }

    /**
     * The id separates two submissions of the same spec, so finish only clears the entry that
     * belongs to the job that ran.
     */
    record InFlight(Spec spec, long id) {
    }

    public ObliqueMapView(double centerX, double centerZ) {
        setCenter(centerX, centerZ);
    }

    /**
     * Returns Integer.MAX_VALUE, meaning no cut, when there is no level or the dimension flag
     * f_63856_ is false. Otherwise the cut is one above the player's block Y, or without a player
     * m_141937_() plus half of f_63865_, then bounded by m_141937_() and m_151558_() - 1.
     */
    private static int ceilingCutY(ClientLevel level, double playerY) {
        if (level == null || !level.m_6042_().f_63856_()) {
            return Integer.MAX_VALUE;
        }
        int raw = Double.isNaN(playerY)
                ? level.m_141937_() + level.m_6042_().f_63865_() / 2
                : Mth.m_14107_(playerY) + 1;
        return Mth.m_14045_(raw, level.m_141937_(), level.m_151558_() - 1);
    }

    /**
     * Cave mode is on when the persistent map is in cave view or this level has a ceiling cut; it
     * switches meshing, picking and focus height.
     */
    private boolean cave() {
        return GuiPersistentMap.isCaveView() || this.ceilingCutY != Integer.MAX_VALUE;
    }

    private int caveY() {
        return GuiPersistentMap.isCaveView() ? GuiPersistentMap.caveY() : this.ceilingCutY;
    }

    /**
     * The focus height is resampled from the terrain under the new center, so screen mapping
     * follows the ground there.
     */
    public void setCenter(double worldX, double worldZ) {
        this.centerX = worldX;
        this.centerZ = worldZ;
        this.focusY = surfaceY(Mth.m_14107_(worldX), Mth.m_14107_(worldZ));
    }

    public double getCenterX() {
        return this.centerX;
    }

    public double getCenterZ() {
        return this.centerZ;
    }

    /**
     * Sets the value with no animation, because start, goal and current all become the clamped
     * value.
     */
    public void setZoom(float zoom) {
        float clamped = Mth.m_14036_(zoom, MIN_ZOOM, MAX_ZOOM);
        this.zoomGoal = clamped;
        this.zoomStart = clamped;
        this.zoom = clamped;
    }

    /**
     * Returns the goal, not the value mid-animation.
     */
    public float getZoom() {
        return this.zoomGoal;
    }

    /**
     * Each notch multiplies the goal by 1.26, e.g. goal 4 and 2 notches gives about 6.35 before
     * clamping. The ease starts from the current animated zoom, and updateZoom keeps the world
     * point under (guiX, guiY) fixed.
     */
    public void zoomAt(double guiX, double guiY, double notches) {
        this.zoomStart = zoom;
        this.zoomGoal = Mth.m_14036_(zoomGoal * (float)Math.pow(1.26, notches), MIN_ZOOM, MAX_ZOOM);
        this.zoomTime = Util.m_137550_();
        this.zoomAnchorX = guiX;
        this.zoomAnchorY = guiY;
    }

    /**
     * floorMod keeps the result in 0..3, e.g. turning -1 from 0 gives 3.
     */
    public void rotate(int quarterTurns) {
        this.quarter = Math.floorMod(this.quarter + quarterTurns, 4);
    }

    public int getQuarterTurns() {
        return this.quarter;
    }

    /**
     * Projects a screen-center point shifted by the drag onto the focus plane and moves the center
     * by the opposite offset, so the ground follows the cursor.
     */
    public void pan(double dxGui, double dyGui) {
        double cx = this.x + this.width / 2.0;
        double cy = this.y + this.height / 2.0;
        Vector2d moved = screenToWorld(cx + dxGui, cy + dyGui);
        this.centerX -= moved.x - this.centerX;
        this.centerZ -= moved.y - this.centerZ;
    }

    /**
     * Converts GUI coordinates to pixels and intersects the view ray with the horizontal plane at
     * focusY; the result holds world X in x and world Z in y.
     */
    public Vector2d screenToWorld(double guiX, double guiY) {
        return unproject((guiX - this.x) * guiScale(), (guiY - this.y) * guiScale(), this.focusY);
    }

    /**
     * Uses origin (0,0), so the input is absolute world coordinates; pixels are divided back to
     * GUI units.
     */
    public Vector2d worldToScreen(double worldX, double worldY, double worldZ) {
        Vector3d pixel = transform(0.0, 0.0).transformPosition(new Vector3d(worldX, worldY, worldZ));
        return new Vector2d(this.x + pixel.x / guiScale(), this.y + pixel.y / guiScale());
    }

    /**
     * Stamping refreshedAt makes every tile built before now stale in updateMesh. Outside cave
     * mode, setFocusY changes height while keeping the screen center on the same ground.
     */
    public void refresh() {
        this.refreshedAt = Util.m_137550_();
        if (cave()) {
            this.focusY = caveY();
        } else {
            setFocusY(surfaceY(Mth.m_14107_(this.centerX), Mth.m_14107_(this.centerZ)));
        }
    }

    /**
     * A full build only counts as finished once the cached tile carries the spec that was
     * requested; any pending coarse build always counts as busy.
     */
    public boolean isBuilding() {
        if (!this.coarseInFlight.isEmpty()) {
            return true;
        }
        for (Map.Entry<Long, InFlight> entry : this.inFlight.entrySet()) {
            Map3DTileCache.Tile piece = TILES.get(entry.getKey());
            if (piece == null || !piece.spec().equals(entry.getValue().spec())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns, in order: wanted tiles, wanted tiles with any cached tile, those whose spec matches
     * exactly, full and coarse builds pending, queue length, and visible quads (0 before the first
     * frame).
     */
    public long[] autotestStats() {
        Map<Long, Spec> keys = this.wanted;
        long any = 0;
        long exact = 0;
        for (Map.Entry<Long, Spec> entry : keys.entrySet()) {
            Map3DTileCache.Tile tile = TILES.get(entry.getKey());
            if (tile != null) {
                any++;
                if (tile.spec().equals(entry.getValue())) {
                    exact++;
                }
            }
        }
        return new long[]{keys.size(), any, exact, this.inFlight.size(), this.coarseInFlight.size(), this.queue.size(), Math.max(0, this.quads)};
    }

    public int quads() {
        return this.quads;
    }

    public long buildMillis() {
        return this.buildMillis;
    }

    /**
     * updateZoom must run before updateMesh so tile selection uses this frame's zoom and center.
     * The view matrix is built from the cache anchor because tile vertices are relative to it. The
     * lightmap is passed only outside cave mode with dynamic lighting on.
     */
    public void render(GuiGraphics graphics, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        if (this.renderer == null) {
            this.renderer = new Map3DRenderer();
        }
        updateZoom();
        updateMesh();
        int pixelWidth = pixelWidth();
        int pixelHeight = pixelHeight();
        Matrix4f view = new Matrix4f().set(transform(TILES.anchorX(), TILES.anchorZ()));
        boolean lit = !cave() && this.options.dynamicLighting;
        VoxelMapRenderTarget target = this.renderer.render(pixelWidth, pixelHeight, view, this.options.map3dTextured, BACKGROUND, lit ? this.persistentMap.getLightmapColors() : null, this.visible);
        RenderUtils.blitToScreen(graphics, target.getTextureLocation(), x, y, this.width, this.height, 0xFFFFFFFF);
    }

    /**
     * Works in world coordinates with origin (0,0). The ray direction is divided by its Y part, so
     * near + along * (y - near.y) is the ray point at height y.
     */
    public Vector3d pick(double guiX, double guiY) {
        Matrix4d inverse = transform(0.0, 0.0).invertAffine();
        double pixelX = (guiX - this.x) * guiScale();
        double pixelY = (guiY - this.y) * guiScale();
        Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0));
        Vector3d along = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0)).sub(near);
        along.div(along.y);
        ClientLevel level = this.minecraft.f_91073_;
        // Cave views start just above the cut; otherwise at the level's top, or 320 without a
        // level.
        double top = cave() ? caveY() + 1 : level != null ? level.m_151558_() - 1 + 1 : 320.0;
        double bottom = level != null ? level.m_141937_() : -64.0;
        // Tracks the last sampled height that was still above terrain, which is the upper end of
        // the bisection.
        double above = top;
        // Step down the view ray until it enters terrain, then refine by bisection
        for (double y = top; y >= bottom; y -= 0.5) {
            // Samples every half block from top to bottom. On the first hit, 12 halvings between
            // the last miss and the hit narrow the surface to 0.5/4096 of a block.
            if (below(near, along, y)) {
                double belowY = y;
                for (int i = 0; i < 12; i++) {
                    double mid = (above + belowY) / 2.0;
                    if (below(near, along, mid)) {
                        belowY = mid;
                    } else {
                        above = mid;
                    }
                }
                return new Vector3d(along).mul(belowY - near.y).add(near);
            }
            above = y;
        }
        // When the ray meets no known terrain, the pick falls back to the focus plane.
        Vector2d flat = screenToWorld(guiX, guiY);
        return new Vector3d(flat.x, this.focusY, flat.y);
    }

    /**
     * Falls back to the focus height where terrain is unknown, so callers always get a number.
     */
    public double groundY(double worldX, double worldZ) {
        double y = knownGroundY(worldX, worldZ);
        return Double.isNaN(y) ? this.focusY : y;
    }

    /**
     * Outside cave mode, scans the stored column runs at this block in the order chunk.runs gives
     * them. It returns one above the first run whose block is not air, in neither of the two tags,
     * and either passes m_280296_ or holds a non-empty fluid. Anything else falls back to
     * terrainTop, which may be NaN.
     */
    public double knownGroundY(double worldX, double worldZ) {
        int x = Mth.m_14107_(worldX);
        int z = Mth.m_14107_(worldZ);
        // x >> 4 and x & 15 give chunk and in-chunk coordinates, and x >> 8 gives the 256-block
        // region.
        ColumnChunk chunk = cave() ? null : this.store.chunk(x >> 4, z >> 4);
        ColumnRegion region = chunk == null ? null : this.store.region(x >> 8, z >> 8, false);
        if (region != null) {
            for (ColumnRun run : chunk.runs(x & 15, z & 15)) {
                BlockState state = region.blockState(run.paletteIndex());
                if (!state.m_60795_() && !state.m_204336_(BlockTags.f_13035_) && !state.m_204336_(BlockTags.f_13106_) && (state.m_280296_() || !state.m_60819_().m_76178_())) {
                    return run.topY() + 1;
                }
            }
        }
        return terrainTop(x, z);
    }

    public double guiPerBlock() {
        return pixelsPerBlock() / guiScale();
    }

    /**
     * Unknown columns give NaN, and any comparison with NaN is false, so they never count as a
     * hit.
     */
    private boolean below(Vector3d near, Vector3d along, double y) {
        double t = y - near.y;
        double top = terrainTop(Mth.m_14107_(near.x + along.x * t), Mth.m_14107_(near.z + along.z * t));
        return y <= top;
    }

    /**
     * Cave mode uses the first solid block at or below the cave height; otherwise the stored
     * column's top non-air block, then the persistent map height. Both return one above the block,
     * and the sentinels Integer.MIN_VALUE and -32768 become NaN.
     */
    private double terrainTop(int x, int z) {
        ColumnChunk chunk = this.store.chunk(x >> 4, z >> 4);
        if (cave()) {
            int solid = chunk == null ? Integer.MIN_VALUE : chunk.firstSolidAtOrBelow(x & 15, caveY(), z & 15);
            return solid == Integer.MIN_VALUE ? Double.NaN : solid + 1;
        }
        if (chunk != null) {
            int solid = chunk.topNonAir(x & 15, z & 15);
            if (solid != Integer.MIN_VALUE) {
                return solid + 1;
            }
        }
        int height = this.persistentMap.getHeightAt(x, z);
        return height == -32768 ? Double.NaN : height;
    }

    @Override
    public void close() {
        // Bumping generation first makes queued and running jobs report cancelled, and their late
        // finish calls discard the results.
        this.generation++;
        if (this.executor != null) {
            this.executor.shutdownNow();
            this.executor = null;
        }
        this.queue.clear();
        if (this.renderer != null) {
            this.renderer.close();
            this.renderer = null;
        }
        this.visible.clear();
        this.inFlight.clear();
        this.coarseInFlight.clear();
        this.failures.clear();
        // Trims the shared cache against an empty wanted set.
        TILES.trim(Set.of());
    }

    /**
     * TILES is cleared directly on the render thread; from other threads the clear is posted to
     * the client thread.
     */
    public static void clearCache() {
        if (RenderSystem.isOnRenderThread()) {
            TILES.clear();
        } else {
            Minecraft.m_91087_().execute(TILES::clear);
        }
    }

    /**
     * Projects one-block steps north (-Z), east (+X), south (+Z) and west (-X) from the center at
     * focus height. It keeps only their screen direction scaled to 12 GUI units, so the letters
     * circle (cx, cy) and turn with the view; north is drawn red.
     */
    public void drawCompass(GuiGraphics graphics, int cx, int cy) {
        Font font = this.minecraft.f_91062_;
        Vector2d origin = worldToScreen(this.centerX, this.focusY, this.centerZ);
        for (int i = 0; i < 4; i++) {
            double dx = i == 1 ? 1.0 : i == 3 ? -1.0 : 0.0;
            double dz = i == 0 ? -1.0 : i == 2 ? 1.0 : 0.0;
            Vector2d point = worldToScreen(this.centerX + dx, this.focusY, this.centerZ + dz).sub(origin).normalize(12.0);
            graphics.m_280137_(font, COMPASS[i], cx + (int)Math.round(point.x), cy + (int)Math.round(point.y) - 4, i == 0 ? 0xFFFF5050 : 0xFFFFFFFF);
        }
    }

    /**
     * Eases over 700 ms. It maps the anchor point to the world before and after changing zoom and
     * shifts the center by the difference, so the ground under the cursor stays put.
     */
    private void updateZoom() {
        if (this.zoom == this.zoomGoal) {
            return;
        }
        Vector2d before = screenToWorld(this.zoomAnchorX, this.zoomAnchorY);
        long elapsed = Util.m_137550_() - this.zoomTime;
        this.zoom = elapsed < 700 ? EasingUtils.easeOutExpo(this.zoomStart, this.zoomGoal, elapsed, 700.0F) : this.zoomGoal;
        Vector2d after = screenToWorld(this.zoomAnchorX, this.zoomAnchorY);
        this.centerX += before.x - after.x;
        this.centerZ += before.y - after.y;
    }

    private double guiScale() {
        return this.minecraft.m_91268_().m_85449_();
    }

    private int pixelWidth() {
        return Math.max(1, (int)Math.round(this.width * guiScale()));
    }

    private int pixelHeight() {
        return Math.max(1, (int)Math.round(this.height * guiScale()));
    }

    /**
     * Zoom times max(1, m_85441_() / 1600), e.g. zoom 4 with a value of 3200 gives 8 pixels per
     * block.
     */
    private double pixelsPerBlock() {
        return zoom * Math.max(1.0, this.minecraft.m_91268_().m_85441_() / 1600.0);
    }

    /**
     * The view is always diagonal: 45 degrees for quarter 0, up to 315 for quarter 3.
     */
    private double yaw() {
        return Math.toRadians(45.0 + 90.0 * this.quarter);
    }

    /**
     * Points pass through the steps from the bottom up: shift so the center at focus height is the
     * origin (plus originX/Z for anchor-relative tile vertices), yaw, pitch, scale with Y flipped
     * so up is up on screen, then move to the pixel center and push back by DEPTH.
     */
    private Matrix4d transform(double originX, double originZ) {
        double scale = pixelsPerBlock();
        return new Matrix4d()
                .translate(pixelWidth() / 2.0, pixelHeight() / 2.0, -DEPTH)
                .scale(scale, -scale, 1.0)
                .rotateX(PITCH)
                .rotateY(yaw())
                .translate(originX - this.centerX, -this.focusY, originZ - this.centerZ);
    }

    /**
     * Inverts the transform at pixel depths 0 and 1 and intersects that ray with the plane y =
     * planeY. The matrix has no perspective, so every ray has the same direction.
     */
    private Vector2d unproject(double pixelX, double pixelY, double planeY) {
        Matrix4d inverse = transform(0.0, 0.0).invertAffine();
        Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0));
        Vector3d far = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0));
        double t = (planeY - near.y) / (far.y - near.y);
        return new Vector2d(near.x + (far.x - near.x) * t, near.z + (far.z - near.z) * t);
    }

    /**
     * The unproject runs with the old focus height still in the transform. The center becomes the
     * point on the new plane under the screen center, so the image center stays fixed while the
     * focus height changes.
     */
    private void setFocusY(double focusY) {
        Vector2d center = unproject(pixelWidth() / 2.0, pixelHeight() / 2.0, focusY);
        this.centerX = center.x;
        this.centerZ = center.y;
        this.focusY = focusY;
    }

    /**
     * Falls back in order to the cave height, the known terrain top, the player's Y, then 64.
     */
    private float surfaceY(int x, int z) {
        if (cave()) {
            return caveY();
        }
        double top = terrainTop(x, z);
        if (!Double.isNaN(top)) {
            return (float)top;
        }
        return this.minecraft.f_91074_ != null ? (float)this.minecraft.f_91074_.m_20186_() : 64.0F;
    }

    /**
     * Takes the largest power of two at or below 2 / pixelsPerBlock, between 1 and 16. For example
     * 0.3 gives 6 and so 4, 0.05 gives 40 and so 16, and anything above 2 gives 1.
     */
    static int cellFor(double pixelsPerBlock) {
        return Math.min(16, Integer.highestOneBit(Math.max(1, (int)(2.0 / pixelsPerBlock))));
    }

    /**
     * Rotates each horizontal unit direction with the same pitch and yaw as transform and sets bit
     * ordinal() for those with positive Z after rotation.
     */
    static int visibleSides(int quarter) {
        Matrix4d rotation = new Matrix4d().rotateX(PITCH).rotateY(Math.toRadians(45.0 + 90.0 * quarter));
        int mask = 0;
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            if (rotation.transformDirection(new Vector3d(direction.m_122429_(), 0.0, direction.m_122431_())).z > 0.0) {
                mask |= 1 << direction.ordinal();
            }
        }
        return mask;
    }

    /**
     * Packs X into the high 32 bits and Z into the low 32, masking Z so a negative value does not
     * fill the high half. For example (-1, 2) gives 0xFFFFFFFF00000002; (int)(key >> 32) and
     * (int)key unpack it.
     */
    private static long tileKey(int tileX, int tileZ) {
        return (long)tileX << 32 | tileZ & 0xFFFFFFFFL;
    }

    /**
     * Runs once per frame on the client thread. It rebuilds the wanted set, publishes it,
     * refreshes the visible list from the cache and queues coarse and full builds, nearest tiles
     * first.
     */
    private void updateMesh() {
        if (this.renderer == null) {
            return;
        }
        // For example a centerX of 20000 rounds to anchor 20480. Reanchoring clears the cache, so
        // every tile rebuilds relative to the new origin.
        if (!TILES.anchored() || Math.abs(this.centerX - TILES.anchorX()) > REANCHOR || Math.abs(this.centerZ - TILES.anchorZ()) > REANCHOR) {
            TILES.clear();
            TILES.anchor(Math.round((float)(this.centerX / ANCHOR_STEP)) * ANCHOR_STEP, Math.round((float)(this.centerZ / ANCHOR_STEP)) * ANCHOR_STEP);
        }
        // The cache was cleared since the last frame, so outstanding jobs are invalidated and all
        // per-tile bookkeeping restarts.
        if (this.epoch != TILES.epoch()) {
            this.epoch = TILES.epoch();
            this.generation++;
            this.inFlight.clear();
            this.coarseInFlight.clear();
            this.failures.clear();
            this.checkedAt.clear();
        }
        long now = Util.m_137550_();
        double scale = pixelsPerBlock();
        boolean cave = cave();
        int cutY = cave ? caveY() : Integer.MAX_VALUE;
        int cell = cave ? 1 : cellFor(scale);
        int sides = visibleSides(this.quarter);
        boolean textured = this.options.map3dTextured;
        int centerChunkX = Mth.m_14107_(this.centerX) >> 4;
        int centerChunkZ = Mth.m_14107_(this.centerZ) >> 4;
        int radius = this.options.map3dRadius;
        // Block tiles cover the chunks within the radius of the center chunk, converted to tiles
        // with floorDiv. For example center chunk -3 with radius 8 spans chunks -11..5, which is
        // tiles -3..1.
        int blockMinTileX = Math.floorDiv(centerChunkX - radius, TILE_CHUNKS);
        int blockMinTileZ = Math.floorDiv(centerChunkZ - radius, TILE_CHUNKS);
        int blockMaxTileX = Math.floorDiv(centerChunkX + radius, TILE_CHUNKS);
        int blockMaxTileZ = Math.floorDiv(centerChunkZ + radius, TILE_CHUNKS);
        boolean blocksVisible = cave || scale >= BLOCK_PIXELS;
        double pad = 45.44;
        // Half the visible ground in blocks. The height is divided by sin(PITCH) because the tilt
        // shortens the ground vertically, and RELIEF allows for terrain height.
        double halfWidth = pixelWidth() / (2.0 * scale);
        double halfHeight = pixelHeight() / (2.0 * scale * Math.sin(PITCH)) + RELIEF;
        // The margin is a fixed amount plus 10% of the larger half-extent.
        pad += 0.1 * Math.max(halfWidth, halfHeight);
        halfWidth += pad;
        halfHeight += pad;
        Matrix4d rotation = new Matrix4d().rotateY(yaw());
        // Reach is the square of tiles scanned around the center tile. For example extents 300 and
        // 400 give hypot 500, and 500/64 rounds up to 8, plus 1 gives 9, so 19x19 tiles.
        int reach = (int)Math.ceil(Math.hypot(halfWidth, halfHeight) / TILE) + 1;
        int centerTileX = Math.floorDiv(Mth.m_14107_(this.centerX), TILE);
        int centerTileZ = Math.floorDiv(Mth.m_14107_(this.centerZ), TILE);
        List<long[]> order = new ArrayList<>();
        for (int tx = centerTileX - reach; tx <= centerTileX + reach; tx++) {
            for (int tz = centerTileZ - reach; tz <= centerTileZ + reach; tz++) {
                boolean inBlocks = tx >= blockMinTileX && tx <= blockMaxTileX && tz >= blockMinTileZ && tz <= blockMaxTileZ;
                if (cave && !inBlocks) {
                    continue;
                }
                // Each tile center is rotated into view-aligned axes and dropped if it lies
                // outside the padded rectangle.
                double dx = tx * TILE + TILE / 2.0 - this.centerX;
                double dz = tz * TILE + TILE / 2.0 - this.centerZ;
                Vector3d rotated = rotation.transformDirection(new Vector3d(dx, 0.0, dz));
                if (Math.abs(rotated.x) > halfWidth || Math.abs(rotated.z) > halfHeight) {
                    continue;
                }
                // Each row holds the key, squared distance to the center, and 1 if the tile gets
                // blocks.
                order.add(new long[]{tileKey(tx, tz), (long)(dx * dx + dz * dz), inBlocks && blocksVisible ? 1L : 0L});
            }
        }
        // Sorting nearest-first and keeping that order in a LinkedHashMap makes submissions and
        // the visible list run from the center outward.
        order.sort(Comparator.comparingLong(row -> row[1]));
        Map<Long, Spec> keys = new LinkedHashMap<>();
        for (long[] entry : order) {
            boolean blocks = entry[2] == 1L || cave;
            int tileX = (int)(entry[0] >> 32);
            int tileZ = (int)entry[0];
            // Edge bits say which neighbours are also block tiles: 1 for -X, 2 for +X, 4 for -Z, 8
            // for +Z. A tile on the minimum X edge has bit 1 clear.
            int edges = !blocks ? 0
                    : (tileX > blockMinTileX ? 1 : 0) | (tileX < blockMaxTileX ? 2 : 0) | (tileZ > blockMinTileZ ? 4 : 0) | (tileZ < blockMaxTileZ ? 8 : 0);
            keys.put(entry[0], new Spec(blocks, cell, blocks ? -1 : sides, blocks && textured, cutY, edges));
        }
        // Published before any job is queued, so worker-side cancellation checks already see this
        // frame's wanted set.
        this.wanted = keys;
        TILES.trim(keys.keySet());
        this.queue.focus(this.centerX, this.centerZ);
        // Jobs dropped from the queue never reach finish, so their pending marks are removed here;
        // otherwise those tiles could never be resubmitted.
        for (Map3DTileQueue.Job job : this.queue.dropCancelled()) {
            if (job.coarse()) {
                this.coarseInFlight.remove(job.key());
            } else {
                this.inFlight.remove(job.key());
            }
        }
        this.visible.clear();
        int visibleQuads = 0;
        // Block tiles are shown only if their cut and texture setting match. Non-block tiles with
        // the right cut are shown whatever their cell, so coarse or older meshes fill in until
        // replacements arrive.
        for (long key : keys.keySet()) {
            Map3DTileCache.Tile tile = TILES.get(key);
            if (tile != null && tile.spec().cutY() == cutY && (!tile.spec().blocks() || tile.spec().textured() == textured)) {
                this.visible.add(tile);
                visibleQuads += tile.quads();
            }
        }
        this.quads = visibleQuads;
        this.failures.keySet().removeIf(key -> !keys.containsKey(key));
        this.checkedAt.keySet().retainAll(keys.keySet());
        // Resets the per-frame budget used by changed.
        this.rechecks = 0;
        if (this.executor == null) {
            this.executor = Executors.newFixedThreadPool(WORKERS, task -> {
                Thread thread = new Thread(task, "VoxelMap 3D Mesher");
                thread.setDaemon(true);
                return thread;
            });
        }
        // Inclusive chunk bounds of the block area. When blocks are not visible, {1,1,0,0} has min
        // above max, so it covers no chunk.
        int[] blockArea = {blockMinTileX * TILE_CHUNKS, blockMinTileZ * TILE_CHUNKS, (blockMaxTileX + 1) * TILE_CHUNKS - 1, (blockMaxTileZ + 1) * TILE_CHUNKS - 1};
        if (!blocksVisible) {
            blockArea = new int[]{1, 1, 0, 0};
        }
        if (!cave) {
            // Coarse placeholders use twice the cell (at most 16), no blocks and no texture. They
            // are only queued for tiles with nothing cached and nothing pending.
            Spec coarse = new Spec(false, Math.min(16, cell * 2), sides, false, cutY, 0);
            for (long key : keys.keySet()) {
                if (TILES.get(key) == null && !this.coarseInFlight.contains(key) && !this.inFlight.containsKey(key) && !failed(key, coarse, now)) {
                    submit(key, coarse, blockArea, true);
                }
            }
        }
        for (Map.Entry<Long, Spec> entry : keys.entrySet()) {
            long key = entry.getKey();
            Spec spec = entry.getValue();
            InFlight running = this.inFlight.get(key);
            // A full build with the same spec is already pending, so nothing is queued.
            if (running != null && spec.equals(running.spec())) {
                continue;
            }
            Map3DTileCache.Tile piece = TILES.get(key);
            // New tiles are not started while the cache reports full; existing tiles may still
            // rebuild.
            if (piece == null && TILES.full()) {
                continue;
            }
            // A tile rebuilds if it is absent, built for another spec, older than the last
            // refresh, waiting on a region that has since loaded, or has chunk changes since its
            // build started.
            boolean stale = piece == null || !piece.spec().equals(spec) || piece.builtAt() < this.refreshedAt || missingLoaded(piece, now) || changed(key, piece, now);
            if (stale && !failed(key, spec, now)) {
                submit(key, spec, blockArea, false);
            }
        }
        // buildMillis spans from the first submit of a burst until nothing is pending.
        if (this.inFlight.isEmpty() && this.coarseInFlight.isEmpty() && this.buildStarted >= 0L) {
            this.buildMillis = now - this.buildStarted;
            this.buildStarted = -1L;
        }
    }

    /**
     * Called from worker threads. A job is dead once generation moved or the tile is unwanted;
     * full builds also die when the wanted spec changed, while coarse builds survive as long as
     * the tile is wanted.
     */
    private boolean cancelled(int build, long key, Spec spec, boolean coarse) {
        Spec want = this.wanted.get(key);
        return build != this.generation || want == null || !coarse && !want.equals(spec);
    }

    /**
     * Only the same spec is held back, for FAILURE_RETRY_MILLIS; a different spec for the tile is
     * tried at once.
     */
    private boolean failed(long key, Spec spec, long now) {
        Failure failure = this.failures.get(key);
        return failure != null && failure.spec.equals(spec) && now - failure.at < FAILURE_RETRY_MILLIS;
    }

    /**
     * A tile never checked is always scanned. After that it is rescanned at most every
     * RECHECK_MILLIS, and due rescans stop once RECHECKS_PER_FRAME have run this frame.
     */
    private boolean changed(long key, Map3DTileCache.Tile piece, long now) {
        Long at = this.checkedAt.get(key);
        if (at != null && (now - at < RECHECK_MILLIS || this.rechecks++ >= RECHECKS_PER_FRAME)) {
            return false;
        }
        this.checkedAt.put(key, now);
        return changedSince(key, piece.startedAt());
    }

    /**
     * Scans the tile's chunks plus a one-chunk border, 6x6 chunks. For example tile (1,-1) checks
     * chunks X 3..8 and Z -5..0 against the time the build started.
     */
    private boolean changedSince(long key, long since) {
        int minChunkX = (int)(key >> 32) * TILE_CHUNKS - 1;
        int minChunkZ = (int)key * TILE_CHUNKS - 1;
        for (int chunkX = minChunkX; chunkX <= minChunkX + TILE_CHUNKS + 1; chunkX++) {
            for (int chunkZ = minChunkZ; chunkZ <= minChunkZ + TILE_CHUNKS + 1; chunkZ++) {
                if (this.persistentMap.getChunkChangedAt(chunkX, chunkZ) >= since) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Waits MISSING_RETRY_MILLIS after the build. It then reports true at the first missing region
     * that has loaded, and requests each unloaded region it passes before that. Region keys are
     * packed like tile keys, and the loaded check takes block coordinates, hence * 256.
     */
    private boolean missingLoaded(Map3DTileCache.Tile piece, long now) {
        if (piece.missing().isEmpty() || now - piece.builtAt() < MISSING_RETRY_MILLIS) {
            return false;
        }
        for (long region : piece.missing()) {
            if (this.persistentMap.isRegionLoaded((int)(region >> 32) * 256, (int)region * 256)) {
                return true;
            }
            this.persistentMap.requestRegion((int)(region >> 32), (int)region);
        }
        return false;
    }

    /**
     * Marks the tile pending before queueing. It captures generation, epoch, anchor and start time
     * now, so finish can tell whether the result still fits.
     */
    private void submit(long key, Spec spec, int[] blockArea, boolean coarse) {
        if (this.buildStarted < 0L) {
            this.buildStarted = Util.m_137550_();
        }
        long id = ++this.submitted;
        if (coarse) {
            this.coarseInFlight.add(key);
        } else {
            this.inFlight.put(key, new InFlight(spec, id));
        }
        int build = this.generation;
        int epoch = this.epoch;
        long startedAt = Util.m_137550_();
        int tileX = (int)(key >> 32);
        int tileZ = (int)key;
        int originX = TILES.anchorX();
        int originZ = TILES.anchorZ();
        boolean cave = spec.cutY != Integer.MAX_VALUE;
        ClientLevel level = this.minecraft.f_91073_;
        // Passed to the mesher: 48 below the cut in cave mode, otherwise m_5736_() - 24, or 39
        // without a level.
        int wallFloorY = cave ? spec.cutY - 48 : level != null ? level.m_5736_() - 24 : 39;
        // The first lambda lets the queue discard the job before it runs; the second is the work
        // itself on a worker thread.
        boolean added = this.queue.add(new Map3DTileQueue.Job(key, coarse, () -> cancelled(build, key, spec, coarse), () -> {
            ByteBufferBuilder bytes = null;
            MeshData mesh = null;
            Map3DMesher mesher = null;
            boolean error = false;
            boolean cancelled = cancelled(build, key, spec, coarse);
            try {
                if (cancelled) {
                    throw new CancellationException();
                }
                bytes = new ByteBufferBuilder(256 * 1024);
                mesher = new Map3DMesher(this.store, level, originX, originZ, spec.textured, spec.cutY, wallFloorY, () -> cancelled(build, key, spec, coarse));
                mesher.setBlockArea(blockArea[0], blockArea[1], blockArea[2], blockArea[3]);
                mesh = mesher.buildTile(bytes, tileX, tileZ, TILE_CHUNKS, spec.blocks, spec.cell, spec.sides);
            } catch (CancellationException e) {
                cancelled = true;
            } catch (Throwable e) {
                error = true;
                VoxelConstants.getLogger().error("Building 3D map failed", e);
            }
            // Copied into single-assignment locals so the client-thread lambda can capture them.
            ByteBufferBuilder buffer = bytes;
            MeshData result = mesh;
            boolean failedBuild = error;
            boolean skipped = cancelled;
            int resultQuads = mesher == null ? 0 : mesher.quads();
            int solidQuads = mesher == null ? 0 : mesher.solidQuads();
            // Set.copyOf gives an unmodifiable snapshot to hand to the client thread.
            Set<Long> missing = mesher == null ? Set.of() : Set.copyOf(mesher.missingRegions());
            boolean handedOff = false;
            try {
                this.minecraft.execute(() -> {
                    try {
                        finish(build, epoch, key, spec, id, coarse, result, failedBuild, skipped, resultQuads, solidQuads, missing, startedAt);
                    } finally {
                        // The byte buffer is closed only after finish has handled the mesh, even
                        // if finish throws.
                        if (buffer != null) {
                            buffer.close();
                        }
                    }
                });
                handedOff = true;
            } finally {
                // If posting to the client thread throws, nothing else will free the mesh and
                // buffer, so they are closed here.
                if (!handedOff) {
                    if (result != null) {
                        result.close();
                    }
                    if (buffer != null) {
                        buffer.close();
                    }
                }
            }
        }));
        if (!added) {
            return;
        }
        // Each executor task takes whichever job the shared queue yields next, not necessarily the
        // one just added; the queue's focus point decides the order.
        this.executor.execute(() -> {
            Map3DTileQueue.Job job = this.queue.take();
            if (job != null) {
                job.work().run();
            }
        });
    }

    /**
     * Runs on the client thread. Results from an older generation or epoch, or after close, are
     * freed without touching bookkeeping, which was already cleared.
     */
    private void finish(int build, int epoch, long key, Spec spec, long id, boolean coarse, MeshData mesh, boolean error, boolean cancelled, int resultQuads, int solidQuads, Set<Long> missing, long startedAt) {
        if (build != this.generation || epoch != TILES.epoch() || this.renderer == null) {
            if (mesh != null) {
                mesh.close();
            }
            return;
        }
        if (coarse) {
            this.coarseInFlight.remove(key);
        } else {
            // Removes only an entry equal to this spec and id, so a newer submission for the same
            // tile stays tracked.
            this.inFlight.remove(key, new InFlight(spec, id));
        }
        Map3DTileCache.Tile current = TILES.get(key);
        // A cached tile is never replaced by a coarse result, by a spec no longer wanted, or by a
        // build that started before the cached one.
        boolean outdated = current != null && (coarse || !spec.equals(this.wanted.get(key)) || current.startedAt() > startedAt);
        if (error || cancelled || outdated) {
            if (mesh != null) {
                mesh.close();
            }
            if (error) {
                this.failures.put(key, new Failure(spec, Util.m_137550_()));
            }
            return;
        }
        this.failures.remove(key);
        VertexBuffer buffer = null;
        int indexCount = 0;
        int solidIndexCount = 0;
        long bytes = 0;
        if (mesh != null) {
            // Uploads the mesh into a static GPU vertex buffer; the try block closes the mesh
            // afterwards. Solid indices are six per quad capped at the total, e.g. 100 solid quads
            // give 600.
            try (mesh) {
                bytes = mesh.vertexBuffer().remaining();
                indexCount = mesh.drawState().f_166797_();
                solidIndexCount = Math.min(indexCount, solidQuads * 6);
                buffer = new VertexBuffer(VertexBuffer.Usage.STATIC);
                buffer.m_85921_();
                buffer.m_231221_(mesh.buffer());
                VertexBuffer.m_85931_();
            }
        }
        TILES.put(key, new Map3DTileCache.Tile(spec, buffer, indexCount, solidIndexCount, bytes, resultQuads, missing, Util.m_137550_(), startedAt), this.wanted.keySet());
        // Once the tile under the center is rebuilt outside cave mode, the focus height is
        // resampled so it follows the newly known terrain.
        if (!cave() && key == tileKey(Math.floorDiv(Mth.m_14107_(this.centerX), TILE), Math.floorDiv(Mth.m_14107_(this.centerZ), TILE))) {
            setFocusY(surfaceY(Mth.m_14107_(this.centerX), Mth.m_14107_(this.centerZ)));
        }
    }
}
