import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Battles with the village slime (scene 0, (544, 320), formation 0: one slime), in one game: each
 * test goes on from where the one before left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {
    /**
     * Index 0 is the hero and index 1 the only enemy of formation 0, so battleUnitCount is 2.
     */
    static AnimatedSprite hero() {
        return GameScreen.battleUnits[0];
    }

    static AnimatedSprite slime() {
        return GameScreen.battleUnits[1];
    }

    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        Player.waitUntil(what, c);
    }

    /** Holds a direction key until the leader passes the line or a battle starts. */
    static void walk(int key, int line) throws Exception {
        Player.screen.keyPressed(key);
        // Ends after 300 frames or as soon as gameMode leaves 0, so the key is not held on into a
        // battle that has just begun.
        for (int i = 0; i < 300 && GameScreen.gameMode == 0; i++) {
            int v = key == Player.LEFT || key == Player.RIGHT ? GameScreen.selectedActor.posX : GameScreen.selectedActor.posY;
            // LEFT and UP lower the coordinate, so they stop at or below the line; RIGHT and DOWN
            // stop at or above it.
            if (key == Player.LEFT || key == Player.UP ? v <= line : v >= line) {
                break;
            }
            Player.frames(1);
        }
        // The key is released even when the loop ran out of frames, so no later walk starts with a
        // key still down.
        Player.screen.keyReleased(key);
        Player.frames(3);
    }

    /** Walks the leader onto a wandering enemy, again where it has moved on, until a battle starts. */
    static void meet(AnimatedSprite enemy) throws Exception {
        // The enemy keeps wandering, so up to six rounds of a horizontal then a vertical approach,
        // each aimed at where it stands now.
        for (int i = 0; i < 6 && GameScreen.gameMode == 0; i++) {
            walk(enemy.posX < GameScreen.selectedActor.posX ? Player.LEFT : Player.RIGHT, enemy.posX);
            walk(enemy.posY < GameScreen.selectedActor.posY ? Player.UP : Player.DOWN, enemy.posY);
        }
    }

    /** Waits for the command board of the hero's turn. */
    static void heroTurn() throws Exception {
        waitFor("the hero's turn", new Callable<Boolean>() {
            public Boolean call() {
                // Stage 1 with acting unit 0 is the hero choosing; the board must also be visible
                // or the taps at its positions hit nothing.
                return GameScreen.gameMode == 3 && GameScreen.battleStage == 1 && GameScreen.actingUnitIndex == 0
                    && GameScreen.battleBoard.visible;
            }
        });
    }

    /** Attack (board position 1, (560, 270)), then a tap on the slime; returns the slime's HP before. */
    static int attack() throws Exception {
        heroTurn();
        int hp = slime().stats[3];
        Player.tap(560, 270);
        Player.tap(slime().anchorX, slime().anchorY - 15);
        waitFor("the attack played", new Callable<Boolean>() {
            public Boolean call() {
                // Stage 2 is the target choice; the attack counts as played only once the stage is
                // neither 2 nor 6.
                return GameScreen.battleStage != 6 && GameScreen.battleStage != 2;
            }
        });
        return hp;
    }

    /** The slime's damage to the hero: ATK 8 * 200 / (DEF + 200), x power 90..110 %; crit 0. */
    static boolean slimeDamage(int loss, int def) {
        // A loss of 0 passes only when stats[18] is 1, the miss marker.
        boolean found = loss == 0 && hero().stats[18] == 1;   // a miss (hero evade 5)
        for (int power = 90; power <= 110; power++) {
            // Integer arithmetic, left to right: DEF 5 gives 1600 / 205 = 7, then power 100 gives
            // 7 * 100 * 2 / 200 = 7.
            found |= loss == 8 * 200 / (def + 200) * power * 2 / 200;
        }
        return found;
    }

    @Test
    public void a_touchingTheSlimeOpensTheBattleTheSlimeActsAndAnAttackDealsTheFormulaDamage() throws Exception {
        Player.toMap();
        walk(Player.RIGHT, 544);                          // from (320, 208) towards the slime
        walk(Player.DOWN, 330);
        heroTurn();
        assertEquals(41, GameScreen.battleBoard.type);      // the command board
        assertEquals(2, GameScreen.battleUnitCount);          // the hero and one slime (formation 0)
        // the slime (speed 12) is faster than the hero (10): its turn came first, on the hero
        assertTrue("slime's hit: " + hero().stats[3], slimeDamage(80 - hero().stats[3], 5));
        assertEquals(30, slime().stats[3]);               // db.pak enemy 0: HP 30, DEF 2, evade 0
        Player.tap(560, 165);                             // the store, not offered (header flag 3 is 0)
        assertEquals("商城暂未开放。", GameScreen.getString(GameScreen.messageBox.code));
        Player.tap(320, 180);
        int before = attack();
        int loss = before - slime().stats[3];
        // computeDamage: ATK 12 * 200 / (DEF 2 + 200) = 11; resolveDamage: x power 90..110 %,
        // doubled on a critical (x 4 / 2 against an enemy); the slime never evades (evade 0)
        boolean crit = slime().stats[18] == 2;
        boolean found = false;
        for (int power = 90; power <= 110; power++) {
            // 2400 / 202 = 11; power 90 gives 11 * 90 * 2 / 200 = 9 and power 110 gives 12, so
            // 9..12, or 19..24 on a critical.
            found |= loss == 12 * 200 / (2 + 200) * power * (crit ? 4 : 2) / 200;
        }
        assertTrue("damage " + loss + (crit ? " (critical)" : ""), found);
    }

    @Test
    public void b_victoryPaysGoldAndExperienceAndTheLevelUpRaisesTheStats() throws Exception {
        int gold = GameScreen.resources[0];
        // The table is static, so the sure drop stays in place for the tests that follow in this
        // game.
        GameScreen.enemyTable[0][21] = 100;              // the slime drops a potion for sure
        while (GameScreen.gameMode == 3 && slime().stats[3] > 0) {
            attack();
        }
        // At most 40 taps, and none once gameMode is back to 0.
        for (int i = 0; i < 40 && GameScreen.gameMode != 0; i++) {
            Player.tap(320, 180);                         // the reward pop-ups
        }
        waitFor("back on the map", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 0;
            }
        });
        AnimatedSprite member = GameScreen.party[0];
        assertEquals(gold + 10, GameScreen.resources[0]); // db.pak enemy 0: 10 gold
        assertEquals(20, member.stats[1]);                // and 20 experience, past level 2's 20
        assertEquals(1, member.stats[14]);                // level 2
        assertEquals(100, member.stats[5]);               // level 2's HP (80 at level 1)
        assertEquals(15, member.stats[7]);                // and ATK (12)
        assertEquals(100, member.stats[3]);               // refilled
        assertEquals(0, member.skillList.next.key);           // level 2 teaches skill 0
        assertEquals(4, GameScreen.slots[0].findByKey(0).value);   // the 3 potions and the drop, one row
        assertEquals(1, GameScreen.battleBoard.childCount); // the battle's panel taken down
    }

    static void tapOn(final String what) throws Exception {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                // textState 0 means the text is fully shown, so the tap that follows goes on to
                // the next line.
                return GameScreen.gameMode == 1 && GameScreen.textState == 0 && GameScreen.textBuffer != null
                    && new String(GameScreen.textBuffer).contains(what);
            }
        });
        Player.tap(320, 180);
    }

    @Test
    public void c_inTheFieldASkillWithoutMpIsRefusedAndAPotionHeals() throws Exception {
        walk(Player.UP, 150);
        walk(Player.LEFT, 130);                           // the villager at (128, 112) gives a potion
        walk(Player.UP, 60);
        Player.press(Player.FIRE);
        tapOn("我有东西送给你");
        waitFor("the choice", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.gameMode == 1 && GameScreen.textOverlay == 2;
            }
        });
        // The choice panel is centred on y 180; the header, 5 px and the first entry's height give
        // the boundary between entries 0 and 1.
        int row = 180 - (GameScreen.choicePanelHeight >> 1) + GameScreen.choiceHeaderHeight + 5 + GameScreen.entryHeights[0];
        Player.tap(320, row - GameScreen.entryHeights[0] / 2);   // the first answer: 药水
        tapOn("给你一瓶药水");
        walk(Player.DOWN, 216);
        walk(Player.RIGHT, 560);
        walk(Player.DOWN, 216);
        walk(Player.RIGHT, 640);                          // the east exit to the field
        waitFor("the field", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.sceneId == 1 && GameScreen.gameMode == 1 && GameScreen.textState == 0;
            }
        });
        Player.tap(320, 180);
        waitFor("walking", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.gameMode == 0;
            }
        });
        meet(GameScreen.actors[1]);                       // the field's slime, wandering
        heroTurn();
        // 2 MP is below the 5 that skill 0 costs.
        hero().stats[4] = 2;                              // skill 0 costs 5 MP
        Player.tap(510, 270);                             // board position 0: skill
        assertEquals(32, GameScreen.messageBox.type);     // the skill list
        // List box at y 40, rows from y + 38 and 30 px high: + 15 is the middle of the first row.
        Player.tap(100, 40 + 38 + 15);                    // its first row: skill 0
        assertEquals(1448, GameScreen.messageBox.children[1].code);   // "not enough MP"
        assertEquals(2, hero().stats[4]);
        assertEquals(30, slime().stats[3]);
        assertEquals(1, GameScreen.battleStage);          // still choosing
        Player.frames(25);                                // the notice closes by itself
        Player.tap(520, 285);                             // the skill list's back button
        // 40 + 50 = 90, below the level-2 maximum of 100, so the whole potion counts.
        hero().stats[3] = 40;                             // hurt (the slime may have missed), so the potion acts
        int potions = GameScreen.slots[5].next.value;     // the battle items: potion (item 0) first
        Player.tap(560, 220);                             // board position 4: item
        assertEquals(33, GameScreen.messageBox.type);     // the item list
        Player.tap(100, 40 + 38 + 15);                    // its first row: the potion
        assertEquals(2, GameScreen.battleStage);          // choose the target: the hero
        Player.tap(hero().anchorX, hero().anchorY - 15);
        waitFor("the potion used", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.battleStage != 6 && GameScreen.battleStage != 2;
            }
        });
        assertEquals(90, hero().stats[3]);                // db.pak item 0: +50 HP
        assertEquals(potions - 1, GameScreen.slots[5].next.value);
    }

    @Test
    public void d_defeatReachesTheGameOverScreenAndRetryRestartsTheBattle() throws Exception {
        heroTurn();
        hero().stats[3] = 1;                              // one hit from the slime is enough
        hero().stats[11] = 0;                             // and it cannot miss
        hero().stats[10] = 0;                             // no critical that would end the fight first
        attack();
        waitFor("the game-over screen", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 19 && GameScreen.activeDialog != null && GameScreen.activeDialog.type == 62;
            }
        });
        assertEquals(1555, GameScreen.activeDialog.code);
        Player.press(Player.FIRE);                        // retry
        heroTurn();                                       // the fight goes on, the party restored
        assertEquals(11, GameScreen.currentMode);
        assertEquals(0, hero().stats[16] & 1);            // not knocked out
        // 86 leaves room for two slime hits of up to 7 each.
        assertTrue("restored: " + hero().stats[3], hero().stats[3] >= 100 - 2 * 7);   // less a hit or two
        while (GameScreen.gameMode == 3 && slime().stats[3] > 0) {
            attack();
        }
        for (int i = 0; i < 40 && GameScreen.gameMode != 0; i++) {
            Player.tap(320, 180);
        }
        waitFor("back on the map", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 0;
            }
        });
    }

    @Test
    public void e_giveUpOnTheGameOverScreenReturnsToTheTitleAndTheNextGameFightsAgain() throws Exception {
        meet(GameScreen.actors[1]);                       // the field's slime again
        heroTurn();
        hero().stats[3] = 1;
        hero().stats[11] = 0;
        hero().stats[10] = 0;
        attack();
        waitFor("the game-over screen", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 19 && GameScreen.activeDialog != null && GameScreen.activeDialog.type == 62;
            }
        });
        Player.press(Player.RIGHT_SOFT);                  // give up: stage 14 without the revive
        waitFor("the title menu", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 7 && GameScreen.activeDialog == null
                    && GameScreen.titleMenu.type == 42 && GameScreen.titleMenu.visible;
            }
        });
        // Back to the single child it has outside a battle, as after the victory.
        assertEquals(1, GameScreen.battleBoard.childCount);
        Player.toMap();                                   // a new game: the village slime starts a battle
        walk(Player.RIGHT, 544);
        walk(Player.DOWN, 330);
        heroTurn();
    }
}
