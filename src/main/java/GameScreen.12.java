import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.Image;
import com.game.engine.ui.MenuItem;
import java.io.DataInputStream;

public class GameScreen extends MenuItem implements Listener, Runnable {

    static com.game.engine.ui.Display display;
    static Command activeScene;
    static Cell cellList;
    static int attackBonus;
    static String[] stringTable;
    static int[][] unitStats;
    static int[][][] frameTable;
    static int[][] itemTable;
    static int[][] animTable2;
    static int[][] formationTable;
    static char[] textBuffer;
    static boolean pendingFlag;
    static int actorCount2;
    static AnimatedSprite activeUnit;
    static Widget activeDialog = null;
    static Widget auxScreen = null;
    static Cell[] slots = new Cell[9];
    static int[] dataTable = new int[140];
    static int activeActorCount = -1;
    static AnimatedSprite[] actors = null;
    static Image[] imageCache = null;
    static AnimatedSprite hud = null;
    static AnimatedSprite[] party = null;
    static int[] resources = new int[9];
    static Exception lastError = null;
    static String lastErrorMessage = null;
    static int[] counters = new int[64];
    static int comboCount = 0;
    static int comboIndex = 0;
    static int stageCounter = 0;
    static int scrollOffset = 0;
    static int maxLines = 2;
    static int lineWidth = 640;
    static int roundCount = 0;
    static int roundIndex = 0;
    static boolean finishedFlag = false;
    static int textState = 0;
    static int[] pendingOps = new int[128];
    static int opCount = 0;
    static int activeIndex2 = 0;
    static AnimatedSprite playerActor = null;
    static int[] battleFlags = null;
    static int battleMode3 = 0;
    static int lastWidgetId = -1;
    static AnimatedSprite[] actors2 = null;
    static int activeIndex = 0;
    static int battleStep = 0;
    static int[] actionSlots = new int[4];
    static int[] eventQueue = new int[1024];
    static int eventCount = 0;
    static int scriptPos2 = 0;
    static int battleResult = 0;
    static int[] slotValues = new int[36];
    static boolean battleOver;

    static void disposeActors() {
        // Actors are put back on their anchor positions before the scene command is released.
        for (int i = 0; i < actorCount2; i++)
            actors2[i].setPosition(actors2[i].anchorX, actors2[i].anchorY);
        activeScene.release();
        activeScene = null;
    }

    static int noTarget() {
        return -1;
    }

    // Picks the actor's move: a weighted random skill it can afford, otherwise a plain attack.
    static void planTurn() {
        int targetIdx = -1;
        int rng = randomInRange(0, 100);
        int chargePct = playerActor.maxIndex();
        int enemyCount;
        int aiState;
        if (playerActor.modifiers[32] <= 0) {
            int skill = 0;
            while (true) {
                // The scan ran out of skills without an affordable pick, so the actor falls back
                // to a plain attack (aiState 0).
                if (skill >= chargePct) {
                    enemyCount = 0;
                    aiState = 0;
                    break;
                }
                // Roulette selection: each skill's weight is subtracted from a 0..100 roll, and
                // the first skill that drives the roll below zero is picked.
                int weight = unitStats[playerActor.stats[20]][skill * 2 + 15];
                rng -= weight;
                if (rng < 0) {
                    int atkId = unitStats[playerActor.stats[20]][skill * 2 + 14];
                    if (playerActor.stats[4] >= animTable2[atkId][2]) {
                        enemyCount = 0;
                        targetIdx = skill;
                        aiState = 1;
                        break;
                    }
                    // The skill was rolled but the actor cannot pay its cost in stats[4], so its
                    // weight is added back and the scan goes on with the remaining skills.
                    rng += weight;
                }
                skill++;
            }
        } else {
            // While modifiers[32] is set, no skill is rolled and the actor attacks. The size of
            // its own team decides which team is targeted below.
            enemyCount = countUnitsInTeam(playerActor.stats[15]);
            aiState = 0;
        }
        // The target team is normally the opposite of stats[15]. When modifiers[32] is set and
        // more than one unit shares the actor's team, it flips to the actor's own team.
        int r = randomInRange(0, countUnitsInTeam(playerActor.stats[15] == 0
                ? playerActor.modifiers[32] > 0 && enemyCount > 1 ? 0 : 1
                : playerActor.modifiers[32] > 0 && enemyCount > 1 ? 1 : 0));
        comboIndex = 0;
        comboCount = 0;

        switch (aiState) {
            case 0:
                // Each queued pair is a command code followed by its argument. A skill turn adds
                // one extra selection step carrying the skill index before the target index.
                queueEvent(4, 0);
                queueEvent(1, 1);
                queueEvent(2, 0);
                queueEvent(1, r);
                queueEvent(2, 0);
                break;
            case 1:
                queueEvent(4, 0);
                queueEvent(1, 0);
                queueEvent(2, 0);
                queueEvent(1, targetIdx);
                queueEvent(2, 0);
                queueEvent(1, r);
                queueEvent(2, 0);
                break;
            default:
                break;
        }
        slotValues[16] = 0;
    }

