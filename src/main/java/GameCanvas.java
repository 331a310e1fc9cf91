import com.game.core.ui.GraphicsCanvas;
import com.game.core.ui.MenuItem;
import java.util.Random;

public class GameCanvas extends MenuItem
        implements Listener, Runnable {
    static Cell
            cellList;
    static boolean
            stateFlag;
    static int[][]
            unitStats;
    static Cell[]
            slots = new Cell[9];
    static GraphicsCanvas
            graphics = null;
    static boolean
            needsRedraw = false, keepRunning = true;
    static byte
            currentMode = 0, menuChoice = 0;
    static AnimatedSprite
            hud = null,
            party[] = null,
            actorQueue[] = new AnimatedSprite[8];
    static int
            actorQueueLen = 0, tickCounter = 0, resources[] = new int[9],
            frameDelay = 1, pointerX = -1, pointerY = -1, slotValues[] = new int[36],
            aliveCount = 0, activeCount = 0, aliveSlots[] = new int[4], activeSlots[] = new int[3];
    static String
            errorText = "";
    static boolean
            ok = false, inMenu = false;
    static Exception
            lastError = null;
    static String
            lastErrorMessage = null;
    static long
            frameStart = System.currentTimeMillis(), frameEnd = frameStart,
            animationTick = 0;
    static Random
            random = new Random();
    static Widget activeDialog = null, auxScreen = null;

    @Override
    public void run() {
        while (keepRunning) {
            frameStart = System.currentTimeMillis();
            // needsRedraw is set by hideNotify and cleared by showNotify, so game ticks and
            // rendering run only while the canvas is shown.
            if (!needsRedraw) {
                tickGame();
                renderFrame();
            } else if (!inMenu) {
                // Mode 16 is entered while hidden; the mode in force before it is kept in
                // menuChoice, and the check stops a repeated hide from overwriting it with 16
                // itself.
                if (currentMode != (byte) 16) {
                    menuChoice = currentMode;
                }
                setMode((byte) 16);
            }
            frameEnd = System.currentTimeMillis();
            // frameDelay holds only the work time of the last frame (tick plus render), not the 50
            // ms wait that follows it.
            frameDelay = (int) (frameEnd - frameStart);
            // wait until at least 50 ms have passed since the frame ended
            while (System.currentTimeMillis() - frameEnd < 50L) {
            }
        }
        // Reached only after keepRunning turns false; the loop itself never clears it.
        IMARPG5.instance.exit(true);
    }

    @Override
    protected void pointerPressed(int i, int j) {
        pointerX = i;
        pointerY = j;
        Widget.dispatchPointer(pointerX, pointerY);
    }

    @Override
    protected void pointerDragged(int i, int j) {
        // A drag only records the position; nothing is dispatched until the next press or release.
        pointerX = i;
        pointerY = j;
    }

    @Override
    protected void pointerReleased(int i, int j) {
        // -1 in both coordinates marks that no pointer is down; the release is dispatched with
        // these values rather than the release position.
        pointerX = -1;
        pointerY = -1;
        resetFlags();
        Widget.dispatchPointer(pointerX, pointerY);
    }

    @Override
    protected void keyPressed(int i) {
        bumpCounter(i);
    }

    @Override
    protected void keyRepeated(int i) {
    }

    @Override
    protected void keyReleased(int i) {
        toggleCellFlag(i);
    }

    @Override
    public void paint(GraphicsCanvas paramGraphics) {
        graphics = paramGraphics;
        graphics.attach(displayLink);
        try {
            runMenuState();
            drawCurrentScreen();
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            errorText = e.getMessage();
            System.out.println("s_strErr: " + errorText);
            e.printStackTrace();
            lastError = e;
            lastErrorMessage = "paint " + e.getMessage();
        }
        // animationTick counts paint calls, including those that threw.
        animationTick++;
    }

    public void setActive(boolean flag) {

    }

    @Override
    protected void hideNotify() {
        needsRedraw = true;
    }

    @Override
    protected void showNotify() {
        needsRedraw = false;
    }


    // ======== Battle Systems ========
    static int battleFlags[] = null, counters2[], battleResult = 0, eventResult = 0;

    static void updateBattleEvent(Widget eventMenu) {
        Widget actionListMenu = eventMenu.children[0];
        Widget headerMenu = eventMenu.children[1];
        Widget leaderPanelsMenu = eventMenu.children[2];
        Widget msgDlg = eventMenu.children[3];

        Widget actionList = actionListMenu.children[0],
                clist = leaderPanelsMenu.children[leaderPanelsMenu.childCount - 1],
                actionPanel = actionListMenu.children[0];

        int partySlot = slotValues[eventMenu.index];

        // States 4 and 5 restore the list and header label; -1 rewinds the list to the first cell
        // after cellList and closes the menu; any other state handles selections from the list,
        // target panel or message dialog.
        switch (actionListMenu.state) {
            case 4:
            case 5:
                actionListMenu.state = 0;
                actionListMenu.reset();
                headerMenu.values[1] = actionList.cell.id;
                headerMenu.setLabelWidth(measureText(getString(actionList.cell.id + 100), headerMenu.bounds[2], 1));
                break;

            case -1:
                actionListMenu.values[1] = 0;
                actionListMenu.state = 0;
                actionListMenu.finish();
                // cell and savedCell are both set so the list shows from the first entry, with
                // scrollOffset cleared to match.
                actionList.cell = cellList.nextCell;
                actionList.savedCell = cellList.nextCell;
                actionList.scrollOffset = 0;
                eventMenu.changed = true;
                actionList.refresh();
                break;

            default:
                if (actionListMenu.selected >= 0) {
                    // Column 5 of unitStats decides the flow: 0 or 2 opens the leader panels to
                    // pick a target; any other value returns to the list.
                    int i = unitStats[actionList.cell.id][5];
                    actionListMenu.selected = -1;
                    if (i == 0 || i == 2) {
                        headerMenu.changed = false;
                        leaderPanelsMenu.reset();
                        eventMenu.values[0] = actionList.cell.id;
                        leaderPanelsMenu.values[0] = 1;
                        actionListMenu.changed = false;
                        headerMenu.values[2] = 0;

                    } else {
                        headerMenu.changed = true;
                        headerMenu.values[2] = 1;
                        actionListMenu.reset();
                    }

                } else if (leaderPanelsMenu.state == -1) {
                    headerMenu.changed = true;
                    leaderPanelsMenu.state = 0;
                    if (leaderPanelsMenu.selected >= 0) {
                        headerMenu.changed = false;

                        // The leader panel index counts only living party members, so it is mapped
                        // through aliveSlots to the party index.
                        AnimatedSprite target = party[aliveSlots[leaderPanelsMenu.selected]];
                        applyMatchingEffects(eventMenu.values[0], target);
                        // The effect is consumed only when applyMatchingEffects left a non-zero
                        // counter; otherwise eventResult picks which message is shown and the item
                        // count is kept.
                        if (countNonZeroCounters() > 0) {
                            applyModifiers(target, 100, counters2);
                            spawnEntity(actionList.cell.id, 0, -1);
                            // One use is taken from the stack; at zero the entry is removed from
                            // the unit count and the list is rebuilt.
                            actionList.cell.count--;
                            clearCounters();
                            // With partySlot 0 the panel stays open while items remain; for any
                            // other slot the panel always closes after one use and message 1474 is
                            // shown.
                            if (partySlot == 0) {
                                if (actionList.cell.count > 0) {
                                    leaderPanelsMenu.reset();
                                } else {
                                    leaderPanelsMenu.changed = false;
                                    headerMenu.changed = true;
                                    headerMenu.values[2] = 1;
                                    actionList.units--;
                                    actionListMenu.reset();
                                    clearHeadList();
                                    copyItemList(partySlot, actionList, slots[0]);

                                    // After rebuilding, the selection and state are copied back
                                    // from the list so the menu keeps its place.
                                    if (actionPanel.selected != -1) {
                                        actionListMenu.selected = actionPanel.selected;
                                        actionListMenu.state = actionPanel.state;
                                    }

                                    if (actionPanel.cell != null)
                                        headerMenu.values[1] = actionPanel.cell.id;

                                }
                            } else {
                                leaderPanelsMenu.changed = false;
                                headerMenu.changed = true;
                                headerMenu.values[2] = 1;
                                actionList.units--;
                                actionListMenu.reset();
                                clearHeadList();

                                copyItemList(partySlot, actionList, slots[0]);

                                setupSlot(msgDlg, 1474, 0);


                                if (actionPanel.selected != -1) {
                                    actionListMenu.selected = actionPanel.selected;
                                    actionListMenu.state = actionPanel.state;
                                }

                                if (actionPanel.cell != null)
                                    headerMenu.values[1] = actionPanel.cell.id;

                                msgDlg.setDelay(20);
                            }
                        } else {
                            headerMenu.changed = false;
                            leaderPanelsMenu.reset();
                            clist.setDelay(20);
                            switch (eventResult) {
                                case 2:
                                    setupSlot(clist, 1466, 0);
                                    break;

                                case 8:
                                    setupSlot(clist, 1469, 0);
                                    break;

                                case 4:
                                    setupSlot(clist, 1467, 0);
                                    break;

                                case 3:
                                    setupSlot(clist, 1468, 0);
                                    break;
                            }
                        }
                    } else {
                        clearCounters();
                        actionListMenu.reset();
                        leaderPanelsMenu.changed = false;
                        headerMenu.values[2] = 1;
                    }
                } else if (msgDlg.state == -1) {
                    msgDlg.state = 0;
                    leaderPanelsMenu.state = 0;
                    leaderPanelsMenu.changed = false;
                    actionListMenu.reset();

                } else {


                    actionListMenu.values[0] = partySlot;
                    actionListMenu.values[1] = 0;
                    headerMenu.values[2] = 0;
                    // In states 4, 5 and 6 the list is only rebuilt for the slot; no panels are
                    // created.
                    if (eventMenu.state == 6 || eventMenu.state == 4 || eventMenu.state == 5) {

                        clearHeadList();
                        copyItemList(partySlot, actionList, slots[0]);
                        return;
                    }
                    if (eventMenu.selected >= 0) {
                        if (actionList.units > 0) {
                            actionListMenu.reset();
                            headerMenu.setLabelWidth(measureText(getString(actionList.cell.id + 100), headerMenu.bounds[2], 1));
                            slotValues[actionList.index] = 0;
                            headerMenu.values[2] = 1;
                            headerMenu.values[1] = actionList.cell.id;

                            actionListMenu.setLabelWidth(measureText(getString(0 + actionList.cell.id), 140, 0));

                            // Only as many rows as are both visible and filled are created.
                            // Example: capacity 6 with 4 units gives 4 rows, each 25 pixels tall
                            // starting 69 pixels below the menu top.
                            int max_ = Math.min(actionList.capacity, actionList.units);
                            for (int i = 0; i < max_; i++) {
                                Widget panel = Widget.create();
                                panel.setBounds(actionListMenu.bounds[0], actionListMenu.bounds[1] + 69 + i * 25, eventMenu.bounds[2], 25, 2, i);
                                actionList.addChild(panel);
                            }
                            actionList.layout();
                            return;
                        }
                    } else if (eventMenu.state == -1) {
                        // Closing resets the stored slot to 0 and rebuilds the list for slot 0
                        // before the menu finishes, so the next opening starts from the first
                        // slot.
                        slotValues[eventMenu.index] = 0;
                        clearHeadList();
                        copyItemList(0, actionList, slots[0]);
                        actionListMenu.values[0] = -1;
                        eventMenu.finish();
                        return;
                    }
                }
                break;
        }
    }

    static int randomInRange(int minimum, int maximum) {
        int delta = maximum - minimum;
        // The result lies in [minimum, maximum). Example: randomInRange(3, 7) gives 3 to 6.
        // maximum equal to minimum divides by zero. Math.abs of Integer.MIN_VALUE stays negative,
        // so in that one case the result can fall below minimum.
        int k = Math.abs(random.nextInt()) % delta;
        return k + minimum;
    }

    static int divide(int i, int j) {
        // Integer division truncates toward zero, e.g. divide(-7, 2) is -3; a zero divisor throws
        // ArithmeticException.
        return i / j;
    }

    static void drawPanel2(GraphicsCanvas graphics) {
        drawTab(graphics, 1);
    }

    static void drawIdlePanel(GraphicsCanvas graphics, Widget reserved) {
    }

    static void updateSelection(Widget menu) {
        // if nothing is selected, close the menu
        Widget childMenu = menu.children[0];

        if (childMenu.cell == null) {
            menu.finish();
        } else {

            menu.values[1] = 1;
            updateTimer(menu, 140, 10);
            // In states -1, 4 and 5 the result is passed upward even with no selection; in any
            // other state a negative selection leaves the menu open.
            if (childMenu.state != -1 && childMenu.state != 4 && childMenu.state != 5) {
                if (childMenu.selected < 0)
                    return;
            }
            menu.selected = childMenu.selected;
            menu.state = childMenu.state;
            (menu.parent.children[1]).values[1] = childMenu.cell.id;
            menu.setLabelWidth(measureText(getString(0 + childMenu.cell.id), 140, 0));
            menu.finish();
        }
    }

    static void updateTurn(Widget commandMenu) {
        Widget actionListMenu = commandMenu.children[0];
        Widget headerMenu = commandMenu.children[1];
        Widget leaderPanelsMenu = commandMenu.children[2];
        Widget msgDlg = commandMenu.children[3];

        Widget actionList = actionListMenu.children[0];

        int partySlot = slotValues[commandMenu.index];


        // When the leader panel was cancelled, the list and both labels are rebuilt first; with no
        // units left nothing else is handled.
        if (leaderPanelsMenu.state == -1) {

            if (actionList.units <= 0) {
                return;
            }
            clearHeadList();
            buildUnitList(slotValues[commandMenu.index], actionList, -1);
            headerMenu.values[1] = actionList.cell.id;
            // The header text id is the cell id plus 472 and the list label id is the cell id plus
            // 200; updateBattleEvent uses plus 100 and plus 0 for the same roles.
            headerMenu.setLabelWidth(measureText(getString(actionList.cell.id + 472), headerMenu.bounds[2], 1));
            actionListMenu.setLabelWidth(measureText(getString(actionList.cell.id + 200), 130, 0));
        }

        if (leaderPanelsMenu.state == 6) {
            leaderPanelsMenu.state = 0;
            leaderPanelsMenu.reset();
            headerMenu.values[1] = actionList.cell.id;
        } else {
            if (actionListMenu.state != 4 && actionListMenu.state != 5 && actionListMenu.state != 6) {
                if (actionListMenu.state == -1) {
                    actionListMenu.state = 0;
                    headerMenu.values[2] = 0;
                    actionListMenu.cell = cellList.nextCell;
                    actionList.savedCell = cellList.nextCell;
                    actionList.scrollOffset = 0;
                    actionList.refresh();
                } else if (actionListMenu.selected >= 0) { // selection check
                    leaderPanelsMenu.reset();
                    actionListMenu.selected = -1;
                    actionListMenu.changed = false;
                    headerMenu.values[2] = 0;
                    // values[0] is the slot plus 2; the other values are written by the panel and
                    // read back below in state 1.
                    leaderPanelsMenu.values[0] = slotValues[commandMenu.index] + 2;
                    leaderPanelsMenu.values[1] = actionList.cell.id;
                    queueAction(leaderPanelsMenu);
                } else {
                    // action Panel Handler
                    if (leaderPanelsMenu.state == 1) {
                        leaderPanelsMenu.state = 0;
                        int actionType = leaderPanelsMenu.values[0];
                        int casterSlot = leaderPanelsMenu.values[1];
                        int columnOrSlot = leaderPanelsMenu.values[2];
                        int cost = leaderPanelsMenu.values[3];
                        msgDlg.setDelay(20);
                        // The cost is paid only when resources[0] covers it; the spawnEntity calls
                        // then deduct the cost, take one from the caster slot and add one to the
                        // target.
                        if (resources[0] >= cost) {
                            spawnEntity(0, 2, -cost);
                            spawnEntity(casterSlot, 1, -1);
                            spawnEntity(columnOrSlot, 1, 1);
                            // values[1] is overwritten with the target so the queued action refers
                            // to the receiving slot.
                            leaderPanelsMenu.values[1] = leaderPanelsMenu.values[2];
                            queueAction(leaderPanelsMenu);
                            setupSlot(msgDlg, 1433, 0);
                            // Stats are refreshed for all four party positions, since both caster
                            // and target may have changed.
                            for (int i = 0; i < 4; i++) {
                                updateActorStats(i);
                            }
                            // State 6 makes the next call reset the panel and show the current
                            // cell id again.
                            leaderPanelsMenu.state = 6;
                            return;
                        } else {
                            leaderPanelsMenu.changed = true;
                            setupSlot(msgDlg, 1410, 0);
                            leaderPanelsMenu.state = 6;
                        }
                    } else if (leaderPanelsMenu.state == 2) {
                        leaderPanelsMenu.state = 0;
                        msgDlg.setDelay(20);
                        setupSlot(msgDlg, 1419, 0);
                        clearHeadList();
                        buildUnitList(slotValues[commandMenu.index], actionList, -1);
                        actionListMenu.units = actionList.units;
                        actionListMenu.changed = true;
                        leaderPanelsMenu.changed = false;
                    } else if (leaderPanelsMenu.state == -1) {
                        leaderPanelsMenu.state = 0;
                        actionListMenu.reset();
                        headerMenu.values[2] = 1;
                        clearHeadList();
                        buildUnitList(slotValues[commandMenu.index], actionList, -1);
                        actionListMenu.units = actionList.units;
                    } else {
                        actionListMenu.values[0] = partySlot;
                        actionListMenu.values[1] = 0;
                        if (commandMenu.state == 6 || commandMenu.state == 4 || commandMenu.state == 5) {
                            clearHeadList();
                            buildUnitList(slotValues[commandMenu.index], actionList, -1);
                            return;
                        }
                        if (commandMenu.selected >= 0) {
                            if (actionList.units > 0) {
                                slotValues[actionListMenu.index] = 0;
                                actionListMenu.reset();
                                headerMenu.values[2] = 1;
                                headerMenu.values[1] = actionList.cell.id;
                                headerMenu.setLabelWidth(measureText(getString(actionList.cell.id + 472), headerMenu.bounds[2], 1));
                                actionListMenu.setLabelWidth(measureText(getString(actionList.cell.id + 200), 130, 0));
                                int max_ = Math.min(actionList.capacity, actionList.units);
                                for (int i = 0; i < max_; i++) {
                                    Widget menuItem = Widget.create();
                                    menuItem.setBounds(actionListMenu.bounds[0], actionListMenu.bounds[1] + 69 + i * 25, commandMenu.bounds[2], 25, 2, i);
                                    actionList.addChild(menuItem);
                                }
                                actionList.layout();
                                return;
                            }
                        } else if (commandMenu.state == -1) {
                            clearHeadList();
                            slotValues[commandMenu.index] = 0;
                            buildUnitList(0, actionList, -1);
                            actionListMenu.values[0] = -1;
                            commandMenu.finish();
                            return;
                        }
                    }
                }
            } else {
                actionListMenu.reset();
                headerMenu.values[1] = actionList.cell.id;
                headerMenu.setLabelWidth(measureText(getString(actionList.cell.id + 472), headerMenu.bounds[2], 1));
            }
        }
    }

    static void drawBattleHud(GraphicsCanvas g) {
        // battleResult is a bit mask in which each bit turns one HUD layer on; layers are drawn in
        // the order written, so later ones cover earlier ones.
        if ((battleResult & 1) != 0) {
            // Four pieces are drawn at x = 0, 213, 426 and 640, i*640/3 rounded down.
            for (int i = 3; i >= 0; i--) {
                hud.drawAt(g, i * 640 / 3 + 0, 305, 92);
            }
        }
        if ((battleResult & 2) != 0) {
            int x = 45;
            // Each active member gets a 215-pixel column starting at x = 45; bit 8 also draws the
            // level, shown as stats[14] + 1, and two stat bars.
            for (int i = 0; i < activeCount; i++) {
                int slot = activeSlots[i];
                AnimatedSprite member = party[slot];
                int frame = member.spriteBase + 0;
                hud.drawAt(g, x + 0, 355, frame + 55);
                if ((battleResult & 8) != 0) {
                    hud.drawPart(g, 29, x + 50, 313);
                    drawNumber(g, 40, false, member.stats[14] + 1, x + 85, 313, 17);
                    hud.drawPart(g, 114, x + 48, 331);
                    hud.drawPart(g, 115, x + 48, 344);
                    drawStatBar(g, 0, member, x + 71, 336);
                    drawStatBar(g, 1, member, x + 71, 349);
                }
                x += 215;
            }
        }
        if ((battleResult & 0x100) != 0) {
            drawStatusPanel(g);
        }
        if ((battleResult & 0x200) != 0) {
            drawCommandPanel(g);
        }
        if ((battleResult & 0x800) != 0) {
            drawInfoPanel(g);
        }
        if ((battleResult & 0x400) != 0) {
            drawMessagePanel(g);
        }
        drawScene(g);
        auxScreen.paint(g);
        if ((battleResult & 0x20) != 0) {
            drawMenuLayer(g);
        }
        // Queued actors are advanced and drawn only while battleFlags[3] is 1, so animations pause
        // otherwise.
        if (battleFlags[3] == 1) {
            for (int i = 0; i < actorQueueLen; i++) {
                actorQueue[i].update();
                actorQueue[i].draw(g, 0, 0);
            }
        }
        if ((battleResult & 0x40) != 0) {
            activeDialog.paint(g);
        }
    }

    static void drawItemPanel(GraphicsCanvas g, Widget panel) {
        int x = panel.bounds[0];
        int y = panel.bounds[1] - 12;
        int w = panel.bounds[2];
        int h = panel.bounds[3];
        int selectedTab = panel.values[0];
        int mode = panel.values[1];
        int tabCount = panel.values[2];
        Widget list = panel.children[0];
        // The clip is reset to the full 640 by 360 area so the tabs above the panel are not cut
        // off.
        g.setClip(0, 0, 640, 360);
        // Tabs come from values[2] while icons come from aliveCount; both step 60 pixels but start
        // at x + 16 and x + 18.
        for (int i = 0; i < tabCount; i++) {
            int slot = aliveSlots[i];
            if (i == selectedTab) {
                drawIcon(g, 30, x + 16 + i * 60, y + 15, 2);
            } else {
                drawIcon(g, 33, x + 16 + i * 60, y + 15, 2);
            }
        }
        int offset = 0;
        for (int i = 0; i < aliveCount; i++) {
            drawIcon(g, party[aliveSlots[i]].iconId + 16, x + 18 + offset, y + 15, 2);
            offset += 60;
        }
        h -= 28;
        drawFrame(g, 16576718, x, y + 53, w, h, 6, 12, 7);
        drawLabel(g, 1504, x + 45, y + 55, 17, 0, 0);
        drawLabel(g, 1506, x + 190, y + 55, 17, 0, 0);
        int row;
        if (mode == 1) {
            // The highlighted row is the stored selection minus the scroll offset; it is drawn
            // only when it falls inside the visible rows.
            row = slotValues[panel.index] - list.scrollOffset;
            if (row >= 0 && row < list.capacity) {
                hud.drawAt(g, x + 10, y + 94 + row * 25, 23);
                drawHighlight(g, 63231, x + 3, row * 25 + (y + 53 + 25), w - 6, 22);
            }
        } else {
            // A row of -1 tells drawItemList that no row is highlighted.
            row = -1;
        }
        drawItemList(g, list.savedCell, 1205, list.capacity, row, 2, x + 20, y + 79, 200, 25, 140, panel.textOffset);
        if (mode == 1) {
            hud.drawAt(g, x + 16 + selectedTab * 60, y + 15, 100);
            hud.drawAt(g, 234, 308, 65);
            hud.drawAt(g, 386, 308, 64);
        }
    }
}
