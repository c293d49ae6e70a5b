// Stand-in for the game's Screen: its size, the screen that opened it (where Esc goes back to),
// and a plain picture with its own name.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

public abstract class Screen {
    public int width;
    public int height;
    public final Screen lastScreen;
    private final String title;

    protected Screen(String title, Screen lastScreen) {
        this.title = title;
        this.lastScreen = lastScreen;
    }

    /** Called when the screen is shown, after its size is set. */
    public void init() {
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, 0xFF2B2B2B);
        Font font = Minecraft.getInstance().font;
        graphics.drawString(font, title, (width - font.width(title)) / 2, 20, 0xFFFFFFFF, true);
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }
}
