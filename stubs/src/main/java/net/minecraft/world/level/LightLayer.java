/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.world.level;

/** The two kinds of light. */
public enum LightLayer {
    SKY,
    BLOCK
}
