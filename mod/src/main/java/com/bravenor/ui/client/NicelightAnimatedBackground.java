/*
 * Keeps one decoded GIF animation each for the menu and loading backgrounds and turns its frames
 * into a game texture, unless NicelightVideoSupport reports an active video for that slot. A
 * GifPlayer daemon thread decodes and composites frames while the screen keeps asking for them,
 * and publishes each finished frame in a volatile field. texture() runs on the caller's thread: it
 * (re)creates a native image, a dynamic texture and a registered location by reflection, then
 * uploads any frame it has not uploaded yet. Settings live in media.properties and are mirrored
 * with two sibling config files into interface.properties after each change.
 */
package com.bravenor.ui.client;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Iterator;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Shows custom menu and loading backgrounds from GIF files under config/bravenor_ui, handing
 * video selections to NicelightVideoSupport. Errors are swallowed throughout, so a missing or
 * broken file leaves a slot empty (null texture) instead of failing the screen.
 */
final class NicelightAnimatedBackground {
  /**
   * Guards init, the two TextureState fields in texture() and clearTexture, and texture creation
   * and upload.
   */
  private static final Object LOCK = new Object();
  /**
   * Shared by both players, so every Frame gets a sequence number unique across menu and loading;
   * texture() compares it to decide whether to upload.
   */
  private static final AtomicLong FRAME_SEQUENCE = new AtomicLong();
  /**
   * Computed during class initialization, so the game instance must already be reachable the first
   * time this class is touched, or the working directory is used instead.
   */
  private static final Path GAME_DIR = resolveGameDirectory();
  static final Path CONFIG_DIR = GAME_DIR.resolve("config");
  private static final Path ROOT = CONFIG_DIR.resolve("bravenor_ui");
  private static final Path MEDIA_CONFIG = ROOT.resolve("media.properties");
  private static final Path UNIFIED_CONFIG = ROOT.resolve("interface.properties");
  private static final Path MENU_GIF = ROOT.resolve("custom_menu.gif");
  private static final Path LOADING_GIF = ROOT.resolve("custom_loading.gif");
  /**
   * Settings held in memory and written back by saveMedia; it is only loaded from disk once,
   * inside init.
   */
  private static final Properties MEDIA = new Properties();
  /**
   * Each player is only started by request() or reload(), so no thread exists until a background
   * is shown or installed.
   */
  private static final GifPlayer MENU_PLAYER = new GifPlayer(MENU_GIF, "menu");
  private static final GifPlayer LOADING_PLAYER = new GifPlayer(LOADING_GIF, "loading");

  /**
   * Written only while holding LOCK; width() and height() read them without it.
   */
  private static TextureState menuTexture;
  private static TextureState loadingTexture;
  /**
   * Volatile so the first check in init can skip the lock once set.
   */
  private static volatile boolean initialized;
  /**
   * Ascending order is required by cycleFps, which takes the first preset above the current value.
   */
  private static final int[] FPS_PRESETS = {15, 24, 30, 45, 60};
  /**
   * Read by the player threads for every frame delay, hence volatile.
   */
  private static volatile int maxFps = 15;

  private NicelightAnimatedBackground() {
  }

  /**
   * Double-checked initialization: loads media.properties if present, normalizes maxFps, fills
   * missing defaults, then rewrites both config files once.
   */
  static void init() {
    if (initialized) {
      return;
    }
    synchronized (LOCK) {
      if (initialized) {
        return;
      }
      try {
        Files.createDirectories(ROOT);
        if (Files.isRegularFile(MEDIA_CONFIG)) {
          try (InputStream input = Files.newInputStream(MEDIA_CONFIG)) {
            MEDIA.load(input);
          }
        }
        // A missing or non-numeric value becomes 15; numbers are clamped, so "120" becomes 60 and
        // "0" or "-5" becomes 1.
        maxFps = clamp(parseInt(MEDIA.getProperty("maxFps"), 15), 1, 60);
        MEDIA.setProperty("maxFps", Integer.toString(maxFps));
        // putIfAbsent keeps any value the user already saved; only missing keys get defaults.
        MEDIA.putIfAbsent("loop", "true");
        MEDIA.putIfAbsent("fpsPresets", "15,24,30,45,60");
        // The default media type depends on whether the GIF file already exists on disk at first
        // start.
        MEDIA.putIfAbsent("menuMedia", Files.isRegularFile(MENU_GIF) ? "gif" : "image");
        MEDIA.putIfAbsent("loadingMedia", Files.isRegularFile(LOADING_GIF) ? "gif" : "image");
        saveMedia();
        syncUnifiedConfig();
      } catch (Throwable ignored) {
      }
      // Set even when loading or saving threw, so a failed start is never retried and defaults
      // stay in effect.
      initialized = true;
    }
  }

