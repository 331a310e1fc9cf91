/*
 * Builds and runs a pool of reusable UI widgets for a pointer-driven menu tree. initPool makes 64
 * Widget objects, popPool hands them out, and release returns them, recursing through children and
 * overlays. setScreen, reached through setup or setItem, resets a widget and runs a per-type build
 * step; that step sets the frame style, key masks and cursor slot in GameScreen.slotValues, and
 * pops sub-widgets as children, extras and tap overlays. Each update sends input to the focused
 * child, or, when focusIndex is negative, to handleInput, which hit-tests the overlays against the
 * static mouse position; it then calls the type's GameScreen routine and the extras. paint draws
 * the border, the type's GameScreen renderer and then the visible children on top. initPool must
 * run before any build, and setSprites before any border with frames is drawn.
 */
import javax.microedition.lcdui.Graphics;

public class Widget implements Listener {

    /**
     * Fixed number of widgets initPool creates. Every widget used comes from these 64, so all
     * builds open at one time, with their nested children and overlays, must together need no
     * more.
     */
    static final  int poolSize = 64;
    /**
     * Stack of free widgets: slots 0 through poolTop hold the ones not handed out. It is null
     * until initPool runs, so popPool or release before that throws NullPointerException.
     */
    private static Widget[] pool = null;
    /**
     * Index of the top free widget: 63 after initPool, and -1 once all 64 are handed out.
     */
    static int poolTop = 0;

    /**
     * Frame sheet that paintBorder reads frame sizes from and draws with. It is shared by every
     * widget.
     */
    static AnimatedSprite sprites       = null;
    /**
     * Checked at the end of each self-handled update. When it is set, that update clears it along
     * with holdFlag and skipFlag, so those flags last until the next such update.
     */
    static boolean pendingReset  = false;
    /**
     * Selects what applyEffect does with effectValue: 0 adds to delayCount, 1 writes the cursor, 2
     * and 3 raise holdFlag and skipFlag, 4 zeroes the cursor, and 5 sets mode. Any other value,
     * including the starting -1, does nothing.
     */
    static int effectType    = -1;
    static int effectValue   = -1;
    static boolean holdFlag  = false;
    /**
     * Read by handleInput in modes 1 and 2 as the signal that the widget is closing.
     */
    static boolean skipFlag  = false;
    /**
     * Number of handleInput calls in modes 1 and 2 that return at once. Each such call takes one
     * off.
     */
    static int delayCount    = 0;
    /**
     * Input mode for handleInput: 0 tests the tap overlays, and 1 and 2 ask GameScreen.pickAction.
     * Any other value reads no input at all.
     */
    static byte mode         = 0;
    /**
     * Last pointer position that hitTest compares against. Both coordinates are -1 after a tap is
     * used or a widget is dismissed.
     */
    static int mouseX        = -1;
    static int mouseY        = -1;
    static final int slotLimit = 2;

    int screenId;
    int type;
    /**
     * Holds x, y, width and height. It is null until setBounds runs and is set back to null by
     * clear.
     */
    int[] bounds;
    /**
     * Cell at the cursor in this widget's item list. moveCursor walks it by next or prev, one step
     * per index moved.
     */
    Cell head;
    /**
     * Cell at scrollOffset. The scroll actions in runFocusedAction step it together with
     * scrollOffset.
     */
    Cell selected;
    /**
     * Number that some builds set (1521, 1531, 1565). setScreen(44) passes it to
     * GameScreen.setViewport.
     */
    int code;
    /**
     * Index of the child that update forwards to. -1 means this widget handles its own input.
     */
    int focusIndex;
    int scrollOffset;
    /**
     * For a list, the number of entries the cursor moves over. For an overlay made by setItem, it
     * instead holds the key that runFocusedAction adds to scrollOffset.
     */
    int itemCount;
    int visibleCount;
    /**
     * For a list, the result of the last cursor step: 4 back, 5 forward, 6 wrap, -1 close, 0 none.
     * For an overlay, the tap action that setItem gave it.
     */
    int action;
    /**
     * Position in the parent's children (set by addChild) or in an owner's overlays (set by
     * addOverlay), whichever was set last. activate gives it to the parent as focusIndex.
     */
    int index;
    /**
     * Copy of GameScreen.confirmedIndex, taken in each handleInput call that does not close. It is
     * -1 after activate or setScreen.
     */
    int pendingResult;
    /**
     * Frames left before handleInput treats the widget as closing. update counts it down while it
     * is positive, and -1 turns it off.
     */
    int timer;
    int    dataCount;
    /**
     * Per-type values grown by addData. dataCount is the number of entries in use, and direct
     * writes such as data[2] do not change it.
     */
    int[]  data;
    /**
     * setTextExtent stores a measured text size in textExtent and restarts textScroll and
     * scrollTicks from 0. handleInput also zeroes textScroll on every cursor change.
     */
    int    textScroll;
    int scrollTicks;
    int textExtent;
    /**
     * Masks for the next, previous and select keys, in that order, as setKeyMasks stores them.
     */
    int[]       keyMasks;
    int[]       borderStyle;
    int         extraCount;
    /**
     * Up to two widgets that update runs after this widget's own handling. They are not painted or
     * released from this array.
     */
    Widget[]    extras;
    int         childCount;
    /**
     * Sub-widgets owned by this widget. They are painted after it, so they land on top, and
     * release releases them too. The array holds nine.
     */
    Widget[]    children;
    byte        overlayCount;
    /**
     * Tap areas made by setItem. runFocusedAction checks them in the order they were added, and
     * release frees them. The array holds 30.
     */
    Widget[]    overlays;
    Widget      parent;
    boolean visible;
    /**
     * When this is set and the widget has no parent, dismiss calls GameScreen.disposeOverlay.
     * setScreen clears it.
     */
    boolean hasDialog;
    /**
     * Chosen by setKeyMasks. It decides whether moveCursor wraps past the ends or clamps to them.
     */
    boolean wrapsAround;
    /**
     * Only initPool calls this private constructor, so every widget lives in the pool. The array
     * sizes fix the limits: 2 extras, 30 overlays and 9 children.
     */
    private Widget(){
        head = null;
        selected = null;
        extraCount = 0;
        extras = new Widget[2];
        overlayCount = 0;
        overlays = new Widget[30];
        childCount = 0;
        children = new Widget[9];
        borderStyle = new int[4];
        type = 0;
        action = 0;
        hasDialog = false;
        index = 0;
    }

    /**
     * Stores the pointer position for hitTest. runFocusedAction and dismiss pass -1, -1 so that
     * one tap acts only once.
     */
    static void setMouse(int x,int y){
        mouseX = x;
        mouseY = y;
    }

    // Takes a widget from the shared pool.
    static Widget popPool(){
        // Reads the top free widget and moves poolTop down. The slot keeps its reference until
        // release pushes over it. The widget still has its earlier type, borderStyle and visible
        // until a build sets them. After 64 pops that are not released, poolTop is -1 and the next
        // pop throws ArrayIndexOutOfBoundsException.
        Widget widget = pool[poolTop];
        poolTop--;
        return widget;
    }
	private void clearBorderStyle()
	{
		// -1 in every slot makes paintBorder skip all three frames and the fill.
		setBorderStyle(-1, -1, -1, -1);

	}

    private void buildQuantityBox()
    {
        // Two panes split the area below the title bar: the left half confirms (action 1) and the
        // right half closes (action 4).
        setBorderStyle(3, 4, 5, 16515028);
        screenId = 25;
        setKeyMasks(258, 16388, 264224, false);
        Widget okPane = popPool();
        Widget backPane = popPool();
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        // Example with the trade screen's bounds (245, 115, 150, 130): bounds[2] >> 1 is 75, so
        // the panes start at x 245 and 320, each 75 wide and 130 - titleBarHeight high.
        okPane.setItem(bounds[0], bounds[1] + titleBarHeight, bounds[2] >> 1, bounds[3] - titleBarHeight, 1, 0);
        backPane.setItem(bounds[0] + (bounds[2] >> 1), bounds[1] + titleBarHeight, bounds[2] >> 1, bounds[3] - titleBarHeight, 4, 0);
        // The two small buttons sit 80 px in from the left. nextBtn, at y + 10, steps forward
        // (action 6); prevBtn, 45 px below it, steps back (action 5).
        nextBtn.setItem(bounds[0] + 80, bounds[1] + 10, 20, 20, 6, 0);
        prevBtn.setItem(bounds[0] + 80, bounds[1] + 55, 20, 20, 5, 0);
        addOverlay(okPane);
        addOverlay(backPane);
        addOverlay(nextBtn);
        addOverlay(prevBtn);
    }

    private void buildPrompt()
    {
        screenId = 12;
        // Subtracting one from size() matches buildBuyList and buildSellList, which start their
        // items at the cell after the list's first.
        itemCount = GameScreen.slots[6].size() - 1;
        setBorderStyle(0, 1, 2, 15377486);
    }

    static boolean hitTest(int x, int y, int width, int height)
    {
        // All four tests are strict, so the edges miss. With x 184 and width 272, mouseX 185
        // through 455 hits, and 184 or 456 misses. A zero or negative size never hits, and the
        // reset value -1 misses any area whose x and y are -1 or more.
        return width > 0 && height > 0 && mouseX > x && mouseX < x + width && mouseY > y && mouseY < y + height;
    }

    static void setSprites(AnimatedSprite layersheet)
    {
        sprites = layersheet;
    }
    static void initPool(){
        // A second call returns early, so the pool and its widgets are made only once.
        if(pool!=null)
        {
            return;
        }
        // poolTop starts at the last slot, so popPool hands out index 63 first and index 0 last.
        pool = new Widget[poolSize];
        poolTop = poolSize - 1;
        for(int i=0;i<poolSize;i++){
            pool[i] = new Widget();
        }
    }

