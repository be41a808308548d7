/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.renderer.item;

/** What an item stack renderer draws. */
public class ItemStackRenderState {
    public enum FoilType {
        NONE
    }
}
