/*
 * Builds and draws the export settings dialog over the world map, and writes every choice straight
 * back into the fields of a PersistentMapSettingsManager. The constructor lays the widgets out row
 * by row, and each cycle button changes one option and then relabels itself. fillBounds keeps the
 * four coordinate fields in step with the selected area mode, and area() and shape() read back
 * what the export should cover. extract is called every frame to draw the panel and is also what
 * enables or disables the export button. The marked outline is kept in a static field, so it
 * carries over from one panel instance to the next.
 */
package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.gui.overridden.MenuStyle;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.network.chat.Component;

/**
 export parameter panel drawn inside the world map
 */
final class WorldMapExportPanel extends AbstractContainerEventHandler {
    /**
     * Fixed panel size, used to centre the panel in the constructor and for hit testing in
     * contains.
     */
    static final int WIDTH = 280;
    static final int HEIGHT = 208;

    /**
     * Indexed by options.exportArea, so the order matters: index 1 is explored, 2 is custom and 3
     * is shape, and the literal comparisons throughout the class rely on those values.
     */
    private static final String[] AREA_KEYS = {
        "worldmap.export.area.visible",
        "worldmap.export.area.explored",
        "worldmap.export.area.custom",
        "worldmap.export.area.shape"};

    /**
     * Indexed by options.exportUnexplored.
     */
    private static final String[] UNEXPLORED_KEYS = {
        "worldmap.export.unexplored.transparent",
        "worldmap.export.unexplored.gray",
        "worldmap.export.unexplored.black"};

    private final PersistentMapSettingsManager options;
    private final Font font;
    /**
     * Both arrays hold from x, from z, to x, to z, and explored may be null when nothing has been
     * explored; refreshVisible overwrites visible in place, so it needs at least four slots.
     */
    private final int[] visible;
    private final int[] explored;
    private final boolean overlaysAvailable;
    private final Runnable onClose;
    /**
     * Returns true when the export actually started, and only then does the panel close.
     */
    private final Supplier<Boolean> onExport;
    private final List<AbstractWidget> widgets = new ArrayList<AbstractWidget>();
    private final EditBox[] bounds = new EditBox[4]; // fromX, fromZ, toX, toZ
    private final Button export;
    private final Button areaButton;
    private final Button markButton;

    /** marked shape outline, null = none yet */
    static float[] shape;

    final int x;
    final int y;

