// Stand-in for the game's options screen, built from the screen that opened it and the options.
package net.minecraft.client.gui.screens;

import net.minecraft.client.Options;

public class OptionsScreen extends Screen {
    public final Options options;

    public OptionsScreen(Screen lastScreen, Options options) {
        super("Options", lastScreen);
        this.options = options;
    }
}
