/*
 * Draws a custom title menu and a loading overlay onto whatever graphics object it is handed, and
 * turns title-menu clicks into screen changes or a quit. All drawing and screen switching go
 * through reflection: each drawing helper scans the graphics object's methods for a matching
 * parameter shape and invokes the first that runs, so no drawing API is linked directly.
 * MenuLayout is rebuilt from the screen size for both rendering and clicking, so the highlighted
 * item and the clicked item come from the same geometry. The loading percentage depends on static
 * timing fields shared across every renderLoading call.
 */
package com.bravenor.ui.client;

import java.lang.reflect.Method;
import java.util.Locale;

import net.minecraft.resources.ResourceLocation;

final class NicelightRenderer {
    private static final ResourceLocation TITLE_BG = new ResourceLocation("bravenor_ui", "textures/gui/bravenor_loading.png");
    private static final ResourceLocation LOADING_BG = new ResourceLocation("bravenor_ui", "textures/gui/bravenor_world_loading.png");
    /**
     * The order is load-bearing: index i is drawn at itemY(i) and runs case i of runMenuAction's
     * switch.
     */
    private static final String[] LABELS = {"CHOI DON", "CHOI MANG", "MODS", "REALMS", "TUY CHON", "THOAT"};

    private NicelightRenderer() {}

    /**
     * Matches any class whose lowercased name contains "titlescreen", so subclasses or wrappers
     * with that word also count; null gives false.
     */
    static boolean isTitle(Object screen) {
        if (screen == null) return false;
        return screen.getClass().getName().toLowerCase(Locale.ROOT).contains("titlescreen");
    }

    /**
     * The short terms at the end already cover several longer ones, e.g.
     * "downloadingterrainscreen" contains "loading" and both dirt message screens contain "dirt",
     * so any class name holding these words is treated as loading.
     */
    static boolean isLoadingLike(Object screen) {
        if (screen == null) return false;
        String n = screen.getClass().getName().toLowerCase(Locale.ROOT);
        return n.contains("receivinglevelscreen")
                || n.contains("levelloadingscreen")
                || n.contains("progressscreen")
                || n.contains("connectscreen")
                || n.contains("downloadingterrainscreen")
                || n.contains("genericdirtmessagescreen")
                || n.contains("dirtmessagescreen")
                || n.contains("dirt")
                || n.contains("reading")
                || n.contains("working")
                || n.contains("loading")
                || n.contains("progress");
    }

    static void renderTitle(Object graphics, int width, int height, int mouseX, int mouseY, float partialTick) {
        renderBase(graphics, TITLE_BG, width, height, 0x36000000);
        MenuLayout layout = MenuLayout.of(width, height);
        renderMenu(graphics, layout, mouseX, mouseY);
    }

    /**
     * Wall-clock millis when the current load's count began; 0 means no load has been drawn yet.
     */
    private static long loadingStartedAt = 0L;
    /**
     * Time of the last drawn loading frame, used to detect the one-second gap that starts a new
     * count.
     */
    private static long loadingDrawnAt = 0L;

    static void renderLoading(Object graphics, int width, int height, float partialTick) {
        renderBase(graphics, LOADING_BG, width, height, 0x4A000000);
        long now = System.currentTimeMillis();
        // The timer starts on first use and restarts with a new load: the screens of one load are
        // drawn frame after frame, so a second with none drawn ends it.
        if (loadingStartedAt <= 0L || now - loadingDrawnAt > 1000L) loadingStartedAt = now;
        loadingDrawnAt = now;
        // The figure comes only from elapsed time, not from real progress: it starts at 6, gains
        // one per 115 ms and stops at 99, e.g. 2300 ms gives 6 + 20 = 26, and 99 is reached after
        // about 10.7 seconds.
        int pct = Math.min(99, 6 + (int)Math.max(0L, now - loadingStartedAt) / 115);
        int cx = width / 2;
        // Sits 32 pixels above the bottom edge but never higher than y 24, e.g. height 40 gives
        // 24.
        int y = Math.max(24, height - 32);
        drawCentered(graphics, "LOADING WORLD... " + pct + "%", cx, y, 0xFFD7B6FF);
    }

