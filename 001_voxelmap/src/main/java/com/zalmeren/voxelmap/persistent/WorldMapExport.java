package com.zalmeren.voxelmap.persistent;

import com.zalmeren.voxelmap.VoxelConstants;
import com.zalmeren.voxelmap.overlay.OverlayMarker;
import com.zalmeren.voxelmap.overlay.OverlayRegion;
import com.zalmeren.voxelmap.util.MessageUtils;
import com.zalmeren.voxelmap.util.MutableBlockPos;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.language.I18n;

/// Renders the persistent map to a PNG spanning a block-coordinate rectangle that may cover any number of the cached
/// map's regions.
///
/// Everything runs on a utility thread: loaded regions are used directly, other regions are decoded from their cache
/// files, and the PNG is streamed out strip by strip, so an export never holds the whole image in memory.
final class WorldMapExport {
    /// Supported zoom levels; positive values are pixels per block, negative values are blocks per pixel.
    static final int[] SCALES = {4, 2, 1, -2, -4, -8};
    /// Largest supported output side length.
    static final int MAX_SIDE = 16_384;
    /// Pixel count above which an export warrants a warning.
    static final long WARN_PIXELS = 67_108_864L;
    /// Selection shapes.
    static final int AREA_VISIBLE = 0;
    static final int AREA_EXPLORED = 1;
    static final int AREA_CUSTOM = 2;
    static final int AREA_SHAPE = 3;
    /// Colours for unexplored terrain: transparent, dark grey and black.
    static final int[] UNEXPLORED_COLORS = {0x00000000, 0xFF222222, 0xFF000000};

    private static final AtomicBoolean running = new AtomicBoolean();
    private static volatile float progress;

    private WorldMapExport() {}

    /// A named world location to stamp onto the render.
    record Mark(String name, int x, int z, int color) {}

    /// Everything an export needs.
    record Job(
            ClientLevel world,
            File cacheDir,
            boolean underground,
            int x1,
            int z1,
            int x2,
            int z2,
            int scale,
            int unexploredColor,
            boolean grid,
            List<Mark> waypoints,
            List<OverlayRegion> regions,
            List<OverlayMarker> markers,
            /// Flattened block x,z vertices of a closed freehand selection, or null for a rectangle export whose
            /// corners are given above.
            float[] shape,
            File output
    ) {}

    /// Pixel count along an axis spanning `min..max` inclusive, wide enough that the last block always gets a pixel.
    static long pixels(int min, int max, int scale) {
        final long blocks = (long) max - min + 1;
        // Zooming out rounds up. Blocks 0..9 at -4 give 3 pixels, and at 2 they give 20. The long
        // avoids int overflow on wide spans.
        return scale > 0 ? blocks * scale : (blocks + (-scale) - 1) / (-scale);
    }

    /// Block at a pixel offset from an origin; the middle block when a zoom level out covers several with one pixel.
    static int blockAt(int origin, int pixel, int scale) {
        // At -4, pixel 1 maps to origin + 6. The result can exceed the span's max, so callers
        // clamp it.
        return scale > 0 ? origin + Math.floorDiv(pixel, scale) : origin + pixel * (-scale) + (-scale) / 2;
    }

    /// Screen pixels per block at a zoom level.
    static double pixelsPerBlock(int scale) {
        return scale > 0 ? scale : 1.0 / (-scale);
    }

    static boolean fits(long width, long height) {
        return width > 0 && height > 0 && width <= MAX_SIDE && height <= MAX_SIDE;
    }

    /// Rough memory estimate for an export of the given size.
    static long estimatedBytes(long width, long height) {
        // Two bytes per pixel.
        return width * height * 2;
    }

