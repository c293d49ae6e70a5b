// Stand-in for Forge's mod loading: as Forge does, takes each jar in <gameDir>/mods holding
// META-INF/mods.toml, constructs its @Mod class and registers its client-side Forge-bus subscribers.
package net.minecraftforge.fml;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.common.Mod;

public final class ModLoader {
    private ModLoader() {
    }

    /**
     * Returns the constructed @Mod objects. Every call loads the jars in a class loader of its own.
     */
    public static List<Object> loadMods(Minecraft minecraft) throws IOException, ReflectiveOperationException {
        List<URL> jars = new ArrayList<>();
        List<String> classNames = new ArrayList<>();
        File[] files = new File(minecraft.gameDirectory, "mods").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File file : files == null ? new File[0] : files) {
            try (JarFile jar = new JarFile(file)) {
                if (jar.getEntry("META-INF/mods.toml") == null) continue;
                jars.add(file.toURI().toURL());
                for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                    String name = entries.nextElement().getName();
                    if (name.endsWith(".class") && !name.endsWith("module-info.class")) {
                        classNames.add(name.substring(0, name.length() - 6).replace('/', '.'));
                    }
                }
            }
        }
        ClassLoader loader = new URLClassLoader(jars.toArray(new URL[0]), ModLoader.class.getClassLoader());
        minecraft.getTextureManager().resources = loader;
        List<Object> mods = new ArrayList<>();
        for (String name : classNames) {
            Class<?> type = Class.forName(name, false, loader);
            // Forge constructs a @Mod class only for a mod id listed in the jar's mods.toml. Here
            // that file's contents are never read, and each @Mod class in a jar that has one is
            // constructed.
            if (type.isAnnotationPresent(Mod.class)) {
                mods.add(type.getDeclaredConstructor().newInstance());
            }
            Mod.EventBusSubscriber subscriber = type.getAnnotation(Mod.EventBusSubscriber.class);
            if (subscriber != null && subscriber.bus() == Mod.EventBusSubscriber.Bus.FORGE
                    && Arrays.asList(subscriber.value()).contains(Dist.CLIENT)) {
                minecraft.eventBus.register(type);
            }
        }
        return mods;
    }
}
