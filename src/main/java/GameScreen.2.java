import com.game.engine.view.GraphicsCanvas;
import com.game.engine.view.MenuItem;

import java.io.ByteArrayInputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameScreen extends MenuItem implements Listener, Runnable {

		static Cell extraCells;
		static byte[] cellFlags;
		static short shortFlag;
		static int[] extraValues;
		static short[][] tileIndices;
		static int[][] unitStats;
		static int[][] itemStatsAlt; // 道具模板
		static short backgroundTile;
		static byte[][] musicData; // 音乐缓冲区
		static Player musicPlayer;
		static int defaultMenu; // 当前播放的音乐
		static int musicVolume;
		static AnimatedSprite activeUnit;
		static Widget activeDialog = null; // 当前对话框
		static int stateIndex = 0;
		static int pendingIndex = -1;
		static AnimatedSprite actionPanel = null;
		static Cell[] slots = new Cell[9];
		static GraphicsCanvas bufferCanvas = null;
		static long animationTick = 0L;
		static int loadStep = 0;
		static int[] dataTable = new int[140];
		static AnimatedSprite hud = null;
		static AnimatedSprite[] party = null;
		static int[] resources = new int[9];
		static boolean runFlag = true;
		static int[] slotValues = new int[36];
		static int[] aliveSlots = new int[4];
		static int currentCell; // 当前格子
		static boolean battleOver;
		static int timerTicks;
		static boolean cameraLocked;

		/**
		 * Slot kinds 2 and 7 return fixed high costs, and any other kind returns 0.
		 */
		static int getUnitCost(int slot, int slotIndex) {
				int costLevel = 0;
				switch (slot) {
				case 0:
				case 3:
						costLevel = unitStats[slotIndex][13];
						break;
				case 1:
						costLevel = itemStatsAlt[slotIndex][16];
						break;
				case 2:
						costLevel = 9999999;
						break;
				case 7:
						costLevel = 9999;
						break;
				default:
						break;
				}
				return costLevel;
		}

		static void drawBackground(GraphicsCanvas g) {
				for (int i = 0; i < 40; i++) {
						drawHighlight(g, 0, i * 16, 0, backgroundTile, 360);
				}
		}

		static void drawEmptyPanel(GraphicsCanvas g, Widget widget) {
		}

		/**
		 * Drives the equipment screen for one party member each frame. Child 5 is a confirm panel
		 * whose state chooses the branch, child 6 is the action menu, child 4 is the item picker,
		 * child 9 is its list, and child 7 shows messages.
		 */
		static void updateMenuInput(Widget widget) {
				Widget child1 = widget.children[0];
				Widget child2 = widget.children[1];
				Widget child3 = widget.children[2];
				Widget child4 = widget.children[3];
				Widget child5 = widget.children[4];
				Widget child6 = widget.children[5];
				Widget child7 = widget.children[6];
				Widget child8 = widget.children[7];
				Widget child9 = child4.children[0];
				Widget child10 = widget.children[8];

				int index = slotValues[child1.slot];

				int cellIndex = slotValues[widget.slot]; // 格子索引
				AnimatedSprite target = party[aliveSlots[index]];
				child3.values[2] = 1;
				currentCell = cellIndex;
				if (child5.state == 6) {
						child7.state = 0;

						int cellIndex2 = child5.values[0]; // 目标格子索引
						int destFlag = child5.values[4];
						child3.values[1] = child5.values[1];
						// Capacity check: stat 14 plus one must be below destFlag for the removal
						// path to run; otherwise the panel is reopened.
						if (target.stats[14] + 1 >= destFlag) {
								child5.activate();
						} else {
								setupSlot(child7, 1384, 0);
								child3.values[1] = target.equipment[cellIndex];
								child7.setDelay(20);
								// The slot is cleared before it is read back, so removed is always
								// -1 when passed to spawnEntity.
								target.equipment[cellIndex2] = -1;
								int removed = target.equipment[cellIndex2];
								cellIndex2++;
								spawnEntity(removed, cellIndex2, 1);
								child5.enabled = false;
								child1.enabled = true;
								child2.enabled = true;
								child3.values[2] = 1;
						}
						updateActorStats(aliveSlots[index]);
				} else if (child5.state == 1) {
						child5.state = 0;
						int cellIndex2 = child5.values[2];
						int cost = child5.values[3]; // 价格
						child7.setDelay(20);
						child5.state = 6;
						// The price is charged through spawnEntity with a negative amount only
						// when resources[0] covers it; otherwise message 1410 is shown and control
						// goes back to the top menus.
						if (resources[0] >= cost) {
								spawnEntity(0, 2, -cost);
								target.equipment[cellIndex] = cellIndex2;
								child5.values[1] = cellIndex2;
								updatePanel(child5);
								setupSlot(child7, 1433, 0);
								child7.state = 1;
						} else {
								setupSlot(child7, 1410, 0);
								child5.state = 0;
								child5.enabled = false;
								child1.enabled = true;
								child2.enabled = true;
								child3.values[2] = 1;
						}
				} else if (child5.state == 2) {
						child5.state = 0;
						setupSlot(child7, 1419, 0);
						child7.setDelay(20);
						child5.enabled = false;
						child1.enabled = true;
						child2.enabled = true;
						child3.values[2] = 1;
				} else if (child5.state == -1) {
						child5.state = 0;
						child1.enabled = true;
						child2.enabled = true;
						child3.values[2] = 1;
				} else {
						if (child1.state == 6 || child1.state == 4 || child1.state == 5) {
								child1.values[1] = aliveSlots[index];
								child2.values[0] = aliveSlots[index];
								child3.values[1] = target.equipment[cellIndex];
								child3.values[2] = 1;
								child1.setImage(measureText(getString(target.equipment[cellIndex] + 200), 85, 0));
						}
						if (child6.pendingAction >= 0) {
								switch (child6.pendingAction) {
								case 0: {
										int tempCellIndex = currentCell;
										// Stat 25 equal to 1 blocks opening the picker for this
										// member; pendingAction is reset here because this early
										// return skips the reset below.
										if (target.stats[25] == 1) {
												setupSlot(child7, 1386, 0);
												child7.setDelay(20);
												child6.pendingAction = -1;
												return;
										}
										clearHeadList();
										buildUnitList(tempCellIndex + 0, child9, aliveSlots[index]);
										child4.activate();
										child4.values[0] = tempCellIndex;
										child1.enabled = false;
										child2.enabled = false;
										child3.values[1] = child9.cell.value;
										child3.setImage(measureText(getString(child9.cell.value + 472), child3.bounds[2], 1));
										int count = Math.min(child9.visibleCount, child9.itemCount);
										// One row widget is added per visible entry, 25 px tall,
										// starting 69 px below the picker. For example, row 2 sits
										// at bounds[1] + 119.
										for (int i = 0; i < count; i++) {
												Widget spawnList2 = Widget.create();
												spawnList2.setBounds(child4.bounds[0], child4.bounds[1] + 69 + i * 25, widget.bounds[2], 25,
														2, i);
												child9.addChild(spawnList2);
										}
										child9.rebuild();
										break;
								}
								case 1:
										// The +2 offset in values[0] is undone by the removal
										// branch, which adds 1 after reading it.
										child5.values[0] = cellIndex + 2;
										child5.values[1] = target.equipment[cellIndex];
										if (child5.values[1] == -1) {
												setupSlot(child7, 1385, 0);
												child7.setDelay(20);
												break;
										}
										child5.activate();
										updatePanel(child5);
										child1.enabled = false;
										child2.enabled = false;
										child3.values[2] = 0;
										break;
								default:
										break;
								}
								child6.pendingAction = -1;
						} else if (child4.pendingAction >= 0) {
								child4.pendingAction = -1;
								child4.enabled = false;
								child1.enabled = true;
								child2.enabled = true;
								int cellValue = child9.cell.value; // 当前光标指向的装备id
								if (cellValue >= 0) {
										int cellRank = itemStatsAlt[cellValue][18];
										int cost = itemStatsAlt[cellValue][13];
										// Rank 4 items skip the rank check; otherwise a member
										// whose attribute 16 is above the item rank gets message
										// 1575.
										if (cellRank != 4 && target.attributes[16] > cellRank) {
												setupSlot(child7, 1575, 0);
												child3.values[1] = target.equipment[cellIndex];
												child7.setDelay(20);
										} else {
												if (cellRank == 4 || target.attributes[16] >= cellRank) {
														int tempCellIndex = currentCell;
														slotValues[widget.slot] = currentCell;
														// resources[4] is added to the member's own capacity
														// when checking the item cost.
														if (target.stats[14] + 1 + resources[4] >= cost) {
																child4.state = 0;
																// Any currently worn item is returned to stock
																// before the new one is taken out, so stock counts
																// stay balanced.
																if (target.equipment[tempCellIndex] >= 0) // 如果当前有装备,出栈
																{
																		spawnEntity(target.equipment[tempCellIndex], 1, 1);
																}
																target.equipment[tempCellIndex] = cellValue;
																spawnEntity(cellValue, 1, -1);
														} else {
																child4.state = 0;
																setupSlot(child7, 1384, 0);
																child7.setDelay(20);
																child3.values[1] = target.equipment[tempCellIndex];
														}
														updateActorStats(aliveSlots[index]);
														linkCursor(child4, child9, -1);
														clearHeadList();
														child1.setImage(measureText(getString(target.equipment[tempCellIndex] + 200), 85, 0));
														return;
												}
												setupSlot(child7, 1574, 0);
												child3.values[1] = target.equipment[cellIndex];
												child7.setDelay(20);
										}
								} else {
										if (target.equipment[cellIndex] >= 0) // 如果当前有装备,出栈
										{
												spawnEntity(target.equipment[cellIndex], 1, 1);
										}
										// Choosing an empty entry (value below 0) unequips the
										// slot and returns its item to stock.
										target.equipment[cellIndex] = -1;
								}
								updateActorStats(aliveSlots[index]);
								linkCursor(child4, child9, -1);
								clearHeadList();
								child1.setImage(measureText(getString(target.equipment[cellIndex] + 200), 85, 0));
						} else if (child4.state != 4 && child4.state != 5 && child4.state != 6) {
								if (child4.state == -1) {
										child4.state = 0;
										child4.enabled = false;
										child1.enabled = true;
										child2.enabled = true;
										child3.values[2] = 0;
										child6.activate();
										linkCursor(child4, child9, -1);
										clearHeadList();
										child9.refresh();
								} else {
										if (widget.state == 6 || widget.state == 4 || widget.state == 5) {
												child1.values[0] = cellIndex;
												child3.values[1] = target.equipment[cellIndex];
												child3.values[2] = 1;
												child1.setImage(measureText(getString(target.equipment[cellIndex] + 200), 85, 0));
												child3.setImage(measureText(getString(target.equipment[cellIndex] + 472), child3.bounds[2], 1));
										}
										if (widget.pendingAction >= 0) {
												child6.activate();
												child3.values[2] = 1;
										} else if (child7.state == -1 && child7.lastCommand == 1410 && dataTable[3] > 0) {
												child7.state = 0;
												clearHeadList();
												Cell newCell = Cell.create();
												newCell.value = 2;
												newCell.quantity = 1;
												extraCells.add(newCell);
												child8.cell = newCell;
												child8.activate();
										} else {
												if (child1.values[0] < 0) {
														child1.values[0] = 0;
												}
												if (widget.state == -1) {
														child1.values[0] = -1;
														slotValues[4] = 0;
														child3.values[2] = 0;
														widget.finish();
														clearHeadList();
												}
										}
								}
						} else {
								child4.activate();
								child3.values[1] = child9.cell.value;
								child3.setImage(measureText(getString(child9.cell.value + 472), child3.bounds[2], 1));
						}
				}
		}

		/**
		 * Only flags 0, 1 and 3 pick a list; any other flag leaves root null and the lookup throws
		 * a NullPointerException.
		 */
		static Cell getSideMenuChild(int flag, int cellDelay) {
				Cell root = null;
				switch (flag) {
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
				return root.lookup(cellDelay);
		}

		/**
		 * Only a positive flag is negated, so calling this twice leaves it negative and a zero
		 * flag stays zero.
		 */
		static void toggleCellFlag(int flag) {
				int index = toIndex(flag);
				if (cellFlags[index] > 0) {
						cellFlags[index] *= -1;
				}
		}

		static void drawEmptyOverlay(GraphicsCanvas g) {
		}

		static void drawTabPanel(GraphicsCanvas g, Widget widget) {
				int x = widget.bounds[0]; //左边位置
				int y = widget.bounds[1] - 12; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int tab = widget.values[0]; //选项卡索引
				int effectType = widget.values[1];

				Widget itemView = widget.children[0];

				// The clip is reset to the full 640x360 screen so the tabs are not cut off by an
				// earlier clip.
				g.setClip(0, 0, 640, 360);
				for (int i = 0; i < 3; i++) {
						if (i == tab) {
								drawIcon(g, 29, x + 15 + i * 74, y + 16, 2);
								drawIcon(g, i + 34, x + 50 + i * 74, y + 31, 2);
						} else {
								drawIcon(g, 32, x + 15 + i * 74, y + 16, 2);
								drawIcon(g, i + 37, x + 50 + i * 74, y + 31, 2);
						}
				}
				GraphicsCanvas canvas = bufferCanvas;
				height -= 28;
				drawFrame(canvas, 16576718, x, y + 53, width, height, 6, 12, 7);

				drawLabel(g, 1501, x + 45, y + 55, 17, 0, 0);
				drawLabel(g, 1502, x + 200, y + 55, 17, 0, 0);

				int index;
				if (effectType == 1) {
						// The highlight row is relative to the list scroll offset and is drawn
						// only when it is within the visible rows.
						index = slotValues[widget.slot] - itemView.offset;
						if (index >= 0 && index < itemView.visibleCount) {
								hud.drawPiecesAt(g, x + 10, y + 94 + index * 25, 23);
								drawColorBox(g, 63231, x + 3, index * 25 + (y + 53 + 25), width - 6, 22);
						}
				} else {
						index = -1;
				}
				drawItemList(g, itemView.cells, 200, itemView.visibleCount, index, 0, x + 20, y + 79, 200, 25, 130,
						widget.slotWidth);
				if (effectType == 1) {
						hud.drawPiecesAt(g, x + 15 + tab * 74, y + 16, 99);
						hud.drawPiecesAt(g, 234, 308, 65);
						hud.drawPiecesAt(g, 386, 308, 64);
				}
		}

		static void showDialog(Widget widget) {
				setLabel(widget, 75, 10);
		}

		/**
		 * This is the inverse of toFlagMask for every listed bit, e.g. 131072 gives 35 and 32
		 * gives 5; an unlisted flag, including 1, gives 0, not 4.
		 */
		static int getSideMenuItem(int flag) {
				int menuType = 4;
				if (flag == 2) {
						menuType = 1;
				} else if (flag == 8) {
						menuType = 3;
				} else if (flag == 16) {
						menuType = 4;
				} else if (flag == 4) {
						menuType = 2;
				} else if (flag == 131072) {
						menuType = 35;
				} else if (flag == 65536) {
						menuType = 42;
				} else if (flag == 64) {
						menuType = 48;
				} else if (flag == 128) {
						menuType = 49;
				} else if (flag == 256) {
						menuType = 50;
				} else if (flag == 512) {
						menuType = 51;
				} else if (flag == 1024) {
						menuType = 52;
				} else if (flag == 2048) {
						menuType = 53;
				} else if (flag == 4096) {
						menuType = 54;
				} else if (flag == 8192) {
						menuType = 55;
				} else if (flag == 16384) {
						menuType = 56;
				} else if (flag == 32768) {
						menuType = 57;
				} else if (flag == 0x40000) {
						menuType = 6;
				} else if (flag == 0x80000) {
						menuType = 7;
				} else if (flag == 32) {
						menuType = 5;
				} else {
						menuType = 0;
				}
				return menuType;
		}

		/**
		 * Unlike the overload above, flag is used directly as an index into slots, which has 9
		 * entries, so it must be in 0..8.
		 */
		static Cell getSideMenuItem(int flag, int cellDelay) {
				return slots[flag].lookupAt(cellDelay);
		}

		static void drawEnterGame(GraphicsCanvas g) {
				drawHighlight(g, 0, 0, 0, 640, 360);
				drawOutlinedText2(g, "正在进入游戏...", 320, 180, 33, 16777215, 16777215);
		}

		static void drawCityInfo(GraphicsCanvas g, Widget widget) {
				int x = widget.bounds[0]; // 左边位置
				int y = widget.bounds[1]; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int owningPlayer = widget.values[0];
				int currentCityIndex = widget.values[1];
				int targetCityIndex = widget.values[2];
				int cost = widget.values[3];

				// The target city's cost level replaces the current one only when a target is set
				// (index 0 or higher).
				int costLevel = itemStatsAlt[currentCityIndex][13];
				if (targetCityIndex >= 0) {
						costLevel = itemStatsAlt[targetCityIndex][13];
				}

				// A four-step tick: the arrow is drawn 2 px lower on ticks 2 and 3, which makes it
				// bob.
				int index = (int) (animationTick % 4L);

				for (int i = 0; i < 2; i++) {
						drawFrame(g, 16576718, x, i * 87 + (y - 7), width, 85, 6, 12, 7);
				}

				hud.drawPiecesAt(g, x + 94, (index < 2 ? 0 : 2) + (y + 81), 24);
				drawLabel(g, 200 + currentCityIndex, x + 8, y - 5, 20, 0, 0);
				drawDigits(g, 0, x + 130, y - 5, 87);

				if (targetCityIndex >= 0) {
						drawLabel(g, 200 + targetCityIndex, x + 8, y + 82, 20, 0, 0);
						drawFrame(g, 16576718, x, y + 169, width, height - 180, 6, 12, 7);
						drawOutlinedText2(g, "金钱" + cost + " / " + resources[0], x + (width >> 1), y + 145 + rowOffset,
								17, 0, 0);
						drawDigits(g, 1, x + 130, y + 87, 87);
				}

		}

		static void updateCityInfo(Widget widget) {
				Widget menu = widget.children[0];
				Widget parent = widget.parent;
				Widget titleChild = parent.children[0];
				int index = slotValues[titleChild.slot];
				int cellIndex = currentCell;
				AnimatedSprite target = party[aliveSlots[index]];
				Widget labelChild = widget.parent.children[2];
				if (menu.state == -1) {
						labelChild.values[1] = target.equipment[cellIndex];
						widget.state = menu.state;
						menu.state = 0;
						widget.close();
				} else if (menu.pendingAction >= 0) {
						widget.pendingAction = menu.pendingAction;
						menu.pendingAction = -1;
						widget.close();
				}
		}

		/**
		 * Maps a sheet type to its cellFlags index, ignoring the sign. The index equals the bit
		 * number used by toFlagMask, e.g. 35 gives 17 and 131072 = 1 << 17; an unknown type gives
		 * 0.
		 */
		static int toIndex(int stripIndex) {
				int index = 0;
				stripIndex = Math.abs(stripIndex);
				if (stripIndex == 1) {
						index = 1;
				} else if (stripIndex == 3) {
						index = 3;
				} else if (stripIndex == 4) {
						index = 4;
				} else if (stripIndex == 2) {
						index = 2;
				} else if (stripIndex == 35) {
						index = 17;
				} else if (stripIndex == 42) {
						index = 16;
				} else if (stripIndex == 48) {
						index = 6;
				} else if (stripIndex == 49) {
						index = 7;
				} else if (stripIndex == 50) {
						index = 8;
				} else if (stripIndex == 51) {
						index = 9;
				} else if (stripIndex == 52) {
						index = 10;
				} else if (stripIndex == 53) {
						index = 11;
				} else if (stripIndex == 54) {
						index = 12;
				} else if (stripIndex == 55) {
						index = 13;
				} else if (stripIndex == 56) {
						index = 14;
				} else if (stripIndex == 57) {
						index = 15;
				} else if (stripIndex == 6) {
						index = 18;
				} else if (stripIndex == 7) {
						index = 19;
				} else if (stripIndex == 5) {
						index = 5;
				}
				return index;
		}

		static void playMusic(int musicIndex, int musicVol) // 播放音乐
		{
				// An index at or past musicData.length is reported and ignored; a negative index
				// is not checked here and would throw inside the try, where it is swallowed.
				if (musicIndex >= musicData.length) {
						System.out.println("超出音乐文件数量");
						return;
				}
				// Any negative volume falls back to 100, so callers can pass -1 for the default
				// level.
				if (musicVol < 0) {
						musicVol = 100;
				}
				// Every failure from creating or starting the player is swallowed, so a bad MIDI
				// buffer results in silence, not a crash.
				try {
						if (musicPlayer != null) {
								// State 400 is the MIDP Player STARTED constant, so a request
								// while a track is still playing is dropped, even when it asks for
								// a different track or volume.
								if (musicPlayer.getState() == 400) // 音乐正在播放,不重新播放
								{
										return;
								}
								// The old player is stopped before a new one is created, so at
								// most one player is held in musicPlayer at a time.
								stopMusic();
						}

						ByteArrayInputStream stream = new ByteArrayInputStream(musicData[musicIndex]);

						musicPlayer = Manager.createPlayer(stream, "audio/midi");
						musicPlayer.gL();
						musicPlayer.bB(musicVol);
						musicPlayer.start();
						// defaultMenu and musicVolume are updated only after start() returns; if
						// creation or start throws, they keep the previous track's values.
						defaultMenu = musicIndex;
						musicVolume = musicVol;
						// Closing the byte stream after start() only releases the wrapper;
						// musicData[musicIndex] is still held in the static array.
						stream.close();
				} catch (Exception exception) {
				}
		}

		private static void drawTitle(GraphicsCanvas g) {
				drawLoading(g, loadStep, 20);
				drawTextAt(g, timerTicks, 320, 40, 17, 16777215, 0, 9, 0, 0);
		}

		static void drawListPanel(GraphicsCanvas g, Widget widget) {
				int x = widget.bounds[0];
				int y = widget.bounds[1];
				int width = widget.bounds[2];
				int currentTab = widget.values[0]; // 当前选项卡
				for (int i = 0; i < widget.itemCount; i++) {
						drawIcon(g, currentTab == i ? 28 : 31, x + 58, y + 10 + i * 35, 2);
				}
				int count = widget.itemCount;
				y += 25;
				drawTiledIcons(g, 0, 2, count, 5, x + (width >> 1), y, 0, 35, currentTab);
		}

		static void updateDialog(Widget widget) {
				Widget child0 = widget.children[0];
				Widget child1 = widget.children[1];
				Widget child2 = widget.children[2];
				Widget child3 = widget.children[3];
				Widget child4 = widget.children[4];
				// The dialog mirrors slotValues[8]; on close both are reset so the next open
				// starts at entry 0.
				widget.values[0] = slotValues[8];
				if (child3.state == 1) {
						child3.state = 0;
						// Closing through child 3 also clears activeDialog and switches to mode 6
						// before returning, so pendingAction is not handled this frame.
						activeDialog.close();
						activeDialog = null;
						setMode((byte) 6);
						return;
				}
				if (child3.state == 2) {
						child3.state = 0;
						child3.close();
						return;
				}
				switch (widget.pendingAction) {
				case 0:
						battleOver = false;
						if (dataTable[21] == 1) {
								child0.activate();
						} else {
								setupSlot(child4, 1482, 0);
								child4.setDelay(20);
						}
						break;
				case 1:
						battleOver = false;
						child1.activate();
						break;
				case 2:
						child2.activate();
						break;
				case 3: // 返回
						activeDialog.close();
						activeDialog = null;
						break;
				case 4:
						setupSlot(child3, 1435, rowOffset);
						child3.activate();
						break;
				default:
						break;
				}
				if (widget.state == -1) {
						slotValues[8] = 0;
						widget.values[0] = -1;
						widget.finish();
				}
		}

		/**
		 * Maps a sheet type to a single-bit flag; the sign of the argument is ignored. For
		 * example, 35 and -35 both give 131072 (bit 17), and any unlisted type gives 1.
		 */
		static int toFlagMask(int sheetType) {
				int flag = 1;
				sheetType = Math.abs(sheetType);
				if (sheetType == 1) {
						flag = 2;
				} else if (sheetType == 3) {
						flag = 8;
				} else if (sheetType == 4) {
						flag = 16;
				} else if (sheetType == 2) {
						flag = 4;
				} else if (sheetType == 35) {
						flag = 131072;
				} else if (sheetType == 42) {
						flag = 65536;
				} else if (sheetType == 48) {
						flag = 64;
				} else if (sheetType == 49) {
						flag = 128;
				} else if (sheetType == 50) {
						flag = 256;
				} else if (sheetType == 51) {
						flag = 512;
				} else if (sheetType == 52) {
						flag = 1024;
				} else if (sheetType == 53) {
						flag = 2048;
				} else if (sheetType == 54) {
						flag = 4096;
				} else if (sheetType == 55) {
						flag = 8192;
				} else if (sheetType == 56) {
						flag = 16384;
				} else if (sheetType == 57) {
						flag = 32768;
				} else if (sheetType == 6) {
						flag = 262144;
				} else if (sheetType == 7) {
						flag = 524288;
				} else if (sheetType == 5) {
						flag = 32;
				}
				return flag;
		}

		private static void drawHeader(GraphicsCanvas g) {
				drawLoading(g, loadStep, 16);
				drawTextAt(g, timerTicks, 320, 40, 17, 16777215, 0, 9, 0, 0);
		}

		static void drawFramedPanel(GraphicsCanvas g, Widget widget) {
				int x = widget.bounds[0]; //左边位置
				int y = widget.bounds[1]; // 上边位置
				int width = widget.bounds[2]; // 宽
				int height = widget.bounds[3]; // 长

				int currentIndex = widget.values[0];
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
				hud.draw(g, 121, x + width - 16, y + 0, 2);
				hud.draw(g, 121, x - 24, y + height - 39, 1);
				hud.draw(g, 121, x + width - 16, y + height - 39, 3);
				hud.drawPiecesAt(g, x + width - 5, y + height - 38, 69);
				if (widget.selected >= 0) {
						hud.drawPiecesAt(g, x + 19 + slotValues[1] * 39, y + 8, 79);
				}
		}

		static void updateUnitPanel(Widget widget) {
				Widget child0 = widget.children[0];

				widget.values[0] = slotValues[widget.slot];
				Cell list = slots[3];
				if (widget.pendingAction >= 0) {
						switch (widget.pendingAction) {
						case 0:
								int weapon[] = {
										findUnitIndex(9), findUnitIndex(10)
								};
								// Each case fills list slots[3] with every id between two indices
								// found by findUnitIndex; the weapon ranges step by 1, the others
								// by 4.
								for (int j = weapon[0]; j <= weapon[1]; j++) {
										Cell cell = Cell.create();
										cell.type = 0;
										cell.value = j;
										cell.quantity = 1;
										list.add(cell);
										list = list.next;
								}
								break;
						case 1:
								int heavyEquipment[] = {
										findUnitIndex(7), findUnitIndex(8)
								};
								for (int j = heavyEquipment[0]; j <= heavyEquipment[1]; j++) {
										Cell cell = Cell.create();
										cell.type = 0;
										cell.value = j;
										cell.quantity = 1;
										list.add(cell);
										list = list.next;
								}
								break;
						case 2:
								int mainWeapon[] = {
										findUnitIndex(3), findUnitIndex(4)
								};
								for (int j = mainWeapon[0]; j <= mainWeapon[1]; j += 4) {
										Cell cell = Cell.create();
										cell.type = 1;
										cell.value = j;
										cell.quantity = 1;
										list.add(cell);
										list = list.next;
								}
								break;
						case 3:
								int subWeapon[] = {
										findUnitIndex(5), findUnitIndex(6)
								};
								for (int j = subWeapon[0]; j <= subWeapon[1]; j += 4) {
										Cell cell = Cell.create();
										cell.type = 1;
										cell.value = j;
										cell.quantity = 1;
										list.add(cell);
										list = list.next;
								}
								break;
						case 5:
								int normal[] = {
										findUnitIndex(1), findUnitIndex(2)
								};
								for (int j = normal[0]; j <= normal[1]; j += 4) {
										Cell cell = Cell.create();
										cell.type = 1;
										cell.value = j;
										cell.quantity = 1;
										list.add(cell);
										list = list.next;
								}
								break;
						default:
								break;
						}
						child0.setRegion(43, 184, 23, 224 + 23 + 25, 315, true);
						child0.children[0].children[0].values[0] = 2;
						child0.children[1].children[0].values[0] = 2;
						child0.activate();
				}
				// When the list closes, slots[3] is cleared so the next action builds a fresh
				// list.
				if (child0.state == -1) {
						child0.state = 0;
						slots[3].clear();
						child0.clearItems();
						child0.finish();
						child0.refresh();
				}
				if (widget.state == -1) {
						slotValues[widget.slot] = 0;
						widget.values[0] = -1;
						widget.finish();
						widget.close();
				}

		}

		static void drawOverlay(GraphicsCanvas g) {
				// The active unit is drawn only while the camera is not locked.
				if (!cameraLocked) {
						activeUnit.drawFrame(g, 0, 0);
				}
		}

}
