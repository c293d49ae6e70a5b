// Stand-in for the Realms screen; the Realms service itself is not there.
package com.mojang.realmsclient;

import net.minecraft.client.gui.screens.Screen;

public class RealmsMainScreen extends Screen {
    public RealmsMainScreen(Screen lastScreen) {
        super("Minecraft Realms", lastScreen);
    }
}
