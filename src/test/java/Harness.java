import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts WalentyMIDlet in MicroEmulator without a window and drives it the way the phone does:
 * keys go through the display, and the game's own objects are read by reflection, since
 * MicroEmulator's class loader holds the game classes.
 */
class Harness {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        Headless.main(new String[] {"WalentyMIDlet"});
        waitTitle();
    }

    /** Starts the MIDlet again on the same record stores, as the phone does after an exit. */
    static void restart() throws Exception {
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        waitTitle();
    }

    static void waitTitle() throws Exception {
        waitFor("the title screen", () -> MIDletBridge.getCurrentMIDlet() != null
                && get(MIDletBridge.getCurrentMIDlet(), "menu") != null && menuState() == 8);
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Object menu() throws Exception {
        return get(midlet(), "menu");
    }

    static Object game() throws Exception {
        return get(midlet(), "game");
    }

    static int menuState() throws Exception {
        return (Integer) get(menu(), "screenState");
    }

    static int cursor() throws Exception {
        return (Character) get(menu(), "cursor");
    }

    /** A game class as MicroEmulator loaded it, for its static fields. */
    static Class<?> type(String name) throws Exception {
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    static Object canvas(String name) throws Exception {
        return get(type("GameCanvas"), name);
    }

    static int gameState() throws Exception {
        return (Character) canvas("state");
    }

    static Object get(Object target, String name) throws Exception {
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    private static Field field(Object target, String name) throws Exception {
        for (Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    static Object call(Object target, String name, Object... args) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** The key code of a game action (Canvas.UP, FIRE, ...) on the current screen. */
    static int action(int gameAction) {
        return ((Canvas) MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent()).getKeyCode(gameAction);
    }

    static void press(int code) throws Exception {
        hold(code, 150);
    }

    static void hold(int code, long millis) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(100);
    }

    static void pressAction(int gameAction) throws Exception {
        press(action(gameAction));
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting for " + what);
    }
}
