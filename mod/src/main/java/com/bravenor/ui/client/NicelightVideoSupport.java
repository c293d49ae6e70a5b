/*
 * Plays an MP4 as the menu or loading-screen background by converting it into numbered PNG frames
 * in a cache directory for that screen, then feeding those frames into a texture. installVideo and
 * clearVideo change the stored video and its mode under LOCK, rewrite both properties files,
 * restart the matching VideoPlayer and drop its texture. texture() is the per-render entry point:
 * it keeps that player's worker alive and uploads a frame only when a newer one exists. Each
 * worker is a daemon thread that starts a converter process when the cache metadata is stale,
 * rescans the frame files and steps through them at the configured rate, publishing each decoded
 * image in its volatile latest field. Texture creation and upload go through reflection into
 * nested types of NicelightAnimatedBackground.
 */
package com.bravenor.ui.client;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

/**
 * Animated background support for MP4 files.
 *
 * <p>The client keeps the chosen video in config/bravenor_ui/custom_menu.mp4
 * or custom_loading.mp4. Decoding never blocks rendering: a background converter
 * turns the selected video into a numbered PNG sequence and the renderer uploads
 * the newest frame already available. ffmpeg is used when it is on PATH; Windows
 * has a WPF MediaPlayer fallback run through PowerShell.</p>
 */
final class NicelightVideoSupport {

    /**
     * Guards the mode fields while they change, the on-disk video and config files, and both
     * texture states; installVideo, clearVideo, init and texture all take it.
     */
    private static final Object LOCK = new Object();
    /**
     * Resolved against the working directory at class load, so every path below is relative to
     * where the client was started.
     */
    private static final Path ROOT = Path.of(System.getProperty("user.dir"), "config", "bravenor_ui");
    private static final Path MEDIA_CONFIG = ROOT.resolve("media.properties");
    private static final Path UNIFIED_CONFIG = ROOT.resolve("interface.properties");
    private static final Path MENU_VIDEO = ROOT.resolve("custom_menu.mp4");
    private static final Path LOADING_VIDEO = ROOT.resolve("custom_loading.mp4");

    /**
     * One player per screen, each with its own frame cache directory, so the menu and loading
     * videos convert and play independently.
     */
    private static final VideoPlayer MENU_PLAYER =
        new VideoPlayer(false, MENU_VIDEO, ROOT.resolve("menu_video_frames"));
    private static final VideoPlayer LOADING_PLAYER =
        new VideoPlayer(true, LOADING_VIDEO, ROOT.resolve("loading_video_frames"));

    /**
     * Volatile so the unlocked fast path in init sees a completed initialization without taking
     * LOCK.
     */
    private static volatile boolean initialized;
    /**
     * Holds "image", "video" or a value read from disk such as "gif"; only "video" together with
     * an existing MP4 makes isActive true.
     */
    private static volatile String menuMedia = "image";
    private static volatile String loadingMedia = "image";

    /**
     * TextureState objects from NicelightAnimatedBackground, kept as Object because they are only
     * reached by reflection; null until the first frame is shown or after closeTexture.
     */
    private static Object menuTexture;
    private static Object loadingTexture;

    private NicelightVideoSupport() {
    }

    /**
     * Case-insensitive extension test, so "Intro.MP4" is accepted while null or "clip.mov" is
     * rejected.
     */
    static boolean isSupportedSelection(String name) {
        return name != null && name.toLowerCase(Locale.ROOT).endsWith(".mp4");
    }

    static boolean isVideoSelection(File file) {
        return file != null && file.isFile() && isSupportedSelection(file.getName());
    }

