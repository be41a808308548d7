/* Stand-in for the host (Citadel): a plain class with only the members the mod calls. */
package com.github.alexthe666.citadel.client.model;

import com.github.alexthe666.citadel.client.model.basic.BasicEntityModel;

import net.minecraft.world.entity.Entity;

/** A box model whose parts animate away from a default pose. */
public abstract class AdvancedEntityModel<T extends Entity> extends BasicEntityModel<T> {
    /** Every part, children included. */
    public abstract Iterable<AdvancedModelBox> getAllParts();

    public void resetToDefaultPose() {
        for (AdvancedModelBox part : this.getAllParts()) {
            part.resetToDefaultPose();
        }
    }
}
