package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.MapSettingsManager;
import com.zalmeren.voxelmap.Radar;
import com.zalmeren.voxelmap.RadarSettingsManager;
import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.map3d.ObliqueMapView;
import com.zalmeren.voxelmap.overlay.LivePlayers;
import com.zalmeren.voxelmap.overlay.OverlayIcons;
import com.zalmeren.voxelmap.overlay.OverlayManager;
import com.zalmeren.voxelmap.overlay.OverlayMarker;
import com.zalmeren.voxelmap.overlay.OverlayRegion;
import com.zalmeren.voxelmap.rendering.VoxelMapGuiGraphics;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.Contact;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Vector2d;

/// The 2D world map's overlay layer: region polygons, chunk grid, waypoint
/// markers and live players, drawn with one coordinate view so markers stay
/// on their position whichever way the screen is oriented.
final class WorldMapOverlays {
    private static final int ICON_SIZE = 16;

    private WorldMapOverlays() {}

    /// The painted screen's mapping from world coordinates to gui pixels.
    /// [#oldNorth] turns the screen west-up, where the world comes out turned a
    /// quarter turn; every projection in this layer maps through here so points,
    /// lines and polygons all undo that turn alike. Y is always screen-down.
    ///
    /// [#oblique], when set, replaces the flat mapping with the full 3D oblique
    /// projection: overlays then take a ground height and are projected as
    /// world points instead.
    record View(boolean oldNorth, float mapCenterX, float mapCenterZ, float mapToGui,
            float screenCenterX, float screenCenterY, int top, int bottom, int width,
            ObliqueMapView oblique) {
        Vector2d point(double x, double y, double z) {
            return oblique != null ? oblique.worldToScreen(x, y, z) : new Vector2d(screenX(x, z), screenY(x, z));
        }

        float screenX(double x, double z) {
            // The oldNorth mapping sends world -Z to screen right and world +X to screen down.
            // Example: with mapToGui 2, a point 10 blocks east of center lands 20 gui pixels below
            // screenCenterY.
            return oldNorth
                    ? screenCenterX + (float) ((-z - mapCenterX) * mapToGui)
                    : screenCenterX + (float) ((x - mapCenterX) * mapToGui);
        }

        float screenY(double x, double z) {
            return oldNorth
                    ? screenCenterY + (float) ((x - mapCenterZ) * mapToGui)
                    : screenCenterY + (float) ((z - mapCenterZ) * mapToGui);
        }

        /// The view's center in world coordinates.
        float worldCenterX() {
            // Under oldNorth the fields hold the rotated frame: mapCenterX is the negated world Z
            // center and mapCenterZ is the world X center. This undoes screenX/screenY, so the
            // cull box stays in real world coordinates.
            return oldNorth ? mapCenterZ : mapCenterX;
        }

        float worldCenterZ() {
            return oldNorth ? -mapCenterX : mapCenterZ;
        }

        /// Cull radius around the view's center in world units. In the oblique
        /// view the screen height is widened by the projection's foreshortening
        /// and combined with the half width.
        float worldRadius() {
            if (oblique != null) {
                // The oblique screen height is divided by sin 60° to widen it by the
                // foreshortening. Example: width 400, height 300, mapToGui 2 gives hypot(200,
                // 173.2) / 2 + 1 ≈ 133.3 blocks. The flat view gives max(200, 150) / 2 + 1 = 101.
                // The +1 pads a block so edge content is not culled.
                return (float) Math.hypot(width / 2.0, (bottom - top) / 2.0 / Math.sin(Math.toRadians(60.0))) / mapToGui
                        + 1;
            }
            return Math.max(width / 2f, (bottom - top) / 2f) / mapToGui + 1;
        }
    }

