import com.game.core.gfx.GraphicsCanvas;
import com.game.core.gfx.GameImage;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public class GameScreen extends com.game.core.gfx.MenuItem implements Listener, Runnable
{
    static Cell cellList;
    static byte[] keyState;
    static byte[] cellFlags;
    static short auxShort;
    static short camSpeedX;
    static short camSpeedY;
    static int shakeTimer;
    static GameImage backImage;
    static int[][][] frameTable;
    static int[][] animTable2;
    static String dataPath;
    static int[] chunkSizes;
    static int chunkCount;
    static DataInputStream dataStream;
    static int[][] rewardTable;
    static int maxBarValue;
    static int defaultMenu;
    static AnimatedSprite auxSprite;
    static Widget activeDialog = null;
    static Widget targetCountWidget = null;
    static AnimatedSprite actionPanel = null;
    static Cell[] slots = new Cell[9];
    static long animationTick = 0L;
    static AnimatedSprite hud = null;
    static AnimatedSprite actorAnim = null;
    static AnimatedSprite[] party = null;
    static int tickCounter = 0;
    static int viewY = 0;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int[] resources = new int[9];
    static long bytesRead = 0L;
    static int battleMode2 = 0;
    static int panelW = 0;
    static boolean dragging = false;
    static boolean autoMode = true;
    static int[] counters = new int[64];
    static AnimatedSprite playerActor = null;
    static AnimatedSprite[] actors2 = null;
    static int activeMask = 0;
    static int activeIndex = 0;
    static int battleResult = 0;
    static int drawFlags = 0;
    static int actionRadius = 0;
    static int[] slotValues = new int[36];
    static boolean hardMode;

    /**
     * The scan starts after the given cell, so that cell serves as a list head and is never copied
     * itself. A negative kind copies every entry; otherwise only entries of that kind are copied.
     */
    static void copyItemList(int kind, Widget widget, Cell cell)
    {
        Cell c = cellList;

        int copied = 0;

        while (cell.next != null)
        {
            cell = cell.next;

            if (((kind < 0) || ((cell.kind == kind))))
            {
                // Copies go into new cells chained after cellList. This means the widget walks its
                // own list rather than the source list.
                Cell save = Cell.obtain();
                save.index = cell.index;
                save.kind = cell.kind;
                save.count = cell.count;
                save.color = cell.color;
                c.append(save);
                copied++;
                c = save;
            }
        }

        // The widget is reset to the first copied entry, and its slot value is cleared to 0.
        widget.count = copied;
        widget.head = cellList.next;
        widget.current = widget.head;
        widget.step = 0;

        slotValues[widget.slot] = 0;
    }

    /**
     * A request made while a shake is still running is ignored. It neither restarts nor extends
     * the current shake.
     */
    static void queueShake(int i, short x, short y)
    {
        if (shakeTimer > 0)
        {
            return;
        }

        camSpeedX = x;
        camSpeedY = y;

        shakeTimer = i;
    }

    static void unlockSkills(int i, boolean addEvent)
    {
        AnimatedSprite a = party[i];
        int level = a.stats[14];

        // Every level from 0 through stats[14] inclusive is checked, so catching up after several
        // level gains unlocks all skills that were skipped.
        for (int s = 0; s <= level; s++)
        {
            int eff = frameTable[i][s][0];

            // A negative table entry means that level grants nothing. Effects for which
            // isSpawnable is true are skipped, so each one is spawned at most once.
            if (eff < 0) continue;
            if (a.isSpawnable(eff)) continue;

            a.spawnEffect(eff, 1);

            if (addEvent)
            {
                pushEvent(3, i, eff, 0);
            }
        }
    }

    static void setBattleMode(int mode, boolean auto, boolean drag, int panel, int state)
    {
        battleMode2 = mode;
        autoMode = auto;
        dragging = drag;
        panelW = panel;
        setGameState(3, state, 0);
    }

    static void resetAnimation(AnimatedSprite a, int t)
    {
        if (t >= 0)
        {
            a.setAnimation(t);
            a.setPosition(0, 0);
            a.looping = true;
        }
    }

    /**
     * Each m[j] that is positive is applied, scaled by scale percent. HP and MP changes are summed
     * first and clamped once at the end. For example, m[2] = 50, hpMax = 200 and scale = 150 give
     * 50 * 200 / 100 = 100, and then 100 * 150 / 100 = 150 HP.
     */
    static void applyModifiers(AnimatedSprite a, int scale, int[] m)
    {
        int hpMax = a.stats[5];
        int mpMax = a.stats[6];

        int hp = a.stats[3];
        int mp = a.stats[4];

        int dhp = 0;
        int dmp = 0;

        for (int j = 0; j < 23; j++)
        {
            if (m[j] > 0)
            {
                switch (j)
                {
                    case 1:
                        dhp += m[j] * scale / 100;
                        break;

                    case 2:
                        dhp += (m[j] * hpMax / 100) * scale / 100;
                        break;

                    case 3:
                        dmp += m[j] * scale / 100;
                        break;

                    case 4:
                        dmp += (m[j] * mpMax / 100) * scale / 100;
                        break;

                    case 6:
                        a.stats[17] = m[j] * scale / 100;
                        break;

                    case 5:
                        a.stats[16] = 0;
                        break;

                    case 19:
                        // This reuses j, so the outer loop ends after this case. Any entries after
                        // index 19 are not applied in the same call.
                        for (j = 28; j < 47; j++)
                        {
                            a.modifiers[j] = 0;
                        }
                        break;

                    case 22:
                        a.spawnEffect(m[j], 1);
                        break;
                }
            }
        }

        // The results are clamped to 0 through the stat maximum, so healing cannot go past full
        // and damage cannot drive a stat below 0.
        a.stats[3] = Math.max(0, Math.min(dhp + hp, hpMax));
        a.stats[4] = Math.max(0, Math.min(dmp + mp, mpMax));
    }

    private static void drawSelectionRing(AnimatedSprite a, GraphicsCanvas g)
    {
        int i = activeIndex;
        int n = ((actionRadius > 0)) ? actionRadius : countUnitsInTeam(actors2[i].stats[15]);

        // Visits up to n occupied slots, starting at activeIndex. The loop stops early when
        // nextFreeSlot returns a negative index.
        for (int j = 0; (j < n) && (i >= 0); i = nextFreeSlot(i, 1, true), j++)
        {
            if (((activeMask & (1 << i)) != 0) && ((drawFlags & 8) != 0))
            {
                a = actors2[i];

                if ((battleResult & 0x1000) != 0)
                {
                    // Maps stats[24] from 0..maxBarValue onto x = 202..388. For example, half of
                    // maxBarValue gives 202 + 93 = 295.
                    int bar = ((a.stats[24] * 186) / maxBarValue) + 202;

                    actionPanel.setPosition(bar, 25);
                    actionPanel.drawPieces(g, 0, 0);
                }

                // Adding animationTick % 2 makes the marker bob by 1 pixel each tick.
                actorAnim.drawPieces(g, -(a.anchorX + 3), -(a.anchorY + (a.stats[21] / 2) + 0 + ((int) animationTick % 2)));
            }
        }

        if ((playerActor.stats[15] == 0))
        {
            targetCountWidget.count = countUnitsInTeam(actors2[i].stats[15]);
            targetCountWidget.render(g);
        }
    }

    /**
     * A living actor takes each positive value unless the matching bit in stats[19] blocks it. A
     * negative value clears the effect even when that bit is set. An actor at 0 HP or below has
     * every effect in 28..46 cleared.
     */
    static void applyStatusFlags(AnimatedSprite a, Command cmd)
    {
        if (a.stats[3] > 0)
        {
            for (int i = 28; i < 47; i++)
            {
                if (cmd.values[i] > 0)
                {
                    if (((a.stats[19] & (1 << (i - 28)))) == 0)
                    {
                        a.modifiers[i] = cmd.values[i];
                    }
                }
                else if (cmd.values[i] < 0)
                {
                    a.modifiers[i] = 0;
                }
            }
        }
        else
        {
            for (int i = 28; i < 47; i++)
            {
                a.modifiers[i] = 0;
            }
        }
    }

    /**
     * If c is null, a new entry is created and linked into the chain for i. Otherwise amount is
     * added to the existing entry. A count at or below 0 removes and releases the entry. A
     * positive capacity caps the count, and a capacity of 0 or less means no cap.
     */
    static void addItemCount(Cell c, Cell temp, int i, int sectionIndex, int kind, int amount, int color, int capacity)
    {
        if (c == null)
        {
            c = Cell.obtain();
            c.kind = (byte) sectionIndex;
            c.index = i;
            c.count = amount;
            c.color = color;
            slots[kind].findChain(i).append(c);
        }
        else
        {
            c.count += amount;
        }

        if (c.count <= 0)
        {
            c.unlink();
            c.release();
        }
        else if (capacity > 0)
        {
            c.count = Math.min(c.count, capacity);
        }
    }

    static void drawTab(GraphicsCanvas g, int i)
    {
        switch (i)
        {
            case 0:
                drawMenuBar(g);
                break;

            case 1:
                drawHeader2(g);
                break;

            case 2:
                drawStatusBar(g);
                break;

            case 3:
                drawPanel(g);
                break;
        }
    }

    static void drawHighlight(GraphicsCanvas g, int color, int x, int y, int w, int h)
    {
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        // The clip is reset to the full 640x360 screen so that later drawing is not cut off.
        g.setClip(0, 0, 640, 360);
    }

    /**
     * The clip is the part of the viewport that overlaps the image rectangle. The image is drawn
     * shifted so that the point (x, y) appears at (imageX, imageY). Anchor 20 is TOP | LEFT.
     */
    static void drawClippedImage(GraphicsCanvas g, int x, int y, int w, int h, int imageX, int imageY)
    {
        int cx1 = tickCounter;
        int cy1 = viewY;
        int cx2 = tickCounter + screenWidth;
        int cy2 = viewY + screenHeight;

        int dstX2 = imageX + w;
        int dstY2 = imageY + h;

        if (cx1 < imageX) cx1 = imageX;
        if (cy1 < imageY) cy1 = imageY;
        if (cx2 > dstX2) cx2 = dstX2;
        if (cy2 > dstY2) cy2 = dstY2;

        g.setClip(cx1, cy1, cx2 - cx1, cy2 - cy1);
        g.drawImage(backImage, imageX - x, imageY - y, 20);
    }

    static void drawCountLabel(GraphicsCanvas g, int x, int y, int width, int align, int anchor, int index, int count)
    {
        drawOutlinedText2(g, "(" + (index + 1) + "/" + count + ")", x, y, width, align, anchor);
    }

    /**
     * c0 gives the corner sprite, c1 the top and bottom edge tile, and c2 the left and right edge
     * tile. A negative value skips that part and counts as zero size. Order matters here: the fill
     * goes first, then the edges, and the corners last so they sit on top.
     */
    static void drawFrame(GraphicsCanvas g, int color, int x, int y, int w, int h, int c0, int c1, int c2)
    {
        int top;
        int left;

        if (c0 >= 0)
        {
            left = hud.getFrameWidth(c0);
            top = hud.getFrameHeight(c0);
        }
        else
        {
            left = top = 0;
        }

        int bottom;

        if (c1 >= 0)
        {
            bottom = hud.getFrameHeight(c1);
        }
        else
        {
            bottom = 0;
        }

        int right;

        if (c2 >= 0)
        {
            right = hud.getFrameWidth(c2);
        }
        else
        {
            right = 0;
        }

        drawHighlight(g, color, right + x - 1, bottom + y - 1, -(right << 1) + w + 2, -(bottom << 1) + h + 2);
        g.setClip(left + x, y, w - (left << 1), h);

        if (c1 >= 0)
        {
            int tileWidth = hud.getFrameWidth(c1);

            // The edge tiles repeat while a full tile still fits. One more tile placed near the
            // far end covers whatever gap is left.
            for (int i = left + x; i < w + x - tileWidth; i += tileWidth)
            {
                hud.drawFrame(g, c1, i, y, 0);
                hud.drawFrame(g, c1, i, h + y - bottom, 1);
            }

            hud.drawFrame(g, c1, w + x - tileWidth - 4, y, 0);
            hud.drawFrame(g, c1, w + x - tileWidth - 4, h + y - bottom, 1);
        }

        if (c2 >= 0)
        {
            bottom = hud.getFrameHeight(c2);

            for (int i = top + y; i < h + y - bottom; i += bottom)
            {
                hud.drawFrame(g, c2, x, i, 0);
                hud.drawFrame(g, c2, x + w - right, i, 2);
            }

            hud.drawFrame(g, c2, x, h + y - bottom - 4, 0);
            hud.drawFrame(g, c2, x + w - right, h + y - bottom - 4, 2);
        }

        if (c0 >= 0)
        {
            hud.drawFrame(g, c0, x, y, 0);
            hud.drawFrame(g, c0, x + w - left, y, 2);
            hud.drawFrame(g, c0, x, h + y - top, 1);
            hud.drawFrame(g, c0, x + w - left, h + y - top, 3);
        }

        g.setClip(0, 0, 640, 360);
    }

    static void reserved()
    {
    }

    static void drawTiledIcons(GraphicsCanvas g, int i, int anchor, int count, int offset, int x, int y, int offsetx, int offsety, int active)
    {
        // Only the active index uses the base frame i + j. Every other index uses the frame
        // shifted by offset.
        for (int j = 0; j < count; j++)
        {
            if (active == j)
            {
                drawIcon(g, i + j, x, y, anchor);
            }
            else
            {
                drawIcon(g, i + j + offset, x, y, anchor);
            }

            x += offsetx;
            y += offsety;
        }
    }

    static void drawIconRow(GraphicsCanvas g, int x, int y, int dx, int dy, int frame, int count, int step, int active, int offset, int anchor)
    {
        drawFullScreen(g);

        AnimatedSprite a = hud;

        for (int i = 0; i < count; i++)
        {
            a.drawFrame(g, frame + (i * step) + ((i == active) ? offset : 0), x, y, anchor);
            x += dx;
            y += dy;
        }
    }

    static void drawSkillRow(GraphicsCanvas g, int x, int y, int dx, int dy, AnimatedSprite a, int frame, int count, int step, int active, int offset)
    {
        drawFullScreen(g);

        for (int i = 0; i < count; i++, x += dx, y += dy)
        {
            a.drawPiecesAt(g, x, y, frame + (i * step) + ((i == active) ? offset : 0));
        }
    }

    static void drawStatBar(GraphicsCanvas g, int stat, AnimatedSprite a, int x, int y)
    {
        int cur = 0;
        int max = 0;

        switch (stat)
        {
            case 0:
                cur = a.stats[3];
                max = a.stats[5];
                break;

            case 1:
                cur = a.stats[4];
                max = a.stats[6];
                break;

            case 2:
                cur = a.stats[1];
                max = a.stats[2];
                break;
        }

        // Gauge fill is given as a percentage. For example, 45 of 90 gives 50.
        drawGauge(g, stat, x, y, 80, (cur * 100) / max);
        drawNumber(g, 40, false, cur, x + 34, y - 7, 24);
        hud.draw(g, 30, x + 34, y - 7);
        drawNumber(g, 40, false, max, x + 40, y - 7, 20);
    }

    static void drawStatusIcons(GraphicsCanvas g, AnimatedSprite a)
    {
        for (int j = 0; j < 5; j++)
        {
            if (a.modifiers[j + 23] > 0)
            {
                // Up to five status icons are drawn 8 pixels apart, one for each positive modifier
                // from 23 to 27.
                hud.drawFrame(g, j + 109, j * 8 + a.posX - 16, a.posY + a.stats[21] - 10, 0);
            }
        }
    }

    static void drawLabelBox(GraphicsCanvas g, AnimatedSprite a, int x, int y)
    {
        hud.draw(g, 29, x, y);
        drawNumber(g, 40, false, a.stats[14] + 1, x + 30, y + 1, 24);
    }

    static void drawItemList(GraphicsCanvas g, Cell c0, int baseFrame, int count, int active, int mode, int x, int y, int textOffset, int lineHeight, int textWidth, int anchor)
    {
        String label = "";

        // Drawing stops after count rows, at the end of the list, or at an entry whose index is
        // below -1.
        for (int j = 0; (j < count) && (c0 != null) && (c0.index >= -1); j++, y += lineHeight)
        {
            int span = c0.color;
            int textShift;

            if (active == j)
            {
                // The active row is drawn in red (0xFF0000) and shifted by anchor.
                span = 16711680;
                textShift = anchor;
            }
            else
            {
                textShift = 0;
            }

            switch (mode)
            {
                case 0:
                    label = "" + c0.count;
                    break;

                case 1:
                    label = "" + animTable2[c0.index][2];
                    break;

                case 2:
                    // Mode 2 shows the value for the next level. It shows "--" when the current
                    // level's value is higher than the next one.
                    label = "" + animTable2[c0.index + 1][17];

                    if (animTable2[c0.index][17] > animTable2[c0.index + 1][17])
                    {
                        label = "--";
                    }

                    break;
            }

            if (c0.index >= 0)
            {
                drawTextAtWithFlags(g, c0.index + baseFrame, x, y, textWidth, GameScreen.lineHeight, 20, span, span, 0, textShift);
                drawOutlinedText2(g, label, x + textOffset, y, 24, span, span);
            }
            else
            {
                drawLabel(g, 1439, x, y + 0, 20, span, span);
            }

            c0 = c0.next;
        }
    }

    static void updateBattle(GraphicsCanvas g, Command cmd)
    {
        activeDialog.update();

        if (activeDialog == null)
        {
            counters[1]--;

            if (counters[1] > 0)
            {
                activeDialog = Widget.create();

                activeDialog.setIndex(counters[counters[1] - 1 + 0]);
                activeDialog.refresh = true;
                activeDialog.open();
            }
            else
            {
                cmd.state = 3;
            }
        }
    }

    static void drawBackground2(GraphicsCanvas g, Widget w)
    {
        drawHighlight(g, 0, 0, 0, 640, 360);
    }

    static void drawPair(GraphicsCanvas g, Widget w, int i0, int i1, int x, int alt, int y, int anchor)
    {
        if (i0 >= 0)
        {
            drawIcon(g, i0, x, y, anchor);
        }

        if (i1 >= 0)
        {
            drawIcon(g, i1, alt, y, anchor);
        }
    }

    /**
     * The four 1-pixel offset copies in the dark color make an outline. The main text is drawn
     * last so it sits on top. No outline is drawn when the two colors are equal.
     */
    static void drawOutlinedText(GraphicsCanvas g, String str, int x, int y, int anchor, int keyColor, int dark)
    {
        if (keyColor != dark)
        {
            g.setColor(dark);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x, y + 1, anchor);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
        }

        g.setColor(keyColor);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Lines are cut every stringWidth characters, not at word breaks. When max is 0 or less,
     * enough lines are drawn to cover the string. For example, 25 characters at a width of 10 give
     * 3 lines.
     */
    static void drawWrappedText(GraphicsCanvas g, String str, int x, int y, int anchor, int keyColor, int dark, int stringWidth, int start, int max)
    {
        int end = str.length();

        // by default draw enough lines to cover the whole string
        if (max <= 0)
        {
            max = end / stringWidth + 1;
        }

        for (int j = 0; (j < max) && (start < end); j++, start += stringWidth)
        {
            // The last line is shortened so drawSubstring does not read past the end of the
            // string.
            if (start + stringWidth >= end)
            {
                stringWidth = end - start;
            }

            // draw text outline on four sides if the colors differ
            if (keyColor != dark)
            {
                g.setColor(dark);
                g.drawSubstring(str, start, stringWidth, x - 1, y + lineHeight * j, anchor);
                g.drawSubstring(str, start, stringWidth, x + 1, y + lineHeight * j, anchor);
                g.drawSubstring(str, start, stringWidth, x, lineHeight * j + y - 1, anchor);
                g.drawSubstring(str, start, stringWidth, x, lineHeight * j + y + 1, anchor);
            }

            g.setColor(keyColor);
            g.drawSubstring(str, start, stringWidth, x, y + lineHeight * j, anchor);
        }
    }

    static void drawClippedText(GraphicsCanvas g, String str, int x, int y, int w, int h, int anchor, int keyColor, int dark, int align, int offset)
    {
        g.setClip(x, y, w, h);

        // shift the drawing origin inside the box to match the anchor
        if ((anchor & 8) != 0)
        {
            x += w;
        }
        else if ((anchor & 1) != 0)
        {
            x += w >> 1;
        }

        if ((anchor & 32) != 0)
        {
            y += h;
        }
        else if ((anchor & 2) != 0)
        {
            y += h >> 1;
        }

        switch (align)
        {
            case 0:
                drawOutlinedText2(g, str, x - offset, y, anchor, keyColor, dark);
                break;

            case 1:
                // The characters per line come from the box width divided by charWidth.
                drawWrappedText(g, str, x, y - offset, anchor, keyColor, dark, w / charWidth, 0, 0);
                break;
        }

        g.setClip(0, 0, 640, 360);
    }

    static void checkSkillUse(Command cmd)
    {
        AnimatedSprite a = actors2[cmd.targets[0]];

        a.looping = false;

        // The animation depends on stats[18]. For kinds 0, 2 and 4 it changes only when
        // cmd.values[6] is positive.
        switch (a.stats[18])
        {
            case 0:
            case 2:
            case 4:
                if (cmd.values[6] > 0)
                {
                    if (a.stats[22] != 3)
                    {
                        a.setAnimation(3);
                    }
                    else
                    {
                        a.setAnimation(8);
                    }
                }
                break;

            case 1:
                a.setAnimation(4);
                break;

            case 3:
                a.setAnimation(0);
                break;

            case 5:
                a.setAnimation(3);
                break;
        }
    }

    static void handleInput(Widget w)
    {
        // A tap on either button sets the slot value and the mode. If the widget has a choice of 0
        // or more, that choice takes precedence over the tap.
        if (inRect(295, 165, 50, 50))
        {
            slotValues[w.slot] = 0;
            hardMode = true;
        }
        else if (inRect(295, secondButtonY, 50, 50))
        {
            slotValues[w.slot] = 1;
            hardMode = false;
        }

        if (w.state == -1)
        {
            w.close();
        }
        else
        {
            if (w.choice >= 0)
            {
                if (w.choice == 0)
                {
                    hardMode = true;
                }
                else
                {
                    hardMode = false;
                }
            }

            if (hardMode)
            {
                enterStage(defaultMenu);
            }
            else
            {
                stopMusic();
            }
        }
    }

    /**
     * Each reward is added as three values: an item id offset by category, the amount currently
     * held (0 if none is held), and the level. Entries with a negative index are skipped.
     */
    static void loadEnemyParty(Widget w, int index)
    {
        Cell src = null;

        w.unit = index;
        w.cursor = 0;

        for (int i = 0; i <= 8; i += 2)
        {
            int idx = normalizeTileIndex(rewardTable[index][i]);

            if (idx >= 0)
            {
                int kind = mapTileType(rewardTable[index][i]);
                int level = rewardTable[index][i + 1];

                switch (kind)
                {
                    case 0:
                        w.addValue(idx + 0);
                        src = slots[0].findValue(idx);
                        break;

                    case 1:
                        w.addValue(idx + 200);
                        src = slots[2].findValue(idx);
                        break;

                    case 5:
                        w.addValue(idx + 1093);
                        src = slots[6].findValue(idx);
                        break;

                    case 6:
                        w.addValue(idx + 1334);
                        src = slots[8].findValue(idx);
                        break;
                }

                if (src == null)
                {
                    w.addValue(0);
                }
                else
                {
                    w.addValue(src.count);
                }

                w.addValue(level);
            }
        }

        // The last two reward pairs name resources. Kind 5 is skipped entirely.
        for (int i = 10; i <= 12; i += 2)
        {
            int kind = rewardTable[index][i];
            if (kind == 5) continue;
            int level = rewardTable[index][i + 1];

            switch (kind)
            {
                case 0:
                    w.addValue(1367);
                    w.addValue(resources[0]);
                    break;

                case 1:
                    w.addValue(1368);
                    w.addValue(resources[1]);
                    break;

                case 2:
                    w.addValue(1369);
                    w.addValue(resources[2]);
                    break;

                case 4:
                    w.addValue(1373);
                    w.addValue(resources[6]);
                    break;

                default:
                    break;
            }

            w.addValue(level);
        }
    }

    /**
     * The widget height is the wrapped text height plus 10 plus padding, and the widget is centred
     * on y = 180. For example, n = 40 and padding = 6 give a height of 56 and y = 152.
     */
    static void setupSlot(Widget w, int textId, int padding)
    {
        int n = measureText(getString(textId), w.bounds[2] - 10, 1);

        w.unit = textId;
        w.setWidth(n);
        w.bounds[3] = n + 10 + padding;
        w.bounds[1] = 180 - (w.bounds[3] >> 1);
    }

    /**
     * If the source list is empty, the destination is set to unit -1 with a count of 0.
     */
    static void copyCursor(Widget s, Widget d)
    {
        if (s.head != null)
        {
            int srcValue = s.head.index;

            d.unit = srcValue;
            d.count = s.head.count;
            d.flags[0] = checkEventConditions(srcValue) && meetsRequirements(srcValue) ? 1 : 0;
        }
        else
        {
            d.unit = -1;
            d.count = 0;
        }
    }

    /**
     * A negative value leaves the widget with an empty list.
     */
    static void linkCursor(Widget widget, Widget w, int value)
    {
        if (value >= 0)
        {
            w.head = slots[value].next;
        }
        else
        {
            w.head = null;
        }

        w.current = w.head;
        w.step = 0;

        slotValues[widget.slot] = 0;
    }

    /**
     * Writes value as 4 bytes, most significant first. For example, 0x01020304 gives
     * b[offset..offset+3] = 01 02 03 04. The unsigned shift lets negative values still yield
     * exactly four bytes.
     */
    static void writeInt(byte[] b, int offset, int value)
    {
        for (int i = 0; i < 4; i++)
        {
            b[offset + (3 - i)] = (byte) (value & 255);

            value = value >>> 8;
        }
    }

    /**
     * This is the 8-byte big-endian form of writeInt. The highest byte lands at b[offset] and the
     * lowest at b[offset + 7].
     */
    static void writeLong(byte[] b, int offset, long l)
    {
        for (int i = 0; i < 8; i++)
        {
            b[offset + (7 - i)] = (byte) (255L & l);

            l = l >>> 8;
        }
    }

    /**
     * This is the 2-byte big-endian form. 0x1234 gives b[i] = 0x12 and b[i + 1] = 0x34.
     */
    static void writeShort(byte[] b, int i, short s)
    {
        for (int j = 0; j < 2; j++)
        {
            b[i + (1 - j)] = (byte) (int) (s & 255);

            s = (short) (s >>> 8);
        }
    }

    static final void loadData(String filename)
    {
        bytesRead = 0L;

        try
        {
            // The file's first byte is the chunk count; every byte read after it adds to offset,
            // so once the loop ends offset is the length of the whole header.
            dataStream = new DataInputStream(MIDPHelper.b("".getClass(), filename));
            chunkCount = dataStream.readByte();
            bytesRead += 1L;

            int offset = 1;

            // Slot 0 is kept for the header length, so chunk i's size sits in slot i + 1.
            chunkSizes = new int[chunkCount + 1];

            // each chunk size is stored as a variable-length value, 7 bits per byte
            for (int i = 0; i < chunkCount; i++)
            {
                // Each size is stored low 7 bits first, and a set top bit means another byte
                // follows. For example, the bytes 0x96 0x01 give 0x16 + (1 << 7) = 150.
                for (int shift = 0;;)
                {
                    int b = dataStream.readUnsignedByte() & 255;

                    offset++;
                    bytesRead += 1L;
                    chunkSizes[i + 1] = (chunkSizes[i + 1] + ((b & 127) << shift * 7));
                    shift++;

                    if ((b & 128) == 0)
                    {
                        break;
                    }
                }
            }

            // Storing the header length here lets a reader find where chunk data begins without
            // reading the header again.
            chunkSizes[0] = offset;
            dataPath = filename;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }
    }

    /**
     * The stream holds the column count, then the row count, then one width code per column. After
     * that come the values column by column, so the result is indexed [row][column].
     */
    final static int[][] ReadIntArray2D(DataInputStream in)
    {
        int m = ReadValue(in, 1);
        int n = ReadValue(in, 1);
        int[][] ary = new int[n][m];
        byte[] colSizes = new byte[m];

        try
        {
            in.read(colSizes);
        }
        catch (IOException ex0)
        {
            ex0.printStackTrace();
        }

        for (int i = 0; i < m; i++)
        {
            for (int j = 0; j < n; j++)
            {
                // The width code picks how ReadValue reads each cell. A code other than 0, 1 or 2
                // leaves that cell at 0.
                switch (colSizes[i])
                {
                    case 0:
                        ary[j][i] = ReadValue(in, 0);
                        break;

                    case 1:
                        ary[j][i] = ReadValue(in, 1);
                        break;

                    case 2:
                        ary[j][i] = ReadValue(in, 2);
                        break;
                }
            }
        }

        return ary;
    }

    /**
     * Every entry is set to -1, which updateFlags turns into 0 on its next pass.
     */
    static void resetFlags()
    {
        for (int i = 0; i < cellFlags.length; i++)
        {
            cellFlags[i] = -1;
        }
    }

    /**
     * keyState takes each entry before it is advanced. A negative entry becomes 0, and a positive
     * one counts up each pass until it reaches 126.
     */
    static void updateFlags()
    {
        for (int j = 0; j < 20; j++)
        {
            keyState[j] = cellFlags[j];

            if (cellFlags[j] != 0)
            {
                if (cellFlags[j] < 0)
                {
                    cellFlags[j] = 0;
                }
                else if (cellFlags[j] < 126)
                {
                    cellFlags[j]++;

                    if (j >= 262144)
                    {
                        cellFlags[j] *= -1;
                    }
                }
            }
        }
    }
}
