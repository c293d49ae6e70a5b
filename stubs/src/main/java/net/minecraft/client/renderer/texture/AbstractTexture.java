// Stand-in for the game's texture base: what is on the card is kept here as a picture.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;

public abstract class AbstractTexture implements AutoCloseable {
    volatile BufferedImage picture;

    @Override
    public void close() {
    }
}
