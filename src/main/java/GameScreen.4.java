import com.game.engine.gfx.DisplayContext;
import com.game.engine.gfx.GameCanvas;
import com.game.engine.gfx.GraphicsCanvas;

// Game screen: holds the script interpreter state, the script command interpreter and the
// stage info panel drawing.
public class GameScreen extends GameCanvas implements Listener, Runnable {

    static DisplayContext display;
    static Cell cellList;
    static int attackBonus;
    static int fadeP;
    static int fadeD;
    static int fadeIn;
    static int shakeValue;
    static int tickCounter;
    static short transType;
    static int blendColor;
    static int colorA;
    static int colorB;
    static int dialogTimer;
    static int colorC;
    static int shakeTimer;
    static int[][][] frameTable;
    static AnimatedSprite hitSprite;
    static AnimatedSprite hitTarget;
    static int menuCount;
    static int defaultMenu;
    static Widget activeDialog = null;
    static short[] camShakeVelocity = new short[6];
    static Cell[] slots = new Cell[9];
    static int[] colorBuffer = new int[4];
    static int[] blockStart = null;
    static int[] scriptPos = null;
    static int[] kindTable = null;
    static int[] resultTable = null;
    static int[] blockLength = null;
    static short[] argTable = null;
    static short[] argStartTable = null;
    static short[] frameData = null;
    static int recordCount = 0;
    static byte[] recordKinds = new byte[64];
    static short[] recordShorts = new short[64];
    static int[] recordData = new int[448];
    static byte currentMode = 0;
    static int sceneId = -1;
    static int[] dataTable = new int[140];
    static AnimatedSprite[] actors = null;
    static boolean[] flags = new boolean[107];
    static AnimatedSprite hud = null;
    static int menuIndex = -1;
    static AnimatedSprite subPanel = null;
    static int menuIndex2 = -1;
    static AnimatedSprite[] party = null;
    static int modeFlag = 0;
    static int[] resources = new int[9];
    static int[] argValues = new int[8];
    static boolean paused = false;
    static int controlIndex = 0;
    static int lastSelect = 0;
    static int headerId = 0;
    static int battleMode2 = 0;
    static int[] entryTextIds = new int[5];
    static int delayTimer = 0;
    static int[] counters = new int[64];
    static int comboCount = 0;
    static int[] pageIndices = new int[4];
    static int battleId = 0;
    static byte[] commandBytes;
    static boolean eventBusy;
    static int eventIndex;
    static byte[] eventKinds;
    static int[] eventData;
    static int[] lookupTable;
    static int baseOffset;

