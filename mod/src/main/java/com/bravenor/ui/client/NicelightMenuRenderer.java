/*
 * Draws a replacement title screen and loading screen for the game client and handles clicks on
 * the title screen. It reaches game classes, methods and fields through reflection, and most
 * failed lookups end in a no-op or a null or false result rather than an exception. Each frame,
 * renderTitle refreshes the labels, reloads changed custom background files, applies any animated
 * frame, advances an active drag and then draws the background, button menu, gear and settings
 * panel. clickTitle checks a click against the gear, an active drag, the panel, hidden buttons and
 * drag start, in that order, before running a menu action. All state is static and shared by these
 * paths; settings changes are written to a properties file that loadConfig reads once during class
 * initialization, and button index i means the same button in LABELS, BUTTON_VISIBLE, the offset
 * arrays and runMenuAction.
 */
package com.bravenor.ui.client;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileNameExtensionFilter;

final class NicelightMenuRenderer {
    /**
     * These locations are built once at class initialization by resource(), which returns null
     * when no location can be made; a null background makes blitCover return false, and renderBase
     * then draws the plain dark fill.
     */
    private static final Object TITLE_BG = resource("bravenor_ui", "textures/gui/bravenor_world_loading.png");
    private static final Object ALT_BG = resource("bravenor_ui", "textures/gui/bravenor_loading.png");
    private static final Object DEFAULT_LOADING_BG = resource("bravenor_ui", "textures/gui/bravenor_loading.png");
    /**
     * Recomputed on every ensureCustomTextures call from customLoadingEnabled and
     * customLoadingTexture, and set back to the default by resetConfig.
     */
    private static Object loadingBg = DEFAULT_LOADING_BG;
    private static Object customTitleTexture;
    private static Object customLoadingTexture;
    /**
     * The custom sizes start at 1672x941, the same size blitCover assumes for the built-in
     * textures, and are replaced by the real image size once a custom or animated texture is
     * loaded.
     */
    private static int customTitleWidth = 1672;
    private static int customTitleHeight = 941;
    private static int customLoadingWidth = 1672;
    private static int customLoadingHeight = 941;
    /**
     * Last-modified time in milliseconds of the file behind the loaded texture. Long.MIN_VALUE
     * means nothing has been loaded yet and -1 means the file was absent; fileStamp returns only
     * -1 or a real time, so the starting value never matches and forces the first load.
     */
    private static long customTitleStamp = Long.MIN_VALUE;
    private static long customLoadingStamp = Long.MIN_VALUE;
    /**
     * While true, the next ensureCustomTextures call reloads both files even if their stamps are
     * unchanged. applyCustomImage sets it, and ensureCustomTextures leaves it true after a failed
     * load so the load is retried on the following frame.
     */
    private static volatile boolean customTexturesDirty = true;
    /**
     * Read by panelRowText to swap the picker rows to their "opening" text; applyCustomImage
     * clears it in its finally block whether or not a file was chosen.
     */
    private static volatile boolean imageDialogOpen;

    /**
     * The index of each label is its action id in runMenuAction and its slot in BUTTON_VISIBLE and
     * the offset arrays, so the order must stay in step with those.
     * NicelightI18n.refreshMenuLabels rewrites the entries in place before every render and click.
     */
    private static final String[] LABELS = {
            "§lCHƠI ĐƠN", "§lCHƠI MẠNG", "§lMODS", "§lREALMS", "§lTÙY CHỌN", "§lTHOÁT"
    };
    /**
     * Indexed by panel row minus 5, so rows 5 to 10 name buttons 0 to 5.
     */
    private static final String[] PANEL_NAMES_VI = {
        "Chơi đơn", "Chơi mạng", "Mods", "Realms", "Tùy chọn", "Thoát"
    };
    private static final String[] PANEL_NAMES_EN = {
        "Singleplayer", "Multiplayer", "Mods", "Realms", "Options", "Quit"
    };
    /**
     * Counts panel rows 0 to 12 covered by panelRowText's switch; row 13, the FPS row, is handled
     * apart from it, and panelRowAt scans 14 rows.
     */
    private static final int PANEL_ROW_COUNT = 13;
    /**
     * loadingStartedAt and loadingDrawnAt hold wall-clock milliseconds written by renderLoading to
     * time the shown progress.
     */
    private static long loadingStartedAt;
    private static long loadingDrawnAt;

    private static final Properties CONFIG = new Properties();
    /**
     * Static fields initialize in declaration order, so CONFIG_FILE is resolved before
     * CUSTOM_IMAGE_DIR derives from it and before the static block calls loadConfig. If the game
     * instance cannot be found at that moment, the file falls back to the working directory for
     * the life of the class.
     */
    private static final Path CONFIG_FILE = resolveConfigFile();
    /**
     * Must have as many entries as LABELS. The array is passed to NicelightButtonModes, which may
     * read and change it in place.
     */
    private static final boolean[] BUTTON_VISIBLE = {true, true, true, true, true, true};
    /**
     * -1 on either axis means no saved position: MenuLayout.of then uses its computed default for
     * that axis.
     */
    private static int savedMenuX = -1;
    private static int savedMenuY = -1;
    /**
     * 0 original, 1 purple (ALT_BG), 2 dark fill, 3 custom texture; the panel cycles it modulo 4
     * and loadConfig clamps it to 0..3.
     */
    private static int backgroundMode = 0;
    private static boolean menuVisible = true;
    private static boolean panelOpen = false;
    private static boolean customLoadingEnabled = false;
    /**
     * 0 off, 1 drag the whole group, 2 drag single buttons; cycled modulo 3 and clamped to 0..2 on
     * load.
     */
    private static int dragMode = 0;
    private static boolean dragging = false;
    /**
     * -1 while dragging the whole group, otherwise the index of the button being dragged.
     */
    private static int draggingAction = -1;
    /**
     * Distance from the cursor to the dragged anchor at press time, subtracted on each frame so
     * the item keeps its grip point instead of jumping under the cursor.
     */
    private static int dragOffsetX;
    private static int dragOffsetY;
    /**
     * Start of the drag; updateDragging ignores a released mouse for the first 250 ms so the press
     * that started the drag is not read as its end.
     */
    private static long dragStartedAt;
    /**
     * Set once a drag has moved something, so stopDragging writes the config only when a position
     * changed.
     */
    private static boolean configDirtyDuringDrag;
    /**
     * Per-button pixel offsets added to the computed base position; single-button drags write
     * these while group drags move savedMenuX and savedMenuY instead.
     */
    private static final int[] BUTTON_OFFSET_X = new int[LABELS.length];
    private static final int[] BUTTON_OFFSET_Y = new int[LABELS.length];

    /**
     * Custom images live in a bravenor_ui folder beside the properties file, so they follow the
     * same game-directory lookup.
     */
    private static final Path CUSTOM_IMAGE_DIR = CONFIG_FILE.getParent().resolve("bravenor_ui");
    private static final Path CUSTOM_TITLE_FILE = CUSTOM_IMAGE_DIR.resolve("custom_menu.png");
    private static final Path CUSTOM_LOADING_FILE = CUSTOM_IMAGE_DIR.resolve("custom_loading.png");
    /**
     * Filled lazily by the first leftMouseDownState call that reaches the GLFW path, then reused.
     */
    private static Method glfwGetMouseButton;
    private static Integer glfwPress;

    static {
        // loadConfig runs before NicelightAnimatedBackground.init; on a load failure it calls
        // resetConfig, which saves and calls NicelightAnimatedBackground.syncUnifiedConfig and
        // NicelightButtonModes.reset before init has run.
        loadConfig();
        NicelightAnimatedBackground.init();
    }

    private NicelightMenuRenderer() {}

    /**
     * Matches by substring of the lowercased class name, so any screen class whose name contains
     * "titlescreen" counts.
     */
    static boolean isTitle(Object screen) {
        if (screen == null) return false;
        return screen.getClass().getName().toLowerCase(Locale.ROOT).contains("titlescreen");
    }

