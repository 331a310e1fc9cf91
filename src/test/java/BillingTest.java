import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Paid items (J26): the right soft key on the map opens the store (type 51); a second tap on an
 * entry opens the purchase dialog (type 52), whose left soft key sends the order by SMS through
 * JSR-120. The billing stand-in answers unpaid unless this test sets it to pay.
 */
public class BillingTest {
    static final int XP_BOOST = 0;  // paid item 0: experience x2, one-off (gen_data.py T11)
    static final int GOLD_PACK = 2; // paid item 2: gold, repeatable

    @Test
    public void buysAPaidItemByTextMessageOnlyWhenTheMessageGoesOut() throws Exception {
        Player.toMap();
        pressUntil(Player.RIGHT_SOFT, "the paid-item store", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.activeDialog != null && GameScreen.activeDialog.type == 51;
            }
        });
        final Widget store = GameScreen.activeDialog;
        assertEquals(2, store.itemCount);
        int gold = GameScreen.resources[0];
        int sent = Connection.sentCount();
        // The value is 1 plus the purchases made so far.
        int bought = GameScreen.slots[7].findByKey(GOLD_PACK).value; // 1 + purchases (kept in the header)
        try {
            // "No" (right soft key) closes the dialog without sending and gives the store back its input.
            openPurchaseDialog(store, 1, GOLD_PACK);
            pressUntil(Player.RIGHT_SOFT, "the store again", closed(store));
            assertEquals(sent, Connection.sentCount());
            Player.frames(5);
            // A negative focus and a hidden child 0 mean the dialog is closed and the store has
            // the input again.
            assertTrue("just the store", store.focusIndex < 0 && !store.children[0].visible);

            // Unpaid: the send fails, the dialog shows its failure text and nothing is granted.
            openPurchaseDialog(store, 1, GOLD_PACK);
            pressUntil(Player.LEFT_SOFT, "the failure text", dialogState(4));
            assertTrue(store.children[0].visible && store.children[0].type == 52);   // painter: text 1553
            assertTrue(GameScreen.getString(1553).length() > 0);
            assertEquals(gold, GameScreen.resources[0]);
            assertEquals(bought, GameScreen.slots[7].findByKey(GOLD_PACK).value);
            // The count is unchanged: a failed send is not counted.
            assertEquals(sent, Connection.sentCount());
            pressUntil(Player.RIGHT_SOFT, "the store again", closed(store));

            // Paid: the message goes to the item's number with its pay code; the gold is granted,
            // the purchase counted in list 7 and kept in the save header.
            Connection.setPaying(true);
            openPurchaseDialog(store, 1, GOLD_PACK);
            pressUntil(Player.LEFT_SOFT, "the success text", dialogState(3));
            assertEquals(sent + 1, Connection.sentCount());
            assertEquals("sms://" + GameScreen.smsNumbers[GOLD_PACK], Connection.lastAddress());
            assertEquals(GameScreen.payCodes[GOLD_PACK] + ",1", Connection.lastText());
            assertEquals(gold + GameScreen.effectTable[GOLD_PACK][1], GameScreen.resources[0]);
            assertEquals(bought + 1, GameScreen.slots[7].findByKey(GOLD_PACK).value);
            // Opened with create false, so the purchase must already have written this store;
            // record 1 is the header.
            RecordStore save = RecordStore.openRecordStore("_RPG5_N5800", false);
            byte[] header = save.getRecord(1);
            save.closeRecordStore();
            // Item 2 sits at offset 188 + 8 = 196 and holds the purchase count, which is list 7's
            // value less 1, that is bought.
            assertEquals(bought, GameScreen.readInt(header, 188 + 4 * GOLD_PACK));
            pressUntil(Player.RIGHT_SOFT, "the store again", closed(store));

            // A one-off item is sold out once bought: the store then refuses it (text 1547), sends nothing.
            openPurchaseDialog(store, 0, XP_BOOST);
            pressUntil(Player.LEFT_SOFT, "the success text", dialogState(3));
            assertEquals(2, GameScreen.dataTable[0]);     // the battle experience factor
            assertEquals(GameScreen.effectTable[XP_BOOST][10] + 1, GameScreen.slots[7].findByKey(XP_BOOST).value);
            pressUntil(Player.RIGHT_SOFT, "the store again", closed(store));
            final Widget message = store.children[2];
            final int y = store.bounds[1] + 20 + GameScreen.lineHeight / 2;
            Player.waitUntil("the sold-out message", new Callable<Boolean>() {
                public Boolean call() {
                    if (message.code == 1547 && message.visible) {
                        return true;
                    }
                    // The first tap only moves the cursor, so keep tapping until the refusal
                    // shows.
                    Player.tap(320, y);
                    return false;
                }
            });
            assertTrue(store.focusIndex != 0);            // no purchase dialog
            // Only the two purchases went out; the refusal sent nothing.
            assertEquals(sent + 2, Connection.sentCount());
            Player.waitUntil("the map", new Callable<Boolean>() {
                public Boolean call() {
                    if (GameScreen.activeDialog == null && GameScreen.gameMode == 0) {
                        return true;
                    }
                    Player.tap(496, 320);                 // the store's close button
                    return false;
                }
            });
        } finally {
            Connection.setPaying(false);
        }
    }

    /** Taps the store's entry: the first tap moves the cursor to it, the next one picks it. */
    static void openPurchaseDialog(final Widget store, final int row, int item) throws Exception {
        // Entries are two lines (40 px) apart: row 1 is top + 20 + 40 + 10 = top + 70, the middle
        // of its first line.
        final int y = store.bounds[1] + 20 + GameScreen.lineHeight * row * 2 + GameScreen.lineHeight / 2;
        Player.waitUntil("the purchase dialog", new Callable<Boolean>() {
            public Boolean call() {
                Widget dialog = store.children[0];
                // battleMode holds the purchase dialog's state here (3 success, 4 failure); 0
                // means nothing has been sent yet.
                if (store.focusIndex == 0 && dialog.type == 52 && GameScreen.battleMode == 0) {
                    return true;
                }
                Player.tap(320, y);
                return false;
            }
        });
        assertEquals(item, store.children[0].head.key);
    }

    /** Presses the key until the game has reacted (a press can fall between two frames). */
    static void pressUntil(final int key, String what, final Callable<Boolean> done) throws Exception {
        Player.waitUntil(what, new Callable<Boolean>() {
            public Boolean call() throws Exception {
                if (done.call()) {
                    return true;
                }
                // Presses only while the game has not reacted, so no extra press reaches the next
                // screen.
                Player.press(key);
                return false;
            }
        });
    }

    static Callable<Boolean> dialogState(final int state) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.battleMode == state;
            }
        };
    }

    static Callable<Boolean> closed(final Widget store) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return store.focusIndex < 0;
            }
        };
    }
}
