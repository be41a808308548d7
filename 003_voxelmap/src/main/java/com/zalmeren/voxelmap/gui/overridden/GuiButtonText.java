/*
 * Turns a button into an inline text editor. Clicking it hands its drawing and keyboard input to
 * an embedded text field until a confirm key or another click ends editing. The field keeps its
 * text while hidden, so setText and getText work whether or not editing is active.
 */
package com.zalmeren.voxelmap.gui.overridden;

import net.minecraft.class_2561;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_4185;

public class GuiButtonText extends class_4185 {
    private boolean editing;
    private final class_342 textField;

    public GuiButtonText(class_327 fontRenderer, int x, int y, int width, int height, class_2561 message, class_4241 onPress) {
        super(x, y, width, height, message, onPress, field_40754);
        this.textField = new class_342(fontRenderer, x + 1, y + 1, width - 2, height - 2, class_2561.method_43473());
    }

    @Override
    public void method_48579(class_332 graphics, int mouseX, int mouseY, float delta) {
        if (this.editing) {
            this.textField.method_25394(graphics, mouseX, mouseY, delta);
        } else {
            super.method_48579(graphics, mouseX, mouseY, delta);
        }
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        boolean pressed = super.method_25402(mouseX, mouseY, button);
        // A click the superclass accepts starts editing, and any click it rejects ends it, so
        // clicking elsewhere closes the editor.
        this.setEditing(pressed);
        return pressed;
    }

    public void setEditing(boolean editing) {
        this.editing = editing;
        if (editing) {
            this.method_25365(true);
        }
        this.textField.method_25365(editing);
        // The field's bounds are copied from the button on every call, inset by one pixel per
        // side, so a button moved or resized since construction still lines up. For example, a
        // 100x20 button at (10,40) gives a 98x18 field at (11,41).
        this.textField.method_46421(this.method_46426() + 1);
        this.textField.method_46419(this.method_46427() + 1);
        this.textField.method_25358(this.method_25368() - 2);
        this.textField.field_22759 = this.method_25364() - 2;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (!this.editing) {
            return super.method_25404(keyCode, scanCode, modifiers);
        }
        // These three key codes end editing and return false, leaving the key unhandled for the
        // caller.
        if (keyCode == 257 || keyCode == 335 || keyCode == 258) {
            this.setEditing(false);
            return false;
        }
        return this.textField.method_25404(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean method_25400(char codePoint, int modifiers) {
        if (!this.editing) {
            return super.method_25400(codePoint, modifiers);
        }
        // A carriage return typed as a character also ends editing.
        if (codePoint == '\r') {
            this.setEditing(false);
            return false;
        }
        return this.textField.method_25400(codePoint, modifiers);
    }

    public boolean isEditing() {
        return this.editing;
    }

    public void setText(String text) {
        this.textField.method_1852(text);
    }

    public String getText() {
        return this.textField.method_1882();
    }
}
