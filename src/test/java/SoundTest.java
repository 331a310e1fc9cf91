import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Music on and off (the boot prompt, the settings screen), help and about, pause and resume, and
 * the ending, played from the title menu. The boot prompt is answered with the left soft key
 * (music on). MicroEmulator's MIDI player cannot open a sound line headless, so what is read is
 * the player the game holds (GameScreen.musicPlayer) and its state: 400 started, 0 closed.
 * Each test also checks that no frame failed (GameScreen.lastError, set by paint's catch).
 */
public class SoundTest {
    /**
     * These equal the MIDP Player state constants, so getState() can be compared with them
     * directly.
     */
    static final int STARTED = 400, CLOSED = 0;

    /** Boots once answering "music on", then waits for the title menu. */
    static void title() throws Exception {
        // Only the first call boots, and it answers music on; later tests start from where the
        // last one left the game, so each must end back at the title.
        if (Player.screen == null) {
            Player.start();
            Player.waitForMode(4);
            Player.press(Player.LEFT_SOFT);
        }
        Player.waitUntil("title menu", new Callable<Boolean>() {
            public Boolean call() {
                // A negative focusIndex means no settings, help or about page is open over the
                // menu.
                return GameScreen.currentMode == 7 && GameScreen.titleMenu.type == 42
                    && GameScreen.titleMenu.visible && GameScreen.titleMenu.focusIndex < 0;
            }
        });
    }

    /** Moves the title cursor to entry k with ◀ / ▶ and taps OK. */
    static void choose(int k) {
        // At most 12 taps, two laps of the six wrapping entries, so a cursor that never moves
        // fails the assert below instead of looping; e.g. from 0 to 2, ▶ is tapped twice.
        for (int i = 0; i < 12 && GameScreen.slotValues[GameScreen.titleMenu.screenId] != k; i++) {
            Player.tap(GameScreen.slotValues[GameScreen.titleMenu.screenId] < k ? 397 : 252, 302);
        }
        assertEquals(k, GameScreen.slotValues[GameScreen.titleMenu.screenId]);
        Player.tap(320, 305);
    }

    /** New game from the title, up to play on the village map (the opening line dismissed). */
    static void newGame() throws Exception {
        choose(0);
        Player.waitUntil("the opening line", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 1;
            }
        });
        Player.waitUntil("the village, play", new Callable<Boolean>() {
            public Boolean call() {
                // The tap is repeated on every poll until the opening line gives way to play
                // (gameMode 0).
                Player.tap(320, 180);
                return GameScreen.gameMode == 0;
            }
        });
    }

    static void assertTitleTunePlaying() {
        assertEquals(0, GameScreen.currentMusic);
        assertEquals(STARTED, GameScreen.musicPlayer.getState());
    }

    @Test
    public void thePromptAndTheSettingsSwitchMusicOnAndOff() throws Exception {
        title();
        // Clears faults left by earlier tests so only this test's frames are judged.
        GameScreen.lastError = null;
        assertTrue(GameScreen.soundEnabled);
        assertTitleTunePlaying();
        // Kept to show that off closes this player and on builds a new one.
        javax.microedition.media.Player playing = GameScreen.musicPlayer;

        choose(2);
        // Entry k opens titleMenu.children[k - 1], so settings (entry 2) is child 1.
        Widget settings = GameScreen.titleMenu.children[1];
        assertEquals(4, settings.type);
        assertTrue(settings.visible);
        Player.tap(320, 255);                   // off
        assertFalse(GameScreen.soundEnabled);
        assertNull(GameScreen.musicPlayer);
        assertEquals(CLOSED, playing.getState());
        Player.tap(320, 190);                   // on
        assertTrue(GameScreen.soundEnabled);
        assertNotSame(playing, GameScreen.musicPlayer);
        assertTitleTunePlaying();
        Player.tap(496, 320);                   // close
        assertFalse(settings.visible);
        title();
        assertNull(GameScreen.lastError);
    }

    @Test
    public void helpAndAboutOpenPageAndCloseBackToTheTitle() throws Exception {
        title();
        GameScreen.lastError = null;
        for (int entry = 3; entry <= 4; entry++) {
            choose(entry);
            Widget page = GameScreen.titleMenu.children[entry - 1];
            assertEquals(entry + 2, page.type);
            assertTrue(page.visible);
            assertEquals(entry - 1, GameScreen.titleMenu.focusIndex);
            assertEquals(0, GameScreen.slotValues[page.screenId]);
            Player.tap(275, 340);               // next page arrow
            assertEquals(1, GameScreen.slotValues[page.screenId]);
            Player.tap(496, 320);               // close
            assertFalse(page.visible);
            title();
        }
        assertNull(GameScreen.lastError);
    }

    @Test
    public void hidingTheCanvasPausesAndResumingReturnsToTheModeInForce() throws Exception {
        title();
        GameScreen.lastError = null;
        Display display = Display.getDisplay(IMARPG5.instance);
        // Showing another displayable hides the canvas, and the game should drop to the pause
        // screen with its music released.
        display.setCurrent(new Form("call"));  // the canvas is hidden (hideNotify)
        Player.waitForMode(16);
        assertNull(GameScreen.musicPlayer);
        display.setCurrent(IMARPG5.game);       // shown again: the pause screen stays up
        // A few frames prove the pause screen does not leave by itself once the canvas is back.
        Player.frames(5);
        assertEquals(16, GameScreen.currentMode);
        Player.press(Player.RIGHT_SOFT);        // "返回"
        title();
        assertTitleTunePlaying();

        // This resume must not start a second game loop; the stack count below checks that.
        IMARPG5.instance.pauseApp();
        IMARPG5.instance.startApp();            // the runtime resumes the MIDlet
        Player.waitForMode(16);
        Player.tap(600, 320);                   // bottom-right soft key
        title();
        assertTitleTunePlaying();
        int loops = 0;
        // Each live thread whose stack holds GameScreen.run counts as one game loop.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getClassName().equals("GameScreen") && call.getMethodName().equals("run")) {
                    loops++;
                }
            }
        }
        assertEquals("one game loop runs", 1, loops);
        assertNull(GameScreen.lastError);
    }

    @Test
    public void theEndingReturnsToTheTitle() throws Exception {
        title();
        GameScreen.lastError = null;
        newGame();
        assertEquals(1, GameScreen.currentMusic); // the village tune
        assertEquals(STARTED, GameScreen.musicPlayer.getState());
        // At most 20 steps left, stopping once x is 140 or less, near the elder at 128.
        for (int i = 0; i < 20 && GameScreen.selectedActor.posX > 140; i++) {
            Player.press(Player.LEFT);          // to the elder at (128, 208)
        }
        Player.press('5');                      // talk: script op 0x17
        Player.waitForMode(14);
        Player.press(Player.FIRE);
        title();
        assertTrue(GameScreen.titleMenu.childCount >= 6);
        assertTitleTunePlaying();
        // One ▶ from new game (0) must land on 1, so the menu still takes input after the ending.
        Player.tap(397, 302);
        assertEquals(1, GameScreen.slotValues[GameScreen.titleMenu.screenId]);
        assertNull(GameScreen.lastError);
    }
}
