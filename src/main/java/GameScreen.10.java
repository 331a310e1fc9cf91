import com.game.engine.gfx.GraphicsCanvas;
import com.game.engine.gfx.MenuItem;
import com.game.engine.gfx.Picture;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

public class GameScreen extends MenuItem implements Listener, Runnable {

	static Cell cellList;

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

	static short actionState;

	static int blendColor;

	static int colorB;

	static int colorC;

	static int fadeDuration;

	static int dialogTimer;

	static Picture[] tileImages;

	static int[] rowIndex;

	static short[][] tileIndices;

	static byte[][] tileFlags;

	static DataInputStream animStream;

	static int battleMode;

	static byte[] mapLayerTypes;

	static int mapWidth;

	static int mapHeight;

	static boolean fading;

	static int[][] dbHeader;

	static int[][][] frameTable;

	static int[][] unitStats;

	static int[][] itemStatsAlt;

	static int[][] classTable;

	static int[][] effectTable;

	static byte[][] mapMasks;

	static int chunkCount;

	static DataInputStream dataStream;

	static int[][] buildingData;

	static AnimatedSprite hitSprite;

	static AnimatedSprite hitTarget;

	static int[][] dayRecords;

	static int actorCount2;

	static byte[][] musicData;

	static int defaultMenu;

	static AnimatedSprite activeUnit;

	static Widget activeDialog = null;

	static Widget battleScreen = null;

	static Widget battleDialog = null;

	static AnimatedSprite camTarget = null;

	static AnimatedSprite selectedActor = null;

	static AnimatedSprite actionPanel = null;

	static Cell[] slots = new Cell[9];

	static GraphicsCanvas graphics = null;

	static int currentLayer2 = 0;

	static int currentLayer = -1;

	static boolean keepRunning = true;

	static int loadStep = 0;

	// 当前所在场景
	static byte currectScene = 0;

	static byte gameMode = 0;

	static byte pendingStateCode = 0;

	static byte modeParam = 0;

	static int mapIndex = -1;

	static int[] dataTable = new int[140];

	static AnimatedSprite[] actors = null;

	static Picture[] imageCache = null;

	static Picture mainImage = null;

	static AnimatedSprite hud = null;

	static AnimatedSprite actorAnim = null;

	static int menuIndex = -1;

	static AnimatedSprite menuPanel = null;

	static Picture pageImage = null;

	static AnimatedSprite subPanel = null;

	static int menuIndex2 = -1;

	static int bulletCount = 0;

	static int actorCount = 0;

	static AnimatedSprite[] actorPool = new AnimatedSprite[192];

	static AnimatedSprite[] party = null;

	static AnimatedSprite[] hudSprites = null;

	static boolean pendingExit = false;

	static boolean exitRequested = false;

	static int[] resources = new int[9];

	static byte menuChoice = 0;

	static boolean dirtyFlag = false;

	static boolean scrolling = false;

	static int animDone = 0;

	static int pendingAction = 0;

	static AnimatedSprite effectSprite = null;

	static int activeIndex2 = 0;

	static byte[] turnOrder = new byte[6];

	static int turnOrderCount = 0;

	static int[] roundStats = null;

	static int battleMode3 = 0;

	static int lastWidgetId = -1;

	static AnimatedSprite[] actors2 = null;

	static int activeIndex = 0;

	static int uiState[] = new int[36];

	static boolean hardMode;

	static int baseOffset;

	static int stringCount;

