/*
 * Draws the world map's overlay layers: grid lines, regions and their labels, markers, live
 * players and, in the oblique view only, the world border. A View record projects world points to
 * the screen, either with the flat pan and zoom formula or by handing off to an ObliqueMapView.
 * The flat path draws grid and region fills in world units, with widths divided by mapToGui. The
 * oblique path projects each vertex to screen space and batches it into a Quads buffer that is
 * flushed once per colour. Oblique heights are sampled from the terrain cache and kept for two
 * seconds in static state shared by every call.
 */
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

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.class_10799;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_327;
import net.minecraft.class_332;

import org.joml.Vector2d;

/**
 * Static drawing helpers only; the private constructor keeps it from being instantiated.
 */
final class WorldMapOverlays {
    /**
     * Used for the marker icon size, the off-screen margin for culling and the marker hover box,
     * all in gui units.
     */
    private static final int ICON_SIZE = 16;

    private WorldMapOverlays() {
    }

    /**
     * Everything needed to project world coordinates into the panning world map.
     */
    record View(boolean oldNorth, float mapCenterX, float mapCenterZ, float mapToGui,
                float screenCenterX, float screenCenterY, int top, int bottom, int width, ObliqueMapView oblique) {
        /**
         * A projected map point.
         */
        Vector2d point(double worldX, double worldY, double worldZ) {
            // The flat formula ignores worldY, so height only matters in the oblique view.
            return oblique != null ? oblique.worldToScreen(worldX, worldY, worldZ)
                    : new Vector2d(screenX(worldX, worldZ), screenY(worldX, worldZ));
        }

        /**
         * The screen position of a world point.
         */
        float screenX(double worldX, double worldZ) {
            // With oldNorth the axes are rotated, so screen x comes from -worldZ and screen y from
            // worldX. Example, not rotated: screenCenterX 200, mapCenterX 100, mapToGui 2 and
            // worldX 110 give 200 + 10 × 2 = 220.
            return oldNorth ? screenCenterX + (float) ((-worldZ - mapCenterX) * mapToGui)
                    : screenCenterX + (float) ((worldX - mapCenterX) * mapToGui);
        }

        float screenY(double worldX, double worldZ) {
            return oldNorth ? screenCenterY + (float) ((worldX - mapCenterZ) * mapToGui)
                    : screenCenterY + (float) ((worldZ - mapCenterZ) * mapToGui);
        }

        /**
         * The world centre of the panned view.
         */
        float worldCenterX() {
            // Inverts the rotation in screenX/screenY. With oldNorth the screen centre is reached
            // at worldX = mapCenterZ and worldZ = -mapCenterX.
            return oldNorth ? mapCenterZ : mapCenterX;
        }

        float worldCenterZ() {
            return oldNorth ? -mapCenterX : mapCenterZ;
        }

        /**
         * The world radius around the panned view centre that the view covers.
         */
        float worldRadius() {
            if (oblique != null) {
                // The half-height is divided by sin 60°, which enlarges the depth covered. hypot
                // then gives a radius that reaches the corners. Example: width 400, height 300,
                // mapToGui 2 gives hypot(200, 173.2) = 264.6, then 264.6 / 2 + 1 ≈ 133.3 blocks.
                return (float) Math.hypot((double) (width / 2.0), (double) ((bottom - top) / 2.0) / Math.sin(Math.toRadians(60.0))) / mapToGui + 1.0F;
            }
            // Half the larger screen side in blocks, plus one block of padding, so a square of
            // this half-size covers the panel. Example: 400 × 300 at mapToGui 2 gives 200 / 2 + 1
            // = 101.
            return Math.max(width / 2.0F, (bottom - top) / 2.0F) / mapToGui + 1.0F;
        }
    }

