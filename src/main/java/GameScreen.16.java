import com.game.engine.display.BaseCanvas;
import com.game.engine.display.GraphicsCanvas;

public class GameScreen extends BaseCanvas implements Listener, Runnable {
    static short scrollX;
    static short scrollY;
    static short[][] tileMaps;
    static String[] texts;
    static int pendingMode;
    static int mapWidth;
    static int mapHeight;
    static int[][] itemData;
    static int[][] skillData;
    static int[][] equipData;
    static int[][] treasureData;
    static int[][] materialData;
    static int choiceBoxHeight;
    static char[] messageChars;
    static int choiceCount;
    static int choiceTitleHeight;
    static Widget currentWidget = null;
    static AnimatedSprite hudRoot = null;
    static int markerIndex = -1;
    static Cell[] inventoryLists = new Cell[9];
    static int fadeLevel = 0;
    static GraphicsCanvas offscreen = null;
    static int[] counterValues = new int[16];
    static int[] counterLimits = new int[16];
    static byte[] counterModes = new byte[16];
    static int forcedDamage = -1;
    static long frameCount = 0L;
    static int mapIndex = -1;
    static byte loadMode = 0;
    static int[] progressFlags = new int[140];
    static AnimatedSprite hudSprite = null;
    static int hudOverlay = -1;
    static AnimatedSprite statusSprite = null;
    static int statusIndex = -1;
    static int actorCount = 0;
    static int enemyCount = 0;
    static AnimatedSprite[] actors = new AnimatedSprite[192];
    static AnimatedSprite[] portraits = null;
    static String caption = "";
    static boolean hudVisible = false;
    static int cursorX = -1;
    static int cursorY = -1;
    static int cursorState = -1;
    static AnimatedSprite padSprite = null;
    static int choiceTitleId = 0;
    static int portraitIndex = 0;
    static int dialogPosition = 0;
    static int[] choiceTextIds = new int[5];
    static int[] choiceHeights = new int[5];
    static int messageLength = 0;
    static int messageTiming = 0;
    static int messagePos = 0;
    static int messageLines = 2;
    static int messageWidth = 640;
    static int messageLine = 0;
    static int messageScroll = 0;
    static boolean messageDone = false;
    static int messageState = 0;
    static int[] loadArgs = null;
    static int nextScreen = 0;
    static AnimatedSprite[] battlers = null;
    static AnimatedSprite[] battleIcons = null;
    static AnimatedSprite defaultBattleIcon = null;
    static int[] eventQueue = new int[1024];
    static int eventCount = 0;
    static int activeItemId = 0;
    static int flashTimer = 0;
    static int[] menuState = new int[36];
    static int closedCount = 0;
    static int[] battleResult;