    WorldMapExportPanel(PersistentMapSettingsManager options, Font font, int screenWidth, int screenHeight, int[] visible, int[] explored, boolean overlaysAvailable, Runnable onClose, Supplier<Boolean> onExport, Runnable onMark) {
        this.options = options;
        this.font = font;
        this.visible = visible;
        this.explored = explored;
        this.overlaysAvailable = overlaysAvailable;
        this.onClose = onClose;
        this.onExport = onExport;
        x = (screenWidth - WIDTH) / 2;
        // y never goes below 2, so the top of the panel stays on screen when the screen is shorter
        // than the panel; x is not clamped.
        y = Math.max(2, (screenHeight - HEIGHT) / 2);

        // Wraps saved values back into range, so for example an area of -1 becomes 3 and the label
        // lookups cannot go out of bounds.
        options.exportArea = Math.floorMod(options.exportArea, AREA_KEYS.length);
        options.exportUnexplored = Math.floorMod(options.exportUnexplored, UNEXPLORED_KEYS.length);
        // Puts any scale that is not in SCALES back to 1, so the scale cycle always starts from a
        // listed value.
        if (scaleIndex() < 0) {
            options.exportScale = 1;
        }

        int buttonX = x + 8;
        int buttonWidth = WIDTH - 16;
        int rowY = y + 20;

        // The mark button is as wide as the longer of its two labels, so it keeps its size when
        // the label switches to remark.
        int markWidth = Math.max(font.width(Component.translatable("worldmap.export.mark")), font.width(Component.translatable("worldmap.export.remark"))) + 12;
        areaButton = cycle(buttonX, rowY, buttonWidth - markWidth - 4, () -> Component.translatable("worldmap.export.area", Component.translatable(AREA_KEYS[options.exportArea])), () -> {
            options.exportArea = (options.exportArea + 1) % AREA_KEYS.length;
            fillBounds();
        });
        // mark button lives inline with the area row (free space next to the selector)
        markButton = Button.builder(markLabel(), button -> onMark.run()).bounds(buttonX + buttonWidth - markWidth, rowY, markWidth, 20).build();
        widgets.add(markButton);
        rowY += 24;

        int labelWidth = Math.max(font.width(Component.translatable("worldmap.export.from")), font.width(Component.translatable("worldmap.export.to"))) + 4;
        // The four fields share the width left after the two labels and 10 px of gaps; with a
        // labelWidth of 30 that gives (264 - 60 - 10) / 4 = 48.
        int fieldWidth = (buttonWidth - 2 * labelWidth - 10) / 4;
        for (int i = 0; i < 4; i++) {
            // from x, from z / to x, to z
            EditBox box = new EditBox(font, buttonX + labelWidth + i / 2 * (labelWidth + 2 * fieldWidth + 6) + i % 2 * (fieldWidth + 2), rowY + 1, fieldWidth, 18, Component.literal(i % 2 == 0 ? "X" : "Z")) {
                @Override
                public ComponentPath nextFocusPath(FocusNavigationEvent event) {
                    // coordinate fields are only reachable by keyboard (tab) navigation in custom area mode
                    return options.exportArea == 2 ? super.nextFocusPath(event) : null;
                }
            };
            // Nine characters leave room for a minus sign plus eight digits.
            box.setMaxLength(9);
            bounds[i] = box;
            widgets.add(box);
        }
        // Must run after the loop, because fillBounds touches all four boxes.
        fillBounds();
        rowY += 22;

        // Steps to the next entry of SCALES and wraps from the last entry back to the first.
        cycle(buttonX, rowY, buttonWidth, () -> Component.translatable("worldmap.export.scale", scaleLabel(options.exportScale)), () -> options.exportScale = WorldMapExport.SCALES[(scaleIndex() + 1) % WorldMapExport.SCALES.length]);
        rowY += 22;

        cycle(buttonX, rowY, buttonWidth, () -> Component.translatable("worldmap.export.unexplored", Component.translatable(UNEXPLORED_KEYS[options.exportUnexplored])), () -> options.exportUnexplored = (options.exportUnexplored + 1) % UNEXPLORED_KEYS.length);
        rowY += 22;

        int toggleWidth = (buttonWidth - 4) / 2;
        cycle(buttonX, rowY, toggleWidth, () -> toggle("worldmap.export.waypoints", options.exportWaypoints), () -> options.exportWaypoints = !options.exportWaypoints);
        cycle(buttonX + toggleWidth + 4, rowY, toggleWidth, () -> toggle("worldmap.export.grid", options.exportGrid), () -> options.exportGrid = !options.exportGrid);
        rowY += 22;

        // The button is disabled when overlays are unavailable, and the label then reads off, but
        // the stored option itself is left unchanged.
        cycle(buttonX, rowY, buttonWidth, () -> toggle("worldmap.export.overlays", options.exportOverlays && overlaysAvailable), () -> options.exportOverlays = !options.exportOverlays).active = overlaysAvailable;
        // The larger gap leaves room for the size and warning lines that extract draws at y +
        // HEIGHT - 51.
        rowY += 50;

        export = Button.builder(Component.translatable("worldmap.export.start"), button -> {
            // Settings are saved before the export starts, so the choices persist even if onExport
            // returns false and the panel stays open.
            MapSettingsManager.instance.saveAll();
            if (this.onExport.get()) {
                this.onClose.run();
            }
        }).bounds(buttonX, rowY, toggleWidth, 20).build();
        widgets.add(export);
        widgets.add(Button.builder(Component.translatable("gui.cancel"), button -> {
            MapSettingsManager.instance.saveAll();
            this.onClose.run();
        }).bounds(buttonX + toggleWidth + 4, rowY, toggleWidth, 20).build());
    }

    /**
     * The label supplier is read once when the button is built and again after every action, so
     * the text always follows the option; the button is returned so that callers can disable it.
     */
    private Button cycle(int buttonX, int buttonY, int buttonWidth, Supplier<Component> label, Runnable action) {
        Button button = Button.builder(label.get(), b -> {
            action.run();
            b.setMessage(label.get());
        }).bounds(buttonX, buttonY, buttonWidth, 20).build();
        widgets.add(button);
        return button;
    }