    /**
     * Faint lines: a chunk grid when zoomed in, and a region grid when zoomed out.
     */
    static void drawGrid(class_332 guiGraphics, View view) {
        // The view is bounded by a square in world coordinates; the lines are clipped to it, not
        // to the panel.
        float radius = view.worldRadius();
        float left = view.worldCenterX() - radius;
        float right = view.worldCenterX() + radius;
        float top = view.worldCenterZ() - radius;
        float bottom = view.worldCenterZ() + radius;
        float lineWidth = 1.0F / view.mapToGui();
        // The 16-block lines are drawn only while mapToGui is at least 0.5. The 512-block lines
        // are drawn while it is at least 1/64, so when zoomed in both sets are drawn together.
        if (16.0F * view.mapToGui() >= 8.0F) {
            drawGridLines(guiGraphics, left, right, top, bottom, 16, lineWidth, 822083583);
        }
        if (512.0F * view.mapToGui() >= 8.0F) {
            drawGridLines(guiGraphics, left, right, top, bottom, 512, lineWidth, 1895825407);
        }
    }

    private static void drawGridLines(class_332 guiGraphics, float left, float right, float top, float bottom, int spacing, float lineWidth, int color) {
        float half = lineWidth / 2.0F;
        // Starts at the largest multiple of spacing not above the bound, so lines sit on world
        // multiples. Example: left -37 with spacing 16 gives floor(-2.31) × 16 = -48.
        for (float x = (float) Math.floor(left / spacing) * spacing; x <= right; x += (float) spacing) {
            VoxelMapGuiGraphics.fillGradient(guiGraphics, x - half, top, x + half, bottom, color, color, color, color);
        }
        for (float z = (float) Math.floor(top / spacing) * spacing; z <= bottom; z += (float) spacing) {
            VoxelMapGuiGraphics.fillGradient(guiGraphics, left, z - half, right, z + half, color, color, color, color);
        }
    }

    /**
     * Draws the visible regions as filled triangles and outlines.
     */
    static void drawRegions(class_332 guiGraphics, View view, MapSettingsManager options) {
        if (!options.regionsShown()) {
            return;
        }
        float radius = view.worldRadius();
        float left = view.worldCenterX() - radius;
        float right = view.worldCenterX() + radius;
        float top = view.worldCenterZ() - radius;
        float bottom = view.worldCenterZ() + radius;
        // Stroke width is 2 divided by the method_4495 factor. In the flat view it is also divided
        // by mapToGui, because there it is given in world units. The oblique view draws in screen
        // units, so that division is skipped.
        float width = 2.0F / VoxelConstants.getMinecraft().method_22683().method_4495() / (view.oblique() != null ? 1.0F : view.mapToGui());
        // Only drawFlat uses this buffer. It flushes after each fill and outline, so one buffer
        // serves every region.
        Quads quads = new Quads();
        for (OverlayRegion region : OverlayManager.regions()) {
            // Regions are tested against the square world bounds, so some just off the panel are
            // still drawn.
            if (!OverlayManager.isVisible(region.categoryId()) || !region.intersects(left, top, right, bottom)) {
                continue;
            }
            if (view.oblique() != null) {
                drawFlat(guiGraphics, quads, view, region, width);
                continue;
            }
            float[] tri = region.triangles();
            if ((region.fillColor() >>> 24) != 0) {
                // triangles holds x,z pairs, six floats per triangle; a trailing incomplete group
                // is ignored. The top byte of the colour, tested above, is the alpha, and zero
                // skips the layer.
                for (int i = 0; i + 5 < tri.length; i += 6) {
                    VoxelMapGuiGraphics.triangle(guiGraphics, tri[i], tri[i + 1], tri[i + 2], tri[i + 3], tri[i + 4], tri[i + 5], region.fillColor());
                }
            }

            if ((region.strokeColor() >>> 24) != 0) {
                float[] xs = region.xs();
                float[] zs = region.zs();
                int i = 0;
                // j trails i and starts at the last vertex, so the first segment closes the
                // polygon and n vertices yield n edges. An empty array draws nothing.
                int j = xs.length - 1;
                while (i < xs.length) {
                    VoxelMapGuiGraphics.line(guiGraphics, xs[j], zs[j], xs[i], zs[i], width, region.strokeColor());
                    j = i++;
                }
            }
        }
    }

