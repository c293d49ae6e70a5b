package com.bravenor.ui;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.fml.ModLoader;

/**
 * The stand-in client over a game directory under target/games, with the built mod jar in its
 * mods folder and the game directory as working directory, as a launcher starts it. Each start
 * loads the jar afresh, so a second start over the same directory reads back what the first saved.
 */
final class Game {
    static final int GEAR_X = 16;
    static final int GEAR_Y = 16;
    final Path dir;
    final Minecraft minecraft;
    final List<Object> mods;
    final TitleScreen title = new TitleScreen();

    private Game(Path dir, Minecraft minecraft) throws Exception {
        this.dir = dir;
        System.setProperty("user.dir", dir.toString());
        this.minecraft = minecraft;
        mods = ModLoader.loadMods(minecraft);
        minecraft.setScreen(title);
    }

    static Game start(String name, String language) throws Exception {
        Path dir = Files.createDirectories(Path.of("target", "games").toAbsolutePath()).resolve(name + "-" + System.nanoTime());
        Files.createDirectories(dir.resolve("mods"));
        Files.copy(Path.of(System.getProperty("modJar")), dir.resolve("mods/bravenor_ui-1.0.0.jar"));
        if (language != null) Files.writeString(dir.resolve("options.txt"), "version:3465\nlang:" + language + "\n");
        return new Game(dir, new Minecraft(dir.toFile()));
    }

    /** The same game directory, started again. */
    Game restart() throws Exception {
        return restart(new Minecraft(dir.toFile()));
    }

    /** The same game directory, started again in the given client. */
    Game restart(Minecraft client) throws Exception {
        return new Game(dir, client);
    }

    Frame render() {
        Frame frame = new Frame(minecraft, new BufferedImage(Minecraft.WIDTH, Minecraft.HEIGHT, BufferedImage.TYPE_INT_RGB));
        minecraft.render(frame);
        return frame;
    }

    /** A left click; returns whether the mod took it. */
    boolean click(int x, int y) {
        boolean taken = minecraft.mouseHandler.onPress(x, y, 0);
        minecraft.mouseHandler.onRelease(0);
        return taken;
    }

    /** Where menu entry i stands at 854x480 while the menu has not been moved. */
    boolean clickEntry(int index) {
        return click(130, 166 + 36 * index);
    }

    /** Rows 0 to 5 stand in the panel's right column, the others in its left one. */
    void clickRow(int row) {
        assertTrue(row <= 5 ? click(500, 176 + 22 * row) : click(250, 176 + 22 * (row - 6)));
    }

    /** Opens the panel, clicks the rows in turn and closes it again. */
    void panel(int... rows) {
        click(GEAR_X, GEAR_Y);
        for (int row : rows) clickRow(row);
        clickRow(12);
    }

    /** A left drag from one point to another, held past the mod's 250 ms before a release ends it. */
    void drag(int fromX, int fromY, int toX, int toY) throws InterruptedException {
        assertTrue(minecraft.mouseHandler.onPress(fromX, fromY, 0));
        minecraft.mouseHandler.onMove(toX, toY);
        render();
        minecraft.mouseHandler.onRelease(0);
        Thread.sleep(300);
        render();
    }

    void back() {
        minecraft.setScreen(minecraft.screen.lastScreen);
    }

    Properties properties(String file) throws Exception {
        Properties properties = new Properties();
        Path path = dir.resolve("config").resolve(file);
        if (Files.isRegularFile(path)) {
            try (InputStream in = Files.newInputStream(path)) {
                properties.load(in);
            }
        }
        return properties;
    }

    String menuSetting(String key) throws Exception {
        return properties("bravenor_ui_menu.properties").getProperty(key);
    }

    Object modStatic(String className, String fieldName) throws Exception {
        Class<?> type = mods.get(0).getClass().getClassLoader().loadClass("com.bravenor.ui.client." + className);
        Field field = type.getDeclaredField(fieldName);
        field.setAccessible(true);
        return field.get(null);
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20_000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) fail("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** A setting read while another thread may be writing the file. */
    boolean menuSettingIs(String key, String value) {
        try {
            return value.equals(menuSetting(key));
        } catch (Exception e) {
            return false;
        }
    }

    /** The colour left after a translucent black tint of the given alpha is drawn over it. */
    static int tinted(int rgb, int alpha) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            result |= ((rgb >> shift & 0xFF) * (255 - alpha) / 255) << shift;
        }
        return result;
    }

    static boolean near(int expected, int actual, int tolerance) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) > tolerance) return false;
        }
        return true;
    }

    /** A frame that also keeps where each text was last drawn. */
    static final class Frame extends GuiGraphics {
        final BufferedImage image;
        final Map<String, Point> texts = new LinkedHashMap<>();

        Frame(Minecraft minecraft, BufferedImage image) {
            super(minecraft, image.createGraphics());
            this.image = image;
        }

        @Override
        public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
            texts.put(text, new Point(x, y));
            return super.drawString(font, text, x, y, color, dropShadow);
        }

        int rgb(int x, int y) {
            return image.getRGB(x, y) & 0xFFFFFF;
        }

        boolean shows(String text) {
            return texts.containsKey(text);
        }
    }
}