    /**
     * The broad terms ("dirt", "loading", "progress", "reading", "working") already cover several
     * of the specific names, so any screen class whose name contains one of them is treated as a
     * loading screen.
     */
    static boolean isLoadingLike(Object screen) {
        if (screen == null) return false;
        String className = screen.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("receivinglevelscreen")
                || className.contains("levelloadingscreen")
                || className.contains("progressscreen")
                || className.contains("connectscreen")
                || className.contains("downloadingterrainscreen")
                || className.contains("genericdirtmessagescreen")
                || className.contains("dirtmessagescreen")
                || className.contains("dirt")
                || className.contains("reading")
                || className.contains("working")
                || className.contains("loading")
                || className.contains("progress");
    }

    static void renderTitle(Object g, int sw, int sh, int mx, int my, float pt) {
        NicelightI18n.refreshMenuLabels(LABELS);
        ensureCustomTextures();
        // When an animated frame exists it replaces the custom title texture and its size for this
        // frame; ensureCustomTextures does not reload over it unless the file stamp changes or a
        // reload is pending.
        Object animatedTitle = NicelightAnimatedBackground.texture(false);
        if (animatedTitle != null) {
            customTitleTexture = animatedTitle;
            customTitleWidth = NicelightAnimatedBackground.width(false);
            customTitleHeight = NicelightAnimatedBackground.height(false);
        }
        // The drag is advanced before the layout is built below, so this frame already draws the
        // menu at the new position.
        updateDragging(sw, sh, mx, my);
        if (backgroundMode == 2) {
            // Mode 2 draws an opaque base and then a translucent purple layer (alpha 0x5A) over
            // it, with no texture.
            fill(g, 0, 0, sw, sh, 0xFF09080F);
            fill(g, 0, 0, sw, sh, 0x5A171022);
        } else {
            // Mode 3 falls back to TITLE_BG while no custom texture is loaded; mode 0 and any
            // other value use TITLE_BG.
            Object title = backgroundMode == 1 ? ALT_BG : backgroundMode == 3 && customTitleTexture != null ? customTitleTexture : TITLE_BG;
            renderBase(g, title, sw, sh, 0x36000000);
        }

        MenuLayout layout = MenuLayout.of(sw, sh);
        // Drawn in this order so the panel lies over the gear and the gear over the menu.
        if (menuVisible) renderMenu(g, layout, mx, my);
        renderGear(g, sw, mx, my);
        if (panelOpen) renderPanel(g, sw, sh, mx, my);
    }

    /**
     * Shows a time-based percentage rather than real load progress, over whichever loading
     * background ensureCustomTextures or the animated frame selects.
     */
    static void renderLoading(Object g, int sw, int sh, float pt) {
        // Must run before the animated override below, because ensureCustomTextures recomputes
        // loadingBg on every call and would undo it.
        ensureCustomTextures();
        if (customLoadingEnabled) {
            Object animatedLoading = NicelightAnimatedBackground.texture(true);
            if (animatedLoading != null) {
                customLoadingTexture = animatedLoading;
                loadingBg = animatedLoading;
                customLoadingWidth = NicelightAnimatedBackground.width(true);
                customLoadingHeight = NicelightAnimatedBackground.height(true);
            }
        }
        renderBase(g, loadingBg, sw, sh, 0x4A000000);
        long now = System.currentTimeMillis();
        // The start time resets when unset or when a new load begins: the screens of one load are
        // drawn frame after frame, so a second with none drawn ends it.
        if (loadingStartedAt <= 0L || now - loadingDrawnAt > 1000L) {
            loadingStartedAt = now;
        }
        loadingDrawnAt = now;
        // Clamped at zero in case the wall clock steps backwards during a load.
        long elapsed = Math.max(0L, now - loadingStartedAt);
        // Starts at 6% and gains one point per 115 ms: after 1150 ms it shows 16%, and it holds at
        // 99% from 93 × 115 = 10695 ms on.
        int progress = Math.min(99, 6 + (int) (elapsed / 115));
        // Placed 32 pixels above the bottom but never above y = 24: sh = 240 gives 208, sh = 40
        // gives 24.
        drawCentered(g, progress + "%", sw / 2, Math.max(24, sh - 32), 0xFFD7B6FF);
    }

    /**
     * Returns true when the click was consumed. Each check below returns early, so a click on the
     * gear never reaches the panel rows and a click that drops a drag never runs an action.
     */
    static boolean clickTitle(Object screen, int sw, int sh, int mx, int my) {
        NicelightI18n.refreshMenuLabels(LABELS);
        if (gearRect(sw).contains(mx, my)) {
            panelOpen = !panelOpen;
            // Toggling the panel also ends any drag and saves the moved position.
            stopDragging(true);
            return true;
        }

        // While dragging, the next click anywhere drops the item where it is; this is the only way
        // a drag ends when the mouse state cannot be read.
        if (dragging) {
            stopDragging(true);
            return true;
        }

        if (panelOpen) {
            int row = panelRowAt(sw, sh, mx, my);
            if (row >= 0) {
                handlePanelRow(row);
                return true;
            }
            // A click inside the panel but not on a row is swallowed so it does not reach a menu
            // button lying under the panel.
            if (panelRect(sw, sh).contains(mx, my)) return true;
        }

        MenuLayout layout = MenuLayout.of(sw, sh);
        // hoverAction also hits hidden buttons, which is why the checks below decide whether a
        // hidden slot may still run its action.
        int hovered = layout.hoverAction(mx, my);
        if (hovered >= 0) {
            // With the whole menu hidden, a click on a button slot runs its action only when
            // NicelightButtonModes allows global clicks; otherwise the click is not consumed and
            // no drag can start.
            if (!menuVisible) {
                if (NicelightButtonModes.isGlobalClickable(menuVisible)) return runMenuAction(hovered, screen);
                return false;
            }
            if (!BUTTON_VISIBLE[hovered]) {
                if (NicelightButtonModes.isButtonClickable(hovered, BUTTON_VISIBLE)) return runMenuAction(hovered, screen);
                return false;
            }
        }
        if (hovered >= 0 && !BUTTON_VISIBLE[hovered]) {
            return runMenuAction(hovered, screen);
        }

        // Group mode starts a drag anywhere inside the menu bounds; single mode needs the cursor
        // on a button, e.g. a press at (90, 84) on a button drawn at (78, 80) stores the offset
        // (12, 4).
        if (dragMode != 0 && menuVisible) {
            if (dragMode == 2 ? hovered >= 0 : layout.menuBounds().contains(mx, my)) {
                dragging = true;
                draggingAction = dragMode == 2 ? hovered : -1;
                if (draggingAction >= 0) {
                    dragOffsetX = mx - layout.buttonX(draggingAction);
                    dragOffsetY = my - layout.buttonY(draggingAction);
                } else {
                    dragOffsetX = mx - layout.menuX;
                    dragOffsetY = my - layout.startY;
                }
                dragStartedAt = System.currentTimeMillis();
                configDirtyDuringDrag = false;
                // Opening a drag closes the panel so its rows cannot catch the drop click.
                panelOpen = false;
                return true;
            }
        }

        return hovered >= 0 && runMenuAction(hovered, screen);
    }

    private static void renderMenu(Object g, MenuLayout layout, int mx, int my) {
        int hover = layout.hoverAction(mx, my);
        for (int i = 0; i < LABELS.length; i++) {
            if (!BUTTON_VISIBLE[i]) continue;
            int x = layout.buttonX(i);
            int y = layout.buttonY(i);
            // The hover box reaches 14 left and 5 above the text and ends 10 short of the full hit
            // width, so it is slightly smaller than buttonBounds.
            if (i == hover) fill(g, x - 14, y - 5, x + layout.hitW - 10, y + layout.hitH + 6, 0x6E160F1D);
            drawString(g, LABELS[i], x, y, i == hover ? 0xFFFFFFFF : 0xFFEAD6FE);
        }
        if (dragMode != 0) {
            if (dragMode == 1) {
                Rect r = layout.menuBounds();
                drawBorder(g, r.x1, r.y1, r.x2, r.y2, dragging ? 0xFFFFD27A : 0xFFB55CFF);
                // The hint is drawn 13 pixels above the bounds, held at y ≥ 6 so it stays on
                // screen when the menu is near the top.
                drawString(g, dragging ? NicelightI18n.draggingGroup() : NicelightI18n.draggingGroupHint(),
                        r.x1, Math.max(6, r.y1 - 13), 0xFFFFE6A5);
            } else {
                for (int i = 0; i < LABELS.length; i++) {
                    if (!BUTTON_VISIBLE[i]) continue;
                    Rect r = layout.buttonBounds(i);
                    // The dragged button's border turns gold; the others keep the purple idle
                    // color.
                    int color = dragging && draggingAction == i ? 0xFFFFD27A : 0xFFB55CFF;
                    drawBorder(g, r.x1, r.y1, r.x2, r.y2, color);
                }
                Rect r = layout.menuBounds();
                drawString(g, dragging ? NicelightI18n.draggingSingle() : NicelightI18n.draggingSingleHint(),
                        r.x1, Math.max(6, r.y1 - 13), 0xFFFFE6A5);
            }
        }
    }

