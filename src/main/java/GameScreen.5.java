import com.a.a.e.o;

public class GameScreen extends com.a.a.e.c implements Listener, Runnable {
  static com.a.a.e.j display;
  static Cell cellList;
  static short dirty;
  static int battleMode;
  static int[][] unitStats;
  static int[][] itemStatsAlt;
  static int[][] effectTable;
  static AnimatedSprite hitSprite;
  static AnimatedSprite hitTarget;
  static int pendingFare;
  static AnimatedSprite selectedActor = null;
  static AnimatedSprite fallbackSprite = null;
  static int cameraMode = 0;
  static int selectedIndex = -1;
  static Cell[] slots = new Cell[9];
  static int[] itemCounts = new int[16];
  static int[] itemLevels = new int[16];
  static byte[] cursorMode = new byte[16];
  static short[] itemSlots = new short[16];
  static int sectionCount = 0;
  static int[] scriptCounter = null;
  static int[] scriptPos = null;
  static byte[] sectionTypes = null;
  static int[] kindTable = null;
  static int[] resultTable = null;
  static int[] sectionLengths = null;
  static int[] sectionCounts = null;
  static int[] blockStart = null;
  static short[] blockLength = null;
  static short[] frameSizes = null;
  static int[] dataTable = new int[140];
  static AnimatedSprite[] actors = null;
  static AnimatedSprite hud = null;
  static AnimatedSprite[] party = null;
  static String errorText = "";
  static boolean inMenu = false;
  static boolean dirtyFlag = false;
  static boolean paused = false;
  static int[] counters = new int[64];
  static int drawFlags = 0;
  static int[] slotValues = new int[36];
  static String[] smsBodies;
  static String smsLog;
  static String[] smsNumbers;


static void buildItemList(Widget skillMenu) {
  Cell list = null;
  int count = 0;
  Cell countSlot = slots[4];
  countSlot.reset();
  countSlot.next = null;
  skillMenu.value = 0;
  Cell pool = slots[4];
  Cell ptr = slots[2].next;
  switch (skillMenu.params[0]) {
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
    skillMenu.value++;
    Cell item = Cell.obtain();
    item.id = ptr.id;
    item.value = ptr.value;
    item.type = 1;
    pool.append(item);
    ptr = ptr.next;
  }
  while (list != null && list.type != 3 && list.type != 2) {
    skillMenu.value++;
    Cell item = Cell.obtain();
    item.id = list.id;
    item.value = list.value;
    item.type = 0;
    pool.append(item);
    list = list.next;
  }
  clearHeadList();
  fillWidgetList(-1, skillMenu, slots[4]);
  count = Math.min(skillMenu.value, skillMenu.visibleRows);
  for (int row = 0; row < count; row++) {
    Widget itemSlot = Widget.obtain();
    itemSlot.setup(184, row * 30 + 100, 272, 30, 2, row);
    skillMenu.addChild(itemSlot);
  }
  skillMenu.layoutChildren();
}

static void drawStatusBanner(o g, Widget btn) {
  int py = btn.bounds[1];
  drawPanel(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawTextId(g, 1449, 320, py + 5, 17, 0, 0);
  String stat = new StringBuilder(String.valueOf(getString(counters[2] + 1303))).append(" ").append(getString(1459)).append(" ").append(getString(counters[3] + 791)).toString();
  drawText(g, stat, 320, py + statusLineY, 17, 0, 0);
}

static void exitDetail(Widget exitBtn) {
  Widget yesBtn = exitBtn.children[0];
  Widget progressGauge = exitBtn.parent.children[2];
  drawFlags = 0;
  updateScroll(progressGauge, progressGauge.bounds[3], 10);
  if (yesBtn.state == -1 || yesBtn.pickedIndex >= 0 || yesBtn.state == 4 || yesBtn.state == 5) {
    exitBtn.params[0] = 0;
    exitBtn.state = yesBtn.state;
    exitBtn.pickedIndex = yesBtn.pickedIndex;
    exitBtn.finish();
  }
}

static boolean isTouchable(int section) {
  switch (kindTable[section]) {
  case 0:
    return true;
  case 1:
    if (selectedActor != null) {
      AnimatedSprite spr = spriteAt(frameSizes[section]);
      if (spr.flags[1] == 0) {
        return false;
      }
      if (rectsOverlap(spr.x + spr.box[0] - 1 - 6, spr.y + spr.box[1] - 1 - 6, spr.box[2] + 12 + 1, spr.box[3] + 12 + 1, selectedActor.x + selectedActor.hitBox[0], selectedActor.y + selectedActor.hitBox[1], selectedActor.hitBox[2], selectedActor.hitBox[3]) && hasOneFlag(2080)) {
        hitSprite = spr;
        hitTarget = selectedActor;
        return true;
      }
    }
    break;
  case 2:
    if (selectedActor != null) {
      AnimatedSprite spr = spriteAt(frameSizes[section]);
      if (rectsOverlap(spr.x + spr.box[0] - 6, spr.y + spr.box[1] - 6, spr.box[2] + 12, spr.box[3] + 12, selectedActor.x + selectedActor.hitBox[0], selectedActor.y + selectedActor.hitBox[1], selectedActor.hitBox[2], selectedActor.hitBox[3])) {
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
  scriptCounter[section] = 0;
  scriptPos[section] = -1;
}

static void drawEndLabel(o g, Widget btn) {
  int py = btn.bounds[1];
  drawTextId(g, 1449, 320, py + 5, 17, 0, 0);
  String stat = new StringBuilder(String.valueOf(getString(counters[2] + 1303))).append(" ").append(getString(1418)).toString();
  drawText(g, stat, 320, py + endLineY, 17, 0, 0);
}

static void handleEmptyConfirm(Widget btn) {
  Widget yesBtn = btn.children[0];
  drawFlags = 0;
  Widget progressGauge = btn.parent.children[2];
  updateScroll(progressGauge, progressGauge.bounds[3], 10);
  if (yesBtn.value == 0) {
    btn.params[0] = 0;
    btn.finish();
  } else if (yesBtn.state == -1 || yesBtn.pickedIndex >= 0 || yesBtn.state == 4 || yesBtn.state == 5) {
    btn.params[0] = 0;
    btn.state = yesBtn.state;
    btn.pickedIndex = yesBtn.pickedIndex;
    btn.finish();
  }
}

// Steps the script state of a section until it has to wait.
static void updateSlotState(int section) {
  if (paused) {
    return;
  }
  boolean advance = true;
  while (advance) {
    switch (scriptPos[section]) {
    case -1:
      if (isTouchable(section)) {
        scriptPos[section] = 0;
      } else {
        advance = false;
      }
      continue;
    case 0:
      advance = executeCommand(section);
      continue;
    case 1: {
      int itemId = resultTable[section];
      if (itemCounts[itemId] <= 0) {
        scriptPos[section] = 0;
        cursorMode[itemId] = 0;
        advance = true;
      } else {
        advance = false;
      }
      continue;
    }
    case 5:
      if (spriteAt(resultTable[section]).flags[sectionLengths[section]] == sectionCounts[section]) {
        scriptPos[section] = 0;
        advance = true;
      } else {
        advance = false;
      }
      continue;
    case 6:
      if (cameraMode != 3) {
        scriptPos[section] = 0;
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
        AnimatedSprite sprite = spriteAt(frameSizes[section]);
        if (!isInsideRect(selectedActor.x, selectedActor.y, sprite.x + sprite.box[0] - 1, sprite.y + sprite.box[1] - 1, sprite.box[2] + 2, sprite.box[3] + 2)) {
          scriptPos[section] = 8;
        }
      }
      advance = false;
      continue;
    default:
      continue;
    }
  }
}

static void drawTitleBanner(o g, Widget btn) {
  int py = btn.bounds[1];
  drawPanel(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawTextId(g, 1451, 320, py + 5, 17, 0, 0);
  drawTextId(g, 1450, 320, py + 5 + lineHeight, 17, 0, 0);
}

static void activatePanel(Widget btn) {
  if (btn.state == -1) {
    btn.close();
  }
  if (btn.pickedIndex >= 0) {
    btn.state = 1;
    btn.close();
  }
}

static int segmentLength(int i) {
  if (i == sectionCount - 1) {
    return blockLength.length - blockStart[i];
  }
  return blockStart[i + 1] - blockStart[i];
}

static void drawTitleAndNext(o g, Widget btn) {
  int py = btn.bounds[1];
  drawPanel(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  String line1 = new StringBuilder(String.valueOf(getString(1303))).append(getString(1420)).toString();
  String line2 = new StringBuilder(String.valueOf(getString(counters[3] + 791))).append(" ").append(getString(1421)).toString();
  drawText(g, line1, 320, py + 5, 17, 0, 0);
  drawText(g, line2, 320, py + infoLineY, 17, 0, 0);
}

static void handleUpgrade(Widget parentWidget) {
  Widget confirmBtn = parentWidget.children[0];
  Widget valueDlg = parentWidget.children[1];
  Widget errorLbl = parentWidget.children[2];
  Widget upgradeLbl = parentWidget.children[3];
  Widget warningBox = parentWidget.children[4];
  if (hasOneFlag(64)) {
    if (confirmBtn.current != null) {
      upgradeLbl.value = valueDlg.value;
      upgradeLbl.open();
      confirmBtn.active = false;
      valueDlg.params[2] = 0;
      fillItemInfo(upgradeLbl, confirmBtn.current.id);
    }
  } else if (upgradeLbl.state == -1) {
    upgradeLbl.state = 0;
    confirmBtn.active = true;
    valueDlg.params[2] = 1;
  } else if (confirmBtn.state == 4 || confirmBtn.state == 5) {
    syncSelection(confirmBtn, valueDlg);
    valueDlg.setLines(measureText(getString(valueDlg.textId + 1307), 196, 1));
  } else if (confirmBtn.pickedIndex >= 0) {
    Cell cell = confirmBtn.current;
    if (valueDlg.params[0] == 1) {
      if (cell.value < 2) {
        cell.value++;
        valueDlg.value = cell.value;
        int effect = cell.type + 7;
        int amount = 1;
        int minimumLevel = 27;
        addCapped(effect, amount, minimumLevel);
        describeItem(cell.id, warningBox);
        warningBox.bounds[3] = (warningBox.lineCount >> 1) * lineHeight + 20 + (lineHeight << 1);
        warningBox.bounds[1] = 180 - (warningBox.bounds[3] >> 1);
        Cell itemCell = slots[8].find(cell.id);
        itemCell.value = cell.value;
        warningBox.open();
      }
    } else {
      setupSlot(errorLbl, 1515, 0);
      errorLbl.showFor(20);
    }
  } else if (parentWidget.state == -1) {
    if (hud.state == 4) {
      hud.setState(3);
    }
    clearHeadList();
    parentWidget.close();
  }
}

static void clearSlots(int section) {
  int begin = 0;
  int end = 0;
  switch (section) {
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
    itemCounts[i] = 0;
    itemLevels[i] = 0;
    cursorMode[i] = 0;
    itemSlots[i] = -1;
  }
}

static void drawStatsPanel(o g, Widget btn) {
  int px = btn.bounds[0];
  int py = btn.bounds[1];
  drawPanel(g, 16576718, 203, panelTop + 2, 235, panelHeight - 4, 6, 12, 7);
  drawTextId(g, 1449, 320, py + 5, 17, 0, 0);
  switch (counters[0]) {
  case 0:
    drawText(g, new StringBuilder(String.valueOf(getString(1456))).append(" ").append(getString(counters[2] + 0)).append(" ").append(getString(1460)).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  case 1:
    drawText(g, new StringBuilder(String.valueOf(getString(1456))).append(" ").append(getString(counters[2] + 200)).append(" ").append(getString(1460)).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  case 2:
    drawText(g, new StringBuilder(String.valueOf(getString(1457))).append(" ").append(counters[1]).toString(), 320, py + infoLineY, 17, 0, 0);
    break;
  default:
    break;
  }
}

static void drawHintLine(Widget btn) {
  updateScroll(btn, btn.bounds[3] - 10, 15);
}

static int allocateSlot(int id) {
  int slotBegin = 12;
  int slotNum = 4;
  int itemSlotId = -1;
  for (int i = 0; i < slotNum; i++) {
    int index = i + slotBegin;
    if (cursorMode[index] != 0) {
      continue;
    }
    cursorMode[index] = 1;
    itemCounts[index] = id;
    itemLevels[index] = id;
    itemSlotId = index;
    break;
  }
  return itemSlotId;
}

static void drawItemGrid(o g, Widget btn) {
  int px = btn.bounds[0];
  int py = btn.bounds[1];
  int pw = btn.bounds[2];
  int ph = btn.bounds[3];
  drawPanel(g, 16576718, px + 10, py + 11, pw - 20, ph - 280, 6, 12, 7);
  for (int i = 0; i < btn.value; i++) {
    if (i != slotValues[btn.slotIndex]) {
      drawIcon(g, i + 80, px + 60 + i * 110, py + 10, 2);
    } else {
      drawIcon(g, i + 62, px + 60 + i * 110, py + 10, 2);
    }
  }
  drawTextId(g, 1501, px + 30 + 35, py + 45, 17, 0, 0);
  drawTextId(g, 1503, px + 30 + 120 + 35, py + 45, 17, 0, 0);
  hud.drawFrame(g, 121, px - 24, py + 0);
  hud.drawFrameTransformed(g, 121, px + pw - 16, py + 0, 2);
  hud.drawFrameTransformed(g, 121, px - 24, py + ph - 39, 1);
  hud.drawFrameTransformed(g, 121, px + pw - 16, py + ph - 39, 3);
  hud.drawPart(g, px + pw - 5, py + ph - 38, 69);
}

static void resetPanel(Widget btn) {
  if (hasOneFlag(64) || btn.state == -1) {
    btn.close();
    btn.state = -1;
    btn.current = null;
  }
}

static void releaseSlot(int id) {
  cursorMode[id] = 0;
}

static void drawItemSlots(o g, Widget btn) {
  int px = btn.bounds[0];
  int py = btn.bounds[1];
  int pw = btn.bounds[2];
  int ph = btn.bounds[3];
  Widget listBtn = btn.children[0];
  Cell slot = listBtn.top;
  drawPanel(g, 16576718, px, py, pw, ph + 25, 6, 12, 7);
  if (btn.params[0] == 1) {
    int idx = slotValues[listBtn.slotIndex] - listBtn.scrollOffset;
    hud.drawPart(g, px + 8, idx * 30 + (py + 20), 23);
    hud.drawPart(g, 234, 313, 65);
    hud.drawPart(g, 386, 313, 64);
  }
  drawListDecor(g, px + 85, py + 185);
  int index = 0;
  int id = 0;
  int type = 0;
  while (index < listBtn.visibleRows && slot != null) {
    int ly = py + 5 + index * 30;
    int subTy = py + 20 + index * 25;
    switch (slot.type) {
    case 0:
    case 3:
      type = 0;
      id = unitStats[slot.id][1];
      break;
    case 1:
      type = 200;
      id = itemStatsAlt[slot.id][11];
      break;
    default:
      break;
    }
    drawTextId(g, slot.id + type, px + 15, ly, 20, 0, 0xFFFFFF);
    drawNumber(g, 40, false, id, px + 180, subTy, 24);
    slot = slot.next;
    index++;
  }
}

static void confirmSelection(Widget btn) {
  Widget menuBtn = btn.parent;
  Widget tabsBtn = menuBtn.children[0];
  btn.textId = tabsBtn.current.id;
  if (inRect(btn.bounds[0], btn.bounds[1], btn.bounds[2], btn.bounds[3])) {
    btn.close();
  }
}

// Negative ids address the party members (-1 to -4) or the fallback sprite.
static AnimatedSprite spriteAt(int section) {
  AnimatedSprite spr = null;
  if (section < 0) {
    int index = Math.abs(section) - 1;
    if (index < 4) {
      spr = party[index];
    } else {
      spr = fallbackSprite;
    }
  } else if (section < actors.length) {
    spr = actors[section];
  }
  return spr;
}

static void drawItemDetail(o g, Widget btn) {
  int px = btn.bounds[0];
  int py = btn.bounds[1];
  int pw = btn.bounds[2];
  int ph = btn.bounds[3];
  Widget listBtn = btn.children[0];
  Cell slot = listBtn.top;
  drawPanel(g, 16576718, px, py, pw, ph + 25, 6, 12, 7);
  if (btn.params[0] == 1) {
    int idx = slotValues[listBtn.slotIndex] - listBtn.scrollOffset;
    hud.drawPart(g, px + 8, idx * 30 + (py + 20), 23);
    hud.drawPart(g, 234, 313, 65);
    hud.drawPart(g, 386, 313, 64);
  }
  drawListDecor(g, px + 85, py + 185);
  int index = 0;
  int id = 0;
  int type = 0;
  while (index < listBtn.visibleRows && slot != null && slot.id >= 0) {
    int ly = py + 5 + index * 30;
    int subTy = py + 20 + index * 25;
    switch (slot.type) {
    case 0:
    case 3:
      type = 0;
      id = unitStats[slot.id][2];
      break;
    case 1:
      type = 200;
      id = itemStatsAlt[slot.id][12];
      break;
    default:
      break;
    }
    drawTextId(g, slot.id + type, px + 15, ly, 20, 0, 0xFFFFFF);
    drawNumber(g, 40, false, id, px + 180, subTy, 24);
    slot = slot.next;
    index++;
  }
}

static void handleSelection(Widget btn) {
  Widget tabsLabel = btn.children[0];
  Widget itemPanel = btn.children[1];
  Widget detailBtn = btn.children[2];
  if (tabsLabel.state == -1) {
    linkCursor(btn, tabsLabel, 0);
    tabsLabel.state = 0;
    tabsLabel.reset();
    tabsLabel.parent = btn;
    clearHeadList();
    btn.value = cloneMatchingEntries(btn.textId);
    btn.current = cellList.next;
    btn.top = btn.current;
    itemPanel.params[1] = btn.current.id;
    itemPanel.setLines(measureText(getString(btn.current.id + 1296), itemPanel.bounds[2], 1));
    itemPanel.active = true;
  } else if (btn.state == 5) {
    itemPanel.params[1] = btn.current.id;
    itemPanel.setLines(measureText(getString(btn.current.id + 1296), itemPanel.bounds[2], 1));
  } else if (btn.state == 4) {
    itemPanel.params[1] = btn.current.id;
    itemPanel.setLines(measureText(getString(btn.current.id + 1296), itemPanel.bounds[2], 1));
  } else if (btn.pickedIndex >= 0) {
    if (effectTable[btn.current.id][9] > 0) {
      if (btn.current.value <= effectTable[btn.current.id][10] && (!(dataTable[0] > 1 && btn.current.id == 0))) {
        tabsLabel.configure(52, 0, 0, 640, 360, true);
        tabsLabel.current = btn.current;
        tabsLabel.open();
        itemPanel.active = false;
      } else {
        setupSlot(detailBtn, 1547, 0);
        detailBtn.showFor(20);
        itemPanel.params[1] = btn.current.id;
        itemPanel.setLines(measureText(getString(btn.current.id + 1296), itemPanel.bounds[2], 1));
        itemPanel.active = true;
      }
    } else {
      clearHeadList();
      tabsLabel.configure(51, 184, 23, 272, 315, true);
      tabsLabel.textId = btn.current.id;
      tabsLabel.value = cloneMatchingEntries(tabsLabel.textId);
      tabsLabel.current = cellList.next;
      tabsLabel.top = tabsLabel.current;
      tabsLabel.open();
      tabsLabel.children[2].setLines(measureText(getString(tabsLabel.current.id + 1296), 252, 1));
    }
  } else if (btn.state == -1) {
    btn.close();
    clearHeadList();
    itemPanel.active = true;
  }
}

static int toIndex2(int section) {
  return Math.abs(section) - 1;
}

static void drawDetailPanel(o g, Widget btn) {
  int px = btn.bounds[0];
  int py = btn.bounds[1];
  int pw = btn.bounds[2];
  int ph = btn.bounds[3];
  drawTextId(g, btn.textId, px + 30, py + 30, 20, 0, 0);
  drawTextId(g, 1478, px + 30, py + 70, 20, 0, 0);
  hud.drawPart(g, px + 80, py + 10, 64);
  hud.drawPart(g, px + 80, py + 55, 65);
  drawText(g, new StringBuilder(String.valueOf(slotValues[btn.slotIndex] + 1)).toString(), px + 84, py + 30, 20, 0, 0);
  drawText(g, new StringBuilder(String.valueOf(pendingFare * (slotValues[btn.slotIndex] + 1))).toString(), px + 84, py + 70, 20, 0, 0);
  drawText(g, "\u786e\u5b9a", px + (pw >> 2), py + buttonRowY, 17, 0, 0);
  drawText(g, "\u8fd4\u56de", px + (pw >> 2) * 3, py + buttonRowY, 17, 0, 0);
}

// Purchase dialog: sends the order by SMS and keeps its progress in battleMode.
static void handlePurchase(Widget btn) {
  int itemId = btn.current.id;
  if (inRect(0, 290, 80, 70)) {
    simulateKey(6);
  } else if (inRect(560, 290, 80, 70)) {
    simulateKey(7);
  }
  switch (battleMode) {
  case 0:
    if (hasOneFlag(262144)) {
      inMenu = true;
      battleMode = 1;
      break;
    }
    if (hasOneFlag(524288)) {
      btn.state = -1;
      btn.release();
      btn.close();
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
      com.a.a.q.c connection = (com.a.a.q.c) com.a.a.c.d.p("sms://" + smsNumbers[btn.current.id]);
      com.a.a.q.h message = (com.a.a.q.h) connection.ae("text");
      message.am(new StringBuilder(String.valueOf(smsBodies[btn.current.id])).append(",").append(1).toString());
      connection.a(message);
      connection.close();
      inMenu = true;
      if (effectTable[itemId][12] == 0) {
        btn.current.value = effectTable[btn.current.id][10] + 1;
        Cell owned = slots[7].find(itemId);
        if (owned != null) {
          owned.value = btn.current.value;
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
      btn.finish();
      dirtyFlag = true;
      btn.active = false;
      inMenu = false;
      btn.release();
      btn.state = -1;
    }
    break;
  case 4:
    if (hasOneFlag(524288)) {
      btn.finish();
      dirtyFlag = true;
      btn.active = false;
      inMenu = false;
      btn.release();
      btn.state = -1;
    }
    break;
  default:
    break;
  }
}

}
