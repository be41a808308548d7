/*
 * Resolves sprite ids to fixed uv regions of a few vanilla GUI textures, all 256x256. Lookups go
 * through REGIONS and return null for any location not listed. spriteTexture builds the per-sprite
 * texture path instead.
 */
package com.zalmeren.voxelmap.rendering;

import java.util.Map;

import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Maps GUI sprite locations to uv regions of flat vanilla GUI textures.
 */
public final class GuiSprites {
    private static final Identifier BEACON = Identifier.withDefaultNamespace("textures/gui/container/beacon.png");
    private static final Identifier ICONS = Identifier.withDefaultNamespace("textures/gui/icons.png");
    private static final Identifier WIDGETS = Identifier.withDefaultNamespace("textures/gui/widgets.png");

    /**
     * Map.of forbids null lookups, so region(null) throws instead of returning null.
     */
    private static final Map<Identifier, Region> REGIONS = Map.of(
            Identifier.withDefaultNamespace("textures/gui/sprites/container/beacon/confirm.png"),
            new Region(BEACON, 90, 220, 18, 18, 256, 256, 0),
            Identifier.withDefaultNamespace("textures/gui/sprites/container/beacon/cancel.png"),
            new Region(BEACON, 112, 220, 18, 18, 256, 256, 0),
            Identifier.withDefaultNamespace("textures/gui/sprites/hud/crosshair.png"),
            new Region(ICONS, 0, 0, 15, 15, 256, 256, 0),
            Identifier.withDefaultNamespace("icon/language"),
            new Region(WIDGETS, 0, 106, 20, 20, 256, 256, 20));

    private GuiSprites() {
    }

    /**
     * The texture region for a sprite location, or null if it is not in the table.
     */
    @Nullable
    public static Region region(final Identifier location) {
        return REGIONS.get(location);
    }

    /**
     * The texture path of a GUI sprite id: {@code textures/gui/sprites/<path>.png}.
     */
    public static Identifier spriteTexture(final Identifier sprite) {
        // The namespace is kept and only the path is wrapped: a sprite "minecraft:hud/crosshair"
        // gives "minecraft:textures/gui/sprites/hud/crosshair.png".
        return Identifier.fromNamespaceAndPath(sprite.getNamespace(), "textures/gui/sprites/" + sprite.getPath() + ".png");
    }

    public record Region(Identifier texture, int u, int v, int width, int height, int textureWidth,
                         int textureHeight, int hoverOffset) {
        /**
         * Horizontal texture uv at fraction {@code t} (0..1) across the region.
         */
        public float u(final float t) {
            // Works in texture pixels and then normalizes: the confirm region at t = 0.5 gives (90
            // + 9) / 256, about 0.387.
            return (u + t * width) / textureWidth;
        }

        /**
         * Vertical texture uv at fraction {@code t} across the region; hovered
         * states sit {@code hoverOffset} pixels further down.
         */
        public float v(final float t, final boolean hovered) {
            // For the language region, hovered at t = 0 gives (106 + 20) / 256, about 0.492;
            // regions whose hoverOffset is 0 look the same hovered or not.
            return (v + (hovered ? hoverOffset : 0) + t * height) / textureHeight;
        }
    }
}