    /**
     * The world border as a red outline at the highest known ground along it, in the oblique view only.
     */
    static void drawWorldBorder(class_332 guiGraphics, View view, MapSettingsManager options, double minX, double minZ, double maxX, double maxZ) {
        if (!options.worldBorder || view.oblique() == null) {
            return;
        }
        float radius = view.worldRadius();
        double left = view.worldCenterX() - radius;
        double right = view.worldCenterX() + radius;
        double top = view.worldCenterZ() - radius;
        double bottom = view.worldCenterZ() + radius;
        // Each border coordinate is tested on its own against the view range. When none of the
        // four border lines lies within the view, nothing is drawn; clipping to the view happens
        // in borderEdge.
        boolean crossesView =
                (minZ >= top && minZ <= bottom)
                        || (maxZ >= top && maxZ <= bottom)
                        || (minX >= left && minX <= right)
                        || (maxX >= left && maxX <= right);
        if (!crossesView) {
            return;
        }
        // One height is used for the whole outline. NaN means no ground is known along the border,
        // so the outline is skipped.
        double height = borderTop(view.oblique(), minX, minZ, maxX, maxZ);
        if (Double.isNaN(height)) {
            return;
        }
        float width = 2.0F / VoxelConstants.getMinecraft().method_22683().method_4495();
        Quads quads = new Quads();
        // Edges running along X pass left/right as their span and top/bottom as the fixed-axis
        // range; the edges running along Z swap the two.
        borderEdge(quads, view, false, minZ, minX, maxX, left, right, top, bottom, height, width);
        borderEdge(quads, view, false, maxZ, minX, maxX, left, right, top, bottom, height, width);
        borderEdge(quads, view, true, minX, minZ, maxZ, top, bottom, left, right, height, width);
        borderEdge(quads, view, true, maxX, minZ, maxZ, top, bottom, left, right, height, width);
        // Flushes only if some edge survived clipping, so an empty batch is never submitted.
        if (quads.count > 0) {
            quads.flush(guiGraphics, -65536);
        }
    }

    /**
     * One border edge, clipped to the view. {@code alongZ} means the edge runs along Z at a fixed X {@code fixed},
     * otherwise along X at a fixed Z; it spans {@code from} to {@code to}.
     */
    private static void borderEdge(Quads quads, View view, boolean alongZ, double fixed, double from, double to, double viewFrom, double viewTo, double viewFixedMin, double viewFixedMax, double height, float lineWidth) {
        // An edge whose fixed coordinate is outside the view is dropped. The rest are clipped to
        // the overlap of their span with the view, and an empty overlap draws nothing.
        if (fixed < viewFixedMin || fixed > viewFixedMax) {
            return;
        }
        double start = Math.max(from, viewFrom);
        double end = Math.min(to, viewTo);
        if (start >= end) {
            return;
        }
        Vector2d a = alongZ
                ? view.point(fixed, height, start)
                : view.point(start, height, fixed);
        Vector2d b = alongZ
                ? view.point(fixed, height, end)
                : view.point(end, height, fixed);
        quads.line(a, b, lineWidth);
    }

    /**
     * Samples known ground half a block inside all four edges and keeps the highest. The step is
     * at least one block and otherwise a 256th of the side. Example: a 10000-block side gives a
     * step of about 39 blocks.
     */
    private static double borderTop(ObliqueMapView oblique, double minX, double minZ, double maxX, double maxZ) {
        long now = System.currentTimeMillis();
        // The cached value is reused only when the bounds match exactly and the 2000 ms expiry has
        // not passed. borderTopUntil starts at 0, so the first call always samples.
        if (borderTopUntil > now && borderTopKey[0] == minX && borderTopKey[1] == minZ && borderTopKey[2] == maxX && borderTopKey[3] == maxZ) {
            return borderTopValue;
        }
        double y = Double.NaN;
        double stepX = Math.max(1.0, (maxX - minX) / 256.0);
        double stepZ = Math.max(1.0, (maxZ - minZ) / 256.0);
        for (double x = minX + 0.5; x < maxX; x += stepX) {
            y = higher(y, oblique.knownGroundY(x, minZ + 0.5));
            y = higher(y, oblique.knownGroundY(x, maxZ - 0.5));
        }
        for (double z = minZ + 0.5; z < maxZ; z += stepZ) {
            y = higher(y, oblique.knownGroundY(minX + 0.5, z));
            y = higher(y, oblique.knownGroundY(maxX - 0.5, z));
        }
        borderTopKey = new double[]{minX, minZ, maxX, maxZ};
        borderTopValue = y;
        borderTopUntil = now + 2000L;
        return y;
    }

