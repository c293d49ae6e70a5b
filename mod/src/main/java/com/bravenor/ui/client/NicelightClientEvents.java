/*
 * Replaces the look of the title screen and of screens judged loading-like by drawing over them
 * during Forge screen events on the game bus. Each handler gets the screen, drawing context, size,
 * mouse position and partial tick by calling getters by name through reflection. When these are
 * missing it falls back to the client's current screen and to 854x480. On the title screen the
 * pre-render and pre-click handlers hide the screen's own widgets, draw or handle clicks through
 * NicelightMenuRenderer, and cancel the event, and the post-render handler draws the same content
 * again on top. The reflective helpers swallow failures and return null, false, a fallback or
 * nothing instead of throwing.
 */
package com.bravenor.ui.client;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Locale;

import com.bravenor.ui.BraveNorUI;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Registered on the Forge game bus for the client side only, so its static subscriber methods are
 * found without an instance, and the private constructor keeps it from being created.
 */
@Mod.EventBusSubscriber(modid = BraveNorUI.MODID, value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class NicelightClientEvents {
    private NicelightClientEvents() {
    }

    /**
     * HIGHEST priority runs this before other listeners see the event, and cancelling Render.Pre
     * is what skips the screen's own rendering under Forge's event contract.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onScreenRenderPre(ScreenEvent.Render.Pre event) {
        // The screen comes from the event's getScreen when present, otherwise from the client's
        // current screen; with neither there is nothing to draw.
        Object screen = invoke0(event, "getScreen");
        if (screen == null) {
            screen = currentScreen();
        }
        if (screen == null) {
            return;
        }
        // Without a drawing context the handler returns before hiding widgets or cancelling, so
        // the screen renders unchanged.
        Object graphics = invoke0(event, "getGuiGraphics");
        if (graphics == null) {
            return;
        }
        // Width and height fall back to 854 and 480 when the field is missing or not positive, so
        // a screen whose width is still 0 is drawn as 854 wide.
        int width = NicelightReflection.screenWidth(screen, 854);
        int height = NicelightReflection.screenHeight(screen, 480);
        // Mouse coordinates arrive as doubles and are rounded, e.g. 12.6 becomes 13; a missing or
        // non-numeric getter yields -9999, far outside the screen.
        int mouseX = (int) Math.round(toDouble(invoke0(event, "getMouseX"), -9999));
        int mouseY = (int) Math.round(toDouble(invoke0(event, "getMouseY"), -9999));
        float partialTick = toFloat(invoke0(event, "getPartialTick"), 0F);

        // The title check comes first, so a screen that also counts as loading-like is treated as
        // the title; only the title path touches the screen's widgets.
        if (NicelightMenuRenderer.isTitle(screen)) {
            NicelightReflection.hideTitleWidgets(screen);
            NicelightMenuRenderer.renderTitle(graphics, width, height, mouseX, mouseY, partialTick);
            invokeSetCanceled(event, true);
        } else if (NicelightMenuRenderer.isLoadingLike(screen)) {
            NicelightMenuRenderer.renderLoading(graphics, width, height, partialTick);
            invokeSetCanceled(event, true);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onScreenRenderPost(ScreenEvent.Render.Post event) {
        Object screen = invoke0(event, "getScreen");
        if (screen == null) {
            screen = currentScreen();
        }
        if (screen == null) {
            return;
        }
        // Other screens are left alone; the checks are repeated because nothing is stored between
        // the pre-render and post-render passes.
        if (!NicelightMenuRenderer.isTitle(screen) && !NicelightMenuRenderer.isLoadingLike(screen)) {
            return;
        }
        if (NicelightMenuRenderer.isTitle(screen)) {
            // Hiding runs on every render pass, since no state records whether a screen was
            // already processed.
            NicelightReflection.hideTitleWidgets(screen);
        }
        Object graphics = invoke0(event, "getGuiGraphics");
        if (graphics == null) {
            return;
        }
        int width = NicelightReflection.screenWidth(screen, 854);
        int height = NicelightReflection.screenHeight(screen, 480);
        int mouseX = (int) Math.round(toDouble(invoke0(event, "getMouseX"), -9999));
        int mouseY = (int) Math.round(toDouble(invoke0(event, "getMouseY"), -9999));
        float partialTick = toFloat(invoke0(event, "getPartialTick"), 0F);

        // Draw on top of everything the screen rendered itself
        Object pose = invoke0(graphics, "pose");
        // pushed records whether a push succeeded, so the finally block pops only a pose it pushed
        // and the pose stack stays balanced even if rendering throws.
        boolean pushed = pushPose(pose);
        // Moving 10000 units along z puts the overlay in front of whatever the screen drew at
        // lower depth.
        translatePose(pose, 0D, 0D, 10000D);
        try {
            // The branch is chosen again from the screen; loading-like screens get the loading
            // frame, which takes no mouse position.
            if (NicelightMenuRenderer.isTitle(screen)) {
                NicelightMenuRenderer.renderTitle(graphics, width, height, mouseX, mouseY, partialTick);
            } else {
                NicelightMenuRenderer.renderLoading(graphics, width, height, partialTick);
            }
        } finally {
            if (pushed) {
                popPose(pose);
            }
        }
    }

    /**
     * On the title screen a left click becomes a call to clickTitle and the event is cancelled, so
     * the screen's own click handling is skipped.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onMouseButtonPressedPre(ScreenEvent.MouseButtonPressed.Pre event) {
        Object screen = invoke0(event, "getScreen");
        if (screen == null) {
            screen = currentScreen();
        }
        if (!NicelightMenuRenderer.isTitle(screen)) {
            return;
        }
        // Widgets are hidden before the button check, so right or middle clicks, which pass
        // through uncancelled, reach only widgets already moved off screen.
        NicelightReflection.hideTitleWidgets(screen);
        // Button numbers follow GLFW, where 0 is the left button; a missing getter also gives 0,
        // so such a click is handled as a left click.
        int button = (int) toDouble(invoke0(event, "getButton"), 0D);
        if (button != 0) {
            return;
        }
        int width = NicelightReflection.screenWidth(screen, 854);
        int height = NicelightReflection.screenHeight(screen, 480);
        int mouseX = (int) Math.round(toDouble(invoke0(event, "getMouseX"), -9999));
        int mouseY = (int) Math.round(toDouble(invoke0(event, "getMouseY"), -9999));
        NicelightMenuRenderer.clickTitle(screen, width, height, mouseX, mouseY);
        invokeSetCanceled(event, true);
    }

    /**
     * Scans the client object's fields from its own class up through its superclasses and returns
     * the first non-null one named screen or f_91080_ or whose type name contains "screen" in any
     * case; null if the client or any such value is absent.
     */
    private static Object currentScreen() {
        try {
            Object minecraft = NicelightReflection.minecraft();
            if (minecraft == null) {
                return null;
            }
            Class<?> cursor = minecraft.getClass();
            while (cursor != null) {
                for (Field field : cursor.getDeclaredFields()) {
                    try {
                        String type = field.getType().getName().toLowerCase(Locale.ROOT);
                        if (field.getName().equals("screen") || field.getName().equals("f_91080_") || type.contains("screen")) {
                            // Each field's failure is swallowed so one inaccessible field does not
                            // end the search.
                            field.setAccessible(true);
                            Object value = field.get(minecraft);
                            if (value != null) {
                                return value;
                            }
                        }
                    } catch (Throwable ignored) {
                    }
                }
                cursor = cursor.getSuperclass();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Tries pushPose, then m_85836_ only when the first is absent or throws; true means one of
     * them ran.
     */
    private static boolean pushPose(Object pose) {
        return invokeVoid(pose, "pushPose") || invokeVoid(pose, "m_85836_");
    }

    /**
     * Mirrors pushPose with popPose and m_85849_, so a push made under either name can be undone.
     */
    private static boolean popPose(Object pose) {
        return invokeVoid(pose, "popPose") || invokeVoid(pose, "m_85849_");
    }

    /**
     * Looks for translate(double, double, double) on the pose's class or the nearest superclass
     * declaring it; only a missing method moves the search up, while an access or call failure
     * gives false at once.
     */
    private static boolean translatePose(Object pose, double x, double y, double z) {
        if (pose == null) {
            return false;
        }
        Class<?> cursor = pose.getClass();
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod("translate", double.class, double.class, double.class);
                method.setAccessible(true);
                method.invoke(pose, x, y, z);
                return true;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Calls the no-argument method of that exact name declared closest to the runtime class; true
     * only if the call returned normally.
     */
    private static boolean invokeVoid(Object target, String methodName) {
        if (target == null) {
            return false;
        }
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(methodName);
                method.setAccessible(true);
                method.invoke(target);
                return true;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return false;
            }
        }
        return false;
    }

    /**
     * Like invokeVoid but returns the call's result, boxed for primitives, so an int getter yields
     * an Integer; null covers a null target, a missing method, a failed call and a genuine null
     * result.
     */
    private static Object invoke0(Object target, String methodName) {
        if (target == null) {
            return null;
        }
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod(methodName);
                method.setAccessible(true);
                return method.invoke(target);
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Cancels through setCanceled(boolean) found in the event's class hierarchy; when it is absent
     * or fails, the event simply proceeds uncancelled and the caller is not told.
     */
    private static void invokeSetCanceled(Object target, boolean value) {
        if (target == null) {
            return;
        }
        Class<?> cursor = target.getClass();
        while (cursor != null) {
            try {
                Method method = cursor.getDeclaredMethod("setCanceled", boolean.class);
                method.setAccessible(true);
                method.invoke(target, value);
                return;
            } catch (NoSuchMethodException ignored) {
                cursor = cursor.getSuperclass();
            } catch (Throwable ignored) {
                return;
            }
        }
    }

    /**
     * Accepts any Number, so Integer and Double getters both work; anything else, including null,
     * gives the fallback.
     */
    private static double toDouble(Object value, double fallback) {
        return value instanceof Number ? ((Number) value).doubleValue() : fallback;
    }

    /**
     * Same rule for the partial tick, which falls back to 0 when the getter is missing.
     */
    private static float toFloat(Object value, float fallback) {
        return value instanceof Number ? ((Number) value).floatValue() : fallback;
    }
}
