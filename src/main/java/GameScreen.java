import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.util.Calendar;
import java.util.Random;
import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public class GameScreen extends Canvas implements Listener, Runnable {
    static Display display = null;
    static Command activeScene = null;
    static Cell cellList = null;
    static byte[] keyState;
    static byte[] keyCounters;
    static byte backdropStyle;
    static int backdropOffset;
    static int backdropTarget;
    static int flashCount;
    static int flashPhase;
    static int flashColor;
    static int flashInterval;
    static int cursorHeight;
    static int cursorDepth;
    static short scrollX;
    static short scrollY;
    static short lastCursorX;
    static short actionState;
    static short scrollTargetX;
    static short scrollTargetY;
    static short camSpeedX;
    static short camSpeedY;
    static short maxCamX;
    static short maxCamY;
    static short wobbleX;
    static short wobbleY;
    static int blendColor;
    static int colorB;
    static int colorC;
    static int fadeDuration;
    static int fadeTimer;
    static int shakeTimer;

    static Image backImage;
    static Graphics backGraphics;
    static Image[] tileImages;
    static int[] tilesetColumns;
    static short[][] tileIndices;
    static String[] stringTable;
    static byte[][] tileFlags;
    static DataInputStream loadStream;
    static int battleMode;
    static byte[] layerTilesets;
    static int mapWidth;
    static int mapHeight;
    static boolean mapDirty;
    static boolean fading;
    static int[][] heroTable;
    static int[][] enemyTable;
    static int[][][] levelTable;
    static int[][] itemData;
    static int[][] skillTable;
    static int[][] formationTable;
    static int[][] equipData;
    static int[][] itemTable;
    static int[][] classTable;
    static int[][] scriptCode;
    static int[][] effectTable;
    static AnimatedSprite[] loadingSprites;
    static byte[][] mapMasks;
    static int cachedScrollX;
    static int cachedEndX;
    static int cachedScrollY;
    static int cachedEndY;

    static Widget activeDialog = null;
    static Widget titleMenu = null;
    static Widget battleBoard = null;
    static Widget battleDialog = null;
    static Widget targetSelector = null;
    static short[] shakeOffsets = new short[6];
    static AnimatedSprite camTarget = null;
    static AnimatedSprite selectedActor = null;
    static AnimatedSprite fallbackSprite = null;
    static int pendingFormation = -1;
    static int cameraMode = 0;
    static int cameraModeAfterScroll = -1;
    static AnimatedSprite actionBarMarker = null;
    static Cell[] slots = new Cell[9];
    static int nextBattleStep = 0;
    static int selectedIndex2 = 0;
    static Graphics graphics = null;
    static int[] entryPoint = new int[4];
    static int[] timerValues = new int[16];
    static int[] timerStarts = new int[16];
    static byte[] timerStates = new byte[16];
    static short[] timerBindings = new short[16];
    static int lastScene = 0;
    static int transitionKind = 0;
    static int loadPhase = 0;
    static int sceneLoadFlags = 0;
    static int savedSceneId = 0;
    static int sectionCount = 0;
    static int[] commandOffsets = null;
    static int[] sectionStates = null;
    static byte[] sectionTypes = null;
    static int[] triggerKinds = null;
    static int[] waitTargets = null;
    static int[] waitAttributes = null;
    static int[] waitValues = null;
    static int[] sectionStarts = null;
    static short[] argTable = null;
    static short[] argStartTable = null;
    static short[] commandOpcodes = null;
    static short[] sectionActors = null;
    static int initSection = -1;
    static int nextRecord = 0;
    static int recordCount = 0;
    static byte[] recordKinds = new byte[64];
    static short[] recordTurns = new short[64];
    static int[] recordData = new int[448];
    static int forcedValue = -1;
    static long animationTick = 0;
    static int layerCount = 0;
    static boolean useAltLayout = false;
    static int collisionLayer = -1;
    static int viewWidth = 0;
    static int viewHeight = 0;
    static int bufferWidth = 0;
    static int hudY = 0;
    static int mapOffsetX = 0;
    static int mapOffsetY = 0;
    static int cameraX = 0;
    static int cameraY = 0;
    static int halfH = 0;
    static int halfW = 0;
    static int screenOffset = 0;
    static Random random = new Random();
    static boolean suspended = false;
    static boolean keepRunning = true;
    static int loadStep = 0;
    static long lastTickTime = 0;
    static byte currentMode = 0;
    static byte previousMode = -1;
    static byte difficulty = -1;
    static byte gameMode = 0;
    static byte dialogReturnMode = 0;
    static byte textReturnMode = 0;
    static int sceneId = -1;
    static int mapIndex = -1;
    static int[] dataTable = new int[140];
    static int activeActorCount = -1;
    static AnimatedSprite[] actors = null;
    static Image[] imageCache = null;
    static boolean[] imageNeeded = new boolean[107];
    static Image mainImage = null;
    static AnimatedSprite hud = null;
    static AnimatedSprite targetMarker = null;
    static int hudAnimation = -1;
    static AnimatedSprite menuPanel = null;
    static Image pageImage = null;
    static AnimatedSprite subPanel = null;
    static int subPanelAnimation = -1;
    static Image loadImage = null;
    static int actorCount = 0;
    static int bulletCount = 0;
    static AnimatedSprite[] drawList = new AnimatedSprite[192];
    static AnimatedSprite[] party = null;
    static int modeFlag = 0;
    static Image battleBackImage = null;
    static Image battlePak = null;
    static AnimatedSprite battleAnim = null;
    static AnimatedSprite statusActor = null;
    static AnimatedSprite[] actorQueue = new AnimatedSprite[8];
    static int actorQueueLen = 0;
    static AnimatedSprite[] portraitSprites = null;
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
    static byte resumeMode = 0;
    static boolean inMenu = false;
    static boolean dirtyFlag = false;
    static int[] argValues = new int[8];
    static boolean paused = false;
    static boolean drawTilesEnabled = true;
    static int pointerX = -1;
    static int pointerY = -1;
    static int walkDirection = -1;
    static Image cursorImage = null;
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
    static int selectedSkill = 0;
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
    static int pageStartPos = 0;
    static int waveCount = 0;
    static int[] teamScores = new int[5];
    static int[] teamCounts = new int[5];
    static int damageValue = 0;
    static int healValue = 0;
    static int expGain = 0;
    static int goldGain = 0;
    static int itemGain = 0;
    static int bonusValue = 0;
    static int replayCount = 0;
    static int hitCount = 0;
    static int missCount = 0;
    static boolean autoBattle = false;
    static boolean soundEnabled = true;
    static int lastSound = -1;
    static int[] eventQueue = new int[1024];
    static int resultEventCount = 0;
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
    static Image touchPadImage = null;
    static int[] battleDrops = new int[128];
    static int dropCount = 0;
    static int[] rewardIds = new int[3];
    static int[] rewardCounts = new int[4];
    static AnimatedSprite targetSprite = null;
    static byte[] partyOrder = new byte[6];
    static int battleRound = 0;
    static int[] battleFlags = new int[4];
    static int battleTimer = 0;
    static int attackerSlot = -1;
    static int defenderSlot = -1;
    static AnimatedSprite[] battleUnits = null;
    static AnimatedSprite[] enemies = null;
    static AnimatedSprite focusSprite = null;
    static int enemyCount = 0;
    static int targetUnitIndex = 0;
    static int targetIndex = 0;
    static int targetCount = 0;
    static boolean targetAll = false;
    static int skillIndex = 0;
    static boolean skillReady = false;
    static int[] skillCosts = new int[4];
    static int[] battleLog = new int[1024];
    static int logCount = 0;
    static int logIndex = 0;
    static int battleHudLayers = 0;
    static int selectedSkillOrItem = 0;
    static int battleMenu = 0;
    static int[] unitOrder = new int[192];
    static int orderCount = 0;
    static int orderIndex = 0;
    static int actionTargetCount = 0;
    static int targetFlags = 0;
    static int pendingAction = 0;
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
    static int[][] saveSummaries = null;
    static int choicePanelHeight;
    static char[] textChars;
    static AnimatedSprite hitSprite = null;
    static AnimatedSprite hitTarget = null;
    static int choiceEntryCount = 0;
    static int choiceHeaderHeight = 0;
    static int effectCount = 0;
    static boolean turnReady = false;
    static final int INDEX_NONE = 0;
    static int maxBarValue;
    static int battleUnitCount;
    static byte[][] musicData = null;
    static Player musicPlayer = null;
    static int currentMusic;
    static int musicVolume;
    static boolean wrapped = false;
    static int inCount = 0;
    static Image splashImage = null;
    static AnimatedSprite splashSprite = null;
    static short wipeWidth;
    static short timerLimit;
    static byte unitFlag;
    static boolean pageEndsAtLineBreak = false;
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



		static short shortFlag;
		static int[] extraValues;
		static int stateIndex = 0;
		static int pendingIndex = -1;
		static boolean runFlag = true;
		static int[] slotValues = new int[36];
		static int[] joinedMembers = new int[4];
		static int selectedEquipSlot; // 当前格子
		static boolean battleOver;
		static int loadingTextId;
		static boolean cameraLocked;

  static String dataFileName;
  static int   tradePrice;
  static int   focusIndex = -1;
  static int   nextScreen = 0;
  static int   savedLevel = 0;
  static AnimatedSprite[] portraits = null;
  static long  bytesRead = 0L;
  static int   textOverlay = 0;
  static int[] stageState = new int[64];
  static int[] selections = new int[36];
  static boolean framesVisible;
  static byte  pageMode;
  static byte  overlayCount;
  static AnimatedSprite[] overlaySprites;

  final static int STR_NO_PROGRESS          = 1465;
  final static int ANCHOR_HCENTER_BOTTOM              = 33;
  final static int MEMBER_FRAME_PIECE        = 30;

  final static int     LEFT                                  = 0;
  final static int     TOP                                   = 1;
  final static int     WIDTH                                 = 2;
  final static int     HEIGHT                                = 3;

    static int fadeP;
    static int fadeD;
    static int fadeIn;
    static int shakeValue;
    static short transType;
    static int colorA;
    static short[] camShakeVelocity = new short[6];
    static int controlIndex = 0;
    static int lastSelect = 0;
    static int headerId = 0;
    static int messageTextId = 0;
    static int[] entryTextIds = new int[5];
    static int delayTimer = 0;
    static int[] counters = new int[64];
    static int[] preBattleLevels = new int[4];
    static int battleId = 0;
    static byte[] commandBytes;
    static boolean eventBusy;
    static int eventIndex;
    static byte[] eventKinds;
    static int[] eventData;
    // Paid-item purchase counts (amount - 1), kept in the header record from byte 188 to its end.
    static int[] savedItemCounts = new int[(1024 - 188) / 4];
    static int sceneTextBase;

  static int[] scriptCounter = null;
  static int drawFlags = 0;
  static String[] smsBodies;
  static String smsLog;


    static Display renderOverride;
    static int stateValue;
    static AnimatedSprite[] activeMenu = null;

    static int controlId = -1;
    static int defaultControlId = -1;
    static int confirmedIndex = -1;

	static boolean mapSmallerThanView = false;
	static int[] effectValues;
	static int sceneEventCount;

    static short auxShort;
    static int[][] rewardTable;
    static AnimatedSprite auxSprite;
    static Widget targetCountWidget = null;
    static int panelW = 0;
    static boolean rollingText = false;
    static boolean autoMode = true;
    static AnimatedSprite actingUnit = null;
    static int targetMask = 0;
    static int actionRadius = 0;
    static boolean hardMode;

    static int loadingProgress;
    static short scrollLayer;
    static short scrollOffsetX;
    static short scrollOffsetY;
    static DataInputStream dataInputStream;
    static char[] textBuffer;
    static int spawnCount;
    static Widget dialog = null;
    static Widget menu = null;
    static int[] direction = new int[16];
    static short[] bindIndex = new short[16];
    static byte[] readBuffer = new byte[10240];
    static int moveTargetX = -1;
    static int moveTargetY = -1;
    static int menuDone = 0;
    static int resultSlot = 0;
    static int menuScroll = 0;
    static int portraitSpriteIndex = 0;
    static int portraitSide = 0;
    static int portraitRow = 0;
    static int portraitAnimation = 0;
    static int[] entryHeights = new int[5];
    static int delayLimit = 0;
    static int pendingMenu = -1;
    static int[] valueQueue = new int[64];
    static int queueSize = 0;
    static AnimatedSprite touchPadSprite = null;
    static int[] waveEnemies = new int[3];
    static AnimatedSprite[] unitEffects = null;
    static AnimatedSprite screenEffect = null;
    static int turnNumber = 0;
    static int resultEventIndex = 0;
    static int turnCounter = 0;
    static int[] layoutHeights = new int[36];
    static int flaggedCount = 0;
    static int activeCount = 0;
    static int[] flaggedIndices = new int[4];
    static int[] activeIndices = new int[3];
    static byte[] stageTable;
    static int[] pendingScriptSection = new int[] {-1};
    static byte cachedSpriteCount;
    static AnimatedSprite[] cachedSprites;


	static boolean scrolling = false;

	static int textOverlayDone = 0;

	static AnimatedSprite effectSprite = null;

	static int actingUnitIndex = 0;

	static byte[] turnOrder = new byte[6];

	static int turnOrderCount = 0;

	static int[] roundStats = null;

	static int battleStage = 0;

	static int previousBattleStage = -1;

	static int uiState[] = new int[36];

	static int stringCount;

	static short prevScrollX;
	static short prevScrollY;
	static short targetX,targetY;
	static short[] shakeVelocity = new short[6];
	final static int CAM_MODE_FOLLOW = 2;
	final static int CAM_MODE_SCROLL = 3;
	static int bufferHeight = 0;
	static int hudOffsetY = 0;
	final static int DAT_BATTLE_RESULT = 3;
	static int replayPos = 0;
	static int battleOutcome = 0;
	static boolean blackoutPending = false;
	static int[] actionSlots = new int[4];
final static int BACKDROP_FOG = 0;
final static int BACKDROP_SKY = 1;
final static int BACKDROP_STORM = 4;
final static int INT_SCENE = 11;

    static int textLength = 0;
    static int textDrawPos = 0;
    static int maxLines = 2;
    static int lineWidth = 640;
    static int revealPos = 0;
    static boolean revealAll = false;
    static int textState = 0;

    static Command skillCommand;
    static byte[] sceneBuffer;
    static int cameraTimer;
    static int cameraDelay;
    static int cameraTargetIndex;
    static int cameraDx;
    static int cameraDy;
    static short cameraTargetX;
    static short cameraTargetY;
    static short cameraLeft;
    static short cameraTop;
    static short cameraRight;
    static short cameraBottom;
    static short cameraSpeedX;
    static short cameraSpeedY;
    static short shakeOffsetX;
    static short shakeOffsetY;
    static int shakeTime;
    static DataInputStream sceneStream;
    static int battlePhase;
    static byte[] tileIds;
    static boolean sceneLoaded;
    static byte[][] mapLayers;
    static int pakEntryCount;
    static DataInputStream pakStream;
    static byte[][] soundData;
    static Player player;
    static AnimatedSprite logoActor;
    static Widget mainMenu = null;
    static Widget dialogMenu = null;
    static AnimatedSprite controlledActor = null;
    static int loadMode = 0;
    static int loadFlags = 0;
    static int[] scriptStates = null;
    static int initScriptIndex = -1;
    static byte state = 0;
    static AnimatedSprite uiSprite = null;
    static int uiSpriteId = -1;
    static AnimatedSprite iconSprite = null;
    static int iconSpriteId = -1;
    static int gold = 0;
    static int debugStep = -1;
    static boolean transitionDone = false;
    static boolean sceneActive = false;
    static int touchDirection = -1;
    static boolean touchOutside = true;
    static int cachedLayerX = -1;
    static int cachedLayerY = -1;
    static int transitionFinished = 0;
    static int transitionFrame = 0;
    static int transitionType = 0;
    static int transitionStyle = 0;
    static int transitionFrom = 0;
    static int transitionTo = 0;
    static int transitionStepCount = 0;
    static int[] queuedInputs = new int[128];
    static int queuedInputIndex = 0;
    static int queuedInputCount = 0;
    static AnimatedSprite markerSprite = null;
    static int skillUserIndex = 0;
    static AnimatedSprite battleHero = null;
    static AnimatedSprite[] battleShadows = null;
    static AnimatedSprite battleCursor = null;
    static int skillTargetMask = 0;
    static int enemyTarget = 0;
    static int escapeFlag = 0;
    static int battleKeys = 0;
    static int skillPower = 0;
    static int skillTargetFlags = 0;
    static int selectedChoice = -1;
    static int battleActorCount = 0;
    static byte[] sceneMusic;
    static boolean musicEnabled;
    static boolean logoDone;
    static byte[] eventCodes;
    static int[] eventArgs;
    static int[] choiceEvent;
    static byte eventState;
    static byte effectActorCount;
    static int eventDelay;
    static AnimatedSprite[] effects;
    static boolean eventsEnabled;
    static int textCount;
    static int sceneTextStart;


    static final int RENDER_TILES = 1;
    static final int RENDER_SPRITES = 2;
    static final int RENDER_UI = 4;
    static final int MAX_ACTORS = 192;
    static Widget popupWidget = null;
    static Widget messageBox = null;
    static int selectionIndex = -1;
    static int resultTextId = 0;
    static int resultTimer = 0;
    static int battleActionKind = 0;
    static int actionScriptRow = 0;
    static int[] effectQueue = new int[192];
    static int[] statBonusCounts = new int[2];
    static int[][] statBonusAmounts;
    static int[][] statBonusIds;
    static int touchIndex;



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
    static int[] timerFlags = null;
    static byte gameState = 0;
    static byte nextState = 0;
    static byte transitionState = 0;
    static int panelX = 0;
    static int panelY = 0;
    static int panelH = 0;
    static int textX = 0;
    static int textY = 0;
    static int innerWidth = 0;
    static int textAreaHeight = 0;
    static int overlayTextWidth = 0;
    static int[] listCursor = new int[36];
    static boolean redrawPending;

    static short[][] tileMaps;
    static int pendingMode;
    static int[][] skillData;
    static int[][] treasureData;
    static int[][] materialData;
    static Widget currentWidget = null;
    static AnimatedSprite hudRoot = null;
    static int markerIndex = -1;
    static int fadeLevel = 0;
    static int[] counterValues = new int[16];
    static int[] counterLimits = new int[16];
    static byte[] counterModes = new byte[16];
    static int forcedDamage = -1;
    static long frameCount = 0L;

    static int hudOverlay = -1;
    static AnimatedSprite statusSprite = null;
    static int statusIndex = -1;
    static String caption = "";
    static boolean hudVisible = false;
    static int padKnobX = -1;
    static int padKnobY = -1;
    static int padDirection = -1;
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
    static AnimatedSprite[] battlers = null;
    static AnimatedSprite[] battleIcons = null;
    static AnimatedSprite defaultBattleIcon = null;
    static int activeItemId = 0;
    static int flashTimer = 0;
    static int[] menuState = new int[36];
    static int closedCount = 0;

    static boolean
            stateFlag;
    static int joinedCount = 0, activeSlots[] = new int[3];


    // ======== Battle Systems ========
    static int itemSkipReason = 0;
    static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

    static {
        // Both shop tables are 2 rows of 9 ints.
        int[] itemDims = {2, 9};
        shopItems = (int[][]) Array.newInstance(int.class, itemDims);
        int[] priceDims = {2, 9};
        shopPrices = (int[][]) Array.newInstance(int.class, priceDims);
        shopIndex = 0;
        shopOpen = true;
        storeX = 0;
        storeY = 0;
        storeWidth = 0;
        storeHeight = 0;
        effectValues = new int[47];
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
     * Fetches the display, switches to full-screen mode and creates the two 20-entry key arrays,
     * keyState and keyCounters.
     */
    public GameScreen() {
        display = Display.getDisplay(IMARPG5.instance);
        setFullScreenMode(true);
        keyState = new byte[20];
        keyCounters = new byte[20];
    }

    /**
     * Returns -1 for any index outside the current layer's tile row, so callers can probe past the
     * map edge without a bounds check of their own.
     */
    static int getTile(int index) {
        if (index < 0 || index >= tileIndices[collisionLayer].length) {
            return -1;
        }
        return tileIndices[collisionLayer][index];
    }

    /**
     * battleDrops holds (id, count) pairs in adjacent slots, so entry i is at [2i] and [2i+1]. A
     * repeated id adds to its existing count and takes no new slot. At most 64 distinct ids fit in
     * the 128-int array.
     */
    static void addCount(int id, int count) {
        boolean found = false;
        for (int i = 0; i < dropCount; i++) {
            if (battleDrops[i << 1] == id) {
                battleDrops[(i << 1) + 1] += count;
                found = true;
                break;
            }
        }
        if (!found) {
            battleDrops[dropCount << 1] = id;
            battleDrops[(dropCount << 1) + 1] = count;
            dropCount++;
        }
    }

    private static void drawTitleBar(Graphics g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, 1461, 320, 242, 17, 0, 0);
    }

    /**
     * Draws the info for the current level and, when state is non-negative, the next level with
     * its cost against resources[0]. It reads row level+1 of skillTable, so that row must exist.
     */
    static void drawSkillUpgrade(Graphics g, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int level = widget.data[3];
        int state = widget.data[2];
        int upgradeCost = skillTable[level][18];
        int nextCost = skillTable[level + 1][17];
        int attr = skillTable[level][16];
        // phase runs 0..3 with the animation tick. The marker below sits 2 pixels lower for the
        // second half of each cycle.
        int phase = (int) (animationTick % 4L);
        // Shows the following level only when column 12 of the current row is positive. Otherwise
        // it shows the same level again.
        int nextLevel = level + (skillTable[level][12] > 0 ? 1 : 0);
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
            drawTextAt(g, 1205 + nextLevel, x + (width >> 1), y + 80, 17, 0, 0, 10, 0, 0);
            drawTextAt(g, level + 875 + 1, x + (width >> 1), y + 80 + 25, 17, 0, 0, 10, 0, 0);
            drawFrame(g, 16576718, x, y + 170, width, 29, 6, 12, 7);
            drawOutlinedText(g, "\u82b1\u8d39" + upgradeCost + "/" + resources[0], x + (width >> 1), y + 170, 17, 0, 0);
        }
    }

    /**
     * data[2] is read from column 15 first, because data[3] depends on it. A negative
     * data[2] gives data[3] = 0 instead of indexing the table.
     */
    static void refreshSlots(Widget widget) {
        widget.data[2] = equipData[widget.data[1]][15];
        widget.data[3] = widget.data[2] >= 0 ? equipData[widget.data[2]][11] : 0;
        widget.data[4] = equipData[widget.data[1]][13];
        loadLinks(widget.data[1], widget.data[0], 0);
        loadLinks(widget.data[2], widget.data[0], 1);
        widget.visible = true;
    }

    /**
     * Builds a flag byte for an entry of the given type. Type 0 keeps the default 34, unknown
     * types give 0, and types 1 and 2 look up their own table row.
     */
    static int getTargetFlags(int type, int id) {
        int entryFlags = 34;
        switch (type) {
            case 0:
                break;
            case 1:
                switch (skillTable[id][0]) {
                    case 0:
                        entryFlags = 33;
                        break;
                    case 1:
                        break;
                    case 2:
                        entryFlags = 36;
                        break;
                    default:
                        entryFlags = 0;
                        break;
                }
                // an entry of 5 in any checked slot sets bit 0x10 and clears bit 0x20
                for (int i = 0; i < 3; i++) {
                    if (skillTable[id][i + i + 3] == 5) {
                        entryFlags = (entryFlags | 16) & -33;
                        break;
                    }
                }
                break;
            case 2:
                // Case 2 always resets targetFlags, even on the early return below.
                targetFlags = 0;
                switch (itemData[id][3]) {
                    case 0:
                        entryFlags = 33;
                        break;
                    case 1:
                        break;
                    default:
                        entryFlags = 0;
                        break;
                }
                // Slots 6 and 8 of the unit row are checked. The first match returns at once, with
                // the same result a break would give.
                for (int i = 0; i < 2; i++) {
                    if (itemData[id][i + i + 6] == 5) {
                        entryFlags = (entryFlags | 16) & -33;
                        return entryFlags;
                    }
                }
                break;
            default:
                entryFlags = 0;
                break;
        }
        return entryFlags;
    }

    private static void drawItemNameBar(Graphics g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, selectedSkillOrItem + 0, 320, 242, 17, 0, 0);
    }

    static void drawEmptyPanel(Graphics g, Widget widget) {
    }

    /**
     * The child's result is copied up only when the child has finished (-1 or a selection),
     * cancelled (6), or paged (4/5). Otherwise data[1] stays 1 and the widget keeps waiting.
     */
    static void handleSlotSelect(Widget widget) {
        Widget list = widget.children[0];
        widget.data[1] = 1;
        updateScroll(widget, 120, 10);
        if (list.action == -1 || list.pendingResult >= 0 || list.action == 6) {
            widget.data[1] = 0;
            widget.action = list.action;
            widget.pendingResult = list.pendingResult;
            // The width is measured from the string at kind + 200 of the child's item, so the
            // child must hold an item here.
            widget.setTextExtent(measureText(getString(list.head.key + 200), 130, 0));
            widget.dismiss();
        } else if (list.action == 4 || list.action == 5) {
            widget.data[1] = 0;
            widget.action = list.action;
            widget.pendingResult = list.pendingResult;
            widget.setTextExtent(measureText(getString(list.head.key + 200), 130, 0));
            widget.dismiss();
        }
    }

    /**
     * Only a zero or negative counter advances. A negative value is first cleared to 0, so the
     * counter ends at 1. A positive counter is left unchanged.
     */
    static void pressKey(int keyCode) {
        int idx = keyIndex(keyCode);
        if (keyCounters[idx] > 0) {
            return;
        }
        if (keyCounters[idx] < 0) {
            keyCounters[idx] = 0;
        }
        // The cap keeps the byte below its 127 limit so the increment cannot wrap negative.
        if (keyCounters[idx] < 126) {
            keyCounters[idx] = (byte) (keyCounters[idx] + 1);
        }
    }

    /**
     * Scene 0 and scene 1 set the backdrop offset and tick for the current style, then start a
     * fade. Scenes 2 and 3 are shortcuts that call back into this method.
     */
    static void setScene(int scene, int param) {
        transitionKind = scene;
        switch (transitionKind) {
            case 0:
                switch (backdropStyle) {
                    case 0:
                    case 1:
                        backdropOffset = 40;
                        backdropTarget = 0;
                        break;
                    case 4:
                        backdropOffset = 180;
                        backdropTarget = -43;
                        break;
                    case 5:
                        backdropTarget = 0;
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
                        backdropTarget = 40;
                        break;
                    case 4:
                        backdropOffset = -43;
                        backdropTarget = 180;
                        break;
                    default:
                        break;
                }
                fading = true;
                return;
            case 2:
                // The tick is set before the call. Style 5 (param 6) has no case in scene 1's
                // switch, so the tick passed in here survives the call.
                backdropTarget = param;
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

    private static void drawSkillNameBar(Graphics g) {
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        drawLabel(g, selectedSkillOrItem + 1205, 320, 242, 17, 0, 0);
    }

    static void drawEmptySlot(Graphics g, Widget widget) {
    }

    /**
     * A negative data[2] closes the widget with action 2 before any child is examined.
     */
    static void updateUpgradePanel(Widget widget) {
        Widget panel = widget.children[0];
        Widget sceneWidget = widget.parent.children[3];
        Widget drawArea = widget.children[3];
        if (widget.data[2] < 0) {
            widget.action = 2;
            widget.dismissHide();
            return;
        }
        // Runs the rest of the checks after the panel text is refreshed, so a panel result set
        // earlier is still handled.
        if (widget.pendingResult >= 0) {
            setupSlot(panel, 1414, rowOffset);
            panel.activateDefault();
        }
        if (panel.action == 1) {
            panel.action = 0;
            widget.action = 1;
            widget.dismissHide();
        } else if (panel.action == 2) {
            panel.action = 0;
            panel.dismiss();
            panel.visible = false;
        }
        if (widget.action == -1) {
            widget.dismissHide();
        }
        // Runs only once, because action is moved off -1. It replaces the head list with a single
        // kind-2 item of count 1 and shows it in the draw area.
        if (sceneWidget.action == -1 && sceneWidget.code == 1410 && dataTable[3] > 0) {
            sceneWidget.action = 0;
            clearHeadList();
            Cell item = Cell.acquire();
            item.key = 2;
            item.value = 1;
            cellList.append(item);
            drawArea.head = item;
            drawArea.clearOverlays();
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
        Cell entry = getSideMenuItem(menu, index);
        return entry == null ? 0 : entry.value;
    }

    /**
     * A positive actionTargetCount overrides the unit count as the target type. Team 0 lists party names
     * and team 1 lists formation names, while any other team shows an empty hint.
     */
    private static void drawTargetHint(Graphics g) {
        String hint;
        int targetType = actionTargetCount > 0 ? actionTargetCount : countUnitsInTeam(battleUnits[targetUnitIndex].stats[15]);
        drawFrame(g, 16705994, 0, 240, 650, 25, 6, 12, 7);
        if (battleUnits[targetUnitIndex].stats[15] == 0) {
            if (targetType == 1) {
                hint = getString(battleUnits[targetUnitIndex].stats[20] + 1303);
            } else {
                hint = "";
                for (int i = 0; i < 4; i++) {
                    if (party[i].attributes[13] == 1 && (party[i].stats[16] & 1) == 0) {
                        hint = hint + "  " + getString(i + 1303);
                    }
                }
            }
        } else if (battleUnits[targetUnitIndex].stats[15] != 1) {
            hint = "";
        } else if (targetType == 1) {
            hint = getString(formationTable[battleFlags[2]][rowDistance() + 1] + 959);
        } else {
            // teamStart is the first battleUnits index of that team. placed advances only for
            // formation columns that are filled, so it stays in step with the actors placed there.
            int teamStart = countUnitsOfType(battleUnits[actingUnitIndex].stats[15]);
            int placed = 0;
            hint = "";
            for (int col = 0; col < 3; col++) {
                if (formationTable[battleFlags[2]][col + 1] != -1 && formationTable[battleFlags[2]][(col + 1) + checkDuel(col)] != -1) {
                    if (battleUnits[teamStart + placed] != null && (battleUnits[teamStart + placed].stats[16] & 1) == 0) {
                        hint = hint + "  " + getString(formationTable[battleFlags[2]][(col + 1) + checkDuel(col)] + 959);
                    }
                    placed++;
                }
            }
        }
        drawOutlinedText(g, hint, 320, 242, 17, 0, 0);
    }

    /**
     * Three tabs are spaced 74 pixels apart. The tab at selectedTab uses icons 29 and 40+i, and
     * the others use 32 and 43+i.
     */
    static void drawInfoPanel(Graphics g, Widget widget) {
        int dialogX = widget.bounds[0];
        int dialogY = widget.bounds[1] - 12;
        int dialogW = widget.bounds[2];
        int dialogH = widget.bounds[3];
        int selectedTab = widget.data[0];
        int mode = widget.data[1];
        Widget listWidget = widget.children[0];
        // Resets the clip to the full 640x360 screen before drawing.
        g.setClip(0, 0, VIEW_W, VIEW_H);
        for (int i = 0; i < 3; i++) {
            if (i == selectedTab) {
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
            highlightRow = slotValues[widget.screenId] - listWidget.scrollOffset;
            if (highlightRow >= 0 && highlightRow < listWidget.visibleCount) {
                hud.drawPiecesAt(g, dialogX + 10, dialogY + 94 + (highlightRow * 25), 23);
                drawHighlight(g, 63231, dialogX + 3, dialogY + 53 + 25 + (highlightRow * 25), dialogW - 6, 22);
            }
        }
        drawItemList(g, listWidget.selected, 0, listWidget.visibleCount, highlightRow, 0, dialogX + 20, dialogY + 79, 200, 25, 140, widget.textScroll);
        if (mode == 1) {
            hud.drawPiecesAt(g, dialogX + 15 + (selectedTab * 74), dialogY + 16, 99);
            hud.drawPiecesAt(g, 234, 308, 65);
            hud.drawPiecesAt(g, 386, 308, 64);
        }
    }

    /**
     * Action 6 jumps to the end, 5 scrolls down one row and 4 scrolls up one row. selected
     * moves with scrollOffset, so the two always describe the same top row.
     */
    static void scrollList(Widget widget) {
        int itemCount = slotValues[widget.screenId];
        if (widget.action == 6) {
            if (itemCount == 0) {
                widget.scrollOffset = 0;
                return;
            } else {
                // For example, 10 items with 4 visible rows give an offset of 7. An empty list
                // stays at 0.
                widget.scrollOffset = Math.max(0, itemCount - widget.visibleCount + 1);
                return;
            }
        }
        if (widget.action == 5) {
            // Scrolls down only while the selection is still at or below the last visible row, so
            // the offset never passes it.
            if (itemCount - widget.scrollOffset >= widget.visibleCount) {
                widget.scrollOffset++;
                if (widget.selected != null) {
                    widget.selected = widget.selected.next;
                    return;
                }
                return;
            }
            return;
        }
        if (widget.action == 4) {
            // Scrolls up only when the selection is above the top row.
            if (itemCount < widget.scrollOffset) {
                widget.scrollOffset--;
                if (widget.selected != null) {
                    widget.selected = widget.selected.prev;
                }
            }
        }
    }


		/**
		 * Kinds 2 and 7 return fixed high limits, and any other kind returns 0.
		 */
		static int getCountLimit(int kind, int id) {
				int limit = 0;
				switch (kind) {
				case 0:
				case 3:
						limit = itemData[id][13];
						break;
				case 1:
						limit = equipData[id][16];
						break;
				case 2:
						limit = 9999999;
						break;
				case 7:
						limit = 9999;
						break;
				default:
						break;
				}
				return limit;
		}

		static void drawStripeWipe(Graphics g) {
				for (int i = 0; i < 40; i++) {
						drawHighlight(g, 0, i * 16, 0, wipeWidth, VIEW_H);
				}
		}

		/**
		 * Drives the equipment screen for one party member each frame. upgradePanel is a confirm
		 * panel whose state chooses the branch, actionMenu is the action menu, itemPicker is the
		 * item picker, itemList is its list, and notice shows messages.
		 */
		static void updateEquipScreen(Widget widget) {
				Widget memberPanel = widget.children[0];
				Widget statsPanel = widget.children[1];
				Widget descriptionBar = widget.children[2];
				Widget itemPicker = widget.children[3];
				Widget upgradePanel = widget.children[4];
				Widget actionMenu = widget.children[5];
				Widget notice = widget.children[6];
				Widget child8 = widget.children[7];
				Widget itemList = itemPicker.children[0];

				int memberIndex = slotValues[memberPanel.screenId];

				int slot = slotValues[widget.screenId]; // 格子索引
				AnimatedSprite target = party[joinedMembers[memberIndex]];
				descriptionBar.data[2] = 1;
				selectedEquipSlot = slot;
				if (upgradePanel.action == 6) {
						notice.action = 0;

						int targetSlot = upgradePanel.data[0] - 2; // 目标格子索引
						int requiredLevel = upgradePanel.data[4];
						descriptionBar.data[1] = upgradePanel.data[1];
						// Level check: stat 14 plus one must be below requiredLevel for the removal
						// path to run; otherwise the panel is reopened.
						if (target.stats[14] + 1 >= requiredLevel) {
								upgradePanel.activateDefault();
						} else {
								setupSlot(notice, 1384, 0);
								descriptionBar.data[1] = target.equippedItems[slot];
								notice.activate(20);
								// The worn item is read before the slot is cleared and goes back to
								// stock as equipment (kind 1), like the other two unequip paths.
								int removed = target.equippedItems[targetSlot];
								target.equippedItems[targetSlot] = -1;
								grantReward(removed, 1, 1);
								upgradePanel.action = 0;
								upgradePanel.visible = false;
								memberPanel.visible = true;
								statsPanel.visible = true;
								descriptionBar.data[2] = 1;
						}
						updateActorStats(joinedMembers[memberIndex]);
				} else if (upgradePanel.action == 1) {
						upgradePanel.action = 0;
						int upgradeId = upgradePanel.data[2];
						int cost = upgradePanel.data[3]; // 价格
						notice.activate(20);
						upgradePanel.action = 6;
						// The price is charged through grantReward with a negative amount only
						// when resources[0] covers it; otherwise message 1410 is shown and control
						// goes back to the top menus.
						if (resources[0] >= cost) {
								grantReward(0, 2, -cost);
								target.equippedItems[slot] = upgradeId;
								upgradePanel.data[1] = upgradeId;
								refreshSlots(upgradePanel);
								setupSlot(notice, 1433, 0);
								notice.action = 1;
						} else {
								setupSlot(notice, 1410, 0);
								upgradePanel.action = 0;
								upgradePanel.visible = false;
								memberPanel.visible = true;
								statsPanel.visible = true;
								descriptionBar.data[2] = 1;
						}
				} else if (upgradePanel.action == 2) {
						upgradePanel.action = 0;
						setupSlot(notice, 1419, 0);
						notice.activate(20);
						upgradePanel.visible = false;
						memberPanel.visible = true;
						statsPanel.visible = true;
						descriptionBar.data[2] = 1;
				} else if (upgradePanel.action == -1) {
						upgradePanel.action = 0;
						memberPanel.visible = true;
						statsPanel.visible = true;
						descriptionBar.data[2] = 1;
				} else {
						if (memberPanel.action == 6 || memberPanel.action == 4 || memberPanel.action == 5) {
								memberPanel.data[1] = joinedMembers[memberIndex];
								statsPanel.data[0] = joinedMembers[memberIndex];
								descriptionBar.data[1] = target.equippedItems[slot];
								descriptionBar.data[2] = 1;
								memberPanel.setTextExtent(measureText(getString(target.equippedItems[slot] + 200), 85, 0));
						}
						if (actionMenu.pendingResult >= 0) {
								switch (actionMenu.pendingResult) {
								case 0: {
										int currentSlot = selectedEquipSlot;
										// Stat 25 equal to 1 blocks opening the picker for this
										// member; the menu's pendingResult is reset here because this early
										// return skips the reset below.
										if (target.stats[25] == 1) {
												setupSlot(notice, 1386, 0);
												notice.activate(20);
												actionMenu.pendingResult = -1;
												return;
										}
										clearHeadList();
										buildUnitList(currentSlot, itemList, joinedMembers[memberIndex]);
										itemPicker.activateDefault();
										itemPicker.data[0] = currentSlot;
										memberPanel.visible = false;
										statsPanel.visible = false;
										descriptionBar.data[1] = itemList.head.key;
										descriptionBar.setTextExtent(measureText(getString(itemList.head.key + 472), descriptionBar.bounds[2], 1));
										int count = Math.min(itemList.visibleCount, itemList.itemCount);
										// One row widget is added per visible entry, 25 px tall,
										// starting 69 px below the picker. For example, row 2 sits
										// at bounds[1] + 119. The rows of an earlier opening go first.
										itemList.refresh();
										for (int i = 0; i < count; i++) {
												Widget row = Widget.popPool();
												row.setItem(itemPicker.bounds[0], itemPicker.bounds[1] + 69 + i * 25, widget.bounds[2], 25,
														2, i);
												itemList.addOverlay(row);
										}
										itemList.dismiss();
										break;
								}
								case 1:
										// The +2 offset in data[0] is taken off again by the
										// removal branch.
										upgradePanel.data[0] = slot + 2;
										upgradePanel.data[1] = target.equippedItems[slot];
										if (upgradePanel.data[1] == -1) {
												setupSlot(notice, 1385, 0);
												notice.activate(20);
												break;
										}
										upgradePanel.activateDefault();
										refreshSlots(upgradePanel);
										memberPanel.visible = false;
										statsPanel.visible = false;
										descriptionBar.data[2] = 0;
										break;
								default:
										break;
								}
								actionMenu.pendingResult = -1;
						} else if (itemPicker.pendingResult >= 0) {
								itemPicker.pendingResult = -1;
								itemPicker.visible = false;
								memberPanel.visible = true;
								statsPanel.visible = true;
								int itemId = itemList.head.key; // 当前光标指向的装备id
								if (itemId >= 0) {
										int itemRank = equipData[itemId][18];
										int requiredLevel = equipData[itemId][13];
										// Rank 4 items skip the rank check; otherwise a member
										// whose attribute 16 is above the item rank gets message
										// 1575.
										if (itemRank != 4 && target.attributes[16] > itemRank) {
												setupSlot(notice, 1575, 0);
												descriptionBar.data[1] = target.equippedItems[slot];
												notice.activate(20);
										} else {
												if (itemRank == 4 || target.attributes[16] >= itemRank) {
														int currentSlot = selectedEquipSlot;
														slotValues[widget.screenId] = selectedEquipSlot;
														// resources[4] is added to the member's own level
														// when checking the required level.
														if (target.stats[14] + 1 + resources[4] >= requiredLevel) {
																itemPicker.action = 0;
																// Any currently worn item is returned to stock
																// before the new one is taken out, so stock counts
																// stay balanced.
																if (target.equippedItems[currentSlot] >= 0) // 如果当前有装备,出栈
																{
																		grantReward(target.equippedItems[currentSlot], 1, 1);
																}
																target.equippedItems[currentSlot] = itemId;
																grantReward(itemId, 1, -1);
														} else {
																itemPicker.action = 0;
																setupSlot(notice, 1384, 0);
																notice.activate(20);
																descriptionBar.data[1] = target.equippedItems[currentSlot];
														}
														updateActorStats(joinedMembers[memberIndex]);
														linkCursor(itemPicker, itemList, -1);
														clearHeadList();
														memberPanel.setTextExtent(measureText(getString(target.equippedItems[currentSlot] + 200), 85, 0));
														return;
												}
												setupSlot(notice, 1574, 0);
												descriptionBar.data[1] = target.equippedItems[slot];
												notice.activate(20);
										}
								} else {
										if (target.equippedItems[slot] >= 0) // 如果当前有装备,出栈
										{
												grantReward(target.equippedItems[slot], 1, 1);
										}
										// Choosing an empty entry (value below 0) unequips the
										// slot and returns its item to stock.
										target.equippedItems[slot] = -1;
								}
								updateActorStats(joinedMembers[memberIndex]);
								linkCursor(itemPicker, itemList, -1);
								clearHeadList();
								memberPanel.setTextExtent(measureText(getString(target.equippedItems[slot] + 200), 85, 0));
						} else if (itemPicker.action != 4 && itemPicker.action != 5 && itemPicker.action != 6) {
								if (itemPicker.action == -1) {
										itemPicker.action = 0;
										itemPicker.visible = false;
										memberPanel.visible = true;
										statsPanel.visible = true;
										descriptionBar.data[2] = 0;
										actionMenu.activateDefault();
										linkCursor(itemPicker, itemList, -1);
										clearHeadList();
										itemList.refresh();
								} else {
										if (widget.action == 6 || widget.action == 4 || widget.action == 5) {
												memberPanel.data[0] = slot;
												descriptionBar.data[1] = target.equippedItems[slot];
												descriptionBar.data[2] = 1;
												memberPanel.setTextExtent(measureText(getString(target.equippedItems[slot] + 200), 85, 0));
												descriptionBar.setTextExtent(measureText(getString(target.equippedItems[slot] + 472), descriptionBar.bounds[2], 1));
										}
										if (widget.pendingResult >= 0) {
												actionMenu.activateDefault();
												descriptionBar.data[2] = 1;
										} else if (notice.action == -1 && notice.code == 1410 && dataTable[3] > 0) {
												notice.action = 0;
												clearHeadList();
												Cell newCell = Cell.acquire();
												newCell.key = 2;
												newCell.value = 1;
												cellList.append(newCell);
												child8.head = newCell;
												child8.activateDefault();
										} else {
												if (memberPanel.data[0] < 0) {
														memberPanel.data[0] = 0;
												}
												if (widget.action == -1) {
														memberPanel.data[0] = -1;
														slotValues[4] = 0;
														descriptionBar.data[2] = 0;
														widget.dismiss();
														clearHeadList();
												}
										}
								}
						} else {
								itemPicker.activateDefault();
								descriptionBar.data[1] = itemList.head.key;
								descriptionBar.setTextExtent(measureText(getString(itemList.head.key + 472), descriptionBar.bounds[2], 1));
						}
				}
		}

		/**
		 * Only kinds 0, 1 and 3 pick a list; any other kind leaves root null and the lookup throws
		 * a NullPointerException.
		 */
		static Cell getSideMenuChild(int kind, int key) {
				Cell root = null;
				switch (kind) {
				case 0:
						root = slots[0];
						break;
				case 1:
						root = slots[2];
						break;
				case 3:
						root = slots[5];
						break;
				default:
						break;
				}
				return root.findByKey(key);
		}

		/**
		 * Only a positive counter is negated, so calling this twice leaves it negative and a zero
		 * counter stays zero.
		 */
		static void releaseKey(int keyCode) {
				int index = keyIndex(keyCode);
				if (keyCounters[index] > 0) {
						keyCounters[index] *= -1;
				}
		}

		static void drawEmptyOverlay(Graphics g) {
		}

		static void drawTabPanel(Graphics g, Widget widget) {
				int x = widget.bounds[0]; //左边位置
				int y = widget.bounds[1] - 12; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int selectedTab = widget.data[0]; //选项卡索引
				int mode = widget.data[1];

				Widget itemView = widget.children[0];

				// The clip is reset to the full 640x360 screen so the tabs are not cut off by an
				// earlier clip.
				g.setClip(0, 0, VIEW_W, VIEW_H);
				for (int i = 0; i < 3; i++) {
						if (i == selectedTab) {
								drawIcon(g, 29, x + 15 + i * 74, y + 16, 2);
								drawIcon(g, i + 34, x + 50 + i * 74, y + 31, 2);
						} else {
								drawIcon(g, 32, x + 15 + i * 74, y + 16, 2);
								drawIcon(g, i + 37, x + 50 + i * 74, y + 31, 2);
						}
				}
				height -= 28;
				drawFrame(g, 16576718, x, y + 53, width, height, 6, 12, 7);

				drawLabel(g, 1501, x + 45, y + 55, 17, 0, 0);
				drawLabel(g, 1502, x + 200, y + 55, 17, 0, 0);

				int highlightRow;
				if (mode == 1) {
						// The highlight row is relative to the list scroll offset and is drawn
						// only when it is within the visible rows.
						highlightRow = slotValues[widget.screenId] - itemView.scrollOffset;
						if (highlightRow >= 0 && highlightRow < itemView.visibleCount) {
								hud.drawPiecesAt(g, x + 10, y + 94 + highlightRow * 25, 23);
								drawHighlight(g, 63231, x + 3, highlightRow * 25 + (y + 53 + 25), width - 6, 22);
						}
				} else {
						highlightRow = -1;
				}
				drawItemList(g, itemView.selected, 200, itemView.visibleCount, highlightRow, 0, x + 20, y + 79, 200, 25, 130,
						widget.textScroll);
				if (mode == 1) {
						hud.drawPiecesAt(g, x + 15 + selectedTab * 74, y + 16, 99);
						hud.drawPiecesAt(g, 234, 308, 65);
						hud.drawPiecesAt(g, 386, 308, 64);
				}
		}

		static void showDialog(Widget widget) {
				updateScroll(widget, 75, 10);
		}

		/**
		 * This is the inverse of keyMask for every listed bit, e.g. 131072 gives 35 and 32
		 * gives 5; an unlisted mask, including 1, gives 0, not 4.
		 */
		static int toKeyCode(int mask) {
				int keyCode = 4;
				if (mask == 2) {
						keyCode = 1;
				} else if (mask == 8) {
						keyCode = 3;
				} else if (mask == 16) {
						keyCode = 4;
				} else if (mask == 4) {
						keyCode = 2;
				} else if (mask == 131072) {
						keyCode = 35;
				} else if (mask == 65536) {
						keyCode = 42;
				} else if (mask == 64) {
						keyCode = 48;
				} else if (mask == 128) {
						keyCode = 49;
				} else if (mask == 256) {
						keyCode = 50;
				} else if (mask == 512) {
						keyCode = 51;
				} else if (mask == 1024) {
						keyCode = 52;
				} else if (mask == 2048) {
						keyCode = 53;
				} else if (mask == 4096) {
						keyCode = 54;
				} else if (mask == 8192) {
						keyCode = 55;
				} else if (mask == 16384) {
						keyCode = 56;
				} else if (mask == 32768) {
						keyCode = 57;
				} else if (mask == 0x40000) {
						keyCode = 6;
				} else if (mask == 0x80000) {
						keyCode = 7;
				} else if (mask == 32) {
						keyCode = 5;
				} else {
						keyCode = 0;
				}
				return keyCode;
		}

		/**
		 * Unlike the overload above, list is used directly as an index into slots, which has 9
		 * entries, so it must be in 0..8.
		 */
		static Cell getSideMenuItem(int list, int key) {
				return slots[list].findByKey(key);
		}

		static void drawEnterGame(Graphics g) {
				drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
				drawOutlinedText(g, "正在进入游戏...", 320, 180, 33, 16777215, 16777215);
		}

		static void drawUpgradePanel(Graphics g, Widget widget) {
				int x = widget.bounds[0]; // 左边位置
				int y = widget.bounds[1]; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int currentItem = widget.data[1];
				int upgradeItem = widget.data[2];
				int cost = widget.data[3];

				// The upgrade's required level replaces the current one only when an upgrade is set
				// (index 0 or higher).
				int requiredLevel = equipData[currentItem][13];
				if (upgradeItem >= 0) {
						requiredLevel = equipData[upgradeItem][13];
				}

				// A four-step tick: the arrow is drawn 2 px lower on ticks 2 and 3, which makes it
				// bob.
				int phase = (int) (animationTick % 4L);

				for (int i = 0; i < 2; i++) {
						drawFrame(g, 16576718, x, i * 87 + (y - 7), width, 85, 6, 12, 7);
				}

				hud.drawPiecesAt(g, x + 94, (phase < 2 ? 0 : 2) + (y + 81), 24);
				drawLabel(g, 200 + currentItem, x + 8, y - 5, 20, 0, 0);
				drawDigits(g, 0, x + 130, y - 5, 87);

				if (upgradeItem >= 0) {
						drawLabel(g, 200 + upgradeItem, x + 8, y + 82, 20, 0, 0);
						drawFrame(g, 16576718, x, y + 169, width, height - 180, 6, 12, 7);
						drawOutlinedText(g, "金钱" + cost + " / " + resources[0], x + (width >> 1), y + 145 + rowOffset,
								17, 0, 0);
						drawDigits(g, 1, x + 130, y + 87, 87);
				}

		}

		static void updateEquipActions(Widget widget) {
				Widget list = widget.children[0];
				Widget parent = widget.parent;
				Widget memberPanel = parent.children[0];
				int memberIndex = slotValues[memberPanel.screenId];
				int slot = selectedEquipSlot;
				AnimatedSprite target = party[joinedMembers[memberIndex]];
				Widget descriptionBar = widget.parent.children[2];
				if (list.action == -1) {
						descriptionBar.data[1] = target.equippedItems[slot];
						widget.action = list.action;
						list.action = 0;
						widget.dismissHide();
				} else if (list.pendingResult >= 0) {
						widget.pendingResult = list.pendingResult;
						list.pendingResult = -1;
						widget.dismissHide();
				}
		}

		/**
		 * Maps a key code to its keyCounters index, ignoring the sign. The index equals the bit
		 * number used by keyMask, e.g. 35 gives 17 and 131072 = 1 << 17; an unknown code gives
		 * 0.
		 */
		static int keyIndex(int keyCode) {
				int index = 0;
				keyCode = Math.abs(keyCode);
				if (keyCode == 1) {
						index = 1;
				} else if (keyCode == 3) {
						index = 3;
				} else if (keyCode == 4) {
						index = 4;
				} else if (keyCode == 2) {
						index = 2;
				} else if (keyCode == 35) {
						index = 17;
				} else if (keyCode == 42) {
						index = 16;
				} else if (keyCode == 48) {
						index = 6;
				} else if (keyCode == 49) {
						index = 7;
				} else if (keyCode == 50) {
						index = 8;
				} else if (keyCode == 51) {
						index = 9;
				} else if (keyCode == 52) {
						index = 10;
				} else if (keyCode == 53) {
						index = 11;
				} else if (keyCode == 54) {
						index = 12;
				} else if (keyCode == 55) {
						index = 13;
				} else if (keyCode == 56) {
						index = 14;
				} else if (keyCode == 57) {
						index = 15;
				} else if (keyCode == 6) {
						index = 18;
				} else if (keyCode == 7) {
						index = 19;
				} else if (keyCode == 5) {
						index = 5;
				}
				return index;
		}

		static void playMusic(int musicIndex, int volume) // 播放音乐
		{
				// An index at or past musicData.length is reported and ignored; a negative index
				// is not checked here and would throw inside the try, where it is swallowed.
				if (musicIndex >= musicData.length) {
						System.out.println("超出音乐文件数量");
						return;
				}
				// Any negative volume falls back to 100, so callers can pass -1 for the default
				// level.
				if (volume < 0) {
						volume = 100;
				}
				// Every failure from creating or starting the player is swallowed, so a bad MIDI
				// buffer results in silence, not a crash.
				try {
						if (musicPlayer != null) {
								// State 400 is the MIDP Player STARTED constant, so a request
								// while a track is still playing is dropped, even when it asks for
								// a different track or volume.
								if (musicPlayer.getState() == Player.STARTED) // 音乐正在播放,不重新播放
								{
										return;
								}
								// The old player is stopped before a new one is created, so at
								// most one player is held in musicPlayer at a time.
								stopMusic();
						}

						ByteArrayInputStream stream = new ByteArrayInputStream(musicData[musicIndex]);

						musicPlayer = Manager.createPlayer(stream, "audio/midi");
						musicPlayer.realize();
						((VolumeControl) musicPlayer.getControl("VolumeControl")).setLevel(volume);
						musicPlayer.start();
						// currentMusic and musicVolume are updated only after start() returns; if
						// creation or start throws, they keep the previous track's values.
						currentMusic = musicIndex;
						musicVolume = volume;
						// Closing the byte stream after start() only releases the wrapper;
						// musicData[musicIndex] is still held in the static array.
						stream.close();
				} catch (Exception exception) {
				}
		}

		private static void drawTitle(Graphics g) {
				drawLoading(g, loadStep, 20);
				drawTextAt(g, loadingTextId, 320, 40, 17, 16777215, 0, 9, 0, 0);
		}

		static void drawSystemMenu(Graphics g, Widget widget) {
				int x = widget.bounds[0];
				int y = widget.bounds[1];
				int width = widget.bounds[2];
				int selectedTab = widget.data[0]; // 当前选项卡
				for (int i = 0; i < widget.itemCount; i++) {
						drawIcon(g, selectedTab == i ? 28 : 31, x + 58, y + 10 + i * 35, 2);
				}
				int count = widget.itemCount;
				y += 25;
				drawTiledIcons(g, 0, 2, count, 5, x + (width >> 1), y, 0, 35, selectedTab);
		}

		static void updateSystemMenu(Widget widget) {
				Widget saveScreen = widget.children[0];
				Widget settingsScreen = widget.children[1];
				Widget helpScreen = widget.children[2];
				Widget quitConfirm = widget.children[3];
				Widget notice = widget.children[4];
				// The dialog mirrors slotValues[8]; on close both are reset so the next open
				// starts at entry 0.
				widget.data[0] = slotValues[8];
				if (quitConfirm.action == 1) {
						quitConfirm.action = 0;
						// Closing through quitConfirm also clears activeDialog and switches to mode 6
						// before returning, so pendingResult is not handled this frame.
						activeDialog.dismissHide();
						activeDialog = null;
						setMode((byte) 6);
						return;
				}
				if (quitConfirm.action == 2) {
						quitConfirm.action = 0;
						quitConfirm.dismissHide();
						return;
				}
				switch (widget.pendingResult) {
				case 0:
						battleOver = false;
						if (dataTable[21] == 1) {
								saveScreen.activateDefault();
						} else {
								setupSlot(notice, 1482, 0);
								notice.activate(20);
						}
						break;
				case 1:
						battleOver = false;
						settingsScreen.activateDefault();
						break;
				case 2:
						helpScreen.activateDefault();
						break;
				case 3: // 返回
						activeDialog.dismissHide();
						activeDialog = null;
						break;
				case 4:
						setupSlot(quitConfirm, 1435, rowOffset);
						quitConfirm.activateDefault();
						break;
				default:
						break;
				}
				if (widget.action == -1) {
						slotValues[8] = 0;
						widget.data[0] = -1;
						widget.dismiss();
				}
		}

		/**
		 * Maps a key code to a single-bit flag; the sign of the argument is ignored. For
		 * example, 35 and -35 both give 131072 (bit 17), and any unlisted code gives 1.
		 */
		static int keyMask(int keyCode) {
				int flag = 1;
				keyCode = Math.abs(keyCode);
				if (keyCode == 1) {
						flag = 2;
				} else if (keyCode == 3) {
						flag = 8;
				} else if (keyCode == 4) {
						flag = 16;
				} else if (keyCode == 2) {
						flag = 4;
				} else if (keyCode == 35) {
						flag = 131072;
				} else if (keyCode == 42) {
						flag = 65536;
				} else if (keyCode == 48) {
						flag = 64;
				} else if (keyCode == 49) {
						flag = 128;
				} else if (keyCode == 50) {
						flag = 256;
				} else if (keyCode == 51) {
						flag = 512;
				} else if (keyCode == 52) {
						flag = 1024;
				} else if (keyCode == 53) {
						flag = 2048;
				} else if (keyCode == 54) {
						flag = 4096;
				} else if (keyCode == 55) {
						flag = 8192;
				} else if (keyCode == 56) {
						flag = 16384;
				} else if (keyCode == 57) {
						flag = 32768;
				} else if (keyCode == 6) {
						flag = 262144;
				} else if (keyCode == 7) {
						flag = 524288;
				} else if (keyCode == 5) {
						flag = 32;
				}
				return flag;
		}

		private static void drawHeader(Graphics g) {
				drawLoading(g, loadStep, 16);
				drawTextAt(g, loadingTextId, 320, 40, 17, 16777215, 0, 9, 0, 0);
		}

		static void drawShopMenu(Graphics g, Widget widget) {
				int x = widget.bounds[0]; //左边位置
				int y = widget.bounds[1]; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int currentIndex = widget.data[0];
				final int padding = 30;
				final int menuItemHeight = 35;
				drawFrame(g, 16576718, x + padding, y + 15, width - (padding << 1), 30, 6, 12, 7);
				drawLabel(g, 1403, x + 140, y + 17, 17, 0, 0);
				for (int i = 0; i < widget.itemCount; i++) {
						drawIcon(g, currentIndex == i ? 28 : 31, x + 70, y + 60 + i * menuItemHeight, 2);
				}
				drawTiledIcons(g, 1405, 0, widget.itemCount, 0, (width >> 1) + x - 13, y + 60 + 5, 0, menuItemHeight,
						currentIndex);
				hud.draw(g, 121, x - 24, y + 0);
				hud.drawFrame(g, 121, x + width - 16, y + 0, 2);
				hud.drawFrame(g, 121, x - 24, y + height - 39, 1);
				hud.drawFrame(g, 121, x + width - 16, y + height - 39, 3);
				hud.drawPiecesAt(g, x + width - 5, y + height - 38, 69);
				if (widget.pendingResult >= 0) {
						hud.drawPiecesAt(g, x + 19 + slotValues[1] * 39, y + 8, 79);
				}
		}

		static void updateShopMenu(Widget widget) {
				Widget tradeScreen = widget.children[0];

				widget.data[0] = slotValues[widget.screenId];
				Cell list = slots[3];
				if (widget.pendingResult >= 0) {
						switch (widget.pendingResult) {
						case 0:
								int weapon[] = {
										findUnitIndex(9), findUnitIndex(10)
								};
								// Each case fills list slots[3] with every id between two indices
								// found by findUnitIndex; the weapon ranges step by 1, the others
								// by 4.
								for (int j = weapon[0]; j <= weapon[1]; j++) {
										Cell cell = Cell.acquire();
										cell.flags = 0;
										cell.key = j;
										cell.value = 1;
										list.append(cell);
										list = list.next;
								}
								break;
						case 1:
								int heavyEquipment[] = {
										findUnitIndex(7), findUnitIndex(8)
								};
								for (int j = heavyEquipment[0]; j <= heavyEquipment[1]; j++) {
										Cell cell = Cell.acquire();
										cell.flags = 0;
										cell.key = j;
										cell.value = 1;
										list.append(cell);
										list = list.next;
								}
								break;
						case 2:
								int mainWeapon[] = {
										findUnitIndex(3), findUnitIndex(4)
								};
								for (int j = mainWeapon[0]; j <= mainWeapon[1]; j += 4) {
										Cell cell = Cell.acquire();
										cell.flags = 1;
										cell.key = j;
										cell.value = 1;
										list.append(cell);
										list = list.next;
								}
								break;
						case 3:
								int subWeapon[] = {
										findUnitIndex(5), findUnitIndex(6)
								};
								for (int j = subWeapon[0]; j <= subWeapon[1]; j += 4) {
										Cell cell = Cell.acquire();
										cell.flags = 1;
										cell.key = j;
										cell.value = 1;
										list.append(cell);
										list = list.next;
								}
								break;
						case 5:
								int normal[] = {
										findUnitIndex(1), findUnitIndex(2)
								};
								for (int j = normal[0]; j <= normal[1]; j += 4) {
										Cell cell = Cell.acquire();
										cell.flags = 1;
										cell.key = j;
										cell.value = 1;
										list.append(cell);
										list = list.next;
								}
								break;
						default:
								break;
						}
						tradeScreen.setup(43, 184, 23, 224 + 23 + 25, 315, true);
						tradeScreen.children[0].children[0].data[0] = 2;
						tradeScreen.children[1].children[0].data[0] = 2;
						tradeScreen.activateDefault();
				}
				// When the list closes, slots[3] is cleared so the next action builds a fresh
				// list.
				if (tradeScreen.action == -1) {
						tradeScreen.action = 0;
						slots[3].clear();
						tradeScreen.clearChildren();
						tradeScreen.dismiss();
						tradeScreen.clearOverlays();
				}
				if (widget.action == -1) {
						slotValues[widget.screenId] = 0;
						widget.data[0] = -1;
						widget.dismiss();
						widget.dismissHide();
				}

		}

		static void drawOverlay(Graphics g) {
				// The active unit is drawn only while the camera is not locked.
				if (!cameraLocked) {
						splashSprite.drawPieces(g, 0, 0);
				}
		}


  static void drawClock(Graphics g, Widget slotRow) {
    int slot = slotRow.index;
    int dx = slotRow.bounds[LEFT];
    int dy = slotRow.bounds[TOP];
    int dw = slotRow.bounds[WIDTH];
    int dh = slotRow.bounds[HEIGHT];
    // Minutes and seconds are padded to two digits, so 7 becomes "07"; field 7 (hours) is printed
    // unpadded.
    String minutes = saveSummaries[slot][8] < 10 ? "0" + saveSummaries[slot][8] : (saveSummaries[slot][8] + "");
    String seconds = saveSummaries[slot][9] < 10 ? "0" + saveSummaries[slot][9] : (saveSummaries[slot][9] + "");

    // A record whose field 0 is zero or less has no progress, so the label is drawn instead of the
    // time and icons.
    if (saveSummaries[slot][0] <= 0) {
      drawLabel(g, STR_NO_PROGRESS, dx + 126, dy + labelOffsetY, ANCHOR_HCENTER_BOTTOM, 0, 0);
      return;
    }

    drawOutlinedText(g, saveSummaries[slot][7] + ":" + minutes + ":" + seconds, 320, dy + labelOffsetY,
                     ANCHOR_HCENTER_BOTTOM, 0, 0);
    for (int iconIndex = 0; iconIndex < 4; ++iconIndex) {
      // Fields 1..4 hold one icon each; a negative value leaves that slot empty. Slots are 36
      // pixels apart.
      if (saveSummaries[slot][iconIndex + 1] >= 0) {
        drawIcon(g, MEMBER_FRAME_PIECE, dx + 5 + iconIndex * 36, dy + 3, 2);
        drawIcon(g, saveSummaries[slot][iconIndex + 1] + 16, dx + 5 + iconIndex * 36,
                 dy + 6, 2);
      }
    }
  }

  static void onIdle(Widget region) {
  }

  /**
   * Bits 1..19 of mask select key slots; bit 0 and bits 20 and up are never tested. True if any
   * selected key has a positive state.
   */
  static final boolean hasPositiveFlag(int mask) {
    for (int idx = 1; idx < 20; ++idx) {
      if (((1 << idx) & mask) != 0 && keyState[idx] > 0) {
        return true;
      }
    }
    return false;
  }

  static void drawOverlays(Graphics g) {
    switch (pageMode) {
      case 1:
        drawTextOverlay(g, textOverlay);
        break;
      default:
        break;
    }
    for (int idx = 0; idx < overlayCount; ++idx) {
      overlaySprites[idx].drawPieces(g, 0, 0);
    }
  }

  static void drawFrameCorners(Graphics g, Widget region) {
    int dx = region.bounds[LEFT];
    int dy = region.bounds[TOP];
    int dw = region.bounds[WIDTH];
    int dh = region.bounds[HEIGHT];
    // Corner pieces are drawn only when framesVisible is set; the bottom-right frame is always
    // drawn.
    if (framesVisible) {
      hud.draw(g, 121, dx - 24, dy + 0);
      hud.drawFrame(g, 121, dx + dw - 16, dy + 0, 2);
      hud.drawFrame(g, 121, dx - 24, dy + dh - 39, 1);
      hud.drawFrame(g, 121, dx + dw - 16, dy + dh - 39, 3);
    }
    hud.drawPiecesAt(g, dx + dw - 5, dy + dh - 38, 69);
  }

  static void updateSaveDialog(Widget region) {
    Widget confirm = region.children[3];
    Widget message = region.children[4];
    // Message state 1 comes from the save confirmation set in case 17, so the slot is written only
    // after the user confirms.
    if (message.action == 1) {
      message.action = 0;
      syncSaveSlot(true, slotValues[14]);
      setupSlot(message, 1391, 0);
      message.activate(20);
    } else if (confirm.action == 1) {
      confirm.action = 0;
      switch (region.type) {
        case 16:
          prepareTransition();
          // Loading takes its level from field 5 of the chosen record before this screen is torn
          // down.
          savedSceneId = saveSummaries[slotValues[14]][5];
          loadMode = 3;
          region.dismissHide();
          setMode((byte) 10);
          titleMenu.release();
          break;
        case 17:
          message.visible = true;
          message.action = 1;
          setupSlot(message, 1392, 0);
          break;
        default:
          break;
      }
    } else if (confirm.action == 2) {
      confirm.action = 0;
      slotValues[confirm.screenId] = 0;
    } else if (region.pendingResult >= 0) {
      switch (region.type) {
        case 16:
          // A slot with no progress cannot be loaded; message 1465 is shown instead of the
          // confirmation.
          if (saveSummaries[slotValues[14]][0] > 0) {
            setupSlot(confirm, 1388, messageStyle);
            confirm.activateDefault();
            break;
          }
          setupSlot(message, STR_NO_PROGRESS, 0);
          message.activate(20);
          break;
        case 17:
          confirm.activateDefault();
          // Confirmation 1390 is shown for an empty slot and 1389 for one that would be
          // overwritten.
          if (saveSummaries[slotValues[14]][0] == 0) {
            setupSlot(confirm, 1390, messageStyle);
            break;
          }
          setupSlot(confirm, 1389, messageStyle);
          break;
        default:
          break;
      }
    } else if (region.action == -1) {
      framesVisible = true;
      region.dismissHide();
    }
  }

  /**
   * Same bit walk as hasPositiveFlag, but matches only a state of exactly 1.
   */
  static final boolean hasOneFlag(int mask) {
    for (int idx = 1; idx < 20; ++idx) {
      if (((1 << idx) & mask) != 0 && keyState[idx] == 1) {
        return true;
      }
    }
    return false;
  }

  static void drawBlackout(Graphics g, Widget region) {
    drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
  }

  static void updateMainMenu(Widget region) {
    Widget loadPanel = region.children[0];
    Widget settingsPanel = region.children[1];
    Widget helpPanel = region.children[2];
    Widget aboutPanel = region.children[3];
    Widget extraPanel = region.children[4];
    Widget exitPanel = region.children[5];
    Widget tutorialPanel = region.children[7];
    splashSprite.update();
    if (exitPanel.action == 1) {
      exitPanel.action = 0;
      exitPanel.dismissHide();
      setMode((byte) 17);
    } else {
      if (tutorialPanel.action == -1) {
        tutorialPanel.action = 0;
        switch (slotValues[region.screenId]) {
          case 0:
            sceneLoadFlags = 6;
            loadMode = 0;
            region.dismissHide();
            setMode((byte) 8);
            region.release();
            prepareTransition();
            break;
          case 1:
            // The entry is one-based against the children: entry 1 (continue) opens child 0, the
            // load screen.
            region.children[slotValues[region.screenId] - 1].activateDefault();
            break;
          default:
            break;
        }
      }
      switch (region.pendingResult) {
        case 0:
          // While dataTable[3] is 0 and dataTable[15] is 1, the first two menu choices show the
          // tutorial first; its close then resumes the choice through
          // slotValues[region.selectionKey].
          if (dataTable[3] == 0 && dataTable[15] == 1) {
            tutorialPanel.activateDefault();
            clearHeadList();
            Cell entry = Cell.acquire();
            entry.key = 5;
            entry.value = 1;
            cellList.append(entry);
            tutorialPanel.head = entry;
            break;
          }
          sceneLoadFlags = 6;
          loadMode = 0;
          region.dismissHide();
          setMode((byte) 8);
          region.release();
          prepareTransition();
          break;
        case 1:
          if (dataTable[3] == 0 && dataTable[15] == 1) {
            tutorialPanel.activateDefault();
            clearHeadList();
            Cell entry = Cell.acquire();
            entry.key = 5;
            entry.value = 1;
            cellList.append(entry);
            tutorialPanel.head = entry;
            break;
          }
          loadPanel.activateDefault();
          break;
        case 2:
          settingsPanel.activateDefault();
          slotValues[settingsPanel.screenId] = 0;
          break;
        case 3:
          helpPanel.activateDefault();
          break;
        case 4:
          aboutPanel.activateDefault();
          break;
        case 5:
          setupSlot(exitPanel, 1434, messageStyle);
          exitPanel.activateDefault();
          break;
        default:
          break;
      }
    }
  }

  /**
   * Same bit walk as hasPositiveFlag, but matches any negative key state.
   */
  static final boolean hasNegativeFlag(int mask) {
    for (int idx = 1; idx < 20; ++idx) {
      if (((1 << idx) & mask) != 0 && keyState[idx] < 0) {
        return true;
      }
    }
    return false;
  }

  static void drawHelpPage(Graphics g, Widget region) {
    splashSprite.drawPiecesAt(g, 0, 0, 1);
    splashSprite.drawPieces(g, 0, 0);
    splashSprite.drawPiecesAt(g, 320, 300, slotValues[region.screenId] + 2);
  }

  static void updateHelpPage(Widget region) {
    int previous = slotValues[region.screenId];
    int current;
    boolean closing;
    switch (Widget.mode) {
      case 0:
        if (inRect(region.bounds[LEFT] + 40, region.bounds[TOP] + 40, 72, 32)) {
          slotValues[region.screenId] = 0;
          current = 0;
        } else {
          current = previous;
        }
        if (inRect(region.bounds[LEFT] + 40 + 115, region.bounds[TOP] + 40, 72, 32)) {
          slotValues[region.screenId] = 1;
          current = 1;
        }
        closing = inRect(456, 300, 80, 40);
        break;
      case 2:
        current = updateCounter(region.screenId, 2, 4112, 1032, 0, false);
        closing = Widget.skipFlag;
        break;
      default:
        current = previous;
        closing = false;
        break;
    }
    updateScroll(region, 180, 15);
    // The page text is laid out again only when the tab changes, because layout sets the scroll
    // height.
    if (previous != current) {
      region.setTextExtent(measureText(getString(slots[6].nodeAt(current).key + 1149), 180, 1));
    }
    if (slotValues[region.screenId] > 0) {
      int pageCount = region.itemCount - 1;
      if (pageCount > 0) {
        int selected = slotValues[region.screenId];
        int page = updateCounter(13, pageCount, 16388, 258, 0, false);
        if (selected != page) {
          Cell pages = slots[6];
          // Text entries begin one past the head of slots[6], so page 0 uses entry 1.
          page++;
          region.setTextExtent(measureText(getString(pages.nodeAt(page).key + 875), 180, 1));
        }
      }
    }
    if (closing) {
      region.dismissHide();
    }
  }

  // Seeks to the chunk and reads chunkSizes[chunkIndex + 1] bytes; null if it cannot be reached.
  static final byte[] readChunk(int chunkIndex) {
    if (!loadChunk(chunkIndex)) {
      return null;
    }

    // The size lookup is shifted by one to match loadChunk, where entry 0 is the leading block
    // before chunk 0.
    int size = chunkSizes[chunkIndex + 1];
    byte[] data = new byte[size];
    try {
      dataStream.read(data);
      // bytesRead advances by the requested size even if read returns fewer bytes, so the next
      // loadChunk trusts this count as the stream position.
      bytesRead += size;
    } catch (IOException io) {
      // On an I/O failure the buffer is still returned, possibly partly filled with zeros.
      io.printStackTrace();
    }

    return data;
  }

  static void drawInfoDialog(Graphics g, Widget region) {
    int dx = region.bounds[LEFT];
    int dy = region.bounds[TOP];
    int dw = region.bounds[WIDTH];
    int dh = region.bounds[HEIGHT];
    Cell first = slots[6].next;
    drawFrame(g, 16576718, dx + 10, dy + 11, dw - 20, dh - 290, 6, 12, 7);
    drawFrame(g, 16576718, dx + 8, dy + 16 + 60, dw - 16, dh - 124, 6, 12, 7);
    drawSkillRow(g, dx + 40, dy + 40, 115, 0, hud, 32, 2, 0, slotValues[region.screenId], -3);
    drawLabel(g, 1494, dx + 140, dy + 13, 17, 0, 0);
    for (int tab = 0; tab < 2; ++tab) {
      drawLabel(g, tab + 1495, tab * 115 + (dx + 75), dy + 45, 17, 0, 0);
    }
    switch (slotValues[region.screenId]) {
      case 0:
        if (region.itemCount > 0) {
          drawTextAtWithFlags(g, first.key + 1149, 225, 120, 180, 160, 20, 0, 0, 1, region.textScroll);
          break;
        }
        drawTextAt(g, 1396, 225, 120, 20, -1, 0, 10, 0, 0);
        break;
      case 1:
        {
          int pages = region.itemCount - 1;
          if (pages > 0) {
            // Pages are shown one-based and skip the first entry, so entry slotValues[13] + 1 is
            // drawn and count - 1 is the page total.
            drawTextAtWithFlags(g, first.nodeAt(slotValues[13] + 1).key + 1149, 225, 120, 180, 160, 20, 0, 0, 1,
                        region.textScroll);
            drawOutlinedText(g, "<" + (slotValues[13] + 1) + "/" + pages + ">", 320, 253, 17, 0, 0);
            // The arrow frames appear only when there is more than one page.
            if (pages > 1) {
              hud.drawPiecesAt(g, dx + 85, dy + 165, 64);
              hud.drawPiecesAt(g, dx + 85, dy + 190, 65);
            }
            break;
          }
          drawTextAt(g, 1396, 225, 120, 20, 0, 16777215, 10, 0, 0);
          drawOutlinedText(g, "<1/1>", 320, 253, 17, 0, 16777215);
          break;
        }
      default:
        break;
    }
    hud.draw(g, 121, dx - 24, dy + 0);
    hud.drawFrame(g, 121, dx + dw - 16, dy + 0, 2);
    hud.drawFrame(g, 121, dx - 24, dy + dh - 39, 1);
    hud.drawFrame(g, 121, dx + dw - 16, dy + dh - 39, 3);
    hud.drawPiecesAt(g, dx + dw - 5, dy + dh - 38, 69);
  }

  static void updateTradeScreen(Widget region) {
    Widget buyPanel = region.children[0];
    Widget sellPanel = region.children[1];
    Widget infoPanel = region.children[2];
    Widget quantityPanel = region.children[3];
    Widget messagePanel = region.children[4];
    Widget tutorialPanel = region.children[5];
    Widget buyList = buyPanel.children[0];
    Widget sellList = sellPanel.children[0];
    int tab = slotValues[region.screenId];
    // States 4, 5 and 6 rebuild the list of the current tab so that only one of the two panels is
    // active.
    if (region.action == 6 || region.action == 4 || region.action == 5) {
      switch (tab) {
        case 0:
          clearHeadList();
          copyItemList(-1, buyList, slots[3]);
          buyPanel.visible = true;
          sellPanel.visible = false;
          sellList.activateDefault();
          break;
        case 1:
          clearHeadList();
          rebuildList(sellList);
          buyPanel.visible = false;
          sellPanel.visible = true;
          break;
        default:
          break;
      }
    }
    if (region.pendingResult >= 0) {
      switch (region.pendingResult) {
        case 0:
          if (buyList.itemCount > 0) {
            buyPanel.activateDefault();
            clearHeadList();
            copyItemList(-1, buyList, slots[3]);
            buyPanel.data[0] = 1;
            infoPanel.data[2] = 1;
            infoPanel.data[0] = getItemKind(buyList);
            infoPanel.data[1] = buyList.head.key;
            if (infoPanel.data[0] == 0) {
              // Kind 0 takes its description from string id + 100, and kind 2 from id + 472; other
              // kinds keep the old height.
              infoPanel.setTextExtent(measureText(getString(buyList.head.key + 100), infoPanel.bounds[WIDTH], 1));
            }
            if (infoPanel.data[0] == 2) {
              infoPanel.setTextExtent(measureText(getString(buyList.head.key + 472), infoPanel.bounds[WIDTH], 1));
            }
          }
          break;
        case 1:
          if (sellList.itemCount > 0) {
            sellPanel.activateDefault();
            clearHeadList();
            copyItemList(-1, sellList, slots[4]);
            sellPanel.data[0] = 1;
            infoPanel.data[2] = 1;
            infoPanel.data[0] = getItemKind(sellList);
            infoPanel.data[1] = sellList.head.key;
            if (infoPanel.data[0] == 0) {
              infoPanel.setTextExtent(measureText(getString(sellList.head.key + 100), infoPanel.bounds[WIDTH], 1));
            }
            if (infoPanel.data[0] == 2) {
              infoPanel.setTextExtent(measureText(getString(sellList.head.key + 472), infoPanel.bounds[WIDTH], 1));
            }
          }
          break;
        default:
          break;
      }
    } else if (buyPanel.pendingResult >= 0) {
      quantityPanel.itemCount = 99;
      quantityPanel.code = 1476;
      quantityPanel.activateDefault();
      slotValues[quantityPanel.screenId] = 0;
      buyPanel.pendingResult = -1;
      // The buy price is scaled by resources[5] as a percentage, using integer division; e.g.
      // price 250 with 80 gives 200.
      tradePrice = getPrice(0, buyList.head.flags, buyList.head.key) * resources[5] / 100;
    } else if (sellPanel.pendingResult >= 0) {
      // The sell quantity is capped at the amount held in the selected entry.
      quantityPanel.itemCount = sellList.head.value;
      quantityPanel.code = 1477;
      quantityPanel.activateDefault();
      slotValues[quantityPanel.screenId] = 0;
      sellPanel.pendingResult = -1;
      tradePrice = getPrice(1, sellList.head.flags, sellList.head.key);
    } else if (quantityPanel.action == 1) {
      quantityPanel.action = 0;
      switch (quantityPanel.code) {
        case 1476:
          // The quantity selection is zero-based, so selection 0 buys one unit and the unit price
          // is multiplied by selection + 1.
          tradePrice *= slotValues[quantityPanel.screenId] + 1;
          // The purchase goes ahead only if resources[0] covers the total; otherwise message 1410
          // is shown and nothing changes.
          if (resources[0] >= tradePrice) {
            switch (buyList.data[0]) {
              case 0:
                grantReward(buyList.head.key, buyList.head.flags, slotValues[quantityPanel.screenId] + 1);
                break;
              case 1:
                updateOwnedItem(buyList.head.key, buyList.head.flags, slotValues[quantityPanel.screenId] + 1);
                break;
              case 2:
                grantReward(buyList.head.key, buyList.head.flags, slotValues[quantityPanel.screenId] + 1);
                break;
              default:
                break;
            }
            // Item 0 of category 2 is debited by the total, so the credit goes through the same
            // grantReward path as goods.
            grantReward(0, 2, -tradePrice);
            buyPanel.activateDefault();
            buyPanel.data[0] = 1;
            setupSlot(messagePanel, 1437, 0);
            messagePanel.activate(20);
            break;
          }
          setupSlot(messagePanel, 1410, 0);
          messagePanel.activate(20);
          break;
        case 1477:
          switch (sellList.data[0]) {
            case 0:
              grantReward(sellList.head.key, sellList.head.flags, -(slotValues[quantityPanel.screenId] + 1));
              break;
            case 1:
              updateOwnedItem(sellList.head.key, sellList.head.flags, -(slotValues[quantityPanel.screenId] + 1));
              break;
            case 2:
              grantReward(sellList.head.key, sellList.head.flags, -(slotValues[quantityPanel.screenId] + 1));
              break;
            default:
              break;
          }
          // The sell total is computed here from the unit price, unlike buying, where tradePrice
          // itself was already multiplied.
          grantReward(0, 2, tradePrice * (slotValues[quantityPanel.screenId] + 1));
          rebuildList(sellList);
          // If nothing is left to sell, the sell panel stays closed and the info panel is hidden.
          if (slots[4].next != null) {
            sellPanel.activateDefault();
            sellPanel.data[0] = 1;
            infoPanel.data[0] = getItemKind(sellList);
            infoPanel.data[1] = sellList.head.key;
          } else {
            infoPanel.data[2] = 0;
          }
          quantityPanel.dismissHide();
          break;
        default:
          break;
      }
      // Setting -1 sends the next update into the quantityPanel.action == -1 branch, which reopens
      // the buy or sell panel.
      quantityPanel.action = -1;
    } else if (messagePanel.action == -1 && messagePanel.code == 1410 && dataTable[3] > 0) {
      messagePanel.action = 0;
      Cell entry = Cell.acquire();
      entry.key = 2;
      entry.value = 1;
      tutorialPanel.setup(52, 0, 0, 640, 360, false);
      tutorialPanel.head = entry;
      tutorialPanel.activateDefault();
    } else if (buyPanel.action != 4 && buyPanel.action != 5) {
      if (sellPanel.action != 4 && sellPanel.action != 5) {
        if (quantityPanel.action == -1) {
          quantityPanel.action = 0;
          switch (quantityPanel.code) {
            case 1476:
              buyPanel.data[0] = 1;
              buyPanel.activateDefault();
              break;
            case 1477:
              sellPanel.data[0] = 1;
              sellPanel.activateDefault();
              break;
            default:
              break;
          }
        } else if (buyPanel.action == -1) {
          buyPanel.action = 0;
          clearHeadList();
          copyItemList(-1, buyList, slots[3]);
          infoPanel.data[2] = 0;
        } else if (sellPanel.action == -1) {
          sellPanel.action = 0;
          clearHeadList();
          copyItemList(-1, sellList, slots[4]);
          infoPanel.data[2] = 0;
        } else if (region.action == -1) {
          region.dismissHide();
          if (region.hasDialog) {
            region.release();
            region.activateDefault();
            clearSpriteLists();
          }
        }
      } else {
        sellPanel.data[0] = 1;
        sellPanel.activateDefault();
        infoPanel.data[0] = getItemKind(sellList);
        infoPanel.data[1] = sellList.head.key;
        if (infoPanel.data[0] == 0) {
          infoPanel.setTextExtent(measureText(getString(sellList.head.key + 100), infoPanel.bounds[WIDTH], 1));
        }
        if (infoPanel.data[0] == 2) {
          infoPanel.setTextExtent(measureText(getString(sellList.head.key + 472), infoPanel.bounds[WIDTH], 1));
        }
      }
    } else {
      buyPanel.data[0] = 1;
      buyPanel.activateDefault();
      infoPanel.data[0] = getItemKind(buyList);
      infoPanel.data[1] = buyList.head.key;
      if (infoPanel.data[0] == 0) {
        infoPanel.setTextExtent(measureText(getString(buyList.head.key + 100), infoPanel.bounds[WIDTH], 1));
      }
      if (infoPanel.data[0] == 2) {
        infoPanel.setTextExtent(measureText(getString(buyList.head.key + 472), infoPanel.bounds[WIDTH], 1));
      }
    }
  }

  // Positions the data stream at the start of the given chunk, reopening the file to seek backwards.
  static final boolean loadChunk(int chunkIndex) {
    // Indices at or beyond chunkCount return false without touching the stream.
    if (chunkIndex < chunkCount) {
      long offset = 0L;
      // Offset of chunk N is the sum of chunkSizes[0..N], so chunkSizes[0] acts as a header length
      // before the first chunk; e.g. sizes {8, 100, 50} put chunk 1 at 108.
      for (int idx = 0; idx < chunkIndex + 1; ++idx) {
        offset += chunkSizes[idx];
      }
      try {
        // No seek is done when the stream already sits at the offset, so consecutive chunks read
        // in order cost no extra I/O.
        if (offset != bytesRead) {
          if (offset - bytesRead > 0L) {
            // Forward moves skip only the gap; bytesRead ends up equal to offset, assuming skip
            // consumed the full amount.
            dataStream.skip(offset - bytesRead);
            bytesRead = offset;
          } else {
            // The stream cannot move backwards, so reaching an earlier offset means closing,
            // reopening and skipping from the start of the file.
            releaseResources();
            openDataFile(dataPath);
            dataStream.skip(offset);
            bytesRead = offset;
          }
        }
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return false;
      }
    }
    return false;
  }

  /**
   * Category 1 maps to kind 2; every other category maps to kind 0.
   */
  static int getItemKind(Widget list) {
    int kind = 0;
    switch (list.head.flags) {
      case 1:
        kind = 2;
        break;
      default:
        break;
    }
    return kind;
  }


    // Runs the current command of the script in section; returns true when the next command may run at once.
    static boolean executeCommand(int section) {
        // The current command sits at commandOffsets[section] + sectionStarts[section] in commandOpcodes; commandOffsets[section]
        // is a count relative to sectionStarts[section], so every jump below subtracts sectionStarts[section] back
        // out.
        int cmdPtr = commandOffsets[section] + sectionStarts[section];
        short cmdType = commandOpcodes[cmdPtr];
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
                    int elsePos = findToken(section, 0x0F);
                    int endifPos = findToken(section, 0x01);
                    if (elsePos < endifPos) {
                        // This stores the absolute token position minus sectionStarts[section], so the
                        // command pointer lands on the token before the final increment.
                        commandOffsets[section] = elsePos - sectionStarts[section];
                    } else {
                        commandOffsets[section] = endifPos - sectionStarts[section];
                    }
                }
                break;
            // --- 1: endif (no-op) ---
            case 0x01:
                break;
            // --- 2: end ---
            case 0x02:
                // end sets sectionStates[section] to 8 or 9 by itself. If the increment at the bottom also
                // reaches the block end, endCommand runs a second time with the same result.
                endCommand(section);
                frameInc = false;
                break;
            // --- 3 ---
            case 0x03:
                applyStatOp(argValues[0], argValues[1], argValues[2], argValues[3], argValues[4]);
                break;
            // --- 4 ---
            case 0x04:
                // entryPoint reorders the arguments: [0]=arg1, [1]=arg2, [2]=arg0, [3]=arg3.
                // Element [2] also becomes the new sceneId.
                entryPoint[2] = argValues[0];
                entryPoint[3] = argValues[3];
                entryPoint[0] = argValues[1];
                entryPoint[1] = argValues[2];
                // The script ends before the load mode changes, so this slot does not keep
                // stepping while the scene loads.
                endCommand(section);
                resetTimer();
                setLoadMode((byte) 5);
                sceneId = entryPoint[2];
                frameInc = false;
                break;
            // --- 5 ---
            case 0x05:
                requestLoad(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 6 ---
            case 0x06:
                spriteAt(argValues[0]).attributes[1] = (short) argValues[1];
                break;
            // --- 7 ---
            case 0x07:
                // Argument 3 is offset by sceneTextBase like the other text or resource ids in this
                // method. Argument order to setViewport is 3,1,2,0,4.
                setViewport(sceneTextBase + argValues[3], argValues[1], argValues[2], argValues[0], argValues[4]);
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
                addWalkPoint(argValues[0], argValues[1], argValues[2]);
                setActorFlag(argValues[0], 1, true);
                break;
            // --- 9 ---
            case 0x09:
                waitForSpriteAttribute(section, argValues[0], 0, 0);
                frameInc = false;
                break;
            // --- 10 ---
            case 0x0A:
                moveCamera(3, argValues[0], argValues[1], null, argValues[2]);
                if (argValues[2] != 0) {
                    // A nonzero wait flag parks the slot in sectionStates state 6 until the touch
                    // completes. A zero flag lets the script continue on the same frame.
                    sectionStates[section] = 6;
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
                    moveCamera(2, 0, 0, actors[spriteIndex], waitFlag);
                } else {
                    moveCamera(2, 0, 0, party[controlIndex], waitFlag);
                }
                if (waitFlag != 0) {
                    sectionStates[section] = 6;
                    frameInc = false;
                }
                break;
            }
            // --- 12: set flag ---
            case 0x0C:
                // Only an exact 1 sets the flag; any other value clears it.
                setUnitStat(argValues[0], argValues[1], argValues[2] == 1 ? 1 : 0);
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
                // The allocated slot is kept per script in waitTargets. sectionStates 1 makes the
                // script wait on it.
                int slot = allocateSlot(argValues[0]);
                waitTargets[section] = slot;
                sectionStates[section] = 1;
                frameInc = false;
                break;
            }
            // --- 15: else ---
            case 0x0F: {
                // An else reached by normal flow means the if branch ran, so the pointer skips to
                // the matching endif.
                int endifPos = findToken(section, 1);
                commandOffsets[section] = endifPos - sectionStarts[section];
                System.out.println("unhandle cmdType: " + cmdType);
                frameInc = false;
                break;
            }
            // --- 16 ---
            case 0x10:
                headerId = sceneTextBase + argValues[1];
                resultSlot = argValues[0];
                // Exactly five entry text ids are read from arguments 3 to 7, which uses all 8
                // argument positions.
                for (int k = 0; k < 5; k++) {
                    entryTextIds[k] = sceneTextBase + argValues[k + 3];
                }
                choiceEntryCount = argValues[2];
                showTextOverlay(2, 0, 0);
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 17 ---
            case 0x11: {
                int hero = toMemberIndex(argValues[0]);
                int level = argValues[1];
                int rank = argValues[2];
                setPartyMember(hero, level);
                // The rank only applies at level 1; every other level forces rank 0.
                setInLineup(hero, level != 1 ? 0 : rank);
                countPartyStates();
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
                grantReward(normalizeTileIndex(argValues[0]), tileType, argValues[1]);
                frameInc = false;
                break;
            }
            // --- 20 ---
            case 0x14:
                party[argValues[0]].learnSkill(argValues[1], argValues[2]);
                frameInc = false;
                break;
            // --- 21 ---
            case 0x15:
                setUnitCommand(argValues[0], argValues[1], argValues[2]);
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
                messageTextId = sceneTextBase + argValues[0];
                delayTimer = argValues[1];
                showTextOverlay(1, 1, 0);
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
                Cell found = slots[6].findByKey(cellId);
                if (found == null) {
                    Cell cell = Cell.acquire();
                    cell.key = cellId;
                    if (argValues[0] == 0) {
                        // Argument 0 = 0 appends after the last element; any other value inserts
                        // at the position seekNode returns for the id.
                        slots[6].nodeAt(slots[6].size() - 1).append(cell);
                    } else {
                        slots[6].seekNode(cellId).append(cell);
                    }
                } else {
                    found.unlink();
                    // The cell is unlinked before recycle so the pool never hands out a node that
                    // is still in the list.
                    found.release();
                }
                frameInc = false;
                break;
            }
            // --- 27 ---
            case 0x1B:
                setTimerState(argValues[0], argValues[1], argValues[2], argValues[3] & 0xFFFF);
                frameInc = false;
                break;
            // --- 28 ---
            case 0x1C:
                selectControl(argValues[0]);
                frameInc = false;
                break;
            // --- 29 ---
            case 0x1D:
                placeSprite(argValues[0], argValues[1], argValues[2]);
                break;
            // --- 30 ---
            case 0x1E:
                flashCount = argValues[3];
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
                fadeTimer = argValues[4];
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
                placeSprite(argValues[0], argValues[1], argValues[2]);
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
                    Cell cell = Cell.acquire();
                    cell.flags = (byte) mapTileType(sprite.waypoints[k << 1] & 0xFFFF);
                    cell.key = normalizeTileIndex(sprite.waypoints[k << 1]);
                    cell.value = sprite.waypoints[(k << 1) + 1];
                    tail.append(cell);
                    // tail moves to each new cell so the points keep their original order.
                    tail = tail.next;
                }
                openScreen(43, 184, 23, 272, 315);
                // openScreen must create activeDialog with this child nesting, or these lines
                // throw.
                activeDialog.children[0].children[0].data[0] = 0;
                activeDialog.children[1].children[0].data[0] = 0;
                frameInc = false;
                break;
            }
            // --- 41 ---
            case 0x29: {
                // Each record takes 7 ints in recordData. 448 / 7 = 64 records, matching
                // recordKinds and recordTurns; recordCount is never checked against 64.
                recordKinds[recordCount] = (byte) cmdType;
                int base = recordCount * 7;
                recordData[base + 0] = argValues[0];
                recordData[base + 1] = argValues[1];
                recordData[base + 2] = argValues[2];
                // Kinds 0x29 and 0x2D offset field 3 by sceneTextBase and mirror field 4 into
                // recordTurns. The other record kinds mirror field 0 unmodified.
                recordData[base + 3] = argValues[3] + sceneTextBase;
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordData[base + 6] = argValues[6];
                recordTurns[recordCount] = (short) argValues[4];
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
                recordTurns[recordCount] = (short) argValues[0];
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
                recordTurns[recordCount] = (short) argValues[0];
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
                recordTurns[recordCount] = (short) argValues[0];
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
                recordData[base + 3] = argValues[3] + sceneTextBase;
                recordData[base + 4] = argValues[4];
                recordData[base + 5] = argValues[5];
                recordTurns[recordCount] = (short) argValues[4];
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
                sceneMusic[slot] = (byte) value;
                if (slot == 0) {
                    // Slot 0 in mode 11 with an event running starts a stage at once. The break
                    // leaves only this inner switch, and currentMusic is not changed then.
                    if (eventBusy && currentMode == 11) {
                        stopMusic();
                        startMusic(value);
                        break;
                    }
                    currentMusic = value;
                }
                break;
            }
            // --- 53 ---
            case 0x35:
                shakeVelocity[2] = (short) argValues[0];
                shakeVelocity[3] = (short) argValues[1];
                shakeVelocity[4] = (short) argValues[2];
                shakeVelocity[5] = (short) argValues[3];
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
                        openScreen(param, 184, 23, 272, 315);
                        Widget.mode = 2;
                        replayCount = 0;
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
                        Cell cell = Cell.acquire();
                        cell.key = param;
                        // The cell value is one past the stored lookup count for this id.
                        cell.value = savedItemCounts[param] + 1;
                        cellList.append(cell);
                        activeDialog = Widget.popPool();
                        activeDialog.setup(52, 0, 0, 640, 360, true);
                        activeDialog.hasDialog = true;
                        activeDialog.head = cell;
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
                vibrate(argValues[0]);
                break;
            // --- 57 ---
            case 0x39: {
                int kind = argValues[0];
                int target = argValues[1];
                int amount = argValues[2];
                // Kind 4 with an existing positive lookup count spawns that count plus one;
                // otherwise the script amount is used.
                grantReward(target, kind, kind == 4 && savedItemCounts[target] > 0 ? savedItemCounts[target] + 1 : amount);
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
                // Each event takes 5 ints in eventData, indexed by sceneEventCount; no bound is checked
                // here.
                int base = sceneEventCount * 5;
                eventKinds[sceneEventCount] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = argValues[3] + sceneTextBase;
                eventData[base + 4] = argValues[4];
                sceneEventCount++;
                break;
            }
            // --- 62 ---
            case 0x3E: {
                int base = sceneEventCount * 5;
                eventKinds[sceneEventCount] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                sceneEventCount++;
                break;
            }
            // --- 63 ---
            case 0x3F: {
                int base = sceneEventCount * 5;
                eventKinds[sceneEventCount] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = argValues[3] + sceneTextBase;
                eventData[base + 4] = argValues[4];
                sceneEventCount++;
                break;
            }
            // --- 64 ---
            case 0x40: {
                int base = sceneEventCount * 5;
                eventKinds[sceneEventCount] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                eventData[base + 1] = argValues[1];
                eventData[base + 2] = argValues[2];
                eventData[base + 3] = sceneTextBase + argValues[3];
                sceneEventCount++;
                break;
            }
            // --- 65 ---
            case 0x41: {
                int base = sceneEventCount * 5;
                eventKinds[sceneEventCount] = (byte) cmdType;
                eventData[base + 0] = argValues[0];
                sceneEventCount++;
                break;
            }
            // --- 66 ---
            case 0x42: {
                int flagIndex = argValues[0];
                int flagValue = argValues[1];
                // Script flag indices are offset by 99, so only 0 to 7 fit the 107-entry imageNeeded
                // array.
                imageNeeded[flagIndex + 99] = flagValue == 1;
                break;
            }
            // --- 67 ---
            case 0x43:
                setBattleMode(sceneTextBase + argValues[0], argValues[1] == 1, argValues[2] == 1, argValues[3], argValues[4]);
                setLoadMode((byte) 1);
                frameInc = false;
                break;
            // --- 68 ---
            case 0x44: {
                int panel = argValues[0];
                int index = argValues[1];
                switch (panel) {
                    case 0:
                        hudAnimation = index;
                        resetAnimation(hud, hudAnimation);
                        break;
                    case 1:
                        subPanelAnimation = index;
                        resetAnimation(subPanel, subPanelAnimation);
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
        commandOffsets[section]++;
        // Reaching the start of the next script block (sectionStarts[section + 1]) ends this script. The
        // next command may run at once only if the block has not ended and the command did not
        // pause.
        if (commandOffsets[section] + sectionStarts[section] >= sectionStarts[section + 1]) {
            endCommand(section);
        } else {
            ret = frameInc;
        }
        return ret;
    }

    /**
     * Clears the pending hit pair and moves the slot to its end state: 9 for scripts of kind 2,
     * otherwise 8.
     */
    static void endCommand(int section) {
        hitSprite = null;
        hitTarget = null;
        if (triggerKinds[section] == 2) {
            sectionStates[section] = 9;
        } else {
            sectionStates[section] = 8;
        }
    }

    static void drawLevelUp(Graphics g, Widget popup) {
        int ty = popup.bounds[TOP];
        int bx = 230;
        int by = lineHeight + 80;
        drawFrame(g, 16576718, bx, by, 180, 160, 6, 12, 7);
        // counters[1] is one-based, so level is its zero-based index. counters[2] selects the
        // levelTable group and the title.
        int level = counters[1] - 1;
        int member = counters[2];
        // Group 0 has its own title when party[0].spriteId is 0 or 4; otherwise string 1303 +
        // group is used.
        String title = member == 0 && party[member].spriteId == 0
                ? getString(1361) : (member == 0 && party[member].spriteId == 4
                ? getString(1365) : getString(counters[2] + 1303));
        drawOutlinedText(g, (new StringBuilder(String.valueOf(title))).append(getString(1458)).append(counters[1]).toString(), 320, ty + 5 + 0, 17, 0, 0);
        for (int i = 0; i <= 4; i++) {
            drawLabel(g, i + 1422, bx + 15, (i + 1) * lineHeight + (ty + 6), 20, 0, 0);
            // Each of the five rows shows the stored page's value on the left and the current
            // page's value on the right. Row values come from entries 3 to 7 of the frame.
            drawNumber(g, 98, false, levelTable[member][preBattleLevels[member]][i + 3], 280, ty + 5 + (i + 1) * lineHeight + 5, 20);
            hud.draw(g, 119, 326, ty + 5 + (i + 1) * lineHeight + 5);
            drawNumber(g, 98, false, levelTable[member][level][i + 3], 384, ty + 5 + (i + 1) * lineHeight + 5, 24);
        }
    }



static void buildItemList(Widget sellList) {
  Cell list = null;
  int count = 0;
  Cell listHead = slots[4];
  listHead.reset();
  listHead.next = null;
  sellList.itemCount = 0;
  Cell ptr = slots[2].next;
  switch (sellList.data[0]) {
  case 0:
    list = slots[0].next;
    break;
  case 1:
    list = slots[5].next;
    break;
  case 2:
    list = slots[0].next;
    break;
  default:
    break;
  }
  while (ptr != null) {
    sellList.itemCount++;
    Cell item = Cell.acquire();
    item.key = ptr.key;
    item.value = ptr.value;
    item.flags = 1;
    listHead.append(item);
    ptr = ptr.next;
  }
  while (list != null && list.flags != 3 && list.flags != 2) {
    sellList.itemCount++;
    Cell item = Cell.acquire();
    item.key = list.key;
    item.value = list.value;
    item.flags = 0;
    listHead.append(item);
    list = list.next;
  }
  clearHeadList();
  copyItemList(-1, sellList, slots[4]);
  count = Math.min(sellList.itemCount, sellList.visibleCount);
  for (int row = 0; row < count; row++) {
    Widget itemSlot = Widget.popPool();
    itemSlot.setItem(184, row * 30 + 100, 272, 30, 2, row);
    sellList.addOverlay(itemSlot);
  }
  sellList.dismiss();
}

static void drawStatusBanner(Graphics g, Widget popup) {
  int py = popup.bounds[TOP];
  drawFrame(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawLabel(g, 1449, 320, py + 5, 17, 0, 0);
  String line = new StringBuilder(String.valueOf(getString(counters[2] + 1303))).append(" ").append(getString(1459)).append(" ").append(getString(counters[3] + 791)).toString();
  drawOutlinedText(g, line, 320, py + statusLineY, 17, 0, 0);
}

static void updateBuyPanel(Widget buyPanel) {
  Widget buyList = buyPanel.children[0];
  Widget infoPanel = buyPanel.parent.children[2];
  drawFlags = 0;
  updateScroll(infoPanel, infoPanel.bounds[HEIGHT], 10);
  if (buyList.action == -1 || buyList.pendingResult >= 0 || buyList.action == 4 || buyList.action == 5) {
    buyPanel.data[0] = 0;
    buyPanel.action = buyList.action;
    buyPanel.pendingResult = buyList.pendingResult;
    buyPanel.dismiss();
  }
}

static boolean isTouchable(int section) {
  switch (triggerKinds[section]) {
  case 0:
    return true;
  case 1:
    if (selectedActor != null) {
      AnimatedSprite spr = spriteAt(sectionActors[section]);
      if (spr.attributes[1] == 0) {
        return false;
      }
      if (rectsOverlap(spr.posX + spr.savedBounds[0] - 1 - 6, spr.posY + spr.savedBounds[1] - 1 - 6, spr.savedBounds[2] + 12 + 1, spr.savedBounds[3] + 12 + 1, selectedActor.posX + selectedActor.hitBox[0], selectedActor.posY + selectedActor.hitBox[1], selectedActor.hitBox[2], selectedActor.hitBox[3]) && hasOneFlag(2080)) {
        hitSprite = spr;
        hitTarget = selectedActor;
        return true;
      }
    }
    break;
  case 2:
    if (selectedActor != null) {
      AnimatedSprite spr = spriteAt(sectionActors[section]);
      if (rectsOverlap(spr.posX + spr.savedBounds[0] - 6, spr.posY + spr.savedBounds[1] - 6, spr.savedBounds[2] + 12, spr.savedBounds[3] + 12, selectedActor.posX + selectedActor.hitBox[0], selectedActor.posY + selectedActor.hitBox[1], selectedActor.hitBox[2], selectedActor.hitBox[3])) {
        hitSprite = spr;
        hitTarget = selectedActor;
        return true;
      }
    }
    break;
  default:
    break;
  }
  return false;
}

static void clearSlotEntry(int section) {
  commandOffsets[section] = 0;
  sectionStates[section] = -1;
}

static void drawEndLabel(Graphics g, Widget popup) {
  int py = popup.bounds[TOP];
  drawLabel(g, 1449, 320, py + 5, 17, 0, 0);
  String line = new StringBuilder(String.valueOf(getString(counters[2] + 1303))).append(" ").append(getString(1418)).toString();
  drawOutlinedText(g, line, 320, py + endLineY, 17, 0, 0);
}

static void updateSellPanel(Widget sellPanel) {
  Widget sellList = sellPanel.children[0];
  drawFlags = 0;
  Widget infoPanel = sellPanel.parent.children[2];
  updateScroll(infoPanel, infoPanel.bounds[HEIGHT], 10);
  if (sellList.itemCount == 0) {
    sellPanel.data[0] = 0;
    sellPanel.dismiss();
  } else if (sellList.action == -1 || sellList.pendingResult >= 0 || sellList.action == 4 || sellList.action == 5) {
    sellPanel.data[0] = 0;
    sellPanel.action = sellList.action;
    sellPanel.pendingResult = sellList.pendingResult;
    sellPanel.dismiss();
  }
}

// Steps the script state of a section until it has to wait.
static void updateSlotState(int section) {
  if (paused) {
    return;
  }
  boolean advance = true;
  while (advance) {
    switch (sectionStates[section]) {
    case -1:
      if (isTouchable(section)) {
        sectionStates[section] = 0;
      } else {
        advance = false;
      }
      continue;
    case 0:
      advance = executeCommand(section);
      continue;
    case 1: {
      int slot = waitTargets[section];
      if (timerValues[slot] <= 0) {
        sectionStates[section] = 0;
        timerStates[slot] = 0;
        advance = true;
      } else {
        advance = false;
      }
      continue;
    }
    case 5:
      if (spriteAt(waitTargets[section]).attributes[waitAttributes[section]] == waitValues[section]) {
        sectionStates[section] = 0;
        advance = true;
      } else {
        advance = false;
      }
      continue;
    case 6:
      if (cameraMode != 3) {
        sectionStates[section] = 0;
        advance = true;
      } else {
        advance = false;
      }
      continue;
    case 7:
    case 8:
      if (sectionTypes[section] == 1) {
        clearSlotEntry(section);
      }
      advance = false;
      continue;
    case 9:
      if (selectedActor != null) {
        AnimatedSprite sprite = spriteAt(sectionActors[section]);
        if (!isInsideRect(selectedActor.posX, selectedActor.posY, sprite.posX + sprite.savedBounds[0] - 1, sprite.posY + sprite.savedBounds[1] - 1, sprite.savedBounds[2] + 2, sprite.savedBounds[3] + 2)) {
          sectionStates[section] = 8;
        }
      }
      advance = false;
      continue;
    default:
      continue;
    }
  }
}

static void drawTitleBanner(Graphics g, Widget popup) {
  int py = popup.bounds[TOP];
  drawFrame(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawLabel(g, 1451, 320, py + 5, 17, 0, 0);
  drawLabel(g, 1450, 320, py + 5 + lineHeight, 17, 0, 0);
}

static void updateQuantityPanel(Widget quantityPanel) {
  if (quantityPanel.action == -1) {
    quantityPanel.dismissHide();
  }
  if (quantityPanel.pendingResult >= 0) {
    quantityPanel.action = 1;
    quantityPanel.dismissHide();
  }
}

static int segmentLength(int section) {
  if (section == sectionCount - 1) {
    return sectionStarts.length - commandOffsets[section];
  }
  return commandOffsets[section + 1] - commandOffsets[section];
}

static void drawTitleAndNext(Graphics g, Widget popup) {
  int py = popup.bounds[TOP];
  drawFrame(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  String line1 = new StringBuilder(String.valueOf(getString(1303))).append(getString(1420)).toString();
  String line2 = new StringBuilder(String.valueOf(getString(counters[3] + 791))).append(" ").append(getString(1421)).toString();
  drawOutlinedText(g, line1, 320, py + 5, 17, 0, 0);
  drawOutlinedText(g, line2, 320, py + infoLineY, 17, 0, 0);
}

static void handleUpgrade(Widget region) {
  Widget entryList = region.children[0];
  Widget infoPanel = region.children[1];
  Widget messagePanel = region.children[2];
  Widget detailPanel = region.children[3];
  Widget rewardPopup = region.children[4];
  if (hasOneFlag(64)) {
    if (entryList.head != null) {
      detailPanel.itemCount = infoPanel.itemCount;
      detailPanel.activateDefault();
      entryList.visible = false;
      infoPanel.data[2] = 0;
      listRequirements(detailPanel, entryList.head.key);
    }
  } else if (detailPanel.action == -1) {
    detailPanel.action = 0;
    entryList.visible = true;
    infoPanel.data[2] = 1;
  } else if (entryList.action == 4 || entryList.action == 5) {
    copyCursor(entryList, infoPanel);
    infoPanel.setTextExtent(measureText(getString(infoPanel.code + 1307), 196, 1));
  } else if (entryList.pendingResult >= 0) {
    Cell cell = entryList.head;
    if (infoPanel.data[0] == 1) {
      if (cell.value < 2) {
        cell.value++;
        infoPanel.itemCount = cell.value;
        addCapped(cell.flags + 7, 1, 27);
        applyUpgradeEffects(cell.key, rewardPopup);
        rewardPopup.bounds[HEIGHT] = (rewardPopup.textExtent >> 1) * lineHeight + 20 + (lineHeight << 1);
        rewardPopup.bounds[TOP] = 180 - (rewardPopup.bounds[HEIGHT] >> 1);
        Cell itemCell = slots[8].findByKey(cell.key);
        itemCell.value = cell.value;
        rewardPopup.activateDefault();
      }
    } else {
      setupSlot(messagePanel, 1515, 0);
      messagePanel.activate(20);
    }
  } else if (region.action == -1) {
    if (hud.animation == 4) {
      hud.setAnimation(3);
    }
    clearHeadList();
    region.dismissHide();
  }
}

static void clearSlots(int group) {
  int begin = 0;
  int end = 0;
  switch (group) {
  case 0:
    begin = 0;
    end = 12;
    break;
  case 1:
    begin = 12;
    end = 16;
    break;
  case 2:
    begin = 0;
    end = 16;
    break;
  default:
    break;
  }
  for (int i = begin; i < end; i++) {
    timerValues[i] = 0;
    timerStarts[i] = 0;
    timerStates[i] = 0;
    timerBindings[i] = -1;
  }
}

static void drawStatsPanel(Graphics g, Widget popup) {
  int px = popup.bounds[LEFT];
  int py = popup.bounds[TOP];
  drawFrame(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawLabel(g, 1449, 320, py + 5, 17, 0, 0);
  switch (counters[0]) {
  case 0:
    drawOutlinedText(g, new StringBuilder(String.valueOf(getString(1456))).append(" ").append(getString(counters[2] + 0)).append(" ").append(getString(1460)).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  case 1:
    drawOutlinedText(g, new StringBuilder(String.valueOf(getString(1456))).append(" ").append(getString(counters[2] + 200)).append(" ").append(getString(1460)).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  case 2:
    drawOutlinedText(g, new StringBuilder(String.valueOf(getString(1457))).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  default:
    break;
  }
}

static void scrollTextPanel(Widget panel) {
  updateScroll(panel, panel.bounds[HEIGHT] - 10, 15);
}

static int allocateSlot(int id) {
  int slotBegin = 12;
  int slotNum = 4;
  int slot = -1;
  for (int i = 0; i < slotNum; i++) {
    int index = i + slotBegin;
    if (timerStates[index] != 0) {
      continue;
    }
    timerStates[index] = 1;
    timerValues[index] = id;
    timerStarts[index] = id;
    slot = index;
    break;
  }
  return slot;
}

static void drawTradeScreen(Graphics g, Widget region) {
  int px = region.bounds[LEFT];
  int py = region.bounds[TOP];
  int pw = region.bounds[WIDTH];
  int ph = region.bounds[HEIGHT];
  drawFrame(g, 16576718, px + 10, py + 11, pw - 20, ph - 280, 6, 12, 7);
  for (int i = 0; i < region.itemCount; i++) {
    if (i != slotValues[region.screenId]) {
      drawIcon(g, i + 80, px + 60 + i * 110, py + 10, 2);
    } else {
      drawIcon(g, i + 62, px + 60 + i * 110, py + 10, 2);
    }
  }
  drawLabel(g, 1501, px + 30 + 35, py + 45, 17, 0, 0);
  drawLabel(g, 1503, px + 30 + 120 + 35, py + 45, 17, 0, 0);
  hud.draw(g, 121, px - 24, py + 0);
  hud.drawFrame(g, 121, px + pw - 16, py + 0, 2);
  hud.drawFrame(g, 121, px - 24, py + ph - 39, 1);
  hud.drawFrame(g, 121, px + pw - 16, py + ph - 39, 3);
  hud.drawPiecesAt(g, px + pw - 5, py + ph - 38, 69);
}

static void resetPanel(Widget detailPanel) {
  if (hasOneFlag(64) || detailPanel.action == -1) {
    detailPanel.dismissHide();
    detailPanel.action = -1;
    detailPanel.head = null;
  }
}

static void releaseSlot(int id) {
  timerStates[id] = 0;
}

static void drawBuyPanel(Graphics g, Widget buyPanel) {
  int px = buyPanel.bounds[LEFT];
  int py = buyPanel.bounds[TOP];
  int pw = buyPanel.bounds[WIDTH];
  int ph = buyPanel.bounds[HEIGHT];
  Widget buyList = buyPanel.children[0];
  Cell entry = buyList.selected;
  drawFrame(g, 16576718, px, py, pw, ph + 25, 6, 12, 7);
  if (buyPanel.data[0] == 1) {
    int selectedRow = slotValues[buyList.screenId] - buyList.scrollOffset;
    hud.drawPiecesAt(g, px + 8, selectedRow * 30 + (py + 20), 23);
    hud.drawPiecesAt(g, 234, 313, 65);
    hud.drawPiecesAt(g, 386, 313, 64);
  }
  drawListDecor(g, px + 85, py + 185);
  int index = 0;
  int price = 0;
  int nameBase = 0;
  while (index < buyList.visibleCount && entry != null) {
    int ly = py + 5 + index * 30;
    int subTy = py + 20 + index * 25;
    switch (entry.flags) {
    case 0:
    case 3:
      nameBase = 0;
      price = itemData[entry.key][1];
      break;
    case 1:
      nameBase = 200;
      price = equipData[entry.key][11];
      break;
    default:
      break;
    }
    drawLabel(g, entry.key + nameBase, px + 15, ly, 20, 0, 0xFFFFFF);
    drawNumber(g, 40, false, price, px + 180, subTy, 24);
    entry = entry.next;
    index++;
  }
}

static void confirmSelection(Widget rewardPopup) {
  Widget region = rewardPopup.parent;
  Widget entryList = region.children[0];
  rewardPopup.code = entryList.head.key;
  if (inRect(rewardPopup.bounds[LEFT], rewardPopup.bounds[TOP], rewardPopup.bounds[WIDTH], rewardPopup.bounds[HEIGHT])) {
    rewardPopup.dismissHide();
  }
}

// Negative ids address the party members (-1 to -4) or the fallback sprite.
static AnimatedSprite spriteAt(int spriteIndex) {
  AnimatedSprite spr = null;
  if (spriteIndex < 0) {
    int member = Math.abs(spriteIndex) - 1;
    if (member < 4) {
      spr = party[member];
    } else {
      spr = fallbackSprite;
    }
  } else if (spriteIndex < actors.length) {
    spr = actors[spriteIndex];
  }
  return spr;
}

static void drawSellPanel(Graphics g, Widget sellPanel) {
  int px = sellPanel.bounds[LEFT];
  int py = sellPanel.bounds[TOP];
  int pw = sellPanel.bounds[WIDTH];
  int ph = sellPanel.bounds[HEIGHT];
  Widget sellList = sellPanel.children[0];
  Cell entry = sellList.selected;
  drawFrame(g, 16576718, px, py, pw, ph + 25, 6, 12, 7);
  if (sellPanel.data[0] == 1) {
    int selectedRow = slotValues[sellList.screenId] - sellList.scrollOffset;
    hud.drawPiecesAt(g, px + 8, selectedRow * 30 + (py + 20), 23);
    hud.drawPiecesAt(g, 234, 313, 65);
    hud.drawPiecesAt(g, 386, 313, 64);
  }
  drawListDecor(g, px + 85, py + 185);
  int index = 0;
  int price = 0;
  int nameBase = 0;
  while (index < sellList.visibleCount && entry != null && entry.key >= 0) {
    int ly = py + 5 + index * 30;
    int subTy = py + 20 + index * 25;
    switch (entry.flags) {
    case 0:
    case 3:
      nameBase = 0;
      price = itemData[entry.key][2];
      break;
    case 1:
      nameBase = 200;
      price = equipData[entry.key][12];
      break;
    default:
      break;
    }
    drawLabel(g, entry.key + nameBase, px + 15, ly, 20, 0, 0xFFFFFF);
    drawNumber(g, 40, false, price, px + 180, subTy, 24);
    entry = entry.next;
    index++;
  }
}

static void handleSelection(Widget btn) {
  Widget tabsLabel = btn.children[0];
  Widget itemPanel = btn.children[1];
  Widget detailBtn = btn.children[2];
  if (tabsLabel.action == -1) {
    linkCursor(btn, tabsLabel, 0);
    tabsLabel.action = 0;
    tabsLabel.clearChildren();
    tabsLabel.parent = btn;
    clearHeadList();
    btn.itemCount = cloneMatchingEntries(btn.code);
    btn.head = cellList.next;
    btn.selected = btn.head;
    itemPanel.data[1] = btn.head.key;
    itemPanel.setTextExtent(measureText(getString(btn.head.key + 1296), itemPanel.bounds[2], 1));
    itemPanel.visible = true;
  } else if (btn.action == 5) {
    itemPanel.data[1] = btn.head.key;
    itemPanel.setTextExtent(measureText(getString(btn.head.key + 1296), itemPanel.bounds[2], 1));
  } else if (btn.action == 4) {
    itemPanel.data[1] = btn.head.key;
    itemPanel.setTextExtent(measureText(getString(btn.head.key + 1296), itemPanel.bounds[2], 1));
  } else if (btn.pendingResult >= 0) {
    if (effectTable[btn.head.key][9] > 0) {
      if (btn.head.value <= effectTable[btn.head.key][10] && (!(dataTable[0] > 1 && btn.head.key == 0))) {
        tabsLabel.setup(52, 0, 0, 640, 360, true);
        tabsLabel.head = btn.head;
        tabsLabel.activateDefault();
        itemPanel.visible = false;
      } else {
        setupSlot(detailBtn, 1547, 0);
        detailBtn.activate(20);
        itemPanel.data[1] = btn.head.key;
        itemPanel.setTextExtent(measureText(getString(btn.head.key + 1296), itemPanel.bounds[2], 1));
        itemPanel.visible = true;
      }
    } else {
      clearHeadList();
      tabsLabel.setup(51, 184, 23, 272, 315, true);
      tabsLabel.code = btn.head.key;
      tabsLabel.itemCount = cloneMatchingEntries(tabsLabel.code);
      tabsLabel.head = cellList.next;
      tabsLabel.selected = tabsLabel.head;
      tabsLabel.activateDefault();
      tabsLabel.children[2].setTextExtent(measureText(getString(tabsLabel.head.key + 1296), 252, 1));
    }
  } else if (btn.action == -1) {
    btn.dismissHide();
    clearHeadList();
    itemPanel.visible = true;
  }
}

static int toMemberIndex(int spriteIndex) {
  return Math.abs(spriteIndex) - 1;
}

static void drawQuantityPanel(Graphics g, Widget quantityPanel) {
  int px = quantityPanel.bounds[LEFT];
  int py = quantityPanel.bounds[TOP];
  int pw = quantityPanel.bounds[WIDTH];
  int ph = quantityPanel.bounds[HEIGHT];
  drawLabel(g, quantityPanel.code, px + 30, py + 30, 20, 0, 0);
  drawLabel(g, 1478, px + 30, py + 70, 20, 0, 0);
  hud.drawPiecesAt(g, px + 80, py + 10, 64);
  hud.drawPiecesAt(g, px + 80, py + 55, 65);
  drawOutlinedText(g, new StringBuilder(String.valueOf(slotValues[quantityPanel.screenId] + 1)).toString(), px + 84, py + 30, 20, 0, 0);
  drawOutlinedText(g, new StringBuilder(String.valueOf(tradePrice * (slotValues[quantityPanel.screenId] + 1))).toString(), px + 84, py + 70, 20, 0, 0);
  drawOutlinedText(g, "\u786e\u5b9a", px + (pw >> 2), py + buttonRowY, 17, 0, 0);
  drawOutlinedText(g, "\u8fd4\u56de", px + (pw >> 2) * 3, py + buttonRowY, 17, 0, 0);
}

// Purchase dialog: sends the order by SMS and keeps its progress in battleMode.
static void handlePurchase(Widget btn) {
  int itemId = btn.head.key;
  if (inRect(0, 290, 80, 70)) {
    pressKey(6);
  } else if (inRect(560, 290, 80, 70)) {
    pressKey(7);
  }
  switch (battleMode) {
  case 0:
    if (hasOneFlag(262144)) {
      inMenu = true;
      battleMode = 1;
      break;
    }
    if (hasOneFlag(524288)) {
      btn.action = -1;
      btn.dismissHide();
      btn.clear();
      requestRedraw();
      inMenu = false;
      dirtyFlag = true;
    }
    break;
  case 1:
    battleMode = 2;
    inMenu = true;
    break;
  case 2:
    try {
      MessageConnection connection = (MessageConnection) Connector.open("sms://" + smsNumbers[btn.head.key]);
      TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
      message.setPayloadText(new StringBuilder(String.valueOf(payCodes[btn.head.key])).append(",").append(1).toString());
      connection.send(message);
      connection.close();
      inMenu = true;
      if (effectTable[itemId][12] == 0) {
        btn.head.value = effectTable[btn.head.key][10] + 1;
        Cell owned = slots[7].findByKey(itemId);
        if (owned != null) {
          owned.value = btn.head.value;
        }
      }
      battleMode = 3;
      grantPurchase(itemId);
      inMenu = false;
      requestRedraw();
      break;
    } catch (Exception e) {
      String log = GameScreen.smsLog;
      GameScreen.smsLog = new StringBuilder(String.valueOf(log)).append(e.getMessage()).append(e.toString()).toString();
      battleMode = 4;
      inMenu = false;
      requestRedraw();
      e.printStackTrace();
      errorText = e.getMessage();
      System.out.println("s_strErr: " + errorText);
      break;
    }
  case 3:
    if (hasOneFlag(524288)) {
      btn.dismiss();
      dirtyFlag = true;
      btn.visible = false;
      inMenu = false;
      btn.clear();
      btn.action = -1;
    }
    break;
  case 4:
    if (hasOneFlag(524288)) {
      btn.dismiss();
      dirtyFlag = true;
      btn.visible = false;
      inMenu = false;
      btn.clear();
      btn.action = -1;
    }
    break;
  default:
    break;
  }
}


    /**
     * -999 clears the selection. Any other value is an index for spriteAt. An unknown index logs
     * an error and leaves the current selection and controlId untouched.
     */
    static void selectControl(int actorIndex) {
        if (actorIndex == -999) {
            controlId = actorIndex;
            if (selectedActor != null) {
                selectedActor.highlighted = false;
                // Animations 4..7 are shifted back to 0..3 when the selection is dropped, and
                // lastAnimation follows so both stay in step.
                if (selectedActor.animation >= 4 && selectedActor.animation <= 7) {
                    selectedActor.animation = selectedActor.animation - 4;
                    selectedActor.lastAnimation = selectedActor.animation;
                }
            }
            selectedActor = null;
        } else {
            AnimatedSprite actor = spriteAt(actorIndex);
            if (actor != null) {
                controlId = actorIndex;
                if (selectedActor != null) {
                    selectedActor.highlighted = false;
                }
                selectedActor = actor;
                selectedActor.highlighted = true;
                // Negative ids -1..-4 map to controlIndex 0..3; for example, -3 gives 2. Ids below
                // -4 fall back to defaultControlId.
                if (-controlId > 4) {
                    controlId = defaultControlId;
                } else if (controlId < 0) {
                    controlIndex = -controlId - 1;
                }
                // party must hold at least four entries here.
                for (int i = 0; i < 4; i++) {
                    if (party[i].attributes[14] == 1) {
                        party[i].animation = entryPoint[3] + 8;
                    }
                }
                // fallbackSprite keeps the last actor selected. Clearing with -999 does not reset
                // it.
                fallbackSprite = selectedActor;
            } else {
                System.out.println("Err: ControlActor");
            }
        }
    }

    static void paintPanel(Graphics g, Widget widget) {
        int x = widget.bounds[LEFT];
        int y = widget.bounds[TOP];
        int sizeX = widget.bounds[WIDTH];
        int sizeY = widget.bounds[HEIGHT];

        Widget list = widget.children[0];

        hud.drawPiecesAt(g, x + 60, y + 8, 28);
        hud.drawPiecesAt(g, x + 115, y + 20, 86);

        for (int i = 0; i < 3; i++) {
            drawFrame(g, 16576718, x + 172, (43 * i) + (y + 60), 75, 33, 6, 12, 7);
            hud.drawPiecesAt(g, x + 197, y + 55 + (43 * i), 88 + i);
        }
        drawNumber(g, 98, false, resources[6], x + 224, y + 71, 24);

        if (list.head != null) {
            drawLabel(g, 1511 + buildingData[list.head.key][27],
                x + 209, y + 110, 17, 0, 0);
        }
        // The slot value plus 7 indexes the nine-entry resources array, so it has to be 0 or 1.
        drawNumber(g, 40, false, resources[slotValues[widget.screenId] + 7], x + 206, y + 159, 24);

        hud.draw(g, 30, x + 206, y + 159);
        drawNumber(g, 40, false, list.code, x + 211, y + 159, 20);

        hud.draw(g, 121, x - 24, y + 0);
        hud.drawFrame(g, 121, x + sizeX - 16, y + 0, 2);
        hud.drawFrame(g, 121, x - 24, y + sizeY - 39, 1);
        hud.drawFrame(g, 121, x + sizeX - 16, y + sizeY - 39, 3);

        hud.drawPiecesAt(g, 234, 313, 65);
        hud.drawPiecesAt(g, 386, 313, 64);
        hud.drawPiecesAt(g, x + sizeX - 5, y + sizeY - 38, 69);
    }

    static void onFrame(Widget widget) { }

    /**
     * Casts a search rectangle from the box (x, y, w, h), stretched by frontline toward the
     * direction given by vector (0 up, 1 right, 2 down, 3 left). It returns the gap between the
     * box edge and the nearest hitbox in the search rectangle, or -1 when none lies ahead. Any
     * other vector searches the box itself and never sets a distance.
     */
    static int findObstacleDistance(int x, int y, int w, int h, int vector, int frontline) {

        int searchY = 0, searchH = 0, searchW = 0, searchX = 0;
        switch (vector) {
            case 0:
                searchY = y - frontline;
                searchH = h + frontline;
                searchW = w;
                searchX = x;
                break;
            case 1:
                searchW = w + frontline;
                searchH = h;
                searchY = y;
                searchX = x;
                break;
            case 2:
                searchH = h + frontline;
                searchW = w;
                searchY = y;
                searchX = x;
                break;
            case 3:
                searchX = x - frontline;
                searchW = w + frontline;
                searchH = h;
                searchY = y;
                break;
            default:
                searchH = h;
                searchW = w;
                searchY = y;
                searchX = x;
                break;
        }

        int distance = -1;
        int bestDistance = -1;
        for (int i = 0; i < actors.length; i++) {
            AnimatedSprite actor = actors[i];
            // Only actors whose attributes[1] is 1 count as obstacles.
            if (actor.attributes[1] != 1) {
                continue;
            }

            if (rectsOverlap(searchX, searchY, searchW, searchH
                    , actor.posX + actor.hitBox[0]
                    , actor.posY + actor.hitBox[1]
                    , actor.hitBox[2]
                    , actor.hitBox[3])) {

                // The gap is measured edge to edge. With vector 0, y = 100 and an obstacle whose
                // bottom is at 90, the gap is 10. An actor already overlapping the box gives a
                // negative gap.
                switch (vector) {
                    case 0:
                        distance = y - (actor.posY
                                + actor.hitBox[1]
                                + actor.hitBox[3]);
                        break;
                    case 1:
                        distance = (actor.posX + actor.hitBox[0]) - (x + w);
                        break;
                    case 2:
                        distance = (actor.posY + actor.hitBox[1]) - (y + h);
                        break;
                    case 3:
                        distance = x - (actor.posX + actor.hitBox[0] + actor.hitBox[2]);
                        break;
                }

                // Keeps the smallest gap seen so far, so the mover stops at the nearest obstacle
                // whatever the actor order. An actor that already overlaps the box does not
                // block, so the mover can leave it.
                if (distance >= 0 && (bestDistance < 0 || distance < bestDistance)) {
                    bestDistance = distance;
                }
                distance = bestDistance;
            }
        }
        return distance;
    }

    /**
     * Moves the value in slots[arrayIndex] with the increment and decrement keys. Without cyclic,
     * the value is clamped to 0..maxLength-1. With cyclic, it wraps, so maxLength must be positive
     * because it is the modulus. Keys are ignored while the stored value is already at or above
     * maxLength.
     */
    static final int updateCounter(int arrayIndex, int maxLength, int keyIncrement, int keyDecrement, int keyEnter, boolean cyclic) {
        confirmedIndex = -1;
        wrapped = false;
        if (slotValues[arrayIndex] < maxLength) {
            if (hasOneFlag(keyIncrement)) {
                slotValues[arrayIndex]++;
                if (!cyclic) {
                    slotValues[arrayIndex] = Math.min(slotValues[arrayIndex], maxLength - 1);
                }
            } else if (hasOneFlag(keyDecrement)) {
                slotValues[arrayIndex]--;
                if (!cyclic) {
                    slotValues[arrayIndex] = Math.max(slotValues[arrayIndex], 0);
                }
            }
        }
        // Enter is read before the wrap below, so confirmedIndex holds the value as it stood at that
        // point.
        if (hasOneFlag(keyEnter)) {
            confirmedIndex = slotValues[arrayIndex];
            handleSelection(activeDialog);
        }

        if (cyclic && ((slotValues[arrayIndex] < 0) || slotValues[arrayIndex] >= maxLength)) {
            // Adding maxLength first makes -1 wrap to the last index. With maxLength 5, -1 becomes
            // 4 and 5 becomes 0.
            slotValues[arrayIndex] = (slotValues[arrayIndex] + maxLength) % maxLength;
            wrapped = true;
        }

        return slotValues[arrayIndex];
    }

    /**
     * Works on 16-pixel tiles. It returns -1 when the tile ahead in direction vector is free
     * (negative tile). It returns Integer.MAX_VALUE when the side tile is solid or the diagonal
     * tile is solid. Otherwise it returns the pixel distance from x or y to the diagonal tile's
     * edge.
     */
    static int findEdgeDistance(int x, int y, int vector, boolean parallel) {
        int searchX = -1;
        int searchY = -1;
        int distance = Integer.MAX_VALUE;

        int tileX = x / TILE_W;
        int tileY = y / TILE_H;

        switch (vector) {
            case 0:
                if (getTile(cellIndex(tileX, tileY, 0, -1)) < 0) {
                    return -1;
                }

                if (parallel) {
                    if (getTile(cellIndex(tileX, tileY, 1, 0)) >= 0) {
                        return distance;
                    }
                    searchX = tileX + 1;
                    searchY = tileY - 1;
                } else {
                    if (getTile(cellIndex(tileX, tileY, -1, 0)) >= 0) {
                        return distance;
                    }
                    searchX = tileX - 1;
                    searchY = tileY - 1;
                }

                // Uses the top edge of the diagonal tile's row. For example, y = 40 gives tileY 2
                // and searchY 1, so the distance is |40 - 16| = 24.
                distance = Math.abs(y - searchY * TILE_H);
                break;
            case 1:

                if (getTile(cellIndex(tileX, tileY, 1, 0)) < 0) {
                    return -1;
                }

                if (parallel) {
                    if (getTile(cellIndex(tileX, tileY, 0, 1)) >= 0) {
                        return distance;
                    }
                    searchX = tileX + 1;
                    searchY = tileY + 1;
                } else {
                    if (getTile(cellIndex(tileX, tileY, 0, -1)) >= 0) {
                        return distance;
                    }
                    searchX = tileX + 1;
                    searchY = tileY - 1;
                }

                // Uses the left edge of the diagonal tile's column, even when that tile lies to
                // the right.
                distance = Math.abs(x - searchX * TILE_W);
                break;
            case 2:

                if (getTile(cellIndex(tileX, tileY, 0, 1)) < 0) {
                    return -1;
                }

                if (parallel) {
                    if (getTile(cellIndex(tileX, tileY, -1, 0)) >= 0) {
                        return distance;
                    }
                    searchX = tileX - 1;
                    searchY = tileY + 1;
                } else {
                    if (getTile(cellIndex(tileX, tileY, 1, 0)) >= 0) {
                        return distance;
                    }
                    searchX = tileX + 1;
                    searchY = tileY + 1;
                }

                distance = Math.abs(y - searchY * TILE_H);
                break;
            case 3:

                if (getTile(cellIndex(tileX, tileY, -1, 0)) < 0) {
                    return -1;
                }

                if (parallel) {
                    if (getTile(cellIndex(tileX, tileY, 0, -1)) >= 0) {
                        return distance;
                    }
                    searchX = tileX - 1;
                    searchY = tileY - 1;
                } else {
                    if (getTile(cellIndex(tileX, tileY, 0, 1)) >= 0) {
                        return distance;
                    }
                    searchX = tileX - 1;
                    searchY = tileY + 1;
                }

                distance = Math.abs(x - searchX * TILE_W);
                break;
        }

        // The diagonal tile decides whether the measured distance applies
        if (getTile(searchY * mapWidth + searchX) < 0) {
            return distance;
        }
        return Integer.MAX_VALUE;
    }

    /**
     * The digit frames start at frame for '0'. '-' uses frame - 1 and '+' uses frame - 2. With
     * frame 98, '7' draws frame 105. The return value counts every glyph, including the sign.
     */
    static int drawNumber(Graphics g, int frame, boolean drawPlus, int value, int x, int y, int justify) {
        StringBuffer sb = new StringBuffer(Integer.toString(value));

        // Zero and negative values never get a plus sign. A negative value already carries '-'
        // from Integer.toString.
        if (drawPlus && value > 0) {
            sb.insert(0, "+");
        }

        char[] chars = sb.toString().toCharArray();

        AnimatedSprite source = hud;
        int numLen = chars.length;

        int frameX;
        int frameW;

        frameX = x;

        // Left (or no) alignment draws rightward from x, otherwise leftward ending at x
        if (justify == 0 || ((justify & 4) != 0)) {
            for (int i = 0; i < numLen; i++) {
                int desiredFrame = 0;
                if (chars[i] == '+') {
                    desiredFrame = frame - 2;
                } else if (chars[i] == '-') {
                    desiredFrame = frame - 1;
                } else {
                    desiredFrame = chars[i] - '0' + frame;
                }

                frameW = source.getFrameWidth(desiredFrame);
                source.drawFrame(g, desiredFrame, frameX, y, 0);
                frameX = frameX + (frameW);
            }
        } else {
            for (int i = numLen - 1; i >= 0; i--) {
                int desiredFrame = 0;
                if (chars[i] == '+') {
                    desiredFrame = frame - 2;
                } else if (chars[i] == '-') {
                    desiredFrame = frame - 1;
                } else {
                    desiredFrame = chars[i] - '0' + frame;
                }

                frameW = source.getFrameWidth(desiredFrame);
                source.drawFrame(g, desiredFrame, frameX - frameW, y, 0);
                frameX = frameX - (frameW);
            }

        }

        return chars.length;
    }

    /**
     * Format 0 is a signed byte, 1 a signed short, 2 an int, 3 an unsigned byte, and any other
     * value an unsigned short. If the read fails, the trace is printed and 0 is returned, so
     * callers cannot tell a failure from a real zero.
     */
    static int readValue(DataInputStream in, int format) {
        int result = 0;
        try {
            switch (format) {
                case 0:
                    result = in.readByte();
                    break;
                case 1:
                    result = in.readShort();
                    break;
                case 2:
                    result = in.readInt();
                    break;
                case 3:
                    result = in.readUnsignedByte();
                    break;
                default:
                    result = in.readUnsignedShort();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * mode 0 gives the single-line width in pixels. mode 1 gives the wrapped height for
     * maxWidth. Any other mode returns 0.
     */
    static int measureText(String text, int maxWidth, int mode) {
        int result = 0;

        int len = text.length();

        switch (mode) {
            case 0:
                result = charWidth * len;
                break;
            case 1:
                int charsPerLine = maxWidth / charWidth;
                // Counts lines by rounding len / charsPerLine up. With charsPerLine 10, len 25
                // gives 3 lines, len 20 gives 2 lines, and len 0 gives 0. maxWidth must be at
                // least charWidth, or charsPerLine is 0.
                int extra = (len / charsPerLine) + ((len % charsPerLine != 0) ? 0 : -1);
                result = (1 + extra) * lineHeight;
                break;
        }

        return result;
    }


	/**
	 * Saves or loads one slot of the record store. saving true writes the live game state into
	 * record index+2, false reads it back. When index is below 3, record 1 (the 1024-byte header)
	 * is also read, and is rewritten after a save. Returns 0 on success and 1 if the save or load
	 * body throws.
	 */
	static int syncSaveSlot(boolean saving, int index) {
		int slotId = index + 2;
		byte[] headerBuf = saveBuffer;
		byte[] slotBuf = ioBuffer;

		for(int i = 0; i < headerBuf.length; ++i) {
			headerBuf[i] = 0;
		}

		for(int i = 0; i < slotBuf.length; ++i) {
			slotBuf[i] = 0;
		}

		RecordEnumeration enumRecords = null;
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.openRecordStore("_RPG5_N5800", true);
			enumRecords = recordStore.enumerateRecords(null, null, false);
		} catch (Exception e) {
			e.printStackTrace();
			errorText = errorText + e.getMessage();
		}

		int idx;
		try {
			// An empty store is seeded with one header record and three zeroed 10240-byte slot
			// records, so record ids 1 to 4 exist before any setRecord or getRecord call. The new
			// header is written from the zeroed saveBuffer.
			if (!enumRecords.hasNextElement()) {
				writeInt(slotBuf, 120, 0);
				recordStore.addRecord(headerBuf, 0, 1024);

				for(idx = 1; idx < 4; ++idx) {
					recordStore.addRecord(slotBuf, 0, slotBuf.length);
				}
			} else {
				headerBuf = recordStore.getRecord(1);
				if (index < 3) {
					int headerPos;
					for(idx = 0; idx < 3; ++idx) {
						// The header keeps 3 blocks of 10 ints. For example, block 2 starts at
						// byte 2*10*4 = 80, so all three blocks fill bytes 0..119 and modeFlag
						// sits at 120.
						headerPos = idx * 10 * 4;

						for(int i = 0; i < 10; ++i) {
							saveSummaries[idx][i] = readInt(headerBuf, headerPos);
							headerPos += 4;
						}
					}

					modeFlag = readInt(headerBuf, 120);
					headerPos = 124;

					// The 16 ints at bytes 124..187 are always consumed so that savedItemCounts starts
					// at byte 188. dataTable[0..15] is only filled from them on a load.
					for(idx = 0; idx <= 15; ++idx) {
						if (!saving) {
							dataTable[idx + 0] = readInt(headerBuf, headerPos);
						}

						headerPos += 4;
					}

					for(idx = 0; idx < savedItemCounts.length; ++idx) {
						savedItemCounts[idx] = readInt(headerBuf, headerPos);
						headerPos += 4;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (index >= 0) {
				int pos;
				// The slot layout is fixed and positional. The load branch below must read every
				// field in the same order and with the same width (int = 4 bytes, short = 2
				// bytes), or every later field shifts.
				if (saving) {
					// Byte 0 holds sceneId. On load, a negative value there means the slot is
					// treated as empty and nothing is restored.
					slotBuf[0] = (byte) sceneId;
					writeInt(slotBuf, 1, sectionCount);
					pos = 5;

					for(idx = 0; idx < sectionCount; ++idx) {
						writeInt(slotBuf, pos, commandOffsets[idx]);
						pos += 4;
						writeInt(slotBuf, pos, sectionStates[idx]);
						pos += 4;
						writeInt(slotBuf, pos, waitTargets[idx]);
						pos += 4;
						writeInt(slotBuf, pos, waitAttributes[idx]);
						pos += 4;
						writeInt(slotBuf, pos, waitValues[idx]);
						pos += 4;
					}

					for(idx = 0; idx < 16; ++idx) {
						writeInt(slotBuf, pos, timerStates[idx]);
						pos += 4;
						writeInt(slotBuf, pos, timerValues[idx]);
						pos += 4;
						writeShort(slotBuf, pos, timerBindings[idx]);
						pos += 2;
						writeInt(slotBuf, pos, timerStarts[idx]);
						pos += 4;
					}

					// Only dataTable[21..139] is stored per slot. Entries 0..15 live in the shared
					// header, and 16..20 are never saved.
					for(idx = 21; idx < 140; ++idx) {
						writeInt(slotBuf, pos, dataTable[idx]);
						pos += 4;
					}

					for(idx = 0; idx < 4; ++idx) {
						writeShort(slotBuf, pos, (short) party[idx].spriteId);
						pos += 2;
						writeShort(slotBuf, pos, (short) party[idx].animation);
						pos += 2;
						writeShort(slotBuf, pos, party[idx].posX);
						pos += 2;
						writeShort(slotBuf, pos, party[idx].posY);
						pos += 2;

						int i;
						for(i = 0; i < party[idx].stats.length; ++i) {
							writeInt(slotBuf, pos, party[idx].stats[i]);
							pos += 4;
						}

						for(i = 0; i < party[idx].equippedItems.length; ++i) {
							writeInt(slotBuf, pos, party[idx].equippedItems[i]);
							pos += 4;
						}

						for(i = 0; i < party[idx].buffers.length; ++i) {
							writeInt(slotBuf, pos, party[idx].buffers[i]);
							pos += 4;
						}

						// The skill list is stored as a count followed by (id, amount) int pairs.
						// An empty list writes a count of 0, which the loader reads as an empty
						// list.
						if (party[idx].skillList.next != null) {
							writeInt(slotBuf, pos, party[idx].skillList.next.size());
							pos += 4;
							Cell skill = party[idx].skillList.next;

							while(skill != null) {
								writeInt(slotBuf, pos, skill.key);
								pos += 4;
								writeInt(slotBuf, pos, skill.value);
								pos += 4;
								skill = skill.next;
							}
						} else {
							writeInt(slotBuf, pos, 0);
							pos += 4;
						}

						for(i = 0; i < party[idx].attributes.length; ++i) {
							writeShort(slotBuf, pos, party[idx].attributes[i]);
							pos += 2;
						}
					}

					writeInt(slotBuf, pos, actors.length);
					pos += 4;

					for(idx = 0; idx < actors.length; ++idx) {
						writeShort(slotBuf, pos, (short) actors[idx].animation);
						pos += 2;
						writeShort(slotBuf, pos, actors[idx].posX);
						pos += 2;
						writeShort(slotBuf, pos, actors[idx].posY);
						pos += 2;

						int i;
						for(i = 0; i < actors[idx].attributes.length; ++i) {
							writeShort(slotBuf, pos, actors[idx].attributes[i]);
							pos += 2;
						}

						writeShort(slotBuf, pos, (short) actors[idx].pointCount);
						pos += 2;

						for(i = 0; i < actors[idx].pointCount; ++i) {
							writeShort(slotBuf, pos, (short) actors[idx].waypoints[i * 2]);
							pos += 2;
							writeShort(slotBuf, pos, (short) actors[idx].waypoints[i * 2 + 1]);
							pos += 2;
						}
					}

					for(idx = 0; idx < 9; ++idx) {
						// size() - 1 excludes the list head cell. Only the cells after slots[idx]
						// are written, each as 4 ints: id, amount, category and state.
						writeInt(slotBuf, pos, slots[idx].size() - 1);
						pos += 4;
						Cell cell = slots[idx].next;

						while(cell != null) {
							writeInt(slotBuf, pos, cell.key);
							pos += 4;
							writeInt(slotBuf, pos, cell.value);
							pos += 4;
							writeInt(slotBuf, pos, cell.flags);
							pos += 4;
							writeInt(slotBuf, pos, cell.extra);
							pos += 4;
							cell = cell.next;
						}
					}

					for(idx = 0; idx < 9; ++idx) {
						writeInt(slotBuf, pos, resources[idx]);
						pos += 4;
					}

					writeInt(slotBuf, pos, controlId);
					pos += 4;

					// portraitSprites.length decides how many flags starting at index 99 are saved.
					// With imageNeeded sized 107, at most 8 fit.
					for(idx = 0; idx < portraitSprites.length; ++idx) {
						writeShort(slotBuf, pos, imageNeeded[idx + 99] ? (short) 1 : (short) 0);
						pos += 2;
					}

					writeInt(slotBuf, pos, hudAnimation);
					pos += 4;
					writeInt(slotBuf, pos, subPanelAnimation);
					pos += 4;
					idx = sceneEventCount;
					writeInt(slotBuf, pos, idx);
					pos += 4;

					int i;
					for(i = 0; i < idx; ++i) {
						writeShort(slotBuf, pos, eventKinds[i]);
						pos += 2;

						int j;
						// Each event writes the same eventData[0..4] five ints, whatever the value
						// of i. The loader reads the same 5-int group per event.
						for(j = 0; j < 5; ++j) {
							writeInt(slotBuf, pos, eventData[j]);
							pos += 4;
						}
					}

					for(i = 0; i < 4; ++i) {
						writeInt(slotBuf, pos, party[i].progress);
						pos += 4;
					}

					// The whole 10240-byte buffer is written, whatever pos reached. A layout
					// that grows past 10240 bytes would throw ArrayIndexOutOfBounds before this
					// line.
					recordStore.setRecord(slotId, slotBuf, 0, 10240);
					if (index < 3) {
						// Element 0 of the summary is a save counter. Elements 1..4 hold party
						// sprite ids, or -1 when bit 0 of attributes[12] is clear. Element 5 is
						// the scene, element 6 is resources[6], and elements 7..9 are the Calendar
						// hour of day, minute and second (fields 11, 12 and 13).
						++saveSummaries[index][0];
						saveSummaries[index][5] = sceneId;

						for(idx = 0; idx < 4; ++idx) {
							if ((party[idx].attributes[12] & 1) != 0) {
								saveSummaries[index][idx + 1] = party[idx].spriteId;
							} else {
								saveSummaries[index][idx + 1] = -1;
							}
						}

						saveSummaries[index][6] = resources[6];
						Calendar c = Calendar.getInstance();
						saveSummaries[index][7] = c.get(11);
						saveSummaries[index][8] = c.get(12);
						saveSummaries[index][9] = c.get(13);
						int headerPos = index * 10 * 4;

						for(i = 0; i < 10; ++i) {
							writeInt(headerBuf, headerPos, saveSummaries[index][i]);
							headerPos += 4;
						}

						writeInt(headerBuf, 120, modeFlag);
						headerPos = 124;

						for(i = 0; i <= 15; ++i) {
							writeInt(headerBuf, headerPos, dataTable[i + 0]);
							headerPos += 4;
						}

						recordStore.setRecord(1, headerBuf, 0, 1024);
					}
				} else {
					slotBuf = recordStore.getRecord(slotId);
					if (slotBuf[0] >= 0) {
						sceneId = slotBuf[0];
						sectionCount = readInt(slotBuf, 1);
						pos = 5;

						for(idx = 0; idx < sectionCount; ++idx) {
							commandOffsets[idx] = readInt(slotBuf, pos);
							pos += 4;
							sectionStates[idx] = readInt(slotBuf, pos);
							pos += 4;
							waitTargets[idx] = readInt(slotBuf, pos);
							pos += 4;
							waitAttributes[idx] = readInt(slotBuf, pos);
							pos += 4;
							waitValues[idx] = readInt(slotBuf, pos);
							pos += 4;
						}

						for(idx = 0; idx < 16; ++idx) {
							timerStates[idx] = (byte) readInt(slotBuf, pos);
							pos += 4;
							timerValues[idx] = readInt(slotBuf, pos);
							pos += 4;
							timerBindings[idx] = readShortAt(slotBuf, pos);
							pos += 2;
							timerStarts[idx] = readInt(slotBuf, pos);
							pos += 4;
						}

						for(idx = 21; idx < 140; ++idx) {
							dataTable[idx] = readInt(slotBuf, pos);
							pos += 4;
						}

						int i;
						Cell c;
						for(idx = 0; idx < 4; ++idx) {
							// This reads back in exactly the order used by the writer above.
							party[idx].spriteId = readShortAt(slotBuf, pos);
							pos += 2;
							party[idx].animation = readShortAt(slotBuf, pos);
							pos += 2;
							party[idx].posX = readShortAt(slotBuf, pos);
							pos += 2;
							party[idx].posY = readShortAt(slotBuf, pos);
							pos += 2;

							for(i = 0; i < party[idx].stats.length; ++i) {
								party[idx].stats[i] = readInt(slotBuf, pos);
								pos += 4;
							}

							for(i = 0; i < party[idx].equippedItems.length; ++i) {
								party[idx].equippedItems[i] = readInt(slotBuf, pos);
								pos += 4;
							}

							for(i = 0; i < party[idx].buffers.length; ++i) {
								party[idx].buffers[i] = readInt(slotBuf, pos);
								pos += 4;
							}

							int skillCount = readInt(slotBuf, pos);
							pos += 4;
							// Loaded skill cells are attached after whatever the skill list
							// already holds. Callers must clear it first, or the entries are
							// duplicated.
							c = party[idx].skillList;

							for(i = 0; i < skillCount; ++i) {
								Cell skill = Cell.acquire();
								skill.key = readInt(slotBuf, pos);
								pos += 4;
								skill.value = readInt(slotBuf, pos);
								c.attach(skill);
								c = c.next;
								pos += 4;
							}

							for(i = 0; i < party[idx].attributes.length; ++i) {
								party[idx].attributes[i] = readShortAt(slotBuf, pos);
								pos += 2;
							}
						}

						// stored actor count, not needed when reading
						readInt(slotBuf, pos);
						pos += 4;

						int listCount;
						for(idx = 0; idx < actors.length; ++idx) {
							actors[idx].animation = readShortAt(slotBuf, pos);
							pos += 2;
							actors[idx].posX = readShortAt(slotBuf, pos);
							pos += 2;
							// Targets are set equal to the loaded position so that actors start at
							// rest rather than moving toward a stale target.
							actors[idx].targetX = actors[idx].posX;
							actors[idx].posY = readShortAt(slotBuf, pos);
							pos += 2;
							actors[idx].targetY = actors[idx].posY;

							for(i = 0; i < actors[idx].attributes.length; ++i) {
								actors[idx].attributes[i] = readShortAt(slotBuf, pos);
								pos += 2;
							}

							int waypointCount = readShortAt(slotBuf, pos);
							pos += 2;

							for(i = 0; i < waypointCount; ++i) {
								short waypointX = readShortAt(slotBuf, pos);
								pos += 2;
								short waypointY = readShortAt(slotBuf, pos);
								pos += 2;
								actors[idx].addWaypoint(waypointX, waypointY);
							}
						}

						// The scene lists are cleared before the 9 slot lists are rebuilt, because
						// cells are attached after each head.
						clearSceneLists();

						for(idx = 0; idx < 9; ++idx) {
							listCount = readInt(slotBuf, pos);
							c = slots[idx];
							pos += 4;

							for(i = 0; i < listCount; ++i) {
								Cell cell = Cell.acquire();
								// The narrowing casts keep the low bits of each saved int. Values
								// outside the field's range would wrap.
								cell.key = (short) readInt(slotBuf, pos);
								pos += 4;
								cell.value = (byte) readInt(slotBuf, pos);
								pos += 4;
								cell.flags = (byte) readInt(slotBuf, pos);
								pos += 4;
								cell.extra = (byte) readInt(slotBuf, pos);
								pos += 4;
								c.attach(cell);
								c = cell;
							}
						}

						for(idx = 0; idx < 9; ++idx) {
							setResource(idx, readInt(slotBuf, pos));
							pos += 4;
						}

						controlId = readInt(slotBuf, pos);
						pos += 4;
						selectControl(controlId);

						for(idx = 0; idx < portraitSprites.length; ++idx) {
							imageNeeded[idx + 99] = readShortAt(slotBuf, pos) == 1;
							pos += 2;
						}

						hudAnimation = readInt(slotBuf, pos);
						pos += 4;
						subPanelAnimation = readInt(slotBuf, pos);
						pos += 4;
						sceneEventCount = readInt(slotBuf, pos);
						pos += 4;

						for(i = 0; i < sceneEventCount; ++i) {
							eventKinds[i] = (byte) readShortAt(slotBuf, pos);
							pos += 2;
							listCount = 0;

							while(listCount < 5) {
								eventData[listCount] = readInt(slotBuf, pos);
								pos += 4;
								++listCount;
							}
						}

						for(i = 0; i < 4; ++i) {
							party[i].progress = readInt(slotBuf, pos);
							pos += 4;
						}

						c = slots[7].next;

						// Amounts in slot list 7 are not taken from the save. They are rebuilt as
						// savedItemCounts[id] + 1, with savedItemCounts coming from the header.
						while(c != null) {
							c.value = savedItemCounts[c.key] + 1;
							c = c.next;
						}
					}
				}
			}

			System.gc();
			return 0;
		} catch (Exception e) {
			e.printStackTrace();
			errorText = e.getMessage();
			return 1;
		} finally {
			// The enumeration and the store are closed whether or not the body threw.
			if (enumRecords != null) {
				enumRecords.destroy();
			}

			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (RecordStoreException ex) {
					ex.printStackTrace();
				}
			}
		}
	}


    static void setDifficulty(byte levelId, byte diff) {
        setMode(levelId);
        difficulty = diff;
    }

    static void moveCamera(int mode, int newX, int newY, AnimatedSprite target, int speed) {
        cameraMode = mode;
        if (speed == 0)
        {
        	// A speed of 0 means an instant jump: the camera is centred on (newX, newY) in a
        	// 640x360 view, so for example x = 400 gives scrollTargetX = 80.
        	scrollTargetX = (short)(newX - VIEW_W/2);
        	scrollTargetY = (short)(newY - VIEW_H/2);
        	camSpeedX=0;
        	camSpeedY=0;
            switch (cameraMode)
			{
			    case 0:
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraModeAfterScroll = -1;
			        break;
			    }
			    case 1:
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraModeAfterScroll = -1;
			        break;
			    }
			    case CAM_MODE_FOLLOW:
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        // attributes[4] marks the sprite currently being followed. It is cleared on
			        // the old target before a new one is set.
			        camTarget.attributes[4] = 1;
			        scrollX = (short)(camTarget.posX - VIEW_W/2);
			        scrollY = (short)(camTarget.posY - VIEW_H/2);
			        // When the map is narrower than the screen (16-pixel tiles), the view is
			        // centred. For example, 30 tiles = 480 px gives scrollX = (480-640)>>1 = -80.
			        if(mapWidth > 0)
			        {
			            if(mapWidth * TILE_W < VIEW_W)
			                scrollX = (short)((mapWidth * TILE_W - VIEW_W) >> 1);
			            if(mapHeight * TILE_H < VIEW_H)
			                scrollY = (short)((mapHeight * TILE_H - VIEW_H) >> 1);
			        }
			        cameraModeAfterScroll = -1;
			        break;
			    }
				case CAM_MODE_SCROLL:
				{
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        cameraModeAfterScroll = -1;
			        // Mode 3 aims at the point (op 0x0A passes no sprite), so the view jumps to it.
			        scrollX = scrollTargetX;
			        scrollY = scrollTargetY;
			        break;
			    }
			    default:
			    	break;
            }
        } else
        {
        	scrollTargetX = (short)(newX - VIEW_W/2);
        	scrollTargetY = (short)(newY - VIEW_H/2);
        	// A non-zero speed spreads the move over speed steps. The per-step delta is rounded up
        	// by divideRoundUp, and every mode ends in mode 3 with cameraModeAfterScroll recording the
        	// original mode.
        	camSpeedX = (short) divideRoundUp(scrollTargetX - scrollX, speed);
            camSpeedY = (short) divideRoundUp(scrollTargetY - scrollY, speed);
            switch (cameraMode)
			{
			    case 0:
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraMode = CAM_MODE_SCROLL;
			        cameraModeAfterScroll = 0;
			        break;
			    }
			    case 1:
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraMode = CAM_MODE_SCROLL;
			        cameraModeAfterScroll = 1;
			        break;
			    }
			    case CAM_MODE_FOLLOW:
			    {
			    	// Mode 2 aims at the target sprite rather than at newX and newY, so the step
			    	// deltas are computed again.
			    	scrollTargetX = (short)(target.posX - VIEW_W/2);
			    	scrollTargetY = (short)(target.posY - VIEW_H/2);
			    	camSpeedX = (short) divideRoundUp(scrollTargetX - scrollX, speed);
			        camSpeedY = (short) divideRoundUp(scrollTargetY - scrollY, speed);
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        camTarget.attributes[4] = 1;
			        cameraMode = CAM_MODE_SCROLL;
			        cameraModeAfterScroll = 2;
			        break;
			    }
				case CAM_MODE_SCROLL:
				{
					if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        camSpeedX = (short) divideRoundUp(scrollTargetX - scrollX, speed);
			        camSpeedY = (short) divideRoundUp(scrollTargetY - scrollY, speed);
			        cameraMode = CAM_MODE_SCROLL;
			        cameraModeAfterScroll = 1;
			        break;
				}
			    default:
			    	break;
            }
        }
    }

    static void applyItemBonus(int itemId, AnimatedSprite unit) {
        clearCounters();
        // Columns 3, 6 and 9 of the item row hold three (op, value, chance) triples.
        for(int i = 3; i <= 9; i += 3)
        {
            int op = skillTable[itemId][i];
            int v = skillTable[itemId][i + 1];
            int chance = skillTable[itemId][i + 2];
            int roll = randomInRange(0, 100);
            // When stats[15] is 1, the unit's row in enemyTable (columns 29 and 32) can resist a
            // matching op. A resistance of 30 turns v = 50 into 50*70/100 = 35, and the chance is
            // scaled by the second column.
            if (unit.stats[15] == 1)
            {
                for(int j = 29; j <= 32; j += 3)
                    if (enemyTable[unit.stats[20]][j] == op)
                    {
                        int resistance = enemyTable[unit.stats[20]][j + 1];
                        int magicProbability = enemyTable[unit.stats[20]][j + 2];
                        if (resistance > 0 && resistance <= 100)
                        {
                            v =(v*(100 - resistance)) / 100;
                            chance   = chance * magicProbability / 100;
                        }
                        break;
                    }

            }
            // A random roll of 0..100 at or below the chance applies the effect. A later triple
            // with the same op overwrites an earlier one.
            if (op != 0 && roll <= chance)
                effectValues[op] = v;
        }

        if (effectValues[5] > 0 && (unit.stats[16] & 1) == 0)
            effectValues[5] = 0;
        // Effects 1 and 2 are dropped when stats[3] already equals stats[5]. Effects 3 and 4 are
        // dropped when stats[4] equals stats[6].
        if(effectValues[1] > 0 || effectValues[2] > 0)
            if(unit.stats[3] == unit.stats[5])
            {
                effectValues[1] = 0;
                effectValues[2] = 0;
            }
        if((effectValues[3] > 0 || effectValues[4] > 0) && unit.stats[4] == unit.stats[6])
        {
            effectValues[3] = 0;
            effectValues[4] = 0;
        }
    }

    static void applyUpgradeEffects(int ownerId, Widget widget) {
        widget.dataCount = 0;
        // Columns 15, 17, 19 and 21 hold up to four (op, value) pairs. Each applied pair adds a
        // text id entry followed by its value.
        for(int j = 15; j <= 21; j += 2)
        {
            int op = buildingData[ownerId][j];
            int v = buildingData[ownerId][j + 1];
            // op 12 marks an unused entry
            if (op != 12)
            {
                switch(op)
                {
                    case 0:
                    	grantReward(0, 2, v);
                        widget.addData(1367);
                        break;

                    case 1:
                        setResource(4, v);
                        widget.addData(1371);
                        break;

                    case 2:
                        setResource(5, v);
                        widget.addData(1372);
                        break;

                    case 3:
                        addCapped(6, v, 9999);
                        widget.addData(1373);
                        break;

                    case 4:
                    case 5:
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        // Ops 4..11 map to party buffer slots 0..7 and add to all four members,
                        // refreshing their stats.
                        int bufferIndex = (op - 4);
                        for(int u = 0; u < 4; u++)
                        {
                            party[u].buffers[bufferIndex] += v;
                            updateActorStats(u);
                        }

                        widget.addData((1376 + bufferIndex));
                        break;
                }
                widget.addData(v);
            }
        }

        // Columns 23 and 25 hold reward ids, with a count in the next column. A negative id means
        // no reward.
        for(int i = 23; i <= 25; i += 2)
            if(buildingData[ownerId][i] >= 0)
            {
                int index = normalizeTileIndex(buildingData[ownerId][i]);
                int type = mapTileType(buildingData[ownerId][i]);
                int count = buildingData[ownerId][i + 1];
                grantReward(index, type, count);
                // The text id offset depends on the reward type. Types other than 0, 1, 5 and 6
                // add no name entry, but their count is still added.
                switch(type)
                {
                    case 0:
                    	index += 0;
                        widget.addData(index);
                        break;

                    case 1:
                    	index += 200;
                        widget.addData(index);
                        break;

                    case 5:
                    	index += 1093;
                        widget.addData(index);
                        break;

                    case 6:
                    	index += 1334;
                        widget.addData(index);
                        break;
                }
                widget.addData(count);
            }

    }

    static void buildUnitList(int kind, Widget widget, int filterBit)
    {
        // The copied cells are appended to cellList, which is not cleared here. Callers must reset
        // it first.
        Cell curCell = slots[2];
        int count = 0;
        if(filterBit >= 0)
            count = 1;
        // When a filter bit is given, a leading cell with id -1 is added, and it is counted in
        // itemCount.
        if (filterBit >= 0)
        {
            Cell copy = Cell.acquire();
            copy.key = -1;
            cellList.attach(copy);
        }

        while(curCell.next != null)
        {
            curCell = curCell.next;
            // A cell is kept when its kind matches and, if filtering is on, bit filterBit of
            // equipData column 14 is set.
            if(curCell.flags == kind && (filterBit < 0 || (equipData[curCell.key][14] & 1<<filterBit)!=0))
            {
                Cell copy = Cell.acquire();
                copy.key = curCell.key;
                copy.flags = curCell.flags;
                copy.value = curCell.value;
                copy.extra = curCell.extra;
                cellList.attach(copy);
                count++;
            }
        }

        widget.head = cellList.next;
        widget.selected = widget.head;
        widget.scrollOffset = 0;
        slotValues[widget.screenId] = 0;
        widget.itemCount = count;
    }


    /**
     * The scan starts after the given cell, so that cell serves as a list head and is never copied
     * itself. A negative kind copies every entry; otherwise only entries of that kind are copied.
     */
    static void copyItemList(int kind, Widget widget, Cell cell)
    {
        Cell tail = cellList;

        int copied = 0;

        while (cell.next != null)
        {
            cell = cell.next;

            if (((kind < 0) || ((cell.flags == kind))))
            {
                // Copies go into new cells chained after cellList. This means the widget walks its
                // own list rather than the source list.
                Cell copy = Cell.acquire();
                copy.key = cell.key;
                copy.flags = cell.flags;
                copy.value = cell.value;
                copy.extra = cell.extra;
                tail.append(copy);
                copied++;
                tail = copy;
            }
        }

        // The widget is reset to the first copied entry, and its slot value is cleared to 0.
        widget.itemCount = copied;
        widget.head = cellList.next;
        widget.selected = widget.head;
        widget.scrollOffset = 0;

        slotValues[widget.screenId] = 0;
    }

    /**
     * A request made while a shake is still running is ignored. It neither restarts nor extends
     * the current shake.
     */
    static void queueShake(int duration, short x, short y)
    {
        if (shakeTimer > 0)
        {
            return;
        }

        camSpeedX = x;
        camSpeedY = y;

        shakeTimer = duration;
    }

    static void unlockSkills(int member, boolean addEvent)
    {
        AnimatedSprite a = party[member];
        int level = a.stats[14];

        // Every level from 0 through stats[14] inclusive is checked, so catching up after several
        // level gains unlocks all skills that were skipped.
        for (int s = 0; s <= level; s++)
        {
            int effect = levelTable[member][s][0];

            // A negative table entry means that level grants nothing. Effects for which
            // knowsSkill is true are skipped, so each one is spawned at most once.
            if (effect < 0) continue;
            if (a.knowsSkill(effect)) continue;

            a.learnSkill(effect, 1);

            if (addEvent)
            {
                queueMapEvent(3, member, effect, 0);
            }
        }
    }

    static void setBattleMode(int mode, boolean auto, boolean drag, int panel, int state)
    {
        messageTextId = mode;
        autoMode = auto;
        rollingText = drag;
        panelW = panel;
        showTextOverlay(3, state, 0);
    }

    static void resetAnimation(AnimatedSprite a, int animation)
    {
        if (animation >= 0)
        {
            a.setAnimation(animation);
            a.setPosition(0, 0);
            a.looping = true;
        }
    }

    /**
     * Each effects[j] that is positive is applied, scaled by scale percent. HP and MP changes are
     * summed first and clamped once at the end. For example, effects[2] = 50, hpMax = 200 and
     * scale = 150 give 50 * 200 / 100 = 100, and then 100 * 150 / 100 = 150 HP.
     */
    static void applyModifiers(AnimatedSprite a, int scale, int[] effects)
    {
        int hpMax = a.stats[5];
        int mpMax = a.stats[6];

        int hp = a.stats[3];
        int mp = a.stats[4];

        int dhp = 0;
        int dmp = 0;

        for (int j = 0; j < 23; j++)
        {
            if (effects[j] > 0)
            {
                switch (j)
                {
                    case 1:
                        dhp += effects[j] * scale / 100;
                        break;

                    case 2:
                        dhp += (effects[j] * hpMax / 100) * scale / 100;
                        break;

                    case 3:
                        dmp += effects[j] * scale / 100;
                        break;

                    case 4:
                        dmp += (effects[j] * mpMax / 100) * scale / 100;
                        break;

                    case 6:
                        a.stats[17] = effects[j] * scale / 100;
                        break;

                    case 5:
                        a.stats[16] = 0;
                        break;

                    case 19:
                        for (int k = 28; k < 47; k++)
                        {
                            a.modifiers[k] = 0;
                        }
                        break;

                    case 22:
                        a.learnSkill(effects[j], 1);
                        break;
                }
            }
        }

        // The results are clamped to 0 through the stat maximum, so healing cannot go past full
        // and damage cannot drive a stat below 0.
        a.stats[3] = Math.max(0, Math.min(dhp + hp, hpMax));
        a.stats[4] = Math.max(0, Math.min(dmp + mp, mpMax));
    }

    private static void drawSelectionRing(AnimatedSprite a, Graphics g)
    {
        int i = targetUnitIndex;
        int n = ((actionRadius > 0)) ? actionRadius : countUnitsInTeam(battleUnits[i].stats[15]);

        // Visits up to n occupied slots, starting at targetUnitIndex. The loop stops early when
        // nextFreeSlot returns a negative index.
        for (int j = 0; (j < n) && (i >= 0); i = nextFreeSlot(i, 1, true), j++)
        {
            if (((targetMask & (1 << i)) != 0) && ((drawFlags & 8) != 0))
            {
                a = battleUnits[i];

                if ((battleHudLayers & 0x1000) != 0)
                {
                    // Maps stats[24] from 0..maxBarValue onto x = 202..388. For example, half of
                    // maxBarValue gives 202 + 93 = 295.
                    int bar = ((a.stats[24] * 186) / maxBarValue) + 202;

                    actionBarMarker.setPosition(bar, 25);
                    actionBarMarker.drawPieces(g, 0, 0);
                }

                // Adding animationTick % 2 makes the marker bob by 1 pixel each tick.
                targetMarker.drawPieces(g, -(a.anchorX + 3), -(a.anchorY + (a.stats[21] / 2) + ((int) animationTick % 2)));
            }
        }

        if ((actingUnit.stats[15] == 0))
        {
            targetCountWidget.itemCount = countUnitsInTeam(battleUnits[i].stats[15]);
            targetCountWidget.paint(g);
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
                if (cmd.data[i] > 0)
                {
                    if (((a.stats[19] & (1 << (i - 28)))) == 0)
                    {
                        a.modifiers[i] = cmd.data[i];
                    }
                }
                else if (cmd.data[i] < 0)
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
     * If c is null, a new entry is created and linked into the chain for itemId. Otherwise amount
     * is added to the existing entry. A count at or below 0 removes and releases the entry. A
     * positive capacity caps the count, and a capacity of 0 or less means no cap.
     */
    static void addItemCount(Cell c, Cell temp, int itemId, int kind, int listIndex, int amount, int color, int capacity)
    {
        if (c == null)
        {
            c = Cell.acquire();
            c.flags = (byte) kind;
            c.key = itemId;
            c.value = amount;
            c.extra = color;
            slots[listIndex].seekNode(itemId).append(c);
        }
        else
        {
            c.value += amount;
        }

        if (c.value <= 0)
        {
            c.unlink();
            c.release();
        }
        else if (capacity > 0)
        {
            c.value = Math.min(c.value, capacity);
        }
    }

    static void drawTextOverlay(Graphics g, int overlay)
    {
        switch (overlay)
        {
            case 0:
                drawDialog(g);
                break;

            case 1:
                drawTextPanel(g);
                break;

            case 2:
                drawChoices(g);
                break;

            case 3:
                drawScrollingText(g);
                break;
        }
    }

    static void drawHighlight(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setColor(color);
        g.setClip(x, y, w, h);
        g.fillRect(x, y, w, h);
        // The clip is reset to the full 640x360 screen so that later drawing is not cut off.
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    /**
     * The clip is the part of the viewport that overlaps the image rectangle. The image is drawn
     * shifted so that the point (x, y) appears at (imageX, imageY). Anchor 20 is TOP | LEFT.
     */
    static void drawClippedImage(Graphics g, int x, int y, int w, int h, int imageX, int imageY)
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

    static void drawCountLabel(Graphics g, int x, int y, int anchor, int color, int outlineColor, int index, int count)
    {
        drawOutlinedText(g, "(" + (index + 1) + "/" + count + ")", x, y, anchor, color, outlineColor);
    }

    /**
     * corner gives the corner sprite, hEdge the top and bottom edge tile, and vEdge the left and
     * right edge tile. A negative value skips that part and counts as zero size. Order matters
     * here: the fill goes first, then the edges, and the corners last so they sit on top.
     */
    static void drawFrame(Graphics g, int color, int x, int y, int w, int h, int corner, int hEdge, int vEdge)
    {
        int cornerH;
        int cornerW;

        if (corner >= 0)
        {
            cornerW = hud.getFrameWidth(corner);
            cornerH = hud.getFrameHeight(corner);
        }
        else
        {
            cornerW = cornerH = 0;
        }

        int edgeH;

        if (hEdge >= 0)
        {
            edgeH = hud.getFrameHeight(hEdge);
        }
        else
        {
            edgeH = 0;
        }

        int edgeW;

        if (vEdge >= 0)
        {
            edgeW = hud.getFrameWidth(vEdge);
        }
        else
        {
            edgeW = 0;
        }

        drawHighlight(g, color, edgeW + x - 1, edgeH + y - 1, -(edgeW << 1) + w + 2, -(edgeH << 1) + h + 2);
        g.setClip(cornerW + x, y, w - (cornerW << 1), h);

        if (hEdge >= 0)
        {
            int tileWidth = hud.getFrameWidth(hEdge);

            // The edge tiles repeat while a full tile still fits. One more tile placed near the
            // far end covers whatever gap is left.
            for (int i = cornerW + x; i < w + x - tileWidth; i += tileWidth)
            {
                hud.drawFrame(g, hEdge, i, y, 0);
                hud.drawFrame(g, hEdge, i, h + y - edgeH, 1);
            }

            hud.drawFrame(g, hEdge, w + x - tileWidth - 4, y, 0);
            hud.drawFrame(g, hEdge, w + x - tileWidth - 4, h + y - edgeH, 1);
        }

        if (vEdge >= 0)
        {
            edgeH = hud.getFrameHeight(vEdge);

            for (int i = cornerH + y; i < h + y - edgeH; i += edgeH)
            {
                hud.drawFrame(g, vEdge, x, i, 0);
                hud.drawFrame(g, vEdge, x + w - edgeW, i, 2);
            }

            hud.drawFrame(g, vEdge, x, h + y - edgeH - 4, 0);
            hud.drawFrame(g, vEdge, x + w - edgeW, h + y - edgeH - 4, 2);
        }

        if (corner >= 0)
        {
            hud.drawFrame(g, corner, x, y, 0);
            hud.drawFrame(g, corner, x + w - cornerW, y, 2);
            hud.drawFrame(g, corner, x, h + y - cornerH, 1);
            hud.drawFrame(g, corner, x + w - cornerW, h + y - cornerH, 3);
        }

        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    static void reserved()
    {
    }

    static void drawTiledIcons(Graphics g, int frame, int anchor, int count, int offset, int x, int y, int dx, int dy, int active)
    {
        // Only the active index uses frame + j. Every other index uses the frame
        // shifted by offset.
        for (int j = 0; j < count; j++)
        {
            if (active == j)
            {
                drawIcon(g, frame + j, x, y, anchor);
            }
            else
            {
                drawIcon(g, frame + j + offset, x, y, anchor);
            }

            x += dx;
            y += dy;
        }
    }

    static void drawIconRow(Graphics g, int x, int y, int dx, int dy, int frame, int count, int step, int active, int offset, int anchor)
    {
        resetClip(g);

        AnimatedSprite a = hud;

        for (int i = 0; i < count; i++)
        {
            a.drawFrame(g, frame + (i * step) + ((i == active) ? offset : 0), x, y, anchor);
            x += dx;
            y += dy;
        }
    }

    static void drawSkillRow(Graphics g, int x, int y, int dx, int dy, AnimatedSprite a, int frame, int count, int step, int active, int offset)
    {
        resetClip(g);

        for (int i = 0; i < count; i++, x += dx, y += dy)
        {
            a.drawPiecesAt(g, x, y, frame + (i * step) + ((i == active) ? offset : 0));
        }
    }

    static void drawStatBar(Graphics g, int stat, AnimatedSprite a, int x, int y)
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

    static void drawStatusIcons(Graphics g, AnimatedSprite a)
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

    static void drawLabelBox(Graphics g, AnimatedSprite a, int x, int y)
    {
        hud.draw(g, 29, x, y);
        drawNumber(g, 40, false, a.stats[14] + 1, x + 30, y + 1, 24);
    }

    static void drawItemList(Graphics g, Cell cell, int textBase, int count, int active, int mode, int x, int y, int textOffset, int rowHeight, int textWidth, int textScroll)
    {
        String label = "";

        // Drawing stops after count rows, at the end of the list, or at an entry whose index is
        // below -1.
        for (int j = 0; (j < count) && (cell != null) && (cell.key >= -1); j++, y += rowHeight)
        {
            int color = cell.extra;
            int textShift;

            if (active == j)
            {
                // The active row is drawn in red (0xFF0000) and shifted by textScroll.
                color = 16711680;
                textShift = textScroll;
            }
            else
            {
                textShift = 0;
            }

            switch (mode)
            {
                case 0:
                    label = "" + cell.value;
                    break;

                case 1:
                    label = "" + skillTable[cell.key][2];
                    break;

                case 2:
                    // Mode 2 shows the value for the next level. It shows "--" when the current
                    // level's value is higher than the next one.
                    label = "" + skillTable[cell.key + 1][17];

                    if (skillTable[cell.key][17] > skillTable[cell.key + 1][17])
                    {
                        label = "--";
                    }

                    break;
            }

            if (cell.key >= 0)
            {
                drawTextAtWithFlags(g, cell.key + textBase, x, y, textWidth, GameScreen.lineHeight, 20, color, color, 0, textShift);
                drawOutlinedText(g, label, x + textOffset, y, 24, color, color);
            }
            else
            {
                drawLabel(g, 1439, x, y, 20, color, color);
            }

            cell = cell.next;
        }
    }

    static void updateBattle(Graphics g, Command cmd)
    {
        if (activeDialog != null)
        {
            activeDialog.update();
        }

        if (activeDialog == null)
        {
            counters[1]--;

            if (counters[1] > 0)
            {
                activeDialog = Widget.popPool();

                activeDialog.setScreen(counters[counters[1] - 1]);
                activeDialog.hasDialog = true;
                activeDialog.activateDefault();
            }
            else
            {
                cmd.state = 3;
            }
        }
    }

    static void clearScreen(Graphics g, Widget w)
    {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
    }

    static void drawPair(Graphics g, Widget w, int firstIcon, int secondIcon, int x, int secondX, int y, int anchor)
    {
        if (firstIcon >= 0)
        {
            drawIcon(g, firstIcon, x, y, anchor);
        }

        if (secondIcon >= 0)
        {
            drawIcon(g, secondIcon, secondX, y, anchor);
        }
    }

    /**
     * The four 1-pixel offset copies in outlineColor make an outline. The main text is drawn last
     * so it sits on top. No outline is drawn when the two colors are equal.
     */
    static void drawOutlinedText(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor)
    {
        if (color != outlineColor)
        {
            g.setColor(outlineColor);
            g.drawString(str, x + 1, y, anchor);
            g.drawString(str, x, y + 1, anchor);
            g.drawString(str, x - 1, y, anchor);
            g.drawString(str, x, y - 1, anchor);
        }

        g.setColor(color);
        g.drawString(str, x, y, anchor);
    }

    /**
     * Lines are cut every charsPerLine characters, not at word breaks. When max is 0 or less,
     * enough lines are drawn to cover the string. For example, 25 characters at a width of 10 give
     * 3 lines.
     */
    static void drawWrappedText(Graphics g, String str, int x, int y, int anchor, int color, int outlineColor, int charsPerLine, int start, int max)
    {
        int end = str.length();

        // by default draw enough lines to cover the whole string
        if (max <= 0)
        {
            max = end / charsPerLine + 1;
        }

        for (int j = 0; (j < max) && (start < end); j++, start += charsPerLine)
        {
            // The last line is shortened so drawSubstring does not read past the end of the
            // string.
            if (start + charsPerLine >= end)
            {
                charsPerLine = end - start;
            }

            // draw text outline on four sides if the colors differ
            if (color != outlineColor)
            {
                g.setColor(outlineColor);
                g.drawSubstring(str, start, charsPerLine, x - 1, y + lineHeight * j, anchor);
                g.drawSubstring(str, start, charsPerLine, x + 1, y + lineHeight * j, anchor);
                g.drawSubstring(str, start, charsPerLine, x, lineHeight * j + y - 1, anchor);
                g.drawSubstring(str, start, charsPerLine, x, lineHeight * j + y + 1, anchor);
            }

            g.setColor(color);
            g.drawSubstring(str, start, charsPerLine, x, y + lineHeight * j, anchor);
        }
    }

    static void drawClippedText(Graphics g, String str, int x, int y, int w, int h, int anchor, int color, int outlineColor, int align, int offset)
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
                drawOutlinedText(g, str, x - offset, y, anchor, color, outlineColor);
                break;

            case 1:
                // The characters per line come from the box width divided by charWidth.
                drawWrappedText(g, str, x, y - offset, anchor, color, outlineColor, w / charWidth, 0, 0);
                break;
        }

        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    static void setActionAnimation(Command cmd)
    {
        AnimatedSprite a = battleUnits[cmd.params[0]];

        a.looping = false;

        // The animation depends on stats[18]. For kinds 0, 2 and 4 it changes only when
        // cmd.data[6] is positive.
        switch (a.stats[18])
        {
            case 0:
            case 2:
            case 4:
                if (cmd.data[6] > 0)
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
            slotValues[w.screenId] = 0;
            soundEnabled = true;
        }
        else if (inRect(295, secondButtonY, 50, 50))
        {
            slotValues[w.screenId] = 1;
            soundEnabled = false;
        }

        if (w.action == -1)
        {
            w.dismissHide();
        }
        else
        {
            if (w.pendingResult >= 0)
            {
                if (w.pendingResult == 0)
                {
                    soundEnabled = true;
                }
                else
                {
                    soundEnabled = false;
                }
            }

            if (soundEnabled)
            {
                startMusic(currentMusic);
            }
            else
            {
                stopMusic();
            }
        }
    }

    /**
     * Each reward is added as three values: an item id offset by category, the amount currently
     * held (0 if none is held), and the amount needed. Entries with a negative index are skipped.
     */
    static void listRequirements(Widget w, int index)
    {
        Cell held = null;

        w.code = index;
        w.dataCount = 0;

        for (int i = 0; i <= 8; i += 2)
        {
            int itemId = normalizeTileIndex(buildingData[index][i]);

            if (itemId >= 0)
            {
                int kind = mapTileType(buildingData[index][i]);
                int amount = buildingData[index][i + 1];

                switch (kind)
                {
                    case 0:
                        w.addData(itemId + 0);
                        held = slots[0].findByKey(itemId);
                        break;

                    case 1:
                        w.addData(itemId + 200);
                        held = slots[2].findByKey(itemId);
                        break;

                    case 5:
                        w.addData(itemId + 1093);
                        held = slots[6].findByKey(itemId);
                        break;

                    case 6:
                        w.addData(itemId + 1334);
                        held = slots[8].findByKey(itemId);
                        break;
                }

                if (held == null)
                {
                    w.addData(0);
                }
                else
                {
                    w.addData(held.value);
                }

                w.addData(amount);
            }
        }

        // The last two reward pairs name resources. Kind 5 is skipped entirely.
        for (int i = 10; i <= 12; i += 2)
        {
            int kind = buildingData[index][i];
            if (kind == 5) continue;
            int amount = buildingData[index][i + 1];

            switch (kind)
            {
                case 0:
                    w.addData(1367);
                    w.addData(resources[0]);
                    break;

                case 1:
                    w.addData(1368);
                    w.addData(resources[1]);
                    break;

                case 2:
                    w.addData(1369);
                    w.addData(resources[2]);
                    break;

                case 4:
                    w.addData(1373);
                    w.addData(resources[6]);
                    break;

                default:
                    break;
            }

            w.addData(amount);
        }
    }

    /**
     * The widget height is the wrapped text height plus 10 plus padding, and the widget is centred
     * on y = 180. For example, n = 40 and padding = 6 give a height of 56 and y = 152.
     */
    static void setupSlot(Widget w, int textId, int padding)
    {
        int n = measureText(getString(textId), w.bounds[WIDTH] - 10, 1);

        w.code = textId;
        w.setTextExtent(n);
        w.bounds[HEIGHT] = n + 10 + padding;
        w.bounds[TOP] = 180 - (w.bounds[HEIGHT] >> 1);
    }

    /**
     * If the source list is empty, the destination is set to unit -1 with a count of 0.
     */
    static void copyCursor(Widget src, Widget dst)
    {
        if (src.head != null)
        {
            int row = src.head.key;

            dst.code = row;
            dst.itemCount = src.head.value;
            dst.data[0] = checkEventConditions(row) && meetsRequirements(row) ? 1 : 0;
        }
        else
        {
            dst.code = -1;
            dst.itemCount = 0;
        }
    }

    /**
     * A negative listIndex leaves the widget with an empty list.
     */
    static void linkCursor(Widget widget, Widget list, int listIndex)
    {
        if (listIndex >= 0)
        {
            list.head = slots[listIndex].next;
        }
        else
        {
            list.head = null;
        }

        list.selected = list.head;
        list.scrollOffset = 0;

        slotValues[widget.screenId] = 0;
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
    static void writeLong(byte[] b, int offset, long value)
    {
        for (int i = 0; i < 8; i++)
        {
            b[offset + (7 - i)] = (byte) (255L & value);

            value = value >>> 8;
        }
    }

    /**
     * This is the 2-byte big-endian form. 0x1234 gives b[offset] = 0x12 and b[offset + 1] = 0x34.
     */
    static void writeShort(byte[] b, int offset, short s)
    {
        for (int j = 0; j < 2; j++)
        {
            b[offset + (1 - j)] = (byte) (s & 255);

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
            dataStream = new DataInputStream(GameScreen.class.getResourceAsStream(filename));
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
    final static int[][] readIntArray2D(DataInputStream in)
    {
        int cols = readValue(in, 1);
        int rows = readValue(in, 1);
        int[][] table = new int[rows][cols];
        byte[] colSizes = new byte[cols];

        try
        {
            in.read(colSizes);
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
        }

        for (int i = 0; i < cols; i++)
        {
            for (int j = 0; j < rows; j++)
            {
                // The width code picks how readValue reads each cell. A code other than 0, 1 or 2
                // leaves that cell at 0.
                switch (colSizes[i])
                {
                    case 0:
                        table[j][i] = readValue(in, 0);
                        break;

                    case 1:
                        table[j][i] = readValue(in, 1);
                        break;

                    case 2:
                        table[j][i] = readValue(in, 2);
                        break;
                }
            }
        }

        return table;
    }

    /**
     * Every entry is set to -1, which latchKeys turns into 0 on its next pass.
     */
    static void resetKeys()
    {
        for (int i = 0; i < keyCounters.length; i++)
        {
            keyCounters[i] = -1;
        }
    }

    /**
     * keyState takes each entry before it is advanced. A negative entry becomes 0, and a positive
     * one counts up each pass until it reaches 126.
     */
    static void latchKeys()
    {
        for (int j = 0; j < 20; j++)
        {
            keyState[j] = keyCounters[j];

            if (keyCounters[j] != 0)
            {
                if (keyCounters[j] < 0)
                {
                    keyCounters[j] = 0;
                }
                else if (keyCounters[j] < 126)
                {
                    keyCounters[j]++;

                    if (j >= 262144)
                    {
                        keyCounters[j] *= -1;
                    }
                }
            }
        }
    }


    static void clearKeyStates()
    {
        // Both arrays must hold at least 20 entries.
        for (int index = 0; index < 20; ++index)
        {
            keyState[index] = 0;
            keyCounters[index] = 0;
        }
    }

    /**
     * Slot 0 is skipped. A negative key state in slots 1 to 19 counts as pressed.
     */
    static final boolean hasPressedKey()
    {
        for (int index = 1; index < 20; ++index)
        {
            if (keyState[index] < 0)
            {
                return true;
            }
        }

        return false;
    }

    static final void closePakStream()
    {
        try
        {
            // chunkCount and chunkSizes are only reset when close succeeds; on an IOException they
            // keep their old values.
            dataStream.close();
            dataStream = null;
            chunkCount = 0;
            chunkSizes = null;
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
            loadData("/script.pak");
            // The scene id picks which chunk of the pak holds this scene's script tables.
            loadChunk(sceneId);

            loadStream = dataStream;

            // Sections are read as parallel tables in a fixed order: frame sizes, kinds, types,
            // frame counts, frames, then arguments. Reading any table out of order shifts every
            // later value.
            sectionCount = readValue(loadStream, 1);

            commandOffsets = new int[sectionCount];
            triggerKinds = new int[sectionCount];
            sectionTypes = new byte[sectionCount];
            waitTargets = new int[sectionCount];
            waitAttributes = new int[sectionCount];
            waitValues = new int[sectionCount];
            sectionActors = new short[sectionCount];
            // One extra entry so sectionStarts[i + 1] - sectionStarts[i] gives the frame count of
            // section i, including the last one.
            sectionStarts = new int[sectionCount + 1];
            sectionStates = new int[sectionCount];
            initSection = -1;

            for (int index = 0; index < sectionCount; ++index)
            {
                sectionActors[index] = (short) readValue(loadStream, 1);
            }

            for (int index = 0; index < sectionCount; ++index)
            {
                triggerKinds[index] = readValue(loadStream, 0);

                // A section of kind 4 becomes the active script. If several have kind 4, the last
                // one read wins; if none does, initSection stays -1.
                if (triggerKinds[index] == 4)
                {
                    initSection = index;
                    sectionStates[initSection] = 0;
                }
            }

            for (int index = 0; index < sectionCount; ++index)
            {
                sectionTypes[index] = (byte) readValue(loadStream, 0);
            }

            int totalFrames = 0;

            // Running prefix sum of frame counts. For counts 3, 2, 4 this gives starts 0, 3, 5 and
            // a total of 9.
            for (int index = 0; index < sectionCount; ++index)
            {
                sectionStarts[index] = totalFrames;
                totalFrames = readValue(loadStream, 1) + totalFrames;
            }

            sectionStarts[sectionCount] = totalFrames;
            commandOpcodes = new short[totalFrames];
            argStartTable = new short[totalFrames];

            for (int index = 0; index < totalFrames; ++index)
            {
                commandOpcodes[index] = (short) readValue(loadStream, 1);
            }

            // Each frame's arguments start where the previous frame's arguments end
            short argOffset = 0;

            for (int index = 0; index < totalFrames; ++index)
            {
                argStartTable[index] = argOffset;
                // Each frame value indexes argCounts, so a frame value outside that table
                // throws and aborts the whole load.
                argOffset += argCounts[commandOpcodes[index]];
            }

            // The argument pool is sized from the opcode counts just summed, so it must be read
            // after commandOpcodes is complete.
            argTable = new short[argOffset];

            for (int index = 0; index < argTable.length; ++index)
            {
                argTable[index] = (short) readValue(loadStream, 1);
            }

            // The stream is closed before the sections are prepared, so prepareSection cannot read
            // from the pak.
            closePakStream();

            loadStream = null;

            for (int section = 0; section < sectionCount; ++section)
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
        // commandOpcodes, argTable and argStartTable are not cleared here and stay in memory.
        commandOffsets = null;
        triggerKinds = null;
        sectionTypes = null;
        waitTargets = null;
        waitAttributes = null;
        waitValues = null;
        sectionActors = null;
        sectionStarts = null;
        sectionStates = null;
        cachedSpriteCount = 0;

        for (int index = 0; index < 8; ++index)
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
            if (timerStates[index] == 1)
            {
                if (timerStarts[index] > 0)
                {
                    --timerValues[index];
                }
                else
                {
                    ++timerValues[index];
                }

                // A negative bind index leaves the counter unbound; otherwise the counter value is
                // mirrored into dataTable every tick.
                if (timerBindings[index] >= 0)
                {
                    dataTable[timerBindings[index]] = timerValues[index];
                }
            }
        }
    }

    static void updateSprites()
    {
        actorCount = 0;
        bulletCount = 0;

        // Every actor is updated, but only visible ones with attribute 1 set to 1 and a sheet
        // other than 10 are queued for drawing. Attribute 1 is read before the update, so
        // visibility lags one tick.
        for (int index = 0; index < actors.length; ++index)
        {
            AnimatedSprite actor = actors[index];

            if (actor.attributes[1] == 1 && actor.sheet != 10 && actor.collidesWith(scrollX, scrollY, viewWidth, viewHeight))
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

            if (actor.attributes[1] == 1 && actor.collidesWith(scrollX, scrollY, viewWidth, viewHeight))
            {
                addToSortedList(actor);
            }
        }

        for (int member = 0; member < party.length; ++member)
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
                snapPartyToLeader();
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
        joinedCount = 0;
        activeCount = 0;

        // The index arrays hold at most 4 flagged and 3 active members, so four members with
        // attribute 13 set to 1 would overflow activeSlots.
        for (int member = 0; member < 4; ++member)
        {
            if ((party[member].attributes[12] & 1) != 0)
            {
                joinedMembers[joinedCount] = member;
                ++joinedCount;
            }

            if (party[member].attributes[13] == 1)
            {
                activeSlots[activeCount] = member;
                ++activeCount;
            }
        }
    }

    static int nextSpawnSlot()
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

    static void snapPartyToLeader()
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

    static void placePortrait()
    {
        int posY = 0;

        if (portraitSpriteIndex >= 0)
        {
            int posX;

            switch (portraitSide)
            {
                // Column 0 also moves the animation on by 5, which is added again on every call.
                case 0:
                    portraitAnimation += 5;
                    posX = 0;
                    break;

                case 1:
                    posX = 320;
                    break;

                case 2:
                    posX = VIEW_W;
                    break;

                default:
                    posX = 0;
                    break;
            }

            // Row 3 and any other row value keep posY at 0, the top of the screen.
            switch (portraitRow)
            {
                case 3:
                    posY = 0;
                    break;

                case 4:
                    // Centers the panel vertically on the 360-pixel-tall screen: 180 minus half
                    // the panel height.
                    posY = 180 - (panelHeight >> 1);
                    break;

                case 5:
                    posY = VIEW_H - panelHeight;
                    break;

                default:
                    break;
            }

            portraitSprites[portraitSpriteIndex].setPosition(posX, posY);
            portraitSprites[portraitSpriteIndex].setAnimation(portraitAnimation);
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
                sprite.equippedItems[slot] = -1;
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
            sprite.stats[13] = levelTable[member][0][11];
            sprite.stats[25] = heroTable[member][5];
        }
    }

    static void loadTouchPad()
    {
        if (touchPadImage == null)
        {
            try
            {
                touchPadImage = Image.createImage("/png96");
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }

            // The sprite is still created if the image load failed, and then it holds a null
            // image.
            touchPadSprite = new AnimatedSprite(96, 96, 0, touchPadImage, true);
            touchPadSprite.looping = true;
        }
    }

    static void unloadTouchPad()
    {
        if (touchPadImage != null)
        {
            touchPadImage = null;
            touchPadSprite.releaseResources();
            touchPadSprite = null;
        }
    }

    static void drawSceneLabel()
    {
        String label = "SCN:" + sceneId;
        // The label sits on the bottom line of the 360-pixel-tall screen, with 2 pixels of
        // padding.
        int top = VIEW_H - (lineHeight + 2);
        int width = font.stringWidth(label) + 2;

        drawHighlight(graphics, 0, 0, top, width, lineHeight + 2);
        graphics.setColor(16777215);
        graphics.drawString(label, 0, top, 20);
    }

    static void drawMemoryStats()
    {
        drawHighlight(graphics, 0, 0, VIEW_H - lineHeight * 4, 80, lineHeight * 4);
        graphics.setColor(16777215);

        long totalMemory = Runtime.getRuntime().totalMemory();
        long freeMemory = Runtime.getRuntime().freeMemory();

        graphics.drawString("" + usedMemory, 0, VIEW_H - lineHeight * 4, 20);
        graphics.drawString("" + (totalMemory - freeMemory), 0, VIEW_H - lineHeight * 3, 20);
        graphics.drawString("" + totalMemory, 0, VIEW_H - lineHeight * 2, 20);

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
            graphics.drawString("" + 1000 / delay, 0, VIEW_H - lineHeight, 20);
        }
    }

    static void runStateStep() throws IOException
    {
        // Each call runs one loading step and then advances loadStep, spreading the battle setup
        // over 13 frames.
        switch (loadStep)
        {
            case 0:
                if (soundEnabled)
                {
                    stopMusic();
                }

                battleHudLayers = 0;
                spawnCount = 0;
                actorQueueLen = 0;
                resultEventCount = 0;
                resultEventIndex = 0;
                turnCounter = 0;

                clearCounters();
                break;

            case 1:
                if (tileImages != null)
                {
                    // Only the first layerCount tile images are dropped.
                    for (int index = 0; index < layerCount; ++index)
                    {
                        tileImages[index] = null;
                    }
                }

                releaseBackBuffer();
                break;

            case 2:
                if (battleBoard == null)
                {
                    battleBoard = Widget.popPool();
                    battleBoard.setScreen(41);
                    battleBoard.visible = true;
                }

                if (messageBox == null)
                {
                    messageBox = Widget.popPool();
                    messageBox.setScreen(0);
                    battleBoard.addChild(messageBox);
                }

                if (targetSelector == null)
                {
                    targetSelector = Widget.popPool();
                    targetSelector.setup(40, 0, 0, 0, 0, true);
                }

                // This step creates a new panel and adds it to battleBoard every time it runs.
                pendingScriptSection[0] = -1;
                Widget panel = Widget.popPool();
                panel.setScreen(52);
                panel.code = 0;
                panel.visible = false;
                battleBoard.addChild(panel);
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
                fadeTimer = 0;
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
                    AnimatedSprite sprite = battleUnits[slot];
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
                    unitEffects[slot].finished = true;
                    unitEffects[slot].looping = false;
                    unitEffects[slot].setPosition(battleUnits[slot].anchorX, battleUnits[slot].anchorY);
                }

                screenEffect.finished = true;
                screenEffect.looping = false;
                screenEffect.setPosition(320, 180);
                break;

            case 10:
                actorCount = 0;
                bulletCount = 0;

                // The sorted list is rebuilt only from the spawned battle sprites.
                for (int index = 0; index < spawnCount; ++index)
                {
                    addToSortedList(battleUnits[index]);
                }

                resetTurnState();
                break;

            case 11:
                loadBattlePak();
                System.out.println("载入战斗背景资源");
                break;

            case 12:
                turnNumber = -1;
                clearSelectedActor();
                battleBoard.visible = false;
                setStage(12);
                setLoadMode((byte) 3);

                if (soundEnabled)
                {
                    // The break skips stopMusic, so music is stopped only when sound is off.
                    startMusic(sceneMusic[1]);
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
        Cell tail = slots[5];
        Cell cell = slots[0].next;
        Cell following = cell;

        while (cell != null)
        {
            // A unit with state 0 or 1 is moved, and every other unit stays in list 0.
            if (itemData[cell.key][5] != 1 && itemData[cell.key][5] != 0)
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
                    imageCache[sheet] = Image.createImage("/png" + sheet);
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
                    imageCache[sheet] = Image.createImage("/png" + sheet);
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
            preBattleLevels[member] = source.stats[14];

            if (source.attributes[13] == 1)
            {
                // The slot index depends on spawnCount, so it must be taken before spawnCount is
                // incremented.
                int slot = nextSpawnSlot();
                AnimatedSprite target = battleUnits[slot];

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
                target.skillList.next = source.skillList.next;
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

    static byte toggleLineUp(int member)
    {
        int state = 1;
        AnimatedSprite sprite = party[member];

        if (sprite.attributes[13] == 1)
        {
            // An active member is turned inactive only when another is active too, so the last
            // active member cannot be removed.
            if (activeCount > 1)
            {
                party[member].attributes[13] = 0;
                state = 0;
            }
        }
        else if ((sprite.attributes[12] & 2) != 0)
        {
            state = 3;
        }
        else if (activeCount > 2)
        {
            state = 2;
        }
        else
        {
            sprite.attributes[13] = 1;
            state = 0;
        }

        return (byte) state;
    }

    static void drawTimerFrame(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        drawItemList(g, w.selected, 1334, w.itemCount, slotValues[w.screenId] - w.scrollOffset, -1, x + 5, y + 8, 0, lineHeight, 125, w.textScroll);
    }

    static void advanceAnimation(Widget w)
    {
        if (hasOneFlag(264224))
        {
            ++w.textScroll;
            // The frame wraps at textExtent, so textExtent must not be zero.
            w.textScroll %= w.textExtent;
        }
    }

    static void queueValue(int value)
    {
        // No bounds check is made: a 65th value throws, because the queue holds 64.
        valueQueue[queueSize] = value;
        ++queueSize;
    }

    static void drawSpriteOverlay(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];

        if (w.code >= 0)
        {
            drawTextAtWithFlags(g, w.code + 1307, x + 5, y + 5, 20 + 176, 20 + 45, 20, 0, 0, 1, w.textScroll);
        }

        int piece;

        if (w.itemCount > 1)
        {
            piece = 2;
        }
        else if (w.data[0] == 1)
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
        latchKeys();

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
                    pressKey(6);
                }
                else if (inRect(560, 290, 80, 70))
                {
                    pressKey(7);
                }

                // If both keys are pressed in the same frame, the first one, which turns sound on,
                // wins.
                if (hasOneFlag(262144))
                {
                    soundEnabled = true;
                    setMode((byte) 6);
                    break;
                }

                if (hasOneFlag(524288))
                {
                    soundEnabled = false;
                    setMode((byte) 6);
                }
                break;

            case 5:
                updateLogo();
                break;

            case 6:
                returnToTitleStep();
                break;

            case 7:
                if (activeDialog != null)
                {
                    activeDialog.update();
                    break;
                }

                if (titleMenu != null)
                {
                    titleMenu.update();
                }
                break;

            case 8:
                loadSceneStep();
                break;

            case 10:
                sceneId = savedSceneId;
                sceneLoadFlags = 6;
                setMode((byte) 8);
                break;

            case 11:
                updateGame();
                break;

            case 13:
                if (hasOneFlag(1048575))
                {
                    setMode((byte) 6);
                }
                break;

            case 14:
                if (inRect(0, 290, 80, 70))
                {
                    pressKey(6);
                }

                if (hasOneFlag(264224))
                {
                    setMode((byte) 6);
                }
                break;

            case 16:
                updatePauseScreen();
                break;

            case 17:
                stopGame();
                break;

            case 19:
                if (activeDialog != null)
                {
                    activeDialog.update();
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
                boolean touched = inRect(0, 0, VIEW_W, VIEW_H);

                if (portraitSpriteIndex >= 0)
                {
                    portraitSprites[portraitSpriteIndex].advanceAnimation();
                }

                switch (pendingMenu)
                {
                    case 0:
                        if (hasOneFlag(64))
                        {
                            textOverlayDone = 1;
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
                                textOverlayDone = 1;
                            }
                            else
                            {
                                textOverlayDone = 0;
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
                boolean touched = inRect(0, 0, VIEW_W, VIEW_H);
                int state = advanceState(touched);

                if (state == 0)
                {
                    --delayTimer;
                }

                // The menu closes on a tap once the state has reached 0, or when the countdown
                // runs out.
                if (touched && state == 0 || delayTimer <= 0)
                {
                    textOverlayDone = 1;
                }
                break;
            }

            case 2:
            {
                // Rows begin below the title bar inside a panel centered on the 360-pixel-tall
                // screen.
                int rowY = 180 - (choicePanelHeight >> 1) + (choiceHeaderHeight + 5);

                for (int entry = 0; entry < choiceEntryCount; ++entry)
                {
                    // Each hit box is widened by 1 pixel above and below the entry.
                    if (inRect(8, rowY - 1, 610, entryHeights[entry] + 2))
                    {
                        dataTable[resultSlot] = entry;
                        menuScroll = 0;
                        textOverlayDone = 1;
                        break;
                    }

                    rowY += entryHeights[entry];
                }
                break;
            }

            case 3:
                if (inRect(0, 290, 80, 70))
                {
                    pressKey(6);
                }
                else if (inRect(560, 290, 80, 70))
                {
                    pressKey(7);
                }

                if (rollingText)
                {
                    int step;

                    if (hasPositiveFlag(524288))
                    {
                        step = 4;
                    }
                    else
                    {
                        step = 1;
                    }

                    // Holding both keys scrolls 16 times faster than holding neither.
                    int amount = hasPositiveFlag(264224) ? step * 4 : step;
                    delayTimer -= amount;
                }
                else
                {
                    advanceState(inRect(0, 0, VIEW_W, VIEW_H));

                    if (textBuffer == null)
                    {
                        textOverlayDone = 1;
                    }
                }

                // The menu stays open until the key is held or the timer passes -delayLimit.
                if (!hasPositiveFlag(524288) && delayTimer >= -delayLimit)
                {
                    break;
                }

                textOverlayDone = 1;
                break;

            default:
                break;
        }

        pointerX = -1;
        pointerY = -1;
    }

    static void drawPanel(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];
        int selection = w.code;
        int digitWidth = hud.getFrameWidth(40);
        int rowY = y + listTop;

        drawLabel(g, selection + 1334, x + (width >> 1), y + 15, 17, 16777215, 0);
        drawLabel(g, itemTable[selection][29] + 1576, x + 10, y + subtitleTop, 20, 0, 0);

        // Values come in triples: label, current value, maximum. The current value is drawn in
        // color 255 once it reaches the maximum.
        for (int row = 0; row < w.dataCount; row += 3)
        {
            int color;

            if (w.data[row + 1] >= w.data[row + 2])
            {
                color = 255;
            }
            else
            {
                color = 0;
            }

            drawLabel(g, w.data[row], x + 20, rowY, 20, color, color);
            // The maximum is drawn right-aligned first, so its width places the separator and the
            // current value to its left.
            int numberWidth = drawNumber(g, 40, false, w.data[row + 2], x + width - 20, rowY + 15, 24) * digitWidth;
            hud.draw(g, 30, x + width - numberWidth - 24, rowY + 15);
            drawNumber(g, 40, false, w.data[row + 1], x + width - numberWidth - 25, rowY + 15, 24);
            rowY += lineHeight;
        }
    }


	static void drawCurrentScreen() {
		switch (GameScreen.currentMode) {
		case 0:
		case 1: {
			drawLoadingScreen(graphics);
			break;
		}
		case 3: {
			drawLoadingScreen(graphics);
			break;
		}
		case 4: {
			drawSoundPrompt();
			break;
		}
		case 5: {
			drawOverlay(graphics);
			break;
		}
		case 6: {
			drawHeader(graphics);
			break;
		}
		case 7: {
			drawTitleMenu(graphics);
			break;
		}
		case 8: {
			drawTitle(graphics);
			break;
		}
		case 11: {
			drawScene(graphics);
			break;
		}
		case 13: {
			drawHighlight(graphics, 0, 0, 0, VIEW_W, VIEW_H);
			break;
		}
		case 14: {
			drawMessageScreen(graphics);
			break;
		}
		case 16:
			drawPausedScreen();
			break;
		case 19: {
			if (activeDialog != null) {
				activeDialog.paint(graphics);
			}
			break;
		}
		}

	}

	/**
	 * Rebuilds derived stats from the level row of levelTable plus item and permanent bonuses.
	 * stats[14] is the level index.
	 */
	static void updateActorStats(final int member) {
		final AnimatedSprite sprite = GameScreen.party[member];
		final int level = GameScreen.party[member].stats[14];
		final int[] bonus = new int[9];
		for (int equipSlot = 0; equipSlot < 3; ++equipSlot) {
			final int itemId = GameScreen.party[member].equippedItems[equipSlot];
			if (itemId >= 0) {
				// Each item row holds five (stat, amount) pairs at columns 1..10. Stat id 8 is
				// skipped, which also keeps the write inside the nine-entry bonus array.
				for (int pair = 1; pair <= 9; pair += 2) {
					if (GameScreen.equipData[itemId][pair] != 8) {
						bonus[GameScreen.equipData[itemId][pair]] += GameScreen.equipData[itemId][pair + 1];
					}
				}
			}
		}
		sprite.stats[0] = GameScreen.levelTable[member][level][2];
		// stats[2] takes the next level's value, or repeats the current one at the last level.
		sprite.stats[2] = ((level + 1 < GameScreen.levelTable[member].length) ? GameScreen.levelTable[member][level + 1][2]
				: GameScreen.levelTable[member][level][2]);
		sprite.stats[1] = Math.min(sprite.stats[1], sprite.stats[2]);
		sprite.stats[5] = GameScreen.levelTable[member][level][3] + bonus[0] + sprite.buffers[0];
		sprite.stats[6] = GameScreen.levelTable[member][level][4] + bonus[1] + sprite.buffers[1];
		sprite.stats[7] = GameScreen.levelTable[member][level][5] + bonus[2] + sprite.buffers[2];
		sprite.stats[8] = GameScreen.levelTable[member][level][6] + bonus[3] + sprite.buffers[3];
		sprite.stats[9] = GameScreen.levelTable[member][level][7] + bonus[4] + sprite.buffers[4];
		sprite.stats[10] = GameScreen.levelTable[member][level][8] + bonus[5] + sprite.buffers[5];
		sprite.stats[11] = GameScreen.levelTable[member][level][9] + bonus[6] + sprite.buffers[6];
		sprite.stats[12] = GameScreen.levelTable[member][level][10] + bonus[7] + sprite.buffers[7];
		// Current values are clamped to the new maxima so an unequip cannot leave them above cap.
		sprite.stats[3] = Math.min(sprite.stats[3], sprite.stats[5]);
		sprite.stats[4] = Math.min(sprite.stats[4], sprite.stats[6]);
	}

	static void drawPartyList(final Graphics canvas, final Widget widget) {
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		int rowY = y + GameScreen.headerOffset + GameScreen.lineHeight;   // below the header row
		GameScreen.drawLabel(canvas, 1334 + widget.code, x + (w >> 1), y + 10, 17, 0, 0);
		GameScreen.drawLabel(canvas, 1520, x + 10, y + GameScreen.headerOffset, 20, 0, 0);
		// Entries come in pairs of label id and value, so dataCount counts both halves.
		for (int k = 0; k < widget.dataCount; k += 2) {
			GameScreen.drawLabel(canvas, widget.data[k], x + 10, rowY, 20, 0, 0);
			drawOutlinedText(canvas, "" + widget.data[k + 1], x + w - 10, rowY, 24, 0, 0);
			rowY += GameScreen.lineHeight;
		}
	}

	private static void drawSoundPrompt() {
		// 屏幕底色为黑色
		drawHighlight(graphics, 0, 0, 0, VIEW_W, VIEW_H);
		GameScreen.drawLabel(graphics, 1470, 320, 180, 33, 16777215, 16777215);
		GameScreen.drawLabel(graphics, 1443, GameScreen.leftSoftKeyX, GameScreen.softKeyY, 20, 16777215, 16777215);
		GameScreen.drawLabel(graphics, 1444, GameScreen.rightSoftKeyX, GameScreen.softKeyY, 24, 16777215, 16777215);

	}

	/**
	 * Keeps turnOrder sorted by stats[24] in descending order. A new unit goes before the first
	 * entry it strictly beats, so it lands after any equal entries.
	 */
	static void insertTurnOrder(final int unit) {
		final AnimatedSprite sprite = GameScreen.battleUnits[unit];
		for (int pos = 0; pos < GameScreen.turnOrderCount; ++pos) {
			if (sprite.stats[24] > GameScreen.battleUnits[GameScreen.turnOrder[pos]].stats[24]) {
				// 将后面的项依次后移一位
				for (int k = Math.min(GameScreen.turnOrderCount, GameScreen.turnOrder.length - 1); k > pos; --k) {
					GameScreen.turnOrder[k] = GameScreen.turnOrder[k - 1];
				}
				GameScreen.turnOrder[pos] = (byte) unit;
				++GameScreen.turnOrderCount;
				return;
			}
		}
		// The unit beat no entry, so it is appended. This assumes turnOrderCount < 6.
		GameScreen.turnOrder[GameScreen.turnOrderCount] = (byte) unit;
		++GameScreen.turnOrderCount;
	}

	static void drawMenuForState(final Graphics canvas, final Widget widget) {
		final int cellId = widget.head.key;
		switch (GameScreen.battleMode) {
		case 0: {
			GameScreen.drawLabel(canvas, cellId + 1289, 320, 30, 17, 0, 16777215);
			drawTextAt(canvas, cellId + 1296, 320, 70, 17, 0, 16777215, 20, 0, 0);
			GameScreen.drawSoftKeys(canvas, 1443, 1444, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		case 3: {
			GameScreen.drawLabel(canvas, 1552, 320, 60, 33, 0, 0);
			if (GameScreen.effectTable[widget.head.key][11] == 1) {
				drawTextAt(canvas, 1563, 320, VIEW_H - GameScreen.lineHeight * 2, 33, 0, 16777215, 20, 0, 0);
			}
			drawTextAt(canvas, 1556 + cellId, 320, 100, 17, 0, 0, 20, 0, 0);
			GameScreen.drawSoftKeys(canvas, -1, 1499, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		case 4: {
			GameScreen.drawLabel(canvas, 1553, 320, 120, 33, 0, 0);
			GameScreen.drawSoftKeys(canvas, -1, 1499, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		}
	}

	static void updateMenuInput() {
		GameScreen.processInput();
		if (GameScreen.hudAnimation >= 0) {
			GameScreen.hud.update();
		}
		if (GameScreen.subPanelAnimation >= 0) {
			GameScreen.subPanel.update();
		}
		if (GameScreen.selectedActor == null) {
			return;
		}
		if (GameScreen.hasOneFlag(262144)) {
			openScreen(39, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(128)) {
			openScreen(34, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(32768)) {
			if (GameScreen.dataTable[4] > 0 || GameScreen.dataTable[22] > 0) {
				if (GameScreen.selectedActor.attributes[15] == 1) {
					chooseMove(GameScreen.selectedActor);
				} else {
					markUnitActive(GameScreen.selectedActor);
				}
			} else if (GameScreen.dataTable[3] > 0 && GameScreen.dataTable[4] <= 0) {
				GameScreen.activeDialog = Widget.popPool();
				GameScreen.activeDialog.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
				GameScreen.activeDialog.setBorderStyle(3, 4, 5, 16705994);
				GameScreen.activeDialog.setBorderStyle(3, 4, 5, 16705994);
				GameScreen.activeDialog.timer = 20;
				GameScreen.activeDialog.hasDialog = true;
				GameScreen.setupSlot(activeDialog, 1445, 0);
				GameScreen.activeDialog.activate(20);
				GameScreen.setLoadMode((byte) 4);
			}
		} else if (GameScreen.hasOneFlag(64)) {
			openScreen(59, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(512)) {
			openScreen(46, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(524288) && GameScreen.slots[7].next != null) {
			// The head list is cleared before cloning, so the dialog shows only entries copied by
			// cloneMatchingEntries.
			clearHeadList();
			openScreen(51, 184, 23, 272, 315);
			GameScreen.activeDialog.itemCount = cloneMatchingEntries(-1);
			GameScreen.activeDialog.code = -1;
			GameScreen.activeDialog.head = GameScreen.cellList.next;
			GameScreen.activeDialog.selected = GameScreen.activeDialog.head;
			GameScreen.activeDialog.children[2].setTextExtent(
					measureText(getString(1296 + GameScreen.activeDialog.head.key), 252, 1));
			for (int index = 0; index < GameScreen.activeDialog.itemCount; ++index) {
				final Widget entry = Widget.popPool();
				// Rows are spaced two lines apart, starting 20px below the dialog top.
				entry.setItem(GameScreen.activeDialog.bounds[0], GameScreen.activeDialog.bounds[1] + 20
						+ GameScreen.lineHeight * index * 2, GameScreen.activeDialog.bounds[2],
						GameScreen.lineHeight, 2, index);
				GameScreen.activeDialog.addOverlay(entry);
			}
		}
	}

	/**
	 * Saves the previous stage in previousBattleStage before switching.
	 */
	static void setStage(final int stage) {
		GameScreen.previousBattleStage = GameScreen.battleStage;
		GameScreen.battleStage = stage;
	}

	static void drawPanelItems(final Graphics canvas, final Widget widget) {
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		final int h = widget.bounds[3];
		Cell cell = widget.selected;
		int rowY = y + 20;
		for (int slot = 0; slot < widget.itemCount && cell != null; ++slot) {
			// The selected row is red. Cells whose count exceeds the limit in column 10 of their
			// effect row are drawn in a dim colour, and all others in white.
			final int color = (slot == GameScreen.slotValues[27]) ? 16711680
					: ((cell.value > GameScreen.effectTable[cell.key][10]) ? 12036242 : 16777215);
			GameScreen.drawLabel(canvas, 1289 + cell.key, x + (w >> 1), rowY, 17, color, 0);
			cell = cell.next;
			rowY += GameScreen.lineHeight << 1;
		}
		hud.draw(canvas, 121, x - 24, y + 0);
		hud.drawFrame(canvas, 121, x + w - 16, y + 0, 2);
		hud.drawFrame(canvas, 121, x - 24, y + h - 39, 1);
		hud.drawFrame(canvas, 121, x + w - 16, y + h - 39, 3);
		hud.drawPiecesAt(canvas, x + w, y + h - 38, 69);
	}

	/**
	 * Only team B's count decides the result. The call for the first actor is evaluated for its
	 * side effects only, and its result is discarded.
	 */
	static int checkDuel(final int mode) {
		final AnimatedSprite first = GameScreen.battleUnits[GameScreen.actingUnitIndex];
		final AnimatedSprite second = GameScreen.battleUnits[GameScreen.targetUnitIndex];
		countUnitsOfType(first.stats[15]);
		final int unitsB = countUnitsOfType(second.stats[15]);
		int result = 0;
		switch (unitsB) {
		case 2: {
			if (mode == 1) {
				result = 1;
			}
			break;
		}
		}
		return result;
	}

	static void updateGame() throws IOException {
		GameScreen.touchPadSprite.update();
		GameScreen.updateSound();
		// gameMode selects the per-frame work. Mode 4 runs the dialog until it is cleared, then
		// switches to dialogReturnMode.
		switch (GameScreen.gameMode) {
		case 0: {
			GameScreen.updateTimers();
			GameScreen.updateSections();
			GameScreen.updateSprites();
			GameScreen.updateCamera();
			GameScreen.updateShake();
			GameScreen.clearPendingSelection();
			GameScreen.updateMenuInput();
			break;
		}
		case 1: {
			GameScreen.updateSprites();
			GameScreen.runMenuAction(GameScreen.textOverlay);
			GameScreen.updateShake();
			// Once the animation reports done, switches to the mode queued in textReturnMode.
			if (GameScreen.textOverlayDone != 0) {
				setLoadMode(GameScreen.textReturnMode);
			}
			break;
		}
		case 2: {
			GameScreen.runStateStep();
			break;
		}
		case 3: {
			GameScreen.updateFrame();
			break;
		}
		case 4: {
			if (GameScreen.activeDialog != null) {
				if (updateEvents()) {
					GameScreen.activeDialog.update();
				}
				GameScreen.hud.update();
				break;
			}
			setLoadMode(GameScreen.dialogReturnMode);
			break;
		}
		case 5: {
			GameScreen.tickTimer();
			break;
		}
		case 6: {
			GameScreen.runPendingTasks();
			break;
		}
		}
	}

	static void setUnitsIdle(final int filter) {
		for (int i = 0; i < GameScreen.battleUnitCount; ++i) {
			if (GameScreen.battleUnits[i].attributes[1] == 1 && (GameScreen.battleUnits[i].stats[16] & 0x1) == 0x0
					&& (GameScreen.battleUnits[i].stats[15] & filter) != 0x0) {
				// Units below one third of their maximum (stats[5]) show action 6; the rest show
				// action 0. Units flagged in stats[16] bit 0 are skipped.
				if (GameScreen.battleUnits[i].stats[3] < GameScreen.battleUnits[i].stats[5] / 3) {
					GameScreen.battleUnits[i].setAnimation(6);
				} else {
					GameScreen.battleUnits[i].setAnimation(0);
				}
			}
		}
	}

	/**
	 * Builds a bit mask with one bit per actor. Filter bits clear an actor's bit: 0x20 for actors
	 * flagged in stats[16], 0x4 for anyone other than the active unit, 0x8 for the active unit
	 * itself, 0x1 for a different team, and 0x2 for the same team. Only the first matching rule
	 * applies.
	 */
	static int buildUnitMask(final int filter) {
		final int team = GameScreen.battleUnits[GameScreen.actingUnitIndex].stats[15];
		int mask = 0;
		for (int i = 0; i < GameScreen.battleUnitCount; ++i) {
			final AnimatedSprite sprite = GameScreen.battleUnits[i];
			// Because of the int shift, actors at index 32 and above wrap onto low bits.
			mask |= 1 << i;
			if ((filter & 0x20) != 0x0 && (sprite.stats[16] & 0x1) != 0x0) {
				mask &= ~(1 << i);
			} else if ((filter & 0x4) != 0x0 && i != GameScreen.actingUnitIndex) {
				mask &= ~(1 << i);
			} else if ((filter & 0x8) != 0x0 && i == GameScreen.actingUnitIndex) {
				mask &= ~(1 << i);
			} else if ((filter & 0x1) != 0x0 && GameScreen.battleUnits[i].stats[15] != team) {
				mask &= ~(1 << i);
			} else if ((filter & 0x2) != 0x0 && GameScreen.battleUnits[i].stats[15] == team) {
				mask &= ~(1 << i);
			}
		}
		return mask;
	}

	static int countUnitsInTeam(final int team) {
		int count = 0;
		for (int i = 0; i < GameScreen.battleUnitCount; ++i) {
			if ((GameScreen.battleUnits[i].stats[16] & 0x1) == 0x0 && GameScreen.battleUnits[i].stats[15] == team) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Quits the midlet first, then stops the loop flag.
	 */
	static void stopGame() {
		IMARPG5.instance.destroyApp(true);
		GameScreen.keepRunning = false;
	}

	static int countUnitsOfType(final int type) {
		int count = 0;
		for (int i = 0; i < GameScreen.battleUnitCount; ++i) {
			if (GameScreen.battleUnits[i].stats[15] == type) {
				++count;
			}
		}
		return count;
	}

	private static void updatePauseScreen() {
		if (inRect(560, 290, 80, 70)) {
			pressKey(7);
		}
		if (GameScreen.hasOneFlag(524288)) {
			if (GameScreen.exitRequested) {
				GameScreen.pendingExit = true;
			}
			setMode(GameScreen.resumeMode);
			if (GameScreen.gameMode == 4 || GameScreen.gameMode == 3) {
				GameScreen.dirtyFlag = true;
			}
			if (soundEnabled) {
				startMusic(currentMusic);
			} else {
				stopMusic();
			}
		}
	}

	private static void drawPausedScreen() {
		// 屏幕底色为黑色
		drawHighlight(graphics, 0, 0, 0, VIEW_W, VIEW_H);
		drawOutlinedText(graphics, "游戏已暂停...", (VIEW_W - font.stringWidth("游戏已暂停...")) >> 1, 180, 0,
				16777215, 16777215);
		drawOutlinedText(graphics, "返回", GameScreen.rightSoftKeyX, GameScreen.softKeyY, 24, 16777215,
				16777215);
	}

	/**
	 * Moves backdropOffset by step toward backdropTarget and snaps on overshoot. It clears scrolling
	 * on arrival, and clears fading only when approaching from above.
	 */
	static void stepValueToward(final int step) {
		if (backdropOffset < backdropTarget) {
			backdropOffset += step;
			if (backdropOffset >= backdropTarget) {
				backdropOffset = backdropTarget;
				scrolling = false;
			}
		} else if (backdropOffset > backdropTarget) {
			backdropOffset -= step;
			if (backdropOffset <= backdropTarget) {
				backdropOffset = backdropTarget;
				scrolling = false;
				fading = false;
			}
		}
	}

	/**
	 * Scans until a match. A type with no matching row runs past the table end.
	 */
	static int findUnitIndex(final int unitType) {
		int index = 0;
		// Types 7..10 are looked up by itemData column 16; all others by equipData column 19.
		if (7 <= unitType && unitType <= 10) {
			while (GameScreen.itemData[index][16] != unitType) {
				++index;
			}
		} else {
			while (GameScreen.equipData[index][19] != unitType) {
				++index;
			}
		}
		return index;
	}

	static void bumpLoadStep() {
		try {
			++GameScreen.loadStep;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	static int toIconId(final int kind) {
		int iconId = -1;
		switch (kind) {
		case 0: {
			iconId = 26;
			break;
		}
		case 1: {
			iconId = 27;
			break;
		}
		case 2: {
			iconId = 29;
			break;
		}
		case 3: {
			iconId = 30;
			break;
		}
		case 4: {
			iconId = 28;
			break;
		}
		case 5: {
			iconId = 31;
			break;
		}
		}
		return iconId;
	}

	/**
	 * Performs one loading stage per call so loading can be spread over frames. Steps with no case
	 * still advance, and an exception is printed but the step advances anyway.
	 */
	static void loadNextStep() {
		try {
			switch (GameScreen.loadStep) {
			case 1: {
				Cell.initPool();
				Command.initPool();
				Widget.initPool();
				if (GameScreen.saveSummaries == null) {
					GameScreen.saveSummaries = new int[3][10];
				}
				if (GameScreen.roundStats == null) {
					GameScreen.roundStats = new int[4];
				}
				GameScreen.clearSlots(2);
				if (GameScreen.titleMenu == null) {
					GameScreen.titleMenu = Widget.popPool();
				}
				break;
			}
			case 2: {
				// Empty slots get pooled cells tagged with id -100. Existing ones are kept, so
				// repeated loads reuse them.
				for (int i = 0; i < 9; ++i) {
					if (GameScreen.slots[i] == null) {
						GameScreen.slots[i] = Cell.acquire();
						GameScreen.slots[i].key = -100;
					}
				}
				if (GameScreen.cellList == null) {
					GameScreen.cellList = Cell.acquire();
					GameScreen.cellList.key = -100;
				}
				if (GameScreen.imageCache == null) {
					GameScreen.imageCache = new Image[107];
				}
				break;
			}
			case 3: {
				if (GameScreen.mainImage == null) {
					GameScreen.mainImage = Image.createImage("/png7");
					GameScreen.hud = new AnimatedSprite(7, 7, -1, GameScreen.mainImage, true);
					GameScreen.targetMarker = new AnimatedSprite(7, 7, 2, GameScreen.mainImage, true);
					GameScreen.actionBarMarker = new AnimatedSprite(7, 7, 5, GameScreen.mainImage, true);
					GameScreen.menuPanel = new AnimatedSprite(7, 7, 7, GameScreen.mainImage, true);
				}
				if (GameScreen.pageImage == null) {
					GameScreen.pageImage = Image.createImage("/png65");
					GameScreen.subPanel = new AnimatedSprite(65, 65, -1, GameScreen.pageImage, true);
				}
				Widget.setSprites(GameScreen.hud);
				break;
			}
			case 4: {
				initTextTable();
				loadData("/string.pak");
				loadChunk(0);
				// sceneTextBase records how many strings the base pak supplied, so later string loads
				// can index after them.
				GameScreen.loadStrings(GameScreen.dataStream);
				sceneTextBase = stringCount;
				closePakStream();
				break;
			}
			case 6: {
				if (GameScreen.portraitSprites == null) {
					loadData("/portrait.pak");
					// Only the chunk count is read here; the array is sized to it, and its entries
					// are filled elsewhere.
					GameScreen.portraitSprites = new AnimatedSprite[GameScreen.chunkCount];
					closePakStream();
				}
				break;
			}
			case 7: {
				loadDatabase();
				System.out.println("载入DB数据库");
				break;
			}
			case 8: {
				loadSounds();
				break;
			}
			case 9: {
				loadTouchPad();
				break;
			}
			case 10: {
				syncSaveSlot(false, -1);
				break;
			}
			case 12: {
				initScreenSize();
				break;
			}
			case 13: {
				if (GameScreen.party == null) {
					GameScreen.party = new AnimatedSprite[4];
					for (int i = 0; i < 4; ++i) {
						(GameScreen.party[i] = new AnimatedSprite(i + 0, i + 0, -1)).linked = new AnimatedSprite(
								54, 54, -1);
						GameScreen.party[i].stats = new int[26];
						GameScreen.party[i].modifiers = new int[47];
						GameScreen.party[i].equippedItems = new int[3];
						GameScreen.party[i].buffers = new int[8];
						(GameScreen.party[i].skillList = Cell.acquire()).key = -1;
						GameScreen.party[i].skillList.value = -1;
						// Party start positions come from heroTable, so the database must be loaded
						// first (step 7).
						GameScreen.party[i].setPosition(GameScreen.heroTable[i][0], GameScreen.heroTable[i][1]);
					}
				}
				break;
			}
			case 16: {
				// Step 16 ends loading by switching to mode 4.
				setMode((byte) 4);
				break;
			}
			}
			++GameScreen.loadStep;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Raw tile codes fall into bands: 65535 is empty (2), below 100 is 0, 100..371 is 1, 372..427
	 * is 5, and 428 and above is 6.
	 */
	static int mapTileType(final int code) {
		return (code == 65535) ? 2
				: ((code < 100) ? 0 : ((code < 272 + 100) ? 1 : ((code < 272 + 56 + 100) ? 5 : 6)));
	}

	static void loadMapFile() throws IOException {
		GameScreen.loadStream = new DataInputStream(
				GameScreen.class.getResourceAsStream("/map" + GameScreen.mapIndex + ".bin"));
		GameScreen.layerCount = readValue(GameScreen.loadStream, 0);
		GameScreen.collisionLayer = GameScreen.layerCount - 1;
		GameScreen.layerTilesets = new byte[GameScreen.layerCount];
		GameScreen.tileImages = new Image[GameScreen.layerCount];
		GameScreen.tilesetColumns = new int[GameScreen.layerCount];
		GameScreen.tileIndices = new short[GameScreen.layerCount][];
		GameScreen.tileFlags = new byte[GameScreen.layerCount][];
		for (int layer = 0; layer < GameScreen.layerCount; ++layer) {
			GameScreen.layerTilesets[layer] = (byte) readValue(GameScreen.loadStream, 0);
		}
		GameScreen.mapWidth = readValue(GameScreen.loadStream, 1);
		GameScreen.mapHeight = readValue(GameScreen.loadStream, 1);
		for (int layer = 0; layer < GameScreen.layerCount; ++layer) {
			GameScreen.tileIndices[layer] = new short[GameScreen.mapWidth * GameScreen.mapHeight];
			for (int cell = 0; cell < GameScreen.mapWidth * GameScreen.mapHeight; ++cell) {
				GameScreen.tileIndices[layer][cell] = (short) readValue(GameScreen.loadStream, 1);
			}
		}
		GameScreen.mapMasks = new byte[GameScreen.mapHeight + 1][GameScreen.mapWidth + 1];
		for (int layer = 0; layer < GameScreen.layerCount; ++layer) {
			final int count = (GameScreen.mapWidth * GameScreen.mapHeight >> 2)
					+ ((GameScreen.mapWidth * GameScreen.mapHeight % 4 == 0) ? 0 : 1);
			GameScreen.tileFlags[layer] = new byte[count];
			for (int index = 0; index < count; ++index) {
				GameScreen.tileFlags[layer][index] = (byte) readValue(GameScreen.loadStream, 0);
			}
		}
		try {
			GameScreen.loadStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		GameScreen.loadStream = null;
		System.gc();
	}

	/**
	 * Turns a raw code into an index within its band, using the same limits as mapTileType: 65535
	 * becomes 0, 150 becomes 50, 400 becomes 28, 430 becomes 2. Codes below 100 pass through
	 * unchanged.
	 */
	static int normalizeTileIndex(int tileIndex) {
		if (tileIndex == 65535) {
			tileIndex = 0;
		} else if (tileIndex >= 100) {
			if (tileIndex >= 272 + 100) {
				if (tileIndex >= 272 + 56 + 100) {
					tileIndex = tileIndex - 100 - 272 - 56;
				} else {
					tileIndex = tileIndex - 100 - 272;
				}
			} else {
				tileIndex -= 100;
			}
		}
		return tileIndex;
	}

	/**
	 * The index arrays are replaced with fresh empty arrays before the null-out loops, so those
	 * loops only clear the new, empty slots.
	 */
	static void unloadMapData() {
		GameScreen.layerTilesets = null;
		GameScreen.tilesetColumns = null;
		GameScreen.tileIndices = new short[GameScreen.layerCount][];
		GameScreen.tileFlags = new byte[GameScreen.layerCount][];
		if (GameScreen.tileImages != null) {
			for (int layer = 0; layer < GameScreen.layerCount; ++layer) {
				GameScreen.tileImages[layer] = null;
			}
			GameScreen.tileImages = null;
		}
		if (GameScreen.tileIndices != null) {
			for (int layer = 0; layer < GameScreen.tileIndices.length; ++layer) {
				GameScreen.tileIndices[layer] = null;
			}
			GameScreen.tileIndices = null;
		}
		if (GameScreen.tileFlags != null) {
			for (int layer = 0; layer < GameScreen.tileFlags.length; ++layer) {
				GameScreen.tileFlags[layer] = null;
			}
			GameScreen.tileFlags = null;
		}
		System.gc();
	}

	static void unloadAllSprites() {
		if (GameScreen.camTarget != null) {
			GameScreen.camTarget.attributes[4] = 0;
			GameScreen.camTarget = null;
		}
		GameScreen.bulletCount = 0;
		GameScreen.actorCount = 0;
		GameScreen.hitSprite = null;
		GameScreen.hitTarget = null;
		for (int slot = 0; slot < GameScreen.drawList.length; ++slot) {
			GameScreen.drawList[slot] = null;
		}
		if (GameScreen.actors != null) {
			for (int slot = 0; slot < GameScreen.actors.length; ++slot) {
				if (GameScreen.actors[slot] != null) {
					GameScreen.actors[slot].dispose();
					GameScreen.actors[slot] = null;
				}
			}
			GameScreen.actors = null;
		}
		// portraitSprites must already exist (load step 6); otherwise this throws.
		for (int index = 0; index < GameScreen.portraitSprites.length; ++index) {
			if (GameScreen.portraitSprites[index] != null) {
				GameScreen.portraitSprites[index].dispose();
				GameScreen.portraitSprites[index] = null;
			}
		}
		System.gc();
	}

	static void clearMusicData(final int musicIndex) {
		GameScreen.musicData[musicIndex] = null;
	}

	static void unloadPortraits() {
		for (int i = 0; i < 4; ++i) {
			GameScreen.imageCache[i] = null;
			GameScreen.party[i].image = null;
		}
		System.gc();
	}

	static void startMusic(final int musicIndex) {
		playMusic(musicIndex, -1);
		currentMusic = musicIndex;
	}

	/**
	 * Checks two (type, value) requirements at columns 10-11 and 12-13. It returns false at the
	 * first one that fails. Unknown types count as met.
	 */
	static boolean checkEventConditions(final int row) {
		boolean ok = false;
		for (int col = 10; col <= 12; col += 2) {
			final int type = GameScreen.buildingData[row][col];
			final int value = GameScreen.buildingData[row][col + 1];
			switch (type) {
			case 0: {
				if (GameScreen.resources[0] >= value) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			}
			case 1: {
				if (GameScreen.resources[1] >= value) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			}
			case 2: {
				if (GameScreen.resources[2] >= value) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			}
			case 3: {
				// For type 3, value is an index into dataTable and must be below 140.
				if (GameScreen.dataTable[value] > 0) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			}
			case 4: {
				if (GameScreen.resources[6] >= value) {
					ok = true;
				} else {
					ok = false;
				}
				break;
			}
			default: {
				ok = true;
				break;
			}
			}
			if (!ok) {
				return false;
			}
		}
		return ok;
	}

	/**
	 * The colours are reset to opaque black (0xFF000000), and fadeDuration -1 disables the fade.
	 */
	static void resetBattleState() {
		GameScreen.clearSlots(1);
		GameScreen.blendColor = -16777216;
		GameScreen.colorB = -16777216;
		GameScreen.colorC = -16777216;
		GameScreen.fadeDuration = -1;
		GameScreen.fadeTimer = 0;
		GameScreen.flashCount = 0;
		GameScreen.flashPhase = 0;
		GameScreen.flashColor = 0;
		GameScreen.flashInterval = 0;
		GameScreen.cursorHeight = 0;
		GameScreen.cursorDepth = 0;
		for (int i = 0; i < GameScreen.actors.length; ++i) {
			GameScreen.actors[i].resetAttributes();
			// Each actor's attributes[2] is seeded from column 0 of its class row.
			GameScreen.actors[i].attributes[2] = (short) GameScreen.classTable[GameScreen.actors[i].spriteId][0];
		}
		for (int i = 0; i < 4; ++i) {
			GameScreen.party[i].finished = false;
			GameScreen.party[i].looping = true;
			GameScreen.party[i].attributes[2] = 1;
		}
	}


/**
 * Advances every unfinished battle actor and the backdrop by one frame. Returns true only when the
 * backdrop is already finished and no actor needed advancing this call, so a finished backdrop
 * alone never reports completion while actors still animate.
 */
static boolean updateAllActors() {
		boolean result = false;
		boolean allFinished = true;
		for (int index = 0; index < battleUnitCount; index++) {
			battleUnits[index].advanceAnimation();
			if (!unitEffects[index].finished) {
				unitEffects[index].advanceAnimation();
				allFinished = false;
			}

		}
		// The backdrop is advanced in place of reporting; the result stays false until a frame
		// where the backdrop was already finished.
		if (!screenEffect.finished)
			screenEffect.advanceAnimation();
		else
			result = allFinished;
		return result;
	}
	
static void clearCounters() {
		for (int index = 0; index < 47; index++)
			effectValues[index] = 0;
	}

/**
 * Command.finished is set before execute so a scene that does not clear it counts as done after
 * one call.
 */
static void resumeFromLoad() {
		Command.stopped = true;
		activeScene.update();
		if (Command.stopped) {
			clearActorFlags();
			disposeActors();
			clearCounters();
			// stats[23] at or below zero sends the flow to stage 5, otherwise to stage 1.
			setStage(actingUnit.stats[23] <= 0 ? 5 : 1);
		}
	}

static void drawBackground() {
		if (fading) {
			graphics.setClip(0, 0, 640, 640);
			switch (backdropStyle) {
				case BACKDROP_STORM:
					drawHighlight(graphics, 0, 0, 0, VIEW_W,
							backdropOffset);
					drawHighlight(graphics, 0, 0, backdropOffset + 8, VIEW_W, 15);
					drawHighlight(graphics, 0, 0, backdropOffset + 29, VIEW_W, 10);
					drawHighlight(graphics, 0, 0, backdropOffset + 43, VIEW_W, 5);
					break;
				case BACKDROP_SKY:
				case BACKDROP_FOG:
					for (int column = 0; column < 16; column++)
						for (int row = 0; row < 9; row++)
							drawHighlight(graphics, 0, column * 40, row * 40,
									backdropOffset, backdropOffset);
					break;
			}
			
		}
	}

/**
 * timerLimit is written twice; only the final value 16 remains.
 */
static void resetTimer() {
		timerLimit = 0;
		wipeWidth = 0;
		timerLimit = 16;
	}

static void tickTimer() {
		wipeWidth++;
		// The timer fires once wipeWidth passes timerLimit, so with a limit of 16 mode 8 is
		// entered on the 17th tick after a reset.
		if (wipeWidth > timerLimit) {
			sceneLoadFlags = 4;
			setMode((byte) 8);
		}
	}

static void initScreenSize() {
		screenOffset = 0;
		viewWidth = VIEW_W;
		bufferWidth = VIEW_W + TILE_W;
		viewHeight = VIEW_H;
		halfH = (viewHeight) >> 1;
		halfW = viewWidth >> 1;
		// Rounds the map height down to whole 16 pixel tiles and adds two tiles of margin: 360 /
		// 16 = 22, so 22 * 16 + 32 = 384.
		bufferHeight = (viewHeight / TILE_H) * TILE_H + TILE_H * 2;
		hudY = 14 + 27;
		hudOffsetY = 23;
	}

static void computeTileCounts() {
		// mapSmallerThanView is true when either map side is shorter than the screen, which is also when
		// clampCamera centres the map.
		mapSmallerThanView = mapWidth * TILE_W < VIEW_W && mapWidth > 0
				|| mapHeight * TILE_H < VIEW_H && mapHeight > 0;
		for (int layer = 0; layer < layerCount; layer++) {
			if (tileImages[layer] != null) {
				// tilesetColumns holds how many 16 pixel tiles fit across each layer image.
				tilesetColumns[layer] = tileImages[layer].getWidth() / TILE_W;
			}
		}
		// These limits turn negative for maps smaller than the screen; clampCamera handles that
		// case by centring.
		maxCamX = (short) (mapWidth * TILE_W - VIEW_W);
		maxCamY = (short) (mapHeight * TILE_H - viewHeight);
		for (int index = 0; index < 6; index++)
			shakeVelocity[index] = 0;
	}

static void createBackBuffer() {
		backImage = null;
		// For a map narrower than 640 pixels the buffer matches the map width; otherwise it uses
		// bufferWidth, 656. The middle branch can never be taken because its test repeats the first.
		int width = mapWidth * TILE_W < VIEW_W ? mapWidth * TILE_W
				: mapWidth * TILE_W < VIEW_W && mapWidth >= 0 ? 0
						: bufferWidth;
		int height = mapHeight * TILE_H < VIEW_H ? mapHeight * TILE_H
				: mapHeight * TILE_H < VIEW_H && mapHeight >= 0 ? 0
						: bufferHeight;
		backImage = Image.createImage(width, height);
		backGraphics = backImage.getGraphics();
	}

static void releaseBackBuffer() {
		backImage = null;
		backGraphics = null;
		// Both references are dropped before the collection request so the back image can be
		// reclaimed.
		System.gc();
	}

static void updateCamera() {
		prevScrollX = scrollX;
		prevScrollY = scrollY;
		switch (cameraMode) {
			case CAM_MODE_SCROLL:
				if (scrollX < scrollTargetX)
					scrollX = (short) Math.min(scrollTargetX, scrollX + camSpeedX);
				else if (scrollX > scrollTargetX)
					scrollX = (short) Math.max(scrollTargetX, scrollX + camSpeedX);
				if (scrollY < scrollTargetY)
					scrollY = (short) Math.min(scrollTargetY, scrollY + camSpeedY);
				else if (scrollY > scrollTargetY)
					scrollY = (short) Math.max(scrollTargetY, scrollY + camSpeedY);
				if (scrollX == scrollTargetX && scrollY == scrollTargetY)
					cameraMode = cameraModeAfterScroll == -1 ? 1 : cameraModeAfterScroll;
				break;
			case CAM_MODE_FOLLOW:
				// Follow mode centres the target on a 640 by 360 view: half sizes 320 and 180.
				scrollX = (short) (camTarget.posX - 320);
				scrollY = (short) (camTarget.posY - 180);
				break;
		}
		// Clamping runs after every mode so the following and scrolled positions stay inside the
		// map.
		clampCamera();
		interpolateColor();
	}

static void clampCamera() {
		if (scrollX < 0) {
			scrollX = 0;
			if (mapWidth > 0 && mapWidth * TILE_W < VIEW_W)
				scrollX = (short) ((mapWidth * TILE_W - VIEW_W) >> 1);
		} else if (scrollX > maxCamX) {
			scrollX = 0;
			if (mapWidth > 0) {
				if (mapWidth * TILE_W >= VIEW_W)
					scrollX = maxCamX;
				else
					scrollX = (short) ((mapWidth * TILE_W - VIEW_W) >> 1);
			}
		}
		if (scrollY < 0) {
			scrollY = 0;
			// This tests mapWidth rather than mapHeight before centring vertically, so a zero
			// width skips vertical centring.
			if (mapWidth > 0 && mapHeight * TILE_H < VIEW_H)
				scrollY = (short) ((mapHeight * TILE_H - VIEW_H) >> 1);
		} else if (scrollY > maxCamY) {
			scrollY = 0;
			if (mapWidth > 0) {
				if (mapHeight * TILE_H >= VIEW_H)
					scrollY = maxCamY;
				else
					scrollY = (short) ((mapHeight * TILE_H - VIEW_H) >> 1);
			}
		}
		if (cameraMode == CAM_MODE_SCROLL) {
			// If clamping left the camera where it was, the scroll can no longer progress, so
			// scroll mode ends here instead of retrying forever.
			if (scrollX == prevScrollX && scrollY == prevScrollY)
				cameraMode = cameraModeAfterScroll == -1 ? 1 : cameraModeAfterScroll;
		}
	}

static void interpolateColor() {
		// A negative fadeDuration means no fade is running. A fadeDuration of zero would divide by
		// zero.
		if (fadeDuration >= 0) {
			// blend each ARGB channel from colorB towards colorC
			int from = ((colorB & 0xFF000000) >>> 24);
			int to = ((colorC & 0xFF000000) >>> 24);
			// The top channel is unsigned shifted so a colour with the high bit set still yields 0
			// to 255. Example: from 0, to 255, timer 5 of 10 gives 127.
			int color = (from + (to - from) * fadeTimer / fadeDuration)
					<< 24;
			from = ((colorB & 0x00FF0000) >> 16);
			to = ((colorC & 0x00FF0000) >> 16);
			color |= (from + (to - from) * fadeTimer / fadeDuration)
					<< 16;
			from = ((colorB & 0x0000FF00) >> 8);
			to = ((colorC & 0x0000FF00) >> 8);
			color |= (from + (to - from) * fadeTimer / fadeDuration)
					<< 8;
			from = ((colorB & 0x000000FF) >> 0);
			to = ((colorC & 0x000000FF) >> 0);
			color |= (from + (to - from) * fadeTimer / fadeDuration);
			blendColor = color;
			// At the end the exact target colour is stored so integer rounding cannot leave the
			// last step short.
			if (fadeTimer >= fadeDuration) {
				fadeDuration = -1;
				fadeTimer = 0;
				blendColor = colorC;
			} else
				fadeTimer++;
		}
	}

/**
 * shakeVelocity holds offsets at 0 and 1, amplitudes at 2 and 3 and step sizes at 4 and 5, for x
 * then y.
 */
static void updateShake() {
			if (shakeTimer != 0) {
				
				int axis;
				for (axis = 0; axis < 2; axis++) {
					if (shakeVelocity[2 + axis] > 0) {
					shakeVelocity[0 + axis] +=shakeVelocity[4 + axis] ;
					// When an offset reaches its amplitude the step is reversed and the offset is
					// pinned to the matching edge, so it swings between minus and plus amplitude.
					if (Math.abs(shakeVelocity[0 + axis]) >= shakeVelocity[2
							+ axis]) {
						shakeVelocity[4 + axis] *= -1;
						if (shakeVelocity[0 + axis] > 0)
							shakeVelocity[0 + axis] = shakeVelocity[2 + axis];
						else
							shakeVelocity[0 + axis] = (short) (shakeVelocity[2
									+ axis] * -1);
					}
				} else
					shakeVelocity[0 + axis] = 0;
			}
			
				// A negative shakeTimer keeps shaking without counting down.
				if (shakeTimer > 0)
					shakeTimer--;
				
				// The offset is added to the scene position, so this must run after updateCamera
				// clamps it.
				scrollX += shakeVelocity[0];
				scrollY += shakeVelocity[1];
				
				
			}
	}

static void clearSceneLists() {
		for (int slot = 0; slot < 9; slot++) {
			// slots[slot] is a list head that stays allocated; only the cells after it are
			// released, and every slot head must exist.
			for (Cell cell = slots[slot].next; cell != null; cell = cell.next) {
				cell.release();
			}
			slots[slot].next = null;
		}
		clearHeadList();
	}

static void clearHeadList() {
		Cell cell = cellList.next;
		// The tail link is cut before releasing so the walk ends at the tail.
		if (cellList.last() != null)
			cellList.last().next = null;
		for (; cell != null; cell = cell.next)
			cell.release();
		cellList.clearLinks();
	}

static void releaseResources() {
		if (splashImage != null)
			splashImage = null;
		
		if (splashSprite != null)
			splashSprite = null;
		if (overlayAnimator != null)
			overlayAnimator = null;
		System.gc();
	}

/**
 * Runs one unload or reload step per call and always advances loadStep, so steps without a case,
 * such as 5 and 7, simply pass a frame. Step 16 leaves through setMode.
 */
static void returnToTitleStep() {
		switch (loadStep) {
			case 0:
				if (soundEnabled)
					stopMusic();
				unloadTouchPad();
				unloadAllSprites();
				break;
			case 1:
				unloadMapData();
				clearSectionData();
				freePortraits();
				break;
			case 2:
				clearSceneLists();
				releaseBattleActors();
				break;
			case 3:
				unloadPortraits();
				releaseBackBuffer();
				break;
			case 4:
				fading = false;
				backdropOffset = backdropTarget = 0;
				layerCount = 0;
				clearCameraTarget();
				// The title's widget went back to the pool when the title was left (new game or
				// load), so the title is rebuilt on one taken from the pool again.
				titleMenu = Widget.popPool();
				titleMenu.activateDefault();
				for (int index = 0; index < 4; index++)
					entryPoint[index] = 0;
				pendingScriptSection[0] = -1;
				break;
			case 6:
				titleMenu.setScreen(42);
				titleMenu.visible = true;
				titleMenu.visible = true;
				break;
			case 8:
				if (splashImage == null) {
					try {
						splashImage = Image.createImage("/splashAnim");
					} catch (IOException e) {

						e.printStackTrace();
					}
					// If the image load fails the sprite is still built with a null image.
					splashSprite = new AnimatedSprite(9, 9, 0, splashImage, false);
				}
				break;

			case 10:
				for (int index = 0; index < 4; index++) {
					// party must hold at least four sprites at this step.
					party[index].releaseChildren();
				}
				break;
			case 14:
				System.gc();
				break;
			case 16:
				if (soundEnabled)
					startMusic(0);
				else {
					currentMusic = 0;
					stopMusic();
				}
				setMode((byte) 5);
				break;

		}
		loadStep++;
	}

static void disposeOverlay() {
		if (activeDialog != null) {
			activeDialog.release();
			activeDialog = null;
			replayPos = sceneEventCount = cachedSpriteCount = 0;
		}
	}

static void clearSpriteLists() {
		for (Cell cell = slots[3].next; cell != null; cell = cell.next) {
			cell.release();
		}
		slots[3].next = null;
		for (Cell cell = slots[4].next; cell != null; cell = cell.next) {
			cell.release();
		}
		slots[4].next = null;
	}

static int countNonZeroCounters() {
		int result = 0;
		for (int index = 0; index < 47; index++) {
			if (effectValues[index] > 0)
				result++;
		}
		return result;
	}

static void loadDatabase() {
		if (heroTable == null) {
			loadData("/db.pak");
			loadChunk(0);
			heroTable = readIntArray2D(dataStream);
			enemyTable = readIntArray2D(dataStream);
			int[][] frames = readIntArray2D(dataStream);
			levelTable = new int[4][][];
			// heroTable[group][4] gives the row count of each frame group; the flat rows fill group
			// 0 first, then 1, and so on, so the counts must add up to frames.length.
			for (int group = 0; group < 4; group++)
				levelTable[group] = new int[heroTable[group][4]][];

			// spread the flat frame rows over the four groups
			int index = 0;
			int group = 0;
			for (int row = 0; row < frames.length; row++) {
				levelTable[group][index] = frames[row];
				// The flat array entry is nulled so each row is referenced only from levelTable.
				frames[row] = null;
				index++;
				if (index == levelTable[group].length) {
					group++;
					index = 0;
				}
			}
			itemData = readIntArray2D(dataStream);
			skillTable = readIntArray2D(dataStream);
			formationTable = readIntArray2D(dataStream);
			itemTable = readIntArray2D(dataStream);
			equipData = readIntArray2D(dataStream);
			classTable = readIntArray2D(dataStream);
			scriptCode = readIntArray2D(dataStream);
			buildingData = readIntArray2D(dataStream);
			effectTable = readIntArray2D(dataStream);
			closePakStream();
		}
	}

static void loadPngResources() {
		// Only the first 99 flags select images; imageNeeded has 107 entries and imageCache needs at
		// least 99.
		for (int index = 0; index < 99; index++) {
			if (imageNeeded[index] && imageCache[index] == null) {
				try {
					imageCache[index] = Image.createImage("/png" + index);
				} catch (java.lang.Exception e) {
					e.printStackTrace();
					lastError = e;
					// A failed image leaves its cache entry null and records only the most recent
					// error.
					lastErrorMessage = "LoadSceneActorRes " + e.getMessage();
				}
			}
		}
	}

static void spawnEnemies() {
		// Columns 1 to 3 of the formation row name the party members; a negative id leaves the
		// slot empty and battleUnitCount unchanged.
		for (int slot = 0; slot < 3; slot++) {
			int actorId = formationTable[battleFlags[2]][(slot + 1)];
			AnimatedSprite sprite = battleUnits[battleUnitCount];
			for (int k = 0; k < 17; k++) {
				sprite.attributes[k] = 0;
			}
			if (actorId >= 0) {
				sprite.spriteId = enemyTable[actorId][1] + 72;
				sprite.sheet = sprite.spriteId;
				sprite.setImage(imageCache[enemyTable[actorId][1] + 72]);
				sprite.setAnimation(0);
				sprite.attributes[1] = 1;
				sprite.anchorX = spawnOffsetX[slot];
				sprite.anchorY = spawnOffsetY[slot];
				sprite.setPosition(sprite.anchorX, sprite.anchorY);
				sprite.looping = true;
				sprite.stats = new int[26];
				sprite.stats[3] = enemyTable[actorId][6];
				sprite.stats[5] = enemyTable[actorId][6];
				sprite.stats[4] = enemyTable[actorId][7];
				sprite.stats[6] = enemyTable[actorId][7];
				sprite.stats[7] = enemyTable[actorId][8];
				sprite.stats[8] = enemyTable[actorId][9];
				sprite.stats[9] = enemyTable[actorId][10];
				sprite.stats[10] = enemyTable[actorId][11];
				sprite.stats[11] = enemyTable[actorId][12];
				sprite.stats[12] = enemyTable[actorId][13];
				sprite.stats[19] = enemyTable[actorId][28];
				// Columns 14, 16 and 18 name optional effects; negative values mean none.
				for (int k = 14; k <= 18; k += 2) {
					if (enemyTable[actorId][k] >= 0) {
						sprite.learnSkill(enemyTable[actorId][k], 1);
					}
				}
				sprite.stats[15] = 1;
				sprite.stats[16] = 0;
				sprite.stats[20] = actorId;
				// stats[21] stores the table value negated.
				sprite.stats[21] = -enemyTable[actorId][26];
				sprite.stats[22] = 0;
				sprite.stats[13] = enemyTable[actorId][27];
				battleUnitCount++;
			}
		}
	}

static void loadBattlePak() throws java.io.IOException {
		// A negative battleId disables loading, and an already loaded pak is kept.
		if (battleId >= 0 && battlePak == null) {
			loadData("/battle.pak");
			byte[] bytes = readChunk(battleId);
			battlePak = Image.createImage(bytes, 0, bytes.length);
			closePakStream();
			battleAnim = new AnimatedSprite(battleId + 98, battleId + 98, 0,
					battlePak, true);
		}
	}

static void unloadBattle() {
		if (battlePak != null) {
			battlePak = null;
			battleAnim.releaseResources();
			battleAnim = null;
		}
	}

static void advanceTurn() {
		// Queued actors whose bar is still full take the turn first, one per call; each counts as
		// a step in turnNumber.
		for (int index = 0; index < turnOrderCount; index++) {
			if (turnOrder[index] >= 0) {
				turnNumber++;
				byte actorIndex = turnOrder[index];
				turnOrder[index] = -1;
				if (battleUnits[actorIndex].stats[24] >= maxBarValue) {
					actingUnitIndex = actorIndex;
					actingUnit = battleUnits[actingUnitIndex];
					setStage(0);
					return;
				}
			}
		}
		turnOrderCount = 0;
		for (int index = 0; index < battleUnitCount; index++) {
			AnimatedSprite actor = battleUnits[index];
			if ((actor.stats[16] & 0x0001) == 0) {
				// Actors with bit 0 of stats[16] set gain no time. Reaching maxBarValue queues the
				// actor and caps the bar.
				actor.stats[24] += actor.stats[12] + actor.modifiers[21];
				if (actor.stats[24] >= maxBarValue) {
					insertTurnOrder(index);
					actor.stats[24] = maxBarValue;
				}
			}
		}
	}

static void resetTurnState() {
		turnOrderCount = 0;
		maxBarValue = 0;
		for (int index = 0; index < 6; index++) {
			turnOrder[index] = -1;
		}
		for (int index = 0; index < battleUnitCount; index++) {
			AnimatedSprite actor = battleUnits[index];
			actor.stats[24] = 0;
			maxBarValue = Math.max(actor.stats[12], maxBarValue);
		}
		// The turn threshold is twenty times the fastest speed: a top speed of 7 needs 140 points.
		maxBarValue *= 20;
	}

static void clearSelectedActor() {
		actingUnitIndex = -1;
	}

static void finishAction() {
		// Subtracting rather than zeroing keeps any bar value above the threshold for the next
		// turn.
		actingUnit.stats[24] -= maxBarValue;
		actingUnitIndex = -1;
		actingUnit = null;
		battleBoard.visible = false;
		setStage(12);
	}

static void goToMenu() {
		setStage(10);
	}

static void updateFrame() {
		turnReady = false;
		refreshDirtyViews();
		if (targetMarker != null)
			targetMarker.advanceAnimation();
		turnReady = updateAllActors();
		drawFlags = 15;
		switch (battleStage) {
		case 3:
			showNextResult();
			drawFlags = 7;
			break;
		case 11:
			handleResultScene();
			break;
		case 13:
			drawFlags = 7;
			refreshWidget();
			break;
		case 0:
			if (!runTurnRecords()) {
				startBattleTurn();
			}
			// Only the turn phase modes set battleHudLayers to 4127 after running.
			battleHudLayers = 4127;
			break;
			
		case 1:
			runTurnRecords();
			endFrame();
			break;
			
		case 5:
			checkBattleEnd();
			break;
		case 6:
			resumeFromLoad();
			break;
		case 10:
			startCommandStage();
			battleHudLayers = 4127;
			break;
		case 12:
			advanceTurn();
			battleHudLayers = 4127;
			
			break;
		case 4:
			handleModeInput();
			break;
		case 2:
			updateMenu(targetSelector);
			break;
		case 15:

			startBattle();
			break;
		case 14:
			handleBattleInput();
			break;
		}
		updateBattleTimers();
		Widget.holdFlag = false;
		if (dirtyFlag) {
			dirtyFlag = false;
			drawFlags |= 7;
		}
	}

static void updateBattleTimers() {
		if (fadeTimer > 0) {
			fadeTimer--;

			drawFlags &= ~1;
			blackoutPending = true;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
			// bounce the wobble offsets between 0 and 4
			if (wobbleX <= 0 || wobbleX >= 4)
				camSpeedX *= -1;
			if (wobbleY <= 0 || wobbleY >= 4)
				camSpeedY *= -1;
			wobbleX += camSpeedX;
			wobbleY += camSpeedY;

		} else
			wobbleX = wobbleY = 0;
	}

static void handleResultScene() {
		Command.stopped = true;
		activeScene.update();
		if (Command.stopped) {
			disposeActors();
			setStage(Command.counter);
			battleFlags[DAT_BATTLE_RESULT] = 1;
		}
	}

static void checkBattleEnd() {
		
		if (turnReady) {
			battleHudLayers = 4127;
			boolean sideZeroDefeated = true;
			boolean sideOneDefeated = true;
			// Side 1 actors with bit 0 of stats[16] set have attributes[1] cleared; a side counts
			// as defeated only when none of its actors lack that bit.
			for (int index = 0; index < battleUnitCount; index++) {

				AnimatedSprite actor = battleUnits[index];
				if (actor.stats[15] == 1) {

					if ((actor.stats[16] & 0x0001) != 0)
						actor.attributes[1] = 0;
					else
						sideOneDefeated = false;
				} else if (actor.stats[15] == 0) {
					if ((actor.stats[16] & 0x0001) == 0)
						sideZeroDefeated = false;
				}
			}
			if (sideOneDefeated) {
				battleOutcome = 0;
				for (int index = 0; index < battleUnitCount; index++) {

					AnimatedSprite actor = battleUnits[index];
					if (actor.stats[15] == 0) {
						if ((actor.stats[16] & 0x0001) == 0) {
							actor.looping = false;
							actor.setAnimation(9);
						}
					}
				}

				runTurnPhase();
				setStage(3);
			} else if (sideZeroDefeated) {
				if (battleFlags[1] == 1) {
					battleOutcome = 1;
					runTurnPhase();
					setStage(3);
				} else {
					// With no battle result flag the win path opens dialog 62 and switches mode;
					// otherwise it shows a result list and moves to stage 14.
					if (dataTable[DAT_BATTLE_RESULT] == 1) {
						clearHeadList();
						Cell cell = Cell.acquire();
						cell.key = 4;
						cell.value = 1;
						cellList.append(cell);
						activeDialog = Widget.popPool();
						activeDialog.setup(52, 0, 0, VIEW_W, VIEW_H, true);
						activeDialog.visible = true;
						activeDialog.head = cell;
						activeDialog.activateDefault();
						setStage(14);
					} else {
						activeDialog = Widget.popPool();
						activeDialog.setup(62, 0, 0, VIEW_W, VIEW_H, true);
						activeDialog.code = 1555;
						activeDialog.visible = true;
						activeDialog.activateDefault();
						Widget.mode = 0;
						setMode((byte) 19);
					}
				}
			} else
				finishAction();
		}
	}

static boolean runTurnRecords() {
		boolean result = false;
		boolean running = true;
		while (running) {
			// The loop stops when the current record's turn tag differs from turnNumber or every
			// loaded record has been consumed; records for one turn must be stored contiguously
			// and in order.
			if (nextRecord >= recordCount
					|| recordTurns[nextRecord] != turnNumber)
				running = false;
			else {
				// Each record owns seven ints in recordData, so record n starts at n * 7; record 3
				// reads recordData[21] through recordData[27].
				int base = nextRecord * 7;
				switch (recordKinds[nextRecord]) {
					case 41: {
						int mode = -1;
						switch (recordData[base + 5]) {
						case 0:
							mode = 0;
							break;
						case 1:
							mode = 1;
							break;

						}
						// A scene record only fires while battleStage equals its mode; otherwise
						// the record stays pending and the loop stops until the mode matches on a
						// later frame.
						if (battleStage == mode) {
							Command command = Command.acquire();
							if (activeScene == null) {
								command.setup(INT_SCENE, 0);
								activeScene = command;
							} else {
								command.setup(INT_SCENE, 0);
								activeScene.root().addChild(command);
							}

							command.id = nextRecord;
							// The current mode is saved so handleResultScene can return to it once
							// the scene's commands report finished.
							Command.counter = battleStage;
							nextRecord++;
							battleFlags[DAT_BATTLE_RESULT] = 0;
							setStage(11);
							result = true;
						} else
							running = false;
					}
					break;
					case 42:
						replayPos = 0;
						replayCount = 0;
						queueEvent(4, 0);
						switch (recordData[base + 1]) {
							case 0:
								queueEvent(1, 1);
								queueEvent(2, recordData[base + 3]);
								break;
							case 1:
								queueEvent(1, 0);
								queueEvent(2, 0);
								queueEvent(1, recordData[base + 3]);
								queueEvent(2, 0);
								queueEvent(1, recordData[base + 2]);
								queueEvent(2, 0);
								if (recordData[base + 5] >= 0) {
									forcedValue = recordData[base + 5];
								}
								break;
						}
						slotValues[16] = 0;
						Widget.mode = 2;
						nextRecord++;
						// This record ends the batch for this frame so the queued events can play
						// before later records run.
						running = false;
						break;
					case 43:
						AnimatedSprite sprite = spriteAt(recordData[base + 1]);
						sprite.setAnimation(recordData[base + 2]);
						sprite.setPosition(recordData[base + 3],
								recordData[base + 4]);
						// actorQueue holds eight entries; actorQueueLen is never reset here, so
						// more than eight kind 43 records overflow it.
						actorQueue[actorQueueLen] = sprite;
						actorQueueLen++;
						nextRecord++;
						break;
					case 44:
						actionSlots[0] = recordData[base + 1];
						actionSlots[1] = recordData[base + 3];
						actionSlots[2] = recordData[base + 2];
						nextRecord++;
						break;
					case 45:
						// Kind 45 stores the record's own index rather than any data from it.
						actionSlots[3] = nextRecord;
						nextRecord++;
						
						break;

				}
			}
		}
		return result;
	}

static void startBattleTurn() {
		forcedValue = -1;
		// battleBoard.selection must lie within slotValues, which holds 36 entries.
		slotValues[battleBoard.screenId] = 1;
		for (int index = 0; index < 4; index++)
			actionSlots[index] = -1;
		nextBattleStep = 202;
		prepareTurn();
		actingUnit.resetState();
		battleBoard.itemCount = 3;
		actingUnit.stats[22] = 0;
		if (actingUnit.animation == 7) {
			// A running animation 7 is replaced by 6 when stats[3] is below a third of stats[5],
			// else by 0.
			if (actingUnit.stats[3] < actingUnit.stats[5] / 3)
				actingUnit.setAnimation(6);
			else
				actingUnit.setAnimation(0);
		}
		resetUnitStats(actingUnit);
		goToMenu();
	}

static void startCommandStage() {
	if(Widget.mode==1)
	planTurn();
	setStage(1);
}


    static void disposeActors() {
        // Actors are put back on their anchor positions before the scene command is released.
        for (int i = 0; i < battleUnitCount; i++)
            battleUnits[i].setPosition(battleUnits[i].anchorX, battleUnits[i].anchorY);
        activeScene.release();
        activeScene = null;
    }

    static int noTarget() {
        return -1;
    }

    // Picks the actor's move: a weighted random skill it can afford, otherwise a plain attack.
    static void planTurn() {
        int pickedSkill = -1;
        int roll = randomInRange(0, 100);
        int skillCount = actingUnit.knownSkillCount();
        int allyCount;
        int aiState;
        if (actingUnit.modifiers[32] <= 0) {
            int skill = 0;
            while (true) {
                // The scan ran out of skills without an affordable pick, so the actor falls back
                // to a plain attack (aiState 0).
                if (skill >= skillCount) {
                    allyCount = 0;
                    aiState = 0;
                    break;
                }
                // Roulette selection: each skill's weight is subtracted from a 0..100 roll, and
                // the first skill that drives the roll below zero is picked.
                int weight = enemyTable[actingUnit.stats[20]][skill * 2 + 15];
                roll -= weight;
                if (roll < 0) {
                    int skillId = enemyTable[actingUnit.stats[20]][skill * 2 + 14];
                    if (actingUnit.stats[4] >= skillTable[skillId][2]) {
                        allyCount = 0;
                        pickedSkill = skill;
                        aiState = 1;
                        break;
                    }
                    // The skill was rolled but the actor cannot pay its cost in stats[4], so its
                    // weight is added back and the scan goes on with the remaining skills.
                    roll += weight;
                }
                skill++;
            }
        } else {
            // While modifiers[32] is set, no skill is rolled and the actor attacks. The size of
            // its own team decides which team is targeted below.
            allyCount = countUnitsInTeam(actingUnit.stats[15]);
            aiState = 0;
        }
        // The target team is normally the opposite of stats[15]. When modifiers[32] is set and
        // more than one unit shares the actor's team, it flips to the actor's own team.
        int target = randomInRange(0, countUnitsInTeam(actingUnit.stats[15] == 0
                ? actingUnit.modifiers[32] > 0 && allyCount > 1 ? 0 : 1
                : actingUnit.modifiers[32] > 0 && allyCount > 1 ? 1 : 0));
        replayPos = 0;
        replayCount = 0;

        switch (aiState) {
            case 0:
                // Each queued pair is a command code followed by its argument. A skill turn adds
                // one extra selection step carrying the skill index before the target index.
                queueEvent(4, 0);
                queueEvent(1, 1);
                queueEvent(2, 0);
                queueEvent(1, target);
                queueEvent(2, 0);
                break;
            case 1:
                queueEvent(4, 0);
                queueEvent(1, 0);
                queueEvent(2, 0);
                queueEvent(1, pickedSkill);
                queueEvent(2, 0);
                queueEvent(1, target);
                queueEvent(2, 0);
                break;
            default:
                break;
        }
        slotValues[16] = 0;
    }

    static void endFrame() {
        battleHudLayers = 4127;
        if (battleBoard != null && battleStage == 1)
            battleBoard.update();
        hud.advanceAnimation();
    }

    static void beginBattleCommand() {
        activeScene = Command.acquire();
        activeScene.setup(INT_SCENE, 0);
        activeScene.id = actionSlots[3];
        battleFlags[DAT_BATTLE_RESULT] = 0;
        Command.counter = 1;
        setStage(11);
    }

    static int rowDistance() {
        AnimatedSprite actorA = battleUnits[actingUnitIndex];
        AnimatedSprite actorB = battleUnits[targetUnitIndex];
        int teamSizeA = countUnitsOfType(actorA.stats[15]);
        int teamSizeB = countUnitsOfType(actorB.stats[15]);
        int dist = targetUnitIndex - teamSizeA;
        // A target team of one unit always gives distance 1, and a team of two turns a distance of
        // 1 into 2.
        if (teamSizeB == 1)
            dist = 1;
        else if (teamSizeB == 2 && dist == 1)
            dist++;
        return dist;
    }

    static void clearActorFlags() {
        for (int i = 0; i < battleUnitCount; i++)
            battleUnits[i].stats[17] = 0;
    }

    static void runTurnPhase() {
        switch (battleOutcome) {
            case 0: {
                int[] xpGain = new int[4];
                dropCount = 0;
                int exp = 0;
                int goldReward = 0;
                for (int row = 0; row < 3; row++) {
                    int unit = formationTable[battleFlags[2]][row + 1];
                    if (unit >= 0) {
                        goldReward += enemyTable[unit][3];
                        exp += enemyTable[unit][5];
                        for (int m = 0; m < xpGain.length; m++) {
                            AnimatedSprite member = party[m];
                            // Members already at the last level in their levelTable row receive no
                            // experience.
                            if (member.stats[14] < levelTable[m].length - 1) {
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
                                // percentage at itemData[unit][4] is applied.
                                gain = gain * (10 - Math.min(10, Math.max(0, member.stats[14] - enemyTable[unit][2]))) / 10;
                                xpGain[m] += gain * enemyTable[unit][4] / 100;
                            }
                        }

                        // Up to three item drops, each with its own chance in percent.
                        for (int drop = 0; drop < 3; drop++) {
                            // Drop entries are stored in (itemId, chance) pairs starting at column
                            // 20. A negative itemId means the slot is empty.
                            int itemId = enemyTable[unit][(drop << 1) + 20];
                            if (itemId >= 0) {
                                int chance = enemyTable[unit][(drop << 1) + 21];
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
                goldReward *= dataTable[1];

                // battleDrops holds two ints per op: the packed tile/item code, then the amount.
                for (int op = 0; op < dropCount; op++) {
                    int kind = mapTileType(battleDrops[op << 1] & 0xffff);
                    int itemId = normalizeTileIndex(battleDrops[op << 1]);
                    int cap = getCountLimit(kind, itemId);
                    Cell cell = slots[0].findByKey(itemId);

                    // Items whose held count already reaches their cap are not awarded at all.
                    // Otherwise the amount is clamped to the cap before it is announced and
                    // spawned.
                    if (!(cell != null && cap > 0 && cell.value >= cap)) {
                        if (kind == 0 && itemData[itemId][5] == 1)
                            kind = 3;
                        if (cap > 0 && battleDrops[(op << 1) + 1] >= cap)
                            battleDrops[(op << 1) + 1] = cap;
                        queueMapEvent(4, battleDrops[(op << 1) + 1], battleDrops[op << 1], 0);
                        grantReward(itemId, kind, battleDrops[(op << 1) + 1]);
                    }
                }

                queueMapEvent(5, goldReward, 0, 0);
                grantReward(0, 2, goldReward);

                for (int m = 0; m < xpGain.length; m++) {
                    if (xpGain[m] > 0) {
                        xpGain[m] *= dataTable[0];
                        // Experience is always granted, but the result event is only queued for
                        // members with attributes[13] == 1.
                        boolean announce = party[m].attributes[13] == 1;
                        if (announce)
                            queueMapEvent(0, m, xpGain[m], 0);
                        addExperience(m, xpGain[m], announce);
                    }
                }
                break;
            }
            case 1:
                queueMapEvent(7, 0, 0, 0);
                break;
            case 2:
                queueMapEvent(6, 0, 0, 0);
                break;
            default:
                break;
        }
    }

    static void updateStatusIcon() {
        if (actingUnit.modifiers[32] > 0)
            Widget.mode = 1;
        else if (actingUnit.modifiers[31] > 0)
            Widget.mode = 3;
        else if (actingUnit.stats[15] == 0)
            Widget.mode = 0;
        else
            Widget.mode = 1;
    }

    static void refreshWidget() {
        activeDialog.update();
        battleHudLayers = 4127;
        if (activeDialog != null)
            battleHudLayers |= 0x40;
        else
            setStage(previousBattleStage);
    }

    // Opens the dialog for the next queued result event; four ints per event.
    static void showNextResult() {
        // Once every queued result has been shown, resources[3] is incremented (held at 99999 at
        // most) and loading moves on to mode 6.
        if (resultEventIndex >= resultEventCount) {
            addCapped(3, 1, 99999);
            setLoadMode((byte) 6);
        } else {
            // Every event takes four ints in eventQueue, so event n starts at n * 4.
            int base = resultEventIndex << 2;
            switch (eventQueue[base]) {
                case 0:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(10, 193, xpPopupY, 255, xpPopupHeight, true);
                    setStage(13);
                    break;
                case 2:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(11, 220, 80, 200, 200, true);
                    setStage(13);
                    break;
                case 3:
                    counters[2] = eventQueue[base + 1];
                    counters[3] = eventQueue[base + 2];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(14, 193, skillPopupY, 255, skillPopupHeight, true);
                    setStage(13);
                    break;
                case 4: {
                    int kind = mapTileType(eventQueue[base + 2] & 0xffff);
                    int itemId = normalizeTileIndex(eventQueue[base + 2]);
                    counters[0] = kind;
                    counters[2] = itemId;
                    counters[1] = eventQueue[base + 1];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(9, 193, rewardPopupY, 255, rewardPopupHeight, true);
                    setStage(13);
                    break;
                }
                case 5:
                    counters[0] = 2;
                    counters[1] = eventQueue[base + 1];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(9, 193, rewardPopupY, 255, rewardPopupHeight, true);
                    setStage(13);
                    break;
                case 7:
                    counters[0] = 1450;
                    activeDialog = Widget.popPool();
                    activeDialog.setup(12, 193, dialogY4, 255, dialogH4, true);
                    setStage(13);
                    break;
                case 8:
                    activeDialog = Widget.popPool();
                    activeDialog.setup(54, 184, dialogY5, 272, dialogH5, true);
                    activeDialog.code = 1449;
                    activeDialog.itemCount = eventQueue[base + 1];
                    setStage(13);
                    break;
                case 9:
                    counters[2] = eventQueue[base + 1];
                    counters[1] = eventQueue[base + 2];
                    activeDialog = Widget.popPool();
                    activeDialog.setup(58, 193, dialogY6, 255, dialogH6, true);
                    setStage(13);
                    break;
                default:
                    break;
            }
            // Any dialog created for the event is marked for redraw and input. Unknown event codes
            // create nothing but are still consumed.
            if (activeDialog != null) {
                activeDialog.hasDialog = true;
                activeDialog.visible = true;
            }
            resultEventIndex++;
        }
    }

    static int combineStats(int kindA, int argA, int rangeA, int op, int kindB, int argB, int rangeB) {
        argA = selectValue(kindA, argA, rangeA);
        argB = selectValue(kindB, argB, rangeB);
        return applyOperator(argA, op, argB);
    }

    static short readShortAt(byte[] bytes, int offset) {
        short s = 0;
        for (int i = 0; i < 2; i++)
            s = (short) ((s << 8) | bytes[offset + i] & 0xff);
        return s;
    }

    // srcType: 0 literal, 1 another stat, 2 random in range; op 6..11: set, add, sub, mul, div, mod.
    static void applyStatOp(int index, int op, int srcType, int arg, int range) {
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
                s = (short) randomInRange(arg, range);
                break;
            default:
                break;
        }
        switch (op) {
            case 6:
                dataTable[index] = s;
                break;
            case 7:
                dataTable[index] += s;
                break;
            case 8:
                dataTable[index] -= s;
                break;
            case 9:
                dataTable[index] *= s;
                break;
            case 10:
                // Java integer division throws ArithmeticException when the operand is 0. The same
                // holds for the modulo below.
                dataTable[index] /= s;
                break;
            case 11:
                dataTable[index] %= s;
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

    private static void drawLoadingScreen(Graphics g) {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
        drawOutlinedText(g, "正在加载资源...", 320, 180, 33, 16777215, 16777215);
    }

    // Draws the text buffer with word wrap; "/b", "/r", "/w" switch colour and "/n" breaks the line.
    static void drawWrappedText(Graphics g, int x, int y) {
        if (textBuffer == null)
            return;
        g.setColor(0);
        // Drawing restarts from pageStartPos every call. revealPos is how far the reveal has
        // progressed, and textLength is the end of the text.
        textDrawPos = pageStartPos;
        int lines = 0;
        int cx = x;
        while (true) {
            if (textDrawPos < revealPos) {
                // A '/' and its code letter are consumed without being drawn. Unknown codes are
                // skipped silently.
                if (textBuffer[textDrawPos] == '/') {
                    textDrawPos++;
                    switch (textBuffer[textDrawPos]) {
                        case 'b':
                            g.setColor(0);
                            textDrawPos++;
                            continue;
                        case 'n':
                            y += lineHeight;
                            textDrawPos++;
                            lines++;
                            if (lines == maxLines) {
                                textState = 1;
                                pageEndsAtLineBreak = true;
                            }
                            // Only "/n" falls through to here, resetting the x cursor to the left
                            // margin.
                            break;
                        case 'r':
                            g.setColor(0xff0000);
                            textDrawPos++;
                            continue;
                        case 'w':
                            g.setColor(0xffffff);
                            textDrawPos++;
                            continue;
                        default:
                            textDrawPos++;
                            continue;
                    }
                    cx = x;
                    continue;
                }
                pageEndsAtLineBreak = false;
                g.drawChar(textBuffer[textDrawPos], cx, y, 0);
                cx += font.charWidth(textBuffer[textDrawPos]);
                textDrawPos++;
                if (textDrawPos >= textLength) {
                    textState = 0;
                    textDrawPos = textLength;
                } else {
                    // Wrap before a character that would cross x + lineWidth. Measuring the next
                    // character, not the one just drawn, keeps it from overhanging.
                    if (font.charWidth(textBuffer[textDrawPos]) + cx < lineWidth + x)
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
            // In state 2 one more character is revealed per pass, and when revealAll is set the
            // loop keeps going to reveal the whole text at once.
            revealPos++;
            if (!revealAll)
                break;
        }
        if (revealAll)
            revealAll = false;
    }

    static void drawIcon(Graphics g, int id, int x, int y) {
        drawLabel(g, id + 1303, x + 35, y + 1, 17, 0, 16777215);
    }

    static void drawActorBars(Graphics g, int left, int right, int top, int capWidth) {
        drawHighlight(g, 9921827, left + capWidth, top + 5, (right - left) - (capWidth << 1), 11);
        drawHighlight(g, 7624237, left + capWidth, top + 16, (right - left) - (capWidth << 1), 9);
        hud.drawFrame(g, 11, left, top, 2);
        hud.drawFrame(g, 11, right - capWidth, top, 0);
        drawDivider(g, left + capWidth, top + 2, right - capWidth, top + 2);
        drawDivider(g, left + capWidth, top + 24, right - capWidth, top + 24);
    }

    static void drawGauge(Graphics g, int stat, int x, int y, int width, int percent) {
        // Fill length in pixels. A width of 56 at 50 percent gives 25.
        int fillLength = (width - 6) * percent / 100;
        g.setColor(13029326);
        g.drawLine(x, y, (x + width) - 5, y);
        g.drawLine(x, y + 5, x + width, y + 5);
        g.drawLine(x, y + 1, x, y + 4);
        g.drawLine((x + width) - 5, y, x + width, y + 5);
        g.setColor(embossColors[stat]);
        g.drawLine(x + 1, y + 1, (x + width) - 6, y + 1);
        g.drawLine(x + 1, y + 4, (x + width) - 2, y + 4);
        g.drawLine(x + 1, y + 2, x + 1, y + 3);
        g.drawLine((x + width) - 5, y + 1, (x + width) - 2, y + 4);
        g.setColor(barColors[stat]);
        // The clip keeps the upper fill line off the slanted right end. It is reset to the full
        // 640x360 screen before the lower line is drawn.
        g.setClip(x, y, width - 4, 4);
        g.drawLine(x + 2, y + 2, (x + 2) + fillLength, y + 2);
        g.setColor(fillColors[stat]);
        g.setClip(0, 0, VIEW_W, VIEW_H);
        g.drawLine(x + 2, y + 3, (x + 2) + fillLength, y + 3);
    }

    static void drawTableText(Graphics g, int index, int x, int y, int anchor, int keyColor, int dark,
            int stringWidth, int start, int max) {
        drawWrappedText(g, stringTable[index], x, y, anchor, keyColor, dark, stringWidth, start, max);
    }

    static void drawStatusPanel(Graphics g, Widget widget) {
        int l = widget.bounds[0];
        int t = widget.bounds[1];
        int w = widget.bounds[2];
        int h = widget.bounds[3];
        int labelId;
        int cy = t + lineHeight;
        int textId = 1532;
        do {
            // Draws labels 1532..1539, each offset by the widget's slot value.
            if (textId >= 1540 || textId > 1544)
                break;
            labelId = textId + slotValues[widget.screenId];
            drawLabel(g, labelId, 320, cy, 17, 0, 0);
            cy += lineHeight;
        } while (++textId > 0);

        // The arrows at x 250 and 360 only appear while the value can still move within 0..5.
        // handleWidgetInput tests the same positions.
        if (slotValues[widget.screenId] > 0)
            hud.drawPiecesAt(g, 360, (t + h) - 15, 64);
        if (slotValues[widget.screenId] < 5)
            hud.drawPiecesAt(g, 250, (t + h) - 15, 65);

        hud.draw(g, 121, l - 24, t + 0);
        hud.drawFrame(g, 121, (l + w) - 16, t + 0, 2);
        hud.drawFrame(g, 121, l - 24, (t + h) - 39, 1);
        hud.drawFrame(g, 121, (l + w) - 16, (t + h) - 39, 3);
        hud.drawPiecesAt(g, (l + w) - 5, (t + h) - 38, 69);
    }

    static void splitCommand(Command cmd) {
        // A repeat of 0 means up to three targets, each chosen from the next free slot after the
        // previous one. The count is capped by the target team's size.
        int count = cmd.paramCount == 0 ? 3 : cmd.paramCount;
        Command copy = Command.acquire();
        copy.setup(3, 0);
        copy.pushParam(cmd.actorIndex);
        copy.actionKind = cmd.actionKind;
        copy.size = cmd.size;
        cmd.addChild(copy);

        cmd.waitCounter = 0;
        count = Math.min(count, countUnitsInTeam(battleUnits[cmd.params[0]].stats[15]));
        int i = 0;
        while (i < count - 1) {
            cmd.params[i + 1] = nextFreeSlot(cmd.params[i], 1, true);
            i++;
        }

        Command list = Command.acquire();
        list.setup(7, 1);
        // With a positive repeat every chosen target is listed. Otherwise -1 is added instead.
        if (cmd.paramCount > 0)
            for (i = 0; i < count; i++)
                list.pushParam(cmd.params[i]);
        else
            list.pushParam(-1);
        list.state = 3;
        cmd.addChild(list);

        i = 0;
        while (i < count) {
            Command step = Command.acquire();
            step.init(cmd.actorIndex, cmd.actionKind, cmd.size, cmd.params[i], 1);
            step.setup(5, 0);
            cmd.addChild(step);
            i++;
        }

        // The command's repeat is overwritten with the number of targets actually used.
        cmd.paramCount = count;
    }

    static void handleWidgetInput(Widget widget) {
        if (inRect(250, widget.bounds[1] + widget.bounds[3] - 15, 50, 50))
            pressKey(2);
        if (inRect(360, widget.bounds[1] + widget.bounds[3] - 15, 50, 50))
            pressKey(1);
        updateCounter(widget.screenId, 2, 16388, 258, 0, false);
        if (widget.action == -1) {
            battleOver = true;
            widget.dismissHide();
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
        boolean xOverlap = x1 < x2 ? x1 + w1 > x2 : x2 + w2 > x1;
        boolean yOverlap = y1 < y2 ? y1 + h1 > y2 : y2 + h2 > y1;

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


    // 分步加载场景，每次调用执行一步
    static void loadSceneStep() {
        // Each call runs exactly one step selected by loadStep and then advances it, so a full
        // scene load needs 21 calls (steps 0 to 20); an exception leaves loadStep unchanged, so
        // the same step is retried on the next call.
        try {
            int index = 0;
            switch (loadStep) {
                case 0:
                    if (soundEnabled) {
                        stopMusic();
                    }
                    releaseBackBuffer();
                    sceneActive = false;
                    System.out.println("\u91ca\u653e\u8d44\u6e90");
                    break;
                case 1:
                    unloadAllSprites();
                    unloadMapData();
                    releaseImages();
                    System.out.println("\u91ca\u653e\u8d44\u6e90 ");
                    break;
                case 2:
                    markSceneText();
                    releaseBattleActors();
                    clearSectionData();
                    break;
                case 3:
                    switch (loadMode) {
                        case 0:
                            initNewGame();
                            break;
                        case 3:
                            initSavedGame();
                            break;
                        default:
                            break;
                    }
                    System.out.println("\u521d\u59cb\u5316\u65b0\u6e38\u620f ");
                    break;
                case 4:
                    countPartyStates();
                    break;
                case 5:
                    if ((sceneLoadFlags & 2) != 0) {
                        loadTouchPad();
                    }
                    System.out.println("\u521d\u59cb\u5316\u4e3b\u89d2 ");
                    break;
                case 6:
                    mapLayers = null;
                    cachedLayerX = -1;
                    cachedLayerY = -1;
                    break;
                case 7:
                    {
                        // Only slots 0 to 98 are cleared here; slots 99 and above belong to
                        // portraits (see step 18: imageId = index + 99) and keep their flags.
                        int imageIndex = 0;
                        try {
                            for (; imageIndex < 99; imageIndex++) {
                                imageNeeded[imageIndex] = false;
                            }
                            // index starts at 0 and is shared with no other loop in this step, so
                            // exactly the four party members are flagged.
                            for (; index < 4; index++) {
                                party[index].attributes[1] = 1;
                            }
                            markPartyImages();
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastError = e;
                            lastErrorMessage = "case 7://35 " + e.getMessage();
                        }
                        // debugStep records how far the load got; steps 8 to 10 update it between
                        // calls so lastErrorMessage plus debugStep locate a failure inside loadActors
                        // or loadMap.
                        debugStep = 0;
                        break;
                    }
                case 8:
                    debugStep = 1;
                    loadActors();
                    System.out.println("\u521d\u59cb\u5316\u573a\u666factor ");
                    debugStep = 21;
                    break;
                case 9:
                    debugStep = 22;
                    // A negative mapIndex (read from the scene in step 8) means the scene has no
                    // map; layerCount is zeroed so loadTiles and later tile code see no tiles.
                    if (mapIndex >= 0) {
                        loadMapFile();
                        debugStep = 23;
                    } else {
                        layerCount = 0;
                    }
                    debugStep = 24;
                    System.out.println("\u8f7d\u5165\u5730\u56fe");
                    break;
                case 10:
                    debugStep = 25;
                    loadTiles();
                    debugStep = 26;
                    System.out.println("\u8f7d\u5165tile\u8d44\u6e90");
                    break;
                case 11:
                    loadPngResources();
                    System.out.println("\u8f7d\u5165\u56fe\u7247\u8d44\u6e90");
                    break;
                case 12:
                    // For a saved game (loadMode 3) the sprites are loaded later in step 17, after
                    // the party's image flags are restored.
                    if (loadMode != 3) {
                        loadActorResources();
                    }
                    break;
                case 13:
                    createBackBuffer();
                    computeTileCounts();
                    resetBattleState();
                    System.out.println("\u521d\u59cb\u5316\u955c\u5934");
                    break;
                case 14:
                    {
                        // String pak entries are offset by one from scene indices, e.g. scene 0
                        // reads entry 1.
                        int entry = sceneId + 1;
                        loadData("/string.pak");
                        loadChunk(entry);
                        loadSceneText(dataStream);
                        closePakStream();
                        System.out.println("\u8f7d\u5165\u573a\u666f\u6587\u5b57");
                        break;
                    }
                case 15:
                    battleUnits = new AnimatedSprite[6];
                    unitEffects = new AnimatedSprite[6];
                    // Six battle slots are built up front; each gets a sentinel skill-list head (key
                    // and value -1) and a 47-int modifiers array, and all share imageCache[6], so
                    // imageCache must already be loaded (step 11).
                    for (int slot = 0; slot < 6; slot++) {
                        battleUnits[slot] = new AnimatedSprite(72, 72, -1);
                        unitEffects[slot] = new AnimatedSprite(6, 6, -1, imageCache[6], false);
                        battleUnits[slot].skillList = Cell.acquire();
                        battleUnits[slot].skillList.key = -1;
                        battleUnits[slot].skillList.value = -1;
                        battleUnits[slot].modifiers = new int[47];
                    }
                    screenEffect = new AnimatedSprite(6, 6, -1, imageCache[6], false);
                    markerSprite = new AnimatedSprite(6, 6, 0, imageCache[6], true);
                    System.out.println("\u521d\u59cb\u5316\u6218\u6597actor");
                    break;
                case 16:
                    loadScriptPak();
                    initEvents();
                    // The init script is run synchronously until its state reaches 8; if the
                    // script never reaches state 8 this loop does not return.
                    if (initSection >= 0) {
                        sectionStates[initSection] = 0;
                        while (sectionStates[initSection] != 8) {
                            executeCommand(initSection);
                        }
                    }
                    System.out.println("\u8fd0\u884c\u521d\u59cb\u5316\u811a\u672c");
                    break;
                case 17:
                    {
                        AnimatedSprite leader;
                        if (selectedActor == null) {
                            leader = party[0];
                        } else {
                            leader = selectedActor;
                        }
                        scrollX = 0;
                        scrollY = 0;
                        // Mode 2 places the leader at entryPoint (x, y, and direction in
                        // entryPoint[3]); mode 3 restores options and images from the save
                        // instead.
                        switch (loadMode) {
                            case 2:
                                leader.setPosition(entryPoint[0], entryPoint[1]);
                                leader.setAnimation(entryPoint[3]);
                                leader.lastAnimation = entryPoint[3];
                                break;
                            case 3:
                                {
                                    syncSaveSlot(false, slotValues[14]);
                                    for (int member = 0; member < 4; member++) {
                                        if (party[member].sheet >= 0) {
                                            imageNeeded[party[member].sheet] = true;
                                        }
                                    }
                                    loadPngResources();
                                    loadActorResources();
                                    break;
                                }
                            default:
                                break;
                        }
                        // The camera is zeroed first so moveCamera starts from the origin and not
                        // from the previous scene's position.
                        moveCamera(2, leader.posX, leader.posY, leader, 0);
                        refreshView();
                        // Party members with attributes[14] == 1 get action entryPoint[3] + 8, e.g.
                        // direction 2 gives action 10.
                        for (; index < 4; index++) {
                            if (party[index].attributes[14] == 1) {
                                party[index].animation = entryPoint[3] + 8;
                            }
                        }
                        break;
                    }
                case 18:
                    loadData("/portrait.pak");
                    // Portrait image ids start at 99, so pak entry 3 uses image id 102; only
                    // portraits whose flag was set in imageNeeded are decoded.
                    for (; index < chunkCount; index++) {
                        int imageId = index + 99;
                        if (imageNeeded[imageId]) {
                            portraitSprites[index] = new AnimatedSprite(imageId, imageId, -1);
                            byte[] data = readChunk(index);
                            imageCache[imageId] = Image.createImage(data, 0, data.length);
                            portraitSprites[index].setImage(imageCache[imageId]);
                        }
                    }
                    closePakStream();
                    break;
                case 19:
                    resetAnimation(hud, hudAnimation);
                    resetAnimation(subPanel, subPanelAnimation);
                    break;
                case 20:
                    startScene();
                    // After the first load, loadMode becomes 2 so later scene changes place the
                    // leader at entryPoint.
                    loadMode = 2;
                    sceneLoaded = true;
                    setMode((byte) 11);
                    setLoadMode((byte) 0);
                    // The break inside the if skips stopMusic when music is on; otherwise any
                    // player left over is stopped.
                    if (soundEnabled) {
                        startMusic(sceneMusic[0]);
                        break;
                    }
                    stopMusic();
                    break;
                default:
                    break;
            }
            loadStep++;
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e;
            lastErrorMessage = "LoadScene " + loadStep + " " + e.getMessage();
        }
    }

    private static void loadTiles() {
        if (mapIndex >= 0) {
            try {
                // The last tile id (index layerCount - 1) is never loaded by this loop.
                for (int tile = 0; tile < layerCount - 1; tile++) {
                    // The pak is reopened for every tile because seekEntry is positioned from the
                    // start of the opened pak.
                    loadData("/tile.pak");
                    int other = 0;
                    int shared;
                    // 与前面相同编号的图块共用同一张图片
                    while (true) {
                        // Scanning only earlier tiles means the first tile with a given id loads
                        // the image and later duplicates reuse that same object.
                        if (other >= tile) {
                            shared = 0;
                            break;
                        }
                        if (layerTilesets[tile] == layerTilesets[other]) {
                            tileImages[tile] = tileImages[other];
                            shared = 1;
                            break;
                        }
                        other++;
                    }
                    // A tile that already has an image is not reloaded.
                    if (shared == 0 && tileImages[tile] == null) {
                        loadChunk(layerTilesets[tile]);
                        try {
                            tileImages[tile] = Image.createImage(dataStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastError = e;
                            lastErrorMessage = "s_imgTile " + e.getMessage();
                        }
                    }
                    closePakStream();
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastError = e;
                lastErrorMessage = "LoadTile " + e.getMessage();
            }
        }
    }

    static void loadActors() {
        try {
            loadData("/scene.pak");
            loadChunk(sceneId);
            debugStep = 2;
            sceneStream = dataStream;
            debugStep = 3;
            // Scene record layout: map index, actor count, then for each actor its type, image id,
            // param, x, y, four collision values, four trigger values, script count and script
            // ids.
            mapIndex = readValue(sceneStream, 0);
            debugStep = 4;
            activeActorCount = readValue(sceneStream, 0);
            debugStep = 5;
            actors = new AnimatedSprite[activeActorCount];
            debugStep = 6;
            debugStep = 7;
            for (int index = 0; index < activeActorCount; index++) {
                debugStep = 8;
                int actorType = readValue(sceneStream, 0);
                debugStep = 9;
                int imageId = readValue(sceneStream, 0);
                debugStep = 10;
                // The image id comes straight from the scene data and indexes imageNeeded (107
                // entries); an id out of range throws, and the catch records it.
                imageNeeded[imageId] = true;
                int actorParam = readValue(sceneStream, 1);
                debugStep = 11;
                actors[index] = new AnimatedSprite(actorType, imageId, actorParam);
                debugStep = 12;
                AnimatedSprite actor = actors[index];
                actor.linked = new AnimatedSprite(54, 54, 0);
                debugStep = 13;
                int x = readValue(sceneStream, 1);
                int y = readValue(sceneStream, 1);
                debugStep = 14;
                for (int corner = 0; corner < 4; corner++) {
                    actor.hitBox[corner] = (short) readValue(sceneStream, 1);
                }
                debugStep = 15;
                for (int corner = 0; corner < 4; corner++) {
                    actor.savedBounds[corner] = (short) readValue(sceneStream, 1);
                }
                debugStep = 16;
                int scriptCount = readValue(sceneStream, 0);
                debugStep = 17;
                actor.setPosition(x, y);
                // Actors with no scripts keep extraData as it was after construction.
                if (scriptCount != 0) {
                    actor.extraData = new short[scriptCount];
                    for (int script = 0; script < scriptCount; script++) {
                        actor.extraData[script] = (short) readValue(sceneStream, 1);
                    }
                    // The list holds (code, value) pairs, which the game reads as the actor's
                    // waypoints: a merchant's goods (script op 0x28) or a wandering enemy's
                    // (formation, weight) choices (AnimatedSprite.updateState).
                    for (int pair = 0; pair + 1 < scriptCount; pair += 2) {
                        actor.addWaypoint(actor.extraData[pair], actor.extraData[pair + 1]);
                    }
                }
                debugStep = 18;
            }
            debugStep = 19;
            closePakStream();
            // sceneStream aliases pakStream, so it is cleared once the pak is closed.
            sceneStream = null;
            debugStep = 20;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e;
            lastErrorMessage = "LoadActors " + e.getMessage();
        }
    }

    static void releaseImages() {
        if (imageCache != null) {
            for (int index = 0; index < imageCache.length; index++) {
                if (imageCache[index] != null) {
                    imageCache[index] = null;
                }
            }
        }
        // Cleared references become collectable; the collection request helps free image memory
        // before the next scene's images load.
        System.gc();
    }

    static void releaseBattleActors() {
        if (battleUnits != null) {
            // unitEffects is assumed to exist whenever battleUnits does, as step 15 creates
            // both together.
            for (int slot = 0; slot < 6; slot++) {
                if (battleUnits[slot] != null) {
                    battleUnits[slot].releaseResources();
                    battleUnits[slot] = null;
                }
                if (unitEffects[slot] != null) {
                    unitEffects[slot].releaseResources();
                    unitEffects[slot] = null;
                }
            }
            battleUnits = null;
            unitEffects = null;
        }
        if (screenEffect != null) {
            screenEffect.releaseResources();
            screenEffect = null;
        }
        System.gc();
    }

    static void loadSounds() {
        // Sounds are read once and kept; later calls do nothing while musicData is set.
        if (musicData == null) {
            loadData("/sound.pak");
            musicData = new byte[chunkCount][];
            for (int index = 0; index < chunkCount; index++) {
                musicData[index] = readChunk(index);
            }
            closePakStream();
            return;
        }
    }

    static void stopMusic() {
        // Any failure, including a null player, is ignored so the caller can always call this;
        // musicPlayer is only nulled if stop, deallocate and close all succeed.
        try {
            musicPlayer.stop();
            musicPlayer.deallocate();
            musicPlayer.close();
            musicPlayer = null;
        } catch (Exception e) {}
    }

    static void updateLogo() {
        // The logo ends when its animation finishes or on key mask 524288; once logoDone is set it
        // stays set and the menu is shown each frame.
        if (splashSprite.finished || hasOneFlag(524288)) {
            logoDone = true;
        }
        if (logoDone) {
            splashSprite.setPosition(320, 300);
            splashSprite.setAnimation(2);
            splashSprite.paused = true;
            setMode((byte) 7);
            titleMenu.activateDefault();
        } else {
            splashSprite.update();
        }
    }

    // 执行事件队列，每个事件占5个参数
    static boolean updateEvents() {
        boolean running = true;
        // Effects animate every frame regardless of event state.
        for (int effect = 0; effect < effectActorCount; effect++) {
            effects[effect].update();
        }
        switch (eventState) {
            case 0:
                {
                    running = true;
                    int more = 1;
                    // Instant events (63, 64 and unknown codes) run back to back in one frame; 61,
                    // 62 and 65 stop the loop until a later frame.
                    while (more != 0) {
                        if (eventIndex < sceneEventCount && eventsEnabled) {
                            // Each event uses five ints in eventData, so event 3 reads
                            // eventData[15..19].
                            int base = eventIndex * 5;
                            switch (eventKinds[eventIndex]) {
                                case 61:
                                    {
                                        int type = GameScreen.eventData[base + 3];
                                        int from = GameScreen.eventData[base + 1];
                                        int to = GameScreen.eventData[base + 2];
                                        int style = GameScreen.eventData[base + 0];
                                        // Argument order is reordered: base+3 is the type, base+1
                                        // and base+2 are from and to, base+0 the style, base+4 the
                                        // speed.
                                        startTransition(type, from, to, style, GameScreen.eventData[base + 4]);
                                        // State 1 makes later frames advance the transition and
                                        // report not running until it finishes.
                                        eventState = 1;
                                        transitionFrame = 0;
                                        running = false;
                                        more = 0;
                                        break;
                                    }
                                case 62:
                                    {
                                        // The stored choice is narrowed to a byte, so values
                                        // outside -128..127 wrap.
                                        GameScreen.choiceEvent[0] = (byte) GameScreen.eventData[base + 0];
                                        // Pausing blocks further events until checkChoiceEvent
                                        // sees the expected choice and resumes them.
                                        pauseEvents();
                                        more = 0;
                                        break;
                                    }
                                case 63:
                                    {
                                        // Stores a transition in choiceEvent[1..5] that
                                        // startChoiceTransition plays when the player picks a
                                        // different choice.
                                        GameScreen.choiceEvent[1] = GameScreen.eventData[base + 0];
                                        GameScreen.choiceEvent[2] = GameScreen.eventData[base + 1];
                                        GameScreen.choiceEvent[3] = GameScreen.eventData[base + 2];
                                        GameScreen.choiceEvent[4] = GameScreen.eventData[base + 3];
                                        GameScreen.choiceEvent[5] = GameScreen.eventData[base + 4];
                                        more = 1;
                                        break;
                                    }
                                case 64:
                                    {
                                        AnimatedSprite actor = spriteAt(GameScreen.eventData[base + 0]);
                                        actor.setAnimation(GameScreen.eventData[base + 1]);
                                        int x = GameScreen.eventData[base + 2];
                                        actor.setPosition(x, GameScreen.eventData[base + 3]);
                                        updateActorView(actor);
                                        more = 1;
                                        break;
                                    }
                                case 65:
                                    {
                                        // State 2 waits eventDelay frames, then returns to state
                                        // 0; a delay of 3 resumes events on the fourth frame.
                                        eventDelay = GameScreen.eventData[base + 0];
                                        eventState = 2;
                                        more = 0;
                                        break;
                                    }
                                default:
                                    break;
                            }
                            // eventIndex advances even for stopping events, so the next frame
                            // continues after them.
                            eventIndex++;
                            continue;
                        }
                        // Stops at the end of the queue or while events are paused.
                        more = 0;
                    }
                    break;
                }
            case 1:
                updateTransition(transitionFrame);
                if (transitionFinished != 0) {
                    eventState = 0;
                    transitionDone = true;
                }
                running = false;
                break;
            case 2:
                if (eventDelay > 0) {
                    eventDelay--;
                    break;
                }
                eventState = 0;
                break;
            default:
                break;
        }
        return running;
    }

    static void checkChoiceEvent() {
        // A negative choiceEvent[0] means no choice is pending.
        if (choiceEvent[0] >= 0) {
            if (choiceEvent[0] != selectedChoice) {
                startChoiceTransition();
                selectedChoice = -1;
            } else {
                choiceEvent[0] = -1;
                resumeEvents();
            }
        }
    }

    static void startChoiceTransition() {
        startTransition(choiceEvent[4], choiceEvent[2], choiceEvent[3], choiceEvent[1], choiceEvent[5]);
        eventState = 1;
        transitionFrame = 0;
    }

    static void pauseEvents() {
        eventsEnabled = false;
    }

    static void resumeEvents() {
        eventsEnabled = true;
    }

    static void onBackCommand() {
        battleKeys = 0;
        if (activeDialog == null) {
            if (battlePhase == 3) {
                endBattle();
                battlePhase = 0;
                for (int actor = 0; actor < battleActorCount; actor++) {
                    battleUnits[actor].setAnimation(0);
                }
            } else {
                escapeFlag = 1;
                prepareEscape();
                setStage(3);
                // 4127 is written into battleKeys after each battle command; both command handlers
                // use the same value.
                battleKeys = 4127;
            }
            resetBattleInput();
        } else {
            activeDialog.dismissHide();
        }
    }

    static void onActionCommand() {
        battleKeys = 0;
        if (activeDialog == null) {
            if (battlePhase == 3) {
                skillTargetFlags = getTargetFlags(1, selectedSkill);
                skillTargetMask = buildUnitMask(skillTargetFlags);
                // Skill row layout used here: column 1 is the power passed to setup, column 15 the
                // effect id.
                skillPower = skillTable[selectedSkill][1];
                enemyTarget = nextFreeSlot(skillUserIndex, 1, true);
                skillCommand = Command.acquire();
                skillCommand.setup(2, 0);
                skillCommand.init(skillUserIndex, 1, selectedSkill, enemyTarget, skillTable[selectedSkill][1]);
                skillCommand.id = skillTable[selectedSkill][15];
                setStage(6);
                battleKeys = 4127;
                battleHero.attributes[23] = 0;
            } else {
                setStage(1);
                battleKeys = 4127;
            }
            resetBattleInput();
        } else {
            activeDialog.dismissHide();
        }
    }

    // 写入存档记录
    static void saveGame() {
        // The save always lives in record 1 of the store; if the store is empty a new 1024-byte
        // record is added first.
        int recordId = 1;
        int index = 0;
        byte[] saveBuffer = GameScreen.saveBuffer;
        // The buffer is zeroed so fields not written below save as 0 when the record is created
        // new.
        for (int pos = 0; pos < saveBuffer.length; pos++) {
            saveBuffer[pos] = 0;
        }
        RecordStore store = null;
        RecordEnumeration cursor;
        try {
            store = RecordStore.openRecordStore("_RPG5_N5800", true);
            cursor = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.errorText = new StringBuilder(String.valueOf(GameScreen.errorText)).append(e.getMessage()).toString();
            cursor = null;
        }
        try {
            // If opening the store failed, cursor is null and this throws; the catch only prints
            // it and the write below then fails and sets errorText.
            if (!cursor.hasNextElement()) {
                recordId = store.addRecord(saveBuffer, 0, 1024);
            } else {
                // An existing record is read back so bytes outside the written fields keep their
                // saved values.
                saveBuffer = store.getRecord(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // Layout: gold at byte 120, dataTable 0..15 at 124..187, then item counts from 188,
            // four bytes each; only 1024 bytes are written.
            writeInt(saveBuffer, 120, modeFlag);
            int offset = 124;
            int varIndex = 0;
            while (varIndex <= 15) {
                writeInt(saveBuffer, offset, dataTable[varIndex]);
                varIndex++;
                offset += 4;
            }
            for (Cell node = slots[7].next; node != null; node = node.next) {
                // Counts are stored minus one for items in list 7; items not in the list keep
                // their previous timerValues value.
                savedItemCounts[node.key] = node.value - 1;
            }
            for (; index < savedItemCounts.length; index++) {
                writeInt(saveBuffer, offset, savedItemCounts[index]);
                offset += 4;
            }
            store.setRecord(recordId, saveBuffer, 0, 1024);
            cursor.destroy();
            store.closeRecordStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.errorText = e.getMessage();
        }
    }

    static void markSceneText() {
        // Marks where this scene's texts begin in stringTable, so texts added after this point
        // belong to the next scene.
        sceneTextStart = stringCount;
    }

    static void initTextTable() {
        stringTable = new String[10240];
        stringCount = 0;
        sceneTextStart = 0;
    }

    static int replayMenuInput(Widget menu) {
        selectedChoice = -1;
        if (queuedInputCount > 0 && queuedInputIndex < queuedInputCount && menu != null) {
            Widget.pendingReset = true;
            // queuedInputs holds pairs (code, value), so entry 2 reads slots 4 and 5.
            Widget.effectType = queuedInputs[queuedInputIndex * 2];
            Widget.effectValue = queuedInputs[queuedInputIndex * 2 + 1];
            queuedInputIndex++;
            menu.handleInput();
            if (Widget.skipFlag) {
                // selectedChoice is only set when the replayed input changed the value; otherwise
                // it stays -1.
                selectedChoice = slotValues[menu.screenId];
            }
        }
        // menu must not be null here, although the replay branch checks it.
        return slotValues[menu.screenId];
    }

    // 按低位在前读取两个字节
    static int readLittleShort(byte[] data, int offset) {
        int value = 0;
        for (int pos = 0; pos < 2; pos++) {
            // Each byte is sign-extended before shifting, so a byte of 0x80 or more sets high
            // bits; bytes 0x34, 0x12 give 0x1234.
            value |= data[offset + pos] << pos * 8;
        }
        return value;
    }

    static void setMainState(byte state) {
        previousMode = GameScreen.currentMode;
        GameScreen.currentMode = state;
        // Every state change restarts loadStep, so a state that loads stepwise begins at step 0.
        loadStep = 0;
    }

    // 触点在半径内时按偏移确定方向
    private static void checkTouchDirection(int x, int y, int radiusSquared) {
        touchDirection = -1;
        int dx = pointerX - x;
        int dy = pointerY - y;
        // Comparing squared distances avoids a square root; radiusSquared 400 accepts touches
        // within 20 pixels.
        if (dx * dx + dy * dy <= radiusSquared) {
            touchOutside = false;
            if (Math.abs(dx) > Math.abs(dy)) {
                // Directions: 0 up, 1 right, 2 down, 3 left; a tie in distance counts as vertical.
                touchDirection = dx >= 0 ? 1 : 3;
            } else {
                touchDirection = dy >= 0 ? 2 : 0;
            }
        }
    }

    static void startTransition(int transitionType, int transitionFrom, int transitionTo, int transitionStyle, int transitionStepCount) {
        GameScreen.transitionType = transitionType;
        GameScreen.transitionFrom = transitionFrom;
        GameScreen.transitionTo = transitionTo;
        GameScreen.transitionStyle = transitionStyle;
        GameScreen.transitionStepCount = transitionStepCount;
        startScreenEffect(0, 2, 0);
    }

    static void addExperience(int member, int amount, boolean notify) {
        AnimatedSprite actor = party[member];
        actor.stats[1] += amount;
        int leveled = 0;
        // A loop so a large gain can raise several levels at once; levelUp must raise
        // attributes[2], or this never ends.
        while (actor.stats[1] >= actor.stats[2]) {
            actor.stats[14]++;
            levelUp(member);
            leveled = 1;
        }
        if (leveled != 0) {
            // Leveling refills attribute 3 from 5 and 4 from 6; the notice shows level
            // attributes[14] + 1.
            actor.stats[3] = actor.stats[5];
            actor.stats[4] = actor.stats[6];
            if (notify) {
                queueMapEvent(2, member, actor.stats[14] + 1, 0);
            }
            unlockSkills(member, notify);
        }
    }

    static void knockOut(AnimatedSprite actor) {
        actor.stats[3] = 0;
        actor.stats[24] = 0;
        actor.stats[16] |= 1;
    }

    private static void drawMessageScreen(Graphics g) {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
        drawTextAt(g, 1479, 320, 180, 33, 16777215, 0, 8, 0, 0);
        drawLabel(g, 1498, 5, 355, 36, 16777215, 0);
    }

    static void drawMarker(Graphics g, int x, int y) {
        markerSprite.setPosition(x, y);
        markerSprite.drawPieces(g, scrollX, scrollY);
    }

    static void drawSeparator(Graphics g, int x, int y, int width) {
        int frameWidth = uiSprite.getFrameWidth(6);
        int frameHeight = uiSprite.getFrameHeight(6);
        uiSprite.drawFrame(g, 6, x, y, 1);
        uiSprite.drawFrame(g, 6, x + width - frameWidth, y, 3);
        drawDivider(g, x + frameWidth, y + frameHeight - 3, x + width - frameWidth, y + frameHeight - 3);
    }

    static void drawDivider(Graphics g, int x1, int y1, int x2, int y2) {
        g.setColor(5782588);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 2, x2, y2 + 2);
        g.setColor(13211996);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    static void drawOptionMenu(Graphics g, Widget menu) {
        int left = menu.bounds[0];
        int top = menu.bounds[1];
        int width = menu.bounds[2];
        int height = menu.bounds[3];
        int lineY = menu.bounds[1] + lineHeight;
        // The text ids shift by the current option value, so value 1 draws texts 1523..1530.
        for (int textId = 1522; textId < 1530 && textId <= 1530; textId++) {
            drawLabel(g, textId + slotValues[menu.screenId], 320, lineY, 17, 0, 0);
            lineY += lineHeight;
        }
        // The arrows show which way the option can still move, for values 0 and 1.
        if (slotValues[menu.screenId] > 0) {
            hud.drawPiecesAt(g, 360, menu.bounds[1] + menu.bounds[3] - 15, 64);
        }
        if (slotValues[menu.screenId] < 1) {
            hud.drawPiecesAt(g, 250, menu.bounds[1] + menu.bounds[3] - 15, 65);
        }
        hud.draw(g, 121, left - 24, top + 0);
        hud.drawFrame(g, 121, left + width - 16, top + 0, 2);
        hud.drawFrame(g, 121, left - 24, top + height - 39, 1);
        hud.drawFrame(g, 121, left + width - 16, top + height - 39, 3);
        hud.drawPiecesAt(g, left + width - 5, top + height - 38, 69);
    }


    // Script entries are (trigger time, opcode, operand) triples.
    static void runScript(Command cmd) {
        Command actorAction = cmd.children[0];
        Command targetEffects = cmd.children[1];
        switch (cmd.phase) {
            case 0:
                while (true) {
                    int i = 0;
                    // Entries are read as triples (trigger, opcode, operand) from cursor; the loop
                    // returns and resumes next call while the elapsed time is below the current
                    // trigger, so triggers must be in ascending order.
                    if (cmd.ticks < scriptCode[cmd.id][cmd.waitCounter]) {
                        return;
                    }
                    // Opcode and operand sit at cursor+1 and cursor+2; the end check below keeps
                    // both within the array after each advance.
                    int opcode = scriptCode[cmd.id][cmd.waitCounter + 1];
                    int operand = scriptCode[cmd.id][cmd.waitCounter + 2];
                    switch (opcode) {
                        case 0:
                            while (true) {
                                if (i + 2 >= cmd.childCount) {
                                    break;
                                }
                                // Children 0 and 1 are fixed slots (actorAction and targetEffects),
                                // so the scripted children start at index 2 and childCount counts
                                // only those.
                                Command child = cmd.children[i + 2];
                                child.phase = 1;
                                child.waitCounter = operand;
                                i++;
                            }
                            break;
                        case 1:
                            fadeTimer = operand;
                            break;
                        case 2:
                            queueShake(operand, (short) 0, (short) 4);
                            break;
                        case 3:
                            targetEffects.setWaiting();
                            targetEffects.size = operand;
                            break;
                        case 4:
                            vibrate(operand);
                            break;
                        case 5:
                            if (operand > 0) {
                                // -17 is ~0x10, so a positive operand clears bit 0x10 of
                                // battleHudLayers and zero or negative sets it.
                                battleHudLayers &= -17;
                            } else {
                                battleHudLayers |= 0x10;
                            }
                            break;
                    }
                    cmd.waitCounter = cmd.waitCounter + 3;
                    // Stops once fewer than three values remain from cursor, e.g. a length of 9
                    // ends after the third triple (cursor 9, 9+2 >= 9); trailing values short of a
                    // triple are ignored.
                    if (cmd.waitCounter + 2 >= scriptCode[cmd.id].length) {
                        cmd.phase = 1;
                        break;
                    }
                }
                break;
            case 1:
                // Moves every scripted child to state 2 in the same frame as the script itself, so
                // they all enter the waiting phase together.
                cmd.phase = 2;
                for (int i = 0; i + 2 < cmd.childCount; i++) {
                    cmd.children[i + 2].phase = 2;
                }
                break;
            case 2:
                if (cmd.childrenFinished()) {
                    cmd.phase = 3;
                    Command settle;
                    (settle = Command.acquire())
                            .setup(8, 0);
                    // The follow-up command of type 8 takes its target from the first target of
                    // child 0.
                    settle.pushParam(actorAction.params[0]);
                    cmd.addChild(settle);
                    // Clearing effectCount empties the effect queue, since queueEvent writes from
                    // slot 0 again.
                    effectCount = 0;
                    cmd.phase = 3;
                }
                break;
            case 3:
                if (cmd.childrenFinished()) {
                    // Status 3 marks the command finished; checkReady and waitIfDone set the same
                    // value.
                    cmd.state = 3;
                }
        }
    }

    static void loadStrings(DataInputStream dis) {
        try {
            // The block begins with a count, then count two-byte lengths read into saveBuffer,
            // then the UTF-8 bytes of each string in order.
            short stringCount = dis.readShort();
            // saveBuffer holds 10240 bytes, so at most 5120 lengths fit.
            dis.readFully(saveBuffer, 0, stringCount * 2);
            for (int i = 0; i < stringCount; i++) {
                short length = readShortAt(saveBuffer, i << 1);
                dis.readFully(ioBuffer, 0, length);
                // Strings are appended after those already in stringTable, so loading several
                // blocks keeps earlier entries and indexes continue across them.
                stringTable[GameScreen.stringCount] = new String(ioBuffer, 0, length, "UTF-8");
                GameScreen.stringCount++;
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
    }

    static void restoreUnits(boolean includeFallen) {
        for (int i = 0; i < 4; i++) {
            AnimatedSprite unit = party[i];
            // Only party members with stats[3] above zero get refilled unless includeFallen is set;
            // stats[5] and stats[6] are the values copied into stats[3] and stats[4].
            if (unit.stats[3] > 0 || includeFallen) {
                unit.stats[3] = unit.stats[5];
                unit.stats[4] = unit.stats[6];
                unit.stats[16] = 0;
            }
        }
    }

    /**
     * Mode 0 returns min itself, mode 1 reads dataTable at index min, mode 2 draws between min and
     * max; any other mode yields 0.
     */
    static int selectValue(int mode, int min, int max) {
        int result = 0;
        switch (mode) {
            case 0:
                result = min;
                break;
            case 1:
                result = dataTable[min];
                break;
            case 2:
                result = randomInRange(min, max);
                break;
        }
        return result;
    }

    // Index of the neighbouring map cell, or -1 when either cell is off the map.
    static int cellIndex(int x, int y, int dx, int dy) {
        int cellIndex = -1;
        // Both the start cell and the neighbour must be on the map. For a map 10 wide, (3,2) with
        // offset (1,0) gives 2*10+3+1 = 24.
        if ((x + dx >= 0) && (y + dy >= 0) && (x + dx < GameScreen.mapWidth) && (y + dy < GameScreen.mapHeight) && (x >= 0) && (x < GameScreen.mapWidth) && (y >= 0) && (y < GameScreen.mapHeight)) {
            cellIndex = (y + dy) * GameScreen.mapWidth + x + dx;
        }
        return cellIndex;
    }

    // Steps to the next slot set in targetMask; without allowWrap, a full cycle gives -1.
    static int nextFreeSlot(int fromIndex, int step, boolean allowWrap) {
        int result = fromIndex;
        do {
            // Adding battleUnitCount before the modulo keeps a step of -1 from going negative, e.g.
            // from 0 with 4 slots gives (0-1+4)%4 = 3.
            result = (result + step + battleUnitCount) % battleUnitCount;
            if (!allowWrap && result == fromIndex) {
                result = -1;
                break;
            }
        } while ((targetMask & (1 << result)) == 0);
        return result;
    }

    static int advanceState(boolean reset) {
        if (reset) {
            // Called with reset true, the state goes 0 to 2 (clearing the text fields and
            // returning 0), 1 to 2, and from 2 sets revealAll.
            if (textState == 2) {
                revealAll = true;
            } else if (textState == 1) {
                textState = 2;
                // A pending flag adds one round to the count before it is cleared.
                pageStartPos = pageEndsAtLineBreak ? revealPos + 1 : revealPos;
                pageEndsAtLineBreak = false;
            } else if (textState == 0) {
                textBuffer = null;
                textLength = 0;
                lineWidth = VIEW_W;
                textDrawPos = 0;
                pageStartPos = 0;
                revealPos = 0;
                textState = 2;
                revealAll = false;
                return 0;
            }
        }
        return textState;
    }

    static void setMode(byte mode) {
        // The old mode is kept in previousMode before switching.
        previousMode = currentMode;
        currentMode = mode;
        switch (currentMode) {
            case 6:
            case 8:
            case 9:
                // Modes 6, 8 and 9 share the same setup; each of the first three panel sprites
                // gets the animation matching its index.
                loadingTextId = randomInRange(1484, 1494);
                for (int i = 0; i < 3; i++) {
                    loadingSprites[i].setAnimation(i);
                }
                break;
            default:
                break;
            case 16:
                stopMusic();
                clearKeyStates();
                suspended = false;
                break;
            case 17:
                inMenu = true;
                break;
        }
        // Every mode change restarts loading from step 0.
        loadStep = 0;
    }

    static void queueEvent(int x, int y, int value, int p3, int p4) {
        // The queue holds up to 32 entries of 6 ints (192 total); further events are dropped
        // silently.
        if (effectCount < 32) {
            int base = effectCount * 6;
            effectQueue[base + 0] = x;
            effectQueue[base + 1] = y;
            effectQueue[base + 2] = value;
            effectQueue[base + 3] = p3;
            effectQueue[base + 4] = p4;
            // The sixth field of each entry always starts at zero.
            effectQueue[base + 5] = 0;
            effectCount++;
        }
    }

    // Looks up to three tiles ahead in the facing direction for a free spot.
    static void chooseMove(AnimatedSprite sprite) {
        short startX = sprite.posX;
        short startY = sprite.posY;
        // The low two bits of the animation give the facing: 0 up, 1 right, 2 down, 3 left.
        int facing = sprite.animation % 4;
        short boxX = sprite.hitBox[0];
        short boxY  = sprite.hitBox[1];
        short boxW = sprite.hitBox[2];
        short boxH = sprite.hitBox[3];
        GameScreen.moveTargetX = GameScreen.moveTargetY = -1;
        // The search starts at the sprite's own position.
        int tryY = startY;
        int tryX = startX;
        for (int i = 0; i < 3; i++) {
            // A spot is free only if all four hitbox corners give a negative tileAt value.
            if ((tileAt(tryX + boxX, tryY + boxY) < 0) && (tileAt(tryX + boxX + boxW, tryY + boxY) < 0) && (tileAt(tryX + boxX, tryY + boxY + boxH) < 0) && (tileAt(tryX + boxX + boxW, tryY + boxY + boxH) < 0)) {
                GameScreen.moveTargetX = tryX;
                GameScreen.moveTargetY = tryY;
                break;
            }
            switch (facing) {
                case 0:
                    // Each try moves one 16-pixel tile further in the facing direction.
                    tryY -= TILE_H;
                    break;
                case 1:
                    tryX += TILE_W;
                    break;
                case 2:
                    tryY += TILE_H;
                    break;
                case 3:
                    tryX -= TILE_W;
                    break;
            }
            // Leaving the map ends the search with moveTargetX and moveTargetY still -1.
            if(isOutsideMap(tryX, tryY)){
                break;
            }
        }
    }

    private static void drawMenu(Graphics g) {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
        drawLabel(g, 1470, 320, 180, 33, 0xffffff, 0xffffff);
        drawLabel(g, 1498, leftSoftKeyX, softKeyY, 20, 0xffffff, 0xffffff);
        drawLabel(g, 1499, rightSoftKeyX, softKeyY, 24, 0xffffff, 0xffffff);
    }

    static void drawSprites(Graphics g, int offsetX, int offsetY) {
        AnimatedSprite actor;
        if ((drawFlags & RENDER_TILES) != 0) {
            battleAnim.drawPieces(g, offsetX, offsetY);
        } else if ((fadeTimer > 0) || blackoutPending) {
            drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
            // blackoutPending triggers the full-screen fill only once and is cleared here.
            blackoutPending = false;
        }
        // Actors are sorted before drawing, so later entries in drawList are painted over earlier
        // ones.
        sortActorsByY(0, actorCount - 1);
        for (int i = 0; i < actorCount; i++) {
            actor = drawList[i];
            // attributes[1] equal to 1 marks an actor as visible.
            if (actor.attributes[1] == 1) {
                if ((drawFlags & RENDER_SPRITES) != 0) {
                    actor.drawPieces(g, offsetX, offsetY);
                }
                if ((drawFlags & RENDER_UI) != 0) {
                    int sx = actor.posX - offsetX;
                    int sy = actor.posY + actor.stats[21] - offsetY;
                    if (((actor.stats[16] & 1) == 0) && (actor.stats[15] == 1)) {
                        // Health bar: a 39x3 frame one pixel outside a 38x2 white bar, then a red
                        // fill of stats[3]*38/stats[5], e.g. 25 of 50 gives 19 pixels; stats[5]
                        // must not be zero.
                        drawHighlight(g, 5773338, sx - 19 - 1, sy - 1, 39, 3);
                        drawHighlight(g, 0xffffff, sx - 19, sy, 38, 2);
                        drawHighlight(g, 0xff0000, sx - 19, sy, ((actor.stats[3] * 38) / actor.stats[5]), 2);
                    }
                    drawStatusIcons(g, actor);
                }
            }
        }
    }

    static void drawDigits(Graphics g, int type, int x, int y, int columnShift) {
        int arrayXOffset, arrayYOffset;
        for (int i = 0; i < statBonusCounts[type]; i++) {
            // Even indices stay in the left column and odd ones shift left by columnShift; each
            // pair moves 25 down after the first, e.g. i=1 at y+25, i=2 at y+25, i=3 at y+50.
            if (((i + 1) % 2) == 1) {
                arrayXOffset = 0;
            } else {
                arrayXOffset = -columnShift;
            }
            arrayYOffset = ((i + 1) / 2) * 25;
            drawLabel(g, statBonusIds[type][i] + 1422, x + arrayXOffset + 3, y + arrayYOffset, 17, 0, 0);
            drawNumber(g, 40, true, statBonusAmounts[type][i], x + arrayXOffset + digitOffsetX + 1, y + arrayYOffset + 9, 20);
        }
    }

    static void drawHints(Graphics g, Widget panel) {
        int slot = slotValues[panel.screenId];
        for (int i = 0; i < 6; i++) {
            // Hints 2 and 3 are not drawn; hint 5 uses a different frame and an offset label.
            if (i == 5) {
                hud.drawPiecesAt(g, boardX[i], boardY[i], 102);
                hud.drawPiecesAt(g, boardX[i] - 16, boardY[i] - 18, 49 + i);
            } else if ((i != 2) && (i != 3)) {
                hud.drawPiecesAt(g, boardX[i], boardY[i], 48);
                hud.drawPiecesAt(g, boardX[i], boardY[i], 49 + i);
            }
        }
        hud.drawPiecesAt(g, 544, 0, 101);
    }

    static void checkReady(Command cmd) {
        boolean allDone = true;
        for (int i = 0; i < cmd.paramCount; i++) {
            AnimatedSprite unit;
            // A negative target stands for the backdrop sprite instead of a slot in unitEffects.
            if (cmd.params[i] >= 0) {
                unit = unitEffects[cmd.params[i]];
            } else {
                unit = screenEffect;
            }
            if (!unit.finished) {
                allDone = false;
                break;
            }
        }
        if (allDone) {
            cmd.state = 3;
        }
    }

    static void updateMenu(Widget panel) {
        boolean accept = false;
        if ((battleHudLayers & 0x1000) != 0) {
            actionBarMarker.advanceAnimation();
        }
        if (menuPanel != null) {
            menuPanel.advanceAnimation();
        }
        switch (Widget.mode) {
            case 1:
            case 2:
                drawFlags = RENDER_TILES | RENDER_SPRITES | RENDER_UI;
                pickAction(panel);
                if (Widget.holdFlag) {
                    targetUnitIndex = nextFreeSlot(targetUnitIndex, slotValues[panel.screenId], true);
                    accept = true;
                }
                break;
            case 0:
                // The hit area is 120x140 around the selected unit's anchor, from 60 left and 85
                // up.
                if (inRect(battleUnits[targetUnitIndex].anchorX - 60, battleUnits[targetUnitIndex].anchorY - 85, 120, 140)) {
                    accept = true;
                } else if (inRect(menuMid, 105, 50, 50)) {
                    targetUnitIndex = nextFreeSlot(targetUnitIndex, -1, true);
                } else if (inRect(menuMid, 190, 50, 50)) {
                    targetUnitIndex = nextFreeSlot(targetUnitIndex, 1, true);
                } else if (inRect(560, 270, 80, 30)) {
                    setStage(1);
                    return;
                }
                break;
        }
        // The pointer is consumed here so the same tap is not handled twice on the next frame.
        pointerX = pointerY = -1;
        if (accept) {
            // actionSlots[2] at zero or above fixes the target; picking a different unit starts a
            // battle command instead of applying.
            if ((actionSlots[2] >= 0) && (targetUnitIndex != actionSlots[2])) {
                beginBattleCommand();
            } else {
                boolean apply = false;
                int cost = 100;
                switch (battleActionKind) {
                    case 0:
                        battleHudLayers &= ~0x400;
                        battleHudLayers |= 0x800;
                        actionScriptRow = actingUnit.stats[13];
                        apply = true;
                        break;
                    case 1:
                        // A negative skillTable value is passed to grantReward instead of being
                        // subtracted from stats[4].
                        if (skillTable[selectedSkillOrItem][2] >= 0) {
                            battleHudLayers &= ~0x400;
                            battleHudLayers |= 0x100;
                            actingUnit.stats[4] -= skillTable[selectedSkillOrItem][2];
                        } else {
                            grantReward(0, 2, skillTable[selectedSkillOrItem][2]);
                        }
                        actionScriptRow = skillTable[selectedSkillOrItem][15];
                        apply = true;
                        break;
                    case 2:
                        // An actionTargetCount of zero or less means 3 targets, limited to the number of
                        // units in the acting team.
                        int count = (actionTargetCount > 0 ? actionTargetCount : 3);
                        int index = targetUnitIndex;
                        int hits = 0;
                        count = Math.min(count, countUnitsInTeam(actingUnit.stats[15]));
                        for (int i = 0; i < count; i++) {
                            AnimatedSprite u = battleUnits[index];
                            applyMatchingEffects(selectedSkillOrItem, u);
                            // Counters are read right after each unit and cleared before the next,
                            // so each hit counts at most once.
                            if (countNonZeroCounters() > 0) {
                                hits++;
                            }
                            clearCounters();
                            index = nextFreeSlot(index, 1, true);
                        }
                        if (hits > 0) {
                            grantReward(selectedSkillOrItem, 3, -1);
                            actionScriptRow = itemData[selectedSkillOrItem][12];
                            cost = itemData[selectedSkillOrItem][15];
                            apply = true;
                        } else {
                            setStage(1);
                            messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, true);
                            messageBox.activateDefault();
                            messageBox.code = 1387;
                        }
                        break;
                }
                if (apply) {
                    slotValues[16] = 0;
                    activeScene = Command.acquire();
                    activeScene.setup(0, 0);
                    activeScene.init(actingUnitIndex, battleActionKind, selectedSkillOrItem, targetUnitIndex, actionTargetCount);
                    activeScene.id = actionScriptRow;
                    // stats[23] drops by 100 unless the case-2 path uses the unit's own cost.
                    actingUnit.stats[23] -= cost;
                    setStage(6);
                }
            }
        }
    }

    static void placeSprite(int slot, int x, int y) {
        spriteAt(slot).setPosition(x, y);
    }

    static void showDialog(int type, int x, int y, int width, int height) {
        activeDialog = Widget.popPool();
        activeDialog.setup(type, x, y, width, height, true);
        activeDialog.hasDialog = true;
        touchIndex = 0;
        pendingScriptSection[0] = -1;
        redrawPending = true;
        setLoadMode((byte) 4);
        Widget.setMouse(-1, -1);
    }

    static void moveToward(AnimatedSprite sprite) {
        // Once at the target the sprite is reset unless a visible actor whose attributes[0] is not
        // 4 overlaps it; if blocked, the target is cleared.
        if ((sprite.posX == moveTargetX) && (sprite.posY == moveTargetY)) {
            boolean blocked = false;
            for (int i = 0; i < actors.length; i++) {
                AnimatedSprite other = actors[i];
                if ((other.attributes[0] != 4) && (other.attributes[1] == 1) && rectsOverlap(other.posX + other.hitBox[0], other.posY + other.hitBox[1], other.hitBox[2], other.hitBox[3], sprite.posX + sprite.hitBox[0], sprite.posY + sprite.hitBox[1], sprite.hitBox[2], sprite.hitBox[3])) {
                    blocked = true;
                }
            }
            if (!blocked) {
                resetUnit(sprite);
            } else {
                GameScreen.moveTargetX = GameScreen.moveTargetY = -1;
            }
        } else {
            // Moves up to 6 pixels on each axis without overshooting, e.g. 10 pixels away ends
            // after two steps: 6, then 4.
            int step = 6;
            if (sprite.posX > GameScreen.moveTargetX) {
                sprite.posX -= Math.min(step, sprite.posX - GameScreen.moveTargetX);
            } else if (sprite.posX < GameScreen.moveTargetX) {
                sprite.posX += Math.min(step, GameScreen.moveTargetX - sprite.posX);
            }
            if (sprite.posY > GameScreen.moveTargetY) {
                sprite.posY -= Math.min(step, sprite.posY - GameScreen.moveTargetY);
            } else if (sprite.posY < GameScreen.moveTargetY) {
                sprite.posY += Math.min(step, GameScreen.moveTargetY - sprite.posY);
            }
        }
    }

    private static void drawTitleMenu(Graphics g) {
        if (titleMenu != null) {
            titleMenu.paint(g);
        }
    }

    static void drawActors(Graphics g, int offsetX, int offsetY) {
        for (int i = 0; i < battleUnitCount; i++) {
            // Finished and hidden actors are skipped.
            if (!unitEffects[i].finished && (unitEffects[i].attributes[1] == 1)) {
                unitEffects[i].drawPieces(g, offsetX, offsetY);
            }
        }
        if (!screenEffect.finished && (screenEffect.attributes[1] == 1)) {
            screenEffect.drawPieces(g, offsetX, offsetY);
        }
    }

    static void drawIcon(Graphics g, int id, int x, int y, int type) {
        if (id != -1) {
            switch (type) {
                case 0:
                    drawLabel(g, id, x, y, 20, 0, 0);
                    break;
                case 1:
                    hud.draw(g, id, x, y);
                    break;
                case 2:
                    hud.drawPiecesAt(g, x, y, id);
                    break;
            }
        }
    }

    static void drawSlots(Graphics g, Widget panel) {
        int index = targetUnitIndex;
        for (int i = 0; (i < panel.itemCount) && (index >= 0); i++) {
        }
        if (panel.itemCount > 1) {
            menuPanel.drawPieces(g, -menuRight, -170);
        }
        hud.drawPiecesAt(g, 560, 265, 69);
    }

    static void waitIfDone(Command cmd) {
        if (cmd.childrenFinished()) {
            cmd.state = 3;
        }
    }

    static boolean inRect(int x, int y, int w, int h) {
        // Edges are exclusive, and a zero or negative size never matches; a pointer of -1 misses
        // any area that starts at 0 or more.
        return ((w > 0) && (h > 0) && (GameScreen.pointerX > x) && (GameScreen.pointerX < x + w) && (GameScreen.pointerY > y) && (GameScreen.pointerY < y + h));
    }

    static void handleBattleBoard(Widget panel) {
        boolean focus = false;
        int index;
        switch (Widget.mode) {
            case 0:
                index = panel.screenId;
                // Each direction key moves the selection across the 3x2 grid of slot values;
                // values with no case stay as they are.
                if (hasOneFlag(258)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            slotValues[index] = 4;
                            break;
                        case 3:
                            slotValues[index] = 1;
                            break;
                        case 4:
                            slotValues[index] = 5;
                            break;
                    }
                } else if (hasOneFlag(16388)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 0:
                        case 1:
                        case 2:
                            slotValues[index] = 3;
                            break;
                        case 4:
                            slotValues[index] = 1;
                            break;
                        case 5:
                            slotValues[index] = 4;
                            break;
                    }
                } else if (hasOneFlag(1032)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 3:
                        case 4:
                            slotValues[index] = 0;
                            break;
                    }
                } else if (hasOneFlag(4112)) {
                    switch (slotValues[index]) {
                        default:
                            break;
                        case 3:
                        case 4:
                            slotValues[index] = 2;
                            break;
                    }
                } else if (inRect(540, 3, 96, 45)) {
                    panel.pendingResult = 6;
                }
                panel.visible = true;
                focus = true;
                break;
            case 1:
            case 2:
                drawFlags = RENDER_TILES | RENDER_SPRITES | RENDER_UI;
                break;
            case 3:
                setStage(5);
                return;
            default:
                focus = true;
                break;
        }
        // A negative pendingResult means no choice was made this frame.
        if (panel.pendingResult < 0) {
            return;
        }
        pointerX = pointerY = -1;
        panel.visible = false;
        // Like accept in updateMenu, a fixed action in actionSlots[0] that differs from the choice
        // starts a battle command.
        if ((actionSlots[0] >= 0) && (panel.pendingResult != actionSlots[0])) {
            beginBattleCommand();
            return;
        }
        switch (panel.pendingResult) {
            case 0:
                menuLeft = 100;
                menuMid = 50;
                menuRight = 65;
                menuPanel.setAnimation(7);
                battleActionKind = 1;
                int count = actingUnit.knownSkillCount();
                if (count > 0) {
                    messageBox.setup(32, 10, listBoxY, 196, listBoxHeight, true);
                    messageBox.itemCount = count;
                    messageBox.wrapsAround = false;
                    messageBox.activateDefault();
                    messageBox.visible = focus;
                } else {
                    messageBox.code = 1446;
                    messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
                    messageBox.itemCount = count;
                    messageBox.wrapsAround = false;
                    messageBox.activate(20);
                }
                actingUnit.stats[22] = 1;
                break;
            case 1:
                menuLeft = 100;
                menuMid = 50;
                menuRight = 65;
                menuPanel.setAnimation(7);
                battleActionKind = 0;
                if (actingUnit.modifiers[32] > 0) {
                    targetFlags = 40;
                    // With modifiers[32] set, bit 1 or 2 is added to 40 depending on whether the
                    // team has more than one unit.
                    targetFlags |= ((countUnitsInTeam(actingUnit.stats[15]) > 1) ? 1 : 2);
                } else {
                    targetFlags = 34;
                }
                if (actingUnit.stats[15] == 0) {
                    battleHudLayers |= 0x400;
                    actionBarMarker.setAnimation(5);
                } else {
                    actionBarMarker.setAnimation(6);
                }
                targetMask = buildUnitMask(targetFlags);
                targetUnitIndex = nextFreeSlot(actingUnitIndex, 1, true);
                actionTargetCount = 1;
                actingUnit.stats[22] = 0;
                setStage(2);
                break;
            case 2:
                if (battleFlags[0] > 0) {
                    // Escape works half the time when battleFlags[0] is above zero; otherwise a
                    // third result is used.
                    if (randomInRange(0, 100) >= 50) {
                        battleActionKind = 4;
                        resultTextId = 1452;
                    } else {
                        battleActionKind = 5;
                        resultTextId = 1453;
                    }
                    slotValues[panel.screenId] = 1;
                } else {
                    battleActionKind = 6;
                    resultTextId = 1454;
                }
                actingUnit.stats[22] = battleActionKind;
                resultTimer = 20;
                showTextOverlay(1, 1, 3);
                setStage(4);
                break;
            case 3:
                actingUnit.stats[22] = 3;
                actingUnit.setAnimation(7);
                setStage(5);
                break;
            case 4:
                menuLeft = 330;
                menuMid = 490;
                menuRight = 505;
                menuPanel.setAnimation(7);
                battleActionKind = 2;
                // The head cell of slots[5] is not counted, so the list needs at least one item
                // after it.
                if ((slots[5].size() - 1) > 0) {
                    messageBox.setup(33, 10, listBoxY, 196, listBoxHeight, true);
                    messageBox.itemCount = slots[5].next.size();
                    messageBox.wrapsAround = false;
                    messageBox.activateDefault();
                    messageBox.visible = focus;
                } else {
                    messageBox.code = 1447;
                    messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
                    messageBox.activateDefault();
                }
                actingUnit.stats[22] = 2;
                break;
            case 5:
                if (dataTable[3] == 1) {
                    clearHeadList();
                    Cell c = Cell.acquire();
                    c.key = 5;
                    c.value = 1;
                    cellList.append(c);
                    activeDialog = Widget.popPool();
                    activeDialog.setup(52, 0, 0, 640, 360, true);
                    activeDialog.hasDialog = true;
                    activeDialog.head = c;
                    activeDialog.activateDefault();
                    setStage(15);
                } else {
                    messageBox.code = 1554;
                    messageBox.setup(8, 220, messageBoxY, 200, messageBoxHeight, false);
                    messageBox.activateDefault();
                }
                break;
            case 6:
                Cell tail = slots[3];
                for (int i = 0; i < itemData.length; i++) {
                    if ((itemData[i][5] == 1) || (itemData[i][5] == 0)) {
                        Cell entry = Cell.acquire();
                        entry.key = i;
                        entry.flags = 3;
                        tail.append(entry);
                        // tail moves to each new cell so the next one is added at the end.
                        tail = tail.next;
                    }
                }
                messageBox.setup(43, 184, 23, 272, 315, true);
                messageBox.children[0].children[0].data[0] = 1;
                messageBox.children[1].children[0].data[0] = 1;
                messageBox.hasDialog = true;
                messageBox.activateDefault();
                break;
        }
    }


    /**
     * Returns 1 when (cx, cy) lies after (x, y), 0 for the same point and -1 otherwise.
     */
    static int compare(int cx, int cy, int x, int y) {
		int result = -1;
		if (cx >= x) {
			if (cx > x) {
				result = 1;
			} else if (cy > y) {
				result = 1;
			} else if (cy == y) {
				result = 0;
			}
		}
		return result;
	}
    
    static void setUnitStat(int idx, int field, int value) {
        AnimatedSprite actor = spriteAt(idx);

        actor.setAttr(field, value);

        if (actor.attributes[4] == 1) {
            if (pendingFormation == 2) {
                updateCamera();
            }
        }
    }
    
    static void openScreen(int type, int x, int y, int width, int height) {
        activeDialog = Widget.popPool();
        activeDialog.setup(type, x, y, width, height, true);
        activeDialog.hasDialog = true;
        touchIndex = 0;
        pendingScriptSection[0] = -1;
        redrawPending = true;
        setLoadMode((byte) 4);
    }
    
    static void resetUnit(AnimatedSprite unit) {
        unit.attributes[14] = 0;
        unit.attributes[15] = 0;
        unit.animation -= 8;
        moveTargetX = -1;
	    moveTargetY = -1;
    }
    
    static void drawScene(Graphics g) {
        byte drawnState;
        // a pending reset in the full-screen state draws the next state once
        if (gameMode == STATE_FULL && pendingReset) {
            pendingReset = false;
            drawnState = nextState;
        } else {
            drawnState = gameMode;
        }
        switch (drawnState) {
        case STATE_SCROLL:
            drawSceneLayers(g);
            drawHud(g);
            drawBackground();
            break;

        case STATE_FADE:
            drawSceneLayers(g);
            drawBackground();
            drawTextOverlay(g, textOverlay);
            break;

        case STATE_FLASH:
            // The wipe widens by one eighth of the view per load step and stops at full width from
            // step 8 on. For example, step 3 gives a width of 3 * 640 / 8 = 240.
            drawHighlight(g, 0, 0, 0, Math.min(loadStep, 8) * VIEW_W / 8, VIEW_H);
            break;
        case STATE_BAR:
            drawBattleScene(g);
            break;
        case STATE_FULL:
            // In the full-screen state the scene is drawn only when dirtyFlag is set, and the
            // dialog is painted on top of it.
            if (dirtyFlag) { drawSceneLayers(g); dirtyFlag = false; }
            if (activeDialog != null) { activeDialog.paint(g); drawEmptyOverlay(g); }
            break;

        case STATE_TEXT:
            drawStripeWipe(g);
            drawBackground();
            break;
		case STATE_FLASH2:
            drawHighlight(g, 0, 0, 0, Math.min(loadStep, 6) * VIEW_W / 6, VIEW_H);
            break;
        default:
            break;
        }
    }
    
    static void drawPanel(Graphics g, int x, int y) {
        hud.draw(g, 37, x, y);
        drawNumber(g, 40, false, resources[0], x + 0xd, y + 0x2, 0x14);
    }
    
    static void waitForUnits(Command command) {
    	boolean finished = true;
    	for (int i = 0; i < command.paramCount; i++) {
            if (!battleUnits[command.params[i]].finished) {
                finished = false;
                break;
            }
        }
        if (finished) {
            command.state = 3;
        }
    }
    
    static void updateBattleSkills(Widget source) {
        Widget list = source.children[0];
        Widget warnWidget = source.children[1];
        Widget description = source.children[2];
        Widget popupWidget = source.children[3];
        drawFlags = 0;
        description.data[1] = list.head.key;
        updateScroll(source, 90, 10);
        if (list.pendingResult >= 0) {
            selectedSkillOrItem = list.head.key;
            Cell equipped = actingUnit.skillList.nodeAt(actionSlots[1] + 1);
            // When an equipped slot is set, only the item already in it may be chosen.
            if (actionSlots[1] >= 0 && selectedSkillOrItem != equipped.key) {
                rejectSelection();
            } else {
                int cost = skillTable[selectedSkillOrItem][2];
                // a negative cost is paid from resources[0]
                if (cost < 0) {
                    if (resources[0] >= Math.abs(cost)) {
                        updateActionMenu(source);
                    } else {
                        setupSlot(warnWidget, 1410, 0);
                        warnWidget.activate(20);
                    }
                } else if (actingUnit.stats[4] >= cost) {
                    updateActionMenu(source);
                    if (actingUnit.stats[15] == 0) {
                        battleHudLayers |= 0x400;
                    }
                } else {
                    setupSlot(warnWidget, 1448, 0);
                    warnWidget.activate(20);
                }
            }
        } else if (list.action == 4 || list.action == 5) {
            source.setTextExtent(measureText(getString(list.head.key + 791), 140, 0));
            description.setTextExtent(measureText(getString(list.head.key + 875),
                    description.bounds[2] - 10, 0));
        } else if (list.action == -1) {
            source.dismissHide();
            source.clearChildren();
            source.clearOverlays();
        }
        // A finished warning about 1410 grants a gift item, but only while dataTable[3] is
        // positive. Setting the state to 0 stops the grant from repeating on the next update.
        if (warnWidget.action == -1 && warnWidget.code == 1410 && dataTable[3] > 0) {
            warnWidget.action = 0;
            clearHeadList();
            Cell gift = Cell.acquire();
            gift.key = 2;
            gift.value = 1;
            cellList.append(gift);
            popupWidget.setup(52, 0, 0, 640, 360, false);
            popupWidget.head = gift;
            popupWidget.activateDefault();
        }
    }
    
    static void setUnitCommand(int idx, int commandCode, int param) {
        spriteAt(idx).addPathStep((byte) commandCode, (short) param);
    }
    
    static void waitForSpriteAttribute(int section, int spriteIndex, int attribute, int value) {
        sectionStates[section] = 5;
        waitTargets[section] = spriteIndex;
        waitAttributes[section] = attribute;
        waitValues[section] = value;
    }
    
    static void markUnitActive(AnimatedSprite unit) {
        unit.attributes[14] = 1;
        unit.attributes[15] = 1;
        // Animations 0–3 move to 8–11 and 4–7 move to 8–11 as well, so an active unit always ends
        // in the 8+ range. resetUnit undoes this by subtracting 8.
        if (unit.animation < 4) {
            unit.animation += 8;
        } else if (unit.animation < 8) {
            unit.animation += 4;
        }
    }
    
    static void drawMap(Graphics g) {

        int scrollTileX = scrollX / TILE_W;
        // Integer division truncates toward zero, so a negative scroll that is not on a tile
        // boundary is moved down one tile. For example, -5 / 16 is 0, but the tile index needs to
        // be -1.
        if (scrollX < 0 && scrollX % TILE_W != 0) { scrollTileX--; }
        int scrollEndTileX = scrollTileX + VIEW_TILES_X + 0;

        int scrollTileY = scrollY / TILE_H;
        if (scrollY < 0 && scrollY % TILE_H != 0) { scrollTileY--; }
        // The vertical tile span comes from viewHeight, not VIEW_H, and one extra row is added so a
        // partial bottom tile is covered. The height passed to drawTiledRect below is also
        // viewHeight, so these two must agree.
        int scrollEndTileY = viewHeight / TILE_H + scrollTileY + 1;
  		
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
        int screenCornerX1 = (scrollX + bufferWidth) % bufferWidth;
        // Adding bufferHeight before the modulo keeps a small negative scrollY from giving a
        // negative remainder.
        int screenCornerY1 = (scrollY + bufferHeight) % bufferHeight;
        int screenCornerX2 = (scrollX + VIEW_W) % bufferWidth;
        int screenCornerY2 = (scrollY + viewHeight) % bufferHeight;

        
        // When corner 2 is past corner 1 on both axes, the view fits in the buffer without
        // wrapping and one blit covers it.
        if (screenCornerX2 > screenCornerX1) {
            if (screenCornerY2 > screenCornerY1) {
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W, viewHeight, 0, screenOffset);
            } else {
                // The piece above the wrap line is viewHeight - screenCornerY2 tall. The rest comes
                // from buffer row 0 and is drawn that many rows lower on screen.
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W, viewHeight - screenCornerY2, 0, screenOffset);
                drawTiledRect(g, screenCornerX1, 0, VIEW_W, screenCornerY2, 0, screenOffset + viewHeight - screenCornerY2);

            }
        } else {
            if (screenCornerY2 > screenCornerY1) {
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W - screenCornerX2, viewHeight, 0, screenOffset);
                drawTiledRect(g, 0, screenCornerY1, screenCornerX2, viewHeight, VIEW_W - screenCornerX2, screenOffset);
            } else {
                // When both axes wrap, four pieces are drawn: top-left, bottom-left, top-right and
                // bottom-right of the wrap point.
                drawTiledRect(g, screenCornerX1, screenCornerY1, VIEW_W - screenCornerX2, viewHeight - screenCornerY2, 0, screenOffset);
                drawTiledRect(g, screenCornerX1, 0, VIEW_W - screenCornerX2, screenCornerY2, 0, screenOffset + viewHeight - screenCornerY2);

                drawTiledRect(g, 0, screenCornerY1, screenCornerX2, viewHeight - screenCornerY2, VIEW_W - screenCornerX2, screenOffset);
                drawTiledRect(g, 0, 0, screenCornerX2, screenCornerY2, VIEW_W - screenCornerX2, screenOffset + viewHeight - screenCornerY2);

            }
        }
    }
    
    static void drawLoading(Graphics g, int done, int total) {
        drawHighlight(g, 0, 0, 0, VIEW_W, VIEW_H);
        for (int i = 0; i < 3; i++) {
        	loadingSprites[i].drawPieces(g, -120, -160);
        	loadingSprites[i].update();
        }
        // The bar fills up to 122 pixels in proportion to done / total, so total must not be zero.
        drawHighlight(g, 0xff0000, 0xd7, 0x112, done * 122 / total, 4);
        // Integer percentage. For example, 7 of 20 gives 35%.
        drawOutlinedText(g, String.valueOf(done * 100 / total) + "%", 290, 0x104, 0x21, 0xffffff, 0xffffff);
    }

    
    static void drawBattleItems(Graphics g, Widget widget) {
        Widget content = widget.children[0];
        int paneX = widget.bounds[0];
        int paneY = widget.bounds[1];
        int paneW = widget.bounds[2];
        int paneH = widget.bounds[3];
        int selectedIndex = slotValues[widget.screenId] - content.scrollOffset;
        drawLabel(g, 1501, paneX + 20, paneY + 4, 20, 0, 0);
        drawLabel(g, 1502, paneX + 130, paneY + 4, 20, 0, 0);
        drawFrame(g, 0xfcf0ce, paneX + 6, paneY + 32, paneW - 12, paneH - 38, 6,
                12, 7);
        drawHighlight(g, 0xf6ff, paneX + 10, paneY + 41 + selectedIndex * 30,
                paneW - 20, 22);
        drawItemList(g, content.selected, 0, content.itemCount, selectedIndex, 0,
                paneX + 18, paneY + 38, 150, 30, 3 * 30, widget.textScroll);
        hud.drawPiecesAt(g, paneX + 20 + 10, paneY + paneH - 20, 0x40);
        hud.drawPiecesAt(g, paneX + paneW - 60 + 10, paneY + paneH - 20, 0x41);
        hud.drawPiecesAt(g, 480, 265, 0x45);
    }
    
    static void advanceHit(Command command) {
        Command reaction = command.children[0];
        Command popups = command.children[1];
        int targetSlot = command.params[0];
        AnimatedSprite target = battleUnits[targetSlot];
        
        switch (command.phase) {
        case 1:
            applyModifiers(target, command.waitCounter, command.data);

            resolveDamage(command.actorIndex, command.params[0], command.actionKind);
            reaction.setWaiting();
            popups.setWaiting();
            command.phase = 0;
            // Missed hits only play the reaction animation when stats[18] is not 1.
            if ((command.actionKind == 0) && (target.stats[18] != 1)) {
                unitEffects[targetSlot].setAnimation(32);
            }
            break;
        case 2:
            if (command.childrenFinished()) {
                applyStatusFlags(target, command);
                target.computeStats();
                Command settle = Command.acquire();
                settle.params[0] = reaction.params[0];
                settle.setup(8, 0);
                command.addChild(settle);
                command.phase = 3;
            }
            break;
        case 3:
            if (command.childrenFinished()) {
                command.state = 3;
            }
            break;
        default:
            break;
        }
    }
    
    static void updateActionMenu(Widget widget) {
        targetFlags = getTargetFlags(1, selectedSkillOrItem);
        targetMask = buildUnitMask(targetFlags);
        actionTargetCount = skillTable[selectedSkillOrItem][1];
        targetUnitIndex = nextFreeSlot(actingUnitIndex, 1, true);

        int panelAnim = 5;
        if ((targetFlags & 2) == 0) {
            panelAnim = 6;
        }

        actionBarMarker.setAnimation(panelAnim);
        widget.dismissHide();
        widget.clearChildren();
        widget.clearOverlays();
        setStage(2);
    }
    
    static void setUnitAttribute(int memberIndex, int field, int value) {
        AnimatedSprite member = party[memberIndex];
        
        switch (field) {
        case 1:
            member.stats[1] = value;
            break;
        case 3:
            // Current values 3 and 4 are capped at their maximums, stats[5] and stats[6]. When a
            // maximum is lowered, the current value is not clamped here.
            member.stats[3] = Math.min(value, member.stats[5]);
            break;
        case 4:
            member.stats[4] = Math.min(value, member.stats[6]);
            break;
        case 5:
            member.stats[5] = value;
            break;
        case 6:
            member.stats[6] = value;
            break;
        case 7:
            member.stats[7] = value;
            break;
        case 8:
            member.stats[8] = value;
            break;
        case 9:
            member.stats[9] = value;
            break;
        case 10:
            member.stats[10] = value;
            break;
        case 11:
            member.stats[11] = value;
            break;
        case 12:
            // Field 12 stores a 1-based level as 0-based, recomputes the stats, and restores
            // stats[1] to the new stats[0].
            member.stats[14] = value - 1;
            updateActorStats(memberIndex);
            member.stats[1] = member.stats[0];
            unlockSkills(memberIndex, false);
            break;
        case 13:
            member.stats[12] = value;
            break;
        default:
            break;
        }
    }
    
    static void setTimerState(int timerIndex, int action, int varIndex, int startValue) {
        switch (action) {
        case 0:
            timerValues[timerIndex] = startValue;
            timerStarts[timerIndex] = startValue;
            timerStates[timerIndex] = 1;
            timerBindings[timerIndex] = (short) varIndex;
            // A negative slot value skips the write to dataTable. The value is cast to short
            // first, so the check is made on the stored value.
            if (timerBindings[timerIndex] >= 0) {
                dataTable[timerBindings[timerIndex]] = startValue;
            }
            break;
        case 1:
            timerStates[timerIndex] = 4;
            timerBindings[timerIndex] = (short) varIndex;
            break;
        case 2:
            timerStates[timerIndex] = 3;
            timerBindings[timerIndex] = (short) varIndex;
            break;
        case 3:
            timerStates[timerIndex] = 1;
            timerBindings[timerIndex] = (short) varIndex;
            break;
        case 4:
            timerStates[timerIndex] = 0;
            timerValues[timerIndex] = 0;
            timerBindings[timerIndex] = -1;
            break;
        default:
            break;
        }
    }
    
    static void resetUnitStats(AnimatedSprite unit) {
        unit.stats[23] = 100;
    }
    
    static void drawTiles(Graphics g) {

        if (tilesetColumns == null) {
            return;
        }

        // layerCount is offset by 2 when it indexes the per-layer arrays, so it must be at
        // least 2 whenever tilesetColumns is set.
        int tilesPerRow = tilesetColumns[layerCount - 2];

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
                    if (tileIndex < 0 || tileIndices[layerCount - 2][tileIndex] < 0) {
                        continue;
                    }

                    int drawX = tileX * TILE_W - scrollX;
                    // four 2-bit transform flags are packed into each byte
                    int flag = (tileFlags[layerCount - 2][tileIndex / 4] >> ((3 - (tileIndex % 4)) * 2)) & 0x3;

                    
                    int sourceTileX = (tileIndices[layerCount - 2][tileIndex] % tilesPerRow) * TILE_W;
                    int sourceTileY = (tileIndices[layerCount - 2][tileIndex] / tilesPerRow) * TILE_H;
                    
                    // The clip is set to one tile, so drawRegion cannot paint past the tile. The
                    // clip is set back to the full view after the loops.
                    g.setClip(drawX, drawY, TILE_W, TILE_H);
                    g.drawRegion(tileImages[layerCount - 2], sourceTileX, sourceTileY, TILE_W, TILE_H, flag, drawX, drawY, 0);
                }
            }
        }
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }
    
    static void startHit(Command command) {
        computeDamage(command.actorIndex, command.params[0], command.actionKind,
                command.size);
        command.allocData();
        // Each command gets its own copy of the 47 collected counters, so refilling effectValues
        // later does not change stats already recorded.
        System.arraycopy(effectValues, 0, command.data, 0, 47);

        Command reaction = Command.acquire();
        reaction.setup(4, 1);
        reaction.pushParam(command.params[0]);
        reaction.allocData();
        System.arraycopy(effectValues, 0, reaction.data, 0, 47);
        command.addChild(reaction);

        Command popups = Command.acquire();
        popups.setup(6, 1);
        popups.pushParam(command.params[0]);
        popups.allocData();
        System.arraycopy(effectValues, 0, popups.data, 0, 47);
        command.addChild(popups);
    }
    
    static void updateBattleItems(Widget widget) {
        Widget list = widget.children[0];
        Widget description = widget.children[1];
        Widget warning = widget.children[2];
        drawFlags = 0;
        description.data[1] = list.head.key;
        updateScroll(widget, 90, 10);
        if (list.pendingResult >= 0) {
            selectedSkillOrItem = list.head.key;
            targetFlags = getTargetFlags(2, selectedSkillOrItem);
            targetMask = buildUnitMask(targetFlags);
            battleHudLayers |= 0x200;
            if (targetMask == 0) {
                warning.activateDefault();
                warning.code = 1387;
            } else {
                actionTargetCount = itemData[list.head.key][4];
                targetUnitIndex = nextFreeSlot(actingUnitIndex, 1, true);
                actionBarMarker.setAnimation(6);
                setStage(2);
                setLoadMode((byte) 3);
                widget.dismissHide();
                widget.clearChildren();
                widget.clearOverlays();
                setStage(2);
            }
        } else if (list.action == 4 || list.action == 5) {
            widget.setTextExtent(measureText(getString(list.head.key + 0), 140,
                    0));
            description.setTextExtent(measureText(
                    getString(list.head.key + 875),
                    description.bounds[2] - 10, 0));
        } else if (list.action == -1) {
            widget.dismissHide();
            widget.clearChildren();
            widget.clearOverlays();
        }

    }
    
    static int findUnitIndex(int start, int n, int field, int val) {
        int unitIndex = -1;
        // The search only covers party members 0–3 and returns the n-th match (0-based) from start
        // onward, or -1 if there is none.
        for (int i = start; i < 4; i++) {
            AnimatedSprite member = party[i];
            if (member.attributes[field] == val) {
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
        		stepValueToward(4); break; 
            case 4: stepValueToward(8); break;
            default: break;
            }
        }
    }
    
    static void setResource(int which, int val) {
        resources[which] = val;
    }
    
    static void showTextOverlay(int overlay, int lines, int targetState) {
        textOverlay = overlay;
        textOverlayDone = 0;

        switch (overlay) {
        case 0:
            startMessage(messageTextId, 600, lines);
            placePortrait();
            break;
        case 1:
            startMessage(messageTextId, VIEW_W, lines);
            panelW = overlayTextWidth + 30;
            panelH = 40;
            // Centres the panel, using a shift to halve the width. For example, overlayTextWidth 200 gives
            // panelW 230 and panelX 320 - 115 = 205.
            panelX = VIEW_W / 2 - (panelW >> 1);
            panelY = VIEW_H / 2 - (panelH >> 1);
            textX = VIEW_W / 2 - (overlayTextWidth >> 1);
            textY = VIEW_H / 2 - (textHeight >> 1);
            break;
        case 2:
            slotValues[15] = 0;
            choiceHeaderHeight = measureText(getString(headerId), 624, 1);
            choicePanelHeight = choiceHeaderHeight + 10;
            for (int i = 0; i < choiceEntryCount; i++) {
                entryHeights[i] = measureText(getString(entryTextIds[i]), 624, 1);
                choicePanelHeight += entryHeights[i];
            }
            break;
        case 3:
            panelH = textHeight * lines + 30;
            panelX = VIEW_W / 2 - (panelW >> 1);
            panelY = VIEW_H / 2 - (panelH >> 1);
            textX = panelX + 20;
            textY = panelY + 0xf;
            innerWidth = panelW - 40;
            textAreaHeight = panelH - 30;
            // A drag starts fully scrolled, at textAreaHeight. Otherwise it starts at the top.
            delayTimer = rollingText ? textAreaHeight : 0;
            startMessage(messageTextId, innerWidth, lines);
            break;
        default:
            break;
        }

        transitionState = (byte) targetState;
    }
    
    static void addUnit(AnimatedSprite sprite) {
        // cachedSpriteCount is a byte used as the fill count, so entries past cachedSprites' length or 127
        // are not handled here.
        cachedSprites[cachedSpriteCount] = sprite;
        cachedSpriteCount++;
    }
    
    static void drawSceneLayers(Graphics graphics) {
    	if (mapSmallerThanView) {
        	drawHighlight(graphics, 0, 0, 0, VIEW_W, VIEW_H);
        }
        drawMap(graphics);
        drawActors(graphics);
        drawEnemies(graphics);
        drawTiles(graphics);
        drawEffects(graphics);
        if (flashCount > 0) {
            // The flash fires once every flashInterval + 1 frames, and flashCount counts the
            // flashes that are still left.
            if (flashPhase >= flashInterval) {
                drawHighlight(graphics, flashColor, 0, 0, VIEW_W, VIEW_H);
                flashCount--;
                flashPhase = 0;
            } else {
            	flashPhase++;
            }
        }
    }
    
    static void drawArrow(Graphics g, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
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


    static void showDamagePopups(Command command) {
        AnimatedSprite battler = battleUnits[command.params[0]];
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
                // scale*stat/100. With data[1]=10, data[2]=50 and stats[5]=80, that is 10+40 = 50.
                int firstValue = command.data[1] + command.data[2] * battler.stats[5] / 100;
                int secondBase = command.data[3];
                int secondScale = command.data[4];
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
                firstValue = command.data[1] + command.data[2] * battler.stats[5] / 100;
                secondValue = command.data[3] + command.data[4] * battler.stats[6] / 100;
                if (firstValue != 0) {
                    queueEvent(x + 0, y - 10, firstValue, 88, 0);
                }

                if (secondValue != 0) {
                    queueEvent(x + 0, y + 0, secondValue, 88, 0);
                }

                // Kind 4 also shows the damage taken when data[6] is positive.
                if (command.data[6] > 0) {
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
        if (inRect(0, 0, VIEW_W, VIEW_H)) {
            widget.action = -1;
            closedCount++;
            widget.dismiss();
            widget.visible = false;
        }

    }

    static int tileAt(int x, int y) {
        // Pixel coordinates map to 16-pixel cells in row-major order. An index past the end of the
        // current map gives -1.
        int index = divide(x, TILE_W) + divide(y, TILE_H) * mapWidth;
        return index < tileIndices[collisionLayer].length ? tileIndices[collisionLayer][index] : -1;
    }

    // Shortens a move in the given direction so it stops before a blocking tile.
    static int clampMove(int x, int y, int direction, int distance) {
        int targetY = 0;
        int cellX = x / TILE_W;
        int cellY = y / TILE_H;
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
        int targetCellX = targetX / TILE_W;
        int targetCellY = targetY / TILE_H;
        if ((cellX != targetCellX || cellY != targetCellY) && tileAt(targetX, targetY) >= 0) {
            switch(direction) {
                case 0:
                    // Moving up from y=40 by 10 into blocked cell 1 gives 40-32 = 8, which stops
                    // at y=32, the first pixel of the current cell.
                    distance = y - (targetCellY + 1) * TILE_H;
                    return distance;
                case 1:
                    // Right is the only case that reaches the shared assignment below through the
                    // fallback variable; the other three cases return directly.
                    fallback = targetCellX * TILE_W - 1 - x;
                    break;
                case 2:
                    distance = targetCellY * TILE_H - 1 - y;
                    return distance;
                case 3:
                    distance = x - (targetCellX + 1) * TILE_W;
                    return distance;
                default:
                    break;
            }
            distance = fallback;
        }

        return distance;
    }

    static void startMessage(int textId, int width, int lines) {
        // Variables are expanded before the text is split into characters, so textLength counts
        // the expanded text.
        textBuffer = expandVariables(stringTable[textId]).toCharArray();
        textLength = textBuffer.length;
        lineWidth = width;
        maxLines = lines;
        textDrawPos = 0;
        pageStartPos = 0;
        revealPos = 0;
        textState = 2;
        revealAll = false;
        messageTiming = messageTimingFor(textId);
    }

    static void drawHud(Graphics canvas) {
        // The counter is shown as value/limit only in modes 1 and 3.
        if (counterModes[0] == 1 || counterModes[0] == 3) {
            drawOutlinedText(canvas, counterValues[0] + "/" + counterLimits[0], 637, 3, 24, '\uff00', 0);
        }

        if (hud != null) {
            // The HUD pieces are hidden while the cursor is active (padDirection 0 or more), but
            // the touch pad is always drawn.
            if (padDirection < 0) {
                hudVisible = true;
                hud.drawPiecesAt(canvas, 0, 10, 70);
                hud.drawPiecesAt(canvas, 0, 62, 71);
                hud.drawPiecesAt(canvas, 544, 62, 72);
                if (dataTable[4] > 0 || dataTable[22] > 0) {
                    hud.drawPiecesAt(canvas, 544, 110, 73);
                }

                if (hudOverlay >= 0) {
                    hud.drawPieces(canvas, 0, 0);
                }

                if (statusIndex >= 0 && gameMode != 4) {
                    statusSprite.drawPieces(canvas, 0, 0);
                }
            }

            drawTouchPad(canvas);
        }

    }

    static void drawWidgetArrows(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawIcon(canvas, 68, x, y + height - 16, 2);
        drawIcon(canvas, 69, x + width - 26, y + height - 16, 2);
    }

    static void finishCommand(Command command) {
        command.state = 3;
    }

    static void openOnTap(Widget widget) {
        // A tap anywhere opens the widget and clears the owner's selection. Widgets are refreshed
        // only when hasDialog is set.
        if (inRect(0, 0, VIEW_W, VIEW_H)) {
            widget.action = 1;
            if (widget.parent != null) {
                widget.parent.pendingResult = -1;
            }

            if (widget.hasDialog) {
                refreshWidgets();
            }
        }

    }

    static int tileAtCell(int column, int row) {
        // Same lookup as tileAt, but it takes cell coordinates instead of pixels.
        int index = mapWidth * row + column;
        return index < tileIndices[collisionLayer].length ? tileIndices[collisionLayer][index] : -1;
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

    static void drawTouchPad(Graphics canvas) {
        touchPadSprite.drawPiecesAt(canvas, 560, 260, 2);
        touchPadSprite.drawPiecesAt(canvas, 80, 280, 0);
        if (padDirection >= 0) {
            touchPadSprite.drawPiecesAt(canvas, padKnobX, padKnobY, 1);
        }

    }

    static void drawTextWidget(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        // Labels sit below the text area, 5 pixels of padding plus one line; each label is 80
        // pixels to the right of the previous one.
        int labelOffset = widget.textExtent + 5 + lineHeight;
        int unusedOffset = labelOffset - lineHeight - 1;
        if (widget.code >= 0) {
            drawTextAtWithFlags(canvas, widget.code, x + 5, y + 5, width - 10, widget.textExtent, 17, 0, 0, 1, 0);
        }

        int offset = 0;

        for(int index = 0; index < widget.itemCount; ++index) {
            drawLabel(canvas, index + 1443, x + 40 + offset, y + labelOffset, 33, 0, 0);
            offset += 80;
        }

    }

    static void runChainedCommand(Command command) {
        switch(command.phase) {
            case 0:
                if (command.childrenFinished()) {
                    // Step 0 appends a follow-up command for the same actor once this one is
                    // ready. Step 1 then waits for readiness again before finishing.
                    Command next = Command.acquire();
                    next.params[0] = command.params[0];
                    next.setup(8, 0);
                    command.addChild(next);
                    command.phase = 1;
                }
                break;
            case 1:
                if (command.childrenFinished()) {
                    command.state = 3;
                }
                break;
            default:
                break;
        }

    }

    static void advanceWidget(Widget widget) {
        switch(widget.pendingResult) {
            case 0:
                widget.dismissHide();
                widget.action = 1;
                break;
            case 1:
                widget.dismissHide();
                widget.action = 2;
                break;
            default:
                break;
        }

        // Checked after the mode switch, so a widget whose status is still -1 (closed) is
        // committed and marked 2.
        if (widget.action == -1) {
            widget.dismissHide();
            widget.action = 2;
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
        battleFlags[2] = target;
        battleFlags[0] = x;
        battleFlags[1] = y;
        battleFlags[3] = 1;
        setLoadMode((byte)2);
    }

    static void drawEnemies(Graphics canvas) {
        if (enemyCount > 0) {
            // Enemies occupy actors 128 to 191, after the player-side actors. The sort range is
            // inclusive, hence the -1.
            sortActorsByY(128, enemyCount + 128 - 1);

            for(int index = 0; index < enemyCount; ++index) {
                AnimatedSprite actor = drawList[index + 128];
                if (actor.attributes[2] == 1) {
                    drawMarker(canvas, actor.posX, actor.posY);
                }

                actor.drawPieces(canvas, scrollX, scrollY);
                actor.drawLinked(canvas, scrollX, scrollY);
            }
            return;
        }

    }

    static void drawCaptionWidget(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawWrappedText(canvas, caption, 320, lineHeight + 23, 17, 0, 16777215, 7, 0, 0);
    }

    static void startBattlerAction(Command command) {
        AnimatedSprite battler = battleUnits[command.params[0]];
        battler.looping = false;
        battler.finished = false;
        switch(command.actionKind) {
            case 0:
                battler.setAnimation(1);
                break;
            case 1:
                // Skill animations start at index 2, after the fixed ones used by variants 0 and
                // 2.
                battler.setAnimation(skillTable[command.size][13] + 2);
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
            pressKey(7);
        }

        if (hasOneFlag(524288)) {
            widget.action = 0;
            widget.dismiss();
        }

    }

    static boolean isOutsideMap(int x, int y) {
        int width = mapWidth * TILE_W;
        int height = mapHeight * TILE_H;
        // Coordinates on the 0 edge count as outside, as do those equal to the map's pixel size.
        return x <= 0 || y <= 0 || x >= width || y >= height;
    }

    static void resolveDamage(int attackerIndex, int targetIndex, int kind) {
        int hitRoll = 100;
        AnimatedSprite attacker = battleUnits[attackerIndex];
        AnimatedSprite target = battleUnits[targetIndex];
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
                    // Kind 1 cannot crit when the precomputed damage in effectValues[6] is 0 or
                    // less.
                    if (effectValues[6] <= 0) {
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
        int offset = resultEventCount << 2;
        eventQueue[offset + 0] = type;
        eventQueue[offset + 1] = first;
        eventQueue[offset + 2] = second;
        eventQueue[offset + 3] = third;
        ++resultEventCount;
    }

    static void drawActors(Graphics canvas) {
        int index = 0;
        canvas.setClip(0, 0, VIEW_W, VIEW_H);
        // Actors are sorted before drawing, so the draw order follows the sort; with actorCount 0
        // the range is 0 to -1.
        sortActorsByY(0, actorCount - 1);

        for(; index < actorCount; index++) {
            AnimatedSprite actor = drawList[index];
            if (actor.attributes[2] == 1) {
                drawMarker(canvas, actor.posX, actor.posY);
            }

            actor.drawPieces(canvas, scrollX, scrollY);
            actor.drawLinked(canvas, scrollX, scrollY);
        }

    }

    static void drawPageWidget(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        drawLabel(canvas, 1555, 320, 180, 17, 0, 0);
        drawSoftKeys(canvas, 1443, 1444, leftSoftKeyX, softKeyY, rightSoftKeyX, softKeyY, 16777215, 0);
    }

    static void setIconAnimations(Command command) {
        for(int index = 0; index < command.paramCount; ++index) {
            AnimatedSprite icon;
            // A negative actor id uses the shared default icon.
            if (command.params[index] >= 0) {
                icon = unitEffects[command.params[index]];
            } else {
                icon = screenEffect;
            }

            icon.setAnimation(command.size);
            icon.looping = false;
        }

    }

    static void handleResultButtons(Widget widget) {
        if (inRect(0, 290, 80, 70)) {
            pressKey(6);
        } else if (inRect(560, 290, 80, 70)) {
            pressKey(7);
        }

        // Both close the screen (action -1, as stage 14 waits for) and go back to the battle at
        // stage 14 (handleBattleInput). Retry restores units and sets battleMode 3, as a paid revive
        // does, so the turns go on; give up leaves it unset, so stage 14 gives the battle up.
        if (hasOneFlag(264224)) {
            widget.action = -1;
            widget.dismiss();
            restoreUnits(true);
            battleMode = 3;
            battleStage = 14;
            setMode((byte)11);
        }

        if (hasOneFlag(524288)) {
            widget.action = -1;
            widget.dismiss();
            battleStage = 14;
            setMode((byte)11);
        }

    }

    static void grantReward(int id, int kind, int amount) {
        int category = 0;
        // The cost is looked up with the incoming kind before some cases overwrite kind with the
        // item's own type field.
        int cost = getCountLimit(kind, id);
        int icon;
        switch(kind) {
            case 0:
                // From here on, kind holds the value read from the data table, not the reward
                // category.
                kind = itemData[id][0];
                icon = gradeColors[itemData[id][14]];
                break;
            case 1:
                kind = equipData[id][0];
                icon = gradeColors[equipData[id][17]];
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
                icon = gradeColors[itemData[id][14]];
                break;
            case 4:
                kind = effectTable[id][0];
                icon = 0;
                category = 7;
                break;
            case 5:
                icon = 0;
                category = 6;
                break;
            case 6:
                category = 8;
                kind = itemTable[id][14];
                icon = gradeColors[itemTable[id][28]];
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
        AnimatedSprite attacker = battleUnits[attackerIndex];
        AnimatedSprite target = battleUnits[targetIndex];
        if (forcedDamage >= 0) {
            effectValues[6] = forcedDamage;
        } else {
            int defense = target.stats[9] + target.modifiers[11];
            switch(kind) {
                case 0: {
                    int attack = attacker.stats[7];
                    // Defense reduces damage by 200/(defense+200). With attack 100 and defense 100
                    // this gives 100*200/300 = 66, and defense 0 leaves the attack unchanged.
                    int damage = (attacker.modifiers[16] + attack) * 200 / (defense + 200);
                    effectValues[6] = damage;
                    break;
                }
                case 1: {
                    int magic = attacker.stats[8];
                    int totalMagic = attacker.modifiers[18] + magic;
                    // applyItemBonus fills effectValues[6] and [7], so it must run before they are
                    // read. effectValues[7] is a percentage of total magic.
                    applyItemBonus(activeItemId, target);
                    int bonus = effectValues[6];
                    int value = totalMagic * effectValues[7] / 100 + bonus;
                    // A total of 0 or less leaves whatever applyItemBonus stored in
                    // effectValues[6].
                    if (value > 0) {
                        int damage = value * 200 / (defense + 200);
                        effectValues[6] = damage;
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

    static void drawDialog(Graphics canvas) {
        canvas.setClip(0, 0, VIEW_W, VIEW_H);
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
                top = VIEW_H - dialogHeight;
                break;
            default:
                top = 0;
                break;
        }

        // The portrait is drawn before the panels, so the panel covers any overlap.
        if (portraitIndex >= 0) {
            portraitSprites[portraitIndex].drawPieces(canvas, 0, 0);
        }

        drawFrame(canvas, 15377486, 0, top, VIEW_W, dialogHeight, 0, 1, 2);
        drawFrame(canvas, 16576718, 5, top + 6, 630, dialogHeight - 12, 6, 12, 7);
        drawWrappedText(canvas, 25, top + 8);
    }

    static void drawTabWidget(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];

        for(int index = 0; index < widget.itemCount; ++index) {
            if (index == slotValues[1]) {
                hud.drawPiecesAt(canvas, x + 19 + index * 39, y + 8, 78);
            } else {
                hud.drawPiecesAt(canvas, x + 19 + index * 39, y + 8, 77);
            }

            drawIcon(canvas, index + 13, x + 24 + index * 39, y + 13, 1);
        }

        hud.draw(canvas, 121, x - 24, y + 0);
        hud.drawFrame(canvas, 121, x + width - 16, y + 0, 2);
        hud.drawFrame(canvas, 121, x - 24, y + height - 39, 1);
        hud.drawFrame(canvas, 121, x + width - 16, y + height - 39, 3);
        hud.drawPiecesAt(canvas, x + width - 5, y + height - 38, 69);
        if (widget.pendingResult >= 0) {
            hud.drawPiecesAt(canvas, x + 19 + slotValues[1] * 39, y + 8, 79);
        }

    }

    static void settleBattler(Command command) {
        int index = command.params[0];
        AnimatedSprite battler = battleUnits[index];
        // The battler snaps back to its anchor before the animation is chosen.
        battler.posX = battler.anchorX;
        battler.posY = battler.anchorY;
        // A defeated battler plays animation 5 once. Only side 1 also updates its icon and adds 1
        // to total 2.
        if (battler.stats[3] <= 0) {
            knockOut(battler);
            battler.setAnimation(5);
            battler.looping = false;
            if (battler.stats[15] == 1) {
                battler.attributes[1] = 0;
                unitEffects[index].setAnimation(31);
                unitEffects[index].looping = false;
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
                Cell cell = slots[5].findByKey(id);
                int cost = itemData[id][13];
                // With no existing cell, icon 0 is passed.
                addItemCount(cell, null, id, kind, 5, amount, cell == null ? 0 : cell.extra, cost);
                break;
            }
            case 1: {
                Cell entry = slots[2].next;
                int cost = equipData[id][16];
                Cell cell = null;

                // The loop does not stop early, so when several cells share the id the last one is
                // used.
                for(; entry != null; entry = entry.next) {
                    if (entry.key == id) {
                        cell = entry;
                    }
                }

                addItemCount(cell, null, id, kind, 2, amount, cell == null ? 0 : cell.extra, cost);
                break;
            }
            default:
                break;
        }

    }

    static void drawChoices(Graphics canvas) {
        // The highlight alternates colour every 3 frames, a 6-frame cycle.
        int highlightColor = (int) (frameCount % 6L) < 3 ? 13595513 : 9527245;
        int top = 180 - (choicePanelHeight >> 1);
        drawFrame(canvas, 15377486, 0, top, VIEW_W, choicePanelHeight, 3, 4, 5);
        drawTextAtWithFlags(canvas, headerId, 8, top + 5, 624, choiceHeaderHeight, 17, 0, 16777215, 1, 0);
        // Each choice starts below the title, and lines are stacked by their own heights, so
        // entryHeights must be filled for every index below choiceEntryCount.
        int lineY = top + (choiceHeaderHeight + 5);

        for(int index = 0; index < choiceEntryCount; index++) {
            if (slotValues[15] == index) {
                drawTextAtWithFlags(canvas, entryTextIds[index], 8, lineY, 624, entryHeights[index], 17, 16711680, 16768274, 1, 0);
                // The highlight rectangle extends 1 pixel above and below the selected line.
                drawRectBorder(canvas, highlightColor, 8, lineY - 1, 610, entryHeights[index] + 2);
            } else {
                drawTextAtWithFlags(canvas, entryTextIds[index], 8, lineY, 624, entryHeights[index], 17, 16777215, 0, 1, 0);
            }

            lineY += entryHeights[index];
        }

    }

    static void drawDescriptionWidget(Graphics canvas, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int width = widget.bounds[2];
        int height = widget.bounds[3];
        if (widget.data[2] > 0) {
            int textId = widget.data[1];
            canvas.setClip(0, 0, VIEW_W, VIEW_H);
            // Each description category starts at its own offset in the text table.
            int textBase;
            switch(widget.data[0]) {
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
                drawTextAtWithFlags(canvas, textId + textBase, x, y, width, height, 17, 0, 0, 1, widget.textScroll);
            }
        }

    }

    static void flashCommand(Command command) {
        flashTimer = 7;
        // The fade drops by 37 on each tick for the first 5 ticks, then resets to 202 when the
        // command completes. flashTimer is set again on every tick.
        if (command.ticks >= 5) {
            command.state = 3;
            fadeLevel = 202;
        } else {
            fadeLevel -= 37;
        }

    }


    @Override
    public void run() {
        while (keepRunning) {
            frameStart = System.currentTimeMillis();
            // suspended is set by hideNotify and cleared by showNotify, so game ticks and
            // rendering run only while the canvas is shown.
            if (!suspended) {
                tickGame();
                renderFrame();
            } else if (!inMenu) {
                // Mode 16 is entered while hidden; the mode in force before it is kept in
                // resumeMode, and the check stops a repeated hide from overwriting it with 16
                // itself.
                if (currentMode != (byte) 16) {
                    resumeMode = currentMode;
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
        IMARPG5.instance.destroyApp(true);
    }

    @Override
    protected void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        Widget.setMouse(pointerX, pointerY);
    }

    @Override
    protected void pointerDragged(int x, int y) {
        // A drag only records the position; nothing is dispatched until the next press or release.
        pointerX = x;
        pointerY = y;
    }

    @Override
    protected void pointerReleased(int x, int y) {
        // -1 in both coordinates marks that no pointer is down; the release is dispatched with
        // these values rather than the release position.
        pointerX = -1;
        pointerY = -1;
        resetKeys();
        Widget.setMouse(pointerX, pointerY);
    }

    @Override
    protected void keyPressed(int keyCode) {
        pressKey(keyCode);
    }

    @Override
    protected void keyRepeated(int keyCode) {
    }

    @Override
    protected void keyReleased(int keyCode) {
        releaseKey(keyCode);
    }

    @Override
    public void paint(Graphics g) {
        graphics = g;
        graphics.setFont(font);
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

    public void setActive(boolean active) {

    }

    @Override
    protected void hideNotify() {
        suspended = true;
    }

    @Override
    protected void showNotify() {
        suspended = false;
    }

    static void updateItemScreen(Widget eventMenu) {
        Widget actionListMenu = eventMenu.children[0];
        Widget headerMenu = eventMenu.children[1];
        Widget leaderPanelsMenu = eventMenu.children[2];
        Widget msgDlg = eventMenu.children[3];

        Widget actionList = actionListMenu.children[0],
                panelsMsgDlg = leaderPanelsMenu.children[leaderPanelsMenu.childCount - 1];

        int category = slotValues[eventMenu.screenId];

        // States 4 and 5 restore the list and header label; -1 rewinds the list to the first cell
        // after cellList and closes the menu; any other state handles selections from the list,
        // target panel or message dialog.
        switch (actionListMenu.action) {
            case 4:
            case 5:
                actionListMenu.action = 0;
                actionListMenu.activateDefault();
                headerMenu.data[1] = actionList.head.key;
                headerMenu.setTextExtent(measureText(getString(actionList.head.key + 100), headerMenu.bounds[2], 1));
                break;

            case -1:
                actionListMenu.data[1] = 0;
                actionListMenu.action = 0;
                actionListMenu.dismissHide();
                // head and selected are both set so the list shows from the first entry, with
                // scrollOffset cleared to match.
                actionList.head = cellList.next;
                actionList.selected = cellList.next;
                actionList.scrollOffset = 0;
                eventMenu.visible = true;
                actionList.refresh();
                break;

            default:
                if (actionListMenu.pendingResult >= 0) {
                    // Column 5 of itemData decides the flow: 0 or 2 opens the leader panels to
                    // pick a target; any other value returns to the list.
                    int useKind = itemData[actionList.head.key][5];
                    actionListMenu.pendingResult = -1;
                    if (useKind == 0 || useKind == 2) {
                        headerMenu.visible = false;
                        leaderPanelsMenu.activateDefault();
                        eventMenu.data[0] = actionList.head.key;
                        leaderPanelsMenu.data[0] = 1;
                        actionListMenu.visible = false;
                        headerMenu.data[2] = 0;

                    } else {
                        headerMenu.visible = true;
                        headerMenu.data[2] = 1;
                        actionListMenu.activateDefault();
                    }

                } else if (leaderPanelsMenu.action == -1) {
                    headerMenu.visible = true;
                    leaderPanelsMenu.action = 0;
                    if (leaderPanelsMenu.pendingResult >= 0) {
                        headerMenu.visible = false;

                        // The leader panel index counts only living party members, so it is mapped
                        // through joinedMembers to the party index.
                        AnimatedSprite target = party[joinedMembers[leaderPanelsMenu.pendingResult]];
                        applyMatchingEffects(eventMenu.data[0], target);
                        // The effect is consumed only when applyMatchingEffects left a non-zero
                        // counter; otherwise itemSkipReason picks which message is shown and the item
                        // count is kept.
                        if (countNonZeroCounters() > 0) {
                            applyModifiers(target, 100, effectValues);
                            grantReward(actionList.head.key, 0, -1);
                            // One use is taken from the stack; at zero the entry is removed from
                            // the unit count and the list is rebuilt.
                            actionList.head.value--;
                            clearCounters();
                            // With category 0 the panel stays open while items remain; for any
                            // other category the panel always closes after one use and message 1474 is
                            // shown.
                            if (category == 0) {
                                if (actionList.head.value > 0) {
                                    leaderPanelsMenu.activateDefault();
                                } else {
                                    leaderPanelsMenu.visible = false;
                                    headerMenu.visible = true;
                                    headerMenu.data[2] = 1;
                                    actionList.itemCount--;
                                    actionListMenu.activateDefault();
                                    clearHeadList();
                                    copyItemList(category, actionList, slots[0]);

                                    // After rebuilding, the selection and state are copied back
                                    // from the list so the menu keeps its place.
                                    if (actionList.pendingResult != -1) {
                                        actionListMenu.pendingResult = actionList.pendingResult;
                                        actionListMenu.action = actionList.action;
                                    }

                                    if (actionList.head != null)
                                        headerMenu.data[1] = actionList.head.key;

                                }
                            } else {
                                leaderPanelsMenu.visible = false;
                                headerMenu.visible = true;
                                headerMenu.data[2] = 1;
                                actionList.itemCount--;
                                actionListMenu.activateDefault();
                                clearHeadList();

                                copyItemList(category, actionList, slots[0]);

                                setupSlot(msgDlg, 1474, 0);


                                if (actionList.pendingResult != -1) {
                                    actionListMenu.pendingResult = actionList.pendingResult;
                                    actionListMenu.action = actionList.action;
                                }

                                if (actionList.head != null)
                                    headerMenu.data[1] = actionList.head.key;

                                msgDlg.activate(20);
                            }
                        } else {
                            headerMenu.visible = false;
                            leaderPanelsMenu.activateDefault();
                            panelsMsgDlg.activate(20);
                            switch (itemSkipReason) {
                                case 2:
                                    setupSlot(panelsMsgDlg, 1466, 0);
                                    break;

                                case 8:
                                    setupSlot(panelsMsgDlg, 1469, 0);
                                    break;

                                case 4:
                                    setupSlot(panelsMsgDlg, 1467, 0);
                                    break;

                                case 3:
                                    setupSlot(panelsMsgDlg, 1468, 0);
                                    break;
                            }
                        }
                    } else {
                        clearCounters();
                        actionListMenu.activateDefault();
                        leaderPanelsMenu.visible = false;
                        headerMenu.data[2] = 1;
                    }
                } else if (msgDlg.action == -1) {
                    msgDlg.action = 0;
                    leaderPanelsMenu.action = 0;
                    leaderPanelsMenu.visible = false;
                    actionListMenu.activateDefault();

                } else {


                    actionListMenu.data[0] = category;
                    actionListMenu.data[1] = 0;
                    headerMenu.data[2] = 0;
                    // In states 4, 5 and 6 the list is only rebuilt for the slot; no panels are
                    // created.
                    if (eventMenu.action == 6 || eventMenu.action == 4 || eventMenu.action == 5) {

                        clearHeadList();
                        copyItemList(category, actionList, slots[0]);
                        return;
                    }
                    if (eventMenu.pendingResult >= 0) {
                        if (actionList.itemCount > 0) {
                            actionListMenu.activateDefault();
                            headerMenu.setTextExtent(measureText(getString(actionList.head.key + 100), headerMenu.bounds[2], 1));
                            slotValues[actionList.screenId] = 0;
                            headerMenu.data[2] = 1;
                            headerMenu.data[1] = actionList.head.key;

                            actionListMenu.setTextExtent(measureText(getString(0 + actionList.head.key), 140, 0));

                            // Only as many rows as are both visible and filled are created.
                            // Example: capacity 6 with 4 units gives 4 rows, each 25 pixels tall
                            // starting 69 pixels below the menu top.
                            int rowCount = Math.min(actionList.visibleCount, actionList.itemCount);
                            for (int i = 0; i < rowCount; i++) {
                                Widget item = Widget.popPool();
                                item.setItem(actionListMenu.bounds[0], actionListMenu.bounds[1] + 69 + i * 25, eventMenu.bounds[2], 25, 2, i);
                                actionList.addOverlay(item);
                            }
                            actionList.dismiss();
                            return;
                        }
                    } else if (eventMenu.action == -1) {
                        // Closing resets the stored slot to 0 and rebuilds the list for slot 0
                        // before the menu finishes, so the next opening starts from the first
                        // slot.
                        slotValues[eventMenu.screenId] = 0;
                        clearHeadList();
                        copyItemList(0, actionList, slots[0]);
                        actionListMenu.data[0] = -1;
                        eventMenu.dismissHide();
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

    static int divide(int dividend, int divisor) {
        // Integer division truncates toward zero, e.g. divide(-7, 2) is -3; a zero divisor throws
        // ArithmeticException.
        return dividend / divisor;
    }

    static void drawPanel2(Graphics g) {
        drawTextOverlay(g, 1);
    }

    static void drawIdlePanel(Graphics g, Widget reserved) {
    }

    static void updateSelection(Widget menu) {
        // if nothing is selected, close the menu
        Widget childMenu = menu.children[0];

        if (childMenu.head == null) {
            menu.dismissHide();
        } else {

            menu.data[1] = 1;
            updateScroll(menu, 140, 10);
            // In states -1, 4 and 5 the result is passed upward even with no selection; in any
            // other state a negative selection leaves the menu open.
            if (childMenu.action != -1 && childMenu.action != 4 && childMenu.action != 5) {
                if (childMenu.pendingResult < 0)
                    return;
            }
            menu.pendingResult = childMenu.pendingResult;
            menu.action = childMenu.action;
            (menu.parent.children[1]).data[1] = childMenu.head.key;
            menu.setTextExtent(measureText(getString(0 + childMenu.head.key), 140, 0));
            menu.dismissHide();
        }
    }

    static void updateForge(Widget commandMenu) {
        Widget actionListMenu = commandMenu.children[0];
        Widget headerMenu = commandMenu.children[1];
        Widget leaderPanelsMenu = commandMenu.children[2];
        Widget msgDlg = commandMenu.children[3];

        Widget actionList = actionListMenu.children[0];

        int category = slotValues[commandMenu.screenId];


        // When the leader panel was cancelled, the list and both labels are rebuilt first; with no
        // units left nothing else is handled.
        if (leaderPanelsMenu.action == -1) {

            if (actionList.itemCount <= 0) {
                return;
            }
            clearHeadList();
            buildUnitList(slotValues[commandMenu.screenId], actionList, -1);
            headerMenu.data[1] = actionList.head.key;
            // The header text id is the cell id plus 472 and the list label id is the cell id plus
            // 200; updateItemScreen uses plus 100 and plus 0 for the same roles.
            headerMenu.setTextExtent(measureText(getString(actionList.head.key + 472), headerMenu.bounds[2], 1));
            actionListMenu.setTextExtent(measureText(getString(actionList.head.key + 200), 130, 0));
        }

        if (leaderPanelsMenu.action == 6) {
            leaderPanelsMenu.action = 0;
            leaderPanelsMenu.activateDefault();
            headerMenu.data[1] = actionList.head.key;
        } else {
            if (actionListMenu.action != 4 && actionListMenu.action != 5 && actionListMenu.action != 6) {
                if (actionListMenu.action == -1) {
                    actionListMenu.action = 0;
                    headerMenu.data[2] = 0;
                    actionListMenu.head = cellList.next;
                    actionList.selected = cellList.next;
                    actionList.scrollOffset = 0;
                    actionList.refresh();
                } else if (actionListMenu.pendingResult >= 0) { // selection check
                    leaderPanelsMenu.activateDefault();
                    actionListMenu.pendingResult = -1;
                    actionListMenu.visible = false;
                    headerMenu.data[2] = 0;
                    // data[0] is the category plus 2; the other entries are written by the panel and
                    // read back below in state 1.
                    leaderPanelsMenu.data[0] = slotValues[commandMenu.screenId] + 2;
                    leaderPanelsMenu.data[1] = actionList.head.key;
                    refreshSlots(leaderPanelsMenu);
                } else {
                    // action Panel Handler
                    if (leaderPanelsMenu.action == 1) {
                        leaderPanelsMenu.action = 0;
                        int actionType = leaderPanelsMenu.data[0];
                        int itemId = leaderPanelsMenu.data[1];
                        int upgradeId = leaderPanelsMenu.data[2];
                        int cost = leaderPanelsMenu.data[3];
                        msgDlg.activate(20);
                        // The cost is paid only when resources[0] covers it; the grantReward calls
                        // then deduct the cost, take one of the item and add one of its
                        // upgrade.
                        if (resources[0] >= cost) {
                            grantReward(0, 2, -cost);
                            grantReward(itemId, 1, -1);
                            grantReward(upgradeId, 1, 1);
                            // data[1] is overwritten with the upgrade, so refreshSlots shows the
                            // next upgrade of the new item.
                            leaderPanelsMenu.data[1] = leaderPanelsMenu.data[2];
                            refreshSlots(leaderPanelsMenu);
                            setupSlot(msgDlg, 1433, 0);
                            // Stats are refreshed for all four party positions after the stock
                            // changed.
                            for (int i = 0; i < 4; i++) {
                                updateActorStats(i);
                            }
                            // State 6 makes the next call reset the panel and show the current
                            // cell id again.
                            leaderPanelsMenu.action = 6;
                            return;
                        } else {
                            leaderPanelsMenu.visible = true;
                            setupSlot(msgDlg, 1410, 0);
                            leaderPanelsMenu.action = 6;
                        }
                    } else if (leaderPanelsMenu.action == 2) {
                        leaderPanelsMenu.action = 0;
                        msgDlg.activate(20);
                        setupSlot(msgDlg, 1419, 0);
                        clearHeadList();
                        buildUnitList(slotValues[commandMenu.screenId], actionList, -1);
                        actionListMenu.itemCount = actionList.itemCount;
                        actionListMenu.visible = true;
                        leaderPanelsMenu.visible = false;
                    } else if (leaderPanelsMenu.action == -1) {
                        leaderPanelsMenu.action = 0;
                        actionListMenu.activateDefault();
                        headerMenu.data[2] = 1;
                        clearHeadList();
                        buildUnitList(slotValues[commandMenu.screenId], actionList, -1);
                        actionListMenu.itemCount = actionList.itemCount;
                    } else {
                        actionListMenu.data[0] = category;
                        actionListMenu.data[1] = 0;
                        if (commandMenu.action == 6 || commandMenu.action == 4 || commandMenu.action == 5) {
                            clearHeadList();
                            buildUnitList(slotValues[commandMenu.screenId], actionList, -1);
                            return;
                        }
                        if (commandMenu.pendingResult >= 0) {
                            if (actionList.itemCount > 0) {
                                slotValues[actionListMenu.screenId] = 0;
                                actionListMenu.activateDefault();
                                headerMenu.data[2] = 1;
                                headerMenu.data[1] = actionList.head.key;
                                headerMenu.setTextExtent(measureText(getString(actionList.head.key + 472), headerMenu.bounds[2], 1));
                                actionListMenu.setTextExtent(measureText(getString(actionList.head.key + 200), 130, 0));
                                int rowCount = Math.min(actionList.visibleCount, actionList.itemCount);
                                for (int i = 0; i < rowCount; i++) {
                                    Widget item = Widget.popPool();
                                    item.setItem(actionListMenu.bounds[0], actionListMenu.bounds[1] + 69 + i * 25, commandMenu.bounds[2], 25, 2, i);
                                    actionList.addOverlay(item);
                                }
                                actionList.dismiss();
                                return;
                            }
                        } else if (commandMenu.action == -1) {
                            clearHeadList();
                            slotValues[commandMenu.screenId] = 0;
                            buildUnitList(0, actionList, -1);
                            actionListMenu.data[0] = -1;
                            commandMenu.dismissHide();
                            return;
                        }
                    }
                }
            } else {
                actionListMenu.activateDefault();
                headerMenu.data[1] = actionList.head.key;
                headerMenu.setTextExtent(measureText(getString(actionList.head.key + 472), headerMenu.bounds[2], 1));
            }
        }
    }

    static void drawBattleHud(Graphics g) {
        // battleHudLayers is a bit mask in which each bit turns one HUD layer on; layers are drawn in
        // the order written, so later ones cover earlier ones.
        if ((battleHudLayers & 1) != 0) {
            // Four pieces are drawn at x = 0, 213, 426 and 640, i*640/3 rounded down.
            for (int i = 3; i >= 0; i--) {
                hud.drawPiecesAt(g, i * VIEW_W / 3, 305, 92);
            }
        }
        if ((battleHudLayers & 2) != 0) {
            int x = 45;
            // Each active member gets a 215-pixel column starting at x = 45; bit 8 also draws the
            // level, shown as stats[14] + 1, and two stat bars.
            for (int i = 0; i < activeCount; i++) {
                int slot = activeSlots[i];
                AnimatedSprite member = party[slot];
                int frame = member.spriteId;
                hud.drawPiecesAt(g, x, 355, frame + 55);
                if ((battleHudLayers & 8) != 0) {
                    hud.draw(g, 29, x + 50, 313);
                    drawNumber(g, 40, false, member.stats[14] + 1, x + 85, 313, 17);
                    hud.draw(g, 114, x + 48, 331);
                    hud.draw(g, 115, x + 48, 344);
                    drawStatBar(g, 0, member, x + 71, 336);
                    drawStatBar(g, 1, member, x + 71, 349);
                }
                x += 215;
            }
        }
        if ((battleHudLayers & 0x100) != 0) {
            drawSkillNameBar(g);
        }
        if ((battleHudLayers & 0x200) != 0) {
            drawItemNameBar(g);
        }
        if ((battleHudLayers & 0x800) != 0) {
            drawTitleBar(g);
        }
        if ((battleHudLayers & 0x400) != 0) {
            drawTargetHint(g);
        }
        drawEffects(g);
        battleBoard.paint(g);
        if ((battleHudLayers & 0x20) != 0) {
            drawSelectionRing(actingUnit, g);
        }
        // Queued actors are advanced and drawn only while battleFlags[3] is 1, so animations pause
        // otherwise.
        if (battleFlags[3] == 1) {
            for (int i = 0; i < actorQueueLen; i++) {
                actorQueue[i].update();
                actorQueue[i].drawPieces(g, 0, 0);
            }
        }
        if ((battleHudLayers & 0x40) != 0) {
            activeDialog.paint(g);
        }
    }

    /**
     * Type 32, the battle skill list (buildBattleSkills): the acting unit's skills, name and MP cost, the
     * row under the cursor highlighted, the scroll arrows and the back button (480, 270).
     */
    static void drawSkillList(Graphics g, Widget panel) {
        int paneX = panel.bounds[0];
        int paneY = panel.bounds[1];
        int paneW = panel.bounds[2];
        int paneH = panel.bounds[3];
        Widget list = panel.children[0];
        // This is the row of the cursor within the visible part of the list. It sets where the
        // 30-pixel-high highlight sits.
        int row = slotValues[list.screenId] - list.scrollOffset;
        drawFrame(g, 0xfcf0ce, paneX + 6, paneY + 32, paneW - 12, paneH - 38, 6, 12, 7);
        drawLabel(g, 1501, paneX + 20, paneY + 4, 20, 0, 0);
        drawLabel(g, 1505, paneX + 130, paneY + 4, 20, 0, 0);
        drawHighlight(g, 0xf6ff, paneX + 10, paneY + 41 + row * 30, paneW - 20, 22);
        drawItemList(g, list.selected, 1205, list.itemCount, row, 1, paneX + 18,
                paneY + 38, 150, 30, 90, panel.textScroll);
        hud.drawPiecesAt(g, paneX + 20 + 10, paneY + paneH - 20, 0x40);
        hud.drawPiecesAt(g, paneX + paneW - 60 + 10, paneY + paneH - 20, 0x41);
        hud.drawPiecesAt(g, 480, 265, 0x45);
    }

    static void drawMemberSkills(Graphics g, Widget panel) {
        int x = panel.bounds[0];
        int y = panel.bounds[1] - 12;
        int w = panel.bounds[2];
        int h = panel.bounds[3];
        int selectedTab = panel.data[0];
        int mode = panel.data[1];
        int tabCount = panel.data[2];
        Widget list = panel.children[0];
        // The clip is reset to the full 640 by 360 area so the tabs above the panel are not cut
        // off.
        g.setClip(0, 0, VIEW_W, VIEW_H);
        // Tabs come from data[2] while icons come from joinedCount; both step 60 pixels but start
        // at x + 16 and x + 18.
        for (int i = 0; i < tabCount; i++) {
            int slot = joinedMembers[i];
            if (i == selectedTab) {
                drawIcon(g, 30, x + 16 + i * 60, y + 15, 2);
            } else {
                drawIcon(g, 33, x + 16 + i * 60, y + 15, 2);
            }
        }
        int offset = 0;
        for (int i = 0; i < joinedCount; i++) {
            drawIcon(g, party[joinedMembers[i]].spriteId + 16, x + 18 + offset, y + 15, 2);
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
            row = slotValues[panel.screenId] - list.scrollOffset;
            if (row >= 0 && row < list.visibleCount) {
                hud.drawPiecesAt(g, x + 10, y + 94 + row * 25, 23);
                drawHighlight(g, 63231, x + 3, row * 25 + (y + 53 + 25), w - 6, 22);
            }
        } else {
            // A row of -1 tells drawItemList that no row is highlighted.
            row = -1;
        }
        drawItemList(g, list.selected, 1205, list.visibleCount, row, 2, x + 20, y + 79, 200, 25, 140, panel.textScroll);
        if (mode == 1) {
            hud.drawPiecesAt(g, x + 16 + selectedTab * 60, y + 15, 100);
            hud.drawPiecesAt(g, 234, 308, 65);
            hud.drawPiecesAt(g, 386, 308, 64);
        }
    }

    // ======== Battle: commands, turns, results ========

    /**
     * Set by AnimatedSprite.updateState when a roaming enemy touches the controlled member. Once
     * set, later contacts do not overwrite pendingFormation until the battle is over
     * (runPendingTasks clears it).
     */
    static boolean encounterPending = false;

    /**
     * Kind 0 (dispatch): runs the action as a kind 2 child, a copy with the same unit, action type,
     * skill or item id, targets and battle script row.
     */
    static void dispatchAction(Command cmd) {
        Command copy = Command.acquire();
        copy.setup(2, 0);
        copy.init(cmd.actorIndex, cmd.actionKind, cmd.size, cmd.params[0], cmd.paramCount);
        copy.id = cmd.id;
        cmd.addChild(copy);
    }

    /**
     * Kind 1 (dispatch): two children, the action as a kind 2 copy (as in dispatchAction) and a
     * kind 8 that settles the acting unit on its anchor.
     */
    static void applyActionCommand(Command cmd) {
        Command action = Command.acquire();
        action.setup(2, 0);
        action.init(cmd.actorIndex, cmd.actionKind, cmd.size, cmd.params[0], cmd.paramCount);
        action.id = cmd.id;
        cmd.addChild(action);
        Command settle = Command.acquire();
        settle.setup(8, 0);
        settle.init(0, 0, 0, cmd.actorIndex, 1);
        cmd.addChild(settle);
    }

    /**
     * Kind 9 (dispatch): the unit params[0] comes onto the field. It is shown on its anchor and
     * the effect sprite of its slot plays animation size through a kind 7 child, which waits for
     * the effect to end. The advance (runChainedCommand) then settles the unit with a kind 8.
     */
    static void spawnUnit(Command cmd) {
        AnimatedSprite unit = battleUnits[cmd.params[0]];
        unit.attributes[1] = 1;
        unit.setPosition(unit.anchorX, unit.anchorY);
        Command effect = Command.acquire();
        effect.setup(7, 0);
        effect.init(0, 0, cmd.size, cmd.params[0], 1);
        cmd.addChild(effect);
    }

    /**
     * Kind 10 (dispatch): every unit in params is restored (resetActorTurn), shown again on its
     * anchor and plays animation size once.
     */
    static void restoreHero(Command cmd) {
        for (int i = 0; i < cmd.paramCount; i++) {
            AnimatedSprite unit = battleUnits[cmd.params[i]];
            resetActorTurn(unit);
            unit.attributes[1] = 1;
            unit.setPosition(unit.anchorX, unit.anchorY);
            unit.looping = false;
            unit.setAnimation(cmd.size);
        }
    }

    /**
     * Queues one (Widget.applyEffect code, value) pair for pickAction; a batch that starts on an
     * empty queue reads from the start again.
     */
    static void queueEvent(int code, int value) {
        if (replayCount == 0) {
            replayPos = 0;
        }
        queuedInputs[replayCount << 1] = code;
        queuedInputs[(replayCount << 1) + 1] = value;
        replayCount++;
    }

    /**
     * Input of a widget in input mode 1 or 2 in place of the pointer: replays the next queued pair
     * through Widget.applyEffect and returns the widget's cursor. A replayed confirm (code 2) is
     * reported like a tap on the current entry (confirmedIndex).
     */
    static int pickAction(Widget widget) {
        confirmedIndex = -1;
        wrapped = false;
        if (replayPos < replayCount) {
            Widget.effectType = queuedInputs[replayPos << 1];
            Widget.effectValue = queuedInputs[(replayPos << 1) + 1];
            replayPos++;
            Widget.pendingReset = true;
            widget.applyEffect();
            if (Widget.effectType == 2) {
                confirmedIndex = slotValues[widget.screenId];
            }
        }
        return slotValues[widget.screenId];
    }

    /**
     * Start of a unit's turn: its effect timers lose one turn, the last action's damage values are
     * cleared, and the input mode follows the acting unit (updateStatusIcon) unless queued input of
     * mode 2 is still pending.
     */
    static void prepareTurn() {
        actingUnit.tickEffects();
        clearActorFlags();
        if (Widget.mode != 2 || replayPos >= replayCount) {
            updateStatusIcon();
        }
    }

    /**
     * The escape roll of the command board: with battleFlags[0] above zero half of the tries
     * succeed (battleActionKind 4) and the others fail (5); otherwise there is no escape (6).
     */
    static void prepareEscape() {
        if (battleFlags[0] > 0) {
            if (randomInRange(0, 100) >= 50) {
                battleActionKind = 4;
                resultTextId = 1452;
            } else {
                battleActionKind = 5;
                resultTextId = 1453;
            }
        } else {
            battleActionKind = 6;
            resultTextId = 1454;
        }
        actingUnit.stats[22] = battleActionKind;
        resultTimer = 20;
        showTextOverlay(1, 1, 3);
    }

    /**
     * After a battle command key: the tap and the key states are consumed, so the next stage does
     * not see the same input again.
     */
    static void resetBattleInput() {
        pointerX = pointerY = -1;
        Widget.setMouse(-1, -1);
        resetKeys();
    }

    /**
     * Stage 14, after the party fell: runs the revive purchase dialog until it is closed. With
     * battleMode 3 (bought, or retry) the party comes back and the turns go on; otherwise the game
     * returns to the title.
     */
    static void handleBattleInput() {
        battleHudLayers = 4127;
        if (activeDialog != null && activeDialog.action != -1) {
            activeDialog.update();
            return;
        }
        activeDialog = null;
        if (battleMode == 3) {
            battleMode = 0;
            for (int i = 0; i < battleUnitCount; i++) {
                AnimatedSprite unit = battleUnits[i];
                if (unit.stats[15] == 0) {
                    resetActorTurn(unit);
                    unit.stats[24] = 0;
                    unit.attributes[1] = 1;
                    unit.looping = true;
                    unit.setPosition(unit.anchorX, unit.anchorY);
                    unit.setAnimation(0);
                }
            }
            setStage(12);
        } else {
            endBattle();
            encounterPending = false;
            setMode((byte) 6);
        }
    }

    /**
     * Takes a battle down: the scene command, the battle background, the enemy sheets and the
     * battle's panel go, the items of list 5 join list 0 again, and no unit is acting any more.
     */
    static void endBattle() {
        if (activeScene != null) {
            activeScene.release();
            activeScene = null;
        }
        unloadBattle();
        for (int sheet = 72; sheet <= 95; sheet++) {
            imageCache[sheet] = null;
        }
        // A party member's copy shares the member's list (addPlayerSprites), which is cut off so
        // that releasing the copy later (releaseBattleActors) leaves it to the member; an enemy's
        // own list goes back to the pool, so the slot starts the next battle empty.
        for (int i = 0; i < battleUnitCount; i++) {
            AnimatedSprite unit = battleUnits[i];
            if (unit.stats[15] == 1) {
                for (Cell own = unit.skillList.next; own != null; own = own.next) {
                    own.release();
                }
            }
            unit.skillList.next = null;
        }
        Cell cell = slots[5].next;
        while (cell != null) {
            Cell following = cell.next;
            cell.unlink();
            // joined to a cell of the same item in list 0, such as a drop of this battle
            addItemCount(slots[0].findByKey(cell.key), null, cell.key, cell.flags, 0, cell.value, cell.extra, itemData[cell.key][13]);
            cell.release();
            cell = following;
        }
        // the panel that runStateStep's step 2 added to battleBoard for this battle
        battleBoard.removeChild(battleBoard.childCount - 1).release();
        actingUnit = null;
        actingUnitIndex = -1;
        battleUnitCount = 0;
        spawnCount = 0;
        System.gc();
    }

    /**
     * gameMode 6, once every battle result pop-up was shown: takes the battle down, reloads the map
     * tiles, back buffer and music, and returns to the map (gameMode 0).
     */
    static void runPendingTasks() {
        endBattle();
        loadTiles();
        createBackBuffer();
        mapDirty = true;
        if (soundEnabled) {
            stopMusic();
            startMusic(sceneMusic[0]);
        }
        encounterPending = false;
        pendingFormation = -1;
        setLoadMode((byte) 0);
    }

    /**
     * Fills effectValues with the (op, value) effects of item itemId (columns 6 and 8) that can act on
     * target; itemSkipReason keeps why the last one was left out (2 HP full, 4 MP full, 3 not fallen,
     * 8 fallen).
     */
    static void applyMatchingEffects(int itemId, AnimatedSprite target) {
        boolean fallen = (target.stats[16] & 1) != 0;
        boolean revives = itemData[itemId][6] == 5 || itemData[itemId][8] == 5;
        itemSkipReason = 0;
        for (int col = 6; col <= 8; col += 2) {
            int op = itemData[itemId][col];
            int value = itemData[itemId][col + 1];
            if (op == 0) {
                continue;
            }
            if (op == 5) {
                if (!fallen) {
                    itemSkipReason = 3;
                    continue;
                }
            } else if (fallen && !revives) {
                itemSkipReason = 8;
                continue;
            } else if ((op == 1 || op == 2) && target.stats[3] >= target.stats[5]) {
                itemSkipReason = 2;
                continue;
            } else if ((op == 3 || op == 4) && target.stats[4] >= target.stats[6]) {
                itemSkipReason = 4;
                continue;
            }
            effectValues[op] = value;
        }
    }

    /**
     * Sorts drawList[lo..hi] (both inclusive) by posY, top first, so that drawSprites paints the
     * units lower on the screen over those above them.
     */
    static void sortActorsByY(int lo, int hi) {
        if (lo >= hi) {
            return;
        }
        int pivot = drawList[(lo + hi) >>> 1].posY;
        int i = lo;
        int j = hi;
        while (i <= j) {
            while (drawList[i].posY < pivot) {
                i++;
            }
            while (drawList[j].posY > pivot) {
                j--;
            }
            if (i <= j) {
                AnimatedSprite swap = drawList[i];
                drawList[i] = drawList[j];
                drawList[j] = swap;
                i++;
                j--;
            }
        }
        sortActorsByY(lo, j);
        sortActorsByY(i, hi);
    }

    /**
     * In a scripted battle (a kind 44 record fixed actionSlots[1]) only that entry of the list
     * may be chosen. Another pick plays the battle's hint scene instead, as a wrong command or a
     * wrong target does in handleBattleBoard and updateMenu.
     */
    static void rejectSelection() {
        beginBattleCommand();
    }

    /**
     * Script op 0x08: actor index walks to the map point (x, y). The point is added to the actor's
     * path (op 0x15 may have queued steps before it) and the walk starts over from the first
     * point; the caller then puts the actor in path mode (setActorFlag(index, 1, true)).
     */
    static void addWalkPoint(int index, int x, int y) {
        AnimatedSprite actor = spriteAt(index);
        // The path holds 32 points as x,y pairs; a point beyond that is dropped, as in
        // addPathStep.
        if (actor.pathLength < AnimatedSprite.MAX_PATH_STEPS) {
            actor.path[actor.pathLength * 2] = (short) x;
            actor.path[actor.pathLength * 2 + 1] = (short) y;
            ++actor.pathLength;
        }
        actor.resetPathProgress();
    }

    /**
     * Script op 0x11: party member hero joins (level 1) or leaves (any other value) the party.
     * Bit 0 of attributes[12] marks a member of the party, as the save and the experience share
     * read it.
     */
    static void setPartyMember(int hero, int level) {
        AnimatedSprite member = party[hero];
        if (level == 1) {
            member.attributes[12] |= 1;
        } else {
            member.attributes[12] &= ~1;
        }
    }

    /**
     * Script op 0x11: puts party member hero in the fighting line-up (attributes[13] 1) or takes
     * him out of it (0); a member who leaves the party always leaves the line-up.
     */
    static void setInLineup(int hero, int rank) {
        party[hero].attributes[13] = (short) rank;
    }

    /**
     * Copies the entries of the paid-item list (slots[7]) into the head list cellList, in list
     * order, and returns how many were copied: all of them for a filter of -1, otherwise those
     * whose id is the filter. The caller clears the head list first.
     */
    static int cloneMatchingEntries(int filter) {
        int count = 0;
        Cell tail = cellList.last();
        for (Cell cell = slots[7].next; cell != null; cell = cell.next) {
            if (filter < 0 || cell.key == filter) {
                Cell copy = Cell.acquire();
                copy.key = cell.key;
                copy.value = cell.value;
                copy.extra = cell.extra;
                copy.flags = cell.flags;
                tail.append(copy);
                tail = copy;
                count++;
            }
        }
        return count;
    }

    /**
     * The item half of a record's requirements (checkEventConditions checks the resources):
     * columns 0..9 hold five (item code, amount) pairs, the same ones listRequirements lists, and
     * every pair with an item needs at least that amount in stock. A negative code is no pair.
     */
    static boolean meetsRequirements(int row) {
        for (int i = 0; i <= 8; i += 2) {
            int id = normalizeTileIndex(buildingData[row][i]);
            if (id >= 0) {
                Cell held = null;
                switch (mapTileType(buildingData[row][i])) {
                    case 0:
                        held = slots[0].findByKey(id);
                        break;
                    case 1:
                        held = slots[2].findByKey(id);
                        break;
                    case 5:
                        held = slots[6].findByKey(id);
                        break;
                    case 6:
                        held = slots[8].findByKey(id);
                        break;
                    default:
                        break;
                }
                if ((held == null ? 0 : held.value) < buildingData[row][i + 1]) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Stage 15: battle command 5 opened the purchase dialog for paid item 5. The dialog runs until
     * it is closed (grantPurchase applies what was bought), then the command board comes back.
     */
    static void startBattle() {
        battleHudLayers = 4127;
        if (activeDialog != null && activeDialog.action != -1) {
            activeDialog.update();
            return;
        }
        activeDialog = null;
        battleMode = 0;
        setStage(1);
    }

    /**
     * Type 29, the skill screen: one tab per living member over the skill panel (type 23). Changing
     * the tab shows that member's skills; OK or a tap hands the input to the panel.
     */
    static void updateSkillScreen(Widget gallery) {
        Widget panel = gallery.children[0];
        int tab = slotValues[gallery.screenId];
        if (hasOneFlag(4112)) {
            gallery.moveCursor(tab, tab + 1);
        } else if (hasOneFlag(1032)) {
            gallery.moveCursor(tab, tab - 1);
        }
        tab = slotValues[gallery.screenId];
        // data[0] of the panel is the tab its painter marks; it starts at -1, so the first frame
        // links the first member's list as well.
        if (panel.data[0] != tab) {
            panel.data[0] = tab;
            Widget list = panel.children[0];
            Widget info = panel.children[3];
            Cell skills = party[joinedMembers[tab]].skillList.next;
            list.head = skills;
            list.selected = skills;
            list.itemCount = skills == null ? 0 : skills.size();
            list.scrollOffset = 0;
            slotValues[list.screenId] = 0;
            info.data[1] = skills == null ? -1 : skills.key;
            if (skills != null) {
                info.setTextExtent(measureText(getString(skills.key + 875), info.bounds[2], 1));
            }
        }
        if (gallery.action == -1) {
            gallery.dismiss();
        } else if (gallery.pendingResult >= 0 || hasOneFlag(264224)) {
            panel.activateDefault();
        }
    }

    /**
     * Type 57, the skill upgrade panel (skill in data[3], next level in data[2], -1 none): asks in
     * its two-choice child and leaves the answer in action, 1 upgrade or 2 keep.
     */
    static void updateSkillUpgrade(Widget panel) {
        Widget confirm = panel.children[1];
        if (confirm.action == 1 || confirm.action == 2) {
            panel.action = confirm.action;
            confirm.action = 0;
            panel.dismissHide();
        } else if (panel.action == -1 || hasOneFlag(524288)) {
            panel.action = 2;
            panel.dismissHide();
        } else if (panel.pendingResult >= 0 || hasOneFlag(264224)) {
            if (panel.data[2] >= 0) {
                setupSlot(confirm, 1414, rowOffset);   // "upgrade?", as the forge's panel asks
                confirm.activateDefault();
            } else {
                panel.action = 2;
                panel.dismissHide();
            }
        }
    }

    /**
     * Kind 11 (dispatch): a scene inside a battle; opens the dialogue box with the fields of battle
     * record id (those of script op 0x07).
     */
    static void openBattleDialogue(Command cmd) {
        int base = cmd.id * 7;
        setViewport(recordData[base + 3], recordData[base + 1], recordData[base + 2], recordData[base + 0], recordData[base + 6]);
    }

    /**
     * Kind 11 (advance): the scene's dialogue runs as in gameMode 1 and the command finishes once
     * it has been read to the end (textOverlayDone); handleResultScene then returns to the stage it came
     * from.
     */
    static void advanceBattleDialogue(Command cmd) {
        runMenuAction(textOverlay);
        if (textOverlayDone != 0) {
            cmd.state = 3;
        }
    }

    /**
     * Kind 12 (dispatch): starts a screen flash from the resting level 202; the advance
     * (flashCommand) lowers it for five ticks and puts it back.
     */
    static void startFlash(Command cmd) {
        fadeLevel = 202;
        flashTimer = 7;
    }

    /**
     * One level gained (addExperience raised stats[14]): the member takes the new level's stats; at
     * the last level the next threshold is put just above the experience held.
     */
    static void levelUp(int member) {
        AnimatedSprite hero = party[member];
        updateActorStats(member);
        if (hero.stats[14] >= levelTable[member].length - 1) {
            hero.stats[2] = hero.stats[1] + 1;
        }
    }


    // ======== Text and drawing ========

    /**
     * The string with this id. Chunk 0 of string.pak fills the base ids of the table; each scene
     * appends its own strings after sceneTextBase (loadStrings).
     */
    static String getString(int id)
    {
        return stringTable[id];
    }

    /**
     * String id version of drawOutlinedText: the text is drawn with an outline in dark unless the
     * two colors are equal.
     */
    static void drawLabel(Graphics g, int id, int x, int y, int anchor, int keyColor, int dark)
    {
        drawOutlinedText(g, getString(id), x, y, anchor, keyColor, dark);
    }

    /**
     * String id version of drawWrappedText: lines of stringWidth characters, from character
     * start, at most max lines (all lines when max is 0 or less).
     */
    static void drawTextAt(Graphics g, int id, int x, int y, int anchor, int keyColor, int dark, int stringWidth, int start, int max)
    {
        drawWrappedText(g, getString(id), x, y, anchor, keyColor, dark, stringWidth, start, max);
    }

    /**
     * String id version of drawClippedText: the text is clipped to the box (x, y, w, h). align 0
     * draws one line shifted left by offset, align 1 wraps it to the box width and shifts it up
     * by offset, so a scrolling widget passes its scroll position as offset.
     */
    static void drawTextAtWithFlags(Graphics g, int id, int x, int y, int w, int h, int anchor, int keyColor, int dark, int align, int offset)
    {
        drawClippedText(g, getString(id), x, y, w, h, anchor, keyColor, dark, align, offset);
    }

    /**
     * The text with each "/v" followed by a number replaced by that script variable
     * (dataTable). The colour and line codes (/b, /r, /w, /n) are left for drawWrappedText.
     */
    static String expandVariables(String text)
    {
        StringBuffer sb = new StringBuffer();
        int len = text.length();
        int i = 0;

        while (i < len)
        {
            if (text.startsWith(VERSION_PREFIX, i) && (i + 2 < len) && Character.isDigit(text.charAt(i + 2)))
            {
                int index = 0;

                i += 2;

                while ((i < len) && Character.isDigit(text.charAt(i)))
                {
                    index = index * 10 + (text.charAt(i) - '0');
                    i++;
                }

                sb.append(dataTable[index]);
            }
            else
            {
                sb.append(text.charAt(i));
                i++;
            }
        }

        return sb.toString();
    }

    /**
     * Frames a message stays up: one per character, and at least the textDelay milliseconds at
     * the 50 ms frame of the run loop.
     */
    static int messageTimingFor(int textId)
    {
        return Math.max(getString(textId).length(), textDelay / 50);
    }

    /**
     * The run loop's render step: the game logic runs in paint, so the frame is painted now and
     * the loop waits until it is done.
     */
    void renderFrame()
    {
        repaint();
        serviceRepaints();
    }

    /**
     * Asks for a repaint from code that runs outside the frame, such as the end of an SMS send.
     */
    static void requestRedraw()
    {
        IMARPG5.game.repaint();
    }

    /**
     * Resets the clip to the whole 640x360 screen before a row of sprites is drawn, so a clip
     * left by an earlier box does not cut them off.
     */
    static void resetClip(Graphics g)
    {
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    /**
     * Two soft-key labels by string id: the left one anchored TOP | LEFT, the right one
     * TOP | RIGHT. An id of -1 leaves that side empty.
     */
    static void drawSoftKeys(Graphics g, int leftId, int rightId, int leftX, int leftY, int rightX, int rightY, int keyColor, int dark)
    {
        if (leftId >= 0)
        {
            drawLabel(g, leftId, leftX, leftY, 20, keyColor, dark);
        }

        if (rightId >= 0)
        {
            drawLabel(g, rightId, rightX, rightY, 24, keyColor, dark);
        }
    }

    /**
     * Paints tiles x1..x2, y1..y2 (inclusive) of the layers below the sprites into the wrapping
     * back buffer; each cell is cleared to black first, and cells off the map stay black.
     */
    static void drawTileLayers(Graphics g, int x1, int y1, int x2, int y2)
    {
        for (int tileY = y1; tileY <= y2; tileY++)
        {
            int drawY = ((tileY * TILE_H) % bufferHeight + bufferHeight) % bufferHeight;

            for (int tileX = x1; tileX <= x2; tileX++)
            {
                int drawX = ((tileX * TILE_W) % bufferWidth + bufferWidth) % bufferWidth;

                g.setClip(drawX, drawY, TILE_W, TILE_H);
                g.setColor(0);
                g.fillRect(drawX, drawY, TILE_W, TILE_H);

                if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight)
                {
                    continue;
                }

                int tileIndex = mapWidth * tileY + tileX;

                for (int layer = 0; layer < layerCount - 2; layer++)
                {
                    // no tile here, or no image for this layer
                    if (tileIndices[layer][tileIndex] < 0 || tileImages[layer] == null)
                    {
                        continue;
                    }

                    // four 2-bit transform flags are packed into each byte, as in drawTiles
                    int transform = (tileFlags[layer][tileIndex / 4] >> ((3 - (tileIndex % 4)) * 2)) & 0x3;
                    int sourceTileX = (tileIndices[layer][tileIndex] % tilesetColumns[layer]) * TILE_W;
                    int sourceTileY = (tileIndices[layer][tileIndex] / tilesetColumns[layer]) * TILE_H;

                    g.drawRegion(tileImages[layer], sourceTileX, sourceTileY, TILE_W, TILE_H, transform, drawX, drawY, 0);
                }
            }
        }

        g.setClip(0, 0, bufferWidth, bufferHeight);
    }

    /**
     * Copies the w x h piece of the back buffer at (srcX, srcY) to (x, y) on the screen; drawMap
     * puts the wrapped view together from up to four of these.
     */
    static void drawTiledRect(Graphics g, int srcX, int srcY, int w, int h, int x, int y)
    {
        g.setClip(x, y, w, h);
        g.drawImage(backImage, x - srcX, y - srcY, 20);
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    /**
     * The effect sprites of the map events (effects, effectActorCount; updateEvents animates
     * them), drawn over the sprites and the top tile layer in the camera's frame.
     */
    static void drawEffects(Graphics g)
    {
        for (int i = 0; i < effectActorCount; i++)
        {
            if (effects[i] != null)
            {
                effects[i].drawPieces(g, scrollX, scrollY);
            }
        }
    }

    /**
     * Text overlay 1 (showTextOverlay(1, ...)): one centred panel of panelW x panelH with the text
     * at (textX, textY).
     */
    static void drawTextPanel(Graphics g)
    {
        drawFrame(g, 16576718, panelX, panelY, panelW, panelH, 6, 12, 7);
        drawWrappedText(g, textX, textY);
    }

    /**
     * Text overlay 3 (showTextOverlay(3, ...), setBattleMode): the text panel. The text area is
     * innerWidth x textAreaHeight at (textX, textY); when rollingText is set, delayTimer starts at
     * textAreaHeight and counts down, so the text rolls up from the bottom of the area and out at
     * the top.
     */
    static void drawScrollingText(Graphics g)
    {
        drawFrame(g, 16576718, panelX, panelY, panelW, panelH, 6, 12, 7);
        g.setClip(textX, textY, innerWidth, textAreaHeight);
        drawWrappedText(g, textX, textY + delayTimer);
        g.setClip(0, 0, VIEW_W, VIEW_H);
    }

    /**
     * The up and down arrows beside a list, 25 pixels apart below (x, y), as drawInfoDialog
     * draws them for its pages.
     */
    static void drawListDecor(Graphics g, int x, int y)
    {
        hud.drawPiecesAt(g, x, y - 20, 64);
        hud.drawPiecesAt(g, x, y + 5, 65);
    }

    /**
     * The battle (gameMode 3): the backdrop and the units with their bars (drawSprites), the
     * battle sprites, then the HUD panels and menus.
     */
    static void drawBattleScene(Graphics g)
    {
        g.setClip(0, 0, VIEW_W, VIEW_H);
        drawSprites(g, 0, 0);
        drawActors(g, 0, 0);
        drawBattleHud(g);
    }

    /**
     * Widget type 2, the two-choice confirm (buildTwoSlots): the question (code, wrapped to the
     * box; textExtent is its height from setupSlot) and the two choices 1443 / 1444 in the slots
     * buildTwoSlots places 80 pixels apart, the one under the cursor in red.
     */
    static void drawConfirmBox(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];

        if (w.code >= 0)
        {
            drawTextAtWithFlags(g, w.code, x + 5, y + 5, width - 10, w.textExtent, 17, 0, 0, 1, 0);
        }

        for (int i = 0; i < w.itemCount; i++)
        {
            int color = (slotValues[w.screenId] == i) ? 16711680 : 0;

            drawLabel(g, i + 1443, x + slotOffsetX + 25 + i * 80, y + w.textExtent + 5 + lineHeight, 33, color, color);
        }
    }

    /**
     * Widget type 4, the music setting: the prompt 1470, the two choices 1443 / 1444 with the mark
     * of the current one, and the close button.
     */
    static void drawSoundSetting(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];

        drawTextAt(g, 1470, x + (width >> 1), y + 60, 17, 0, 0, (width - 20) / charWidth, 0, 0);

        for (int i = 0; i < w.itemCount; i++)
        {
            int buttonY = (i == 0) ? 165 : secondButtonY;

            drawIcon(g, (slotValues[w.screenId] == i) ? 28 : 31, 295, buttonY, 2);
            drawLabel(g, i + 1443, 295 + 60, buttonY + 15, 20, 0, 0);
        }

        hud.drawPiecesAt(g, x + width - 5, y + height - 38, 69);
    }

    /**
     * Widget type 10, the experience pop-up of the battle results: counters[2] is the member and
     * counters[1] the experience gained, shown under the title 1449 in the panel the other result
     * pop-ups use. Member 0 takes its name by sprite 0 or 4, as in drawLevelUp.
     */
    static void drawExperiencePopup(Graphics g, Widget w)
    {
        int y = w.bounds[1];
        int member = counters[2];

        drawFrame(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);

        String name = member == 0 && party[member].spriteId == 0 ? getString(1361)
                : member == 0 && party[member].spriteId == 4 ? getString(1365) : getString(member + 1303);

        drawLabel(g, 1449, 320, y + 5, 17, 0, 0);
        drawOutlinedText(g, name + getString(1455) + counters[1], 320, y + lineHeight, 17, 0, 0);
    }

    /**
     * Widget type 54, result pop-up 8 (showNextResult): the message code wrapped in the panel and the
     * number itemCount under it.
     */
    static void drawInfoRow(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];

        drawFrame(g, 16576718, x + 10, y + 2, width - 20, height - 4, 6, 12, 7);
        drawTextAt(g, w.code, x + (width >> 1), y + 8, 17, 0, 0, (width - 40) / charWidth, 0, 0);
        drawNumber(g, 40, false, w.itemCount, x + (width >> 1), y + height - 30, 17);
    }

    /**
     * Widget type 26, the party list of the main menu (buildPartyList): the panel behind the rows
     * (type 18, 51 pixels each, painted after this) and the highlight of the row under the cursor
     * (slotValues[screenId]).
     */
    static void drawPartyListPanel(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];
        int row = slotValues[w.screenId];

        drawFrame(g, 16576718, x, y, width, height, 6, 12, 7);

        if (row >= 0 && row < w.itemCount)
        {
            drawHighlight(g, 63231, x + 3, y + row * 51 + 3, width - 6, 45);
            hud.drawPiecesAt(g, x + 10, y + row * 51 + 16, 23);
        }
    }

    /**
     * Widget type 18, one row of the party list: data[0] is the party slot. The member's icon,
     * name and level, and the HP and MP gauges.
     */
    static void drawHeroInfo(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int slot = w.data[0];
        AnimatedSprite member = party[slot];

        drawIcon(g, slot + 16, x + 25, y + 8, 2);
        drawLabel(g, slot + 1303, x + 70, y + 4, 20, 0, 0);
        drawLabelBox(g, member, x + 70, y + 27);
        drawStatBar(g, 0, member, x + 160, y + 20);
        drawStatBar(g, 1, member, x + 160, y + 40);
    }

    /**
     * Widget type 19, the member and equipment panel of the Equipment screen: the member (data[1])
     * between two arrows and his three equipment slots, the one under the cursor (data[0], which
     * updateEquipScreen keeps) highlighted.
     */
    static void drawEquipPanel(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];
        int slot = w.data[1];
        AnimatedSprite member = party[slot];
        int row = w.data[0];

        drawFrame(g, 16576718, x, y, width, height, 6, 12, 7);
        drawOutlinedText(g, "<", x + 5, y + 10, 17, 0, 0);
        drawIcon(g, slot + 16, x + 24, y + 8, 2);
        drawOutlinedText(g, ">", x + 73, y + 10, 17, 0, 0);
        drawLabel(g, slot + 1303, x + 39, y + 50, 17, 0, 0);

        for (int i = 0; i < 3; i++)
        {
            int rowY = y + 3 + i * 34;
            int color = 0;

            if (i == row)
            {
                drawHighlight(g, 63231, x + 100, rowY, 120, 28);
                color = 16711680;
            }

            if (member.equippedItems[i] >= 0)
            {
                drawTextAtWithFlags(g, member.equippedItems[i] + 200, x + 105, rowY + 4, 85, lineHeight, 20, color, color, 0, (i == row) ? w.textScroll : 0);
            }
            else
            {
                drawLabel(g, 1439, x + 105, rowY + 4, 20, color, color);
            }
        }
    }

    /**
     * Widget type 20, the stats panel of the Equipment screen: data[0] is the member's party
     * slot. The five stats that equipment adds to, labels 1422..1426 with stats 5..9 (label
     * 1422 + i goes with stats i + 5, as in drawLevelUp), two to a row.
     */
    static void drawEquipStats(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int height = w.bounds[3];
        AnimatedSprite member = party[w.data[0]];

        drawFrame(g, 16576718, x, y, width, height, 6, 12, 7);

        for (int i = 0; i < 5; i++)
        {
            int cx = x + 10 + (i % 2) * (width >> 1);
            int cy = y + 2 + (i / 2) * 19;

            drawLabel(g, i + 1422, cx, cy, 20, 0, 0);
            drawNumber(g, 40, false, member.stats[i + 5], cx + (width >> 1) - 20, cy + 4, 24);
        }
    }

    /**
     * Widget type 21, the action list of the Equipment screen: labels 1411.. in 35-pixel rows, the
     * row under the cursor of the list child marked and in red.
     */
    static void drawEquipActions(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        Widget list = w.children[0];
        int row = slotValues[list.screenId];

        for (int i = 0; i < list.itemCount; i++)
        {
            drawIcon(g, (row == i) ? 28 : 31, x + 5, y + 15 + i * 35, 2);
            drawLabel(g, i + 1411, x + 35, y + 22 + i * 35, 20, (row == i) ? 16711680 : 0, (row == i) ? 16711680 : 0);
        }
    }

    /**
     * Widget type 36, the description bar under the battle skill and item lists: data[1] is the
     * entry, data[0] its list (1 skills, whose descriptions start at 875; otherwise items, from
     * 100). One line, moved sideways by textScroll when it is wider than the bar (buttonBar).
     */
    static void drawDescriptionBar(Graphics g, Widget w)
    {
        int x = w.bounds[0];
        int y = w.bounds[1];
        int width = w.bounds[2];
        int base = (w.data[0] == 1) ? 875 : 100;

        drawTextAtWithFlags(g, w.data[1] + base, x + 5, y + 8, width - 10, lineHeight, 20, 0, 0, 0, w.textScroll);
    }

    /**
     * The border of the w x h rectangle at (x, y) in color. drawChoices blinks it around the
     * selected line after drawing that line, so only the border is drawn and the text stays
     * visible inside it.
     */
    static void drawRectBorder(Graphics g, int color, int x, int y, int w, int h)
    {
        g.setColor(color);
        g.drawRect(x, y, w - 1, h - 1);
    }


    // ======== Loop, input, loading and data I/O ========

    /**
     * Memory housekeeping once a frame: below 10240 free bytes a collection is forced and the
     * memory then in use is kept in usedMemory.
     */
    static void tickGame() {
        if (Runtime.getRuntime().freeMemory() < 10240L) {
            System.gc();
            usedMemory = Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory();
        }
    }

    /**
     * Map walking input in gameMode 0: walkDirection gets the leader's direction (0 up .. 3 left, -1
     * none), from a touch near the pad at (80, 280), which also places its knob, or else the keys.
     */
    static void processInput() {
        walkDirection = -1;
        padDirection = -1;
        touchOutside = true;
        checkTouchDirection(80, 280, 3600);
        if (!touchOutside) {
            walkDirection = touchDirection;
            padDirection = touchDirection;
            padKnobX = pointerX;
            padKnobY = pointerY;
        } else if (hasPositiveFlag(258)) {
            walkDirection = 0;
        } else if (hasPositiveFlag(4112)) {
            walkDirection = 1;
        } else if (hasPositiveFlag(16388)) {
            walkDirection = 2;
        } else if (hasPositiveFlag(1032)) {
            walkDirection = 3;
        }
    }

    /**
     * True when the point (px, py) lies inside the box; the edges are exclusive, as in inRect,
     * so callers widen the box by one pixel on each side to include its border.
     */
    static boolean isInsideRect(int px, int py, int x, int y, int w, int h) {
        return px > x && px < x + w && py > y && py < y + h;
    }

    /**
     * Switches gameMode and restarts loadStep. A dialog (4) keeps the mode it interrupts in
     * dialogReturnMode and an animation (1) in textReturnMode; leaving a dialog overwrites neither.
     */
    static void setLoadMode(byte mode) {
        if (mode != gameMode && gameMode != 4) {
            switch (mode) {
                case 1:
                    textReturnMode = gameMode;
                    break;
                case 4:
                    dialogReturnMode = gameMode;
                    break;
                default:
                    break;
            }
        }
        gameMode = mode;
        loadStep = 0;
    }

    /**
     * Mode 1, once before the boot loader: the sprite definitions of all 107 sheets, the three
     * loading-screen sprites (sheet 7, own copy of /png7), the music table and cachedSprites.
     */
    static void loadResources() {
        if (sceneMusic == null) {
            sceneMusic = new byte[2];
        }
        if (cachedSprites == null) {
            cachedSprites = new AnimatedSprite[8];
        }
        if (AnimatedSprite.sourceRects == null) {
            AnimatedSprite.sourceRects = new short[107][];
            AnimatedSprite.framePieces = new short[107][];
            AnimatedSprite.frameStarts = new short[107][];
            AnimatedSprite.frameIndexes = new byte[107][];
            AnimatedSprite.animStarts = new short[107][];
            AnimatedSprite.frameTimes = new byte[107][];
            AnimatedSprite.frameOffsets = new byte[107][];
            try {
                DataInputStream in = new DataInputStream(GameScreen.class.getResourceAsStream("/SPRITEDEF.bin"));
                while (loadTableEntry(in)) {
                }
                in.close();
            } catch (Exception e) {
                e.printStackTrace();
                lastError = e;
                lastErrorMessage = "SpriteDef " + e.getMessage();
            }
        }
        if (loadingSprites == null) {
            try {
                loadImage = Image.createImage("/png7");
            } catch (IOException e) {
                e.printStackTrace();
            }
            loadingSprites = new AnimatedSprite[3];
            for (int i = 0; i < 3; i++) {
                loadingSprites[i] = new AnimatedSprite(7, 7, i, loadImage, true);
            }
        }
    }

    /**
     * Scene load step 14: the strings of the scene. They replace those of the previous scene and
     * start right after the base strings of string.pak chunk 0, where the scripts look for them
     * (text id = sceneTextBase + argument).
     */
    static void loadSceneText(DataInputStream in) {
        for (int index = sceneTextBase; index < stringCount; index++) {
            stringTable[index] = null;
        }
        stringCount = sceneTextBase;
        loadStrings(in);
    }

    /**
     * Opens the pak file name from its first byte, as loadChunk needs to seek backwards: the
     * stream cannot move back, so the old one is closed and a new one read from the start. The
     * header is not read again; chunkSizes still holds it.
     */
    static void openDataFile(String name) {
        try {
            if (dataStream != null) {
                dataStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        dataStream = new DataInputStream(GameScreen.class.getResourceAsStream(name));
        dataPath = name;
    }

    /**
     * Reads count bytes. On a read failure the trace is printed and the array keeps its length,
     * with the bytes not read left 0, as readShorts does.
     */
    static byte[] readBytes(DataInputStream stream, int count) {
        byte[] values = new byte[count];
        try {
            stream.readFully(values);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return values;
    }

    /**
     * Reads 4 bytes, most significant first: the counterpart of writeInt. For example
     * b[offset..offset+3] = 01 02 03 04 gives 0x01020304.
     */
    static int readInt(byte[] b, int offset) {
        int value = 0;
        for (int i = 0; i < 4; i++) {
            value = (value << 8) | (b[offset + i] & 255);
        }
        return value;
    }

    /**
     * Title reload step 1: drops the portrait images, which scene load step 18 decoded into
     * imageCache from index 99 on, one per portrait.pak entry. The portrait sprites themselves
     * went with unloadAllSprites in step 0.
     */
    static void freePortraits() {
        for (int index = 0; index < portraitSprites.length; index++) {
            imageCache[99 + index] = null;
        }
        System.gc();
    }

    /**
     * Scene load step 3 for a new game: scene 0, and every value a save slot keeps (script
     * variables after the 16 global ones, item trackers, resources, flags, events, party) reset.
     */
    static void initNewGame() {
        int index;
        sceneId = 0;
        for (index = 16; index < dataTable.length; index++) {
            dataTable[index] = 0;
        }
        clearSlots(2);
        for (index = 0; index < resources.length; index++) {
            resources[index] = 0;
        }
        // The shop's price percentage (getPrice * resources[5] / 100): full price.
        resources[5] = 100;
        for (index = 99; index < imageNeeded.length; index++) {
            imageNeeded[index] = false;
        }
        hudAnimation = -1;
        subPanelAnimation = -1;
        sceneEventCount = 0;
        for (index = 0; index < 4; index++) {
            party[index].resetAttributes();
            party[index].progress = 0;
        }
        resetPlayerSprites();
    }

    /**
     * Scene load step 7: flags the images every scene needs, so loadPngResources loads them: the
     * party's map sheets, the balloon sheet 54 linked to every party member and actor, and sheet
     * 6, whose image the battle shadows and cursor take in step 15.
     */
    static void markPartyImages() {
        for (int member = 0; member < 4; member++) {
            if (party[member].sheet >= 0) {
                imageNeeded[party[member].sheet] = true;
            }
        }
        imageNeeded[54] = true;
        imageNeeded[6] = true;
    }

    /**
     * Fills stat list type (0 the equipment shown, 1 its upgrade) with the (stat, amount) pairs of
     * equipment row itemId; stat 8 marks an unused pair, and a negative id leaves the list empty.
     */
    static void loadLinks(int itemId, int member, int type) {
        if (statBonusAmounts == null) {
            statBonusAmounts = new int[2][5];
            statBonusIds = new int[2][5];
        }
        statBonusCounts[type] = 0;
        if (itemId >= 0) {
            for (int pair = 1; pair <= 9; pair += 2) {
                if (equipData[itemId][pair] != 8) {
                    statBonusIds[type][statBonusCounts[type]] = equipData[itemId][pair];
                    statBonusAmounts[type][statBonusCounts[type]] = equipData[itemId][pair + 1];
                    statBonusCounts[type]++;
                }
            }
        }
    }

    // ======== Flow: scenes, scripts, events, camera, actors ========

    // Frames each step of an event transition lasts (see startScreenEffect).
    static int transitionStep = 0;

    /**
     * Last step of the scene loader (loadSceneStep step 20): the scene is live from here on.
     * Keys and the pointer are cleared, so a press still latched from the loading screen or the
     * menu does not start a talk section (isTouchable kind 1) on the first frame of play.
     */
    static void startScene() {
        sceneActive = true;
        hitSprite = null;
        hitTarget = null;
        clearKeyStates();
        pointerX = -1;
        pointerY = -1;
    }

    /**
     * Widget.handleInput calls this instead of closing when a widget finishes (or times out)
     * while a script section is queued in pendingScriptSection[0]: the section starts from the head of its
     * block, and the queue entry is cleared so it starts once.
     */
    static void startScript() {
        int section = pendingScriptSection[0];
        pendingScriptSection[0] = -1;
        commandOffsets[section] = 0;
        sectionStates[section] = 0;
    }

    /**
     * Scene loader step 16: the event queue that script ops 0x3D-0x41 fill starts empty, with
     * events enabled and no choice awaited.
     */
    static void initEvents() {
        if (eventKinds == null) {
            eventKinds = new byte[64];
            eventData = new int[64 * 5];
        }
        if (choiceEvent == null) {
            choiceEvent = new int[6];
        }
        sceneEventCount = 0;
        eventIndex = 0;
        eventState = 0;
        eventDelay = 0;
        eventsEnabled = true;
        transitionFinished = 0;
        transitionFrame = 0;
        choiceEvent[0] = -1;
        selectedChoice = -1;
    }

    /**
     * Puts a loaded section at the head of its block, waiting for its trigger (state -1); only the
     * init section (initSection) gets state 0, so the scene loader can run it through.
     */
    static void prepareSection(int section) {
        commandOffsets[section] = 0;
        waitTargets[section] = 0;
        sectionStates[section] = section == initSection ? 0 : -1;
    }

    /**
     * Position in commandOpcodes of the command of type token (0x0F else, 0x01 endif) that belongs to
     * the section's current command, skipping nested if/endif blocks; the block's end if none.
     */
    static int findToken(int section, int token) {
        int end = sectionStarts[section + 1];
        int depth = 0;
        for (int pos = commandOffsets[section] + sectionStarts[section] + 1; pos < end; pos++) {
            short cmdType = commandOpcodes[pos];
            if (depth == 0 && cmdType == token) {
                return pos;
            }
            if (cmdType == 0x00) {
                depth++;
            } else if (cmdType == 0x01) {
                depth--;
            }
        }
        return end;
    }

    /**
     * Script op 0x38 and opcode 4 of a battle timeline (runScript(Command)), beside the screen
     * flash and shake: the phone vibrates for duration milliseconds.
     */
    static void vibrate(int duration) {
        display.vibrate(duration);
    }

    /**
     * Arms the effect that startTransition has just described (code 61 of the event queue, or the
     * stored choice transition): transitionFinished takes the given state (0 = running), each
     * transition step lasts step frames, and the frame count starts at frame.
     */
    static void startScreenEffect(int finished, int step, int frame) {
        transitionFinished = finished;
        transitionStep = step;
        transitionFrame = frame;
        transitionDone = false;
    }

    /**
     * One frame of the event transition (updateEvents state 1): transitionStepCount steps of
     * transitionStep frames each, then transitionFinished reports the end.
     */
    static void updateTransition(int frame) {
        transitionFrame = frame + 1;
        if (transitionFrame >= transitionStepCount * transitionStep) {
            transitionFinished = 1;
        }
    }

    /**
     * The title menu hands over to a scene load (new game, or a save chosen in the load list):
     * keys and the pointer are cleared, so the press that chose the entry does not carry into
     * the loaded scene, and no event transition is left over from the last game.
     */
    static void prepareTransition() {
        clearKeyStates();
        pointerX = -1;
        pointerY = -1;
        transitionDone = false;
        eventState = 0;
    }

    /**
     * Type 8 (message box): it has no press data, so handleInput only reports its timer running
     * out (action -1). It closes then, or when it is tapped, and hands focus back to its parent;
     * a tap also leaves action -1, so the parent sees the message as finished either way.
     */
    static void updateMessageBox(Widget widget) {
        if (widget.action == -1 || inRect(widget.bounds[0], widget.bounds[1], widget.bounds[2], widget.bounds[3])) {
            widget.action = -1;
            widget.dismissHide();
        }
    }

    /**
     * Returning to the title (returnToTitleStep step 4): the camera lets go of the sprite it
     * followed and stands still until the next scene aims it again (moveCamera).
     */
    static void clearCameraTarget() {
        if (camTarget != null) {
            camTarget.attributes[4] = 0;
            camTarget = null;
        }
        cameraMode = 0;
        cameraModeAfterScroll = -1;
        camSpeedX = 0;
        camSpeedY = 0;
    }

    /**
     * Script op 0x07: opens the portrait dialogue box with text textId, portrait on side (0..2),
     * box at position (3 top, 4 middle, 5 bottom) and portrait (-1 none) playing animation.
     */
    static void setViewport(int textId, int side, int position, int portrait, int animation) {
        messageTextId = textId;
        portraitSide = side;
        portraitRow = position;
        portraitSpriteIndex = portrait;
        portraitAnimation = animation;
        portraitIndex = portrait;
        dialogPosition = position;
        showTextOverlay(0, 3, 0);
        dialogHeight = maxLines * lineHeight + 20;
    }

    /**
     * Division rounded away from zero, so a step never falls short of its target: 10 over 3
     * gives 4 and -10 over 3 gives -4 (the movers clamp the overshoot at the target).
     */
    static int divideRoundUp(int dividend, int divisor) {
        int quotient = dividend / divisor;
        if (quotient * divisor != dividend) {
            if ((dividend < 0) == (divisor < 0)) {
                quotient++;
            } else {
                quotient--;
            }
        }
        return quotient;
    }

    /**
     * Battle set-up step 8: the formation's enemies are spawned after the party members that
     * addPlayerSprites placed (spawnCount of them), and the count of battle units that the battle
     * code reads (battleUnitCount) and the set-up's own count (spawnCount) agree from here on.
     */
    static void spawnPlayerSprites() {
        battleUnitCount = spawnCount;
        spawnEnemies();
        spawnCount = battleUnitCount;
    }

    /**
     * Adds a sprite to this frame's draw list (drawList, actorCount entries), which the drawing
     * sorts by posY (sortActorsByY) before painting.
     */
    static void addToSortedList(AnimatedSprite actor) {
        drawList[actorCount] = actor;
        actorCount++;
    }

    /**
     * Event code 64 placed an actor while a modal screen is up. updateSprites does not run then,
     * so the actor is put in the draw list if it is not there yet, and the scene behind the screen
     * is drawn again (drawScene draws it in that state only when dirtyFlag is set).
     */
    static void updateActorView(AnimatedSprite actor) {
        int index = 0;
        while (index < actorCount && drawList[index] != actor) {
            index++;
        }
        if (index == actorCount) {
            addToSortedList(actor);
        }
        dirtyFlag = true;
    }

    /**
     * Slide at a tile edge: when only one end of the box's leading edge is blocked, returns the
     * direction towards the free end; otherwise direction (0 up, 1 right, 2 down, 3 left).
     */
    static int pickDirection(int x, int y, int width, int height, int direction) {
        boolean first;
        boolean second;
        switch (direction) {
            case 0:
                first = tileAt(x, y - 1) >= 0;
                second = tileAt(x + width, y - 1) >= 0;
                if (first && !second) {
                    return 1;
                }
                if (second && !first) {
                    return 3;
                }
                break;
            case 1:
                first = tileAt(x + width + 1, y) >= 0;
                second = tileAt(x + width + 1, y + height) >= 0;
                if (first && !second) {
                    return 2;
                }
                if (second && !first) {
                    return 0;
                }
                break;
            case 2:
                first = tileAt(x, y + height + 1) >= 0;
                second = tileAt(x + width, y + height + 1) >= 0;
                if (first && !second) {
                    return 1;
                }
                if (second && !first) {
                    return 3;
                }
                break;
            case 3:
                first = tileAt(x - 1, y) >= 0;
                second = tileAt(x - 1, y + height) >= 0;
                if (first && !second) {
                    return 2;
                }
                if (second && !first) {
                    return 0;
                }
                break;
            default:
                break;
        }
        return direction;
    }

    /**
     * Starts the battle that a roaming enemy's touch left in pendingFormation and clears the
     * selection; encounterPending stays set until the battle is over (runPendingTasks).
     */
    static void clearPendingSelection() {
        if (pendingFormation >= 0) {
            requestLoad(pendingFormation, 1, 0);
            pendingFormation = -1;
        }
    }

    /**
     * Type 6 (About): the same paging as the type 5 help page, over the six pages 1532.. that
     * drawStatusPanel shows. Its arrows sit at x 250 (next) and 360 (back) on the bottom edge.
     */
    static void updateAboutPage(Widget widget) {
        if (inRect(250, widget.bounds[1] + widget.bounds[3] - 15, 50, 50)) {
            pressKey(2);
        }
        if (inRect(360, widget.bounds[1] + widget.bounds[3] - 15, 50, 50)) {
            pressKey(1);
        }
        updateCounter(widget.screenId, 6, 16388, 258, 0, false);
        if (widget.action == -1) {
            widget.dismissHide();
        }
    }

    /**
     * Type 23, a member's skill list with the upgrade panel (child 1, type 57), a message (child 2)
     * and the description box (child 3); a confirmed upgrade is paid for in gold, if it suffices.
     */
    static void updateSkillList(Widget widget) {
        Widget list = widget.children[0];
        Widget upgrade = widget.children[1];
        Widget message = widget.children[2];
        Widget info = widget.children[3];
        widget.data[1] = 1;
        // the description box, painted after the upgrade panel, would cover its price
        info.visible = !upgrade.visible;
        updateScroll(widget, 140, 10);
        // An empty list has nothing to describe or to choose; only closing is left.
        if (list.head == null) {
            info.data[2] = 0;
            if (list.action == -1) {
                widget.data[1] = 0;
                widget.action = -1;
                widget.dismiss();
            }
            return;
        }
        // Skill descriptions start at text 875 (category 1 of the description box).
        info.data[0] = 1;
        info.data[2] = 1;
        if (list.action == 4 || list.action == 5 || list.action == 6) {
            widget.setTextExtent(measureText(getString(list.head.key + 1205), 140, 0));
            info.data[1] = list.head.key;
            info.setTextExtent(measureText(getString(list.head.key + 875), info.bounds[2], 1));
        }
        if (upgrade.action == 1) {
            upgrade.action = 0;
            int skill = list.head.key;
            // Column 18 is the price of the next level, paid in gold like an equipment upgrade.
            int cost = skillTable[skill][18];
            if (skillTable[skill][12] > 0 && resources[0] >= cost) {
                grantReward(0, 2, -cost);
                // The next level is the following row of the skill table.
                list.head.key = skill + 1;
                info.data[1] = list.head.key;
                info.setTextExtent(measureText(getString(list.head.key + 875), info.bounds[2], 1));
                widget.setTextExtent(measureText(getString(list.head.key + 1205), 140, 0));
                setupSlot(message, 1433, 0);
            } else {
                setupSlot(message, 1410, 0);
            }
            message.activate(20);
        } else if (upgrade.action == 2) {
            upgrade.action = 0;
            setupSlot(message, 1419, 0);
            message.activate(20);
        } else if (list.pendingResult >= 0) {
            list.pendingResult = -1;
            upgrade.data[3] = list.head.key;
            // A skill without a following level shows no next level and no price.
            upgrade.data[2] = skillTable[list.head.key][12] > 0 ? list.head.key + 1 : -1;
            upgrade.activateDefault();
            info.visible = false;
        } else if (list.action == -1) {
            // The close is passed up to the member tabs (type 29), as the other list screens do.
            widget.data[1] = 0;
            widget.action = -1;
            widget.dismiss();
        }
    }

    /**
     * Refills the sell list of the trade screen (buildItemList), releasing the rows of an earlier
     * build first; the first three overlays, the list's up, down and close buttons, stay.
     */
    static void rebuildList(Widget list) {
        list.refresh();
        buildItemList(list);
    }

    /**
     * Type 26, the party list: in the main menu (data[0] 0) a confirmed row moves that member in or
     * out of the line-up; on the item screen (data[0] 1) it closes with the row in pendingResult.
     */
    static void updateSlotSelection(Widget widget) {
        if (widget.pendingResult >= 0 && widget.pendingResult < widget.itemCount) {
            if (widget.data[0] == 1) {
                widget.action = -1;
                widget.dismissHide();
                return;
            }
            int member = widget.children[widget.pendingResult].data[0];
            widget.pendingResult = -1;
            countPartyStates();
            toggleLineUp(member);
            countPartyStates();
        } else if (widget.action == -1) {
            if (widget.data[0] == 1) {
                widget.dismissHide();
            } else {
                widget.dismiss();
            }
        }
    }

    /**
     * Type 39, the in-game main menu: six tabs over the party list. Tab 0 (line-up) works on the
     * list in place; the others open screens 27 to 31 in place of this menu.
     */
    static void updateGameMenu(Widget widget) {
        Widget partyList = widget.children[0];
        if (widget.pendingResult >= 0) {
            int tab = widget.pendingResult;
            widget.pendingResult = -1;
            if (tab == 0) {
                partyList.activateDefault();
                return;
            }
            widget.dismiss();
            openScreen(26 + tab, 184, 23, 272, 315);
        } else if (widget.action == -1) {
            widget.dismiss();
        }
    }

    /**
     * Type 36, the description bar under the battle skill and item lists: the single-line text is
     * moved sideways when it is wider than the bar.
     */
    static void buttonBar(Widget widget) {
        updateScroll(widget, widget.bounds[2] - 10, 10);
    }

    /**
     * Scrolls the text of a widget that does not fit in extent: it rests pause frames, moves one
     * pixel a frame to the end (textScroll), rests again, then starts over.
     */
    static void updateScroll(Widget widget, int extent, int pause) {
        int range = widget.textExtent - extent;
        if (range <= 0) {
            widget.textScroll = 0;
            widget.scrollTicks = 0;
            return;
        }
        widget.scrollTicks++;
        if (widget.scrollTicks <= pause) {
            return;
        }
        if (widget.textScroll < range) {
            widget.textScroll++;
            return;
        }
        if (widget.scrollTicks > pause * 2 + range) {
            widget.textScroll = 0;
            widget.scrollTicks = 0;
        }
    }

    /**
     * Command kind 13: opens the last dialog type listed in counters (count in counters[1]) as a
     * root dialog; updateBattle opens the others as each closes. With none listed the command ends.
     */
    static void openDialog(Command cmd) {
        if (counters[1] > 0) {
            activeDialog = Widget.popPool();
            activeDialog.setup(counters[counters[1] - 1 + 0], 0, 0, VIEW_W, VIEW_H, true);
            activeDialog.hasDialog = true;
            activeDialog.activateDefault();
        } else {
            cmd.state = 3;
        }
    }

    /**
     * Start of a battle frame. A dialog opened since the last one (openScreen and showDialog set
     * redrawPending) needs the scene behind it drawn again once, with every battle layer.
     */
    static void refreshDirtyViews() {
        if (redrawPending) {
            redrawPending = false;
            dirtyFlag = true;
        }
    }

    /**
     * After the camera was placed anew: the cached tile strip no longer matches the view, so the
     * next drawMap paints the whole visible range, and the next frame draws the scene in full.
     */
    static void refreshView() {
        mapDirty = true;
        dirtyFlag = true;
    }

    /**
     * A widget that opens on a tap asks for the screen under it: the scene is drawn again on the
     * next frame, with every battle layer.
     */
    static void refreshWidgets() {
        dirtyFlag = true;
        drawFlags |= 7;
    }

    /**
     * Script op 0x31: puts equipment id (-1 none) into slot of party member; with fromStock the old
     * piece goes back to the stock and the new one is taken from it. The caller recomputes stats.
     */
    static void setSlotItem(int member, int slot, int id, boolean fromStock) {
        AnimatedSprite target = party[member];
        if (fromStock) {
            if (target.equippedItems[slot] >= 0) {
                grantReward(target.equippedItems[slot], 1, 1);
            }
            if (id >= 0) {
                grantReward(id, 1, -1);
            }
        }
        target.equippedItems[slot] = id;
    }

    /**
     * Unit price of a shop entry. Mode 0 is the buying price and mode 1 the selling price, from
     * the columns the buy and sell lists print: 1 and 2 of the item table (categories 0 and 3),
     * 11 and 12 of the equipment table (category 1). Other categories cost nothing.
     */
    static int getPrice(int mode, int category, int id) {
        int price = 0;
        switch (category) {
            case 0:
            case 3:
                price = itemData[id][mode + 1];
                break;
            case 1:
                price = equipData[id][mode + 11];
                break;
            default:
                break;
        }
        return price;
    }

    /**
     * Scene load step 3 for a saved game: the scene named by the header of the chosen slot
     * (slotValues[14]); the members' skill lists are emptied, as the load appends to them.
     */
    static void initSavedGame() {
        int slot = slotValues[14];
        sceneId = saveSummaries[slot][5];
        for (int member = 0; member < 4; member++) {
            Cell head = party[member].skillList;
            head.releaseChildren();
            head.next = null;
        }
    }

    /**
     * Applies an item bought by SMS (handlePurchase state 2): 0 the experience booster, 2 gold,
     * 4 the revival; repeatable items count one purchase more. The game is saved at once.
     */
    static void grantPurchase(int itemId) {
        Cell owned = slots[7].findByKey(itemId);
        if (owned != null && effectTable[itemId][12] != 0) {
            owned.value++;
        }
        switch (itemId) {
            case 0:
                dataTable[0] = 2;
                break;
            case 2:
                grantReward(0, 2, effectTable[itemId][1]);
                break;
            case 4:
                restoreUnits(true);
                break;
            default:
                break;
        }
        saveGame();
    }

    /**
     * Battle stage 4, after an escape roll: the result text stays resultTimer frames, then the
     * battle ends (mode 4), the turn is spent (5) or the command board comes back (6).
     */
    static void handleModeInput() {
        if (resultTimer > 0) {
            resultTimer--;
            return;
        }
        switch (battleActionKind) {
            case 4:
                battleOutcome = 2;
                runTurnPhase();
                setStage(3);
                break;
            case 5:
                setStage(5);
                break;
            default:
                setStage(1);
                break;
        }
    }
}
