// Stand-in for the game's DynamicTexture: copies its NativeImage's pixels into the picture when
// built, as the game uploads them, and again on upload().
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

import com.mojang.blaze3d.platform.NativeImage;

public class DynamicTexture extends AbstractTexture {
    private final NativeImage pixels;

    public DynamicTexture(NativeImage pixels) {
        this.pixels = pixels;
        upload();
    }

    public void upload() {
        int width = pixels.getWidth();
        BufferedImage copy = new BufferedImage(width, pixels.getHeight(), BufferedImage.TYPE_INT_ARGB);
        int[] argb = ((DataBufferInt) copy.getRaster().getDataBuffer()).getData();
        for (int i = 0; i < argb.length; i++) argb[i] = NativeImage.swapRedBlue(pixels.getPixelRGBA(i % width, i / width));
        picture = copy;
    }

    @Override
    public void close() {
        pixels.close();
    }
}
