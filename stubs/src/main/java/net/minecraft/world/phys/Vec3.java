/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.phys;

/** A point or direction in the world. */
public class Vec3 {
    public final double x;
    public final double y;
    public final double z;

    public Vec3(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    @Override
    public String toString() {
        return "(" + this.x + ", " + this.y + ", " + this.z + ")";
    }
}
