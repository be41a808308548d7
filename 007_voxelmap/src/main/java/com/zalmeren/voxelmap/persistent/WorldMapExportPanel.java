/*
 * Builds and draws a centred export settings panel whose buttons read and write fields of the
 * shared PersistentMapSettingsManager directly, so every click changes the stored options at once.
 * The constructor lays the widgets out in fixed rows and keeps four coordinate boxes in sync with
 * the chosen area mode through fillBounds. Each frame, extract parses those boxes through area(),
 * shows the pixel size, byte estimate and progress, and enables the export button only when
 * WorldMapExport.fits agrees and no export is running. The marked shape lives in a static field,
 * so it outlasts the panel instance.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.gui.overridden.MenuStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.class_11908;
import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_342;
import net.minecraft.class_362;
import net.minecraft.class_364;
import net.minecraft.class_4185;
import net.minecraft.class_8016;
import net.minecraft.class_8023;

/** Overlay panel for configuring an export: area, scale, layers and the start button. */
final class WorldMapExportPanel extends class_362 {
	static final int WIDTH = 280;
	static final int HEIGHT = 208;

	/**
	 * The order matches the exportArea index used throughout: 0 visible, 1 explored, 2 custom (the
	 * only editable mode), 3 shape.
	 */
	private static final String[] AREA_KEYS = { "worldmap.export.area.visible", "worldmap.export.area.explored", "worldmap.export.area.custom",
			"worldmap.export.area.shape" };
	private static final String[] UNEXPLORED_KEYS = { "worldmap.export.unexplored.transparent", "worldmap.export.unexplored.gray",
			"worldmap.export.unexplored.black" };

	private final PersistentMapSettingsManager options;
	private final class_327 font;
	/**
	 * Same array the caller passed in; refreshVisible overwrites its first four entries in place.
	 */
	private final int[] visible;
	private final int[] explored;
	private final boolean overlaysAvailable;
	private final Runnable onClose;
	private final Supplier<Boolean> onExport;
	private final List<class_339> widgets = new ArrayList<>();
	private final class_342[] bounds = new class_342[4];
	private final class_4185 export;
	private final class_4185 areaButton;
	private final class_4185 markButton;
	/** Kept for the session only; not saved with the settings. */
	static float[] shape;
	final int x;
	final int y;

