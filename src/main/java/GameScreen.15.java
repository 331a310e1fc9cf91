import com.game.engine.ui.Display;
import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.MenuItem;
import com.game.engine.ui.Picture;

public class GameScreen extends MenuItem implements Listener, Runnable {

    static final int VIEW_W = 640;
    static final int VIEW_H = 360;
    static final int VIEW_TILES_X = 40; // VIEW_W / TILE_W
    static final int TILE_W = 16;
    static final int TILE_H = 16;

    static final int STATE_SCROLL = 0;
    static final int STATE_FADE   = 1;
    static final int STATE_FLASH  = 2;
    static final int STATE_BAR    = 3;
    static final int STATE_FULL   = 4;
    static final int STATE_TEXT   = 5;
    static final int STATE_FLASH2 = 6;

    static final int WIN_MAX = 5;

    static Display display;
    static Cell cellList;
    static byte backdropStyle;
    static int attackBonus;
    static int cursorPhase;
    static int cacheCount;
    static int cursorWidth;
    static short scrollX;
    static short scrollY;
    static GraphicsCanvas backGraphics;
    static Picture[] tileImages;
    static int[] rowIndex;
    static short[][] tileIndices;
    static byte[][] tileFlags;
    static int mapWidth;
    static int mapHeight;
    static boolean mapDirty;
    static boolean fading;
    static int[][] itemTable;
    static int[][] unitStats;
    static AnimatedSprite[] panelSprites;
    static int cachedScrollX;
    static int cachedEndX;
    static int cachedScrollY;
    static int cachedEndY;
    static int barHeight;
    static int menuCount;
    static int itemBarHeight;
    static Widget activeDialog = null;
    static int pendingSelection = 0;
    static int selectedIndex = -1;
    static AnimatedSprite actionPanel = null;
    static Cell[] slots = new Cell[9];
    static int selectedIndex2 = 0;
    static GraphicsCanvas graphics = null;
    static int[] itemCounts = new int[16];
    static int[] itemLevels = new int[16];
    static byte[] cursorMode = new byte[16];
    static short[] itemSlots = new short[16];
    static int[] resultTable = null;
    static int[] sectionLengths = null;
    static int[] sectionCounts = null;
    static int[] timerFlags = null;
    static int currentLayer2 = 0;
    static int mapPixelWidth = 0;
    static int mapPixelHeight = 0;
    static int cameraX = 0;
    static int screenOffset = 0;
    static int loadStep = 0;
    static byte gameState = 0;
    static byte nextState = 0;
    static byte transitionState = 0;
    static int[] dataTable = new int[140];
    static AnimatedSprite hud = null;
    static AnimatedSprite[] party = null;
    static int[] resources = new int[9];
    static boolean pendingReset = false;
    static boolean dirtyFlag = false;
    static boolean drawTilesEnabled = true;
    static int moveTargetX = -1;
    static int moveTargetY = -1;
    static int animDone = 0;
    static int animTimer = 0;
    static int headerId = 0;
    static int battleMode2 = 0;
    static int[] entryTextIds = new int[WIN_MAX];
    static int[] entryHeights = new int[WIN_MAX];
    static int panelX = 0;
    static int panelY = 0;
    static int panelW = 0;
    static int panelH = 0;
    static int textX = 0;
    static int textY = 0;
    static int innerWidth = 0;
    static int dragLimit = 0;
    static int delayTimer = 0;
    static boolean dragging = false;
    static int textPos = 0;
    static int activeIndex2 = 0;
    static AnimatedSprite playerActor = null;
    static AnimatedSprite[] actors2 = null;
    static AnimatedSprite[] actorsAlt = null;
    static int activeMask = 0;
    static int activeIndex = 0;
    static int[] actionSlots = new int[4];
    static int battleTarget = 0;
    static int battleResult = 0;
    static int drawFlags = 0;
    static int actionCost = 0;
    static int actionInfo = 0;
    static boolean battleActive = false;
    static int[] listCursor = new int[36];
    static int[] counters2;
    static int touchIndex;
    static int[] lastTarget;
    static byte lastMode;
    static AnimatedSprite[] cachedSprites;
    static boolean redrawPending;

