/*
 * Builds a polygon from parallel x and z arrays, then works out its bounding box, fill triangles
 * and label anchor once in the constructor, so the renderer only reads stored values. The
 * rectangle and circle factories turn block coordinates into corner or ring vertices and pass them
 * to the constructor. contains and intersects answer queries using the cached bounds and vertices.
 * triangulate, put, cross and inTriangle make up the ear-clipping step behind the triangles field.
 * The optional Y range is the only mutable state and is set afterwards through yRange.
 */
package com.zalmeren.voxelmap.overlay;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_3532;

/**
 * Client-side cache of a single overlay region.
 *
 * <p>Holds the polygon geometry in the map's horizontal plane (x = world X, z = world Z) plus its
 * styling, and answers the queries the renderer needs: fast bounding-box rejection for culling,
 * a point-in-polygon test for hit testing, and a pre-triangulated fill list. Regions with more than
 * {@link #MAX_TRIANGULATED_POINTS} points get no fill triangles.
 */
public final class OverlayRegion {
    /** Hard cap on the points of a single region's polygon. */
    public static final int MAX_POINTS = 4096;
    /**
     * Regions with more points than this skip the ear-clip triangulation and get an empty triangle list.
     */
    private static final int MAX_TRIANGULATED_POINTS = 512;

    private final String id;
    private final String categoryId;
    private final String label;
    private final String tooltip;
    private final int fillColor;
    private final int strokeColor;
    /**
     * xs and zs are parallel arrays, so vertex i is (xs[i], zs[i]), and the outline closes from
     * the last vertex back to the first; both are stored as passed in.
     */
    private final float[] xs;
    private final float[] zs;
    /**
     * Six floats per triangle, an x,z pair for each of the three corners; also empty when there
     * are fewer than three vertices.
     */
    private final float[] triangles;
    private final float minX;
    private final float minZ;
    private final float maxX;
    private final float maxZ;
    private final float labelX;
    private final float labelZ;
    /**
     * hasY stays false, and minY and maxY stay 0, until yRange is called.
     */
    private boolean hasY;
    private int minY;
    private int maxY;

    public OverlayRegion(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, float[] xs,
        float[] zs) {
        this.id = id;
        this.categoryId = categoryId;
        this.label = label;
        this.tooltip = tooltip;
        this.fillColor = fillColor;
        this.strokeColor = strokeColor;
        this.xs = xs;
        this.zs = zs;
        // Starting from the opposite extremes lets the first vertex set every bound. The loop
        // reads zs up to xs.length, so zs needs at least as many entries as xs. With no vertices
        // the bounds stay inverted, and contains then always returns false.
        float minX = Float.MAX_VALUE;
        float minZ = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float maxZ = -Float.MAX_VALUE;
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
        // The bounds must be assigned before this point and before labelPoint, because labelPoint
        // reads them for its fallback and calls contains, which rejects points against them.
        this.triangles = xs.length <= MAX_TRIANGULATED_POINTS ? triangulate(xs, zs) : new float[0];
        float[] center = labelPoint();
        this.labelX = center[0];
        this.labelZ = center[1];
    }

    public static OverlayRegion rectangle(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, int x1, int z1, int x2, int z2) {
        // The +1 on the larger corner makes both input blocks inclusive: x1=0 and x2=2 give edges
        // at 0 and 3, covering blocks 0, 1 and 2. The vertex order gives a positive shoelace sum,
        // so triangulate keeps it unchanged.
        float ax = Math.min(x1, x2);
        float az = Math.min(z1, z2);
        float bx = Math.max(x1, x2) + 1;
        float bz = Math.max(z1, z2) + 1;
        return new OverlayRegion(id, categoryId, label, tooltip, fillColor, strokeColor, new float[]{ax, bx, bx, ax}, new float[]{az, az, bz, bz});
    }

