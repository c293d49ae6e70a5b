package org.lwjgl.util.tinyfd;

/**
 * Test-only stand-in for lwjgl's TinyFD, the first dialog the mod tries: no dialog can be shown
 * without a display, so it answers with the file the test chose, standing for the player's choice.
 */
public final class TinyFileDialogs {
    public static volatile String answer;

    private TinyFileDialogs() {
    }

    public static String tinyfd_openFileDialog(CharSequence title, CharSequence defaultPath, Object filterPatterns,
            CharSequence filterDescription, boolean allowMultipleSelects) {
        return answer;
    }
}
