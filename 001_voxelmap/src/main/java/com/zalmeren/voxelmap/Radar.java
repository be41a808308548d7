package com.zalmeren.voxelmap;

import com.zalmeren.voxelmap.entityrender.EntityMapImageManager;
import com.zalmeren.voxelmap.entityrender.compat.AlexsMobsCompat;
import com.zalmeren.voxelmap.interfaces.IRadar;
import com.zalmeren.voxelmap.overlay.LivePlayers;
import com.zalmeren.voxelmap.textures.Sprite;
import com.zalmeren.voxelmap.util.Contact;
import com.zalmeren.voxelmap.util.RenderHelper;
import com.zalmeren.voxelmap.util.RenderUtils;
import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * The radar: the players the server reports live and the living entities of the client level,
 * drawn as icons on the minimap where they stand, and the contacts (icon and name) other map
 * layers draw for them.
 */
public class Radar implements IRadar {
    private final EntityMapImageManager imageManager = new EntityMapImageManager();
    private final List<Entity> mobs = new ArrayList<>();
    private MinimapRenderer.MinimapLogicOutput view;

    /** The contact of an entity the server reports: the player icon and the player's name. */
    public Contact liveContact(Entity entity) {
        Component name = entity instanceof Player player ? Component.literal(player.getGameProfile().getName()) : null;
        return new Contact(entity, this.imageManager.getPlayerIcon(), name);
    }

    /**
     * The minimap frame the next {@link #renderMapMobs} draws into. The level's living entities on
     * the map are gathered for it, and their icons made before the map's pass opens: all but the
     * player itself, the live players' marker entities, segments of many-part mobs, and other
     * players when the server doesn't let the radar show them.
     */
    public void setView(MinimapRenderer.MinimapLogicOutput view) {
        this.view = view;
        this.mobs.clear();
        Minecraft minecraft = VoxelConstants.getMinecraft();
        boolean players = VoxelConstants.getVoxelMapInstance().getRadarOptions().radarPlayersAllowed;
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity instanceof LivingEntity && entity != minecraft.player && (players || !(entity instanceof Player))
                    && !LivePlayers.isLive(entity) && !AlexsMobsCompat.isMultipartSegment(entity) && this.place(entity) != null) {
                this.mobs.add(entity);
            }
        }
        this.imageManager.addIcons(this.mobs);
    }

    /**
     * Draws the gathered entities' icons, then each live player's, at their places on the map,
     * icons of 64 pixels being 8 map units, and leaves out those past the map's edge. The live
     * players are left out when the server doesn't let the radar show players.
     */
    @Override
    public void renderMapMobs(RenderPass pass, PoseStack poseStack, float partialTicks) {
        if (this.view == null) {
            return;
        }
        Sprite icon = this.imageManager.getPlayerIcon();
        pass.bindTexture("Sampler0", this.imageManager.getTextureAtlas().getTextureView(), RenderUtils.linearSampler);
        for (Entity mob : this.mobs) {
            this.drawIcon(poseStack, mob, this.imageManager.getEntityIcon(mob));
        }
        if (!VoxelConstants.getVoxelMapInstance().getRadarOptions().radarPlayersAllowed) {
            return;
        }
        long now = System.currentTimeMillis();
        for (LivePlayers.Entry entry : LivePlayers.current(now)) {
            Entity entity = LivePlayers.entity(entry, now);
            if (entity != null) {
                this.drawIcon(poseStack, entity, icon);
            }
        }
    }

    /** Where the entity is on the map, from the map's middle, or null past the map's edge. */
    private float[] place(Entity entity) {
        float limit = this.view.perceptualMinimapArea() / 2.0F;
        float blockScale = 1.0F / this.view.zoomScaleAdjusted();
        float cos = (float) Math.cos(this.view.rotationRadians());
        float sin = (float) Math.sin(this.view.rotationRadians());
        float dx = (float) (entity.getX() - this.view.playerX()) * blockScale;
        float dz = (float) (entity.getZ() - this.view.playerZ()) * blockScale;
        float px = dx * cos - dz * sin;
        float py = dx * sin + dz * cos;
        if (this.view.squareMap() ? Math.abs(px) > limit || Math.abs(py) > limit : px * px + py * py >= limit * limit) {
            return null;
        }
        return new float[] {px, py};
    }

    private void drawIcon(PoseStack poseStack, Entity entity, Sprite icon) {
        float[] at = this.place(entity);
        if (at == null) {
            return;
        }
        float center = this.view.perceptualArea() / 2.0F;
        float halfWidth = icon.getIconWidth() / 16.0F;
        float halfHeight = icon.getIconHeight() / 16.0F;
        RenderHelper.drawSpriteRegion(poseStack, icon.getMinU(), icon.getMinV(), icon.getMaxU(), icon.getMaxV(),
                center + at[0] - halfWidth, center + at[1] - halfHeight, center + at[0] + halfWidth, center + at[1] + halfHeight, 1.0F, 1.0F, 1.0F, 1.0F);
    }
}