    public static OverlayRegion circle(String id, String categoryId, String label, String tooltip, int fillColor, int strokeColor, int centerX, int centerZ, int radius) {
        // The segment count comes from method_15340 applied to radius/2, 16 and 128, using the
        // radius as passed, before it is raised to at least 1 on the next line.
        int segments = class_3532.method_15340(radius / 2, 16, 128);
        radius = Math.max(radius, 1);
        float[] xs = new float[segments];
        float[] zs = new float[segments];
        for (int i = 0; i < segments; i++) {
            double angle = Math.PI * 2.0 * i / segments;
            // The +0.5 centers the ring on the middle of the center block. Vertex i sits at angle
            // 2πi/segments, so with 16 segments neighbouring vertices are 22.5 degrees apart.
            xs[i] = (float)(centerX + 0.5 + Math.cos(angle) * radius);
            zs[i] = (float)(centerZ + 0.5 + Math.sin(angle) * radius);
        }
        return new OverlayRegion(id, categoryId, label, tooltip, fillColor, strokeColor, xs, zs);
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

    /**
     * Package-private and mutating: it marks the region as having a vertical extent and returns
     * this for chaining. Arguments may come in either order, so yRange(80, 10) stores minY 10 and
     * maxY 80.
     */
    OverlayRegion yRange(int minY, int maxY) {
        this.hasY = true;
        this.minY = Math.min(minY, maxY);
        this.maxY = Math.max(minY, maxY);
        return this;
    }

    public boolean hasY() {
        return this.hasY;
    }

    public int minY() {
        return this.minY;
    }

    public int maxY() {
        return this.maxY;
    }

    public float[] xs() {
        return xs;
    }

    public float[] zs() {
        return zs;
    }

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

    /**
     * Tests bounding-box overlap only, inclusive on every side, so a box that just touches an edge
     * counts. It is a cheap culling step before the exact contains test or drawing.
     */
    public boolean intersects(float x0, float z0, float x1, float z1) {
        return maxX >= x0 && minX <= x1 && maxZ >= z0 && minZ <= z1;
    }

    /** Ray-casting point-in-polygon test in the horizontal plane. */
    public boolean contains(double x, double z) {
        // Cheap rejection against the cached bounds before walking every edge.
        if (x < minX || x > maxX || z < minZ || z > maxZ) {
            return false;
        }
        boolean inside = false;
        // j trails i by one, so each pass looks at edge (j, i), starting with the closing edge
        // from the last vertex to the first.
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // An edge counts only when exactly one of its ends lies above z, which also guarantees
            // zs[j] != zs[i], so the division is defined. Crossings to the right of x toggle
            // inside. For the unit square and point (0.5, 0.5), only the edges at x=1 and x=0
            // straddle; 0.5 < 1 toggles, 0.5 < 0 does not, so the result is true.
            if (zs[i] > z != zs[j] > z && x < (xs[j] - xs[i]) * (z - zs[i]) / (zs[j] - zs[i]) + xs[i]) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Area centroid (shoelace) when it lies inside the polygon, otherwise the bounding-box center.
     */
    private float[] labelPoint() {
        // cross is twice the signed area of the triangle formed with the origin. Summed, area is
        // twice the polygon's signed area, and cx and cz are the matching first moments.
        double area = 0.0;
        double cx = 0.0;
        double cz = 0.0;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            double cross = (double)xs[j] * zs[i] - (double)xs[i] * zs[j];
            area += cross;
            cx += (xs[j] + xs[i]) * cross;
            cz += (zs[j] + zs[i]) * cross;
        }
        // Catches fewer than three vertices or an all-collinear outline, which would otherwise
        // divide by almost zero.
        if (Math.abs(area) < 1.0E-6) {
            return new float[]{(minX + maxX) / 2f, (minZ + maxZ) / 2f};
        }
        // Dividing by three times the doubled area gives the centroid, and the signs cancel, so
        // either winding works. For the unit square, area sums to 2 and cx to 3, so x = 3/6 = 0.5.
        float x = (float)(cx / (3.0 * area));
        float z = (float)(cz / (3.0 * area));
        // A concave outline such as a C can have its centroid in the gap; the bounding-box center
        // is then used even if it also lies outside.
        if (!contains(x, z)) {
            return new float[]{(minX + maxX) / 2f, (minZ + maxZ) / 2f};
        }
        return new float[]{x, z};
    }

    /** Simple ear-clipping triangulation; returns triangles as x,z pairs (6 floats per triangle). */
    static float[] triangulate(float[] xs, float[] zs) {
        int n = xs.length;
        List<Integer> indices = new ArrayList<>(n);
        // The sign of the doubled area sets the index order: positive keeps it, otherwise the
        // indices are reversed. Either way, every convex corner ends up with a positive cross
        // value.
        double area = 0.0;
        for (int i = 0, j = n - 1; i < n; j = i++) {
            area += (double)xs[j] * zs[i] - (double)xs[i] * zs[j];
        }
        for (int idx = 0; idx < n; idx++) {
            indices.add(area > 0 ? idx : n - 1 - idx);
        }
        // A simple polygon of n vertices splits into n-2 triangles, so this is the capacity; below
        // three vertices it is empty and nothing is written.
        float[] out = new float[Math.max(0, (n - 2) * 6)];
        int count = 0;
        // Caps the passes at n*n; a normal run removes one vertex per pass and needs only n-3.
        int guard = n * n;
        while (indices.size() > 3 && guard-- > 0) {
            boolean clipped = false;
            int size = indices.size();
            for (int m = 0; m < size; m++) {
                int a = indices.get((m + size - 1) % size);
                int b = indices.get(m);
                int c = indices.get((m + 1) % size);
                // A zero or negative cross marks a reflex or collinear corner, which is never an
                // ear, so collinear vertices stay in the list.
                if (cross(xs, zs, a, b, c) <= 0) {
                    continue;
                }
                boolean ear = true;
                // Any other remaining vertex inside the triangle, or on its edge, rules it out,
                // since clipping it would fill outside the outline.
                for (int k = 0; k < size; k++) {
                    int p = indices.get(k);
                    if (p == a || p == b || p == c) {
                        continue;
                    }
                    if (inTriangle(xs[p], zs[p], xs[a], zs[a], xs[b], zs[b], xs[c], zs[c])) {
                        ear = false;
                        break;
                    }
                }
                if (ear) {
                    count = put(out, count, xs, zs, a, b, c);
                    // Removing b and restarting the scan keeps the neighbour lookups valid after
                    // the list shrinks.
                    indices.remove(m);
                    clipped = true;
                    break;
                }
            }
            // A full pass without an ear means a self-intersecting or degenerate outline; the loop
            // stops and the fan below covers what remains.
            if (!clipped) {
                break;
            }
        }
        if (indices.size() == 3) {
            count = put(out, count, xs, zs, indices.get(0), indices.get(1), indices.get(2));
        } else if (indices.size() > 3) {
            // Fallback fan for degenerate polygons (self-intersections, collinear spikes); keeps the fill roughly right.
            for (int fan = 1; fan < indices.size() - 1; fan++) {
                count = put(out, count, xs, zs, indices.get(0), indices.get(fan), indices.get(fan + 1));
            }
        }
        // Trims the buffer to the floats actually written; put never moves count past out.length.
        float[] result = new float[count];
        System.arraycopy(out, 0, result, 0, Math.min(count, out.length));
        return result;
    }

    /**
     * Writes triangle a,b,c as six floats at count and returns the new count. When fewer than six
     * slots remain it writes nothing and returns count unchanged, so extra fan triangles are
     * dropped.
     */
    private static int put(float[] out, int count, float[] xs, float[] zs, int a, int b, int c) {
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

    /**
     * Z component of (b-a)×(c-a): positive for the turn of an outline with a positive shoelace
     * sum, zero when collinear. For (0,0),(1,0),(1,1) it is 1*1-0*1 = 1.
     */
    private static double cross(float[] xs, float[] zs, int a, int b, int c) {
        return (double)(xs[b] - xs[a]) * (zs[c] - zs[a]) - (double)(zs[b] - zs[a]) * (xs[c] - xs[a]);
    }

    /**
     * Each d gives the side of p relative to one edge. Inside means the signs never disagree, so a
     * point on an edge (d = 0) counts, and either triangle winding works.
     */
    private static boolean inTriangle(float px, float pz, float ax, float az, float bx, float bz, float cx, float cz) {
        double d1 = (px - bx) * (az - bz) - (ax - bx) * (pz - bz);
        double d2 = (px - cx) * (bz - cz) - (bx - cx) * (pz - cz);
        double d3 = (px - ax) * (cz - az) - (cx - ax) * (pz - az);
        boolean hasNeg = d1 < 0 || d2 < 0 || d3 < 0;
        boolean hasPos = d1 > 0 || d2 > 0 || d3 > 0;
        return !(hasNeg && hasPos);
    }
}
