import com.game.engine.ui.Display;
import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.MenuItem;
import java.io.DataInputStream;
import java.io.IOException;

public class GameScreen extends MenuItem implements Listener, Runnable {
    static final int RENDER_TILES = 1;
    static final int RENDER_SPRITES = 2;
    static final int RENDER_UI = 4;
    static final int MAX_ACTORS = 192;

    static Display display;
    static Command activeScene;
    static Cell cellList;
    static short scrollY;
    static int fadeDuration;
    static int dialogTimer;
    static String[] stringTable;
    static int mapWidth;
    static int mapHeight;
    static int[][] unitStats;
    static int[][] animTable2;
    static int[][] scriptCode;
    static AnimatedSprite[] panelSprites;
    static char[] textBuffer;
    static int effectCount;
    static boolean pendingFlag;
    static int actorCount2;
    static Widget activeDialog = null;
    static Widget overlayWidget = null;
    static Widget popupWidget = null;
    static Widget messageBox = null;
    static int selectionIndex = -1;
    static AnimatedSprite actionPanel = null;
    static Cell[] slots = new Cell[9];
    static GraphicsCanvas backBuffer = null;
    static boolean needsRedraw = false;
    static int loadStep = 0;
    static byte currentMode = 0;
    static byte previousMode = -1;
    static int[] dataTable = new int[0x8c];
    static AnimatedSprite[] actors = null;
    static AnimatedSprite hud = null;
    static AnimatedSprite menuPanel = null;
    static int actorCount = 0;
    static AnimatedSprite[] actorPool = new AnimatedSprite[MAX_ACTORS];
    static AnimatedSprite[] party = null;
    static AnimatedSprite battleAnim = null;
    static boolean inMenu = false;
    static int pointerX = -1;
    static int pointerY = -1;
    static int menuLeft = -1;
    static int menuMid = -1;
    static int menuRight = -1;
    static byte[] saveBuffer = new byte[10240];
    static byte[] ioBuffer = new byte[10240];
    static int moveTargetX = -1;
    static int moveTargetY = -1;
    static int resultTextId = 0;
    static int resultTimer = 0;
    static int stageCounter = 0;
    static int scrollOffset = 0;
    static int lineWidth = 640;
    static int roundCount = 0;
    static int roundIndex = 0;
    static boolean finishedFlag = false;
    static int textState = 0;
    static int actingIndex = 0;
    static AnimatedSprite playerActor = null;
    static int[] battleFlags = null;
    static AnimatedSprite[] actors2 = null;
    static AnimatedSprite[] actorsAlt = null;
    static AnimatedSprite battleBackdrop = null;
    static int activeMask = 0;
    static int activeIndex = 0;
    static boolean menuOpened = false;
    static int[] actionSlots = new int[4];
    static int inputMode = 0;
    static int battleTarget = 0;
    static int stepCost = 0;
    static int[] effectQueue = new int[192];
    static int battleResult = 0;
    static int drawFlags = 0;
    static int actionCost = 0;
    static int actionInfo = 0;
    static int[] slotValues = new int[36];
    static int[] listCounts = new int[2];
    static int[][] listIds;
    static int[][] listLabels;
    static int timerTicks;
    static int touchIndex;
    static int[] lastTarget;
    static boolean dot;
    static int stringCount;