    /// Block bounds of every region file in the list, or null when there is no valid `x,z.zip` among them.
    static int[] exploredBounds(String[] fileNames) {
        int[] region = null;
        for (final String name : fileNames) {
            if (!name.endsWith(".zip")) continue;
            final String[] xz = name.substring(0, name.length() - 4).split(",");
            if (xz.length != 2) continue;
            final int rx;
            final int rz;
            try {
                rx = Integer.parseInt(xz[0]);
                rz = Integer.parseInt(xz[1]);
            } catch (NumberFormatException ignored) {
                continue;
            }
            if (region == null) {
                region = new int[] {rx, rz, rx, rz};
            } else {
                region[0] = Math.min(region[0], rx);
                region[1] = Math.min(region[1], rz);
                region[2] = Math.max(region[2], rx);
                region[3] = Math.max(region[3], rz);
            }
        }
        // Regions are 256 blocks wide, so region -1,2 covers x -256..-1 and z 512..767.
        return region == null
                ? null
                : new int[] {
                        region[0] * 256,
                        region[1] * 256,
                        region[2] * 256 + 255,
                        region[3] * 256 + 255
                };
    }

    /// Drops a freehand selection's vertices less than `minDistance` apart and degenerate gestures (a double tap, a
    /// sliver), returning null when barely anything would remain.
    static float[] simplify(float[] xz, float minDistance) {
        final float[] buffer = new float[xz.length];
        int size = 0;
        final double minimumSquared = (double) minDistance * minDistance;
        for (int i = 0; i + 1 < xz.length; i += 2) {
            // Keeps a vertex only if it is at least minDistance from the last kept one. A trailing
            // odd float is ignored.
            if (size == 0 || distanceSq(xz[i], xz[i + 1], buffer[size - 2], buffer[size - 1]) >= minimumSquared) {
                buffer[size++] = xz[i];
                buffer[size++] = xz[i + 1];
            }
        }
        // Drops closing vertices that have come back near the start point, stopping once two
        // vertices remain.
        while (size > 4 && distanceSq(buffer[size - 2], buffer[size - 1], buffer[0], buffer[1]) < minimumSquared) {
            size -= 2;
        }
        // Shoelace sum; half its absolute value is the enclosed area.
        double area = 0;
        for (int i = 0, j = size - 2; i < size; j = i, i += 2) {
            area += (double) buffer[j] * buffer[i + 1] - (double) buffer[i] * buffer[j + 1];
        }
        // Needs at least three vertices and an area of at least minDistance squared.
        return size < 6 || Math.abs(area) / 2 < minimumSquared ? null : Arrays.copyOf(buffer, size);
    }

    private static double distanceSq(float x1, float z1, float x2, float z2) {
        final double dx = x1 - x2;
        final double dz = z1 - z2;
        return dx * dx + dz * dz;
    }

    /// Inclusive block bounds of a freehand selection.
    static int[] shapeBounds(float[] xz) {
        float minX = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
        for (int i = 0; i + 1 < xz.length; i += 2) {
            minX = Math.min(minX, xz[i]);
            maxX = Math.max(maxX, xz[i]);
            minZ = Math.min(minZ, xz[i + 1]);
            maxZ = Math.max(maxZ, xz[i + 1]);
        }
        final int x1 = (int) Math.floor(minX);
        final int z1 = (int) Math.floor(minZ);
        // ceil - 1 keeps a vertex exactly on a block edge from pulling in the next block, so
        // 2.3..7.0 gives 2..6. Math.max guarantees at least one block.
        return new int[] {x1, z1, Math.max(x1, (int) Math.ceil(maxX) - 1), Math.max(z1, (int) Math.ceil(maxZ) - 1)};
    }

    /// Crossings of the loop with a horizontal line at block `z`, sorted left to right into `xs`; returns how many.
    static int crossings(float[] xz, double z, double[] xs) {
        int count = 0;
        // j trails i and starts at the last vertex, so the closing edge back to the first vertex
        // is included. `xs` must hold at least one entry per vertex.
        for (int i = 0, j = xz.length / 2 - 1, n = xz.length / 2; i < n; j = i++) {
            final double zi = xz[i * 2 + 1];
            final double zj = xz[j * 2 + 1];
            // Half-open test: a vertex lying exactly on the line is counted once. A horizontal
            // edge never passes, so the division below cannot be by zero.
            if (zi <= z != zj <= z) {
                xs[count++] = xz[i * 2] + (z - zi) / (zj - zi) * (xz[j * 2] - xz[i * 2]);
            }
        }
        Arrays.sort(xs, 0, count);
        return count;
    }

