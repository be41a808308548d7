/*
 * Turns a button into an inline text editor. Clicking it hands its drawing and keyboard input to
 * an embedded text field until a confirm key or another click ends editing. The field keeps its
 * text while hidden, so setText and getText work whether or not editing is active.
 */
package com.zalmeren.voxelmap.gui.overridden;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class GuiButtonText extends Button {
    private boolean editing;
    private final EditBox textField;

    public GuiButtonText(Font fontRenderer, int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message, onPress, DEFAULT_NARRATION);
        this.textField = new EditBox(fontRenderer, x + 1, y + 1, width - 2, height - 2, Component.empty());
    }

    @Override
    public void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        if (this.editing) {
            this.textField.extractRenderState(graphics, mouseX, mouseY, delta);
        } else {
            super.renderWidget(graphics, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        boolean pressed = super.mouseClicked(event, doubleClick);
        // A click the superclass accepts starts editing, and any click it rejects ends it, so
        // clicking elsewhere closes the editor.
        this.setEditing(pressed);
        return pressed;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            this.setFocused(true);
        }
        this.textField.setFocused(editing);
        // The field's bounds are copied from the button on every call, inset by one pixel per
        // side, so a button moved or resized since construction still lines up. For example, a
        // 100x20 button at (10,40) gives a 98x18 field at (11,41).
        this.textField.setX(this.getX() + 1);
        this.textField.setY(this.getY() + 1);
        this.textField.setWidth(this.getWidth() - 2);
        this.textField.height = this.getHeight() - 2;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (!this.editing) {
            return super.keyPressed(event);
        }
        // These three key codes end editing and return false, leaving the key unhandled for the
        // caller.
        if (event.key() == 257 || event.key() == 335 || event.key() == 258) {
            this.setEditing(false);
            return false;
        }
        return this.textField.keyPressed(event);
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.editing) {
            return super.charTyped(event);
        }
        // A carriage return typed as a character also ends editing.
        if (event.codepoint() == '\r') {
            this.setEditing(false);
            return false;
        }
        return this.textField.charTyped(event);
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setText(String text) {
        this.textField.setValue(text);
    }

    public String getText() {
        return this.textField.getValue();
    }
}
