/*
 * Builds a 256×256 image per region from the topmost solid block at or below a requested height,
 * and shows it as a texture. texture() queues a build on a worker thread when the region has no
 * entry or one built for another height. The pending set stops the same region being queued twice.
 * build() renders off-thread and then hands the result to the client executor, which registers the
 * texture and its fog mask, records an empty entry for regions without chunks, or frees the images
 * if close() ran first.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.persistent.columns.ColumnChunk;
import com.zalmeren.voxelmap.persistent.columns.ColumnRegion;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.BlockRepository;
import com.zalmeren.voxelmap.util.BlockTintSource;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1011;
import net.minecraft.class_2680;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_9848;

final class CaveSlice {
	/**
	 * Empty marks a region that rendered nothing at this y, so it is not rebuilt until y changes.
	 */
	private record Entry(int y, class_2960 id, class_2960 fog, boolean empty) {
	}

	private final Map<Long, Entry> textures = new HashMap<>();
	private final Set<Long> pending = new HashSet<>();
	private final Map<class_2680, Integer> colors = new IdentityHashMap<>();
	private final MutableBlockPos colorPos = new MutableBlockPos(0, 64, 0);
	private final Map<Long, class_2960> registered = new HashMap<>();
	/**
	 * Volatile because close() sets it while build results are still arriving.
	 */
	private volatile boolean closed;

	class_2960 texture(ColumnStore store, int regionX, int regionZ, int y) {
		// A call after close() reopens the slice, so later results are registered again.
		this.closed = false;
		// X fills the high 32 bits and Z is masked to the low 32 bits so a negative Z cannot
		// overwrite X, e.g. (1, -1) gives 0x00000001FFFFFFFF.
		long key = ((long) regionX << 32) | (regionZ & 0xFFFFFFFFL);
		Entry entry = this.textures.get(key);
		if ((entry == null || entry.y != y) && this.pending.add(key)) {
			ThreadManager.executorService.execute(() -> build(store, key, regionX, regionZ, y));
		}
		// While a rebuild is pending, the texture built for the old y is still returned.
		return entry != null && !entry.empty ? entry.id : null;
	}

	class_2960 fog(int regionX, int regionZ) {
		Entry entry = this.textures.get(((long) regionX << 32) | (regionZ & 0xFFFFFFFFL));
		return entry != null && !entry.empty ? entry.fog : null;
	}

	private void build(ColumnStore store, long key, int regionX, int regionZ, int y) {
		class_1011 image = null;
		class_1011 mask = null;
		try {
			image = render(store, regionX, regionZ, y);
			mask = image == null ? null : FogMask.build(image.method_61942(), 256);
		} catch (RuntimeException runtimeException) {
			VoxelConstants.getLogger().warn("Cave slice failed for region " + regionX + "," + regionZ, runtimeException);
		}
		class_1011 result = image;
		class_1011 fogMask = mask;
		class_310.method_1551().execute(() -> {
			this.pending.remove(key);
			// A null result is recorded as empty at this y, so texture() stops queueing it.
			if (result == null) {
				if (!this.closed) {
					Entry old = this.textures.get(key);
					this.textures.put(key, new Entry(y, null, old == null ? null : old.fog, true));
				}
				return;
			}
			if (this.closed) {
				result.close();
				if (fogMask != null) {
					fogMask.close();
				}
				return;
			}
			// The id depends only on the region, so a rebuild at a new y reuses the same id.
			class_2960 id = class_2960.method_60655("voxelmap", "cave_slice/" + regionX + "_" + regionZ);
			ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap cave slice", result);
			class_310.method_1551().method_1531().method_4616(id, texture);
			this.registered.put(key, id);
			class_2960 fogId = class_2960.method_60655("voxelmap", "cave_slice_fog/" + regionX + "_" + regionZ);
			this.textures.put(key, new Entry(y, id, FogMask.register(fogId, fogMask), false));
		});
	}

	private class_1011 render(ColumnStore store, int regionX, int regionZ, int y) {
		class_1011 image = null;
		ColumnRegion region = store.region(regionX, regionZ, false);
		if (region != null) {
			// 16×16 chunks of 16×16 columns give one pixel per block column.
			image = new class_1011(256, 256, true);
			boolean any = false;
			try {
				any = fill(image, region, regionX, regionZ, y);
			} catch (RuntimeException runtimeException) {
				image.close();
				throw runtimeException;
			}
			if (!any) {
				image.close();
				image = null;
			}
		}
		return image;
	}

	// shades each column by its depth below the slice height; returns whether any chunk was present
	private boolean fill(class_1011 image, ColumnRegion region, int regionX, int regionZ, int y) {
		boolean any = false;
		for (int x = 0; x < 16; x++) {
			for (int z = 0; z < 16; z++) {
				// Chunk coordinates are absolute, e.g. region -1 with x = 3 gives chunk -13.
				ColumnChunk chunk = region.getChunk(regionX * 16 + x, regionZ * 16 + z);
				if (chunk != null) {
					any = true;
					for (int bx = 0; bx < 16; bx++) {
						for (int bz = 0; bz < 16; bz++) {
							// The search starts no higher than the chunk's maxY. Integer.MIN_VALUE
							// means the column has no solid block.
							int top = chunk.firstSolidAtOrBelow(bx, Math.min(y, chunk.maxY()), bz);
							int color = 0xFF101010;
							if (top != Integer.MIN_VALUE) {
								class_2680 state = region.blockState(chunk.stateAt(bx, top, bz));
								// Depth 20 gives 1 - 20/40 = 0.5, and any depth of 28 or more hits
								// the 0.3 floor. Top never exceeds y, so shade never exceeds 1.
								float shade = Math.clamp(1.0F - (y - top) / 40.0F, 0.3F, 1.0F);
								color = class_9848.method_61321(color(state), shade) | 0xFF000000;
							}
							image.method_61941(x * 16 + bx, z * 16 + bz, color);
						}
					}
				}
			}
		}
		return any;
	}

	/**
	 * Synchronized because fill runs on executor threads and shares the cache map and the mutable
	 * colorPos.
	 */
	private synchronized int color(class_2680 state) {
		Integer cached = this.colors.get(state);
		if (cached != null) {
			return cached;
		}
		int color;
		try {
			// The fixed colorPos makes the default tint the same at every position.
			color = class_9848.method_61338(VoxelConstants.getVoxelMapInstance().getColorManager()
					.getBlockColorWithDefaultTint(this.colorPos, BlockRepository.getStateId(state)));
			BlockTintSource tint = BlockTintSource.get(state, 0);
			if (tint != null) {
				color = class_9848.method_61322(color, tint.color(state) | 0xFF000000);
			}
		} catch (RuntimeException runtimeException) {
			// The grey fallback is cached too, so a failing state is not retried.
			color = 0xFF808080;
		}
		this.colors.put(state, color);
		return color;
	}

	void close() {
		// Set first so builds still in flight free their images instead of registering them.
		this.closed = true;
		for (Entry entry : this.textures.values()) {
			if (entry.fog != null) {
				class_310.method_1551().method_1531().method_4615(entry.fog);
			}
		}
		for (class_2960 id : this.registered.values()) {
			class_310.method_1551().method_1531().method_4615(id);
		}
		this.registered.clear();
		this.textures.clear();
	}
}
