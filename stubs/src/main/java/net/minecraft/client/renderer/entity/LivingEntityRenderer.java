/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** Draws a living entity with its model. */
public class LivingEntityRenderer<T extends Entity, M extends EntityModel<T>> extends EntityRenderer<T> {
    protected final M model;

    public LivingEntityRenderer(M model) {
        this.model = model;
    }

    public M getModel() {
        return this.model;
    }
}
