import javax.microedition.lcdui.Graphics;

public class Widget implements Listener {

    static final  int poolSize = 64;
    private static Widget[] pool = null;
    static int poolTop = 0;

    static AnimatedSprite sprites       = null;
    static boolean pendingReset  = false;
    static int effectType    = -1;
    static int effectValue   = -1;
    static boolean holdFlag  = false;
    static boolean skipFlag  = false;
    static int delayCount    = 0;
    static byte mode         = 0;
    static int mouseX        = -1;
    static int mouseY        = -1;
    static final int slotLimit = 2;

    int screenId;
    int type;
    int[] bounds;
    Cell head;
    Cell selected;
    int code;
    int focusIndex;
    int scrollOffset;
    int itemCount;
    int visibleCount;
    int action;
    int index;
    int pendingResult;
    int timer;
    int    dataCount;
    int[]  data;
    int    cursorState;
    int cursorAux;
    int baseY;
    int[]       pressArgs;
    int[]       actionArgs;
    int         extraCount;
    Widget[]    extras;
    int         childCount;
    Widget[]    children;
    byte        overlayCount;
    Widget[]    overlays;
    Widget      parent;
    boolean visible;
    boolean hasDialog;
    boolean wrapsAround;
    /**
     * Private, so widgets come only from the pool that initPool fills. The array sizes set the
     * limits: 2 extras, 30 overlays, 9 children.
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
        actionArgs = new int[4];
        type = 0;
        action = 0;
        hasDialog = false;
        index = 0;
    }

    static void setMouse(int i,int j){
        mouseX = i;
        mouseY = j;
    }

    // Takes a widget from the shared pool.
    static Widget popPool(){
        // pool[poolTop] is the top free widget. Once all 64 are taken, poolTop is -1 and this read
        // throws ArrayIndexOutOfBoundsException. The widget keeps every field clear() does not
        // reset, such as type, screenId and visible, so callers set it up through setup, setItem
        // or setScreen.
        Widget 啊 = pool[poolTop];
        poolTop--;
        return 啊;
    }
	private void clearActions()
	{
		setActions(-1, -1, -1, -1);

	}

    private void buildOptions()
    {
        setActions(3, 4, 5, 16515028);
        screenId = 25;
        setPressData(258, 16388, 264224, false);
        Widget w0 = popPool();
        Widget w1 = popPool();
        Widget w2 = popPool();
        Widget w3 = popPool();
        // Each pane is half the width, so 272 gives two 136 px panes; an odd width leaves the last
        // column uncovered.
        w0.setItem(bounds[0], bounds[1] + titleBarHeight, bounds[2] >> 1, bounds[3] - titleBarHeight, 1, 0);
        w1.setItem(bounds[0] + (bounds[2] >> 1), bounds[1] + titleBarHeight, bounds[2] >> 1, bounds[3] - titleBarHeight, 4, 0);
        w2.setItem(bounds[0] + 80, bounds[1] + 10, 20, 20, 6, 0);
        w3.setItem(bounds[0] + 80, bounds[1] + 55, 20, 20, 5, 0);
        addOverlay(w0);
        addOverlay(w1);
        addOverlay(w2);
        addOverlay(w3);
    }

    private void buildPrompt()
    {
        screenId = 12;
        itemCount = GameScreen.slots[6].size() - 1;
        setActions(0, 1, 2, 15377486);
    }

    static boolean hitTest(int i, int j, int k, int l)
    {
        // Edges are excluded: a widget at x 10 with width 20 hits only for mouseX 11 to 29. Zero
        // or negative sizes never hit.
        return k > 0 && l > 0 && mouseX > i && mouseX < i + k && mouseY > j && mouseY < j + l;
    }

    static void setSprites(AnimatedSprite layersheet)
    {
        sprites = layersheet;
    }
    static void initPool(){
        // Repeat calls return early and keep the existing pool and poolTop.
        if(pool!=null)
        {
            return;
        }
        pool = new Widget[poolSize];
        poolTop = poolSize - 1;
        for(int i=0;i<poolSize;i++){
            pool[i] = new Widget();
        }
    }

    /**
     * Moves the cursor from index i to j and walks head to match. Action becomes 5 for a forward
     * move, 4 for a backward one and 6 for a wrap. An unchanged index leaves action as it was.
     */
    void moveCursor(int i,int j)
    {
        int steps = 0;
        if(wrapsAround)
        {
            // On a wrap, head is not walked; action 6 tells the caller the index jumped to the
            // other end.
            if(j < 0)
            {
                j = itemCount - 1;
                action = 6;
                GameScreen.slotValues[screenId] = j;
                return;
            }
            if(j >= itemCount)
            {
                j = 0;
                action = 6;
                GameScreen.slotValues[screenId] = j;
                return;
            }
        }else{
            // Without wrap, the target is clamped to 0..itemCount-1. For example, 7 with four
            // items gives 3. With no items, min gives -1 and max lifts it to 0.
            j = Math.max(0,Math.min(j,itemCount-1));

        }
        int k = j - i;
        GameScreen.slotValues[screenId] = j;
        int l;
        if(k > 0)
        {
            action = 5;
            if(head != null)
            {
                // The list must reach k cells in this direction; meeting null before the last step
                // throws NullPointerException.
                for(l = 0; l < k; l++)
                {
                    head = head.next;
                }
            }
        }else
        if(k < 0)
        {
            action = 4;
            k = Math.abs(k);
            if(head != null)
            {
                for(l = 0; l < k; l++)
                {
                    head = head.prev;
                }

            }
        }
    }

    void paint(Graphics g)
    {
        if(visible)
        {
            paintBorder(g);
            switch (type)
            {
                case 2:
                    GameScreen.drawItemSlots2(g, this);
                    break;
                case 37:
                    GameScreen.drawItemSlots(g, this);
                    break;
                case 3:
                    GameScreen.drawDetailPanel(g, this);
                    break;
                case 53:
                case 8:
                    GameScreen.drawTextWidget(g, this);
                    break;
                case 9:
                    GameScreen.drawStatsPanel(g, this);
                    break;
                case 10:
                    GameScreen.drawHeader(g, this);
                    break;
                case 19:
                    GameScreen.drawSkillPanel(g, this);
                    break;
                case 44:
                    GameScreen.drawTab(g, GameScreen.animTimer);
                    break;
                case 11:
                    GameScreen.drawStageInfo(g, this);
                    break;
                case 12:
                    GameScreen.drawTitleBanner(g, this);
                    break;
                case 63:
                    GameScreen.drawCaptionWidget(g, this);
                    break;
                case 57:
                    GameScreen.drawSelectedInfo(g, this);
                    break;
                case 46:
                    GameScreen.paintPanel(g, this);
                    break;
                case 4:
                    GameScreen.drawUnitPanel(g, this);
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
                    GameScreen.drawListItem(g, this);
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
                    GameScreen.drawListPanel(g, this);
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
                    GameScreen.drawTitleRow(g, this);
                    break;
                case 13:
                    GameScreen.drawTitleAndNext(g, this);
                    break;
                case 50:
                    GameScreen.drawPartyList(g, this);
                    break;
                case 23:
                    GameScreen.drawItemPanel(g, this);
                    break;
                case 59:
                    GameScreen.drawFramedPanel(g, this);
                    break;
                case 26:
                    GameScreen.drawCard(g, this);
                    break;
                case 28:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 25:
                    GameScreen.drawCityInfo(g, this);
                    break;
                case 18:
                    GameScreen.drawHeroInfo(g, this);
                    break;
                case 27:
                    GameScreen.drawEmptyPanel(g, this);
                    break;
                case 38:
                    GameScreen.drawItemDetail(g, this);
                    break;
                case 32:
                    GameScreen.drawSkillList(g, this);
                    break;
                case 33:
                    GameScreen.drawUnitCard(g, this);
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
                    GameScreen.drawItemGrid(g, this);
                    break;
                case 7:
                    GameScreen.drawBackground2(g, this);
                    break;
                case 35:
                    GameScreen.drawDescriptionWidget(g, this);
                    break;
                case 49:
                    GameScreen.drawPanel(g, this);
                    break;
                case 20:
                    GameScreen.drawGridPanel(g, this);
                    break;
                case 14:
                    GameScreen.drawStatusBanner(g, this);
                    break;
            }
            paintExtras(g);
        }
        // This loop runs even when this widget is hidden, so a visible child of a hidden parent
        // still draws. Children draw after the parent, so they appear on top. Overlays are not
        // drawn here.
        for(int i = 0; i < childCount; i++)
        {
            if(children[i].visible)
            {
                children[i].paint(g);
            }
        }

    }

