/*
 * Shows a centered export dialog over the map screen and edits the shared export settings object
 * in place. The constructor lays out the rows, and each cycle button changes one setting and then
 * relabels itself. fillBounds copies a preset region (visible, explored, or the drawn shape's
 * bounding box) into the four coordinate fields, and area() parses them back into a min/max
 * region. Every frame, extract draws the backdrop, the size estimate and the warnings, and turns
 * the export button on or off before drawing the widgets. Tab cycles focus with wrap-around, and
 * Enter works as a shortcut for export.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.gui.overridden.MenuStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * Centered modal for image export. Draws itself and its widgets rather than
 * opening a nested Screen.
 */
final class WorldMapExportPanel extends AbstractContainerEventHandler {
    static final int WIDTH = 280;
    static final int HEIGHT = 208;

    /**
     * Index order is relied on elsewhere: fillBounds, area, shape and setShape compare exportArea
     * against 1 (explored), 2 (custom) and 3 (shape).
     */
    private static final String[] AREA_KEYS = {
            "worldmap.export.area.visible", "worldmap.export.area.explored",
            "worldmap.export.area.custom", "worldmap.export.area.shape"
    };
    private static final String[] UNEXPLORED_KEYS = {
            "worldmap.export.unexplored.transparent", "worldmap.export.unexplored.gray",
            "worldmap.export.unexplored.black"
    };

    private final PersistentMapSettingsManager options;
    private final Font font;
    /**
     * The caller's array, not a copy: refreshVisible writes into it in place.
     */
    private final int[] visible;
    /**
     * May be null, and then the Explored mode gives no exportable area.
     */
    private final int[] explored;
    private final boolean overlaysAvailable;
    private final Runnable onClose;
    private final Supplier<Boolean> onExport;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /**
     * Fields in order from-X, from-Z, to-X, to-Z; area() pairs index 0 with 2 and index 1 with 3.
     */
    private final EditBox[] bounds = new EditBox[4];
    private final Button export;
    private final Button areaButton;
    private final Button markButton;

    /** World-space ring of a Shape selection; null when no shape has been drawn yet. */
    static float[] shape;

    final int x;
    final int y;

