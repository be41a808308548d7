/*
 * Checks once, when this class initializes, whether three Alex's Mobs or Citadel classes can be
 * found. It passes multipart checks and icon-mesh building to AlexsMobsMeshSupport or
 * CitadelMeshSupport only when the matching class is there. Every entry point returns false
 * instead of throwing when a class is absent or fails to link.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import com.zalmeren.voxelmap.VoxelConstants;

import net.minecraft.class_1297;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_897;

public final class AlexsMobsCompat {

    private static final String BASIC_ENTITY_MODEL_CLASS = "com.github.alexthe666.alexsmobs.citadel.client.model.basic.BasicEntityModel";
    private static final String CITADEL_BASIC_ENTITY_MODEL_CLASS = "com.github.alexthe666.citadel.client.model.basic.BasicEntityModel";
    private static final String MULTIPART_CLASS = "com.github.alexthe666.alexsmobs.entity.IHurtableMultipart";
    /**
     * The flags are computed once during static initialization and never change afterwards.
     */
    private static final boolean AVAILABLE = isClassPresent(BASIC_ENTITY_MODEL_CLASS);
    private static final boolean CITADEL_AVAILABLE = isClassPresent(CITADEL_BASIC_ENTITY_MODEL_CLASS);
    private static final boolean MULTIPART_AVAILABLE = isClassPresent(MULTIPART_CLASS);

    private AlexsMobsCompat() { }

    public static boolean isMultipartSegment(class_1297 entity) {
        if (!MULTIPART_AVAILABLE) {
            return false;
        }
        try {
            // If linking the helper or the interface fails here, the error is swallowed and the
            // entity is treated as not a segment.
            return AlexsMobsMeshSupport.isMultipartSegment(entity);
        } catch (LinkageError ignored) {
            return false;
        }
    }

    public static boolean buildEntityMeshes(class_4587 matrix, class_4588 buffer, class_897 renderer) {
        if (!AVAILABLE && !CITADEL_AVAILABLE) {
            return false;
        }

        try {
            // The Alex's Mobs path runs first. Citadel is tried only when that flag is false or
            // that path returns false, and each helper is reached only behind its own flag.
            return (AVAILABLE && AlexsMobsMeshSupport.buildEntityMeshes(matrix, buffer, renderer))
                    || (CITADEL_AVAILABLE && CitadelMeshSupport.buildEntityMeshes(matrix, buffer, renderer));
        } catch (RuntimeException | LinkageError exception) {
            // Runtime failures inside either helper are logged and reported as false rather than
            // passed on to the caller.
            VoxelConstants.getLogger().warn("Failed to build Alex's Mobs mesh for radar icon", exception);
            return false;
        }
    }

    private static boolean isClassPresent(String className) {
        try {
            // Passing false loads the class without running its static initializer, so probing
            // does not trigger the other mod's setup code.
            Class.forName(className, false, AlexsMobsCompat.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException | LinkageError ignored) {
            return false;
        }
    }
}
