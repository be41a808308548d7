/*
 * Mixin invoker interface: casting an AgeableListModel to it lets outside code call the model's
 * headParts and bodyParts to iterate its parts.
 */
package com.zalmeren.voxelmap.mixins;

import net.minecraft.client.model.AgeableListModel;
import net.minecraft.client.model.geom.ModelPart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(AgeableListModel.class)
public interface AccessorAgeableListModel {
    @Invoker("headParts")
    Iterable<ModelPart> voxelmap$headParts();

    @Invoker("bodyParts")
    Iterable<ModelPart> voxelmap$bodyParts();
}
