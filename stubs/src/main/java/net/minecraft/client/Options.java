// Stand-in for the game options: the language, read as the game keeps it, "lang:" in options.txt.
package net.minecraft.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

public class Options {
    public String languageCode = "en_us";

    public Options(File gameDirectory) {
        try {
            for (String line : Files.readAllLines(new File(gameDirectory, "options.txt").toPath())) {
                if (line.startsWith("lang:")) languageCode = line.substring(5).trim();
            }
        } catch (IOException ignored) {
            // No options.txt yet: the game's default language.
        }
    }
}
