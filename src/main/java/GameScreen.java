import com.a.a.e.o;
import com.a.a.e.p;
import java.io.DataInputStream;
import java.lang.reflect.Array;
import java.util.Random;
import javax.microedition.media.Player;

public class GameScreen extends com.a.a.e.c implements Listener, Runnable {
    static com.a.a.e.j display = null;
    static Command activeScene = null;
    static Cell cellList = null;
    static byte[] keyState;
    static byte[] cellFlags;
    static byte backdropStyle;
    static int backdropOffset;
    static int backdropTick;
    static int attackBonus;
    static int cursorPhase;
    static int cacheCount;
    static int cursorWidth;
    static int cursorHeight;
    static int cursorDepth;
    static short scrollX;
    static short scrollY;
    static short lastCursorX;
    static short actionState;
    static short sceneX;
    static short sceneY;
    static short camSpeedX;
    static short camSpeedY;
    static short maxCamX;
    static short maxCamY;
    static short dirty;
    static short lastY;
    static int blendColor;
    static int colorB;
    static int colorC;
    static int fadeDuration;
    static int dialogTimer;
    static int shakeTimer;

    static p backImage;
    static o backGraphics;
    static p[] tileImages;
    static int[] rowIndex;
    static short[][] tileIndices;
    static String[] stringTable;
    static byte[][] tileFlags;
    static DataInputStream animStream;
    static int battleMode;
    static byte[] mapLayerTypes;
    static int mapWidth;
    static int mapHeight;
    static boolean mapDirty;
    static boolean fading;
    static int[][] dbHeader;
    static int[][] actorTable;
    static int[][][] frameTable;
    static int[][] unitStats;
    static int[][] animTable2;
    static int[][] formationTable;
    static int[][] itemStatsAlt;
    static int[][] itemTable;
    static int[][] classTable;
    static int[][] scriptCode;
    static int[][] effectTable;
    static AnimatedSprite[] panelSprites;
    static byte[][] mapMasks;
    static int cachedScrollX;
    static int cachedEndX;
    static int cachedScrollY;
    static int cachedEndY;

