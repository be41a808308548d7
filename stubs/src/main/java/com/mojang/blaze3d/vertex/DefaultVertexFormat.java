/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package com.mojang.blaze3d.vertex;

/** The host's vertex formats: position (12 bytes), then uv (8), then colour (4). */
public final class DefaultVertexFormat {
    public static final VertexFormat POSITION = new VertexFormat("POSITION", 12);
    public static final VertexFormat POSITION_COLOR = new VertexFormat("POSITION_COLOR", 16);
    public static final VertexFormat POSITION_TEX = new VertexFormat("POSITION_TEX", 20);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("POSITION_TEX_COLOR", "Position", "UV0", "Color");
    /** Position, colour, uv, overlay, light and normal (padded). */
    public static final VertexFormat NEW_ENTITY = new VertexFormat("NEW_ENTITY", 36);
    /** Today's name of NEW_ENTITY, with its elements laid out. */
    public static final VertexFormat ENTITY = new VertexFormat("ENTITY", "Position", "Color", "UV0", "UV1", "UV2", "Normal");

    private DefaultVertexFormat() {
    }
}
