// Stand-in for the client's mouse handler: the cursor position, the left button, and a press
// posted to the mod before the screen's own click.
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;

public class MouseHandler {
    private final Minecraft minecraft;
    private double xpos;
    private double ypos;
    private boolean isLeftPressed;

    public MouseHandler(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public boolean isLeftPressed() {
        return isLeftPressed;
    }

    public double xpos() {
        return xpos;
    }

    public double ypos() {
        return ypos;
    }

    public void onMove(double x, double y) {
        xpos = x;
        ypos = y;
    }

    /**
     * Buttons are numbered as GLFW does: 0 left, 1 right, 2 middle. Returns whether the mod took
     * the press.
     */
    public boolean onPress(double x, double y, int button) {
        onMove(x, y);
        if (button == 0) isLeftPressed = true;
        Screen screen = minecraft.screen;
        if (minecraft.eventBus.post(new ScreenEvent.MouseButtonPressed.Pre(screen, x, y, button))) return true;
        screen.mouseClicked(x, y, button);
        return false;
    }

    public void onRelease(int button) {
        if (button == 0) isLeftPressed = false;
    }
}
