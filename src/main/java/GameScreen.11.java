import com.game.engine.ui.Image;
import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.Display;
import com.game.engine.ui.MenuItem;
import java.io.DataInputStream;
import java.io.IOException;

public class GameScreen extends MenuItem implements Listener, Runnable {
	static Display display;
	static Command activeScene;
	static Cell cellList;
	static byte backdropStyle;
	static int backdropOffset;
	static int backdropTick;
	static int cursorHeight;
	static int cursorDepth;
	static short sceneX,sceneY;
	static short prevSceneX;
	static short prevSceneY;
	static short targetX,targetY;
	static short camSpeedX,camSpeedY;
	static short maxCamX,maxCamY;
	static short dirty,lastY;
	static int blendColor;
	static int colorB;
	static int colorC;
	static int fadeDuration;
	static int dialogTimer;
	static int shakeTimer;
	static Image backImage;
	static GraphicsCanvas backGraphics;
	static Image[] tileImages;
	static int[] rowIndex;
	static int mapWidth;
	static int mapHeight;
	static boolean fading;
	static int[][] dbHeader,actorTable;
	static int[][][] frameTable;
	static int[][] unitStats,animTable2;
	static int[][] formationTable,itemStatsAlt;
	static int[][] itemTable,classTable;
	static int[][] scriptCode,effectTable;
	static DataInputStream dataStream;
	static int[][] buildingData;
	static boolean turnReady;
	static short backgroundTile,timerLimit;
	static int maxBarValue,actorCount2;
	static int defaultMenu;
	static Image splashImage;
	static AnimatedSprite activeUnit,overlayAnimator;
	static Widget activeDialog = null;
	static Widget battleScreen = null;
	static Widget auxScreen = null;
	static Widget battleDialog = null;
	static Widget commandItem = null;
	static short[] shakeVelocity = new short[6];
	static AnimatedSprite camTarget = null;
	static int cameraMode = 0;
	final static int CAM_MODE_FOLLOW = 2;
	final static int CAM_MODE_SCROLL = 3;
	static int selectedIndex = -1;
	static Cell[] slots = new Cell[9];
	static int nextBattleStep = 0;
	static GraphicsCanvas graphics = null;
	static int[] colorBuffer = new int[4];
	static int flagBits = 0;
	static int pendingStep = 0;
	static int recordCount = 0;
	static byte[] recordKinds = new byte[64];
	static short[] recordShorts = new short[64];
	static int[] recordData = new int[64*7];
	static int forcedValue = -1;
	static int currentLayer2 = 0;
	static int hudX = 0;
	static int hudHeight = 0;
	static int hudY = 0;
	static int hudOffsetY = 0;
	static int mapPixelHeight = 0;
	static int mapPixelWidth = 0;
	static int halfH = 0;
	static int halfW = 0;
	static int screenOffset = 0;
	static int loadStep = 0;
	static int[] dataTable = new int[140];
	final static int DAT_BATTLE_RESULT = 3;
	static Image[] imageCache = null;
	static boolean[] flags = new boolean[99+8];
	static AnimatedSprite actorAnim = null;
	static AnimatedSprite[] party = null;
	static Image battlePak = null;
	static AnimatedSprite battleAnim = null;
	static AnimatedSprite[] actorQueue = new AnimatedSprite[8];
	static int actorQueueLen = 0;

	static Exception lastError = null;
	static String lastErrorMessage = null;

