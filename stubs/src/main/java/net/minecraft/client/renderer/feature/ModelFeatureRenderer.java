/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.feature;

/** Draws the submitted models. */
public class ModelFeatureRenderer {
    public record CrumblingOverlay() {
    }
}
