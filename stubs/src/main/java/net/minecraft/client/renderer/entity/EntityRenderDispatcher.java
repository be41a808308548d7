/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Holds the renderer of each entity type. */
public class EntityRenderDispatcher {
    private final Map<EntityType<?>, EntityRenderer<?>> renderers = new HashMap<>();

    /** The renderer of the entity's type, or null for a type without one. */
    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> getRenderer(T entity) {
        return (EntityRenderer<? super T>) this.renderers.get(entity.getType());
    }

    /** The launcher's: the renderer the game makes for a type when it loads its resources. */
    public void register(EntityType<?> type, EntityRenderer<?> renderer) {
        this.renderers.put(type, renderer);
    }
}