  /**
   * Accepts whatever the video support accepts, then still image and GIF names by a
   * case-insensitive extension check; null is rejected.
   */
  static boolean isSupportedSelection(String name) {
    if (NicelightVideoSupport.isSupportedSelection(name)) {
      return true;
    }
    if (name == null) {
      return false;
    }
    String lower = name.toLowerCase(Locale.ROOT);
    return lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg")
        || lower.endsWith(".gif");
  }

  /**
   * Video files are handed off whole. For anything else the slot's video is cleared first, then a
   * GIF is copied into the slot's fixed file name, while any other file removes that GIF and marks
   * the slot as "image". Missing sources or non-files change nothing beyond clearing the video.
   * All IO errors are swallowed.
   */
  static void installSelection(File source, boolean loading) {
    if (NicelightVideoSupport.isVideoSelection(source)) {
      NicelightVideoSupport.installVideo(source, loading);
      return;
    }
    // Cleared before the file checks, so picking a non-video file always stops a running video
    // even if the file later fails to install.
    NicelightVideoSupport.clearVideo(loading);
    init();
    if (source == null || !source.isFile()) {
      return;
    }
    String name = source.getName().toLowerCase(Locale.ROOT);
    Path target = loading ? LOADING_GIF : MENU_GIF;
    GifPlayer player = loading ? LOADING_PLAYER : MENU_PLAYER;
    String key = loading ? "loadingMedia" : "menuMedia";
    try {
      Files.createDirectories(ROOT);
      if (name.endsWith(".gif")) {
        Path sourcePath = source.toPath().toAbsolutePath().normalize();
        // Re-selecting the installed file itself would otherwise copy it onto itself through the
        // temporary file.
        if (!sourcePath.equals(target.toAbsolutePath().normalize())) {
          // Copy to a temporary sibling first so the player never reads a half-written file.
          Path temporary = target.resolveSibling(target.getFileName() + ".tmp");
          Files.copy(sourcePath, temporary, StandardCopyOption.REPLACE_EXISTING);
          try {
            // Some file systems cannot move atomically; the fallback still replaces the target,
            // only without the atomic guarantee.
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
          } catch (Throwable ignored) {
            Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
          }
        }
        MEDIA.setProperty(key, "gif");
        // Bumps the player's token so a decode in progress for the old file stops and its frame is
        // dropped; the texture itself is kept and reused if the new GIF has the same size.
        player.reload();
      } else {
        // The GIF is deleted so texture() returns null for this slot, and the texture is closed
        // because it would otherwise keep showing the last GIF frame.
        Files.deleteIfExists(target);
        MEDIA.setProperty(key, "image");
        player.reload();
        clearTexture(loading);
      }
      saveMedia();
      syncUnifiedConfig();
    } catch (Throwable ignored) {
    }
  }

  /**
   * Returns the registered texture location for the slot, or null when no GIF file exists, no
   * frame is decoded yet, or texture setup fails. It must be called every frame the background is
   * visible, because each call keeps the player active for another 1.5 seconds.
   */
  static Object texture(boolean loading) {
    if (NicelightVideoSupport.isActive(loading)) {
      return NicelightVideoSupport.texture(loading);
    }
    init();
    GifPlayer player = loading ? LOADING_PLAYER : MENU_PLAYER;
    Path file = loading ? LOADING_GIF : MENU_GIF;
    if (!Files.isRegularFile(file)) {
      return null;
    }
    // Called before reading latest, so the very first call starts decoding but usually returns
    // null until the first frame is published.
    player.request();
    Frame frame = player.latest();
    if (frame == null) {
      return null;
    }
    synchronized (LOCK) {
      TextureState state = loading ? loadingTexture : menuTexture;
      try {
        // A size change between GIFs needs a new native image, because the pixel buffer is sized
        // exactly width * height.
        if (state == null || state.width != frame.width || state.height != frame.height) {
          closeTexture(state);
          state = TextureState.create(frame.width, frame.height,
              loading ? "video_loading" : "video_menu");
          if (loading) {
            loadingTexture = state;
          } else {
            menuTexture = state;
          }
        }
        // Skips the upload when the same frame was already pushed; a new TextureState starts at
        // Long.MIN_VALUE so its first frame is always uploaded.
        if (state != null && state.appliedSequence != frame.sequence) {
          state.upload(frame);
        }
        return state == null ? null : state.location;
      } catch (Throwable ignored) {
        return null;
      }
    }
  }