    /**
     * Moves the cursor from oldIndex to newIndex and walks head to match. Action becomes 5 for a
     * forward move, 4 for a backward one and 6 for a wrap. An unchanged index leaves action as it was.
     */
    void moveCursor(int oldIndex,int newIndex)
    {
        // With wrapping, stepping past either end jumps to the other end and returns before the
        // head walk, so head does not move on a wrap. Example: with itemCount 6, newIndex 6
        // becomes 0, and -1 becomes 5; both give action 6.
        if(wrapsAround)
        {
            if(newIndex < 0)
            {
                newIndex = itemCount - 1;
                action = 6;
                GameScreen.slotValues[screenId] = newIndex;
                return;
            }
            if(newIndex >= itemCount)
            {
                newIndex = 0;
                action = 6;
                GameScreen.slotValues[screenId] = newIndex;
                return;
            }
        }else{
            // Without wrapping, the index is clamped to 0..itemCount-1: itemCount 3 and newIndex 5
            // give 2. With itemCount 0, min(5, -1) is -1 and max then gives 0.
            newIndex = Math.max(0,Math.min(newIndex,itemCount-1));

        }
        // A delta of 0 changes neither head nor action, but slotValues[screenId] is still written.
        int delta = newIndex - oldIndex;
        GameScreen.slotValues[screenId] = newIndex;
        int l;
        if(delta > 0)
        {
            action = 5;
            if(head != null)
            {
                // The list must reach delta cells in this direction; meeting null before the last
                // step throws NullPointerException.
                for(l = 0; l < delta; l++)
                {
                    head = head.next;
                }
            }
        }else
        if(delta < 0)
        {
            action = 4;
            // Example: old 4 and new 1 give delta -3, so action is 4 and head steps three cells
            // back by prev.
            delta = Math.abs(delta);
            if(head != null)
            {
                for(l = 0; l < delta; l++)
                {
                    head = head.prev;
                }

            }
        }
    }

