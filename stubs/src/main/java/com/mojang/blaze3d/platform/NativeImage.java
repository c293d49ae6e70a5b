// Stand-in for the game's NativeImage: width*height pixels (0xAABBGGRR) in native memory taken
// through lwjgl. The address is its only long field, as the mod reads it.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

import org.lwjgl.system.MemoryUtil;

public class NativeImage implements AutoCloseable {
    private final int width;
    private final int height;
    private long pixels;

    public NativeImage(int width, int height, boolean useCalloc) {
        this.width = width;
        this.height = height;
        long size = 4L * width * height;
        this.pixels = useCalloc ? MemoryUtil.nmemCalloc(1L, size) : MemoryUtil.nmemAlloc(size);
    }

    public static NativeImage read(InputStream stream) throws IOException {
        BufferedImage picture = ImageIO.read(stream);
        if (picture == null) throw new IOException("Not a readable image");
        NativeImage image = new NativeImage(picture.getWidth(), picture.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) image.setPixelRGBA(x, y, swapRedBlue(picture.getRGB(x, y)));
        }
        return image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * Unlike the game's NativeImage, this stub and setPixelRGBA skip its bounds and format checks,
     * so an out-of-range coordinate touches memory outside the buffer instead of throwing.
     */
    public int getPixelRGBA(int x, int y) {
        return MemoryUtil.memGetInt(pixels + 4L * (x + (long) y * width));
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        MemoryUtil.memPutInt(pixels + 4L * (x + (long) y * width), abgr);
    }

    /** Turns 0xAARRGGBB into 0xAABBGGRR and back. */
    public static int swapRedBlue(int color) {
        return color & 0xFF00FF00 | (color & 0xFF) << 16 | color >>> 16 & 0xFF;
    }

    @Override
    public void close() {
        if (pixels != 0L) MemoryUtil.nmemFree(pixels);
        pixels = 0L;
    }
}
