// Stand-in for the game's GuiGraphics: draws with Java2D on the frame's picture. It has exactly one
// method of each shape the mod looks up: fill (five ints), drawString (six arguments) and blit
// (eleven arguments).
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;

public class GuiGraphics {
    private final Minecraft minecraft;
    private final Graphics2D graphics;
    private final PoseStack pose;

    public GuiGraphics(Minecraft minecraft, Graphics2D graphics) {
        this.minecraft = minecraft;
        this.graphics = graphics;
        this.pose = new PoseStack(graphics);
    }

    public PoseStack pose() {
        return pose;
    }

    /** Fills from (x1, y1) up to, not including, (x2, y2), blending by the colour's alpha. */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        graphics.setColor(new Color(color, true));
        graphics.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        font.draw(graphics, text, x, y, color, dropShadow);
        return x + font.width(text);
    }

    /**
     * Draws the region (u, v, regionWidth, regionHeight) of a texture of textureWidth by
     * textureHeight, scaled into width by height at (x, y). A texture that cannot be found draws
     * nothing.
     */
    public void blit(ResourceLocation location, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        BufferedImage picture = minecraft.getTextureManager().getPicture(location);
        if (picture == null) return;
        double scaleX = picture.getWidth() / (double) textureWidth;
        double scaleY = picture.getHeight() / (double) textureHeight;
        graphics.drawImage(picture, x, y, x + width, y + height,
                (int) Math.round(u * scaleX), (int) Math.round(v * scaleY),
                (int) Math.round((u + regionWidth) * scaleX), (int) Math.round((v + regionHeight) * scaleY), null);
    }
}