    /// Blanks the pixels of a row that fall outside the loop (even-odd rule against the row's crossings), so the
    /// export keeps the shape rather than its square bounding box.
    static void maskRow(float[] shape, double z, int[] blockX, double[] scratch, int[] argb, int off) {
        final int n = crossings(shape, z, scratch);
        int next = 0;
        for (int px = 0; px < blockX.length; px++) {
            // Tests pixel centres. `next` only moves forward, which relies on blockX being
            // non-decreasing.
            final double x = blockX[px] + 0.5;
            while (next < n && scratch[next] <= x) next++;
            // An even number of crossings to the left means the pixel lies outside the loop.
            if ((next & 1) == 0) argb[off + px] = 0;
        }
    }

    static boolean isRunning() {
        return running.get();
    }

    /// Completed portion of the current render, updated between strips; reset to zero when an export starts.
    static float progress() {
        return progress;
    }

    /// Writes the export on a daemon thread, reporting the outcome to chat.
    static boolean start(PersistentMap map, Job job) {
        // Only one export at a time. A second call returns false without starting anything.
        if (!running.compareAndSet(false, true)) return false;
        progress = 0;
        final Thread thread = new Thread(() -> {
            try {
                Files.createDirectories(job.output().getParentFile().toPath());
                render(map, job);
                // Chat messages go through the client thread.
                Minecraft.getInstance().execute(() -> MessageUtils.chatInfo(I18n.get("worldmap.export.done", job.output().getPath())));
            } catch (Exception | OutOfMemoryError e) {
                VoxelConstants.getLogger().error("Map export failed", e);
                job.output().delete();
                Minecraft.getInstance().execute(() -> MessageUtils.chatInfo(I18n.get("worldmap.export.failed", String.valueOf(e.getMessage()))));
            } finally {
                running.set(false);
            }
        }, "VoxelMap Map Export");
        // Daemon, so an unfinished export does not keep the game from exiting.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
        return true;
    }

    private static void render(PersistentMap map, Job job) throws IOException {
        final int scale = job.scale();
        final int width = (int) pixels(job.x1(), job.x2(), scale);
        final int height = (int) pixels(job.z1(), job.z2(), scale);
        // Tall enough for the pixel rows of one region row at this scale.
        final int strip = scale > 0 ? 256 * scale : 256 / (-scale) + 1;
        final BufferedImage image = new BufferedImage(width, Math.min(strip, height), BufferedImage.TYPE_INT_ARGB);
        final int[] argb = ((DataBufferInt) image.getRaster().getDataBuffer()).getData();
        final int[] blockX = new int[width];
        for (int px = 0; px < width; px++) blockX[px] = Math.min(blockAt(job.x1(), px, scale), job.x2());
        final Overlay overlay = new Overlay(job);
        final double[] crossings = job.shape() == null ? null : new double[job.shape().length / 2];
        final MutableBlockPos blockPosBuffer = new MutableBlockPos(0, 0, 0);
        final MutableBlockPos mutableBlockPos = new MutableBlockPos(0, 0, 0);

        try (
                OutputStream out = new BufferedOutputStream(new FileOutputStream(job.output()), 65_536);
                PngWriter png = new PngWriter(out, width, height)
        ) {
            for (int py = 0; py < height; ) {
                // Checked once per strip; leaving or switching worlds aborts the export and
                // deletes the file.
                if (Minecraft.getInstance().level != job.world()) {
                    throw new IOException("world changed during export");
                }
                // The rows of this strip belonging to one Z-row of regions.
                final int rz = Math.floorDiv(Math.min(blockAt(job.z1(), py, scale), job.z2()), 256);
                int end = py;
                while (end < height && Math.floorDiv(Math.min(blockAt(job.z1(), end, scale), job.z2()), 256) == rz) end++;
                final int rows = end - py;

                for (int px = 0; px < width; ) {
                    final int rx = Math.floorDiv(blockX[px], 256);
                    int next = px;
                    while (next < width && Math.floorDiv(blockX[next], 256) == rx) next++;
                    final CompressibleMapData region = regionData(map, job, rx, rz);

                    for (int r = 0; r < rows; r++) {
                        final int localZ = Math.min(blockAt(job.z1(), py + r, scale), job.z2()) - rz * 256;
                        for (int qx = px; qx < next; qx++) {
                            final int color = region == null
                                    ? 0
                                    : map.getPixelColor(region, job.world(), blockPosBuffer, mutableBlockPos, job.underground(), 8, rx * 256, rz * 256, blockX[qx] - rx * 256, localZ);
                            // Transparent pixels are unexplored terrain.
                            argb[r * width + qx] = color >>> 24 == 0 ? job.unexploredColor() : color;
                        }
                    }
                    px = next;
                }
                // Overlays are drawn before masking, so they are clipped to the freehand shape
                // too.
                overlay.draw(image, py, rows);
                if (job.shape() != null) {
                    for (int r = 0; r < rows; r++) {
                        maskRow(job.shape(), Math.min(blockAt(job.z1(), py + r, scale), job.z2()) + 0.5, blockX, crossings, argb, r * width);
                    }
                }
                // Only the first `rows` rows are written; rows left over from the previous strip
                // are ignored.
                png.rows(argb, width, rows);
                py = end;
                progress = py / (float) height;
            }
        }
    }

