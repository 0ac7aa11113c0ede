import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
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
        inNewThread(() -> Headless.main(new String[] {"WalentyMIDlet"}));
    }

    /** MicroEmulator keeps the starting thread's MIDlet, so each start gets a thread of its own. */
    private static void inNewThread(Runnable start) throws Exception {
        // join waits only for the start call to return; waitTitle then waits until the title is
        // drawn.
        Thread thread = new Thread(start);
        thread.start();
        thread.join();
        waitTitle();
    }

    /** Ends the running MIDlet, if any, and starts a new one on new record stores. */
    static void fresh() throws Exception {
        // Read before destroyApp, since the current MIDlet changes once it ends.
        Object old = midlet();
        if (running()) {
            access().destroyApp(true);
            Thread.sleep(300);
            set(get(old, "menu"), "thread", null);
        }
        start();
    }

    /** Starts the MIDlet again on the same record stores, as the phone does after an exit. */
    static void restart() throws Exception {
        inNewThread(() -> ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true));
    }

    static void waitTitle() throws Exception {
        waitFor("the title screen and its logo", () -> running() && get(midlet(), "menu") != null
                && menuState() == 8 && get(type("GameRenderer"), "overlayImage") != null);
    }

    static boolean running() {
        // After an exit the current MIDlet is MicroEmulator's launcher, so a non-null MIDlet is
        // not enough.
        return midlet() != null && midlet().getClass().getName().equals("WalentyMIDlet");
    }

    static Object midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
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
        // cursor is a char field, widened to int here; state below is read the same way.
        return (Character) get(menu(), "cursor");
    }

    /** A game class as MicroEmulator loaded it, for its static fields. */
    static Class<?> type(String name) throws Exception {
        // Class.forName in the test's own loader would give another class with its own static
        // fields.
        return midlet().getClass().getClassLoader().loadClass(name);
    }

    static Object canvas(String name) throws Exception {
        return get(type("GameCanvas"), name);
    }

    static int gameState() throws Exception {
        return (Character) canvas("state");
    }

    /** New game from the title screen without a save: player choice, instructions, level 1. */
    static void newGame() throws Exception {
        pressOnTitle(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitPlaying();
    }

    static void waitPlaying() throws Exception {
        waitFor("a level in play", () -> game() != null && (Boolean) canvas("loaded") && gameState() == 0
                && get(type("GameRenderer"), "arrowImage") != null);
    }

    /** Pause, then Menu: saves the game at this level and score and returns to the main menu. */
    static void saveThroughThePauseMenu(int level, int score) throws Exception {
        waitPlaying();
        // FIRE dismisses the level board, which sets stage to 0.
        pressAction(Canvas.FIRE);
        waitFor("play", () -> num(game(), "stage") == 0);
        set(type("GameCanvas"), "level", level);
        set(game(), "score", score);
        press(LEFT_SOFT);
        waitFor("PAUSE", () -> gameState() == 3);
        // Two DOWNs move from Resume to Menu, the third item.
        pressAction(Canvas.DOWN);
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        waitFor("the main menu", () -> access().getDisplayAccess().getCurrent() == menu() && menuState() == 1);
    }

    /** Lets the clock run out, then sets what each player carries to the tally. */
    static void endLevel(int hearts, int gems, int keys, int rivalHearts, int rivalGems, int rivalKeys) throws Exception {
        runOutTheClock();
        tally(hearts, gems, keys, rivalHearts, rivalGems, rivalKeys);
    }

    static void runOutTheClock() throws Exception {
        waitFor("play", () -> num(game(), "stage") == 0);
        set(type("GameCanvas"), "timeLeft", 1);
        waitFor("End of Level!", () -> gameState() == 4);
    }

    static void tally(int hearts, int gems, int keys, int rivalHearts, int rivalGems, int rivalKeys) throws Exception {
        // The counts are set while End of Level shows; FIRE moves to the tally, which is awaited
        // until it holds exactly these counts.
        Object p = player(), r = rival();
        set(p, "hearts", hearts);
        set(p, "gems", gems);
        set(p, "keys", keys);
        set(r, "hearts", rivalHearts);
        set(r, "gems", rivalGems);
        set(r, "keys", rivalKeys);
        pressAction(Canvas.FIRE);
        waitFor("the tally", () -> gameState() == 5 && num(game(), "heartsA") == hearts && num(game(), "gemsA") == gems
                && num(game(), "keysA") == keys && num(game(), "heartsB") == rivalHearts
                && num(game(), "gemsB") == rivalGems && num(game(), "keysB") == rivalKeys);
        pressAction(Canvas.FIRE);
    }

    /** Sound On in the options, from the title screen; leaves the options screen open. */
    static void soundOn() throws Exception {
        pressOnTitle(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 1);
        // Three DOWNs reach Options, item 3.
        for (int i = 0; i < 3; i++) {
            pressAction(Canvas.DOWN);
        }
        press(LEFT_SOFT);
        waitFor("the options", () -> menuState() == 4);
        // DOWN moves from the nick item to Sound.
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        waitFor("Sound: On", () -> (Boolean) call(midlet(), "getSoundOn"));
    }

    static Object player() throws Exception {
        return canvas("player");
    }

    static Object rival() throws Exception {
        return canvas("rival");
    }

    static Object get(Object target, String name) throws Exception {
        // A Class target means a static field, read with a null receiver.
        return field(target, name).get(target instanceof Class ? null : target);
    }

    static void set(Object target, String name, Object value) throws Exception {
        field(target, name).set(target instanceof Class ? null : target, value);
    }

    static int num(Object target, String name) throws Exception {
        return ((Number) get(target, name)).intValue();
    }

    private static Field field(Object target, String name) throws Exception {
        // Searches up through superclasses; the first field of that name wins, so a subclass field
        // shadows one above it.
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
                // Matches by name and argument count only, taking the first found; invoke unboxes
                // the boxed arguments.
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
        // Fails with ClassCastException when the current displayable is not a Canvas.
        return ((Canvas) access().getDisplayAccess().getCurrent()).getKeyCode(gameAction);
    }

    static void press(int code) throws Exception {
        // 150 ms down and 100 ms after release, so the game loop sees both the press and the
        // release.
        hold(code, 150);
    }

    static void hold(int code, long millis) throws Exception {
        DisplayAccess display = access().getDisplayAccess();
        display.keyPressed(code);
        Thread.sleep(millis);
        display.keyReleased(code);
        Thread.sleep(100);
    }

    /**
     * Presses a key on the title screen again while the title has not taken it, as a player
     * would: on CI a first key after the start was once seen lost.
     */
    static void pressOnTitle(int code) throws Exception {
        // Stops once the title is gone, the menu thread is null, or after five tries.
        for (int i = 0; i < 5 && menuState() == 8 && get(menu(), "thread") != null; i++) {
            press(code);
            Thread.sleep(500);
        }
    }

    static void pressAction(int gameAction) throws Exception {
        press(action(gameAction));
    }

    static void holdUntil(int code, String what, Callable<Boolean> condition) throws Exception {
        access().getDisplayAccess().keyPressed(code);
        try {
            waitFor(what, condition);
        } finally {
            access().getDisplayAccess().keyReleased(code);
        }
    }

    static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s; an exception from the condition ends the wait at once.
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
