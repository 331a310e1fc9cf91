import com.game.engine.store.RecordCursor;
import com.game.engine.store.RecordStorage;
import com.game.engine.ui.GameCanvas;
import com.game.engine.ui.GameDisplay;
import com.game.engine.ui.GameImage;
import com.game.engine.ui.GraphicsCanvas;
import java.io.DataInputStream;
import javax.microedition.media.Player;

public class GameScreen extends GameCanvas implements GameConstants, Runnable {
    static GameDisplay display;
    static Battle battle;
    static byte[] sceneBuffer;
    static int cameraMode;
    static int cameraTimer;
    static int cameraDelay;
    static int cameraTargetIndex;
    static int cameraDx;
    static int cameraDy;
    static short cameraX;
    static short cameraY;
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
    static GameImage[] tileImages;
    static String[] textTable;
    static DataInputStream sceneStream;
    static int battlePhase;
    static byte[] tileIds;
    static boolean sceneLoaded;
    static int[][] skillTable;
    static byte[][] mapLayers;
    static int pakEntryCount;
    static DataInputStream pakStream;
    static byte[][] soundData;
    static Player player;
    static Actor logoActor;
    static Menu activeMenu = null;
    static Menu mainMenu = null;
    static Menu dialogMenu = null;
    static Actor controlledActor = null;
    static ItemNode[] itemLists = new ItemNode[9];
    static int[] entryPoint = new int[4];
    static int loadMode = 0;
    static int loadFlags = 0;
    static int[] scriptStates = null;
    static int initScriptIndex = -1;
    static int tileCount = 0;
    static int loadStep = 0;
    static byte state = 0;
    static byte previousState = 0;
    static int sceneIndex = -1;
    static int mapIndex = -1;
    static int[] gameVars = new int[140];
    static int actorCount = -1;
    static Actor[] sceneActors = null;
    static GameImage[] images = null;
    static boolean[] usedImages = new boolean[107];
    static Actor uiSprite = null;
    static int uiSpriteId = -1;
    static Actor iconSprite = null;
    static int iconSpriteId = -1;
    static Actor[] party = null;
    static int gold = 0;
    static Actor[] portraits = null;
    static String saveError = "";
    static Exception lastError = null;
    static String lastErrorInfo = null;
    static int debugStep = -1;
    static boolean transitionDone = false;
    static boolean sceneActive = false;
    static int touchX = -1;
    static int touchY = -1;
    static int touchDirection = -1;
    static boolean touchOutside = true;
    static byte[] saveBuffer = new byte[10240];
    static int cachedLayerX = -1;
    static int cachedLayerY = -1;
    static int transitionFinished = 0;
    static int transitionFrame = 0;
    static int transitionType = 0;
    static int transitionStyle = 0;
    static int transitionFrom = 0;
    static int transitionTo = 0;
    static int transitionSpeed = 0;
    static int[] queuedInputs = new int[128];
    static int queuedInputIndex = 0;
    static int queuedInputCount = 0;
    static Actor markerSprite = null;
    static int battleGroup = 0;
    static Actor battleHero = null;
    static Actor[] battleActors = null;
    static Actor[] battleShadows = null;
    static Actor battleCursor = null;
    static int skillRange = 0;
    static int enemyTarget = 0;
    static int escapeFlag = 0;
    static int selectedSkill = 0;
    static int battleKeys = 0;
    static int battleTimer = 0;
    static int skillPower = 0;
    static int skillEffect = 0;
    static boolean battleOver = false;
    static int[] optionValues = new int[36];
    static int selectedChoice = -1;
    static int battleActorCount = 0;
    static byte[] sceneMusic;
    static boolean musicEnabled;
    static boolean logoDone;
    static int eventIndex;
    static int eventCount;
    static byte[] eventCodes;
    static int[] eventArgs;
    static int[] choiceEvent;
    static byte eventState;
    static byte effectCount;
    static int eventDelay;
    static Actor[] effects;
    static boolean eventsEnabled;
    static int[] itemCounts;
    static int textCount;
    static int sceneTextStart;

