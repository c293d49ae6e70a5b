// Stand-in for the Minecraft client: holds what the mod looks up by name and shape
// (../shared/host-contract.md) and runs one frame or one screen change at a time. It has no
// other void one-argument method that could be taken for setScreen.
package net.minecraft.client;

import java.io.File;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.EventBus;

public class Minecraft {
    /** The window is 854x480 at GUI scale 1, so screens are as large as the window. */
    public static final int WIDTH = 854;
    public static final int HEIGHT = 480;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Options options;
    public final Font font = new Font();
    public final MouseHandler mouseHandler = new MouseHandler(this);
    private final TextureManager textureManager = new TextureManager();
    public final EventBus eventBus = new EventBus();
    public Screen screen;
    public volatile boolean running = true;

    public Minecraft(File gameDirectory) {
        this.gameDirectory = gameDirectory;
        this.options = new Options(gameDirectory);
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public TextureManager getTextureManager() {
        return textureManager;
    }

    public void setScreen(Screen screen) {
        screen.width = WIDTH;
        screen.height = HEIGHT;
        screen.init();
        this.screen = screen;
    }

    /**
     * One frame: Render.Pre, the screen's own drawing unless a handler cancelled it, Render.Post.
     */
    public void render(GuiGraphics graphics) {
        Screen current = screen;
        int mouseX = (int) mouseHandler.xpos();
        int mouseY = (int) mouseHandler.ypos();
        if (!eventBus.post(new ScreenEvent.Render.Pre(current, graphics, mouseX, mouseY, 0F))) {
            current.render(graphics, mouseX, mouseY, 0F);
        }
        eventBus.post(new ScreenEvent.Render.Post(current, graphics, mouseX, mouseY, 0F));
    }

    /** The window closes and the program ends on the next frame. */
    public void stop() {
        running = false;
    }
}
