// Stand-in for the game's TextureManager: registered textures first, else the file
// assets/<namespace>/<path> of the loaded mod jars. register is its only two-argument method.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import javax.imageio.ImageIO;

import net.minecraft.resources.ResourceLocation;

public class TextureManager {
    /** Where the mod jars' files are found; the stand-in loader sets it. */
    public ClassLoader resources = TextureManager.class.getClassLoader();
    private final Map<ResourceLocation, AbstractTexture> registered = new HashMap<>();
    private final Map<ResourceLocation, Optional<BufferedImage>> files = new HashMap<>();

    public void register(ResourceLocation location, AbstractTexture texture) {
        registered.put(location, texture);
    }

    /** The texture's latest picture, or null where there is none. */
    public BufferedImage getPicture(ResourceLocation location) {
        AbstractTexture texture = registered.get(location);
        if (texture != null) return texture.picture;
        return files.computeIfAbsent(location, this::readFile).orElse(null);
    }

    private Optional<BufferedImage> readFile(ResourceLocation location) {
        try (InputStream in = resources.getResourceAsStream("assets/" + location.getNamespace() + "/" + location.getPath())) {
            return Optional.ofNullable(in == null ? null : ImageIO.read(in));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
