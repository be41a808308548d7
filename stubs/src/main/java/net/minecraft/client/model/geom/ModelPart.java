/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.model.geom;

/** A part of a model. */
public class ModelPart {
}
