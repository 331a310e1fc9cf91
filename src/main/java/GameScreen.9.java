import com.game.engine.ui.GameImage;
import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.MenuItem;
import java.io.DataInputStream;
import java.io.IOException;

public class GameScreen extends MenuItem implements Listener, Runnable
{
    static GameState gameState;
    static Cell freeCell;
    static byte[] keyState;
    static byte[] cellFlags;
    static int loadingProgress;
    static short scrollX;
    static short scrollY;
    static short scrollLayer;
    static short scrollOffsetX;
    static short scrollOffsetY;
    static int dialogTimer;
    static int shakeTimer;
    static GameImage[] tileImages;
    static DataInputStream animStream;
    static int[][] actorTable;
    static int[][] enemyTable;
    static int[][][] frameTable;
    static int[][] unitStats;
    static int[][] formationTable;
    static int[] chunkLens;
    static int numChunks;
    static DataInputStream dataInputStream;
    static int[][] itemTable;
    static int barHeight;
    static char[] textBuffer;
    static int menuCount;
    static int itemBarHeight;
    static int spawnCount;
    static Widget dialog = null;
    static Widget menu = null;
    static Widget auxScreen = null;
    static Widget battleDialog = null;
    static Widget commandItem = null;
    static AnimatedSprite selectedActor = null;
    static Cell[] cellLists = new Cell[9];
    static GraphicsCanvas graphics = null;
    static int[] counters = new int[16];
    static int[] direction = new int[16];
    static byte[] cursorMode = new byte[16];
    static short[] bindIndex = new short[16];
    static int flagBits = 0;
    static int selectedLevel = 0;
    static int sectionCount = 0;
    static int[] blockStart = null;
    static int[] scriptPos = null;
    static byte[] sectionTypes = null;
    static int[] kindTable = null;
    static int[] resultTable = null;
    static int[] sectionLengths = null;
    static int[] sectionCounts = null;
    static int[] blockLength = null;
    static short[] argTable = null;
    static short[] argStartTable = null;
    static short[] frameData = null;
    static short[] frameSizes = null;
    static int activeScript = -1;
    static int currentLayer2 = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int loadStep = 0;
    static byte currentMode = 0;
    static int sceneId = -1;
    static int[] dataTable = new int[140];
    static AnimatedSprite[] actors = null;
    static GameImage[] imageCache = null;
    static AnimatedSprite hud = null;
    static int actorCount = 0;
    static int bulletCount = 0;
    static AnimatedSprite[] party = null;
    static int eventCount = 0;
    static AnimatedSprite[] hudSprites = null;
    static int frameDelay = 1;
    static long usedMemory = 0L;
    static int pointerX = -1;
    static int pointerY = -1;
    static byte[] readBuffer = new byte[10240];
    static int moveTargetX = -1;
    static int moveTargetY = -1;
    static int controlIndex = 0;
    static int menuDone = 0;
    static int resultSlot = 0;
    static int menuScroll = 0;
    static int cameraH = 0;
    static int cameraY2 = 0;
    static int cameraW = 0;
    static int cameraZ = 0;
    static int[] entryHeights = new int[5];
    static int delayLimit = 0;
    static int delayTimer = 0;
    static boolean dragging = false;
    static int pendingMenu = -1;
    static int[] valueQueue = new int[64];
    static int queueSize = 0;
    static AnimatedSprite cursorSprite2 = null;
    static GameImage portraitImage = null;
    static int[] waveEnemies = new int[3];
    static int[] pageIndices = new int[4];
    static int actorQueueLen = 0;
    static int[] battleFlags = null;
    static AnimatedSprite[] actors2 = null;
    static AnimatedSprite[] actorsAlt = null;
    static AnimatedSprite battleBackdrop = null;
    static int lastLevel = 0;
    static int scriptPos2 = 0;
    static int turnCounter = 0;
    static int battleResult = 0;
    static int[] layoutHeights = new int[36];
    static int flaggedCount = 0;
    static int activeCount = 0;
    static int[] flaggedIndices = new int[4];
    static int[] activeIndices = new int[3];
    static byte[] stageTable;
    static boolean soundEnabled;
    static int[] lastTarget;
    static byte lastMode;
    static AnimatedSprite[] cachedSprites;

