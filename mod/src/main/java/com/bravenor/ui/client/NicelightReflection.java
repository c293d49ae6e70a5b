/*
 * Gives the client code reflective access to the game client, its screens and their widgets.
 * Lookups walk a class and its superclasses and match fields or methods by one or more accepted
 * names, by type or by parameter shape. Failures are swallowed, so callers get null, false, -1 or
 * a fallback instead of an exception. The client instance found by minecraft() feeds the font,
 * options and screen-switching helpers, while hideTitleWidgets disables a screen's widgets by
 * rewriting their fields. box and normalize are small helpers for argument matching and text
 * comparison.
 */
package com.bravenor.ui.client;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Static-only and package-private; the private constructor prevents instances.
 */
final class NicelightReflection {
    private NicelightReflection() {
    }

    /**
     * Returns the result of the first zero-argument method with this name, searching the runtime
     * class first and then each superclass. A method whose call throws is skipped and the search
     * goes on to any other match higher up. Null means no method, every call failed, or the method
     * returned null.
     */
    static Object call0(Object target, String name) {
        if (target == null) {
            return null;
        }
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            for (Method method : cursor.getDeclaredMethods()) {
                try {
                    if (method.getParameterCount() == 0 && method.getName().equals(name)) {
                        method.setAccessible(true);
                        return method.invoke(target);
                    }
                } catch (Throwable ignored) {
                }
            }
            cursor = cursor.getSuperclass();
        }
        return null;
    }

    /**
     * Collects declared methods of the class and every superclass, subclass first, so an
     * overridden method appears more than once and callers that take the first match get the most
     * derived one; a class whose methods cannot be listed is skipped.
     */
    static List<Method> allMethods(Class<?> type) {
        ArrayList<Method> methods = new ArrayList<Method>();
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                methods.addAll(Arrays.asList(cursor.getDeclaredMethods()));
            } catch (Throwable ignored) {
            }
            cursor = cursor.getSuperclass();
        }
        return methods;
    }

    /**
     * Same walk for fields; a field hidden by a subclass field of the same name is listed twice,
     * subclass first.
     */
    static List<Field> allFields(Class<?> type) {
        ArrayList<Field> fields = new ArrayList<Field>();
        Class<?> cursor = type;
        while (cursor != null) {
            try {
                fields.addAll(Arrays.asList(cursor.getDeclaredFields()));
            } catch (Throwable ignored) {
            }
            cursor = cursor.getSuperclass();
        }
        return fields;
    }

    /**
     * Both a stored 0 and the -1 not-found result from readIntField are replaced by the fallback,
     * e.g. width 0 gives 854 for the event handlers.
     */
    static int screenWidth(Object screen, int fallback) {
        int value = readIntField(screen, "width", "f_96543_");
        return value > 0 ? value : fallback;
    }

    static int screenHeight(Object screen, int fallback) {
        int value = readIntField(screen, "height", "f_96544_");
        return value > 0 ? value : fallback;
    }

    /**
     * Reads the first int field whose name is any of the given names, nearest class first; a
     * matching name of another type is ignored. -1 means no target or no readable match and cannot
     * be told apart from a field that holds -1.
     */
    private static int readIntField(Object target, String... names) {
        if (target == null) {
            return -1;
        }
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            for (Field field : cursor.getDeclaredFields()) {
                try {
                    if (field.getType() == Integer.TYPE) {
                        for (String name : names) {
                            if (field.getName().equals(name)) {
                                field.setAccessible(true);
                                return field.getInt(target);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            cursor = cursor.getSuperclass();
        }
        return -1;
    }

    /**
     * Tries, in allMethods order, every static no-argument method returning the client class, then
     * every static field of that type, and returns the first non-null result. Null when the class
     * cannot be loaded or nothing yields an instance. Nothing is cached, so each call repeats the
     * scan.
     */
    static Object minecraft() {
        try {
            Class<?> minecraftClass = Class.forName("net.minecraft.client.Minecraft");
            for (Method method : allMethods(minecraftClass)) {
                try {
                    if (Modifier.isStatic(method.getModifiers()) && method.getParameterCount() == 0 && method.getReturnType() == minecraftClass) {
                        method.setAccessible(true);
                        Object result = method.invoke(null);
                        if (result != null) {
                            return result;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            for (Field field : allFields(minecraftClass)) {
                try {
                    if (Modifier.isStatic(field.getModifiers()) && field.getType() == minecraftClass) {
                        field.setAccessible(true);
                        Object result = field.get(null);
                        if (result != null) {
                            return result;
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the first non-null client field whose type is named net.minecraft.client.gui.Font or
     * any class name ending in .Font, in allFields order.
     */
    static Object minecraftFont() {
        Object minecraft = minecraft();
        if (minecraft == null) {
            return null;
        }
        for (Field field : allFields(minecraft.getClass())) {
            try {
                String typeName = field.getType().getName();
                if (typeName.equals("net.minecraft.client.gui.Font") || typeName.endsWith(".Font")) {
                    field.setAccessible(true);
                    Object font = field.get(minecraft);
                    if (font != null) {
                        return font;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Matches a field by its lower-cased type name, so a type ending in .options in any case
     * qualifies, or by the field name options or f_91066_; the first non-null match wins.
     */
    static Object minecraftOptions(Object minecraft) {
        if (minecraft == null) {
            return null;
        }
        for (Field field : allFields(minecraft.getClass())) {
            try {
                String typeName = field.getType().getName().toLowerCase(Locale.ROOT);
                if (typeName.equals("net.minecraft.client.options") || typeName.endsWith(".options") || field.getName().equals("options") || field.getName().equals("f_91066_")) {
                    field.setAccessible(true);
                    Object options = field.get(minecraft);
                    if (options != null) {
                        return options;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        return null;
    }

    /**
     * Calls the void one-argument method named setScreen or m_91152_, else the first one that
     * accepts the screen or takes a type with "Screen" in its name. A call that throws moves on to
     * the next candidate.
     */
    static boolean setScreen(Object nextScreen) {
        // Nothing is called when either the client or the screen is missing.
        Object minecraft = minecraft();
        if (minecraft == null || nextScreen == null) {
            return false;
        }
        List<Method> methods = allMethods(minecraft.getClass());
        // The named methods go first, since the client has other methods that take a screen, such
        // as disconnecting or clearing the level. The sort is stable.
        methods.sort(Comparator.comparing((Method method) -> !method.getName().equals("setScreen") && !method.getName().equals("m_91152_")));
        for (Method method : methods) {
            try {
                if (method.getParameterCount() != 1 || method.getReturnType() != Void.TYPE) {
                    continue;
                }
                Class<?> parameter = method.getParameterTypes()[0];
                String methodName = method.getName();
                // A method named setScreen or m_91152_ qualifies even if its parameter does not
                // accept the screen; the invoke then throws and the loop moves on to the next
                // candidate.
                boolean matches = parameter.isInstance(nextScreen) || methodName.equals("setScreen") || methodName.equals("m_91152_") || parameter.getName().contains("Screen");
                if (matches) {
                    method.setAccessible(true);
                    method.invoke(minecraft, nextScreen);
                    // Only the first call that returns normally counts; later candidates are never
                    // invoked.
                    return true;
                }
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Uses the first declared constructor whose parameter count equals the argument count and
     * whose parameters accept each non-null argument after boxing; a null argument matches any
     * parameter. If that constructor throws, e.g. a null passed to a primitive, the next one is
     * tried. Null when the class is missing or none succeeds.
     */
    static Object construct(String className, Object... args) {
        try {
            Class<?> type = Class.forName(className);
            for (Constructor<?> constructor : type.getDeclaredConstructors()) {
                try {
                    Class<?>[] parameters = constructor.getParameterTypes();
                    if (parameters.length != args.length) {
                        continue;
                    }
                    boolean ok = true;
                    for (int i = 0; i < parameters.length; i++) {
                        if (args[i] == null) {
                            continue;
                        }
                        // Boxing lets an Integer argument match an int parameter, since isInstance
                        // on a primitive class is always false.
                        Class<?> boxed = box(parameters[i]);
                        if (!boxed.isInstance(args[i])) {
                            ok = false;
                            break;
                        }
                    }
                    if (ok) {
                        constructor.setAccessible(true);
                        return constructor.newInstance(args);
                    }
                } catch (Throwable ignored) {
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Hides the screen itself if it looks like a widget, plus widgets held in its collection or
     * array fields. The identity set compares objects by reference, not equals, and any failure
     * leaves the screen as it is.
     */
    static void hideTitleWidgets(Object screen) {
        if (screen == null) {
            return;
        }
        try {
            hideWidgetsFromObject(screen, Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()), 0);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Scans the value's fields through its superclasses; widgets inside collections and arrays are
     * hidden, while a widget in a plain field is not.
     */
    private static void hideWidgetsFromObject(Object value, Set<Object> visited, int depth) {
        if (value == null || depth > 3 || visited.contains(value)) {
            return;
        }
        visited.add(value);
        if (isGuiWidget(value)) {
            hideOneWidget(value);
        }
        Class<?> cursor = value.getClass();
        while (cursor != null) {
            for (Field field : cursor.getDeclaredFields()) {
                try {
                    // A failure while reading or iterating one field is caught for that field
                    // alone, so the remaining fields are still scanned.
                    field.setAccessible(true);
                    Object child = field.get(value);
                    if (child == null) {
                        continue;
                    }
                    if (child instanceof Collection<?>) {
                        for (Object item : (Collection<?>) child) {
                            if (isGuiWidget(item)) {
                                hideOneWidget(item);
                            }
                        }
                    } else if (child.getClass().isArray()) {
                        int length = Array.getLength(child);
                        for (int i = 0; i < length; i++) {
                            Object item = Array.get(child, i);
                            if (isGuiWidget(item)) {
                                hideOneWidget(item);
                            }
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            cursor = cursor.getSuperclass();
        }
    }

    /**
     * Decides by the lower-cased runtime class name alone, so any class name containing widget or
     * button counts, and a widget class named otherwise is not recognised.
     */
    private static boolean isGuiWidget(Object value) {
        if (value == null) {
            return false;
        }
        String className = value.getClass().getName().toLowerCase(Locale.ROOT);
        return className.contains("abstractwidget") || className.contains("button") || className.contains("widget") || className.contains("imagebutton");
    }

    // Makes the widget invisible and inactive and moves it off screen
    private static void hideOneWidget(Object widget) {
        if (widget == null) {
            return;
        }
        Class<?> cursor = widget.getClass();
        while (cursor != null) {
            for (Field field : cursor.getDeclaredFields()) {
                try {
                    field.setAccessible(true);
                    String name = field.getName();
                    Class<?> type = field.getType();
                    // visible, active, f_93624_ and f_93623_ become false only when boolean, and
                    // x, y, f_93620_ and f_93621_ are rewritten only when int; same-named fields
                    // of other types are left alone.
                    if (type == Boolean.TYPE) {
                        if (name.equals("visible") || name.equals("active") || name.equals("f_93624_") || name.equals("f_93623_")) {
                            field.setBoolean(widget, false);
                        }
                    } else if (type == Integer.TYPE) {
                        if (name.equals("x") || name.equals("y") || name.equals("f_93620_") || name.equals("f_93621_")) {
                            // -20000 is far outside the visible area at any normal window size.
                            field.setInt(widget, -20000);
                        }
                    }
                } catch (Throwable ignored) {
                }
            }
            cursor = cursor.getSuperclass();
        }
    }

    /**
     * Maps a primitive class to its wrapper so isInstance can test boxed arguments; reference
     * types, and void, are returned unchanged.
     */
    static Class<?> box(Class<?> type) {
        if (!type.isPrimitive()) {
            return type;
        }
        if (type == Integer.TYPE) return Integer.class;
        if (type == Boolean.TYPE) return Boolean.class;
        if (type == Long.TYPE) return Long.class;
        if (type == Double.TYPE) return Double.class;
        if (type == Float.TYPE) return Float.class;
        if (type == Byte.TYPE) return Byte.class;
        if (type == Short.TYPE) return Short.class;
        if (type == Character.TYPE) return Character.class;
        return type;
    }

    /**
     * Folds text for comparison: NFD splits accented letters, mark removal drops the accents, then
     * case is lowered and anything but a-z, digits and space becomes a space. Example:
     * "Éxit-Game!" becomes "exit game". Null gives an empty string, and inner runs are not
     * collapsed, so "a--b" gives "a  b".
     */
    static String normalize(String value) {
        if (value == null) {
            return "";
        }
        value = Normalizer.normalize(value, Normalizer.Form.NFD);
        value = value.replaceAll("\\p{M}", "");
        return value.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9 ]", " ").trim();
    }
}
