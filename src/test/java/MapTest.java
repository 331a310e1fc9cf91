import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, walking, talking and the scene change, played in that order in one game: each test
 * goes on from where the one before left the party leader.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapTest {
    static AnimatedSprite leader() {
        return GameScreen.selectedActor;
    }

    static String text() {
        return GameScreen.textBuffer == null ? "" : new String(GameScreen.textBuffer);
    }

    /** Holds a direction key until the leader passes the line (x for LEFT/RIGHT, y for UP/DOWN) or stops. */
    static void walk(int key, int line) throws Exception {
        Player.screen.keyPressed(key);
        // MIN_VALUE is never a position, so the first frame cannot count as standing still.
        int last = Integer.MIN_VALUE;
        int still = 0;
        // Ends after 400 frames, at the line, or after 8 frames in a row without moving, as when a
        // wall blocks him.
        for (int i = 0; i < 400 && still < 8; i++) {
            int v = key == Player.LEFT || key == Player.RIGHT ? leader().posX : leader().posY;
            if (key == Player.LEFT || key == Player.UP ? v <= line : v >= line) {
                break;
            }
            still = v == last ? still + 1 : 0;
            last = v;
            Player.frames(1);
        }
        Player.screen.keyReleased(key);
        Player.frames(3);
    }

    /** Waits until the dialogue's text is all shown, then taps the screen to go on. */
    static void tapOn(final String what) throws Exception {
        Player.waitUntil(what, new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.gameMode == 1 && GameScreen.textState == 0 && text().contains(what);
            }
        });
        Player.tap(320, 180);
    }

    static void waitForPlay() throws Exception {
        Player.waitUntil("walking", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 0;
            }
        });
    }

    @Test
    public void a_newGameOpensTheVillageWithTheLeaderAndItsOpeningLine() throws Exception {
        Player.toTitle();
        Player.frames(10);
        Player.tap(320, 305);                             // the title's OK on its first entry: new game
        Player.waitUntil("the opening line", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.gameMode == 1;
            }
        });
        assertEquals(0, GameScreen.sceneId);
        assertEquals(40, GameScreen.mapWidth);            // map0.bin
        assertEquals(320, leader().posX);                 // where the scene's start script puts him
        assertEquals(208, leader().posY);
        assertEquals(0, GameScreen.scrollX);              // the village is one screen wide
        // 3 * 20 = 60 px, enough for three rows.
        assertTrue(GameScreen.dialogHeight >= 3 * Listener.lineHeight);   // the box holds its three lines
        tapOn("欢迎来到测试村");
        waitForPlay();
    }

    @Test
    public void b_walkingMovesTheLeaderAndAWallStopsHim() throws Exception {
        walk(Player.LEFT, 200);
        int x = leader().posX;
        assertTrue("walked left: " + x, x <= 200);
        walk(Player.DOWN, 330);                           // the wall: tile row 16 (y 256), columns 4..16
        // The wall's top is at y 256; he stops within one 16 px tile above it.
        assertTrue("stopped at the wall: " + leader().posY, leader().posY >= 240 && leader().posY <= 256);
        assertEquals(x, leader().posX);
        walk(Player.RIGHT, 300);                          // past the wall's east end (x 272)
        walk(Player.DOWN, 300);
        assertTrue("no wall here: " + leader().posY, leader().posY >= 300);
        x = leader().posX;
        // x 120 is 40 px right of the pad centre at (80, 280).
        Player.screen.pointerPressed(120, 280);           // the touch pad's right side (pad centre 80, 280)
        Player.frames(5);
        Player.screen.pointerReleased(120, 280);
        Player.frames(3);
        assertTrue("walked right by touch: " + leader().posX, leader().posX > x);
        // two villagers ahead, 2 and 5 px off: he stops at the nearer one
        AnimatedSprite near = GameScreen.actors[1], far = GameScreen.actors[2];
        int y = leader().posY;
        near.posX = leader().posX;
        // The far one, at y - 13, has its bottom at y - 5, 3 px further away than the near one at
        // y - 2.
        near.posY = (short) (y - 10);                     // hit box -8..8: its bottom at y - 2
        far.posX = (short) (leader().posX + 4);
        far.posY = (short) (y - 13);
        walk(Player.UP, 0);
        assertEquals(y - 2, leader().posY);
        // Puts both villagers back where they stood, so the tests that follow find them there.
        near.posX = 224;
        near.posY = 112;
        far.posX = 320;
        far.posY = 112;
    }

    @Test
    public void c_talkingToTheVillagerRunsHisScriptAndTheChosenBranch() throws Exception {
        walk(Player.UP, 150);
        walk(Player.LEFT, 130);                           // the villager stands at (128, 112)
        walk(Player.UP, 60);                              // until he blocks the way
        assertTrue("stopped below the villager's feet: " + leader().posY, leader().posY > 112);
        int gold = GameScreen.resources[0];
        Player.press(Player.FIRE);
        tapOn("我有东西送给你");
        Player.waitUntil("the choice", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.gameMode == 1 && GameScreen.textOverlay == 2;
            }
        });
        int row = 180 - (GameScreen.choicePanelHeight >> 1) + GameScreen.choiceHeaderHeight + 5 + GameScreen.entryHeights[0];
        // row + half the second entry's height is the middle of the second answer.
        Player.tap(320, row + GameScreen.entryHeights[1] / 2);   // the second answer: 金币
        tapOn("给你100金币");
        waitForPlay();
        // Answer 1 is the second one, as chosen by the tap above.
        assertEquals(1, GameScreen.dataTable[40]);        // the answer the script reads
        assertEquals(gold + 100, GameScreen.resources[0]);
    }

    @Test
    public void d_theEastExitLoadsTheFieldAndItsWestExitLeadsBack() throws Exception {
        walk(Player.DOWN, 216);
        walk(Player.RIGHT, 560);
        walk(Player.DOWN, 216);                           // the exit: the gap in the east border, y 192..240
        walk(Player.RIGHT, 640);
        Player.waitUntil("the field", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.sceneId == 1 && GameScreen.gameMode == 1;
            }
        });
        assertEquals(60, GameScreen.mapWidth);            // map1.bin
        // where the exit script (op 0x04) puts him; the first frame there may still take the step
        // that the held key asked for before the fade
        assertEquals(48, leader().posX, 6);
        assertEquals(216, leader().posY);
        assertEquals(0, leader().mirrorFlags);            // the facing is not a mirror flag: he is drawn unflipped
        tapOn("村外的原野");
        waitForPlay();
        walk(Player.UP, 40);
        walk(Player.RIGHT, 600);                          // the field is 960 wide: the camera follows
        assertTrue(leader().posX >= 600);
        // posX - 320 keeps him at the middle of the 640 px screen.
        assertEquals(leader().posX - 320, GameScreen.scrollX);
        walk(Player.LEFT, 40);
        // Near the west edge the camera stops at 0 instead of going negative.
        assertEquals(0, GameScreen.scrollX);
        walk(Player.DOWN, 216);
        walk(Player.LEFT, 0);
        Player.waitUntil("the village", new Callable<Boolean>() {
            public Boolean call() {
                return GameScreen.currentMode == 11 && GameScreen.sceneId == 0 && GameScreen.gameMode == 0;
            }
        });
        assertEquals(40, GameScreen.mapWidth);
        assertEquals(592, leader().posX, 6);
        assertEquals(216, leader().posY);
    }

    @Test
    public void e_aScriptedMoveAndAMountedPathEndStandingAndWalkInTheirOwnSet() throws Exception {
        AnimatedSprite walker = new AnimatedSprite(0, 0, 5);     // walking right
        walker.attributes[0] = 2;                         // op 0x0D: 6 px right
        walker.targetX = 6;
        walker.velX = 6;
        // One update covers the 6 px, so the move ends on a standing frame.
        walker.updateState();
        // Facing right is offset 1 in each set of four: 1 on foot, 9 mounted standing, 13 mounted
        // walking.
        assertEquals(1, walker.animation);                // standing, facing right
        walker.attributes[14] = 1;                        // mounted: stands in 8..11, walks in 12..15
        walker.setAnimation(9);
        walker.addPathStep((byte) 1, (short) 12);
        walker.attributes[0] = 1;
        walker.updateState();
        assertEquals(13, walker.animation);
        walker.updateState();
        assertEquals(9, walker.animation);
    }
}
