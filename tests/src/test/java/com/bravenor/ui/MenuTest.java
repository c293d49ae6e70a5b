/*
 * Checks how the mod replaces the title and loading screens, by posting events and by clicking
 * through the Game helper. The tests cover which handlers the loader registers and what is drawn
 * in place of the vanilla buttons. They also cover where each entry's click leads and the settings
 * panel opened by the gear. Finally, they check how drags and panel rows are written to
 * bravenor_ui_menu.properties and read back by a restarted game. Positions assume the 854x480
 * screen and the menu's default place unless a test moves it.
 */
package com.bravenor.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Point;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.LevelLoadingScreen;
import net.minecraft.client.gui.screens.OptionsScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.EventBus;

/** The title and loading screens, as the stand-in client posts their events to the mod. */
class MenuTest {
    /**
     * Background colours before tinting: the first is expected on the title screen, the second on
     * the loading screen.
     */
    private static final int WORLD_BACKGROUND = 0x1E3A6E;
    private static final int PURPLE_BACKGROUND = 0x5E2E9E;

    @Test
    void loaderConstructsTheModAndRegistersItsThreeHandlers() throws Exception {
        Game game = Game.start("loader", null);
        assertEquals(1, game.mods.size());
        assertEquals("com.bravenor.ui.BraveNorUI", game.mods.get(0).getClass().getName());
        // The bus keeps its handler methods in a private listeners list in registration order, so
        // the expected list also pins that order.
        Field field = EventBus.class.getDeclaredField("listeners");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        List<Method> listeners = (List<Method>) field.get(game.minecraft.eventBus);
        assertEquals(List.of("onScreenRenderPre", "onMouseButtonPressedPre", "onScreenRenderPost"),
                listeners.stream().map(Method::getName).toList());
        assertTrue(listeners.stream().allMatch(m -> m.getDeclaringClass().getSimpleName().equals("NicelightClientEvents")));
    }

    @Test
    void titleScreenIsDrawnByTheModOverTheBundledBackground() throws Exception {
        Game game = Game.start("title", null);
        // A frame of the full 854x480 size, so the Pre handler sees the same screen area as a real
        // render.
        Game.Frame frame = new Game.Frame(game.minecraft, new BufferedImage(854, 480, BufferedImage.TYPE_INT_RGB));
        ScreenEvent.Render.Pre pre = new ScreenEvent.Render.Pre(game.title, frame, 0, 0, 0F);
        // post must return true, which Forge's bus reports for a cancelled event. The vanilla
        // buttons in renderables must be left neither visible nor active, so only the mod's own
        // entries remain.
        assertTrue(game.minecraft.eventBus.post(pre));
        @SuppressWarnings("unchecked")
        List<Button> buttons = (List<Button>) field(game.title, "renderables");
        assertFalse(buttons.isEmpty());
        assertTrue(buttons.stream().noneMatch(b -> b.visible || b.active));

        frame = game.render();
        // §l is the game's bold formatting code. The mod draws its own upper-case labels, while
        // the vanilla "Singleplayer" text must not appear.
        for (String label : List.of("§lSINGLEPLAYER", "§lMULTIPLAYER", "§lMODS", "§lREALMS", "§lOPTIONS", "§lQUIT")) {
            assertTrue(frame.shows(label), label);
        }
        assertFalse(frame.shows("Singleplayer"), "the vanilla buttons are not drawn");
        // The pixel at (600, 50) must be the world background under the 0x36 tint: each channel is
        // scaled by 201 / 255, so 0x1E3A6E becomes about 0x172D56.
        assertTrue(Game.near(Game.tinted(WORLD_BACKGROUND, 0x36), frame.rgb(600, 50), 4));
        assertEquals(0xB55CFF, frame.rgb(10, 16), "gear ring");
    }

    @Test
    void leftClicksOpenEachEntrysScreenAndQuitStops() throws Exception {
        Game game = Game.start("clicks", null);
        // Entries 0 to 4 in menu order. Entry i is clicked at (130, 166 + 36 * i), so Realms,
        // entry 3, is clicked at y 274.
        String[] screens = {"SelectWorldScreen", "JoinMultiplayerScreen", "ModListScreen", "RealmsMainScreen", "OptionsScreen"};
        for (int i = 0; i < screens.length; i++) {
            // The title is made current again before each click, because the previous click left
            // another screen current.
            game.minecraft.setScreen(game.title);
            assertTrue(game.clickEntry(i));
            assertEquals(screens[i], game.minecraft.screen.getClass().getSimpleName());
            // Each opened screen must lead back to the title screen as its lastScreen.
            assertSame(game.title, game.minecraft.screen.lastScreen);
        }
        // The options screen must get the client's own options object.
        assertSame(game.minecraft.options, ((OptionsScreen) game.minecraft.screen).options);

        game.minecraft.setScreen(game.title);
        // Button 1 is a right click. It must fall through without being taken, leaving the title
        // current.
        assertFalse(game.minecraft.mouseHandler.onPress(130, 166, 1), "a right click is not taken");
        assertSame(game.title, game.minecraft.screen);
        // Entry 5 is Quit, which stops the client by clearing running.
        assertTrue(game.clickEntry(5));
        assertFalse(game.minecraft.running);

        // The game's client has other methods that take a screen; the entry still sets the screen.
        Game again = game.restart(new Minecraft(game.dir.toFile()) {
            // This override is a no-op. The Singleplayer entry must still change the current
            // screen, so the entry does not depend on this method.
            public void clearLevel(Screen next) {
            }
        });
        assertTrue(again.clickEntry(0));
        assertEquals("SelectWorldScreen", again.minecraft.screen.getClass().getSimpleName());
    }