    /// Draws 16-block chunk lines, and 512-block region lines, over the rendered
    /// map while zoomed in far enough to be useful. Lines are one gui pixel
    /// wide so they stay visible at every zoom.
    ///
    /// @param view        the painted screen's coordinate view
    static void drawGrid(GuiGraphicsExtractor graphics, View view) {
        float worldRadius = view.worldRadius();
        float minX = view.worldCenterX() - worldRadius;
        float maxX = view.worldCenterX() + worldRadius;
        float minZ = view.worldCenterZ() - worldRadius;
        float maxZ = view.worldCenterZ() + worldRadius;
        // Grid coordinates are in blocks, so a one gui pixel line is 1 / mapToGui blocks wide.
        float lineWidth = 1 / view.mapToGui();
        // Chunk lines appear only once 16 blocks span at least 8 gui pixels, that is mapToGui ≥
        // 0.5. Region lines need mapToGui ≥ 1/64.
        if (16 * view.mapToGui() >= 8) {
            drawGridLines(graphics, minX, maxX, minZ, maxZ, 16, lineWidth, 0x30ffffff);
        }
        if (512 * view.mapToGui() >= 8) {
            drawGridLines(graphics, minX, maxX, minZ, maxZ, 512, lineWidth, 0x70ffffff);
        }
    }

    /// @param lineWidth the grid line width in blocks, kept one gui pixel thick
    private static void drawGridLines(GuiGraphicsExtractor graphics, float minX, float maxX, float minZ, float maxZ, int step, float lineWidth, int color) {
        float half = lineWidth / 2f;
        // Starts at the first multiple of step at or below minX, so lines stay on world
        // boundaries. Example: minX -37, step 16 starts at -48.
        for (float x = (float) Math.floor(minX / step) * step; x <= maxX; x += step) {
            VoxelMapGuiGraphics.fillGradient(graphics, x - half, minZ, x + half, maxZ, color, color, color, color);
        }
        for (float z = (float) Math.floor(minZ / step) * step; z <= maxZ; z += step) {
            VoxelMapGuiGraphics.fillGradient(graphics, minX, z - half, maxX, z + half, color, color, color, color);
        }
    }

