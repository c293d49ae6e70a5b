// Stand-in for the game's title screen: the vanilla buttons in its widget list, drawn when it
// draws itself.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;
import net.minecraftforge.client.gui.ModListScreen;

public class TitleScreen extends Screen {
    private final List<Button> renderables = new ArrayList<>();

    public TitleScreen() {
        super("Minecraft", null);
    }

    @Override
    public void init() {
        Minecraft minecraft = Minecraft.getInstance();
        int x = width / 2 - 100;
        int y = height / 4 + 48;
        renderables.clear();
        // The game's title screen also has Realms, language and accessibility buttons, with a
        // panorama and logo behind them. Here only these five buttons are built, on a plain
        // background.
        renderables.add(new Button("Singleplayer", x, y, 200, 20, () -> minecraft.setScreen(new SelectWorldScreen(this))));
        renderables.add(new Button("Multiplayer", x, y + 24, 200, 20, () -> minecraft.setScreen(new JoinMultiplayerScreen(this))));
        renderables.add(new Button("Mods", x, y + 48, 200, 20, () -> minecraft.setScreen(new ModListScreen(this))));
        renderables.add(new Button("Options...", x, y + 84, 98, 20, () -> minecraft.setScreen(new OptionsScreen(this, minecraft.options))));
        renderables.add(new Button("Quit Game", x + 102, y + 84, 98, 20, minecraft::stop));
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        for (Button button : renderables) button.render(graphics, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (Button widget : renderables) {
            if (button == 0 && widget.mouseClicked(mouseX, mouseY)) return true;
        }
        return false;
    }
}