    /**
     * actionArgs hold the corner frame, the horizontal edge frame, the vertical edge frame and the
     * fill colour; a negative value skips that part. setSprites must have been called before any
     * frame index is 0 or more.
     */
    void paintBorder(Graphics g)
    {
        // A widget with no bounds, such as one given setScreen alone, or with a zero size draws no
        // border and sets no clip.
        if (bounds == null) {
            return;
        }
        if (bounds[2] <= 0 || bounds[3] <= 0) {
            return;
        }
        int i = actionArgs[0];
        int j = actionArgs[1];
        int k = actionArgs[2];
        int l = actionArgs[3];
        int i1 = 0;
        int j1 = 0;
        int k1 = 0;
        int l1 = 0;
        if (i >= 0) {
            k1 = sprites.getFrameWidth(i);
            l1 = sprites.getFrameHeight(i);
        }
        if (j >= 0) {
            i1 = sprites.getFrameHeight(j);
        }
        if (k >= 0) {
            j1 = sprites.getFrameWidth(k);
        }
        // The fill is inset by the vertical edge width on the left and right, and by the
        // horizontal edge height at the top and bottom. For example, bounds 184,23,272,315 with an
        // 8 wide, 6 high edge give a fill of 192,29,256,303.
        int i2 = bounds[0] + j1;//left
        int j2 = bounds[1] + i1;
        int k2 = bounds[2] - (j1 << 1);
        int l2 = bounds[3] - (i1 << 1);
        // The clip keeps edge tiles that overrun the panel from drawing outside it.
        g.setClip(bounds[0], bounds[1], bounds[2], bounds[3]);
        // The fill goes first so the edges and corners are drawn over it.
        if (l >= 0) {
            g.setColor(l);

            g.fillRect(i2, j2, k2, l2);
        }
        if (j >= 0) {

            int k3 = bounds[0] + k1;
            int i4 = bounds[1];
            int j4 = sprites.getFrameWidth(j);
            // Tiles only while a whole tile fits before the right end; the tile after the loop
            // covers the gap left at the end. The bottom row sits at j2 + l2, one edge height
            // above the bottom.
            while (k3 < bounds[0] + bounds[2] - j4){
                sprites.drawFrame(g, j, k3, i4, 0);
                sprites.drawFrame(g, j, k3, j2 + l2, 1);

                k3 += j4;
            }

            sprites.drawFrame(g, j, bounds[2] + bounds[0] - j4 - 6, i4, 0);
            sprites.drawFrame(g, j, bounds[2] + bounds[0] - j4 - 6, j2 + l2, 1);
        }
        if (k >= 0) {
            int l3 = bounds[0];
            int j4 = bounds[1] + l1;
            int k4 = sprites.getFrameHeight(k);

            while (j4 < bounds[1] + bounds[3] - k4){
                sprites.drawFrame(g, k, l3, j4, 0);
                sprites.drawFrame(g, k, i2 + k2, j4, 2);
                j4 += k4;
            }
            sprites.drawFrame(g, k, l3, (bounds[1] + bounds[3]) - k4 - 4, 0);
            sprites.drawFrame(g, k, i2 + k2, (bounds[1] + bounds[3]) - k4 - 4, 2);
        }
        // Corners are drawn last so they cover the ends of the edge tiles.
        if (i >= 0) {
            sprites.drawFrame(g, i, bounds[0], bounds[1], 0);
            sprites.drawFrame(g, i, bounds[0] + bounds[2] - k1, bounds[1], 2);
            sprites.drawFrame(g, i, bounds[0], bounds[1] + bounds[3] - l1, 1);
            sprites.drawFrame(g, i, bounds[0] + bounds[2] - k1, bounds[1] + bounds[3] - l1, 3);
        }
    }

    void paintExtras(Graphics g)
    {
    }

    /**
     * Logs and then returns the widget to the pool, so it must not be used afterwards.
     */
    protected void warnLeak()
    {
        System.out.println("Fatal Error: CWnd Finalize in GC()!");
        release();
    }

    /**
     * The argument is matched against each child's type, not its position; the result is -1 when
     * no child has it.
     */
    int indexOfType(int index)
    {
        int i = 0;
        for(; i < childCount; i++)
        {
            if(children[i].type == index)
            {
                return i;
            }
        }

        return -1;
    }

    void focusChild(int i)
    {
        // The child starts with no focused child of its own, so it handles input itself.
        children[i].focusIndex = -1;
        focusIndex = i;
    }

    void activate(int i)
    {
        if(parent != null)
        {
            // Routes the parent's updates to this widget, so index must be this widget's position
            // in parent.children, as addChild sets it.
            parent.focusIndex = index;
        }
        focusIndex = -1;
        visible = true;
        pendingResult = -1;
        action = 0;
        // A timer of -1, as activateDefault passes, never reaches 0, so the screen never times
        // out.
        timer = i;
    }