    void paint(Graphics g)
    {
        // Order is border, then the type's renderer, then extras, so each layer draws over the one
        // before. Type 44 draws GameScreen.textOverlay rather than this widget, and types with no
        // case here draw only the border.
        if(visible)
        {
            paintBorder(g);
            switch (type)
            {
                case 2:
                    GameScreen.drawConfirmBox(g, this);
                    break;
                case 37:
                    GameScreen.drawBuyPanel(g, this);
                    break;
                case 3:
                    GameScreen.drawQuantityPanel(g, this);
                    break;
                case 53:
                case 8:
                    GameScreen.drawTextWidget(g, this);
                    break;
                case 9:
                    GameScreen.drawStatsPanel(g, this);
                    break;
                case 10:
                    GameScreen.drawExperiencePopup(g, this);
                    break;
                case 19:
                    GameScreen.drawEquipPanel(g, this);
                    break;
                case 44:
                    GameScreen.drawTextOverlay(g, GameScreen.textOverlay);
                    break;
                case 11:
                    GameScreen.drawLevelUp(g, this);
                    break;
                case 12:
                    GameScreen.drawTitleBanner(g, this);
                    break;
                case 63:
                    GameScreen.drawCaptionWidget(g, this);
                    break;
                case 57:
                    GameScreen.drawSkillUpgrade(g, this);
                    break;
                case 46:
                    GameScreen.paintPanel(g, this);
                    break;
                case 4:
                    GameScreen.drawSoundSetting(g, this);
                    break;
                case 5:
                    GameScreen.drawOptionMenu(g, this);
                    break;
                case 6:
                    GameScreen.drawStatusPanel(g, this);
                    break;
                case 24:
                    GameScreen.drawTabPanel(g, this);
                    break;
                case 36:
                    GameScreen.drawDescriptionBar(g, this);
                    break;
                case 30:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 40:
                    GameScreen.drawSlots(g, this);
                    break;
                case 34:
                    GameScreen.drawInfoDialog(g, this);
                    break;
                case 31:
                    GameScreen.drawSystemMenu(g, this);
                    break;
                case 42:
                    GameScreen.drawHelpPage(g, this);
                    break;
                case 16:
                case 17:
                    GameScreen.drawFrameCorners(g, this);
                    break;
                case 47:
                    GameScreen.drawTimerFrame(g, this);
                    break;
                case 21:
                    GameScreen.drawEquipActions(g, this);
                    break;
                case 13:
                    GameScreen.drawTitleAndNext(g, this);
                    break;
                case 50:
                    GameScreen.drawPartyList(g, this);
                    break;
                case 23:
                    GameScreen.drawMemberSkills(g, this);
                    break;
                case 59:
                    GameScreen.drawShopMenu(g, this);
                    break;
                case 26:
                    GameScreen.drawPartyListPanel(g, this);
                    break;
                case 28:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 25:
                    GameScreen.drawUpgradePanel(g, this);
                    break;
                case 18:
                    GameScreen.drawHeroInfo(g, this);
                    break;
                case 27:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 38:
                    GameScreen.drawSellPanel(g, this);
                    break;
                case 32:
                    GameScreen.drawSkillList(g, this);
                    break;
                case 33:
                    GameScreen.drawBattleItems(g, this);
                    break;
                case 29:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 15:
                    GameScreen.drawClock(g, this);
                    break;
                case 58:
                    GameScreen.drawEndLabel(g, this);
                    break;
                case 41:
                    GameScreen.drawHints(g, this);
                    break;
                case 54:
                    GameScreen.drawInfoRow(g, this);
                    break;
                case 48:
                    GameScreen.drawSpriteOverlay(g, this);
                    break;
                case 39:
                    GameScreen.drawTabWidget(g, this);
                    break;
                case 51:
                    GameScreen.drawPanelItems(g, this);
                    break;
                case 52:
                    GameScreen.drawMenuForState(g, this);
                    break;
                case 22:
                    GameScreen.drawInfoPanel(g, this);
                    break;
                case 62:
                    GameScreen.drawPageWidget(g, this);
                    break;
                case 43:
                    GameScreen.drawTradeScreen(g, this);
                    break;
                case 7:
                    GameScreen.clearScreen(g, this);
                    break;
                case 35:
                    GameScreen.drawDescriptionWidget(g, this);
                    break;
                case 49:
                    GameScreen.drawPanel(g, this);
                    break;
                case 20:
                    GameScreen.drawEquipStats(g, this);
                    break;
                case 14:
                    GameScreen.drawStatusBanner(g, this);
                    break;
            }
            paintExtras(g);
        }
        // The child loop is outside the visible test, so visible children of a hidden widget still
        // paint. Each child's paint does the same for its own children.
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].visible)
            {
                children[i].paint(g);
            }
        }

    }

    /**
     * borderStyle holds the corner frame, the horizontal edge frame, the vertical edge frame and the
     * fill colour; a negative value skips that part. setSprites must have been called before any
     * frame index is 0 or more.
     */
    void paintBorder(Graphics g)
    {
        // Returns before any sprite call when bounds is unset or has no area.
        if (bounds == null) {
            return;
        }
        if (bounds[2] <= 0 || bounds[3] <= 0) {
            return;
        }
        int cornerFrame = borderStyle[0];
        int hEdgeFrame = borderStyle[1];
        int vEdgeFrame = borderStyle[2];
        int fillColor = borderStyle[3];
        int hEdgeHeight = 0;
        int vEdgeWidth = 0;
        int cornerWidth = 0;
        int cornerHeight = 0;
        // A negative frame leaves its size at 0, so the fill then runs to that edge. Example with
        // 8 px edges on bounds (184, 23, 272, 315): the fill starts at (192, 31) and is 256 by
        // 299.
        if (cornerFrame >= 0) {
            cornerWidth = sprites.getFrameWidth(cornerFrame);
            cornerHeight = sprites.getFrameHeight(cornerFrame);
        }
        if (hEdgeFrame >= 0) {
            hEdgeHeight = sprites.getFrameHeight(hEdgeFrame);
        }
        if (vEdgeFrame >= 0) {
            vEdgeWidth = sprites.getFrameWidth(vEdgeFrame);
        }
        int fillX = bounds[0] + vEdgeWidth;//left
        int fillY = bounds[1] + hEdgeHeight;
        int fillWidth = bounds[2] - (vEdgeWidth << 1);
        int fillHeight = bounds[3] - (hEdgeHeight << 1);
        // The clip is left at bounds on return, so the renderer that paint calls next works under
        // it unless that routine sets its own.
        g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        // The fill is drawn before the edges and corners so that they cover it.
        if (fillColor >= 0) {
            g.setColor(fillColor);

            g.fillRect(fillX, fillY, fillWidth, fillHeight);
        }
        if (hEdgeFrame >= 0) {

            // The top row starts after the corner width, which leaves that area for the corner
            // frames drawn last.
            int tileX = bounds[0] + cornerWidth;
            int topY = bounds[1];
            int tileWidth = sprites.getFrameWidth(hEdgeFrame);
            // Tiles only while a whole tile fits before the right end; the tile after the loop
            // covers the gap left at the end. The bottom row sits at fillY + fillHeight, one edge
            // height above the bottom.
            while (tileX < bounds[0] + bounds[2] - tileWidth){
                sprites.drawFrame(g, hEdgeFrame, tileX, topY, 0);
                sprites.drawFrame(g, hEdgeFrame, tileX, fillY + fillHeight, 1);

                tileX += tileWidth;
            }

            // The closing tiles go tileWidth plus 6 px left of the right edge, wherever the loop
            // stopped, so they can overlap the last loop tile.
            sprites.drawFrame(g, hEdgeFrame, bounds[2] + bounds[0] - tileWidth - 6, topY, 0);
            sprites.drawFrame(g, hEdgeFrame, bounds[2] + bounds[0] - tileWidth - 6, fillY + fillHeight, 1);
        }
        if (vEdgeFrame >= 0) {
            int leftX = bounds[0];
            int tileY = bounds[1] + cornerHeight;
            int tileHeight = sprites.getFrameHeight(vEdgeFrame);

            // The left column sits at bounds[0] and the right one at fillX + fillWidth, one edge
            // width in from the right. Tiling runs while a whole tile fits above the bottom, and
            // the final pair sits 4 px above a flush tile.
            while (tileY < bounds[1] + bounds[3] - tileHeight){
                sprites.drawFrame(g, vEdgeFrame, leftX, tileY, 0);
                sprites.drawFrame(g, vEdgeFrame, fillX + fillWidth, tileY, 2);
                tileY += tileHeight;
            }
            sprites.drawFrame(g, vEdgeFrame, leftX, (bounds[1] + bounds[3]) - tileHeight - 4, 0);
            sprites.drawFrame(g, vEdgeFrame, fillX + fillWidth, (bounds[1] + bounds[3]) - tileHeight - 4, 2);
        }
        // Corners are drawn last so they cover the ends of the edge tiles. The same frame is used
        // for all four, with the last argument 0 for top-left, 2 for top-right, 1 for bottom-left
        // and 3 for bottom-right.
        if (cornerFrame >= 0) {
            sprites.drawFrame(g, cornerFrame, bounds[0], bounds[1], 0);
            sprites.drawFrame(g, cornerFrame, bounds[0] + bounds[2] - cornerWidth, bounds[1], 2);
            sprites.drawFrame(g, cornerFrame, bounds[0], bounds[1] + bounds[3] - cornerHeight, 1);
            sprites.drawFrame(g, cornerFrame, bounds[0] + bounds[2] - cornerWidth, bounds[1] + bounds[3] - cornerHeight, 3);
        }
    }

    /**
     * Empty, so the call from paint adds no drawing.
     */
    void paintExtras(Graphics g)
    {
    }

    protected void warnLeak()
    {
        // Prints the message, then returns this widget, with its children and overlays, to the
        // pool.
        System.out.println("Fatal Error: CWnd Finalize in GC()!");
        release();
    }

    int indexOfType(int childType)
    {
        // Searches the children in order and returns the first with the given type, or -1 when
        // none has it.
        int i = 0;
        for(; i < childCount; i++)
        {
            if(children[i].type == childType)
            {
                return i;
            }
        }

        return -1;
    }

    void focusChild(int childIndex)
    {
        // The child gets focusIndex -1 so it handles its own input, and this widget then forwards
        // each update to it.
        children[childIndex].focusIndex = -1;
        focusIndex = childIndex;
    }

    void activate(int timeout)
    {
        // Makes the parent forward its updates here by giving it this widget's index. That index
        // must be this widget's slot in the parent's children, as addChild sets it.
        if(parent != null)
        {
            parent.focusIndex = index;
        }
        // Resets for a fresh run: own input handling, no result, no action, and timeout as the
        // timer. Example: activate(3) means the first three updates see 3, 2 and 1, and the fourth
        // sees 0 and closes; -1 never runs out.
        focusIndex = -1;
        visible = true;
        pendingResult = -1;
        action = 0;
        timer = timeout;
    }

    Widget removeChild(int index)
    {
        // A negative index passes this test and then throws. The removed widget is not released,
        // and the caller owns it. Later children move left one place but keep their old index
        // values, and the slot past the new end still holds its old reference.
        if(index < childCount)
        {
            Widget child = children[index];
            child.parent = null;
            for(; index < childCount - 1; index++)
            {
                children[index] = children[index + 1];
            }

            childCount--;
            return child;
        } else
        {
            return null;
        }
    }

    void initData(int capacity)
    {
        // Allocates only when data is null, so a second call keeps the first array and its length.
        // clear and release set data back to null.
        if(data == null)
        {
            data = new int[capacity];
        }
    }

    void addData(int value)
    {
        // data must already exist (call initData first). When the array is full it grows by 8:
        // length 8 with dataCount 8 becomes length 16, and the value goes in at index 8.
        if(dataCount >= data.length)
        {
            int grown[] = new int[data.length + 8];
            System.arraycopy(data, 0, grown, 0, data.length);
            data = null;
            data = grown;
        }
        data[dataCount] = value;
        dataCount++;
    }

    void setTextExtent(int extent)
    {
        // Restarting textScroll and scrollTicks makes the newly measured text start from its
        // beginning.
        textExtent = extent;
        textScroll = 0;
        scrollTicks = 0;
    }

    void setScreen(int screen)
    {
        // The shared state is reset before the case runs, so a build step sees action 0,
        // focusIndex -1, timer -1 and no text, and must set its own values after. Types with no
        // case, such as 0, 55, 56 and 61, get only these resets; borderStyle, keyMasks, screenId,
        // code and visible stay as they were.
        type = screen;
        itemCount = 0;
        action = 0;
        focusIndex = -1;
        pendingResult = -1;
        hasDialog = false;
        scrollOffset = 0;
        timer = -1;
        textScroll = 0;
        textExtent = 0;
        switch(screen)
        {
            case 1:
                buildList();
                break;

            case 2:
                buildTwoSlots();
                break;

            case 3:
                buildQuantityBox();
                break;

            case 4:
                // Two entries with wrapping and a close button. No border is set here, so callers
                // such as buildTitleMenu set one after setup.
                screenId = 28;
                itemCount = 2;
                setKeyMasks(16388, 258, 264224, true);
                addCloseButton();
                break;

            case 5:
                buildHelpPages();
                break;

            case 6:
                buildAboutPages();
                break;

            case 7:
                setupNone();
                break;

            case 8:
                buildMessageBox();
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 58:
                // A tap area over the whole widget with action 1 confirms the current cursor.
                setBorderStyle(0, 1, 2, 15377486);
                Widget selectArea = popPool();
                selectArea.setItem(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
                addOverlay(selectArea);
                break;

            case 15:
                // Frame and fill only, with no key masks, so this type reads no input.
                setBorderStyle(6, 12, 7, 16576718);
                break;

            case 16:
                buildSaveSlots();
                setBorderStyle(0, 1, 2, 15377486);
                break;

            case 17:
                buildSaveSlots();
                // The same slots as type 16, but with the fill only and no frames.
                setBorderStyle(-1, -1, -1, 15377486);
                break;
            case 18:
                buildPartyRow();
                break;
            case 19:
                buildMemberPanel();
                break;
            case 20:
                buildStatsPanel();
                break;
            case 21:
                buildEquipActions();
                break;
            case 22:
                buildItemPick();
                break;
            case 23:
                buildSkillPanel();
                break;
            case 24:
                buildTabbedList();
                break;
            case 25:
                buildComparePanel();
                break;
            case 26:
                buildPartyList();
                break;
            case 27:
                buildEquip();
                break;
            case 28:
                buildItemScreen();
                break;
            case 29:
                buildSkillScreen();
                break;
            case 30:
                buildCharSelect();
                break;
            case 31:
                buildSystemMenu();
                break;
            case 32:
                buildBattleSkills();
                break;
            case 33:
                buildBattleItems();
                break;
            case 34:
                buildPrompt();
                break;
            case 35:
                buildDescriptionBox();
                break;
            case 36:
                buildDescriptionBar();
                break;
            case 37:
                buildBuyList();
                break;
            case 38:
                buildSellList();
                break;
            case 39:
                buildGameMenu();
                break;
            case 40:
                buildConfirm();
                break;
            case 41:
                buildBoard();
                break;
            case 42:
                buildTitleMenu();
                break;
            case 43:
                buildTradeScreen();
                break;
            case 44:
                // Uses the code the widget already carries, because setScreen does not change
                // code.
                GameScreen.setViewport(code, 0, 5, -1, 0);
                break;
            case 45:
                setBlackFill();
                break;
            case 46:
                buildLoad();
                break;
            case 47:
                buildSaves();
                break;
            case 48:
                buildSettingsA();
                break;
            case 49:
                buildInventory();
                break;
            case 50:
                buildHelp();
                break;
            case 51:
                buildTutorial();
                break;
            case 52:
                buildNotice();
                break;
            case 53:
                buildLinkScreen();
                break;
            case 54:
                buildEnd();
                break;
            case 57:
                buildSkillUpgrade();
                break;
            case 59:
                buildShopMenu();
                break;
            case 62:
                setupBlankLight();
                break;
            case 63:
                setupBlank();
                break;
        }
        // Zeroes the cursor slot for screenId as it stands after the case: the id the case set, or
        // the one the widget kept from before. In buildBuyList the list's screenId becomes 17 only
        // after its setScreen(1), so this write zeroes its earlier id; buildBattleSkills sets 10
        // first, so slotValues[10] is zeroed.
        GameScreen.slotValues[screenId] = 0;
    }

    void addChild(Widget widget)
    {
        // Setting parent and index lets activate give focus to this child and lets dismiss hand it
        // back through parent.focusIndex.
        widget.parent = this;
        // children holds 9, and buildTitleMenu fills all nine; a tenth add throws
        // ArrayIndexOutOfBoundsException.
        children[childCount] = widget;
        children[childCount].index = childCount;
        childCount++;
    }

    void addExtra(Widget w)
    {
        // extras holds two, so a third add throws ArrayIndexOutOfBoundsException. The widget's
        // parent and index are left as they are.
        extras[extraCount] = w;
        extraCount++;
    }

    void addOverlay(Widget widget)
    {
        // Overwrites widget.index with its overlay position. There is room for 30 overlays per
        // widget.
        overlays[overlayCount] = widget;
        widget.index = overlayCount;
        overlayCount++;
    }

    void setup(int type, int x, int y, int width, int height, boolean visible)
    {
        // Bounds and visible are set before setScreen because build steps read bounds to place
        // sub-widgets, and some, such as buildTutorial, override visible.
        setBounds(x, y, width, height);
        this.visible = visible;
        setScreen(type);
    }

    void insertChild(Widget widget, int index)
    {
        // Moves the children from index onward up one place. With nine already present, the write
        // to children[9] throws. The parent and index fields of the inserted and moved widgets are
        // not changed.
        for(int i = childCount; i > index; i--)
        {
            children[i] = children[i - 1];
        }

        children[index] = widget;
        childCount++;
    }

    void clear()
    {
        // Drops references and counts, but leaves overlays, type, borderStyle, screenId and
        // visible alone. release calls clearOverlays separately. The children are forgotten here,
        // not released.
        dataCount = 0;
        childCount = 0;
        keyMasks = null;
        parent = null;
        head = null;
        selected = null;
        clearExtras();
        bounds = null;
        data = null;
    }

    /**
     * The array is reused once made. A non-null keyMasks is what turns on input handling in
     * handleInput.
     */
    void setKeyMasks(int nextKeys, int prevKeys, int selectKeys, boolean wrapsAround)
    {
        if(keyMasks == null)
        {
            keyMasks = new int[3];
        }
        keyMasks[0] = nextKeys;
        keyMasks[1] = prevKeys;
        keyMasks[2] = selectKeys;
        // wrapsAround decides whether moveCursor wraps or clamps at the ends.
        this.wrapsAround = wrapsAround;
    }

    void setChildVisible(int index, boolean value)
    {
        children[index].visible = value;
    }

    void setItem(int x, int y, int width, int height, int action, int key)
    {
        // setup(61) has no case in setScreen, so it only sets bounds and visible and does the
        // resets. action and itemCount must be assigned after it because setScreen sets both to 0.
        // itemCount then holds the key that runFocusedAction adds to scrollOffset.
        setup(61, x, y, width, height, true);
        this.action = action;
        itemCount = key;
    }

    void dismiss()
    {
        // Clears the pointer and the keys so the tap that closed this widget is not handled again
        // by whichever widget gets input next.
        GameScreen.pointerX = -1;
        GameScreen.pointerY = -1;
        GameScreen.resetKeys();
        setMouse(GameScreen.pointerX, GameScreen.pointerY);
        // A child gives control back to its parent. A top-level widget with hasDialog disposes the
        // GameScreen overlay instead.
        if(parent != null)
        {
            parent.focusIndex = -1;
        } else
        if(hasDialog)
        {
            GameScreen.disposeOverlay();
        }
    }

    void dismissHide()
    {
        dismiss();
        visible = false;
        // The screens do not paint behind a closed part: the scene under the dialog is drawn again.
        GameScreen.dirtyFlag = true;
    }

    void activateDefault()
    {
        // A timer of -1 means the widget never closes on its own.
        activate(-1);
    }

    void clearChildren()
    {
        // release recurses, so grandchildren and overlays go back to the pool too. Each slot is
        // set to null so no reference to a pooled widget is kept.
        for(int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }

        childCount = 0;
        // Every extra is one of the children (see release), so none is left pointing into the pool.
        clearExtras();
    }

    void handleInput()
    {
        // The cursor is read before any input so that modes 1 and 2 can compare the new position
        // against it. action is cleared on every call, so it holds only this frame's result.
        int cursor = GameScreen.slotValues[screenId];
        action = 0;
        boolean closing = false;
        // Without keyMasks no input is read, but the closing and timer check below still runs.
        if(keyMasks != null)
        {
            switch (mode)
            {
                case 1:
                case 2:
                    // The early return also skips the timer check and the pendingResult copy for
                    // that frame.
                    if(delayCount > 0)
                    {
                        delayCount--;
                        return;
                    }
                    // pickAction returns the new cursor. wrapped is tested first, so a wrap
                    // reports 6 whatever the index. Example: cursor 2 and picked 3 give 5; picked
                    // 1 gives 4; an equal value leaves action at 0.
                    int picked = GameScreen.pickAction(this);
                    closing = skipFlag;
                    if(GameScreen.wrapped)
                    {
                        action = 6;
                        textScroll = 0;
                    } else
                    if(picked > cursor)
                    {
                        action = 5;
                        textScroll = 0;
                    } else
                    if(picked < cursor)
                    {
                        action = 4;
                        textScroll = 0;
                    }
                    break;
                case 0:
                    // Close overlays (action 4) set action to -1, and that value marks the frame
                    // as closing.
                    runFocusedAction();
                    closing = action == -1;
                    break;
            }
        }
        // Closing, or the timer ran out: run a pending script if one is queued.
        if(closing || timer == 0)
        {
            // A queued script starts instead of closing and leaves action as it was. Otherwise
            // action becomes -1, which the type routine that update calls next then sees.
            if(GameScreen.pendingScriptSection[0] >= 0)
            {
                GameScreen.startScript();
            } else
            {
                action = -1;
                textScroll = 0;
            }
        } else
        {
            // A frame that does not close copies GameScreen.confirmedIndex. In mode 0,
            // runFocusedAction has just set it to -1 or to a chosen index.
            pendingResult = GameScreen.confirmedIndex;
        }
    }

    void clearExtras()
    {
        // Only forgets the extras. Any release of them happens through whichever widget has them
        // as children.
        for(int i = 0; i < extraCount; i++)
        {
            extras[i] = null;
        }
        extraCount = 0;
    }

    void applyEffect()
    {
        switch(effectType)
        {
            case 0:
                // Adds rather than sets, so effects stack: two effects of value 3 give six skipped
                // handleInput calls.
                delayCount += effectValue;
                break;

            case 1:
                // screenId indexes GameScreen.slotValues, so a negative id skips the write.
                if(screenId >= 0)
                {
                    GameScreen.slotValues[screenId] = effectValue;
                }
                break;

            case 2:
                holdFlag = true;
                break;

            case 3:
                skipFlag = true;
                break;

            case 4:
                if(screenId >= 0)
                {
                    GameScreen.slotValues[screenId] = 0;
                }
                break;

            case 5:
                // The cast keeps the low byte, so values from -128 to 127 pass unchanged.
                mode = (byte)effectValue;
                break;
        }
    }

    void buildTitleMenu()
    {
        // Six entries with wrapping, one shown at a time. The nine children built below all start
        // hidden.
        screenId = 0;
        itemCount = 6;
        visibleCount = 1;
        setKeyMasks(20500, 1290, 264224, true);
        Widget loadScreen = popPool();
        // Each child's setup pops more widgets for its own children and overlays; this one runs
        // buildSaveSlots. One title menu therefore uses a good share of the 64-widget pool.
        loadScreen.setup(16, 184, 23, 272, 315, false);
        addChild(loadScreen);
        Widget musicSetting = popPool();
        // setup(4) sets no border, so one is set afterwards; the same holds for types 5 and 6
        // below.
        musicSetting.setup(4, 184, 23, 272, 315, false);
        musicSetting.setBorderStyle(0, 1, 2, 15377486);
        addChild(musicSetting);
        Widget helpPages = popPool();
        helpPages.setup(5, 184, 23, 272, 315, false);
        helpPages.setBorderStyle(0, 1, 2, 15377486);
        addChild(helpPages);
        Widget aboutPages = popPool();
        aboutPages.setup(6, 184, 23, 272, 315, false);
        aboutPages.setBorderStyle(0, 1, 2, 15377486);
        addChild(aboutPages);
        Widget extraPanel = popPool();
        // These two are given no bounds, so paintBorder draws nothing for them.
        extraPanel.setScreen(7);
        extraPanel.visible = false;
        addChild(extraPanel);
        Widget exitConfirm = popPool();
        exitConfirm.setup(2, 240, 150, 160, 60, false);
        addChild(exitConfirm);
        Widget blackout = popPool();
        blackout.setup(45, 0, 0, 640, 360, false);
        addChild(blackout);
        Widget w7 = popPool();
        w7.setup(52, 0, 0, 640, 360, false);
        addChild(w7);
        Widget spare = popPool();
        spare.setScreen(55);
        spare.visible = false;
        addChild(spare);
        Widget okBtn = popPool();
        Widget prevBtn = popPool();
        Widget nextBtn = popPool();
        // The three overlays confirm the entry (action 1), step back (5) or step forward (6).
        okBtn.setItem(280, 290, 80, 30, 1, 0);
        prevBtn.setItem(230, 280, 45, 45, 5, 0);
        nextBtn.setItem(375, 280, 45, 45, 6, 0);
        addOverlay(okBtn);
        addOverlay(prevBtn);
        addOverlay(nextBtn);
    }

    void buildTwoSlots()
    {
        screenId = 20;
        itemCount = 2;
        // setScreen zeroed textExtent, so it is set before the loop uses it. The second slot sits 80 px
        // right of the first, at bounds[1] + textExtent + 4.
        textExtent = lineHeight;
        setBorderStyle(3, 4, 5, 16515028);
        setKeyMasks(4112, 1032, 264224, false);
        // Each slot has action 3, so one tap moves the cursor to its key and confirms it.
        for(int i = 0; i < itemCount; i++)
        {
            Widget slot = popPool();
            slot.setItem((bounds[0] + slotOffsetX) + i * 80, (bounds[1] + textExtent + 5) - 1, 50, 50, 3, i);
            addOverlay(slot);
        }

    }

    void setupBlank()
    {
        // Frames 0, 1 and 2 with one fill colour; setupBlankLight sets the same style.
        setBorderStyle(0, 1, 2, 16705994);
    }

    void setupBlankLight()
    {
        setBorderStyle(0, 1, 2, 16705994);
    }

    void buildMessageBox()
    {
        setBorderStyle(3, 4, 5, 16515028);
        // textExtent starts at one lineHeight instead of the 0 that setScreen left.
        textExtent = lineHeight;
    }

    void buildAboutPages()
    {
        // Zero masks are still a non-null array, so handleInput runs and the close button works
        // even though no key moves a cursor.
        code = 1531;
        screenId = 33;
        setKeyMasks(0, 0, 0, false);
        addCloseButton();
    }

    void buildHelpPages()
    {
        code = 1521;
        screenId = 34;
        setKeyMasks(0, 0, 0, false);
        addCloseButton();
    }

    void setupNone()
    {

    }

    void buildGameMenu()
    {
        // Six icons, 38 wide and 39 px apart, starting 19 px in. Each has action 2, so a first tap
        // moves the cursor to it and a second tap on the same icon confirms it.
        screenId = 1;
        itemCount = 6;
        setBorderStyle(0, 1, 2, 15377486);
        setKeyMasks(4112, 1032, 264224, true);
        // Eight data entries for the menu. The party list below is a visible child.
        initData(8);
        Widget partyList = popPool();
        partyList.setup(26, 194, 78, 252, 220, true);
        addChild(partyList);
        GameScreen.countPartyStates();
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem((bounds[0] + 19) + i * 39, bounds[1] + 8, 38, 48, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        // The large select area comes after the icons and the close button. Since runFocusedAction
        // stops at the first hit, those win where the areas overlap.
        Widget selectArea = popPool();
        selectArea.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(selectArea);
    }

    void buildCharSelect()
    {
        // Three tabs, 74 px apart, sit along the top edge of the tabbed list.
        setBorderStyle(-1, -1, -1, -1);
        setKeyMasks(4112, 1032, 264224, true);
        screenId = 9;
        itemCount = 3;
        Widget tabbedList = popPool();
        tabbedList.setup(24, 194, 78, 252, 155, true);
        tabbedList.visibleCount = 4;
        addChild(tabbedList);
        Widget descriptionBox = popPool();
        descriptionBox.setup(35, 194, 245, 252, 60, false);
        // setup(35) runs buildDescriptionBox, which allocates 8 data slots, so entries can be
        // written right after; the same holds wherever a type 35 widget's data is set.
        descriptionBox.data[0] = 2;
        descriptionBox.visible = true;
        descriptionBox.data[2] = 0;
        addChild(descriptionBox);
        Widget comparePanel = popPool();
        comparePanel.setup(25, 194, 78, 252, 220, false);
        addChild(comparePanel);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        // The description box is both a child of this widget and an extra of the tabbed list, so
        // it updates after the list and is painted and released through this widget.
        tabbedList.addExtra(descriptionBox);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem((tabbedList.bounds[0] + 15) + i * 74, tabbedList.bounds[1] + 3, 72, 32, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(selectArea);
    }

    void buildSaveSlots()
    {
        // Three rows, 74 px high, from y 77: at 77, 151 and 225. Each row overlay has action 3, so
        // one tap selects and confirms.
        screenId = 14;
        itemCount = 3;
        setKeyMasks(16388, 258, 264224, true);
        for(int i = 0; i < 3; i++)
        {
            Widget saveRow = popPool();
            saveRow.setup(15, 194, i * 74 + 77, 252, 74, true);
            addChild(saveRow);
        }

        Widget confirm = popPool();
        confirm.setup(2, 240, 150, 160, 60, false);
        addChild(confirm);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        for(int j = 0; j < itemCount; j++)
        {
            Widget row = popPool();
            row.setItem(194, j * 74 + 77, 252, 74, 3, j);
            addOverlay(row);
        }

        addCloseButton();
    }

    void buildTradeScreen()
    {
        setBorderStyle(0, 1, 2, 15377486);
        setKeyMasks(4112, 1032, 264224, true);
        // The buy and sell panels share one position, and only buy starts visible. Their itemCount
        // of 3 is set after setup because setScreen zeroed it.
        screenId = 18;
        itemCount = 2;
        Widget buyPanel = popPool();
        buyPanel.setup(37, 211, 95, 218, 80, true);
        addChild(buyPanel);
        buyPanel.itemCount = 3;
        Widget sellPanel = popPool();
        sellPanel.setup(38, 211, 95, 218, 80, false);
        addChild(sellPanel);
        sellPanel.itemCount = 3;
        Widget descriptionBox = popPool();
        descriptionBox.setup(35, 211, 200, 218, 80, false);
        descriptionBox.visible = true;
        descriptionBox.data[2] = 0;
        addChild(descriptionBox);
        Widget quantityBox = popPool();
        quantityBox.setup(3, 245, 115, 150, 130, false);
        addChild(quantityBox);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget widget5 = popPool();
        widget5.setScreen(0);
        addChild(widget5);
        for(int i = 0; i < itemCount; i++)
        {
            Widget tab = popPool();
            // Two tabs 110 px apart, each moving the cursor to its key on a first tap and
            // confirming on a second.
            tab.setItem(bounds[0] + 60 + (i * 110), bounds[1] + 10, 55, 35, 2, i);
            addOverlay(tab);
        }

        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(selectArea);
    }

    void buildSaves()
    {
        setBorderStyle(6, 12, 7, 16576718);
        screenId = 30;
        // Integer division: a lineHeight of 20 would give 6 visible rows.
        visibleCount = 131 / lineHeight;
        setKeyMasks(16388, 258, 264224, false);
        GameScreen.copyItemList(0, this, GameScreen.slots[8]);
        int textId = 1334;
        // head is read only when there is at least one item. With none, text 1334 itself is
        // measured.
        if(itemCount > 0)
        {
            textId = head.key + 1334;
        }
        int textWidth = GameScreen.measureText(GameScreen.getString(textId), 125, 0);
        setTextExtent(textWidth);
        // Only as many row overlays as can show are made. runFocusedAction adds scrollOffset to
        // each row's key, so the same rows serve every scroll position.
        int rowCount = Math.min(visibleCount, itemCount);
        for(int index = 0; index < rowCount; index++)
        {
            Widget row = popPool();
            row.setItem(bounds[0], (bounds[1] + 8) + index * lineHeight, bounds[2], lineHeight, 2, index);
            addOverlay(row);
        }

        addCloseButton();
    }
    void buildSettingsA()
    {
        setBorderStyle(6, 12, 7, 16576718);
        initData(8);
    }

    void buildInventory()
    {
        setBorderStyle(0, 1, 2, 15377486);
        // The key masks are non-null, so handleInput reads taps, and a tap anywhere in the bounds
        // closes (action 4).
        setKeyMasks(0, 0, 0, false);
        initData(18);
        Widget closeArea = popPool();
        closeArea.setItem(bounds[0], bounds[1], bounds[2], bounds[3], 4, 0);
        addOverlay(closeArea);
    }

    void buildHelp()
    {
        setBorderStyle(3, 4, 5, 16515028);
        initData(16);
    }

    void clearOverlays()
    {
        // Releases each overlay back to the pool before forgetting it. overlayCount ends at 0.
        for(int i = 0; i < overlayCount; i++)
        {
            if(overlays != null)
            {
                if(overlays[i] != null)
                {
                    overlays[i].release();
                    overlays[i] = null;
                }
            }
        }

        overlayCount = 0;
    }

    /** Drops the rows a list got for one opening; its first three overlays, its up, down and close buttons, stay. */
    void refresh()
    {
        // Example: with seven overlays, slots 6 down to 3 are released and overlayCount ends at 3.
        while(overlayCount > 3)
        {
            overlayCount--;
            overlays[overlayCount].release();
            overlays[overlayCount] = null;
        }
    }

    void addCloseButton()
    {
        // Same fixed screen position for every widget that calls this, not relative to its bounds.
        Widget closeBtn = popPool();
        closeBtn.setItem(456, 300, 80, 40, 4, 0);
        addOverlay(closeBtn);
    }

    void buildConfirm()
    {
        // No border, and a single back button (action 4) at a fixed position.
        setBorderStyle(-1, -1, -1, -1);
        Widget backBtn = popPool();
        backBtn.setItem(480, 270, 80, 30, 4, 0);
        addOverlay(backBtn);
    }

    void buildNotice()
    {
        Widget widget = popPool();
        setBorderStyle(0, 1, 2, 16705994);
        // A hidden message-box child at the shared message position.
        widget.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget);
        // Building the notice also resets GameScreen.battleMode.
        GameScreen.battleMode = 0;
    }

    void buildLinkScreen()
    {
        // Set inside the build, after setScreen reset the timer to -1. Unless activate later
        // replaces it, handleInput sees 0 on the 21st update and closes.
        timer = 20;
        Widget w0 = popPool();
        w0.setScreen(52);
        addChild(w0);
        w0.visible = false;
    }

    void buildTutorial()
    {
        setBorderStyle(0, 1, 2, 15377486);
        // Forces the widget visible even when setup asked for it hidden.
        visible = true;
        setKeyMasks(16388, 258, 264224, false);
        screenId = 27;
        Widget widget = popPool();
        // Given type 0 directly, without setScreen, so none of its fields are reset or built.
        widget.type = 0;
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(35, 194, 197, 252, 105, true);
        widget1.data[0] = 7;
        widget1.data[2] = 1;
        // slots[7] must have an item after its first cell, since head.key is read at once. 1296
        // plus that key picks the text measured for the box.
        Cell head = GameScreen.slots[7].next;
        widget1.head = head;
        int j = 1296 + head.key;
        String s = GameScreen.getString(j);
        int k = GameScreen.measureText(s, widget1.bounds[2], 1);
        widget1.setTextExtent(k);
        addChild(widget1);
        addExtra(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        addCloseButton();
    }

    void buildBuyList()
    {
        // Both this panel and its list start their data with -1.
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget list = popPool();
        list.setScreen(1);
        list.initData(8);
        list.addData(-1);
        list.screenId = 17;
        // The list's screenId is set after its setScreen(1), so slotValues[17] is not zeroed by
        // that call.
        list.itemCount = GameScreen.slots[3].size() - 1;
        list.visibleCount = 3;
        Cell head = GameScreen.slots[3].next;
        list.head = head;
        list.selected = head;
        list.setKeyMasks(16388, 258, 264224, false);
        addExtra(list);
        addChild(list);
        // Rows are 30 high from y 100, at 100, 130 and 160 for three rows; fewer items give fewer
        // rows.
        int rowCount = Math.min(list.itemCount, list.visibleCount);
        for(int index = 0; index < rowCount; index++)
        {
            Widget item = popPool();
            item.setItem(184, 100 + index * 30, 272, 30, 2, index);
            list.addOverlay(item);
        }

        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        // nextBtn carries action 10 (next item, scroll forward) and prevBtn carries action 9
        // (previous item, scroll back).
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        list.addCloseButton();
    }

    void buildSellList()
    {
        // Unlike the buy list, this one gets no row overlays, only next, previous and close
        // buttons.
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget list = popPool();
        list.setScreen(1);
        list.initData(8);
        list.addData(-1);
        list.screenId = 17;
        list.itemCount = GameScreen.slots[4].size() - 1;
        list.visibleCount = 3;
        Cell head = GameScreen.slots[4].next;
        list.head = head;
        list.selected = head;
        list.setKeyMasks(16388, 258, 264224, false);
        addExtra(list);
        addChild(list);
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        list.addCloseButton();
    }

    void buildSkillScreen()
    {
        // One tab per joined member, 60 px apart, along the top of the skill panel.
        setBorderStyle(-1, -1, -1, -1);
        setKeyMasks(4112, 1032, 264224, false);
        screenId = 24;
        itemCount = GameScreen.joinedCount;
        GameScreen.slotValues[screenId] = 0;
        Widget skillPanel = popPool();
        skillPanel.setup(23, 194, 78, 252, 155, true);
        skillPanel.visibleCount = 4;
        // setup(23) runs buildSkillPanel, which already added -1, so data ends as -1, -1,
        // itemCount.
        skillPanel.addData(-1);
        skillPanel.addData(itemCount);
        addChild(skillPanel);
        for(int i = 0; i < itemCount; i++)
        {
            Widget tab = popPool();
            tab.setItem((skillPanel.bounds[0] + 16) + i * 60, skillPanel.bounds[1] + 3, 39, 34, 2, i);
            addOverlay(tab);
        }

        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(selectArea);
    }

    void buildSkillPanel()
    {
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget list = popPool();
        list.setScreen(1);
        // buildSkillPanel sets no screenId of its own, so the list shares whatever id this widget
        // has when the build runs.
        list.screenId = screenId;
        list.setKeyMasks(16388, 258, 264224, false);
        list.visible = false;
        list.visibleCount = 4;
        // Needs at least one alive slot. An empty skill list leaves head null, itemCount 0 and
        // descriptionBox's data[1] at -1.
        Cell head = GameScreen.party[GameScreen.joinedMembers[0]].skillList.next;
        list.head = head;
        list.selected = head;
        // size() is called on the first skill cell, and an empty list gives 0.
        list.itemCount = list.head == null ? 0 : list.head.size();
        addExtra(list);
        addChild(list);
        Widget upgradePanel = popPool();
        upgradePanel.setup(57, 194, 108, 252, 210, false);
        // buildSkillUpgrade allocated its data but added nothing, so this -1 becomes its first
        // entry.
        upgradePanel.addData(-1);
        addChild(upgradePanel);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget descriptionBox = popPool();
        descriptionBox.setup(35, 194, 245, 252, 60, false);
        // Measures text 875 itself, while buildBattleSkills adds the skill key to 875.
        int textId = 875;
        String s = GameScreen.getString(textId);
        int textHeight = GameScreen.measureText(s, descriptionBox.bounds[2], 1);
        descriptionBox.setTextExtent(textHeight);
        descriptionBox.visible = true;
        descriptionBox.data[2] = 0;
        if(list.head != null)
        {
            descriptionBox.data[1] = list.head.key;
        } else
        {
            descriptionBox.data[1] = -1;
        }
        addChild(descriptionBox);
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        // The rows drawMemberSkills draws: a tap picks a skill and a second tap on it hands it to
        // updateSkillList, which opens the upgrade panel, as the item list's rows do.
        for(int r = 0; r < list.visibleCount; r++)
        {
            Widget row = popPool();
            // Rows 25 high from bounds[1] + 67, one for each of the four visible entries.
            row.setItem(bounds[0], bounds[1] + 67 + r * 25, bounds[2], 25, 2, r);
            list.addOverlay(row);
        }
        list.addCloseButton();
    }

    void buildSkillUpgrade()
    {
        // Only the select key is set. screenId 31 is shared with buildComparePanel, so both use
        // the same cursor slot.
        setBorderStyle(-1, -1, -1, 15377486);
        setKeyMasks(0, 0, 264224, false);
        screenId = 31;
        initData(8);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget confirm = popPool();
        confirm.setup(2, 240, 150, 160, 60, false);
        addChild(confirm);
        Widget spare = popPool();
        spare.setScreen(0);
        addChild(spare);
        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(selectArea);
    }

    void buildTabbedList()
    {
        screenId = 19;
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget list = popPool();
        list.setScreen(1);
        list.screenId = screenId;
        list.setKeyMasks(16388, 258, 264224, false);
        list.visible = false;
        list.visibleCount = 4;
        // clearHeadList runs before buildUnitList fills the new list. The list stays hidden and
        // carries the next, previous and close buttons.
        GameScreen.clearHeadList();
        GameScreen.buildUnitList(0, list, -1);
        addChild(list);
        addExtra(list);
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        list.addCloseButton();
    }

    void buildComparePanel()
    {
        // Fill only, select key only, and the same cursor slot 31 as buildSkillUpgrade, with a
        // hidden type 52 child added last.
        setBorderStyle(-1, -1, -1, 15377486);
        setKeyMasks(0, 0, 264224, false);
        screenId = 31;
        initData(8);
        Widget confirm = popPool();
        confirm.setup(2, 240, 150, 160, 60, false);
        addChild(confirm);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget spare = popPool();
        spare.setScreen(0);
        addChild(spare);
        Widget w4 = popPool();
        w4.setup(52, 0, 0, 640, 360, false);
        addChild(w4);
        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(selectArea);
    }

    void buildDescriptionBox()
    {
        // Eight data entries, which callers then fill at indexes 0 to 2 after setup.
        setBorderStyle(6, 12, 7, 16576718);
        initData(8);
    }

    void buildDescriptionBar()
    {
        setBorderStyle(6, 12, 7, 16576718);
        initData(8);
    }

    void buildPartyList()
    {
        // One entry per joined member. Each row child shows one member and stores that member's
        // party slot.
        screenId = 2;
        itemCount = GameScreen.joinedCount;
        setBorderStyle(-1, -1, -1, -1);
        setKeyMasks(16388, 258, 264224, false);
        initData(8);
        for(int i = 0; i < GameScreen.joinedCount; i++)
        {
            Widget partyRow = popPool();
            partyRow.setup(18, bounds[0], bounds[1] + i * 51, bounds[2], 51, true);
            // Each row stores the party slot it shows as its first data entry; setup(18) allocated
            // data through buildPartyRow.
            partyRow.addData(GameScreen.joinedMembers[i]);
            addChild(partyRow);
        }

        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        for(int j = 0; j < itemCount; j++)
        {
            Widget item = popPool();
            // The overlays use fixed coordinates: x 189, 262 wide, from y 78 and 51 px apart. Each
            // has action 3, so one tap selects and confirms.
            item.setItem(189, 78 + j * 51, 262, 51, 3, j);
            addOverlay(item);
        }

        addCloseButton();
    }

    void buildPartyRow()
    {
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
    }

    void buildEquip()
    {
        // Three equipment slots with wrapping.
        screenId = 4;
        itemCount = 3;
        setKeyMasks(16388, 258, 264224, true);
        Widget memberPanel = popPool();
        memberPanel.setup(19, 194, 78, 252, 87, true);
        memberPanel.screenId = 3;
        addChild(memberPanel);
        Widget statsPanel = popPool();
        statsPanel.setup(20, 194, 165, 252, 60, true);
        addChild(statsPanel);
        Widget descriptionBox = popPool();
        descriptionBox.setup(35, 194, 245, 252, 60, false);
        descriptionBox.visible = true;
        descriptionBox.data[2] = 0;
        descriptionBox.data[0] = 2;
        addChild(descriptionBox);
        Widget tabbedList = popPool();
        tabbedList.setup(24, 194, 78, 252, 155, false);
        addChild(tabbedList);
        tabbedList.addExtra(descriptionBox);
        Widget comparePanel = popPool();
        comparePanel.setup(25, 194, 78, 252, 220, false);
        addChild(comparePanel);
        Widget actionList = popPool();
        actionList.setup(21, 194, 112, 90, 120, false);
        addChild(actionList);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        // The first joined member's first equipped item, the same pair the texts below are
        // measured from.
        descriptionBox.data[1] = GameScreen.party[GameScreen.joinedMembers[0]].equippedItems[0];
        memberPanel.data[1] = GameScreen.joinedMembers[0];
        addExtra(memberPanel);
        addExtra(descriptionBox);
        Widget widget7 = popPool();
        widget7.setup(52, 0, 0, 640, 360, false);
        addChild(widget7);
        // memberPanel's setScreen just zeroed slotValues[3], so both lookups use index 0: the
        // first joined member and its first equipment slot. Adding 200 and 472 to that item gives
        // the two texts measured for memberPanel and descriptionBox.
        AnimatedSprite actor = GameScreen.party[GameScreen.joinedMembers[GameScreen.slotValues[memberPanel.screenId]]];
        int textId = actor.equippedItems[GameScreen.slotValues[memberPanel.screenId]] + 200;
        String s = GameScreen.getString(textId);
        int textWidth = GameScreen.measureText(s, 85, 0);
        memberPanel.setTextExtent(textWidth);
        textId = actor.equippedItems[GameScreen.slotValues[memberPanel.screenId]] + 472;
        s = GameScreen.getString(textId);
        int textHeight = GameScreen.measureText(s, descriptionBox.bounds[2], 1);
        descriptionBox.setTextExtent(textHeight);
        for(int i = 0; i < itemCount; i++)
        {
            Widget slot = popPool();
            // Slots 34 px apart, 100 px in from the member panel's left edge. Each moves the
            // cursor on a first tap and confirms on a second.
            slot.setItem((memberPanel.bounds[0] + 100), (memberPanel.bounds[1] + 3) + i * 34, 120, 28, 2, i);
            addOverlay(slot);
        }

        addCloseButton();
    }

    void buildMemberPanel()
    {
        setBorderStyle(-1, -1, -1, -1);
        // The select mask is 0 and wrapping is on, so the arrow overlays (actions 5 and 6) cycle
        // through the joined members.
        setKeyMasks(4112, 1032, 0, true);
        screenId = 3;
        itemCount = GameScreen.joinedCount;
        initData(8);
        addData(-1);
        Widget prevBtn = popPool();
        Widget nextBtn = popPool();
        prevBtn.setItem(bounds[0] - 10, bounds[1] + 3, 30, 30, 5, 0);
        nextBtn.setItem(bounds[0] + 58, bounds[1] + 3, 30, 30, 6, 0);
        addOverlay(prevBtn);
        addOverlay(nextBtn);
    }

    void buildStatsPanel()
    {
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        // data[0] is the member shown and data[1] starts at -1.
        data[1] = -1;
        data[0] = GameScreen.joinedMembers[0];
    }

    void buildEquipActions()
    {
        setBorderStyle(3, 4, 5, 16515028);
        Widget list = popPool();
        list.setScreen(1);
        list.setKeyMasks(16388, 258, 264224, true);
        // The list is an extra as well as a child, so its input runs after this panel's own.
        list.screenId = 5;
        list.itemCount = 3;
        list.visibleCount = 3;
        list.focusIndex = -1;
        addChild(list);
        addExtra(list);
        for(int i = 0; i < list.itemCount; i++)
        {
            Widget item = popPool();
            // Rows 35 high from bounds[1] + 15. With bounds (194, 112, 90, 120) from buildEquip
            // they sit at y 127, 162 and 197.
            item.setItem(bounds[0] + 0, (bounds[1] + 15) + i * 35, bounds[2], 35, 2, i);
            list.addOverlay(item);
        }

    }

    void buildItemScreen()
    {
        // Three tabs with wrapping. The item list, description box and party list are children,
        // and the description box is an extra of the item list.
        screenId = 6;
        itemCount = 3;
        setKeyMasks(4112, 1032, 264224, true);
        initData(8);
        Widget itemList = popPool();
        itemList.setup(22, 194, 78, 252, 155, true);
        itemList.visibleCount = 4;
        addChild(itemList);
        Widget descriptionBox = popPool();
        descriptionBox.setup(35, 194, 245, 252, 60, false);
        descriptionBox.visible = true;
        descriptionBox.data[2] = 0;
        addChild(descriptionBox);
        Widget partyList = popPool();
        partyList.setup(26, 194, 78, 252, 220, false);
        addChild(partyList);
        itemList.addExtra(descriptionBox);
        descriptionBox.data[0] = 0;
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        for(int i = 0; i < itemCount; i++)
        {
            Widget tab = popPool();
            tab.setItem((itemList.bounds[0] + 15) + i * 74, itemList.bounds[1] + 5, 72, 32, 2, i);
            addOverlay(tab);
        }

        addCloseButton();
        Widget selectArea = popPool();
        selectArea.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(selectArea);
    }

    void buildItemPick()
    {
        // Same as buildTabbedList, also with screenId 19, but the list is filled from slots[0] by
        // copyItemList.
        screenId = 19;
        setBorderStyle(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget list = popPool();
        list.setScreen(1);
        list.screenId = screenId;
        list.setKeyMasks(16388, 258, 264224, false);
        list.visible = false;
        list.visibleCount = 4;
        GameScreen.clearHeadList();
        GameScreen.copyItemList(0, list, GameScreen.slots[0]);
        addChild(list);
        addExtra(list);
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        list.addCloseButton();
    }

    void buildSystemMenu()
    {
        // Five entries with wrapping, 35 px apart from bounds[1] + 10.
        screenId = 8;
        setBorderStyle(-1, -1, -1, -1);
        setKeyMasks(16388, 258, 264224, true);
        itemCount = 5;
        initData(8);
        addData(-1);
        Widget saveScreen = popPool();
        saveScreen.setup(17, 194, 78, 252, 220, false);
        addChild(saveScreen);
        Widget musicSetting = popPool();
        musicSetting.setup(4, 184, 23, 272, 315, false);
        musicSetting.setBorderStyle(0, 1, 2, 15377486);
        addChild(musicSetting);
        Widget helpPages = popPool();
        helpPages.setup(5, 184, 23, 272, 315, false);
        helpPages.setBorderStyle(0, 1, 2, 15377486);
        addChild(helpPages);
        Widget confirm = popPool();
        confirm.setup(2, 240, 150, 160, 60, false);
        addChild(confirm);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget spare = popPool();
        // Type 56 has no case, so it gets bounds and the resets but no build.
        spare.setup(56, 184, 23, 272, 315, false);
        addChild(spare);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem(bounds[0] + 58, (bounds[1] + 10) + i * 35, 138, 34, 2, i);
            addOverlay(item);
        }

        addCloseButton();
    }

    void buildShopMenu()
    {
        // The first child is only hidden and added, with no setup, so it keeps whatever type and
        // bounds it had.
        screenId = 32;
        setBorderStyle(0, 1, 2, 15377486);
        setKeyMasks(16388, 258, 264224, true);
        itemCount = 4;
        initData(8);
        addData(-1);
        Widget tradeScreen = popPool();
        tradeScreen.visible = false;
        addChild(tradeScreen);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem(bounds[0] + 70, (bounds[1] + 60) + i * 35, 138, 34, 2, i);
            addOverlay(item);
        }

        addCloseButton();
    }

    void buildList()
    {
        setBorderStyle(-1, -1, -1, -1);
    }

    void buildBoard()
    {
        // Buttons for positions 0, 1 and 4 (2 and 3 are skipped), 45 px square around boardX and
        // boardY, plus a 55 px one for position 5. With itemCount 3 and no wrapping, moveCursor
        // clamps key 4 or 5 to 2 in slotValues, while action 3 still reports the key itself as
        // confirmedIndex.
        screenId = 16;
        itemCount = 3;
        setKeyMasks(4112, 1032, 264224, false);
        for(int i = 0; i < 5; i++)
        {
            if(i != 2 && i != 3)
            {
                Widget boardBtn = popPool();
                boardBtn.setItem(boardX[i] - 22, boardY[i] - 22, 45, 45, 3, i);
                addOverlay(boardBtn);
            }
        }

        Widget largeBtn = popPool();
        largeBtn.setItem(boardX[5] - 27, boardY[5] - 27, 55, 55, 3, 5);
        addOverlay(largeBtn);
    }

    void buildBattleSkills()
    {
        setBorderStyle(0, 1, 2, 15377486);
        screenId = 10;
        Widget list = popPool();
        // screenId is set before list.setScreen(1), so that call's last step zeroes slotValues[10]
        // for this list.
        list.screenId = screenId;
        list.setScreen(1);
        list.setKeyMasks(16388, 258, 264224, false);
        // The skill list must not be empty, because size() and key are read from head without a check.
        list.head = GameScreen.actingUnit.skillList.next;
        list.selected = list.head;
        list.itemCount = list.head.size();
        list.visibleCount = 3;
        addChild(list);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget descriptionBar = popPool();
        // A full-width bar at y 235. Its data[0] is 1 here and 5 in buildBattleItems.
        descriptionBar.setup(36, 0, 235, 640, infoBarHeight, true);
        descriptionBar.data[0] = 1;
        addChild(descriptionBar);
        addExtra(list);
        addExtra(descriptionBar);
        // 791 and 875 plus the skill key pick the two texts. The first is measured 140 wide for
        // the list and again for this widget; the second is measured to the bar width less 10.
        int textId = 791 + list.head.key;
        String s = GameScreen.getString(textId);
        int textWidth = GameScreen.measureText(s, 140, 0);
        list.setTextExtent(textWidth);
        textId = 875 + list.head.key;
        s = GameScreen.getString(textId);
        textWidth = GameScreen.measureText(s, descriptionBar.bounds[2] - 10, 0);
        descriptionBar.setTextExtent(textWidth);
        Widget widget5 = popPool();
        widget5.setScreen(0);
        addChild(widget5);
        textId = 791 + list.head.key;
        s = GameScreen.getString(textId);
        textWidth = GameScreen.measureText(s, 140, 0);
        setTextExtent(textWidth);
        // Rows 30 high from bounds[1] + 38, at most three.
        int rowCount = Math.min(list.visibleCount, list.itemCount);
        for(int index = 0; index < rowCount; index++)
        {
            Widget item = popPool();
            item.setItem(bounds[0], bounds[1] + 38 + index * 30, bounds[2], 30, 2, index);
            list.addOverlay(item);
        }

        Widget prevBtn = popPool();
        Widget nextBtn = popPool();
        // Here prevBtn (action 9) is on the left and nextBtn (action 10) on the right.
        prevBtn.setItem(bounds[0] + 20, (bounds[1] + bounds[3]) - 20, 50, 30, 9, 0);
        nextBtn.setItem((bounds[0] + bounds[2]) - 60, (bounds[1] + bounds[3]) - 20, 50, 30, 10, 0);
        // backBtn closes (action 4) from a fixed position.
        Widget backBtn = popPool();
        backBtn.setItem(480, 270, 80, 30, 4, 0);
        list.addOverlay(prevBtn);
        list.addOverlay(nextBtn);
        list.addOverlay(backBtn);
    }

    void buildBattleItems()
    {
        setBorderStyle(0, 1, 2, 15377486);
        screenId = 11;
        Widget list = popPool();
        list.screenId = screenId;
        // Here too, screenId is set before setScreen, so slotValues[11] is zeroed for the list.
        list.setScreen(1);
        addChild(list);
        list.visibleCount = 3;
        list.setKeyMasks(16388, 258, 264224, false);
        // slots[5] must hold an item after its first cell, because size() and key are read from it
        // without a check.
        Cell head = GameScreen.slots[5].next;
        list.head = head;
        list.selected = head;
        list.itemCount = list.head.size();
        Widget descriptionBar = popPool();
        descriptionBar.setup(36, 0, 235, 640, infoBarHeight, true);
        descriptionBar.data[0] = 5;
        descriptionBar.data[1] = list.head.key;
        addChild(descriptionBar);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        addExtra(list);
        addExtra(descriptionBar);
        int textId = 791 + list.head.key;
        String s = GameScreen.getString(textId);
        int textWidth = GameScreen.measureText(s, 140, 0);
        list.setTextExtent(textWidth);
        textId = 875 + list.head.key;
        s = GameScreen.getString(textId);
        textWidth = GameScreen.measureText(s, descriptionBar.bounds[2] - 10, 0);
        descriptionBar.setTextExtent(textWidth);
        int rowCount = Math.min(list.visibleCount, list.itemCount);
        for(int index = 0; index < rowCount; index++)
        {
            Widget item = popPool();
            item.setItem(bounds[0], bounds[1] + 38 + index * 30, bounds[2], 30, 2, index);
            list.addOverlay(item);
        }

        Widget prevBtn = popPool();
        Widget nextBtn = popPool();
        // The step buttons here are 40 by 20, smaller than the skill screen's 50 by 30.
        prevBtn.setItem(bounds[0] + 20, (bounds[1] + bounds[3]) - 20, 40, 20, 9, 0);
        nextBtn.setItem((bounds[0] + bounds[2]) - 60, (bounds[1] + bounds[3]) - 20, 40, 20, 10, 0);
        Widget backBtn = popPool();
        backBtn.setItem(480, 270, 80, 30, 4, 0);
        list.addOverlay(prevBtn);
        list.addOverlay(nextBtn);
        list.addOverlay(backBtn);
    }

    void setBlackFill()
    {
        // No frames and a fill colour of 0.
        setBorderStyle(-1, -1, -1, 0);
    }

    void buildEnd()
    {
        setBorderStyle(0, 1, 2, 15377486);
        // Frames and fill, plus code 1565 for the end page; no input masks are set.
        code = 1565;
    }

    void buildLoad()
    {
        setBorderStyle(0, 1, 2, 15377486);
        // Two entries with wrapping and only a select key.
        screenId = 29;
        itemCount = 2;
        setKeyMasks(0, 0, 264224, true);
        Widget list = popPool();
        // setup(47) runs buildSaves, which fills the list and its row overlays, so list.head is
        // settled by the time of the check below.
        list.setup(47, 207, 73, 135, 135, true);
        addChild(list);
        Widget descriptionBox = popPool();
        descriptionBox.setup(48, 192, 217, 256, 75, true);
        addChild(descriptionBox);
        Widget messageBox = popPool();
        messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(messageBox);
        Widget detailPanel = popPool();
        detailPanel.setup(49, 184, 23, 272, 315, false);
        addChild(detailPanel);
        Widget popup = popPool();
        popup.setup(50, 240, popupY, 160, popupHeight, false);
        addChild(popup);
        addExtra(list);
        addExtra(descriptionBox);
        // With an item present, its text (1307 plus key) sets the box height, and copyCursor gives
        // the box the list's cursor.
        if(list.head != null)
        {
            int textId = 1307 + list.head.key;
            String s = GameScreen.getString(textId);
            int textHeight = GameScreen.measureText(s, 196, 1);
            descriptionBox.setTextExtent(textHeight);
            GameScreen.copyCursor(list, descriptionBox);
        }
        Widget closeBtn = popPool();
        Widget nextBtn = popPool();
        Widget prevBtn = popPool();
        closeBtn.setItem(456, 300, 80, 40, 4, 0);
        nextBtn.setItem(219, 308, 50, 30, 10, 0);
        prevBtn.setItem(371, 308, 50, 30, 9, 0);
        list.addOverlay(nextBtn);
        list.addOverlay(prevBtn);
        // Close goes on this widget, while next and previous go on the list, which runs as an
        // extra.
        addOverlay(closeBtn);
    }

    void runFocusedAction()
    {
        // confirmedIndex is cleared first, so it stays -1 unless a tap on this frame confirms
        // something.
        GameScreen.confirmedIndex = -1;
        // Overlays are tested in the order they were added, and only the first hit acts.
        for(int i = 0; i < overlayCount; i++)
        {
            Widget overlay = overlays[i];
            if(!hitTest(overlay.bounds[0], overlay.bounds[1], overlay.bounds[2], overlay.bounds[3]))
            {
                continue;
            }
            int cursor = GameScreen.slotValues[screenId];
            // The overlay's key counts from the first visible row: scrollOffset 2 and key 1 give
            // item 3.
            int itemIndex = scrollOffset + overlay.itemCount;
            switch (overlay.action) {
                default:
                    break;
                case 0:
                    moveCursor(cursor, itemIndex);
                    break;
                case 1:
                    GameScreen.confirmedIndex = cursor;
                    break;
                case 2:
                    // The first tap moves the cursor, and a second tap on the same item confirms
                    // it.
                    if (cursor == itemIndex) {
                        GameScreen.confirmedIndex = itemIndex;
                    } else {
                        moveCursor(cursor, itemIndex);
                    }
                    break;
                case 3:
                    moveCursor(cursor, itemIndex);
                    GameScreen.confirmedIndex = itemIndex;
                    break;
                case 4:
                    action = -1;
                    break;
                case 5:
                    moveCursor(cursor, cursor - 1);
                    break;
                case 6:
                    moveCursor(cursor, cursor + 1);
                    break;
                case 7:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        if (selected != null) {
                            selected = selected.prev;
                        }
                    }
                    break;
                case 8:
                    // Stops once the last page shows: itemCount 7 and visibleCount 3 allow
                    // scrollOffset up to 4.
                    if (scrollOffset < itemCount - visibleCount) {
                        scrollOffset++;
                        if (selected != null) {
                            selected = selected.next;
                        }
                    }
                    break;
                case 9:
                    // The cursor always steps, but the view scrolls only within the same limits as
                    // actions 7 and 8, so near the ends the cursor moves while the view stays put.
                    moveCursor(cursor, cursor - 1);
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        if (selected != null) {
                            selected = selected.prev;
                        }
                    }
                    break;
                case 10:
                    moveCursor(cursor, cursor + 1);
                    if (scrollOffset < itemCount - visibleCount) {
                        scrollOffset++;
                        if (selected != null) {
                            selected = selected.next;
                        }
                    }
                    break;
            }
            // Uses up the tap, whatever the action, so the next frame does not act on it again.
            setMouse(-1, -1);
            break;
        }
    }

    void setAllVisible(boolean flag)
    {
        // Sets only the direct children; grandchildren keep their own flags.
        for(int i = 0; i < childCount; i++)
        {
            children[i].visible = flag;
        }
    }

    void update()
    {
        // With a focused child the whole frame goes to it, and this widget's handlers and extras
        // are skipped.
        if(focusIndex < 0)
        {
            handleInput();
            // The type routine runs after handleInput, so it sees this frame's action,
            // pendingResult and any -1 close.
            switch (type) {
                case 2:
                    GameScreen.advanceWidget(this);
                    break;
                case 3:
                    GameScreen.updateQuantityPanel(this);
                    break;
                case 4:
                    GameScreen.handleInput(this);
                    break;
                case 5:
                    GameScreen.handleWidgetInput(this);
                    break;
                case 6:
                    GameScreen.updateAboutPage(this);
                    break;
                case 7:
                    GameScreen.onIdle(this);
                    break;
                case 8:
                    GameScreen.updateMessageBox(this);
                    break;
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 58:
                    GameScreen.closeOnTap(this);
                    break;
                case 16:
                case 17:
                    GameScreen.updateSaveDialog(this);
                    break;
                case 18:
                    GameScreen.idleWidget(this);
                    break;
                case 19:
                    GameScreen.showDialog(this);
                    break;
                case 21:
                    GameScreen.updateEquipActions(this);
                    break;
                case 22:
                    GameScreen.updateSelection(this);
                    break;
                case 23:
                    GameScreen.updateSkillList(this);
                    break;
                case 24:
                    GameScreen.handleSlotSelect(this);
                    break;
                case 25:
                    GameScreen.updateUpgradePanel(this);
                    break;
                case 26:
                    GameScreen.updateSlotSelection(this);
                    break;
                case 27:
                    GameScreen.updateEquipScreen(this);
                    break;
                case 28:
                    GameScreen.updateItemScreen(this);
                    break;
                case 29:
                    GameScreen.updateSkillScreen(this);
                    break;
                case 30:
                    GameScreen.updateForge(this);
                    break;
                case 31:
                    GameScreen.updateSystemMenu(this);
                    break;
                case 32:
                    GameScreen.updateBattleSkills(this);
                    break;
                case 33:
                    GameScreen.updateBattleItems(this);
                    break;
                case 34:
                    GameScreen.updateHelpPage(this);
                    break;
                case 35:
                    GameScreen.scrollTextPanel(this);
                    break;
                case 36:
                    GameScreen.buttonBar(this);
                    break;
                case 37:
                    GameScreen.updateBuyPanel(this);
                    break;
                case 38:
                    GameScreen.updateSellPanel(this);
                    break;
                case 39:
                    GameScreen.updateGameMenu(this);
                    break;
                case 40:
                    GameScreen.updateMenu(this);
                    break;
                case 41:
                    GameScreen.handleBattleBoard(this);
                    break;
                case 42:
                    GameScreen.updateMainMenu(this);
                    break;
                case 43:
                    GameScreen.updateTradeScreen(this);
                    break;
                case 44:
                    // Type 44 runs GameScreen.textOverlay and dismisses this widget once
                    // textOverlayDone is not zero.
                    GameScreen.runMenuAction(GameScreen.textOverlay);
                    if (GameScreen.textOverlayDone != 0) {
                        dismiss();
                    }
                    break;
                case 46:
                    GameScreen.handleUpgrade(this);
                    break;
                case 47:
                    GameScreen.scrollList(this);
                    break;
                case 48:
                    GameScreen.scrollTextPanel(this);
                    break;
                case 49:
                    GameScreen.resetPanel(this);
                    break;
                case 50:
                    GameScreen.confirmSelection(this);
                    break;
                case 51:
                    GameScreen.handleSelection(this);
                    break;
                case 52:
                    GameScreen.handlePurchase(this);
                    break;
                case 53:
                    GameScreen.onFrame(this);
                    break;
                case 54:
                    GameScreen.closeOnTap(this);
                    break;
                case 57:
                    GameScreen.updateSkillUpgrade(this);
                    break;
                case 59:
                    GameScreen.updateShopMenu(this);
                    break;
                case 62:
                    GameScreen.handleResultButtons(this);
                    break;
                case 63:
                    GameScreen.handleNextButton(this);
                    break;
            }
            // Extras update after the type routine, so they see the cursor it left.
            for(int i = 0; i < extraCount; i++)
            {
                extras[i].update();
            }

            if(pendingReset)
            {
                pendingReset = false;
                holdFlag = false;
                skipFlag = false;
            }
        } else
        {
            children[focusIndex].update();
        }
        // Counts down after input in both branches and stops at 0. A negative timer never changes.
        if(timer > 0)
        {
            timer--;
        }
    }

    void setBorderStyle(int cornerFrame, int hEdgeFrame, int vEdgeFrame, int fillColor)
    {
        // Frame indexes into sprites, or -1 to skip that part, followed by the fill colour.
        borderStyle[0] = cornerFrame;
        borderStyle[1] = hEdgeFrame;
        borderStyle[2] = vEdgeFrame;
        borderStyle[3] = fillColor;
    }

    void setBounds(int x, int y, int width, int height)
    {
        // The array is reused once made. clear sets it to null, so the next setBounds allocates a
        // new one.
        if(bounds == null)
        {
            bounds = new int[4];
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = width;
        bounds[3] = height;
    }

    // Releases the children and overlays and returns this widget to the pool.
    void release()
    {
        // Children are released first because clear sets childCount to 0. Each widget must be
        // released once per pop: a second release would push it again, and two later pops would
        // hand out the same object.
        for(int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }

        clear();
        clearOverlays();
        // Moving poolTop up and then storing undoes one popPool.
        poolTop++;
        pool[poolTop] = this;
    }
}
