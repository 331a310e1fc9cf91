import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.MenuItem;
import java.io.DataInputStream;
import java.io.IOException;

public class GameScreen extends MenuItem implements Listener, Runnable {
  static Cell  cellList;
  static byte[] keyState;
  static String dataFileName;
  static int[] chunkSizes;
  static int   chunkCount;
  static DataInputStream dataStream;
  static int[][] dayRecords;
  static int   tradePrice;
  static AnimatedSprite popupSprite;
  static Widget battleScreen = null;
  static int   focusIndex = -1;
  static Cell[] slots = new Cell[9];
  static int   loadStep = 0;
  static int   nextScreen = 0;
  static int   savedLevel = 0;
  static int[] gameFlags = new int[140];
  static AnimatedSprite  hud = null;
  static AnimatedSprite[] portraits = null;
  static int[] resources = new int[9];
  static long  bytesRead = 0L;
  static int   animTimer = 0;
  static int[] stageState = new int[64];
  static int   listOffset = 0;
  static int[] selections = new int[36];
  static int   activeTab = -1;
  static boolean framesVisible;
  static byte  pageMode;
  static byte  overlayCount;
  static AnimatedSprite[] overlaySprites;

  final static int STR_NO_PROGRESS          = 1465;
  final static int WIDGET_TEXT              = 33;
  final static int WEATHER_BG_OFFSET        = 30;

  final static int     LEFT                                  = 0;
  final static int     TOP                                   = 1;
  final static int     WIDTH                                 = 2;
  final static int     HEIGHT                                = 3;