    Widget removeChild(int index)
    {
        // An index at or past childCount returns null; a negative index throws. The removed child
        // keeps its state and is not released, so the caller owns it.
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

    void initData(int i)
    {
        // An existing array is kept at its own size; a later call with a larger count does not
        // grow it.
        if(data == null)
        {
            data = new int[i];
        }
    }

    void addData(int value)
    {
        // Grows by 8 when full, so a full 8-slot array becomes 16. data must already exist,
        // through initData or through a builder that calls it.
        if(dataCount >= data.length)
        {
            int ai[] = new int[data.length + 8];
            System.arraycopy(data, 0, ai, 0, data.length);
            data = null;
            data = ai;
        }
        data[dataCount] = value;
        dataCount++;
    }

    void setCursorBase(int x)
    {
        baseY = x;
        cursorState = 0;
        cursorAux = 0;
    }

    void setScreen(int screen)
    {
        type = screen;
        itemCount = 0;
        action = 0;
        focusIndex = -1;
        pendingResult = -1;
        hasDialog = false;
        scrollOffset = 0;
        timer = -1;
        cursorState = 0;
        baseY = 0;
        // This resets per-screen fields but does not release existing children, overlays, extras
        // or data, so building again on the same widget appends to them.
        switch(screen)
        {
            case 1:
                setupNoneBare();
                break;

            case 2:
                buildTwoSlots();
                break;

            case 3:
                buildOptions();
                break;

            case 4:
                screenId = 28;
                itemCount = 2;
                setPressData(16388, 258, 264224, true);
                addCloseButton();
                break;

            case 5:
                setupTransitionB();
                break;

            case 6:
                setupTransitionA();
                break;

            case 7:
                setupNone();
                break;

            case 8:
                setupSparse();
                break;

            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 58:
                setActions(0, 1, 2, 15377486);
                Widget widget = popPool();
                widget.setItem(bounds[0], bounds[1], bounds[2], bounds[3], 1, 0);
                addOverlay(widget);
                break;

            case 15:
                setActions(6, 12, 7, 16576718);
                break;

            case 16:
                buildRoster();
                setActions(0, 1, 2, 15377486);
                break;

            case 17:
                buildRoster();
                setActions(-1, -1, -1, 15377486);
                break;
            case 18:
                setupEmpty();
                break;
            case 19:
                buildFormation();
                break;
            case 20:
                buildTarget();
                break;
            case 21:
                buildDialogPanel();
                break;
            case 22:
                buildItemPick();
                break;
            case 23:
                buildPartyEdit();
                break;
            case 24:
                buildPartyView();
                break;
            case 25:
                buildResultsAlt();
                break;
            case 26:
                buildMapList();
                break;
            case 27:
                buildEquip();
                break;
            case 28:
                buildSkills();
                break;
            case 29:
                buildGallery();
                break;
            case 30:
                buildCharSelect();
                break;
            case 31:
                buildStatus();
                break;
            case 32:
                buildShop();
                break;
            case 33:
                buildShopAlt();
                break;
            case 34:
                buildPrompt();
                break;
            case 35:
                buildSettingsB();
                break;
            case 36:
                buildSettingsC();
                break;
            case 37:
                buildMultiSlot();
                break;
            case 38:
                buildMultiSlotAlt();
                break;
            case 39:
                buildLevelSelect();
                break;
            case 40:
                buildConfirm();
                break;
            case 41:
                buildBoard();
                break;
            case 42:
                buildSixButtonMenu();
                break;
            case 43:
                buildStory();
                break;
            case 44:
                GameScreen.setViewport(code, 0, 5, -1, 0);
                break;
            case 45:
                clearActions2();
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
                buildResults();
                break;
            case 59:
                buildConfig();
                break;
            case 62:
                setupBlankLight();
                break;
            case 63:
                setupBlank();
                break;
        }
        // Zeroes the cursor slot for whatever screenId the widget holds at this point. A builder
        // that assigns screenId before calling setScreen gets that slot reset; one that assigns it
        // afterwards does not.
        GameScreen.slotValues[screenId] = 0;
    }

    void addChild(Widget widget)
    {
        widget.parent = this;
        // children holds 9, and buildSixButtonMenu fills all nine; a tenth add throws
        // ArrayIndexOutOfBoundsException.
        children[childCount] = widget;
        // index records the position in children so that activate can hand focus back through
        // parent.focusIndex. removeChild and insertChild do not renumber it.
        children[childCount].index = childCount;
        childCount++;
    }

    void addExtra(Widget w)
    {
        // extras holds 2, and an extra is only a reference; nothing releases through this list.
        extras[extraCount] = w;
        extraCount++;
    }

    void addOverlay(Widget widget)
    {
        // overlays holds 30. An overlay's index is its overlay position, not a child position.
        overlays[overlayCount] = widget;
        widget.index = overlayCount;
        overlayCount++;
    }

    void setup(int type, int x, int y, int width, int height, boolean visible)
    {
        // Bounds must be set before setScreen runs, because the builders it dispatches to read
        // bounds to place their children and overlays.
        setBounds(x, y, width, height);
        this.visible = visible;
        setScreen(type);
    }

    void insertChild(Widget widget, int index)
    {
        // Shifts later children up by one. The new widget gets neither parent nor index, and
        // children must have room for one more.
        for(int i = childCount; i > index; i--)
        {
            children[i] = children[i - 1];
        }

        children[index] = widget;
        childCount++;
    }

    void clear()
    {
        dataCount = 0;
        // clear alone drops children without returning them to the pool; release returns them
        // first.
        childCount = 0;
        pressArgs = null;
        parent = null;
        head = null;
        selected = null;
        clearExtras();
        bounds = null;
        data = null;
    }

    /**
     * The array is reused once made. A non-null pressArgs is what turns on input handling in
     * handleInput.
     */
    void setPressData(int arg0, int arg1, int arg2, boolean wrapsAround)
    {
        if(pressArgs == null)
        {
            pressArgs = new int[3];
        }
        pressArgs[0] = arg0;
        pressArgs[1] = arg1;
        pressArgs[2] = arg2;
        this.wrapsAround = wrapsAround;
    }

    void setChildVisible(int index, boolean value)
    {
        children[index].visible = value;
    }

    void setItem(int x, int y, int width, int height, int action, int key)
    {
        // setup runs setScreen, which zeroes action and itemCount, so both are assigned after it.
        // Type 61 has no case in setScreen, paint or update, so an item is only a hit area for
        // runFocusedAction. On an item, itemCount holds its row key, not a count.
        setup(61, x, y, width, height, true);
        this.action = action;
        itemCount = key;
    }

    void dismiss()
    {
        GameScreen.pointerX = -1;
        GameScreen.pointerY = -1;
        GameScreen.resetFlags();
        // A mouse of -1 fails hitTest for every widget whose left and top edges are -1 or more, so
        // no overlay acts on a stale press.
        setMouse(GameScreen.pointerX, GameScreen.pointerY);
        if(parent != null)
        {
            // Hands input back to the parent. A root widget that owns a dialog disposes it through
            // Game instead. visible is left as it is; dismissHide also hides the widget.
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
        activate(-1);
    }

    void clearChildren()
    {
        for(int i = 0; i < childCount; i++)
        {
            // Each child goes back to the pool here, together with its own children and overlays.
            children[i].release();
            children[i] = null;
        }

        childCount = 0;
        // Every extra is one of the children (see release), so none is left pointing into the pool.
        clearExtras();
    }

    void handleInput()
    {
        int i = GameScreen.slotValues[screenId];
        // Cleared each frame so action reports only this frame's move or close.
        action = 0;
        boolean j = false;
        // Widgets without press data, including any after clear(), skip input here and react only
        // to their timer.
        if(pressArgs != null)
        {
            // mode is static, so one applyEffect call changes how every widget reads input.
            switch (mode)
            {
                case 1:
                case 2:
                    // In modes 1 and 2, each frame first spends one step of delayCount, which
                    // applyEffect case 0 adds to.
                    if(delayCount > 0)
                    {
                        delayCount--;
                        return;
                    }
                    int k = GameScreen.pickAction(this);
                    j = skipFlag;
                    if(GameScreen.wrapped)
                    {
                        action = 6;
                        cursorState = 0;
                    } else
                    if(k > i)
                    {
                        action = 5;
                        cursorState = 0;
                    } else
                    if(k < i)
                    {
                        action = 4;
                        cursorState = 0;
                    }
                    break;
                case 0:
                    runFocusedAction();
                    j = action == -1;
                    break;
            }
        }
        // Closing, or the timer ran out: run a pending script if one is queued.
        if(j || timer == 0)
        {
            if(GameScreen.lastTarget[0] >= 0)
            {
                GameScreen.startScript();
            } else
            {
                // Set here because the timeout and skipFlag routes arrive without action already
                // being -1.
                action = -1;
                cursorState = 0;
            }
        } else
        {
            pendingResult = GameScreen.hoverIndex2;
        }
    }

    void clearExtras()
    {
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
                // The cast keeps only the low 8 bits, so values outside -128..127 wrap; for
                // example, 300 becomes 44.
                mode = (byte)effectValue;
                break;
        }
    }

    void buildSixButtonMenu()
    {
        screenId = 0;
        itemCount = 6;
        visibleCount = 1;
        setPressData(20500, 1290, 264224, true);
        // This menu pulls 29 widgets from the 64-widget pool: the 12 taken here and 17 taken by
        // the builders their setup calls run.
        Widget w0 = popPool();
        w0.setup(16, 184, 23, 272, 315, false);
        addChild(w0);
        Widget w1 = popPool();
        w1.setup(4, 184, 23, 272, 315, false);
        w1.setActions(0, 1, 2, 15377486);
        addChild(w1);
        Widget w2 = popPool();
        w2.setup(5, 184, 23, 272, 315, false);
        w2.setActions(0, 1, 2, 15377486);
        addChild(w2);
        Widget w3 = popPool();
        w3.setup(6, 184, 23, 272, 315, false);
        w3.setActions(0, 1, 2, 15377486);
        addChild(w3);
        Widget w4 = popPool();
        w4.setScreen(7);
        w4.visible = false;
        addChild(w4);
        Widget w5 = popPool();
        w5.setup(2, 240, 150, 160, 60, false);
        addChild(w5);
        Widget w6 = popPool();
        w6.setup(45, 0, 0, 640, 360, false);
        addChild(w6);
        Widget w7 = popPool();
        w7.setup(52, 0, 0, 640, 360, false);
        addChild(w7);
        Widget w8 = popPool();
        w8.setScreen(55);
        w8.visible = false;
        addChild(w8);
        Widget w9 = popPool();
        Widget w10 = popPool();
        Widget w11 = popPool();
        w9.setItem(280, 290, 80, 30, 1, 0);
        w10.setItem(230, 280, 45, 45, 5, 0);
        w11.setItem(375, 280, 45, 45, 6, 0);
        addOverlay(w9);
        addOverlay(w10);
        addOverlay(w11);
    }

    void buildTwoSlots()
    {
        screenId = 20;
        itemCount = 2;
        // setScreen zeroed baseY, so it is set before the loop uses it. The second slot sits 80 px
        // right of the first, at bounds[1] + baseY + 4.
        baseY = lineHeight;
        setActions(3, 4, 5, 16515028);
        setPressData(4112, 1032, 264224, false);
        for(int i = 0; i < itemCount; i++)
        {
            Widget widget = popPool();
            widget.setItem((bounds[0] + slotOffsetX) + i * 80, (bounds[1] + baseY + 5) - 1, 50, 50, 3, i);
            addOverlay(widget);
        }

    }

    void setupBlank()
    {
        setActions(0, 1, 2, 16705994);
    }

    void setupBlankLight()
    {
        setActions(0, 1, 2, 16705994);
    }

    void setupSparse()
    {
        setActions(3, 4, 5, 16515028);
        baseY = lineHeight;
    }

    void setupTransitionA()
    {
        code = 1531;
        screenId = 33;
        setPressData(0, 0, 0, false);
        addCloseButton();
    }

    void setupTransitionB()
    {
        code = 1521;
        screenId = 34;
        setPressData(0, 0, 0, false);
        addCloseButton();
    }

    void setupNone()
    {

    }

    void buildLevelSelect()
    {
        screenId = 1;
        itemCount = 6;
        setActions(0, 1, 2, 15377486);
        setPressData(4112, 1032, 264224, true);
        initData(8);
        Widget widget = popPool();
        widget.setup(26, 194, 78, 252, 220, true);
        addChild(widget);
        GameScreen.countPartyStates();
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            // Six slots 39 px apart and 38 px wide leave a 1 px gap. The last spans bounds[0] +
            // 214 to bounds[0] + 252.
            item.setItem((bounds[0] + 19) + i * 39, bounds[1] + 8, 38, 48, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        Widget widget1 = popPool();
        widget1.setItem(184, 78, 272, 230, 1, 0);
        // This overlay is added last so the item and close buttons win the hit test. The
        // full-panel area only reports the current index (action 1) when nothing else was hit. The
        // same ordering applies to the large fallback areas in the other builders.
        addOverlay(widget1);
    }

    void buildCharSelect()
    {
        setActions(-1, -1, -1, -1);
        setPressData(4112, 1032, 264224, true);
        screenId = 9;
        itemCount = 3;
        Widget widget = popPool();
        widget.setup(24, 194, 78, 252, 155, true);
        widget.visibleCount = 4;
        addChild(widget);
        Widget widget2 = popPool();
        widget2.setup(35, 194, 245, 252, 60, false);
        // setup(35) runs buildSettingsB, which allocates 8 data slots, so entries can be written
        // right after; the same holds wherever a type 35 widget's data is set.
        widget2.data[0] = 2;
        widget2.visible = true;
        widget2.data[2] = 0;
        addChild(widget2);
        Widget widget1 = popPool();
        widget1.setup(25, 194, 78, 252, 220, false);
        addChild(widget1);
        Widget widget3 = popPool();
        widget3.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget3);
        widget.addExtra(widget2);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem((widget.bounds[0] + 15) + i * 74, widget.bounds[1] + 3, 72, 32, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        Widget widget4 = popPool();
        widget4.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(widget4);
    }

    void buildRoster()
    {
        screenId = 14;
        itemCount = 3;
        setPressData(16388, 258, 264224, true);
        for(int i = 0; i < 3; i++)
        {
            Widget widget = popPool();
            widget.setup(15, 194, i * 74 + 77, 252, 74, true);
            addChild(widget);
        }

        Widget widget1 = popPool();
        widget1.setup(2, 240, 150, 160, 60, false);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        for(int j = 0; j < itemCount; j++)
        {
            Widget widget3 = popPool();
            widget3.setItem(194, j * 74 + 77, 252, 74, 3, j);
            addOverlay(widget3);
        }

        addCloseButton();
    }

    void buildStory()
    {
        setActions(0, 1, 2, 15377486);
        setPressData(4112, 1032, 264224, true);
        screenId = 18;
        itemCount = 2;
        Widget widget = popPool();
        widget.setup(37, 211, 95, 218, 80, true);
        addChild(widget);
        // setScreen zeroes itemCount, so the count is set after setup.
        widget.itemCount = 3;
        Widget widget1 = popPool();
        widget1.setup(38, 211, 95, 218, 80, false);
        addChild(widget1);
        widget1.itemCount = 3;
        Widget widget2 = popPool();
        widget2.setup(35, 211, 200, 218, 80, false);
        widget2.visible = true;
        widget2.data[2] = 0;
        addChild(widget2);
        Widget widget3 = popPool();
        widget3.setup(3, 245, 115, 150, 130, false);
        addChild(widget3);
        Widget widget4 = popPool();
        widget4.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget4);
        Widget widget5 = popPool();
        widget5.setScreen(0);
        addChild(widget5);
        for(int i = 0; i < itemCount; i++)
        {
            Widget widget6 = popPool();
            widget6.setItem(bounds[0] + 60 + (i * 110), bounds[1] + 10, 55, 35, 2, i);
            addOverlay(widget6);
        }

        addCloseButton();
        Widget widget7 = popPool();
        widget7.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(widget7);
    }

    void buildSaves()
    {
        setActions(6, 12, 7, 16576718);
        screenId = 30;
        // Integer division gives the rows that fit in 131 px; for example, 6 when lineHeight is
        // 20.
        visibleCount = 131 / lineHeight;
        setPressData(16388, 258, 264224, false);
        GameScreen.copyItemList(0, this, GameScreen.slots[8]);
        int i = 1334;
        if(itemCount > 0)
        {
            // head is read only when itemCount, as copyItemList leaves it, shows items; an empty
            // list falls back to string id 1334.
            i = head.key + 1334;
        }
        int j = GameScreen.measureText(GameScreen.getString(i), 125, 0);
        setCursorBase(j);
        j = Math.min(visibleCount, itemCount);
        // Only the visible rows get overlays; scrolling changes scrollOffset instead of adding
        // more.
        for(int index = 0; index < j; index++)
        {
            Widget widget = popPool();
            widget.setItem(bounds[0], (bounds[1] + 8) + index * lineHeight, bounds[2], lineHeight, 2, index);
            addOverlay(widget);
        }

        addCloseButton();
    }
    void buildSettingsA()
    {
        setActions(6, 12, 7, 16576718);
        initData(8);
    }

    void buildInventory()
    {
        setActions(0, 1, 2, 15377486);
        setPressData(0, 0, 0, false);
        initData(18);
        Widget widget = popPool();
        // One overlay covers the whole panel with action 4, so a tap anywhere closes it.
        widget.setItem(bounds[0], bounds[1], bounds[2], bounds[3], 4, 0);
        addOverlay(widget);
    }

    void buildHelp()
    {
        setActions(3, 4, 5, 16515028);
        initData(16);
    }

    void clearOverlays()
    {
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
        while(overlayCount > 3)
        {
            overlayCount--;
            overlays[overlayCount].release();
            overlays[overlayCount] = null;
        }
    }

    void addCloseButton()
    {
        Widget widget = popPool();
        widget.setItem(456, 300, 80, 40, 4, 0);
        addOverlay(widget);
    }

    void buildConfirm()
    {
        setActions(-1, -1, -1, -1);
        Widget widget = popPool();
        widget.setItem(480, 270, 80, 30, 4, 0);
        addOverlay(widget);
    }

    void buildNotice()
    {
        Widget widget = popPool();
        setActions(0, 1, 2, 16705994);
        widget.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget);
        // Building the notice also resets GameScreen.battleMode.
        GameScreen.battleMode = 0;
    }

