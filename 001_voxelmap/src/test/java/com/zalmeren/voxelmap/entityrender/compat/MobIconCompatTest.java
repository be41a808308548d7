package com.zalmeren.voxelmap.entityrender.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.github.alexthe666.alexsmobs.entity.IHurtableMultipart;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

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
            this.head.setRotationPoint(32, 0, 0);
            this.head.addBox(0, 0, 0, 16, 16, 16);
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

    /** Keeps the bounds of the vertices given. */
    static final class Bounds implements VertexConsumer {
        float[] min = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE};
        float[] max = {-Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            float[] v = {x, y, z};
            for (int i = 0; i < 3; i++) {
                this.min[i] = Math.min(this.min[i], v[i]);
                this.max[i] = Math.max(this.max[i], v[i]);
            }
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }

    static final class Segment extends Entity implements IHurtableMultipart {
        Segment() {
            super(null);
        }
    }

    @Test
    void iconMeshIsTheHeadOrTheWholeModelSizedAndCentred() {
        AlexsMobsModel alexsMobs = new AlexsMobsModel();
        Bounds head = new Bounds();
        assertTrue(AlexsMobsCompat.buildEntityMeshes(new PoseStack(), head, new LivingEntityRenderer<>(alexsMobs)));
        // The head alone, a block wide, shrunk to the 0.75 cap and centred on the origin.
        assertArrayEquals(new float[] {-0.375F, -0.375F, -0.375F}, head.min, 1e-5F);
        assertArrayEquals(new float[] {0.375F, 0.375F, 0.375F}, head.max, 1e-5F);

        Bounds body = new Bounds();
        assertTrue(AlexsMobsCompat.buildEntityMeshes(new PoseStack(), body, new LivingEntityRenderer<>(new CitadelModel())));
        // Two blocks long, so the larger side shrinks to 0.75 and the rest with it.
        assertArrayEquals(new float[] {-0.375F, -0.1875F, -0.1875F}, body.min, 1e-5F);
        assertArrayEquals(new float[] {0.375F, 0.1875F, 0.1875F}, body.max, 1e-5F);

        assertTrue(AlexsMobsCompat.isMultipartSegment(new Segment()));
        assertFalse(AlexsMobsCompat.isMultipartSegment(new Entity(null)));
    }
}
