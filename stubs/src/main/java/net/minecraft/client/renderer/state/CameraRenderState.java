/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.state;

/** The camera as a frame sees it. */
public class CameraRenderState {
}