    static void showDamagePopups(Command command) {
        AnimatedSprite battler = battlers[command.actorIds[0]];
        // Side 0 shifts the popup 40 pixels left and other sides 20 pixels, relative to the
        // anchor, and 60 pixels above it.
        int side = battler.stats[15];
        int x = battler.anchorX - (side == 0 ? 40 : 20);
        int y = battler.anchorY - 60;
        // stats[18] holds the outcome set by resolveDamage: 0 hit, 1 miss, 2 crit, 3 and 4 effect
        // kinds. Damage is shown negated.
        switch(battler.stats[18]) {
            case 0:
                x += 0;
                y += 0;
                queueEvent(x, y, -battler.stats[17], 76, 0);
                break;
            case 1:
                x -= 10;
                y += 0;
                queueEvent(x, y, 0, 108, 1);
                break;
            case 2:
                x -= 25;
                y += 0;
                queueEvent(x, y, -battler.stats[17], 52, 0);
                break;
            case 3:
                // Both values scale with the battler's stats as percentages: value = base +
                // scale*stat/100. With params 10 and 50 and stats[5]=80, that is 10+40 = 50.
                int firstValue = command.params[1] + command.params[2] * battler.stats[5] / 100;
                int secondBase = command.params[3];
                int secondScale = command.params[4];
                int secondValue = battler.stats[6] * secondScale / 100 + secondBase;
                // Zero values get no popup. The first popup sits 10 pixels above the second so the
                // two do not overlap.
                if (firstValue != 0) {
                    queueEvent(x + 0, y - 10, firstValue, 88, 0);
                }

                if (secondValue != 0) {
                    x += 0;
                    y += 0;
                    queueEvent(x, y, secondValue, 88, 0);
                }
                break;
            case 4:
                firstValue = command.params[1] + command.params[2] * battler.stats[5] / 100;
                secondBase = command.params[3] + command.params[4] * battler.stats[6] / 100;
                if (firstValue != 0) {
                    queueEvent(x + 0, y - 10, firstValue, 88, 0);
                }

                if (secondBase != 0) {
                    queueEvent(x + 0, y + 0, secondBase, 88, 0);
                }

                // Kind 4 also shows the damage taken when params[6] is positive.
                if (command.params[6] > 0) {
                    x += 0;
                    y += 0;
                    queueEvent(x, y, -battler.stats[17], 76, 0);
                }
                break;
            case 5:
                x += 0;
                y += 0;
                queueEvent(x, y, -battler.stats[17], 76, 0);
                break;
            default:
                break;
        }

    }

    static void closeOnTap(Widget widget) {
        // The tap area is the full 640x360 screen, so any tap closes the widget.
        if (inRect(0, 0, 640, 360)) {
            widget.status = -1;
            closedCount++;
            widget.dismiss();
            widget.visible = false;
        }

    }

    static int tileAt(int x, int y) {
        // Pixel coordinates map to 16-pixel cells in row-major order. An index past the end of the
        // current map gives -1.
        int index = divide(x, 16) + divide(y, 16) * mapWidth;
        return index < tileMaps[mapIndex].length ? tileMaps[mapIndex][index] : -1;
    }

    // Shortens a move in the given direction so it stops before a blocking tile.
    static int clampMove(int x, int y, int direction, int distance) {
        int targetY = 0;
        int cellX = x / 16;
        int cellY = y / 16;
        int fallback;
        int targetX;
        switch(direction) {
            case 0:
                targetY = y - distance;
                targetX = x;
                fallback = y;
                break;
            case 1:
                targetX = x + distance;
                fallback = x;
                targetY = y;
                break;
            case 2:
                targetY = y + distance;
                targetX = x;
                fallback = y;
                break;
            case 3:
                targetX = x - distance;
                fallback = x;
                targetY = y;
                break;
            default:
                fallback = -1;
                targetX = 0;
                break;
        }

        // Only a move that crosses into another cell is checked, so a move within one cell is
        // never shortened. A move that jumps over a whole cell checks only the destination cell.
        int targetCellX = targetX / 16;
        int targetCellY = targetY / 16;
        if ((cellX != targetCellX || cellY != targetCellY) && tileAt(targetX, targetY) >= 0) {
            switch(direction) {
                case 0:
                    // Moving up from y=40 by 10 into blocked cell 1 gives 40-32 = 8, which stops
                    // at y=32, the first pixel of the current cell.
                    distance = y - (targetCellY + 1) * 16;
                    return distance;
                case 1:
                    // Right is the only case that reaches the shared assignment below through the
                    // fallback variable; the other three cases return directly.
                    fallback = targetCellX * 16 - 1 - x;
                    break;
                case 2:
                    distance = targetCellY * 16 - 1 - y;
                    return distance;
                case 3:
                    distance = x - (targetCellX + 1) * 16;
                    return distance;
                default:
                    break;
            }
            distance = fallback;
        }

        return distance;
    }

