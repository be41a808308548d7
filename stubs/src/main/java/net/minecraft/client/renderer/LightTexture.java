/* Stand-in for the host (an older Minecraft, for the back-ported rendering classes; no place in today's host): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer;

public class LightTexture {
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
