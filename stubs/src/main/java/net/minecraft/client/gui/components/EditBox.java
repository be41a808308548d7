/* Stand-in for the host (Minecraft): a plain class with only the members the mod calls. */
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/** A one-line text field: typed characters go to its end while it is focused and editable; Backspace takes the last one. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean editable = true;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setValue(String value) {
        this.value = value.length() > this.maxLength ? value.substring(0, this.maxLength) : value;
    }

    public String getValue() {
        return this.value;
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        this.setValue(this.value);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    private boolean canConsumeInput() {
        return this.visible && this.isFocused() && this.editable;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        if (!this.canConsumeInput()) {
            return false;
        }
        // Characters are appended at the end with no filtering, unlike Minecraft's EditBox, which
        // inserts at the cursor and drops characters not allowed in chat.
        this.setValue(this.value + event.codepointAsString());
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Every other key gives false here, while Minecraft's EditBox also handles cursor
        // movement, Delete and clipboard shortcuts.
        if (!this.canConsumeInput() || event.key() != 259) {
            return false;
        }
        if (!this.value.isEmpty()) {
            this.value = this.value.substring(0, this.value.length() - 1);
        }
        return true;
    }

    @Override
    protected void renderWidget(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(this.getX() - 1, this.getY() - 1, this.getX() + this.width + 1, this.getY() + this.height + 1,
                this.isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(this.getX(), this.getY(), this.getX() + this.width, this.getY() + this.height, 0xFF000000);
        graphics.text(this.font != null ? this.font : Minecraft.getInstance().font, this.value, this.getX() + 4,
                this.getY() + (this.height - 8) / 2, this.editable ? 0xFFE0E0E0 : 0xFF707070);
    }
}
