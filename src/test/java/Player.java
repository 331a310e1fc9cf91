import java.util.concurrent.Callable;
import javax.microedition.lcdui.Display;

/**
 * Starts the game MIDlet in MicroEmulator's headless runtime inside the test JVM (the system class
 * loader, so the test reads the game's own statics) and plays it through the canvas's key and
 * pointer callbacks, as the phone would.
 */
final class Player {
    /**
     * Device codes for the arrows, fire and soft keys as the canvas's keyPressed gets them. Keypad
     * keys are passed as characters such as '1'.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static GameScreen screen;

    private Player() {
    }

    /**
     * Boots only once per JVM. Later calls return the same screen, so all test classes share one
     * running game.
     */
    static GameScreen start() throws Exception {
        if (screen == null) {
            org.microemu.app.Headless.main(new String[] {
                "--usesystemclassloader", "--device", "device/imarpg5.xml", "IMARPG5"
            });
            waitUntil("GameScreen is current", new Callable<Boolean>() {
                public Boolean call() {
                    return IMARPG5.instance != null && IMARPG5.game != null
                        && Display.getDisplay(IMARPG5.instance).getCurrent() == IMARPG5.game;
                }
            });
            screen = IMARPG5.game;
        }
        return screen;
    }

    /**
     * Boots and answers the sound prompt with the right soft key (music off); the splash (mode 5)
     * plays to its end by itself; then the title menu (mode 7): GameScreen.titleMenu, type 42,
     * no dialog over it. Its entry is slotValues[titleMenu.screenId] (0 new game .. 5 exit);
     * on this touch screen (Widget.mode 0) tap ◀ (252,302), ▶ (397,302), OK (320,305).
     */
    static void toTitle() throws Exception {
        start();
        waitForMode(4);
        press(RIGHT_SOFT);
        waitUntil("title menu", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 7 && GameScreen.activeDialog == null
                    && GameScreen.titleMenu.type == 42 && GameScreen.titleMenu.visible;
            }
        });
    }

    /** Title (booted, or already shown), new game (its OK button), the opening line tapped away: the player walks scene 0. */
    static void toMap() throws Exception {
        // From any mode but the title, the game is first brought to the title.
        if (GameScreen.currentMode != 7) {
            toTitle();
        }
        frames(10);
        tap(320, 305);                                    // the title's OK on its first entry: new game
        waitUntil("the opening line", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 1;
            }
        });
        waitUntil("the map", new Callable<Boolean>() {
            public Boolean call() {
                // Taps the opening lines away one at a time until gameMode is 0.
                if (GameScreen.gameMode == 1) {
                    tap(320, 300);
                }
                return GameScreen.gameMode == 0;
            }
        });
    }

    static void press(int key) {
        // Three frames between press and release, so the game's loop sees the key held.
        screen.keyPressed(key);
        frames(3);
        screen.keyReleased(key);
        frames(3);
    }

    static void tap(int x, int y) {
        // Three frames between press and release, so the game's loop sees the touch held.
        screen.pointerPressed(x, y);
        frames(3);
        screen.pointerReleased(x, y);
        frames(3);
    }

    /**
     * Waits until the game has painted n more frames (each paint runs one frame of logic; a
     * loaded machine may take longer than 50 ms a frame), or its loop has ended (keepRunning
     * false, after an exit), or 2 s + 100 ms a frame have passed (it does not paint yet).
     */
    static void frames(int n) {
        // Deadline of 2000 + 100 * n ms, e.g. 2300 ms for 3 frames.
        long end = System.currentTimeMillis() + 2000L + 100L * n;
        long target = GameScreen.animationTick + n;
        try {
            // The difference is compared with 0, so the wait stays right if animationTick wraps
            // around.
            while (GameScreen.animationTick - target < 0 && GameScreen.keepRunning
                && System.currentTimeMillis() < end) {
                Thread.sleep(10L);
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitForMode(final int mode) throws Exception {
        waitUntil("mode " + mode, new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == mode;
            }
        });
    }

    static void waitUntil(String what, Callable<Boolean> condition) throws Exception {
        // 20 s per condition. The error names the mode, gameMode and the game's errorText.
        long end = System.currentTimeMillis() + 20000L;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (mode " + GameScreen.currentMode
                    + ", gameMode " + GameScreen.gameMode + ", error " + GameScreen.errorText + ")");
            }
            // The condition is read again after each painted frame.
            frames(1);
        }
    }
}