	static boolean dirtyFlag = false;
	static int comboCount = 0;
	static int comboIndex = 0;
	static int activeIndex2 = 0;
	static AnimatedSprite playerActor = null;
	static byte[] turnOrder = new byte[6];
	static int turnOrderCount = 0;
	static int[] battleFlags = null;
	static int battleMode3 = 0;
	static AnimatedSprite[] actors2 = null;
	static AnimatedSprite[] actorsAlt = null;
	static AnimatedSprite battleBackdrop = null;
	static int battleId = 0;
	static int battleStep = 0;
	static int lastLevel = 0;
	static boolean menuOpened = false;
	static int[] actionSlots = new int[4];
	static int battleResult = 0;
	static int drawFlags = 0;
	static boolean battleActive = false;
	static int[] slotValues = new int[36];
	static int[] counters2;
	static boolean hardMode;
	static int eventCount2;
	static int[] lastTarget;
	static byte lastMode;

/**
 * Advances every unfinished battle actor and the backdrop by one frame. Returns true only when the
 * backdrop is already finished and no actor needed advancing this call, so a finished backdrop
 * alone never reports completion while actors still animate.
 */
static boolean updateAllActors() {
		boolean result = false;
		boolean allFinished = true;
		for (int index = 0; index < actorCount2; index++) {
			if (!actorsAlt[index].finished) {
				actorsAlt[index].advanceAnimation();
				allFinished = false;
			}

		}
		// The backdrop is advanced in place of reporting; the result stays false until a frame
		// where the backdrop was already finished.
		if (!battleBackdrop.finished)
			battleBackdrop.advanceAnimation();
		else
			result = allFinished;
		return result;
	}
	
static void clearCounters() {
		for (int index = 0; index < 47; index++)
			counters2[index] = 0;
	}

/**
 * Command.finished is set before execute so a scene that does not clear it counts as done after
 * one call.
 */
static void resumeFromLoad() {
		Command.finished = true;
		activeScene.execute();
		if (Command.finished) {
			clearActorFlagsAll();
			disposeActors();
			clearCounters();
			// stats[23] at or below zero sends the flow to stage 5, otherwise to stage 1.
			setStage(playerActor.stats[23] <= 0 ? 5 : 1);
		}
	}
final static int BACKDROP_FOG = 0;
final static int BACKDROP_SKY = 1;
final static int BACKDROP_STORM = 4;

static void drawBackground() {
		if (fading) {
			graphics.setClip(0, 0, 640, 640);
			switch (backdropStyle) {
				case BACKDROP_STORM:
					drawHighlight(graphics, 0, 0, 0, 640,
							backdropOffset);
					drawHighlight(graphics, 0, 0, backdropOffset + 8, 640, 15);
					drawHighlight(graphics, 0, 0, backdropOffset + 29, 640, 10);
					drawHighlight(graphics, 0, 0, backdropOffset + 43, 640, 5);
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
		backgroundTile = 0;
		timerLimit = 16;
	}

static void tickTimer() {
		backgroundTile++;
		// The timer fires once backgroundTile passes timerLimit, so with a limit of 16 mode 8 is
		// entered on the 17th tick after a reset.
		if (backgroundTile > timerLimit) {
			flagBits = 4;
			setMode((byte) 8);
		}
	}

static void initScreenSize() {
		screenOffset = 0;
		mapPixelWidth = 640;
		hudX = 640 + 16;
		mapPixelHeight = 360;
		halfH = (mapPixelHeight) >> 1;
		halfW = mapPixelWidth >> 1;
		// Rounds the map height down to whole 16 pixel tiles and adds two tiles of margin: 360 /
		// 16 = 22, so 22 * 16 + 32 = 384.
		hudHeight = (mapPixelHeight / 16) * 16 + 16 * 2;
		hudY = 14 + 27;
		hudOffsetY = 23;
	}

static void computeTileCounts() {
		// battleActive is true when either map side is shorter than the screen, which is also when
		// clampCamera centres the map.
		battleActive = mapWidth * 16 < 640 && mapWidth > 0
				|| mapHeight * 16 < 360 && mapHeight > 0;
		for (int layer = 0; layer < currentLayer2; layer++) {
			if (tileImages[layer] != null) {
				// rowIndex holds how many 16 pixel tiles fit across each layer image.
				rowIndex[layer] = tileImages[layer].getWidth() / 16;
			}
		}
		// These limits turn negative for maps smaller than the screen; clampCamera handles that
		// case by centring.
		maxCamX = (short) (mapWidth * 16 - 640);
		maxCamY = (short) (mapHeight * 16 - mapPixelHeight);
		for (int index = 0; index < 6; index++)
			shakeVelocity[index] = 0;
	}

static void createBackBuffer() {
		backImage = null;
		// For a map narrower than 640 pixels the buffer matches the map width; otherwise it uses
		// hudX, 656. The middle branch can never be taken because its test repeats the first.
		int width = mapWidth * 16 < 640 ? mapWidth * 16
				: mapWidth * 16 < 640 && mapWidth >= 0 ? 0
						: hudX;
		int height = mapHeight * 16 < 360 ? mapHeight * 16
				: mapHeight * 16 < 360 && mapHeight >= 0 ? 0
						: hudHeight;
		backImage = Image.create(width, height);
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
		prevSceneX = sceneX;
		prevSceneY = sceneY;
		switch (cameraMode) {
			case CAM_MODE_SCROLL:
				if (sceneX < targetX)
					sceneX = (short) Math.min(targetX, sceneX + camSpeedX);
				else if (sceneX > targetX)
					sceneX = (short) Math.max(targetX, sceneX + camSpeedX);
				if (sceneY < targetY)
					sceneY = (short) Math.min(targetY, sceneY + camSpeedY);
				else if (sceneY > targetY)
					sceneY = (short) Math.max(targetY, sceneY + camSpeedY);
				if (sceneX == targetX && sceneY == targetY)
					cameraMode = selectedIndex == -1 ? 1 : selectedIndex;
				break;
			case CAM_MODE_FOLLOW:
				// Follow mode centres the target on a 640 by 360 view: half sizes 320 and 180.
				sceneX = (short) (camTarget.posX - 320);
				sceneY = (short) (camTarget.posY - 180);
				break;
		}
		// Clamping runs after every mode so the following and scrolled positions stay inside the
		// map.
		clampCamera();
		interpolateColor();
	}

static void clampCamera() {
		if (sceneX < 0) {
			sceneX = 0;
			if (mapWidth > 0 && mapWidth * 16 < 640)
				sceneX = (short) ((mapWidth * 16 - 640) >> 1);
		} else if (sceneX > maxCamX) {
			sceneX = 0;
			if (mapWidth > 0) {
				if (mapWidth * 16 >= 640)
					sceneX = maxCamX;
				else
					sceneX = (short) ((mapWidth * 16 - 640) >> 1);
			}
		}
		if (sceneY < 0) {
			sceneY = 0;
			// This tests mapWidth rather than mapHeight before centring vertically, so a zero
			// width skips vertical centring.
			if (mapWidth > 0 && mapHeight * 16 < 360)
				sceneY = (short) ((mapHeight * 16 - 360) >> 1);
		} else if (sceneY > maxCamY) {
			sceneY = 0;
			if (mapWidth > 0) {
				if (mapHeight * 16 >= 360)
					sceneY = maxCamY;
				else
					sceneY = (short) ((mapHeight * 16 - 360) >> 1);
			}
		}
		if (cameraMode == CAM_MODE_SCROLL) {
			// If clamping left the camera where it was, the scroll can no longer progress, so
			// scroll mode ends here instead of retrying forever.
			if (sceneX == prevSceneX && sceneY == prevSceneY)
				cameraMode = selectedIndex == -1 ? 1 : selectedIndex;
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
			int color = (from + (to - from) * dialogTimer / fadeDuration)
					<< 24;
			from = ((colorB & 0x00FF0000) >> 16);
			to = ((colorC & 0x00FF0000) >> 16);
			color |= (from + (to - from) * dialogTimer / fadeDuration)
					<< 16;
			from = ((colorB & 0x0000FF00) >> 8);
			to = ((colorC & 0x0000FF00) >> 8);
			color |= (from + (to - from) * dialogTimer / fadeDuration)
					<< 8;
			from = ((colorB & 0x000000FF) >> 0);
			to = ((colorC & 0x000000FF) >> 0);
			color |= (from + (to - from) * dialogTimer / fadeDuration);
			blendColor = color;
			// At the end the exact target colour is stored so integer rounding cannot leave the
			// last step short.
			if (dialogTimer >= fadeDuration) {
				fadeDuration = -1;
				dialogTimer = 0;
				blendColor = colorC;
			} else
				dialogTimer++;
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
				sceneX += shakeVelocity[0];
				sceneY += shakeVelocity[1];
				
				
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
		if (cellList.tail != null)
			cellList.tail.next = null;
		for (; cell != null; cell = cell.next)
			cell.release();
		cellList.clear();
	}

static void releaseResources() {
		if (splashImage != null)
			splashImage = null;
		
		if (activeUnit != null)
			activeUnit = null;
		if (overlayAnimator != null)
			overlayAnimator = null;
		System.gc();
	}

/**
 * Runs one unload or reload step per call and always advances loadStep, so steps without a case,
 * such as 5 and 7, simply pass a frame. Step 16 leaves through setMode.
 */
static void runStateStep2() {
		switch (loadStep) {
			case 0:
				if (hardMode)
					stopMusic();
				unloadPortrait();
				unloadAllSprites();
				break;
			case 1:
				unloadMapData();
				clearSectionData();
				freePortraits();
				break;
			case 2:
				clearSceneLists();
				freeBattleActors();
				break;
			case 3:
				unloadPortraits();
				releaseBackBuffer();
				break;
			case 4:
				fading = false;
				backdropOffset = backdropTick = 0;
				currentLayer2 = 0;
				clearCameraTarget();
				battleScreen.reset();
				for (int index = 0; index < 4; index++)
					colorBuffer[index] = 0;
				lastTarget[0] = -1;
				break;
			case 6:
				battleScreen.load(42);
				battleScreen.visible = true;
				battleScreen.active = true;
				break;
			case 8:
				if (splashImage == null) {
					try {
						splashImage = Image.load("/splashAnim");
					} catch (IOException e) {

						e.printStackTrace();
					}
					// If the image load fails the sprite is still built with a null image.
					activeUnit = new AnimatedSprite(9, 9, 0, splashImage, false);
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
				if (hardMode)
					enterStage(0);
				else {
					defaultMenu = 0;
					stopMusic();
				}
				setMode((byte) 5);
				break;

		}
		loadStep++;
	}

static void disposeOverlay() {
		if (activeDialog != null) {
			activeDialog.dispose();
			activeDialog = null;
			comboIndex = eventCount2 = lastMode = 0;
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
			if (counters2[index] > 0)
				result++;
		}
		return result;
	}

static void loadDatabase() {
		if (dbHeader == null) {
			loadData("/db.pak");
			loadChunk(0);
			dbHeader = readIntArray2D(dataStream);
			actorTable = readIntArray2D(dataStream);
			int[][] frames = readIntArray2D(dataStream);
			frameTable = new int[4][][];
			// dbHeader[group][4] gives the row count of each frame group; the flat rows fill group
			// 0 first, then 1, and so on, so the counts must add up to frames.length.
			for (int group = 0; group < 4; group++)
				frameTable[group] = new int[dbHeader[group][4]][];

			// spread the flat frame rows over the four groups
			int index = 0;
			int group = 0;
			for (int row = 0; row < frames.length; row++) {
				frameTable[group][index] = frames[row];
				// The flat array entry is nulled so each row is referenced only from frameTable.
				frames[row] = null;
				index++;
				if (index == frameTable[group].length) {
					group++;
					index = 0;
				}
			}
			unitStats = readIntArray2D(dataStream);
			animTable2 = readIntArray2D(dataStream);
			formationTable = readIntArray2D(dataStream);
			itemTable = readIntArray2D(dataStream);
			itemStatsAlt = readIntArray2D(dataStream);
			classTable = readIntArray2D(dataStream);
			scriptCode = readIntMatrix(dataStream);
			buildingData = readIntArray2D(dataStream);
			effectTable = readIntArray2D(dataStream);
			closePakStream();
		}
	}

static void loadPngResources() {
		// Only the first 99 flags select images; flags has 107 entries and imageCache needs at
		// least 99.
		for (int index = 0; index < 99; index++) {
			if (flags[index] && imageCache[index] == null) {
				try {
					imageCache[index] = Image.load("/png" + index);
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

static void spawnPartyActors() {
		// Columns 1 to 3 of the formation row name the party members; a negative id leaves the
		// slot empty and actorCount2 unchanged.
		for (int slot = 0; slot < 3; slot++) {
			int actorId = formationTable[battleFlags[2]][(slot + 1)];
			AnimatedSprite sprite = actors2[actorCount2];
			for (int k = 0; k < 17; k++) {
				sprite.attributes[k] = 0;
			}
			if (actorId >= 0) {
				sprite.spriteId = actorTable[actorId][1] + 72;
				sprite.sheet = sprite.spriteId;
				sprite.setImage(imageCache[actorTable[actorId][1] + 72]);
				sprite.setAnimation(0);
				sprite.attributes[1] = 1;
				sprite.anchorX = spawnOffsetX[slot];
				sprite.anchorY = spawnOffsetY[slot];
				sprite.setPosition(sprite.anchorX, sprite.anchorY);
				sprite.looping = true;
				sprite.stats = new int[26];
				sprite.stats[3] = actorTable[actorId][6];
				sprite.stats[5] = actorTable[actorId][6];
				sprite.stats[4] = actorTable[actorId][7];
				sprite.stats[6] = actorTable[actorId][7];
				sprite.stats[7] = actorTable[actorId][8];
				sprite.stats[8] = actorTable[actorId][9];
				sprite.stats[9] = actorTable[actorId][10];
				sprite.stats[10] = actorTable[actorId][11];
				sprite.stats[11] = actorTable[actorId][12];
				sprite.stats[12] = actorTable[actorId][13];
				sprite.stats[19] = actorTable[actorId][28];
				// Columns 14, 16 and 18 name optional effects; negative values mean none.
				for (int k = 14; k <= 18; k += 2) {
					if (actorTable[actorId][k] >= 0) {
						sprite.spawnEffect(actorTable[actorId][k], 1);
					}
				}
				sprite.stats[15] = 1;
				sprite.stats[16] = 0;
				sprite.stats[20] = actorId;
				// stats[21] stores the table value negated.
				sprite.stats[21] = -actorTable[actorId][26];
				sprite.stats[22] = 0;
				sprite.stats[13] = actorTable[actorId][27];
				actorCount2++;
			}
		}
	}

static void loadBattlePak() throws java.io.IOException {
		// A negative battleId disables loading, and an already loaded pak is kept.
		if (battleId >= 0 && battlePak == null) {
			loadData("/battle.pak");
			byte[] bytes = readChunk(battleId);
			battlePak = Image.decode(bytes, 0, bytes.length);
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
		// a step in lastLevel.
		for (int index = 0; index < turnOrderCount; index++) {
			if (turnOrder[index] >= 0) {
				lastLevel++;
				byte actorIndex = turnOrder[index];
				turnOrder[index] = -1;
				if (actors2[actorIndex].stats[24] >= maxBarValue) {
					activeIndex2 = actorIndex;
					playerActor = actors2[activeIndex2];
					setStage(0);
					return;
				}
			}
		}
		turnOrderCount = 0;
		for (int index = 0; index < actorCount2; index++) {
			AnimatedSprite actor = actors2[index];
			if ((actor.stats[16] & 0x0001) == 0) {
				// Actors with bit 0 of stats[16] set gain no time. Reaching maxBarValue queues the
				// actor and caps the bar.
				actor.stats[24] += actor.stats[12] + actor.bonusStats[21];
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
		for (int index = 0; index < actorCount2; index++) {
			AnimatedSprite actor = actors2[index];
			actor.stats[24] = 0;
			maxBarValue = Math.max(actor.stats[12], maxBarValue);
		}
		// The turn threshold is twenty times the fastest speed: a top speed of 7 needs 140 points.
		maxBarValue *= 20;
	}

static void clearSelectedActor() {
		activeIndex2 = -1;
	}

static void finishAction() {
		// Subtracting rather than zeroing keeps any bar value above the threshold for the next
		// turn.
		playerActor.stats[24] -= maxBarValue;
		activeIndex2 = -1;
		playerActor = null;
		auxScreen.visible = false;
		setStage(12);
	}

static void goToMenu() {
		setStage(10);
	}

static void updateFrame() {
		turnReady = false;
		refreshDirtyViews();
		if (actorAnim != null)
			actorAnim.advanceAnimation();
		turnReady = updateAllActors();
		drawFlags = 15;
		switch (battleMode3) {
		case 3:
			runScript2();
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
			if (!runScript()) {
				startBattleTurn();
			}
			// Only the turn phase modes set battleResult to 4127 after running.
			battleResult = 4127;
			break;
			
		case 1:
			runScript();
			endFrame();
			break;
			
		case 5:
			checkBattleEnd();
			break;
		case 6:
			resumeFromLoad();
			break;
		case 10:
			handleWinScene();
			battleResult = 4127;
			break;
		case 12:
			advanceTurn();
			battleResult = 4127;
			
			break;
		case 4:
			handleModeInput();
			break;
		case 2:
			updateMenu(commandItem);
			break;
		case 15:

			startBattle();
			break;
		case 14:
			handleBattleInput();
			break;
		}
		updateTimers2();
		Widget.inputHandled = false;
		if (dirtyFlag) {
			dirtyFlag = false;
			drawFlags |= 7;
		}
	}

static void updateTimers2() {
		if (dialogTimer > 0) {
			dialogTimer--;

			drawFlags &= ~1;
			menuOpened = true;
		}
		if (shakeTimer > 0) {
			shakeTimer--;
			// bounce the wobble offsets between 0 and 4
			if (dirty <= 0 || dirty >= 4)
				camSpeedX *= -1;
			if (lastY <= 0 || lastY >= 4)
				camSpeedY *= -1;
			dirty += camSpeedX;
			lastY += camSpeedY;

		} else
			dirty = lastY = 0;
	}

static void handleResultScene() {
		Command.finished = true;
		activeScene.execute();
		if (Command.finished) {
			disposeActors();
			setStage(Command.returnStage);
			battleFlags[DAT_BATTLE_RESULT] = 1;
		}
	}

static void checkBattleEnd() {
		
		if (turnReady) {
			battleResult = 4127;
			boolean sideZeroDefeated = true;
			boolean sideOneDefeated = true;
			// Side 1 actors with bit 0 of stats[16] set have attributes[1] cleared; a side counts
			// as defeated only when none of its actors lack that bit.
			for (int index = 0; index < actorCount2; index++) {

				AnimatedSprite actor = actors2[index];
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
				battleStep = 0;
				for (int index = 0; index < actorCount2; index++) {

					AnimatedSprite actor = actors2[index];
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
					battleStep = 1;
					runTurnPhase();
					setStage(3);
				} else {
					// With no battle result flag the win path opens dialog 62 and switches mode;
					// otherwise it shows a result list and moves to stage 14.
					if (dataTable[DAT_BATTLE_RESULT] == 1) {
						clearHeadList();
						Cell cell = Cell.obtain();
						cell.type = 4;
						cell.value = 1;
						cellList.add(cell);
						activeDialog = Widget.create();
						activeDialog.setup(52, 0, 0, 640, 360, true);
						activeDialog.active = true;
						activeDialog.content = cell;
						activeDialog.show();
						setStage(14);
					} else {
						activeDialog = Widget.create();
						activeDialog.setup(62, 0, 0, 640, 360, true);
						activeDialog.messageId = 1555;
						activeDialog.active = true;
						activeDialog.show();
						Widget.resultState = 0;
						setMode((byte) 19);
					}
				}
			} else
				finishAction();
		}
	}

static boolean runScript() {
		boolean result = false;
		boolean running = true;
		while (running) {
			// The loop stops when the current record's turn tag differs from lastLevel or every
			// loaded record has been consumed; records for one turn must be stored contiguously
			// and in order.
			if (recordShorts[pendingStep] != lastLevel
					|| pendingStep >= recordCount)
				running = false;
			else {
				// Each record owns seven ints in recordData, so record n starts at n * 7; record 3
				// reads recordData[21] through recordData[27].
				int base = pendingStep * 7;
				switch (recordKinds[pendingStep]) {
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
						// A scene record only fires while battleMode3 equals its mode; otherwise
						// the record stays pending and the loop stops until the mode matches on a
						// later frame.
						if (battleMode3 == mode) {
							Command command = Command.obtain();
							if (activeScene == null) {
								command.init(INT_SCENE, 0);
								activeScene = command;
							} else {
								command.init(INT_SCENE, 0);
								activeScene.tail().append(command);
							}

							command.scriptIndex = pendingStep;
							// The current mode is saved so handleResultScene can return to it once
							// the scene's commands report finished.
							Command.returnStage = battleMode3;
							pendingStep++;
							battleFlags[DAT_BATTLE_RESULT] = 0;
							setStage(11);
							result = true;
						} else
							running = false;
					}
					break;
					case 42:
						comboIndex = 0;
						comboCount = 0;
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
						Widget.resultState = 2;
						pendingStep++;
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
						pendingStep++;
						break;
					case 44:
						actionSlots[0] = recordData[base + 1];
						actionSlots[1] = recordData[base + 3];
						actionSlots[2] = recordData[base + 2];
						pendingStep++;
						break;
					case 45:
						// Kind 45 stores the record's own index rather than any data from it.
						actionSlots[3] = pendingStep;
						pendingStep++;
						
						break;

				}
			}
		}
		return result;
	}
final static int INT_SCENE = 11;

static void startBattleTurn() {
		forcedValue = -1;
		// auxScreen.selection must lie within slotValues, which holds 36 entries.
		slotValues[auxScreen.selection] = 1;
		for (int index = 0; index < 4; index++)
			actionSlots[index] = -1;
		nextBattleStep = 202;
		prepareTurn();
		playerActor.resetState();
		auxScreen.mode = 3;
		playerActor.stats[22] = 0;
		if (playerActor.currentAnimation == 7) {
			// A running animation 7 is replaced by 6 when stats[3] is below a third of stats[5],
			// else by 0.
			if (playerActor.stats[3] < playerActor.stats[5] / 3)
				playerActor.setAnimation(6);
			else
				playerActor.setAnimation(0);
		}
		resetUnitStats(playerActor);
		goToMenu();
	}

static void handleWinScene() {
	if(Widget.resultState==1)
	planTurn();
	setStage(1);
}


}
