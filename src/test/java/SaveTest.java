import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;
import java.util.concurrent.Callable;
import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Save from the system menu, back to the title, continue: an empty slot, then the saved one. Then,
 * in the game loaded back, the save point on the map.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    /**
     * Record ids start at 1 and the header is record 1. Slot n is record n + 2, e.g. slot 1 is
     * record 3.
     */
    static byte[] slotRecord(int slot) throws Exception {
        // Opened without creating, so a store the game never wrote ends the test with an
        // exception.
        RecordStore rs = RecordStore.openRecordStore("_RPG5_N5800", false);
        byte[] record = rs.getRecord(slot + 2);
        rs.closeRecordStore();
        return record;
    }

    /** FIRE next to the save point (416, 112): its text, the save screen by touch, slot 1 saved, the map again. */
    @Test
    public void theSavePointSavesAndGivesBackTheMap() throws Exception {
        if (GameScreen.selectedActor == null) {
            Player.toMap();                                 // run alone; else the game loaded back
        }
        MapTest.waitForPlay();
        for (int i = 0; i < 6; i++) {
            Player.press(Player.UP);                        // to the row below the NPCs
        }
        for (int i = 0; i < 40 && GameScreen.selectedActor.posX < 410; i++) {
            Player.press(Player.RIGHT);
        }
        // Read before saving, so the compare below shows slot 1 was rewritten.
        byte[] before = slotRecord(1);
        Player.press(Player.FIRE);
        MapTest.tapOn("这是存档点");
        ShopTest.await(17);
        ShopTest.tapUntil(320, 188, 2);                     // slot 1, never saved
        assertEquals(1390, ShopTest.focused().code);
        // The yes button's y follows the font: 150 + lineHeight + 4 + 25, e.g. 195 with a 16 px
        // line.
        ShopTest.tap(280, 150 + GameScreen.lineHeight + 4 + 25);   // yes
        Player.waitUntil("saved", new Callable<Boolean>() {
            public Boolean call() {
                return ShopTest.focused().code == 1391;
            }
        });
        assertFalse(Arrays.equals(before, slotRecord(1)));
        ShopTest.await(17);
        ShopTest.tap(496, 320);                             // close
        MapTest.waitForPlay();
        assertEquals(0, Widget.mode);                       // menus take touch again
    }

    @Test
    public void savedGameLoadsBack() throws Exception {
        Player.toMap();
        AnimatedSprite hero = GameScreen.party[0];
        int yes = 150 + GameScreen.lineHeight + 4 + 25;    // the confirm's first button
        Player.press(Player.LEFT_SOFT);                     // main menu
        ShopTest.tapUntil(417, 55, 31);                     // its last tab: the system menu
        ShopTest.tapUntil(311, 50, 17);                     // 0: save
        ShopTest.tapUntil(320, 114, 2);                     // slot 0
        assertEquals(1390, ShopTest.focused().code);        // "save here?" (an empty slot)
        Widget question = ShopTest.focused();
        ShopTest.tap(280, yes);
        Player.waitUntil("saved", new Callable<Boolean>() {
            public Boolean call() {
                return ShopTest.focused().code == 1391;
            }
        });
        assertFalse("the answered question", question.visible);
        assertEquals(1, GameScreen.saveSummaries[0][0]);
        RecordStore rs = RecordStore.openRecordStore("_RPG5_N5800", false);
        assertEquals(4, rs.getNumRecords());                // header and three slots
        assertEquals(0, rs.getRecord(2)[0]);                // slot 0: scene 0
        rs.closeRecordStore();
        // Kept to compare after the load. Each is then overwritten below.
        int gold = GameScreen.resources[0], x = hero.posX, y = hero.posY, level = hero.stats[14];
        ShopTest.await(17);
        ShopTest.tapUntil(496, 320, 31);                    // close
        ShopTest.tapUntil(311, 190, 2);                     // 4: quit to the title
        ShopTest.tap(280, yes);
        Player.waitUntil("the title", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 7 && ShopTest.focused() != null && ShopTest.focused().type == 42;
            }
        });
        // As after a restart nothing of the game may be left in memory: the quit emptied the item
        // lists, and gold, the leader's place and level go here, so only the record can restore them.
        GameScreen.resources[0] = 0;
        hero.posX = hero.posY = 0;
        // A level the load has to overwrite for the compare below to pass.
        hero.stats[14] = 9;
        ShopTest.tap(397, 302);                             // next entry: continue
        // With the header's flags 3 = 0 and 15 = 1 the purchase offer comes first; declined, it
        // goes on to the load screen (the load restores the flags from the header again).
        GameScreen.dataTable[15] = 1;
        // Continue leads to the purchase offer (type 52), and the right soft key declines it.
        ShopTest.tapUntil(320, 305, 52);
        Player.press(Player.RIGHT_SOFT);
        ShopTest.await(16);
        // A single tap, because the message (type 8) comes up at once.
        ShopTest.tap(320, 188);                             // slot 1, never saved
        assertEquals(8, ShopTest.focused().type);
        assertEquals(1465, ShopTest.focused().code);        // "no progress"
        // Back on the load screen once the message closes.
        ShopTest.await(16);
        ShopTest.tapUntil(320, 114, 2);                     // slot 0
        assertEquals(1388, ShopTest.focused().code);        // "load?"
        ShopTest.tap(280, yes);
        Player.waitUntil("the saved game", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.selectedActor != null;
            }
        });
        assertEquals(0, GameScreen.sceneId);
        assertEquals(x, GameScreen.selectedActor.posX);
        assertEquals(y, GameScreen.selectedActor.posY);
        assertEquals(level, hero.stats[14]);
        assertEquals(gold, GameScreen.resources[0]);
        assertEquals(3, ShopTest.count(0, 0));              // potions
        assertEquals(1, ShopTest.count(2, 0));              // the sword
        assertEquals("", GameScreen.errorText);             // no screen on the way failed to draw
    }
}
