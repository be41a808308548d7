/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

/** Takes the things to draw in a frame. */
public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    interface CustomGeometryRenderer {
    }

    interface ParticleGroupRenderer {
    }
}
