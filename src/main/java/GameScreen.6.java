import com.game.engine.ui.GraphicsCanvas;
import com.game.engine.ui.MenuItem;
import com.game.engine.ui.Renderer;
import java.io.DataInputStream;

public class GameScreen extends MenuItem implements Listener, Runnable {
    static Renderer renderOverride;
    static short sceneX;
    static int stateValue;
    static int mapWidth;
    static int[][] buildingData;
    static boolean wrapped;

    static AnimatedSprite selectedActor = null;
    static AnimatedSprite fallbackSprite = null;
    static int[] colorBuffer = new int[4];

    static AnimatedSprite[] actors = null;
    static AnimatedSprite hud = null;
    static AnimatedSprite[] activeMenu = null;
    static int[] resources = new int[9];

    static int controlId = -1;
    static int defaultControlId = -1;
    static int controlIndex = 0;
    static int[] slots = new int[36];
    static int hoverIndex2 = -1;

    /**
     * -999 clears the selection. Any other value is an index for spriteAt. An unknown index logs
     * an error and leaves the current selection and controlId untouched.
     */
    static void selectControl(int actorIndex) {
        controlId = actorIndex;
        if (actorIndex == -999) {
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
                // activeMenu must hold at least four entries here.
                for (int i = 0; i < 4; i++) {
                    if (activeMenu[i].attributes[14] == 1) {
                        activeMenu[i].animation = colorBuffer[3] + 8;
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

    static void paintPanel(GraphicsCanvas g, Widget widget) {
        int x = widget.bounds[0];
        int y = widget.bounds[1];
        int sizeX = widget.bounds[2];
        int sizeY = widget.bounds[3];

        Widget colWidget = widget.children[0];

        hud.drawPiecesAt(g, x + 60, y + 8, 28);
        hud.drawPiecesAt(g, x + 115, y + 20, 86);

        for (int i = 0; i < 3; i++) {
            drawFrame(g, 16576718, x + 172, (43 * i) + (y + 60), 75, 33, 6, 12, 7);
            hud.drawPiecesAt(g, x + 197, y + 55 + (43 * i), 88 + i);
        }
        drawNumber(g, 98, false, resources[6], x + 224, y + 71, 24);

        if (colWidget.building != null) {
            drawLabel(g, 1511 + buildingData[colWidget.building.buildingType][27],
                x + 209, y + 110, 17, 0, 0);
        }
        // The slot value plus 7 indexes the nine-entry resources array, so it has to be 0 or 1.
        drawNumber(g, 40, false, resources[slots[widget.slotIndex] + 7], x + 206, y + 159, 24);

        hud.draw(g, 30, x + 206, y + 159);
        drawNumber(g, 40, false, colWidget.price, x + 211, y + 159, 20);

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
     * box edge and an overlapping actor's hitbox, or -1 when nothing overlaps. Any other vector
     * searches the box itself and never sets a distance.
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
            AnimatedSprite colActor = actors[i];
            // Only actors whose attributes[1] is 1 count as obstacles.
            if (colActor.attributes[1] != 1) {
                continue;
            }

            if (rectsOverlap(searchX, searchY, searchW, searchH
                    , colActor.posX + colActor.hitBox[0]
                    , colActor.posY + colActor.hitBox[1]
                    , colActor.hitBox[2]
                    , colActor.hitBox[3])) {

                // The gap is measured edge to edge. With vector 0, y = 100 and an obstacle whose
                // bottom is at 90, the gap is 10. An actor already overlapping the box gives a
                // negative gap.
                switch (vector) {
                    case 0:
                        distance = y - (colActor.posY
                                + colActor.hitBox[1]
                                + colActor.hitBox[3]);
                        bestDistance = Math.max(bestDistance, distance);
                        break;
                    case 1:
                        distance = (colActor.posX + colActor.hitBox[0]) - (x + w);
                        bestDistance = Math.max(bestDistance, distance);
                        break;
                    case 2:
                        distance = (colActor.posY + colActor.hitBox[1]) - (y + h);
                        bestDistance = Math.max(bestDistance, distance);
                        break;
                    case 3:
                        distance = x - (colActor.posX + colActor.hitBox[0] + colActor.hitBox[2]);
                        bestDistance = Math.max(bestDistance, distance);
                        break;
                }

                // Keeps the largest gap seen so far, so the returned value does not depend on
                // actor order.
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
        hoverIndex2 = -1;
        wrapped = false;
        if (slots[arrayIndex] < maxLength) {
            if (hasOneFlag(keyIncrement)) {
                slots[arrayIndex]++;
                if (!cyclic) {
                    slots[arrayIndex] = Math.min(slots[arrayIndex], maxLength - 1);
                }
            } else if (hasOneFlag(keyDecrement)) {
                slots[arrayIndex]--;
                if (!cyclic) {
                    slots[arrayIndex] = Math.max(slots[arrayIndex], 0);
                }
            }
        }
        // Enter is read before the wrap below, so hoverIndex2 holds the value as it stood at that
        // point.
        if (hasOneFlag(keyEnter)) {
            hoverIndex2 = slots[arrayIndex];
            handleSelection();
        }

        if (cyclic && ((slots[arrayIndex] < 0) || slots[arrayIndex] >= maxLength)) {
            // Adding maxLength first makes -1 wrap to the last index. With maxLength 5, -1 becomes
            // 4 and 5 becomes 0.
            slots[arrayIndex] = (slots[arrayIndex] + maxLength) % maxLength;
            wrapped = true;
        }

        return slots[arrayIndex];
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

        int tileX = x / 16;
        int tileY = y / 16;

        int vector2 = (parallel ? 1 : 3) % 4;
        int frontline = vector + vector2;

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
                distance = Math.abs(y - searchY * 16);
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
                distance = Math.abs(x - searchX * 16);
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

                distance = Math.abs(y - searchY * 16);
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

                distance = Math.abs(x - searchX * 16);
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
    static int drawNumber(GraphicsCanvas g, int frame, boolean drawPlus, int value, int x, int y, int justify) {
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
    static int readValue(DataInputStream lis, int format) {
        int result = 0;
        try {
            switch (format) {
                case 0:
                    result = lis.readByte();
                    break;
                case 1:
                    result = lis.readShort();
                    break;
                case 2:
                    result = lis.readInt();
                    break;
                case 3:
                    result = lis.readUnsignedByte();
                    break;
                default:
                    result = lis.readUnsignedShort();
                    break;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return result;
    }

    /**
     * justify 0 gives the single-line width in pixels. justify 1 gives the wrapped height for
     * maxWidth. Any other justify returns 0.
     */
    static int measureText(String text, int maxWidth, int justify) {
        int result = 0;

        int len = text.length();

        switch (justify) {
            case 0:
                result = charWidth * len;
                break;
            case 1:
                int colSize = maxWidth / charWidth;
                // Counts lines by rounding len / colSize up. With colSize 10, len 25 gives 3
                // lines, len 20 gives 2 lines, and len 0 gives 0. maxWidth must be at least
                // charWidth, or colSize is 0.
                int extra = (len / colSize) + ((len % colSize != 0) ? 0 : -1);
                result = (1 + extra) * lineHeight;
                break;
        }

        return result;
    }

}
