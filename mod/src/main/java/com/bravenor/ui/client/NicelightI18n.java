package com.bravenor.ui.client;

import java.lang.reflect.Field;

/**
 * The texts the mod shows, in Vietnamese or English after the game's language. A language code
 * starting with "vi" gives Vietnamese, any other English; where none can be read, Vietnamese, as
 * the labels are declared.
 */
final class NicelightI18n {
    private static final String[] LABELS_VI = {
            "§lCHƠI ĐƠN", "§lCHƠI MẠNG", "§lMODS", "§lREALMS", "§lTÙY CHỌN", "§lTHOÁT"
    };
    private static final String[] LABELS_EN = {
            "§lSINGLEPLAYER", "§lMULTIPLAYER", "§lMODS", "§lREALMS", "§lOPTIONS", "§lQUIT"
    };

    private NicelightI18n() {
    }

    /**
     * Reads the options' languageCode on every call, so a language changed in game shows on the
     * next frame. Any failure reads as no language.
     */
    static boolean english() {
        try {
            Object options = NicelightReflection.minecraftOptions(NicelightReflection.minecraft());
            for (Field field : NicelightReflection.allFields(options.getClass())) {
                if (field.getName().equals("languageCode") && field.getType() == String.class) {
                    field.setAccessible(true);
                    Object code = field.get(options);
                    return code != null && !code.toString().startsWith("vi");
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    private static String text(String vietnamese, String english) {
        return english() ? english : vietnamese;
    }

    /**
     * Overwrites the entries in place, in LABELS order, so callers holding the array see the new
     * language.
     */
    static void refreshMenuLabels(String[] labels) {
        String[] source = english() ? LABELS_EN : LABELS_VI;
        System.arraycopy(source, 0, labels, 0, Math.min(source.length, labels.length));
    }

    static String panelTitle() {
        return text("§lCÀI ĐẶT GIAO DIỆN", "§lINTERFACE SETTINGS");
    }

    static String draggingGroup() {
        return text("Đang kéo cả menu...", "Dragging the whole menu...");
    }

    static String draggingGroupHint() {
        return text("Giữ chuột trái trên menu để kéo", "Hold left click on the menu to drag it");
    }

    static String draggingSingle() {
        return text("Đang kéo một nút...", "Dragging one button...");
    }

    static String draggingSingleHint() {
        return text("Giữ chuột trái trên một nút để kéo", "Hold left click on a button to drag it");
    }

    static String menuChooserTitle() {
        return text("Chọn ảnh/video cho giao diện", "Choose a menu image or video");
    }

    static String loadingChooserTitle() {
        return text("Chọn ảnh/video cho màn hình loading", "Choose a loading image or video");
    }

    static String imageFilterLabel() {
        return text("Ảnh và video (png, jpg, gif, mp4)", "Images and videos (png, jpg, gif, mp4)");
    }

    static String animatedFps(int fps) {
        return text("FPS ảnh động: ", "Animation FPS: ") + fps;
    }

    static String pickerCancelled() {
        return text("Đã hủy chọn ảnh.", "Image selection cancelled.");
    }

    static String unsupportedImage() {
        return text("Chỉ hỗ trợ ảnh PNG hoặc JPG.", "Only PNG or JPG images are supported.");
    }

    static String unreadableImage() {
        return text("Không đọc được ảnh này.", "This image could not be read.");
    }

    static String pngConversionFailed() {
        return text("Không chuyển được ảnh sang PNG.", "The image could not be converted to PNG.");
    }

    static String menuImageApplied() {
        return text("Đã đặt ảnh nền menu.", "Menu background applied.");
    }

    static String loadingImageApplied() {
        return text("Đã đặt ảnh nền loading.", "Loading background applied.");
    }

    static String pickerOpenFailed() {
        return text("Không mở được hộp chọn ảnh.", "The image picker could not be opened.");
    }
}