    /**
     * Returns the larger value and skips a NaN in b. When a is NaN, b <= a is false, so b wins:
     * higher(NaN, 64) = 64 and higher(64, NaN) = 64.
     */
    private static double higher(double a, double b) {
        return Double.isNaN(b) || b <= a ? a : b;
    }

    /**
     * One region in the oblique view: its fill and outline drawn flat at the region's top height.
     */
    private static void drawFlat(class_332 guiGraphics, Quads quads, View view, OverlayRegion region, float width) {
        // Outline vertices are projected once at the region's height; face projects the fill
        // triangles separately at the same height.
        double top = regionTop(view, region);
        float[] xs = region.xs();
        float[] zs = region.zs();
        int n = xs.length;
        Vector2d[] screen = new Vector2d[n];
        for (int i = 0; i < n; i++) {
            screen[i] = view.point(xs[i], top, zs[i]);
        }
        if ((region.fillColor() >>> 24) != 0) {
            face(quads, view, region.triangles(), top);
            // Each fill and each outline is drawn in one call with its own colour. flush resets
            // count, so the next batch starts empty.
            quads.flush(guiGraphics, region.fillColor());
        }
        if ((region.strokeColor() >>> 24) != 0) {
            int j = n - 1;
            // The loop has no body; the update expression draws screen[j] to screen[i], then sets
            // j to i and advances i. Starting with j = n - 1 makes the first segment the closing
            // edge.
            for (int i = 0; i < n; quads.line(screen[j], screen[j = i++], width)) {
            }
            quads.flush(guiGraphics, region.strokeColor());
        }
    }

    private static void face(Quads quads, View view, float[] triangles, double y) {
        for (int i = 0; i + 5 < triangles.length; i += 6) {
            Vector2d a = view.point(triangles[i], y, triangles[i + 1]);
            Vector2d b = view.point(triangles[i + 2], y, triangles[i + 3]);
            Vector2d c = view.point(triangles[i + 4], y, triangles[i + 5]);
            // Drawn as a degenerate quad so it goes through the quad path the other solid layers use.
            quads.add((float) a.x, (float) a.y, (float) b.x, (float) b.y, (float) c.x, (float) c.y, (float) c.x, (float) c.y);
        }
    }

    /**
     * The height the region is drawn at. Regions with a single fixed height use it; for the rest we ask the terrain
     * cache for the highest cached block under the region.
     */
    private static double regionTop(View view, OverlayRegion region) {
        // A region with a single fixed Y uses it directly and never samples the terrain.
        if (region.hasY() && region.minY() == region.maxY()) {
            return region.maxY();
        }
        return terrainTop(view.oblique(), region);
    }

