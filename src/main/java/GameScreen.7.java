import com.app.engine.storage.RecordEnumeration;
import com.app.engine.storage.RecordStore;
import com.app.engine.storage.StoreException;
import com.app.engine.ui.MenuItem;
import java.util.Calendar;

public class GameScreen extends MenuItem implements ScreenListener,Runnable {

	static Cell cellList = null;

	static short scrollX = 0, scrollY = 0;
	static short actionState;
	static short sceneX = 0, sceneY = 0;
	static short camSpeedX = 0, camSpeedY = 0;
	static int mapWidth = 0,  mapHeight = 0;
	static int[][] actorTable = null;
	static int[][] animTable2 = null;

	static int[][] itemStatsAlt = null;
	static int[][] buildingData = null;

	static int[][] dayRecords = null;
	static AnimatedSprite activeUnit;
	static AnimatedSprite camTarget = null;
	static int cameraMode = 0;
	static int selectedIndex = -1;
	static Cell[] slots = new Cell[9];
	static int[] itemCounts = new int[16];
	static int[] itemLevels = new int[16];
	static byte[] cursorMode = new byte[16];
	static short[] itemSlots = new short[16];
	static int sectionCount = 0;
	static int[] blockStart = null;
	static int[] scriptPos = null;
	static int[] resultTable = null;
	static int[] sectionLengths = null;
	static int[] sectionCounts = null;
	static byte difficulty = -1;
	static int sceneId = -1;
	static int[] dataTable = new int[140];
	static AnimatedSprite[] actors = null;
	static boolean[] flags = new boolean[107];
	static int menuIndex = -1;
	static int menuIndex2 = -1;
	static AnimatedSprite[] party = null;
	static int modeFlag = 0;
	static AnimatedSprite[] hudSprites = null;
	static String errorText = "";
	static int[] resources = new int[9];
	static byte[] saveBuffer = new byte[10240];//buffer
	static byte[] ioBuffer = new byte[10240];//buffer
	static int controlId = -1;
	static int drawFlags = 0;
	static boolean battleActive = false;
	static int[] slotValues = new int[36];
	static int[] counters2;
	static int eventCount2;
	static byte[] eventKinds;
	static int[] eventData;
	static int[] lookupTable;

