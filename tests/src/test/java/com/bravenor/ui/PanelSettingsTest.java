/*
 * Checks the panel's language, the per-entry display modes and the image picker by clicking
 * through a started game. A language passed to Game.start is written to options.txt, so labels are
 * compared against that language's strings. Entry modes are checked on screen and again after a
 * restart. The picker test follows a picked PNG from the dialog answer to the installed file and
 * then to the mod's dialog flag.
 */
package com.bravenor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.lwjgl.util.tinyfd.TinyFileDialogs;

/** The language, the button modes and the image picker, through the panel and menu clicks. */
class PanelSettingsTest {
    @Test
    void labelsAndPanelFollowTheGamesLanguage() throws Exception {
        // The language setting switches both the menu entries and the panel rows. Each failed
        // assertion prints the drawn texts, showing what was drawn instead.
        Game vietnamese = Game.start("vi", "vi_vn");
        vietnamese.click(Game.GEAR_X, Game.GEAR_Y);
        Game.Frame frame = vietnamese.render();
        for (String text : List.of("§lCHƠI ĐƠN", "§lTHOÁT", "Kéo nút: TẮT", "Chơi đơn: HIỆN")) {
            assertTrue(frame.shows(text), text + " in " + frame.texts.keySet());
        }
        Game english = Game.start("en", "en_us");
        english.click(Game.GEAR_X, Game.GEAR_Y);
        frame = english.render();
        for (String text : List.of("§lSINGLEPLAYER", "§lQUIT", "Move buttons: OFF", "Singleplayer: SHOW")) {
            assertTrue(frame.shows(text), text + " in " + frame.texts.keySet());
        }
    }

    @Test
    void hiddenTargetsStillOpenTheirScreensAndOffOnesDoNot() throws Exception {
        Game game = Game.start("modes", "en_us");
        // panel clicks row 5 once and closes with row 12. The first press hides Singleplayer, yet
        // its place still takes clicks and opens its screen.
        game.panel(5);
        assertFalse(game.render().shows("§lSINGLEPLAYER"), "hidden is not drawn");
        assertTrue(game.clickEntry(0));
        assertEquals("SelectWorldScreen", game.minecraft.screen.getClass().getSimpleName());
        // Returns to the title, which is the opened screen's lastScreen.
        game.back();
        // A second press turns Singleplayer off, so a click at its place leaves the title current.
        game.panel(5);
        game.clickEntry(0);
        assertSame(game.title, game.minecraft.screen, "off does not open");

        // Row 4 goes through the same two steps for the Multiplayer entry.
        game.panel(4);
        assertFalse(game.render().shows("§lMULTIPLAYER"));
        game.clickEntry(1);
        assertEquals("JoinMultiplayerScreen", game.minecraft.screen.getClass().getSimpleName());
        game.back();
        game.panel(4);
        game.clickEntry(1);
        assertSame(game.title, game.minecraft.screen);

        // The modes survive a restart. Row 11 turns them back to shown, both on screen and in
        // bravenor_ui_button_modes.properties.
        Game again = game.restart();
        again.click(Game.GEAR_X, Game.GEAR_Y);
        Game.Frame frame = again.render();
        assertTrue(frame.shows("All menu buttons: OFF") && frame.shows("Singleplayer: OFF"), frame.texts.keySet().toString());
        again.clickRow(11);
        frame = again.render();
        assertTrue(frame.shows("All menu buttons: SHOW") && frame.shows("Singleplayer: SHOW"), frame.texts.keySet().toString());
        assertTrue(frame.shows("§lSINGLEPLAYER"));
        assertEquals("shown", again.properties("bravenor_ui_button_modes.properties").getProperty("menu"));
    }

    @Test
    void pickedImageBecomesTheMenuBackground() throws Exception {
        Game game = Game.start("picker", null);
        BufferedImage picture = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        // One marker pixel at (3, 4) proves that the installed file holds the picked image's
        // content.
        picture.setRGB(3, 4, 0x123456);
        Path file = game.dir.resolve("chosen.png");
        ImageIO.write(picture, "png", file.toFile());
        TinyFileDialogs.answer = file.toString();

        game.click(Game.GEAR_X, Game.GEAR_Y);
        game.clickRow(2);
        Game.await("the picker", () -> game.menuSettingIs("backgroundMode", "3"));
        // The pick is copied to config/bravenor_ui/custom_menu.png. PNG is lossless, so the marker
        // reads back exactly.
        BufferedImage installed = ImageIO.read(game.dir.resolve("config/bravenor_ui/custom_menu.png").toFile());
        assertEquals(0x123456, installed.getRGB(3, 4) & 0xFFFFFF);
        Game.await("the picker to close", () -> {
            try {
                // imageDialogOpen is read through the mod's class loader via modStatic. Any
                // failure to read it counts as still open, and await tries again.
                return !(Boolean) game.modStatic("NicelightMenuRenderer", "imageDialogOpen");
            } catch (Exception e) {
                return false;
            }
        });
    }
}