    static void clearKeyStates()
    {
        // Both arrays must hold at least 20 entries.
        for (int index = 0; index < 20; ++index)
        {
            keyState[index] = 0;
            cellFlags[index] = 0;
        }
    }

    /**
     * Slot 0 is skipped. A negative key state in slots 1 to 19 counts as pressed.
     */
    static final boolean hasPressedKey()
    {
        boolean pressed = true;

        for (int index = 1; index < 20; ++index)
        {
            if (keyState[index] < 0)
            {
                return pressed;
            }
        }

        pressed = false;
        return pressed;
    }

    static final void closePakStream()
    {
        try
        {
            // numChunks and chunkLens are only reset when close succeeds; on an IOException they
            // keep their old values.
            dataInputStream.close();
            dataInputStream = null;
            numChunks = 0;
            chunkLens = null;
            System.gc();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    static void updateSections()
    {
        for (int section = 0; section < sectionCount; ++section)
        {
            updateSlotState(section);
        }
    }

    static void loadScriptPak()
    {
        try
        {
            int section = 0;
            loadData("/script.pak");
            // The scene id picks which chunk of the pak holds this scene's script tables.
            loadChunk(sceneId);

            animStream = dataInputStream;

            // Sections are read as parallel tables in a fixed order: frame sizes, kinds, types,
            // frame counts, frames, then arguments. Reading any table out of order shifts every
            // later value.
            sectionCount = readValue(animStream, 1);

            blockStart = new int[sectionCount];
            kindTable = new int[sectionCount];
            sectionTypes = new byte[sectionCount];
            resultTable = new int[sectionCount];
            sectionLengths = new int[sectionCount];
            sectionCounts = new int[sectionCount];
            frameSizes = new short[sectionCount];
            // One extra entry so blockLength[i + 1] - blockLength[i] gives the frame count of
            // section i, including the last one.
            blockLength = new int[sectionCount + 1];
            scriptPos = new int[sectionCount];
            activeScript = -1;

            for (int index = 0; index < sectionCount; ++index)
            {
                frameSizes[index] = (short) readValue(animStream, 1);
            }

            for (int index = 0; index < sectionCount; ++index)
            {
                kindTable[index] = readValue(animStream, 0);

                // A section of kind 4 becomes the active script. If several have kind 4, the last
                // one read wins; if none does, activeScript stays -1.
                if (kindTable[index] == 4)
                {
                    activeScript = index;
                    scriptPos[activeScript] = 0;
                }
            }

            for (int index = 0; index < sectionCount; ++index)
            {
                sectionTypes[index] = (byte) readValue(animStream, 0);
            }

            int totalFrames = 0;

            // Running prefix sum of frame counts. For counts 3, 2, 4 this gives starts 0, 3, 5 and
            // a total of 9.
            for (int index = 0; index < sectionCount; ++index)
            {
                blockLength[index] = totalFrames;
                totalFrames = readValue(animStream, 1) + totalFrames;
            }

            blockLength[sectionCount] = totalFrames;
            frameData = new short[totalFrames];
            argStartTable = new short[totalFrames];

            for (int index = 0; index < totalFrames; ++index)
            {
                frameData[index] = (short) readValue(animStream, 1);
            }

            // Each frame's arguments start where the previous frame's arguments end
            short argOffset = 0;

            for (int index = 0; index < totalFrames; ++index)
            {
                argStartTable[index] = argOffset;
                // Each frame value indexes opcodeArgCounts, so a frame value outside that table
                // throws and aborts the whole load.
                argOffset += opcodeArgCounts[frameData[index]];
            }

            // The argument pool is sized from the opcode counts just summed, so it must be read
            // after frameData is complete.
            argTable = new short[argOffset];

            for (int index = 0; index < argTable.length; ++index)
            {
                argTable[index] = (short) readValue(animStream, 1);
            }

            // The stream is closed before the sections are prepared, so prepareSection cannot read
            // from the pak.
            closePakStream();

            animStream = null;

            for (; section < sectionCount; ++section)
            {
                prepareSection(section);
            }

            return;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    static void clearSectionData()
    {
        int index = 0;
        // frameData, argTable and argStartTable are not cleared here and stay in memory.
        blockStart = null;
        kindTable = null;
        sectionTypes = null;
        resultTable = null;
        sectionLengths = null;
        sectionCounts = null;
        frameSizes = null;
        blockLength = null;
        scriptPos = null;
        lastMode = 0;

        for (; index < 8; ++index)
        {
            cachedSprites[index] = null;
        }

        System.gc();
    }

    static void updateTimers()
    {
        // Only entries in cursor mode 1 change. A positive direction counts down, and zero or
        // negative counts up.
        for (int index = 0; index < 16; ++index)
        {
            if (cursorMode[index] == 1)
            {
                if (direction[index] > 0)
                {
                    --counters[index];
                }
                else
                {
                    ++counters[index];
                }

                // A negative bind index leaves the counter unbound; otherwise the counter value is
                // mirrored into dataTable every tick.
                if (bindIndex[index] >= 0)
                {
                    dataTable[bindIndex[index]] = counters[index];
                }
            }
        }
    }

    static void updateSprites()
    {
        int member = 0;
        actorCount = 0;
        bulletCount = 0;

        // Every actor is updated, but only visible ones with attribute 1 set to 1 and a sheet
        // other than 10 are queued for drawing. Attribute 1 is read before the update, so
        // visibility lags one tick.
        for (int index = 0; index < actors.length; ++index)
        {
            AnimatedSprite actor = actors[index];

            if (actor.attributes[1] == 1 && actor.sheet != 10 && actor.collidesWith(scrollX, scrollY, cameraY, cameraX))
            {
                addToSortedList(actor);
            }

            actor.update();
        }

        // The loop runs once, so only the controlled party member is queued for drawing; an index
        // of 4 or more queues nobody.
        for (int offset = 0; offset < 1; ++offset)
        {
            int partyIndex = controlIndex + offset;

            if (partyIndex >= 4)
            {
                break;
            }

            AnimatedSprite actor = party[partyIndex];

            if (actor.attributes[1] == 1 && actor.collidesWith(scrollX, scrollY, cameraY, cameraX))
            {
                addToSortedList(actor);
            }
        }

        for (; member < party.length; ++member)
        {
            if (party[member] != null)
            {
                party[member].update();
            }
        }

        if (selectedActor != null)
        {
            // With no pending move target, the leader resets and the other members snap to its
            // position.
            if (moveTargetX < 0 && moveTargetY < 0)
            {
                selectedActor.resetState();
                syncSpriteCameras();
            }
            else
            {
                moveToward(selectedActor);
            }
        }
    }

    static void deselectActor()
    {
        selectedActor = null;
    }

    static void countPartyStates()
    {
        int member = 0;
        flaggedCount = 0;
        activeCount = 0;

        // The index arrays hold at most 4 flagged and 3 active members, so four members with
        // attribute 13 set to 1 would overflow activeIndices.
        for (; member < 4; ++member)
        {
            if ((party[member].attributes[12] & 1) != 0)
            {
                flaggedIndices[flaggedCount] = member;
                ++flaggedCount;
            }

            if (party[member].attributes[13] == 1)
            {
                activeIndices[activeCount] = member;
                ++activeCount;
            }
        }
    }

    static int findSwapIndex()
    {
        int slot = 1;

        // With several active members, spawn 0 maps to slot 1, spawn 1 maps to slot 0 and later
        // spawns keep their number; a lone member always takes slot 1. So the first two spawns are
        // placed in slots 1 and 0.
        if (activeCount > 1)
        {
            if (spawnCount != 0)
            {
                slot = spawnCount == 1 ? 0 : spawnCount;
            }
        }
        else
        {
            slot = spawnCount;
        }

        return slot;
    }

    static void syncSpriteCameras()
    {
        for (int member = 0; member < 4; ++member)
        {
            if (member != controlIndex)
            {
                // Every member except the controlled one follows the leader; this needs
                // selectedActor to be non-null.
                party[member].posX = selectedActor.posX;
                party[member].posY = selectedActor.posY;
            }
        }
    }

    static void positionHud()
    {
        int posY = 0;

        if (cameraH >= 0)
        {
            int posX;

            switch (cameraY2)
            {
                // Column 0 also moves the animation on by 5, which is added again on every call.
                case 0:
                    cameraZ += 5;
                    posX = 0;
                    break;

                case 1:
                    posX = 320;
                    break;

                case 2:
                    posX = 640;
                    break;

                default:
                    posX = 0;
                    break;
            }

            // Any other row value keeps posY at 0, the top of the screen.
            switch (cameraW)
            {
                case 3:
                    posY = 360;
                    break;

                case 4:
                    // Centers the panel vertically on the 360-pixel-tall screen: 180 minus half
                    // the panel height.
                    posY = 180 - (panelHeight >> 1);
                    break;

                case 5:
                    posY = 360 - panelHeight;
                    break;

                default:
                    break;
            }

            hudSprites[cameraH].setPosition(posX, posY);
            hudSprites[cameraH].setAnimation(cameraZ);
        }
    }

    static void resetPlayerSprites()
    {
        for (int member = 0; member < 4; ++member)
        {
            AnimatedSprite sprite = party[member];

            sprite.stats[14] = 0;

            for (int slot = 0; slot < 3; ++slot)
            {
                sprite.extras[slot] = -1;
            }

            for (int slot = 0; slot < 8; ++slot)
            {
                sprite.buffers[slot] = 0;
            }

            updateActorStats(member);
            sprite.stats[1] = 0;
            // Current values are restored to their maximums, stats 5 and 6.
            sprite.stats[3] = sprite.stats[5];
            sprite.stats[4] = sprite.stats[6];
            sprite.stats[15] = 0;
            sprite.stats[21] = -49;
            sprite.stats[13] = frameTable[member][0][11];
            sprite.stats[25] = actorTable[member][5];
        }
    }

    static void loadPortrait()
    {
        if (portraitImage == null)
        {
            try
            {
                portraitImage = GameImage.load("/png96");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The sprite is still created if the image load failed, and then it holds a null
            // image.
            cursorSprite2 = new AnimatedSprite(96, 96, 0, portraitImage, true);
            cursorSprite2.looping = true;
        }
    }

    static void unloadPortrait()
    {
        if (portraitImage != null)
        {
            portraitImage = null;
            cursorSprite2.releaseResources();
            cursorSprite2 = null;
        }
    }

    static void drawSceneLabel()
    {
        String label = "SCN:" + sceneId;
        // The label sits on the bottom line of the 360-pixel-tall screen, with 2 pixels of
        // padding.
        int top = 360 - (lineHeight + 2);
        int width = font.stringWidth(label) + 2;

        drawHighlight(graphics, 0, 0, top, width, lineHeight + 2);
        graphics.setColor(16777215);
        graphics.drawString(label, 0, top, 20);
    }

    static void drawMemoryStats()
    {
        drawHighlight(graphics, 0, 0, 360 - lineHeight * 4, 80, lineHeight * 4);
        graphics.setColor(16777215);

        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        graphics.drawString("" + usedMemory, 0, 360 - lineHeight * 4, 20);
        graphics.drawString("" + (totalMemory - freeMemory), 0, 360 - lineHeight * 3, 20);
        graphics.drawString("" + totalMemory, 0, 360 - lineHeight * 2, 20);

        // Below 10240 free bytes a collection is forced, and the memory used afterwards is shown
        // on the next frame.
        if (freeMemory < 10240L)
        {
            System.gc();
            usedMemory = totalMemory - Runtime.getRuntime().freeMemory();
        }

        int delay = frameDelay;

        if (delay != 0)
        {
            // The frame delay is treated as milliseconds per frame, so a delay of 50 shows 20.
            graphics.drawString("" + 1000 / delay, 0, 360 - lineHeight, 20);
        }
    }

    static void runStateStep() throws IOException
    {
        // Each call runs one loading step and then advances loadStep, spreading the battle setup
        // over 13 frames.
        int index = 0;

        switch (loadStep)
        {
            case 0:
                if (soundEnabled)
                {
                    stopMusic();
                }

                battleResult = 0;
                spawnCount = 0;
                actorQueueLen = 0;
                eventCount = 0;
                scriptPos2 = 0;
                turnCounter = 0;

                clearCounters();
                break;

            case 1:
                if (tileImages != null)
                {
                    // Only the first currentLayer2 tile images are dropped.
                    for (; index < currentLayer2; ++index)
                    {
                        tileImages[index] = null;
                    }
                }

                releaseBackBuffer();
                break;

            case 2:
                if (auxScreen == null)
                {
                    auxScreen = Widget.create();
                    auxScreen.setStyle(41);
                    auxScreen.active = true;
                }

                if (battleDialog == null)
                {
                    battleDialog = Widget.create();
                    battleDialog.setStyle(0);
                    auxScreen.addChild(battleDialog);
                }

                if (commandItem == null)
                {
                    commandItem = Widget.create();
                    commandItem.setup(40, 0, 0, 0, 0, true);
                }

                // This step creates a new panel and adds it to auxScreen every time it runs.
                lastTarget[0] = -1;
                Widget panel = Widget.create();
                panel.setStyle(52);
                panel.selection = 0;
                panel.active = false;
                auxScreen.addChild(panel);
                break;

            case 3:
                for (int slot = 0; slot < valueQueue.length; ++slot)
                {
                    valueQueue[slot] = 0;
                }

                for (int slot = 0; slot < 3; ++slot)
                {
                    // Column 0 of the formation row is skipped; columns 1 to 3 hold enemy ids, and
                    // a negative id marks an empty slot.
                    int enemyId = formationTable[battleFlags[2]][slot + 1];

                    if (enemyId >= 0)
                    {
                        // Enemy sheets start at 72. This matches the range of 72 to 95 that
                        // loadEnemyImages scans.
                        waveEnemies[slot] = enemyTable[enemyId][1] + 72;
                    }
                    else
                    {
                        waveEnemies[slot] = -1;
                    }

                    System.out.println("enemyID: " + enemyId);
                }

                scrollOffsetX = 0;
                scrollOffsetY = 0;
                shakeTimer = 0;
                dialogTimer = 0;
                dataTable[139] = 0;
                break;

            case 4:
                removeDeadSprites();
                break;

            case 5:
                loadEnemyImages();
                break;

            case 6:
                addPlayerSprites();
                break;

            case 7:
                loadPlayerImages();
                for (int slot = 0; slot < activeCount; ++slot)
                {
                    AnimatedSprite sprite = actors2[slot];
                    sprite.setImage(imageCache[sprite.sheet]);

                    if ((sprite.stats[16] & 1) != 0)
                    {
                        sprite.setAnimation(5);
                    }
                    else if (sprite.stats[3] < sprite.stats[5] / 3)
                    {
                        sprite.setAnimation(6);
                    }
                    else
                    {
                        sprite.setAnimation(0);
                    }

                    sprite.setPosition(sprite.anchorX, sprite.anchorY);
                    sprite.looping = true;
                }

                break;

            case 8:
                spawnPlayerSprites();
                break;

            case 9:
                for (int slot = 0; slot < 6; ++slot)
                {
                    actorsAlt[slot].finished = true;
                    actorsAlt[slot].looping = false;
                    actorsAlt[slot].setPosition(actors2[slot].anchorX, actors2[slot].anchorY);
                }

                battleBackdrop.finished = true;
                battleBackdrop.looping = false;
                battleBackdrop.setPosition(320, 180);
                break;

            case 10:
                actorCount = 0;
                bulletCount = 0;

                // The sorted list is rebuilt only from the spawned battle sprites.
                for (; index < spawnCount; ++index)
                {
                    addToSortedList(actors2[index]);
                }

                resetTurnState();
                break;

            case 11:
                loadBattlePak();
                System.out.println("载入战斗背景资源");
                break;

            case 12:
                lastLevel = -1;
                clearSelectedActor();
                auxScreen.active = false;
                setStage(12);
                setLoadMode((byte) 3);

                if (soundEnabled)
                {
                    // The break skips stopMusic, so music is stopped only when sound is off.
                    enterStage(stageTable[1]);
                    break;
                }

                stopMusic();
                break;

            default:
                break;
        }

        ++loadStep;
    }

    // Moves every cell of list 0 whose unit state is 0 or 1 to the end of list 5
    static void removeDeadSprites()
    {
        Cell tail = cellLists[5];
        Cell cell = cellLists[0].next;
        Cell following = cell;

        while (cell != null)
        {
            // A unit with state 0 or 1 is moved, and every other unit stays in list 0.
            if (unitStats[cell.typeId][5] != 1 && unitStats[cell.typeId][5] != 0)
            {
                cell = following.next;
                following = cell;
                continue;
            }

            // The successor is saved before unlinking, because unlink and the cleared links would
            // lose the rest of the list.
            following = following.next;
            cell.unlink();
            cell.prev = null;
            cell.next = null;
            tail.append(cell);
            // The tail pointer is moved forward so later cells stay in order after the appended
            // one.
            tail = tail.next;
            cell = following;
        }
    }

    static void loadEnemyImages()
    {
        for (int sheet = 72; sheet <= 95; ++sheet)
        {
            boolean needed = false;

            for (int slot = 0; slot < 3; ++slot)
            {
                if (waveEnemies[slot] == sheet)
                {
                    needed = true;
                    break;
                }
            }

            if (needed && imageCache[sheet] == null)
            {
                try
                {
                    imageCache[sheet] = GameImage.load("/png" + sheet);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    static void loadPlayerImages()
    {
        for (int member = 0; member < 4; ++member)
        {
            AnimatedSprite sprite = party[member];
            // Player sheets are offset by 66, matching the sheet that addPlayerSprites assigns.
            int sheet = sprite.sheet + 66 + 0;

            if (sprite.attributes[13] == 1 && imageCache[sheet] == null)
            {
                try
                {
                    imageCache[sheet] = GameImage.load("/png" + sheet);
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    static void addPlayerSprites()
    {
        for (int member = 0; member < 4; ++member)
        {
            AnimatedSprite source = party[member];
            pageIndices[member] = source.stats[14];

            if (source.attributes[13] == 1)
            {
                // The slot index depends on spawnCount, so it must be taken before spawnCount is
                // incremented.
                int slot = findSwapIndex();
                AnimatedSprite target = actors2[slot];

                target.sheet = source.sheet + 66;
                target.spriteId = target.sheet;
                // A single active member is always placed at position 1.
                target.anchorX = slotX[activeCount > 1 ? slot : 1];
                target.anchorY = slotY[activeCount > 1 ? slot : 1];
                target.copyStateFrom(source);
                target.attributes[15] = 0;

                for (int modifier = 0; modifier < 47; ++modifier)
                {
                    target.modifiers[modifier] = 0;
                }

                // A sprite with no HP (stat 3 of 0 or less) gets bit 0 of stat 16 set; other
                // sprites have every bit of that stat cleared.
                if (target.stats[3] <= 0)
                {
                    target.stats[16] |= 1;
                }
                else
                {
                    target.stats[16] = 0;
                }

                target.stats[20] = member;
                target.group.next = source.group.next;
                target.attributes[1] = 1;
                target.stats[22] = 0;

                ++spawnCount;

                // At most three party members are spawned.
                if (spawnCount >= 3)
                {
                    return;
                }
            }
        }
    }

    static byte getSlotState(int index)
    {
        int state = 1;
        AnimatedSprite member = party[index];

        if (member.attributes[13] == 1)
        {
            // An active member is turned inactive only when another is active too, so the last
            // active member cannot be removed.
            if (activeCount > 1)
            {
                party[index].attributes[13] = 0;
                state = 0;
            }
        }
        else if ((member.attributes[12] & 2) != 0)
        {
            state = 3;
        }
        else if (activeCount > 2)
        {
            state = 2;
        }
        else
        {
            member.attributes[13] = 1;
            state = 0;
        }

        return (byte) state;
    }

    static void drawTimerFrame(GraphicsCanvas g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        drawTimerBar(g, w.labels, 1334, w.itemCount, layoutHeights[w.kind] - w.margin, -1, x + 5, y + 8, 0, lineHeight, 125, w.frame);
    }

    static void advanceAnimation(Widget w)
    {
        if (keyPressed(264224))
        {
            ++w.frame;
            // The frame wraps at frameCount, so frameCount must not be zero.
            w.frame %= w.frameCount;
        }
    }

    static void queueValue(int value)
    {
        // No bounds check is made: a 65th value throws, because the queue holds 64.
        valueQueue[queueSize] = value;
        ++queueSize;
    }

    static void drawSpriteOverlay(GraphicsCanvas g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];

        if (w.selection >= 0)
        {
            drawTextAtWithFlags(g, w.selection + 1307, x + 5, y + 5, 20 + 176, 20 + 45, 20, 0, 0, 1, w.frame);
        }

        int piece;

        if (w.level > 1)
        {
            piece = 2;
        }
        else if (w.values[0] == 1)
        {
            piece = 1;
        }
        else
        {
            piece = 0;
        }

        hud.drawPiecesAt(g, x + width - 5, y + 5, 83 + piece);
    }

    static void runMenuState() throws IOException
    {
        updateFlags();

        switch (currentMode)
        {
            case 0:
                setMode((byte) 2);
                break;

            case 1:
                loadResources();
                setMode((byte) 3);
                break;

            case 2:
                setMode((byte) 1);
                break;

            case 3:
                loadNextStep();
                break;

            case 4:
                if (inRect(0, 290, 80, 70))
                {
                    postCmd(6);
                }
                else if (inRect(560, 290, 80, 70))
                {
                    postCmd(7);
                }

                // If both keys are pressed in the same frame, the first one, which turns sound on,
                // wins.
                if (keyPressed(262144))
                {
                    soundEnabled = true;
                    setMode((byte) 6);
                    break;
                }

                if (keyPressed(524288))
                {
                    soundEnabled = false;
                    setMode((byte) 6);
                }
                break;

            case 5:
                startStage();
                break;

            case 6:
                runStateStep2();
                break;

            case 7:
                if (dialog != null)
                {
                    dialog.update();
                    break;
                }

                if (menu != null)
                {
                    menu.update();
                }
                break;

            case 8:
                runLoadingStep();
                break;

            case 10:
                sceneId = selectedLevel;
                flagBits = 6;
                setMode((byte) 8);
                break;

            case 11:
                updateGame();
                break;

            case 13:
                if (keyPressed(1048575))
                {
                    setMode((byte) 6);
                }
                break;

            case 14:
                if (inRect(0, 290, 80, 70))
                {
                    postCmd(6);
                }

                if (keyPressed(264224))
                {
                    setMode((byte) 6);
                }
                break;

            case 16:
                doOnline();
                break;

            case 17:
                stopGame();
                break;

            case 19:
                if (dialog != null)
                {
                    dialog.update();
                }
                break;

            default:
                break;
        }
    }

    static void runMenuAction(int action)
    {
        switch (action)
        {
            case 0:
            {
                boolean touched = inRect(0, 0, 640, 360);

                if (cameraH >= 0)
                {
                    hudSprites[cameraH].advanceAnimation();
                }

                switch (pendingMenu)
                {
                    case 0:
                        if (keyPressed(64))
                        {
                            menuDone = 1;
                            pendingMenu = -1;
                        }

                        pointerX = -1;
                        pointerY = -1;
                        // These branches return directly and clear the pointer themselves, because
                        // they skip the reset at the end of the method.
                        return;

                    default:
                    {
                        int state = advanceState(touched);

                        if (touched)
                        {
                            if (state == 0)
                            {
                                menuDone = 1;
                            }
                            else
                            {
                                menuDone = 0;
                            }

                            pendingMenu = -1;
                        }

                        pointerX = -1;
                        pointerY = -1;
                        return;
                    }
                }
            }

            case 1:
            {
                boolean touched = inRect(0, 0, 640, 360);
                int state = advanceState(touched);

                if (state == 0)
                {
                    --delayTimer;
                }

                // The menu closes on a tap once the state has reached 0, or when the countdown
                // runs out.
                if (touched && state == 0 || delayTimer <= 0)
                {
                    menuDone = 1;
                }
                break;
            }

            case 2:
            {
                // Rows begin below the title bar inside a panel centered on the 360-pixel-tall
                // screen.
                int rowY = 180 - (barHeight >> 1) + (itemBarHeight + 5);

                for (int entry = 0; entry < menuCount; ++entry)
                {
                    // Each hit box is widened by 1 pixel above and below the entry.
                    if (inRect(8, rowY - 1, 610, entryHeights[entry] + 2))
                    {
                        dataTable[resultSlot] = entry;
                        menuScroll = 0;
                        menuDone = 1;
                        break;
                    }

                    rowY += entryHeights[entry];
                }
                break;
            }

            case 3:
                if (inRect(0, 290, 80, 70))
                {
                    postCmd(6);
                }
                else if (inRect(560, 290, 80, 70))
                {
                    postCmd(7);
                }

                if (dragging)
                {
                    int step;

                    if (keyHeld(524288))
                    {
                        step = 4;
                    }
                    else
                    {
                        step = 1;
                    }

                    // Holding both keys scrolls 16 times faster than holding neither.
                    int amount = keyHeld(264224) ? step * 4 : step;
                    delayTimer -= amount;
                }
                else
                {
                    advanceState(inRect(0, 0, 640, 360));

                    if (textBuffer == null)
                    {
                        menuDone = 1;
                    }
                }

                // The menu stays open until the key is held or the timer passes -delayLimit.
                if (!keyHeld(524288) && delayTimer >= -delayLimit)
                {
                    break;
                }

                menuDone = 1;
                break;

            default:
                break;
        }

        pointerX = -1;
        pointerY = -1;
    }

    static void drawPanel(GraphicsCanvas g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];
        int selection = w.selection;
        int digitWidth = hud.getFrameWidth(40);
        int rowY = y + listTop;

        drawLabel(g, selection + 1334, x + (width >> 1), y + 15, 17, 16777215, 0);
        drawLabel(g, itemTable[selection][29] + 1576, x + 10, y + subtitleTop, 20, 0, 0);

        // Values come in triples: label, current value, maximum. The current value is drawn in
        // color 255 once it reaches the maximum.
        for (int row = 0; row < w.valueCount; row += 3)
        {
            int color;

            if (w.values[row + 1] >= w.values[row + 2])
            {
                color = 255;
            }
            else
            {
                color = 0;
            }

            drawLabel(g, w.values[row], x + 20, rowY, 20, color, color);
            // The maximum is drawn right-aligned first, so its width places the separator and the
            // current value to its left.
            int numberWidth = drawNumber(g, 40, false, w.values[row + 2], x + width - 20, rowY + 15, 24) * digitWidth;
            hud.draw(g, 30, x + width - numberWidth - 24, rowY + 15);
            drawNumber(g, 40, false, w.values[row + 1], x + width - numberWidth - 25, rowY + 15, 24);
            rowY += lineHeight;
        }
    }
}