    static Widget activeDialog = null;
    static Widget battleScreen = null;
    static Widget auxScreen = null;
    static Widget battleDialog = null;
    static Widget commandItem = null;
    static short[] shakeOffsets = new short[6];
    static AnimatedSprite camTarget = null;
    static AnimatedSprite selectedActor = null;
    static AnimatedSprite fallbackSprite = null;
    static int pendingSelection = -1;
    static int cameraMode = 0;
    static int selectedIndex = -1;
    static AnimatedSprite actionPanel = null;
    static Cell[] slots = new Cell[9];
    static int nextBattleStep = 0;
    static int selectedIndex2 = 0;
    static o graphics = null;
    static int[] colorBuffer = new int[4];
    static int[] itemCounts = new int[16];
    static int[] itemLevels = new int[16];
    static byte[] cursorMode = new byte[16];
    static short[] itemSlots = new short[16];
    static int lastScene = 0;
    static int sceneCode = 0;
    static int loadPhase = 0;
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
    static int pendingStep = 0;
    static int recordCount = 0;
    static byte[] recordKinds = new byte[64];
    static short[] recordShorts = new short[64];
    static int[] recordData = new int[448];
    static int forcedValue = -1;
    static long animationTick = 0;
    static int currentLayer2 = 0;
    static boolean useAltLayout = false;
    static int currentLayer = -1;
    static int mapPixelWidth = 0;
    static int mapPixelHeight = 0;
    static int hudX = 0;
    static int hudY = 0;
    static int mapOffsetX = 0;
    static int mapOffsetY = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int halfH = 0;
    static int halfW = 0;
    static int screenOffset = 0;
    static Random random = new Random();
    static boolean needsRedraw = false;
    static boolean keepRunning = true;
    static int loadStep = 0;
    static long lastTickTime = 0;
    static byte currentMode = 0;
    static byte previousMode = -1;
    static byte difficulty = -1;
    static byte gameMode = 0;
    static byte pendingStateCode = 0;
    static byte modeParam = 0;
    static int sceneId = -1;
    static int mapIndex = -1;
    static int[] dataTable = new int[140];
    static int activeActorCount = -1;
    static AnimatedSprite[] actors = null;
    static p[] imageCache = null;
    static boolean[] flags = new boolean[107];
    static p mainImage = null;
    static AnimatedSprite hud = null;
    static AnimatedSprite actorAnim = null;
    static int menuIndex = -1;
    static AnimatedSprite menuPanel = null;
    static p pageImage = null;
    static AnimatedSprite subPanel = null;
    static int menuIndex2 = -1;
    static p loadImage = null;
    static int actorCount = 0;
    static int bulletCount = 0;
    static AnimatedSprite[] actorPool = new AnimatedSprite[192];
    static AnimatedSprite[] party = null;
    static int modeFlag = 0;
    static p battleBackImage = null;
    static p battlePak = null;
    static AnimatedSprite battleAnim = null;
    static AnimatedSprite statusActor = null;
    static AnimatedSprite[] actorQueue = new AnimatedSprite[8];
    static int actorQueueLen = 0;
    static AnimatedSprite[] hudSprites = null;
    static String errorText = "";
    static boolean ok = false;
    static int tickCounter = 0;
    static int viewY = 0;
    static int screenWidth = 640;
    static int screenHeight = 360;
    static int pendingEvent = -1;
    static boolean pendingExit = false;
    static boolean exitRequested = false;
    static int[] resources = new int[9];
    static Exception lastError = null;
    static String lastErrorMessage = null;
    static int lastWidget = -1;
    static int prevSelect = -1;
    static int loadProgress = -1;
    static int prevSelect2 = -1;
    static int prevSelect3 = -1;
    static int menuDepth = 0;
    static String titleText = "";
    static int frameCounter = 0;
    static int idleTicks = 0;
    static boolean pauseRequested = false;
    static boolean pendingReset = false;
    static long frameStart = System.currentTimeMillis();
    static long frameEnd = frameStart;
    static int frameDelay = 1;
    static long usedMemory = 0;
    static byte menuChoice = 0;
    static boolean inMenu = false;
    static boolean dirtyFlag = false;
    static int[] argValues = new int[8];
    static boolean paused = false;
    static boolean drawTilesEnabled = true;
    static int pointerX = -1;
    static int pointerY = -1;
    static int hoverIndex = -1;
    static p cursorImage = null;
    static AnimatedSprite cursorSprite = null;
    static int menuLeft = -1;
    static int menuMid = -1;
    static int menuRight = -1;
    static boolean touchIdle = true;
    static long lastSaveTime = 0;
    static byte[] saveBuffer = new byte[10240];
    static byte[] ioBuffer = new byte[10240];
    static int[] menuValues = new int[4];
    static int selectedItem = -1;
    static int selectedTarget = -1;
    static int selectedSkill = -1;
    static int selectedSlot = -1;
    static int scrollPos = 0;
    static int scrollMax = 0;
    static int listTop = 0;
    static int listCount = 0;
    static int pageIndex = 0;
    static int pageCount = 0;
    static int stepCount = 0;
    static int moveCount = 0;
    static int turnCount = 0;
    static int roundCount = 0;
    static int waveCount = 0;
    static int[] teamScores = new int[5];
    static int[] teamCounts = new int[5];
    static int damageValue = 0;
    static int healValue = 0;
    static int expGain = 0;
    static int goldGain = 0;
    static int itemGain = 0;
    static int bonusValue = 0;
    static int comboCount = 0;
    static int hitCount = 0;
    static int missCount = 0;
    static boolean autoBattle = false;
    static boolean soundEnabled = true;
    static int lastSound = -1;
    static int[] eventQueue = new int[64];
    static int eventCount = 0;
    static int[] messageQueue = new int[128];
    static int messageCount = 0;
    static int messageIndex = 0;
    static int messageTimer = 0;
    static int messageX = 0;
    static int messageY = 0;
    static int textSpeed = 2;
    static int textWidth = 640;
    static int textOffsetX = 0;
    static int textOffsetY = 0;
    static int textDelay = 200;
    static boolean textDone = false;
    static int textLine = 0;
    static AnimatedSprite speakerSprite = null;
    static p portraitImage = null;
    static int[] pendingOps = new int[128];
    static int opCount = 0;
    static int[] rewardIds = new int[3];
    static int[] rewardCounts = new int[4];
    static int actingIndex = 0;
    static AnimatedSprite targetSprite = null;
    static byte[] partyOrder = new byte[6];
    static int battleRound = 0;
    static int[] battleFlags = null;
    static int battleTimer = 0;
    static int attackerSlot = -1;
    static int defenderSlot = -1;
    static AnimatedSprite[] actors2 = null;
    static AnimatedSprite[] enemies = null;
    static AnimatedSprite focusSprite = null;
    static int enemyCount = 0;
    static int activeIndex = 0;
    static int targetIndex = 0;
    static int targetCount = 0;
    static boolean targetAll = false;
    static int skillIndex = 0;
    static boolean skillReady = false;
    static int[] skillCosts = new int[4];
    static int[] battleLog = new int[1024];
    static int logCount = 0;
    static int logIndex = 0;
    static int battleResult = 0;
    static int battleTarget = 0;
    static int battleMenu = 0;
    static int[] unitOrder = new int[192];
    static int orderCount = 0;
    static int orderIndex = 0;
    static int actionCost = 0;
    static int actionInfo = 0;
    static int pendingAction = -1;
    static boolean actionDone = false;
    static int[] selectionIndices = new int[36];
    static int dialogResult = -1;
    static int dialogX = 0;
    static int dialogY = 0;
    static int dialogWidth = 0;
    static int dialogHeight = 0;
    static int[] dialogButtons = new int[4];
    static int[] dialogOptions = new int[3];
    static int[] dialogKeys = new int[2];
    static final char SLASH = '/';
    static final char CHAR_R = 'r';
    static final char CHAR_B = 'b';
    static final char CHAR_W = 'w';
    static final String VERSION_PREFIX = "/v";
    static final char CHAR_N = 'n';
    static String dataPath;
    static int[] chunkSizes;
    static int chunkCount;
    static DataInputStream dataStream = null;
    static int[][] buildingData = null;
    static int[][] dayRecords = null;
    static int barHeight;
    static char[] textChars;
    static AnimatedSprite hitSprite = null;
    static AnimatedSprite hitTarget = null;
    static int menuCount = 0;
    static int itemBarHeight = 0;
    static int effectCount = 0;
    static boolean turnReady = false;
    static final int INDEX_NONE = 0;
    static int maxBarValue;
    static int actorCount2;
    static byte[][] musicData = null;
    static Player musicPlayer = null;
    static int defaultMenu;
    static int musicVolume;
    static boolean wrapped = false;
    static int inCount = 0;
    static int pendingFare = 0;
    static p splashImage = null;
    static AnimatedSprite activeUnit = null;
    static short backgroundTile;
    static short timerLimit;
    static byte unitFlag;
    static boolean pendingFlag = false;
    static AnimatedSprite overlayAnimator = null;
    static int[][] shopItems;
    static int[][] shopPrices;
    static int shopIndex;
    static boolean shopOpen;
    static int storeX;
    static int storeY;
    static int storeWidth;
    static int storeHeight;
    static int[] questFlags;
    static int questIndex;
    static int questCount;
    static byte[] saveSlots;
    static boolean saveLoaded;
    static boolean paymentPending;
    static int paymentIndex;
    static int paymentState;
    static byte[] paymentBuffer;
    static int[] achievementData;
    static int[] settings;
    static byte soundMode;
    static byte vibrateMode;
    static int effectIndex;
    static AnimatedSprite[] effectSprites;
    static boolean effectsEnabled;
    static String[] payCodes;
    static String smsContent;
    static String[] smsNumbers;
    static int[] purchaseCounts;
    static int purchaseIndex;
    static int purchaseState;
    static int[] pixelBuffer;