    // Script entries are (trigger time, opcode, operand) triples.
    static void runScript(Command cmd) {
        Command cmd0 = cmd.children[0];
        Command timerCmd = cmd.children[1];
        switch (cmd.state) {
            case 0:
                while (true) {
                    int i = 0;
                    // Entries are read as triples (trigger, opcode, operand) from cursor; the loop
                    // returns and resumes next call while the elapsed time is below the current
                    // trigger, so triggers must be in ascending order.
                    if (cmd.elapsed < scriptCode[cmd.scriptId][cmd.cursor]) {
                        return;
                    }
                    // Opcode and operand sit at cursor+1 and cursor+2; the end check below keeps
                    // both within the array after each advance.
                    int opcode = scriptCode[cmd.scriptId][cmd.cursor + 1];
                    int operand = scriptCode[cmd.scriptId][cmd.cursor + 2];
                    switch (opcode) {
                        case 0:
                            while (true) {
                                if (i >= cmd.childCount) {
                                    break;
                                }
                                // Children 0 and 1 are fixed slots (cmd0 and the timer), so the
                                // scripted children start at index 2 and childCount counts only
                                // those.
                                Command child = cmd.children[i + 2];
                                child.state = 1;
                                child.cursor = operand;
                                i++;
                            }
                            break;
                        case 1:
                            dialogTimer = operand;
                            break;
                        case 2:
                            queueShake(operand, (short) 0, (short) 4);
                            break;
                        case 3:
                            timerCmd.reset();
                            timerCmd.value = operand;
                            break;
                        case 4:
                            sendCommand(operand);
                            break;
                        case 5:
                            if (operand > 0) {
                                // -17 is ~0x10, so a positive operand clears bit 0x10 of
                                // battleResult and zero or negative sets it.
                                battleResult &= -17;
                            } else {
                                battleResult |= 0x10;
                            }
                            break;
                    }
                    cmd.cursor = cmd.cursor + 3;
                    // Stops once fewer than three values remain from cursor, e.g. a length of 9
                    // ends after the third triple (cursor 9, 9+2 >= 9); trailing values short of a
                    // triple are ignored.
                    if (cmd.cursor + 2 >= scriptCode[cmd.scriptId].length) {
                        cmd.state = 1;
                        break;
                    }
                }
                break;
            case 1:
                // Moves every scripted child to state 2 in the same frame as the script itself, so
                // they all enter the waiting phase together.
                cmd.state = 2;
                for (int i = 0; i < cmd.childCount; i++) {
                    cmd.children[i + 2].state = 2;
                }
                break;
            case 2:
                if (cmd.isDone()) {
                    cmd.state = 3;
                    Command forTarget;
                    (forTarget = Command.obtain())
                            .init(8, 0);
                    // The follow-up command of type 8 takes its target from the first target of
                    // child 0.
                    forTarget.addTarget(cmd0.targets[0]);
                    cmd.addChild(forTarget);
                    // Clearing effectCount empties the effect queue, since queueEvent writes from
                    // slot 0 again.
                    effectCount = 0;
                    cmd.state = 3;
                }
                break;
            case 3:
                if (cmd.isDone()) {
                    // Status 3 marks the command finished; checkReady and waitIfDone set the same
                    // value.
                    cmd.status = 3;
                }
        }
    }