    static void endFrame() {
        battleResult = 4127;
        if (auxScreen != null && battleMode3 == 1)
            auxScreen.update();
        hud.advanceAnimation();
    }

    static void beginBattleCommand() {
        activeScene = Command.obtain();
        activeScene.init(11, 0);
        activeScene.delay = actionSlots[3];
        battleFlags[3] = 0;
        Command.pendingCount = 1;
        setStage(11);
    }

    static int rowDistance() {
        AnimatedSprite actorA = actors2[activeIndex2];
        AnimatedSprite actorB = actors2[activeIndex];
        int t1 = countUnitsOfType(actorA.stats[15]);
        int t2 = countUnitsOfType(actorB.stats[15]);
        int dist = activeIndex - t1;
        // A target team of one unit always gives distance 1, and a team of two turns a distance of
        // 1 into 2.
        if (t2 == 1)
            dist = 1;
        else if (t2 == 2 && dist == 1)
            dist++;
        return dist;
    }

    static void clearActorFlags() {
        for (int i = 0; i < actorCount2; i++)
            actors2[i].stats[17] = 0;
    }

    static void runTurnPhase() {
        switch (battleStep) {
            case 0: {
                int[] xpGain = new int[4];
                opCount = 0;
                int exp = 0;
                int mp = 0;
                for (int row = 0; row < 3; row++) {
                    int unit = formationTable[battleFlags[2]][row + 1];
                    if (unit >= 0) {
                        mp += unitStats[unit][3];
                        exp += unitStats[unit][5];
                        for (int m = 0; m < xpGain.length; m++) {
                            AnimatedSprite member = party[m];
                            // Members already at the last level in their frameTable row receive no
                            // experience.
                            if (member.stats[14] < frameTable[m].length - 1) {
                                int gain;
                                if ((member.stats[16] & 1) != 0)
                                    gain = 0;
                                else if (member.attributes[13] == 1 && member.stats[14] < dataTable[2])
                                    gain = 100;
                                else if ((member.attributes[12] & 1) != 0 && member.stats[14] < dataTable[2])
                                    gain = 100;
                                else
                                    gain = 0;
                                // Gain shrinks by 10% for each level the member stands above the
                                // enemy and reaches zero at 10 levels. For example, member level
                                // 12 against enemy level 9 gives 100 * 7 / 10 = 70 before the
                                // percentage at unitStats[unit][4] is applied.
                                gain = gain * (10 - Math.min(10, Math.max(0, member.stats[14] - unitStats[unit][2]))) / 10;
                                xpGain[m] += gain * unitStats[unit][4] / 100;
                            }
                        }

                        // Up to three item drops, each with its own chance in percent.
                        for (int drop = 0; drop < 3; drop++) {
                            // Drop entries are stored in (itemId, chance) pairs starting at column
                            // 20. A negative itemId means the slot is empty.
                            int itemId = unitStats[unit][(drop << 1) + 20];
                            if (itemId >= 0) {
                                int chance = unitStats[unit][(drop << 1) + 21];
                                // The roll is inclusive of both ends, so a chance of 100 always
                                // drops. A chance of 0 is skipped outright.
                                if (chance > 0 && randomInRange(0, 100) <= chance)
                                    addCount(itemId, 1);
                            }
                        }
                    }
                }

                // dataTable[1] scales the summed reward, and dataTable[0] scales experience the
                // same way below.
                mp *= dataTable[1];

                // pendingOps holds two ints per op: the packed tile/item code, then the amount.
                for (int op = 0; op < opCount; op++) {
                    int kind = mapTileType(pendingOps[op << 1] & 0xffff);
                    int itemId = normalizeTileIndex(pendingOps[op << 1]);
                    int cap = getUnitCost(kind, itemId);
                    Cell cell = slots[0].getSlot(itemId);

                    // Items whose held count already reaches their cap are not awarded at all.
                    // Otherwise the amount is clamped to the cap before it is announced and
                    // spawned.
                    if (!(cell != null && cap > 0 && cell.count >= cap)) {
                        if (kind == 0 && itemTable[itemId][5] == 1)
                            kind = 3;
                        if (cap > 0 && pendingOps[(op << 1) + 1] >= cap)
                            pendingOps[(op << 1) + 1] = cap;
                        pushEvent(4, pendingOps[(op << 1) + 1], pendingOps[op << 1], 0);
                        spawnEntity(itemId, kind, pendingOps[(op << 1) + 1]);
                    }
                }

                pushEvent(5, mp, 0, 0);
                spawnEntity(0, 2, mp);

                for (int m = 0; m < xpGain.length; m++) {
                    if (xpGain[m] > 0) {
                        xpGain[m] *= dataTable[0];
                        // Experience is always granted, but the result event is only queued for
                        // members with attributes[13] == 1.
                        boolean announce = party[m].attributes[13] == 1;
                        if (announce)
                            pushEvent(0, m, xpGain[m], 0);
                        addExperience(m, xpGain[m], announce);
                    }
                }
                break;
            }
            case 1:
                pushEvent(7, 0, 0, 0);
                break;
            case 2:
                pushEvent(6, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    static void updateStatusIcon() {
        if (playerActor.modifiers[32] > 0)
            Widget.statusIcon = 1;
        else if (playerActor.modifiers[31] > 0)
            Widget.statusIcon = 3;
        else if (playerActor.stats[15] == 0)
            Widget.statusIcon = 0;
        else
            Widget.statusIcon = 1;
    }

    static void refreshWidget() {
        activeDialog.update();
        battleResult = 4127;
        if (activeDialog != null)
            battleResult |= 0x40;
        else
            setStage(lastWidgetId);
    }

    // Opens the dialog for the next queued result event; four ints per event.
    static void runScript2() {
        // Once every queued result has been shown, resources[3] is incremented (held at 99999 at
        // most) and loading moves on to mode 6.
        if (scriptPos2 >= eventCount) {
            addCapped(3, 1, 99999);
            setLoadMode((byte) 6);
        } else {
            // Every event takes four ints in eventQueue, so event n starts at n * 4.
            int base = scriptPos2 << 2;
            switch (eventQueue[base]) {
                case 0:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.create();
                    activeDialog.setup(10, 193, dialogY1, 255, dialogH1, true);
                    setStage(13);
                    break;
                case 2:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.create();
                    activeDialog.setup(11, 220, 80, 200, 200, true);
                    setStage(13);
                    break;
                case 3:
                    counters[2] = eventQueue[base + 1];
                    counters[3] = eventQueue[base + 2];
                    activeDialog = Widget.create();
                    activeDialog.setup(14, 193, dialogY2, 255, dialogH2, true);
                    setStage(13);
                    break;
                case 4: {
                    int tileType = mapTileType(eventQueue[base + 2] & 0xffff);
                    int tileSlot = normalizeTileIndex(eventQueue[base + 2]);
                    counters[0] = tileType;
                    counters[2] = tileSlot;
                    counters[1] = eventQueue[base + 1];
                    activeDialog = Widget.create();
                    activeDialog.setup(9, 193, dialogY3, 255, dialogH3, true);
                    setStage(13);
                    break;
                }
                case 5:
                    counters[0] = 2;
                    counters[1] = eventQueue[base + 1];
                    activeDialog = Widget.create();
                    activeDialog.setup(9, 193, dialogY3, 255, dialogH3, true);
                    setStage(13);
                    break;
                case 7:
                    counters[0] = 1450;
                    activeDialog = Widget.create();
                    activeDialog.setup(12, 193, dialogY4, 255, dialogH4, true);
                    setStage(13);
                    break;
                case 8:
                    activeDialog = Widget.create();
                    activeDialog.setup(54, 184, dialogY5, 272, dialogH5, true);
                    activeDialog.iconId = 1449;
                    activeDialog.param = eventQueue[base + 1];
                    setStage(13);
                    break;
                case 9:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.create();
                    activeDialog.setup(58, 193, dialogY6, 255, dialogH6, true);
                    setStage(13);
                    break;
                default:
                    break;
            }
            // Any dialog created for the event is marked for redraw and input. Unknown event codes
            // create nothing but are still consumed.
            if (activeDialog != null) {
                activeDialog.dirty = true;
                activeDialog.active = true;
            }
            scriptPos2++;
        }
    }

    static int combineStats(int kindA, int argA, int rangeA, int op, int kindB, int argB, int rangeB) {
        argA = selectValue(kindA, argA, rangeA);
        argB = selectValue(kindB, argB, rangeB);
        return evalCondition(argA, op, argB);
    }

    static short readShortAt(byte[] bytes, int offset) {
        short s = 0;
        for (int i = 0; i < 2; i++)
            s = (short) ((short) (s << 8) | bytes[offset + i] & 0xff);
        return s;
    }

    // srcType: 0 literal, 1 another stat, 2 random in range; op 6..11: set, add, sub, mul, div, mod.
    static void applyStatOp(int index, int op, int srcType, int arg, int arg2) {
        // Every operand is cut to 16 bits before it is applied. An arg of 70000 becomes 4464.
        short s = 0;
        switch (srcType) {
            case 0:
                s = (short) arg;
                break;
            case 1:
                s = (short) dataTable[arg];
                break;
            case 2:
                s = (short) randomInRange(arg, arg2);
                break;
            default:
                break;
        }
        switch (op) {
            case 6:
                dataTable[index] = (short) s;
                break;
            case 7:
                dataTable[index] += (short) s;
                break;
            case 8:
                dataTable[index] -= (short) s;
                break;
            case 9:
                dataTable[index] *= (short) s;
                break;
            case 10:
                // Java integer division throws ArithmeticException when the operand is 0. The same
                // holds for the modulo below.
                dataTable[index] /= (short) s;
                break;
            case 11:
                dataTable[index] %= (short) s;
                break;
            default:
                break;
        }
    }

    static void setActorFlag(int index, int value, boolean clearPath) {
        AnimatedSprite sprite = spriteAt(index);
        sprite.attributes[0] = (short) value;
        if (clearPath)
            sprite.pathDone = false;
    }

    static void resetActorTurn(AnimatedSprite sprite) {
        // Restores stats 3 and 4 from stats 5 and 6, and clears modifiers 28 through 32 inclusive.
        sprite.stats[3] = sprite.stats[5];
        sprite.stats[4] = sprite.stats[6];
        sprite.stats[16] = 0;
        for (int idx = 28; idx <= 32; idx++)
            sprite.modifiers[idx] = 0;
    }

    private static void drawLoadingScreen(GraphicsCanvas canvas) {
        drawHighlight(canvas, 0, 0, 0, 640, 360);
        drawOutlinedText2(canvas, "正在加载资源...", 320, 180, 33, 16777215, 16777215);
    }

    // Draws the text buffer with word wrap; "/b", "/r", "/w" switch colour and "/n" breaks the line.
    static void drawWrappedText(GraphicsCanvas canvas, int x, int y) {
        if (textBuffer == null)
            return;
        canvas.setColor(0);
        // Drawing restarts from roundCount every call. roundIndex is how far the reveal has
        // progressed, and stageCounter is the end of the text.
        scrollOffset = roundCount;
        int lines = 0;
        int cx = x;
        while (true) {
            if (scrollOffset < roundIndex) {
                // A '/' and its code letter are consumed without being drawn. Unknown codes are
                // skipped silently.
                if (textBuffer[scrollOffset] == '/') {
                    scrollOffset++;
                    switch (textBuffer[scrollOffset]) {
                        case 'b':
                            canvas.setColor(0);
                            scrollOffset++;
                            continue;
                        case 'n':
                            y += lineHeight;
                            scrollOffset++;
                            lines++;
                            if (lines == maxLines) {
                                textState = 1;
                                pendingFlag = true;
                            }
                            // Only "/n" falls through to here, resetting the x cursor to the left
                            // margin.
                            break;
                        case 'r':
                            canvas.setColor(0xff0000);
                            scrollOffset++;
                            continue;
                        case 'w':
                            canvas.setColor(0xffffff);
                            scrollOffset++;
                            continue;
                        default:
                            continue;
                    }
                    cx = x;
                    continue;
                }
                pendingFlag = false;
                canvas.drawChar(textBuffer[scrollOffset], cx, y, 0);
                cx += font.charWidth(textBuffer[scrollOffset]);
                scrollOffset++;
                if (scrollOffset >= stageCounter) {
                    textState = 0;
                    scrollOffset = stageCounter;
                } else {
                    // Wrap before a character that would cross x + lineWidth. Measuring the next
                    // character, not the one just drawn, keeps it from overhanging.
                    if (font.charWidth(textBuffer[scrollOffset]) + cx < lineWidth + x)
                        continue;
                    y += lineHeight;
                    lines++;
                    cx = x;
                    if (lines != maxLines)
                        continue;
                    // The box is full at maxLines lines. textState 1 makes the caller wait before
                    // paging.
                    textState = 1;
                }
            }
            if (textState != 2)
                break;
            // In state 2 one more character is revealed per pass, and when finishedFlag is set the
            // loop keeps going to reveal the whole text at once.
            roundIndex++;
            if (!finishedFlag)
                break;
        }
        if (finishedFlag)
            finishedFlag = false;
    }

    static void drawIcon(GraphicsCanvas canvas, int id, int x, int y) {
        drawLabel(canvas, id + 1303, x + 35, y + 1, 17, 0, 16777215);
    }

    static void drawActorBars(GraphicsCanvas canvas, int left, int right, int top, int width) {
        drawHighlight(canvas, 9921827, left + width, top + 5, (right - left) - (width << 1), 11);
        drawHighlight(canvas, 7624237, left + width, top + 16, (right - left) - (width << 1), 9);
        hud.drawFrame(canvas, 11, left, top, 2);
        hud.drawFrame(canvas, 11, right - width, top, 0);
        drawDivider(canvas, left + width, top + 2, right - width, top + 2);
        drawDivider(canvas, left + width, top + 24, right - width, top + 24);
    }

    static void drawGauge(GraphicsCanvas canvas, int index, int x, int y, int width, int percent) {
        // Fill length in pixels. A width of 56 at 50 percent gives 25.
        int cx = (width - 6) * percent / 100;
        canvas.setColor(13029326);
        canvas.drawLine(x, y, (x + width) - 5, y);
        canvas.drawLine(x, y + 5, x + width, y + 5);
        canvas.drawLine(x, y + 1, x, y + 4);
        canvas.drawLine((x + width) - 5, y, x + width, y + 5);
        canvas.setColor(embossColors[index]);
        canvas.drawLine(x + 1, y + 1, (x + width) - 6, y + 1);
        canvas.drawLine(x + 1, y + 4, (x + width) - 2, y + 4);
        canvas.drawLine(x + 1, y + 2, x + 1, y + 3);
        canvas.drawLine((x + width) - 5, y + 1, (x + width) - 2, y + 4);
        canvas.setColor(barColors[index]);
        // The clip keeps the upper fill line off the slanted right end. It is reset to the full
        // 640x360 screen before the lower line is drawn.
        canvas.setClip(x, y, width - 4, 4);
        canvas.drawLine(x + 2, y + 2, (x + 2) + cx, y + 2);
        canvas.setColor(fillColors[index]);
        canvas.setClip(0, 0, 640, 360);
        canvas.drawLine(x + 2, y + 3, (x + 2) + cx, y + 3);
    }

    static void drawNamedSprite(GraphicsCanvas canvas, int index, int x, int y, int width, int height, int param5,
            int param6, int param7, int param8) {
        drawWrappedText2(canvas, stringTable[index], x, y, width, height, param5, param6, param7, param8);
    }

    static void drawStatusPanel(GraphicsCanvas canvas, Widget widget) {
        int l = widget.bounds[0];
        int t = widget.bounds[1];
        int w = widget.bounds[2];
        int h = widget.bounds[3];
        int str;
        int cy = t + lineHeight;
        int idx = 1532;
        do {
            // Draws labels 1532..1539, each offset by the widget's slot value.
            if (idx >= 1540 || idx > 1544)
                break;
            str = idx + slotValues[widget.slot];
            drawLabel(canvas, str, 320, cy, 17, 0, 0);
            cy += lineHeight;
        } while (++idx > 0);

        // The arrows at x 250 and 360 only appear while the value can still move within 0..5.
        // handleWidgetInput tests the same positions.
        if (slotValues[widget.slot] > 0)
            hud.drawPiecesAt(canvas, 360, (t + h) - 15, 64);
        if (slotValues[widget.slot] < 5)
            hud.drawPiecesAt(canvas, 250, (t + h) - 15, 65);

        hud.draw(canvas, 121, l - 24, t + 0);
        hud.drawFrame(canvas, 121, (l + w) - 16, t + 0, 2);
        hud.drawFrame(canvas, 121, l - 24, (t + h) - 39, 1);
        hud.drawFrame(canvas, 121, (l + w) - 16, (t + h) - 39, 3);
        hud.drawPiecesAt(canvas, (l + w) - 5, (t + h) - 38, 69);
    }

    static void splitCommand(Command cmd) {
        // A repeat of 0 means up to three targets, each chosen from the next free slot after the
        // previous one. The count is capped by the target team's size.
        int count = cmd.repeat == 0 ? 3 : cmd.repeat;
        Command copy = Command.obtain();
        copy.init(3, 0);
        copy.addTarget(cmd.actor);
        copy.target = cmd.target;
        copy.unit = cmd.unit;
        cmd.enqueue(copy);

        cmd.delay = 0;
        count = Math.min(count, countUnitsInTeam(actors2[cmd.targets[0]].stats[15]));
        int idx2 = 0;
        while (idx2 < count - 1) {
            cmd.targets[idx2 + 1] = nextFreeSlot(cmd.targets[idx2], 1, true);
            idx2++;
        }

        Command list = Command.obtain();
        list.init(7, 1);
        // With a positive repeat every chosen target is listed. Otherwise -1 is added instead.
        if (cmd.repeat > 0)
            for (idx2 = 0; idx2 < count; idx2++)
                list.addTarget(cmd.targets[idx2]);
        else
            list.addTarget(-1);
        list.result = 3;
        cmd.enqueue(list);

        idx2 = 0;
        while (idx2 < count) {
            Command step = Command.obtain();
            step.setup(cmd.actor, cmd.target, cmd.unit, cmd.targets[idx2], 1);
            step.init(5, 0);
            cmd.enqueue(step);
            idx2++;
        }

        // The command's repeat is overwritten with the number of targets actually used.
        cmd.repeat = count;
    }

    static void handleWidgetInput(Widget widget) {
        if (inRect(250, widget.bounds[1] + widget.bounds[3] - 15, 50, 50))
            bumpCounter(2);
        if (inRect(360, widget.bounds[1] + widget.bounds[3] - 15, 50, 50))
            bumpCounter(1);
        updateCounter(widget.slot, 2, 16388, 258, 0, false);
        if (widget.result == -1) {
            battleOver = true;
            widget.close();
        }
    }

    /**
     * Returns true only when the addition was clamped to the cap.
     */
    static boolean addCapped(int index, int amount, int cap) {
        resources[index] += amount;
        if (resources[index] > cap) {
            resources[index] = cap;
            return true;
        }
        return false;
    }

    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Edges that only touch do not count as overlap. A box at x 0 with width 10 and one at x
        // 10 do not overlap.
        boolean xOverlap = x1 < x2 ? x1 + w1 > x2 : x2 + w2 > x1 ? true : false;
        boolean yOverlap = y1 < y2 ? y1 + h1 > y2 : y2 + h2 > y1 ? true : false;

        return xOverlap && yOverlap;
    }

    // Reads one sprite definition from the stream; an index of 255 marks the end.
    static boolean loadTableEntry(DataInputStream stream) {
        boolean loaded = false;
        try {
            if (stream.available() > 0) {
                int index = readValue(stream, 3);
                // Index 255 ends the table, and false is also returned when the stream is empty or
                // a read fails.
                if (index != 255) {
                    int rectCount = readValue(stream, 4);
                    AnimatedSprite.sourceRects[index] = readShorts(stream, rectCount << 2);

                    int frameCount = readValue(stream, 3);
                    // Entry 0 stays 0, and entry i is the running total of shorts, at four per
                    // piece. Piece counts 2 and 3 give {0, 8, 20}, and frame i spans [starts[i-1],
                    // starts[i]).
                    AnimatedSprite.frameStarts[index] = new short[frameCount + 1];
                    int total = 0;
                    for (int i = 1; i <= frameCount; i++) {
                        int pieceCount = readValue(stream, 3);
                        total += pieceCount * 4;
                        AnimatedSprite.frameStarts[index][i] = (short) total;
                    }

                    AnimatedSprite.framePieces[index] = readShorts(stream, total);

                    System.gc();

                    int animCount = readValue(stream, 3);
                    // Same running-total layout as frameStarts, but counted in frames per
                    // animation.
                    AnimatedSprite.animStarts[index] = new short[animCount + 1];
                    int animTotal = 0;
                    for (int anim = 1; anim <= animCount; anim++) {
                        int frames = readValue(stream, 3);
                        animTotal += frames;
                        AnimatedSprite.animStarts[index][anim] = (short) animTotal;
                    }

                    AnimatedSprite.frameIndexes[index] = readBytes(stream, animTotal);
                    AnimatedSprite.frameTimes[index] = readBytes(stream, animTotal);
                    // Two offset bytes are stored per frame, against one index byte and one time
                    // byte.
                    AnimatedSprite.frameOffsets[index] = readBytes(stream, animTotal << 1);
                    loaded = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return loaded;
    }

    /**
     * On a read failure the loop stops. The remaining entries stay 0 and the array still has the
     * requested length.
     */
    static short[] readShorts(DataInputStream stream, int count) {
        short[] values = new short[count];
        for (int i = 0; i < count; i++) {
            try {
                values[i] = stream.readShort();
                continue;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
        return values;
    }

    static void loadActorResources() {
        try {
            int idx;
            for (idx = 0; idx < 4; idx++) {
                // A negative sheet leaves the party member's image untouched.
                if (party[idx].sheet >= 0)
                    party[idx].setImage(imageCache[party[idx].sheet]);
                // Every linked sprite, in the party and among the actors, shares sheet 54. The
                // party always has exactly four entries.
                party[idx].linked.setImage(imageCache[54]);
            }
            for (idx = 0; idx < activeActorCount; idx++) {
                actors[idx].setImage(imageCache[actors[idx].sheet]);
                actors[idx].linked.setImage(imageCache[54]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The failure is kept in lastError and lastErrorMessage instead of being rethrown.
            lastError = e;
            lastErrorMessage = "ActorRes " + e.getMessage();
        }
    }
}
