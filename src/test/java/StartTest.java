import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Boot: loading, the sound prompt, the splash and the title menu with its entries. */
public class StartTest {
    @Test
    public void bootsThroughTheSoundPromptToTheTitleMenu() throws Exception {
        // Unlike SoundTest, this boot answers the prompt with the right soft key, music off.
        Player.toTitle();
        assertFalse("right soft key answers the prompt with music off", GameScreen.soundEnabled);
        assertNull("no fault in boot, splash or title paint", GameScreen.lastError);
        Widget menu = GameScreen.titleMenu;
        assertEquals(9, menu.childCount);
        // One entry shows at a time (new game, continue, settings, help, about, exit); ▶ steps
        // through the six and wraps, ◀ steps back.
        for (int entry = 0; entry < 6; entry++) {
            assertEquals(entry, GameScreen.slotValues[menu.screenId]);
            Player.tap(397, 302);
        }
        // Six ▶ taps from 0 wrap back to 0; one ◀ from 0 then wraps to 5.
        assertEquals(0, GameScreen.slotValues[menu.screenId]);
        Player.tap(252, 302);
        assertEquals(5, GameScreen.slotValues[menu.screenId]);
        assertEquals(7, GameScreen.currentMode);
    }
}