    static void loadStrings(DataInputStream dis) {
        try {
            // The block begins with a count, then count two-byte lengths read into saveBuffer,
            // then the UTF-8 bytes of each string in order.
            short stringCount = dis.readShort();
            // saveBuffer holds 10240 bytes, so at most 5120 lengths fit; a single read may also
            // return fewer bytes than asked.
            dis.read(saveBuffer, 0, stringCount * 2);
            for (int i = 0; i < stringCount; i++) {
                short length = readShortAt(saveBuffer, i << 1);
                dis.read(ioBuffer, 0, length);
                // Strings are appended after those already in stringTable, so loading several
                // blocks keeps earlier entries and indexes continue across them.
                stringTable[GameScreen.stringCount] = new String(ioBuffer, 0, length, "UTF-8");
                GameScreen.stringCount++;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    static void restoreUnits(boolean doHeal) {
        for (int i = 0; i < 4; i++) {
            AnimatedSprite unit = party[i];
            // Only party members with stats[3] above zero get refilled unless doHeal is set;
            // stats[5] and stats[6] are the values copied into stats[3] and stats[4].
            if (unit.stats[3] > 0 || doHeal) {
                unit.stats[3] = unit.stats[5];
                unit.stats[4] = unit.stats[6];
                unit.stats[16] = 0;
            }
        }
    }

    /**
     * Mode 0 returns min itself, mode 1 reads dataTable at index min, mode 2 draws between min and
     * max; any other mode yields 0.
     */
    static int selectValue(int mode, int min, int max) {
        int result = 0;
        switch (mode) {
            case 0:
                result = min;
                break;
            case 1:
                result = dataTable[min];
                break;
            case 2:
                result = randomInRange(min, max);
                break;
        }
        return result;
    }

    // Index of the neighbouring map cell, or -1 when either cell is off the map.
    static int cellIndex(int x, int y, int dx, int dy) {
        int cellIndex = -1;
        // Both the start cell and the neighbour must be on the map. For a map 10 wide, (3,2) with
        // offset (1,0) gives 2*10+3+1 = 24.
        if ((x + dx >= 0) && (y + dy >= 0) && (x + dx < GameScreen.mapWidth) && (y + dy < GameScreen.mapHeight) && (x >= 0) && (x < GameScreen.mapWidth) && (y >= 0) && (y < GameScreen.mapHeight)) {
            cellIndex = (y + dy) * GameScreen.mapWidth + x + dx;
        }
        return cellIndex;
    }

    // Steps to the next slot set in activeMask; without allowWrap, a full cycle gives -1.
    static int nextFreeSlot(int fromIndex, int step, boolean allowWrap) {
        int result = fromIndex;
        do {
            // Adding actorCount2 before the modulo keeps a step of -1 from going negative, e.g.
            // from 0 with 4 slots gives (0-1+4)%4 = 3.
            result = (result + step + actorCount2) % actorCount2;
            if (!allowWrap && result == fromIndex) {
                result = -1;
                break;
            }
        } while ((activeMask & (1 << result)) == 0);
        return result;
    }

    static int advanceState(boolean reset) {
        if (reset) {
            // Called with reset true, the state goes 0 to 2 (clearing the text fields and
            // returning 0), 1 to 2, and from 2 sets finishedFlag.
            if (textState == 2) {
                finishedFlag = true;
            } else if (textState == 1) {
                textState = 2;
                // A pending flag adds one round to the count before it is cleared.
                roundCount = pendingFlag ? roundIndex + 1 : roundIndex;
                pendingFlag = false;
            } else if (textState == 0) {
                textBuffer = null;
                stageCounter = 0;
                lineWidth = 640;
                scrollOffset = 0;
                roundCount = 0;
                roundIndex = 0;
                textState = 2;
                finishedFlag = false;
                return 0;
            }
        }
        return textState;
    }

    static void setMode(byte mode) {
        // The old mode is kept in previousMode before switching.
        previousMode = currentMode;
        currentMode = mode;
        switch (currentMode) {
            case 6:
            case 8:
            case 9:
                // Modes 6, 8 and 9 share the same setup; each of the first three panel sprites
                // gets the animation matching its index.
                timerTicks = randomInRange(1484, 1494);
                for (int i = 0; i < 3; i++) {
                    panelSprites[i].setAnimation(i);
                }
                break;
            default:
                break;
            case 16:
                stopMusic();
                clearKeyStates();
                needsRedraw = false;
                break;
            case 17:
                inMenu = true;
                break;
        }
        // Every mode change restarts loading from step 0.
        loadStep = 0;
    }

    static void queueEvent(int type, int p1, int p2, int p3, int p4) {
        // The queue holds up to 32 entries of 6 ints (192 total); further events are dropped
        // silently.
        if (effectCount < 32) {
            int base = effectCount * 6;
            effectQueue[base + 0] = type;
            effectQueue[base + 1] = p1;
            effectQueue[base + 2] = p2;
            effectQueue[base + 3] = p3;
            effectQueue[base + 4] = p4;
            // The sixth field of each entry always starts at zero.
            effectQueue[base + 5] = 0;
            effectCount++;
        }
    }

    // Looks up to three tiles ahead in the facing direction for a free spot.
    static void chooseMove(AnimatedSprite sprite) {
        short dSpriteW = sprite.posX;
        short dSpriteH = sprite.posY;
        // The low two bits of the animation give the facing: 0 up, 1 right, 2 down, 3 left.
        int dAnim = sprite.animation % 4;
        short dEdX = sprite.hitBox[0];
        short dEdY  = sprite.hitBox[1];
        short dEdW = sprite.hitBox[2];
        short dEdH = sprite.hitBox[3];
        GameScreen.moveTargetX = GameScreen.moveTargetY = -1;
        // Note the names are swapped: iIdx carries the Y position and iIdy the X position.
        int iIdx = dSpriteH;
        int iIdy = dSpriteW;
        for (int i = 0; i < 3; i++) {
            // A spot is free only if all four hitbox corners give a negative tileAt value.
            if ((tileAt(iIdy + dEdX, iIdx + dEdY) < 0) && (tileAt(iIdy + dEdX + dEdW, iIdx + dEdY) < 0) && (tileAt(iIdy + dEdX, iIdx + dEdY + dEdH) < 0) && (tileAt(iIdy + dEdX + dEdW, iIdx + dEdY + dEdH) < 0)) {
                GameScreen.moveTargetX = iIdy;
                GameScreen.moveTargetY = iIdx;
                break;
            }
            switch (dAnim) {
                case 0:
                    // Each try moves one 16-pixel tile further in the facing direction.
                    iIdx -= 16;
                    break;
                case 1:
                    iIdy += 16;
                    break;
                case 2:
                    iIdx += 16;
                    break;
                case 3:
                    iIdy -= 16;
                    break;
            }
            // Leaving the map ends the search with moveTargetX and moveTargetY still -1.
            if(outOfBounds(iIdy, iIdx)){
                break;
            }
        }
    }

    private static void drawMenu(GraphicsCanvas g) {
        drawHighlight(backBuffer, 0, 0, 0, 640, 360);
        drawLabel(backBuffer, 1470, 320, 180, 33, 0xffffff, 0xffffff);
        drawLabel(backBuffer, 1498, titleLeftX, titleY, 20, 0xffffff, 0xffffff);
        drawLabel(backBuffer, 1499, titleRightX, titleY, 24, 0xffffff, 0xffffff);
    }

    static void drawSprites(GraphicsCanvas g, int offsetX, int offsetY) {
        AnimatedSprite actor;
        if ((drawFlags & RENDER_TILES) != 0) {
            battleAnim.drawPieces(g, offsetX, offsetY);
        } else if ((dialogTimer > 0) || menuOpened) {
            drawHighlight(g, 0, 0, 0, 640, 360);
            // menuOpened triggers the full-screen fill only once and is cleared here.
            menuOpened = false;
        }
        // Actors are sorted before drawing, so later entries in actorPool are painted over earlier
        // ones.
        quickSortHeroes(0, actorCount - 1);
        for (int i = 0; i < actorCount; i++) {
            actor = actorPool[i];
            // attributes[1] equal to 1 marks an actor as visible.
            if (actor.attributes[1] == 1) {
                if ((drawFlags & RENDER_SPRITES) != 0) {
                    actor.drawPieces(g, offsetX, offsetY);
                }
                if ((drawFlags & RENDER_UI) != 0) {
                    int sx = actor.posX - offsetX;
                    int sy = actor.posY + actor.stats[21] - offsetY;
                    if (((actor.stats[16] & 1) == 0) && (actor.stats[15] == 1)) {
                        // Health bar: a 39x3 frame one pixel outside a 38x2 white bar, then a red
                        // fill of stats[3]*38/stats[5], e.g. 25 of 50 gives 19 pixels; stats[5]
                        // must not be zero.
                        drawOverlayBox(g, 5773338, sx - 19 - 1, sy - 1, 39, 3);
                        drawHighlight(g, 0xffffff, sx - 19, sy, 38, 2);
                        drawHighlight(g, 0xff0000, sx - 19, sy, ((actor.stats[3] * 38) / actor.stats[5]), 2);
                    }
                    drawStatusIcons(g, actor);
                }
            }
        }
    }

    static void drawDigits(GraphicsCanvas g, int type, int x, int y, int alt) {
        int arrayXOffset, arrayYOffset;
        for (int i = 0; i < listCounts[type]; i++) {
            // Even indices stay in the left column and odd ones shift left by alt; each pair moves
            // 25 down after the first, e.g. i=1 at y+25, i=2 at y+25, i=3 at y+50.
            if (((i + 1) % 2) == 1) {
                arrayXOffset = 0;
            } else {
                arrayXOffset = -alt;
            }
            arrayYOffset = ((i + 1) / 2) * 25;
            drawLabel(g, listLabels[type][i] + 1422, x + arrayXOffset + 3, y + arrayYOffset, 17, 0, 0);
            drawNumber(g, 40, true, listIds[type][i], x + arrayXOffset + digitOffsetX + 1, y + arrayYOffset + 9, 20);
        }
    }

    static void drawHints(GraphicsCanvas g, Widget panel) {
        int slot = slotValues[panel.selectedIndex];
        for (int i = 0; i < 6; i++) {
            // Hints 2 and 3 are not drawn; hint 5 uses a different frame and an offset label.
            if (i == 5) {
                hud.drawPiecesAt(g, hintX[i], hintY[i], 102);
                hud.drawPiecesAt(g, hintX[i] - 16, hintY[i] - 18, 49 + i);
            } else if ((i != 2) && (i != 3)) {
                hud.drawPiecesAt(g, hintX[i], hintY[i], 48);
                hud.drawPiecesAt(g, hintX[i], hintY[i], 49 + i);
            }
        }
        hud.drawPiecesAt(g, 544, 0, 101);
    }

    static void checkReady(Command cmd) {
        boolean allDone = true;
        for (int i = 0; i < cmd.childCount; i++) {
            AnimatedSprite unit;
            // A negative target stands for the backdrop sprite instead of a slot in actorsAlt.
            if (cmd.targets[i] >= 0) {
                unit = actorsAlt[cmd.targets[i]];
            } else {
                unit = battleBackdrop;
            }
            if (!unit.finished) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            cmd.status = 3;
        }
    }

    static void updateMenu(Widget panel) {
        boolean accept = false;
        if ((battleResult & 0x1000) != 0) {
            actionPanel.advanceAnimation();
        }
        if (menuPanel != null) {
            menuPanel.advanceAnimation();
        }
        switch (Widget.inputPhase) {
            case 1:
            case 2:
                drawFlags = RENDER_TILES | RENDER_SPRITES | RENDER_UI;
                pickAction(panel);
                if (Widget.selectionMade) {
                    activeIndex = nextFreeSlot(activeIndex, slotValues[panel.selectedIndex], true);
                    accept = true;
                }
                break;
            case 0:
                // The hit area is 120x140 around the selected unit's anchor, from 60 left and 85
                // up.
                if (inRect(actors2[activeIndex].anchorX - 60, actors2[activeIndex].anchorY - 85, 120, 140)) {
                    accept = true;
                } else if (inRect(menuMid, 105, 50, 50)) {
                    activeIndex = nextFreeSlot(activeIndex, -1, true);
                } else if (inRect(menuMid, 190, 50, 50)) {
                    activeIndex = nextFreeSlot(activeIndex, 1, true);
                } else if (inRect(560, 270, 80, 30)) {
                    setStage(1);
                    return;
                }
                break;
        }
        // The pointer is consumed here so the same tap is not handled twice on the next frame.
        pointerX = pointerY = -1;
        if (accept) {
            // actionSlots[2] at zero or above fixes the target; picking a different unit starts a
            // battle command instead of applying.
            if ((actionSlots[2] >= 0) && (activeIndex != actionSlots[2])) {
                beginBattleCommand();
            } else {
                boolean apply = false;
                int cost = 100;
                switch (inputMode) {
                    case 0:
                        battleResult &= ~0x400;
                        battleResult |= 0x800;
                        stepCost = playerActor.stats[13];
                        apply = true;
                        break;
                    case 1:
                        // A negative animTable2 value is passed to spawnEntity instead of being
                        // subtracted from stats[4].
                        if (animTable2[battleTarget][2] >= 0) {
                            battleResult &= ~0x400;
                            battleResult |= 0x100;
                            playerActor.stats[4] -= animTable2[battleTarget][2];
                        } else {
                            spawnEntity(0, 2, animTable2[battleTarget][2]);
                        }
                        stepCost = animTable2[battleTarget][15];
                        apply = true;
                        break;
                    case 2:
                        // An actionCost of zero or less means 3 targets, limited to the number of
                        // units in the acting team.
                        int count = (actionCost > 0 ? actionCost : 3);
                        int index = activeIndex;
                        int hits = 0;
                        count = Math.min(count, countUnitsInTeam(playerActor.stats[15]));
                        for (int i = 0; i < count; i++) {
                            AnimatedSprite u = actors2[index];
                            applyMatchingEffects(battleTarget, u);
                            // Counters are read right after each unit and cleared before the next,
                            // so each hit counts at most once.
                            if (countNonZeroCounters() > 0) {
                                hits++;
                            }
                            clearCounters();
                            index = nextFreeSlot(index, 1, true);
                        }
                        if (hits > 0) {
                            spawnEntity(battleTarget, 3, -1);
                            stepCost = unitStats[battleTarget][12];
                            cost = unitStats[battleTarget][15];
                            apply = true;
                        } else {
                            setStage(1);
                            messageBox.setup(8, 220, messageBoxX, 200, messageBoxLimit, true);
                            messageBox.show();
                            messageBox.textId = 1387;
                        }
                        break;
                }
                if (apply) {
                    slotValues[16] = 0;
                    activeScene = Command.obtain();
                    activeScene.init(0, 0);
                    activeScene.setParams(actingIndex, inputMode, battleTarget, activeIndex, actionCost);
                    activeScene.scriptId = stepCost;
                    // stats[23] drops by 100 unless the case-2 path uses the unit's own cost.
                    playerActor.stats[23] -= cost;
                    setStage(6);
                }
            }
        }
    }

    static void forwardPoint(int slot, int x, int y) {
        spriteAt(slot).setPosition(x, y);
    }

    static void showDialog(int panelIndex, int layoutIndex, int x, int y, int hideBelow) {
        activeDialog = Widget.create();
        activeDialog.setup(panelIndex, layoutIndex, x, y, hideBelow, true);
        activeDialog.modal = true;
        touchIndex = 0;
        lastTarget[0] = -1;
        dot = true;
        setLoadMode((byte) 4);
        Widget.setPointer(-1, -1);
    }

    static void moveToward(AnimatedSprite sprite) {
        // Once at the target the sprite is reset unless a visible actor whose attributes[0] is not
        // 4 overlaps it; if blocked, the target is cleared.
        if ((sprite.posX == moveTargetX) && (sprite.posY == moveTargetY)) {
            boolean blocked = false;
            for (int i = 0; i < actors.length; i++) {
                AnimatedSprite other = actors[i];
                if ((other.attributes[0] != 4) && (other.attributes[1] == 1) && rectsOverlap(other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.hitBox[2], other.hitBox[3], sprite.posX + sprite.hitBox[0], sprite.posY + sprite.hitBox[1], sprite.hitBox[2], sprite.hitBox[3])) {
                    blocked = true;
                }
            }
            if (!blocked) {
                resetUnit(sprite);
            } else {
                GameScreen.moveTargetX = GameScreen.moveTargetY = -1;
            }
        } else {
            // Moves up to 6 pixels on each axis without overshooting, e.g. 10 pixels away ends
            // after two steps: 6, then 4.
            int step = 6;
            if (sprite.posX > GameScreen.moveTargetX) {
                sprite.posX -= Math.min(step, sprite.posX - GameScreen.moveTargetX);
            } else if (sprite.posX < GameScreen.moveTargetX) {
                sprite.posX += Math.min(step, GameScreen.moveTargetX - sprite.posX);
            }
            if (sprite.posY > GameScreen.moveTargetY) {
                sprite.posY -= Math.min(step, sprite.posY - GameScreen.moveTargetY);
            } else if (sprite.posY < GameScreen.moveTargetY) {
                sprite.posY += Math.min(step, GameScreen.moveTargetY - sprite.posY);
            }
        }
    }

    private static void drawOverlay2(GraphicsCanvas g) {
        if (overlayWidget != null) {
            overlayWidget.paint(g);
        }
    }

    static void drawActors(GraphicsCanvas g, int offsetX, int offsetY) {
        for (int i = 0; i < actorCount2; i++) {
            // Finished and hidden actors are skipped.
            if (!actorsAlt[i].finished && (actorsAlt[i].attributes[1] == 1)) {
                actorsAlt[i].drawPieces(g, offsetX, offsetY);
            }
        }
        if (!battleBackdrop.finished && (battleBackdrop.attributes[1] == 1)) {
            battleBackdrop.drawPieces(g, offsetX, offsetY);
        }
    }

    static void drawIcon(GraphicsCanvas g, int id, int x, int y, int type) {
        if (id != -1) {
            switch (type) {
                case 0:
                    drawLabel(g, id, x, y, 20, 0, 0);
                    break;
                case 1:
                    hud.draw(g, id, x, y);
                    break;
                case 2:
                    hud.drawPiecesAt(g, x, y, id);
                    break;
            }
        }
    }

    static void drawSlots(GraphicsCanvas g, Widget panel) {
        int index = activeIndex;
        for (int i = 0; (i < panel.itemCount) && (index >= 0); i++) {
        }
        if (panel.itemCount > 1) {
            menuPanel.drawPieces(g, -menuRight, -170);
        }
        hud.drawPiecesAt(g, 560, 265, 69);
    }

    static void waitIfDone(Command cmd) {
        if (cmd.isDone()) {
            cmd.status = 3;
        }
    }

    static boolean inRect(int x, int y, int w, int h) {
        // Edges are exclusive, and a zero or negative size never matches; a pointer of -1 misses
        // any area that starts at 0 or more.
        return ((w > 0) && (h > 0) && (GameScreen.pointerX > x) && (GameScreen.pointerX < x + w) && (GameScreen.pointerY > y) && (GameScreen.pointerY < y + h));
    }

    static void handleInput2(Widget panel) {
        boolean focus = false;
        int index;
        switch (Widget.inputPhase) {
            case 0:
                index = panel.selectedIndex;
                // Each direction key moves the selection across the 3x2 grid of slot values;
                // values with no case stay as they are.
                if (hasOneFlag(258)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            slotValues[index] = 4;
                            break;
                        case 3:
                            slotValues[index] = 1;
                            break;
                        case 4:
                            slotValues[index] = 5;
                            break;
                    }
                } else if (hasOneFlag(16388)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            slotValues[index] = 3;
                            break;
                        case 4:
                            slotValues[index] = 1;
                            break;
                        case 5:
                            slotValues[index] = 4;
                            break;
                    }
                } else if (hasOneFlag(1032)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 3:
                        case 4:
                            slotValues[index] = 0;
                            break;
                    }
                } else if (hasOneFlag(4112)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 3:
                        case 4:
                            slotValues[index] = 2;
                            break;
                    }
                } else if (inRect(540, 3, 96, 45)) {
                    panel.chosenAction = 6;
                }
                panel.focused = true;
                focus = true;
                break;
            case 1:
            case 2:
                drawFlags = 7;
                break;
            case 3:
                setStage(5);
                return;
            default:
                focus = true;
                break;
        }
        // A negative chosenAction means no choice was made this frame.
        if (panel.chosenAction < 0) {
            return;
        }
        pointerX = pointerY = -1;
        panel.focused = false;
        // Like accept in updateMenu, a fixed action in actionSlots[0] that differs from the choice
        // starts a battle command.
        if ((actionSlots[0] >= 0) && (panel.chosenAction != actionSlots[0])) {
            beginBattleCommand();
            return;
        }
        switch (panel.chosenAction) {
            case 0:
                menuLeft = 100;
                menuMid = 50;
                menuRight = 65;
                menuPanel.setAnimation(7);
                inputMode = 1;
                int count = playerActor.maxIndex();
                if (count > 0) {
                    messageBox.setup(32, 10, listBoxX, 196, listBoxLimit, true);
                    messageBox.itemCount = count;
                    messageBox.scrollEnabled = false;
                    messageBox.show();
                    messageBox.focused = focus;
                } else {
                    messageBox.textId = 1446;
                    messageBox.setup(8, 220, messageBoxX, 200, messageBoxLimit, false);
                    messageBox.itemCount = count;
                    messageBox.scrollEnabled = false;
                    messageBox.showFor(20);
                }
                playerActor.stats[22] = 1;
                break;
            case 1:
                menuLeft = 100;
                menuMid = 50;
                menuRight = 65;
                menuPanel.setAnimation(7);
                inputMode = 0;
                if (playerActor.traits[32] > 0) {
                    actionInfo = 40;
                    // With traits[32] set, bit 1 or 2 is added to 40 depending on whether the team
                    // has more than one unit.
                    actionInfo |= ((countUnitsInTeam(playerActor.stats[15]) > 1) ? 1 : 2);
                } else {
                    actionInfo = 34;
                }
                if (playerActor.stats[15] == 0) {
                    battleResult |= 0x400;
                    actionPanel.setAnimation(5);
                } else {
                    actionPanel.setAnimation(6);
                }
                activeMask = buildUnitMask(actionInfo);
                activeIndex = nextFreeSlot(actingIndex, 1, true);
                actionCost = 1;
                playerActor.stats[22] = 0;
                setStage(2);
                break;
            case 2:
                if (battleFlags[0] > 0) {
                    // Escape works half the time when battleFlags[0] is above zero; otherwise a
                    // third result is used.
                    if (randomInRange(0, 100) >= 50) {
                        inputMode = 4;
                        resultTextId = 1452;
                    } else {
                        inputMode = 5;
                        resultTextId = 1453;
                    }
                    slotValues[panel.selectedIndex] = 1;
                } else {
                    inputMode = 6;
                    resultTextId = 1454;
                }
                playerActor.stats[22] = inputMode;
                resultTimer = 20;
                setGameState(1, 1, 3);
                setStage(4);
                break;
            case 3:
                playerActor.stats[22] = 3;
                playerActor.setAnimation(7);
                setStage(5);
                break;
            case 4:
                menuLeft = 330;
                menuMid = 490;
                menuRight = 505;
                menuPanel.setAnimation(7);
                inputMode = 2;
                // The head cell of slots[5] is not counted, so the list needs at least one item
                // after it.
                if ((slots[5].size() - 1) > 0) {
                    messageBox.setup(33, 10, listBoxX, 196, listBoxLimit, true);
                    messageBox.itemCount = slots[5].next.size();
                    messageBox.scrollEnabled = false;
                    messageBox.show();
                    messageBox.focused = focus;
                } else {
                    messageBox.textId = 1447;
                    messageBox.setup(8, 220, messageBoxX, 200, messageBoxLimit, false);
                    messageBox.show();
                }
                playerActor.stats[22] = 2;
                break;
            case 5:
                if (dataTable[3] == 1) {
                    clearHeadList();
                    Cell c = Cell.obtain();
                    c.value = 5;
                    c.count = 1;
                    cellList.append(c);
                    activeDialog = Widget.create();
                    activeDialog.setup(52, 0, 0, 640, 360, true);
                    activeDialog.modal = true;
                    activeDialog.content = c;
                    activeDialog.show();
                    setStage(15);
                } else {
                    messageBox.textId = 1554;
                    messageBox.setup(8, 220, messageBoxX, 200, messageBoxLimit, false);
                    messageBox.show();
                }
                break;
            case 6:
                Cell c = slots[3];
                for (int i = 0; i < unitStats.length; i++) {
                    if ((unitStats[i][5] == 1) || (unitStats[i][5] == 0)) {
                        Cell n = Cell.obtain();
                        n.value = i;
                        n.type = 3;
                        c.append(n);
                        // c moves to each new cell so the next one is added at the end.
                        c = c.next;
                    }
                }
                messageBox.setup(43, 184, 23, 272, 315, true);
                messageBox.children[0].children[0].states[0] = 1;
                messageBox.children[1].children[0].states[0] = 1;
                messageBox.modal = true;
                messageBox.show();
                break;
        }
    }
}
