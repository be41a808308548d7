/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.input.MouseButtonEvent;

/**
 * A scrolling list of rows between y0 and y1: rows of itemHeight, the selected one highlighted,
 * drawn after the list's background. A click selects the row under the mouse.
 */
public abstract class AbstractSelectionList<E extends AbstractSelectionList.Entry<E>> extends AbstractContainerEventHandler implements Renderable {
    protected final Minecraft minecraft;
    protected final int itemHeight;
    private final List<E> children = new ArrayList<>();
    protected int width;
    protected int height;
    protected int x0;
    protected int x1;
    protected int y0;
    protected int y1;
    private double scrollAmount;
    private boolean renderBackground = true;
    private boolean renderTopAndBottom = true;
    private E selected;

    public AbstractSelectionList(Minecraft minecraft, int width, int height, int y0, int y1, int itemHeight) {
        this.minecraft = minecraft;
        this.width = width;
        this.height = height;
        this.x0 = 0;
        this.x1 = width;
        this.y0 = y0;
        this.y1 = y1;
        this.itemHeight = itemHeight;
    }

    public void setRenderBackground(boolean renderBackground) {
        this.renderBackground = renderBackground;
    }

    public void setRenderTopAndBottom(boolean renderTopAndBottom) {
        this.renderTopAndBottom = renderTopAndBottom;
    }

    /** Drawn first each frame, under the rows. */
    protected void renderBackground(GuiGraphicsExtractor graphics) {
    }

    public void setLeftPos(int x0) {
        this.x0 = x0;
        this.x1 = x0 + this.width;
    }

    @Override
    public List<E> children() {
        return this.children;
    }

    protected int addEntry(E entry) {
        this.children.add(entry);
        return this.children.size() - 1;
    }

    public E getSelected() {
        return this.selected;
    }

    public void setSelected(E selected) {
        this.selected = selected;
    }

    protected boolean isSelectedItem(int index) {
        return this.selected != null && this.selected == this.children.get(index);
    }

    public double getScrollAmount() {
        return this.scrollAmount;
    }

    public void setScrollAmount(double scrollAmount) {
        int max = Math.max(0, this.children.size() * this.itemHeight + 4 - (this.y1 - this.y0 - 4));
        this.scrollAmount = Math.max(0, Math.min(scrollAmount, max));
    }

    protected void centerScrollOn(E entry) {
        this.setScrollAmount(this.children.indexOf(entry) * this.itemHeight + this.itemHeight / 2.0 - (this.y1 - this.y0) / 2.0);
    }

    public int getRowWidth() {
        return 220;
    }

    public int getRowLeft() {
        return this.x0 + this.width / 2 - this.getRowWidth() / 2 + 2;
    }

    protected int getScrollbarPosition() {
        return this.width / 2 + 124;
    }

    private int rowTop(int index) {
        return this.y0 + 4 - (int) this.scrollAmount + index * this.itemHeight;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        this.renderBackground(graphics);
        if (this.renderBackground) {
            graphics.fill(this.x0, this.y0, this.x1, this.y1, 0xFF202020);
        }
        int left = this.getRowLeft();
        int rowWidth = this.getRowWidth();
        for (int i = 0; i < this.children.size(); i++) {
            int top = this.rowTop(i);
            // Rows that straddle y0 or y1 are recorded whole, whereas Minecraft clips the list to
            // its bounds with a scissor.
            if (top + this.itemHeight < this.y0 || top > this.y1) {
                continue;
            }
            if (this.isSelectedItem(i)) {
                graphics.fill(left - 2, top - 2, left + rowWidth - 2, top + this.itemHeight - 2, 0xFFFFFFFF);
                graphics.fill(left - 1, top - 1, left + rowWidth - 3, top + this.itemHeight - 3, 0xFF000000);
            }
            boolean hovered = mouseX >= left && mouseX < left + rowWidth && mouseY >= top && mouseY < top + this.itemHeight;
            this.children.get(i).render(graphics, i, top, left, rowWidth, this.itemHeight - 4, mouseX, mouseY, hovered, partialTick);
        }
        // No scrollbar is drawn here, even when the rows overflow, whereas Minecraft draws one at
        // getScrollbarPosition.
        if (this.renderTopAndBottom) {
            graphics.fill(this.x0, this.y0 - 4, this.x1, this.y0, 0xFF000000);
            graphics.fill(this.x0, this.y1, this.x1, this.y1 + 4, 0xFF000000);
        }
    }

    @Override
    public boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= this.x0 && mouseX < this.x1 && mouseY >= this.y0 && mouseY < this.y1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (!this.isMouseOver(event.x(), event.y())) {
            return false;
        }
        for (int i = 0; i < this.children.size(); i++) {
            int top = this.rowTop(i);
            // Only the row's height is tested here, whereas Minecraft also requires the mouse to
            // lie between the row's left and right edges. A click beside a row therefore selects
            // it in this stub but selects nothing in the game.
            if (event.y() >= top && event.y() < top + this.itemHeight) {
                E entry = this.children.get(i);
                this.setSelected(entry);
                this.setFocused(entry);
                entry.mouseClicked(event, doubleClick);
                return true;
            }
        }
        return false;
    }

    /** One row. */
    public abstract static class Entry<E extends Entry<E>> implements GuiEventListener {
        public abstract void render(GuiGraphicsExtractor graphics, int index, int top, int left, int width, int height,
                                    int mouseX, int mouseY, boolean hovering, float partialTick);
    }
}