  static void drawClock(GraphicsCanvas g, Widget header) {
    int idx = header.dataIndex;
    int dx = header.bounds[LEFT];
    int dy = header.bounds[TOP];
    int dw = header.bounds[WIDTH];
    int dh = header.bounds[HEIGHT];
    // Minutes and seconds are padded to two digits, so 7 becomes "07"; field 7 (hours) is printed
    // unpadded.
    String minutes = dayRecords[idx][8] < 10 ? "0" + dayRecords[idx][8] : (dayRecords[idx][8] + "");
    String seconds = dayRecords[idx][9] < 10 ? "0" + dayRecords[idx][9] : (dayRecords[idx][9] + "");

    // A record whose field 0 is zero or less has no progress, so the label is drawn instead of the
    // time and icons.
    if (dayRecords[idx][0] <= 0) {
      drawLabel(g, STR_NO_PROGRESS, dx + 126, dy + labelOffsetY, WIDGET_TEXT, 0, 0);
      return;
    }

    drawOutlinedText(g, dayRecords[idx][7] + ":" + minutes + ":" + seconds, 320, dy + 65,
                     WIDGET_TEXT, 0, 0);
    for (int iconIndex = 0; iconIndex < 4; ++iconIndex) {
      // Fields 1..4 hold one icon each; a negative value leaves that slot empty. Slots are 36
      // pixels apart.
      if (dayRecords[idx][iconIndex + 1] >= 0) {
        drawIcon(g, WEATHER_BG_OFFSET, dx + 5 + iconIndex * 36, dy + 3, 2);
        drawIcon(g, dayRecords[idx][iconIndex + 1] + 16, dx + 5 + iconIndex * 36,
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

  static void drawOverlays(GraphicsCanvas g) {
    switch (pageMode) {
      case 1:
        drawBackground(g, animTimer);
        break;
      default:
        break;
    }
    for (int idx = 0; idx < overlayCount; ++idx) {
      overlaySprites[idx].drawAt(g, 0, 0);
    }
  }

  static void drawFrameCorners(GraphicsCanvas g, Widget region) {
    int dx = region.bounds[LEFT];
    int dy = region.bounds[TOP];
    int dw = region.bounds[WIDTH];
    int dh = region.bounds[HEIGHT];
    // Corner pieces are drawn only when framesVisible is set; the bottom-right frame is always
    // drawn.
    if (framesVisible) {
      hud.drawModule(g, 121, dx - 24, dy + 0);
      hud.drawModuleFlipped(g, 121, dx + dw - 16, dy + 0, 2);
      hud.drawModuleFlipped(g, 121, dx - 24, dy + dh - 39, 1);
      hud.drawModuleFlipped(g, 121, dx + dw - 16, dy + dh - 39, 3);
    }
    hud.drawFrameAt(g, dx + dw - 5, dy + dh - 38, 69);
  }

  static void updateSaveDialog(Widget region) {
    Widget confirm = region.children[3];
    Widget message = region.children[4];
    // Message state 1 comes from the save confirmation set in case 17, so the slot is written only
    // after the user confirms.
    if (message.state == 1) {
      message.state = 0;
      applySlot(true, selections[14]);
      setMessage(message, 1391, 0);
      message.setDuration(20);
    } else if (confirm.state == 1) {
      confirm.state = 0;
      switch (region.mode) {
        case 16:
          prepareTransition();
          // Loading takes its level from field 5 of the chosen record before this screen is torn
          // down.
          savedLevel = dayRecords[selections[14]][5];
          loadStep = 3;
          region.close();
          setMode((byte) 10);
          battleScreen.release();
          break;
        case 17:
          message.active = true;
          message.state = 1;
          setMessage(message, 1392, 0);
          break;
        default:
          break;
      }
    } else if (confirm.state == 2) {
      confirm.state = 0;
      selections[confirm.selectionKey] = 0;
    } else if (region.pressedItem >= 0) {
      switch (region.mode) {
        case 16:
          // A slot with no progress cannot be loaded; message 1465 is shown instead of the
          // confirmation.
          if (dayRecords[selections[14]][0] > 0) {
            setMessage(confirm, 1388, messageStyle);
            confirm.open();
            break;
          }
          setMessage(message, 1465, 0);
          message.setDuration(20);
          break;
        case 17:
          confirm.open();
          // Confirmation 1390 is shown for an empty slot and 1389 for one that would be
          // overwritten.
          if (dayRecords[selections[14]][0] == 0) {
            setMessage(confirm, 1390, messageStyle);
            break;
          }
          setMessage(confirm, 1389, messageStyle);
          break;
        default:
          break;
      }
    } else if (region.state == -1) {
      framesVisible = true;
      region.close();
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

  static void drawBlackout(GraphicsCanvas g, Widget region) {
    fillRect(g, 0, 0, 0, 640, 360);
  }

  static void updateMainMenu(Widget region) {
    Widget loadPanel = region.children[0];
    Widget settingsPanel = region.children[1];
    Widget helpPanel = region.children[2];
    Widget aboutPanel = region.children[3];
    Widget extraPanel = region.children[4];
    Widget exitPanel = region.children[5];
    Widget tutorialPanel = region.children[7];
    popupSprite.update();
    if (exitPanel.state == 1) {
      exitPanel.state = 0;
      exitPanel.close();
      setMode((byte) 17);
    } else {
      if (tutorialPanel.state == -1) {
        tutorialPanel.state = 0;
        switch (selections[region.selectionKey]) {
          case 0:
            nextScreen = 6;
            loadStep = 0;
            region.close();
            setMode((byte) 8);
            region.release();
            prepareTransition();
            break;
          case 1:
            // activeTab is used as a one-based child index here, so it must be at least 1 when
            // this case runs.
            region.children[activeTab - 1].open();
            break;
          default:
            break;
        }
      }
      switch (region.pressedItem) {
        case 0:
          // While gameFlags[3] is 0 and gameFlags[15] is 1, the first two menu choices show the
          // tutorial first; its close then resumes the choice through
          // selections[region.selectionKey].
          if (gameFlags[3] == 0 && gameFlags[15] == 1) {
            tutorialPanel.open();
            prepareLists();
            Cell entry = Cell.obtain();
            entry.itemId = 5;
            entry.amount = 1;
            cellList.add(entry);
            tutorialPanel.content = entry;
            break;
          }
          nextScreen = 6;
          loadStep = 0;
          region.close();
          setMode((byte) 8);
          region.release();
          prepareTransition();
          break;
        case 1:
          if (gameFlags[3] == 0 && gameFlags[15] == 1) {
            tutorialPanel.open();
            prepareLists();
            Cell entry = Cell.obtain();
            entry.itemId = 5;
            entry.amount = 1;
            cellList.add(entry);
            tutorialPanel.content = entry;
            break;
          }
          loadPanel.open();
          break;
        case 2:
          settingsPanel.open();
          selections[settingsPanel.selectionKey] = 0;
          break;
        case 3:
          helpPanel.open();
          break;
        case 4:
          aboutPanel.open();
          break;
        case 5:
          setMessage(exitPanel, 1434, messageStyle);
          exitPanel.open();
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

  static void drawHelpPage(GraphicsCanvas g, Widget region) {
    popupSprite.drawFrameAt(g, 0, 0, 1);
    popupSprite.drawAt(g, 0, 0);
    popupSprite.drawFrameAt(g, 320, 300, selections[region.selectionKey] + 2);
  }

  static void updateHelpPage(Widget region) {
    int previous = selections[region.selectionKey];
    int current;
    boolean closing;
    switch (Widget.inputMode) {
      case 0:
        if (isTouched(region.bounds[LEFT] + 40, region.bounds[TOP] + 40, 72, 32)) {
          selections[region.selectionKey] = 0;
          current = 0;
        } else {
          current = previous;
        }
        if (isTouched(region.bounds[LEFT] + 40 + 115, region.bounds[TOP] + 40, 72, 32)) {
          selections[region.selectionKey] = 1;
          current = 1;
        }
        closing = isTouched(456, 300, 80, 40);
        break;
      case 2:
        current = readKeySelection(region);
        closing = Widget.confirmPressed;
        break;
      default:
        current = previous;
        closing = false;
        break;
    }
    scrollText(region, 180, 15);
    // The page text is laid out again only when the tab changes, because layout sets the scroll
    // height.
    if (previous != current) {
      region.setContentHeight(layoutText(getString(slots[6].getAt(current).itemId + 1149), 180, 1));
    }
    if (selections[region.selectionKey] > 0) {
      int pageCount = region.count - 1;
      if (pageCount > 0) {
        int selected = selections[region.selectionKey];
        int page = updateCounter(13, pageCount, 16388, 258, 0, false);
        if (selected != page) {
          Cell pages = slots[6];
          // Text entries begin one past the head of slots[6], so page 0 uses entry 1.
          page++;
          region.setContentHeight(layoutText(getString(pages.getAt(page).itemId + 875), 180, 1));
        }
      }
    }
    if (closing) {
      region.close();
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

  static void drawInfoDialog(GraphicsCanvas g, Widget region) {
    int dx = region.bounds[LEFT];
    int dy = region.bounds[TOP];
    int dw = region.bounds[WIDTH];
    int dh = region.bounds[HEIGHT];
    Cell first = slots[6].head;
    drawPanel(g, 16576718, dx + 10, dy + 11, dw - 20, dh - 290, 6, 12, 7);
    drawPanel(g, 16576718, dx + 8, dy + 16 + 60, dw - 16, dh - 124, 6, 12, 7);
    drawTabs(g, dx + 40, dy + 40, 115, 0, hud, 32, 2, 0, selections[region.selectionKey], -3);
    drawLabel(g, 1494, dx + 140, dy + 13, 17, 0, 0);
    for (int tab = 0; tab < 2; ++tab) {
      drawLabel(g, tab + 1495, tab * 115 + (dx + 75), dy + 45, 17, 0, 0);
    }
    switch (selections[region.selectionKey]) {
      case 0:
        if (region.count > 0) {
          drawTextBox(g, first.itemId + 1149, 225, 120, 180, 160, 20, 0, 0, 1, region.scrollY);
          break;
        }
        drawWrappedLabel(g, 1396, 225, 120, 20, -1, 0, 10, 0, 0);
        break;
      case 1:
        {
          int pages = region.count - 1;
          if (pages > 0) {
            // Pages are shown one-based and skip the first entry, so entry selections[13] + 1 is
            // drawn and count - 1 is the page total.
            drawTextBox(g, first.getAt(selections[13] + 1).itemId + 1149, 225, 120, 180, 160, 20, 0, 0, 1,
                        region.scrollY);
            drawString(g, "<" + (selections[13] + 1) + "/" + pages + ">", 320, 253, 17, 0, 0);
            // The arrow frames appear only when there is more than one page.
            if (pages > 1) {
              hud.drawFrameAt(g, dx + 85, dy + 165, 64);
              hud.drawFrameAt(g, dx + 85, dy + 190, 65);
            }
            break;
          }
          drawWrappedLabel(g, 1396, 225, 120, 20, 0, 16777215, 10, 0, 0);
          drawString(g, "<1/1>", 320, 253, 17, 0, 16777215);
          break;
        }
      default:
        break;
    }
    hud.drawModule(g, 121, dx - 24, dy + 0);
    hud.drawModuleFlipped(g, 121, dx + dw - 16, dy + 0, 2);
    hud.drawModuleFlipped(g, 121, dx - 24, dy + dh - 39, 1);
    hud.drawModuleFlipped(g, 121, dx + dw - 16, dy + dh - 39, 3);
    hud.drawFrameAt(g, dx + dw - 5, dy + dh - 38, 69);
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
    int tab = selections[region.selectionKey];
    listOffset = 0;
    // States 4, 5 and 6 rebuild the list of the current tab so that only one of the two panels is
    // active.
    if (region.state == 6 || region.state == 4 || region.state == 5) {
      switch (tab) {
        case 0:
          prepareLists();
          copyItemList(-1, buyList, slots[3]);
          buyPanel.active = true;
          sellPanel.active = false;
          sellList.reset();
          break;
        case 1:
          prepareLists();
          rebuildList(sellList);
          buyPanel.active = false;
          sellPanel.active = true;
          break;
        default:
          break;
      }
    }
    if (region.pressedItem >= 0) {
      switch (region.pressedItem) {
        case 0:
          if (buyList.count > 0) {
            buyPanel.open();
            prepareLists();
            copyItemList(-1, buyList, slots[3]);
            buyPanel.params[0] = 1;
            infoPanel.params[2] = 1;
            infoPanel.params[0] = getItemKind(buyList);
            infoPanel.params[1] = buyList.content.itemId;
            if (infoPanel.params[0] == 0) {
              // Kind 0 takes its description from string id + 100, and kind 2 from id + 472; other
              // kinds keep the old height.
              infoPanel.setContentHeight(layoutText(getString(buyList.content.itemId + 100), infoPanel.bounds[WIDTH], 1));
            }
            if (infoPanel.params[0] == 2) {
              infoPanel.setContentHeight(layoutText(getString(buyList.content.itemId + 472), infoPanel.bounds[WIDTH], 1));
            }
          }
          break;
        case 1:
          if (sellList.count > 0) {
            sellPanel.open();
            prepareLists();
            copyItemList(-1, sellList, slots[4]);
            sellPanel.params[0] = 1;
            infoPanel.params[2] = 1;
            infoPanel.params[0] = getItemKind(sellList);
            infoPanel.params[1] = sellList.content.itemId;
            if (infoPanel.params[0] == 0) {
              infoPanel.setContentHeight(layoutText(getString(sellList.content.itemId + 100), infoPanel.bounds[WIDTH], 1));
            }
            if (infoPanel.params[0] == 2) {
              infoPanel.setContentHeight(layoutText(getString(sellList.content.itemId + 472), infoPanel.bounds[WIDTH], 1));
            }
          }
          break;
        default:
          break;
      }
    } else if (buyPanel.pressedItem >= 0) {
      quantityPanel.count = 99;
      quantityPanel.titleId = 1476;
      quantityPanel.open();
      selections[quantityPanel.selectionKey] = 0;
      buyPanel.pressedItem = -1;
      // The buy price is scaled by resources[5] as a percentage, using integer division; e.g.
      // price 250 with 80 gives 200.
      tradePrice = getPrice(0, buyList.content.category, buyList.content.itemId) * resources[5] / 100;
    } else if (sellPanel.pressedItem >= 0) {
      // The sell quantity is capped at the amount held in the selected entry.
      quantityPanel.count = sellList.content.amount;
      quantityPanel.titleId = 1477;
      quantityPanel.open();
      selections[quantityPanel.selectionKey] = 0;
      sellPanel.pressedItem = -1;
      tradePrice = getPrice(1, sellList.content.category, sellList.content.itemId);
    } else if (quantityPanel.state == 1) {
      quantityPanel.state = 0;
      switch (quantityPanel.titleId) {
        case 1476:
          // The quantity selection is zero-based, so selection 0 buys one unit and the unit price
          // is multiplied by selection + 1.
          tradePrice *= selections[quantityPanel.selectionKey] + 1;
          // The purchase goes ahead only if resources[0] covers the total; otherwise message 1410
          // is shown and nothing changes.
          if (resources[0] >= tradePrice) {
            switch (buyList.params[0]) {
              case 0:
                addItem(buyList.content.itemId, buyList.content.category, selections[quantityPanel.selectionKey] + 1);
                break;
              case 1:
                addEquipment(buyList.content.itemId, buyList.content.category, selections[quantityPanel.selectionKey] + 1);
                break;
              case 2:
                addItem(buyList.content.itemId, buyList.content.category, selections[quantityPanel.selectionKey] + 1);
                break;
              default:
                break;
            }
            // Item 0 of category 2 is debited by the total, so the credit goes through the same
            // addItem path as goods.
            addItem(0, 2, -tradePrice);
            buyPanel.open();
            buyPanel.params[0] = 1;
            setMessage(messagePanel, 1437, 0);
            messagePanel.setDuration(20);
            break;
          }
          setMessage(messagePanel, 1410, 0);
          messagePanel.setDuration(20);
          break;
        case 1477:
          switch (sellList.params[0]) {
            case 0:
              addItem(sellList.content.itemId, sellList.content.category, -(selections[quantityPanel.selectionKey] + 1));
              break;
            case 1:
              addEquipment(sellList.content.itemId, sellList.content.category, -(selections[quantityPanel.selectionKey] + 1));
              break;
            case 2:
              addItem(sellList.content.itemId, sellList.content.category, -(selections[quantityPanel.selectionKey] + 1));
              break;
            default:
              break;
          }
          // The sell total is computed here from the unit price, unlike buying, where tradePrice
          // itself was already multiplied.
          addItem(0, 2, tradePrice * (selections[quantityPanel.selectionKey] + 1));
          rebuildList(sellList);
          // If nothing is left to sell, the sell panel stays closed and the info panel is hidden.
          if (slots[4].head != null) {
            sellPanel.open();
            sellPanel.params[0] = 1;
            infoPanel.params[0] = getItemKind(sellList);
            infoPanel.params[1] = sellList.content.itemId;
          } else {
            infoPanel.params[2] = 0;
          }
          quantityPanel.close();
          break;
        default:
          break;
      }
      // Setting -1 sends the next update into the quantityPanel.state == -1 branch, which reopens
      // the buy or sell panel.
      quantityPanel.state = -1;
    } else if (messagePanel.state == -1 && messagePanel.titleId == 1410 && gameFlags[3] > 0) {
      messagePanel.state = 0;
      Cell entry = Cell.obtain();
      entry.itemId = 2;
      entry.amount = 1;
      tutorialPanel.configure(52, 0, 0, 640, 360, false);
      tutorialPanel.content = entry;
      tutorialPanel.open();
    } else if (buyPanel.state != 4 && buyPanel.state != 5) {
      if (sellPanel.state != 4 && sellPanel.state != 5) {
        if (quantityPanel.state == -1) {
          quantityPanel.state = 0;
          switch (quantityPanel.titleId) {
            case 1476:
              buyPanel.params[0] = 1;
              buyPanel.open();
              break;
            case 1477:
              sellPanel.params[0] = 1;
              sellPanel.open();
              break;
            default:
              break;
          }
        } else if (buyPanel.state == -1) {
          buyPanel.state = 0;
          prepareLists();
          copyItemList(-1, buyList, slots[3]);
          infoPanel.params[2] = 0;
        } else if (sellPanel.state == -1) {
          sellPanel.state = 0;
          prepareLists();
          copyItemList(-1, sellList, slots[4]);
          infoPanel.params[2] = 0;
        } else if (region.state == -1) {
          region.close();
          if (region.restoreOnClose) {
            region.release();
            region.reset();
            restoreScreens();
          }
        }
      } else {
        sellPanel.params[0] = 1;
        sellPanel.open();
        infoPanel.params[0] = getItemKind(sellList);
        infoPanel.params[1] = sellList.content.itemId;
        if (infoPanel.params[0] == 0) {
          infoPanel.setContentHeight(layoutText(getString(sellList.content.itemId + 100), infoPanel.bounds[WIDTH], 1));
        }
        if (infoPanel.params[0] == 2) {
          infoPanel.setContentHeight(layoutText(getString(sellList.content.itemId + 472), infoPanel.bounds[WIDTH], 1));
        }
      }
    } else {
      buyPanel.params[0] = 1;
      buyPanel.open();
      infoPanel.params[0] = getItemKind(buyList);
      infoPanel.params[1] = buyList.content.itemId;
      if (infoPanel.params[0] == 0) {
        infoPanel.setContentHeight(layoutText(getString(buyList.content.itemId + 100), infoPanel.bounds[WIDTH], 1));
      }
      if (infoPanel.params[0] == 2) {
        infoPanel.setContentHeight(layoutText(getString(buyList.content.itemId + 472), infoPanel.bounds[WIDTH], 1));
      }
    }
  }

  // Positions the data stream at the start of the given chunk, reopening the file to seek backwards.
  static final boolean loadChunk(int chunkIndex) {
    boolean loaded = false;
    // Indices at or beyond chunkCount return false without touching the stream.
    if (chunkIndex < chunkCount) {
      long offset = 0L;
      // Offset of chunk N is the sum of chunkSizes[0..N], so chunkSizes[0] acts as a header length
      // before the first chunk; e.g. sizes {8, 100, 50} put chunk 1 at 108.
      for (int idx = 0; idx < chunkIndex + 1; ++idx) {
        offset += (long) chunkSizes[idx];
      }
      try {
        // No seek is done when the stream already sits at the offset, so consecutive chunks read
        // in order cost no extra I/O.
        if (offset != bytesRead) {
          if (offset - bytesRead > 0L) {
            // Forward moves skip only the gap; bytesRead ends up equal to offset, assuming skip
            // consumed the full amount.
            dataStream.skip(offset - bytesRead);
            long previous = bytesRead;
            bytesRead = offset - bytesRead + previous;
          } else {
            // The stream cannot move backwards, so reaching an earlier offset means closing,
            // reopening and skipping from the start of the file.
            releaseResources();
            openDataFile(dataFileName);
            dataStream.skip(offset);
            bytesRead = offset;
          }
        }
        return true;
      } catch (IOException e) {
        e.printStackTrace();
        return loaded;
      }
    }
    return loaded;
  }

  /**
   * Category 1 maps to kind 2; every other category maps to kind 0.
   */
  static int getItemKind(Widget list) {
    int kind = 0;
    switch (list.content.category) {
      case 1:
        kind = 2;
        break;
      default:
        break;
    }
    return kind;
  }

  static void drawStageInfo(GraphicsCanvas g, Widget region) {
    int dy = region.bounds[TOP];
    drawPanel(g, 16576718, 203, panelY + 2, 235, panelHeight - 4, 6, 12, 7);
    int stage = stageState[2];
    // Stage 0 swaps its name by portrait status 0 or 4; every other stage uses string stage +
    // 1303.
    String name = stage == 0 && portraits[stage].status == 0 ? getString(1361)
        : stage == 0 && portraits[stage].status == 4 ? getString(1365) : getString(stageState[2] + 1303);
    String line = name + getString(1455) + stageState[1];
    drawLabel(g, 1449, 320, dy + 5, 17, 0, 0);
    drawString(g, line, 320, dy + lineHeight, 17, 0, 0);
  }
}
