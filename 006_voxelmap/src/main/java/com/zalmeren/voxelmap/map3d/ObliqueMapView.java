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
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.renderpearl.api.buffers.GpuBuffer;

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

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4d;
import org.joml.Matrix4f;
import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * An oblique 3D view of the map, drawn via {@link Map3DRenderer}. The camera
 * has a fixed pitch; it pans, zooms ({@link #zoomAt}) and turns in quarter
 * steps ({@link #rotate}). Tiles are meshed off-thread and cached.
 */
public final class ObliqueMapView implements AutoCloseable {
	public static final float MIN_ZOOM = 0.5F;
	public static final float MAX_ZOOM = 16.0F;

	public static final int BACKGROUND = 0xFF222222;

	private static final double PITCH = Math.toRadians(60.0);
	/** Camera distance along the view axis. */
	private static final double DEPTH = 8192.0;

	private static final int RELIEF = 32;
	private static final int TILE_CHUNKS = 4;
	private static final int TILE = TILE_CHUNKS * 16;
	private static final double BLOCK_PIXELS = 3.0;
	private static final int ANCHOR_STEP = 1024;
	private static final int REANCHOR = 16384;

	/** A tile built with missing regions is re-checked this often. */
	private static final long LOAD_RETRY_MILLIS = 2_000;
	/** Don't reschedule the same failed work more often than this. */
	private static final long FAILURE_RETRY_MILLIS = 5_000;
	/** How often a cached tile's chunks are polled for changes. */
	private static final long CHANGE_POLL_MILLIS = 2_000;
	/** Each poll walks {@code (4+1+1)²} chunks per tile, so they get a per-frame budget of their own. */
	private static final int CHANGE_POLLS_PER_FRAME = 256;
	/**
	 * Half the processors, kept between 1 and 4 threads.
	 */
	private static final int WORKERS = Math.clamp(Runtime.getRuntime().availableProcessors() / 2, 1, 4);

	/** Index 0 north, 1 east, 2 south, 3 west. */
	private static final String[] COMPASS = {"N", "E", "S", "W"};

	/** The tile cache's byte budget and size. */
	private static final long BUDGET_BYTES = 256L << 20;
	private static final int WINDOW = 8192;

	/**
	 * One cache is shared by all views through this static field.
	 */
	private static final Map3DTileCache TILES = new Map3DTileCache(BUDGET_BYTES, WINDOW);

	private final Minecraft minecraft = Minecraft.getInstance();
	private final MapSettingsManager options = VoxelConstants.getVoxelMapInstance().getMapOptions();
	private final PersistentMap persistentMap = VoxelConstants.getVoxelMapInstance().getPersistentMap();
	private final ColumnStore store = persistentMap.getColumnStore();
	/** Cut once when the view opens, at the player's height. */
	private final int ceilingCutY = ceilingCutY(minecraft.level, minecraft.player == null ? Double.NaN : minecraft.player.getY());

	private Map3DRenderer renderer;

	/** The world point at the view's center, and the height of its focus plane. */
	private double centerX;
	private double centerZ;
	private double focusY;
	private float zoom = 4.0f;
	private float zoomStart = 4.0f;
	private float zoomGoal = 4.0f;
	private long zoomTime;
	private double zoomAnchorX;
	private double zoomAnchorY;
	/** Quarter turns of the view's yaw; clockwise. */
	private int quarter;

	/** GUI-space placement, refreshed by {@link #render}. */
	private int x;
	private int y;
	private int width = 1;
	private int height = 1;

	private final List<Map3DTileCache.Tile> visible = new ArrayList<>();
	/** When each tile last had its chunks polled for changes. */
	private final Map<Long, Long> checkedAt = new HashMap<>();
	private int changePolls;
	private int epoch = -1;
	private final Map<Long, InFlight> inFlight = new HashMap<>();
	/** Each submission's stamp: a late finish cannot strip a newer build of its slot. */
	private long submitted;
	/** Coarse builds in flight, kept apart from {@link #inFlight}. */
	private final Set<Long> coarseInFlight = new HashSet<>();
	private final Map<Long, Failure> failures = new HashMap<>();
	/** What each shown tile wants; builds compare against it, so stale ones die early. */
	private volatile Map<Long, Spec> wanted = Map.of();
	/** Bumped on close() and when the cache's epoch changes; a build finishing after it discards what it made. */
	private volatile int generation;
	private ExecutorService executor;
	/** Ranked by distance from the view center. */
	private final Map3DTileQueue queue = new Map3DTileQueue(64);
	/** When {@link #refresh} was last called; a tile built before it is rebuilt. */
	private long refreshedAt;
	/** Quads in the visible tiles; -1 before the first update. */
	private int quads = -1;
	/** When the current build batch started; -1 while idle. */
	private long buildStarted = -1;
	private long buildMillis;

	public ObliqueMapView(double centerX, double centerZ) {
		setCenter(centerX, centerZ);
	}

	/** The y a dimension with a ceiling is cut at, taken once from the player's height. */
	private static int ceilingCutY(ClientLevel level, double playerY) {
		if (level == null || !level.dimensionType().hasCeiling()) {
			return Integer.MAX_VALUE;
		}
		// One block above the player's feet. Without a player it is the middle of the logical
		// height, clamped into the world.
		int y = Double.isNaN(playerY) ? level.getMinY() + level.dimensionType().logicalHeight() / 2 : Mth.floor(playerY) + 1;
		return Math.clamp(y, level.getMinY(), level.getMaxY());
	}

	/** A cut ceiling is itself a cut, with no toggle to turn it off. */
	private boolean cave() {
		// A ceiling cut is active whenever ceilingCutY is not Integer.MAX_VALUE.
		return GuiPersistentMap.isCaveView() || this.ceilingCutY != Integer.MAX_VALUE;
	}

	private int caveY() {
		return GuiPersistentMap.isCaveView() ? GuiPersistentMap.caveY() : this.ceilingCutY;
	}

	/** Centers on a position (world coordinates), immediately. */
	public void setCenter(double worldX, double worldZ) {
		this.centerX = worldX;
		this.centerZ = worldZ;
		this.focusY = surfaceY(Mth.floor(worldX), Mth.floor(worldZ));
	}

	public double getCenterX() {
		return this.centerX;
	}

	public double getCenterZ() {
		return this.centerZ;
	}

	/** Sets the zoom at once, without easing. */
	public void setZoom(float zoom) {
		float clamped = Math.clamp(zoom, MIN_ZOOM, MAX_ZOOM);
		this.zoomGoal = clamped;
		this.zoomStart = clamped;
		this.zoom = clamped;
	}

	public float getZoom() {
		// Returns the eased-to goal, not the zoom shown mid-ease.
		return this.zoomGoal;
	}

	/** Zooms toward a screen position, keeping the block under it fixed. */
	public void zoomAt(double guiX, double guiY, double notches) {
		// Easing restarts from the zoom shown now, so a notch during an ease does not jump.
		this.zoomStart = this.zoom;
		// The goal is multiplied, not the eased zoom, so quick notches add up. Three notches are
		// 1.26³ ≈ 2, about double.
		this.zoomGoal = Math.clamp(this.zoomGoal * (float)Math.pow(1.26, notches), MIN_ZOOM, MAX_ZOOM);
		this.zoomTime = Util.getMillis();
		this.zoomAnchorX = guiX;
		this.zoomAnchorY = guiY;
	}

	/** Clockwise quarter turns. */
	public void rotate(int quarterTurns) {
		this.quarter = Math.floorMod(this.quarter + quarterTurns, 4);
	}

	public int getQuarterTurns() {
		return this.quarter;
	}

	/** Pans by a screen-space drag; keeps the view at its height. */
	public void pan(double dxGui, double dyGui) {
		double originX = this.x + this.width / 2.0;
		double originY = this.y + this.height / 2.0;
		Vector2d moved = screenToWorld(originX + dxGui, originY + dyGui);
		// The center moves opposite to the drag, so the ground follows the cursor.
		this.centerX -= moved.x - this.centerX;
		this.centerZ -= moved.y - this.centerZ;
	}

	/** The world point under a screen position, on the focus plane. */
	public Vector2d screenToWorld(double guiX, double guiY) {
		return unproject((guiX - this.x) * guiScale(), (guiY - this.y) * guiScale(), this.focusY);
	}

	/** The GUI position of a world point. */
	public Vector2d worldToScreen(double worldX, double worldY, double worldZ) {
		// Uses origin 0 in doubles, so absolute world coordinates work without the cache anchor.
		Vector3d pixel = transform(0, 0).transformPosition(new Vector3d(worldX, worldY, worldZ));
		return new Vector2d(this.x + pixel.x / guiScale(), this.y + pixel.y / guiScale());
	}

	/** Marks every tile built before now as stale and refocuses on the ground at the center. */
	public void refresh() {
		this.refreshedAt = Util.getMillis();
		if (cave()) {
			this.focusY = caveY();
		} else {
			setFocusY(surfaceY(Mth.floor(this.centerX), Mth.floor(this.centerZ)));
		}
	}

	/** True while a coarse build runs, or a build runs whose spec is not yet cached. */
	public boolean isBuilding() {
		if (!this.coarseInFlight.isEmpty()) {
			return true;
		}
		for (Map.Entry<Long, InFlight> entry : this.inFlight.entrySet()) {
			Map3DTileCache.Tile piece = TILES.get(entry.getKey());
			// A build still counts while the cached tile's spec differs from the one in flight.
			if (piece == null || !piece.spec().equals(entry.getValue().spec())) {
				return true;
			}
		}
		return false;
	}

	/** {wanted, wanted & cached, cached at the wanted spec, builds in flight, coarse builds in flight, queued, visible quads}. */
	public long[] autotestStats() {
		Map<Long, Spec> keys = this.wanted;
		long any = 0L;
		long exact = 0L;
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

	/** Quads drawn this frame; -1 before the first. */
	public int quads() {
		return this.quads;
	}

	/** How long the last build batch took, once it finished; 0 before any. */
	public long buildMillis() {
		return this.buildMillis;
	}

	/** Renders the map into the screen rectangle. */
	public void render(GuiGraphicsExtractor graphics, int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		// Sizes are kept at least 1, so pixel sizes and scales never reach zero.
		this.width = Math.max(1, width);
		this.height = Math.max(1, height);

		if (this.renderer == null) {
			this.renderer = new Map3DRenderer();
		}

		updateZoom();
		updateMesh();

		int pixelWidth = pixelWidth();
		int pixelHeight = pixelHeight();
		// Tile vertices are meshed relative to the cache anchor. This view matrix uses the same
		// origin, so the float matrix only holds offsets of up to REANCHOR blocks.
		Matrix4f view = new Matrix4f().set(transform(TILES.anchorX(), TILES.anchorZ()));
		// The lightmap is only used outside caves.
		boolean lit = !cave() && this.options.dynamicLighting;
		VoxelMapRenderTarget target = renderer.render(pixelWidth, pixelHeight, view, this.options.map3dTextured,
				BACKGROUND, lit ? this.persistentMap.getLightmapColors() : null, this.visible);

		RenderUtils.blitToScreen(graphics, target.getColorTextureView(), x, y, this.width, this.height, -1);
	}

	/**
	 * The world point under a screen position: steps the view ray down from
	 * the top of the world until it meets the terrain, then refines the
	 * crossing. Falls back to the focus plane.
	 */
	public Vector3d pick(double guiX, double guiY) {
		Matrix4d inverse = transform(0, 0).invertAffine();
		double pixelX = (guiX - this.x) * guiScale();
		double pixelY = (guiY - this.y) * guiScale();
		Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0));
		Vector3d far = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0));
		Vector3d direction = far.sub(near);
		// After this, direction.y is 1. near + direction * (y - near.y) is then the ray's point at
		// height y. The fixed pitch keeps direction.y from being zero.
		direction.div(direction.y);
		ClientLevel level = this.minecraft.level;
		double top = cave() ? caveY() + 1 : (level != null ? level.getMaxY() + 1 : 320);
		double bottom = level != null ? level.getMinY() : -64;
		double above = top;
		// Half-block steps from the top down. Twelve bisections then narrow the 0.5 crossing to
		// 0.5 / 4096 of a block.
		for (double y = top; y >= bottom; y -= 0.5) {
			if (below(near, direction, y)) {
				double below = y;
				// Bisect between the last step above the ground and the first below it.
				for (int i = 0; i < 12; i++) {
					double mid = (above + below) / 2.0;
					if (below(near, direction, mid)) {
						below = mid;
					} else {
						above = mid;
					}
				}

				return new Vector3d(direction).mul(below - near.y).add(near);
			}

			above = y;
		}

		Vector2d flat = screenToWorld(guiX, guiY);
		return new Vector3d(flat.x, this.focusY, flat.y);
	}

	/** The ground height under a block point, else {@link #focusY} where nothing is known. */
	public double groundY(double worldX, double worldZ) {
		double y = knownGroundY(worldX, worldZ);
		return Double.isNaN(y) ? this.focusY : y;
	}

	/**
	 * The ground height from stored columns, skipping air, leaves and logs
	 * (outside caves only); else the terrain top, NaN where nothing is known.
	 */
	public double knownGroundY(double worldX, double worldZ) {
		int x = Mth.floor(worldX);
		int z = Mth.floor(worldZ);
		// In caves no chunk is looked up here, so the answer comes from the cut-aware terrainTop.
		ColumnChunk chunk = cave() ? null : this.store.chunk(x >> 4, z >> 4);
		ColumnRegion region = chunk == null ? null : this.store.region(x >> 8, z >> 8, false);
		if (region != null) {
			for (ColumnRun run : chunk.runs(x & 15, z & 15)) {
				BlockState state = region.blockState(run.paletteIndex());
				// Only solid blocks or fluids count as ground, so leaves and logs are looked
				// through.
				if (!state.isAir() && !state.is(BlockTags.LEAVES) && !state.is(BlockTags.LOGS) && (state.isSolid() || !state.getFluidState().isEmpty())) {
					return run.topY() + 1.0;
				}
			}
		}

		// Nothing stored here: fall back to the terrain top.
		return terrainTop(x, z);
	}

	/** GUI units per block. */
	public double guiPerBlock() {
		return pixelsPerBlock() / guiScale();
	}

	/** @return whether the ray is at or below the terrain top at a height. */
	private boolean below(Vector3d near, Vector3d direction, double y) {
		double t = y - near.y;
		int terrainX = Mth.floor(near.x + direction.x * t);
		int terrainZ = Mth.floor(near.z + direction.z * t);
		double top = terrainTop(terrainX, terrainZ);
		// A NaN top makes this comparison false, so columns with unknown height never stop the
		// ray.
		return y <= top;
	}

	private double terrainTop(int x, int z) {
		ColumnChunk chunk = this.store.chunk(x >> 4, z >> 4);
		if (cave()) {
			// Integer.MIN_VALUE from the column store means nothing solid, and maps to NaN like an
			// unknown height.
			int solid = chunk == null ? Integer.MIN_VALUE : chunk.firstSolidAtOrBelow(x & 15, caveY(), z & 15);
			return solid == Integer.MIN_VALUE ? Double.NaN : solid + 1.0;
		}

		// Stored columns first, then the heightmap.
		if (chunk != null) {
			int solid = chunk.topNonAir(x & 15, z & 15);
			if (solid != Integer.MIN_VALUE) {
				return solid + 1.0;
			}
		}

		int height = this.persistentMap.getHeightAt(x, z);
		// -32768 from the height map is treated as unknown.
		return height == -32768 ? Double.NaN : height;
	}

	@Override
	public void close() {
		// Generation is bumped first, so any build finishing after close discards its result.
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
		// TILES is static and outlives this view; the shared cache is trimmed to no wanted keys.
		TILES.trim(Set.of());
	}

	/** Drops every built tile; callable from any thread, the clearing runs on the render thread. */
	public static void clearCache() {
		if (RenderSystem.isOnRenderThread()) {
			TILES.clear();
		} else {
			Minecraft.getInstance().execute(TILES::clear);
		}
	}

	/** Draws N/E/S/W around (cx, cy), rotating with the view; north is tinted. */
	public void drawCompass(GuiGraphicsExtractor graphics, int cx, int cy) {
		Font font = this.minecraft.font;
		// Project a one-block step each way from the center to get its screen direction.
		Vector2d origin = worldToScreen(this.centerX, this.focusY, this.centerZ);
		for (int i = 0; i < 4; i++) {
			// North is -z and east +x, matching COMPASS order.
			double dx = i == 1 ? 1 : (i == 3 ? -1 : 0);
			double dz = i == 0 ? -1 : (i == 2 ? 1 : 0);
			Vector2d tip = worldToScreen(this.centerX + dx, this.focusY, this.centerZ + dz).sub(origin);
			// Each label sits 12 GUI units from the center, in its projected direction.
			tip.normalize(12);
			int lx = cx + (int)Math.round(tip.x);
			int ly = cy + (int)Math.round(tip.y);
			graphics.centeredText(font, COMPASS[i], lx, ly - 4, i == 0 ? 0xFFFF5050 : 0xFFFFFFFF);
		}
	}

	private void updateZoom() {
		if (this.zoom == this.zoomGoal) {
			return;
		}
		// Keep the point under the cursor fixed while zooming: scale about it.
		Vector2d before = screenToWorld(this.zoomAnchorX, this.zoomAnchorY);
		long elapsed = Util.getMillis() - this.zoomTime;
		this.zoom = elapsed < 700 ? EasingUtils.easeOutExpo(this.zoomStart, this.zoomGoal, elapsed, 700.0F) : this.zoomGoal;
		Vector2d after = screenToWorld(this.zoomAnchorX, this.zoomAnchorY);
		this.centerX += before.x - after.x;
		this.centerZ += before.y - after.y;
	}

	private double guiScale() {
		return this.minecraft.getWindow().getGuiScale();
	}

	private int pixelWidth() {
		return Math.max(1, (int)Math.round(this.width * guiScale()));
	}

	private int pixelHeight() {
		return Math.max(1, (int)Math.round(this.height * guiScale()));
	}

	private double pixelsPerBlock() {
		// The zoom scales with window width past 1600 pixels. For example, zoom 4 on a
		// 3200-pixel-wide window gives 8 pixels per block.
		return this.zoom * Math.max(1.0, this.minecraft.getWindow().getWidth() / 1600.0);
	}

	private double yaw() {
		return Math.toRadians(45.0 + 90.0 * this.quarter);
	}

	/**
	 * JOML post-multiplies, so a point goes through these steps bottom-up. It moves relative to
	 * the center and focus height, is yawed, then pitched, then scaled with y flipped for
	 * screen-down. Last it moves to the pixel center and is pushed DEPTH back.
	 */
	private Matrix4d transform(double originX, double originZ) {
		// Relative to the given origin, so float coordinates stay small.
		double scale = pixelsPerBlock();
		return new Matrix4d()
				.translate(pixelWidth() / 2.0, pixelHeight() / 2.0, -DEPTH)
				.scale(scale, -scale, 1.0)
				.rotateX(PITCH)
				.rotateY(yaw())
				.translate(originX - this.centerX, -this.focusY, originZ - this.centerZ);
	}

	/** Intersects the view ray under a pixel with a horizontal plane; returns world (x, z). */
	private Vector2d unproject(double pixelX, double pixelY, double planeY) {
		// The renderer's own matrix, so picking follows what was drawn.
		Matrix4d inverse = transform(0, 0).invertAffine();
		Vector3d near = inverse.transformPosition(new Vector3d(pixelX, pixelY, 0.0));
		Vector3d far = inverse.transformPosition(new Vector3d(pixelX, pixelY, 1.0));
		double t = (planeY - near.y) / (far.y - near.y);
		return new Vector2d(near.x + (far.x - near.x) * t, near.z + (far.z - near.z) * t);
	}

	/** Moves the focus height, keeping what is under the screen center in place. */
	private void setFocusY(double focusY) {
		// The screen center is unprojected onto the new plane first, so the pixel at the center
		// keeps showing the same ground point.
		Vector2d center = unproject(pixelWidth() / 2.0, pixelHeight() / 2.0, focusY);
		this.centerX = center.x;
		this.centerZ = center.y;
		this.focusY = focusY;
	}

	private float surfaceY(int x, int z) {
		if (cave()) {
			return caveY();
		}

		double top = terrainTop(x, z);
		if (!Double.isNaN(top)) {
			return (float)top;
		}

		return this.minecraft.player != null ? (float)this.minecraft.player.getY() : 64;
	}

	/** The mesh cell for a zoom: a power of two, growing as blocks shrink below two pixels, at most 16. */
	static int cellFor(double pixelsPerBlock) {
		// For example, 0.3 pixels per block gives cell 6, rounded down to 4. Anything at or above
		// 1 pixel per block gives 2 or 1, and below 0.125 the cell is capped at 16.
		int cell = (int)(2.0 / pixelsPerBlock);
		return Math.min(16, Integer.highestOneBit(Math.max(1, cell)));
	}

	/**
	 * The visible horizontal directions at a quarter (bit per direction id):
	 * only faces toward the camera survive backface culling.
	 */
	static int visibleSides(int quarter) {
		Matrix4d rotation = new Matrix4d().rotateX(PITCH).rotateY(Math.toRadians(45.0 + 90.0 * quarter));
		int mask = 0;
		for (Direction direction : Direction.Plane.HORIZONTAL) {
			// The 45° yaw offset gives every horizontal step nonzero x and z after the turn. The
			// 60° pitch scales z by cos 60° = 0.5 without flipping its sign, so exactly two bits
			// are set for any quarter.
			if (rotation.transformDirection(new Vector3d(direction.getStepX(), 0.0, direction.getStepZ())).z > 0.0) {
				mask |= 1 << direction.ordinal();
			}
		}

		return mask;
	}

	private static long tileKey(int tileX, int tileZ) {
		// Tile x goes in the high 32 bits and tile z in the low 32. The mask stops a negative z
		// from sign-extending over x. Readers split the key back with (int)(key >> 32) and
		// (int)key, so tile (-1, 2) gives 0xFFFFFFFF_00000002.
		return (long)tileX << 32 | tileZ & 0xFFFFFFFFL;
	}

	private void updateMesh() {
		if (this.renderer == null) {
			return;
		}

		// Re-anchor the cache once the center drifts too far from its origin.
		if (!TILES.anchored() || Math.abs(this.centerX - TILES.anchorX()) > REANCHOR
				|| Math.abs(this.centerZ - TILES.anchorZ()) > REANCHOR) {
			TILES.clear();
			TILES.anchor(Math.round((float)(this.centerX / ANCHOR_STEP)) * ANCHOR_STEP,
					Math.round((float)(this.centerZ / ANCHOR_STEP)) * ANCHOR_STEP);
		}

		// A new cache epoch retires every build in flight by bumping generation. Their finishes
		// then discard what they made.
		if (this.epoch != TILES.epoch()) {
			this.epoch = TILES.epoch();
			this.generation++;
			this.inFlight.clear();
			this.coarseInFlight.clear();
			this.failures.clear();
			this.checkedAt.clear();
		}

		long now = Util.getMillis();
		double scale = pixelsPerBlock();
		boolean cave = cave();
		int cutY = cave ? caveY() : Integer.MAX_VALUE;
		int cell = cave ? 1 : cellFor(scale);
		int sides = visibleSides(this.quarter);

		boolean textured = this.options.map3dTextured;
		int centerChunkX = Mth.floor(this.centerX) >> 4;
		int centerChunkZ = Mth.floor(this.centerZ) >> 4;
		int radius = this.options.map3dRadius;
		// floorDiv rounds negative chunks down, so chunk -1 is in tile -1.
		int blockMinTileX = Math.floorDiv(centerChunkX - radius, TILE_CHUNKS);
		int blockMinTileZ = Math.floorDiv(centerChunkZ - radius, TILE_CHUNKS);
		int blockMaxTileX = Math.floorDiv(centerChunkX + radius, TILE_CHUNKS);
		int blockMaxTileZ = Math.floorDiv(centerChunkZ + radius, TILE_CHUNKS);
		boolean blocksVisible = cave || scale >= BLOCK_PIXELS;

		// The visible extent in blocks, padded for relief and a share of its size.
		double pad = 45.44;
		double halfWidth = pixelWidth() / (2.0 * scale);
		// Ground depth shows up on screen shortened by sin(PITCH), so the vertical half-extent is
		// divided by it. RELIEF adds room for terrain standing above the focus plane.
		double halfHeight = pixelHeight() / (2.0 * scale * Math.sin(PITCH)) + RELIEF;
		pad += 0.1 * Math.max(halfWidth, halfHeight);
		halfWidth += pad;
		halfHeight += pad;
		double distance = Math.hypot(halfWidth, halfHeight);

		Matrix4d rotation = new Matrix4d().rotateY(yaw());
		int reach = (int)Math.ceil(distance / TILE) + 1;
		int centerTileX = Math.floorDiv(Mth.floor(this.centerX), TILE);
		int centerTileZ = Math.floorDiv(Mth.floor(this.centerZ), TILE);

		List<long[]> order = new ArrayList<>();
		for (int tx = centerTileX - reach; tx <= centerTileX + reach; tx++) {
			for (int tz = centerTileZ - reach; tz <= centerTileZ + reach; tz++) {
				boolean inBlocks = tx >= blockMinTileX && tx <= blockMaxTileX && tz >= blockMinTileZ && tz <= blockMaxTileZ;
				if (cave && !inBlocks) {
					continue;
				}

				double dx = tx * TILE + TILE / 2.0 - this.centerX;
				double dz = tz * TILE + TILE / 2.0 - this.centerZ;
				Vector3d rotated = rotation.transformDirection(new Vector3d(dx, 0, dz));
				// The test uses the yawed frame, so the kept tiles form a rectangle aligned with
				// the screen, not with the world axes.
				if (Math.abs(rotated.x) <= halfWidth && Math.abs(rotated.z) <= halfHeight) {
					// Each entry holds key, squared distance and block flag. After sorting, the
					// LinkedHashMap keeps nearest-first order, so submissions go out nearest
					// first.
					order.add(new long[] {tileKey(tx, tz), (long)(dx * dx + dz * dz), inBlocks && blocksVisible ? 1 : 0});
				}
			}
		}

		order.sort(Comparator.comparingLong(entry -> entry[1]));

		Map<Long, Spec> keys = new LinkedHashMap<>();
		for (long[] entry : order) {
			boolean blocks = entry[2] == 1 || cave;
			int tileX = (int)(entry[0] >> 32);
			int tileZ = (int)entry[0];
			int edges = 0;
			if (blocks) {
				// Bit 0 is set when the tile at lower x is in the block area. Bit 1 is higher x,
				// bit 2 lower z and bit 3 higher z.
				if (tileX > blockMinTileX) {
					edges |= 1;
				}

				if (tileX < blockMaxTileX) {
					edges |= 1 << 1;
				}

				if (tileZ > blockMinTileZ) {
					edges |= 1 << 2;
				}

				if (tileZ < blockMaxTileZ) {
					edges |= 1 << 3;
				}
			}

			keys.put(entry[0], new Spec(blocks, cell, blocks ? -1 : sides, blocks && textured, cutY, edges));
		}

		// The field is volatile; mesher threads read this map through cancelled().
		this.wanted = keys; // readable from build threads
		TILES.trim(keys.keySet());
		// Re-rank by the new center and release the slots of jobs the queue dropped.
		this.queue.focus(this.centerX, this.centerZ);
		for (Map3DTileQueue.Job shed : this.queue.dropCancelled()) {
			if (shed.coarse()) {
				this.coarseInFlight.remove(shed.key());
				continue;
			}

			this.inFlight.remove(shed.key());
		}

		// Show what is cached for the current key set.
		this.visible.clear();
		int visibleQuads = 0;
		for (long key : keys.keySet()) {
			Map3DTileCache.Tile tile = TILES.get(key);
			// A tile is shown while its spec differs, for example a coarse or other-cell build, as
			// long as its cut height matches. For block tiles its texturing must match too. It
			// stays up until its replacement lands.
			if (tile != null && tile.spec().cutY() == cutY && (!tile.spec().blocks() || tile.spec().textured() == textured)) {
				this.visible.add(tile);
				visibleQuads += tile.quads();
			}
		}

		this.quads = visibleQuads;
		// Forget failures and polls of tiles no longer wanted.
		this.failures.keySet().removeIf(key -> !keys.containsKey(key));
		this.checkedAt.keySet().retainAll(keys.keySet());
		this.changePolls = 0;

		if (this.executor == null) {
			this.executor = Executors.newFixedThreadPool(WORKERS, runnable -> {
				Thread thread = new Thread(runnable, "VoxelMap 3D Mesher");
				thread.setDaemon(true);
				return thread;
			});
		}

		// The block-detail area in chunks; an empty one when blocks are not shown.
		int[] blockArea = {blockMinTileX * TILE_CHUNKS, blockMinTileZ * TILE_CHUNKS,
				(blockMaxTileX + 1) * TILE_CHUNKS - 1, (blockMaxTileZ + 1) * TILE_CHUNKS - 1};
		if (!blocksVisible) {
			// min above max marks an empty block area.
			blockArea = new int[] {1, 1, 0, 0};
		}

		// Outside caves, a cheaper coarse build stands in for tiles with nothing cached yet.
		if (!cave) {
			// The coarse spec has twice the mesh cell, at most 16, and no block detail or edges.
			Spec coarse = new Spec(false, Math.min(16, cell * 2), sides, false, cutY, 0);
			for (long key : keys.keySet()) {
				if (TILES.get(key) != null || this.coarseInFlight.contains(key) || this.inFlight.containsKey(key) || failed(key, coarse, now)) {
					continue;
				}

				submit(key, coarse, blockArea, true);
			}
		}

		for (Map.Entry<Long, Spec> entry : keys.entrySet()) {
			long key = entry.getKey();
			Spec spec = entry.getValue();
			InFlight running = this.inFlight.get(key);
			if (running != null && spec.equals(running.spec())) {
				continue;
			}

			Map3DTileCache.Tile piece = TILES.get(key);
			if (piece == null) {
				// With the cache full, no new tiles are started, but cached ones are still rebuilt
				// when stale.
				if (TILES.full()) {
					continue;
				}
			}

			// The cheap checks come first and short-circuit, so the chunk poll runs only on a tile
			// that is otherwise current.
			boolean stale = piece == null || !piece.spec().equals(spec) || piece.builtAt() < this.refreshedAt
					|| missingLoaded(piece, now) || changed(key, piece, now);
			if (stale && !failed(key, spec, now)) {
				submit(key, spec, blockArea, false);
			}
		}

		// Build time covers from the first submit until nothing coarse or full is in flight.
		if (this.inFlight.isEmpty() && this.coarseInFlight.isEmpty() && this.buildStarted >= 0) {
			this.buildMillis = now - this.buildStarted;
			this.buildStarted = -1;
		}
	}

	/** The worker should drop a job whose version was retired. */
	private boolean cancelled(int build, long key, Spec spec, boolean coarse) {
		Spec want = this.wanted.get(key);
		// Coarse builds are not cancelled by a spec mismatch, only by a retired generation or an
		// unwanted key. Their spec never equals the wanted one.
		return build != this.generation || want == null || !coarse && !want.equals(spec);
	}

	private boolean failed(long key, Spec spec, long now) {
		Failure failure = this.failures.get(key);
		return failure != null && failure.spec.equals(spec) && now - failure.at < FAILURE_RETRY_MILLIS;
	}

	/** The rate-limited poll: true only when a chunk under the tile changed since its build started. */
	private boolean changed(long key, Map3DTileCache.Tile piece, long now) {
		Long at = this.checkedAt.get(key);
		// A due poll increments changePolls before the budget comparison, and one that is too
		// recent never touches the counter. A tile with no entry yet is polled without using the
		// budget.
		if (at != null && (now - at < CHANGE_POLL_MILLIS || this.changePolls++ >= CHANGE_POLLS_PER_FRAME)) {
			return false;
		}

		this.checkedAt.put(key, now);
		// The comparison uses the build's start, not its finish, so a chunk that changed while the
		// tile was meshing still triggers a rebuild.
		return changedSince(key, piece.startedAt());
	}

	/** Checks the tile's chunks and a one-chunk border around them. */
	private boolean changedSince(long key, long since) {
		// The range covers TILE_CHUNKS + 2 chunks per axis: the tile's own 4 plus one on each
		// side. A change just across the tile border also counts.
		int minChunkX = ((int)(key >> 32)) * TILE_CHUNKS - 1;
		int minChunkZ = ((int)key) * TILE_CHUNKS - 1;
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
	 * For a tile built with regions missing, once it has aged: true if one of
	 * them has loaded since; the others are requested again.
	 */
	private boolean missingLoaded(Map3DTileCache.Tile piece, long now) {
		if (piece.missing().isEmpty() || now - piece.builtAt() < LOAD_RETRY_MILLIS) {
			return false;
		}

		for (long region : piece.missing()) {
			// Regions span 256 blocks, matching the x >> 8 lookup elsewhere.
			int blockX = (int)(region >> 32) * 256;
			int blockZ = (int)region * 256;
			if (this.persistentMap.isRegionLoaded(blockX, blockZ)) {
				return true;
			}

			this.persistentMap.requestRegion((int)(region >> 32), (int)region);
		}

		return false;
	}

	private void submit(long key, Spec spec, int[] blockArea, boolean coarse) {
		if (this.buildStarted < 0) {
			this.buildStarted = Util.getMillis();
		}

		// Ids only grow, so two submissions of one spec never share an id.
		long id = ++this.submitted;
		if (coarse) {
			this.coarseInFlight.add(key);
		} else {
			this.inFlight.put(key, new InFlight(spec, id));
		}

		// Generation and epoch are captured now; finish compares them to reject results that
		// outlived them.
		int build = this.generation;
		int epoch = this.epoch;
		long startedAt = Util.getMillis();
		int tileX = (int)(key >> 32);
		int tileZ = (int)key;
		int originX = TILES.anchorX();
		int originZ = TILES.anchorZ();
		boolean cave = spec.cutY != Integer.MAX_VALUE;
		ClientLevel level = this.minecraft.level;
		int wallFloorY = cave ? spec.cutY - 48 : (level != null ? level.getSeaLevel() - 24 : 39);
		boolean offered = this.queue.add(new Map3DTileQueue.Job(key, coarse,
				() -> cancelled(build, key, spec, coarse), () -> {
			// Build off-thread into a CPU-side buffer: nothing GPU-bound runs
			// here. The finish task takes over the MeshData and the buffer.
			ByteBufferBuilder buffer = null;
			MeshData meshData = null;
			Map3DMesher meshCPU = null;
			boolean failed = false;
			boolean skipped = false;
			try {
				if (cancelled(build, key, spec, coarse)) {
					throw new CancellationException();
				}

				buffer = new ByteBufferBuilder(262144);
				meshCPU = new Map3DMesher(this.store, level, originX, originZ, spec.textured, spec.cutY, wallFloorY, () -> cancelled(build, key, spec, coarse));
				meshCPU.setBlockArea(blockArea[0], blockArea[1], blockArea[2], blockArea[3]);
				meshData = meshCPU.buildTile(buffer, tileX, tileZ, TILE_CHUNKS, spec.blocks, spec.cell, spec.sides);
			} catch (CancellationException cancellation) {
				skipped = true;
			} catch (Throwable error) {
				// A failure costs one tile; it is retried later.
				failed = true;
				VoxelConstants.getLogger().error("Building 3D map failed", error);
			}

			// Effectively final copies for the lambda below.
			ByteBufferBuilder finalBuffer = buffer;
			MeshData finalData = meshData;
			boolean finalFailed = failed;
			boolean finalSkipped = skipped;
			int resultQuads = meshCPU == null ? 0 : meshCPU.quads();
			int solidQuads = meshCPU == null ? 0 : meshCPU.solidQuads();
			// A snapshot taken off-thread, so the tile keeps its own set.
			Set<Long> missing = meshCPU == null ? Set.of() : Set.copyOf(meshCPU.missingRegions());
			boolean handedOff = false;
			try {
				// finish runs on the render thread, where GPU buffers can be created. If execute
				// throws, handedOff stays false and the finally below closes both resources here.
				this.minecraft.execute(() -> {
					try {
						finish(build, epoch, key, spec, id, coarse, finalData, finalFailed, finalSkipped,
								resultQuads, solidQuads, missing, startedAt);
					} finally {
						if (finalBuffer != null) {
							finalBuffer.close();
						}
					}
				});
				handedOff = true;
			} finally {
				if (!handedOff) { // the task owns both MeshData and buffer once queued
					if (finalData != null) {
						finalData.close();
					}

					if (finalBuffer != null) {
						finalBuffer.close();
					}
				}
			}
		}));

		if (!offered) {
			return;
		}

		// The worker takes by priority, not by which job it was handed.
		this.executor.execute(() -> {
			Map3DTileQueue.Job job = this.queue.take();
			if (job != null) {
				job.work().run();
			}
		});
	}

	private void finish(int build, int epoch, long key, Spec spec, long id, boolean coarse,
						MeshData meshData, boolean failed, boolean skipped, int resultQuads, int solidQuads,
						Set<Long> missing, long startedAt) {
		// Results from a retired generation, an older cache epoch or a closed view are dropped.
		// Only the MeshData is closed here; the caller's finally closes the byte buffer.
		if (build != this.generation || epoch != TILES.epoch() || this.renderer == null) {
			if (meshData != null) {
				meshData.close();
			}

			return;
		}

		if (coarse) {
			this.coarseInFlight.remove(key);
		} else {
			// Only the matching submission clears the slot; a newer one keeps it.
			this.inFlight.remove(key, new InFlight(spec, id));
		}

		// Dropped instead of cached: a coarse result over a cached tile, a spec no longer wanted, or a tile already built from a later start.
		Map3DTileCache.Tile current = TILES.get(key);
		// A result counts as outdated only when something is already cached. An empty slot takes
		// any result, even a coarse or unwanted one, so the tile shows something.
		boolean outdated = current != null
				&& (coarse || !spec.equals(this.wanted.get(key)) || current.startedAt() > startedAt);
		if (failed || skipped || outdated) {
			if (meshData != null) {
				meshData.close();
			}

			if (failed) {
				this.failures.put(key, new Failure(spec, Util.getMillis()));
			}

			return;
		}

		this.failures.remove(key);
		GpuBuffer buffer = null;
		int indices = 0;
		long bytes = 0;
		if (meshData != null) {
			// The byte size is read before upload. try-with-resources closes the MeshData after
			// upload.
			try (meshData) {
				bytes = meshData.vertexBuffer().remaining();
				buffer = RenderSystem.getDevice().createBuffer(() -> "VoxelMap 3D Mesh", 32, meshData.vertexBuffer());
				indices = meshData.drawState().indexCount();
			}
		}

		TILES.put(key, new Map3DTileCache.Tile(spec, buffer, indices,
				Math.min(indices, solidQuads * 6), bytes, resultQuads,
				missing, Util.getMillis(), startedAt), this.wanted.keySet());
		// The tile under the center has the freshest height there: refocus on it at once.
		if (!cave() && key == tileKey(Math.floorDiv(Mth.floor(this.centerX), TILE), Math.floorDiv(Mth.floor(this.centerZ), TILE))) {
			setFocusY(surfaceY(Mth.floor(this.centerX), Mth.floor(this.centerZ)));
		}
	}

	/**
	 * What a tile is built with. {@code sides} holds a bit per horizontal
	 * direction id facing the camera (-1 for block tiles); {@code cutY} is
	 * {@link Integer#MAX_VALUE} outside caves; {@code edges} marks the sides
	 * that border further block tiles.
	 */
	record Spec(boolean blocks, int cell, int sides, boolean textured, int cutY, int edges) {
	}

	/** A build in flight; the id tells submissions of the same spec apart. */
	record InFlight(Spec spec, long id) {
	}

	/** A failed build: retried once enough time has passed. */
	private record Failure(Spec spec, long at) {
	}
}