    static {
        // Both shop tables are 2 rows of 9 ints.
        int[] is = {2, 9};
        shopItems = (int[][]) Array.newInstance(int.class, is);
        int[] is1 = {2, 9};
        shopPrices = (int[][]) Array.newInstance(int.class, is1);
        shopIndex = 0;
        shopOpen = true;
        storeX = 0;
        storeY = 0;
        storeWidth = 0;
        storeHeight = 0;
        questFlags = new int[47];
        questIndex = 0;
        questCount = 0;
        saveSlots = new byte[2];
        saveLoaded = false;
        paymentPending = false;
        paymentIndex = 0;
        paymentState = 0;
        paymentBuffer = new byte[32];
        achievementData = new int[160];
        settings = new int[6];
        soundMode = 0;
        vibrateMode = 0;
        effectIndex = 0;
        effectSprites = new AnimatedSprite[8];
        effectsEnabled = true;
        payCodes = new String[]{"PAYCODE_3", "PAYCODE_1", "PAYCODE_4", "", "PAYCODE_2", "PAYCODE_5",
                ""};
        smsContent = "";
        smsNumbers = new String[]{"10600000001", "10600000002", "10600000001", "", "10600000002", "10600000003", "10600000001"};
        purchaseCounts = new int[9];
        purchaseIndex = 0;
        purchaseState = 0;
        pixelBuffer = new int[3072];
    }

