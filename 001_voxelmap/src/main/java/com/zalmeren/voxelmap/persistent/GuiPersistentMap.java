package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.gui.overridden.GuiScreenMinimap;
import com.zalmeren.voxelmap.map3d.Map3DAutotest;
import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.overlay.LivePlayers;
import com.zalmeren.voxelmap.overlay.OverlayCategory;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.overlay.OverlayMarker;
import com.zalmeren.voxelmap.overlay.OverlayRegion;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.zalmeren.voxelmap.textures.ConfiguredDynamicTexture;
import com.zalmeren.voxelmap.util.EasingUtils;
import com.zalmeren.voxelmap.util.MutableBlockPos;
import com.zalmeren.voxelmap.util.Waypoint;
import com.mojang.blaze3d.platform.NativeImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.border.WorldBorder;

import org.joml.Vector2d;
import org.joml.Vector3d;

/**
 * The world map screen. Zoomed in, each region is drawn block for block from its surface columns;
 * zoomed out, from the LOD tiles. The mouse pans (drag) and zooms (wheel, about the cursor). The
 * cave view's switch and height are static, so the 3D view reads them without a screen at hand.
 * With the worldmap3d setting, where the server allows it, the map is that 3D oblique view
 * instead, turned by Q and E. A toggle per overlay category shows or hides its regions and markers.
 */
public class GuiPersistentMap extends GuiScreenMinimap {
    /** At this zoom and above regions are drawn from their columns, below it from the LOD. */
    private static final float REGION_ZOOM = 0.125F;
    private static final long ZOOM_MILLIS = 700;
    /** Regions painted into textures per frame; the rest wait for later frames. */
    private static final int REGION_BUILDS_PER_FRAME = 4;
    private static final int BAR = 24;

    private static boolean caveView;
    private static int caveY = 64;

    private final MapSettingsManager options = VoxelConstants.getVoxelMapInstance().getMapOptions();
    private final PersistentMapSettingsManager mapOptions = VoxelConstants.getVoxelMapInstance().getPersistentMapOptions();
    private final PersistentMap persistentMap = VoxelConstants.getVoxelMapInstance().getPersistentMap();

    /** Gui pixels per block, eased from zoomStart toward zoomGoal. */
    private float zoom = 1.0F;
    private float zoomStart = 1.0F;
    private float zoomGoal = 1.0F;
    private long zoomTime;
    private double zoomAnchorX;
    private double zoomAnchorY;
    /** The world point at the screen's center. */
    private float mapCenterX;
    private float mapCenterZ;
    private boolean centered;

    private ClientLevel level;
    private File cacheDir;
    private boolean underground;
    private WorldMapLod lod;
    private final CaveSlice caveSlice = new CaveSlice();
    private final Map<Long, RegionImage> regionImages = new HashMap<>();
    /** Regions with no columns anywhere: not loaded and no file. */
    private final Set<Long> regionsMissing = new HashSet<>();
    private final Set<Long> regionsPending = new HashSet<>();
    private final Queue<RegionPixels> regionsPainted = new ConcurrentLinkedQueue<>();
    private int regionsShown;

    private WorldMapExportPanel exportPanel;
    /** The visible area the export panel was last given. */
    private int[] panelVisible;
    /** The categories the toggle buttons were made for, and the buttons. */
    private List<OverlayCategory> toggled;
    private final List<Button> toggles = new ArrayList<>();
    /** The 3D view while the worldmap3d setting is on; null in the flat map. */
    private ObliqueMapView oblique;
    /** World x,z points of the loop being drawn for a shape export; null when not marking. */
    private List<Float> marking;

    private record RegionImage(Identifier id, ConfiguredDynamicTexture texture, long painted) {
    }

    private record RegionPixels(long key, int[] pixels, long painted) {
    }

    public GuiPersistentMap(Screen parent) {
        super(Component.translatable("worldmap.title"));
        this.lastScreen = parent;
    }

    public static boolean isCaveView() {
        return caveView;
    }

    public static int caveY() {
        return caveY;
    }

