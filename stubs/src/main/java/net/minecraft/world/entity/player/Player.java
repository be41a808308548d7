/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** A player entity with its profile. */
public class Player extends LivingEntity {
    private final GameProfile profile;

    public Player(Level level, GameProfile profile) {
        super(EntityType.PLAYER, level);
        this.profile = profile;
        this.setUUID(profile.id());
    }

    public GameProfile getGameProfile() {
        return this.profile;
    }
}