    /**
     * The display is fetched before initialize runs, and the key and cell arrays are created after
     * it. Anything initialize does with them would be replaced by the fresh arrays here.
     */
    public GameScreen() {
        display = com.a.a.e.j.a(IMARPG5.instance);
        initialize(true);
        keyState = new byte[20];
        cellFlags = new byte[20];
    }

    /**
     * Returns -1 for any index outside the current layer's tile row, so callers can probe past the
     * map edge without a bounds check of their own.
     */
    static int getTile(int layer) {
        if (layer < 0 || layer >= tileIndices[currentLayer].length) {
            return -1;
        }
        return tileIndices[currentLayer][layer];
    }

    /**
     * pendingOps holds (id, count) pairs in adjacent slots, so entry i is at [2i] and [2i+1]. A
     * repeated id adds to its existing count and takes no new slot. At most 64 distinct ids fit in
     * the 128-int array.
     */
    static void addCount(int id, int count) {
        boolean found = false;
        for (int i = 0; i < opCount; i++) {
            if (pendingOps[i << 1] == id) {
                pendingOps[(i << 1) + 1] += count;
                found = true;
                break;
            }
        }
        if (!found) {
            pendingOps[opCount << 1] = id;
            pendingOps[(opCount << 1) + 1] = count;
            opCount++;
        }
    }

