/*
 * Draws a settings panel on top of the menu and runs a custom image picker, reaching into
 * NicelightMenuRenderer through reflection for its drawing helpers, row text, config fields and
 * saveConfig. All of these handles are resolved once in the static initializer. panelBounds gives
 * the panel rectangle and rowBounds derives each row cell from it, so renderPanel and the Rect
 * factories share the same geometry. The picker tries an AWT FileDialog first and falls back to a
 * Swing JFileChooser only when that dialog could not be shown. It then checks the chosen file,
 * rewrites it as PNG, updates and saves the config, and leaves a message in pickerStatus, which
 * renderPanel draws at the bottom of the panel.
 */
package com.bravenor.ui.client;

import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Static-only holder: the private constructor blocks instances, and every host member it calls is
 * static, so each reflective call passes null as the receiver.
 */
final class NicelightSettingsPanel {
    private static final Class<?> HOST;
    private static final Constructor<?> RECT_CTOR;
    private static final Method FILL;
    private static final Method DRAW_BORDER;
    private static final Method DRAW_CENTERED;
    private static final Method DRAW_STRING;
    private static final Method FIT_TEXT;
    private static final Method PANEL_ROW_TEXT;
    private static final Method SAVE_CONFIG;
    private static final Field IMAGE_DIALOG_OPEN;
    private static final Field CUSTOM_IMAGE_DIR;
    private static final Field CUSTOM_TITLE_FILE;
    private static final Field CUSTOM_LOADING_FILE;
    private static final Field BACKGROUND_MODE;
    private static final Field CUSTOM_LOADING_ENABLED;
    private static final Field CUSTOM_TEXTURES_DIRTY;

    /**
     * Written by runPicker and read by renderPanel; volatile so a message written on one thread is
     * seen by a render on another. While it is empty, renderPanel draws no status line.
     */
    private static volatile String pickerStatus = "";

