/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui;

import net.minecraft.client.gui.components.events.ContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;

/** A path of containers down to the element that is to take (or give up) the focus. */
public interface ComponentPath {
    static ComponentPath leaf(GuiEventListener component) {
        return new Leaf(component);
    }

    static ComponentPath path(ContainerEventHandler container, ComponentPath child) {
        return new Path(container, child);
    }

    GuiEventListener component();

    void applyFocus(boolean focused);

    record Leaf(GuiEventListener component) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            this.component.setFocused(focused);
        }
    }

    record Path(ContainerEventHandler component, ComponentPath childPath) implements ComponentPath {
        @Override
        public void applyFocus(boolean focused) {
            this.component.setFocused(focused ? this.childPath.component() : null);
            this.childPath.applyFocus(focused);
        }
    }
}