    /// Live rendition first, then the cached region file decoded into a throwaway object, then null for never-seen
    /// territory.
    private static CompressibleMapData regionData(PersistentMap map, Job job, int rx, int rz) {
        final CachedRegion loaded = map.getLoadedRegion(rx, rz);
        CompressibleMapData data = loaded == null ? null : loaded.getMapData();
        // A loaded region's live data takes priority over its file.
        if (data != null) return data;
        final File file = new File(job.cacheDir(), rx + "," + rz + ".zip");
        // Wait for a pending save of this region to finish before reading the file.
        ThreadManager.awaitSave(file.toPath());
        // No file means never-seen territory, rendered in the unexplored colour.
        if (!file.exists()) return null;
        data = new CompressibleMapData(job.world());
        try {
            return CachedRegion.readCachedData(file, job.world(), data) > 0 ? data : null;
        } catch (IOException | RuntimeException e) {
            VoxelConstants.getLogger().warn("Map export could not read " + file.getPath(), e);
            return null;
        }
    }

    /// The overlays of the map screen, drawn per strip in world coordinates offset by the strip's top edge.
    private static final class Overlay {
        private final Job job;
        private final double ppb;
        private final Font font = new Font(Font.SANS_SERIF, Font.BOLD, 11);
        private final Path2D[] paths;

        Overlay(Job job) {
            this.job = job;
            this.ppb = pixelsPerBlock(job.scale());
            this.paths = new Path2D[job.regions().size()];
            for (int i = 0; i < paths.length; i++) {
                final OverlayRegion region = job.regions().get(i);
                final Path2D path = new Path2D.Double();
                final float[] xs = region.xs();
                final float[] zs = region.zs();
                for (int p = 0; p < xs.length; p++) {
                    if (p == 0) path.moveTo(x(xs[p]), z(zs[p]));
                    else path.lineTo(x(xs[p]), z(zs[p]));
                }
                path.closePath();
                paths[i] = path;
            }
        }

        /**
         * Block x to image pixels relative to the export's left edge.
         */
        double x(double blockX) {
            return (blockX - job.x1()) * ppb;
        }

        double z(double blockZ) {
            return (blockZ - job.z1()) * ppb;
        }

