/*
 * Adapts AbstractSelectionList to a layout API with x, y, width, height, right and bottom getters
 * and setters, and draws the list with MenuStyle backgrounds and separators. The superclass's y0
 * and y1 hold the top and bottom, so height is their difference and the setters keep the two
 * fields in step. Entries cache the bounds they were last drawn at and use them for hit testing
 * and their content-area getters.
 */
package com.zalmeren.voxelmap.gui.overridden;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSelectionList;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarrationElementOutput;

import org.jetbrains.annotations.Nullable;

public abstract class VoxelMapSelectionList<E extends VoxelMapSelectionList.Entry<E>> extends AbstractSelectionList<E> {
    public VoxelMapSelectionList(Minecraft minecraft, int width, int height, int y, int itemHeight) {
        // The superclass takes top and bottom, so the bottom is passed as y + height.
        super(minecraft, width, height, y, y + height, itemHeight);
        this.setRenderBackground(false);
        this.setRenderTopAndBottom(false);
    }

    @Override
    protected void renderBackground(GuiGraphicsExtractor graphics) {
        MenuStyle.listBackground(graphics, this.x0, this.y0, this.width, this.y1 - this.y0);
    }

    public int getX() {
        return this.x0;
    }

    public int getY() {
        return this.y0;
    }

    public int getWidth() {
        return this.width;
    }

    public int getHeight() {
        return this.y1 - this.y0;
    }

    public int getRight() {
        return this.x1;
    }

    public int getBottom() {
        return this.y1;
    }

    public void setX(int x) {
        this.setLeftPos(x);
    }

    public void setY(int y) {
        // Keeps the current height by moving the bottom along with the top.
        int height = this.getHeight();
        this.y0 = y;
        this.y1 = y + height;
    }

    public void setPosition(int x, int y) {
        this.setX(x);
        this.setY(y);
    }

    public void setSize(int width, int height) {
        // Right and bottom are derived from the current left and top. For example, size 200x100
        // with top 30 gives bottom 130, and a later setY(40) keeps that height, giving 40..140.
        this.width = width;
        this.x1 = this.x0 + width;
        this.height = height;
        this.y1 = this.y0 + height;
    }

    protected void clampScrollAmount() {
        // Re-applies the current scroll amount through setScrollAmount, so any range check in that
        // setter runs against the new size.
        this.setScrollAmount(this.getScrollAmount());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        this.renderWidget(graphics, mouseX, mouseY, delta);
    }

    public void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Separators are drawn after the list so they sit over its edges, just outside the top and
        // bottom.
        MenuStyle.separators(graphics, this.x0, this.y0, this.width, this.y1);
    }

    public void updateNarration(NarrationElementOutput narrationElementOutput) {
        this.updateWidgetNarration(narrationElementOutput);
    }

    protected void updateWidgetNarration(NarrationElementOutput narrationElementOutput) {
    }

    protected int addEntry(E entry, int height) {
        // The height is stored on the entry before addEntry adds it, and that call's result is
        // returned unchanged.
        entry.preferredHeight = height;
        return this.addEntry(entry);
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        this.setSize(width, height);
        this.setPosition(x, y);
        this.clampScrollAmount();
    }

    protected void scrollToEntry(E entry) {
        this.centerScrollOn(entry);
    }

    protected int scrollBarX() {
        // The scroll bar sits 6 pixels right of the right edge of the rows.
        return this.getRowLeft() + this.getRowWidth() + 6;
    }

    protected int getScrollbarPosition() {
        return this.scrollBarX();
    }

    protected boolean entriesCanBeSelected() {
        return true;
    }

    @Override
    protected boolean isSelectedItem(int index) {
        // Subclasses can return false from entriesCanBeSelected to refuse every index, whatever
        // the superclass answers.
        return this.entriesCanBeSelected() && super.isSelectedItem(index);
    }

    @Nullable
    @Override
    public GuiEventListener getFocused() {
        return super.getSelected();
    }

    public static abstract class Entry<E extends VoxelMapSelectionList.Entry<E>> extends AbstractSelectionList.Entry<E> {
        private int x;
        private int y;
        private int width;
        private int height;
        /**
         * Zero or less means use the row height the list passes in.
         */
        protected int preferredHeight = -1;

        @Override
        public void render(GuiGraphicsExtractor graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float delta) {
            // Bounds are widened by 2 pixels on the left and top and by 4 in height, so the
            // content getters, which inset by 2, land back on the row. For example, left 50, top
            // 100 and height 20 give x 48, y 98 and height 24, with content at (50,100) and 20
            // high. Width is kept as passed, so content width is 4 less.
            this.x = left - 2;
            this.y = top - 2;
            this.width = width;
            this.height = preferredHeight > 0 ? preferredHeight : height + 4;
            this.renderContent(graphics, mouseX, mouseY, hovered, delta);
        }

        public abstract void renderContent(GuiGraphicsExtractor graphics, int mouseX, int mouseY, boolean hovered, float delta);

        public void visitWidgets(Consumer<AbstractWidget> consumer) {
        }

        @Override
        public boolean isMouseOver(double mouseX, double mouseY) {
            // Uses the bounds cached at the last render, so before the first draw the width and
            // height are 0 and no point hits.
            return mouseX >= this.x && mouseX < this.x + this.width && mouseY >= this.y && mouseY < this.y + this.height;
        }

        public int getX() {
            return this.x;
        }

        public int getY() {
            return this.y;
        }

        public int getWidth() {
            return this.width;
        }

        public int getHeight() {
            return this.height;
        }

        public int getRight() {
            return this.x + this.width;
        }

        public int getBottom() {
            return this.y + this.height;
        }

        public int getContentX() {
            return this.x + 2;
        }

        public int getContentY() {
            return this.y + 2;
        }

        public int getContentWidth() {
            return this.width - 4;
        }

        public int getContentHeight() {
            return this.height - 4;
        }

        public int getContentRight() {
            return this.getContentX() + this.getContentWidth();
        }

        public int getContentBottom() {
            return this.getContentY() + this.getContentHeight();
        }

        public int getContentXMiddle() {
            // Integer division drops an odd pixel, so the middle of a 25-wide content area is 12
            // pixels in.
            return this.getContentX() + this.getContentWidth() / 2;
        }

        public int getContentYMiddle() {
            return this.getContentY() + this.getContentHeight() / 2;
        }
    }
}
