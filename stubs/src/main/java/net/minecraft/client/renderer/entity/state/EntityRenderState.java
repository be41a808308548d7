/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.entity.state;

/** What an entity renderer draws in a frame. */
public class EntityRenderState {
    public static class ShadowPiece {
    }

    public static class LeashState {
    }
}
