// Stand-in for the game's world list: one world, whose click opens the world loading screen.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.Screen;

public class SelectWorldScreen extends Screen {
    public SelectWorldScreen(Screen lastScreen) {
        super("Select World", lastScreen);
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        // The game lists the worlds saved under the game directory; here one fixed "New World"
        // entry is always shown.
        graphics.fill(width / 2 - 110, 48, width / 2 + 110, 84, isOnWorld(mouseX, mouseY) ? 0xFF808080 : 0xFF404040);
        graphics.drawString(Minecraft.getInstance().font, "New World", width / 2 - 100, 60, 0xFFFFFFFF, true);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button != 0 || !isOnWorld(mouseX, mouseY)) return false;
        Minecraft.getInstance().setScreen(new LevelLoadingScreen(this));
        return true;
    }

    private boolean isOnWorld(double mouseX, double mouseY) {
        return Math.abs(mouseX - width / 2.0) <= 110 && mouseY >= 48 && mouseY < 84;
    }
}