    static {
        // A missing or renamed host member makes class initialization fail with
        // ExceptionInInitializerError, and every later use of the class then fails as well.
        try {
            HOST = Class.forName("com.bravenor.ui.client.NicelightMenuRenderer");
            RECT_CTOR = Class.forName("com.bravenor.ui.client.NicelightMenuRenderer$Rect")
                    .getDeclaredConstructor(int.class, int.class, int.class, int.class);
            RECT_CTOR.setAccessible(true);
            FILL = method("fill", Object.class, int.class, int.class, int.class, int.class, int.class);
            DRAW_BORDER = method("drawBorder", Object.class, int.class, int.class, int.class, int.class, int.class);
            DRAW_CENTERED = method("drawCentered", Object.class, String.class, int.class, int.class, int.class);
            DRAW_STRING = method("drawString", Object.class, String.class, int.class, int.class, int.class);
            FIT_TEXT = method("fitText", String.class, int.class);
            PANEL_ROW_TEXT = method("panelRowText", int.class);
            SAVE_CONFIG = method("saveConfig");
            IMAGE_DIALOG_OPEN = field("imageDialogOpen");
            CUSTOM_IMAGE_DIR = field("CUSTOM_IMAGE_DIR");
            CUSTOM_TITLE_FILE = field("CUSTOM_TITLE_FILE");
            CUSTOM_LOADING_FILE = field("CUSTOM_LOADING_FILE");
            BACKGROUND_MODE = field("backgroundMode");
            CUSTOM_LOADING_ENABLED = field("customLoadingEnabled");
            CUSTOM_TEXTURES_DIRTY = field("customTexturesDirty");
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NicelightSettingsPanel() {
    }

    /**
     * getDeclaredMethod needs the exact parameter types, so the graphics argument must be declared
     * as Object in the host for these lookups to match.
     */
    private static Method method(String name, Class<?>... parameters) throws ReflectiveOperationException {
        Method method = HOST.getDeclaredMethod(name, parameters);
        method.setAccessible(true);
        return method;
    }

    private static Field field(String name) throws ReflectiveOperationException {
        Field field = HOST.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * Turns the four bounds into a host Rect as left, top, right, bottom, which are the same
     * values renderPanel uses to fill the panel.
     */
    static Object panelRect(int width, int height) {
        int[] r = panelBounds(width, height);
        try {
            return RECT_CTOR.newInstance(r[0], r[1], r[2], r[3]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object panelRowRect(int width, int height, int row) {
        int[] r = rowBounds(width, height, row);
        try {
            return RECT_CTOR.newInstance(r[0], r[1], r[2], r[3]);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int[] panelBounds(int width, int height) {
        int margin = 10;
        int panelWidth = Math.max(1, width - margin * 2);
        // Because min(560, w) is never below min(360, w), this works out to min(560, w): a width
        // of 800 gives 780 and then 560, while a width of 300 gives 280.
        panelWidth = Math.max(Math.min(560, panelWidth), Math.min(360, panelWidth));
        // The left column holds rows 6 to 13.
        int rows = 8;
        // 32 + 2 + 8 * 22 + 12 = 222 px. The panel is then clamped to height - 12 and to at least
        // 1.
        int panelHeight = 32 + 2 + rows * 22 + 12;
        // On a screen 200 px high the panel is cut to min(222, 188) = 188.
        panelHeight = Math.max(1, Math.min(panelHeight, height - 12));
        // At 800x600 this gives x = (800 - 560) / 2 = 120, y = (600 - 222) / 2 = 189, right =
        // min(796, 680) = 680 and bottom = min(596, 411) = 411.
        int x = Math.max(4, (width - panelWidth) / 2);
        int y = Math.max(4, (height - panelHeight) / 2);
        return new int[]{x, y, Math.min(width - 4, x + panelWidth), Math.min(height - 4, y + panelHeight)};
    }

    private static int[] rowBounds(int width, int height, int row) {
        int[] panel = panelBounds(width, height);
        int left = panel[0] + 8;
        // Rows start 31 px below the panel top, which clears the 26 px title strip filled in
        // renderPanel.
        int top = panel[1] + 31;
        int available = Math.max(2, panel[2] - panel[0] - 16);
        int gap = 8;
        // With the panel from 120 to 680, available = 560 - 16 = 544 and columnWidth = (544 - 8) /
        // 2 = 268.
        int columnWidth = Math.max(1, (available - gap) / 2);
        // Rows 0-5 go in the right column, all later rows fill the left column from the top.
        int column = row >= 0 && row <= 5 ? 1 : 0;
        // Right-column rows keep their own index, while left rows shift down by 6, so row 6 sits
        // in slot 0 and row 13 in slot 7. A negative row clamps to slot 0 of the left column.
        int visibleIndex = column != 0 ? row : Math.max(0, row - 6);
        int x = column != 0 ? left + columnWidth + gap : left;
        // Slots are 22 px apart and each cell is 18 px tall, leaving a 4 px gap, so row 2 spans
        // top + 44 to top + 62.
        int y = top + visibleIndex * 22;
        // Right and bottom are clamped to 8 px and 7 px inside the panel edge, so a cell never
        // draws over the border.
        return new int[]{x, y, Math.min(panel[2] - 8, x + columnWidth), Math.min(panel[3] - 7, y + 18)};
    }

    static void renderPanel(Object graphics, int width, int height, int mouseX, int mouseY) {
        try {
            int[] panel = panelBounds(width, height);
            // Colours are ARGB ints; the background alpha is just below opaque.
            invoke(FILL, graphics, panel[0], panel[1], panel[2], panel[3], 0xED11101B);
            invoke(DRAW_BORDER, graphics, panel[0], panel[1], panel[2], panel[3], 0xFFB55DFF);
            invoke(FILL, graphics, panel[0] + 1, panel[1] + 1, panel[2] - 1, panel[1] + 26, 0xB5421850);
            invoke(DRAW_CENTERED, graphics, NicelightI18n.panelTitle(), (panel[0] + panel[2]) / 2, panel[1] + 9, 0xFFFFE6A5);

            // Draws rows 0 to 13, which fill the six right-column slots and the eight left-column
            // slots that panelBounds sizes for.
            for (int row = 0; row < 14; row++) {
                int[] r = rowBounds(width, height, row);
                boolean hovered = contains(r, mouseX, mouseY);
                if (hovered) {
                    invoke(FILL, graphics, r[0], r[1], r[2], r[3], 0x704F2A69);
                    invoke(DRAW_BORDER, graphics, r[0], r[1], r[2], r[3], 0xFFB55DFF);
                }
                String text = (String) PANEL_ROW_TEXT.invoke(null, row);
                // Subtracts 6 px of padding on each side, but never allows less than 20 px, so
                // fitText always gets a usable width.
                int maxWidth = Math.max(20, r[2] - r[0] - 12);
                String fitted = (String) FIT_TEXT.invoke(null, text, maxWidth);
                invoke(DRAW_STRING, graphics, fitted, r[0] + 6, r[1] + 5, hovered ? 0xFFFFFFFF : 0xFFEADCF6);
            }
            if (!pickerStatus.isEmpty()) {
                // The status line is fitted to the panel width minus 20 px and centered 10 px
                // above the bottom edge.
                String status = (String) FIT_TEXT.invoke(null, pickerStatus, Math.max(20, panel[2] - panel[0] - 20));
                invoke(DRAW_CENTERED, graphics, status, (panel[0] + panel[2]) / 2, panel[3] - 10, 0xFFFFE6A5);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * The varargs are forwarded as the argument array, and the null receiver relies on every
     * target being static.
     */
    private static void invoke(Method method, Object... args) throws ReflectiveOperationException {
        method.invoke(null, args);
    }

    /**
     * Both edges count as inside, so a pointer on the right or bottom border pixel still hovers
     * the cell.
     */
    private static boolean contains(int[] rect, int mouseX, int mouseY) {
        return mouseX >= rect[0] && mouseX <= rect[2] && mouseY >= rect[1] && mouseY <= rect[3];
    }

    /**
     * Passes the flag unchanged; in runPicker, true targets the loading image and false the menu
     * background.
     */
    static void chooseCustomImage(boolean loading) {
        NicelightMediaPicker.open(loading);
    }

    private static void runPicker(boolean loading) {
        try {
            PickerResult nativeResult = chooseWithNativeDialog(loading);
            File file;
            // Falls back to Swing only when the native dialog never opened. A native dialog that
            // the user cancelled gives a null file and is reported as cancelled.
            if (nativeResult.dialogOpened) {
                file = nativeResult.file;
            } else {
                file = chooseWithSwingDialog(loading);
            }
            if (file == null) {
                pickerStatus = NicelightI18n.pickerCancelled();
                return;
            }
            // The extension is checked again here instead of relying on the dialog filters, and
            // the file must still exist as a regular file.
            if (!file.isFile() || !isSupportedImage(file.getName())) {
                pickerStatus = NicelightI18n.unsupportedImage();
                return;
            }
            // ImageIO.read returns null when no installed reader accepts the file, and that case
            // is reported as unreadable.
            BufferedImage image = ImageIO.read(file);
            if (image == null || image.getWidth() <= 0 || image.getHeight() <= 0) {
                pickerStatus = NicelightI18n.unreadableImage();
                return;
            }
            Path dir = (Path) CUSTOM_IMAGE_DIR.get(null);
            Path target = loading ? (Path) CUSTOM_LOADING_FILE.get(null) : (Path) CUSTOM_TITLE_FILE.get(null);
            // The directory is created before writing so a first-time save does not fail on a
            // missing folder.
            Files.createDirectories(dir);
            // The image is re-encoded, so a JPEG source is stored as PNG at the target path. A
            // false return means no PNG writer accepted the image.
            if (!ImageIO.write(image, "png", target.toFile())) {
                pickerStatus = NicelightI18n.pngConversionFailed();
                return;
            }
            // Each branch changes only its own setting; the loading path leaves backgroundMode as
            // it was, and the menu path leaves customLoadingEnabled as it was.
            if (loading) {
                CUSTOM_LOADING_ENABLED.setBoolean(null, true);
            } else {
                BACKGROUND_MODE.setInt(null, 3);
            }
            // The dirty flag is set before saveConfig, so the new flags are in place by the time
            // the config is saved.
            CUSTOM_TEXTURES_DIRTY.setBoolean(null, true);
            SAVE_CONFIG.invoke(null);
            pickerStatus = loading ? NicelightI18n.loadingImageApplied() : NicelightI18n.menuImageApplied();
        } catch (Throwable ignored) {
            pickerStatus = NicelightI18n.pickerOpenFailed();
        } finally {
            try {
                IMAGE_DIALOG_OPEN.setBoolean(null, false);
            } catch (Throwable ignored) {
            }
        }
    }

    private static PickerResult chooseWithNativeDialog(boolean loading) {
        // When headless, the Swing path also returns null, so the user sees the cancelled message.
        if (GraphicsEnvironment.isHeadless()) {
            return PickerResult.notOpened();
        }
        // A one-element array lets the lambda store its result, because captured locals must be
        // effectively final.
        PickerResult[] result = new PickerResult[]{PickerResult.notOpened()};
        try {
            Runnable show = () -> {
                Frame parent = null;
                FileDialog dialog = null;
                try {
                    // A 2x2 undecorated, always-on-top utility frame acts as the owner, so the
                    // dialog opens in front instead of behind other windows.
                    parent = new Frame("BraveNor");
                    parent.setUndecorated(true);
                    parent.setAlwaysOnTop(true);
                    parent.setType(Window.Type.UTILITY);
                    parent.setSize(2, 2);
                    parent.setLocationRelativeTo(null);
                    parent.setVisible(true);
                    parent.toFront();
                    parent.requestFocus();
                    String title = loading ? NicelightI18n.loadingChooserTitle() : NicelightI18n.menuChooserTitle();
                    dialog = new FileDialog(parent, title, FileDialog.LOAD);
                    dialog.setAlwaysOnTop(true);
                    dialog.setMultipleMode(false);
                    dialog.setDirectory(startDirectory().toString());
                    dialog.setFilenameFilter((dir, name) -> isSupportedImage(name));
                    dialog.setFile("*.png;*.jpg;*.jpeg");
                    dialog.setLocationRelativeTo(parent);
                    // FileDialog is modal, so this call blocks until the user confirms or cancels.
                    dialog.setVisible(true);
                    File selected = null;
                    // When the user cancels, getFile returns null, and selected stays null.
                    if (dialog.getFile() != null && dialog.getDirectory() != null) {
                        File candidate = new File(dialog.getDirectory(), dialog.getFile());
                        if (candidate.isFile()) {
                            selected = candidate;
                        }
                    }
                    result[0] = PickerResult.opened(selected);
                } catch (Throwable ignored) {
                    // A failure while building or showing the dialog counts as not opened, which
                    // sends runPicker to the Swing fallback.
                    result[0] = PickerResult.notOpened();
                } finally {
                    if (dialog != null) {
                        dialog.dispose();
                    }
                    if (parent != null) {
                        parent.dispose();
                    }
                }
            };
            // invokeAndWait cannot be called on the event dispatch thread, so there the dialog
            // runs inline; from any other thread the call waits until the dialog closes.
            if (EventQueue.isDispatchThread()) {
                show.run();
            } else {
                EventQueue.invokeAndWait(show);
            }
        } catch (Throwable ignored) {
            return PickerResult.notOpened();
        }
        return result[0];
    }

    /**
     * Returns null when headless, cancelled or failed, and runPicker reports all three as
     * cancelled.
     */
    private static File chooseWithSwingDialog(boolean loading) {
        if (GraphicsEnvironment.isHeadless()) {
            return null;
        }
        File[] selected = new File[1];
        try {
            Runnable show = () -> {
                JDialog parent = null;
                try {
                    parent = new JDialog((Frame) null);
                    parent.setUndecorated(true);
                    parent.setAlwaysOnTop(true);
                    parent.setModal(false);
                    parent.setSize(2, 2);
                    parent.setLocationRelativeTo(null);
                    parent.setVisible(true);
                    parent.toFront();
                    JFileChooser chooser = new JFileChooser(startDirectory().toFile());
                    chooser.setDialogTitle(loading ? NicelightI18n.loadingChooserTitle() : NicelightI18n.menuChooserTitle());
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    // Removing the all-files filter leaves only png, jpg and jpeg selectable in
                    // the chooser.
                    chooser.setAcceptAllFileFilterUsed(false);
                    chooser.setFileFilter(new FileNameExtensionFilter(NicelightI18n.imageFilterLabel(), "png", "jpg", "jpeg"));
                    if (chooser.showOpenDialog(parent) == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        if (file != null && file.isFile()) {
                            selected[0] = file;
                        }
                    }
                } catch (Throwable ignored) {
                    selected[0] = null;
                } finally {
                    if (parent != null) {
                        parent.dispose();
                    }
                }
            };
            if (EventQueue.isDispatchThread()) {
                show.run();
            } else {
                EventQueue.invokeAndWait(show);
            }
        } catch (Throwable ignored) {
            return null;
        }
        return selected[0];
    }

    private static Path startDirectory() {
        try {
            // If user.home is unset, "." is used instead, so the first candidate becomes
            // ./Pictures.
            Path pictures = Path.of(System.getProperty("user.home", "."), "Pictures");
            if (Files.isDirectory(pictures)) {
                return pictures;
            }
            Path home = Path.of(System.getProperty("user.home", "."));
            if (Files.isDirectory(home)) {
                return home;
            }
            Path images = (Path) CUSTOM_IMAGE_DIR.get(null);
            if (Files.isDirectory(images)) {
                return images;
            }
        } catch (Throwable ignored) {
        }
        // Reached when no candidate is a directory or a lookup throws; it returns the current
        // working directory as an absolute path.
        return Path.of(".").toAbsolutePath();
    }

    private static boolean isSupportedImage(String name) {
        if (name == null) {
            return false;
        }
        // Locale.ROOT keeps case mapping independent of the user's language, so "PHOTO.JPG"
        // matches ".jpg" everywhere.
        String lower = name.toLowerCase(Locale.ROOT);
        return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    /**
     * Tells "dialog shown but nothing chosen" (opened with a null file) apart from "dialog never
     * shown" (notOpened); only the second leads to the Swing fallback.
     */
    private static final class PickerResult {
        final boolean dialogOpened;
        final File file;

        private PickerResult(boolean dialogOpened, File file) {
            this.dialogOpened = dialogOpened;
            this.file = file;
        }

        static PickerResult opened(File file) {
            return new PickerResult(true, file);
        }

        static PickerResult notOpened() {
            return new PickerResult(false, null);
        }
    }
}
