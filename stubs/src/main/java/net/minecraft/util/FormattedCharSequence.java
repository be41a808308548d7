/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.util;

/** Styled text as a run of characters. */
public interface FormattedCharSequence {
}