    /**
     * The gear sits at the centre of the fixed 9..23 square, (16, 16): an outer ring of radius 7,
     * an inner disk of radius 5, four teeth, a square body, then a small hole refilled with the
     * disk color.
     */
    private static void renderGear(Object g, int sw, int mx, int my) {
        Rect r = gearRect(sw);
        boolean hovered = r.contains(mx, my);
        int cx = (r.x1 + r.x2) / 2;
        int cy = (r.y1 + r.y2) / 2;
        int ring = hovered ? 0xFFFFD27A : 0xFFB55CFF;
        // The disk stays highlighted while the panel is open, not just on hover.
        int fill = hovered || panelOpen ? 0xE0432357 : 0xD01B1027;
        fillCircle(g, cx, cy, 7, ring);
        fillCircle(g, cx, cy, 5, fill);
        int iconColor = hovered ? 0xFFFFE6A5 : 0xFFEAD6FE;
        fill(g, cx - 1, cy - 5, cx + 2, cy - 3, iconColor);
        fill(g, cx - 1, cy + 3, cx + 2, cy + 5, iconColor);
        fill(g, cx - 5, cy - 1, cx - 3, cy + 2, iconColor);
        fill(g, cx + 3, cy - 1, cx + 5, cy + 2, iconColor);
        fill(g, cx - 3, cy - 3, cx + 4, cy + 4, iconColor);
        fill(g, cx - 1, cy - 1, cx + 2, cy + 2, fill);
    }

    /**
     * Draws one band of height one per row dy; the half-width is floor(sqrt(r² − dy²)), so for
     * radius 7 at dy = 3 it is floor(sqrt(40)) = 6 and the band runs from cx − 6 to cx + 7.
     */
    private static void fillCircle(Object g, int cx, int cy, int radius, int color) {
        int rr = radius * radius;
        for (int dy = -radius; dy <= radius; dy++) {
            int dx = (int) Math.floor(Math.sqrt(Math.max(0, rr - dy * dy)));
            fill(g, cx - dx, cy + dy, cx + dx + 1, cy + dy + 1, color);
        }
    }

    private static void renderPanel(Object g, int sw, int sh, int mx, int my) {
        NicelightSettingsPanel.renderPanel(g, sw, sh, mx, my);
    }

    /**
     * Text set by NicelightButtonModes takes priority. Otherwise the language is judged from the
     * first label, e.g. "§lSINGLEPLAYER" uppercased contains "SINGLE" and selects English.
     */
    private static String panelRowText(int row) {
        if (row == 13) return NicelightAnimatedBackground.fpsRowText();
        String configuredButtonText = NicelightButtonModes.panelRowText(row, BUTTON_VISIBLE, menuVisible);
        if (configuredButtonText != null) return configuredButtonText;
        boolean english = LABELS[0].toUpperCase(Locale.ROOT).contains("SINGLE");
        String shown = english ? "SHOW" : "HIỆN";
        String hidden = english ? "HIDE" : "ẨN";
        String[] names = english ? PANEL_NAMES_EN : PANEL_NAMES_VI;
        return switch (row) {
            case 0 -> (english ? "Move buttons: " : "Kéo nút: ") + dragModeName(english);
            case 1 -> (english ? "Menu background: " : "Hình nền menu: ") + backgroundName(english);
            case 2 -> imageDialogOpen ? (english ? "Opening image/video picker..." : "Đang mở chọn ảnh/video...")
                    : (english ? "Choose menu image/video..." : "Chọn ảnh/video giao diện...");
            // The [CUSTOM]/[DEFAULT] suffix is joined only to the idle text: the + binds to the
            // last operand of the conditional, so the "opening" text has no suffix.
            case 3 -> imageDialogOpen ? (english ? "Opening image/video picker..." : "Đang mở chọn ảnh/video...")
                    : (english ? "Choose loading image/video..." : "Chọn ảnh/video loading...")
                    + (customLoadingEnabled ? (english ? "[CUSTOM]" : "[TÙY CHỌN]") : (english ? "[DEFAULT]" : "[GỐC]"));
            case 4 -> (english ? "All menu buttons: " : "Toàn bộ nút: ") + (menuVisible ? shown : hidden);
            case 5, 6, 7, 8, 9, 10 -> names[row - 5] + ": " + (BUTTON_VISIBLE[row - 5] ? shown : hidden);
            case 11 -> english ? "RESET TO DEFAULT" : "ĐẶT LẠI MẶC ĐỊNH";
            case 12 -> english ? "CLOSE" : "ĐÓNG";
            default -> "";
        };
    }

    private static String dragModeName(boolean english) {
        return switch (dragMode) {
            case 1 -> english ? "GROUP" : "NHIỀU";
            case 2 -> english ? "SINGLE" : "ĐƠN";
            default -> english ? "OFF" : "TẮT";
        };
    }

    private static String backgroundName(boolean english) {
        return switch (backgroundMode) {
            case 1 -> english ? "PURPLE" : "TÍM";
            case 2 -> english ? "DARK" : "TỐI";
            case 3 -> english ? "CUSTOM" : "TÙY CHỌN";
            default -> english ? "ORIGINAL" : "GỐC";
        };
    }

    /**
     * Row 13 cycles the animated FPS without saving. NicelightButtonModes may take any other row
     * first: -1 means not handled, 0 and 1 set the whole menu hidden or shown, and 2 means handled
     * without changing it; a handled row is saved at once.
     */
    private static void handlePanelRow(int row) {
        if (row == 13) {
            NicelightAnimatedBackground.cycleFps();
            return;
        }
        int configuredToggle = NicelightButtonModes.handlePanelRow(row, BUTTON_VISIBLE, menuVisible);
        if (configuredToggle != -1) {
            if (configuredToggle != 2) {
                menuVisible = configuredToggle != 0;
            }
            saveConfig();
            return;
        }
        switch (row) {
            case 0 -> {
                // Changing mode ends any drag in progress and saves its position, so a drag never
                // continues under a different mode.
                dragMode = (dragMode + 1) % 3;
                stopDragging(true);
            }
            case 1 -> backgroundMode = (backgroundMode + 1) % 4;
            case 2 -> chooseCustomImage(false);
            case 3 -> chooseCustomImage(true);
            case 4 -> menuVisible = !menuVisible;
            case 5, 6, 7, 8, 9, 10 -> BUTTON_VISIBLE[row - 5] = !BUTTON_VISIBLE[row - 5];
            case 11 -> resetConfig();
            case 12 -> {
                panelOpen = false;
                stopDragging(true);
            }
            // Unknown rows return here so nothing is saved.
            default -> {
                return;
            }
        }
        // Rows 2 and 3 skip the save here; every other handled row writes the config at once.
        if (row != 2 && row != 3) saveConfig();
    }

