import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.Test;

/** The shop from the map (key 0): buy, buying refused without the gold, sell; all by taps. */
public class ShopTest {
    /**
     * 0 when the list has no cell for the id. A used-up or sold stock has no cell at all.
     */
    static int count(int list, int id) {
        Cell c = GameScreen.slots[list].findByKey(id);
        return c == null ? 0 : c.value;
    }

    /** The widget that has the input: the title or the modal dialog, followed down its focused children. */
    static Widget focused() {
        Widget w = GameScreen.currentMode == 7 ? GameScreen.titleMenu : GameScreen.activeDialog;
        // Follows focusIndex down until a widget has no focused child. That leaf is what taps and
        // keys reach.
        while (w != null && w.focusIndex >= 0) {
            w = w.children[w.focusIndex];
        }
        return w;
    }

    /**
     * A tap held until a screen took it (a widget clears the pointer when one of its buttons is
     * hit): a frame drawn slowly must not miss a short press.
     */
    static void tap(int x, int y) throws Exception {
        Player.screen.pointerPressed(x, y);
        // Widget.mouseX goes negative once a button has taken the press. The wait is at most 20
        // frames, then the pointer is released anyway.
        for (int i = 0; i < 20 && Widget.mouseX >= 0; i++) {
            Player.frames(1);
        }
        Player.screen.pointerReleased(x, y);
        Player.frames(3);
    }

    /** Taps a list entry: the first tap moves the cursor to it, a tap on the entry under the cursor picks it. */
    static void tapUntil(final int x, final int y, final int type) throws Exception {
        tap(x, y);
        // One tap if the cursor was already on the entry, two otherwise.
        if (focused().type != type) {
            tap(x, y);
        }
        await(type);
    }

    static void await(final int type) throws Exception {
        Player.waitUntil("screen type " + type, new Callable<Boolean>() {
            public Boolean call() {
                return focused() != null && focused().type == type;
            }
        });
    }

    @Test
    public void buysAndSellsForGold() throws Exception {
        Player.toMap();
        assertEquals(500, GameScreen.resources[0]);       // the new game's gold, 3 potions, a sword
        assertEquals(3, count(0, 0));
        assertEquals(1, count(2, 0));
        Player.press('0');
        await(59);
        for (int i = 0; i < 4; i++) {
            assertTrue(GameScreen.getString(1405 + i).length() > 0);   // the names of its categories
        }
        tapUntil(323, 100, 43);                  // category 0: the items
        tapUntil(271, 50, 37);                   // the buy tab
        tapUntil(320, 145, 3);                   // row 1: 高级药水 at 60
        for (int i = 0; i < 8; i++) {
            // Eight ups from 1 to 9: 9 * 60 = 540, more than the 500 held.
            tap(335, 135);                       // quantity up to 9: 540 gold
        }
        GameScreen.dataTable[3] = 1;             // header flag 3: SMS purchases offered
        tapUntil(270, 230, 8);                   // confirm (确定): refused
        assertEquals(1410, focused().code);
        assertEquals(500, GameScreen.resources[0]);
        assertEquals(0, count(0, 1));
        await(52);                               // the message closes: the gold offered by SMS
        assertEquals(2, focused().head.key);     // paid item 2, gold
        Player.press(Player.RIGHT_SOFT);         // declined
        await(37);                               // the buy list again
        tapUntil(320, 115, 3);                   // row 0: 药水 at 20
        // Up to three and down to two: 2 * 20 = 40, so 500 - 40 = 460 gold and 3 + 2 = 5 potions.
        tap(335, 135);                           // up to three, down (▼) to two of them
        tap(335, 135);
        tap(335, 180);
        tapUntil(270, 230, 8);
        assertEquals(1437, focused().code);
        assertEquals(460, GameScreen.resources[0]);
        assertEquals(5, count(0, 0));
        await(37);                               // the message closes: the buy list again
        tapUntil(496, 320, 43);                  // close the buy list
        tapUntil(381, 50, 38);                   // the sell tab
        tapUntil(320, 145, 3);                   // row 1: the sword (after the potions), 25
        // The sale opens no screen to await, so the gold is watched instead: 460 + 25 = 485.
        tap(270, 230);
        Player.waitUntil("sold", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.resources[0] == 485;
            }
        });
        assertNull(GameScreen.slots[2].findByKey(0));
        tapUntil(496, 320, 43);                  // close the sell list, then the shop
        tapUntil(496, 320, 59);
        // This last close hits the shop itself. A plain tap, since no screen type follows it.
        tap(496, 320);
        assertNull(GameScreen.activeDialog);
        assertEquals(0, GameScreen.gameMode);
        assertEquals("", GameScreen.errorText);
    }
}
