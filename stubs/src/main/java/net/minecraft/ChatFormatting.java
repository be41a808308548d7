/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft;

/** Chat colours; the stand-in's text keeps no style. */
public enum ChatFormatting {
    GRAY,
    GREEN
}
