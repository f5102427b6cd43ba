import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.function.ToIntFunction;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator's headless mode (one per JVM) and drives it
 * as a player does: keys go through the emulator's event queue, and the MIDlet's own
 * thread paints about ten frames a second.
 */
public final class Game {
    /**
     * Game keys have negative codes. Digit keys are passed as their characters.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static ToIntFunction<String> probe;
    private static DisplayAccess display;

    private Game() {
    }

    /** Starts the MIDlet, once in this JVM, and waits for its first screen, "Open Sound?". */
    @SuppressWarnings("unchecked")
    public static void start() throws Exception {
        // Loads GameMIDlet from the compiled classes, so those must be built first.
        Headless.main(new String[]{"--appclasspath", "target/classes", "GameMIDlet"});
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        // The probe is loaded by the MIDlet's own class loader so it reads the same static fields
        // as the running game.
        probe = (ToIntFunction<String>) loader.loadClass("GameProbe").newInstance();
        display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        waitFor("state", 0);
    }

    /** Leads the game to the main menu, with sound off: from the start, or from where a test left it. */
    public static void toMainMenu() throws Exception {
        if (probe == null) {
            start();
            // Right soft declines sound at the prompt. State 19 is the press-any-key screen, which
            // '5' leaves.
            tap(SOFT_RIGHT);
            waitFor("state", 19);
            tap('5');
        } else if (get("state") != 2) {
            get("menu");
        }
        waitFor("state", 2);
    }

    /** The answer of the game-side probe, asked on the event thread between two frames. */
    public static int get(String query) {
        final String q = query;
        final Object[] answer = new Object[1];
        // The probe runs on the event thread between frames, so its reads and writes don't race a
        // frame being drawn.
        Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(new Runnable() {
            public void run() {
                Object result;
                try {
                    result = probe.applyAsInt(q);
                } catch (Throwable t) {
                    // A throwable is carried back, so the caller fails on its cause rather than
                    // timing out.
                    result = t;
                }
                synchronized (answer) {
                    answer[0] = result;
                    answer.notifyAll();
                }
            }
        });
        synchronized (answer) {
            // Waits up to 5 seconds, rechecking every 100 ms in case the notify comes before the
            // wait.
            long end = System.currentTimeMillis() + 5000;
            while (answer[0] == null && System.currentTimeMillis() < end) {
                try {
                    answer.wait(100);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        if (answer[0] instanceof Throwable) throw new AssertionError(query + " threw " + answer[0], (Throwable) answer[0]);
        if (answer[0] == null) throw new AssertionError(query + ": no answer");
        return (Integer) answer[0];
    }

    public static void press(int key) {
        display.keyPressed(key);
    }

    public static void release(int key) {
        display.keyReleased(key);
    }

    /** Holds a key down for ms milliseconds. */
    public static void hold(int key, long ms) {
        press(key);
        sleep(ms);
        release(key);
        // The pause after release keeps the next key a separate press.
        sleep(150);
    }

    /** A short press: held across a few frames, as a finger does. */
    public static void tap(int key) {
        // 250 ms spans two or three frames at about ten a second.
        hold(key, 250);
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    public static void waitFor(String query, int expected) {
        waitFor(query, expected, 20000);
    }

    public static void waitFor(String query, int expected, long ms) {
        long end = System.currentTimeMillis() + ms;
        int value;
        while ((value = get(query)) != expected) {
            if (System.currentTimeMillis() > end) {
                // Only reached after the deadline, where it fails and reports the last value seen.
                assertEquals(query, expected, value);
            }
            sleep(50);
        }
    }

    /** Waits until the query's answer is below (or, with above, over) the limit; returns it. */
    public static int waitUntil(String query, boolean above, int limit, long ms) {
        long end = System.currentTimeMillis() + ms;
        int value;
        // With above set, it waits while the value is at or below the limit.
        while (above ? (value = get(query)) <= limit : (value = get(query)) >= limit) {
            if (System.currentTimeMillis() > end) {
                fail(query + " is " + value + ", expected " + (above ? "over " : "under ") + limit);
            }
            sleep(50);
        }
        return value;
    }

    /** Starts level n from the main menu's loading screen, as New game and Continue do, and waits for play. */
    public static void playLevel(int n) {
        get("startLevel " + n);
        waitFor("state", 7);
    }
}
