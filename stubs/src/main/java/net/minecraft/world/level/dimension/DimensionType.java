/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level.dimension;

/** A dimension's shape: its X/Z scale to the overworld, roof, lowest level and height. */
public record DimensionType(double coordinateScale, boolean hasCeiling, int minY, int height, int logicalHeight) {
}