    /**
     * Returns false when the cursor is over no item or the item's action fails, true when the
     * action reported success.
     */
    static boolean clickTitle(Object screen, int width, int height, int mouseX, int mouseY) {
        MenuLayout layout = MenuLayout.of(width, height);
        int hover = layout.hoverIndex(mouseX, mouseY);
        if (hover < 0) return false;
        return runMenuAction(hover, screen);
    }

    private static void renderMenu(Object graphics, MenuLayout layout, int mouseX, int mouseY) {
        int hover = layout.hoverIndex(mouseX, mouseY);
        for (int i = 0; i < LABELS.length; i++) {
            int y = layout.itemY(i);
            int color = i == hover ? 0xFFFFFFFF : 0xFFEADAFE;
            drawString(graphics, LABELS[i], layout.menuX, y, color);
        }
    }


    /**
     * Builds a figure from filled rectangles scaled by s, with x as its centre line and y as its
     * top; bounce is plus or minus 2s by frame parity, so the two legs shift by s in opposite
     * directions on alternate frames.
     */
    private static void drawRunner(Object graphics, int x, int y, int s, int frame) {
        int light = 0xEE16101F;
        int bodyDark = 0xFF3B275E;
        int cape = 0xFFD7A2FF;
        int shade = 0xCC6E35C8;
        int bounce = ((frame & 1) == 0) ? s * 2 : -s * 2;

        // head
        fill(graphics, x - 2 * s, y, x + 2 * s, y + 4 * s, light);
        // body
        fill(graphics, x - 3 * s, y + 4 * s, x + 3 * s, y + 10 * s, bodyDark);
        fill(graphics, x - 5 * s, y + 5 * s, x + 5 * s, y + 8 * s, light);
        // cape flapping
        fill(graphics, x - 7 * s, y + 6 * s, x - 3 * s, y + 14 * s, shade);
        fill(graphics, x - 6 * s, y + 8 * s, x - 4 * s, y + 13 * s, light);
        fill(graphics, x + 4 * s, y + 8 * s, x + 6 * s, y + 13 * s, light);
        // legs running
        fill(graphics, x - 3 * s + bounce / 2, y + 10 * s, x - 1 * s + bounce / 2, y + 17 * s, light);
        fill(graphics, x + 1 * s - bounce / 2, y + 10 * s, x + 3 * s - bounce / 2, y + 17 * s, light);
        // tail
        fill(graphics, x + 6 * s, y + 12 * s, x + 7 * s, y + 19 * s, cape);
        fill(graphics, x + 7 * s, y + 18 * s, x + 11 * s, y + 19 * s, cape);
    }

    /**
     * The texture is stretched over the whole screen, or an opaque dark fill stands in when no
     * blit method accepted the call; the translucent tint is then laid over either.
     */
    private static void renderBase(Object graphics, ResourceLocation tex, int w, int h, int tintArgb) {
        if (!blitCover(graphics, tex, 0, 0, w, h)) {
            fill(graphics, 0, 0, w, h, 0xFF080610);
        }
        fill(graphics, 0, 0, w, h, tintArgb);
    }


