package com.zalmeren.voxelmap.overlay;

import java.util.ArrayList;
import java.util.List;

/**
 * A server-authored region of the overlay: a polygon in world-block (x, z) space, optionally
 * constrained to a Y range. {@link #triangles()} is the polygon triangulated once (ear clipping);
 * {@link #labelX()}/{@link #labelZ()} is the point where its label is drawn (the area centroid, or
 * the bounds center when the centroid is unusable).
 *
 * <p>Polygons with more than {@code MAX_TRIANGULATED_POINTS} points are not triangulated, since
 * ear clipping is O(n^2); their {@link #triangles()} is empty.
 */
public final class OverlayRegion {
    /**
     * Decode rejects polygons with more points than this.
     */
    public static final int MAX_POINTS = 4096;
    /**
     * Ear clipping costs O(n^2) per clip, so polygons above this size are left untriangulated.
     */
    private static final int MAX_TRIANGULATED_POINTS = 512;

    private final String id;
    private final String categoryId;
    private final String label;
    private final String tooltip;
    private final int fillColor;
    private final int strokeColor;
    private final float[] xs;
    private final float[] zs;
    private final float[] triangles;
    private final float minX, minZ, maxX, maxZ;
    private final float labelX, labelZ;
    /**
     * The Y range is set only through yRange, which decode calls before the region is published to
     * the maps.
     */
    private boolean hasY;
    private int minY, maxY;

    public OverlayRegion(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor,
                         float[] xs, float[] zs) {
        this.id = id;
        this.categoryId = categoryId;
        this.label = label;
        this.tooltip = tooltip;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.xs = xs;
        this.zs = zs;
        // -Float.MAX_VALUE is the most negative float. Float.MIN_VALUE is the smallest positive
        // float and would break max tracking.
        float minX = Float.MAX_VALUE, minZ = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, maxZ = -Float.MAX_VALUE;
        for (int i = 0; i < xs.length; i++) {
            minX = Math.min(minX, xs[i]);
            minZ = Math.min(minZ, zs[i]);
            maxX = Math.max(maxX, xs[i]);
            maxZ = Math.max(maxZ, zs[i]);
        }
        this.minX = minX;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxZ = maxZ;
        // The bounds fields must be assigned before labelPoint runs, because labelPoint calls
        // contains, which reads them.
        this.triangles = xs.length <= MAX_TRIANGULATED_POINTS ? triangulate(xs, zs) : new float[0];
        float[] center = labelPoint();
        this.labelX = center[0];
        this.labelZ = center[1];
    }

    /** Axis-aligned rectangle as block coordinates; both corners are inclusive. */
    public static OverlayRegion rectangle(String id, String categoryId, String label, String tooltip,
                                          int fill, int stroke, int x1, int z1, int x2, int z2) {
        float minX = Math.min(x1, x2);
        float minZ = Math.min(z1, z2);
        // The +1 makes both corners inclusive. For example, x1=0 and x2=3 give an edge from 0 to
        // 4, which covers 4 blocks.
        float maxX = Math.max(x1, x2) + 1;
        float maxZ = Math.max(z1, z2) + 1;
        return new OverlayRegion(id, categoryId, label, tooltip, fill, stroke,
                new float[]{minX, maxX, maxX, minX}, new float[]{minZ, minZ, maxZ, maxZ});
    }

    /** Circular region approximated as a polygon. */
    public static OverlayRegion circle(String id, String categoryId, String label, String tooltip,
                                       int fill, int stroke, int centerX, int centerZ, int radiusBlocks) {
        // Segments come from the unadjusted radius: radius 10 gives 16, radius 100 gives 50, and
        // radius 300 gives 128.
        int segments = Math.clamp(radiusBlocks / 2, 16, 128);
        // A radius of 0 becomes 1, so the polygon still has area.
        radiusBlocks = Math.max(radiusBlocks, 1);
        float[] xs = new float[segments];
        float[] zs = new float[segments];
        for (int i = 0; i < segments; i++) {
            double angle = 2.0 * Math.PI * i / segments;
            // The +0.5 centres the circle on the middle of the block rather than its corner.
            xs[i] = (float) (centerX + 0.5 + Math.cos(angle) * radiusBlocks);
            zs[i] = (float) (centerZ + 0.5 + Math.sin(angle) * radiusBlocks);
        }
        return new OverlayRegion(id, categoryId, label, tooltip, fill, stroke, xs, zs);
    }

    public String id() {
        return id;
    }

    public String categoryId() {
        return categoryId;
    }

    public String label() {
        return label;
    }

    public String tooltip() {
        return tooltip;
    }

    public int fillColor() {
        return fillColor;
    }

    public int strokeColor() {
        return strokeColor;
    }

    /** Attaches an optional world-Y range. Returns this. */
    OverlayRegion yRange(int min, int max) {
        this.hasY = true;
        this.minY = Math.min(min, max);
        this.maxY = Math.max(min, max);
        return this;
    }

    /** Whether this region declared a Y range. */
    public boolean hasY() {
        return hasY;
    }

    public int minY() {
        return minY;
    }

    public int maxY() {
        return maxY;
    }

    public float[] xs() {
        return xs;
    }

    public float[] zs() {
        return zs;
    }

    /** Triangulated fill as flat (x, z) pairs, three per triangle; empty when the polygon is too large to triangulate. */
    public float[] triangles() {
        return triangles;
    }

    public float minX() {
        return minX;
    }

    public float minZ() {
        return minZ;
    }

    public float maxX() {
        return maxX;
    }

    public float maxZ() {
        return maxZ;
    }

    public float labelX() {
        return labelX;
    }

    public float labelZ() {
        return labelZ;
    }