    static void startMessage(int textId, int width, int lines) {
        // Variables are expanded before the text is split into characters, so messageLength counts
        // the expanded text.
        messageChars = expandVariables(texts[textId]).toCharArray();
        messageLength = messageChars.length;
        messageWidth = width;
        messageLines = lines;
        messagePos = 0;
        messageLine = 0;
        messageScroll = 0;
        messageState = 2;
        messageDone = false;
        messageTiming = messageTimingFor(textId);
    }

    static void drawHud(GraphicsCanvas canvas) {
        // The counter is shown as value/limit only in modes 1 and 3.
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            drawOutlinedText2(canvas, counterValues[0] + "/" + counterLimits[0], 637, 3, 24, '\uff00', 0);
        }

        if (hudRoot != null) {
            // The HUD pieces are hidden while the cursor is active (cursorState 0 or more), but
            // the touch pad is always drawn.
            if (cursorState < 0) {
                hudVisible = true;
                hudSprite.drawPiecesAt(canvas, 0, 10, 70);
                hudSprite.drawPiecesAt(canvas, 0, 62, 71);
                hudSprite.drawPiecesAt(canvas, 544, 62, 72);
                if (progressFlags[4] > 0 || progressFlags[22] > 0) {
                    hudSprite.drawPiecesAt(canvas, 544, 110, 73);
                }

                if (hudOverlay >= 0) {
                    hudSprite.drawPieces(canvas, 0, 0);
                }

                if (statusIndex >= 0 && loadMode != 4) {
                    statusSprite.drawPieces(canvas, 0, 0);
                }
            }

            drawTouchPad(canvas);
        }

    }

    static void drawWidgetArrows(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawIcon(canvas, 68, x, y + height - 16, 2);
        drawIcon(canvas, 69, x + width - 26, y + height - 16, 2);
    }

    static void finishCommand(Command command) {
        command.status = 3;
    }

    static void openOnTap(Widget widget) {
        // A tap anywhere opens the widget and clears the owner's selection. Widgets are refreshed
        // only when callbackOnOpen is set.
        if (inRect(0, 0, 640, 360)) {
            widget.status = 1;
            if (widget.owner != null) {
                widget.owner.selection = -1;
            }

            if (widget.callbackOnOpen) {
                refreshWidgets();
            }
        }

    }

    static int tileAtCell(int column, int row) {
        // Same lookup as tileAt, but it takes cell coordinates instead of pixels.
        int index = mapWidth * row + column;
        return index < tileMaps[mapIndex].length ? tileMaps[mapIndex][index] : -1;
    }

    // Operators 0-5 compare and give 1 or 0; 6-11 assign or compute a new value.
    static int applyOperator(int value, int operator, int operand) {
        int result = 1;
        switch(operator) {
            case 0:
                if (value != operand) {
                    result = 0;
                }
                break;
            case 1:
                if (value == operand) {
                    result = 0;
                }
                break;
            case 2:
                if (value >= operand) {
                    result = 0;
                }
                break;
            case 3:
                if (value <= operand) {
                    result = 0;
                }
                break;
            case 4:
                if (value > operand) {
                    result = 0;
                }
                break;
            case 5:
                if (value < operand) {
                    result = 0;
                }
                break;
            case 6:
                result = operand;
                break;
            case 7:
                result = value + operand;
                break;
            case 8:
                result = value - operand;
                break;
            case 9:
                result = value * operand;
                break;
            case 10:
                result = value / operand;
                break;
            case 11:
                result = value % operand;
                break;
            default:
                result = value;
                break;
        }

        return result;
    }

    static int distanceSquared(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    static void drawTouchPad(GraphicsCanvas canvas) {
        padSprite.drawPiecesAt(canvas, 560, 260, 2);
        padSprite.drawPiecesAt(canvas, 80, 280, 0);
        if (cursorState >= 0) {
            padSprite.drawPiecesAt(canvas, cursorX, cursorY, 1);
        }

    }

    static void drawTextWidget(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        // Labels sit below the text area, 5 pixels of padding plus one line; each label is 80
        // pixels to the right of the previous one.
        int labelOffset = widget.textHeight + 5 + lineHeight;
        int unusedOffset = labelOffset - lineHeight - 1;
        if (widget.textId >= 0) {
            drawTextAtWithFlags(canvas, widget.textId, x + 5, y + 5, width - 10, widget.textHeight, 17, 0, 0, 1, 0);
        }

        int offset = 0;

        for(int index = 0; index < widget.itemCount; ++index) {
            drawLabel(canvas, index + 1443, x + 40 + offset, y + labelOffset, 33, 0, 0);
            offset += 80;
        }

    }

    static void runChainedCommand(Command command) {
        switch(command.step) {
            case 0:
                if (command.isReady()) {
                    // Step 0 appends a follow-up command for the same actor once this one is
                    // ready. Step 1 then waits for readiness again before finishing.
                    Command next = Command.obtain();
                    next.actorIds[0] = command.actorIds[0];
                    next.configure(8, 0);
                    command.append(next);
                    command.step = 1;
                }
                break;
            case 1:
                if (command.isReady()) {
                    command.status = 3;
                }
                break;
            default:
                break;
        }

    }

    static void advanceWidget(Widget widget) {
        switch(widget.mode) {
            case 0:
                widget.commit();
                widget.status = 1;
                break;
            case 1:
                widget.commit();
                widget.status = 2;
                break;
            default:
                break;
        }

        // Checked after the mode switch, so a widget whose status is still -1 (closed) is
        // committed and marked 2.
        if (widget.status == -1) {
            widget.commit();
            widget.status = 2;
        }
    }

    static int directionTo(int fromX, int fromY, int toX, int toY) {
        int direction;
        // Returns -1 when both points are the same, because there is no direction to face.
        if (fromX == toX && fromY == toY) {
            direction = -1;
        } else {
            int deltaY = toY - fromY;
            int deltaX = toX - fromX;
            // Ties between the axes go to the vertical direction. A delta of (3,-3) gives 0 (up).
            // The directions are 0 up, 1 right, 2 down, 3 left, as in clampMove.
            if (Math.abs(deltaY) < Math.abs(deltaX)) {
                direction = deltaX >= 0 ? 1 : 3;
            } else {
                direction = deltaY >= 0 ? 2 : 0;
            }
        }

        return direction;
    }

    static void requestLoad(int target, int x, int y) {
        loadArgs[2] = target;
        loadArgs[0] = x;
        loadArgs[1] = y;
        loadArgs[3] = 1;
        setLoadMode((byte)2);
    }

    static void drawEnemies(GraphicsCanvas canvas) {
        if (enemyCount > 0) {
            // Enemies occupy actors 128 to 191, after the player-side actors. The sort range is
            // inclusive, hence the -1.
            sortActors(128, enemyCount + 128 - 1);

            for(int index = 0; index < enemyCount; ++index) {
                AnimatedSprite actor = actors[index + 128];
                if (actor.attributes[2] == 1) {
                    drawHighlight(canvas, actor.posX, actor.posY);
                }

                actor.drawPieces(canvas, scrollX, scrollY);
                actor.drawLinked(canvas, scrollX, scrollY);
            }
            return;
        }

    }

    static void drawCaptionWidget(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawWrappedText(canvas, caption, 320, lineHeight + 23, 17, 0, 16777215, 7, 0, 0);
    }

    static void startBattlerAction(Command command) {
        AnimatedSprite battler = battlers[command.actorIds[0]];
        battler.looping = false;
        battler.finished = false;
        switch(command.variant) {
            case 0:
                battler.setAnimation(1);
                break;
            case 1:
                // Skill animations start at index 2, after the fixed ones used by variants 0 and
                // 2.
                battler.setAnimation(skillData[command.actionId][13] + 2);
                break;
            case 2:
                battler.setAnimation(0);
                break;
            default:
                break;
        }

    }

    static void handleNextButton(Widget widget) {
        if (inRect(560, 290, 80, 70)) {
            bumpCounter(7);
        }

        if (hasOneFlag(524288)) {
            widget.status = 0;
            widget.commit();
        }

    }

    static boolean isOutsideMap(int x, int y) {
        int width = mapWidth * 16;
        int height = mapHeight * 16;
        // Coordinates on the 0 edge count as outside, as do those equal to the map's pixel size.
        return x <= 0 || y <= 0 || x >= width || y >= height;
    }

    static void resolveDamage(int attackerIndex, int targetIndex, int kind) {
        int hitRoll = 100;
        AnimatedSprite attacker = battlers[attackerIndex];
        AnimatedSprite target = battlers[targetIndex];
        int power = randomInRange(90, 110);
        int evadeRoll;
        // With a forced damage value, evadeRoll is 100 and so never below the capped threshold of
        // 99, so the target never evades; critRoll is 0, so a crit lands whenever the attacker's
        // crit chance is above 0.
        if (forcedDamage >= 0) {
            evadeRoll = 100;
        } else {
            evadeRoll = randomInRange(0, 100);
        }

        int critRoll = forcedDamage >= 0 ? 0 : randomInRange(0, 100);
        // A negative stats[17] skips the whole resolution and leaves hit points unchanged.
        if (target.stats[17] >= 0) {
            switch(kind) {
                case 0:
                    target.stats[18] = 0;
                    // Only kind 0 and unknown kinds use the evade roll. Kinds 1 and 2 keep hitRoll
                    // at 100, so they can never miss.
                    hitRoll = evadeRoll;
                    break;
                case 1:
                    target.stats[18] = 4;
                    // Kind 1 cannot crit when the precomputed damage in battleResult[6] is 0 or
                    // less.
                    if (battleResult[6] <= 0) {
                        critRoll = 100;
                    }
                    break;
                case 2:
                    target.stats[18] = 3;
                    critRoll = 100;
                    break;
                default:
                    hitRoll = evadeRoll;
                    break;
            }

            // The miss threshold is capped at 99, and any positive modifiers[31] sets it to 0,
            // which means no miss at all.
            if (hitRoll < Math.min(99, target.modifiers[31] > 0 ? 0 : target.stats[11] + target.modifiers[17])) {
                target.stats[17] = 0;
                target.stats[18] = 1;
            } else {
                // power is rolled from 90 to 110; stats[22] == 3 halves it before the multiplier.
                int base = power / (target.stats[22] == 3 ? 2 : 1);
                int critChance = attacker.stats[10];
                int multiplied;
                if (critRoll < Math.min(99, attacker.modifiers[14] + critChance)) {
                    // A crit multiplies by 3, or by 4 when the target is on side 1; a normal hit
                    // multiplies by 2.
                    multiplied = target.stats[15] == 1 ? base * 4 : base * 3;
                    target.stats[18] = 2;
                    queueShake(3, (short)4, (short)0);
                } else {
                    multiplied = base * 2;
                }

                // stats[17] is scaled by multiplied/200. With stats[17]=50 and power=100, a normal
                // hit gives 200*50/200 = 50, a crit 75, and a side-1 crit 100.
                target.stats[17] = multiplied * target.stats[17] / 200;
                target.stats[3] = target.stats[3] - target.stats[17];
                // Hit points never drop below 0.
                target.stats[3] = Math.max(target.stats[3], 0);
            }
        }

    }

    static void queueMapEvent(int type, int first, int second, int third) {
        // Each event takes four consecutive slots, so the 1024-entry queue holds 256 events; event
        // n starts at n*4.
        int offset = eventCount << 2;
        eventQueue[offset + 0] = type;
        eventQueue[offset + 1] = first;
        eventQueue[offset + 2] = second;
        eventQueue[offset + 3] = third;
        ++eventCount;
    }

    static void drawActors(GraphicsCanvas canvas) {
        int index = 0;
        canvas.setClip(0, 0, 640, 360);
        // Actors are sorted before drawing, so the draw order follows the sort; with actorCount 0
        // the range is 0 to -1.
        sortActors(0, actorCount - 1);

        for(; index < actorCount; index++) {
            AnimatedSprite actor = actors[index];
            if (actor.attributes[2] == 1) {
                drawHighlight(canvas, actor.posX, actor.posY);
            }

            actor.drawPieces(canvas, scrollX, scrollY);
            actor.drawLinked(canvas, scrollX, scrollY);
        }

    }

    static void drawPageWidget(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawLabel(canvas, 1555, 320, 180, 17, 0, 0);
        drawDualIcon(canvas, 1443, 1444, arrowLeftX, arrowY, arrowRightX, arrowY, 16777215, 0);
    }

    static void setIconAnimations(Command command) {
        for(int index = 0; index < command.actorCount; ++index) {
            AnimatedSprite icon;
            // A negative actor id uses the shared default icon.
            if (command.actorIds[index] >= 0) {
                icon = battleIcons[command.actorIds[index]];
            } else {
                icon = defaultBattleIcon;
            }

            icon.setAnimation(command.actionId);
            icon.looping = false;
        }

    }

    static void handleResultButtons(Widget widget) {
        if (inRect(0, 290, 80, 70)) {
            bumpCounter(6);
        } else if (inRect(560, 290, 80, 70)) {
            bumpCounter(7);
        }

        // The first flag mask restores units and sets pending mode 3 before the screen change. The
        // second only changes the screen, so both can fire in the same frame.
        if (hasOneFlag(264224)) {
            widget.commit();
            restoreUnits(true);
            pendingMode = 3;
            nextScreen = 14;
            changeScreen((byte)11);
        }

        if (hasOneFlag(524288)) {
            widget.commit();
            nextScreen = 14;
            changeScreen((byte)11);
        }

    }

    static void grantReward(int id, int kind, int amount) {
        int category = 0;
        // The cost is looked up with the incoming kind before some cases overwrite kind with the
        // item's own type field.
        int cost = getUnitCost(kind, id);
        int icon;
        switch(kind) {
            case 0:
                // From here on, kind holds the value read from the data table, not the reward
                // category.
                kind = itemData[id][0];
                icon = iconTable[itemData[id][14]];
                break;
            case 1:
                kind = equipData[id][0];
                icon = iconTable[equipData[id][17]];
                category = 2;
                break;
            case 2:
                // Kinds 2 and 7 only add to capped totals and return early without creating an
                // inventory cell. A negative amount in kind 2 also adds its size to total 1.
                addCapped(0, amount, cost);
                if (amount < 0) {
                    addCapped(1, Math.abs(amount), 9999999);
                }

                return;
            case 3:
                category = 5;
                icon = iconTable[itemData[id][14]];
                break;
            case 4:
                kind = treasureData[id][0];
                icon = 0;
                category = 7;
                break;
            case 5:
                icon = 0;
                category = 6;
                break;
            case 6:
                category = 8;
                kind = materialData[id][14];
                icon = iconTable[materialData[id][28]];
                break;
            case 7:
                addCapped(6, amount, cost);
                return;
            default:
                icon = 0;
                break;
        }

        Cell cell = getSideMenuItem(category, id);
        addItemCount(cell, null, id, kind, category, amount, icon, cost);
    }

    static void computeDamage(int attackerIndex, int targetIndex, int kind, int effect) {
        AnimatedSprite attacker = battlers[attackerIndex];
        AnimatedSprite target = battlers[targetIndex];
        if (forcedDamage >= 0) {
            battleResult[6] = forcedDamage;
        } else {
            int defense = target.stats[9] + target.modifiers[11];
            switch(kind) {
                case 0: {
                    int attack = attacker.stats[7];
                    // Defense reduces damage by 200/(defense+200). With attack 100 and defense 100
                    // this gives 100*200/300 = 66, and defense 0 leaves the attack unchanged.
                    int damage = (attacker.modifiers[16] + attack) * 200 / (defense + 200);
                    battleResult[6] = damage;
                    break;
                }
                case 1: {
                    int magic = attacker.stats[8];
                    int totalMagic = attacker.modifiers[18] + magic;
                    // applyItemBonus fills battleResult[6] and [7], so it must run before they are
                    // read. battleResult[7] is a percentage of total magic.
                    applyItemBonus(activeItemId, target);
                    int bonus = battleResult[6];
                    int value = totalMagic * battleResult[7] / 100 + bonus;
                    // A total of 0 or less leaves whatever applyItemBonus stored in
                    // battleResult[6].
                    if (value > 0) {
                        int damage = value * 200 / (defense + 200);
                        battleResult[6] = damage;
                    }
                    break;
                }
                case 2:
                    // Counters are cleared before the effects of this kind add to them.
                    clearCounters();
                    applyMatchingEffects(effect, target);
                    break;
                default:
                    break;
            }
        }

    }

    static void drawDialog(GraphicsCanvas canvas) {
        canvas.setClip(0, 0, 640, 360);
        int top;
        switch(dialogPosition) {
            case 3:
                top = portraitIndex == -1 ? 0 : 91;
                break;
            case 4:
                // Position 4 centres the dialog vertically on the 360-pixel screen, and position 5
                // places it at the bottom. Position 3 leaves 91 pixels at the top whenever
                // portraitIndex is not -1.
                top = 180 - (dialogHeight >> 1);
                break;
            case 5:
                top = 360 - dialogHeight;
                break;
            default:
                top = 0;
                break;
        }

        // The portrait is drawn before the panels, so the panel covers any overlap.
        if (portraitIndex >= 0) {
            portraits[portraitIndex].drawPieces(canvas, 0, 0);
        }

        drawPanel(offscreen, 15377486, 0, top, 640, dialogHeight, 0, 1, 2);
        drawPanel(offscreen, 16576718, 5, top + 6, 630, dialogHeight - 12, 6, 12, 7);
        drawDialogText(canvas, 25, top + 8);
    }

    static void drawTabWidget(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];

        for(int index = 0; index < widget.itemCount; ++index) {
            if (index == menuState[1]) {
                hudSprite.drawPiecesAt(canvas, x + 19 + index * 39, y + 8, 78);
            } else {
                hudSprite.drawPiecesAt(canvas, x + 19 + index * 39, y + 8, 77);
            }

            drawIcon(canvas, index + 13, x + 24 + index * 39, y + 13, 1);
        }

        hudSprite.draw(canvas, 121, x - 24, y + 0);
        hudSprite.drawFrame(canvas, 121, x + width - 16, y + 0, 2);
        hudSprite.drawFrame(canvas, 121, x - 24, y + height - 39, 1);
        hudSprite.drawFrame(canvas, 121, x + width - 16, y + height - 39, 3);
        hudSprite.drawPiecesAt(canvas, x + width - 5, y + height - 38, 69);
        if (widget.selection >= 0) {
            hudSprite.drawPiecesAt(canvas, x + 19 + menuState[1] * 39, y + 8, 79);
        }

    }

    static void settleBattler(Command command) {
        int index = command.actorIds[0];
        AnimatedSprite battler = battlers[index];
        // The battler snaps back to its anchor before the animation is chosen.
        battler.posX = battler.anchorX;
        battler.posY = battler.anchorY;
        // A defeated battler plays animation 5 once. Only side 1 also updates its icon and adds 1
        // to total 2.
        if (battler.stats[3] <= 0) {
            resetActorState(battler);
            battler.setAnimation(5);
            battler.looping = false;
            if (battler.stats[15] == 1) {
                battler.attributes[1] = 0;
                battleIcons[index].setAnimation(31);
                battleIcons[index].looping = false;
                addCapped(2, 1, 99999);
            }
        } else if (battler.stats[22] == 3) {
            battler.setAnimation(7);
            battler.looping = true;
        } else {
            battler.looping = true;
            // The low-health animation plays at one third of stats[5] or less; with stats[5]=90 it
            // starts at 30.
            if (battler.stats[3] <= battler.stats[5] / 3) {
                battler.setAnimation(6);
            } else {
                battler.setAnimation(0);
            }
        }

    }

    // This widget type needs no per-frame handling.
    static void idleWidget(Widget widget) {
    }

    static void updateOwnedItem(int id, int kind, int amount) {
        switch(kind) {
            case 0:
            case 3: {
                Cell cell = inventoryLists[5].find(id);
                int cost = itemData[id][13];
                // With no existing cell, icon 0 is passed.
                addItemCount(cell, null, id, kind, 5, amount, cell == null ? 0 : cell.icon, cost);
                break;
            }
            case 1: {
                Cell entry = inventoryLists[2].next;
                int cost = equipData[id][16];
                Cell cell = null;

                // The loop does not stop early, so when several cells share the id the last one is
                // used.
                for(; entry != null; entry = entry.next) {
                    if (entry.itemId == id) {
                        cell = entry;
                    }
                }

                addItemCount(cell, null, id, kind, 2, amount, cell == null ? 0 : cell.icon, cost);
                break;
            }
            default:
                break;
        }

    }

    static void drawChoices(GraphicsCanvas canvas) {
        // The highlight alternates colour every 3 frames, a 6-frame cycle.
        int highlightColor = (int) (frameCount % 6L) < 3 ? 13595513 : 9527245;
        int top = 180 - (choiceBoxHeight >> 1);
        drawPanel(canvas, 15377486, 0, top, 640, choiceBoxHeight, 3, 4, 5);
        drawTextAtWithFlags(canvas, choiceTitleId, 8, top + 5, 624, choiceTitleHeight, 17, 0, 16777215, 1, 0);
        // Each choice starts below the title, and lines are stacked by their own heights, so
        // choiceHeights must be filled for every index below choiceCount.
        int lineY = top + (choiceTitleHeight + 5);

        for(int index = 0; index < choiceCount; index++) {
            if (menuState[15] == index) {
                drawTextAtWithFlags(canvas, choiceTextIds[index], 8, lineY, 624, choiceHeights[index], 17, 16711680, 16768274, 1, 0);
                // The highlight rectangle extends 1 pixel above and below the selected line.
                fillRectColor(canvas, highlightColor, 8, lineY - 1, 610, choiceHeights[index] + 2);
            } else {
                drawTextAtWithFlags(canvas, choiceTextIds[index], 8, lineY, 624, choiceHeights[index], 17, 16777215, 0, 1, 0);
            }

            lineY += choiceHeights[index];
        }

    }

    static void drawDescriptionWidget(GraphicsCanvas canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        if (widget.descriptor[2] > 0) {
            int textId = widget.descriptor[1];
            canvas.setClip(0, 0, 640, 360);
            // Each description category starts at its own offset in the text table.
            int textBase;
            switch(widget.descriptor[0]) {
                case 0:
                    textBase = 100;
                    break;
                case 1:
                    textBase = 875;
                    break;
                case 2:
                    textBase = 472;
                    break;
                case 7:
                    textBase = 1296;
                    break;
                default:
                    textBase = 0;
                    break;
            }

            // The text id is an offset added to the category base; a negative id draws nothing.
            if (textId >= 0) {
                y += 5;
                height -= 9;
                drawTextAtWithFlags(canvas, textId + textBase, x, y, width, height, 17, 0, 0, 1, widget.scroll);
            }
        }

    }

    static void flashCommand(Command command) {
        flashTimer = 7;
        // The fade drops by 37 on each tick for the first 5 ticks, then resets to 202 when the
        // command completes. flashTimer is set again on every tick.
        if (command.ticks >= 5) {
            command.status = 3;
            fadeLevel = 202;
        } else {
            fadeLevel -= 37;
        }

    }
}