    /// Draws each region that overlaps the view (and whose category is shown):
    /// a tint over its triangles and a stroke along its polygon perimeter.
    ///
    /// @param view         the painted screen's coordinate view
    /// @param options      the map settings, whose regionsShown gates the overlay
    static void drawRegions(GuiGraphicsExtractor graphics, View view, MapSettingsManager options) {
        if (!options.regionsShown()) {
            return;
        }
        float worldRadius = view.worldRadius();
        float minWorldX = view.worldCenterX() - worldRadius;
        float maxWorldX = view.worldCenterX() + worldRadius;
        float minWorldZ = view.worldCenterZ() - worldRadius;
        float maxWorldZ = view.worldCenterZ() + worldRadius;
        // The stroke is 2 / guiScale gui pixels thick. The flat path draws in blocks, so it
        // divides by mapToGui. Example: guiScale 2, mapToGui 4 gives 0.25 blocks. The oblique path
        // projects to screen pixels and keeps the gui width.
        float lineWidth = 2f / VoxelConstants.getMinecraft().getWindow().getGuiScale() / (view.oblique() != null ? 1 : view.mapToGui());
        // One accumulator is shared by all regions; drawFlat flushes it after each fill and each
        // stroke, so colors never mix.
        Quads quads = new Quads();
        for (OverlayRegion region : OverlayManager.regions()) {
            if (!OverlayManager.isVisible(region.categoryId()) || !region.intersects(minWorldX, minWorldZ, maxWorldX, maxWorldZ)) {
                continue;
            }
            if (view.oblique() != null) {
                drawFlat(graphics, quads, view, region, lineWidth);
                continue;
            }
            float[] t = region.triangles();
            // A zero alpha byte means fully transparent, so that part is skipped entirely.
            if ((region.fillColor() >>> 24) != 0) {
                // triangles() holds six floats (x,z ×3) per triangle; a trailing partial group is
                // ignored.
                for (int i = 0; i + 5 < t.length; i += 6) {
                    VoxelMapGuiGraphics.triangle(graphics, t[i], t[i + 1], t[i + 2], t[i + 3], t[i + 4], t[i + 5], region.fillColor());
                }
            }
            if ((region.strokeColor() >>> 24) != 0) {
                float[] xs = region.xs();
                float[] zs = region.zs();
                // j starts at the last vertex, so the first segment closes the polygon. An empty
                // polygon draws nothing.
                for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
                    VoxelMapGuiGraphics.line(graphics, xs[j], zs[j], xs[i], zs[i], lineWidth, region.strokeColor());
                }
            }
        }
    }

    /// Draws the world border in the oblique view as a red line at the highest
    /// known ground along it, drawn as thin quads.
    ///
    /// @param view                 the painted screen's coordinate view
    /// @param options              the map settings, whose worldBorder gates it
    /// @param minX/minZ/maxX/maxZ  the border's world-block bounds
    static void drawWorldBorder(GuiGraphicsExtractor graphics, View view, MapSettingsManager options, double minX, double minZ, double maxX, double maxZ) {
        if (!options.worldBorder || view.oblique() == null) return;
        float worldRadius = view.worldRadius();
        double minWorldX = view.worldCenterX() - worldRadius, maxWorldX = view.worldCenterX() + worldRadius;
        double minWorldZ = view.worldCenterZ() - worldRadius, maxWorldZ = view.worldCenterZ() + worldRadius;
        // Each edge counts as visible when its fixed coordinate lies in the view's range. When the
        // view sits wholly inside the border, nothing is drawn.
        boolean visible = (minZ >= minWorldZ && minZ <= maxWorldZ) || (maxZ >= minWorldZ && maxZ <= maxWorldZ)
                || (minX >= minWorldX && minX <= maxWorldX) || (maxX >= minWorldX && maxX <= maxWorldX);
        if (!visible) return;
        double y = borderTop(view.oblique(), minX, minZ, maxX, maxZ);
        // NaN means no known ground was found along any edge, so there is no height to draw the
        // border at.
        if (Double.isNaN(y)) return;
        // No division by mapToGui here: this path only runs in the oblique view, whose points are
        // already in gui pixels.
        float lineWidth = 2f / VoxelConstants.getMinecraft().getWindow().getGuiScale();
        Quads quads = new Quads();
        // Four axis-parallel edges, only the part within the visible area.
        borderEdge(quads, view, false, minZ, minX, maxX, minWorldX, maxWorldX, minWorldZ, maxWorldZ, y, lineWidth);
        borderEdge(quads, view, false, maxZ, minX, maxX, minWorldX, maxWorldX, minWorldZ, maxWorldZ, y, lineWidth);
        borderEdge(quads, view, true, minX, minZ, maxZ, minWorldZ, maxWorldZ, minWorldX, maxWorldX, y, lineWidth);
        borderEdge(quads, view, true, maxX, minZ, maxZ, minWorldZ, maxWorldZ, minWorldX, maxWorldX, y, lineWidth);
        if (quads.count > 0) quads.flush(graphics, 0xffff0000);
    }

    /// One border edge at a fixed coordinate and height y, clipped to the
    /// visible bounds.
    @SuppressWarnings("checkstyle:ParameterNumber")
    private static void borderEdge(Quads quads, View view, boolean alongZ, double fixed, double from, double to, double viewFrom, double viewTo, double fixedMin, double fixedMax, double y, float lineWidth) {
        if (fixed < fixedMin || fixed > fixedMax) return;
        double start = Math.max(from, viewFrom), end = Math.min(to, viewTo);
        // An edge whose clipped span is empty or reversed lies outside the view along its length.
        if (start >= end) return;
        org.joml.Vector2d a = alongZ ? view.point(fixed, y, start) : view.point(start, y, fixed);
        org.joml.Vector2d b = alongZ ? view.point(fixed, y, end) : view.point(end, y, fixed);
        quads.line(a, b, lineWidth);
    }

    /// The highest known ground along the border's edges, cached for two
    /// seconds so it follows terrain that changes.
    private static double[] borderTopKey = new double[4];
    private static double borderTopValue = Double.NaN;
    private static long borderTopUntil;

    @SuppressWarnings("checkstyle:ParameterNumber")
    private static double borderTop(ObliqueMapView oblique, double minX, double minZ, double maxX, double maxZ) {
        long now = System.currentTimeMillis();
        // The cache is reused only for the same bounds within two seconds; changing any bound
        // recomputes it.
        if (borderTopUntil > now && borderTopKey[0] == minX && borderTopKey[1] == minZ
                && borderTopKey[2] == maxX && borderTopKey[3] == maxZ) {
            return borderTopValue;
        }
        double top = Double.NaN;
        // Each edge is sampled about 256 times, but never more often than once per block. Example:
        // a 1024 block border steps every 4 blocks.
        double stepX = Math.max(1, (maxX - minX) / 256.0), stepZ = Math.max(1, (maxZ - minZ) / 256.0);
        // Samples sit at block centers; maxZ - 0.5 and maxX - 0.5 are the last rows inside the
        // border.
        for (double x = minX + 0.5; x < maxX; x += stepX) {
            top = higher(top, oblique.knownGroundY(x, minZ + 0.5));
            top = higher(top, oblique.knownGroundY(x, maxZ - 0.5));
        }
        for (double z = minZ + 0.5; z < maxZ; z += stepZ) {
            top = higher(top, oblique.knownGroundY(minX + 0.5, z));
            top = higher(top, oblique.knownGroundY(maxX - 0.5, z));
        }
        borderTopKey = new double[]{minX, minZ, maxX, maxZ};
        borderTopValue = top;
        borderTopUntil = now + 2000;
        return top;
    }

    private static double higher(double top, double y) {
        // A comparison with NaN is false, so the first real height replaces the initial NaN. NaN
        // samples never replace a height.
        return Double.isNaN(y) || y <= top ? top : y;
    }

    /// One region on the flat plane: its fill face over a single terrain top,
    /// and a constant-width stroke along the polygon perimeter.
    private static void drawFlat(GuiGraphicsExtractor graphics, Quads quads, View view, OverlayRegion region, float lineWidth) {
        // Every vertex and triangle uses this one height, so the region is drawn as a level plane.
        double y = regionTop(view, region);
        float[] xs = region.xs(), zs = region.zs();
        int n = xs.length;
        org.joml.Vector2d[] points = new org.joml.Vector2d[n];
        for (int i = 0; i < n; i++) {
            points[i] = view.point(xs[i], y, zs[i]);
        }
        // The fill is flushed before the stroke is queued, so the outline draws over the tint.
        if ((region.fillColor() >>> 24) != 0) {
            face(quads, view, region.triangles(), y);
            quads.flush(graphics, region.fillColor());
        }
        if ((region.strokeColor() >>> 24) != 0) {
            for (int i = 0, j = n - 1; i < n; j = i++) {
                quads.line(points[j], points[i], lineWidth);
            }
            quads.flush(graphics, region.strokeColor());
        }
    }

    private static void face(Quads quads, View view, float[] t, double y) {
        for (int i = 0; i + 5 < t.length; i += 6) {
            org.joml.Vector2d a = view.point(t[i], y, t[i + 1]);
            org.joml.Vector2d b = view.point(t[i + 2], y, t[i + 3]);
            org.joml.Vector2d c = view.point(t[i + 4], y, t[i + 5]);
            // Repeating c as the fourth vertex makes a degenerate quad that renders as the
            // triangle.
            quads.add((float) a.x(), (float) a.y(), (float) b.x(), (float) b.y(), (float) c.x(), (float) c.y(), (float) c.x(), (float) c.y());
        }
    }

    /// Where a region's tint and stroke sit: a flat region's own height when it
    /// has one, else the loaded terrain's highest block under the polygon,
    /// cached briefly so it tracks terrain that changes.
    private static double regionTop(View view, OverlayRegion region) {
        // Only called with an oblique view, since terrainTop reads from it.
        return region.hasY() && region.minY() == region.maxY()
                ? region.maxY()
                : terrainTop(view.oblique(), region);
    }

    /**
     * Weak keys let entries drop once a region is no longer referenced. Each value holds {height,
     * expiry ms}.
     */
    private static final java.util.Map<OverlayRegion, double[]> TERRAIN_TOPS = new java.util.WeakHashMap<>();

    private static double terrainTop(ObliqueMapView oblique, OverlayRegion region) {
        long now = System.currentTimeMillis();
        double[] cached = TERRAIN_TOPS.get(region);
        if (cached != null && cached[1] > now) {
            return cached[0];
        }
        double top = Double.NaN;
        // About 64 samples cover the larger side, at no less than one block apart. Example: a
        // 200×50 region steps 3.125 blocks, giving roughly 64×16 samples.
        float step = Math.max(1, Math.max(region.maxX() - region.minX(), region.maxZ() - region.minZ()) / 64f);
        for (float x = (float) Math.floor(region.minX()) + 0.5f; x < region.maxX(); x += step) {
            for (float z = (float) Math.floor(region.minZ()) + 0.5f; z < region.maxZ(); z += step) {
                // Samples inside the bounds but outside the polygon are skipped, so concave
                // regions ignore terrain beside them.
                if (!region.contains(x, z)) {
                    continue;
                }
                double ground = oblique.knownGroundY(x, z);
                if (!Double.isNaN(ground) && (Double.isNaN(top) || ground > top)) {
                    top = ground;
                }
            }
        }
        // When no sample found known ground, the height falls back to the ground at the label
        // point.
        if (Double.isNaN(top)) {
            top = oblique.groundY(region.labelX(), region.labelZ());
        }
        TERRAIN_TOPS.put(region, new double[]{top, now + 2000});
        return top;
    }

    /// Quad-list accumulator: strokes become long thin quads.
    private static final class Quads {
        private float[] points = new float[256];
        private int count;

        void add(float x0, float y0, float x1, float y1, float x2, float y2, float x3, float y3) {
            // count counts floats, eight per quad; the buffer doubles when the next quad would not
            // fit.
            if (count + 8 > points.length) {
                points = java.util.Arrays.copyOf(points, points.length * 2);
            }
            points[count++] = x0;
            points[count++] = y0;
            points[count++] = x1;
            points[count++] = y1;
            points[count++] = x2;
            points[count++] = y2;
            points[count++] = x3;
            points[count++] = y3;
        }

        void line(float x0, float y0, float x1, float y1, float width) {
            float dx = x1 - x0, dy = y1 - y0;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment has no direction; dividing by it would produce NaN corners.
            if (length < 1e-6f) {
                return;
            }
            // Corners are offset half the width each side along the unit normal. Example:
            // (0,0)→(10,0) with width 2 spans y -1 to 1.
            float nx = -dy / length * width / 2;
            float ny = dx / length * width / 2;
            add(x0 + nx, y0 + ny, x0 - nx, y0 - ny, x1 - nx, y1 - ny, x1 + nx, y1 + ny);
        }

        void line(org.joml.Vector2d a, org.joml.Vector2d b, float width) {
            line((float) a.x(), (float) a.y(), (float) b.x(), (float) b.y(), width);
        }

        void flush(GuiGraphicsExtractor graphics, int color) {
            // Passes only the filled floats and resets, so the buffer can be refilled for the next
            // color.
            VoxelMapGuiGraphics.quads(graphics, java.util.Arrays.copyOf(points, count), count, color);
            count = 0;
        }
    }

    /// Finds the last listed visible region whose polygon contains the given
    /// world point, when the overlay is shown.
    ///
    /// @param options the map settings, whose regionsShown gates the lookup
    /// @param worldX  the cursor's world-block X
    /// @param worldZ  the cursor's world-block Z
    /// @return the topmost visible region under the cursor, or null
    static OverlayRegion hoveredRegion(MapSettingsManager options, double worldX, double worldZ) {
        if (!options.regionsShown()) {
            return null;
        }
        OverlayRegion hovered = null;
        for (OverlayRegion region : OverlayManager.regions()) {
            if (OverlayManager.isVisible(region.categoryId()) && region.contains(worldX, worldZ)) {
                // The last match wins, matching draw order, where later regions paint on top.
                hovered = region;
            }
        }
        return hovered;
    }

    /// Draws a region's label at its recorded label point, when the region is
    /// large enough on screen to hold it.
    ///
    /// @param view the painted screen's coordinate view
    /// @param options the map settings, whose regionsShown gates the labels
    static void drawRegionLabels(GuiGraphicsExtractor graphics, Font font, View view, MapSettingsManager options) {
        if (!options.regionsShown()) {
            return;
        }
        for (OverlayRegion region : OverlayManager.regions()) {
            if (region.label().isEmpty() || !OverlayManager.isVisible(region.categoryId())) {
                continue;
            }
            float sx = (region.maxX() - region.minX()) * view.mapToGui();
            float sz = (region.maxZ() - region.minZ()) * view.mapToGui();
            int width = font.width(region.label());
            // A label needs the region's long side to be at least its text width plus 8 pixels,
            // and its short side at least 12 pixels.
            if (Math.max(sx, sz) < width + 8 || Math.min(sx, sz) < 12) {
                continue;
            }
            org.joml.Vector2d label = view.oblique() != null
                    ? view.point(region.labelX(), regionTop(view, region), region.labelZ())
                    : view.point(region.labelX(), 0, region.labelZ());
            float x = (float) label.x();
            float y = (float) label.y();
            // Labels may hang partly off the sides, but not within 4 pixels of the top or 12 of
            // the bottom.
            if (y < view.top() + 4 || y > view.bottom() - 12 || x < -width || x > view.width() + width) {
                continue;
            }
            text(graphics, font, Component.literal(region.label()), x - width / 2f, y - 4);
        }
    }

    private static void text(GuiGraphicsExtractor graphics, Font font, Component text, float x, float y) {
        graphics.pose().pushMatrix();
        // Translating the pose lets the label sit at a fractional position while the text call
        // takes integer coordinates.
        graphics.pose().translate(x, y);
        graphics.text(font, text, 0, 0, 0xffffffff, true);
        graphics.pose().popMatrix();
    }

    /// Draws the visible categories' marker icons (or a tinted point sprite
    /// when a marker has no icon), with labels, and hit-tests them against the
    /// cursor.
    ///
    /// @param view        the painted screen's coordinate view
    /// @param options     the map settings, whose markersShown gates the layer
    /// @param showNames   whether marker labels are drawn
    /// @param mouseX      the cursor's X in gui pixels
    /// @param mouseY      the cursor's Y in gui pixels
    /// @return the marker whose icon bounds contain the cursor, or null
    static OverlayMarker drawMarkers(GuiGraphicsExtractor graphics, Font font, View view, MapSettingsManager options, boolean showNames, int mouseX, int mouseY) {
        if (!options.markersShown()) {
            return null;
        }
        TextureAtlas atlas = VoxelConstants.getVoxelMapInstance().getWaypointManager().getTextureAtlas();
        Sprite fallback = atlas.getAtlasSprite("selectable/point");
        OverlayMarker hovered = null;
        for (OverlayMarker marker : OverlayManager.markers()) {
            if (!OverlayManager.isVisible(marker.categoryId())) {
                continue;
            }
            // Markers sit at the block's horizontal center, on top of the block (y + 1).
            org.joml.Vector2d at = view.point(marker.x() + 0.5, marker.y() + 1, marker.z() + 0.5);
            float x = (float) at.x();
            float y = (float) at.y();
            if (y < view.top() || y > view.bottom() || x < -ICON_SIZE || x > view.width() + ICON_SIZE) {
                continue;
            }
            Identifier icon = marker.iconHash().isEmpty() ? null : OverlayIcons.get(marker.iconHash());
            if (icon != null) {
                VoxelMapGuiGraphics.blitFloat(graphics, RenderPipelines.GUI_TEXTURED, icon, x - ICON_SIZE / 2f, y - ICON_SIZE / 2f, ICON_SIZE, ICON_SIZE, 0, 1, 0, 1, 0xffffffff);
            } else {
                // The alpha byte is forced opaque so the tint never makes the fallback sprite
                // invisible.
                fallback.blit(graphics, RenderPipelines.GUI_TEXTURED, x - ICON_SIZE / 2f, y - ICON_SIZE / 2f, ICON_SIZE, ICON_SIZE, marker.color() | 0xff000000);
            }
            // The label goes under the icon and is dropped when it would reach past the bottom
            // edge.
            if (showNames && !marker.label().isEmpty() && y + ICON_SIZE < view.bottom()) {
                int labelWidth = font.width(marker.label());
                text(graphics, font, Component.literal(marker.label()), x - labelWidth / 2f, y + ICON_SIZE / 2f);
            }
            // Later markers overwrite earlier hits, so the one drawn on top is returned.
            if (Math.abs(mouseX - x) <= ICON_SIZE / 2f && Math.abs(mouseY - y) <= ICON_SIZE / 2f) {
                hovered = marker;
            }
        }
        return hovered;
    }

    /// Draws every current live player with its radar icon and name,
    /// and hit-tests them against the cursor.
    ///
    /// @param view    the painted screen's coordinate view
    /// @param options the map settings, whose showLivePlayers gates the layer
    /// @param mouseX  the cursor's X in gui pixels
    /// @param mouseY  the cursor's Y in gui pixels
    /// @return the player whose icon bounds contain the cursor, or null
    static LivePlayers.Entry drawLivePlayers(GuiGraphicsExtractor graphics, Font font, View view, MapSettingsManager options, int mouseX, int mouseY) {
        Radar radar = VoxelConstants.getVoxelMapInstance().getFullRadar();
        if (!options.showLivePlayers || radar == null) {
            return null;
        }
        RadarSettingsManager radarOptions = VoxelConstants.getVoxelMapInstance().getRadarOptions();
        long now = System.currentTimeMillis();
        LivePlayers.Entry hovered = null;
        for (LivePlayers.Entry entry : LivePlayers.current(now)) {
            org.joml.Vector2d at = view.point(entry.x(now) + 0.5, entry.y(now) + 1, entry.z(now) + 0.5);
            float x = (float) at.x();
            float y = (float) at.y();
            if (y < view.top() || y > view.bottom() || x < -ICON_SIZE || x > view.width() + ICON_SIZE) {
                continue;
            }
            Contact contact = radar.liveContact(LivePlayers.entity(entry, now));
            // Scale the icon so its larger side is 10.56 gui pixels.
            float scale = contact.icon == null ? 0
                    : 10.56f / Math.max(contact.icon.getIconWidth(), contact.icon.getIconHeight());
            float iconWidth = contact.icon == null ? 0 : contact.icon.getIconWidth() * scale;
            float iconHeight = contact.icon == null ? 0 : contact.icon.getIconHeight() * scale;
            if (contact.icon != null) {
                contact.icon.blit(graphics, RenderPipelines.GUI_TEXTURED, x - iconWidth / 2f, y - iconHeight / 2f, iconWidth, iconHeight);
            }
            if (contact.name != null && radarOptions.showPlayerNames && y + iconHeight < view.bottom()) {
                text(graphics, font, contact.name, x - font.width(contact.name) / 2f, y + iconHeight / 2f);
            }
            // The hit box extends one pixel beyond the icon. A player without an icon still gets a
            // 2×2 pixel box around its point.
            if (Math.abs(mouseX - x) <= iconWidth / 2f + 1 && Math.abs(mouseY - y) <= iconHeight / 2f + 1) {
                hovered = entry;
            }
        }
        return hovered;
    }
}