	/**
	 * Saves or loads one slot of the record store. dirFlag true writes the live game state into
	 * record index+2, false reads it back. When index is below 3, record 1 (the 1024-byte header)
	 * is also read, and is rewritten after a save. Returns 0 on success and 1 if the save or load
	 * body throws.
	 */
	static int syncSaveSlot(boolean dirFlag, int index) {
		int slotId = index + 2;
		byte[] buf = saveBuffer;
		byte[] tmpBuf = ioBuffer;

		for(int i = 0; i < buf.length; ++i) {
			buf[i] = 0;
		}

		for(int i = 0; i < tmpBuf.length; ++i) {
			tmpBuf[i] = 0;
		}

		RecordEnumeration enumRecords = null;
		RecordStore recordStore = null;

		try {
			recordStore = RecordStore.open("_RPG5_N5800", true);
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
				writeInt(tmpBuf, 120, 0);
				recordStore.addRecord(buf, 0, 1024);

				for(idx = 1; idx < 4; ++idx) {
					recordStore.addRecord(tmpBuf, 0, tmpBuf.length);
				}
			} else {
				buf = recordStore.getRecord(1);
				if (index < 3) {
					idx = 0;

					int lookIdx;
					for(idx = 0; idx < 3; ++idx) {
						// The header keeps 3 blocks of 10 ints. For example, block 2 starts at
						// byte 2*10*4 = 80, so all three blocks fill bytes 0..119 and modeFlag
						// sits at 120.
						lookIdx = idx * 10 * 4;

						for(int i = 0; i < 10; ++i) {
							dayRecords[idx][i] = readInt(buf, lookIdx);
							lookIdx += 4;
						}
					}

					modeFlag = readInt(buf, 120);
					lookIdx = 124;

					// The 16 ints at bytes 124..187 are always consumed so that lookupTable starts
					// at byte 188. dataTable[0..15] is only filled from them on a load.
					for(idx = 0; idx <= 15; ++idx) {
						if (!dirFlag) {
							dataTable[idx + 0] = readInt(buf, lookIdx);
						}

						lookIdx += 4;
					}

					for(idx = 0; idx < lookupTable.length; ++idx) {
						lookupTable[idx] = readInt(buf, lookIdx);
						lookIdx += 4;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (index >= 0) {
				int objIdx;
				// The slot layout is fixed and positional. The load branch below must read every
				// field in the same order and with the same width (int = 4 bytes, short = 2
				// bytes), or every later field shifts.
				if (dirFlag) {
					// Byte 0 holds sceneId. On load, a negative value there means the slot is
					// treated as empty and nothing is restored.
					tmpBuf[0] = (byte) sceneId;
					writeInt(tmpBuf, 1, sectionCount);
					objIdx = 5;

					for(idx = 0; idx < sectionCount; ++idx) {
						writeInt(tmpBuf, objIdx, blockStart[idx]);
						objIdx += 4;
						writeInt(tmpBuf, objIdx, scriptPos[idx]);
						objIdx += 4;
						writeInt(tmpBuf, objIdx, resultTable[idx]);
						objIdx += 4;
						writeInt(tmpBuf, objIdx, sectionLengths[idx]);
						objIdx += 4;
						writeInt(tmpBuf, objIdx, sectionCounts[idx]);
						objIdx += 4;
					}

					for(idx = 0; idx < 16; ++idx) {
						writeInt(tmpBuf, objIdx, (int) cursorMode[idx]);
						objIdx += 4;
						writeInt(tmpBuf, objIdx, itemCounts[idx]);
						objIdx += 4;
						writeShort(tmpBuf, objIdx, itemSlots[idx]);
						objIdx += 2;
						writeInt(tmpBuf, objIdx, itemLevels[idx]);
						objIdx += 4;
					}

					// Only dataTable[21..139] is stored per slot. Entries 0..15 live in the shared
					// header, and 16..20 are never saved.
					for(idx = 21; idx < 140; ++idx) {
						writeInt(tmpBuf, objIdx, dataTable[idx]);
						objIdx += 4;
					}

					for(idx = 0; idx < 4; ++idx) {
						putShort(tmpBuf, objIdx, party[idx].spriteId);
						objIdx += 2;
						putShort(tmpBuf, objIdx, party[idx].animation);
						objIdx += 2;
						writeShort(tmpBuf, objIdx, party[idx].posX);
						objIdx += 2;
						writeShort(tmpBuf, objIdx, party[idx].posY);
						objIdx += 2;

						int i;
						for(i = 0; i < party[idx].stats.length; ++i) {
							writeInt(tmpBuf, objIdx, party[idx].stats[i]);
							objIdx += 4;
						}

						for(i = 0; i < party[idx].extras.length; ++i) {
							writeInt(tmpBuf, objIdx, party[idx].extras[i]);
							objIdx += 4;
						}

						for(i = 0; i < party[idx].buffers.length; ++i) {
							writeInt(tmpBuf, objIdx, party[idx].buffers[i]);
							objIdx += 4;
						}

						// The skill list is stored as a count followed by (id, amount) int pairs.
						// An empty list writes a count of 0, which the loader reads as an empty
						// list.
						if (party[idx].group.next != null) {
							writeInt(tmpBuf, objIdx, party[idx].group.next.size());
							objIdx += 4;
							Cell curN = party[idx].group.next;

							while(curN != null) {
								writeInt(tmpBuf, objIdx, curN.id);
								objIdx += 4;
								writeInt(tmpBuf, objIdx, curN.amount);
								objIdx += 4;
								curN = curN.next;
							}
						} else {
							writeInt(tmpBuf, objIdx, 0);
							objIdx += 4;
						}

						for(i = 0; i < party[idx].attributes.length; ++i) {
							writeShort(tmpBuf, objIdx, party[idx].attributes[i]);
							objIdx += 2;
						}
					}

					writeInt(tmpBuf, objIdx, actors.length);
					objIdx += 4;

					for(idx = 0; idx < actors.length; ++idx) {
						putShort(tmpBuf, objIdx, actors[idx].animation);
						objIdx += 2;
						writeShort(tmpBuf, objIdx, actors[idx].posX);
						objIdx += 2;
						writeShort(tmpBuf, objIdx, actors[idx].posY);
						objIdx += 2;

						int i;
						for(i = 0; i < actors[idx].attributes.length; ++i) {
							writeShort(tmpBuf, objIdx, actors[idx].attributes[i]);
							objIdx += 2;
						}

						putShort(tmpBuf, objIdx, actors[idx].pointCount);
						objIdx += 2;

						for(i = 0; i < actors[idx].pointCount; ++i) {
							putShort(tmpBuf, objIdx, actors[idx].waypoints[i * 2]);
							objIdx += 2;
							putShort(tmpBuf, objIdx, actors[idx].waypoints[i * 2 + 1]);
							objIdx += 2;
						}
					}

					for(idx = 0; idx < 9; ++idx) {
						// size() - 1 excludes the list head cell. Only the cells after slots[idx]
						// are written, each as 4 ints: id, amount, category and state.
						writeInt(tmpBuf, objIdx, slots[idx].size() - 1);
						objIdx += 4;
						Cell cur = slots[idx].next;

						while(cur != null) {
							writeInt(tmpBuf, objIdx, cur.id);
							objIdx += 4;
							writeInt(tmpBuf, objIdx, cur.amount);
							objIdx += 4;
							writeInt(tmpBuf, objIdx, (int) cur.category);
							objIdx += 4;
							writeInt(tmpBuf, objIdx, cur.state);
							objIdx += 4;
							cur = cur.next;
						}
					}

					for(idx = 0; idx < 9; ++idx) {
						writeInt(tmpBuf, objIdx, resources[idx]);
						objIdx += 4;
					}

					writeInt(tmpBuf, objIdx, controlId);
					objIdx += 4;

					// hudSprites.length decides how many flags starting at index 99 are saved.
					// With flags sized 107, at most 8 fit.
					for(idx = 0; idx < hudSprites.length; ++idx) {
						writeShort(tmpBuf, objIdx, flags[idx + 99] ? (short) 1 : (short) 0);
						objIdx += 2;
					}

					writeInt(tmpBuf, objIdx, menuIndex);
					objIdx += 4;
					writeInt(tmpBuf, objIdx, menuIndex2);
					objIdx += 4;
					idx = eventCount2;
					writeInt(tmpBuf, objIdx, idx);
					objIdx += 4;

					int i;
					for(i = 0; i < idx; ++i) {
						writeShort(tmpBuf, objIdx, eventKinds[i]);
						objIdx += 2;

						int j;
						// Each event writes the same eventData[0..4] five ints, whatever the value
						// of i. The loader reads the same 5-int group per event.
						for(j = 0; j < 5; ++j) {
							writeInt(tmpBuf, objIdx, eventData[j]);
							objIdx += 4;
						}
					}

					for(i = 0; i < 4; ++i) {
						writeInt(tmpBuf, objIdx, party[i].progress);
						objIdx += 4;
					}

					// The whole 10240-byte buffer is written, whatever objIdx reached. A layout
					// that grows past 10240 bytes would throw ArrayIndexOutOfBounds before this
					// line.
					recordStore.setRecord(slotId, tmpBuf, 0, 10240);
					if (index < 3) {
						// Element 0 of the summary is a save counter. Elements 1..4 hold party
						// sprite ids, or -1 when bit 0 of attributes[12] is clear. Element 5 is
						// the scene, element 6 is resources[6], and elements 7..9 are the Calendar
						// hour of day, minute and second (fields 11, 12 and 13).
						++dayRecords[index][0];
						dayRecords[index][5] = sceneId;

						for(idx = 0; idx < 4; ++idx) {
							if ((party[idx].attributes[12] & 1) != 0) {
								dayRecords[index][idx + 1] = party[idx].spriteId;
							} else {
								dayRecords[index][idx + 1] = -1;
							}
						}

						dayRecords[index][6] = resources[6];
						Calendar c = Calendar.getInstance();
						dayRecords[index][7] = c.get(11);
						dayRecords[index][8] = c.get(12);
						dayRecords[index][9] = c.get(13);
						int lookIdx = index * 10 * 4;

						for(i = 0; i < 10; ++i) {
							writeInt(buf, lookIdx, dayRecords[index][i]);
							lookIdx += 4;
						}

						writeInt(buf, 120, modeFlag);
						lookIdx = 124;

						for(i = 0; i <= 15; ++i) {
							writeInt(buf, lookIdx, dataTable[i + 0]);
							lookIdx += 4;
						}

						recordStore.setRecord(1, buf, 0, 1024);
					}
				} else {
					tmpBuf = recordStore.getRecord(slotId);
					if (tmpBuf[0] >= 0) {
						sceneId = tmpBuf[0];
						sectionCount = readInt(tmpBuf, 1);
						objIdx = 5;

						for(idx = 0; idx < sectionCount; ++idx) {
							blockStart[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
							scriptPos[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
							resultTable[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
							sectionLengths[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
							sectionCounts[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
						}

						for(idx = 0; idx < 16; ++idx) {
							cursorMode[idx] = (byte) readInt(tmpBuf, objIdx);
							objIdx += 4;
							itemCounts[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
							itemSlots[idx] = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							itemLevels[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
						}

						for(idx = 21; idx < 140; ++idx) {
							dataTable[idx] = readInt(tmpBuf, objIdx);
							objIdx += 4;
						}

						int i;
						Cell c;
						for(idx = 0; idx < 4; ++idx) {
							// This reads back in exactly the order used by the writer above.
							party[idx].spriteId = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							party[idx].animation = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							party[idx].posX = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							party[idx].posY = readShortAt(tmpBuf, objIdx);
							objIdx += 2;

							for(i = 0; i < party[idx].stats.length; ++i) {
								party[idx].stats[i] = readInt(tmpBuf, objIdx);
								objIdx += 4;
							}

							for(i = 0; i < party[idx].extras.length; ++i) {
								party[idx].extras[i] = readInt(tmpBuf, objIdx);
								objIdx += 4;
							}

							for(i = 0; i < party[idx].buffers.length; ++i) {
								party[idx].buffers[i] = readInt(tmpBuf, objIdx);
								objIdx += 4;
							}

							int skillCount = readInt(tmpBuf, objIdx);
							objIdx += 4;
							// Loaded skill cells are attached after whatever the group list
							// already holds. Callers must clear it first, or the entries are
							// duplicated.
							c = party[idx].group;

							for(i = 0; i < skillCount; ++i) {
								Cell curN = Cell.obtain();
								curN.id = readInt(tmpBuf, objIdx);
								objIdx += 4;
								curN.amount = readInt(tmpBuf, objIdx);
								c.attach(curN);
								c = c.next;
								objIdx += 4;
							}

							for(i = 0; i < party[idx].attributes.length; ++i) {
								party[idx].attributes[i] = readShortAt(tmpBuf, objIdx);
								objIdx += 2;
							}
						}

						// stored actor count, not needed when reading
						readInt(tmpBuf, objIdx);
						objIdx += 4;

						int listCount;
						for(idx = 0; idx < actors.length; ++idx) {
							actors[idx].animation = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							actors[idx].posX = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							// Targets are set equal to the loaded position so that actors start at
							// rest rather than moving toward a stale target.
							actors[idx].targetX = actors[idx].posX;
							actors[idx].posY = readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							actors[idx].targetY = actors[idx].posY;

							for(i = 0; i < actors[idx].attributes.length; ++i) {
								actors[idx].attributes[i] = readShortAt(tmpBuf, objIdx);
								objIdx += 2;
							}

							int tmp = readShortAt(tmpBuf, objIdx);
							objIdx += 2;

							for(i = 0; i < tmp; ++i) {
								short waypointX = readShortAt(tmpBuf, objIdx);
								objIdx += 2;
								short waypointY = readShortAt(tmpBuf, objIdx);
								objIdx += 2;
								actors[idx].addWaypoint(waypointX, waypointY);
							}
						}

						// The scene lists are cleared before the 9 slot lists are rebuilt, because
						// cells are attached after each head.
						clearSceneLists();

						for(idx = 0; idx < 9; ++idx) {
							listCount = readInt(tmpBuf, objIdx);
							c = slots[idx];
							objIdx += 4;

							for(i = 0; i < listCount; ++i) {
								Cell curN = Cell.obtain();
								// The narrowing casts keep the low bits of each saved int. Values
								// outside the field's range would wrap.
								curN.id = (short) readInt(tmpBuf, objIdx);
								objIdx += 4;
								curN.amount = (byte) readInt(tmpBuf, objIdx);
								objIdx += 4;
								curN.category = (byte) readInt(tmpBuf, objIdx);
								objIdx += 4;
								curN.state = (byte) readInt(tmpBuf, objIdx);
								objIdx += 4;
								c.attach(curN);
								c = curN;
							}
						}

						for(idx = 0; idx < 9; ++idx) {
							setResource(idx, readInt(tmpBuf, objIdx));
							objIdx += 4;
						}

						controlId = readInt(tmpBuf, objIdx);
						objIdx += 4;
						selectControl(controlId);

						for(idx = 0; idx < hudSprites.length; ++idx) {
							flags[idx + 99] = readShortAt(tmpBuf, objIdx) == 1;
							objIdx += 2;
						}

						menuIndex = readInt(tmpBuf, objIdx);
						objIdx += 4;
						menuIndex2 = readInt(tmpBuf, objIdx);
						objIdx += 4;
						eventCount2 = readInt(tmpBuf, objIdx);
						objIdx += 4;

						for(i = 0; i < eventCount2; ++i) {
							eventKinds[i] = (byte) readShortAt(tmpBuf, objIdx);
							objIdx += 2;
							listCount = 0;

							while(listCount < 5) {
								eventData[listCount] = readInt(tmpBuf, objIdx);
								objIdx += 4;
								++listCount;
							}
						}

						for(i = 0; i < 4; ++i) {
							party[i].progress = readInt(tmpBuf, objIdx);
							objIdx += 4;
						}

						c = slots[7].next;

						// Amounts in slot list 7 are not taken from the save. They are rebuilt as
						// lookupTable[id] + 1, with lookupTable coming from the header.
						while(c != null) {
							c.amount = lookupTable[c.id] + 1;
							c = c.next;
						}
					}
				}
			}

			// Cleanup runs only when no exception reached the outer catch. On failure the store
			// stays open.
			if (enumRecords != null) {
				enumRecords.destroy();
			}

			if (recordStore != null) {
				try {
					recordStore.closeRecordStore();
				} catch (StoreException ex) {
					ex.printStackTrace();
				}
			}

			System.gc();
			return 0;
		} catch (Exception r) {
			r.printStackTrace();
			errorText = r.getMessage();
			return 1;
		}
	}


    static void setDifficulty(byte levelId, byte diff) {
        setMode(levelId);
        difficulty = diff;
    }

    static void handleTouch(int type, int newX, int newY, AnimatedSprite target, int speed) {
        cameraMode = type;
        if (speed == 0)
        {
        	// A speed of 0 means an instant jump: the camera is centred on (newX, newY) in a
        	// 640x360 view, so for example x = 400 gives sceneX = 80.
        	sceneX = (short)(newX - 640/2);
        	sceneY = (short)(newY - 360/2);
        	camSpeedX=0;
        	camSpeedY=0;
            switch (cameraMode)
			{
			    case 0: // '\0'
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        selectedIndex = -1;
			        break;
			    }
			    case 1: // '\001'
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        selectedIndex = -1;
			        break;
			    }
			    case 2: // '\002'
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        // attributes[4] marks the sprite currently being followed. It is cleared on
			        // the old target before a new one is set.
			        camTarget.attributes[4] = 1;
			        scrollX = (short)(camTarget.posX - 640/2);
			        scrollY = (short)(camTarget.posY - 360/2);
			        // When the map is narrower than the screen (16-pixel tiles), the view is
			        // centred. For example, 30 tiles = 480 px gives scrollX = (480-640)>>1 = -80.
			        if(mapWidth > 0)
			        {
			            if(mapWidth * 16 < 640)
			                scrollX = (short)((mapWidth * 16 - 640) >> 1);
			            if(mapHeight * 16 < 360)
			                scrollY = (short)((mapHeight * 16 - 360) >> 1);
			        }
			        selectedIndex = -1;
			        break;
			    }
				case 3:
				{
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        selectedIndex = -1;
			        scrollX = (short)(camTarget.posX - 640/2);
			        scrollY = (short)(camTarget.posY - 360/2);
			        break;
			    }
			    default:
			    	break;
            }
        } else
        {
        	sceneX = (short)(newX - 640/2);
        	sceneY = (short)(newY - 360/2);
        	// A non-zero speed spreads the move over speed steps. The per-step delta is rounded up
        	// by divideRoundUp, and every mode ends in mode 3 with selectedIndex recording the
        	// original mode.
        	camSpeedX = (short) divideRoundUp(sceneX - scrollX, speed);
            camSpeedY = (short) divideRoundUp(sceneY - scrollY, speed);
            switch (cameraMode)
			{
			    case 0: // '\0'
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraMode = 3;
			        selectedIndex = 0;
			        break;
			    }
			    case 1: // '\001'
			    {
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        cameraMode = 3;
			        selectedIndex = 1;
			        break;
			    }
			    case 2: // '\002'
			    {
			    	// Mode 2 aims at the target sprite rather than at newX and newY, so the step
			    	// deltas are computed again.
			    	sceneX = (short)(target.posX - 640/2);
			    	sceneY = (short)(target.posY - 360/2);
			    	camSpeedX = (short) divideRoundUp(sceneX - scrollX, speed);
			        camSpeedY = (short) divideRoundUp(sceneY - scrollY, speed);
			        if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        camTarget.attributes[4] = 1;
			        cameraMode = 3;
			        selectedIndex = 2;
			        break;
			    }
				case 3:
				{
					if (camTarget != null)
			            camTarget.attributes[4] = 0;
			        camTarget = target;
			        camSpeedX = (short) divideRoundUp(sceneX - scrollX, speed);
			        camSpeedY = (short) divideRoundUp(sceneY - scrollY, speed);
			        cameraMode = 3;
			        selectedIndex = 1;
			        break;
				}
			    default:
			    	break;
            }
        }
    }

    static void applyItemBonus(int itemId, AnimatedSprite unit) {
        clearStatusEffects();
        // Columns 3, 6 and 9 of the item row hold three (op, value, chance) triples.
        for(int i = 3; i <= 9; i += 3)
        {
            int op = animTable2[itemId][i];
            int v = animTable2[itemId][i + 1];
            int r = animTable2[itemId][i + 2];
            int random = randomInRange(0, 100);
            // When stats[15] is 1, the unit's row in actorTable (columns 29 and 32) can resist a
            // matching op. A resistance of 30 turns v = 50 into 50*70/100 = 35, and the chance is
            // scaled by the second column.
            if (unit.stats[15] == 1)
            {
                for(int j = 29; j <= 32; j += 3)
                    if (actorTable[unit.stats[20]][j] == op)
                    {
                        int tmp = actorTable[unit.stats[20]][j + 1];
                        int magicProbability = actorTable[unit.stats[20]][j + 2];
                        if (tmp > 0 && tmp <= 100)
                        {
                            v =(v*(100 - tmp)) / 100;
                            r   = r * magicProbability / 100;
                        }
                        break;
                    }

            }
            // A random roll of 0..100 at or below the chance applies the effect. A later triple
            // with the same op overwrites an earlier one.
            if (op != 0 && random <= r)
                counters2[op] = v;
        }

        if (counters2[5] > 0 && (unit.stats[16] & 1) == 0)
            counters2[5] = 0;
        // Effects 1 and 2 are dropped when stats[3] already equals stats[5]. Effects 3 and 4 are
        // dropped when stats[4] equals stats[6].
        if(counters2[1] > 0 || counters2[2] > 0)
            if(unit.stats[3] == unit.stats[5])
            {
                counters2[1] = 0;
                counters2[2] = 0;
            }
        if((counters2[3] > 0 || counters2[4] > 0) && unit.stats[4] == unit.stats[6])
        {
            counters2[3] = 0;
            counters2[4] = 0;
        }
    }

    static void runScriptOps(int ownerId, MenuPanel widget) {
        widget.lineCount = 0;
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
                    case 0: // '\0'
                    	spawnEntity(0, 2, v);
                        widget.addEntry(1367);
                        break;

                    case 1: // '\001'
                        setResource(4, v);
                        widget.addEntry(1371);
                        break;

                    case 2: // '\002'
                        setResource(5, v);
                        widget.addEntry(1372);
                        break;

                    case 3: // '\003'
                        addCapped(6, v, 9999);
                        widget.addEntry(1373);
                        break;

                    case 4: // '\004'
                    case 5: // '\005'
                    case 6: // '\006'
                    case 7: // '\007'
                    case 8: // '\b'
                    case 9: // '\t'
                    case 10: // '\n'
                    case 11: // '\013'
                        // Ops 4..11 map to party buffer slots 0..7 and add to all four members,
                        // refreshing their stats.
                        int tmp = (op - 4);
                        for(int u = 0; u < 4; u++)
                        {
                            party[u].buffers[tmp] += v;
                            updateActorStats(u);
                        }

                        widget.addEntry((1376 + tmp));
                        break;
                }
                widget.addEntry(v);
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
                spawnEntity(index, type, count);
                // The text id offset depends on the reward type. Types other than 0, 1, 5 and 6
                // add no name entry, but their count is still added.
                switch(type)
                {
                    case 0: // '\0'
                    	index += 0;
                        widget.addEntry(index);
                        break;

                    case 1: // '\001'
                    	index += 200;
                        widget.addEntry(index);
                        break;

                    case 5: // '\005'
                    	index += 1093;
                        widget.addEntry(index);
                        break;

                    case 6: // '\006'
                    	index += 1334;
                        widget.addEntry(index);
                        break;
                }
                widget.addEntry(count);
            }

    }

    static void buildUnitList(int indexCount, MenuPanel widget, int valueIndex)
    {
        // The copied cells are appended to cellList, which is not cleared here. Callers must reset
        // it first.
        Cell curCell = slots[2];
        int tmp = 0;
        if(valueIndex >= 0)
            tmp = 1;
        // When a filter bit is given, a leading cell with id -1 is added, and it is counted in
        // itemCount.
        if (valueIndex >= 0)
        {
            Cell index = Cell.obtain();
            index.id = -1;
            cellList.attach(index);
        }

        while(curCell.next != null)
        {
            curCell = curCell.next;
            // A cell is kept when its category matches and, if filtering is on, bit valueIndex of
            // itemStatsAlt column 14 is set.
            if(curCell.category == indexCount && (valueIndex < 0 || (itemStatsAlt[curCell.id][14] & 1<<valueIndex)!=0))
            {
                Cell index = Cell.obtain();
                index.id = curCell.id;
                index.category = curCell.category;
                index.amount = curCell.amount;
                index.state = curCell.state;
                cellList.attach(index);
                tmp++;
            }
        }

        widget.headCell = cellList.next;
        widget.cursorCell = widget.headCell;
        widget.scrollOffset = 0;
        slotValues[widget.slot] = 0;
        widget.itemCount = tmp;
    }

}