  /**
   * Size lookup order: active video, then the current texture, then the latest decoded frame, then
   * a fixed default.
   */
  static int width(boolean loading) {
    if (NicelightVideoSupport.isActive(loading)) {
      return NicelightVideoSupport.width(loading);
    }
    TextureState state = loading ? loadingTexture : menuTexture;
    if (state != null) {
      return state.width;
    }
    Frame frame = loading ? LOADING_PLAYER.latest() : MENU_PLAYER.latest();
    // The fixed default is only used before any frame has been decoded for this slot.
    return frame == null ? 1672 : frame.width;
  }

  static int height(boolean loading) {
    if (NicelightVideoSupport.isActive(loading)) {
      return NicelightVideoSupport.height(loading);
    }
    TextureState state = loading ? loadingTexture : menuTexture;
    if (state != null) {
      return state.height;
    }
    Frame frame = loading ? LOADING_PLAYER.latest() : MENU_PLAYER.latest();
    return frame == null ? 941 : frame.height;
  }

  static String fpsRowText() {
    init();
    return NicelightI18n.animatedFps(maxFps);
  }

  /**
   * Example: from 30 the loop stops at 45; from 60 no preset is higher, so it wraps to 15; a
   * hand-edited value such as 20 moves to 24.
   */
  static void cycleFps() {
    init();
    // Advance to the next higher preset, wrapping around to the first one.
    int next = FPS_PRESETS[0];
    for (int value : FPS_PRESETS) {
      if (value > maxFps) {
        next = value;
        break;
      }
    }
    maxFps = next;
    MEDIA.setProperty("maxFps", Integer.toString(maxFps));
    saveMedia();
    syncUnifiedConfig();
  }