	WorldMapExportPanel(PersistentMapSettingsManager options, class_327 font, int screenWidth, int screenHeight, int[] visible, int[] explored, boolean overlaysAvailable,
			Runnable onClose, Supplier<Boolean> onExport, Runnable onMark) {
		this.options = options;
		this.font = font;
		this.visible = visible;
		this.explored = explored;
		this.overlaysAvailable = overlaysAvailable;
		this.onClose = onClose;
		this.onExport = onExport;
		// Example: a 480 by 200 screen gives x = 100 and y = max(2, -4) = 2, so the top edge never
		// goes above the screen.
		this.x = (screenWidth - WIDTH) / 2;
		this.y = Math.max(2, (screenHeight - HEIGHT) / 2);

		// Saved indexes may be out of range; floorMod folds them back in, e.g. exportArea 5
		// becomes 1 and -1 becomes 3, so the label arrays below are never indexed out of bounds.
		options.exportArea = Math.floorMod(options.exportArea, AREA_KEYS.length);
		options.exportUnexplored = Math.floorMod(options.exportUnexplored, UNEXPLORED_KEYS.length);
		// A saved scale not found in WorldMapExport.SCALES falls back to 1, so the scale button
		// can step from a known position.
		if (scaleIndex() < 0) {
			options.exportScale = 1;
		}

		int left = x + 8;
		int full = WIDTH - 16;
		int row = y + 20;
		int markWidth = Math.max(font.method_27525(class_2561.method_43471("worldmap.export.mark")),
				font.method_27525(class_2561.method_43471("worldmap.export.remark"))) + 12;
		areaButton = cycle(left, row, full - markWidth - 4, () -> class_2561.method_43469("worldmap.export.area", class_2561.method_43471(AREA_KEYS[options.exportArea])), () -> {
			options.exportArea = (options.exportArea + 1) % AREA_KEYS.length;
			// Refreshes the boxes so they show the preset of the newly chosen area.
			fillBounds();
		});
		markButton = class_4185.method_46430(markLabel(), button -> onMark.run())
				.method_46434(left + full - markWidth, row, markWidth, 20)
				.method_46431();
		widgets.add(markButton);
		row += 24;

		// four bounds fields in one row: "from" label, X, Z, then "to" label, X, Z
		int labelWidth = Math.max(font.method_27525(class_2561.method_43471("worldmap.export.from")), font.method_27525(class_2561.method_43471("worldmap.export.to"))) + 4;
		// Example: with labelWidth 30, boxWidth = (264 - 60 - 10) / 4 = 48, placing boxes at
		// left+30, left+80, left+162 and left+212, so the last ends at left+260 within the 264
		// available.
		int boxWidth = (full - 2 * labelWidth - 10) / 4;
		for (int i = 0; i < 4; i++) {
			class_342 box = new class_342(font, left + labelWidth + (i / 2) * (labelWidth + 2 * boxWidth + 6) + (i % 2) * (boxWidth + 2), row + 1, boxWidth, 18, class_2561.method_43470(i % 2 == 0 ? "X" : "Z")) {
				@Override
				public class_8016 method_48205(class_8023 event) {
					// Answers null whenever the area is not custom (index 2); the keyboard focus
					// search in method_25404 relies on this result.
					return WorldMapExportPanel.this.options.exportArea == 2 ? super.method_48205(event) : null;
				}
			};
			box.method_1880(9);
			this.bounds[i] = box;
			widgets.add(box);
		}
		fillBounds();
		row += 22;

		// Steps to the next entry of SCALES, wrapping from the last back to the first; this relies
		// on the constructor having made scaleIndex non-negative.
		cycle(left, row, full, () -> class_2561.method_43469("worldmap.export.scale", scaleLabel(options.exportScale)), () -> options.exportScale = WorldMapExport.SCALES[(scaleIndex() + 1) % WorldMapExport.SCALES.length]);
		row += 22;
		cycle(left, row, full, () -> class_2561.method_43469("worldmap.export.unexplored", class_2561.method_43471(UNEXPLORED_KEYS[options.exportUnexplored])), () -> options.exportUnexplored = (options.exportUnexplored + 1) % UNEXPLORED_KEYS.length);
		row += 22;
		int half = (full - 4) / 2;
		cycle(left, row, half, () -> toggle("worldmap.export.waypoints", options.exportWaypoints), () -> options.exportWaypoints = !options.exportWaypoints);
		cycle(left + half + 4, row, half, () -> toggle("worldmap.export.grid", options.exportGrid), () -> options.exportGrid = !options.exportGrid);
		row += 22;
		// The label shows off whenever overlays are unavailable, even if the stored option is on;
		// the same field is what gates the export button in extract.
		cycle(left, row, full, () -> toggle("worldmap.export.overlays", options.exportOverlays && overlaysAvailable), () -> options.exportOverlays = !options.exportOverlays).field_22763 = overlaysAvailable;
		row += 50;

		this.export = class_4185.method_46430(class_2561.method_43471("worldmap.export.start"), button -> {
			// Settings are saved before exporting, and the panel closes only if onExport reports
			// true, so a refused export leaves it open.
			MapSettingsManager.instance.saveAll();
			if (this.onExport.get()) {
				this.onClose.run();
			}
		}).method_46434(left, row, half, 20).method_46431();
		widgets.add(this.export);
		widgets.add(class_4185.method_46430(class_2561.method_43471("gui.cancel"), button -> {
			MapSettingsManager.instance.saveAll();
			this.onClose.run();
		}).method_46434(left + half + 4, row, half, 20).method_46431());
	}

	/**
	 * Runs the action first and then rebuilds the label from the supplier, so the text always
	 * reflects the new state; buttons changed any other way must be relabelled by hand, as
	 * setShape does.
	 */
	private class_4185 cycle(int x, int y, int width, Supplier<class_2561> label, Runnable action) {
		class_4185 button = class_4185.method_46430(label.get(), (b) -> {
			action.run();
			b.method_25355(label.get());
		}).method_46434(x, y, width, 20).method_46431();
		this.widgets.add(button);
		return button;
	}

