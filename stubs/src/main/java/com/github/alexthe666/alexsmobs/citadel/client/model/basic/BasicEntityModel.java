/* Stand-in for the host (Alex's Mobs): a plain class with only the members the mod calls. */
package com.github.alexthe666.alexsmobs.citadel.client.model.basic;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox;

import net.minecraft.client.model.EntityModel;
import net.minecraft.world.entity.Entity;

/** A model made of boxes: rendering it renders each root part. */
public abstract class BasicEntityModel<T extends Entity> extends EntityModel<T> {
    public abstract Iterable<AdvancedModelBox> parts();

    @Override
    public void renderToBuffer(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        for (AdvancedModelBox part : this.parts()) {
            part.render(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
    }
}
