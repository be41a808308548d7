/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

import java.util.HashMap;
import java.util.Map;

/**
 * A vertex layout: its name and size in bytes; the position (three floats) always comes first.
 * A layout made from element names also knows where each element sits.
 */
public class VertexFormat {
    /** Element names with their sizes in bytes; the normal is three bytes padded to four. */
    private static final Map<String, Integer> ELEMENT_BYTES = Map.of("Position", 12, "Color", 4, "UV0", 8, "UV1", 4, "UV2", 4, "Normal", 4);

    private final String name;
    private final int vertexSize;
    private final Map<String, Integer> offsets = new HashMap<>();

    public VertexFormat(String name, int vertexSize) {
        this.name = name;
        this.vertexSize = vertexSize;
    }

    public VertexFormat(String name, String... elements) {
        this.name = name;
        int offset = 0;
        for (String element : elements) {
            this.offsets.put(element, offset);
            offset += ELEMENT_BYTES.get(element);
        }
        this.vertexSize = offset;
    }

    /** Where the element starts in a vertex, or -1 when the layout has none (or was made from a size). */
    public int getOffset(String element) {
        return this.offsets.getOrDefault(element, -1);
    }

    public int getVertexSize() {
        return this.vertexSize;
    }

    @Override
    public String toString() {
        return this.name;
    }

    public enum Mode { LINES, DEBUG_LINES, DEBUG_LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS }

    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }
    }
}