	private class_2561 markLabel() {
		return class_2561.method_43471(shape == null ? "worldmap.export.mark" : "worldmap.export.remark");
	}

	/**
	 * Expects at least four values; they replace the visible preset, and the boxes are refilled
	 * from whichever preset is active.
	 */
	void refreshVisible(int[] bounds) {
		System.arraycopy(bounds, 0, visible, 0, 4);
		fillBounds();
	}

	void setShape(float[] newShape) {
		shape = newShape;
		// Marking a shape always switches to the shape area, and both labels are updated manually
		// because cycle only relabels on its own clicks.
		options.exportArea = 3;
		areaButton.method_25355(class_2561.method_43469("worldmap.export.area", class_2561.method_43471(AREA_KEYS[options.exportArea])));
		markButton.method_25355(markLabel());
		fillBounds();
	}

	private static class_2561 toggle(String key, boolean on) {
		return class_2561.method_43473()
				.method_10852(class_2561.method_43470(on ? "✔ " : "✘ ").method_27692(on ? class_124.field_1060 : class_124.field_1080))
				.method_10852(class_2561.method_43471(key));
	}

	private int scaleIndex() {
		for (int i = 0; i < WorldMapExport.SCALES.length; i++) {
			if (WorldMapExport.SCALES[i] == options.exportScale) {
				return i;
			}
		}
		return -1;
	}

	private static class_2561 scaleLabel(int scale) {
		// Positive scales use the "up" text with the value as is; others use "down" with the sign
		// flipped, e.g. -2 shows as down 2.
		return scale > 0 ? class_2561.method_43469("worldmap.export.scale.up", scale) : class_2561.method_43469("worldmap.export.scale.down", -scale);
	}

	private void fillBounds() {
		boolean custom = options.exportArea == 2;
		// Falls back to the visible bounds when the explored or shape preset is missing, so the
		// boxes always hold numbers.
		int[] preset = options.exportArea == 1 && explored != null ? explored : options.exportArea == 3 && shape != null ? WorldMapExport.shapeBounds(shape) : visible;
		for (int i = 0; i < 4; i++) {
			// In custom mode typed text is kept and only empty boxes get the preset; in every
			// other mode the preset always overwrites them.
			if (!custom || bounds[i].method_1882().isEmpty()) {
				bounds[i].method_1852(String.valueOf(preset[i]));
			}
			bounds[i].method_1888(custom);
		}
	}

	/** The marked shape when the shape area is selected, otherwise null. */
	float[] shape() {
		return options.exportArea == 3 ? shape : null;
	}

