/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.border;

/** A square border around a centre. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    public void setCenter(double x, double z) {
        this.centerX = x;
        this.centerZ = z;
    }

    public void setSize(double size) {
        this.size = size;
    }

    public double getMinX() {
        return this.centerX - this.size / 2.0;
    }

    public double getMinZ() {
        return this.centerZ - this.size / 2.0;
    }

    public double getMaxX() {
        return this.centerX + this.size / 2.0;
    }

    public double getMaxZ() {
        return this.centerZ + this.size / 2.0;
    }
}