    // Runs the current command of script slot i; returns true when the next command may run at once.
    static boolean executeCommand(int i) {
        // The current command sits at blockStart[i] + blockLength[i] in frameData; blockStart[i]
        // is a count relative to blockLength[i], so every jump below subtracts blockLength[i] back
        // out.
        int cmdPtr = blockStart[i] + blockLength[i];
        short cmdType = frameData[cmdPtr];
        // number of arguments taken by this command type
        int argCount = argCounts[cmdType];
        int argOffset = argStartTable[cmdPtr];
        boolean frameInc = true;
        boolean ret = false;
        // cmdType is a short, so it can never equal 0x80000000 and this message is never printed.
        if (cmdType == 0x80000000) {
            System.out.println("if 与 endif 数量不匹配");
        }
        // argValues has 8 entries, so argCounts must never exceed 8; entries past argCount keep
        // values from earlier commands.
        for (int j = 0; j < argCount; j++) {
            argValues[j] = argTable[argOffset + j];
        }
        switch (cmdType) {
            // --- 0: if ---
            case 0x00:
                if (combineStats(argValues[0], argValues[1],
                        argValues[2], argValues[3], argValues[4],
                        argValues[5], argValues[6]) != 1) {
                    // condition failed: jump to the nearer else or endif
                    int elsePos = findToken(i, 0x0F);
                    int endifPos = findToken(i, 0x01);
                    if (elsePos < endifPos) {
                        // This stores the absolute token position minus blockLength[i], so the
                        // command pointer lands on the token before the final increment.
                        blockStart[i] = elsePos - blockLength[i];
                    } else {
                        blockStart[i] = endifPos - blockLength[i];
                    }
                }
                break;
            // --- 1: endif (no-op) ---
            case 0x01:
                break;
            // --- 2: end ---
            case 0x02:
                // end sets scriptPos[i] to 8 or 9 by itself. If the increment at the bottom also
                // reaches the block end, endCommand runs a second time with the same result.
                endCommand(i);
                frameInc = false;
                break;
            // --- 3 ---
            case 0x03:
                applyStatOp(argValues[0], argValues[1], argValues[2], argValues[3], argValues[4]);
                break;
            // --- 4 ---
            case 0x04:
                // colorBuffer reorders the arguments: [0]=arg1, [1]=arg2, [2]=arg0, [3]=arg3.
                // Element [2] also becomes the new sceneId.
                colorBuffer[2] = argValues[0];
                colorBuffer[3] = argValues[3];
                colorBuffer[0] = argValues[1];
                colorBuffer[1] = argValues[2];
                // The script ends before the load mode changes, so this slot does not keep
                // stepping while the scene loads.
                endCommand(i);
                resetTimer();
                setLoadMode((byte) 5);
                sceneId = colorBuffer[2];
                frameInc = false;
                break;
            // --- 5 ---
            case 0x05:
                runUnitAction(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 6 ---
            case 0x06:
                spriteAt(argValues[0]).attributes[1] = (short) argValues[1];
                break;
            // --- 7 ---
            case 0x07:
                // Argument 3 is offset by baseOffset like the other text or resource ids in this
                // method. Argument order to setViewport is 3,1,2,0,4.
                setViewport(baseOffset + argValues[3], argValues[1], argValues[2], argValues[0], argValues[4]);
                if (hitSprite != null) {
                    // hitTarget is read without a null check, so it must be set whenever hitSprite
                    // is.
                    hitSprite.applyAnimOffset(hitTarget.posX, hitTarget.posY, 0);
                }
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 8 ---
            case 0x08:
                setUnitTimer(argValues[0], argValues[1], argValues[2]);
                setActorFlag(argValues[0], 1, true);
                break;
            // --- 9 ---
            case 0x09:
                setTimer(i, argValues[0], 0, 0);
                frameInc = false;
                break;
            // --- 10 ---
            case 0x0A:
                handleTouch(3, argValues[0], argValues[1], null, argValues[2]);
                if (argValues[2] != 0) {
                    // A nonzero wait flag parks the slot in scriptPos state 6 until the touch
                    // completes. A zero flag lets the script continue on the same frame.
                    scriptPos[i] = 6;
                    frameInc = false;
                }
                break;
            // --- 11 ---
            case 0x0B: {
                int spriteIndex = argValues[0];
                int waitFlag = argValues[1];
                // A negative sprite index picks the currently controlled party member instead of
                // an actor.
                if (spriteIndex >= 0) {
                    handleTouch(2, 0, 0, actors[spriteIndex], waitFlag);
                } else {
                    handleTouch(2, 0, 0, party[controlIndex], waitFlag);
                }
                if (waitFlag != 0) {
                    scriptPos[i] = 6;
                    frameInc = false;
                }
                break;
            }
            // --- 12: set flag ---
            case 0x0C:
                // Only an exact 1 sets the flag; any other value clears it.
                setUnitFlag(argValues[0], argValues[1], argValues[2] == 1);
                break;
            // --- 13: move ---
            case 0x0D: {
                AnimatedSprite sprite = spriteAt(argValues[0]);
                sprite.attributes[0] = 2;
                // Step is the distance in argument 2 split over the frame count in argument 3,
                // rounded up, so the sprite never falls short. For example, 10 px over 3 frames
                // gives a step of 4.
                int step = divideRoundUp(argValues[2], argValues[3]);
                // Directions are 0 up, 1 right, 2 down, 3 left. Any other value leaves the target
                // and velocity unchanged but still sets attributes[0] to 2.
                switch (argValues[1]) {
                    case 0:
                        sprite.targetX = sprite.posX;
                        sprite.targetY = sprite.posY - argValues[2];
                        sprite.velX = 0;
                        sprite.velY = (short) (-step);
                        break;
                    case 1:
                        sprite.targetX = argValues[2] + sprite.posX;
                        sprite.targetY = sprite.posY;
                        sprite.velX = (short) step;
                        sprite.velY = 0;
                        break;
                    case 2:
                        sprite.targetX = sprite.posX;
                        sprite.targetY = argValues[2] + sprite.posY;
                        sprite.velX = 0;
                        sprite.velY = (short) step;
                        break;
                    case 3:
                        sprite.targetX = sprite.posX - argValues[2];
                        sprite.targetY = sprite.posY;
                        sprite.velX = (short) (-step);
                        sprite.velY = 0;
                        break;
                    default:
                        break;
                }
                frameInc = false;
                break;
            }
            // --- 14 ---
            case 0x0E: {
                // The allocated slot is kept per script in resultTable. scriptPos 1 makes the
                // script wait on it.
                int slot = allocateSlot(argValues[0]);
                resultTable[i] = slot;
                scriptPos[i] = 1;
                frameInc = false;
                break;
            }
            // --- 15: else ---
            case 0x0F: {
                // An else reached by normal flow means the if branch ran, so the pointer skips to
                // the matching endif.
                int endifPos = findToken(i, 1);
                blockStart[i] = endifPos - blockLength[i];
                System.out.println("unhandle cmdType: " + cmdType);
                frameInc = false;
                break;
            }
            // --- 16 ---
            case 0x10:
                headerId = baseOffset + argValues[1];
                lastSelect = argValues[0];
                // Exactly five entry text ids are read from arguments 3 to 7, which uses all 8
                // argument positions.
                for (int k = 0; k < 5; k++) {
                    entryTextIds[k] = baseOffset + argValues[k + 3];
                }
                menuCount = argValues[2];
                setGameState(2, 0, 0);
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 17 ---
            case 0x11: {
                int hero = toIndex2(argValues[0]);
                int level = argValues[1];
                int rank = argValues[2];
                setHeroLevel(hero, level);
                // The rank only applies at level 1; every other level forces rank 0.
                setHeroRank(hero, level != 1 ? 0 : rank);
                collectActiveSprites();
                break;
            }
            // --- 18 ---
            case 0x12: {
                int sceneArg = argValues[1];
                int direction;
                // Script directions are remapped here: 0→2, 1→3, 2→1, 3→0. An unknown value gives
                // -1.
                switch (argValues[0]) {
                    case 0:
                        direction = 2;
                        break;
                    case 1:
                        direction = 3;
                        break;
                    case 2:
                        direction = 1;
                        break;
                    case 3:
                        direction = 0;
                        break;
                    default:
                        direction = -1;
                        break;
                }
                int pauseFlag = argValues[2];
                setScene(direction, sceneArg);
                // paused is also cleared when the flag is not 1. Only a pause stops the script for
                // this frame.
                paused = pauseFlag == 1;
                if (pauseFlag == 1) {
                    frameInc = false;
                }
                break;
            }
            // --- 19 ---
            case 0x13: {
                // Only the low 16 bits pick the tile type, while normalizeTileIndex gets the full
                // value.
                int tileType = mapTileType(argValues[0] & 0xFFFF);
                spawnEntity(normalizeTileIndex(argValues[0]), tileType, argValues[1]);
                frameInc = false;
                break;
            }
            // --- 20 ---
            case 0x14:
                party[argValues[0]].spawnEffect(argValues[1], argValues[2]);
                frameInc = false;
                break;
            // --- 21 ---
            case 0x15:
                setMoveTarget(argValues[0], argValues[1], argValues[2]);
                frameInc = false;
                break;
            // --- 22 ---
            case 0x16:
                setMode((byte) 6);
                frameInc = false;
                break;
            // --- 23 ---
            case 0x17:
                setMode((byte) 14);
                System.out.println("unhandle cmdType: " + cmdType);
                frameInc = false;
                break;
            // --- 24 ---
            case 0x18:
                battleMode2 = baseOffset + argValues[0];
                delayTimer = argValues[1];
                setGameState(1, 1, 0);
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 25 ---
            case 0x19: {
                int unitCode = argValues[0] & 0xFFFF;
                int index = normalizeTileIndex(unitCode);
                int tileType = mapTileType(unitCode);
                // Result registers in dataTable hold 140 entries; the target index comes straight
                // from the script.
                dataTable[argValues[1]] = getCountOf(index, tileType);
                frameInc = false;
                break;
            }
            // --- 26 ---
            case 0x1A: {
                int cellId = argValues[3];
                // slots[6] is a list head. A cell with this id is added if absent and removed if
                // present, so running the command twice restores the list.
                Cell found = slots[6].find(cellId);
                if (found == null) {
                    Cell cell = Cell.obtain();
                    cell.id = cellId;
                    if (argValues[0] == 0) {
                        // Argument 0 = 0 appends after the last element; any other value inserts
                        // at the position findSlot returns for the id.
                        slots[6].get(slots[6].size() - 1).insertAfter(cell);
                    } else {
                        slots[6].findSlot(cellId).insertAfter(cell);
                    }
                } else {
                    found.unlink();
                    // The cell is unlinked before recycle so the pool never hands out a node that
                    // is still in the list.
                    found.recycle();
                }
                frameInc = false;
                break;
            }
            // --- 27 ---
            case 0x1B:
                setSlotState(argValues[0], argValues[1], argValues[2], argValues[3] & 0xFFFF);
                frameInc = false;
                break;
            // --- 28 ---
            case 0x1C:
                selectControl(argValues[0]);
                frameInc = false;
                break;
            // --- 29 ---
            case 0x1D:
                forwardPoint(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 30 ---
            case 0x1E:
                attackBonus = argValues[3];
                fadeP = 0;
                // Two values are packed into one int. The first goes in the high 16 bits and the
                // second in the low 16 bits, each reduced modulo 65535 (not 65536). For example,
                // (2, 5) packs to 0x00020005.
                fadeD = (argValues[0] % 65535 << 16) + argValues[1] % 65535;
                fadeIn = argValues[2];
                shakeValue = argValues[4];
                tickCounter = argValues[5];
                break;
            // --- 31 ---
            case 0x1F:
                // Each color is two 16-bit halves masked and packed. For example, 0x00FF and
                // 0x1234 give 0x00FF1234. The blend starts at colorA.
                colorA = ((0xFFFF & argValues[0]) << 16) + (0xFFFF & argValues[1]);
                colorB = ((0xFFFF & argValues[2]) << 16) + (0xFFFF & argValues[3]);
                blendColor = colorA;
                dialogTimer = argValues[4];
                colorC = 0;
                break;
            // --- 32 ---
            case 0x20:
                spriteAt(argValues[0]).attributes[5] = (short) argValues[1];
                break;
            // --- 33 ---
            case 0x21: {
                AnimatedSprite sprite = spriteAt(argValues[0]);
                sprite.velX = (short) argValues[1];
                sprite.velY = (short) argValues[2];
                sprite.accX = (short) argValues[3];
                sprite.accY = (short) argValues[4];
                break;
            }
            // --- 34 ---
            case 0x22: {
                AnimatedSprite sprite = spriteAt(argValues[0]);
                sprite.attributes[6] = 1;
                sprite.attributes[8] = (short) argValues[1];
                sprite.attributes[7] = (short) argValues[2];
                // Modes 1 and 2 both set state 4. Mode 0 sets state 0. In every known mode the
                // target is the current position, and the anchor records where the behaviour
                // started.
                switch (sprite.attributes[7]) {
                    case 0:
                        sprite.attributes[0] = 0;
                        sprite.targetX = sprite.posX;
                        sprite.targetY = sprite.posY;
                        break;
                    case 1:
                        sprite.attributes[0] = 4;
                        sprite.targetX = sprite.posX;
                        sprite.targetY = sprite.posY;
                        break;
                    case 2:
                        sprite.attributes[0] = 4;
                        sprite.targetX = sprite.posX;
                        sprite.targetY = sprite.posY;
                        break;
                    default:
                        break;
                }
                sprite.anchorX = sprite.posX;
                sprite.anchorY = sprite.posY;
                break;
            }
            // --- 35 ---
            case 0x23:
                forwardPoint(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 36 ---
            case 0x24:
                for (int k = 0; k < actors.length; k++) {
                    // With argument 0 = 0, every actor with attributes[6] == 1 is reset to 0.
                    // Otherwise only those whose attributes[9] is at or below 0 are updated.
                    if (argValues[0] == 0) {
                        if (actors[k].attributes[6] == 1) {
                            actors[k].attributes[1] = (short) argValues[0];
                        }
                    } else if (actors[k].attributes[6] == 1 && actors[k].attributes[9] <= 0) {
                        actors[k].attributes[1] = (short) argValues[0];
                    }
                }
                break;
            // --- 37 ---
            case 0x25: {
                AnimatedSprite sprite = spriteAt(argValues[0]);
                sprite.attributes[11] = (short) argValues[1];
                sprite.attributes[10] = (short) argValues[2];
                // sprite.linked must be non-null. Its animation is set and looped from the id just
                // stored in attributes[11].
                sprite.linked.setAnimation(sprite.attributes[11]);
                sprite.linked.attributes[1] = 1;
                sprite.linked.looping = true;
                break;
            }
            // --- 38 ---
            case 0x26: {
                int spriteIndex = argValues[0];
                int statIndex = argValues[1];
                int target = argValues[2];
                AnimatedSprite sprite = spriteAt(spriteIndex);
                dataTable[target] = sprite.stats[statIndex];
                break;
            }
            // --- 39 ---
            case 0x27:
                setUnitAttribute(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 40 ---
            case 0x28: {
                AnimatedSprite sprite = spriteAt(argValues[0]);
                Cell tail = slots[3];
                // Waypoints are stored as (code, value) pairs, two ints per point. Each pair
                // becomes a cell appended in order after slots[3].
                for (int k = 0; k < sprite.pointCount; k++) {
                    Cell cell = Cell.obtain();
                    cell.kind = (byte) mapTileType(sprite.waypoints[k << 1] & 0xFFFF);
                    cell.id = normalizeTileIndex(sprite.waypoints[k << 1]);
                    cell.value = sprite.waypoints[(k << 1) + 1];
                    tail.insertAfter(cell);
                    // tail moves to each new cell so the points keep their original order.
                    tail = tail.next;
                }
                startBattle(43, 184, 23, 272, 315);
                // startBattle must create activeDialog with this child nesting, or these lines
                // throw.
                activeDialog.children[0].children[0].values[0] = 0;
                activeDialog.children[1].children[0].values[0] = 0;
                frameInc = false;
                break;
            }
            // --- 41 ---
            case 0x29: {
                // Each record takes 7 ints in recordData. 448 / 7 = 64 records, matching
                // recordKinds and recordShorts; recordCount is never checked against 64.
                recordKinds[recordCount] = (byte) cmdType;
                int base = recordCount * 7;
                recordData[base + 0] = argValues[0];
                recordData[base + 1] = argValues[1];
                recordData[base + 2] = argValues[2];
                // Kinds 0x29 and 0x2D offset field 3 by baseOffset and mirror field 4 into
                // recordShorts. The other record kinds mirror field 0 unmodified.
                recordData[base + 3] = argValues[3] + baseOffset;
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordData[base + 6] = argValues[6];
                recordShorts[recordCount] = (short) argValues[4];
                recordCount++;
                break;
            }
            // --- 42 ---
            case 0x2A: {
                int base = recordCount * 7;
                recordKinds[recordCount] = (byte) cmdType;
                recordData[base + 0] = argValues[0];
                recordData[base + 1] = argValues[1];
                recordData[base + 2] = argValues[2];
                recordData[base + 3] = argValues[3];
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordData[base + 6] = argValues[6];
                recordShorts[recordCount] = (short) argValues[0];
                recordCount++;
                break;
            }
            // --- 43 ---
            case 0x2B: {
                int base = recordCount * 7;
                recordKinds[recordCount] = (byte) cmdType;
                recordData[base + 0] = argValues[0];
                // This kind fills only fields 0 to 4; fields 5 and 6 keep whatever an earlier
                // record left there.
                recordData[base + 2] = argValues[2];
                recordData[base + 1] = argValues[1];
                recordData[base + 3] = argValues[3];
                recordData[base + 4] = argValues[4];
                recordShorts[recordCount] = (short) argValues[0];
                recordCount++;
                break;
            }
            // --- 44 ---
            case 0x2C: {
                int base = recordCount * 7;
                recordKinds[recordCount] = (byte) cmdType;
                recordData[base + 0] = argValues[0];
                recordData[base + 1] = argValues[1];
                recordData[base + 2] = argValues[2];
                recordData[base + 3] = argValues[3];
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordData[base + 6] = argValues[6];
                recordShorts[recordCount] = (short) argValues[0];
                recordCount++;
                break;
            }
            // --- 45 ---
            case 0x2D: {
                recordKinds[recordCount] = (byte) cmdType;
                int base = recordCount * 7;
                recordData[base + 0] = argValues[0];
                recordData[base + 1] = argValues[1];
                recordData[base + 2] = argValues[2];
                recordData[base + 3] = argValues[3] + baseOffset;
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordShorts[recordCount] = (short) argValues[4];
                recordCount++;
                break;
            }
            // --- 46 ---
            case 0x2E:
                restoreUnits(false);
                break;
            // --- 47 ---
            case 0x2F:
                battleId = argValues[0];
                break;
            // --- 48 ---
            case 0x30: {
                int member = argValues[0];
                int bufferIndex = argValues[1];
                int target = argValues[2];
                AnimatedSprite sprite = party[member];
                dataTable[target] = sprite.buffers[bufferIndex];
                break;
            }
            // --- 49 ---
            case 0x31: {
                int unit = argValues[0];
                setSlotItem(unit, argValues[1], normalizeTileIndex(argValues[2]), argValues[3] == 1);
                updateActorStats(unit);
                break;
            }
            // --- 50 ---
            case 0x32: {
                int spriteIndex = argValues[0];
                int attrIndex = argValues[1];
                int target = argValues[2];
                AnimatedSprite sprite = spriteAt(spriteIndex);
                dataTable[target] = sprite.attributes[attrIndex];
                break;
            }
            // --- 51 ---
            case 0x33: {
                int spriteIndex = argValues[0];
                int attrIndex = argValues[1];
                int attrValue = argValues[2];
                AnimatedSprite sprite = spriteAt(spriteIndex);
                boolean wasActive = sprite.attributes[14] > 0;
                sprite.attributes[attrIndex] = (short) attrValue;
                // Clearing attribute 14 from a positive value to zero or below shifts the
                // animation back by 8, once, on that change only.
                if (wasActive && attrIndex == 14 && attrValue <= 0) {
                    sprite.animation -= 8;
                }
                break;
            }
            // --- 52 ---
            case 0x34: {
                int value = argValues[0];
                int slot = argValues[1];
                commandBytes[slot] = (byte) value;
                if (slot == 0) {
                    // Slot 0 in mode 11 with an event running starts a stage at once. The break
                    // leaves only this inner switch, and defaultMenu is not changed then.
                    if (eventBusy && currentMode == 11) {
                        stopMusic();
                        enterStage(value);
                        break;
                    }
                    defaultMenu = value;
                }
                break;
            }
            // --- 53 ---
            case 0x35:
                camShakeVelocity[2] = (short) argValues[0];
                camShakeVelocity[3] = (short) argValues[1];
                camShakeVelocity[4] = (short) argValues[2];
                camShakeVelocity[5] = (short) argValues[3];
                shakeTimer = argValues[4];
                break;
            // --- 54 ---
            case 0x36: {
                int member = argValues[0];
                int modifierIndex = argValues[1];
                int amount = argValues[2];
                int[] modifiers = party[member].modifiers;
                modifiers[modifierIndex] = amount + modifiers[modifierIndex];
                updateActorStats(member);
                break;
            }
            // --- 55 ---
            case 0x37: {
                int action = argValues[0];
                int param = argValues[1];
                switch (action) {
                    case 0:
                        startBattle(param, 184, 23, 272, 315);
                        Widget.state = 2;
                        comboCount = 0;
                        frameInc = false;
                        break;
                    case 1:
                        queueEvent(2, 0);
                        break;
                    case 2:
                        queueEvent(1, param);
                        break;
                    case 3:
                        queueEvent(3, 0);
                        break;
                    case 4:
                        queueEvent(0, param);
                        break;
                    case 5:
                        queueEvent(5, 0);
                        break;
                    case 6: {
                        clearHeadList();
                        Cell cell = Cell.obtain();
                        cell.id = param;
                        // The cell value is one past the stored lookup count for this id.
                        cell.value = lookupTable[param] + 1;
                        cellList.insertAfter(cell);
                        activeDialog = Widget.create();
                        activeDialog.init(52, 0, 0, 640, 360, true);
                        activeDialog.modal = true;
                        activeDialog.cell = cell;
                        setLoadMode((byte) 4);
                        frameInc = false;
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            // --- 56 ---
            case 0x38:
                sendCommand(argValues[0]);
                break;
            // --- 57 ---
            case 0x39: {
                int kind = argValues[0];
                int target = argValues[1];
                int amount = argValues[2];
                // Kind 4 with an existing positive lookup count spawns that count plus one;
                // otherwise the script amount is used.
                spawnEntity(target, kind, kind == 4 && lookupTable[target] > 0 ? lookupTable[target] + 1 : amount);
                break;
            }
            // --- 58 ---
            case 0x3A: {
                int resourceIndex = argValues[0];
                dataTable[argValues[1]] = resources[resourceIndex];
                break;
            }
            // --- 59 ---
            case 0x3B: {
                int member = argValues[0];
                int spriteId = argValues[1];
                party[member].spriteId = spriteId;
                break;
            }
            // --- 60 ---
            case 0x3C:
                modeFlag = argValues[0];
                frameInc = false;
                break;
            // --- 61 ---
            case 0x3D: {
                // Each event takes 5 ints in eventData, indexed by eventIndex; no bound is checked
                // here.
                int base = eventIndex * 5;
                eventKinds[eventIndex] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = argValues[3] + baseOffset;
                eventData[base + 4] = argValues[4];
                eventIndex++;
                break;
            }
            // --- 62 ---
            case 0x3E: {
                int base = eventIndex * 5;
                eventKinds[eventIndex] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventIndex++;
                break;
            }
            // --- 63 ---
            case 0x3F: {
                int base = eventIndex * 5;
                eventKinds[eventIndex] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = argValues[3] + baseOffset;
                eventData[base + 4] = argValues[4];
                eventIndex++;
                break;
            }
            // --- 64 ---
            case 0x40: {
                int base = eventIndex * 5;
                eventKinds[eventIndex] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = baseOffset + argValues[3];
                eventIndex++;
                break;
            }
            // --- 65 ---
            case 0x41: {
                int base = eventIndex * 5;
                eventKinds[eventIndex] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventIndex++;
                break;
            }
            // --- 66 ---
            case 0x42: {
                int flagIndex = argValues[0];
                int flagValue = argValues[1];
                // Script flag indices are offset by 99, so only 0 to 7 fit the 107-entry flags
                // array.
                flags[flagIndex + 99] = flagValue == 1;
                break;
            }
            // --- 67 ---
            case 0x43:
                setBattleMode(baseOffset + argValues[0], argValues[1] == 1, argValues[2] == 1, argValues[3], argValues[4]);
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 68 ---
            case 0x44: {
                int panel = argValues[0];
                int index = argValues[1];
                switch (panel) {
                    case 0:
                        menuIndex = index;
                        resetAnimation(hud, menuIndex);
                        break;
                    case 1:
                        menuIndex2 = index;
                        resetAnimation(subPanel, menuIndex2);
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                System.out.println("unhandle cmdType: " + cmdType);
                frameInc = false;
                break;
        }
        // The pointer always advances, including after jumps, which left it one short of the
        // target token for this reason.
        blockStart[i]++;
        // Reaching the start of the next script block (blockLength[i + 1]) ends this script. The
        // next command may run at once only if the block has not ended and the command did not
        // pause.
        if (blockStart[i] + blockLength[i] >= blockLength[i + 1]) {
            endCommand(i);
        } else {
            ret = frameInc;
        }
        return ret;
    }

    /**
     * Clears the pending hit pair and moves the slot to its end state: 9 for scripts of kind 2,
     * otherwise 8.
     */
    static void endCommand(int i) {
        hitSprite = null;
        hitTarget = null;
        if (kindTable[i] == 2) {
            scriptPos[i] = 9;
        } else {
            scriptPos[i] = 8;
        }
    }

    static void drawStageInfo(GraphicsCanvas g, Widget dialog) {
        int ty = dialog.position[1];
        int bx = 230;
        int by = rowHeight + 80;
        drawFrame(g, 16576718, bx, by, 180, 160, 6, 12, 7);
        // counters[1] is one-based, so alliesStart is its zero-based page. counters[2] selects the
        // frameTable group and the title.
        int alliesStart = counters[1] - 1;
        int alliesEnd2 = counters[2];
        // Group 0 has its own title when party[0].spriteId is 0 or 4; otherwise string 1303 +
        // group is used.
        String title = alliesEnd2 == 0 && party[alliesEnd2].spriteId == 0
                ? getString(1361) : (alliesEnd2 == 0 && party[alliesEnd2].spriteId == 4
                ? getString(1365) : getString(counters[2] + 1303));
        drawOutlinedText2(g, (new StringBuilder(String.valueOf(title))).append(getString(1458)).append(counters[1]).toString(), 320, ty + 5 + 0, 17, 0, 0);
        for (int i = 0; i <= 4; i++) {
            drawLabel(g, i + 1422, bx + 15, (i + 1) * rowHeight + (ty + 6), 20, 0, 0);
            // Each of the five rows shows the stored page's value on the left and the current
            // page's value on the right. Row values come from entries 3 to 7 of the frame.
            drawNumber(g, 98, false, frameTable[alliesEnd2][pageIndices[alliesEnd2]][i + 3], 280, ty + 5 + (i + 1) * rowHeight + 5, 20);
            hud.draw(g, 119, 326, ty + 5 + (i + 1) * rowHeight + 5);
            drawNumber(g, 98, false, frameTable[alliesEnd2][alliesStart][i + 3], 384, ty + 5 + (i + 1) * rowHeight + 5, 24);
        }
    }
}
