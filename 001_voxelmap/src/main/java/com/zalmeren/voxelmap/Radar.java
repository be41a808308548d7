package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.entityrender.EntityMapImageManager;
import com.zalmeren.voxelmap.interfaces.IRadar;
import com.zalmeren.voxelmap.overlay.LivePlayers;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.util.Contact;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/**
 * The radar: the players the server reports live, drawn as icons on the minimap where they stand,
 * and the contacts (icon and name) other map layers draw for them.
 */
public class Radar implements IRadar {
    private final EntityMapImageManager imageManager = new EntityMapImageManager();
    private MinimapRenderer.MinimapLogicOutput view;

    /** The contact of an entity the server reports: the player icon and the player's name. */
    public Contact liveContact(Entity entity) {
        Component name = entity instanceof Player player ? Component.literal(player.getGameProfile().getName()) : null;
        return new Contact(entity, this.imageManager.getPlayerIcon(), name);
    }

    /** The minimap frame the next {@link #renderMapMobs} draws into. */
    public void setView(MinimapRenderer.MinimapLogicOutput view) {
        this.view = view;
    }

    /**
     * Draws each live player's icon at its place on the map, icons of 64 pixels being 8 map units,
     * and leaves out those past the map's edge. Nothing is drawn when the server doesn't let the
     * radar show players.
     */
    @Override
    public void renderMapMobs(RenderPass pass, PoseStack poseStack, float partialTicks) {
        RadarSettingsManager options = VoxelConstants.getVoxelMapInstance().getRadarOptions();
        if (this.view == null || !options.radarPlayersAllowed) {
            return;
        }
        Sprite icon = this.imageManager.getPlayerIcon();
        pass.bindTexture("Sampler0", this.imageManager.getTextureAtlas().getTextureView(), RenderUtils.linearSampler);
        float center = this.view.perceptualArea() / 2.0F;
        float limit = this.view.perceptualMinimapArea() / 2.0F;
        float blockScale = 1.0F / this.view.zoomScaleAdjusted();
        float cos = (float) Math.cos(this.view.rotationRadians());
        float sin = (float) Math.sin(this.view.rotationRadians());
        long now = System.currentTimeMillis();
        for (LivePlayers.Entry entry : LivePlayers.current(now)) {
            Entity entity = LivePlayers.entity(entry, now);
            if (entity == null) {
                continue;
            }
            float dx = (float) (entity.getX() - this.view.playerX()) * blockScale;
            float dz = (float) (entity.getZ() - this.view.playerZ()) * blockScale;
            float px = dx * cos - dz * sin;
            float py = dx * sin + dz * cos;
            if (this.view.squareMap() ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit) {
                continue;
            }
            float halfWidth = icon.getIconWidth() / 16.0F;
            float halfHeight = icon.getIconHeight() / 16.0F;
            RenderHelper.drawSpriteRegion(poseStack, icon.getMinU(), icon.getMinV(), icon.getMaxU(), icon.getMaxV(),
                    center + px - halfWidth, center + py - halfHeight, center + px + halfWidth, center + py + halfHeight, 1.0F, 1.0F, 1.0F, 1.0F);
        }
    }
}
