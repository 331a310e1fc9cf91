import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Exit from the title: a confirm, then the MIDlet ends through destroyApp and notifyDestroyed.
 * Its own test class, since the MIDlet is gone afterwards. MicroEmulator (started without
 * --quit) does not System.exit on notifyDestroyed: it drops the MIDlet's context, which is read.
 */
public class ExitTest {
    @Test
    public void confirmingExitEndsTheMidlet() throws Exception {
        Player.toTitle();                       // the prompt answered "music off"
        assertFalse(GameScreen.soundEnabled);
        assertNull(GameScreen.musicPlayer);
        // Still set before the exit; its turning null below is the sign that the MIDlet is gone.
        assertNotNull(org.microemu.MIDletBridge.getMIDletContext(IMARPG5.instance));

        SoundTest.choose(5);
        final Widget confirm = GameScreen.titleMenu.children[5];
        assertEquals(2, confirm.type);
        assertTrue(confirm.visible);
        // 25 px inside the top-left corner of the first overlay, its yes button.
        Player.tap(confirm.overlays[0].bounds[0] + 25, confirm.overlays[0].bounds[1] + 25);   // yes
        Player.waitUntil("the MIDlet destroyed", new Callable<Boolean>() {
            public Boolean call() {
                return org.microemu.MIDletBridge.getMIDletContext(IMARPG5.instance) == null;
            }
        });
        // Mode 17 and keepRunning false are what remains once destroyApp has run.
        assertEquals(17, GameScreen.currentMode);
        assertFalse(GameScreen.keepRunning);
    }
}