    /**
     * Samples block centres inside the polygon over its bounding box and keeps the highest known
     * ground. The result, including NaN from the fallback, is kept per region for two seconds.
     */
    private static double terrainTop(ObliqueMapView oblique, OverlayRegion region) {
        long now = System.currentTimeMillis();
        double[] hit = TERRAIN_TOPS.get(region);
        if (hit != null && hit[1] > now) {
            return hit[0];
        }
        double best = Double.NaN;
        // The step keeps sampling to at most about 64 points per axis. Example: a region 320
        // blocks across gives a step of 5.
        float step = Math.max(1.0F, Math.max(region.maxX() - region.minX(), region.maxZ() - region.minZ()) / 64.0F);
        for (float x = (float) Math.floor(region.minX()) + 0.5F; x < region.maxX(); x += step) {
            for (float z = (float) Math.floor(region.minZ()) + 0.5F; z < region.maxZ(); z += step) {
                if (region.contains(x, z)) {
                    double y = oblique.knownGroundY(x, z);
                    // !(y <= best) is true while best is still NaN, so the first known height is
                    // always taken.
                    if (!Double.isNaN(y) && !(y <= best)) {
                        best = y;
                    }
                }
            }
        }
        // Nothing cached under the region: fall back to the ground at the label point.
        if (Double.isNaN(best)) {
            best = oblique.groundY(region.labelX(), region.labelZ());
        }
        // Cache the outcome for two seconds either way.
        TERRAIN_TOPS.put(region, new double[]{best, now + 2000});
        return best;
    }

    /**
     * Keys are held weakly, so entries go once a region object is no longer referenced. Each value
     * is {height, expiry in epoch millis}.
     */
    private static final Map<OverlayRegion, double[]> TERRAIN_TOPS = new WeakHashMap<>();

    // Cached border height, keyed by the border bounds and valid until borderTopUntil.
    private static double[] borderTopKey = new double[4];
    private static double borderTopValue = Double.NaN;
    private static long borderTopUntil;

    /**
     * Collects screen-space quads so a batch of triangles and lines is drawn in one call.
     */
    private static final class Quads {
        /**
         * Flat x,y pairs, eight floats per quad; count counts floats, not quads.
         */
        private float[] points = new float[256];
        private int count;

        void add(float aX, float aY, float bX, float bY, float cX, float cY, float dX, float dY) {
            // The array doubles when the next quad would not fit, so add never overflows.
            if (count + 8 > points.length) {
                points = java.util.Arrays.copyOf(points, points.length * 2);
            }
            points[count++] = aX;
            points[count++] = aY;
            points[count++] = bX;
            points[count++] = bY;
            points[count++] = cX;
            points[count++] = cY;
            points[count++] = dX;
            points[count++] = dY;
        }

        void line(float ax, float ay, float bx, float by, float width) {
            float dx = bx - ax;
            float dy = by - ay;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A zero-length segment has no direction, so it is skipped rather than divided by
            // zero.
            if (length < 0.000001F) {
                return;
            }
            // (nx, ny) is the unit normal scaled to half the width. Example: (0,0) to (10,0) with
            // width 2 gives (0,1), so the quad is (0,1), (0,-1), (10,-1), (10,1).
            float nx = -dy / length * width / 2.0F;
            float ny = dx / length * width / 2.0F;
            add(ax + nx, ay + ny, ax - nx, ay - ny, bx - nx, by - ny, bx + nx, by + ny);
        }

        void line(Vector2d a, Vector2d b, float width) {
            line((float) a.x, (float) a.y, (float) b.x, (float) b.y, width);
        }

        void flush(class_332 guiGraphics, int argb) {
            // Passes a copy trimmed to count and then resets; the grown array's capacity is kept
            // for later batches.
            VoxelMapGuiGraphics.quads(guiGraphics, java.util.Arrays.copyOf(points, count), count, argb);
            count = 0;
        }
    }

    /**
     * The visible region under the given world point, or null.
     */
    static OverlayRegion hoveredRegion(MapSettingsManager options, double worldX, double worldZ) {
        if (!options.regionsShown()) {
            return null;
        }
        OverlayRegion hovered = null;
        for (OverlayRegion region : OverlayManager.regions()) {
            if (OverlayManager.isVisible(region.categoryId()) && region.contains(worldX, worldZ)) {
                // Later entries win for overlapping regions.
                hovered = region;
            }
        }
        return hovered;
    }