        void draw(BufferedImage image, int top, int rows) {
            // Skips creating a Graphics2D when there is nothing to draw.
            if (!job.grid() && paths.length == 0 && job.markers().isEmpty() && job.waypoints().isEmpty()) {
                return;
            }
            final Graphics2D g = image.createGraphics();
            try {
                g.setClip(0, 0, image.getWidth(), rows);
                // Paths and marks use whole-image coordinates; the translation maps them onto this
                // strip, and the clip keeps them within its rows.
                g.translate(0, -top);
                g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
                g.setFont(font);

                if (job.grid()) {
                    grid(g, top, rows, 16, 0x30FFFFFF);
                    grid(g, top, rows, 512, 0x70FFFFFF);
                }
                g.setStroke(new BasicStroke(2));
                for (int i = 0; i < paths.length; i++) {
                    final OverlayRegion region = job.regions().get(i);
                    // The 2-pixel margin allows for the stroke width.
                    if (!paths[i].getBounds2D().intersects(-2, top - 2, image.getWidth() + 4, rows + 4)) continue;
                    if (region.fillColor() >>> 24 != 0) {
                        g.setColor(new Color(region.fillColor(), true));
                        g.fill(paths[i]);
                    }
                    if (region.strokeColor() >>> 24 != 0) {
                        g.setColor(new Color(region.strokeColor(), true));
                        g.draw(paths[i]);
                    }
                }
                // Region names, only where the name fits inside the region's bounds.
                final FontMetrics metrics = g.getFontMetrics();
                for (int i = 0; i < paths.length; i++) {
                    final OverlayRegion region = job.regions().get(i);
                    final int textWidth = metrics.stringWidth(region.label());
                    // Labels are drawn only when the region's pixel extent is at least the text
                    // width plus 8 and at least 12 high.
                    if (region.label().isEmpty() || (region.maxX() - region.minX()) * ppb < textWidth + 8 || (region.maxZ() - region.minZ()) * ppb < 12) {
                        continue;
                    }
                    label(g, region.label(), (int) (x(region.labelX()) - textWidth / 2.0), (int) z(region.labelZ()) + 4, top, rows);
                }
                for (OverlayMarker marker : job.markers()) {
                    final int mx = (int) x(marker.x() + 0.5);
                    final int mz = (int) z(marker.z() + 0.5);
                    dot(g, mx, mz, 3, marker.color() | 0xFF000000, top, rows);
                    if (!marker.label().isEmpty()) {
                        label(g, marker.label(), mx - metrics.stringWidth(marker.label()) / 2, mz + 12 + 3, top, rows);
                    }
                }
                for (Mark waypoint : job.waypoints()) {
                    final int wx = (int) x(waypoint.x() + 0.5);
                    final int wz = (int) z(waypoint.z() + 0.5);
                    dot(g, wx, wz, 4, 0xFF000000 | waypoint.color(), top, rows);
                    label(g, waypoint.name(), wx + 7, wz + 4, top, rows);
                }
            } finally {
                g.dispose();
            }
        }

        private void grid(Graphics2D g, int top, int rows, int step, int color) {
            // Grid lines closer than 8 pixels apart are skipped.
            if (step * ppb < 8) return;
            g.setColor(new Color(color, true));
            final int width = (int) Math.ceil((job.x2() - job.x1() + 1) * ppb);
            // The long counter avoids overflow when stepping past x2 near the int limit.
            for (long gx = (long) Math.floorDiv(job.x1(), step) * step; gx <= job.x2() + 1L; gx += step) {
                g.fillRect((int) Math.round(x(gx)), top, 1, rows);
            }
            // Widens the z range by one step on each side so lines at the strip edges are not
            // missed; the clip trims the excess.
            final int minZ = blockAt(job.z1(), top, job.scale()) - step;
            final int maxZ = blockAt(job.z1(), top + rows, job.scale()) + step;
            for (long gz = (long) Math.floorDiv(minZ, step) * step; gz <= maxZ; gz += step) {
                g.fillRect(0, (int) Math.round(z(gz)), width, 1);
            }
        }

        private void dot(Graphics2D g, int x, int z, int r, int color, int top, int rows) {
            // Skips dots whose circle and outline lie entirely outside the strip.
            if (z + r + 2 < top || z - r - 2 > top + rows) return;
            final Ellipse2D ellipse = new Ellipse2D.Double(x - r, z - r, r * 2.0, r * 2.0);
            g.setColor(new Color(color, true));
            g.fill(ellipse);
            g.setColor(Color.BLACK);
            g.setStroke(new BasicStroke(1));
            g.draw(ellipse);
        }

        private void label(Graphics2D g, String text, int x, int baseline, int top, int rows) {
            // Skips labels whose glyphs, roughly 14 pixels above the baseline and 4 below, miss
            // the strip.
            if (text.isEmpty() || baseline + 4 < top || baseline - 14 > top + rows) return;
            g.setColor(new Color(0xC0000000, true));
            // Shadow offset by one pixel, drawn before the white text.
            g.drawString(text, x + 1, baseline + 1);
            g.setColor(Color.WHITE);
            g.drawString(text, x, baseline);
        }
    }