    void buildLinkScreen()
    {
        // setScreen first set timer to -1. This value gives 20 updates before handleInput treats
        // the screen as timed out, unless activate later replaces it.
        timer = 20;
        Widget w0 = popPool();
        w0.setScreen(52);
        addChild(w0);
        w0.visible = false;
    }

    void buildTutorial()
    {
        setActions(0, 1, 2, 15377486);
        visible = true;
        setPressData(16388, 258, 264224, false);
        screenId = 27;
        Widget widget = popPool();
        widget.type = 0;
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(35, 194, 197, 252, 105, true);
        widget1.data[0] = 7;
        widget1.data[2] = 1;
        Cell head = GameScreen.slots[7].next;
        widget1.head = head;
        // The list in slot 7 must hold at least one item, because head.key is read without a
        // check.
        int j = 1296 + head.key;
        String s = GameScreen.getString(j);
        int k = GameScreen.measureText(s, widget1.bounds[2], 1);
        widget1.setCursorBase(k);
        addChild(widget1);
        addExtra(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        addCloseButton();
    }

    void buildMultiSlot()
    {
        setActions(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.initData(8);
        widget.addData(-1);
        widget.screenId = 17;
        widget.itemCount = GameScreen.slots[3].size() - 1;
        widget.visibleCount = 3;
        Cell head = GameScreen.slots[3].next;
        widget.head = head;
        widget.selected = head;
        widget.setPressData(16388, 258, 264224, false);
        addExtra(widget);
        addChild(widget);
        // For example, 5 items with 3 visible give 3 row overlays, and 1 item gives 1.
        int j = Math.min(widget.itemCount, widget.visibleCount);
        for(int index = 0; index < j; index++)
        {
            Widget item = popPool();
            item.setItem(184, 100 + index * 30, 272, 30, 2, index);
            widget.addOverlay(item);
        }

        Widget upBtn = popPool();
        Widget downBtn = popPool();
        // upBtn carries action 10 (next item, scroll forward) and downBtn carries action 9
        // (previous item, scroll back).
        upBtn.setItem(219, 308, 50, 30, 10, 0);
        downBtn.setItem(371, 308, 50, 30, 9, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        widget.addCloseButton();
    }

    void buildMultiSlotAlt()
    {
        setActions(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.initData(8);
        widget.addData(-1);
        widget.screenId = 17;
        widget.itemCount = GameScreen.slots[4].size() - 1;
        widget.visibleCount = 3;
        Cell head = GameScreen.slots[4].next;
        widget.head = head;
        widget.selected = head;
        widget.setPressData(16388, 258, 264224, false);
        addExtra(widget);
        addChild(widget);
        Widget upBtn = popPool();
        Widget downBtn = popPool();
        upBtn.setItem(219, 308, 50, 30, 10, 0);
        downBtn.setItem(371, 308, 50, 30, 9, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        widget.addCloseButton();
    }

    void buildGallery()
    {
        setActions(-1, -1, -1, -1);
        setPressData(4112, 1032, 264224, false);
        screenId = 24;
        itemCount = GameScreen.aliveCount;
        GameScreen.slotValues[screenId] = 0;
        Widget widget = popPool();
        widget.setup(23, 194, 78, 252, 155, true);
        widget.visibleCount = 4;
        // setup(23) runs buildPartyEdit, which already added -1, so data ends as -1, -1,
        // itemCount.
        widget.addData(-1);
        widget.addData(itemCount);
        addChild(widget);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem((widget.bounds[0] + 16) + i * 60, widget.bounds[1] + 3, 39, 34, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        Widget widget1 = popPool();
        widget1.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(widget1);
    }

    void buildPartyEdit()
    {
        setActions(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.screenId = screenId;
        widget.setPressData(16388, 258, 264224, false);
        widget.visible = false;
        widget.visibleCount = 4;
        // Needs at least one alive slot. An empty group leaves head null, itemCount 0 and
        // widget3's data[1] at -1.
        Cell head = GameScreen.party[GameScreen.aliveSlots[0]].group.next;
        widget.head = head;
        widget.selected = head;
        widget.itemCount = widget.head == null ? 0 : widget.head.size();
        addExtra(widget);
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(57, 194, 108, 252, 210, false);
        widget1.addData(-1);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        Widget widget3 = popPool();
        widget3.setup(35, 194, 245, 252, 60, false);
        int k = 875;
        String s = GameScreen.getString(k);
        int i = GameScreen.measureText(s, widget3.bounds[2], 1);
        widget3.setCursorBase(i);
        widget3.visible = true;
        widget3.data[2] = 0;
        if(widget.head != null)
        {
            widget3.data[1] = widget.head.key;
        } else
        {
            widget3.data[1] = -1;
        }
        addChild(widget3);
        Widget upBtn = popPool();
        Widget downBtn = popPool();
        upBtn.setItem(219, 308, 50, 30, 10, 0);
        downBtn.setItem(371, 308, 50, 30, 9, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        // The rows drawItemPanel draws: a tap picks a skill and a second tap on it hands it to
        // updateMenuButtons, which opens the upgrade panel, as the item list's rows do.
        for(int r = 0; r < widget.visibleCount; r++)
        {
            Widget row = popPool();
            row.setItem(bounds[0], bounds[1] + 67 + r * 25, bounds[2], 25, 2, r);
            widget.addOverlay(row);
        }
        widget.addCloseButton();
    }

    void buildResults()
    {
        setActions(-1, -1, -1, 15377486);
        setPressData(0, 0, 264224, false);
        screenId = 31;
        initData(8);
        Widget widget = popPool();
        widget.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(2, 240, 150, 160, 60, false);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setScreen(0);
        addChild(widget2);
        addCloseButton();
        Widget widget3 = popPool();
        widget3.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(widget3);
    }

    void buildPartyView()
    {
        screenId = 19;
        setActions(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.screenId = screenId;
        widget.setPressData(16388, 258, 264224, false);
        widget.visible = false;
        widget.visibleCount = 4;
        GameScreen.clearHeadList();
        GameScreen.buildUnitList(0, widget, -1);
        addChild(widget);
        addExtra(widget);
        Widget upBtn = popPool();
        Widget downBtn = popPool();
        upBtn.setItem(219, 308, 50, 30, 10, 0);
        downBtn.setItem(371, 308, 50, 30, 9, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        widget.addCloseButton();
    }

    void buildResultsAlt()
    {
        setActions(-1, -1, -1, 15377486);
        setPressData(0, 0, 264224, false);
        screenId = 31;
        initData(8);
        Widget widget1 = popPool();
        widget1.setup(2, 240, 150, 160, 60, false);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        Widget w3 = popPool();
        w3.setScreen(0);
        addChild(w3);
        Widget w4 = popPool();
        w4.setup(52, 0, 0, 640, 360, false);
        addChild(w4);
        addCloseButton();
        Widget widget3 = popPool();
        widget3.setItem(184, 78, 272, 230, 1, 0);
        addOverlay(widget3);
    }

    void buildSettingsB()
    {
        setActions(6, 12, 7, 16576718);
        initData(8);
    }

    void buildSettingsC()
    {
        setActions(6, 12, 7, 16576718);
        initData(8);
    }

    void buildMapList()
    {
        screenId = 2;
        itemCount = GameScreen.aliveCount;
        setActions(-1, -1, -1, -1);
        setPressData(16388, 258, 264224, false);
        initData(8);
        for(int i = 0; i < GameScreen.aliveCount; i++)
        {
            Widget widget = popPool();
            widget.setup(18, bounds[0], bounds[1] + i * 51, bounds[2], 51, true);
            // Each row stores the party slot it shows as its first data entry; setup(18) allocated
            // data through setupEmpty.
            widget.addData(GameScreen.aliveSlots[i]);
            addChild(widget);
        }

        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        for(int j = 0; j < itemCount; j++)
        {
            Widget item = popPool();
            item.setItem(189, 78 + j * 51, 262, 51, 3, j);
            addOverlay(item);
        }

        addCloseButton();
    }

    void setupEmpty()
    {
        setActions(-1, -1, -1, -1);
        initData(8);
    }

    void buildEquip()
    {
        screenId = 4;
        itemCount = 3;
        setPressData(16388, 258, 264224, true);
        Widget widget = popPool();
        widget.setup(19, 194, 78, 252, 87, true);
        widget.screenId = 3;
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(20, 194, 165, 252, 60, true);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(35, 194, 245, 252, 60, false);
        widget2.visible = true;
        widget2.data[2] = 0;
        widget2.data[0] = 2;
        addChild(widget2);
        Widget widget3 = popPool();
        widget3.setup(24, 194, 78, 252, 155, false);
        addChild(widget3);
        widget3.addExtra(widget2);
        Widget widget4 = popPool();
        widget4.setup(25, 194, 78, 252, 220, false);
        addChild(widget4);
        Widget widget5 = popPool();
        widget5.setup(21, 194, 112, 90, 120, false);
        addChild(widget5);
        Widget widget6 = popPool();
        widget6.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget6);
        widget2.data[1] = GameScreen.party[GameScreen.aliveSlots[0]].extras[0];
        widget.data[1] = GameScreen.aliveSlots[0];
        addExtra(widget);
        addExtra(widget2);
        Widget widget7 = popPool();
        widget7.setup(52, 0, 0, 640, 360, false);
        addChild(widget7);
        int i;
        AnimatedSprite actor = GameScreen.party[GameScreen.aliveSlots[GameScreen.slotValues[widget.screenId]]];
        int k = actor.extras[GameScreen.slotValues[widget.screenId]] + 200;
        String s = GameScreen.getString(k);
        i = GameScreen.measureText(s, 85, 0);
        widget.setCursorBase(i);
        i = actor.extras[GameScreen.slotValues[widget.screenId]] + 472;
        s = GameScreen.getString(i);
        i = GameScreen.measureText(s, widget2.bounds[2], 1);
        widget2.setCursorBase(i);
        for(i = 0; i < itemCount; i++)
        {
            Widget widget9 = popPool();
            widget9.setItem((widget.bounds[0] + 100), (widget.bounds[1] + 3) + i * 34, 120, 28, 2, i);
            addOverlay(widget9);
        }

        addCloseButton();
    }

    void buildFormation()
    {
        setActions(-1, -1, -1, -1);
        setPressData(4112, 1032, 0, true);
        screenId = 3;
        itemCount = GameScreen.aliveCount;
        initData(8);
        addData(-1);
        Widget widget = popPool();
        Widget widget1 = popPool();
        // Arrows sit left and right of the value: action 5 steps back and 6 steps forward.
        // wrapsAround is on, so the ends wrap.
        widget.setItem(bounds[0] - 10, bounds[1] + 3, 30, 30, 5, 0);
        widget1.setItem(bounds[0] + 58, bounds[1] + 3, 30, 30, 6, 0);
        addOverlay(widget);
        addOverlay(widget1);
    }

    void buildTarget()
    {
        setActions(-1, -1, -1, -1);
        initData(8);
        data[1] = -1;
        data[0] = GameScreen.aliveSlots[0];
    }

    void buildDialogPanel()
    {
        setActions(3, 4, 5, 16515028);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.setPressData(16388, 258, 264224, true);
        widget.screenId = 5;
        widget.itemCount = 3;
        widget.visibleCount = 3;
        widget.focusIndex = -1;
        addChild(widget);
        addExtra(widget);
        for(int i = 0; i < widget.itemCount; i++)
        {
            Widget item = popPool();
            item.setItem(bounds[0] + 0, (bounds[1] + 15) + i * 35, bounds[2], 35, 2, i);
            widget.addOverlay(item);
        }

    }

    void buildSkills()
    {
        screenId = 6;
        itemCount = 3;
        setPressData(4112, 1032, 264224, true);
        initData(8);
        Widget widget = popPool();
        widget.setup(22, 194, 78, 252, 155, true);
        widget.visibleCount = 4;
        addChild(widget);
        Widget widget2 = popPool();
        widget2.setup(35, 194, 245, 252, 60, false);
        widget2.visible = true;
        widget2.data[2] = 0;
        addChild(widget2);
        Widget widget1 = popPool();
        widget1.setup(26, 194, 78, 252, 220, false);
        addChild(widget1);
        widget.addExtra(widget2);
        widget2.data[0] = 0;
        Widget widget3 = popPool();
        widget3.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget3);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem((widget.bounds[0] + 15) + i * 74, widget.bounds[1] + 5, 72, 32, 2, i);
            addOverlay(item);
        }

        addCloseButton();
        Widget widget4 = popPool();
        widget4.setItem(bounds[0] + 0, bounds[1] + 40, bounds[2], 100, 1, 0);
        addOverlay(widget4);
    }

    void buildItemPick()
    {
        screenId = 19;
        setActions(-1, -1, -1, -1);
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setScreen(1);
        widget.screenId = screenId;
        widget.setPressData(16388, 258, 264224, false);
        widget.visible = false;
        widget.visibleCount = 4;
        GameScreen.clearHeadList();
        GameScreen.copyItemList(0, widget, GameScreen.slots[0]);
        addChild(widget);
        addExtra(widget);
        Widget widget1 = popPool();
        Widget widget2 = popPool();
        widget1.setItem(219, 308, 50, 30, 10, 0);
        widget2.setItem(371, 308, 50, 30, 9, 0);
        widget.addOverlay(widget1);
        widget.addOverlay(widget2);
        widget.addCloseButton();
    }

    void buildStatus()
    {
        screenId = 8;
        setActions(-1, -1, -1, -1);
        setPressData(16388, 258, 264224, true);
        itemCount = 5;
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.setup(17, 194, 78, 252, 220, false);
        addChild(widget);
        Widget widget3 = popPool();
        widget3.setup(4, 184, 23, 272, 315, false);
        widget3.setActions(0, 1, 2, 15377486);
        addChild(widget3);
        Widget widget4 = popPool();
        widget4.setup(5, 184, 23, 272, 315, false);
        widget4.setActions(0, 1, 2, 15377486);
        addChild(widget4);
        Widget widget5 = popPool();
        widget5.setup(2, 240, 150, 160, 60, false);
        addChild(widget5);
        Widget widget6 = popPool();
        widget6.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget6);
        Widget widget7 = popPool();
        widget7.setup(56, 184, 23, 272, 315, false);
        addChild(widget7);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem(bounds[0] + 58, (bounds[1] + 10) + i * 35, 138, 34, 2, i);
            addOverlay(item);
        }

        addCloseButton();
    }

    void buildConfig()
    {
        screenId = 32;
        setActions(0, 1, 2, 15377486);
        setPressData(16388, 258, 264224, true);
        itemCount = 4;
        initData(8);
        addData(-1);
        Widget widget = popPool();
        widget.visible = false;
        addChild(widget);
        for(int i = 0; i < itemCount; i++)
        {
            Widget item = popPool();
            item.setItem(bounds[0] + 70, (bounds[1] + 60) + i * 35, 138, 34, 2, i);
            addOverlay(item);
        }

        addCloseButton();
    }

    void setupNoneBare()
    {
        setActions(-1, -1, -1, -1);
    }

    void buildBoard()
    {
        screenId = 16;
        itemCount = 3;
        setPressData(4112, 1032, 264224, false);
        for(int i = 0; i < 5; i++)
        {
            // Board positions 2 and 3 get no button. Each box is 45 px and centred on its point,
            // from x - 22 to x + 23, and its key is the board position.
            if(i != 2 && i != 3)
            {
                Widget widget = popPool();
                widget.setItem(boardX[i] - 22, boardY[i] - 22, 45, 45, 3, i);
                addOverlay(widget);
            }
        }

        Widget widget1 = popPool();
        // Position 5 uses a larger 55 px box, centred the same way.
        widget1.setItem(boardX[5] - 27, boardY[5] - 27, 55, 55, 3, 5);
        addOverlay(widget1);
    }

    void buildShop()
    {
        setActions(0, 1, 2, 15377486);
        screenId = 10;
        Widget widget = popPool();
        // screenId is set before setScreen, so setScreen's last step zeroes this list's cursor
        // slot.
        widget.screenId = screenId;
        widget.setScreen(1);
        widget.setPressData(16388, 258, 264224, false);
        // The group must not be empty, because size() and key are read from head without a check.
        widget.head = GameScreen.playerActor.group.next;
        widget.selected = widget.head;
        widget.itemCount = widget.head.size();
        widget.visibleCount = 3;
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(36, 0, 235, 640, infoBarHeight, true);
        widget2.data[0] = 1;
        addChild(widget2);
        addExtra(widget);
        addExtra(widget2);
        int k = 791 + widget.head.key;
        String s = GameScreen.getString(k);
        int i = GameScreen.measureText(s, 140, 0);
        widget.setCursorBase(i);
        k = 875 + widget.head.key;
        s = GameScreen.getString(k);
        i = GameScreen.measureText(s, widget2.bounds[2] - 10, 0);
        widget2.setCursorBase(i);
        Widget widget5 = popPool();
        widget5.setScreen(0);
        addChild(widget5);
        k = 791 + widget.head.key;
        s = GameScreen.getString(k);
        i = GameScreen.measureText(s, 140, 0);
        setCursorBase(i);
        int j = Math.min(widget.visibleCount, widget.itemCount);
        for(int index = 0; index < j; index++)
        {
            Widget item = popPool();
            item.setItem(bounds[0], bounds[1] + 38 + index * 30, bounds[2], 30, 2, index);
            widget.addOverlay(item);
        }

        Widget upBtn = popPool();
        Widget downBtn = popPool();
        // Here upBtn carries action 9 and downBtn carries action 10.
        upBtn.setItem(bounds[0] + 20, (bounds[1] + bounds[3]) - 20, 50, 30, 9, 0);
        downBtn.setItem((bounds[0] + bounds[2]) - 60, (bounds[1] + bounds[3]) - 20, 50, 30, 10, 0);
        Widget widget6 = popPool();
        widget6.setItem(480, 270, 80, 30, 4, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        widget.addOverlay(widget6);
    }

    void buildShopAlt()
    {
        setActions(0, 1, 2, 15377486);
        screenId = 11;
        Widget widget = popPool();
        widget.screenId = screenId;
        widget.setScreen(1);
        addChild(widget);
        widget.visibleCount = 3;
        widget.setPressData(16388, 258, 264224, false);
        // slots[5] must hold an item, because head is read without a check. screenId was set
        // before setScreen, so its slot starts at 0.
        Cell head = GameScreen.slots[5].next;
        widget.head = head;
        widget.selected = head;
        widget.itemCount = widget.head.size();
        Widget widget2 = popPool();
        widget2.setup(36, 0, 235, 640, infoBarHeight, true);
        widget2.data[0] = 5;
        widget2.data[1] = widget.head.key;
        addChild(widget2);
        Widget widget1 = popPool();
        widget1.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget1);
        addExtra(widget);
        addExtra(widget2);
        int k = 791 + widget.head.key;
        String s = GameScreen.getString(k);
        int i = GameScreen.measureText(s, 140, 0);
        widget.setCursorBase(i);
        k = 875 + widget.head.key;
        s = GameScreen.getString(k);
        i = GameScreen.measureText(s, widget2.bounds[2] - 10, 0);
        widget2.setCursorBase(i);
        int j = Math.min(widget.visibleCount, widget.itemCount);
        for(int index = 0; index < j; index++)
        {
            Widget item = popPool();
            item.setItem(bounds[0], bounds[1] + 38 + index * 30, bounds[2], 30, 2, index);
            widget.addOverlay(item);
        }

        Widget upBtn = popPool();
        Widget downBtn = popPool();
        upBtn.setItem(bounds[0] + 20, (bounds[1] + bounds[3]) - 20, 40, 20, 9, 0);
        downBtn.setItem((bounds[0] + bounds[2]) - 60, (bounds[1] + bounds[3]) - 20, 40, 20, 10, 0);
        Widget widget4 = popPool();
        widget4.setItem(480, 270, 80, 30, 4, 0);
        widget.addOverlay(upBtn);
        widget.addOverlay(downBtn);
        widget.addOverlay(widget4);
    }

    void clearActions2()
    {
        setActions(-1, -1, -1, 0);
    }

    void buildEnd()
    {
        setActions(0, 1, 2, 15377486);
        code = 1565;
    }

    void buildLoad()
    {
        setActions(0, 1, 2, 15377486);
        screenId = 29;
        itemCount = 2;
        setPressData(0, 0, 264224, true);
        Widget widget = popPool();
        widget.setup(47, 207, 73, 135, 135, true);
        addChild(widget);
        Widget widget1 = popPool();
        widget1.setup(48, 192, 217, 256, 75, true);
        addChild(widget1);
        Widget widget2 = popPool();
        widget2.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
        addChild(widget2);
        Widget widget3 = popPool();
        widget3.setup(49, 184, 23, 272, 315, false);
        addChild(widget3);
        Widget widget4 = popPool();
        widget4.setup(50, 240, popupY, 160, popupHeight, false);
        addChild(widget4);
        addExtra(widget);
        addExtra(widget1);
        // Text sizing and the cursor copy need a first item; without one they are skipped.
        if(widget.head != null)
        {
            int i = 1307 + widget.head.key;
            String s = GameScreen.getString(i);
            i = GameScreen.measureText(s, 196, 1);
            widget1.setCursorBase(i);
            GameScreen.copyCursor(widget, widget1);
        }
        Widget widget6 = popPool();
        Widget widget7 = popPool();
        Widget widget8 = popPool();
        widget6.setItem(456, 300, 80, 40, 4, 0);
        widget7.setItem(219, 308, 50, 30, 10, 0);
        widget8.setItem(371, 308, 50, 30, 9, 0);
        // The arrows go on the save list child, so only that child's input handling sees them; the
        // close button stays on this widget.
        widget.addOverlay(widget7);
        widget.addOverlay(widget8);
        addOverlay(widget6);
    }

    void runFocusedAction()
    {
        // Reset on each call, so a confirm from an item lasts only the frame it was hit;
        // handleInput copies it into pendingResult.
        GameScreen.hoverIndex2 = -1;
        for(int i = 0; i < overlayCount; i++)
        {
            Widget widget = overlays[i];
            if(!hitTest(widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3]))
            {
                continue;
            }
            int j = GameScreen.slotValues[screenId];
            // Item keys are rows within the visible window, and adding scrollOffset gives the list
            // index. For example, offset 2 and key 1 select index 3.
            int k = scrollOffset + widget.itemCount;
            switch (widget.action) {
                default:
                    break;
                case 0:
                    moveCursor(j, k);
                    break;
                case 1:
                    GameScreen.hoverIndex2 = j;
                    break;
                case 2:
                    // The first tap on an item moves the cursor to it; a second tap on the item
                    // already selected confirms it.
                    if (j == k) {
                        GameScreen.hoverIndex2 = k;
                    } else {
                        moveCursor(j, k);
                    }
                    break;
                case 3:
                    moveCursor(j, k);
                    GameScreen.hoverIndex2 = k;
                    break;
                case 4:
                    // handleInput treats action -1 as the signal to close or to start a queued
                    // script.
                    action = -1;
                    break;
                case 5:
                    moveCursor(j, j - 1);
                    break;
                case 6:
                    moveCursor(j, j + 1);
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
                    // Scrolling forward stops once the last item is in the window. For example, 7
                    // items with 3 visible allow offsets 0 to 4.
                    if (scrollOffset < itemCount - visibleCount) {
                        scrollOffset++;
                        if (selected != null) {
                            selected = selected.next;
                        }
                    }
                    break;
                case 9:
                    moveCursor(j, j - 1);
                    if (scrollOffset > 0) {
                        scrollOffset--;
                        if (selected != null) {
                            selected = selected.prev;
                        }
                    }
                    break;
                case 10:
                    moveCursor(j, j + 1);
                    if (scrollOffset < itemCount - visibleCount) {
                        scrollOffset++;
                        if (selected != null) {
                            selected = selected.next;
                        }
                    }
                    break;
            }
            setMouse(-1, -1);
            // Only the first overlay under the pointer acts, in the order the overlays were added.
            // Clearing the mouse stops the same press from firing again next frame.
            break;
        }
    }

    void setAllVisible(boolean flag)
    {
        for(int i = 0; i < childCount; i++)
        {
            children[i].visible = flag;
        }
    }

    /**
     * One frame: input and type logic for this widget or for its focused child, then the timer.
     */
    void update()
    {
        if(focusIndex < 0)
        {
            handleInput();
            switch (type) {
                case 2:
                    GameScreen.advanceWidget(this);
                    break;
                case 3:
                    GameScreen.activatePanel(this);
                    break;
                case 4:
                    GameScreen.handleInput(this);
                    break;
                case 5:
                    GameScreen.handleWidgetInput(this);
                    break;
                case 6:
                    GameScreen.handlePanelInput(this);
                    break;
                case 7:
                    GameScreen.onIdle(this);
                    break;
                case 8:
                    GameScreen.finishIntro(this);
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
                    GameScreen.updateCityInfo(this);
                    break;
                case 22:
                    GameScreen.updateSelection(this);
                    break;
                case 23:
                    GameScreen.updateMenuButtons(this);
                    break;
                case 24:
                    GameScreen.handleSlotSelect(this);
                    break;
                case 25:
                    GameScreen.updateSceneWidget(this);
                    break;
                case 26:
                    GameScreen.updateSlotSelection(this);
                    break;
                case 27:
                    GameScreen.updateMenuInput(this);
                    break;
                case 28:
                    GameScreen.updateBattleEvent(this);
                    break;
                case 29:
                    GameScreen.updateHeroList(this);
                    break;
                case 30:
                    GameScreen.updateTurn(this);
                    break;
                case 31:
                    GameScreen.updateDialog(this);
                    break;
                case 32:
                    GameScreen.updateBuildMenu(this);
                    break;
                case 33:
                    GameScreen.updateBuildMenuImpl(this);
                    break;
                case 34:
                    GameScreen.updateHelpPage(this);
                    break;
                case 35:
                    GameScreen.drawHintLine(this);
                    break;
                case 36:
                    GameScreen.buttonBar(this);
                    break;
                case 37:
                    GameScreen.exitDetail(this);
                    break;
                case 38:
                    GameScreen.handleEmptyConfirm(this);
                    break;
                case 39:
                    GameScreen.refreshCursor(this);
                    break;
                case 40:
                    GameScreen.updateMenu(this);
                    break;
                case 41:
                    GameScreen.handleInput2(this);
                    break;
                case 42:
                    GameScreen.updateMainMenu(this);
                    break;
                case 43:
                    GameScreen.updateTradeScreen(this);
                    break;
                case 44:
                    GameScreen.runMenuAction(GameScreen.animTimer);
                    // Type 44 closes itself once the animation reports done.
                    if (GameScreen.animDone != 0) {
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
                    GameScreen.drawHintLine(this);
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
                    GameScreen.updateUnitPanel(this);
                    break;
                case 62:
                    GameScreen.handleResultButtons(this);
                    break;
                case 63:
                    GameScreen.handleNextButton(this);
                    break;
            }
            // Unfocused children are not updated, so widgets needing per-frame logic beside this
            // one are registered as extras. They run after this widget's type logic and before the
            // shared flags are reset.
            for(int i = 0; i < extraCount; i++)
            {
                extras[i].update();
            }

            // holdFlag and skipFlag are static and shared; they are cleared only after this widget
            // and its extras have read them this frame.
            if(pendingReset)
            {
                pendingReset = false;
                holdFlag = false;
                skipFlag = false;
            }
        } else
        {
            // While a child holds focus it gets the whole update, input included. This widget's
            // own logic and extras pause, but its timer below still counts down. focusIndex must
            // be below childCount.
            children[focusIndex].update();
        }
        // Counts down to 0 and stops there; -1 never times out. handleInput sees 0 on the
        // following update, so a timer of 20 closes on the 21st update.
        if(timer > 0)
        {
            timer--;
        }
    }

    void setActions(int i, int j, int k, int l)
    {
        actionArgs[0] = i;
        actionArgs[1] = j;
        actionArgs[2] = k;
        actionArgs[3] = l;
    }

    void setBounds(int x, int y, int width, int height)
    {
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
        // Children go back to the pool before clear() drops childCount. Extras are not released:
        // in every builder here an extra is also a child of this widget or of its parent, so
        // releasing it here too would push it twice.
        for(int i = 0; i < childCount; i++)
        {
            children[i].release();
            children[i] = null;
        }

        clear();
        clearOverlays();
        // Pushes back onto the stack popPool takes from. poolTop must be below poolSize - 1 here.
        // A widget released twice would sit in the pool twice and be handed to two owners.
        poolTop++;
        pool[poolTop] = this;
    }
}
