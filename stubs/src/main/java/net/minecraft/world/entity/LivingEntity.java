/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** An entity that lives: mobs and players. */
public abstract class LivingEntity extends Entity {
    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
    }
}
