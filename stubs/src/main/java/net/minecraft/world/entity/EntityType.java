/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.entity;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;

/** A kind of entity, registered under its key. */
public class EntityType<T extends Entity> {
    public static final EntityType<Player> PLAYER = new EntityType<>(Identifier.withDefaultNamespace("player"));

    private final Identifier key;

    /** The stand-in's registration: the type and its key at once. */
    public EntityType(Identifier key) {
        this.key = key;
    }

    /** The type's key in the entity type registry. */
    public static Identifier getKey(EntityType<?> type) {
        return type.key;
    }
}
