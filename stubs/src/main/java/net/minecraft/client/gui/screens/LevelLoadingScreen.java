// Stand-in for the game's world loading screen, shown once a world is picked. The stand-in client
// has no world to enter, so it stays until Esc.
package net.minecraft.client.gui.screens;

public class LevelLoadingScreen extends Screen {
    public LevelLoadingScreen(Screen lastScreen) {
        super("Loading world", lastScreen);
    }
}
