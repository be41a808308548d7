/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.tags;

import net.minecraft.resources.Identifier;

/** The name of a tag: a set of registry entries of type T. */
public record TagKey<T>(Identifier location) {
}