    /// Minimal streaming PNG encoder (8-bit non-interlaced RGBA, Sub filter on every row). Rows are handed over in
    /// strips as they are composed, so an image never needs to exist as a whole in one object.
    static final class PngWriter implements AutoCloseable {
        private final DataOutputStream out;
        private final DeflaterOutputStream deflate;
        private final Deflater deflater = new Deflater(6);
        private byte[] line = new byte[0];

        PngWriter(OutputStream out, int width, int height) throws IOException {
            this.out = new DataOutputStream(out);
            this.out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            final ByteArrayOutputStream header = new ByteArrayOutputStream();
            final DataOutputStream h = new DataOutputStream(header);
            h.writeInt(width);
            h.writeInt(height);
            // Bit depth 8, colour type 6 (RGBA), and default compression, filter and interlace
            // methods.
            h.write(new byte[] {8, 6, 0, 0, 0});
            chunk("IHDR", header.toByteArray(), header.size());

            // Collects compressed output into IDAT chunks of at most 64 KiB. A full buffer is
            // emitted at once, and any partial remainder only when flushed.
            deflate = new DeflaterOutputStream(new OutputStream() {
                private final byte[] pending = new byte[64 * 1024];
                private int size;

                @Override
                public void write(int b) throws IOException {
                    write(new byte[] {(byte) b}, 0, 1);
                }

                @Override
                public void write(byte[] data, int off, int len) throws IOException {
                    while (len > 0) {
                        final int n = Math.min(len, pending.length - size);
                        System.arraycopy(data, off, pending, size, n);
                        size += n;
                        off += n;
                        len -= n;
                        if (size == pending.length) flush();
                    }
                }

                @Override
                public void flush() throws IOException {
                    if (size > 0) {
                        chunk("IDAT", pending, size);
                        size = 0;
                    }
                }
            }, deflater, 64 * 1024);
        }

        /// Appends `rows` rows of packed ARGB pixels.
        void rows(int[] argb, int width, int rows) throws IOException {
            final int stride = width * 4 + 1;
            if (line.length != stride) line = new byte[stride];
            for (int r = 0; r < rows; r++) {
                // Every row carries its own filter-type byte, which is why the stride is width * 4
                // + 1.
                line[0] = 1; // Sub filter
                int previous = 0;
                for (int x = 0; x < width; x++) {
                    final int c = argb[r * width + x];
                    // ARGB to RGBA by rotating alpha from the top byte to the bottom, for example
                    // 0x80112233 becomes 0x11223380.
                    final int rgba = c << 8 | c >>> 24;
                    final int i = 1 + x * 4;
                    // Sub filter: each byte is stored minus the same channel of the pixel to its
                    // left, and the first pixel is taken against zero. The byte cast keeps the
                    // difference modulo 256, as PNG decoders expect.
                    line[i] = (byte) ((rgba >>> 24) - (previous >>> 24));
                    line[i + 1] = (byte) ((rgba >>> 16) - (previous >>> 16));
                    line[i + 2] = (byte) ((rgba >>> 8) - (previous >>> 8));
                    line[i + 3] = (byte) (rgba - previous);
                    previous = rgba;
                }
                deflate.write(line, 0, stride);
            }
        }

        private void chunk(String type, byte[] data, int length) throws IOException {
            final byte[] name = type.getBytes(StandardCharsets.US_ASCII);
            final CRC32 crc = new CRC32();
            // The CRC covers the chunk type and data but not the length field.
            crc.update(name);
            crc.update(data, 0, length);
            out.writeInt(length);
            out.write(name);
            out.write(data, 0, length);
            out.writeInt((int) crc.getValue());
        }

        @Override
        public void close() throws IOException {
            try {
                // finish() writes the last deflate block into the buffer, and flush() then emits
                // it as the final IDAT. This must happen before IEND is written.
                deflate.finish();
                deflate.flush();
            } finally {
                // The Deflater is passed in from outside, so it is ended here in every case to
                // release its native memory.
                deflater.end();
            }
            chunk("IEND", new byte[0], 0);
            out.flush();
        }
    }
}
