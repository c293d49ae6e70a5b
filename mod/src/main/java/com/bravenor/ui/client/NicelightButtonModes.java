package com.bravenor.ui.client;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;

/**
 * Whether a hidden menu or button still takes clicks. The whole menu and each of the six buttons
 * have a mode, advanced by a click on its panel row: shown, then hidden (not drawn, still
 * clickable), then off (not drawn, not clickable), then shown again. A visible target always
 * reads as shown, so the modes agree with the visibility kept in bravenor_ui_menu.properties.
 */
final class NicelightButtonModes {
    private static final int SHOWN = 0;
    private static final int HIDDEN = 1;
    private static final int OFF = 2;
    private static final String[] MODE_KEYS = {"shown", "hidden", "off"};
    /**
     * Slots 0 to 5 are the buttons in LABELS order, slot 6 is the whole menu.
     */
    private static final int MENU = 6;
    private static final Path FILE = NicelightAnimatedBackground.CONFIG_DIR.resolve("bravenor_ui_button_modes.properties");
    private static int[] modes;

    private NicelightButtonModes() {
    }

    /**
     * Returns 1 or 0 for row 4 (the menu now shown or not), 2 for rows 5 to 10 after setting
     * visible[row - 5], and -1 for any other row, which is left unchanged.
     */
    static int handlePanelRow(int row, boolean[] visible, boolean menuVisible) {
        if (row < 4 || row > 10) return -1;
        int slot = row == 4 ? MENU : row - 5;
        boolean shown = row == 4 ? menuVisible : visible[slot];
        int next = (mode(slot, shown) + 1) % MODE_KEYS.length;
        modes[slot] = next;
        save();
        if (row == 4) return next == SHOWN ? 1 : 0;
        visible[slot] = next == SHOWN;
        return 2;
    }

    static String panelRowText(int row, boolean[] visible, boolean menuVisible) {
        if (row < 4 || row > 10) return null;
        boolean english = NicelightI18n.english();
        String name = row == 4 ? (english ? "All menu buttons" : "Toàn bộ nút") : buttonNames(english)[row - 5];
        int mode = row == 4 ? mode(MENU, menuVisible) : mode(row - 5, visible[row - 5]);
        String[] modeNames = english ? new String[]{"SHOW", "HIDE", "OFF"} : new String[]{"HIỆN", "ẨN", "TẮT"};
        return name + ": " + modeNames[mode];
    }

    static boolean isGlobalClickable(boolean menuVisible) {
        return mode(MENU, menuVisible) != OFF;
    }

    static boolean isButtonClickable(int index, boolean[] visible) {
        return mode(index, visible[index]) != OFF;
    }

    static void reset(boolean[] visible) {
        load();
        Arrays.fill(modes, SHOWN);
        Arrays.fill(visible, true);
        save();
        // resetConfig saved the menu settings before calling here, so the mirror is rebuilt once
        // more; after a row click NicelightMenuRenderer's own save rebuilds it.
        NicelightAnimatedBackground.syncUnifiedConfig();
    }

    private static int mode(int slot, boolean shown) {
        load();
        if (shown) return SHOWN;
        return modes[slot] == OFF ? OFF : HIDDEN;
    }

    /**
     * Loaded on first use. A missing file or an unknown value reads as shown.
     */
    private static void load() {
        if (modes != null) return;
        modes = new int[MENU + 1];
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(FILE)) {
            properties.load(in);
        } catch (Throwable ignored) {
        }
        for (int slot = 0; slot < modes.length; slot++) {
            modes[slot] = Math.max(0, Arrays.asList(MODE_KEYS).indexOf(properties.getProperty(key(slot), "")));
        }
    }

    private static void save() {
        Properties properties = new Properties();
        for (int slot = 0; slot < modes.length; slot++) properties.setProperty(key(slot), MODE_KEYS[modes[slot]]);
        try {
            Files.createDirectories(FILE.getParent());
            try (OutputStream out = Files.newOutputStream(FILE)) {
                properties.store(out, "BraveNor UI button modes");
            }
        } catch (Throwable ignored) {
        }
    }

    private static String key(int slot) {
        return slot == MENU ? "menu" : "button" + slot;
    }

    /**
     * The panel's own button names, kept in NicelightMenuRenderer.
     */
    private static String[] buttonNames(boolean english) {
        try {
            Field field = NicelightMenuRenderer.class.getDeclaredField(english ? "PANEL_NAMES_EN" : "PANEL_NAMES_VI");
            field.setAccessible(true);
            return (String[]) field.get(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