    /**
     * Region names, unless the region is too small to read them in or too far off screen to matter.
     */
    static void drawRegionLabels(class_332 guiGraphics, class_327 fontRenderer, View view, MapSettingsManager options) {
        if (!options.regionsShown()) {
            return;
        }
        for (OverlayRegion region : OverlayManager.regions()) {
            if (region.label().isEmpty() || !OverlayManager.isVisible(region.categoryId())) {
                continue;
            }
            // Screen size is estimated from the bounding box times mapToGui, in both views. A
            // label needs its longer side at least its width plus 8, and its shorter side at least
            // 12. Example: a 40-unit label needs a side of 48.
            float pixelsX = (region.maxX() - region.minX()) * view.mapToGui();
            float pixelsZ = (region.maxZ() - region.minZ()) * view.mapToGui();
            int labelWidth = fontRenderer.method_1727(region.label());
            if (Math.max(pixelsX, pixelsZ) < labelWidth + 8 || Math.min(pixelsX, pixelsZ) < 12.0F) {
                continue;
            }
            // The oblique view places the label at the same height the region is drawn at, so it
            // sits on the face.
            Vector2d screen = view.oblique() != null
                    ? view.point(region.labelX(), regionTop(view, region), region.labelZ())
                    : view.point(region.labelX(), 0.0, region.labelZ());
            float x = (float) screen.x;
            float y = (float) screen.y;
            // Labels within 4 units of the panel top or 12 of its bottom are skipped. Horizontally
            // they may lie up to one label width outside the panel.
            if (y < view.top() + 4 || y > view.bottom() - 12 || x < (float) (-labelWidth) || x > (float) (view.width() + labelWidth)) {
                continue;
            }
            text(guiGraphics, fontRenderer, class_2561.method_43470(region.label()), x - labelWidth / 2.0F, y - 4.0F);
        }
    }

    /**
     * The draw call takes integer coordinates, so the float position goes into the pose matrix
     * instead. Push and pop keep the translation from affecting later drawing.
     */
    private static void text(class_332 guiGraphics, class_327 font, class_2561 label, float x, float y) {
        guiGraphics.method_51448().pushMatrix();
        guiGraphics.method_51448().translate(x, y);
        guiGraphics.method_51439(font, label, 0, 0, -1, true);
        guiGraphics.method_51448().popMatrix();
    }

    /**
     * Draws the file's markers in the map view, with their own icon or a tinted pin. Names only when
     * {@code showNames} is set.
     */
    static OverlayMarker drawMarkers(class_332 guiGraphics, class_327 fontRenderer, View view, MapSettingsManager options, boolean showNames, int mouseX, int mouseY) {
        if (!options.markersShown()) {
            return null;
        }
        TextureAtlas mapAtlas = VoxelConstants.getVoxelMapInstance().getWaypointManager().getTextureAtlas();
        Sprite fallbackSprite = mapAtlas.getAtlasSprite("selectable/point");
        OverlayMarker hovered = null;
        for (OverlayMarker marker : OverlayManager.markers()) {
            if (OverlayManager.isVisible(marker.categoryId())) {
                // Anchored at the block centre, one block above the marker's y.
                Vector2d screen = view.point(marker.x() + 0.5, marker.y() + 1.0, marker.z() + 0.5);
                float x = (float) screen.x;
                float y = (float) screen.y;
                // Skip markers outside the visible map area.
                if (y < (float) view.top()
                        || y > (float) view.bottom()
                        || x < (float) (-ICON_SIZE)
                        || x > (float) (view.width() + ICON_SIZE)) {
                    continue;
                }
                // An empty hash skips the lookup. A null from OverlayIcons.get also falls back to
                // the tinted pin.
                class_2960 icon = marker.iconHash().isEmpty() ? null : OverlayIcons.get(marker.iconHash());
                if (icon != null) {
                    // The file's own marker image, drawn as-is.
                    VoxelMapGuiGraphics.blitFloat(guiGraphics, class_10799.field_56883, icon, x - ICON_SIZE / 2.0F, y - ICON_SIZE / 2.0F, ICON_SIZE, ICON_SIZE, 0.0F, 1.0F, 0.0F, 1.0F, -1);
                } else {
                    // No icon available: tint the generic pin with the marker colour.
                    fallbackSprite.blit(guiGraphics, class_10799.field_56883, x - ICON_SIZE / 2.0F, y - ICON_SIZE / 2.0F, ICON_SIZE, ICON_SIZE, marker.color() | 0xFF000000);
                }
                // The name is drawn just below the icon, and only when there is room above the
                // panel bottom.
                if (showNames && !marker.label().isEmpty() && y + ICON_SIZE < (float) view.bottom()) {
                    int labelWidth = fontRenderer.method_1727(marker.label());
                    text(guiGraphics, fontRenderer, class_2561.method_43470(marker.label()), x - labelWidth / 2.0F, y + ICON_SIZE / 2.0F);
                }
                // The hover box is the icon square. Later markers overwrite earlier ones, so the
                // one drawn on top wins.
                if (Math.abs((float) mouseX - x) <= ICON_SIZE / 2.0F && Math.abs((float) mouseY - y) <= ICON_SIZE / 2.0F) {
                    hovered = marker;
                }
            }
        }
        return hovered;
    }

