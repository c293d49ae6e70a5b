// Stand-in for Forge's mod list screen.
package net.minecraftforge.client.gui;

import net.minecraft.client.gui.screens.Screen;

public class ModListScreen extends Screen {
    public ModListScreen(Screen lastScreen) {
        super("Mods", lastScreen);
    }
}