    /**
     * Any Throwable, such as a screen class that cannot be found, becomes false so a click never
     * propagates an exception.
     */
    private static boolean runMenuAction(int index, Object screen) {
        try {
            return switch (index) {
                case 0 -> openScreen("net.minecraft.client.gui.screens.worldselection.SelectWorldScreen", screen);
                case 1 -> openScreen("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen", screen);
                case 2 -> openScreen("net.minecraftforge.client.gui.ModListScreen", screen);
                case 3 -> openScreen("com.mojang.realmsclient.RealmsMainScreen", screen);
                case 4 -> openOptionsScreen(screen);
                case 5 -> quitMinecraft();
                default -> false;
            };
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean openScreen(String className, Object lastScreen) {
        // The previous screen is the sole constructor argument, so construction fails for a class
        // that has no matching constructor.
        Object s = NicelightReflection.construct(className, lastScreen);
        return s != null && NicelightReflection.setScreen(s);
    }

    private static boolean openOptionsScreen(Object lastScreen) {
        // OptionsScreen is built from the previous screen and the game options.
        Object mc = NicelightReflection.minecraft();
        Object options = NicelightReflection.minecraftOptions(mc);
        // Without the options object the two-argument constructor cannot be matched, so the click
        // is reported as unhandled.
        if (options == null) return false;
        Object s = NicelightReflection.construct("net.minecraft.client.gui.screens.OptionsScreen", lastScreen, options);
        return s != null && NicelightReflection.setScreen(s);
    }

    private static boolean quitMinecraft() {
        Object mc = NicelightReflection.minecraft();
        if (mc != null) {
            // Names are tried in order and only the first no-argument match that runs is invoked,
            // so a stop that schedules the shutdown is not followed by close or destroy freeing
            // the window mid-frame. A failure in one moves on to the next.
            String[] candidates = {"scheduleStop", "stop", "close", "destroy", "m_91398_", "m_91020_"};
            search:
            for (String name : candidates) {
                // Every method of the game object's class is scanned once per candidate name, so
                // earlier names take priority over later ones.
                for (Method m : NicelightReflection.allMethods(mc.getClass())) {
                    try {
                        if (m.getName().equals(name) && m.getParameterCount() == 0) {
                            m.setAccessible(true);
                            m.invoke(mc);
                            break search;
                        }
                    } catch (Throwable ignored) {}
                }
            }
        }
        // A fallback exit that runs whether or not a stop method was found: it waits 250 ms so a
        // scheduled stop can proceed, then exits, and reaches halt only if exit throws.
        Thread killer = new Thread(() -> {
            try { Thread.sleep(250L); } catch (Throwable ignored) {}
            try { System.exit(0); } catch (Throwable ignored) {}
            try { Runtime.getRuntime().halt(0); } catch (Throwable ignored) {}
        }, "BraveNor-ForceQuit");
        // A non-daemon thread keeps the JVM alive until it has run, so the forced exit cannot be
        // skipped by the JVM ending early.
        killer.setDaemon(false);
        killer.start();
        // Always true, since the forced exit thread has been started whatever the reflective calls
        // did.
        return true;
    }


    private static boolean blitCover(Object graphics, ResourceLocation tex, int x, int y, int w, int h) {
        // Zero or negative sizes report failure, which makes renderBase fall back to a plain fill.
        if (graphics == null || w <= 0 || h <= 0) return false;
        // Takes the first method with eleven parameters of this exact shape that runs without
        // throwing; a method that throws is skipped and the search continues.
        for (Method m : NicelightReflection.allMethods(graphics.getClass())) {
            try {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 11 && isResourceLocation(p[0]) && p[1] == int.class && p[2] == int.class && p[3] == int.class && p[4] == int.class
                        && p[5] == float.class && p[6] == float.class && p[7] == int.class && p[8] == int.class && p[9] == int.class && p[10] == int.class) {
                    m.setAccessible(true);
                    m.invoke(graphics, tex, x, y, w, h, 0f, 0f, 1920, 1080, 1920, 1080);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        // Fallback: a blit taking the texture followed by eight int arguments
        for (Method m : NicelightReflection.allMethods(graphics.getClass())) {
            try {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 9 && isResourceLocation(p[0]) && p[1] == int.class && p[2] == int.class && p[3] == int.class && p[4] == int.class
                        && p[5] == int.class && p[6] == int.class && p[7] == int.class && p[8] == int.class) {
                    m.setAccessible(true);
                    m.invoke(graphics, tex, x, y, 0, 0, w, h, 1920, 1080);
                    return true;
                }
            } catch (Throwable ignored) {}
        }
        return false;
    }

    private static boolean isResourceLocation(Class<?> c) {
        return c != null && "net.minecraft.resources.ResourceLocation".equals(c.getName());
    }

    private static void fill(Object graphics, int x1, int y1, int x2, int y2, int color) {
        // Empty or inverted rectangles draw nothing; if no five-int method exists or all of them
        // throw, nothing is drawn and no error surfaces.
        if (graphics == null || x2 <= x1 || y2 <= y1) return;
        for (Method m : NicelightReflection.allMethods(graphics.getClass())) {
            try {
                Class<?>[] p = m.getParameterTypes();
                if (p.length == 5 && p[0] == int.class && p[1] == int.class && p[2] == int.class && p[3] == int.class && p[4] == int.class) {
                    m.setAccessible(true);
                    m.invoke(graphics, x1, y1, x2, y2, color);
                    return;
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void drawString(Object graphics, String text, int x, int y, int color) {
        Object font = NicelightReflection.minecraftFont();
        // The font is fetched before the checks; a null font, graphics object or text draws
        // nothing.
        if (graphics == null || font == null || text == null) return;
        for (Method m : NicelightReflection.allMethods(graphics.getClass())) {
            try {
                Class<?>[] p = m.getParameterTypes();
                // isInstance accepts any first parameter type the font object can be assigned to,
                // including its supertypes.
                if (p.length == 5 && p[0].isInstance(font) && p[1] == String.class && p[2] == int.class && p[3] == int.class && p[4] == int.class) {
                    m.setAccessible(true);
                    m.invoke(graphics, font, text, x, y, color);
                    return;
                }
                // The six-parameter variant receives true for its trailing boolean.
                if (p.length == 6 && p[0].isInstance(font) && p[1] == String.class && p[2] == int.class && p[3] == int.class && p[4] == int.class && p[5] == boolean.class) {
                    m.setAccessible(true);
                    m.invoke(graphics, font, text, x, y, color, true);
                    return;
                }
            } catch (Throwable ignored) {}
        }
    }

    private static void drawCentered(Object graphics, String text, int cx, int y, int color) {
        // Approximates the text width at 6 pixels per character.
        int approxWidth = Math.max(0, text.length() * 6);
        drawString(graphics, text, cx - approxWidth / 2, y, color);
    }

    /**
     * Immutable geometry for the six menu items, with a fixed hit width of 118 and hit height of
     * 12.
     */
    static final class MenuLayout {
        final int menuX, startY, gap, hitW, hitH;
        private MenuLayout(int menuX, int startY, int gap, int hitW, int hitH) {
            this.menuX = menuX; this.startY = startY; this.gap = gap; this.hitW = hitW; this.hitH = hitH;
        }
        static MenuLayout of(int w, int h) {
            // For an 854 by 480 screen: menuX is 106, startY is 160 and gap is 48 clamped to 40,
            // so items sit at y 160, 200 and so on up to 360.
            int menuX = Math.max(78, Math.min(115, w / 8));
            int startY = Math.max(80, h / 3);
            int gap = Math.max(28, Math.min(40, h / 10));
            return new MenuLayout(menuX, startY, gap, 118, 12);
        }
        int itemY(int i) { return startY + i * gap; }
        int hoverIndex(int mouseX, int mouseY) {
            for (int i = 0; i < LABELS.length; i++) {
                int y = itemY(i);
                // The hit box runs from 12 pixels left of menuX to 118 right of it, and from 4
                // above to 20 below the item's y, which is 25 rows; with the minimum gap of 28
                // neighbouring boxes never overlap.
                if (mouseX >= menuX - 12 && mouseX <= menuX + hitW && mouseY >= y - 4 && mouseY <= y + hitH + 8) return i;
            }
            return -1;
        }
    }
}
