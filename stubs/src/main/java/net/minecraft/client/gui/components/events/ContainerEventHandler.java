/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.components.events;

import java.util.List;

import net.minecraft.client.gui.ComponentPath;
import net.minecraft.client.gui.navigation.FocusNavigationEvent;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;

/** A listener holding children: a click goes to the child under the mouse, which takes the focus; keys go to the focused child. */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    GuiEventListener getFocused();

    void setFocused(GuiEventListener focused);

    @Override
    default boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        for (GuiEventListener child : this.children()) {
            if (child.mouseClicked(event, doubleClick)) {
                this.setFocused(child);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean keyPressed(KeyEvent event) {
        return this.getFocused() != null && this.getFocused().keyPressed(event);
    }

    @Override
    default boolean charTyped(CharacterEvent event) {
        return this.getFocused() != null && this.getFocused().charTyped(event);
    }

    /** Tab order: inside the focused child first, then the following (or, backwards, preceding) children. */
    @Override
    default ComponentPath nextFocusPath(FocusNavigationEvent event) {
        GuiEventListener focused = this.getFocused();
        if (focused != null) {
            ComponentPath inside = focused.nextFocusPath(event);
            if (inside != null) {
                return ComponentPath.path(this, inside);
            }
        }
        List<? extends GuiEventListener> children = this.children();
        int step = event instanceof FocusNavigationEvent.TabNavigation tab && !tab.forward() ? -1 : 1;
        int start = focused == null ? (step > 0 ? 0 : children.size() - 1) : children.indexOf(focused) + step;
        for (int i = start; i >= 0 && i < children.size(); i += step) {
            ComponentPath path = children.get(i).nextFocusPath(event);
            if (path != null) {
                return ComponentPath.path(this, path);
            }
        }
        return null;
    }
}