    /**
     * Returns 1 only when (cx, cy) lies after (x, y). When cx equals x, the branch that would give
     * 0 tests the same condition as the one before it and cannot be reached, so equal points give
     * -1.
     */
    static int compare(int cx, int cy, int x, int y) {
		int result = -1;
		if (cx >= x) {
			if (cx > x) {
				result = 1;
			} else if (cy > y) {
				result = 1;
			} else if (cy > y) {
				result = 0;
			}
		}
		return result;
	}
    
    static void setUnitStat(int idx, int field, int value) {
        AnimatedSprite localActor = spriteAt(idx);

        localActor.setAttr(field, value);

        if (localActor.attrs[4] == 1) {
            if (pendingSelection == 2) {
                updateCamera();
            }
        }
    }
    
    static void startBattle(int type, int x, int y, int width, int height) {
        activeDialog = Widget.create();
        activeDialog.init(type, x, y, width, height, true);
        activeDialog.modal = true;
        touchIndex = 0;
        lastTarget[0] = -1;
        redrawPending = true;
        setLoadMode((byte) 4);
    }
    
    static void resetUnit(AnimatedSprite localActor) {
        localActor.attrs[14] = 0;
        localActor.attrs[15] = 0;
        localActor.animation -= 8;
        moveTargetX = -1;
	    moveTargetY = -1;
    }
    
    static void drawScene(GraphicsCanvas g) {
        byte z;
        // a pending reset in the full-screen state draws the next state once
        if (gameState == STATE_FULL && pendingReset) {
            pendingReset = false;
            z = nextState;
        } else {
            z = gameState;
        }
        switch (z) {
        case STATE_SCROLL:
            drawFrame(g);
            drawLayers(g);
            drawBackground();
            break;

        case STATE_FADE:
            drawFrame(g);
            drawBackground();
            drawTab(g, animTimer);
            break;

        case STATE_FLASH:
            // The wipe widens by one eighth of the view per load step and stops at full width from
            // step 8 on. For example, step 3 gives a width of 3 * 640 / 8 = 240.
            drawHighlight(g, 0, 0, 0, Math.min(loadStep, 8) * VIEW_W / 8, VIEW_H);
            break;
        case STATE_BAR:
            drawScene2(g);
            break;
        case STATE_FULL:
            // In the full-screen state the scene is drawn only when dirtyFlag is set, and the
            // dialog is painted on top of it.
            if (dirtyFlag) { drawFrame(g); dirtyFlag = false; }
            if (activeDialog != null) { activeDialog.paint(g); drawDialogOverlay(g); }
            break;

        case STATE_TEXT:
            drawTextScreen(g);
            drawBackground();
            break;
		case STATE_FLASH2:
            drawHighlight(g, 0, 0, 0, Math.min(loadStep, 6) * VIEW_W / 6, VIEW_H);
            break;
        default:
            break;
        }
    }
    
    static void drawPanel(GraphicsCanvas g, int x, int y) {
        hud.drawFrame(g, 37, x, y);
        drawNumber(g, 40, false, resources[0], x + 0xd, y + 0x2, 0x14);
    }
    
    static void drawItemPanel(GraphicsCanvas g, Widget source) {
        int paneX = source.bounds[0];
        int paneY = source.bounds[1];
        int paneW = source.bounds[2];
        int paneH = source.bounds[3];
        
        Widget activeSlot = source.children[0];

        // This is the row of the cursor within the visible part of the list. It sets where the
        // 30-pixel-high highlight sits.
        int selectedIdx = listCursor[source.cursorSlot] - activeSlot.scrollOffset;

        drawPanelFrame(g, 0xfcf0ce, paneX + 6, paneY + 32, paneW - 12, paneH - 38, 6, 12, 7);

        drawLabel(g, 1501, paneX + 20, paneY + 4, 20, 0, 0);
        drawLabel(g, 1505, paneX + 130, paneY + 4, 20, 0, 0);

        drawOverlayBox(g, 0xf6ff, paneX + 10, paneY + 41 + selectedIdx * 30, paneW - 20, 22);

        drawItemList(g, activeSlot.items, 1205, activeSlot.itemCount, selectedIdx, 1, paneX + 18,
                paneY + 38, 150, 30, 90, source.offsetY);

        hud.drawIcon(g, paneX + 20 + 10, paneY + paneH - 20, 0x40);
        hud.drawIcon(g, paneX + paneW - 60 + 10, paneY + paneH - 20, 0x41);
        hud.drawIcon(g, 480, 265, 0x45);
    }
    
