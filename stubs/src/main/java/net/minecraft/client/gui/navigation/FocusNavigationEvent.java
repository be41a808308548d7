/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.navigation;

/** Why focus moves. */
public interface FocusNavigationEvent {
    /** Tab (forward) or Shift+Tab. */
    record TabNavigation(boolean forward) implements FocusNavigationEvent {
    }
}
