package com.zalmeren.voxelmap.entityrender;

import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.textures.TextureAtlas;
import com.zalmeren.voxelmap.util.ImageUtils;

import net.minecraft.resources.Identifier;

/** The radar's icons, kept in one texture atlas registered under {@link #resourceTextureAtlasMarker}. */
public class EntityMapImageManager {
    public static final Identifier resourceTextureAtlasMarker = Identifier.fromNamespaceAndPath("voxelmap", "atlas/mobs");
    private static final Identifier PLAYER_ICON = Identifier.fromNamespaceAndPath("voxelmap", "images/radar/player.png");

    private final TextureAtlas textureAtlas = new TextureAtlas("mobs");
    private Sprite playerIcon;

    /** Loads the icons and stitches the atlas. */
    public void reset() {
        this.textureAtlas.reset();
        this.playerIcon = this.textureAtlas.registerIconForBufferedImage(PLAYER_ICON.toString(), ImageUtils.loadImage(PLAYER_ICON, 0, 0, 64, 64, 64, 64));
        this.textureAtlas.stitch();
    }

    public TextureAtlas getTextureAtlas() {
        return this.textureAtlas;
    }

    /** The icon of a player, loading the icons first if needed. */
    public Sprite getPlayerIcon() {
        if (this.playerIcon == null) {
            this.reset();
        }
        return this.playerIcon;
    }
}