    static void updateMenu2(Command source) {
    	boolean finished = true;
    	for (int i = 0; i < source.targetCount; i++) {
            if (!actors2[source.targets[i]].finished) {
                finished = false;
                break;
            }
        }
        if (finished) {
            source.state = 3;
        }
    }
    
    static void updateBuildMenu(Widget source) {
        Widget source2 = source.children[0];
        Widget warnWidget = source.children[1];
        Widget longTextWidget = source.children[2];
        Widget popupWidget = source.children[3];
        drawFlags = 0;
        longTextWidget.params[1] = source2.cell.id;
        setWidgetDelay(source, 90, 10);
        if (source2.selection >= 0) {
            battleTarget = source2.cell.id;
            Cell equipped = playerActor.inventory.get(actionSlots[1] + 1);
            // When an equipped slot is set, only the item already in it may be chosen.
            if (actionSlots[1] >= 0 && battleTarget != equipped.id) {
                rejectSelection();
            } else {
                int cost = unitStats[battleTarget][2];
                // a negative cost is paid from resources[0]
                if (cost < 0) {
                    if (resources[0] >= Math.abs(cost)) {
                        updateActionMenu(source);
                    } else {
                        setWidgetText(warnWidget, 1410, 0);
                        warnWidget.setDuration(20);
                    }
                } else if (playerActor.stats[4] >= cost) {
                    updateActionMenu(source);
                    if (playerActor.stats[15] == 0) {
                        battleResult |= 0x400;
                    }
                } else {
                    setWidgetText(warnWidget, 1448, 0);
                    warnWidget.setDuration(20);
                }
            }
        } else if (source2.state == 4 || source2.state == 5) {
            source.setContentHeight(measureText(getString(source2.cell.id + 791), 140, 0));
            longTextWidget.setContentHeight(measureText(getString(source2.cell.id + 875),
                    longTextWidget.bounds[2] - 10, 0));
        } else if (source2.state == -1) {
            source.close();
            source.removeChildren();
            source.detach();
        }
        // A finished warning about 1410 grants a gift item, but only while dataTable[3] is
        // positive. Setting the state to 0 stops the grant from repeating on the next update.
        if (warnWidget.state == -1 && warnWidget.textId == 1410 && dataTable[3] > 0) {
            warnWidget.state = 0;
            clearShopState();
            Cell gift = Cell.obtain();
            gift.id = 2;
            gift.count = 1;
            cellList.add(gift);
            popupWidget.init(52, 0, 0, 640, 360, false);
            popupWidget.cell = gift;
            popupWidget.show();
        }
    }
    
    static void setUnitCommand(int idx, int commandCode, int param) {
        spriteAt(idx).addPathStep((byte) commandCode, (short) param);
    }
    
    static void setTimer(int index, int length, int count, int flag) {
        resultTable[index] = 5;
        sectionLengths[index] = length;
        sectionCounts[index] = count;
        timerFlags[index] = flag;
    }
    
    static void markUnitActive(AnimatedSprite unit) {
        unit.attrs[14] = 1;
        unit.attrs[15] = 1;
        // Animations 0–3 move to 8–11 and 4–7 move to 8–11 as well, so an active unit always ends
        // in the 8+ range. resetUnit undoes this by subtracting 8.
        if (unit.animation < 4) {
            unit.animation += 8;
        } else if (unit.animation < 8) {
            unit.animation += 4;
        }
    }
    
