package com.bravenor.ui.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Opens NicelightMenuRenderer's picker (TinyFD, then AWT, then Swing; images, GIF and MP4) on a
 * daemon thread, so the render thread never waits on the dialog.
 */
final class NicelightMediaPicker {
    private static final Field IMAGE_DIALOG_OPEN;
    private static final Method APPLY_CUSTOM_IMAGE;

    static {
        try {
            IMAGE_DIALOG_OPEN = NicelightMenuRenderer.class.getDeclaredField("imageDialogOpen");
            IMAGE_DIALOG_OPEN.setAccessible(true);
            APPLY_CUSTOM_IMAGE = NicelightMenuRenderer.class.getDeclaredMethod("applyCustomImage", boolean.class);
            APPLY_CUSTOM_IMAGE.setAccessible(true);
        } catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private NicelightMediaPicker() {
    }

    /**
     * Does nothing while a picker is open. Otherwise the flag is set here, so the panel row reads
     * "Opening image/video picker..." at once; applyCustomImage clears it when done.
     */
    static void open(boolean loading) {
        try {
            if (IMAGE_DIALOG_OPEN.getBoolean(null)) return;
            IMAGE_DIALOG_OPEN.setBoolean(null, true);
            Thread picker = new Thread(() -> {
                try {
                    APPLY_CUSTOM_IMAGE.invoke(null, loading);
                } catch (ReflectiveOperationException ignored) {
                }
            }, "BraveNor-MediaPicker");
            picker.setDaemon(true);
            picker.start();
        } catch (Throwable ignored) {
        }
    }
}