    @Override
    protected void init() {
        if (!this.centered && this.minecraft.player != null) {
            this.mapCenterX = (float) this.minecraft.player.getX();
            this.mapCenterZ = (float) this.minecraft.player.getZ();
            caveY = (int) Math.floor(this.minecraft.player.getY());
        }
        this.centered = true;
        if (this.level != this.minecraft.level || this.cacheDir == null) {
            this.closeMaps();
            this.level = this.minecraft.level;
            this.cacheDir = this.level == null ? null : this.persistentMap.getCacheDir();
            // Under a ceiling the regions hold the floor below the roof, and are lit by blocks alone.
            this.underground = this.level != null && this.level.dimensionType().hasCeiling();
            if (this.cacheDir != null) {
                // The zoomed-out tiles and the explored area are read from the region files: write them first.
                this.persistentMap.saveAll();
                this.lod = new WorldMapLod(this.persistentMap, this.level, this.cacheDir, this.underground ? "underground" : "surface", this.underground);
            }
        }
        this.zoomGoal = this.clampZoom(this.zoomGoal);
        int y = this.height - BAR + 2;
        this.addRenderableWidget(Button.builder(this.caveLabel(), button -> {
            caveView = !caveView;
            button.setMessage(this.caveLabel());
            if (this.oblique != null) {
                this.oblique.refresh();
            }
        }).bounds(this.width / 2 - 154, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("worldmap.export"), button -> this.openExportPanel())
                .bounds(this.width / 2 - 50, y, 100, 20).build());
        this.addRenderableWidget(Button.builder(Component.translatable("gui.done"), button -> this.onClose())
                .bounds(this.width / 2 + 54, y, 100, 20).build());
        // The screen's widgets were made anew: so are the toggles.
        this.toggled = null;
        this.updateToggles();
        if (this.exportPanel != null) {
            this.openExportPanel();
        }
    }

    /**
     * One toggle a category, down the left under the coordinates, made again when the categories
     * the server sent change. A click shows or hides the category's regions and markers.
     */
    private void updateToggles() {
        List<OverlayCategory> categories = OverlayManager.visibleCategoryList();
        if (categories.equals(this.toggled)) {
            return;
        }
        this.toggled = categories;
        for (Button button : this.toggles) {
            this.removeWidget(button);
        }
        this.toggles.clear();
        for (int i = 0; i < categories.size(); i++) {
            OverlayCategory category = categories.get(i);
            this.toggles.add(this.addRenderableWidget(Button.builder(this.toggleLabel(category), button -> {
                OverlayManager.setVisible(category.id(), !OverlayManager.isVisible(category.id()));
                button.setMessage(this.toggleLabel(category));
            }).bounds(4, 16 + i * 22, 100, 20).build()));
        }
    }

    /** The category's name, checked or not, as the export panel's toggles show theirs. */
    private Component toggleLabel(OverlayCategory category) {
        boolean visible = OverlayManager.isVisible(category.id());
        return Component.empty()
                .append(Component.literal(visible ? "✔ " : "✘ ").withStyle(visible ? ChatFormatting.GREEN : ChatFormatting.GRAY))
                .append(category.name().isEmpty() ? Component.translatable("worldmap.overlays.uncategorized") : Component.literal(category.name()));
    }

    private Component caveLabel() {
        return Component.translatable(caveView ? "worldmap.caveView.on" : "worldmap.caveView.off");
    }

    private float clampZoom(float zoom) {
        return Math.clamp(zoom, (float) Math.pow(2, this.mapOptions.minZoom), (float) Math.pow(2, this.mapOptions.maxZoom));
    }

    private void updateZoom() {
        if (this.zoom == this.zoomGoal) {
            return;
        }
        // The world point under the zoom's anchor stays under it.
        double offsetX = this.zoomAnchorX - this.width / 2.0;
        double offsetY = this.zoomAnchorY - this.height / 2.0;
        float before = this.zoom;
        long elapsed = System.currentTimeMillis() - this.zoomTime;
        this.zoom = elapsed < ZOOM_MILLIS ? EasingUtils.easeOutExpo(this.zoomStart, this.zoomGoal, elapsed, ZOOM_MILLIS) : this.zoomGoal;
        this.mapCenterX += (float) (offsetX / before - offsetX / this.zoom);
        this.mapCenterZ += (float) (offsetY / before - offsetY / this.zoom);
    }