    private Component markLabel() {
        return Component.translatable(shape == null ? "worldmap.export.mark" : "worldmap.export.remark");
    }

    void refreshVisible(int[] bounds) {
        // Only the first four values are copied; in custom mode the following fillBounds changes
        // only fields that are empty.
        java.lang.System.arraycopy(bounds, 0, visible, 0, 4);
        fillBounds();
    }

    /**
     * Switches to shape mode and relabels both buttons here, because cycle buttons otherwise only
     * refresh their text when clicked.
     */
    void setShape(float[] newShape) {
        shape = newShape;
        options.exportArea = 3;
        areaButton.setMessage(Component.translatable("worldmap.export.area", Component.translatable(AREA_KEYS[options.exportArea])));
        markButton.setMessage(markLabel());
        fillBounds();
    }

    private static Component toggle(String key, boolean on) {
        return Component.empty().append(Component.literal(on ? "✔ " : "✘ ").withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY)).append(Component.translatable(key));
    }

    /**
     * Linear search that returns -1 when the current scale is not listed.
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
        // Positive scales use the up text, and any other value uses the down text with the sign
        // flipped, so -4 is shown as down 4.
        return scale > 0 ? Component.translatable("worldmap.export.scale.up", scale) : Component.translatable("worldmap.export.scale.down", -scale);
    }

    private void fillBounds() {
        boolean custom = options.exportArea == 2;
        // preset areas overwrite the fields and lock them; custom mode keeps what was typed and only fills empty fields
        int[] preset = options.exportArea == 1 && explored != null ? explored : options.exportArea == 3 && shape != null ? WorldMapExport.shapeBounds(shape) : visible;
        for (int i = 0; i < 4; i++) {
            if (!custom || bounds[i].getValue().isEmpty()) {
                bounds[i].setValue(String.valueOf(preset[i]));
            }

            // Fields are editable only in custom mode, which matches the tab rule in
            // nextFocusPath.
            bounds[i].setEditable(custom);
        }
    }

    /** the ring to restrict the export to, null = whole rectangle */
    float[] shape() {
        // A shape left over from an earlier marking is ignored unless shape mode is selected.
        return options.exportArea == 3 ? shape : null;
    }

    /** area to export (from x/z to x/z, normalized), or null if there is nothing valid to export */
    int[] area() {
        // These checks come before parsing, because in these cases the fields only hold the
        // fallback rectangle.
        if (options.exportArea == 1 && explored == null || options.exportArea == 3 && shape == null) {
            return null;
        }

        int[] area = new int[4];
        for (int i = 0; i < 4; i++) {
            try {
                // Surrounding spaces are accepted, but any field that does not parse, an empty one
                // included, makes the whole result null.
                area[i] = Integer.parseInt(bounds[i].getValue().trim());
            } catch (NumberFormatException ignored) {
                return null;
            }
        }

        // Swaps the corners into min/max order, so from (100, -20) to (40, 60) becomes {40, -20,
        // 100, 60}.
        return new int[] {Math.min(area[0], area[2]), Math.min(area[1], area[3]), Math.max(area[0], area[2]), Math.max(area[1], area[3])};
    }

    boolean contains(double mouseX, double mouseY) {
        // The right and bottom edges are exclusive.
        return mouseX >= x && mouseX < x + WIDTH && mouseY >= y && mouseY < y + HEIGHT;
    }

    void extract(GuiGraphics graphics, int screenWidth, int screenHeight, int mouseX, int mouseY, float delta) {
        // flush pending draws and clear the depth buffer so the panel renders over the whole map
        graphics.flush();
        RenderSystem.clear(256, Minecraft.ON_OSX);

        graphics.fill(0, 0, screenWidth, screenHeight, 0x90000000); // dim the map
        graphics.fill(x, y, x + WIDTH, y + HEIGHT, 0xFF000000);
        MenuStyle.panel(graphics, x, y, WIDTH, HEIGHT);
        graphics.drawCenteredString(font, Component.translatable("worldmap.export.title"), x + WIDTH / 2, y + 8, -1);

        int buttonX = x + 8;
        int bottom = y + 45;
        graphics.drawString(font, Component.translatable("worldmap.export.from"), buttonX, bottom + 5, 0xFFA0A0A0);
        // Puts the to label at the start of the second field group, the same labelWidth to the
        // left of bounds[2] as the from label is to the left of bounds[0].
        graphics.drawString(font, Component.translatable("worldmap.export.to"), bounds[2].getX() - bounds[0].getX() + buttonX, bottom + 5, 0xFFA0A0A0);
        int areaY = y + HEIGHT - 51;

        int[] area = area();
        Component info;
        boolean ok = false;
        int color = -1;
        if (area == null) {
            info = Component.translatable(options.exportArea == 1 ? "worldmap.export.noExplored" : options.exportArea == 3 ? "worldmap.export.noShape" : "worldmap.export.invalid");
            color = 0xFFFF6060;
        } else {
            long width = WorldMapExport.pixels(area[0], area[2], options.exportScale);
            long height = WorldMapExport.pixels(area[1], area[3], options.exportScale);
            info = Component.translatable("worldmap.export.size", width, height, formatBytes(WorldMapExport.estimatedBytes(width, height)));
            // While an export is running, the warnings are skipped because the progress line uses
            // the same row at areaY + 12.
            ok = WorldMapExport.fits(width, height);
            if (!ok && !WorldMapExport.isRunning()) {
                graphics.drawCenteredString(font, Component.translatable("worldmap.export.tooLarge", 16384), x + WIDTH / 2, areaY + 12, 0xFFFF6060);
            } else if (width * height > 64L * 1024 * 1024 && !WorldMapExport.isRunning()) {
                graphics.drawCenteredString(font, Component.translatable("worldmap.export.large"), x + WIDTH / 2, areaY + 12, 0xFFFFC832);
            }
        }

        graphics.drawCenteredString(font, info, x + WIDTH / 2, areaY, color);
        if (WorldMapExport.isRunning()) {
            graphics.drawCenteredString(font, Component.translatable("worldmap.export.progress", Math.round(WorldMapExport.progress() * 100.0F)), x + WIDTH / 2, areaY + 12, 0xFFFFFF80);
        }

        // The export button's enabled state is set only here, so it reflects the current fields
        // only once a frame has been drawn.
        export.active = ok && !WorldMapExport.isRunning();
        for (AbstractWidget widget : widgets) {
            widget.render(graphics, mouseX, mouseY, delta);
        }
    }

    static String formatBytes(long bytes) {
        // 1048576 bytes is one MiB, so 3,145,728 bytes shows as ~3.0 MB; small sizes show at least
        // ~1 KB, so 500 bytes reads ~1 KB.
        return bytes >= 1048576 ? String.format(Locale.ROOT, "~%.1f MB", bytes / 1048576.0) : String.format(Locale.ROOT, "~%d KB", Math.max(1, bytes / 1024));
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 258) { // tab
            // Bit 1 of modifiers is shift; when it is clear the navigation moves forward.
            FocusNavigationEvent.TabNavigation tab = new FocusNavigationEvent.TabNavigation((modifiers & 1) == 0); // backwards with shift
            ComponentPath path = nextFocusPath(tab);
            // A null path means the end of the focus cycle was reached, so focus is cleared and
            // the search retried to wrap around to the other end.
            if (path == null) {
                setFocused(null);
                path = nextFocusPath(tab);
            }

            if (path != null) {
                // The old focus is cleared before the new path is applied, so only one widget
                // stays focused.
                setFocused(null);
                path.applyFocus(true);
            }

            return true;
        } else if (keyCode == 257 || keyCode == 335) { // enter / keypad enter
            // Enter on a focused button falls through to super, so that button handles the key
            // itself.
            if (!(getFocused() instanceof Button) && export.active) {
                export.onPress(); // enter starts the export unless a button has focus
                return true;
            }
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public List<? extends GuiEventListener> children() {
        // Returns the live widget list, so event dispatch and focus navigation follow the order in
        // which the widgets were added.
        return widgets;
    }
}
