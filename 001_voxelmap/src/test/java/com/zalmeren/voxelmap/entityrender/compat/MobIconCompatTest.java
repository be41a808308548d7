/*
 * Checks the Alex's Mobs compatibility code on two small test models. For a model with a head box
 * the icon mesh is built from the head alone, and for a headless model from the whole model. In
 * both cases the mesh is scaled so its longest side is 0.75 and is centred on the origin. A bounds
 * consumer records the box the mesh spans. isMultipartSegment is checked against an entity that
 * implements IHurtableMultipart and one that does not.
 */
package com.zalmeren.voxelmap.entityrender.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alexthe666.alexsmobs.entity.IHurtableMultipart;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.Test;

class MobIconCompatTest {
    /** Two boxes, a 16-pixel head on a 32x16 body; Alex's Mobs' or Citadel's model types. */
    static final class AlexsMobsModel extends com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedEntityModel<Entity> {
        final com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox body = new com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox(this, "body");
        final com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox head = new com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox(this, "Head");

        AlexsMobsModel() {
            this.body.addBox(0, 0, 0, 32, 16, 16);
            // The pivot at x 32 puts the head at the body's far end, past the 32-pixel length of
            // the body box.
            this.head.setRotationPoint(32, 0, 0);
            this.head.addBox(0, 0, 0, 16, 16, 16);
            // As a child, the head is reached from parts() only through the body, while
            // getAllParts() lists both boxes.
            this.body.addChild(this.head);
            // Posed away from its default; the icon is built from the default pose.
            this.head.rotateAngleZ = 1.0F;
        }

        @Override
        public Iterable<com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox> parts() {
            return List.of(this.body);
        }

        @Override
        public Iterable<com.github.alexthe666.alexsmobs.citadel.client.model.AdvancedModelBox> getAllParts() {
            return List.of(this.body, this.head);
        }
    }

    /** A headless 32x16 body. */
    static final class CitadelModel extends com.github.alexthe666.citadel.client.model.AdvancedEntityModel<Entity> {
        final com.github.alexthe666.citadel.client.model.AdvancedModelBox body = new com.github.alexthe666.citadel.client.model.AdvancedModelBox(this, "body");

        CitadelModel() {
            this.body.addBox(0, 0, 0, 32, 16, 16);
        }

        @Override
        public Iterable<com.github.alexthe666.citadel.client.model.AdvancedModelBox> parts() {
            return List.of(this.body);
        }

        @Override
        public Iterable<com.github.alexthe666.citadel.client.model.AdvancedModelBox> getAllParts() {
            return List.of(this.body);
        }
    }

    /**
     * Only its IHurtableMultipart type matters to isMultipartSegment; the plain Entity built below
     * is the negative case.
     */
    static final class Segment extends Entity implements IHurtableMultipart {
        Segment() {
            super(null);
        }
    }

    @Test
    void iconMeshIsTheHeadOrTheWholeModelSizedAndCentred() {
        AlexsMobsModel alexsMobs = new AlexsMobsModel();
        // Its min and max fields are read back as the box the built mesh spans.
        IconBounds.BoundsConsumer head = new IconBounds.BoundsConsumer();
        assertTrue(AlexsMobsCompat.buildEntityMeshes(new PoseStack(), head, new LivingEntityRenderer<>(alexsMobs)));
        // The head alone, a block wide, shrunk to the 0.75 cap and centred on the origin.
        assertArrayEquals(new float[] {-0.375F, -0.375F, -0.375F}, new float[] {head.minX, head.minY, head.minZ}, 1e-5F);
        assertArrayEquals(new float[] {0.375F, 0.375F, 0.375F}, new float[] {head.maxX, head.maxY, head.maxZ}, 1e-5F);

        IconBounds.BoundsConsumer body = new IconBounds.BoundsConsumer();
        // At 16 pixels a block, the 32x16x16 body is 2x1x1 blocks, and the 0.75 cap gives a scale
        // of 0.375. The result is 0.75 by 0.375 by 0.375, centred, which matches the bounds
        // asserted below.
        assertTrue(AlexsMobsCompat.buildEntityMeshes(new PoseStack(), body, new LivingEntityRenderer<>(new CitadelModel())));
        // Two blocks long, so the larger side shrinks to 0.75 and the rest with it.
        assertArrayEquals(new float[] {-0.375F, -0.1875F, -0.1875F}, new float[] {body.minX, body.minY, body.minZ}, 1e-5F);
        assertArrayEquals(new float[] {0.375F, 0.1875F, 0.1875F}, new float[] {body.maxX, body.maxY, body.maxZ}, 1e-5F);

        assertTrue(AlexsMobsCompat.isMultipartSegment(new Segment()));
        assertFalse(AlexsMobsCompat.isMultipartSegment(new Entity(null)));
    }
}