    /** The world block x,z under a gui point. */
    private double worldX(double guiX) {
        return this.mapCenterX + (guiX - this.width / 2.0) / this.zoom;
    }

    private double worldZ(double guiY) {
        return this.mapCenterZ + (guiY - this.height / 2.0) / this.zoom;
    }

    /** The world block x,z under a gui point, in the 3D view on the ground it looks at. */
    private double[] world(double guiX, double guiY) {
        if (this.oblique != null) {
            Vector2d at = this.oblique.screenToWorld(guiX, guiY);
            return new double[] {at.x, at.y};
        }
        return new double[] {this.worldX(guiX), this.worldZ(guiY)};
    }

    /** Block bounds of the map area on screen (in the 3D view, around its corners): minX, minZ, maxX, maxZ. */
    private int[] visibleBounds() {
        double[] min = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        for (int corner = 0; corner < 4; corner++) {
            double[] at = this.world(corner % 2 * this.width, corner / 2 * (this.height - BAR));
            for (int i = 0; i < 2; i++) {
                min[i] = Math.min(min[i], at[i]);
                max[i] = Math.max(max[i], at[i]);
            }
        }
        return new int[] {(int) Math.floor(min[0]), (int) Math.floor(min[1]), (int) Math.ceil(max[0]) - 1, (int) Math.ceil(max[1]) - 1};
    }

    /** What hovering shows: a marker's or region's tooltip, or its label where it has none; a live player's name. */
    private static Component hoverText(OverlayMarker marker, LivePlayers.Entry player, OverlayRegion region) {
        String text = marker != null ? (marker.tooltip().isEmpty() ? marker.label() : marker.tooltip())
                : player != null ? player.name()
                : region != null ? (region.tooltip().isEmpty() ? region.label() : region.tooltip()) : null;
        return text == null ? null : Component.literal(text);
    }

