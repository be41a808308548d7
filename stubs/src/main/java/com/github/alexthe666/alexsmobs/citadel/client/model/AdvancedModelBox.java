/* Stand-in for the host (Alex's Mobs): a plain class with only the members the mod calls. */
package com.github.alexthe666.alexsmobs.citadel.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

/**
 * A named model part: boxes in pixels (16 a block) about a rotation point, turned by its angles,
 * with child parts. Rendering gives each box's six faces as quads.
 */
public class AdvancedModelBox {
    private static final int[][] FACES = {{0, 1, 3, 2}, {4, 6, 7, 5}, {0, 4, 5, 1}, {2, 3, 7, 6}, {0, 2, 6, 4}, {1, 5, 7, 3}};

    public String boxName;
    public float rotationPointX;
    public float rotationPointY;
    public float rotationPointZ;
    public float rotateAngleX;
    public float rotateAngleY;
    public float rotateAngleZ;
    private float defaultRotateAngleX;
    private float defaultRotateAngleY;
    private float defaultRotateAngleZ;
    private final List<float[]> boxes = new ArrayList<>();
    private final List<AdvancedModelBox> children = new ArrayList<>();

    public AdvancedModelBox(AdvancedEntityModel<?> model, String name) {
        this.boxName = name;
    }

    public void setRotationPoint(float x, float y, float z) {
        this.rotationPointX = x;
        this.rotationPointY = y;
        this.rotationPointZ = z;
    }

    public void addBox(float x, float y, float z, float width, float height, float depth) {
        this.boxes.add(new float[] {x, y, z, x + width, y + height, z + depth});
    }

    public void addChild(AdvancedModelBox child) {
        this.children.add(child);
    }

    public void updateDefaultPose() {
        this.defaultRotateAngleX = this.rotateAngleX;
        this.defaultRotateAngleY = this.rotateAngleY;
        this.defaultRotateAngleZ = this.rotateAngleZ;
    }

    public void resetToDefaultPose() {
        this.rotateAngleX = this.defaultRotateAngleX;
        this.rotateAngleY = this.defaultRotateAngleY;
        this.rotateAngleZ = this.defaultRotateAngleZ;
    }

    public void render(PoseStack poseStack, VertexConsumer buffer, int light, int overlay, float red, float green, float blue, float alpha) {
        poseStack.pushPose();
        poseStack.translate(this.rotationPointX / 16.0F, this.rotationPointY / 16.0F, this.rotationPointZ / 16.0F);
        poseStack.last().pose().rotateZYX(this.rotateAngleZ, this.rotateAngleY, this.rotateAngleX);
        for (float[] box : this.boxes) {
            for (int[] face : FACES) {
                for (int corner : face) {
                    // In this stub every vertex gets UV 0,0 and normal 0,1,0, whereas Citadel's
                    // AdvancedModelBox takes UVs from the part's texture offsets and gives each
                    // face its own normal.
                    buffer.addVertex(poseStack.last(), box[(corner & 1) == 0 ? 0 : 3] / 16.0F, box[(corner & 2) == 0 ? 1 : 4] / 16.0F, box[(corner & 4) == 0 ? 2 : 5] / 16.0F)
                            .setColor((int) (red * 255), (int) (green * 255), (int) (blue * 255), (int) (alpha * 255))
                            .setUv(0.0F, 0.0F)
                            .setOverlay(overlay)
                            .setLight(light)
                            .setNormal(0.0F, 1.0F, 0.0F);
                }
            }
        }
        for (AdvancedModelBox child : this.children) {
            child.render(poseStack, buffer, light, overlay, red, green, blue, alpha);
        }
        poseStack.popPose();
    }
}