    WorldMapExportPanel(PersistentMapSettingsManager options, Font font, int screenWidth, int screenHeight,
                        int[] visible, int[] explored, boolean overlaysAvailable,
                        Runnable onClose, Supplier<Boolean> onExport, Runnable onMark) {
        this.options = options;
        this.font = font;
        this.visible = visible;
        this.explored = explored;
        this.overlaysAvailable = overlaysAvailable;
        this.onClose = onClose;
        this.onExport = onExport;

        this.x = (screenWidth - WIDTH) / 2;
        // y is clamped so the title stays on screen; a 200-pixel-high screen gives (200-208)/2 =
        // -4, which becomes 2. x is not clamped.
        this.y = Math.max(2, (screenHeight - HEIGHT) / 2);
        // floorMod wraps out-of-range saved values into range, e.g. -1 becomes 3 and 5 becomes 1
        // for the four areas.
        options.exportArea = Math.floorMod(options.exportArea, AREA_KEYS.length);
        options.exportUnexplored = Math.floorMod(options.exportUnexplored, UNEXPLORED_KEYS.length);
        if (this.scaleIndex() < 0) {
            options.exportScale = 1; // unknown scale: fall back to 1
        }

        // Content is inset 8 pixels, and the first row starts 20 below the top to leave room for
        // the title drawn at y+8.
        int cx = this.x + 8;
        int cw = WIDTH - 16;
        int iy = this.y + 20;

        // Adjacent Area/mark buttons share the row and never overlap the panel border.
        int markWidth = Math.max(font.width(Component.translatable("worldmap.export.mark")),
                font.width(Component.translatable("worldmap.export.remark"))) + 12;
        // Pressing moves the area 0→1→2→3→0 and refills the fields. The mark button takes the
        // wider of its two labels plus padding, so its width stays fixed when setShape switches
        // the label.
        this.areaButton = this.cycle(cx, iy, cw - markWidth - 4,
                () -> Component.translatable("worldmap.export.area",
                        Component.translatable(AREA_KEYS[options.exportArea])), () -> {
                    options.exportArea = (options.exportArea + 1) % AREA_KEYS.length;
                    this.fillBounds();
                });
        // The label changes only through setShape, because pressing just runs the callback.
        this.markButton = Button.builder(this.markLabel(), button -> onMark.run())
                .bounds(cx + cw - markWidth, iy, markWidth, 20).build();
        this.widgets.add(this.markButton);
        iy += 24;

        int labelW = Math.max(font.width(Component.translatable("worldmap.export.from")),
                font.width(Component.translatable("worldmap.export.to"))) + 4;
        // The row holds two labels, four fields and 10 pixels of gaps (2+6+2). With cw 264 and
        // labelW 40, each field is (264-80-10)/4 = 43.
        int fieldW = (cw - labelW * 2 - 10) / 4;
        for (int i = 0; i < 4; i++) {
            int column = i / 2;
            int row = i % 2;
            // Column 1 is shifted right by a label, two fields and a 6-pixel gap, and the Z field
            // sits fieldW+2 right of its X field. extract uses the same spacing to place the To
            // label.
            EditBox field = new EditBox(font, cx + labelW + column * (labelW + fieldW * 2 + 6)
                    + row * (fieldW + 2), iy + 1, fieldW, 18,
                    Component.literal(i % 2 == 0 ? "X" : "Z")) {
                @Override
                public ComponentPath nextFocusPath(FocusNavigationEvent path) {
                    // Returning null outside Custom mode makes Tab skip these read-only fields.
                    return options.exportArea == 2 ? super.nextFocusPath(path) : null;
                }
            };
            // Nine characters allow at most 999999999 or -99999999, both inside int range, so
            // parseInt in area() cannot overflow.
            field.setMaxLength(9);
            this.bounds[i] = field;
            this.widgets.add(field);
        }
        // Runs only after all four fields exist, because fillBounds touches every index.
        this.fillBounds();
        iy += 22;

        // If the stored scale is not in SCALES, scaleIndex gives -1, so the first press picks
        // SCALES[0].
        this.cycle(cx, iy, cw, () -> Component.translatable("worldmap.export.scale", scaleLabel(options.exportScale)),
                () -> options.exportScale = WorldMapExport.SCALES[(this.scaleIndex() + 1) % WorldMapExport.SCALES.length]);
        iy += 22;

        this.cycle(cx, iy, cw, () -> Component.translatable("worldmap.export.unexplored",
                        Component.translatable(UNEXPLORED_KEYS[options.exportUnexplored])),
                () -> options.exportUnexplored = (options.exportUnexplored + 1) % UNEXPLORED_KEYS.length);
        iy += 22;

        int half = (cw - 4) / 2;
        this.cycle(cx, iy, half, () -> toggle("worldmap.export.waypoints", options.exportWaypoints),
                () -> options.exportWaypoints = !options.exportWaypoints);
        this.cycle(cx + half + 4, iy, half, () -> toggle("worldmap.export.grid", options.exportGrid),
                () -> options.exportGrid = !options.exportGrid);
        iy += 22;

        // When overlays are unavailable, the button is disabled and shows off, while the stored
        // flag stays unchanged.
        this.cycle(cx, iy, cw, () -> toggle("worldmap.export.overlays", options.exportOverlays && overlaysAvailable),
                () -> options.exportOverlays = !options.exportOverlays).active = overlaysAvailable;
        // The 50-pixel gap leaves room for the info and warning lines, drawn 51 and 39 pixels
        // above the bottom edge.
        iy += 50;

        this.export = Button.builder(Component.translatable("worldmap.export.start"), button -> {
            // Settings are saved before the export starts. The panel closes only when onExport
            // returns true, so a refused start keeps it open.
            MapSettingsManager.instance.saveAll();
            if (this.onExport.get()) {
                this.onClose.run();
            }
        }).bounds(cx, iy, half, 20).build();
        this.widgets.add(this.export);
        this.widgets.add(Button.builder(Component.translatable("gui.cancel"), button -> {
            MapSettingsManager.instance.saveAll();
            this.onClose.run();
        }).bounds(cx + half + 4, iy, half, 20).build());
    }

    /**
     * The initial label comes from the supplier. After each press, the action runs first and the
     * supplier is read again, so the label shows the new state. The button is returned so callers
     * can keep it or disable it.
     */
    private Button cycle(int bx, int by, int bw, Supplier<Component> message, Runnable action) {
        Button button = Button.builder(message.get(), click -> {
            action.run();
            click.setMessage(message.get());
        }).bounds(bx, by, bw, 20).build();
        this.widgets.add(button);
        return button;
    }