    /** Gives the export panel the visible area when it has changed, so a field emptied in it stays empty. */
    private void refreshPanel() {
        int[] visible = this.visibleBounds();
        if (!Arrays.equals(visible, this.panelVisible)) {
            this.panelVisible = visible;
            this.exportPanel.refreshVisible(visible);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.updateToggles();
        if (this.mapOptions.worldmap3d && this.options.map3dAllowed && this.level != null) {
            this.extractOblique(graphics, mouseX, mouseY, partialTick);
            return;
        }
        if (this.oblique != null) {
            // Back from the 3D view: the flat map goes on from where it looked.
            this.mapCenterX = (float) this.oblique.getCenterX();
            this.mapCenterZ = (float) this.oblique.getCenterZ();
            this.oblique.close();
            this.oblique = null;
        }
        if (Map3DAutotest.ENABLED) {
            Map3DAutotest.frame2d(this);
        }
        this.updateZoom();
        graphics.fill(0, 0, this.width, this.height, 0xFF000000);
        float left = (float) this.worldX(0);
        float right = (float) this.worldX(this.width);
        float top = (float) this.worldZ(0);
        float bottom = (float) this.worldZ(this.height);
        graphics.pose().pushMatrix();
        graphics.pose().translate(this.width / 2.0F, this.height / 2.0F);
        graphics.pose().scale(this.zoom, this.zoom);
        graphics.pose().translate(-this.mapCenterX, -this.mapCenterZ);
        WorldMapOverlays.View view = new WorldMapOverlays.View(false, this.mapCenterX, this.mapCenterZ, this.zoom,
                this.width / 2.0F, this.height / 2.0F, 0, this.height - BAR, this.width, null);
        if (this.level != null) {
            if (caveView) {
                this.drawCave(graphics, left, top, right, bottom);
            } else if (this.zoom >= REGION_ZOOM) {
                this.drawRegions(graphics, left, top, right, bottom);
            } else if (this.lod != null) {
                this.lod.draw(graphics, left, top, right, bottom, this.zoom, 0xFFFFFFFF);
            }
            if (this.mapOptions.showGrid) {
                WorldMapOverlays.drawGrid(graphics, view);
            }
            WorldMapOverlays.drawRegions(graphics, view, this.options);
            this.drawWorldBorder(graphics, left, top, right, bottom);
            // Two gui pixels wide, in blocks.
            PathTrail.draw(graphics, 2 / this.zoom, null);
        }
        graphics.pose().popMatrix();

        if (this.level != null) {
            WorldMapOverlays.drawRegionLabels(graphics, this.font, view, this.options);
            OverlayMarker marker = WorldMapOverlays.drawMarkers(graphics, this.font, view, this.options, true, mouseX, mouseY);
            LivePlayers.Entry player = WorldMapOverlays.drawLivePlayers(graphics, this.font, view, this.options, mouseX, mouseY);
            OverlayRegion region = WorldMapOverlays.hoveredRegion(this.options, this.worldX(mouseX), this.worldZ(mouseY));
            if (this.exportPanel == null && mouseY < this.height - BAR) {
                this.renderTooltip(graphics, hoverText(marker, player, region), mouseX, mouseY);
            }
        }

        graphics.fill(0, this.height - BAR, this.width, this.height, 0xC0000000);
        String at = (int) Math.floor(this.worldX(mouseX)) + ", " + (int) Math.floor(this.worldZ(mouseY));
        graphics.text(this.font, at, 4, 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (this.exportPanel != null && this.marking == null) {
            this.refreshPanel();
            this.exportPanel.extract(graphics, this.width, this.height, mouseX, mouseY, partialTick);
        }
    }

    /**
     * The map as the 3D oblique view (the worldmap3d setting) above the bar, with the overlays
     * projected onto it, a compass, and the block under the mouse picked from the terrain.
     */
    private void extractOblique(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        if (this.oblique == null) {
            this.oblique = new ObliqueMapView(this.mapCenterX, this.mapCenterZ);
        }
        int mapHeight = this.height - BAR;
        if (Map3DAutotest.ENABLED) {
            Map3DAutotest.frame(this.oblique, this.width, mapHeight);
        }
        this.oblique.render(graphics, 0, 0, this.width, mapHeight);
        float centerX = (float) this.oblique.getCenterX();
        float centerZ = (float) this.oblique.getCenterZ();
        WorldMapOverlays.View view = new WorldMapOverlays.View(false, centerX, centerZ, (float) this.oblique.guiPerBlock(),
                this.width / 2.0F, mapHeight / 2.0F, 0, mapHeight, this.width, this.oblique);
        WorldBorder border = this.level.getWorldBorder();
        WorldMapOverlays.drawRegions(graphics, view, this.options);
        WorldMapOverlays.drawWorldBorder(graphics, view, this.options, border.getMinX(), border.getMinZ(), border.getMaxX(), border.getMaxZ());
        PathTrail.draw(graphics, 2, this.oblique);
        WorldMapOverlays.drawRegionLabels(graphics, this.font, view, this.options);
        OverlayMarker marker = WorldMapOverlays.drawMarkers(graphics, this.font, view, this.options, true, mouseX, mouseY);
        LivePlayers.Entry player = WorldMapOverlays.drawLivePlayers(graphics, this.font, view, this.options, mouseX, mouseY);
        this.oblique.drawCompass(graphics, this.width - 16, 16);
        Vector3d picked = this.oblique.pick(mouseX, mouseY);
        OverlayRegion region = WorldMapOverlays.hoveredRegion(this.options, picked.x, picked.z);
        if (this.exportPanel == null && mouseY < mapHeight) {
            this.renderTooltip(graphics, hoverText(marker, player, region), mouseX, mouseY);
        }
        graphics.fill(0, mapHeight, this.width, this.height, 0xC0000000);
        // The picked point lies on the block's top or side: the block is the one below or at it.
        graphics.text(this.font, Mth.floor(picked.x) + ", " + (Mth.ceil(picked.y) - 1) + ", " + Mth.floor(picked.z), 4, 4, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (this.exportPanel != null && this.marking == null) {
            this.refreshPanel();
            this.exportPanel.extract(graphics, this.width, this.height, mouseX, mouseY, partialTick);
        }
    }

    @Override
    public void renderBackground(GuiGraphicsExtractor graphics) {
    }

    /** The world border as a red line two gui pixels wide: the edges in view, cut to it. */
    private void drawWorldBorder(GuiGraphicsExtractor graphics, float left, float top, float right, float bottom) {
        if (!this.options.worldBorder) {
            return;
        }
        WorldBorder border = this.level.getWorldBorder();
        float minX = (float) Math.max(border.getMinX(), left);
        float maxX = (float) Math.min(border.getMaxX(), right);
        float minZ = (float) Math.max(border.getMinZ(), top);
        float maxZ = (float) Math.min(border.getMaxZ(), bottom);
        float width = 2 / this.zoom;
        if (border.getMinZ() >= top && minX < maxX) {
            VoxelMapGuiGraphics.line(graphics, minX, minZ, maxX, minZ, width, 0xFFFF0000);
        }
        if (border.getMaxZ() <= bottom && minX < maxX) {
            VoxelMapGuiGraphics.line(graphics, minX, maxZ, maxX, maxZ, width, 0xFFFF0000);
        }
        if (border.getMinX() >= left && minZ < maxZ) {
            VoxelMapGuiGraphics.line(graphics, minX, minZ, minX, maxZ, width, 0xFFFF0000);
        }
        if (border.getMaxX() <= right && minZ < maxZ) {
            VoxelMapGuiGraphics.line(graphics, maxX, minZ, maxX, maxZ, width, 0xFFFF0000);
        }
    }

    /**
     * The cave view: each region of the 3D store in view cut at caveY, one texture a region, with
     * its fog mask darkening the edges of what was never seen.
     */
    private void drawCave(GuiGraphicsExtractor graphics, float left, float top, float right, float bottom) {
        ColumnStore store = this.persistentMap.getColumnStore();
        for (int rz = Math.floorDiv((int) Math.floor(top), 256); rz <= Math.floorDiv((int) Math.ceil(bottom) - 1, 256); rz++) {
            for (int rx = Math.floorDiv((int) Math.floor(left), 256); rx <= Math.floorDiv((int) Math.ceil(right) - 1, 256); rx++) {
                Identifier slice = this.caveSlice.texture(store, rx, rz, caveY);
                if (slice != null) {
                    graphics.blit(RenderPipelines.GUI_TEXTURED, slice, rx * 256, rz * 256, 0.0F, 0.0F, 256, 256, 256, 256, 256, 256, 0xFFFFFFFF);
                    Identifier fog = this.caveSlice.fog(rx, rz);
                    if (fog != null) {
                        graphics.blit(RenderPipelines.GUI_TEXTURED, fog, rx * 256, rz * 256, 0.0F, 0.0F, 256, 256,
                                FogMask.SIZE, FogMask.SIZE, FogMask.SIZE, FogMask.SIZE, 0xFFFFFFFF);
                    }
                }
            }
        }
    }

    /** The regions in view, each as one 256 x 256 texture of its columns. */
    private void drawRegions(GuiGraphicsExtractor graphics, float left, float top, float right, float bottom) {
        for (RegionPixels done; (done = this.regionsPainted.poll()) != null; ) {
            this.upload(done);
        }
        int builds = 0;
        this.regionsShown = 0;
        for (int rz = Math.floorDiv((int) Math.floor(top), 256); rz <= Math.floorDiv((int) Math.ceil(bottom) - 1, 256); rz++) {
            for (int rx = Math.floorDiv((int) Math.floor(left), 256); rx <= Math.floorDiv((int) Math.ceil(right) - 1, 256); rx++) {
                long key = (long) rx << 32 | rz & 0xFFFFFFFFL;
                RegionImage image = this.regionImages.get(key);
                CachedRegion loaded = this.persistentMap.getLoadedRegion(rx, rz);
                boolean stale = loaded != null ? image == null || loaded.modified > image.painted() : image == null && !this.regionsMissing.contains(key);
                if (stale && builds < REGION_BUILDS_PER_FRAME && this.regionsPending.add(key)) {
                    builds++;
                    this.paint(key, rx, rz, loaded);
                }
                if (image != null) {
                    this.regionsShown++;
                    graphics.blit(RenderPipelines.GUI_TEXTURED, image.id(), rx * 256, rz * 256, 0.0F, 0.0F, 256, 256, 256, 256, 256, 256, 0xFFFFFFFF);
                }
            }
        }
    }

    /** Paints a region's columns off the client thread: from memory when loaded, else from its file. */
    private void paint(long key, int rx, int rz, CachedRegion loaded) {
        ClientLevel world = this.level;
        File file = this.cacheDir == null ? null : PersistentMap.regionFile(this.cacheDir, rx, rz);
        boolean cave = this.underground;
        ThreadManager.executorService.execute(() -> {
            long painted = System.currentTimeMillis();
            CompressibleMapData data = loaded == null ? null : loaded.getMapData();
            if (data == null && file != null) {
                ThreadManager.awaitSave(file.toPath());
                if (file.isFile()) {
                    data = new CompressibleMapData(world);
                    try {
                        CachedRegion.readCachedData(file, world, data);
                    } catch (IOException | RuntimeException e) {
                        VoxelConstants.getLogger().warn("World map could not read " + file.getPath(), e);
                        data = null;
                    }
                }
            }
            int[] pixels = null;
            if (data != null) {
                pixels = new int[256 * 256];
                MutableBlockPos blockPos = new MutableBlockPos(0, 0, 0);
                MutableBlockPos loopBlockPos = new MutableBlockPos(0, 0, 0);
                for (int z = 0; z < 256; z++) {
                    for (int x = 0; x < 256; x++) {
                        pixels[z * 256 + x] = this.persistentMap.getPixelColor(data, world, blockPos, loopBlockPos, cave, 8, rx * 256, rz * 256, x, z);
                    }
                }
            }
            this.regionsPainted.add(new RegionPixels(key, pixels, painted));
        });
    }

    private void upload(RegionPixels done) {
        this.regionsPending.remove(done.key());
        if (this.level == null) {
            return;
        }
        if (done.pixels() == null) {
            this.regionsMissing.add(done.key());
            return;
        }
        RegionImage image = this.regionImages.get(done.key());
        NativeImage pixels = image != null ? image.texture().getPixels() : new NativeImage(256, 256, false);
        for (int i = 0; i < done.pixels().length; i++) {
            pixels.setPixel(i % 256, i / 256, done.pixels()[i]);
        }
        if (image != null) {
            image.texture().upload();
            this.regionImages.put(done.key(), new RegionImage(image.id(), image.texture(), done.painted()));
        } else {
            Identifier id = Identifier.fromNamespaceAndPath("voxelmap", "worldmap/" + (int) (done.key() >> 32) + "_" + (int) done.key());
            ConfiguredDynamicTexture texture = new ConfiguredDynamicTexture(() -> "VoxelMap world map region", pixels);
            this.minecraft.getTextureManager().register(id, texture);
            this.regionImages.put(done.key(), new RegionImage(id, texture, done.painted()));
        }
    }

    /** {regions shown, regions being painted, LOD tiles pending, LOD tiles resident, LOD scanning}. */
    public long[] autotestStats() {
        long[] lodStats = this.lod == null ? new long[3] : this.lod.stats();
        return new long[] {this.regionsShown, this.regionsPending.size(), lodStats[0], lodStats[1], lodStats[2]};
    }

    void openExportPanel() {
        String[] names = this.cacheDir == null ? null : this.cacheDir.list();
        this.panelVisible = this.visibleBounds();
        this.exportPanel = new WorldMapExportPanel(this.mapOptions, this.font, this.width, this.height, this.panelVisible.clone(),
                names == null ? null : WorldMapExport.exploredBounds(names), !OverlayManager.isEmpty(),
                () -> this.exportPanel = null, this::export, () -> this.marking = new ArrayList<>());
    }

    /** Starts the export the panel describes; false leaves the panel open. */
    private boolean export() {
        int[] area = this.exportPanel.area();
        if (area == null || this.level == null) {
            return false;
        }
        boolean overlays = this.mapOptions.exportOverlays && !OverlayManager.isEmpty();
        String name = new SimpleDateFormat("yyyy-MM-dd_HH.mm.ss").format(new Date());
        File output = new File(this.minecraft.gameDirectory, "screenshots/voxelmap/" + name + ".png");
        for (int i = 1; output.exists(); i++) {
            output = new File(output.getParentFile(), name + "_" + i + ".png");
        }
        WorldMapExport.Job job = new WorldMapExport.Job(this.level, this.cacheDir, this.underground, area[0], area[1], area[2], area[3],
                this.mapOptions.exportScale, WorldMapExport.UNEXPLORED_COLORS[this.mapOptions.exportUnexplored], this.mapOptions.exportGrid,
                this.mapOptions.exportWaypoints ? this.waypointMarks() : List.of(), overlays ? List.copyOf(OverlayManager.regions()) : List.of(),
                overlays ? List.copyOf(OverlayManager.markers()) : List.of(), this.exportPanel.shape(), output);
        return WorldMapExport.start(this.persistentMap, job);
    }

    /** The waypoints of this world and dimension, as the export stamps them. */
    private List<WorldMapExport.Mark> waypointMarks() {
        List<WorldMapExport.Mark> marks = new ArrayList<>();
        for (Waypoint waypoint : VoxelConstants.getVoxelMapInstance().getWaypointManager().getWaypoints()) {
            if (waypoint.isActive()) {
                int color = (int) (waypoint.red * 255) << 16 | (int) (waypoint.green * 255) << 8 | (int) (waypoint.blue * 255);
                marks.add(new WorldMapExport.Mark("", waypoint.getX(), waypoint.getZ(), color));
            }
        }
        return marks;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (this.marking != null) {
            this.marking.clear();
            double[] at = this.world(event.x(), event.y());
            this.marking.add((float) at[0]);
            this.marking.add((float) at[1]);
            return true;
        }
        if (this.exportPanel != null) {
            // The panel is modal: a click outside it does nothing.
            this.exportPanel.mouseClicked(event, doubleClick);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseDragged(MouseButtonEvent event, double dragX, double dragY) {
        if (this.marking != null) {
            double[] at = this.world(event.x(), event.y());
            this.marking.add((float) at[0]);
            this.marking.add((float) at[1]);
            return true;
        }
        if (this.exportPanel != null) {
            return true;
        }
        if (this.oblique != null) {
            this.oblique.pan(dragX, dragY);
            return true;
        }
        this.mapCenterX -= (float) (dragX / this.zoom);
        this.mapCenterZ -= (float) (dragY / this.zoom);
        return true;
    }

    @Override
    public boolean mouseReleased(MouseButtonEvent event) {
        if (this.marking != null && this.marking.size() >= 6) {
            float[] points = new float[this.marking.size()];
            for (int i = 0; i < points.length; i++) {
                points[i] = this.marking.get(i);
            }
            this.marking = null;
            // Vertices closer than 4 gui pixels are dropped.
            float[] ring = WorldMapExport.simplify(points, 4 / (this.oblique != null ? (float) this.oblique.guiPerBlock() : this.zoom));
            if (ring != null) {
                this.exportPanel.setShape(ring);
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (this.exportPanel != null) {
            return true;
        }
        if (this.oblique != null) {
            this.oblique.zoomAt(mouseX, mouseY, scrollY);
            return true;
        }
        // Each notch doubles or halves the zoom.
        this.zoomStart = this.zoom;
        this.zoomGoal = this.clampZoom(this.zoomGoal * (float) Math.pow(2, scrollY));
        this.zoomTime = System.currentTimeMillis();
        this.zoomAnchorX = mouseX;
        this.zoomAnchorY = mouseY;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (this.exportPanel != null) {
            if (event.isEscape()) {
                this.marking = null;
                this.exportPanel = null;
                return true;
            }
            this.exportPanel.keyPressed(event);
            return true;
        }
        // Q and E turn the 3D view a quarter to the left and right.
        if (this.oblique != null && (event.key() == 'Q' || event.key() == 'E')) {
            this.oblique.rotate(event.key() == 'Q' ? -1 : 1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        return this.exportPanel != null ? this.exportPanel.charTyped(event) : super.charTyped(event);
    }

    @Override
    public void removed() {
        super.removed();
        if (this.oblique != null) {
            this.oblique.close();
            this.oblique = null;
        }
        this.closeMaps();
        this.level = null;
    }

    private void closeMaps() {
        if (this.lod != null) {
            this.lod.close();
            this.lod = null;
        }
        this.caveSlice.close();
        for (RegionImage image : this.regionImages.values()) {
            this.minecraft.getTextureManager().release(image.id());
        }
        this.regionImages.clear();
        this.regionsMissing.clear();
        this.regionsPending.clear();
        this.regionsPainted.clear();
    }
}