    /**
     * The live players, drawn with the full radar's contact icons. Names only when the radar shows player names.
     */
    static LivePlayers.Entry drawLivePlayers(class_332 guiGraphics, class_327 fontRenderer, View view, MapSettingsManager options, int mouseX, int mouseY) {
        // Without a full radar there are no contact icons to draw, so nothing is drawn and nothing
        // is hovered.
        Radar radar = VoxelConstants.getVoxelMapInstance().getFullRadar();
        if (!options.showLivePlayers || radar == null) {
            return null;
        }
        RadarSettingsManager radarOptions = VoxelConstants.getVoxelMapInstance().getRadarOptions();
        long now = System.currentTimeMillis();
        LivePlayers.Entry hovered = null;
        // One timestamp is used for the list and for every position and entity lookup, so all
        // players are placed at the same instant.
        for (LivePlayers.Entry entry : LivePlayers.current(now)) {
            Vector2d screen = view.point(entry.x(now) + 0.5, entry.y(now) + 1.0, entry.z(now) + 0.5);
            float x = (float) screen.x;
            float y = (float) screen.y;
            if (y < (float) view.top()
                    || y > (float) view.bottom()
                    || x < (float) (-ICON_SIZE)
                    || x > (float) (view.width() + ICON_SIZE)) {
                continue;
            }
            Contact contact = radar.liveContact(LivePlayers.entity(entry, now));
            // Scales the longer icon side to 0.66 × 16 ≈ 10.56 units. Example: a 32 × 16 icon gets
            // scale 0.33, so it is drawn at 10.56 × 5.28. With no icon the size is zero.
            float iconScale = contact.icon == null ? 0.0F : (float) ICON_SIZE * 0.66F / (float) Math.max(contact.icon.getIconWidth(), contact.icon.getIconHeight());
            float iconWidth = contact.icon == null ? 0.0F : contact.icon.getIconWidth() * iconScale;
            float iconHeight = contact.icon == null ? 0.0F : contact.icon.getIconHeight() * iconScale;
            if (contact.icon != null) {
                contact.icon.blit(guiGraphics, class_10799.field_56883, x - iconWidth / 2.0F, y - iconHeight / 2.0F, iconWidth, iconHeight);
            }
            if (contact.name != null && radarOptions.showPlayerNames && y + iconHeight < (float) view.bottom()) {
                text(guiGraphics, fontRenderer, contact.name, x - fontRenderer.method_27525(contact.name) / 2.0F, y + iconHeight / 2.0F);
            }
            // The hover box is the icon plus one unit each way. With no icon it shrinks to a 2 × 2
            // box around the point.
            if (Math.abs((float) mouseX - x) <= iconWidth / 2.0F + 1.0F && Math.abs((float) mouseY - y) <= iconHeight / 2.0F + 1.0F) {
                hovered = entry;
            }
        }
        return hovered;
    }
}