    /**
     * Returns at once when no drag is active. A known released button after the 250 ms grace ends
     * the drag; a null mouse state keeps it going until clickTitle drops it.
     */
    private static void updateDragging(int sw, int sh, int mx, int my) {
        if (!dragging) return;
        Boolean down = leftMouseDownState();
        if (Boolean.FALSE.equals(down) && System.currentTimeMillis() - dragStartedAt > 250L) {
            stopDragging(true);
            return;
        }
        MenuLayout layout = MenuLayout.of(sw, sh);
        if (draggingAction >= 0) {
            int index = draggingAction;
            // Single-button bounds: x in [8, sw − 118 − 4] and y in [18, sh − 12 − 8]; for sw =
            // 427 the largest x is 305.
            int targetX = clamp(mx - dragOffsetX, 8, Math.max(8, sw - layout.hitW - 4));
            int targetY = clamp(my - dragOffsetY, 18, Math.max(18, sh - layout.hitH - 8));
            // The target is stored as an offset from the base slot, so it is kept when the
            // layout's base later moves with screen size.
            BUTTON_OFFSET_X[index] = targetX - layout.baseButtonX(index);
            BUTTON_OFFSET_Y[index] = targetY - layout.baseButtonY(index);
        } else {
            int gap = MenuLayout.defaultGap(sh);
            // Same height formula as MenuLayout.of: with sh = 240 the gap is 24, and six visible
            // buttons give 5 × 24 + 24 = 144, so the largest y is 240 − 144 − 12 = 84.
            int menuHeight = (Math.max(1, visibleButtonCount()) - 1) * gap + 24;
            savedMenuX = clamp(mx - dragOffsetX, 18, Math.max(18, sw - 130));
            savedMenuY = clamp(my - dragOffsetY, 36, Math.max(36, sh - menuHeight - 12));
        }
        configDirtyDuringDrag = true;
    }

    /**
     * Clears the drag state; with save false, as resetConfig uses, the moved position is dropped
     * without a write.
     */
    private static void stopDragging(boolean save) {
        dragging = false;
        draggingAction = -1;
        if (save && configDirtyDuringDrag) saveConfig();
        configDirtyDuringDrag = false;
    }