    /**
     * Copies the chosen file into the fixed slot for the screen, switches that screen to video
     * mode and forces the player to start over; any failure is swallowed and leaves the earlier
     * state in place.
     */
    static void installVideo(File source, boolean loading) {
        init();
        if (!isVideoSelection(source)) return;

        synchronized (LOCK) {
            try {
                Files.createDirectories(ROOT);
                Path target = loading ? LOADING_VIDEO : MENU_VIDEO;
                // Comparing normalized absolute paths skips the copy when the user re-selects the
                // slot file itself, which would otherwise copy a file onto itself.
                Path normalized = source.toPath().toAbsolutePath().normalize();
                if (!normalized.equals(target.toAbsolutePath().normalize())) {
                    // Copying to a sibling .tmp first and then moving means the player never sees
                    // a half-written custom_*.mp4.
                    Path tmp = target.resolveSibling(target.getFileName() + ".tmp");
                    Files.copy(normalized, tmp, StandardCopyOption.REPLACE_EXISTING);
                    moveReplace(tmp, target);
                }
                // A GIF and a video for the same screen are mutually exclusive, so installing a
                // video removes the stored GIF.
                Files.deleteIfExists(ROOT.resolve(loading ? "custom_loading.gif" : "custom_menu.gif"));
                if (loading) loadingMedia = "video"; else menuMedia = "video";
                // Reload must come before closeTexture and the config write so the worker drops
                // frames of the old clip; the new file's size and modification time then fail the
                // cache check and trigger a fresh conversion.
                player(loading).reload();
                closeTexture(loading);
                saveConfig();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Reverts the screen to image mode and removes both the MP4 and its converted frames, so a
     * later install starts from an empty cache.
     */
    static void clearVideo(boolean loading) {
        init();
        synchronized (LOCK) {
            try {
                if (loading) loadingMedia = "image"; else menuMedia = "image";
                Files.deleteIfExists(loading ? LOADING_VIDEO : MENU_VIDEO);
                deleteTree(player(loading).cacheDir);
                player(loading).reload();
                closeTexture(loading);
                saveConfig();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * Calls init, so the first caller of isActive or texture loads the saved modes.
     */
    static boolean isActive(boolean loading) {
        init();
        String media = loading ? loadingMedia : menuMedia;
        Path video = loading ? LOADING_VIDEO : MENU_VIDEO;
        return "video".equalsIgnoreCase(media) && Files.isRegularFile(video);
    }

    /** Returns the texture location holding the latest video frame, or null when none is ready. */
    static Object texture(boolean loading) {
        // Returns early without touching the player, so an inactive screen starts no worker
        // thread.
        if (!isActive(loading)) return null;
        VideoPlayer player = player(loading);
        // Pushes the worker's active window 5 seconds ahead; once calls stop the worker idles in
        // 100 ms sleeps instead of decoding.
        player.request();
        VideoFrame frame = player.latest;
        if (frame == null) return null;

        synchronized (LOCK) {
            try {
                Object state = loading ? loadingTexture : menuTexture;
                // A missing state or a size change, e.g. a 1280x720 texture meeting a new 960x540
                // frame, closes the old texture and allocates one sized to the frame.
                if (state == null || stateWidth(state) != frame.width || stateHeight(state) != frame.height) {
                    closeTexture(loading);
                    state = createTexture(frame.width, frame.height,
                        loading ? "nicelight_loading_video" : "nicelight_menu_video");
                    if (loading) loadingTexture = state; else menuTexture = state;
                }
                // Sequences are unique across both players, so an upload happens only when the
                // worker has published a frame this texture has not yet received.
                if (stateAppliedSequence(state) != frame.sequence) uploadTexture(state, frame);
                return stateLocation(state);
            } catch (Throwable ignored) {
                return null;
            }
        }
    }

    /**
     * Prefers the texture's size and falls back to the latest decoded frame; 0 means nothing has
     * been decoded yet.
     */
    static int width(boolean loading) {
        Object state = loading ? loadingTexture : menuTexture;
        if (state != null) return stateWidth(state);
        VideoFrame f = player(loading).latest;
        return f == null ? 0 : f.width;
    }

    static int height(boolean loading) {
        Object state = loading ? loadingTexture : menuTexture;
        if (state != null) return stateHeight(state);
        VideoFrame f = player(loading).latest;
        return f == null ? 0 : f.height;
    }

    /**
     * Double-checked initialization: the volatile flag is re-read under LOCK so concurrent first
     * callers load the config only once.
     */
    private static void init() {
        if (initialized) return;
        synchronized (LOCK) {
            if (initialized) return;
            try {
                Files.createDirectories(ROOT);
                Properties p = loadProperties(MEDIA_CONFIG);
                // With no saved key the mode follows whether the video file exists.
                menuMedia = p.getProperty("menuMedia",
                    Files.isRegularFile(MENU_VIDEO) ? "video" : "image");
                loadingMedia = p.getProperty("loadingMedia",
                    Files.isRegularFile(LOADING_VIDEO) ? "video" : "image");
                // An existing MP4 overrides any saved mode except "gif"; a saved "image" with
                // custom_menu.mp4 present becomes "video".
                if (Files.isRegularFile(MENU_VIDEO) && !"gif".equalsIgnoreCase(menuMedia)) menuMedia = "video";
                if (Files.isRegularFile(LOADING_VIDEO) && !"gif".equalsIgnoreCase(loadingMedia)) loadingMedia = "video";
                saveConfig();
            } catch (Throwable ignored) {
            }
            // Set even when loading failed, so init is never retried.
            initialized = true;
        }
    }

    private static VideoPlayer player(boolean loading) {
        return loading ? LOADING_PLAYER : MENU_PLAYER;
    }

    /**
     * Reads the static maxFps field of NicelightAnimatedBackground by reflection and clamps it to
     * 1..60; if that fails, media.properties "maxFps" is used, and 30 is used when the value is
     * missing or unparsable.
     */
    private static int selectedFps() {
        try {
            Field f = NicelightAnimatedBackground.class.getDeclaredField("maxFps");
            f.setAccessible(true);
            return Math.max(1, Math.min(60, f.getInt(null)));
        } catch (Throwable ignored) {
            Properties p = loadProperties(MEDIA_CONFIG);
            try { return Math.max(1, Math.min(60, Integer.parseInt(p.getProperty("maxFps", "30")))); }
            catch (Throwable ignoredParse) { return 30; }
        }
    }

    /**
     * Both files are loaded first and only the listed keys are overwritten, so other settings
     * already stored in them survive.
     */
    private static void saveConfig() {
        try {
            Files.createDirectories(ROOT);
            Properties media = loadProperties(MEDIA_CONFIG);
            media.setProperty("menuMedia", menuMedia);
            media.setProperty("loadingMedia", loadingMedia);
            media.setProperty("videoFormat", "mp4");
            media.setProperty("videoDecoder", isWindows()
                ? "Windows Media Foundation/PowerShell or ffmpeg" : "ffmpeg");
            store(media, MEDIA_CONFIG, "BraveNor animated media settings");

            Properties unified = loadProperties(UNIFIED_CONFIG);
            unified.setProperty("menuMedia", menuMedia);
            unified.setProperty("loadingMedia", loadingMedia);
            unified.setProperty("menuVideo", MENU_VIDEO.getFileName().toString());
            unified.setProperty("loadingVideo", LOADING_VIDEO.getFileName().toString());
            // Recorded from selectedFps at save time, so it reflects the rate in force when the
            // mode last changed.
            unified.setProperty("videoFps", Integer.toString(selectedFps()));
            store(unified, UNIFIED_CONFIG, "BraveNor UI settings");
        } catch (Throwable ignored) {
        }
    }

    /**
     * A missing or unreadable file yields an empty Properties rather than an error, which callers
     * treat as "no saved values".
     */
    private static Properties loadProperties(Path file) {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) { p.load(in); } catch (Throwable ignored) { }
        return p;
    }

    /**
     * Writes to a .tmp sibling and then moves it over the destination, so readers see either the
     * old or the new file.
     */
    private static void store(Properties p, Path destination, String comment) throws Exception {
        Path tmp = destination.resolveSibling(destination.getFileName() + ".tmp");
        try (OutputStream out = Files.newOutputStream(tmp, StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING)) {
            p.store(out, comment);
        }
        moveReplace(tmp, destination);
    }

    /**
     * Clears the field before closing, so even a failed close leaves texture() to create a fresh
     * state on its next call.
     */
    private static void closeTexture(boolean loading) {
        Object state = loading ? loadingTexture : menuTexture;
        if (loading) loadingTexture = null; else menuTexture = null;
        if (state == null) return;
        try {
            Object tex = fieldValue(state, "dynamicTexture");
            if (tex == null) return;
            // Closes through AutoCloseable when possible, otherwise through a public no-argument
            // close method found by reflection.
            if (tex instanceof AutoCloseable ac) ac.close();
            else tex.getClass().getMethod("close").invoke(tex);
        } catch (Throwable ignored) { }
    }

    /**
     * Tries an atomic replace first; filesystems that refuse ATOMIC_MOVE fall back to a plain
     * replacing move.
     */
    private static void moveReplace(Path source, Path target) throws Exception {
        try {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (Throwable ignored) {
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Deletes a directory tree best effort; entries that cannot be removed are skipped and the
     * rest are still attempted.
     */
    private static void deleteTree(Path root) {
        if (root == null || !Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse path order puts children before their parent directory, so each directory is
            // already empty when its own delete runs.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try { Files.deleteIfExists(p); } catch (Throwable ignored) { }
            });
        } catch (Throwable ignored) {
        }
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }

    /**
     * Converts a decoded image to the ABGR int layout expected by NicelightAnimatedBackground's
     * Frame by swapping the red and blue bytes of each pixel.
     */
    private static VideoFrame toFrame(BufferedImage image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] argb = image.getRGB(0, 0, width, height, null, 0, width);
        int[] abgr = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            int c = argb[i];
            // Alpha and green stay in place while red and blue trade bytes: 0xFF112233 becomes
            // 0xFF332211.
            abgr[i] = ((c >>> 24) & 0xFF) << 24 | (c & 0xFF) << 16
                | ((c >>> 8) & 0xFF) << 8 | ((c >>> 16) & 0xFF);
        }
        return new VideoFrame(width, height, abgr);
    }

    /**
     * Shared by both players; the first frame gets 1, so a sequence never equals the
     * Long.MIN_VALUE that stands for "no applied sequence".
     */
    private static final AtomicLong VIDEO_SEQUENCE = new AtomicLong();

    /**
     * Immutable snapshot published by a worker; the sequence lets texture() tell a new frame from
     * one it has already uploaded.
     */
    private static final class VideoFrame {
        final int width;
        final int height;
        final int[] abgr;
        final long sequence;
        VideoFrame(int width, int height, int[] abgr) {
            this.width = width;
            this.height = height;
            this.abgr = abgr;
            this.sequence = VIDEO_SEQUENCE.incrementAndGet();
        }
    }

    /**
     * Calls the static create(int, int, String) of NicelightAnimatedBackground.TextureState, with
     * the label naming the texture for that screen.
     */
    private static Object createTexture(int width, int height, String label) throws Exception {
        Class<?> stateClass = Class.forName("com.bravenor.ui.client.NicelightAnimatedBackground$TextureState");
        Method create = stateClass.getDeclaredMethod("create", int.class, int.class, String.class);
        create.setAccessible(true);
        return create.invoke(null, width, height, label);
    }

    /**
     * Wraps the pixels in NicelightAnimatedBackground.Frame, sharing the same abgr array, and
     * passes it to the state's upload method.
     */
    private static void uploadTexture(Object state, VideoFrame frame) throws Exception {
        Class<?> frameClass = Class.forName("com.bravenor.ui.client.NicelightAnimatedBackground$Frame");
        Constructor<?> create = frameClass.getDeclaredConstructor(int.class, int.class, int[].class);
        create.setAccessible(true);
        Object nativeFrame = create.newInstance(frame.width, frame.height, frame.abgr);
        Method upload = state.getClass().getDeclaredMethod("upload", frameClass);
        upload.setAccessible(true);
        upload.invoke(state, nativeFrame);
    }

    private static int stateWidth(Object state) { Object v = fieldValue(state, "width"); return v instanceof Number n ? n.intValue() : 0; }
    private static int stateHeight(Object state) { Object v = fieldValue(state, "height"); return v instanceof Number n ? n.intValue() : 0; }
    /**
     * A missing or non-numeric appliedSequence reads as Long.MIN_VALUE, which never matches a
     * frame sequence and so always forces an upload.
     */
    private static long stateAppliedSequence(Object state) { Object v = fieldValue(state, "appliedSequence"); return v instanceof Number n ? n.longValue() : Long.MIN_VALUE; }
    private static Object stateLocation(Object state) { return fieldValue(state, "location"); }

    /**
     * Looks only at fields declared on the runtime class itself; any lookup or access failure
     * returns null.
     */
    private static Object fieldValue(Object instance, String name) {
        try {
            Field f = instance.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(instance);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Per-screen decoder and frame clock. Its worker runs until reload bumps generation, and
     * request starts a new worker only when none is alive.
     */
    private static final class VideoPlayer implements Runnable {
        final boolean loading;
        final Path source;
        final Path cacheDir;
        /**
         * Written by the worker and read by the render thread without locking; volatile makes each
         * new frame visible whole.
         */
        volatile VideoFrame latest;
        volatile long activeUntil;
        /**
         * Incremented by reload; a worker or converter start holding an older value stops or
         * discards its work.
         */
        volatile long generation;
        volatile Thread thread;
        volatile Process converter;
        volatile int frameIndex;
        /**
         * Time of the last directory scan, used to limit scans to one per 300 ms; zeroed to force
         * an immediate scan after a new conversion starts.
         */
        volatile long lastScan;
        /**
         * Always replaced by a new immutable list rather than modified, so the worker can iterate
         * a snapshot safely.
         */
        volatile List<Path> frames = List.of();

        VideoPlayer(boolean loading, Path source, Path cacheDir) {
            this.loading = loading;
            this.source = source;
            this.cacheDir = cacheDir;
        }

        /**
         * Synchronized with reload so a worker is never started halfway through a reset.
         */
        synchronized void request() {
            activeUntil = System.currentTimeMillis() + 5_000L;
            if (thread == null || !thread.isAlive()) {
                thread = new Thread(this, loading ? "Nicelight-LoadingVideo" : "Nicelight-MenuVideo");
                thread.setDaemon(true);
                thread.start();
            }
        }

        /**
         * Resets playback and kills the running converter; the current worker sees the changed
         * generation and exits at its next loop check.
         */
        synchronized void reload() {
            generation++;
            latest = null;
            frameIndex = 0;
            frames = List.of();
            Process old = converter;
            converter = null;
            if (old != null) old.destroyForcibly();
        }

        @Override public void run() {
            long expectedGeneration = generation;
            // The generation is captured once at start, so after a reload this loop ends and the
            // next request starts a worker bound to the new generation.
            while (expectedGeneration == generation) {
                try {
                    // Idle and missing-file states poll with short sleeps instead of exiting, so
                    // the same worker resumes when the screen is shown again or a file appears.
                    if (System.currentTimeMillis() > activeUntil) { sleep(100); continue; }
                    if (!Files.isRegularFile(source)) { sleep(250); continue; }
                    int fps = selectedFps();
                    ensureConversion(fps, expectedGeneration);
                    refreshFrames();
                    List<Path> list = frames;
                    if (list.isEmpty()) { sleep(120); continue; }
                    // Past the end of the known frames, a still-running converter means more
                    // frames may come, so playback holds on the last one; a finished or absent
                    // converter makes the clip loop from the first frame.
                    if (frameIndex >= list.size()) {
                        if (converter != null && converter.isAlive()) {
                            // Display the newest encoded frame rather than looping the partial clip.
                            frameIndex = Math.max(0, list.size() - 1);
                            sleep(40);
                            continue;
                        }
                        frameIndex = 0;
                    }
                    BufferedImage image = ImageIO.read(list.get(frameIndex).toFile());
                    if (image != null && image.getWidth() > 0 && image.getHeight() > 0) {
                        latest = NicelightVideoSupport.toFrame(image);
                    }
                    frameIndex++;
                    // Frame pacing comes from the configured rate: 30 fps sleeps 1000 / 30 = 33 ms
                    // after each frame.
                    sleep(Math.max(8, 1000 / Math.max(1, fps)));
                } catch (Throwable ignored) {
                    sleep(100);
                }
            }
        }

        /**
         * Reuses the frame cache when cache.properties matches the source's modification time,
         * size and fps and at least one frame exists; otherwise wipes the cache, writes new
         * metadata with status "working" and starts a converter.
         */
        private void ensureConversion(int fps, long expectedGeneration) {
            try {
                Files.createDirectories(cacheDir);
                Path metaPath = cacheDir.resolve("cache.properties");
                Properties meta = loadProperties(metaPath);
                long modified = Files.getLastModifiedTime(source).toMillis();
                long size = Files.size(source);
                boolean same = Long.toString(modified).equals(meta.getProperty("sourceModified"))
                    && Long.toString(size).equals(meta.getProperty("sourceSize"))
                    && Integer.toString(fps).equals(meta.getProperty("fps"));
                // A change of fps alone, e.g. 30 to 60, fails this check and leads to a full
                // re-conversion at the new rate.
                if (same && NicelightVideoSupport.hasAnyFrame(cacheDir)) return;
                Process current = converter;
                // A conversion already running is never restarted, even if the metadata no longer
                // matches. A worker that a reload has made stale starts none.
                if (expectedGeneration != generation || current != null && current.isAlive()) return;
                // Old frames are removed before the converter starts so a rescan cannot mix frames
                // from two conversions.
                deleteTree(cacheDir);
                Files.createDirectories(cacheDir);
                Properties next = new Properties();
                next.setProperty("sourceModified", Long.toString(modified));
                next.setProperty("sourceSize", Long.toString(size));
                next.setProperty("fps", Integer.toString(fps));
                next.setProperty("status", "working");
                store(next, metaPath, "BraveNor video cache");
                frameIndex = 0;
                frames = List.of();
                lastScan = 0L;
                Process started = NicelightVideoSupport.startConverter(source, cacheDir, fps);
                // Checked again under reload's lock, since a reload may have come while the
                // converter started: then it is stopped instead of taking the shared field.
                synchronized (this) {
                    if (expectedGeneration != generation) {
                        if (started != null) started.destroyForcibly();
                        return;
                    }
                    converter = started;
                }
                Process running = converter;
                if (running != null) {
                    // The watcher marks the cache "ready" or "failed" with the exit code once the
                    // process ends, and clears converter only if no newer process has replaced it.
                    Thread wait = new Thread(() -> {
                        try {
                            int exit = running.waitFor();
                            Properties done = loadProperties(metaPath);
                            done.setProperty("status", exit == 0 ? "ready" : "failed");
                            done.setProperty("exitCode", Integer.toString(exit));
                            store(done, metaPath, "BraveNor video cache");
                        } catch (Throwable ignored) {
                        } finally {
                            if (converter == running) converter = null;
                        }
                    }, "Nicelight-VideoConverter-Watcher");
                    wait.setDaemon(true);
                    wait.start();
                }
            } catch (Throwable ignored) {
            }
        }

        /**
         * Lists frame_*.png in the cache, sorted by name; an empty result keeps the previous list
         * so a brief listing failure does not blank playback.
         */
        private void refreshFrames() {
            long now = System.currentTimeMillis();
            if (now - lastScan < 300L) return;
            lastScan = now;
            ArrayList<Path> discovered = new ArrayList<>();
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(cacheDir, "frame_*.png")) {
                for (Path p : stream) if (Files.isRegularFile(p)) discovered.add(p);
            } catch (Throwable ignored) { }
            // Frame names are zero-padded to six digits by both converters, so name order equals
            // frame order: frame_000009 sorts before frame_000010.
            discovered.sort(Comparator.comparing(p -> p.getFileName().toString()));
            if (!discovered.isEmpty()) frames = List.copyOf(discovered);
        }
    }

    /**
     * False also when the directory does not exist or cannot be listed.
     */
    private static boolean hasAnyFrame(Path dir) {
        try (DirectoryStream<Path> s = Files.newDirectoryStream(dir, "frame_*.png")) {
            return s.iterator().hasNext();
        } catch (Throwable ignored) { return false; }
    }

    /**
     * Prefers ffmpeg, then the PowerShell decoder on Windows; null means no converter could be
     * started.
     */
    private static Process startConverter(Path input, Path outputDir, int fps) throws Exception {
        Process ffmpeg = startFfmpeg(input, outputDir, fps);
        if (ffmpeg != null) return ffmpeg;
        if (isWindows()) return startPowerShellDecoder(input, outputDir, fps);
        return null;
    }

    private static Process startFfmpeg(Path input, Path outputDir, int fps) {
        try {
            String executable = isWindows() ? "ffmpeg.exe" : "ffmpeg";
            Process probe = new ProcessBuilder(executable, "-version").redirectErrorStream(true).start();
            // A "-version" probe that does not exit with 0 within 2 seconds counts as no usable
            // ffmpeg.
            if (!probe.waitFor(2, TimeUnit.SECONDS) || probe.exitValue() != 0) return null;
            // Resamples to the configured rate and caps width at 1280 while keeping the aspect
            // with an even height: 1920x1080 becomes 1280x720, and a 640-wide video is left
            // unscaled.
            String filter = "fps=" + fps + ",scale='min(1280,iw)':-2:flags=lanczos";
            // -an skips audio and -y lets ffmpeg overwrite files; its output goes to ffmpeg.log in
            // the cache directory.
            return new ProcessBuilder(executable,
                    "-hide_banner", "-loglevel", "error", "-y", "-i", input.toAbsolutePath().toString(),
                    "-an", "-vf", filter, outputDir.resolve("frame_%06d.png").toAbsolutePath().toString())
                .redirectErrorStream(true).redirectOutput(outputDir.resolve("ffmpeg.log").toFile()).start();
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * The script is rewritten on every call, then run with -STA because the WPF media classes it
     * uses need a single-threaded apartment.
     */
    private static Process startPowerShellDecoder(Path input, Path outputDir, int fps) throws Exception {
        Files.createDirectories(ROOT);
        Path script = ROOT.resolve("nicelight_mp4_decoder.ps1");
        Files.writeString(script, decoderScript(), StandardCharsets.UTF_8);
        return new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-STA",
                "-File", script.toAbsolutePath().toString(),
                "-InputFile", input.toAbsolutePath().toString(),
                "-OutputDir", outputDir.toAbsolutePath().toString(),
                "-Fps", Integer.toString(fps), "-MaxWidth", "1280", "-MaxHeight", "720")
            .redirectErrorStream(true).redirectOutput(outputDir.resolve("powershell.log").toFile()).start();
    }

    /**
     * The script opens the video with WPF MediaPlayer, waiting up to 20 seconds while pumping the
     * dispatcher, and fits it within MaxWidth x MaxHeight at even dimensions (1920x1080 scales by
     * 0.667 to 1280x720). It then writes ceil(duration × Fps) frames: a 10.5 s clip at 30 fps
     * gives 315. For each frame it seeks, plays briefly, pauses, renders to a Pbgra32 bitmap and
     * saves frame_NNNNNN.png numbered from 1.
     */
    private static String decoderScript() {
        return """
            param([string]$InputFile,[string]$OutputDir,[int]$Fps=30,[int]$MaxWidth=1280,[int]$MaxHeight=720)
            $ErrorActionPreference='Stop'
            Add-Type -AssemblyName PresentationCore
            Add-Type -AssemblyName WindowsBase
            function Pump([int]$Milliseconds) {
              $f = New-Object System.Windows.Threading.DispatcherFrame
              $t = New-Object System.Windows.Threading.DispatcherTimer
              $t.Interval = [TimeSpan]::FromMilliseconds([Math]::Max(1,$Milliseconds))
              $t.Add_Tick({ $t.Stop(); $f.Continue = $false })
              $t.Start(); [System.Windows.Threading.Dispatcher]::PushFrame($f)
            }
            New-Item -ItemType Directory -Force -Path $OutputDir | Out-Null
            Get-ChildItem -LiteralPath $OutputDir -Filter 'frame_*.png' -ErrorAction SilentlyContinue | Remove-Item -Force -ErrorAction SilentlyContinue
            $player = New-Object System.Windows.Media.MediaPlayer
            $script:opened=$false; $script:failed=$false
            $player.Add_MediaOpened({$script:opened=$true})
            $player.Add_MediaFailed({$script:failed=$true})
            $player.Open([Uri]::new($InputFile))
            $deadline=[DateTime]::UtcNow.AddSeconds(20)
            while((-not $script:opened) -and (-not $script:failed) -and [DateTime]::UtcNow -lt $deadline){Pump 25}
            if((-not $script:opened) -or $script:failed){throw 'Unable to open MP4'}
            $sw=[Math]::Max(1,$player.NaturalVideoWidth); $sh=[Math]::Max(1,$player.NaturalVideoHeight)
            $scale=[Math]::Min(1.0,[Math]::Min($MaxWidth/$sw,$MaxHeight/$sh))
            $w=[Math]::Max(2,[int]([Math]::Floor($sw*$scale/2)*2)); $h=[Math]::Max(2,[int]([Math]::Floor($sh*$scale/2)*2))
            if(-not $player.NaturalDuration.HasTimeSpan){throw 'Unknown video duration'}
            $duration=$player.NaturalDuration.TimeSpan.TotalSeconds
            $count=[Math]::Max(1,[int][Math]::Ceiling($duration*$Fps))
            $player.ScrubbingEnabled=$true; $player.Play(); Pump 150; $player.Pause()
            for($i=0;$i -lt $count;$i++){
              $player.Position=[TimeSpan]::FromSeconds($i/[double]$Fps)
              $player.Play(); Pump ([Math]::Max(12,[int](500/$Fps))); $player.Pause(); Pump 2
              $visual=New-Object System.Windows.Media.DrawingVisual
              $dc=$visual.RenderOpen(); $dc.DrawVideo($player,[System.Windows.Rect]::new(0,0,$w,$h)); $dc.Close()
              $bmp=New-Object System.Windows.Media.Imaging.RenderTargetBitmap($w,$h,96,96,[System.Windows.Media.PixelFormats]::Pbgra32)
              $bmp.Render($visual)
              $enc=New-Object System.Windows.Media.Imaging.PngBitmapEncoder
              $enc.Frames.Add([System.Windows.Media.Imaging.BitmapFrame]::Create($bmp))
              $name=('frame_{0:D6}.png' -f ($i+1)); $path=Join-Path $OutputDir $name
              $fs=[System.IO.File]::Open($path,[System.IO.FileMode]::Create); try{$enc.Save($fs)}finally{$fs.Dispose()}
            }
            $player.Close()
            """;
    }

    /**
     * Restores the interrupt flag instead of propagating the exception, so worker loops continue
     * while the interrupt stays visible to later checks.
     */
    private static void sleep(long millis) { try { Thread.sleep(millis); } catch (InterruptedException ignored) { Thread.currentThread().interrupt(); } }
}