	/** The bounds to export, normalized (min/max), or null if unset / not parseable. */
	int[] area() {
		// Explored or shape mode without its data yields null even though the boxes hold the
		// visible fallback, so no export starts from the wrong area.
		if ((options.exportArea == 1 && explored == null) || (options.exportArea == 3 && shape == null)) {
			return null;
		}
		int[] area = new int[4];
		for (int i = 0; i < 4; i++) {
			try {
				area[i] = Integer.parseInt(bounds[i].method_1882().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		// Reorders each axis so min comes first, e.g. boxes 100, -50, -20, 30 give {-20, -50, 100,
		// 30}.
		return new int[] { Math.min(area[0], area[2]), Math.min(area[1], area[3]), Math.max(area[0], area[2]), Math.max(area[1], area[3]) };
	}

	boolean contains(double mouseX, double mouseY) {
		// Half-open test: the right and bottom edges at x + WIDTH and y + HEIGHT fall outside.
		return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
	}

	void extract(class_332 graphics, int screenWidth, int screenHeight, int mouseX, int mouseY, float delta) {
		graphics.method_25294(0, 0, screenWidth, screenHeight, 0x90000000);
		graphics.method_25294(x, y, x + WIDTH, y + HEIGHT, 0xFF000000);
		MenuStyle.panel(graphics, x, y, WIDTH, HEIGHT);
		graphics.method_27534(this.font, class_2561.method_43471("worldmap.export.title"), x + WIDTH / 2, y + 8, 0xFFFFFFFF);
		int left = x + 8;
		int boxesY = y + 45;
		graphics.method_27535(this.font, class_2561.method_43471("worldmap.export.from"), left, boxesY + 5, 0xFFA0A0A0);
		// Places the second label labelWidth to the left of box 2, mirroring where the first label
		// sits relative to box 0.
		graphics.method_27535(this.font, class_2561.method_43471("worldmap.export.to"), bounds[2].method_46426() - bounds[0].method_46426() + left, boxesY + 5, 0xFFA0A0A0);

		int[] area = area();
		int infoY = y + HEIGHT - 51;
		int color = 0xFFFFFFFF;
		boolean ok = false;
		class_2561 info;
		if (area == null) {
			info = class_2561.method_43471(options.exportArea == 1 ? "worldmap.export.noExplored"
					: options.exportArea == 3 ? "worldmap.export.noShape" : "worldmap.export.invalid");
			color = 0xFFFF6060;
		} else {
			long width = WorldMapExport.pixels(area[0], area[2], options.exportScale);
			long height = WorldMapExport.pixels(area[1], area[3], options.exportScale);
			// The size and byte estimate come from the normalized area and the current scale, and
			// they are recomputed every frame.
			info = class_2561.method_43469("worldmap.export.size", width, height, formatBytes(WorldMapExport.estimatedBytes(width, height)));
			ok = WorldMapExport.fits(width, height);
			// Size warnings take the second info line only while no export runs, because the
			// progress line uses the same spot.
			if (!ok && !WorldMapExport.isRunning()) {
				graphics.method_27534(this.font, class_2561.method_43469("worldmap.export.tooLarge", 16384), x + WIDTH / 2, infoY + 12, 0xFFFF6060);
			} else if (width * height > 67108864L && !WorldMapExport.isRunning()) {
				graphics.method_27534(this.font, class_2561.method_43471("worldmap.export.large"), x + WIDTH / 2, infoY + 12, 0xFFFFC832);
			}
		}
		graphics.method_27534(this.font, info, x + WIDTH / 2, infoY, color);
		if (WorldMapExport.isRunning()) {
			graphics.method_27534(this.font, class_2561.method_43469("worldmap.export.progress", Math.round(WorldMapExport.progress() * 100.0F)), x + WIDTH / 2, infoY + 12, 0xFFFFFF80);
		}
		// Re-evaluated every frame, so the button becomes enabled again as soon as the size fits
		// and the running export ends.
		this.export.field_22763 = ok && !WorldMapExport.isRunning();
		for (class_339 widget : widgets) {
			widget.method_25394(graphics, mouseX, mouseY, delta);
		}
	}

	static String formatBytes(long bytes) {
		// Example: 1572864 bytes gives "~1.5 MB"; 500 bytes gives 0 KB, raised to "~1 KB" by the
		// max.
		return bytes >= 1024L * 1024 ? String.format(Locale.ROOT, "~%.1f MB", bytes / (1024.0 * 1024.0)) : String.format(Locale.ROOT, "~%d KB", Math.max(1L, bytes / 1024L));
	}

	@Override
	public boolean method_25404(class_11908 event) {
		// Asks for a focus path in the direction from method_74239; if none is found, focus is
		// cleared and the search retried once, and any path found replaces the current focus. The
		// event is consumed either way.
		if (event.method_74236()) {
			class_8023.class_8026 tab = new class_8023.class_8026(!event.method_74239());
			class_8016 path = method_48205(tab);
			if (path == null) {
				method_25395(null);
				path = method_48205(tab);
			}
			if (path != null) {
				method_25395(null);
				path.method_48195(true);
			}
			return true;
		}
		// When a button has focus the key goes to that button instead of triggering export, and
		// nothing fires while export is disabled.
		if (event.method_74230() && !(method_25399() instanceof class_4185) && export.field_22763) {
			export.method_25306(event);
			return true;
		}
		return super.method_25404(event);
	}

	@Override
	public List<? extends class_364> method_25396() {
		// Returns the live list that also holds the bounds boxes, so they take part in focus and
		// input handling.
		return widgets;
	}
}