    private Component markLabel() {
        // Reads the static ring, so the label reflects a shape drawn while an earlier panel was
        // open.
        return Component.translatable(shape == null ? "worldmap.export.mark" : "worldmap.export.remark");
    }

    void refreshVisible(int[] bounds) {
        // Only the first four entries are copied. In Custom mode, fillBounds then fills only blank
        // fields, so typed coordinates survive.
        System.arraycopy(bounds, 0, this.visible, 0, 4);
        this.fillBounds();
    }

    void setShape(float[] ring) {
        // Stored in the static field, so the ring outlives this panel. Both buttons are relabeled
        // here, because they only re-read state after their own press.
        shape = ring;
        options.exportArea = 3;
        this.areaButton.setMessage(Component.translatable("worldmap.export.area",
                Component.translatable(AREA_KEYS[options.exportArea])));
        this.markButton.setMessage(this.markLabel());
        this.fillBounds();
    }

    private static Component toggle(String key, boolean value) {
        // Prefixes a green check or a grey cross to the translated label.
        return Component.empty()
                .append(Component.literal(value ? "✔ " : "✘ ")
                        .withStyle(value ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                .append(Component.translatable(key));
    }

    /**
     * Linear search for the stored scale; -1 means it is not listed.
     */
    private int scaleIndex() {
        for (int i = 0; i < WorldMapExport.SCALES.length; i++) {
            if (WorldMapExport.SCALES[i] == options.exportScale) {
                return i;
            }
        }
        return -1;
    }

    private static Component scaleLabel(int scale) {
        // Positive values use the up label with the value itself; zero or negative values use the
        // down label with the value negated, e.g. -4 shows as down 4.
        return scale > 0 ? Component.translatable("worldmap.export.scale.up", scale)
                : Component.translatable("worldmap.export.scale.down", -scale);
    }

    private void fillBounds() {
        boolean custom = options.exportArea == 2;
        // Explored and Shape fall back to the visible bounds when their data is absent; Custom
        // also uses the visible bounds to seed empty fields.
        int[] preset = options.exportArea == 1 && this.explored != null ? this.explored
                : options.exportArea == 3 && shape != null ? WorldMapExport.shapeBounds(shape) : this.visible;
        for (int i = 0; i < 4; i++) {
            // In Custom mode only blank fields are filled and all fields stay editable. In every
            // other mode all four are overwritten and locked.
            if (!custom || this.bounds[i].getValue().isEmpty()) {
                this.bounds[i].setValue(String.valueOf(preset[i]));
            }
            this.bounds[i].setEditable(custom);
        }
    }

    /** Shape ring, or null when the area isn't Shape. */
    float[] shape() {
        return options.exportArea == 3 ? shape : null;
    }

    /** Parsed world-space region, or null when it is unavailable or the fields are blank/invalid. */
    int[] area() {
        // Explored without explored data, or Shape without a ring, gives null even though the
        // fields show visible bounds.
        if (options.exportArea == 1 && this.explored == null || options.exportArea == 3 && shape == null) {
            return null;
        }
        int[] parsed = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                parsed[i] = Integer.parseInt(this.bounds[i].getValue().trim());
            } catch (NumberFormatException invalid) {
                // One non-numeric or blank field makes the whole area null.
                return null;
            }
        }
        // Normalizes reversed corners: from (100, -50) to (-20, 30) gives [-20, -50, 100, 30].
        return new int[] {Math.min(parsed[0], parsed[2]), Math.min(parsed[1], parsed[3]),
                Math.max(parsed[0], parsed[2]), Math.max(parsed[1], parsed[3])};
    }

    boolean contains(double mouseX, double mouseY) {
        // Half-open test, so the right and bottom edge pixels lie outside.
        return mouseX >= this.x && mouseX < this.x + WIDTH && mouseY >= this.y && mouseY < this.y + HEIGHT;
    }