    static void drawMap(GraphicsCanvas g) {

        int scrollTileX = scrollX / TILE_W;
        // Integer division truncates toward zero, so a negative scroll that is not on a tile
        // boundary is moved down one tile. For example, -5 / 16 is 0, but the tile index needs to
        // be -1.
        if (scrollX < 0 && scrollX % TILE_W != 0) { scrollTileX--; }
        int scrollEndTileX = scrollTileX + VIEW_TILES_X + 0;

        int scrollTileY = scrollY / TILE_H;
        if (scrollY < 0 && scrollY % TILE_H != 0) { scrollTileY--; }
        // The vertical tile span comes from cameraX, not VIEW_H, and one extra row is added so a
        // partial bottom tile is covered. The height passed to drawTiledRect below is also
        // cameraX, so these two must agree.
        int scrollEndTileY = cameraX / TILE_H + scrollTileY + 1;
  		
        // A full redraw fills the whole visible tile range once and records it as the cached
        // range. Later frames only repaint the strips that scrolled in.
        if (mapDirty) {

            mapDirty = false;

            drawTileLayers(backGraphics, scrollTileX, scrollTileY, scrollEndTileX, scrollEndTileY);

            cachedScrollX = scrollTileX;
            cachedScrollY = scrollTileY;
            cachedEndX = scrollEndTileX;
            cachedEndY = scrollEndTileY;
        }

        // Only the newly exposed columns are repainted. Scrolling right redraws from past the old
        // end to the new end, and scrolling left redraws from the new start up to just before the
        // old start.
        if (cachedScrollX != scrollTileX) {
            int dirtyTileX;
            int dirtyTileEndX;

            if (cachedScrollX < scrollTileX) {
                dirtyTileX = cachedEndX + 1;
                dirtyTileEndX = scrollEndTileX;
            } else {
                dirtyTileEndX = cachedScrollX - 1;
                dirtyTileX = scrollTileX;
            }

            // The column strip uses the new vertical range, while cachedScrollY is still the old
            // value. The row check below then repaints any rows that were newly exposed.
            drawTileLayers(backGraphics, dirtyTileX, scrollTileY, dirtyTileEndX, scrollEndTileY);

            cachedScrollX = scrollTileX;
            cachedEndX = scrollEndTileX;
        }

        if (cachedScrollY != scrollTileY) {
            int dirtyTileY;
            int dirtyTileEndY;

            if (cachedScrollY < scrollTileY) {
                dirtyTileY = cachedEndY + 1;
                dirtyTileEndY = scrollEndTileY;
            } else {
                dirtyTileEndY = cachedScrollY - 1;
                dirtyTileY = scrollTileY;
            }

            drawTileLayers(backGraphics, scrollTileX, dirtyTileY, scrollEndTileX, dirtyTileEndY);

            cachedScrollY = scrollTileY;
            cachedEndY = scrollEndTileY;
        }

        // the back buffer wraps around, so the view may need up to four pieces
        int screenCornerX1 = (scrollX + mapPixelWidth) % mapPixelWidth;
        // Adding mapPixelHeight before the modulo keeps a small negative scrollY from giving a
        // negative remainder.
        int screenCornerY1 = (scrollY + mapPixelHeight) % mapPixelHeight;
        int screenCornerX2 = (scrollX + VIEW_W) % mapPixelWidth;
        int screenCornerY2 = (scrollY + cameraX) % mapPixelHeight;

        
        // When corner 2 is past corner 1 on both axes, the view fits in the buffer without
        // wrapping and one blit covers it.
        if (screenCornerX2 > screenCornerX1) {
            if (screenCornerY2 > screenCornerY1) {
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W, cameraX, 0, screenOffset);
            } else {
                // The piece above the wrap line is cameraX - screenCornerY2 tall. The rest comes
                // from buffer row 0 and is drawn that many rows lower on screen.
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W, cameraX - screenCornerY2, 0, screenOffset);
                drawTiledRect(g, screenCornerX1, 0, VIEW_W, screenCornerY2, 0, screenOffset + cameraX - screenCornerY2);

            }
        } else {
            if (screenCornerY2 > screenCornerY1) {
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W - screenCornerX2, cameraX, 0, screenOffset);
                drawTiledRect(g, 0, screenCornerY1, screenCornerX2, cameraX, VIEW_W - screenCornerX2, screenOffset);
            } else {
                // When both axes wrap, four pieces are drawn: top-left, bottom-left, top-right and
                // bottom-right of the wrap point.
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W - screenCornerX2, cameraX - screenCornerY2, 0, screenOffset);
                drawTiledRect(g, screenCornerX1, 0, VIEW_W - screenCornerX2, screenCornerY2, 0, screenOffset + cameraX - screenCornerY2);

                drawTiledRect(g, 0, screenCornerY1, screenCornerX2, cameraX - screenCornerY2, VIEW_W - screenCornerX2, screenOffset);
                drawTiledRect(g, 0, 0, screenCornerX2, screenCornerY2, VIEW_W - screenCornerX2, screenOffset + cameraX - screenCornerY2);

            }
        }
    }
    
    static void drawLoading(GraphicsCanvas g, int done, int total) {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
        for (int i = 0; i < 3; i++) {
        	panelSprites[i].draw(g, -120, -160);
        	panelSprites[i].update();
        }
        // The bar fills up to 122 pixels in proportion to done / total, so total must not be zero.
        drawHighlight(g, 0xff0000, 0xd7, 0x112, done * 122 / total, 4);
        // Integer percentage. For example, 7 of 20 gives 35%.
        drawOutlinedText2(g, String.valueOf(done * 100 / total) + "%", 290, 0x104, 0x21, 0xffffff, 0xffffff);
    }

    
    static void drawUnitCard(GraphicsCanvas g, Widget source) {
        Widget content = source.children[0];
        int paneX = source.bounds[0];
        int paneY = source.bounds[1];
        int paneW = source.bounds[2];
        int paneH = source.bounds[3];
        int selectedIndex = listCursor[source.cursorSlot] - content.scrollOffset;
        drawLabel(g, 1501, paneX + 20, paneY + 4, 20, 0, 0);
        drawLabel(g, 1502, paneX + 130, paneY + 4, 20, 0, 0);
        drawPanelFrame(g, 0xfcf0ce, paneX + 6, paneY + 32, paneW - 12, paneH - 38, 6,
                12, 7);
        drawOverlayBox(g, 0xf6ff, paneX + 10, paneY + 41 + selectedIndex * 30,
                paneW - 20, 22);
        drawItemList(g, content.items, 0, content.itemCount, selectedIndex, 0,
                paneX + 18, paneY + 38, 150, 30, 3 * 30, source.offsetY);
        hud.drawIcon(g, paneX + 20 + 10, paneY + paneH - 20, 0x40);
        hud.drawIcon(g, paneX + paneW - 60 + 10, paneY + paneH - 20, 0x41);
        hud.drawIcon(g, 480, 265, 0x45);
    }
    
    static void updateTask(Command source) {
        Command commandA = source.children[0];
        Command commandB = source.children[1];
        int localIndex = source.targets[0];
        AnimatedSprite localActor = actors2[localIndex];
        
        switch (source.phase) {
        case 1:
            applyModifiers(localActor, source.modifier, source.stats);

            applyDamage(source.skillId, source.targets[0], source.damage);
            commandA.finish();
            commandB.finish();
            source.phase = 0;
            // Missed hits only play the reaction animation when stats[18] is not 1.
            if ((source.damage == 0) && (localActor.stats[18] != 1)) {
                actorsAlt[localIndex].play(32);
            }
            break;
        case 2:
            if (source.isDone()) {
                applyStatusFlags(localActor, source);
                localActor.computeStats();
                Command scmd = Command.obtain();
                scmd.targets[0] = commandA.targets[0];
                scmd.setType(8, 0);
                source.append(scmd);
                source.phase = 3;
            }
            break;
        case 3:
            if (source.isDone()) {
                source.state = 3;
            }
            break;
        default:
            break;
        }
    }
    
    static void updateActionMenu(Widget source) {
        actionInfo = getActionFlags(1, battleTarget);
        activeMask = buildUnitMask(actionInfo);
        actionCost = unitStats[battleTarget][1];
        activeIndex = nextFreeSlot(activeIndex2, 1, true);

        int nextAction = 5;
        if ((actionInfo & 2) == 0) {
            nextAction = 6;
        }

        actionPanel.play(nextAction);
        source.close();
        source.removeChildren();
        source.detach();
        setStage(2);
    }
    
    static void setUnitAttribute(int param1, int param2, int param3) {
        AnimatedSprite localActor = party[param1];
        
        switch (param2) {
        case 1:
            localActor.stats[1] = param3;
            break;
        case 3:
            // Current values 3 and 4 are capped at their maximums, stats[5] and stats[6]. When a
            // maximum is lowered, the current value is not clamped here.
            localActor.stats[3] = Math.min(param3, localActor.stats[5]);
            break;
        case 4:
            localActor.stats[4] = Math.min(param3, localActor.stats[6]);
            break;
        case 5:
            localActor.stats[5] = param3;
            break;
        case 6:
            localActor.stats[6] = param3;
            break;
        case 7:
            localActor.stats[7] = param3;
            break;
        case 8:
            localActor.stats[8] = param3;
            break;
        case 9:
            localActor.stats[9] = param3;
            break;
        case 10:
            localActor.stats[10] = param3;
            break;
        case 11:
            localActor.stats[11] = param3;
            break;
        case 12:
            // Field 12 stores a 1-based level as 0-based, recomputes the stats, and restores
            // stats[1] to the new stats[0].
            localActor.stats[14] = param3 - 1;
            updateActorStats(param1);
            localActor.stats[1] = localActor.stats[0];
            unlockSkills(param1, false);
            break;
        case 13:
            localActor.stats[12] = param3;
            break;
        default:
            break;
        }
    }
    
    static void setSlotState(int index, int action, int value8, int value32) {
        int slotIndex = index;
        switch (action) {
        case 0:
            itemCounts[slotIndex] = value32;
            itemLevels[slotIndex] = value32;
            cursorMode[slotIndex] = 1;
            itemSlots[slotIndex] = (short) value8;
            // A negative slot value skips the write to dataTable. The value is cast to short
            // first, so the check is made on the stored value.
            if (itemSlots[slotIndex] >= 0) {
                dataTable[itemSlots[slotIndex]] = value32;
            }
            break;
        case 1:
            cursorMode[slotIndex] = 4;
            itemSlots[slotIndex] = (short) value8;
            break;
        case 2:
            cursorMode[slotIndex] = 3;
            itemSlots[slotIndex] = (short) value8;
            break;
        case 3:
            cursorMode[slotIndex] = 1;
            itemSlots[slotIndex] = (short) value8;
            break;
        case 4:
            cursorMode[slotIndex] = 0;
            itemCounts[slotIndex] = 0;
            itemSlots[slotIndex] = -1;
            break;
        default:
            break;
        }
    }
    
    static void resetUnitStats(AnimatedSprite localActor) {
        localActor.stats[23] = 100;
    }
    
    static void drawTiles(GraphicsCanvas g) {

        if (rowIndex == null) {
            return;
        }

        // currentLayer2 is offset by 2 when it indexes the per-layer arrays, so it must be at
        // least 2 whenever rowIndex is set.
        int tilesPerRow = rowIndex[currentLayer2 - 2];

        int startX = scrollX / TILE_W;
        int startY = scrollY / TILE_H;
        // The end is rounded up and the loops include it, so a tile that is only partly on screen
        // at the right or bottom edge is still drawn.
        int endX = divideRoundUp((scrollX + VIEW_W), TILE_W);
        int endY = divideRoundUp((scrollY + VIEW_H), TILE_H);

        if (drawTilesEnabled) {

            for (int tileY = startY; tileY <= endY; tileY++) {

                int drawY = tileY * TILE_H - scrollY;

                for (int tileX = startX; tileX <= endX; tileX++) {

                    int tileIndex = -1;

                    // Positions off the map keep tileIndex at -1 and are skipped. Negative tile
                    // entries in the layer also mean the cell is empty.
                    if (tileX >= 0 && tileX < mapWidth && tileY >= 0 && tileY < mapHeight) {
                        tileIndex = mapWidth * tileY + tileX;
                    }

                    // no tile here
                    if (tileIndex < 0 || tileIndices[currentLayer2 - 2][tileIndex] < 0) {
                        continue;
                    }

                    int drawX = tileX * TILE_W - scrollX;
                    // four 2-bit transform flags are packed into each byte
                    int flag = (tileFlags[currentLayer2 - 2][tileIndex / 4] >> ((3 - (tileIndex % 4)) * 2)) & 0x3;

                    
                    int sourceTileX = (tileIndices[currentLayer2 - 2][tileIndex] % tilesPerRow) * TILE_W;
                    int sourceTileY = (tileIndices[currentLayer2 - 2][tileIndex] / tilesPerRow) * TILE_H;
                    
                    // The clip is set to one tile, so drawRegion cannot paint past the tile. The
                    // clip is set back to the full view after the loops.
                    g.setClip(drawX, drawY, TILE_W, TILE_H);
                    g.drawRegion(tileImages[currentLayer2 - 2], sourceTileX, sourceTileY, TILE_W, TILE_H, flag, drawX, drawY, 0);
                }
            }
        }
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }
    
    static void drawTextWidget(GraphicsCanvas g, Widget source) {
        int x = source.bounds[0];
        int y = source.bounds[1];
        int width = source.bounds[2];
        drawTextBlock(g, source.textId, x + 5, y + 5, width - 10, source.textStyle, 0x11, 0, 0, 1, 0);
    }
    
    static void updateTaskList(Command source) {
        applySkill(source.skillId, source.targets[0], source.damage,
                source.level);
        source.collectStats();
        // Each command gets its own copy of the 47 collected counters, so refilling counters2
        // later does not change stats already recorded.
        System.arraycopy(counters2, 0, source.stats, 0, 47);

        Command commandA = Command.obtain();
        commandA.setType(4, 1);
        commandA.addTarget(source.targets[0]);
        commandA.collectStats();
        System.arraycopy(counters2, 0, commandA.stats, 0, 47);
        source.append(commandA);

        Command commandB = Command.obtain();
        commandB.setType(6, 1);
        commandB.addTarget(source.targets[0]);
        commandB.collectStats();
        System.arraycopy(counters2, 0, commandB.stats, 0, 47);
        source.append(commandB);
    }
    
    static void updateBuildMenuImpl(Widget source) {
        Widget source2 = source.children[0];
        Widget warnWidget = source.children[1];
        Widget longTextWidget = source.children[2];
        drawFlags = 0;
        warnWidget.params[1] = source2.cell.id;
        setWidgetDelay(source, 90, 10);
        if (source2.selection >= 0) {
            battleTarget = source2.cell.id;
            actionInfo = getActionFlags(2, battleTarget);
            activeMask = buildUnitMask(actionInfo);
            battleResult |= 0x200;
            if (activeMask == 0) {
                longTextWidget.show();
                longTextWidget.textId = 1387;
            } else {
                actionCost = itemTable[source2.cell.id][4];
                activeIndex = nextFreeSlot(activeIndex2, 1, true);
                actionPanel.play(6);
                setStage(2);
                setLoadMode((byte) 3);
                source.close();
                source.removeChildren();
                source.detach();
                setStage(2);
            }
        } else if (source2.state == 4 || source2.state == 5) {
            source.setContentHeight(measureText(getString(source2.cell.id + 0), 140,
                    0));
            warnWidget.setContentHeight(measureText(
                    getString(source2.cell.id + 875),
                    warnWidget.bounds[2] - 10, 0));
        } else if (source2.state == -1) {
            source.close();
            source.removeChildren();
            source.detach();
        }

    }
    
    static int findUnitIndex(int start, int n, int field, int val) {
        int unitIndex = -1;
        // The search only covers party members 0–3 and returns the n-th match (0-based) from start
        // onward, or -1 if there is none.
        for (int i = start; i < 4; i++) {
            AnimatedSprite localActor = party[i];
            if (localActor.attrs[field] == val) {
                if (n == 0) {
                    unitIndex = i;
                    break;
                }
                n--;
            }
        }
        return unitIndex;
    }

    static void updateSound() {
        if (fading) {
            switch (backdropStyle) {
            case 0:
            case 1:
        		stopMusic(4); break; 
            case 4: stopMusic(8); break;
            default: break;
            }
        }
    }
    
    static void setResource(int which, int val) {
        resources[which] = val;
    }
    
    static void setGameState(int dir, int size, int targetState) {
        int i = 0;
        animTimer = dir;
        animDone = 0;

        switch (dir) {
        case 0:
            loadScrollText(battleMode2, 600, size);
            positionHud();
            break;
        case 1:
            loadScrollText(battleMode2, VIEW_W, size);
            panelW = textPos + 30;
            panelH = 40;
            // Centres the panel, using a shift to halve the width. For example, textPos 200 gives
            // panelW 230 and panelX 320 - 115 = 205.
            panelX = VIEW_W / 2 - (panelW >> 1);
            panelY = VIEW_H / 2 - (panelH >> 1);
            textX = VIEW_W / 2 - (textPos >> 1);
            textY = VIEW_H / 2 - (textHeight >> 1);
            break;
        case 2:
            listCursor[15] = 0;
            itemBarHeight = measureText(getString(headerId), 624, 1);
            barHeight = itemBarHeight + 10;
            for (i = 0; i < menuCount; i++) {
                entryHeights[i] = measureText(getString(entryTextIds[i]), 624, 1);
                barHeight += entryHeights[i];
            }
            break;
        case 3:
            panelH = textHeight * size + 30;
            panelX = VIEW_W / 2 - (panelW >> 1);
            panelY = VIEW_H / 2 - (panelH >> 1);
            textX = panelX + 20;
            textY = panelY + 0xf;
            innerWidth = panelW - 40;
            dragLimit = panelH - 30;
            // A drag starts fully scrolled, at dragLimit. Otherwise it starts at the top.
            delayTimer = dragging ? dragLimit : 0;
            loadScrollText(battleMode2, innerWidth, size);
            break;
        default:
            break;
        }

        transitionState = (byte) targetState;
    }
    
    static void addUnit(AnimatedSprite localActor) {
        // lastMode is a byte used as the fill count, so entries past cachedSprites' length or 127
        // are not handled here.
        cachedSprites[lastMode] = localActor;
        lastMode++;
    }
    
    static void drawFrame(GraphicsCanvas graphics) {
    	if (battleActive) {
        	drawHighlight(GameScreen.graphics, 0, 0, 0, VIEW_W, VIEW_H);
        }
        drawMap(graphics);
        drawSprites(graphics);
        drawAllSprites(graphics);
        drawTiles(graphics);
        drawEffects(graphics);
        if (attackBonus > 0) {
            // The flash fires once every cursorWidth + 1 frames, and attackBonus counts the
            // flashes that are still left.
            if (cursorPhase >= cursorWidth) {
                drawHighlight(graphics, cacheCount, 0, 0, VIEW_W, VIEW_H);
                attackBonus--;
                cursorPhase = 0;
            } else {
            	cursorPhase++;
            }
        }
    }
    
    static void drawArrow(GraphicsCanvas g, Widget source) {
        int x = source.bounds[0];
        int y = source.bounds[1];
        int width = source.bounds[2];
        int height = source.bounds[3];
        g.setColor(0x00ff00);
        g.drawLine(x + 3, y + 252 - 56 + height - 208, x + 8, y + 260 - 56 + height - 208);
        g.drawLine(x + 8, y + 260 - 56 + height - 208, x + 20, y + 248 - 56 + height - 208);
        g.drawLine(x + 2, y + 252 - 56 + height - 208, x + 7, y + 260 - 56 + height - 208);
        g.drawLine(x + 8, y + 261 - 56 + height - 208, x + 20, y + 249 - 56 + height - 208);
        g.setColor(0xff0000);
        g.drawLine(x + 191 - 32, y + 249 - 56 + height - 208, x + 204 - 32, y + 261 - 56 + height - 208);
        g.drawLine(x + 190 - 32, y + 261 - 56 + height - 208, x + 204 - 32, y + 248 - 56 + height - 208);
        g.drawLine(x + 190 - 32, y + 249 - 56 + height - 208, x + 203 - 32, y + 261 - 56 + height - 208);
        g.drawLine(x + 191 - 32, y + 261 - 56 + height - 208, x + 205 - 32, y + 248 - 56 + height - 208);
    }
}
