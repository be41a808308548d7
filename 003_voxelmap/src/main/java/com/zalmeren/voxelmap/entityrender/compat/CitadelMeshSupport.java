/*
 * Follows the same icon-mesh path as AlexsMobsMeshSupport, but for models from the standalone
 * Citadel library. For an advanced model it resets the pose and draws only the first box named
 * head, neck or beak. Otherwise it draws the whole model, through IconBounds.renderScaled.
 * AlexsMobsCompat calls it only when the Citadel BasicEntityModel class was found and the Alex's
 * Mobs path returned false.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.github.alexthe666.citadel.client.model.AdvancedEntityModel;
import com.github.alexthe666.citadel.client.model.AdvancedModelBox;
import com.github.alexthe666.citadel.client.model.basic.BasicEntityModel;

import java.util.function.BiConsumer;

import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4608;
import net.minecraft.class_583;
import net.minecraft.class_897;
import net.minecraft.class_922;

import org.jetbrains.annotations.Nullable;

final class CitadelMeshSupport {

    private static final String[] HEAD_BOX_NAMES = { "head", "neck", "beak" };
    private static final int LIGHT = 0x00F000F0;
    private static final int OVERLAY = class_4608.field_21444;

    private CitadelMeshSupport() { }

    static boolean buildEntityMeshes(class_4587 matrix, class_4588 buffer, class_897 renderer) {
        // A renderer of another type gives false, so AlexsMobsCompat reports that no mesh was
        // built.
        if (!(renderer instanceof class_922 livingRenderer)) {
            return false;
        }

        if (livingRenderer.method_4038() instanceof BasicEntityModel<?> model) {
            AdvancedModelBox head = null;
            if (model instanceof AdvancedEntityModel<?> advancedModel) {
                // Resetting the pose first keeps the head box and the whole-model fallback drawn
                // from the default pose.
                advancedModel.resetToDefaultPose();
                head = findHeadBox(advancedModel);
            }
            AdvancedModelBox headBox = head;
            BiConsumer<class_4587, class_4588> render = headBox != null
                    ? (pose, consumer) -> headBox.render(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F)
                    : (pose, consumer) -> ((class_583) model).method_2828(pose, consumer, LIGHT, OVERLAY, 1.0F, 1.0F, 1.0F, 1.0F);
            return IconBounds.renderScaled(matrix, buffer, render);
        }
        return false;
    }

    @Nullable
    private static AdvancedModelBox findHeadBox(AdvancedEntityModel<?> model) {
        // All parts are scanned once per name, so a "neck" box is chosen only when no box is named
        // "head".
        for (String name : HEAD_BOX_NAMES) {
            for (AdvancedModelBox part : model.getAllParts()) {
                if (name.equalsIgnoreCase(part.boxName)) {
                    return part;
                }
            }
        }
        return null;
    }
}
