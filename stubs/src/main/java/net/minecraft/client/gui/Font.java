// Stand-in for the game's font: Java2D text about the game's size. "§" codes are not drawn; "§l"
// makes the text bold. width(String) is its only one-argument String method returning a number.
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;

public class Font {
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, false, false);
    private final java.awt.Font plain = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 10);
    private final java.awt.Font bold = plain.deriveFont(java.awt.Font.BOLD);

    public int width(String text) {
        return (int) Math.ceil(face(text).getStringBounds(plainText(text), CONTEXT).getWidth());
    }

    /** y is the top of the text, as in the game. A shadow is the colour at a quarter, 1 px down-right. */
    void draw(Graphics2D graphics, String text, int x, int y, int color, boolean shadow) {
        graphics.setFont(face(text));
        int baseline = y + graphics.getFontMetrics().getAscent() - 1;
        if (shadow) {
            graphics.setColor(new Color((color & 0xFCFCFC) >> 2 | color & 0xFF000000, true));
            graphics.drawString(plainText(text), x + 1, baseline + 1);
        }
        graphics.setColor(new Color(color, true));
        graphics.drawString(plainText(text), x, baseline);
    }

    private java.awt.Font face(String text) {
        return text.contains("§l") ? bold : plain;
    }

    private static String plainText(String text) {
        return text.replaceAll("§.", "");
    }
}
