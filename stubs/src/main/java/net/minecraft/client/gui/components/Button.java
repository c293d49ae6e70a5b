// Stand-in for the game's Button: a labelled box that runs its action when clicked while visible
// and active.
package net.minecraft.client.gui.components;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public class Button {
    public int x;
    public int y;
    public final int width;
    public final int height;
    public boolean visible = true;
    public boolean active = true;
    private final String message;
    private final Runnable onPress;

    public Button(String message, int x, int y, int width, int height, Runnable onPress) {
        this.message = message;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.onPress = onPress;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY) {
        if (!visible) return;
        graphics.fill(x, y, x + width, y + height, isMouseOver(mouseX, mouseY) ? 0xFFA0A0A0 : 0xFF000000);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, 0xFF6F6F6F);
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, message, x + (width - font.width(message)) / 2, y + (height - 8) / 2, 0xFFFFFFFF, true);
    }

    /**
     * Unlike the game's button, this one plays no click sound and checks no mouse button.
     * TitleScreen passes on only left clicks.
     */
    public boolean mouseClicked(double mouseX, double mouseY) {
        if (!visible || !active || !isMouseOver(mouseX, mouseY)) return false;
        onPress.run();
        return true;
    }

    private boolean isMouseOver(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }
}