    /** Whether the region's bounding box intersects the given world rectangle (for culling). */
    public boolean intersects(float minX, float minZ, float maxX, float maxZ) {
        // Touching edges count as intersecting.
        return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
    }

    /** Even-odd point-in-polygon test. */
    public boolean contains(double x, double z) {
        if (x < minX || x > maxX || z < minZ || z > maxZ) {
            return false;
        }
        boolean inside = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // The strict comparison counts a vertex lying on the ray only once. It also ensures
            // zs[j] != zs[i], so the division below never divides by zero.
            if ((zs[i] > z) != (zs[j] > z)) {
                double crossX = (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i];
                if (x < crossX) {
                    inside = !inside;
                }
            }
        }
        return inside;
    }

    private float[] labelPoint() {
        // Area centroid of the polygon is the most natural anchor; fall back to the bounds center
        // for degenerate (near-zero-area) shapes and when the centroid lies outside a concave polygon.
        double area = 0;
        double cx = 0;
        double cz = 0;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // Shoelace term, computed in double to limit float error. The loop leaves area holding
            // twice the signed area.
            double cross = xs[j] * (double) zs[i] - (double) xs[i] * zs[j];
            area += cross;
            cx += (xs[j] + xs[i]) * cross;
            cz += (zs[j] + zs[i]) * cross;
        }
        // A near-zero area would divide by almost nothing below.
        if (Math.abs(area) < 1e-6) {
            return new float[]{(minX + maxX) / 2f, (minZ + maxZ) / 2f};
        }
        // Dividing by 3*area equals the usual 1/(6A). For the square (0,0) to (2,2), area sums to
        // 8, cx to 24, and the centroid is (1, 1).
        float x = (float) (cx / (3 * area));
        float z = (float) (cz / (3 * area));
        // In a concave shape the centroid can fall outside the polygon.
        if (!contains(x, z)) {
            return new float[]{(minX + maxX) / 2f, (minZ + maxZ) / 2f};
        }
        return new float[]{x, z};
    }

    /**
     * Ear-clipping triangulation of a simple (non-self-intersecting) polygon. O(n^2); the caller
     * bounds n. Returns the triangles' (x, z) vertices packed flat.
     */
    static float[] triangulate(float[] xs, float[] zs) {
        int n = xs.length;
        List<Integer> indices = new ArrayList<>(n);
        // Signed area sign tells us the polygon's winding, so the convexity test is uniform.
        double area = 0;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            area += xs[j] * (double) zs[i] - (double) xs[i] * zs[j];
        }
        for (int v = 0; v < n; v++) {
            // Clockwise input is reversed, so every convex vertex then has a positive cross
            // product.
            indices.add(area > 0 ? v : n - 1 - v);
        }
        // A polygon of n points yields n-2 triangles of 6 floats each. The max guards n < 2.
        float[] out = new float[Math.max(0, (n - 2) * 6)];
        int count = 0;
        // This bounds the number of clip passes.
        int guard = n * n;
        while (indices.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            int size = indices.size();
            for (int pos = 0; pos < size; pos++) {
                int a = indices.get((pos + size - 1) % size);
                int b = indices.get(pos);
                int c = indices.get((pos + 1) % size);
                if (cross(xs, zs, a, b, c) <= 0) {
                    continue; // reflex or collinear vertex, can't be an ear
                }
                boolean ear = true;
                for (int k = 0; k < size; k++) {
                    int p = indices.get(k);
                    if (p == a || p == b || p == c) {
                        continue;
                    }
                    // Points on the triangle's boundary count as inside, so a touching vertex
                    // blocks the ear.
                    if (inTriangle(xs[p], zs[p], xs[a], zs[a], xs[b], zs[b], xs[c], zs[c])) {
                        ear = false;
                        break;
                    }
                }
                if (ear) {
                    count = put(out, count, xs, zs, a, b, c);
                    // pos is an int, so this removes by position rather than by Integer value.
                    indices.remove(pos);
                    clipped = true;
                    break;
                }
            }
            if (!clipped) {
                break; // no ear found; the remainder is filled below as a best effort
            }
        }
        if (indices.size() == 3) {
            count = put(out, count, xs, zs, indices.get(0), indices.get(1), indices.get(2));
        } else if (indices.size() > 3) {
            // Clipping stopped early on a degenerate shape: fan the remainder rather than leaving a hole.
            for (int t = 1; t < indices.size() - 1; t++) {
                count = put(out, count, xs, zs, indices.get(0), indices.get(t), indices.get(t + 1));
            }
        }
        // Trims the array when fewer triangles were emitted than allocated.
        float[] result = new float[count];
        System.arraycopy(out, 0, result, 0, Math.min(count, out.length));
        return result;
    }

    private static int put(float[] out, int count, float[] xs, float[] zs, int a, int b, int c) {
        // Triangles that would overflow the buffer are silently dropped.
        if (count + 6 > out.length) {
            return count;
        }
        out[count++] = xs[a];
        out[count++] = zs[a];
        out[count++] = xs[b];
        out[count++] = zs[b];
        out[count++] = xs[c];
        out[count++] = zs[c];
        return count;
    }

    private static double cross(float[] xs, float[] zs, int a, int b, int c) {
        return (xs[b] - xs[a]) * (double) (zs[c] - zs[a]) - (zs[b] - zs[a]) * (double) (xs[c] - xs[a]);
    }

    private static boolean inTriangle(float px, float pz, float ax, float az, float bx, float bz, float cx, float cz) {
        double d1 = (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
        double d2 = (px - cx) * (bz - cz) - (bx - cx) * (pz - cz);
        double d3 = (px - ax) * (cz - az) - (cx - ax) * (pz - az);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        // Mixed signs mean the point is outside. A zero counts as on the edge.
        return !(hasNeg && hasPos);
    }
}
