import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The map's menus in one new game, played by touch as on the phone: the main menu's tabs, items,
 * equipment, the inn, the quest log, the records and the mount. Each test goes on from where the
 * one before left the party.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    /**
     * Shared with the item, equipment and forge screens, which all close from this one spot.
     */
    static final int CLOSE_X = 496, CLOSE_Y = 320;       // the screens' common close button

    /**
     * Party slot 0. The tests set its stats directly to stage each case.
     */
    static AnimatedSprite hero() {
        return GameScreen.party[0];
    }

    /**
     * Play goes on only when all three hold (mode 11, gameMode 0, no dialog), so the next key
     * reaches the map and not a screen that is still closing.
     */
    static void waitForPlay() throws Exception {
        Player.waitUntil("walking", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 0 && GameScreen.activeDialog == null;
            }
        });
    }

    /** Taps through the dialogue lines until the map plays again. */
    static void readDialogue() throws Exception {
        Player.waitUntil("a dialogue", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.gameMode == 1;
            }
        });
        // At most 20 taps, so a dialogue that never ends runs into waitForPlay's timeout instead
        // of looping. The three frames after each tap let the next line come up.
        for (int i = 0; i < 20 && GameScreen.gameMode != 0; i++) {
            Player.tap(320, 180);
            Player.frames(3);
        }
        waitForPlay();
    }

    /** The left soft key opens the main menu; a tap on a tab picks it, a tap on the picked tab opens it. */
    static Widget openTab(int tab) throws Exception {
        Player.press(Player.LEFT_SOFT);
        Player.waitUntil("the main menu", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.activeDialog != null && GameScreen.activeDialog.type == 39;
            }
        });
        Widget menu = GameScreen.activeDialog;
        // The menu keeps its last tab in slotValues. A tab other than that one takes one tap to
        // pick it and a second to open it.
        if (GameScreen.slotValues[menu.screenId] != tab) {
            // Tabs sit 39 px apart from x 222: tab 0 at 222, tab 5 at 222 + 39 * 5 = 417.
            Player.tap(222 + 39 * tab, 55);
        }
        Player.tap(222 + 39 * tab, 55);
        Player.frames(3);
        // After the opening tap this is the tab's own screen, not the main menu.
        return GameScreen.activeDialog;
    }

    /** On the equipment tab: the weapon slot, change, the wooden sword (picked, then confirmed). */
    static void wearTheWoodenSword() {
        Player.tap(350, 95);
        Player.tap(240, 145);
        Player.tap(300, 185);
        Player.tap(300, 185);
    }

    static void closeAll() throws Exception {
        // One close per stacked screen, five at most. A deeper stack stays open and fails in
        // waitForPlay.
        for (int i = 0; i < 5 && GameScreen.activeDialog != null; i++) {
            Player.tap(CLOSE_X, CLOSE_Y);
            Player.frames(3);
        }
        waitForPlay();
    }

    @Test
    public void a_eachTabOfTheMainMenuOpensItsScreen() throws Exception {
        // This class starts its own new game, and every later test here relies on the party it
        // leaves.
        Player.toTitle();
        Player.frames(10);
        Player.tap(320, 305);                             // the title's first entry: new game
        readDialogue();                                   // the opening line
        Widget menu = openTab(0);                         // line-up: the party list, in the menu
        assertEquals(39, menu.type);
        assertEquals(0, menu.focusIndex);
        assertEquals(26, menu.children[0].type);
        assertEquals(1, menu.children[0].itemCount);     // a row for the hero who joined (op 0x11)
        closeAll();
        // Tab n opens a screen of type 26 + n: 27 for tab 1 up to 31 for tab 5.
        for (int tab = 1; tab <= 5; tab++) {
            assertEquals(26 + tab, openTab(tab).type);   // equipment, items, skills, forge, system
            if (tab == 3) {                               // skills: member tabs -> skill list -> upgrade
                Widget skills = GameScreen.activeDialog;
                // Picks the hero's member tab, focus 0.
                Player.tap(320, 150);
                assertEquals(0, skills.focusIndex);
                Widget panel = skills.children[0];
                assertEquals(23, panel.type);
                assertEquals(0, panel.children[0].head.key);   // 火球术, learnt at new game
                Player.tap(300, 157);                     // its row
                assertEquals(57, panel.children[panel.focusIndex].type);
            }
            closeAll();
        }
    }

    @Test
    public void b_aPotionHealsAndIsUsedUpAndIsRefusedOnFullHitPoints() throws Exception {
        // slots[0] holds the items by id. A cell's value is how many are held.
        Cell potions = GameScreen.slots[0].findByKey(0);
        assertEquals(3, potions.value);
        hero().stats[3] = 30;                             // as after a fight
        Widget items = openTab(2);
        Widget party = items.children[2];
        Player.tap(320, 120);                             // the item list of the first kind
        for (int i = 0; i < 2; i++) {                     // closed and opened again, its buttons kept
            Player.tap(CLOSE_X, CLOSE_Y);
            assertFalse(items.children[0].visible);
            Player.tap(320, 120);
        }
        Player.tap(300, 159);                             // its first row, the potion
        assertEquals(2, items.focusIndex);                // the member to use it on
        Player.tap(300, 100);
        assertEquals(80, hero().stats[3]);                // 30 + 50, up to the maximum
        assertEquals(2, potions.value);
        Player.tap(300, 100);                             // on full hit points: refused
        Player.frames(3);
        assertEquals(2, potions.value);
        assertEquals(1466, party.children[party.childCount - 1].code);
        // 25 frames for the refusal notice to close before the next taps.
        Player.frames(25);
        // Two more uses, each from 10 hit points: 10 + 50 = 60 both times, and the third potion
        // goes too.
        for (int i = 0; i < 2; i++) {
            hero().stats[3] = 10;
            Player.tap(300, 100);
            Player.frames(3);
        }
        assertEquals(60, hero().stats[3]);
        assertNull(GameScreen.slots[0].findByKey(0));    // the last one used
        // With the cell gone, the list shows no rows.
        assertEquals(0, items.children[0].children[0].itemCount);
        hero().stats[3] = 10;
        Player.tap(320, 120);
        Player.tap(300, 159);                             // nothing left to pick
        Player.tap(300, 100);
        assertEquals(10, hero().stats[3]);
        closeAll();
        // Hit points back to stats[5], the value the inn in test d also fills them to.
        hero().stats[3] = hero().stats[5];
    }

    @Test
    public void c_equippingChangesTheStatsAndUnequippingRestoresTheStock() throws Exception {
        // slots[2] holds the weapons in stock. Equipping takes the one sword out of it and
        // unequipping puts it back.
        Cell sword = GameScreen.slots[2].findByKey(0);
        assertEquals(1, sword.value);
        // -1 marks an empty equipment slot.
        assertEquals(-1, hero().equippedItems[0]);
        int attack = hero().stats[7];
        Widget equip = openTab(1);
        Player.tap(350, 95);                              // the weapon slot
        for (int i = 0; i < 3; i++) {                     // its actions (change, upgrade, back) and (none)
            assertTrue(GameScreen.getString(1411 + i).length() > 0);
        }
        assertTrue(GameScreen.getString(1439).length() > 0);
        Player.tap(240, 145);                             // change
        Widget picker = equip.children[3].children[0];
        assertEquals(2, picker.itemCount);                // (none) and the wooden sword
        for (int i = 0; i < 2; i++) {                     // closed and opened again, its close kept
            Player.tap(CLOSE_X, CLOSE_Y);
            assertFalse(equip.children[3].visible);
            Player.tap(240, 145);
        }
        Player.tap(300, 185);
        Player.tap(300, 185);
        assertEquals(0, hero().equippedItems[0]);
        assertEquals(attack + 3, hero().stats[7]);        // 木剑: 攻击+3
        assertNull(GameScreen.slots[2].findByKey(0));
        // 25 frames for the change's notice to close before the slot is tapped again.
        Player.frames(25);
        Player.tap(350, 95);
        Player.tap(240, 145);
        Player.tap(300, 160);                             // (none): take it off
        assertEquals(-1, hero().equippedItems[0]);
        assertEquals(attack, hero().stats[7]);
        assertEquals(1, GameScreen.slots[2].findByKey(0).value);
        // Fifteen rounds. Rows kept over from earlier openings would lengthen the picker and move
        // the taps at y 185 and 160 off their rows.
        for (int i = 0; i < 15; i++) {                    // each opening holds only its own rows
            wearTheWoodenSword();
            assertEquals(0, hero().equippedItems[0]);
            Player.frames(25);
            Player.tap(350, 95);
            Player.tap(240, 145);
            Player.tap(300, 160);
            assertEquals(-1, hero().equippedItems[0]);
        }
        closeAll();
    }

    @Test
    public void d_theInnRestoresHitPointsAndMagic() throws Exception {
        // Both drained, so the inn has to bring stats[3] back to stats[5] and stats[4] back to
        // stats[6].
        hero().stats[3] = 10;
        hero().stats[4] = 1;
        for (int i = 0; i < 6; i++) {
            Player.press(Player.UP);                      // the innkeeper stands north of the start
        }
        Player.press(Player.FIRE);
        readDialogue();
        assertEquals(hero().stats[5], hero().stats[3]);
        assertEquals(hero().stats[6], hero().stats[4]);
    }

    @Test
    public void e_theQuestLogListsTheQuestTheQuestGiverAdded() throws Exception {
        // At most 40 steps, so a blocked path ends in the asserts below and not in an endless
        // loop.
        for (int i = 0; i < 40 && GameScreen.selectedActor.posX < 500; i++) {
            Player.press(Player.RIGHT);                   // to the quest-giver at (512, 112)
        }
        assertNull(GameScreen.slots[6].findByKey(0));
        Player.press(Player.FIRE);
        readDialogue();
        assertNotNull(GameScreen.slots[6].findByKey(0)); // script op 0x1A
        // Key 1 opens the quest log (type 34) straight from the map. It shows one row for the one
        // quest.
        Player.press('1');
        Player.frames(3);
        assertEquals(34, GameScreen.activeDialog.type);
        assertEquals(1, GameScreen.activeDialog.itemCount);
        closeAll();
    }

    @Test
    public void f_aMetRecordPaysItsRewardOnceAndNotTwice() throws Exception {
        // Key 3 opens the records screen (type 46) from the map.
        Player.press('3');
        Player.frames(3);
        Widget records = GameScreen.activeDialog;
        assertEquals(46, records.type);
        Cell first = records.children[0].head;
        assertEquals(0, first.key);                       // record 0: a game started, met
        assertTrue(GameScreen.getString(1307 + first.key).length() > 0);   // what it asks
        assertEquals(1, records.children[1].data[0]);
        int gold = GameScreen.resources[0];
        Player.tap(270, 90);                              // claim it
        assertEquals(gold + 100, GameScreen.resources[0]);
        // Value 2 marks the record as claimed, and the second claim below pays nothing.
        assertEquals(2, first.value);
        assertTrue(records.children[4].visible);          // the reward pop-up
        // Closes the pop-up so the next tap reaches the record again.
        Player.tap(320, 180);
        Player.tap(270, 90);                              // again
        assertEquals(gold + 100, GameScreen.resources[0]);
        closeAll();
    }

    @Test
    public void fa_theForgeAndTheSkillUpgradeSpendGoldOnTheNextLevelAndRefuseWithoutIt() throws Exception {
        // Kept to restore after the price test below sets gold to 79.
        int gold = GameScreen.resources[0];
        Widget forge = openTab(4);
        Player.tap(245, 97);                              // weapons
        for (int i = 0; i < 2; i++) {                     // closed and opened again, its buttons kept
            Player.tap(CLOSE_X, CLOSE_Y);
            assertEquals(0, forge.children[1].data[2]);        // the list closed: no row picked
            Player.tap(245, 97);
        }
        Player.tap(300, 160);                             // the wooden sword: its next form, for its price
        Widget panel = forge.children[2];
        assertEquals(4, panel.data[2]);                   // the iron sword
        assertEquals(80, panel.data[3]);
        // One short of the 80 price, so the upgrade is refused.
        GameScreen.resources[0] = 79;
        Player.tap(320, 200);                             // upgrade?
        assertEquals(1414, panel.children[0].code);
        Player.tap(280, 199);                             // yes
        assertEquals(1410, forge.children[3].code);       // not enough gold
        assertNotNull(GameScreen.slots[2].findByKey(0));
        assertEquals(79, GameScreen.resources[0]);
        // 25 frames for the refusal notice to close.
        Player.frames(25);
        GameScreen.resources[0] = gold;
        Player.tap(320, 200);
        Player.tap(280, 199);
        assertEquals(1433, forge.children[3].code);
        assertFalse("the answered confirm", panel.children[0].visible);
        // The forge takes the 80 and turns stock key 0 (the wooden sword) into key 4 (the iron
        // sword).
        assertEquals(gold - 80, GameScreen.resources[0]);
        assertNull(GameScreen.slots[2].findByKey(0));
        assertEquals(1, GameScreen.slots[2].findByKey(4).value);
        Player.frames(50);                                // the notices take their time
        closeAll();
        Widget skills = openTab(3);                       // skills: the hero, his 火球术, its next level
        Player.tap(320, 150);
        Player.tap(300, 157);
        Player.tap(320, 200);
        assertEquals(1414, skills.children[0].children[1].children[1].code);   // upgrade?
        assertFalse("the description box over the price", skills.children[0].children[3].visible);
        Player.tap(280, 199);
        assertEquals(1, hero().skillList.next.key);           // 火球术 2级, the skill table's next row
        // 50 for the skill's next level, on top of the forge's 80.
        assertEquals(gold - 80 - 50, GameScreen.resources[0]);
        assertFalse(skills.children[0].children[1].visible);
        closeAll();
        Widget list = openTab(2).children[0].children[0];
        assertEquals("the items only, not the forge's list", list.itemCount, list.head == null ? 0 : list.head.size());
        closeAll();
    }

    @Test
    public void fb_anUpgradeTheWearerIsTooLowForGoesBackToTheStock() throws Exception {
        GameScreen.grantReward(0, 1, 1);                  // a wooden sword, and the gold for its next form
        GameScreen.resources[0] += 80;
        GameScreen.equipData[4][13] = 5;               // the iron sword asks for level 5
        Cell forged = GameScreen.slots[2].findByKey(4);
        // The forge test may already have made one. Counting first keeps the +1 below true either
        // way.
        int ironSwords = forged == null ? 0 : forged.value;
        openTab(1);
        wearTheWoodenSword();
        assertEquals(0, hero().equippedItems[0]);
        Player.frames(25);
        Player.tap(350, 95);
        // Upgrade tapped twice: the first tap moves the cursor, the second picks it.
        Player.tap(240, 176);                             // upgrade
        Player.tap(240, 176);
        Player.tap(320, 200);
        Player.tap(280, 199);                             // yes: done, then the level is checked
        // 30 frames for the upgrade and the level check that follows it.
        Player.frames(30);
        // Reset before the asserts, so a failing assert does not leave the level rule at 5 for
        // later tests.
        GameScreen.equipData[4][13] = 0;
        assertEquals(-1, hero().equippedItems[0]);
        assertEquals(-1, hero().equippedItems[2]);
        assertEquals(ironSwords + 1, GameScreen.slots[2].findByKey(4).value);
        Player.frames(50);
        closeAll();
    }

    @Test
    public void fc_aSkillListTakesAnEntryBeforeItsHeadAndDropsItsHead() throws Exception {
        // Cells come from a pool. This one is acquired here, then cleared and released at the end.
        Cell head = Cell.acquire();
        head.key = 5;
        head.value = 1;
        // An entry put before the head becomes the new head: key 2, extra 7.
        Cell list = Cell.insertValue(head, 2, 6, 1, 7);
        assertEquals(2, list.key);
        assertEquals(7, list.extra);
        // Key 9 goes to the end, so last() carries its extra of 3.
        list = Cell.insertValue(list, 9, 6, 1, 3);
        assertEquals(3, list.last().extra);
        list = Cell.insertValue(list, 2, 6, 0, 0);        // level 0: forgotten
        // With key 2 dropped, the head is key 5 again and two cells remain (5 and 9).
        assertEquals(5, list.key);
        assertEquals(2, list.size());
        list.clear();
        list.release();
    }

    @Test
    public void g_key9MountsAndDismounts() throws Exception {
        Player.press('9');
        // attributes[15] is 1 while mounted and 0 once dismounted.
        assertEquals(1, GameScreen.selectedActor.attributes[15]);
        Player.press(Player.DOWN);                        // step off the quest-giver's row
        Player.press('9');
        // Dismounting takes frames, so it is waited for.
        Player.waitUntil("dismounted", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.selectedActor.attributes[15] == 0;
            }
        });
    }

    @Test
    public void h_theSystemMenuQuitsToTheTitleAfterAYes() throws Exception {
        Widget system = openTab(5);
        // The first tap moves the cursor to the entry, the second picks it.
        Player.tap(311, 190);                             // its fifth entry, quit to title
        Player.tap(311, 190);
        assertEquals(1435, system.children[3].code);    // return to the title?
        Player.tap(280, 199);                             // yes
        Player.waitUntil("the title menu", new Callable<Boolean>() {
            public Boolean call() {
                if (GameScreen.currentMode == 5) {
                    Player.press(Player.RIGHT_SOFT);      // past the logo, as Player.toTitle does
                }
                return GameScreen.currentMode == 7 && GameScreen.titleMenu.type == 42
                    && GameScreen.titleMenu.visible;
            }
        });
    }
}
