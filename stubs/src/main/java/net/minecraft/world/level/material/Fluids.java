/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.material;

/** The fluid types. */
public final class Fluids {
    public static final Fluid EMPTY = new Fluid();
    public static final Fluid WATER = new Fluid();
    public static final Fluid FLOWING_WATER = new Fluid();
    public static final Fluid LAVA = new Fluid();
    public static final Fluid FLOWING_LAVA = new Fluid();

    private Fluids() {
    }
}