    /**
     * Returns true, false, or null when the state cannot be read. The mouse handler is tried
     * first; failing that, GLFW is queried directly for button 0 on the window handle.
     */
    private static Boolean leftMouseDownState() {
        Boolean handlerState = mouseHandlerLeftState();
        if (handlerState != null) return handlerState;
        try {
            Object minecraft = NicelightReflection.minecraft();
            Object window = NicelightReflection.call0(minecraft, "getWindow");
            if (window == null) return null;
            long handle = findWindowHandle(window);
            if (handle == 0L) return null;
            if (glfwGetMouseButton == null) {
                Class<?> glfw = Class.forName("org.lwjgl.glfw.GLFW");
                glfwGetMouseButton = glfw.getMethod("glfwGetMouseButton", long.class, int.class);
                try {
                    // If the press constant cannot be read, 1 is used in its place.
                    glfwPress = glfw.getField("GLFW_PRESS").getInt(null);
                } catch (Throwable ignored) {
                    glfwPress = 1;
                }
            }
            Object result = glfwGetMouseButton.invoke(null, handle, 0);
            if (!(result instanceof Number)) return null;
            return ((Number) result).intValue() == glfwPress;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Takes the first non-null field of the game instance whose name or type name contains
     * "mouse", then looks for a no-argument boolean method, and after that a boolean field, whose
     * name holds "left" and "press" or "down". Returns null when none is found or anything throws.
     */
    private static Boolean mouseHandlerLeftState() {
        try {
            Object minecraft = NicelightReflection.minecraft();
            if (minecraft == null) return null;
            Object mouseHandler = null;
            for (Field field : NicelightReflection.allFields(minecraft.getClass())) {
                String key = (field.getName() + " " + field.getType().getName()).toLowerCase(Locale.ROOT);
                if (!key.contains("mouse")) continue;
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value != null) {
                    mouseHandler = value;
                    break;
                }
            }
            if (mouseHandler == null) return null;
            for (Method method : NicelightReflection.allMethods(mouseHandler.getClass())) {
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (method.getParameterCount() != 0
                        || !(method.getReturnType() == boolean.class || method.getReturnType() == Boolean.class)) {
                    continue;
                }
                if (name.contains("left") && (name.contains("press") || name.contains("down"))) {
                    method.setAccessible(true);
                    Object value = method.invoke(mouseHandler);
                    if (value instanceof Boolean) return (Boolean) value;
                }
            }
            for (Field field : NicelightReflection.allFields(mouseHandler.getClass())) {
                String fieldName = field.getName().toLowerCase(Locale.ROOT);
                if ((field.getType() != boolean.class && field.getType() != Boolean.class)
                        || !fieldName.contains("left")
                        || (!fieldName.contains("press") && !fieldName.contains("down"))) {
                    continue;
                }
                field.setAccessible(true);
                Object value = field.get(mouseHandler);
                if (value instanceof Boolean) return (Boolean) value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Looks first at no-argument methods returning long whose names contain "window" or "handle"
     * or equal "m_85439_", then at the first long field that is non-zero. A matching method's
     * value is returned even when zero, which the caller reads as not found.
     */
    private static long findWindowHandle(Object window) {
        try {
            for (Method method : NicelightReflection.allMethods(window.getClass())) {
                if (method.getParameterCount() != 0
                        || !(method.getReturnType() == long.class || method.getReturnType() == Long.class)) {
                    continue;
                }
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("window") && !name.contains("handle") && !name.equals("m_85439_")) continue;
                method.setAccessible(true);
                Object value = method.invoke(window);
                if (value instanceof Number) return ((Number) value).longValue();
            }
            for (Field field : NicelightReflection.allFields(window.getClass())) {
                if (field.getType() != long.class && field.getType() != Long.class) continue;
                field.setAccessible(true);
                Object value = field.get(window);
                if (value instanceof Number && ((Number) value).longValue() != 0L) return ((Number) value).longValue();
            }
        } catch (Throwable ignored) {
        }
        return 0L;
    }

    private static void chooseCustomImage(boolean loadingBackground) {
        NicelightSettingsPanel.chooseCustomImage(loadingBackground);
    }

    /**
     * Tries the native tinyfd dialog, then AWT, then Swing, returning the first regular file any
     * of them yields, or null.
     */
    private static File pickImageFile(boolean loadingBackground) {
        File selected = chooseWithTinyFd(loadingBackground);
        if (selected != null) return selected;
        selected = chooseWithAwt(loadingBackground);
        if (selected != null) return selected;
        return chooseWithSwing(loadingBackground);
    }

    private static File chooseWithTinyFd(boolean loadingBackground) {
        try {
            Class<?> tinyFd = Class.forName("org.lwjgl.util.tinyfd.TinyFileDialogs");
            String title = loadingBackground ? NicelightI18n.loadingChooserTitle() : NicelightI18n.menuChooserTitle();
            // The trailing separator marks the start path as a directory for the dialog.
            String defaultPath = pickerStartDirectory().toAbsolutePath().toString() + File.separator;
            // Only the five-argument overload ending in a boolean is called, with no filter
            // patterns and single selection; an empty result moves on to the next matching
            // overload.
            for (Method method : tinyFd.getMethods()) {
                if (!method.getName().equals("tinyfd_openFileDialog") || method.getParameterCount() != 5) continue;
                Class<?>[] params = method.getParameterTypes();
                if (params[4] != boolean.class && params[4] != Boolean.class) continue;
                Object result = method.invoke(null, title, defaultPath, null, NicelightI18n.imageFilterLabel(), false);
                if (result instanceof CharSequence && ((CharSequence) result).length() > 0) {
                    File file = new File(result.toString());
                    if (file.isFile()) return file;
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Runs the dialog on the AWT event thread and blocks the caller until it closes; the one-slot
     * array carries the result out of the lambda.
     */
    private static File chooseWithAwt(boolean loadingBackground) {
        if (GraphicsEnvironment.isHeadless()) return null;
        final File[] selected = new File[1];
        Runnable dialog = () -> {
            Frame owner = null;
            FileDialog chooser = null;
            try {
                // A hidden, undecorated, always-on-top owner frame keeps the dialog above the game
                // window; both are disposed in finally even when the dialog fails.
                owner = new Frame();
                owner.setUndecorated(true);
                owner.setAlwaysOnTop(true);
                chooser = new FileDialog(owner, loadingBackground ? NicelightI18n.loadingChooserTitle() : NicelightI18n.menuChooserTitle(), FileDialog.LOAD);
                chooser.setAlwaysOnTop(true);
                chooser.setDirectory(pickerStartDirectory().toAbsolutePath().toString());
                chooser.setFilenameFilter((dir, name) -> isSupportedImageName(name));
                // The file name field is preset to the extension pattern, alongside the filename
                // filter.
                chooser.setFile("*.png;*.jpg;*.jpeg;*.gif");
                chooser.setVisible(true);
                String chosenFile = chooser.getFile();
                String chosenDir = chooser.getDirectory();
                if (chosenFile != null && chosenDir != null) {
                    File file = new File(chosenDir, chosenFile);
                    if (file.isFile()) selected[0] = file;
                }
            } catch (Throwable ignored) {
            } finally {
                if (chooser != null) chooser.dispose();
                if (owner != null) owner.dispose();
            }
        };
        try {
            if (EventQueue.isDispatchThread()) dialog.run();
            else EventQueue.invokeAndWait(dialog);
        } catch (Throwable ignored) {
            return null;
        }
        return selected[0];
    }

    /**
     * Same blocking pattern on the Swing thread; the accept-all filter stays available next to the
     * image filter.
     */
    private static File chooseWithSwing(boolean loadingBackground) {
        if (GraphicsEnvironment.isHeadless()) return null;
        final File[] selected = new File[1];
        Runnable dialog = () -> {
            try {
                JFileChooser chooser = new JFileChooser(pickerStartDirectory().toFile());
                chooser.setDialogTitle(loadingBackground ? NicelightI18n.loadingChooserTitle() : NicelightI18n.menuChooserTitle());
                chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                chooser.setAcceptAllFileFilterUsed(true);
                chooser.setFileFilter(new FileNameExtensionFilter(NicelightI18n.imageFilterLabel(), "png", "jpg", "jpeg", "gif"));
                int result = chooser.showOpenDialog(null);
                if (result == JFileChooser.APPROVE_OPTION && chooser.getSelectedFile() != null && chooser.getSelectedFile().isFile()) {
                    selected[0] = chooser.getSelectedFile();
                }
            } catch (Throwable ignored) {
            }
        };
        try {
            if (SwingUtilities.isEventDispatchThread()) dialog.run();
            else SwingUtilities.invokeAndWait(dialog);
        } catch (Throwable ignored) {
            return null;
        }
        return selected[0];
    }

    /**
     * Prefers the home Pictures folder, then home, then the custom image folder, then the working
     * directory.
     */
    private static Path pickerStartDirectory() {
        try {
            Path pictures = Path.of(System.getProperty("user.home", "."), "Pictures");
            if (Files.isDirectory(pictures)) return pictures;
            Path home = Path.of(System.getProperty("user.home", "."));
            if (Files.isDirectory(home)) return home;
            if (Files.isDirectory(CUSTOM_IMAGE_DIR)) return CUSTOM_IMAGE_DIR;
        } catch (Throwable ignored) {
        }
        return Path.of(".").toAbsolutePath();
    }

    private static boolean isSupportedImageName(String name) {
        return NicelightAnimatedBackground.isSupportedSelection(name);
    }

    /**
     * For each of the two files: an absent file clears its texture; otherwise it reloads when a
     * reload is pending, the stamp changed or no texture is held. Example: saving the file again
     * changes its modification time, so the next frame loads it under the same key.
     */
    private static void ensureCustomTextures() {
        boolean shouldRetry = false;
        try {
            long titleStamp = fileStamp(CUSTOM_TITLE_FILE);
            if (titleStamp < 0L) {
                customTitleTexture = null;
                customTitleStamp = -1L;
            } else if (customTexturesDirty || titleStamp != customTitleStamp || customTitleTexture == null) {
                TextureData texture = loadExternalTexture(CUSTOM_TITLE_FILE, "custom_menu");
                if (texture != null) {
                    customTitleTexture = texture.location;
                    customTitleWidth = texture.width;
                    customTitleHeight = texture.height;
                    customTitleStamp = titleStamp;
                } else {
                    // A failed load keeps the old texture and stamp and leaves the dirty flag set,
                    // so the load is tried again next frame.
                    shouldRetry = true;
                }
            }

            long loadingStamp = fileStamp(CUSTOM_LOADING_FILE);
            if (loadingStamp < 0L) {
                customLoadingTexture = null;
                customLoadingStamp = -1L;
            } else if (customTexturesDirty || loadingStamp != customLoadingStamp || customLoadingTexture == null) {
                TextureData texture = loadExternalTexture(CUSTOM_LOADING_FILE, "custom_loading");
                if (texture != null) {
                    customLoadingTexture = texture.location;
                    customLoadingWidth = texture.width;
                    customLoadingHeight = texture.height;
                    customLoadingStamp = loadingStamp;
                } else {
                    shouldRetry = true;
                }
            }
            // The custom loading texture is used only while it is enabled and loaded; otherwise
            // the default is restored, which is why renderLoading applies its animated override
            // after this call.
            loadingBg = customLoadingEnabled && customLoadingTexture != null ? customLoadingTexture : DEFAULT_LOADING_BG;
        } catch (Throwable ignored) {
            shouldRetry = true;
        }
        customTexturesDirty = shouldRetry;
    }

    /**
     * Returns -1 for a missing or non-regular file and on any error, which callers treat as
     * absent.
     */
    private static long fileStamp(Path path) {
        try {
            return Files.isRegularFile(path) ? Files.getLastModifiedTime(path).toMillis() : -1L;
        } catch (Throwable ignored) {
            return -1L;
        }
    }

    /**
     * ImageIO decodes the file first to reject unreadable images and to take the width and height;
     * the file is then opened again and read by the first static NativeImage method taking one
     * InputStream. Returns null at any failed step.
     */
    private static TextureData loadExternalTexture(Path path, String key) {
        try {
            BufferedImage image = ImageIO.read(path.toFile());
            if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) return null;

            Class<?> nativeImageClass = Class.forName("com.mojang.blaze3d.platform.NativeImage");
            Object nativeImage = null;
            try (InputStream stream = Files.newInputStream(path)) {
                for (Method method : nativeImageClass.getDeclaredMethods()) {
                    Class<?>[] params = method.getParameterTypes();
                    if (!Modifier.isStatic(method.getModifiers()) || params.length != 1 || !InputStream.class.isAssignableFrom(params[0]) || !nativeImageClass.isAssignableFrom(method.getReturnType())) continue;
                    method.setAccessible(true);
                    nativeImage = method.invoke(null, stream);
                    break;
                }
            }
            if (nativeImage == null) return null;

            Class<?> dynamicTextureClass = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture");
            Object dynamicTexture = null;
            // Accepts either a constructor taking just the image or one taking a label and the
            // image; a constructor that throws is skipped and the next one tried.
            for (Constructor<?> constructor : dynamicTextureClass.getDeclaredConstructors()) {
                Class<?>[] params = constructor.getParameterTypes();
                try {
                    if (params.length == 1 && params[0].isAssignableFrom(nativeImageClass)) {
                        constructor.setAccessible(true);
                        dynamicTexture = constructor.newInstance(nativeImage);
                        break;
                    }
                    if (params.length == 2 && params[0] == String.class && params[1].isAssignableFrom(nativeImageClass)) {
                        constructor.setAccessible(true);
                        dynamicTexture = constructor.newInstance("BraveNor " + key, nativeImage);
                        break;
                    }
                } catch (Throwable ignored) {
                }
            }
            // The manager is looked up only when a texture was built.
            Object textureManager = dynamicTexture == null ? null : findTextureManager();
            Object location = textureManager == null ? null : registerDynamicTexture(textureManager, key, dynamicTexture);
            if (location == null) {
                // A failed load is retried on the next frame, so what it made is closed now. The
                // texture closes its image with it.
                NicelightReflection.call0(dynamicTexture != null ? dynamicTexture : nativeImage, "close");
                return null;
            }
            return new TextureData(location, image.getWidth(), image.getHeight());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Prefers the getTextureManager call and falls back to the first non-null field whose name or
     * type contains "texturemanager", or both "texture" and "manager".
     */
    private static Object findTextureManager() {
        try {
            Object minecraft = NicelightReflection.minecraft();
            if (minecraft == null) return null;
            Object textureManager = NicelightReflection.call0(minecraft, "getTextureManager");
            if (textureManager != null) return textureManager;
            for (Field field : NicelightReflection.allFields(minecraft.getClass())) {
                String key = (field.getName() + " " + field.getType().getName()).toLowerCase(Locale.ROOT);
                if (!key.contains("texturemanager") && !(key.contains("texture") && key.contains("manager"))) continue;
                field.setAccessible(true);
                Object value = field.get(minecraft);
                if (value != null) return value;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object registerDynamicTexture(Object textureManager, String key, Object dynamicTexture) {
        try {
            for (Method method : NicelightReflection.allMethods(textureManager.getClass())) {
                Class<?>[] params = method.getParameterTypes();
                // First choice is a (String, texture) method that returns a resource location. The
                // manager builds the location from the "bravenor_" prefix plus the key.
                if (params.length != 2 || params[0] != String.class || !params[1].isAssignableFrom(dynamicTexture.getClass())) continue;
                if (!isResourceLocation(method.getReturnType())) continue;
                method.setAccessible(true);
                Object location = method.invoke(textureManager, "bravenor_" + key, dynamicTexture);
                if (location != null) return location;
            }
            // Otherwise a fixed location bravenor_ui:dynamic/<key> is built and handed to
            // the first two-argument method that accepts it. Reloading the same key therefore
            // reuses the same location.
            Object location = resource("bravenor_ui", "dynamic/" + key);
            // resource returns null when no location can be built, so registration fails instead
            // of passing null on.
            if (location == null) return null;
            for (Method method : NicelightReflection.allMethods(textureManager.getClass())) {
                Class<?>[] params = method.getParameterTypes();
                if (params.length != 2 || !params[0].isAssignableFrom(location.getClass()) || !params[1].isAssignableFrom(dynamicTexture.getClass())) continue;
                method.setAccessible(true);
                // The first two-argument method that accepts the location and texture is called
                // and its result is ignored; the location returned is the one built here.
                method.invoke(textureManager, location, dynamicTexture);
                return location;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Maps button index to a screen: 0 world select, 1 multiplayer, 2 mod list, 3 realms, 4
     * options, 5 quit. Any throw returns false so the click counts as unhandled.
     */
    private static boolean runMenuAction(int action, Object parent) {
        try {
            return switch (action) {
                case 0 -> openScreen("net.minecraft.client.gui.screens.worldselection.SelectWorldScreen", parent);
                case 1 -> openScreen("net.minecraft.client.gui.screens.multiplayer.JoinMultiplayerScreen", parent);
                case 2 -> openScreen("net.minecraftforge.client.gui.ModListScreen", parent);
                case 3 -> openScreen("com.mojang.realmsclient.RealmsMainScreen", parent);
                case 4 -> openOptionsScreen(parent);
                case 5 -> quitMinecraft();
                default -> false;
            };
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean openScreen(String className, Object parent) {
        Object screen = NicelightReflection.construct(className, parent);
        return screen != null && NicelightReflection.setScreen(screen);
    }

    /**
     * The options screen needs the current options object in addition to the parent, so it fails
     * with false when that cannot be found.
     */
    private static boolean openOptionsScreen(Object parent) {
        Object minecraft = NicelightReflection.minecraft();
        Object options = NicelightReflection.minecraftOptions(minecraft);
        if (options == null) return false;
        Object screen = NicelightReflection.construct("net.minecraft.client.gui.screens.OptionsScreen", parent, options);
        return screen != null && NicelightReflection.setScreen(screen);
    }

    /**
     * Tries the names in the listed order; the first no-argument method with a listed name that
     * runs without throwing ends the search, and a throw moves on to the next name.
     */
    private static boolean quitMinecraft() {
        Object minecraft = NicelightReflection.minecraft();
        if (minecraft == null) return false;
        for (String name : new String[]{"scheduleStop", "stop", "close", "destroy", "m_91398_", "m_91020_"}) {
            try {
                for (Method method : NicelightReflection.allMethods(minecraft.getClass())) {
                    if (!method.getName().equals(name) || method.getParameterCount() != 0) continue;
                    method.setAccessible(true);
                    method.invoke(minecraft);
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * The tint is drawn over the background whenever its alpha byte is non-zero; for example,
     * 0x36000000 >>> 24 = 0x36. The opaque dark fill is used only when the texture could not be
     * drawn.
     */
    private static void renderBase(Object g, Object bg, int sw, int sh, int tint) {
        if (!blitCover(g, bg, 0, 0, sw, sh)) {
            fill(g, 0, 0, sw, sh, 0xFF0A0710);
        }
        if ((tint >>> 24) != 0) fill(g, 0, 0, sw, sh, tint);
    }

    /**
     * Scales the texture to cover the area while keeping its aspect ratio, centring the overflow.
     * Example: 427x240 with 1672x941 gives scale max(0.2554, 0.2550), a 427x241 draw and drawY =
     * (240 − 241) / 2 = 0 by integer division.
     */
    private static boolean blitCover(Object g, Object texture, int x, int y, int width, int height) {
        if (g == null || texture == null) return false;
        // The size is chosen by object identity: the custom title or loading texture uses its
        // loaded size, anything else is assumed to be 1672x941.
        int textureWidth = texture == customTitleTexture ? customTitleWidth : texture == customLoadingTexture ? customLoadingWidth : 1672;
        int textureHeight = texture == customTitleTexture ? customTitleHeight : texture == customLoadingTexture ? customLoadingHeight : 941;
        double scale = Math.max((double) width / textureWidth, (double) height / textureHeight);
        int drawWidth = Math.max(1, (int) Math.ceil(textureWidth * scale));
        int drawHeight = Math.max(1, (int) Math.ceil(textureHeight * scale));
        int drawX = x + (width - drawWidth) / 2;
        int drawY = y + (height - drawHeight) / 2;

        try {
            for (Method method : NicelightReflection.allMethods(g.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                // The preferred overload takes the location, position and draw size, float u/v,
                // region size and full texture size; passing the whole texture as region makes it
                // stretch to the draw size.
                if (p.length != 11
                        || !isResourceLocation(p[0])
                        || p[1] != int.class || p[2] != int.class
                        || p[3] != int.class || p[4] != int.class
                        || p[5] != float.class || p[6] != float.class
                        || p[7] != int.class || p[8] != int.class
                        || p[9] != int.class || p[10] != int.class) continue;
                method.setAccessible(true);
                method.invoke(g, texture, drawX, drawY, drawWidth, drawHeight,
                        0.0F, 0.0F, textureWidth, textureHeight, textureWidth, textureHeight);
                return true;
            }

            // Fallback overload: location then eight ints, called with u = v = 0, the draw size
            // and the texture size.
            for (Method method : NicelightReflection.allMethods(g.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 9 || !isResourceLocation(p[0])) continue;
                boolean allInts = true;
                for (int i = 1; i < p.length; i++) allInts &= p[i] == int.class;
                if (!allInts) continue;
                method.setAccessible(true);
                method.invoke(g, texture, drawX, drawY, 0, 0, drawWidth, drawHeight, textureWidth, textureHeight);
                return true;
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * Accepts any class whose name ends in "resourcelocation", whatever its package.
     */
    private static boolean isResourceLocation(Class<?> type) {
        if (type == null) return false;
        String name = type.getName().toLowerCase(Locale.ROOT);
        return name.endsWith("resourcelocation") || name.contains("resources.resourcelocation");
    }

    /**
     * Uses the first five-int method whose name contains "fill" or equals "m_280509_"; if none
     * matches, nothing is drawn and no error is raised.
     */
    private static void fill(Object g, int x1, int y1, int x2, int y2, int color) {
        if (g == null) return;
        try {
            for (Method method : NicelightReflection.allMethods(g.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 5) continue;
                boolean ok = true;
                for (Class<?> c : p) ok &= c == int.class;
                if (!ok) continue;
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (name.contains("fill") || name.equals("m_280509_")) {
                    method.setAccessible(true);
                    method.invoke(g, x1, y1, x2, y2, color);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the six-argument form with a shadow flag, passed as false; otherwise a five-argument
     * method named with "draw" and "string" but not "center" or "wrap". Draws nothing when the
     * font or a method cannot be found.
     */
    private static void drawString(Object g, String text, int x, int y, int color) {
        if (g == null || text == null) return;
        Object font = NicelightReflection.minecraftFont();
        if (font == null) return;
        try {
            for (Method method : NicelightReflection.allMethods(g.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 6) continue;
                if (!p[0].isAssignableFrom(font.getClass())) continue;
                if (p[1] != String.class || p[2] != int.class || p[3] != int.class || p[4] != int.class || p[5] != boolean.class) continue;
                method.setAccessible(true);
                method.invoke(g, font, text, x, y, color, false);
                return;
            }
            for (Method method : NicelightReflection.allMethods(g.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 5) continue;
                if (!p[0].isAssignableFrom(font.getClass())) continue;
                if (p[1] != String.class || p[2] != int.class || p[3] != int.class || p[4] != int.class) continue;
                String name = method.getName().toLowerCase(Locale.ROOT);
                if (!name.contains("draw") || !name.contains("string") || name.contains("center") || name.contains("wrap")) continue;
                method.setAccessible(true);
                method.invoke(g, font, text, x, y, color);
                return;
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Leading § pairs are kept whole and only the body is cut. Example with 6-pixel fallback
     * widths: "§lOPTIONS" at maxW 48 trims the body to 3 characters, since (2 + 3 + 3) × 6 = 48,
     * giving "§lOPT...".
     */
    private static String fitText(String text, int maxW) {
        if (text == null || maxW <= 0 || textWidth(text) <= maxW) return text == null ? "" : text;
        String suffix = "...";
        int start = 0;
        String prefix = "";
        // The prefix loop steps two characters at a time, so a lone trailing § stays in the body.
        while (start + 1 < text.length() && text.charAt(start) == '§') {
            prefix += text.substring(start, start + 2);
            start += 2;
        }
        String body = text.substring(start);
        while (!body.isEmpty() && textWidth(prefix + body + suffix) > maxW) body = body.substring(0, body.length() - 1);
        return prefix + body + suffix;
    }

    private static void drawCentered(Object g, String text, int cx, int y, int color) {
        drawString(g, text, cx - textWidth(text) / 2, y, color);
    }

    /**
     * Uses the first one-argument String method on the font that returns a number; without a font
     * or a method it estimates 6 pixels per character.
     */
    private static int textWidth(String text) {
        Object font = NicelightReflection.minecraftFont();
        if (font == null || text == null) return text == null ? 0 : text.length() * 6;
        try {
            for (Method method : NicelightReflection.allMethods(font.getClass())) {
                Class<?>[] p = method.getParameterTypes();
                if (p.length != 1 || p[0] != String.class) continue;
                if (method.getReturnType() != int.class && !Number.class.isAssignableFrom(method.getReturnType())) continue;
                method.setAccessible(true);
                Object result = method.invoke(font, text);
                if (result instanceof Number) return ((Number) result).intValue();
            }
        } catch (Throwable ignored) {
        }
        return text.length() * 6;
    }

    /**
     * Draws four one-pixel strips along the inside edges of the rectangle.
     */
    private static void drawBorder(Object g, int x1, int y1, int x2, int y2, int color) {
        fill(g, x1, y1, x2, y1 + 1, color);
        fill(g, x1, y2 - 1, x2, y2, color);
        fill(g, x1, y1, x1 + 1, y2, color);
        fill(g, x2 - 1, y1, x2, y2, color);
    }

    /**
     * Tries the (namespace, path) constructor, then the single "namespace:path" constructor, then
     * the first static factory of either shape that returns the type; null when all fail.
     */
    private static Object resource(String namespace, String path) {
        try {
            Class<?> rl = Class.forName("net.minecraft.resources.ResourceLocation");
            try {
                Constructor<?> c = rl.getDeclaredConstructor(String.class, String.class);
                c.setAccessible(true);
                return c.newInstance(namespace, path);
            } catch (Throwable ignored) {
            }
            try {
                Constructor<?> c = rl.getDeclaredConstructor(String.class);
                c.setAccessible(true);
                return c.newInstance(namespace + ":" + path);
            } catch (Throwable ignored) {
            }
            for (Method method : rl.getDeclaredMethods()) {
                if (!Modifier.isStatic(method.getModifiers()) || !rl.isAssignableFrom(method.getReturnType())) continue;
                Class<?>[] p = method.getParameterTypes();
                if (p.length == 2 && p[0] == String.class && p[1] == String.class) {
                    method.setAccessible(true);
                    return method.invoke(null, namespace, path);
                }
                if (p.length == 1 && p[0] == String.class) {
                    method.setAccessible(true);
                    return method.invoke(null, namespace + ":" + path);
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * The gear has a fixed place at the top-left corner whatever the screen width.
     */
    private static Rect gearRect(int sw) {
        return new Rect(9, 9, 23, 23);
    }

    private static Rect panelRect(int sw, int sh) {
        return (Rect) NicelightSettingsPanel.panelRect(sw, sh);
    }

    private static Rect panelRowRect(int sw, int sh, int row) {
        return (Rect) NicelightSettingsPanel.panelRowRect(sw, sh, row);
    }

    /**
     * Returns the first of rows 0 to 13 whose rectangle holds the point, or -1.
     */
    private static int panelRowAt(int sw, int sh, int mx, int my) {
        for (int i = 0; i < 14; i++) {
            if (panelRowRect(sw, sh, i).contains(mx, my)) return i;
        }
        return -1;
    }

    private static int visibleButtonCount() {
        int count = 0;
        for (boolean visible : BUTTON_VISIBLE) if (visible) count++;
        return count;
    }

    /**
     * The drag is stopped without saving because the full reset is saved just below;
     * NicelightButtonModes is reset after the save.
     */
    private static void resetConfig() {
        savedMenuX = -1;
        savedMenuY = -1;
        backgroundMode = 0;
        menuVisible = true;
        customLoadingEnabled = false;
        dragMode = 0;
        stopDragging(false);
        for (int i = 0; i < BUTTON_VISIBLE.length; i++) {
            BUTTON_VISIBLE[i] = true;
            BUTTON_OFFSET_X[i] = 0;
            BUTTON_OFFSET_Y[i] = 0;
        }
        loadingBg = DEFAULT_LOADING_BG;
        saveConfig();
        NicelightButtonModes.reset(BUTTON_VISIBLE);
    }

    private static Path resolveConfigFile() {
        Path dir = null;
        try {
            Object minecraft = NicelightReflection.minecraft();
            if (minecraft != null) {
                for (Field field : NicelightReflection.allFields(minecraft.getClass())) {
                    String key = field.getName().toLowerCase(Locale.ROOT);
                    // Matches a field whose name contains "gamedirectory" or equals "f_91069_",
                    // holding either a File or a Path.
                    if (!key.contains("gamedirectory") && !key.equals("f_91069_")) continue;
                    field.setAccessible(true);
                    Object value = field.get(minecraft);
                    if (value instanceof File) dir = ((File) value).toPath();
                    else if (value instanceof Path) dir = (Path) value;
                    if (dir != null) break;
                }
            }
        } catch (Throwable ignored) {
        }
        if (dir == null) dir = Path.of(System.getProperty("user.dir", "."));
        return dir.resolve("config").resolve("bravenor_ui_menu.properties");
    }

    /**
     * With no file, every property falls back to its default. Saved menu coordinates are not
     * clamped here; MenuLayout.of clamps them against the current screen size. Any failure resets
     * and rewrites the defaults.
     */
    private static void loadConfig() {
        try {
            if (Files.isRegularFile(CONFIG_FILE)) {
                try (InputStream in = Files.newInputStream(CONFIG_FILE)) {
                    CONFIG.load(in);
                }
            }
            savedMenuX = intProp("menuX", -1);
            savedMenuY = intProp("menuY", -1);
            backgroundMode = clamp(intProp("backgroundMode", 0), 0, 3);
            menuVisible = boolProp("menuVisible", true);
            customLoadingEnabled = boolProp("customLoadingEnabled", false);
            dragMode = clamp(intProp("dragMode", 0), 0, 2);
            for (int i = 0; i < BUTTON_VISIBLE.length; i++) {
                BUTTON_VISIBLE[i] = boolProp("button" + i + "Visible", true);
                BUTTON_OFFSET_X[i] = intProp("button" + i + "OffsetX", 0);
                BUTTON_OFFSET_Y[i] = intProp("button" + i + "OffsetY", 0);
            }
        } catch (Throwable ignored) {
            resetConfig();
        }
    }

    /**
     * Trims before parsing, so " 2 " reads as 2, while "abc" or a value out of int range returns
     * the default.
     */
    private static int intProp(String key, int def) {
        try {
            return Integer.parseInt(CONFIG.getProperty(key, Integer.toString(def)).trim());
        } catch (Throwable ignored) {
            return def;
        }
    }

    /**
     * Only "true", in any letter case, reads as true: a present but malformed value such as "yes"
     * gives false, not the default.
     */
    private static boolean boolProp(String key, boolean def) {
        return Boolean.parseBoolean(CONFIG.getProperty(key, Boolean.toString(def)));
    }

    /**
     * Synchronized so two saves cannot interleave their writes to the shared Properties. Write
     * errors are ignored, and the animated background is synced even when the write failed.
     */
    private static synchronized void saveConfig() {
        try {
            CONFIG.setProperty("menuX", Integer.toString(savedMenuX));
            CONFIG.setProperty("menuY", Integer.toString(savedMenuY));
            CONFIG.setProperty("backgroundMode", Integer.toString(backgroundMode));
            CONFIG.setProperty("menuVisible", Boolean.toString(menuVisible));
            CONFIG.setProperty("customLoadingEnabled", Boolean.toString(customLoadingEnabled));
            CONFIG.setProperty("dragMode", Integer.toString(dragMode));
            for (int i = 0; i < BUTTON_VISIBLE.length; i++) {
                CONFIG.setProperty("button" + i + "Visible", Boolean.toString(BUTTON_VISIBLE[i]));
                CONFIG.setProperty("button" + i + "OffsetX", Integer.toString(BUTTON_OFFSET_X[i]));
                CONFIG.setProperty("button" + i + "OffsetY", Integer.toString(BUTTON_OFFSET_Y[i]));
            }
            // Creates the config folder on the first save.
            Files.createDirectories(CONFIG_FILE.getParent());
            try (OutputStream out = Files.newOutputStream(CONFIG_FILE)) {
                CONFIG.store(out, "BraveNor UI main-menu settings");
            }
        } catch (Throwable ignored) {
        }
        NicelightAnimatedBackground.syncUnifiedConfig();
    }

    private static int clamp(int value, int lo, int hi) {
        // A range with hi below lo collapses to lo, so clamp(5, 18, 10) gives 18.
        if (hi < lo) hi = lo;
        return Math.max(lo, Math.min(hi, value));
    }

    private static void applyCustomImage(boolean loadingBackground) {
        try {
            File file = pickImageFile(loadingBackground);
            if (file == null || !file.isFile()) return;
            // The selection is handed to the animated background first. A video switches its slot
            // like an image; an image that ImageIO cannot decode returns without switching the
            // background mode, enabling the custom loading image or saving.
            NicelightAnimatedBackground.installSelection(file, loadingBackground);
            // A video is not copied here; only a still image is written out.
            boolean video = NicelightVideoSupport.isVideoSelection(file);
            BufferedImage image = video ? null : ImageIO.read(file);
            if (!video && (image == null || image.getWidth() <= 0 || image.getHeight() <= 0)) return;
            Files.createDirectories(CUSTOM_IMAGE_DIR);
            // The image is written again as PNG to the fixed file; the new modification time,
            // together with the dirty flag, makes the next frame load it.
            if (!video) ImageIO.write(image, "png", (loadingBackground ? CUSTOM_LOADING_FILE : CUSTOM_TITLE_FILE).toFile());
            if (loadingBackground) customLoadingEnabled = true;
            else backgroundMode = 3;
            customTexturesDirty = true;
            saveConfig();
        } catch (Throwable ignored) {
        } finally {
            // Cleared even on early return or error so the panel rows stop showing the "opening"
            // text.
            imageDialogOpen = false;
        }
    }

    /**
     * Both edges count as inside: for 9..23, the points 9 and 23 are contained.
     */
    private static final class Rect {
        final int x1;
        final int y1;
        final int x2;
        final int y2;

        Rect(int x1, int y1, int x2, int y2) {
            this.x1 = x1;
            this.y1 = y1;
            this.x2 = x2;
            this.y2 = y2;
        }

        boolean contains(int x, int y) {
            return x >= x1 && x <= x2 && y >= y1 && y <= y2;
        }
    }

    /**
     * A snapshot of menu geometry for one screen size, built fresh on each render, click and drag
     * step; its positions read the shared offset and visibility arrays.
     */
    static final class MenuLayout {
        final int menuX;
        final int startY;
        final int gap;
        final int hitW;
        final int hitH;

        private MenuLayout(int menuX, int startY, int gap, int hitW, int hitH) {
            this.menuX = menuX;
            this.startY = startY;
            this.gap = gap;
            this.hitW = hitW;
            this.hitH = hitH;
        }

        /**
         * Example for 427x240: baseX = max(78, min(115, 53)) = 78, baseY = max(80, 80) = 80, gap
         * 24, and every button has a 118x12 hit area.
         */
        static MenuLayout of(int sw, int sh) {
            int baseX = Math.max(78, Math.min(115, sw / 8));
            int baseY = Math.max(80, sh / 3);
            int baseGap = defaultGap(sh);
            int visibleCount = Math.max(1, visibleButtonCount());
            int menuHeight = (visibleCount - 1) * baseGap + 24;
            int x = savedMenuX < 0 ? baseX : clamp(savedMenuX, 18, Math.max(18, sw - 130));
            int y = savedMenuY < 0 ? baseY : clamp(savedMenuY, 36, Math.max(36, sh - menuHeight - 12));
            return new MenuLayout(x, y, baseGap, 118, 12);
        }

        static int defaultGap(int sh) {
            return Math.max(18, Math.min(36, sh / 10));
        }

        /**
         * Returns the index unchanged, so a hidden button keeps its slot and leaves a gap.
         */
        int visibleOrder(int index) {
            return index;
        }

        int baseButtonX(int index) {
            return menuX;
        }

        int baseButtonY(int index) {
            return startY + visibleOrder(index) * gap;
        }

        int buttonX(int index) {
            return baseButtonX(index) + BUTTON_OFFSET_X[index];
        }

        int buttonY(int index) {
            return baseButtonY(index) + BUTTON_OFFSET_Y[index];
        }

        /**
         * Pads 14 pixels to the left and 6 above and below; a button at (78, 80) covers (64, 74)
         * to (196, 98).
         */
        Rect buttonBounds(int index) {
            int x = buttonX(index);
            int y = buttonY(index);
            return new Rect(x - 14, y - 6, x + hitW, y + hitH + 6);
        }

        /**
         * Scans every button, hidden ones included, and returns the lowest index under the cursor,
         * or -1.
         */
        int hoverAction(int mx, int my) {
            for (int i = 0; i < LABELS.length; i++) {
                if (buttonBounds(i).contains(mx, my)) return i;
            }
            return -1;
        }

        /**
         * The union of the visible buttons' bounds grown by 2 pixels; with none visible it falls
         * back to a box around the first slot.
         */
        Rect menuBounds() {
            int left = Integer.MAX_VALUE;
            int top = Integer.MAX_VALUE;
            int right = Integer.MIN_VALUE;
            int bottom = Integer.MIN_VALUE;
            for (int i = 0; i < LABELS.length; i++) {
                if (!BUTTON_VISIBLE[i]) continue;
                Rect b = buttonBounds(i);
                left = Math.min(left, b.x1 - 2);
                top = Math.min(top, b.y1 - 2);
                right = Math.max(right, b.x2 + 2);
                bottom = Math.max(bottom, b.y2 + 2);
            }
            if (left == Integer.MAX_VALUE) {
                return new Rect(menuX - 16, startY - 7, menuX + hitW + 2, startY + hitH + 8);
            }
            return new Rect(left, top, right, bottom);
        }
    }

    /**
     * Pairs a registered texture location with the decoded image's width and height, used to size
     * the cover blit.
     */
    private static final class TextureData {
        final Object location;
        final int width;
        final int height;

        TextureData(Object location, int width, int height) {
            this.location = location;
            this.width = width;
            this.height = height;
        }
    }
}
