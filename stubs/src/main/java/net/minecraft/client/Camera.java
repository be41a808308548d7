/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

/** The eye the world is drawn from: each frame it is set to the entity's eye and view direction. */
public class Camera {
    private static final double EYE_HEIGHT = 1.62;

    private Entity entity;
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float yRot;
    private float xRot;

    public void setup(BlockGetter level, Entity entity, boolean detached, boolean mirrored, float partialTick) {
        this.entity = entity;
        this.setRotation(entity.getViewYRot(partialTick), 0.0F);
        this.setPosition(entity.xo + (entity.getX() - entity.xo) * partialTick,
                entity.yo + (entity.getY() - entity.yo) * partialTick + EYE_HEIGHT,
                entity.zo + (entity.getZ() - entity.zo) * partialTick);
    }

    protected void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
    }

    protected void setPosition(double x, double y, double z) {
        this.position = new Vec3(x, y, z);
    }

    /** Moves the camera along its forward, up and left directions. */
    protected void move(double forward, double up, double left) {
        double yaw = Math.toRadians(this.yRot);
        double pitch = Math.toRadians(this.xRot);
        double fx = -Math.sin(yaw) * Math.cos(pitch);
        double fy = -Math.sin(pitch);
        double fz = Math.cos(yaw) * Math.cos(pitch);
        double lx = Math.cos(yaw);
        double lz = Math.sin(yaw);
        this.setPosition(this.position.x + fx * forward + lx * left, this.position.y + fy * forward + up, this.position.z + fz * forward + lz * left);
    }

    public Entity getEntity() {
        return this.entity;
    }

    public Vec3 getPosition() {
        return this.position;
    }

    public float getYRot() {
        return this.yRot;
    }

    public float getXRot() {
        return this.xRot;
    }
}