    @Test
    void loadingScreenShowsTheLoadingBackgroundAndAPercentage() throws Exception {
        Game game = Game.start("loading", null);
        // The loading screen's parent is the title screen.
        game.minecraft.setScreen(new LevelLoadingScreen(game.title));
        Game.Frame frame = game.render();
        // Under the 0x4A tint, PURPLE_BACKGROUND's 0x5E channel becomes 94 * 181 / 255 = 66.
        assertTrue(Game.near(Game.tinted(PURPLE_BACKGROUND, 0x4A), frame.rgb(600, 50), 4));
        // Any text made of digits followed by a percent sign is accepted, because the value
        // depends on load progress. The vanilla "Loading world" label must not appear.
        assertTrue(frame.texts.keySet().stream().anyMatch(text -> text.matches("\\d+%")), frame.texts.toString());
        assertFalse(frame.shows("Loading world"));
    }

    @Test
    void gearOpensAndClosesThePanelAndClicksBetweenRowsAreSwallowed() throws Exception {
        Game game = Game.start("gear", null);
        assertFalse(game.render().shows("§lINTERFACE SETTINGS"));
        // The gear click is taken and toggles the panel, whose bold title marks it as open.
        assertTrue(game.click(Game.GEAR_X, Game.GEAR_Y));
        assertTrue(game.render().shows("§lINTERFACE SETTINGS"));
        // Between rows 7 and 8, over the Multiplayer entry that the panel covers.
        assertTrue(game.click(200, 202));
        // The click is swallowed by the open panel: the title stays current instead of Multiplayer
        // opening, and the panel stays open.
        assertSame(game.title, game.minecraft.screen);
        assertTrue(game.render().shows("§lINTERFACE SETTINGS"));
        assertTrue(game.click(Game.GEAR_X, Game.GEAR_Y));
        assertFalse(game.render().shows("§lINTERFACE SETTINGS"));
    }

    @Test
    void panelMovesTheMenuCyclesTheBackgroundResetsAndCloses() throws Exception {
        Game game = Game.start("panel", null);
        game.click(Game.GEAR_X, Game.GEAR_Y);
        // Row 0 steps dragMode and row 1 steps backgroundMode. Each click is saved straight to the
        // menu properties, since they are read back without waiting.
        game.clickRow(0);
        assertEquals("1", game.menuSetting("dragMode"));
        game.clickRow(1);
        assertEquals("1", game.menuSetting("backgroundMode"));
        game.clickRow(1);
        assertEquals("2", game.menuSetting("backgroundMode"));
        // Background mode 2 draws a dark background, checked at (600, 50) to within 3 per channel.
        assertTrue(Game.near(0x0E0B16, game.render().rgb(600, 50), 3), "dark background");
        // Row 12 closes the panel.
        game.clickRow(12);
        assertFalse(game.render().shows("§lINTERFACE SETTINGS"));

        // Group: the whole menu follows the cursor, grabbed 24 px right and 6 px below its corner.
        game.drag(130, 166, 300, 200);
        // The menu's corner follows the cursor minus the grab offset: 300 - 24 = 276 and 200 - 6 =
        // 194.
        assertEquals("276", game.menuSetting("menuX"));
        assertEquals("194", game.menuSetting("menuY"));
        // Single: the Mods entry alone moves from (276, 266) to (476, 394).
        game.panel(0);
        assertEquals("2", game.menuSetting("dragMode"));
        // Mods, entry 2, is drawn 72 px below Singleplayer at (276, 266). It is grabbed 24, 6 into
        // its box and dropped at (500, 400), which gives an offset of 200, 128 from its place in
        // the group.
        game.drag(300, 272, 500, 400);
        assertEquals("200", game.menuSetting("button2OffsetX"));
        assertEquals("128", game.menuSetting("button2OffsetY"));

        // A new client over the same directory must draw from the saved file alone.
        Game again = game.restart();
        Game.Frame frame = again.render();
        assertEquals(new Point(276, 194), frame.texts.get("§lSINGLEPLAYER"));
        assertEquals(new Point(476, 394), frame.texts.get("§lMODS"));
        again.click(Game.GEAR_X, Game.GEAR_Y);
        // Row 11 resets everything: menuX and menuY go back to -1, which puts Singleplayer at its
        // default (106, 160), and the modes and offsets go back to 0. That default is 24, 6 up and
        // left of the first entry's click point (130, 166), matching the grab offset above.
        again.clickRow(11);
        for (String key : List.of("menuX", "menuY")) assertEquals("-1", again.menuSetting(key));
        for (String key : List.of("dragMode", "backgroundMode", "button2OffsetX", "button2OffsetY")) {
            assertEquals("0", again.menuSetting(key), key);
        }
        assertEquals(new Point(106, 160), again.render().texts.get("§lSINGLEPLAYER"));
        again.clickRow(12);
        assertFalse(again.render().shows("§lINTERFACE SETTINGS"));
    }

    /**
     * Reads a private field declared on the target's own class; getDeclaredField does not search
     * superclasses.
     */
    private static Object field(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
