/*
 * Drives the player's own background choices from start to finish. Each test starts a fresh game,
 * writes an image or video into the game directory, makes it the file dialog's answer and clicks a
 * panel row. It then polls the saved menu settings, because the choice completes on another
 * thread. Rendered pixels are compared with Game.tinted, which models the dark tint drawn over the
 * background, so each expected colour is the source colour after that tint. Refused textures are
 * checked by reading native pixel addresses through reflection, and the video path needs an ffmpeg
 * executable on the PATH.
 */
package com.bravenor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

/** The player's own backgrounds, chosen on panel rows 2 and 3 and drawn through the game's textures. */
class BackgroundsTest {
    /**
     * Under the menu's 0x36 tint, RED becomes 0xA31919: each channel is scaled by 201 / 255, so
     * 0xD0 = 208 becomes 163 = 0xA3 and 0x20 = 32 becomes 25 = 0x19.
     */
    private static final int RED = 0xD02020;
    private static final int GREEN = 0x20C040;
    private static final int BLUE = 0x2040D0;

    @Test
    void menuImageIsDrawnCoverScaled() throws Exception {
        Game game = Game.start("menu-png", null);
        // 200x100 on 854x480 is scaled by 4.8 and cropped 53 px each side, so the green edge is cut.
        BufferedImage picture = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 200; x++) {
            // Five green columns at the left, red up to x 99, then blue from x 100. At a scale of
            // 4.8, the green band spans 24 screen pixels, which lies inside the 53 cropped.
            for (int y = 0; y < 100; y++) picture.setRGB(x, y, x < 5 ? GREEN : x < 100 ? RED : BLUE);
        }
        choose(game, picture, "png", 2);
        // Polling is needed because the picked file is installed off the click's thread. The
        // backgroundMode setting reads 3 once the custom image is in place.
        Game.await("the menu image", () -> game.menuSettingIs("backgroundMode", "3"));
        Game.Frame frame = game.render();
        // Screen x 5 maps to source x (5 + 53) / 4.8 = 12, inside the red band, and x 850 maps to
        // (850 + 53) / 4.8 = 188, inside the blue band. A stretched image would instead put green
        // at x 5, since 5 * 200 / 854 = 1.
        assertTrue(Game.near(Game.tinted(RED, 0x36), frame.rgb(5, 240), 4), Integer.toHexString(frame.rgb(5, 240)));
        assertTrue(Game.near(Game.tinted(BLUE, 0x36), frame.rgb(850, 240), 4), Integer.toHexString(frame.rgb(850, 240)));
    }

    @Test
    void loadingImageIsDrawnOnALoadingScreen() throws Exception {
        Game game = Game.start("loading-png", null);
        // Row 3 picks the loading-screen background rather than the menu one.
        choose(game, solid(GREEN), "png", 3);
        Game.await("the loading image", () -> game.menuSettingIs("customLoadingEnabled", "true"));
        // The loading background shows only once a loading screen is current, and it is tinted by
        // 0x4A, darker than the menu's tint. For example, GREEN's 0xC0 channel becomes 192 * 181 /
        // 255 = 136.
        game.minecraft.setScreen(new LevelLoadingScreen(game.title));
        assertTrue(Game.near(Game.tinted(GREEN, 0x4A), game.render().rgb(600, 50), 4));
    }

    @Test
    void menuGifShowsBothFramesInTurn() throws Exception {
        Game game = Game.start("menu-gif", null);
        Path file = game.dir.resolve("chosen.gif");
        // A two-frame GIF is written through ImageIO's sequence API, because choose writes only a
        // single frame.
        ImageWriter writer = ImageIO.getImageWritersByFormatName("gif").next();
        try (ImageOutputStream out = ImageIO.createImageOutputStream(file.toFile())) {
            writer.setOutput(out);
            writer.prepareWriteSequence(null);
            writer.writeToSequence(new IIOImage(solid(RED), null, null), null);
            writer.writeToSequence(new IIOImage(solid(BLUE), null, null), null);
            writer.endWriteSequence();
        }
        // The answer must be set before row 2 is clicked, because that click opens the dialog that
        // reads it.
        TinyFileDialogs.answer = file.toString();
        game.click(Game.GEAR_X, Game.GEAR_Y);
        game.clickRow(2);
        Game.await("the GIF", () -> game.menuSettingIs("backgroundMode", "3"));
        // Array elements let the lambda keep what it has seen across await's repeated polls. The
        // two frames may therefore appear in either order and on different renders.
        boolean[] seen = new boolean[2];
        Game.await("both GIF frames", () -> {
            int rgb = game.render().rgb(5, 240);
            seen[0] |= Game.near(Game.tinted(RED, 0x36), rgb, 6);
            seen[1] |= Game.near(Game.tinted(BLUE, 0x36), rgb, 6);
            return seen[0] && seen[1];
        });
    }

    @Test
    void texturesTheGameRefusesAreClosedBeforeTheNextTry() throws Exception {
        // Concurrent collections are used, because await's lambda reads them while the mod may
        // still be adding to them.
        List<DynamicTexture> refused = new CopyOnWriteArrayList<>();
        Set<String> locations = ConcurrentHashMap.newKeySet();
        // Every registration is recorded and then refused with an exception, so no texture is ever
        // accepted and the mod keeps retrying.
        TextureManager manager = new TextureManager() {
            @Override
            public void register(ResourceLocation location, AbstractTexture texture) {
                refused.add((DynamicTexture) texture);
                locations.add(location.getPath());
                throw new IllegalStateException("refused");
            }
        };
        Game first = Game.start("refused", null);
        // The second start over the same directory swaps in a client whose getTextureManager
        // returns the refusing manager. The first start only provides the directory.
        Game game = first.restart(new Minecraft(first.dir.toFile()) {
            @Override
            public TextureManager getTextureManager() {
                return manager;
            }
        });
        // A GIF is chosen as the menu background through row 2.
        choose(game, solid(RED), "gif", 2);
        // The GIF's frame and the picture written beside it, each tried again on every frame.
        Game.await("both textures refused twice", () -> {
            game.render();
            // Two distinct locations with at least four refusals means at least two retries
            // followed the first attempts, so a texture was closed and replaced at least once
            // before the check below.
            return locations.size() == 2 && refused.size() >= 4;
        });
        // DynamicTexture keeps its NativeImage in a field named pixels, and NativeImage keeps its
        // native memory address in a long field of the same name.
        Field image = DynamicTexture.class.getDeclaredField("pixels");
        image.setAccessible(true);
        Field address = NativeImage.class.getDeclaredField("pixels");
        address.setAccessible(true);
        // An address of 0 means the image's native memory was released. Every texture the manager
        // threw on must therefore have been closed rather than left allocated.
        for (DynamicTexture texture : refused) assertEquals(0L, address.getLong(image.get(texture)));
    }

    @Test
    void loadingVideoIsTurnedIntoFramesAndDrawn() throws Exception {
        Game game = Game.start("loading-mp4", null);
        Path file = game.dir.resolve("chosen.mp4");
        // ffmpeg's lavfi colour source writes a one-second 64x36 clip whose colour comes from
        // RED's hex digits.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i",
                "color=c=0x" + Integer.toHexString(RED) + ":s=64x36:d=1", "-pix_fmt", "yuv420p", file.toString())
                .inheritIO().start();
        // Exit code 0 is required, so this test cannot pass on a machine without ffmpeg.
        assertEquals(0, ffmpeg.waitFor());
        TinyFileDialogs.answer = file.toString();
        game.click(Game.GEAR_X, Game.GEAR_Y);
        game.clickRow(3);
        Game.await("the video", () -> game.menuSettingIs("customLoadingEnabled", "true"));
        game.minecraft.setScreen(new LevelLoadingScreen(game.title));
        // Tolerance 12 leaves room for the colour shift that yuv420p encoding puts on a solid
        // colour.
        Game.await("a video frame on screen", () -> Game.near(Game.tinted(RED, 0x4A), game.render().rgb(600, 50), 12));
        // The video is split into image files named with a frame_ prefix. The stream is closed by
        // try-with-resources because Files.list holds a directory handle open.
        try (Stream<Path> frames = Files.list(game.dir.resolve("config/bravenor_ui/loading_video_frames"))) {
            assertTrue(frames.anyMatch(path -> path.getFileName().toString().startsWith("frame_")));
        }
    }

    @Test
    void fpsRowCyclesThePresetsAndKeepsThem() throws Exception {
        Game game = Game.start("fps", null);
        game.click(Game.GEAR_X, Game.GEAR_Y);
        // Row 13 sits in the left column at y 176 + 22 * 7 = 330. Each click steps to the next
        // preset, wraps from 60 to 15, and is saved at once, since the file is read right after
        // each click without waiting.
        for (String fps : new String[] {"24", "30", "45", "60", "15"}) {
            game.clickRow(13);
            assertEquals(fps, game.properties("bravenor_ui/media.properties").getProperty("maxFps"));
        }
        // The last row stands whole inside the panel: a click on its text's lower half is taken.
        Point text = game.render().texts.get("Animation FPS: 15");
        // A click at text.y + 8 is still taken as row 13, and it wraps 15 back to 24.
        game.click(text.x, text.y + 8);
        assertEquals("24", game.properties("bravenor_ui/media.properties").getProperty("maxFps"));
    }

    /**
     * Because the image is one colour, any scaling or cropping leaves every covered screen pixel
     * that colour, so sampled points need no mapping.
     */
    private static BufferedImage solid(int rgb) {
        BufferedImage picture = new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 40; x++) {
            for (int y = 0; y < 20; y++) picture.setRGB(x, y, rgb);
        }
        return picture;
    }

    /**
     * Writes the picture as chosen.<format> in the game directory, makes it the dialog's answer,
     * then clicks the gear and the row. The gear toggles the panel, so the panel must be closed
     * when this is called.
     */
    private static void choose(Game game, BufferedImage picture, String format, int row) throws Exception {
        Path file = game.dir.resolve("chosen." + format);
        ImageIO.write(picture, format, file.toFile());
        TinyFileDialogs.answer = file.toString();
        game.click(Game.GEAR_X, Game.GEAR_Y);
        game.clickRow(row);
    }
}