  /**
   * Builds interface.properties from scratch on each call: the menu file's keys under "menu.", the
   * button-mode file's under "buttons.", the media settings under "media.", plus fixed asset
   * entries. Missing source files just add nothing.
   */
  static void syncUnifiedConfig() {
    try {
      Files.createDirectories(ROOT);
      Properties out = new Properties();
      copyProperties(CONFIG_DIR.resolve("bravenor_ui_menu.properties"), out, "menu.");
      copyProperties(CONFIG_DIR.resolve("bravenor_ui_button_modes.properties"), out,
          "buttons.");
      copyProperties(MEDIA_CONFIG, out, "media.");
      // These entries are constants and do not reflect which files actually exist.
      out.setProperty("assets.directory", "config/bravenor_ui");
      out.setProperty("assets.menuImage", "custom_menu.png");
      out.setProperty("assets.loadingImage", "custom_loading.png");
      out.setProperty("assets.menuGif", "custom_menu.gif");
      out.setProperty("assets.loadingGif", "custom_loading.gif");
      out.setProperty("format.supported", "png,jpg,jpeg,gif");
      // Replaces the whole file, so keys removed from a source file also disappear from the
      // mirror.
      try (OutputStream output = Files.newOutputStream(UNIFIED_CONFIG)) {
        out.store(output, "BraveNor UI unified configuration mirror");
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Copies every key from a properties file into target with the prefix added, e.g. "maxFps"
   * becomes "media.maxFps". A missing file or a load error copies nothing.
   */
  private static void copyProperties(Path source, Properties target, String prefix) {
    if (!Files.isRegularFile(source)) {
      return;
    }
    Properties input = new Properties();
    try (InputStream stream = Files.newInputStream(source)) {
      input.load(stream);
      for (String key : input.stringPropertyNames()) {
        target.setProperty(prefix + key, input.getProperty(key, ""));
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Writes the in-memory MEDIA to disk, creating the folder if needed; errors are dropped, leaving
   * the previous file or none.
   */
  private static void saveMedia() {
    try {
      Files.createDirectories(ROOT);
      try (OutputStream output = Files.newOutputStream(MEDIA_CONFIG)) {
        MEDIA.store(output, "BraveNor UI animated background settings");
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Closes and forgets one slot's texture under LOCK, so the next texture() call builds a new one.
   */
  private static void clearTexture(boolean loading) {
    synchronized (LOCK) {
      if (loading) {
        closeTexture(loadingTexture);
        loadingTexture = null;
      } else {
        closeTexture(menuTexture);
        menuTexture = null;
      }
    }
  }

  /**
   * Looks up a no-argument void method by either of two names on the dynamic texture and calls the
   * first match; null states and textures are ignored.
   */
  private static void closeTexture(TextureState state) {
    if (state == null || state.dynamicTexture == null) {
      return;
    }
    try {
      for (Method method : NicelightReflection.allMethods(state.dynamicTexture.getClass())) {
        if (method.getParameterCount() == 0 && method.getReturnType() == void.class
            && (method.getName().equals("close") || method.getName().equals("m_117960_"))) {
          method.setAccessible(true);
          method.invoke(state.dynamicTexture);
          return;
        }
      }
    } catch (Throwable ignored) {
    }
  }

  /**
   * Trims before parsing, so " 30 " gives 30; null, empty or non-numeric input returns the
   * fallback.
   */
  private static int parseInt(String value, int fallback) {
    try {
      return Integer.parseInt(value == null ? "" : value.trim());
    } catch (Throwable ignored) {
      return fallback;
    }
  }

  private static int clamp(int value, int min, int max) {
    return Math.max(min, Math.min(max, value));
  }

  /**
   * Reads the game directory from a field of the game instance whose lowercase name contains
   * "gamedirectory" or equals one fixed name, accepting a File or a Path value. Fields holding
   * anything else are passed over.
   */
  private static Path resolveGameDirectory() {
    Path result = null;
    try {
      Object minecraft = NicelightReflection.minecraft();
      if (minecraft != null) {
        for (Field field : NicelightReflection.allFields(minecraft.getClass())) {
          String name = field.getName().toLowerCase(Locale.ROOT);
          if (name.contains("gamedirectory") || name.equals("f_91069_")) {
            field.setAccessible(true);
            Object value = field.get(minecraft);
            if (value instanceof File file) {
              result = file.toPath();
            } else if (value instanceof Path path) {
              result = path;
            }
            if (result != null) {
              break;
            }
          }
        }
      }
    } catch (Throwable ignored) {
    }
    if (result == null) {
      // Used when the game instance or a matching field is not found; the result is always made
      // absolute and normalized.
      result = Path.of(System.getProperty("user.dir", "."));
    }
    return result.toAbsolutePath().normalize();
  }

  /**
   * Tries a no-argument getTextureManager call first, then falls back to the first field whose
   * name or type name mentions both "texture" and "manager" and holds a non-null value.
   */
  private static Object findTextureManager() {
    try {
      Object minecraft = NicelightReflection.minecraft();
      if (minecraft == null) {
        return null;
      }
      Object direct = NicelightReflection.call0(minecraft, "getTextureManager");
      if (direct != null) {
        return direct;
      }
      for (Field field : NicelightReflection.allFields(minecraft.getClass())) {
        String marker = (field.getName() + " " + field.getType().getName()).toLowerCase(
            Locale.ROOT);
        if (marker.contains("texturemanager")
            || marker.contains("texture") && marker.contains("manager")) {
          field.setAccessible(true);
          Object value = field.get(minecraft);
          if (value != null) {
            return value;
          }
        }
      }
    } catch (Throwable ignored) {
    }
    return null;
  }

  /**
   * Two routes. The first is a two-argument (String, texture) method returning a resource
   * location, given the name "bravenor_ui_" + name. Otherwise the location
   * bravenor_ui:dynamic/<name> is built and passed to the first (location, texture) method.
   * Returns null if neither works.
   */
  private static Object registerDynamicTexture(Object manager, String name, Object texture)
      throws Exception {
    // Prefer a register(String, texture) method that creates the location itself.
    for (Method method : NicelightReflection.allMethods(manager.getClass())) {
      Class<?>[] parameters = method.getParameterTypes();
      if (parameters.length == 2 && parameters[0] == String.class
          && parameters[1].isAssignableFrom(texture.getClass())
          && method.getReturnType().getName().toLowerCase(Locale.ROOT).contains("resourcelocation")) {
        method.setAccessible(true);
        Object result = method.invoke(manager, "bravenor_ui_" + name, texture);
        if (result != null) {
          return result;
        }
      }
    }
    // Second route: build the location ourselves, via a (namespace, path) constructor or, failing
    // that, a static one-String factory given "bravenor_ui:dynamic/" + name.
    Class<?> resourceClass = Class.forName("net.minecraft.resources.ResourceLocation");
    Object location = null;
    try {
      Constructor<?> constructor = resourceClass.getDeclaredConstructor(String.class, String.class);
      constructor.setAccessible(true);
      location = constructor.newInstance("bravenor_ui", "dynamic/" + name);
    } catch (Throwable ignored) {
      // Reached only when the two-String constructor is missing or throws; the first static
      // factory that returns non-null wins.
      for (Method method : resourceClass.getDeclaredMethods()) {
        if (Modifier.isStatic(method.getModifiers()) && method.getReturnType() == resourceClass) {
          Class<?>[] parameters = method.getParameterTypes();
          if (parameters.length == 1 && parameters[0] == String.class) {
            method.setAccessible(true);
            location = method.invoke(null, "bravenor_ui:dynamic/" + name);
            if (location != null) {
              break;
            }
          }
        }
      }
    }
    if (location == null) {
      return null;
    }
    // The first (location, texture) method found is assumed to register the texture, and the
    // location is returned even though the method's own result is ignored.
    for (Method method : NicelightReflection.allMethods(manager.getClass())) {
      Class<?>[] parameters = method.getParameterTypes();
      if (parameters.length == 2 && parameters[0].isAssignableFrom(resourceClass)
          && parameters[1].isAssignableFrom(texture.getClass())) {
        method.setAccessible(true);
        method.invoke(manager, location, texture);
        return location;
      }
    }
    return null;
  }

  /**
   * One slot's native image, its dynamic texture, the registered location and a direct IntBuffer
   * view over the image's pixels, all of one fixed size.
   */
  private static final class TextureState {
    final Object nativeImage;
    final Object dynamicTexture;
    final Object location;
    final IntBuffer pixelBuffer;
    final Method upload;
    final int width;
    final int height;
    /**
     * Sequence of the last uploaded frame; compared against Frame.sequence in texture().
     */
    long appliedSequence = Long.MIN_VALUE;

    private TextureState(Object nativeImage, Object dynamicTexture, Object location,
        IntBuffer pixelBuffer, Method upload, int width, int height) {
      this.nativeImage = nativeImage;
      this.dynamicTexture = dynamicTexture;
      this.location = location;
      this.pixelBuffer = pixelBuffer;
      this.upload = upload;
      this.width = width;
      this.height = height;
    }

    /**
     * Allocates a native image of the given size, finds its pixel address, wraps it in an
     * IntBuffer, creates a DynamicTexture on it, finds its upload method and registers it with the
     * texture manager. Any missing piece throws an IllegalStateException.
     */
    static TextureState create(int width, int height, String name) throws Exception {
      Class<?> nativeClass = Class.forName("com.mojang.blaze3d.platform.NativeImage");
      Object nativeImage = null;
      for (Constructor<?> constructor : nativeClass.getDeclaredConstructors()) {
        Class<?>[] parameters = constructor.getParameterTypes();
        if (parameters.length == 3 && parameters[0] == int.class && parameters[1] == int.class
            && parameters[2] == boolean.class) {
          constructor.setAccessible(true);
          // Uses the first (int, int, boolean) constructor, passing true as the third argument.
          nativeImage = constructor.newInstance(width, height, true);
          break;
        }
      }
      if (nativeImage == null) {
        throw new IllegalStateException("NativeImage constructor not found");
      }
      // Whatever fails after the native image is allocated closes what was made, since the
      // caller retries on the next frame.
      Object dynamicTexture = null;
      try {
        // The first non-zero instance long field is taken as the native pixel address.
        long pixels = 0L;
        for (Field field : NicelightReflection.allFields(nativeClass)) {
          if (!Modifier.isStatic(field.getModifiers()) && field.getType() == long.class) {
            field.setAccessible(true);
            long value = field.getLong(nativeImage);
            if (value != 0L) {
              pixels = value;
              break;
            }
          }
        }
        if (pixels == 0L) {
          throw new IllegalStateException("NativeImage pixel address not found");
        }
        // LWJGL's memIntBuffer gives a buffer over the native memory itself, so writes to it
        // change the image directly without a copy; its capacity is width * height ints.
        IntBuffer buffer = (IntBuffer) Class.forName("org.lwjgl.system.MemoryUtil")
            .getMethod("memIntBuffer", long.class, int.class)
            .invoke(null, pixels, width * height);
        Class<?> dynamicClass = Class.forName("net.minecraft.client.renderer.texture.DynamicTexture");
        // Accepts either a one-argument constructor taking the image or a two-argument one that
        // also takes a label; whichever comes first in declaration order is used.
        for (Constructor<?> constructor : dynamicClass.getDeclaredConstructors()) {
          Class<?>[] parameters = constructor.getParameterTypes();
          if (parameters.length == 1 && parameters[0].isAssignableFrom(nativeClass)) {
            constructor.setAccessible(true);
            dynamicTexture = constructor.newInstance(nativeImage);
            break;
          }
          if (parameters.length == 2 && parameters[0] == String.class
              && parameters[1].isAssignableFrom(nativeClass)) {
            constructor.setAccessible(true);
            dynamicTexture = constructor.newInstance("BraveNor " + name, nativeImage);
            break;
          }
        }
        if (dynamicTexture == null) {
          throw new IllegalStateException("DynamicTexture constructor not found");
        }
        Method upload = null;
        // Like closeTexture, matches a no-argument void method by one of two names.
        for (Method method : NicelightReflection.allMethods(dynamicClass)) {
          if (method.getParameterCount() == 0 && method.getReturnType() == void.class
              && (method.getName().equals("upload") || method.getName().equals("m_117985_"))) {
            method.setAccessible(true);
            upload = method;
            break;
          }
        }
        if (upload == null) {
          throw new IllegalStateException("DynamicTexture upload method not found");
        }
        Object manager = findTextureManager();
        if (manager == null) {
          throw new IllegalStateException("TextureManager not found");
        }
        Object location = registerDynamicTexture(manager, name, dynamicTexture);
        if (location == null) {
          throw new IllegalStateException("Could not register animated texture");
        }
        return new TextureState(nativeImage, dynamicTexture, location, buffer, upload, width, height);
      } catch (Exception e) {
        // Closing the dynamic texture is attempted in place of closing the image when it exists;
        // the original exception is then rethrown to texture(), which returns null and retries on
        // a later call.
        NicelightReflection.call0(dynamicTexture != null ? dynamicTexture : nativeImage, "close");
        throw e;
      }
    }

    /**
     * Writes the frame's pixels straight into native memory, then asks the dynamic texture to send
     * them to the GPU.
     */
    void upload(Frame frame) throws Exception {
      pixelBuffer.clear();
      // Copying at most the buffer's capacity prevents an overflow if a frame array is larger than
      // the buffer.
      pixelBuffer.put(frame.abgr, 0, Math.min(pixelBuffer.capacity(), frame.abgr.length));
      pixelBuffer.position(0);
      upload.invoke(dynamicTexture);
      appliedSequence = frame.sequence;
    }
  }

  /**
   * An immutable composited frame in ABGR pixel order, tagged with a global sequence number.
   */
  private static final class Frame {
    final int width;
    final int height;
    final int[] abgr;
    final long sequence;

    Frame(int width, int height, int[] abgr) {
      this.width = width;
      this.height = height;
      this.abgr = abgr;
      // Numbered when created on the player thread, so a later frame always has a larger number.
      this.sequence = FRAME_SEQUENCE.incrementAndGet();
    }
  }

  /**
   * Decodes one GIF file on its own daemon thread, looping from the start after the last frame,
   * and publishes each composited frame in latest. It plays only while requests keep arriving and
   * restarts whenever reload() changes the token.
   */
  private static final class GifPlayer implements Runnable {
    private final Path file;
    private final String name;
    private volatile Frame latest;
    /**
     * Deadline in epoch milliseconds; each request pushes it 1.5 seconds ahead, and decoding stops
     * once it passes.
     */
    private volatile long activeUntil;
    /**
     * Changed by every reload; a playback that started under an older token stops and publishes
     * nothing more.
     */
    private volatile long reloadToken;
    private Thread thread;

    GifPlayer(Path file, String name) {
      this.file = file;
      this.name = name;
    }

    /**
     * Starts a new thread if none exists or the previous one has ended; otherwise only extends the
     * active deadline.
     */
    synchronized void request() {
      activeUntil = System.currentTimeMillis() + 1500L;
      if (thread == null || !thread.isAlive()) {
        thread = new Thread(this, "BraveNor-GIF-" + name);
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
      }
    }

    /**
     * Synchronized together with the publish block in playOnce, so once this returns no frame of
     * the previous file can be set.
     */
    synchronized void reload() {
      reloadToken++;
      latest = null;
      activeUntil = System.currentTimeMillis() + 1500L;
      if (Files.isRegularFile(file) && (thread == null || !thread.isAlive())) {
        request();
      }
    }

    Frame latest() {
      return latest;
    }

    @Override
    public void run() {
      // Plays only while frames have been requested recently; idles otherwise.
      while (true) {
        if (!Files.isRegularFile(file) || System.currentTimeMillis() > activeUntil) {
          sleep(150L);
          continue;
        }
        // Captured before opening the file so a reload during playback is detected at the next
        // frame.
        long token = reloadToken;
        try {
          // A normal return means the GIF ended or playback was cut short; the loop then starts it
          // again, which makes every GIF repeat.
          playOnce(token);
        } catch (Throwable ignored) {
          sleep(500L);
        }
      }
    }

    /**
     * Decodes the file from its first frame, compositing each frame onto a canvas of the GIF's
     * logical screen size and pausing between frames. It returns early when no stream or GIF
     * reader is available, when the token changes, when requests stop, or when the file
     * disappears.
     */
    private void playOnce(long token) throws Exception {
      try (ImageInputStream input = ImageIO.createImageInputStream(file.toFile())) {
        if (input == null) {
          return;
        }
        Iterator<ImageReader> readers = ImageIO.getImageReadersByFormatName("gif");
        if (!readers.hasNext()) {
          return;
        }
        ImageReader reader = readers.next();
        try {
          reader.setInput(input, false, false);
          // A GIF whose logical screen size is missing or zero falls back to the first frame's own
          // size.
          int[] logical = logicalSize(reader.getStreamMetadata());
          int width = logical[0];
          int height = logical[1];
          if (width <= 0 || height <= 0) {
            BufferedImage probe = reader.read(0);
            width = probe.getWidth();
            height = probe.getHeight();
          }
          BufferedImage canvas = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
          BufferedImage previous = null;
          String previousDisposal = "none";
          int previousX = 0, previousY = 0, previousWidth = 0, previousHeight = 0;
          int count;
          try {
            // Counting can fail for some streams; then the loop runs until reading an index past
            // the end throws.
            count = reader.getNumImages(true);
          } catch (Throwable ignored) {
            count = Integer.MAX_VALUE;
          }
          for (int index = 0; index < count; index++) {
            if (token != reloadToken || System.currentTimeMillis() > activeUntil
                || !Files.isRegularFile(file)) {
              return;
            }
            BufferedImage frame;
            IIOMetadata metadata;
            try {
              frame = reader.read(index);
              metadata = reader.getImageMetadata(index);
            } catch (IndexOutOfBoundsException ignored) {
              break;
            }
            // A GIF frame's disposal takes effect before the next frame is drawn, so the previous
            // frame's method and rectangle are applied here.
            applyDisposal(canvas, previous, previousDisposal, previousX, previousY, previousWidth,
                previousHeight);
            FrameInfo info = frameInfo(metadata, frame);
            // The snapshot is taken before this frame is drawn, so restoring it later removes
            // exactly this frame.
            previous = "restoreToPrevious".equals(info.disposal) ? copy(canvas) : null;
            Graphics2D graphics = canvas.createGraphics();
            graphics.setComposite(AlphaComposite.SrcOver);
            graphics.drawImage(frame, info.x, info.y, null);
            graphics.dispose();
            Frame next = toFrame(canvas);
            // Published under the lock that reload takes, so a frame of the old file never
            // appears after reload has cleared it.
            synchronized (this) {
              if (token != reloadToken) {
                return;
              }
              latest = next;
            }
            previousDisposal = info.disposal;
            previousX = info.x;
            previousY = info.y;
            previousWidth = info.width;
            previousHeight = info.height;
            // Wait for the frame delay, but never faster than the configured frame rate.
            sleep(Math.max(Math.max(1, 1000 / maxFps), info.delayMillis));
          }
        } finally {
          reader.dispose();
        }
      }
    }
  }

  /**
   * Applies a GIF disposal method: "restoreToBackgroundColor" clears the given rectangle to
   * transparent, while "restoreToPrevious" paints the saved snapshot over the whole canvas. Any
   * other method, or a missing snapshot, leaves the canvas as it is.
   */
  private static void applyDisposal(BufferedImage canvas, BufferedImage previous, String disposal,
      int x, int y, int width, int height) {
    Graphics2D graphics = canvas.createGraphics();
    try {
      if ("restoreToBackgroundColor".equals(disposal)) {
        graphics.setComposite(AlphaComposite.Clear);
        graphics.fillRect(x, y, width, height);
      } else if ("restoreToPrevious".equals(disposal) && previous != null) {
        graphics.setComposite(AlphaComposite.Src);
        graphics.drawImage(previous, 0, 0, null);
      }
    } finally {
      graphics.dispose();
    }
  }

  /**
   * Copies the canvas into a new Frame with red and blue exchanged. Example: ARGB 0xFF112233
   * becomes 0xFF332211, keeping alpha and green in place.
   */
  private static Frame toFrame(BufferedImage image) {
    int width = image.getWidth();
    int height = image.getHeight();
    int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
    int[] abgr = new int[argb.length];
    // Swap the red and blue channels for the native image layout.
    for (int index = 0; index < argb.length; index++) {
      int value = argb[index];
      abgr[index] = (value >>> 24 & 0xff) << 24 | (value & 0xff) << 16
          | (value >>> 8 & 0xff) << 8 | value >>> 16 & 0xff;
    }
    return new Frame(width, height, abgr);
  }

  /**
   * Makes an independent ARGB copy; Src composite copies pixels including alpha instead of
   * blending them.
   */
  private static BufferedImage copy(BufferedImage source) {
    BufferedImage result = new BufferedImage(source.getWidth(), source.getHeight(),
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D graphics = result.createGraphics();
    graphics.setComposite(AlphaComposite.Src);
    graphics.drawImage(source, 0, 0, null);
    graphics.dispose();
    return result;
  }

  private static final class FrameInfo {
    int x;
    int y;
    int width;
    int height;
    int delayMillis;
    String disposal;
  }

  /**
   * Reads one frame's position, size, delay and disposal from the GIF image metadata tree.
   * Defaults are offset 0,0, the decoded frame's size, 100 ms and "none"; any failure while
   * reading keeps the defaults found so far.
   */
  private static FrameInfo frameInfo(IIOMetadata metadata, BufferedImage frame) {
    FrameInfo result = new FrameInfo();
    result.width = frame.getWidth();
    result.height = frame.getHeight();
    result.delayMillis = 100;
    result.disposal = "none";
    if (metadata == null) {
      return result;
    }
    try {
      Node root = metadata.getAsTree("javax_imageio_gif_image_1.0");
      Node descriptor = findNode(root, "ImageDescriptor");
      if (descriptor != null) {
        NamedNodeMap attributes = descriptor.getAttributes();
        result.x = intAttribute(attributes, "imageLeftPosition", 0);
        result.y = intAttribute(attributes, "imageTopPosition", 0);
        result.width = intAttribute(attributes, "imageWidth", result.width);
        result.height = intAttribute(attributes, "imageHeight", result.height);
      }
      // Example: delayTime 4 gives 40 ms; 0 gives 10 ms through the lower bound; with no delayTime
      // attribute the result is 100 ms.
      Node control = findNode(root, "GraphicControlExtension");
      if (control != null) {
        NamedNodeMap attributes = control.getAttributes();
        // GIF delays are stored in hundredths of a second.
        result.delayMillis = Math.max(10, intAttribute(attributes, "delayTime", 10) * 10);
        Node disposal = attributes.getNamedItem("disposalMethod");
        if (disposal != null) {
          result.disposal = disposal.getNodeValue();
        }
      }
    } catch (Throwable ignored) {
    }
    return result;
  }

  /**
   * Returns the GIF logical screen width and height, or zeros when the stream metadata or its
   * descriptor is missing or unreadable.
   */
  private static int[] logicalSize(IIOMetadata metadata) {
    int[] result = {0, 0};
    if (metadata == null) {
      return result;
    }
    try {
      Node root = metadata.getAsTree("javax_imageio_gif_stream_1.0");
      Node screen = findNode(root, "LogicalScreenDescriptor");
      if (screen != null) {
        NamedNodeMap attributes = screen.getAttributes();
        result[0] = intAttribute(attributes, "logicalScreenWidth", 0);
        result[1] = intAttribute(attributes, "logicalScreenHeight", 0);
      }
    } catch (Throwable ignored) {
    }
    return result;
  }

  /**
   * Depth-first search that returns the first node, in document order, whose name matches,
   * including the starting node itself.
   */
  private static Node findNode(Node node, String name) {
    if (node == null) {
      return null;
    }
    if (name.equals(node.getNodeName())) {
      return node;
    }
    for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
      Node found = findNode(child, name);
      if (found != null) {
        return found;
      }
    }
    return null;
  }

  /**
   * Returns the named attribute as an int, or the fallback when the map or attribute is missing or
   * the value does not parse.
   */
  private static int intAttribute(NamedNodeMap attributes, String name, int fallback) {
    if (attributes == null) {
      return fallback;
    }
    Node value = attributes.getNamedItem(name);
    if (value == null) {
      return fallback;
    }
    try {
      return Integer.parseInt(value.getNodeValue());
    } catch (Throwable ignored) {
      return fallback;
    }
  }

  /**
   * Sleeps at least 1 ms; an interruption ends the sleep early and sets the thread's interrupt
   * flag again instead of propagating.
   */
  private static void sleep(long millis) {
    try {
      Thread.sleep(Math.max(1L, millis));
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
    }
  }
}