    // 分步加载场景，每次调用执行一步
    static void loadSceneStep() {
        // Each call runs exactly one step selected by loadStep and then advances it, so a full
        // scene load needs 21 calls (steps 0 to 20); an exception leaves loadStep unchanged, so
        // the same step is retried on the next call.
        try {
            int index = 0;
            switch (loadStep) {
                case 0:
                    if (musicEnabled) {
                        stopMusic();
                    }
                    releaseSceneData();
                    sceneActive = false;
                    System.out.println("\u91ca\u653e\u8d44\u6e90");
                    break;
                case 1:
                    releaseActors();
                    releaseMap();
                    releaseImages();
                    System.out.println("\u91ca\u653e\u8d44\u6e90 ");
                    break;
                case 2:
                    markSceneText();
                    releaseBattleActors();
                    releaseScripts();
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
                    initPartyData();
                    break;
                case 5:
                    if ((loadFlags & 2) != 0) {
                        initHero();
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
                                usedImages[imageIndex] = false;
                            }
                            // index starts at 0 and is shared with no other loop in this step, so
                            // exactly the four party members are flagged.
                            for (; index < 4; index++) {
                                party[index].states[1] = 1;
                            }
                            markPartyImages();
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastError = e;
                            lastErrorInfo = "case 7://35 " + e.getMessage();
                        }
                        // debugStep records how far the load got; steps 8 to 10 update it between
                        // calls so lastErrorInfo plus debugStep locate a failure inside loadActors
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
                    // map; tileCount is zeroed so loadTiles and later tile code see no tiles.
                    if (mapIndex >= 0) {
                        loadMap();
                        debugStep = 23;
                    } else {
                        tileCount = 0;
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
                    loadImages();
                    System.out.println("\u8f7d\u5165\u56fe\u7247\u8d44\u6e90");
                    break;
                case 12:
                    // For a saved game (loadMode 3) the sprites are loaded later in step 17, after
                    // the party's image flags are restored.
                    if (loadMode != 3) {
                        loadSceneSprites();
                    }
                    break;
                case 13:
                    initCamera();
                    resetCameraBounds();
                    System.out.println("\u521d\u59cb\u5316\u955c\u5934");
                    break;
                case 14:
                    {
                        // String pak entries are offset by one from scene indices, e.g. scene 0
                        // reads entry 1.
                        int entry = sceneIndex + 1;
                        openPak("/string.pak");
                        seekEntry(entry);
                        loadSceneText(pakStream);
                        closePak();
                        System.out.println("\u8f7d\u5165\u573a\u666f\u6587\u5b57");
                        break;
                    }
                case 15:
                    battleActors = new Actor[6];
                    battleShadows = new Actor[6];
                    // Six battle slots are built up front; each gets a sentinel item node (itemId
                    // and amount -1) and a 47-int battleData array, and all share images[6], so
                    // images must already be loaded (step 11).
                    for (int slot = 0; slot < 6; slot++) {
                        battleActors[slot] = new Actor(72, 72, -1);
                        battleShadows[slot] = new Actor(6, 6, -1, images[6], false);
                        battleActors[slot].items = ItemNode.obtain();
                        battleActors[slot].items.itemId = -1;
                        battleActors[slot].items.amount = -1;
                        battleActors[slot].battleData = new int[47];
                    }
                    battleCursor = new Actor(6, 6, -1, images[6], false);
                    System.out.println("\u521d\u59cb\u5316\u6218\u6597actor");
                    break;
                case 16:
                    initScripts();
                    initEvents();
                    // The init script is run synchronously until its state reaches 8; if the
                    // script never reaches state 8 this loop does not return.
                    if (initScriptIndex >= 0) {
                        scriptStates[initScriptIndex] = 0;
                        while (scriptStates[initScriptIndex] != 8) {
                            runScript(initScriptIndex);
                        }
                    }
                    System.out.println("\u8fd0\u884c\u521d\u59cb\u5316\u811a\u672c");
                    break;
                case 17:
                    {
                        Actor leader;
                        if (controlledActor == null) {
                            leader = party[0];
                        } else {
                            leader = controlledActor;
                        }
                        cameraX = 0;
                        cameraY = 0;
                        // Mode 2 places the leader at entryPoint (x, y, and direction in
                        // entryPoint[3]); mode 3 restores options and images from the save
                        // instead.
                        switch (loadMode) {
                            case 2:
                                leader.setPosition(entryPoint[0], entryPoint[1]);
                                leader.setAnimation(entryPoint[3]);
                                leader.direction = entryPoint[3];
                                break;
                            case 3:
                                {
                                    applyOption(false, optionValues[14]);
                                    for (int member = 0; member < 4; member++) {
                                        if (party[member].imageId >= 0) {
                                            usedImages[party[member].imageId] = true;
                                        }
                                    }
                                    loadImages();
                                    loadSceneSprites();
                                    break;
                                }
                            default:
                                break;
                        }
                        // The camera is zeroed first so focusCamera starts from the origin and not
                        // from the previous scene's position.
                        focusCamera(2, leader.posX, leader.posY, leader, 0);
                        refreshView();
                        // Party members with states[14] == 1 get action entryPoint[3] + 8, e.g.
                        // direction 2 gives action 10.
                        for (; index < 4; index++) {
                            if (party[index].states[14] == 1) {
                                party[index].action = entryPoint[3] + 8;
                            }
                        }
                        break;
                    }
                case 18:
                    openPak("/portrait.pak");
                    // Portrait image ids start at 99, so pak entry 3 uses image id 102; only
                    // portraits whose flag was set in usedImages are decoded.
                    for (; index < pakEntryCount; index++) {
                        int imageId = index + 99;
                        if (usedImages[imageId]) {
                            portraits[index] = new Actor(imageId, imageId, -1);
                            byte[] data = readEntry(index);
                            images[imageId] = GameImage.createImage(data, 0, data.length);
                            portraits[index].setImage(images[imageId]);
                        }
                    }
                    closePak();
                    break;
                case 19:
                    loadSprite(uiSprite, uiSpriteId);
                    loadSprite(iconSprite, iconSpriteId);
                    break;
                case 20:
                    startScene();
                    // After the first load, loadMode becomes 2 so later scene changes place the
                    // leader at entryPoint.
                    loadMode = 2;
                    sceneLoaded = true;
                    setGameMode((byte) 11);
                    setMainState((byte) 0);
                    // The break inside the if skips stopMusic when music is on; otherwise any
                    // player left over is stopped.
                    if (musicEnabled) {
                        playMusic(sceneMusic[0]);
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
            lastErrorInfo = "LoadScene " + loadStep + " " + e.getMessage();
        }
    }

    private static void loadTiles() {
        if (mapIndex >= 0) {
            try {
                // The last tile id (index tileCount - 1) is never loaded by this loop.
                for (int tile = 0; tile < tileCount - 1; tile++) {
                    // The pak is reopened for every tile because seekEntry is positioned from the
                    // start of the opened pak.
                    openPak("/tile.pak");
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
                        if (tileIds[tile] == tileIds[other]) {
                            tileImages[tile] = tileImages[other];
                            shared = 1;
                            break;
                        }
                        other++;
                    }
                    // A tile that already has an image is not reloaded.
                    if (shared == 0 && tileImages[tile] == null) {
                        seekEntry(tileIds[tile]);
                        try {
                            tileImages[tile] = GameImage.readImage(pakStream);
                        } catch (Exception e) {
                            e.printStackTrace();
                            lastError = e;
                            lastErrorInfo = "s_imgTile " + e.getMessage();
                        }
                    }
                    closePak();
                }
            } catch (Exception e) {
                e.printStackTrace();
                lastError = e;
                lastErrorInfo = "LoadTile " + e.getMessage();
            }
        }
    }

    static void loadActors() {
        try {
            openPak("/scene.pak");
            seekEntry(sceneIndex);
            debugStep = 2;
            sceneStream = pakStream;
            debugStep = 3;
            // Scene record layout: map index, actor count, then for each actor its type, image id,
            // param, x, y, four collision values, four trigger values, script count and script
            // ids.
            mapIndex = readNumber(sceneStream, 0);
            debugStep = 4;
            actorCount = readNumber(sceneStream, 0);
            debugStep = 5;
            sceneActors = new Actor[actorCount];
            debugStep = 6;
            debugStep = 7;
            for (int index = 0; index < actorCount; index++) {
                debugStep = 8;
                int actorType = readNumber(sceneStream, 0);
                debugStep = 9;
                int imageId = readNumber(sceneStream, 0);
                debugStep = 10;
                // The image id comes straight from the scene data and indexes usedImages (107
                // entries); an id out of range throws, and the catch records it.
                usedImages[imageId] = true;
                int actorParam = readNumber(sceneStream, 1);
                debugStep = 11;
                sceneActors[index] = new Actor(actorType, imageId, actorParam);
                debugStep = 12;
                Actor actor = sceneActors[index];
                actor.shadow = new Actor(54, 54, 0);
                debugStep = 13;
                int x = readNumber(sceneStream, 1);
                int y = readNumber(sceneStream, 1);
                debugStep = 14;
                for (int corner = 0; corner < 4; corner++) {
                    actor.collisionBox[corner] = (short) readNumber(sceneStream, 1);
                }
                debugStep = 15;
                for (int corner = 0; corner < 4; corner++) {
                    actor.triggerBox[corner] = (short) readNumber(sceneStream, 1);
                }
                debugStep = 16;
                int scriptCount = readNumber(sceneStream, 0);
                debugStep = 17;
                actor.setPosition(x, y);
                // Actors with no scripts keep scriptIds as it was after construction.
                if (scriptCount != 0) {
                    actor.scriptIds = new short[scriptCount];
                    for (int script = 0; script < scriptCount; script++) {
                        actor.scriptIds[script] = (short) readNumber(sceneStream, 1);
                    }
                }
                debugStep = 18;
            }
            debugStep = 19;
            closePak();
            // sceneStream aliases pakStream, so it is cleared once the pak is closed.
            sceneStream = null;
            debugStep = 20;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            lastError = e;
            lastErrorInfo = "LoadActors " + e.getMessage();
        }
    }

    static void releaseImages() {
        if (images != null) {
            for (int index = 0; index < images.length; index++) {
                if (images[index] != null) {
                    images[index] = null;
                }
            }
        }
        // Cleared references become collectable; the collection request helps free image memory
        // before the next scene's images load.
        System.gc();
    }

    static void releaseBattleActors() {
        if (battleActors != null) {
            // battleShadows is assumed to exist whenever battleActors does, as step 15 creates
            // both together.
            for (int slot = 0; slot < 6; slot++) {
                if (battleActors[slot] != null) {
                    battleActors[slot].release();
                    battleActors[slot] = null;
                }
                if (battleShadows[slot] != null) {
                    battleShadows[slot].release();
                    battleShadows[slot] = null;
                }
            }
            battleActors = null;
            battleShadows = null;
        }
        if (battleCursor != null) {
            battleCursor.release();
            battleCursor = null;
        }
        System.gc();
    }

    static void loadSounds() {
        // Sounds are read once and kept; later calls do nothing while soundData is set.
        if (soundData == null) {
            openPak("/sound.pak");
            soundData = new byte[pakEntryCount][];
            for (int index = 0; index < pakEntryCount; index++) {
                soundData[index] = readEntry(index);
            }
            closePak();
            return;
        }
    }

    static void stopMusic() {
        // Any failure, including a null player, is ignored so the caller can always call this;
        // player is only nulled if stop, deallocate and close all succeed.
        try {
            player.stop();
            player.deallocate();
            player.close();
            player = null;
        } catch (Exception e) {}
    }

    static void updateLogo() {
        // The logo ends when its animation finishes or on key mask 524288; once logoDone is set it
        // stays set and the menu is shown each frame.
        if (logoActor.animationDone || isKeyDown(524288)) {
            logoDone = true;
        }
        if (logoDone) {
            logoActor.setPosition(320, 300);
            logoActor.setAnimation(2);
            logoActor.frozen = true;
            setGameMode((byte) 7);
            mainMenu.show();
        } else {
            logoActor.update();
        }
    }

    // 执行事件队列，每个事件占5个参数
    static boolean updateEvents() {
        boolean running = true;
        // Effects animate every frame regardless of event state.
        for (int effect = 0; effect < effectCount; effect++) {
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
                        if (eventIndex < eventCount && eventsEnabled) {
                            // Each event uses five ints in eventArgs, so event 3 reads
                            // eventArgs[15..19].
                            int arg = eventIndex * 5;
                            switch (eventCodes[eventIndex]) {
                                case 61:
                                    {
                                        int type = GameScreen.eventArgs[arg + 3];
                                        int from = GameScreen.eventArgs[arg + 1];
                                        int to = GameScreen.eventArgs[arg + 2];
                                        int style = GameScreen.eventArgs[arg + 0];
                                        int[] eventArgs = GameScreen.eventArgs;
                                        arg += 4;
                                        // Argument order is reordered: arg+3 is the type, arg+1
                                        // and arg+2 are from and to, arg+0 the style, arg+4 the
                                        // speed.
                                        startTransition(type, from, to, style, eventArgs[arg]);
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
                                        int[] choiceEvent = GameScreen.choiceEvent;
                                        int[] eventArgs = GameScreen.eventArgs;
                                        arg += 0;
                                        // The stored choice is narrowed to a byte, so values
                                        // outside -128..127 wrap.
                                        choiceEvent[0] = (byte) eventArgs[arg];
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
                                        GameScreen.choiceEvent[1] = GameScreen.eventArgs[arg + 0];
                                        GameScreen.choiceEvent[2] = GameScreen.eventArgs[arg + 1];
                                        GameScreen.choiceEvent[3] = GameScreen.eventArgs[arg + 2];
                                        GameScreen.choiceEvent[4] = GameScreen.eventArgs[arg + 3];
                                        int[] choiceEvent = GameScreen.choiceEvent;
                                        int[] eventArgs = GameScreen.eventArgs;
                                        arg += 4;
                                        choiceEvent[5] = eventArgs[arg];
                                        more = 1;
                                        break;
                                    }
                                case 64:
                                    {
                                        Actor actor = findActor(GameScreen.eventArgs[arg + 0]);
                                        actor.setAnimation(GameScreen.eventArgs[arg + 1]);
                                        int x = GameScreen.eventArgs[arg + 2];
                                        int[] eventArgs = GameScreen.eventArgs;
                                        arg += 3;
                                        actor.setPosition(x, eventArgs[arg]);
                                        updateActorView(actor);
                                        more = 1;
                                        break;
                                    }
                                case 65:
                                    {
                                        int[] eventArgs = GameScreen.eventArgs;
                                        arg += 0;
                                        // State 2 waits eventDelay frames, then returns to state
                                        // 0; a delay of 3 resumes events on the fourth frame.
                                        eventDelay = eventArgs[arg];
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
        if (activeMenu == null) {
            if (battlePhase == 3) {
                endBattle();
                battlePhase = 0;
                for (int actor = 0; actor < battleActorCount; actor++) {
                    battleActors[actor].setAnimation(0);
                }
            } else {
                escapeFlag = 1;
                prepareEscape();
                setBattleStep(3);
                // 4127 is written into battleKeys after each battle command; both command handlers
                // use the same value.
                battleKeys = 4127;
            }
            resetBattleInput();
        } else {
            activeMenu.close();
        }
    }

    static void onActionCommand() {
        battleKeys = 0;
        if (activeMenu == null) {
            if (battlePhase == 3) {
                skillEffect = getSkillValue(1, selectedSkill);
                skillRange = getSkillRange(skillEffect);
                // Skill row layout used here: column 1 is the power passed to setup, column 15 the
                // effect id.
                skillPower = skillTable[selectedSkill][1];
                enemyTarget = selectTarget(battleGroup, 1, true);
                battle = Battle.getInstance();
                battle.setMode(2, 0);
                battle.setup(battleGroup, 1, selectedSkill, enemyTarget, skillTable[selectedSkill][1]);
                battle.effectId = skillTable[selectedSkill][15];
                setBattleStep(6);
                battleKeys = 4127;
                battleHero.attributes[23] = 0;
            } else {
                setBattleStep(1);
                battleKeys = 4127;
            }
            resetBattleInput();
        } else {
            activeMenu.close();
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
        RecordStorage store = null;
        RecordCursor cursor;
        try {
            store = RecordStorage.openStore("_RPG5_N5800", true);
            cursor = store.enumerateRecords(null, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            String saveError = GameScreen.saveError;
            GameScreen.saveError = new StringBuilder(String.valueOf(saveError)).append(e.getMessage()).toString();
            cursor = null;
        }
        try {
            // If opening the store failed, cursor is null and this throws; the catch only prints
            // it and the write below then fails and sets saveError.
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
            // Layout: gold at byte 120, gameVars 0..15 at 124..187, then item counts from 188,
            // four bytes each; only 1024 bytes are written.
            writeInt(saveBuffer, 120, gold);
            int offset = 124;
            int var = 0;
            while (var <= 15) {
                writeInt(saveBuffer, offset, gameVars[var]);
                var++;
                offset += 4;
            }
            for (ItemNode node = itemLists[7].next; node != null; node = node.next) {
                // Counts are stored minus one for items in list 7; items not in the list keep
                // their previous itemCounts value.
                itemCounts[node.itemId] = node.amount - 1;
            }
            for (; index < itemCounts.length; index++) {
                writeInt(saveBuffer, offset, itemCounts[index]);
                offset += 4;
            }
            store.setRecord(recordId, saveBuffer, 0, 1024);
            cursor.destroy();
            store.closeStore();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            GameScreen.saveError = e.getMessage();
        }
    }

    static void markSceneText() {
        // Marks where this scene's texts begin in textTable, so texts added after this point
        // belong to the next scene.
        sceneTextStart = textCount;
    }

    static void initTextTable() {
        textTable = new String[10240];
        textCount = 0;
        sceneTextStart = 0;
    }

    static int replayMenuInput(Menu menu) {
        selectedChoice = -1;
        if (queuedInputCount > 0 && queuedInputIndex < queuedInputCount && menu != null) {
            Menu.inputPending = true;
            // queuedInputs holds pairs (code, value), so entry 2 reads slots 4 and 5.
            Menu.inputCode = queuedInputs[queuedInputIndex * 2];
            Menu.inputValue = queuedInputs[queuedInputIndex * 2 + 1];
            queuedInputIndex++;
            menu.handleInput();
            if (Menu.valueChanged) {
                // selectedChoice is only set when the replayed input changed the value; otherwise
                // it stays -1.
                selectedChoice = optionValues[menu.optionIndex];
            }
        }
        // menu must not be null here, although the replay branch checks it.
        return optionValues[menu.optionIndex];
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
        previousState = GameScreen.state;
        GameScreen.state = state;
        // Every state change restarts loadStep, so a state that loads stepwise begins at step 0.
        loadStep = 0;
    }

    // 触点在半径内时按偏移确定方向
    private static void checkTouchDirection(int x, int y, int radiusSquared) {
        int up = 0;
        touchDirection = -1;
        int dx = touchX - x;
        int dy = touchY - y;
        // Comparing squared distances avoids a square root; radiusSquared 400 accepts touches
        // within 20 pixels.
        if (dx * dx + dy * dy <= radiusSquared) {
            touchOutside = false;
            if (Math.abs(dx) > Math.abs(dy)) {
                // Directions: 0 up, 1 right, 2 down, 3 left; a tie in distance counts as vertical.
                touchDirection = dx >= 0 ? 1 : 3;
            } else {
                touchDirection = dy >= 0 ? 2 : up;
            }
        }
    }

    static void startTransition(int transitionType, int transitionFrom, int transitionTo, int transitionStyle, int transitionSpeed) {
        GameScreen.transitionType = transitionType;
        GameScreen.transitionFrom = transitionFrom;
        GameScreen.transitionTo = transitionTo;
        GameScreen.transitionStyle = transitionStyle;
        GameScreen.transitionSpeed = transitionSpeed;
        startScreenEffect(0, 2, 0);
    }

    static void addExperience(int member, int amount, boolean notify) {
        Actor actor = party[member];
        actor.attributes[1] += amount;
        int leveled = 0;
        // A loop so a large gain can raise several levels at once; levelUp must raise
        // attributes[2], or this never ends.
        while (actor.attributes[1] >= actor.attributes[2]) {
            actor.attributes[14]++;
            levelUp(member);
            leveled = 1;
        }
        if (leveled != 0) {
            // Leveling refills attribute 3 from 5 and 4 from 6; the notice shows level
            // attributes[14] + 1.
            actor.attributes[3] = actor.attributes[5];
            actor.attributes[4] = actor.attributes[6];
            if (notify) {
                showNotice(2, member, actor.attributes[14] + 1, 0);
            }
            refreshStats(member, notify);
        }
    }

    static void knockOut(Actor actor) {
        actor.attributes[3] = 0;
        actor.attributes[24] = 0;
        actor.attributes[16] |= 1;
    }

    private static void drawMessageScreen(GraphicsCanvas g) {
        fillRect(g, 0, 0, 0, 640, 360);
        drawTextBox(g, 1479, 320, 180, 33, 16777215, 0, 8, 0, 0);
        drawText(g, 1498, 5, 355, 36, 16777215, 0);
    }

    static void drawMarker(GraphicsCanvas g, int x, int y) {
        markerSprite.setPosition(x, y);
        markerSprite.draw(g, cameraX, cameraY);
    }

    static void drawSeparator(GraphicsCanvas g, int x, int y, int width) {
        int frameWidth = uiSprite.frameWidth(6);
        int frameHeight = uiSprite.frameHeight(6);
        uiSprite.drawFrameTransformed(g, 6, x, y, 1);
        uiSprite.drawFrameTransformed(g, 6, x + width - frameWidth, y, 3);
        drawDivider(g, x + frameWidth, y + frameHeight - 3, x + width - frameWidth, y + frameHeight - 3);
    }

    static void drawDivider(GraphicsCanvas g, int x1, int y1, int x2, int y2) {
        g.setColor(5782588);
        g.drawLine(x1, y1, x2, y2);
        g.drawLine(x1, y1 + 2, x2, y2 + 2);
        g.setColor(13211996);
        g.drawLine(x1, y1 + 1, x2, y2 + 1);
    }

    static void drawOptionMenu(GraphicsCanvas g, Menu menu) {
        int left = menu.bounds[0];
        int top = menu.bounds[1];
        int width = menu.bounds[2];
        int height = menu.bounds[3];
        int lineY = menu.bounds[1] + ROW_HEIGHT;
        // The text ids shift by the current option value, so value 1 draws texts 1523..1530.
        for (int textId = 1522; textId < 1530 && textId <= 1530; textId++) {
            drawText(g, textId + optionValues[menu.optionIndex], 320, lineY, 17, 0, 0);
            lineY += ROW_HEIGHT;
        }
        // The arrows show which way the option can still move, for values 0 and 1.
        if (optionValues[menu.optionIndex] > 0) {
            uiSprite.drawIcon(g, 360, menu.bounds[1] + menu.bounds[3] - 15, 64);
        }
        if (optionValues[menu.optionIndex] < 1) {
            uiSprite.drawIcon(g, 250, menu.bounds[1] + menu.bounds[3] - 15, 65);
        }
        uiSprite.drawFrame(g, 121, left - 24, top + 0);
        uiSprite.drawFrameTransformed(g, 121, left + width - 16, top + 0, 2);
        uiSprite.drawFrameTransformed(g, 121, left - 24, top + height - 39, 1);
        uiSprite.drawFrameTransformed(g, 121, left + width - 16, top + height - 39, 3);
        uiSprite.drawIcon(g, left + width - 5, top + height - 38, 69);
    }
}