    void extract(GuiGraphicsExtractor guiGraphics, int screenWidth, int screenHeight, int mouseX, int mouseY,
                 float partialTick) {
        // A translucent dim covers the whole screen, then an opaque panel body goes under the
        // styled frame.
        guiGraphics.fill(0, 0, screenWidth, screenHeight, 0x90000000);
        guiGraphics.fill(this.x, this.y, this.x + WIDTH, this.y + HEIGHT, 0xFF000000);
        MenuStyle.panel(guiGraphics, this.x, this.y, WIDTH, HEIGHT);
        guiGraphics.centeredText(this.font, Component.translatable("worldmap.export.title"), this.x + WIDTH / 2, this.y + 8,
                0xFFFFFFFF);
        int cx = this.x + 8;
        // y+45 matches the coordinate fields (row y+44, field top +1); the +5 offset centres the
        // text in the 18-pixel field.
        int cy = this.y + 45;
        guiGraphics.text(this.font, Component.translatable("worldmap.export.from"), cx, cy + 5, 0xFFA0A0A0);
        guiGraphics.text(this.font, Component.translatable("worldmap.export.to"),
                cx + this.bounds[2].getX() - this.bounds[0].getX(), cy + 5, 0xFFA0A0A0);

        // The area is reparsed every frame, so the size line follows typing at once.
        int[] area = this.area();
        int infoY = this.y + HEIGHT - 51;
        Component info;
        int color = 0xFFFFFFFF;
        boolean exportable = false;
        if (area == null) {
            info = Component.translatable(options.exportArea == 1 ? "worldmap.export.noExplored"
                    : options.exportArea == 3 ? "worldmap.export.noShape" : "worldmap.export.invalid");
            color = 0xFFFF6060;
        } else {
            // Pixel size per axis comes from the region span at the chosen scale.
            long width = WorldMapExport.pixels(area[0], area[2], options.exportScale);
            long height = WorldMapExport.pixels(area[1], area[3], options.exportScale);
            info = Component.translatable("worldmap.export.size", width, height, formatBytes(WorldMapExport.estimatedBytes(width, height)));
            // fits alone decides whether export is possible. Both warnings are hidden during a
            // running export, so that row shows progress instead.
            exportable = WorldMapExport.fits(width, height);
            if (!exportable && !WorldMapExport.isRunning()) {
                guiGraphics.centeredText(this.font, Component.translatable("worldmap.export.tooLarge", 16384),
                        this.x + WIDTH / 2, infoY + 12, 0xFFFF6060);
            } else if (width * height > 67_108_864L && !WorldMapExport.isRunning()) {
                guiGraphics.centeredText(this.font, Component.translatable("worldmap.export.large"),
                        this.x + WIDTH / 2, infoY + 12, 0xFFFFC832);
            }
        }
        guiGraphics.centeredText(this.font, info, this.x + WIDTH / 2, infoY, color);

        if (WorldMapExport.isRunning()) {
            guiGraphics.centeredText(this.font, Component.translatable("worldmap.export.progress",
                    Math.round(WorldMapExport.progress() * 100)), this.x + WIDTH / 2, infoY + 12, 0xFFFFFF80);
        }
        // Recomputed every frame; the Enter shortcut in keyPressed relies on this flag.
        this.export.active = exportable && !WorldMapExport.isRunning();
        for (AbstractWidget widget : this.widgets) {
            widget.extractRenderState(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    static String formatBytes(long bytes) {
        // Locale.ROOT keeps a dot as decimal mark. 3_145_728 bytes gives "~3.0 MB", and 500 bytes
        // gives "~1 KB" because of the minimum of 1.
        return bytes >= 1_048_576L ? String.format(Locale.ROOT, "~%.1f MB", bytes / 1_048_576.0)
                : String.format(Locale.ROOT, "~%d KB", Math.max(1L, bytes / 1024L));
    }

    @Override
    public boolean keyPressed(KeyEvent keyEvent) {
        if (keyEvent.isCycleFocus()) {
            FocusNavigationEvent.TabNavigation navigation = new FocusNavigationEvent.TabNavigation(!keyEvent.hasShiftDown());
            ComponentPath path = this.nextFocusPath(navigation);
            // A null path means focus ran past the last widget. Clearing focus and asking again
            // wraps to the first. The key is always consumed.
            if (path == null) {
                this.setFocused(null);
                path = this.nextFocusPath(navigation);
            }
            if (path != null) {
                this.setFocused(null);
                path.applyFocus(true);
            }
            return true;
        }
        // Enter starts the export unless a button has focus (which handles Enter itself), and only
        // while export is enabled.
        if (keyEvent.isConfirmation() && !(this.getFocused() instanceof Button) && this.export.active) {
            this.export.onPress(keyEvent);
            return true;
        }
        return super.keyPressed(keyEvent);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        // The same list drives event dispatch and focus navigation, in the order the widgets were
        // added.
        return this.widgets;
    }
}