    private static void drawTitleBar(o g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, 1461, 320, 242, 17, 0, 0);
    }

    /**
     * Draws the info for the current level and, when state is non-negative, the next level with
     * its cost against resources[0]. It reads row level+1 of animTable2, so that row must exist.
     */
    static void drawSelectedInfo(o g, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int level = widget.params[3];
        int state = widget.params[2];
        int cost1 = animTable2[level][18];
        int cost2 = animTable2[level + 1][17];
        int attr = animTable2[level][16];
        if (animTable2[level][12] > 0) {
            int attr2 = attr + 1;
        }
        // phase runs 0..3 with the animation tick. The marker below sits 2 pixels lower for the
        // second half of each cycle.
        int phase = (int) (animationTick % 4L);
        // Shows the following level only when column 12 of the current row is positive. Otherwise
        // it shows the same level again.
        int level2 = level + (animTable2[level][12] > 0 ? 1 : 0);
        for (int i = 0; i < 2; i++) {
            drawFrame(g, 16576718, x, y - 19 + (i * 93), width, 92, 6, 12, 7);
        }
        hud.drawPiecesAt(g, x + 100, (phase < 2 ? 0 : 2) + (y + 75), 24);
        if (attr == 0) {
            drawLabel(g, 1205 + level, x + 8, y - 5, 20, 0, 0);
            drawLabel(g, 1416, x + (width >> 1), y + 5 + 25, 17, 0, 0);
        } else {
            drawTextAt(g, 1205 + level, x + (width >> 1), y - 13, 17, 0, 0, 10, 0, 0);
            drawTextAt(g, level + 875, x + (width >> 1), y - 13 + 25, 17, 0, 0, 10, 0, 0);
        }
        if (state >= 0) {
            drawTextAt(g, 1205 + level2, x + (width >> 1), y + 80, 17, 0, 0, 10, 0, 0);
            drawTextAt(g, level + 875 + 1, x + (width >> 1), y + 80 + 25, 17, 0, 0, 10, 0, 0);
            drawFrame(g, 16576718, x, y + 170, width, 29, 6, 12, 7);
            drawString(g, "\u82b1\u8d39" + cost1 + "/" + resources[0], x + (width >> 1), y + 170, 17, 0, 0);
        }
    }

    /**
     * params[2] is read from column 15 first, because params[3] depends on it. A negative
     * params[2] gives params[3] = 0 instead of indexing the table.
     */
    static void refreshSlots(Widget widget) {
        widget.params[2] = itemStatsAlt[widget.params[1]][15];
        widget.params[3] = widget.params[2] >= 0 ? itemStatsAlt[widget.params[2]][11] : 0;
        widget.params[4] = itemStatsAlt[widget.params[1]][13];
        loadLinks(widget.params[1], widget.params[0], 0);
        loadLinks(widget.params[2], widget.params[0], 1);
        widget.active = true;
    }

    /**
     * Builds a flag byte for an entry of the given type. Type 0 keeps the default 34, unknown
     * types give 0, and types 1 and 2 look up their own table row.
     */
    static int getTileFlags(int type, int id) {
        int flags2 = 34;
        switch (type) {
            case 0:
                break;
            case 1:
                switch (animTable2[id][0]) {
                    case 0:
                        flags2 = 33;
                        break;
                    case 1:
                        break;
                    case 2:
                        flags2 = 36;
                        break;
                    default:
                        flags2 = 0;
                        break;
                }
                // an entry of 5 in any checked slot sets bit 0x10 and clears bit 0x20
                for (int i = 0; i < 3; i++) {
                    if (animTable2[id][i + i + 3] == 5) {
                        flags2 = (flags2 | 16) & -33;
                        break;
                    }
                }
                break;
            case 2:
                // Case 2 always resets actionInfo, even on the early return below.
                actionInfo = 0;
                switch (unitStats[id][3]) {
                    case 0:
                        flags2 = 33;
                        break;
                    case 1:
                        break;
                    default:
                        flags2 = 0;
                        break;
                }
                // Slots 6 and 8 of the unit row are checked. The first match returns at once, with
                // the same result a break would give.
                for (int i2 = 0; i2 < 2; i2++) {
                    if (unitStats[id][i2 + i2 + 6] == 5) {
                        flags2 = (flags2 | 16) & -33;
                        return flags2;
                    }
                }
                break;
            default:
                flags2 = 0;
                break;
        }
        return flags2;
    }

    private static void drawHeaderBar(o g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, battleTarget + 0, 320, 242, 17, 0, 0);
    }

    static void drawEmptyPanel(o g, Widget widget) {
    }

    /**
     * The child's result is copied up only when the child has finished (-1 or a selection),
     * cancelled (6), or paged (4/5). Otherwise params[1] stays 1 and the widget keeps waiting.
     */
    static void handleSlotSelect(Widget widget) {
        Widget parent = widget.children[0];
        widget.params[1] = 1;
        layoutWidget(widget, 120, 10);
        if (parent.action == -1 || parent.selected >= 0 || parent.action == 6) {
            widget.params[1] = 0;
            widget.action = parent.action;
            widget.selected = parent.selected;
            // The width is measured from the string at kind + 200 of the child's item, so the
            // child must hold an item here.
            widget.setContentWidth(measureText(getString(parent.item.kind + 200), 130, 0));
            widget.layout();
        } else if (parent.action == 4 || parent.action == 5) {
            widget.params[1] = 0;
            widget.action = parent.action;
            widget.selected = parent.selected;
            widget.setContentWidth(measureText(getString(parent.item.kind + 200), 130, 0));
            widget.layout();
        }
    }

    /**
     * Only a zero or negative counter advances. A negative value is first cleared to 0, so the
     * counter ends at 1. A positive counter is left unchanged.
     */
    static void bumpCounter(int slot) {
        int idx = toIndex(slot);
        if (cellFlags[idx] > 0) {
            return;
        }
        if (cellFlags[idx] < 0) {
            cellFlags[idx] = 0;
        }
        // The cap keeps the byte below its 127 limit so the increment cannot wrap negative.
        if (cellFlags[idx] < 126) {
            cellFlags[idx] = (byte) (cellFlags[idx] + 1);
        }
    }

    /**
     * Scene 0 and scene 1 set the backdrop offset and tick for the current style, then start a
     * fade. Scenes 2 and 3 are shortcuts that call back into this method.
     */
    static void setScene(int scene, int param) {
        sceneCode = scene;
        switch (sceneCode) {
            case 0:
                switch (backdropStyle) {
                    case 0:
                    case 1:
                        backdropOffset = 40;
                        backdropTick = 0;
                        break;
                    case 4:
                        backdropOffset = 180;
                        backdropTick = -43;
                        break;
                    case 5:
                        backdropTick = 0;
                        break;
                    default:
                        break;
                }
                fading = true;
                return;
            case 1:
                // A positive param picks style param-1. Any other value picks a random style.
                if (param > 0) {
                    backdropStyle = (byte) (param - 1);
                } else {
                    // The shift clears the sign bit, so the remainder is never negative.
                    backdropStyle = (byte) (((random.nextInt() >>> 1) % 1) + 0);
                }
                switch (backdropStyle) {
                    case 0:
                    case 1:
                        backdropOffset = 0;
                        backdropTick = 40;
                        break;
                    case 4:
                        backdropOffset = -43;
                        backdropTick = 180;
                        break;
                    default:
                        break;
                }
                fading = true;
                return;
            case 2:
                // The tick is set before the call. Style 5 (param 6) has no case in scene 1's
                // switch, so the tick passed in here survives the call.
                backdropTick = param;
                setScene(1, 6);
                return;
            case 3:
                // Reuses scene 0 with the current style. Scene 0 ignores its param.
                setScene(0, 6);
                return;
            default:
                return;
        }
    }

    private static void drawSceneBar(o g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, battleTarget + 1205, 320, 242, 17, 0, 0);
    }

    static void drawEmptySlot(o g, Widget widget) {
    }

    /**
     * A negative params[2] closes the widget with action 2 before any child is examined.
     */
    static void updateSceneWidget(Widget widget) {
        Widget panel = widget.children[0];
        Widget sceneWidget = widget.owner.children[3];
        Widget drawArea = widget.children[3];
        if (widget.params[2] < 0) {
            widget.action = 2;
            widget.close();
            return;
        }
        // Runs the rest of the checks after the panel text is refreshed, so a panel result set
        // earlier is still handled.
        if (widget.selected >= 0) {
            setWidgetText(panel, 1414, infoStyle);
            panel.refresh();
        }
        if (panel.action == 1) {
            panel.action = 0;
            widget.action = 1;
            widget.close();
        } else if (panel.action == 2) {
            panel.action = 0;
            panel.layout();
            panel.active = false;
        }
        if (widget.action == -1) {
            widget.close();
        }
        // Runs only once, because action is moved off -1. It replaces the head list with a single
        // kind-2 item of count 1 and shows it in the draw area.
        if (sceneWidget.action == -1 && sceneWidget.labelId == 1410 && dataTable[3] > 0) {
            sceneWidget.action = 0;
            clearHeadList();
            Cell item = Cell.obtain();
            item.kind = 2;
            item.count = 1;
            cellList.append(item);
            drawArea.item = item;
            drawArea.refresh();
        }
    }

    /**
     * Type 2 reads resources[0] directly. Other types map to a side menu, and a missing entry
     * counts as 0.
     */
    static int getCountOf(int index, int type) {
        int menu;
        switch (type) {
            case 0:
                menu = 0;
                break;
            case 1:
                menu = 2;
                break;
            case 2:
                return resources[0];
            case 3:
            case 4:
            default:
                menu = 0;
                break;
            case 5:
                menu = 6;
                break;
            case 6:
                menu = 8;
                break;
        }
        Cell it = getSideMenuItem(menu, index);
        return it == null ? 0 : it.count;
    }

    /**
     * A positive actionCost overrides the unit count as the target type. Team 0 lists party names
     * and team 1 lists formation names, while any other team shows an empty hint.
     */
    private static void drawStatusText(o g) {
        String hint;
        int targetType = actionCost > 0 ? actionCost : countUnitsInTeam(actors2[activeIndex].attributes[15]);
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        if (actors2[activeIndex].attributes[15] == 0) {
            if (targetType == 1) {
                hint = getString(actors2[activeIndex].attributes[20] + 1303);
            } else {
                hint = "";
                for (int i = 0; i < 4; i++) {
                    if (party[i].stats[13] == 1 && (party[i].attributes[16] & 1) == 0) {
                        hint = hint + "  " + getString(i + 1303);
                    }
                }
            }
        } else if (actors2[activeIndex].attributes[15] != 1) {
            hint = "";
        } else if (targetType == 1) {
            hint = getString(formationTable[battleFlags[2]][rowDistance() + 1] + 959);
        } else {
            // skipRows is the first actors2 index of that team. rowIndex advances only for
            // formation columns that are filled, so it stays in step with the actors placed there.
            int skipRows = countUnitsOfType(actors2[actingIndex].attributes[15]);
            int rowIndex = 0;
            hint = "";
            for (int col = 0; col < 3; col++) {
                if (formationTable[battleFlags[2]][col + 1] != -1 && formationTable[battleFlags[2]][(col + 1) + checkDuel(col)] != -1) {
                    if (actors2[skipRows + rowIndex] != null && (actors2[skipRows + rowIndex].attributes[16] & 1) == 0) {
                        hint = hint + "  " + getString(formationTable[battleFlags[2]][(col + 1) + checkDuel(col)] + 959);
                    }
                    rowIndex++;
                }
            }
        }
        drawString(g, hint, 320, 242, 17, 0, 0);
    }

    /**
     * Three tabs are spaced 74 pixels apart. The tab at cancelLabel uses icons 29 and 40+i, and
     * the others use 32 and 43+i.
     */
    static void drawInfoPanel(o g, Widget widget) {
        int dialogX = widget.bounds[0];
        int dialogY = widget.bounds[1] + (-12);
        int dialogW = widget.bounds[2];
        int dialogH = widget.bounds[3];
        int cancelLabel = widget.params[0];
        int mode = widget.params[1];
        Widget listWidget = widget.children[0];
        // Resets the clip to the full 640x360 screen before drawing.
        g.x(0, 0, 640, 360);
        for (int i = 0; i < 3; i++) {
            if (i == cancelLabel) {
                drawIcon(g, 29, dialogX + 15 + (i * 74), dialogY + 16, 2);
                drawIcon(g, i + 40, dialogX + 50 + (i * 74), dialogY + 31, 2);
            } else {
                drawIcon(g, 32, dialogX + 15 + (i * 74), dialogY + 16, 2);
                drawIcon(g, i + 43, dialogX + 50 + (i * 74), dialogY + 31, 2);
            }
        }
        int listH = dialogH - 28;
        drawFrame(g, 16576718, dialogX, dialogY + 53, dialogW, listH, 6, 12, 7);
        drawLabel(g, 1501, dialogX + 45, dialogY + 55, 17, 0, 0);
        drawLabel(g, 1502, dialogX + 200, dialogY + 55, 17, 0, 0);
        int highlightRow = -1;
        if (mode == 1) {
            // The highlight row is the stored selection minus the scroll offset. It is drawn only
            // when it falls inside the visible rows, each 25 pixels tall.
            highlightRow = selectionIndices[widget.listId] - listWidget.scrollOffset;
            if (highlightRow >= 0 && highlightRow < listWidget.visibleRows) {
                hud.drawPiecesAt(g, dialogX + 10, dialogY + 94 + (highlightRow * 25), 23);
                drawOverlayBox(g, 63231, dialogX + 3, dialogY + 53 + 25 + (highlightRow * 25), dialogW - 6, 22);
            }
        }
        drawTextList(g, listWidget.firstVisible, 0, listWidget.visibleRows, highlightRow, 0, dialogX + 20, dialogY + 79, 200, 25, 140, widget.listStyle);
        if (mode == 1) {
            hud.drawPiecesAt(g, dialogX + 15 + (cancelLabel * 74), dialogY + 16, 99);
            hud.drawPiecesAt(g, 234, 308, 65);
            hud.drawPiecesAt(g, 386, 308, 64);
        }
    }

    /**
     * Action 6 jumps to the end, 5 scrolls down one row and 4 scrolls up one row. firstVisible
     * moves with scrollOffset, so the two always describe the same top row.
     */
    static void scrollList(Widget widget) {
        int itemCount = selectionIndices[widget.listId];
        if (widget.action == 6) {
            if (itemCount == 0) {
                widget.scrollOffset = 0;
                return;
            } else {
                // For example, 10 items with 4 visible rows give an offset of 7. An empty list
                // stays at 0.
                widget.scrollOffset = Math.max(0, itemCount - widget.visibleRows + 1);
                return;
            }
        }
        Cell headItem;
        if (widget.action == 5) {
            headItem = widget.item;
            // Scrolls down only while the selection is still at or below the last visible row, so
            // the offset never passes it.
            if (itemCount - widget.scrollOffset >= widget.visibleRows) {
                widget.scrollOffset++;
                if (widget.firstVisible != null) {
                    widget.firstVisible = widget.firstVisible.next;
                    return;
                }
                return;
            }
            return;
        }
        if (widget.action == 4) {
            headItem = widget.item;
            // Scrolls up only when the selection is above the top row.
            if (itemCount < widget.scrollOffset) {
                widget.scrollOffset--;
                if (widget.firstVisible != null) {
                    widget.firstVisible = widget.firstVisible.prev;
                }
            }
        }
    }

}