	static void drawCurrentScreen() {
		switch (GameScreen.currectScene) {
		case 0:
		case 1: {
			drawLoading(graphics);
			break;
		}
		case 3: {
			drawLoadingScreen(graphics);
			break;
		}
		case 4: {
			drawTitle();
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
			drawOverlay2(graphics);
			break;
		}
		case 8: {
			drawMapView(graphics);
			break;
		}
		case 11: {
			drawScene(graphics);
			break;
		}
		case 13: {
			drawSolidRect(graphics, 0, 0, 0, 640, 360);
			break;
		}
		case 14: {
			drawSubMenu(graphics);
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
	 * Rebuilds derived stats from the level row of frameTable plus item and permanent bonuses.
	 * stats[14] is the level index.
	 */
	static void updateActorStats(final int slot) {
		final AnimatedSprite sprite = GameScreen.party[slot];
		final int level = GameScreen.party[slot].stats[14];
		final int[] bonus = new int[9];
		for (int part = 0; part < 3; ++part) {
			final int itemId = GameScreen.party[slot].equipment[part];
			if (itemId >= 0) {
				// Each item row holds five (stat, amount) pairs at columns 1..10. Stat id 8 is
				// skipped, which also keeps the write inside the nine-entry bonus array.
				for (int pair = 1; pair <= 9; pair += 2) {
					if (GameScreen.itemStatsAlt[itemId][pair] != 8) {
						final int[] array = bonus;
						final int n = GameScreen.itemStatsAlt[itemId][pair];
						array[n] += GameScreen.itemStatsAlt[itemId][pair + 1];
					}
				}
			}
		}
		sprite.stats[0] = GameScreen.frameTable[slot][level][2];
		// stats[2] takes the next level's value, or repeats the current one at the last level.
		sprite.stats[2] = ((level + 1 < GameScreen.frameTable[slot].length) ? GameScreen.frameTable[slot][level + 1][2]
				: GameScreen.frameTable[slot][level][2]);
		sprite.stats[1] = Math.min(sprite.stats[1], sprite.stats[2]);
		sprite.stats[5] = GameScreen.frameTable[slot][level][3] + bonus[0] + sprite.bonusStats[0];
		final int[] stats = sprite.stats;
		final int n2 = 6;
		final int n3 = GameScreen.frameTable[slot][level][4];
		final int n4 = 1;
		final int[] array2 = bonus;
		final int n5 = n3 + array2[n4];
		final int n6 = sprite.bonusStats[1];
		stats[n2] = n5 + n6;
		sprite.stats[7] = GameScreen.frameTable[slot][level][5] + bonus[2] + sprite.bonusStats[2];
		sprite.stats[8] = GameScreen.frameTable[slot][level][6] + bonus[3] + sprite.bonusStats[3];
		sprite.stats[9] = GameScreen.frameTable[slot][level][7] + bonus[4] + sprite.bonusStats[4];
		sprite.stats[10] = GameScreen.frameTable[slot][level][8] + bonus[5] + sprite.bonusStats[5];
		sprite.stats[11] = GameScreen.frameTable[slot][level][9] + bonus[6] + sprite.bonusStats[6];
		sprite.stats[12] = GameScreen.frameTable[slot][level][10] + bonus[7] + sprite.bonusStats[7];
		// Current values are clamped to the new maxima so an unequip cannot leave them above cap.
		sprite.stats[3] = Math.min(sprite.stats[3], sprite.stats[5]);
		sprite.stats[4] = Math.min(sprite.stats[4], sprite.stats[6]);
	}

	static void drawPartyList(final GraphicsCanvas canvas, final Widget widget) {
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		int rowY = y + GameScreen.listOffset;
		GameScreen.drawLabel(canvas, 1334 + widget.titleId, x + (w >> 1), y + 10, 17, 0, 0);
		GameScreen.drawLabel(canvas, 1520, x + 10, y + GameScreen.headerOffset, 20, 0, 0);
		// Entries come in pairs of label id and value, so entryCount counts both halves.
		for (int k = 0; k < widget.entryCount; k += 2) {
			GameScreen.drawLabel(canvas, widget.entries[k], x + 10, rowY, 20, 0, 0);
			drawLabel(canvas, "" + widget.entries[k + 1], x + w - 10, rowY, 24, 0, 0);
			rowY += GameScreen.lineHeight;
		}
	}

	private static void drawTitle() {
		// 屏幕底色为黑色
		drawSolidRect(graphics, 0, 0, 0, 640, 360);
		GameScreen.drawLabel(graphics, 1470, 320, 180, 33, 16777215, 16777215);
		GameScreen.drawLabel(graphics, 1443, GameScreen.leftSoftKeyX, GameScreen.softKeyY, 20, 16777215, 16777215);
		GameScreen.drawLabel(graphics, 1444, GameScreen.rightSoftKeyX, GameScreen.softKeyY, 24, 16777215, 16777215);

	}

	/**
	 * Keeps turnOrder sorted by stats[24] in descending order. A new unit goes before the first
	 * entry it strictly beats, so it lands after any equal entries.
	 */
	static void insertTurnOrder(final int unit) {
		final AnimatedSprite sprite = GameScreen.actors2[unit];
		for (int pos = 0; pos < GameScreen.turnOrderCount; ++pos) {
			if (sprite.stats[24] > GameScreen.actors2[GameScreen.turnOrder[pos]].stats[24]) {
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

	static void drawMenuForState(final GraphicsCanvas canvas, final Widget widget) {
		final int cellId = widget.selectedCell.id;
		switch (GameScreen.battleMode) {
		case 0: {
			GameScreen.drawLabel(canvas, cellId + 1289, 320, 30, 17, 0, 16777215);
			drawTextAt(canvas, cellId + 1296, 320, 70, 17, 0, 16777215, 20, 0, 0);
			GameScreen.drawDualIcon(canvas, 1443, 1444, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		case 3: {
			GameScreen.drawLabel(canvas, 1552, 320, 60, 33, 0, 0);
			if (GameScreen.effectTable[widget.selectedCell.id][11] == 1) {
				drawTextAt(canvas, 1563, 320, 360 - GameScreen.lineHeight * 2, 33, 0, 16777215, 20, 0, 0);
			}
			drawTextAt(canvas, 1556 + cellId, 320, 100, 17, 0, 0, 20, 0, 0);
			GameScreen.drawDualIcon(canvas, -1, 1499, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		case 4: {
			GameScreen.drawLabel(canvas, 1553, 320, 120, 33, 0, 0);
			GameScreen.drawDualIcon(canvas, -1, 1499, GameScreen.leftSoftKeyX, GameScreen.softKeyY,
					GameScreen.rightSoftKeyX, GameScreen.softKeyY, 16711680, 0);
			break;
		}
		}
	}

	static void updateMenuInput() {
		GameScreen.processInput();
		if (GameScreen.menuIndex >= 0) {
			GameScreen.hud.update();
		}
		if (GameScreen.menuIndex2 >= 0) {
			GameScreen.subPanel.update();
		}
		if (GameScreen.selectedActor == null) {
			return;
		}
		if (GameScreen.hasOneFlag(262144)) {
			startBattle(39, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(128)) {
			startBattle(34, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(32768)) {
			if (GameScreen.dataTable[4] > 0 || GameScreen.dataTable[22] > 0) {
				if (GameScreen.selectedActor.status[15] == 1) {
					chooseMove(GameScreen.selectedActor);
				} else {
					markUnitActive(GameScreen.selectedActor);
				}
			} else if (GameScreen.dataTable[3] > 0 && GameScreen.dataTable[4] <= 0) {
				GameScreen.activeDialog = Widget.obtain();
				GameScreen.activeDialog.layout(8, 220, dialogWidth, 200, dialogHeight, false);
				GameScreen.activeDialog.setBorder(3, 4, 5, 16705994);
				GameScreen.activeDialog.setBorder(3, 4, 5, 16705994);
				GameScreen.activeDialog.margin = 20;
				GameScreen.activeDialog.modal = true;
				GameScreen.setupSlot(activeDialog, 1445, 0);
				GameScreen.activeDialog.setOffset(20);
				GameScreen.setLoadMode((byte) 4);
			}
		} else if (GameScreen.hasOneFlag(64)) {
			startBattle(59, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(512)) {
			startBattle(46, 184, 23, 272, 315);
		} else if (GameScreen.hasOneFlag(524288) && GameScreen.slots[7].next != null) {
			// The head list is cleared before cloning, so the dialog shows only entries copied by
			// cloneMatchingEntries.
			clearHeadList();
			startBattle(51, 184, 23, 272, 315);
			GameScreen.activeDialog.itemCount = cloneMatchingEntries(-1);
			GameScreen.activeDialog.titleId = -1;
			GameScreen.activeDialog.selectedCell = GameScreen.cellList.next;
			GameScreen.activeDialog.topCell = GameScreen.activeDialog.selectedCell;
			GameScreen.activeDialog.parts[2].setHeight(
					measureText(getString(1296 + GameScreen.activeDialog.selectedCell.id), 252, 1));
			for (int index = 0; index < GameScreen.activeDialog.itemCount; ++index) {
				final Widget entry = Widget.obtain();
				// Rows are spaced two lines apart, starting 20px below the dialog top.
				entry.setup(GameScreen.activeDialog.bounds[0], GameScreen.activeDialog.bounds[1] + 20
						+ GameScreen.lineHeight * index * 2, GameScreen.activeDialog.bounds[2],
						GameScreen.lineHeight, 2, index);
				GameScreen.activeDialog.addChild(entry);
			}
		}
	}

	/**
	 * Saves the previous stage in lastWidgetId before switching.
	 */
	static void setStage(final int stage) {
		GameScreen.lastWidgetId = GameScreen.battleMode3;
		GameScreen.battleMode3 = stage;
	}

	static void drawPanelItems(final GraphicsCanvas canvas, final Widget widget) {
		final int x = widget.bounds[0];
		final int y = widget.bounds[1];
		final int w = widget.bounds[2];
		final int h = widget.bounds[3];
		Cell cell = widget.topCell;
		int rowY = y + 20;
		for (int slot = 0; slot < widget.itemCount && cell != null; ++slot) {
			// The selected row is red. Cells whose count exceeds the limit in column 10 of their
			// effect row are drawn in a dim colour, and all others in white.
			final int color = (slot == GameScreen.uiState[27]) ? 16711680
					: ((cell.count > GameScreen.effectTable[cell.id][10]) ? 12036242 : 16777215);
			GameScreen.drawLabel(canvas, 1289 + cell.id, x + (w >> 1), rowY, 17, color, 0);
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
		final AnimatedSprite first = GameScreen.actors2[GameScreen.activeIndex2];
		final AnimatedSprite second = GameScreen.actors2[GameScreen.activeIndex];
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
		GameScreen.effectSprite.update();
		GameScreen.updateSound();
		// gameMode selects the per-frame work. Mode 4 runs the dialog until it is cleared, then
		// switches to pendingStateCode.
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
			GameScreen.runMenuAction(GameScreen.pendingAction);
			GameScreen.updateShake();
			// Once the animation reports done, switches to the mode queued in modeParam.
			if (GameScreen.animDone != 0) {
				setLoadMode(GameScreen.modeParam);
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
				if (runScript3()) {
					GameScreen.activeDialog.update();
				}
				GameScreen.hud.update();
				break;
			}
			setLoadMode(GameScreen.pendingStateCode);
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
		for (int i = 0; i < GameScreen.actorCount2; ++i) {
			if (GameScreen.actors2[i].status[1] == 1 && (GameScreen.actors2[i].stats[16] & 0x1) == 0x0
					&& (GameScreen.actors2[i].stats[15] & filter) != 0x0) {
				// Units below one third of their maximum (stats[5]) show action 6; the rest show
				// action 0. Units flagged in stats[16] bit 0 are skipped.
				if (GameScreen.actors2[i].stats[3] < GameScreen.actors2[i].stats[5] / 3) {
					GameScreen.actors2[i].setAction(6);
				} else {
					GameScreen.actors2[i].setAction(0);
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
		final int team = GameScreen.actors2[GameScreen.activeIndex2].stats[15];
		int mask = 0;
		for (int i = 0; i < GameScreen.actorCount2; ++i) {
			final AnimatedSprite sprite = GameScreen.actors2[i];
			// Because of the int shift, actors at index 32 and above wrap onto low bits.
			mask |= 1 << i;
			if ((filter & 0x20) != 0x0 && (sprite.stats[16] & 0x1) != 0x0) {
				mask &= ~(1 << i);
			} else if ((filter & 0x4) != 0x0 && i != GameScreen.activeIndex2) {
				mask &= ~(1 << i);
			} else if ((filter & 0x8) != 0x0 && i == GameScreen.activeIndex2) {
				mask &= ~(1 << i);
			} else if ((filter & 0x1) != 0x0 && GameScreen.actors2[i].stats[15] != team) {
				mask &= ~(1 << i);
			} else if ((filter & 0x2) != 0x0 && GameScreen.actors2[i].stats[15] == team) {
				mask &= ~(1 << i);
			}
		}
		return mask;
	}

	static int countUnitsInTeam(final int team) {
		int count = 0;
		for (int i = 0; i < GameScreen.actorCount2; ++i) {
			if ((GameScreen.actors2[i].stats[16] & 0x1) == 0x0 && GameScreen.actors2[i].stats[15] == team) {
				++count;
			}
		}
		return count;
	}

	/**
	 * Quits the midlet first, then stops the loop flag.
	 */
	static void stopGame() {
		IMARPG5.instance.quit(true);
		GameScreen.keepRunning = false;
	}

	static int countUnitsOfType(final int type) {
		int count = 0;
		for (int i = 0; i < GameScreen.actorCount2; ++i) {
			if (GameScreen.actors2[i].stats[15] == type) {
				++count;
			}
		}
		return count;
	}

	private static void handleTouchInput() {
		if (inRect(560, 290, 80, 70)) {
			bumpCounter(7);
		}
		if (GameScreen.hasOneFlag(524288)) {
			if (GameScreen.exitRequested) {
				GameScreen.pendingExit = true;
			}
			setMode(GameScreen.menuChoice);
			if (GameScreen.gameMode == 4 || GameScreen.gameMode == 3) {
				GameScreen.dirtyFlag = true;
			}
			if (hardMode) {
				enterStage(defaultMenu);
			} else {
				stopMusic();
			}
		}
	}

	private static void drawPausedScreen() {
		// 屏幕底色为黑色
		drawSolidRect(graphics, 0, 0, 0, 640, 360);
		drawLabel(graphics, "游戏已暂停...", (640 - font.stringWidth("游戏已暂停...")) >> 1, 180, 0,
				16777215, 16777215);
		drawLabel(graphics, "返回", GameScreen.rightSoftKeyX, GameScreen.softKeyY, 24, 16777215,
				16777215);
	}

	/**
	 * Moves backdropOffset by step toward backdropTick and snaps on overshoot. It clears scrolling
	 * on arrival, and clears fading only when approaching from above.
	 */
	static void stepValueToward(final int step) {
		if (backdropOffset < backdropTick) {
			backdropOffset += step;
			if (backdropOffset >= backdropTick) {
				backdropOffset = backdropTick;
				scrolling = false;
			}
		} else if (backdropOffset > backdropTick) {
			backdropOffset -= step;
			if (backdropOffset <= backdropTick) {
				backdropOffset = backdropTick;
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
		// Types 7..10 are looked up by unitStats column 16; all others by itemStatsAlt column 19.
		if (7 <= unitType && unitType <= 10) {
			while (GameScreen.unitStats[index][16] != unitType) {
				++index;
			}
		} else {
			while (GameScreen.itemStatsAlt[index][19] != unitType) {
				++index;
			}
		}
		return index;
	}

	static void bumpLoadStep() {
		try {
			final int loadStep = GameScreen.loadStep;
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
				Entry.initPool();
				Widget.initPool();
				if (GameScreen.dayRecords == null) {
					GameScreen.dayRecords = new int[3][10];
				}
				if (GameScreen.roundStats == null) {
					GameScreen.roundStats = new int[4];
				}
				GameScreen.clearSlots(2);
				if (GameScreen.battleScreen == null) {
					GameScreen.battleScreen = Widget.obtain();
				}
				break;
			}
			case 2: {
				// Empty slots get pooled cells tagged with id -100. Existing ones are kept, so
				// repeated loads reuse them.
				for (int i = 0; i < 9; ++i) {
					if (GameScreen.slots[i] == null) {
						GameScreen.slots[i] = Cell.obtain();
						final Cell cell = GameScreen.slots[i];
						final int id = -100;
						cell.id = id;
					}
				}
				if (GameScreen.cellList == null) {
					GameScreen.cellList = Cell.obtain();
					final Cell cellList = GameScreen.cellList;
					final int id2 = -100;
					cellList.id = id2;
				}
				if (GameScreen.imageCache == null) {
					GameScreen.imageCache = new Picture[107];
				}
				break;
			}
			case 3: {
				if (GameScreen.mainImage == null) {
					GameScreen.mainImage = Picture.load("/png7");
					GameScreen.hud = new AnimatedSprite(7, 7, -1, GameScreen.mainImage, true);
					GameScreen.actorAnim = new AnimatedSprite(7, 7, 2, GameScreen.mainImage, true);
					GameScreen.actionPanel = new AnimatedSprite(7, 7, 5, GameScreen.mainImage, true);
					GameScreen.menuPanel = new AnimatedSprite(7, 7, 7, GameScreen.mainImage, true);
				}
				if (GameScreen.pageImage == null) {
					GameScreen.pageImage = Picture.load("/png65");
					GameScreen.subPanel = new AnimatedSprite(65, 65, -1, GameScreen.pageImage, true);
				}
				Widget.setSkin(GameScreen.hud);
				break;
			}
			case 4: {
				resetStrings();
				loadData("/string.pak");
				loadChunk(0);
				// baseOffset records how many strings the base pak supplied, so later string loads
				// can index after them.
				GameScreen.loadStrings(GameScreen.dataStream);
				baseOffset = stringCount;
				closePakStream();
				break;
			}
			case 6: {
				if (GameScreen.hudSprites == null) {
					loadData("/portrait.pak");
					// Only the chunk count is read here; the array is sized to it, and its entries
					// are filled elsewhere.
					GameScreen.hudSprites = new AnimatedSprite[GameScreen.chunkCount];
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
				loadCursorImage();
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
						GameScreen.party[i].abilities = new int[47];
						GameScreen.party[i].equipment = new int[3];
						GameScreen.party[i].bonusStats = new int[8];
						(GameScreen.party[i].itemList = Cell.obtain()).id = -1;
						GameScreen.party[i].itemList.count = -1;
						// Party start positions come from dbHeader, so the database must be loaded
						// first (step 7).
						GameScreen.party[i].setLocation(GameScreen.dbHeader[i][0], GameScreen.dbHeader[i][1]);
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
		GameScreen.animStream = new DataInputStream(
				MIDPHelper.b("".getClass(), "/map" + GameScreen.mapIndex + ".bin"));
		GameScreen.currentLayer2 = readValue(GameScreen.animStream, 0);
		GameScreen.currentLayer = GameScreen.currentLayer2 - 1;
		GameScreen.mapLayerTypes = new byte[GameScreen.currentLayer2];
		GameScreen.tileImages = new Picture[GameScreen.currentLayer2];
		GameScreen.rowIndex = new int[GameScreen.currentLayer2];
		GameScreen.tileIndices = new short[GameScreen.currentLayer2][];
		GameScreen.tileFlags = new byte[GameScreen.currentLayer2][];
		for (int layer = 0; layer < GameScreen.currentLayer2; ++layer) {
			GameScreen.mapLayerTypes[layer] = (byte) readValue(GameScreen.animStream, 0);
		}
		GameScreen.mapWidth = readValue(GameScreen.animStream, 1);
		GameScreen.mapHeight = readValue(GameScreen.animStream, 1);
		for (int layer = 0; layer < GameScreen.currentLayer2; ++layer) {
			GameScreen.tileIndices[layer] = new short[GameScreen.mapWidth * GameScreen.mapHeight];
			for (int cell = 0; cell < GameScreen.mapWidth * GameScreen.mapHeight; ++cell) {
				GameScreen.tileIndices[layer][cell] = (short) readValue(GameScreen.animStream, 1);
			}
		}
		GameScreen.mapMasks = new byte[GameScreen.mapHeight + 1][GameScreen.mapWidth + 1];
		for (int layer = 0; layer < GameScreen.currentLayer2; ++layer) {
			final int count = (GameScreen.mapWidth * GameScreen.mapHeight >> 2)
					+ ((GameScreen.mapWidth * GameScreen.mapHeight % 4 == 0) ? 0 : 1);
			GameScreen.tileFlags[layer] = new byte[count];
			for (int bit = 0; bit < count; ++bit) {
				GameScreen.tileFlags[layer][bit] = (byte) readValue(GameScreen.animStream, 0);
			}
		}
		try {
			GameScreen.animStream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		GameScreen.animStream = null;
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
		GameScreen.mapLayerTypes = null;
		GameScreen.rowIndex = null;
		GameScreen.tileIndices = new short[GameScreen.currentLayer2][];
		GameScreen.tileFlags = new byte[GameScreen.currentLayer2][];
		if (GameScreen.tileImages != null) {
			for (int slot = 0; slot < GameScreen.currentLayer2; ++slot) {
				GameScreen.tileImages[slot] = null;
			}
			GameScreen.tileImages = null;
		}
		if (GameScreen.tileIndices != null) {
			for (int slot = 0; slot < GameScreen.tileIndices.length; ++slot) {
				GameScreen.tileIndices[slot] = null;
			}
			GameScreen.tileIndices = null;
		}
		if (GameScreen.tileFlags != null) {
			for (int index = 0; index < GameScreen.tileFlags.length; ++index) {
				GameScreen.tileFlags[index] = null;
			}
			GameScreen.tileFlags = null;
		}
		System.gc();
	}

	static void unloadAllSprites() {
		if (GameScreen.camTarget != null) {
			GameScreen.camTarget.status[4] = 0;
			GameScreen.camTarget = null;
		}
		final int actorCount = 0;
		GameScreen.bulletCount = actorCount;
		GameScreen.actorCount = actorCount;
		GameScreen.hitSprite = null;
		GameScreen.hitTarget = null;
		for (int slot = 0; slot < GameScreen.actorPool.length; ++slot) {
			GameScreen.actorPool[slot] = null;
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
		// hudSprites must already exist (load step 6); otherwise this throws.
		for (int index = 0; index < GameScreen.hudSprites.length; ++index) {
			if (GameScreen.hudSprites[index] != null) {
				GameScreen.hudSprites[index].dispose();
				GameScreen.hudSprites[index] = null;
			}
		}
		System.gc();
	}

	static void clearImageSlot(final int slot) {
		GameScreen.musicData[slot] = null;
	}

	static void unloadPortraits() {
		for (int i = 0; i < 4; ++i) {
			GameScreen.imageCache[i] = null;
			GameScreen.party[i].mainImage = null;
		}
		System.gc();
	}

	static void enterStage(final int menu) {
		playMusic(menu, -1);
		defaultMenu = menu;
	}

	/**
	 * Checks two (type, value) requirements at columns 10-11 and 12-13. It returns false at the
	 * first one that fails. Unknown types count as met.
	 */
	static boolean checkEventConditions(final int row) {
		boolean result = false;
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
				return result;
			}
		}
		result = ok;
		return result;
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
		GameScreen.dialogTimer = 0;
		GameScreen.attackBonus = 0;
		GameScreen.cursorPhase = 0;
		GameScreen.cacheCount = 0;
		GameScreen.cursorWidth = 0;
		GameScreen.cursorHeight = 0;
		GameScreen.cursorDepth = 0;
		for (int i = 0; i < GameScreen.actors.length; ++i) {
			GameScreen.actors[i].reset();
			// Each actor's status[2] is seeded from column 0 of its class row.
			GameScreen.actors[i].status[2] = (short) GameScreen.classTable[GameScreen.actors[i].typeId][0];
		}
		for (int i = 0; i < 4; ++i) {
			GameScreen.party[i].finished = false;
			GameScreen.party[i].looping = true;
			GameScreen.party[i].status[2] = 1;
		}
	}
}
