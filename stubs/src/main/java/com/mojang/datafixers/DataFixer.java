/* Stand-in for the host (Minecraft's DataFixerUpper): a plain interface with only the members the mod calls. */
package com.mojang.datafixers;

public interface DataFixer {
}
