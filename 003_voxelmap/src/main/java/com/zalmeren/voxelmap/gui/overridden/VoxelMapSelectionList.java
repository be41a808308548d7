/*
 * Adapts class_350 to a layout API with x, y, width, height, right and bottom getters and setters,
 * and draws the list with MenuStyle backgrounds and separators. The superclass's field_19085 and
 * field_19086 hold the top and bottom, so height is their difference and the setters keep the two
 * fields in step. Entries cache the bounds they were last drawn at and use them for hit testing
 * and their content-area getters.
 */
package com.zalmeren.voxelmap.gui.overridden;

import java.util.function.Consumer;

import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_350;
import net.minecraft.class_364;
import net.minecraft.class_6382;

import org.jetbrains.annotations.Nullable;

public abstract class VoxelMapSelectionList<E extends VoxelMapSelectionList.Entry<E>> extends class_350<E> {
    public VoxelMapSelectionList(class_310 minecraft, int width, int height, int y, int itemHeight) {
        // The superclass takes top and bottom, so the bottom is passed as y + height.
        super(minecraft, width, height, y, y + height, itemHeight);
        this.method_31323(false);
        this.method_31322(false);
    }

    @Override
    protected void method_25325(class_332 graphics) {
        MenuStyle.listBackground(graphics, this.field_19088, this.field_19085, this.field_22742, this.field_19086 - this.field_19085);
    }

    public int getX() {
        return this.field_19088;
    }

    public int getY() {
        return this.field_19085;
    }

    public int getWidth() {
        return this.field_22742;
    }

    public int getHeight() {
        return this.field_19086 - this.field_19085;
    }

    public int getRight() {
        return this.field_19087;
    }

    public int getBottom() {
        return this.field_19086;
    }

    public void setX(int x) {
        this.method_25333(x);
    }

    public void setY(int y) {
        // Keeps the current height by moving the bottom along with the top.
        int height = this.getHeight();
        this.field_19085 = y;
        this.field_19086 = y + height;
    }

    public void setPosition(int x, int y) {
        this.setX(x);
        this.setY(y);
    }

    public void setSize(int width, int height) {
        // Right and bottom are derived from the current left and top. For example, size 200x100
        // with top 30 gives bottom 130, and a later setY(40) keeps that height, giving 40..140.
        this.field_22742 = width;
        this.field_19087 = this.field_19088 + width;
        this.field_22743 = height;
        this.field_19086 = this.field_19085 + height;
    }

    protected void clampScrollAmount() {
        // Re-applies the current scroll amount through method_25307, so any range check in that
        // setter runs against the new size.
        this.method_25307(this.method_25341());
    }

    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float delta) {
        this.renderWidget(graphics, mouseX, mouseY, delta);
    }

    public void renderWidget(class_332 graphics, int mouseX, int mouseY, float delta) {
        super.method_25394(graphics, mouseX, mouseY, delta);
        // Separators are drawn after the list so they sit over its edges, just outside the top and
        // bottom.
        MenuStyle.separators(graphics, this.field_19088, this.field_19085, this.field_22742, this.field_19086);
    }

    public void method_37020(class_6382 narrationElementOutput) {
        this.updateWidgetNarration(narrationElementOutput);
    }

    protected void updateWidgetNarration(class_6382 narrationElementOutput) {
    }

    protected int addEntry(E entry, int height) {
        // The height is stored on the entry before method_25321 adds it, and that call's result is
        // returned unchanged.
        entry.preferredHeight = height;
        return this.method_25321(entry);
    }

    public void updateSizeAndPosition(int width, int height, int x, int y) {
        this.setSize(width, height);
        this.setPosition(x, y);
        this.clampScrollAmount();
    }

    protected void scrollToEntry(E entry) {
        this.method_25328(entry);
    }

    protected int scrollBarX() {
        // The scroll bar sits 6 pixels right of method_31383().
        return this.method_31383() + 6;
    }

    protected int method_25329() {
        return this.scrollBarX();
    }

    protected boolean entriesCanBeSelected() {
        return true;
    }

    @Override
    protected boolean method_25332(int index) {
        // Subclasses can return false from entriesCanBeSelected to refuse every index, whatever
        // the superclass answers.
        return this.entriesCanBeSelected() && super.method_25332(index);
    }

    @Nullable
    @Override
    public class_364 method_25399() {
        return super.method_25336();
    }

    public static abstract class Entry<E extends VoxelMapSelectionList.Entry<E>> extends class_350.class_351<E> {
        private int x;
        private int y;
        private int width;
        private int height;
        /**
         * Zero or less means use the row height the list passes in.
         */
        protected int preferredHeight = -1;

        @Override
        public void method_25343(class_332 graphics, int index, int top, int left, int width, int height, int mouseX, int mouseY, boolean hovered, float delta) {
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

        public abstract void renderContent(class_332 graphics, int mouseX, int mouseY, boolean hovered, float delta);

        public void visitWidgets(Consumer<class_339> consumer) {
        }

        @Override
        public boolean method_25405(double mouseX, double mouseY) {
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
