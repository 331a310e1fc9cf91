/*
 * Draws a sprite from per-sheet animation tables, steps its animation timers, moves it in one of
 * several motion modes, and holds the stats, timed effects and skill list of a party member. The
 * static tables are shared by every instance and indexed by sheet: animStarts maps an animation to
 * a run of frame slots, and each slot gives a frame number, a duration and an x/y offset. A frame
 * number maps through frameStarts to four-short pieces in framePieces, and each piece names a
 * rectangle in sourceRects. update() runs movement first, then animation timing, then the linked
 * sprite. Drawing goes from drawPieces or drawPiecesAt through drawFrame. The tables must be
 * filled before any sprite with a sheet other than -1 animates or draws.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite
implements Listener {
    /**
     * Caps pathLength; path holds 64 shorts, which is 32 x/y points.
     */
    static final int MAX_PATH_STEPS = 32;
    public static final int MODE_NORMAL = 1;
    public static final int ACTION_HOLD = 4;
    /**
     * Four shorts per rectangle, read unsigned: top, left, width, height.
     */
    static short[][] sourceRects;
    /**
     * Four shorts per piece: source rectangle index (low byte used), y offset, x offset, and flip
     * bits (FLIP_X, FLIP_Y, and 4 for a rotated piece).
     */
    static short[][] framePieces;
    /**
     * Frame f's pieces occupy framePieces from frameStarts[f] up to frameStarts[f + 1], so each
     * sheet needs one more entry than it has frames.
     */
    static short[][] frameStarts;
    /**
     * Frame number for each animation slot, read as an unsigned byte.
     */
    static byte[][] frameIndexes;
    /**
     * Animation a owns slots animStarts[a] up to animStarts[a + 1]; equal neighbours mean an empty
     * animation.
     */
    static short[][] animStarts;
    /**
     * Ticks each slot stays on screen, read as an unsigned byte.
     */
    static byte[][] frameTimes;
    /**
     * Two signed bytes per slot, x offset at slot * 2 and y offset at slot * 2 + 1.
     */
    static byte[][] frameOffsets;
    static final byte FLIP_X = 1;
    static final byte FLIP_Y = 2;
    static final int ANIM_WALK = 6;
    static final int ANIM_IDLE = 4;
    public static final int DIR_NONE = 0;
    public static final int DIR_SOUTH = 2;
    public static final int DIR_EAST = 1;
    public static final int DIR_WEST = 4;
    public static final int PHASE_IDLE = 0;
    public static final int PHASE_MOVE = 1;
    public static final int PHASE_HOMING = 2;
    public static final int PHASE_RETURN = 3;
    public static final byte SIZE_SMALL = 0;
    public static final byte SIZE_LARGE = 1;
    int imageWidth;
    int imageHeight;
    /**
     * Positions and velocities are shorts, so the casts in the movement code wrap on overflow.
     */
    public short posX;
    public short posY;
    public short velX;
    public short velY;
    public short accX;
    public short accY;
    Image image;
    int targetX;
    int targetY;
    /**
     * Base values that computeStats scales percentage bonuses by, read at indices 3, 4, 7, 8, 9
     * and 12.
     */
    int[] stats;
    int[] equippedItems;
    /**
     * Indices 0 to 27 hold bonuses rebuilt by computeStats; 28 to 46 hold remaining durations of
     * timed effects, counted down by tickEffects.
     */
    int[] modifiers;
    int[] buffers;
    Cell skillList;
    /**
     * Pairs of ints grown by addWaypoint; motion mode 4 reads each pair as a formation value
     * followed by its weight.
     */
    int[] waypoints;
    short[] extraData;
    /**
     * FLIP_X and FLIP_Y bits that mirror the whole sprite when drawing and when computeBounds is
     * given them.
     */
    public int mirrorFlags;
    /**
     * Centre that motion mode 4 wanders around.
     */
    public short anchorX;
    public short anchorY;
    int animation;
    /**
     * Last walk animation set by moveWithCollision, so a repeat move in the same direction does
     * not reset the frame.
     */
    int lastAnimation;
    /**
     * Slot within the current animation; advanceFrame uses -1 to mean stopped.
     */
    int frameIndex;
    /**
     * Frame number resolved from frameIndexes; indexes frameStarts when drawing and sizing.
     */
    int frameNumber;
    int frameTimer;
    byte offsetX;
    byte offsetY;
    /**
     * When false, advanceAnimation sets finished at the last slot instead of wrapping to slot 0.
     */
    boolean looping = true;
    boolean finished = false;
    /**
     * 0 draws nothing; 1 draws regions of image and is set by setImage.
     */
    byte renderMode = 0;
    boolean paused = false;
    boolean highlighted = false;
    /**
     * Positioned, updated and drawn only while attributes[10] is above zero.
     */
    AnimatedSprite linked = null;
    public int stepSize = 16;
    public int scale = 1;
    int pointCount = 0;
    short[] path;
    int pathLength;
    int pathIndex;
    boolean pathDone;
    /**
     * Indices used here: 0 motion mode, 1 contact enable for mode 4, 6 and 9 a countdown that
     * re-enables 1, 8 the countdown's start value, 10 linked-sprite ticks, 14 the alternate walk
     * set, 15 skip collision.
     */
    short[] attributes;
    short[] savedBounds;
    /**
     * X offset, y offset, width and height of the collision box relative to posX/posY.
     */
    short[] hitBox;
    /**
     * Output of computeBounds as x, y, width, height; also scratch space while it runs.
     */
    short[] screenRect;
    int spriteId;
    /**
     * Index into the static tables; -1 makes setAnimationFrame and advanceAnimation do nothing
     * with frames.
     */
    int sheet;
    /**
     * Per party member value kept in the save (written and read with the party block).
     */
    int progress;

    /**
     * Allocates room for 32 path points and sets attributes[1] to 1, the same default
     * resetAttributes restores.
     */
    public AnimatedSprite() {
        this.highlighted = false;
        this.path = new short[64];
        this.pathLength = 0;
        this.pathIndex = 0;
        this.pathDone = false;
        this.attributes = new short[17];
        this.attributes[0] = 0;
        this.attributes[1] = 1;
        this.pointCount = 0;
        this.savedBounds = new short[4];
        this.hitBox = new short[4];
        this.screenRect = new short[4];
    }

    /**
     * A negative anim skips setAnimation, leaving the frame fields at zero.
     */
    public AnimatedSprite(int spriteId, int sheet, int anim) {
        this();
        this.spriteId = spriteId;
        this.sheet = sheet;
        if (anim >= 0) {
            this.setAnimation(anim);
        }
    }

    /**
     * setImage runs after the animation is set and switches renderMode to 1; it calls getWidth, so
     * image must not be null.
     */
    public AnimatedSprite(int spriteId, int sheet, int anim, Image image, boolean looping) {
        this(spriteId, sheet, anim);
        this.looping = looping;
        this.setImage(image);
    }

    /**
     * Moves 6 units per axis each tick toward the current path point, with clampToTarget stopping
     * exactly on it. From (0,0) toward (10,-20) the position goes (6,-6), (10,-12), (10,-18),
     * (10,-20), and only then does pathIndex advance. Returns true once the last point is reached,
     * and at once if pathDone is already set.
     */
    boolean stepPath() {
        boolean done;
        if (this.pathDone) {
            done = true;
        } else {
            short pointX = this.path[this.pathIndex * 2];
            short pointY = this.path[this.pathIndex * 2 + 1];
            this.targetX = pointX;
            this.targetY = pointY;
            if (pointX >= this.posX) {
                this.velX = 6;
            } else {
                this.velX = -6;
            }
            if (pointY >= this.posY) {
                this.velY = 6;
            } else {
                this.velY = -6;
            }
            this.clampToTarget();
            if (this.posX == pointX && this.posY == pointY) {
                ++this.pathIndex;
                if (this.pathIndex >= this.pathLength) {
                    // On reaching the last point, a walk animation 4 to 7 (or the alternate 12
                    // to 15) drops to the matching standing animation four below it.
                    if (this.animation >= 4 && this.animation <= 7 || this.animation >= 12 && this.animation <= 15) {
                        int dir = this.animation - 4;
                        this.setAnimation(dir);
                        // lastAnimation is updated too, so moveWithCollision's later turn check
                        // compares against the standing animation.
                        this.lastAnimation = dir;
                    }
                    return true;
                }
            }
            // Walk animations are 4 to 7, in the same order as the directions directionTo returns.
            // When attribute 14 is 1 they shift by 8, to the alternate walk set 12 to 15.
            int anim = GameScreen.directionTo(this.posX, this.posY, pointX, pointY) + 4;
            if (this.attributes[14] == 1) {
                anim += 8;
            }
            if (this.animation != anim) {
                if (this.animation >= 4 && this.animation <= 7) {
                    // While already walking, the current slot is kept so a turn continues the
                    // stride; setAnimationFrame wraps it to the new animation's length.
                    this.setAnimationAt(anim, this.frameIndex);
                } else {
                    this.setAnimation(anim);
                }
            }
            done = false;
        }
        return done;
    }

    /**
     * The copy gets its own extraData, savedBounds and hitBox arrays. animation is assigned
     * without resolving frame data, so frameNumber stays 0 until setAnimation or advanceAnimation
     * runs on the copy.
     */
    AnimatedSprite spawnCopy(int x, int y, int flags, int anim) {
        AnimatedSprite copy = new AnimatedSprite();
        copy.spriteId = this.spriteId;
        copy.mirrorFlags |= flags;
        copy.sheet = this.sheet;
        copy.animation = anim;
        copy.posX = (short)x;
        copy.posY = (short)y;
        int length = this.extraData.length;
        if (length > 0) {
            copy.extraData = new short[length];
            System.arraycopy(this.extraData, 0, copy.extraData, 0, length);
        }
        copy.savedBounds = new short[4];
        copy.hitBox = new short[4];
        System.arraycopy(this.savedBounds, 0, copy.savedBounds, 0, 4);
        System.arraycopy(this.hitBox, 0, copy.hitBox, 0, 4);
        return copy;
    }

    protected void dispose() {
        this.releaseResources();
    }

    /**
     * Each step is measured from the last queued point, or from the current position when the path
     * is empty. From (100,100), direction 1 with 32 gives (132,100), then direction 2 with 16
     * gives (132,116). Any other direction repeats the previous point, and calls are ignored once
     * 32 points are stored.
     */
    void addPathStep(byte dir, short dist) {
        short pointX;
        short pointY;
        if (this.pathLength == 0) {
            pointX = this.posX;
            pointY = this.posY;
        } else {
            pointX = this.path[(this.pathLength - 1) * 2];
            pointY = this.path[(this.pathLength - 1) * 2 + 1];
        }
        if (this.pathLength < MAX_PATH_STEPS) {
            switch (dir) {
                case 0: {
                    pointY = (short)(pointY - dist);
                    break;
                }
                case 1: {
                    pointX = (short)(pointX + dist);
                    break;
                }
                case 2: {
                    pointY = (short)(pointY + dist);
                    break;
                }
                case 3: {
                    pointX = (short)(pointX - dist);
                }
            }
            this.path[this.pathLength * 2] = pointX;
            this.path[this.pathLength * 2 + 1] = pointY;
            ++this.pathLength;
        }
    }

    /**
     * The colour comes from column 19 of the skill's table row, and the insert passes the literal
     * 6 together with the value.
     */
    void learnSkill(int skillId, int value) {
        int color = gradeColors[GameScreen.skillTable[skillId][19]];
        this.skillList = Cell.insertValue(this.skillList, skillId, 6, value, color);
    }

    /**
     * Saves the current animation in lastAnimation first; when directionTo gives -1 the animation
     * is left unchanged.
     */
    void applyAnimOffset(int destX, int destY, int offset) {
        this.lastAnimation = this.animation;
        int dir = GameScreen.directionTo(this.posX, this.posY, destX, destY);
        if (dir != -1) {
            this.setAnimation(dir + offset);
        }
    }

    /**
     * Directions are 0 up, 1 right, 2 down, 3 left. newX/newY is the leading edge of the hit box
     * after the move and is used only for the map-bounds check. steps is the number of 16-unit
     * spans along that edge. For a box 40 wide it is 3, so the probe loop samples edge offsets 0,
     * 16, 32 and 40, the last one clipped by Math.min.
     */
    void moveWithCollision(int dir, int dist, boolean checkSlide) {
        short origX = this.posX;
        short origY = this.posY;
        int steps = 0;
        int newX = -1;
        int newY = -1;
        int resultX = origX;
        int resultY = origY;
        int resultDist = dist;
        switch (dir) {
            case 0: {
                steps = GameScreen.divideRoundUp(this.hitBox[3], 16);
                newX = this.posX + this.hitBox[0];
                newY = this.posY + this.hitBox[1] - dist;
                break;
            }
            case 1: {
                steps = GameScreen.divideRoundUp(this.hitBox[2], 16);
                newX = this.posX + this.hitBox[0] + dist + this.hitBox[2];
                newY = this.posY + this.hitBox[1];
                break;
            }
            case 2: {
                steps = GameScreen.divideRoundUp(this.hitBox[3], 16);
                newX = this.posX + this.hitBox[0];
                newY = this.posY + this.hitBox[1] + dist + this.hitBox[3];
                break;
            }
            case 3: {
                steps = GameScreen.divideRoundUp(this.hitBox[2], 16);
                newX = this.posX + this.hitBox[0] - dist;
                newY = this.posY + this.hitBox[1];
            }
        }
        // A destination outside the map leaves position and animation untouched.
        if (!GameScreen.isOutsideMap(newX, newY)) {
            // 0: free move, 1: shortened at a tile edge, 2: stopped by an obstacle
            int mode;
            int obstacle = Integer.MAX_VALUE;
            // With attributes[15] nonzero the sprite moves the full distance with no obstacle
            // checks.
            if (this.attributes[15] == 0) {
                obstacle = GameScreen.findObstacleDistance(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir, dist);
                // A negative result means no obstacle was found. The move is then limited by the
                // smallest free distance clampMove reports at any edge sample.
                if (obstacle < 0) {
                    mode = 0;
                    for (int step = 0; step <= steps; ++step) {
                        switch (dir) {
                            case 0: {
                                int free = GameScreen.clampMove(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1], dir, dist);
                                if (free < resultDist) {
                                    resultDist = free;
                                    mode = 1;
                                }
                                resultY = this.posY - resultDist;
                                break;
                            }
                            case 1: {
                                int free = GameScreen.clampMove(this.posX + this.hitBox[0] + this.hitBox[2], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist);
                                if (free < resultDist) {
                                    resultDist = free;
                                    mode = 1;
                                }
                                resultX = this.posX + resultDist;
                                break;
                            }
                            case 2: {
                                int free = GameScreen.clampMove(this.posX + Math.min(step * 16, this.hitBox[2]) + this.hitBox[0], this.posY + this.hitBox[1] + this.hitBox[3], dir, dist);
                                if (free < resultDist) {
                                    resultDist = free;
                                    mode = 1;
                                }
                                resultY = this.posY + resultDist;
                                break;
                            }
                            case 3: {
                                int free = GameScreen.clampMove(this.posX + this.hitBox[0], this.posY + Math.min(step * 16, this.hitBox[3]) + this.hitBox[1], dir, dist);
                                if (free < resultDist) {
                                    resultDist = free;
                                    mode = 1;
                                }
                                resultX = this.posX - resultDist;
                            }
                        }
                    }
                } else {
                    // In this mode resultDist stays equal to dist, so the slide step below does
                    // not run after a hard stop.
                    mode = 2;
                }
            } else {
                switch (dir) {
                    case 0: {
                        resultY = this.posY - dist;
                        break;
                    }
                    case 1: {
                        resultX = this.posX + dist;
                        break;
                    }
                    case 2: {
                        resultY = this.posY + dist;
                        break;
                    }
                    case 3: {
                        resultX = this.posX - dist;
                    }
                }
                mode = 0;
            }
            switch (mode) {
                case 0: 
                case 1: {
                    this.posX = (short)resultX;
                    this.posY = (short)resultY;
                    break;
                }
                case 2: {
                    switch (dir) {
                        case 0: {
                            // The sprite advances exactly the distance findObstacleDistance
                            // reported, stopping flush against the obstacle.
                            this.posY -= obstacle;
                            break;
                        }
                        case 1: {
                            this.posX = (short)(obstacle + this.posX);
                            break;
                        }
                        case 2: {
                            this.posY = (short)(obstacle + this.posY);
                            break;
                        }
                        case 3: {
                            this.posX -= obstacle;
                        }
                    }
                }
            }
            // Walk animation for the move direction, 4 to 7, shifted by 8 to the alternate set
            // when attributes[14] is 1.
            int turnAnim = 0;
            switch (dir) {
                case 0: {
                    turnAnim = 4;
                    break;
                }
                case 1: {
                    turnAnim = 5;
                    break;
                }
                case 2: {
                    turnAnim = 6;
                    break;
                }
                case 3: {
                    turnAnim = 7;
                }
            }
            if (this.attributes[14] == 1) {
                turnAnim += 8;
            }
            if (turnAnim != this.lastAnimation) {
                // setAnimationAt keeps the current slot, so consecutive moves keep the stride
                // going.
                this.setAnimationAt(turnAnim, this.frameIndex);
                this.lastAnimation = turnAnim;
            }
            // Only a shortened move triggers a slide. The remaining distance is moved once in the
            // direction pickDirection chooses, and the nested call passes false so the recursion
            // stops after one level.
            if (resultDist != dist && checkSlide) {
                this.moveWithCollision(GameScreen.pickDirection(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], dir), dist - resultDist, false);
            }
        }
    }

    /**
     * Draws only while attributes[10] is positive; notifyLinked counts that down.
     */
    void drawLinked(Graphics canvas, int x, int y) {
        if (this.attributes[10] > 0 && this.linked != null) {
            this.linked.drawPieces(canvas, x, y);
        }
    }

    void draw(Graphics canvas, int index, int x, int y) {
        this.drawFrame(canvas, index, x, y, 0);
    }

    /**
     * index is a sourceRects entry, not a frame number. transform takes MIDP Sprite transform
     * values, and anchor 20 is TOP | LEFT, so x, y is the region's top-left corner.
     */
    void drawFrame(Graphics canvas, int index, int x, int y, int transform) {
        switch (this.renderMode) {
            case 1: {
                Image img = this.image;
                short[] pieces = framePieces[this.sheet];
                short[] rects = sourceRects[this.sheet];
                int base = index << 2;
                int left = rects[base + 1] & 0xFFFF;
                int top = rects[base + 0] & 0xFFFF;
                int width = rects[base + 2] & 0xFFFF;
                int height = rects[base + 3] & 0xFFFF;
                // A rectangle reaching past the image edge is trimmed to fit, and one with no
                // width or height left is not drawn.
                if (left + width > this.imageWidth) {
                    width = this.imageWidth - left;
                }
                if (top + height > this.imageHeight) {
                    height = this.imageHeight - top;
                }
                if (width > 0 && height > 0) {
                    canvas.drawRegion(img, left, top, width, height, transform, x, y, 20);
                }
                // The clip is reset to the full 640 by 360 area after each draw.
                canvas.setClip(0, 0, 640, 360);
                break;
            }
            case 0: {
            }
        }
    }

    /**
     * Caches the image size for the trimming in drawFrame and drawPieces.
     */
    public void setImage(Image image) {
        this.renderMode = 1;
        this.image = image;
        this.imageWidth = image.getWidth();
        this.imageHeight = image.getHeight();
    }

    void advanceFrame(boolean force) {
        // A frame index of -1 marks the animation as stopped. Without force, running past the last
        // frame stops it there; with force, the animation starts again at its first frame.
        if (this.frameIndex != -1 || force) {
            ++this.frameIndex;
            short start = animStarts[this.sheet][this.animation];
            int len = animStarts[this.sheet][this.animation + 1] - start;
            if (this.frameIndex >= len) {
                this.frameIndex = -1;
                if (!force) {
                    return;
                }
                this.frameIndex = 0;
            }
            this.frameNumber = frameIndexes[this.sheet][this.frameIndex + start] & 0xFF;
            this.frameTimer = frameTimes[this.sheet][this.frameIndex + start] & 0xFF;
            // Shift binds looser than addition, so this reads index (frameIndex + start) * 2, the
            // x half of the slot's offset pair.
            this.offsetX = frameOffsets[this.sheet][this.frameIndex + start << 1];
            this.offsetY = frameOffsets[this.sheet][(start + this.frameIndex << 1) + 1];
        }
    }

    /**
     * Writes the right and bottom edges (x + width, y + height) into slots 2 and 3, not the width
     * and height.
     */
    public void getFrameRect(int[] rect, int index, int x, int y) {
        int base = index << 2;
        rect[0] = x;
        rect[1] = y;
        rect[2] = sourceRects[this.sheet][base + 2] + x;
        rect[3] = sourceRects[this.sheet][base + 3] + y;
    }

    /**
     * Fills bounds with the piece's x offset, y offset and its source rectangle's width and
     * height, for the index-th piece of the given frame.
     */
    public void getPieceBounds(short[] bounds, int index, int frame) {
        short[] pieces = framePieces[this.sheet];
        int pieceBase = frameStarts[this.sheet][frame] + index * 4;
        short piece = pieces[pieceBase + 0];
        short[] rects = sourceRects[this.sheet];
        bounds[0] = pieces[pieceBase + 2];
        bounds[1] = pieces[pieceBase + 1];
        int rectBase = piece * 4;
        bounds[2] = rects[rectBase + 2];
        bounds[3] = rects[rectBase + 3];
    }

    /**
     * Zeroes every attribute, including the motion mode, then restores attributes[1] to 1.
     */
    void resetAttributes() {
        for (int i = 0; i < this.attributes.length; ++i) {
            this.attributes[i] = 0;
        }
        this.attributes[1] = 1;
    }

    void setAnimationAt(int anim, int frame) {
        this.setAnimationFrame(anim, frame, this.posX, this.posY);
    }

    /**
     * The position is set even when the sheet is -1 or the animation is empty; those cases leave
     * the frame state as it was. frame wraps by the animation length, so frame 5 in a 4-slot
     * animation picks slot 1. Clearing finished lets advanceAnimation run a stopped non-looping
     * animation again.
     */
    void setAnimationFrame(int anim, int frame, int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
        if (this.sheet != -1) {
            short start = animStarts[this.sheet][anim];
            int len = animStarts[this.sheet][anim + 1] - start;
            if (len != 0) {
                int idx = frame % len;
                this.frameNumber = frameIndexes[this.sheet][start + idx] & 0xFF;
                this.frameTimer = frameTimes[this.sheet][start + idx] & 0xFF;
                this.offsetX = frameOffsets[this.sheet][start + idx << 1];
                this.offsetY = frameOffsets[this.sheet][(start + idx << 1) + 1];
                this.frameIndex = idx;
                this.animation = anim;
                this.finished = false;
            }
        }
    }

    /**
     * x and y are the camera origin subtracted from the sprite's position. Each piece is placed at
     * position plus slot offset plus piece offset. Whole-sprite mirroring negates the piece offset
     * and toggles that flip bit in the piece. For posX 100, camera 0, offsetX 2 and piece x offset
     * 10, drawX is 112, or 92 with FLIP_X set.
     */
    void drawPieces(Graphics canvas, int x, int y) {
        int dx = this.posX - x;
        int dy = this.posY - y;
        Image img = null;
        switch (this.renderMode) {
            case 1: {
                img = this.image;
            }
            case 0: {
            }
        }
        if (img != null) {
            // Image size is read again on every draw, so a changed image is picked up.
            this.imageWidth = img.getWidth();
            this.imageHeight = img.getHeight();
            int srcLeft = 0;
            int srcTop = 0;
            int srcW = 0;
            int srcH = 0;
            short[] pieces = framePieces[this.sheet];
            short start = frameStarts[this.sheet][this.frameNumber];
            short end = frameStarts[this.sheet][this.frameNumber + 1];
            short[] rects = sourceRects[this.sheet];
            for (int idx = start; idx < end; idx += 4) {
                int rectIdx = pieces[idx] & 0xFF;
                int flipBits = pieces[idx + 3] & 0xFF;
                switch (this.renderMode) {
                    case 1: {
                        int rectBase = rectIdx << 2;
                        srcTop = 0xFFFF & rects[rectBase];
                        srcLeft = 0xFFFF & rects[rectBase + 1];
                        srcW = rects[rectBase + 2] & 0xFFFF;
                        srcH = rects[rectBase + 3] & 0xFFFF;
                    }
                    case 0: {
                    }
                }
                int px = dx + this.offsetX;
                int py = dy + this.offsetY;
                int drawX;
                if ((this.mirrorFlags & FLIP_X) != 0) {
                    drawX = px - pieces[idx + 2];
                    flipBits ^= FLIP_X;
                } else {
                    drawX = px + pieces[idx + 2];
                }
                int drawY;
                if ((this.mirrorFlags & FLIP_Y) != 0) {
                    drawY = py - pieces[idx + 1];
                    flipBits ^= FLIP_Y;
                } else {
                    drawY = pieces[idx + 1] + py;
                }
                // rotated pieces swap width and height when anchored
                if ((flipBits & 4) != 0) {
                    if ((flipBits & FLIP_X) == 0) {
                        drawX -= srcH;
                    }
                    if ((flipBits & FLIP_Y) != 0) {
                        drawY -= srcW;
                    }
                }
                int orient = 0;
                // Flip bits map to MIDP transforms: FLIP_X alone to a horizontal mirror (2),
                // FLIP_Y alone to mirror plus 180-degree rotation (1), which is a vertical flip,
                // and both to a 180-degree rotation (3). Any other value, including those with bit
                // 4, draws untransformed.
                switch (flipBits) {
                    case 1: {
                        orient = 2;
                        break;
                    }
                    case 2: {
                        orient = 1;
                        break;
                    }
                    case 3: {
                        orient = 3;
                    }
                }
                switch (this.renderMode) {
                    case 1: {
                        if (srcLeft + srcW > this.imageWidth) {
                            srcW = this.imageWidth - srcLeft;
                        }
                        if (srcTop + srcH > this.imageHeight) {
                            srcH = this.imageHeight - srcTop;
                        }
                        // The break leaves only the inner switch, so an empty piece is skipped and
                        // the loop moves to the next piece.
                        if (srcW <= 0 || srcH <= 0) break;
                        this.drawFrame(canvas, rectIdx, drawX, drawY, orient);
                    }
                    case 0: {
                    }
                }
            }
        }
    }

    /**
     * Unlike drawPieces, x and y are the screen position itself, the frame is given by the caller,
     * and rotated pieces get no anchoring shift.
     */
    void drawPiecesAt(Graphics canvas, int x, int y, int frame) {
        Image img;
        if (this.renderMode != 0 && this.renderMode == 1) {
            img = this.image;
        }
        short[] pieces = framePieces[this.sheet];
        short start = frameStarts[this.sheet][frame];
        short end = frameStarts[this.sheet][frame + 1];
        short[] rects = sourceRects[this.sheet];
        for (int idx = start; idx < end; idx += 4) {
            int rectIdx = pieces[idx] & 0xFF;
            int flipBits = pieces[idx + 3] & 0xFF;
            int px = x + this.offsetX;
            int py = y + this.offsetY;
            int drawX;
            if ((this.mirrorFlags & FLIP_X) != 0) {
                drawX = px - pieces[idx + 2];
                flipBits ^= FLIP_X;
            } else {
                drawX = pieces[idx + 2] + px;
            }
            int drawY;
            if ((this.mirrorFlags & FLIP_Y) != 0) {
                drawY = py - pieces[idx + 1];
                flipBits ^= FLIP_Y;
            } else {
                drawY = py + pieces[idx + 1];
            }
            int orient = 0;
            switch (flipBits) {
                case 1: {
                    orient = 2;
                    break;
                }
                case 2: {
                    orient = 1;
                    break;
                }
                case 3: {
                    orient = 3;
                }
            }
            if (this.renderMode == 0) continue;
            this.drawFrame(canvas, rectIdx, drawX, drawY, orient);
        }
        canvas.setClip(0, 0, 640, 360);
    }

    /**
     * Drops the references this sprite holds; attributes becomes null, so update, drawLinked and
     * collidesWith must not run on it afterwards.
     */
    void releaseResources() {
        if (this.waypoints != null) {
            this.waypoints = null;
        }
        if (this.linked != null) {
            this.linked = null;
        }
        if (this.attributes != null) {
            this.attributes = null;
        }
        if (this.modifiers != null) {
            this.modifiers = null;
        }
        if (this.skillList != null) {
            // Children are released before the skill list's head cell itself.
            this.releaseChildren();
            this.skillList.release();
            this.skillList = null;
        }
        if (this.image != null) {
            this.image = null;
        }
    }

    public void setPosition(int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
    }

    /**
     * Recomputes screenRect for the current frame without mirroring. It is then tested against the
     * given rectangle in the x, y, width, height form that rectsOverlap is given elsewhere in this
     * class.
     */
    boolean collidesWith(int x1, int y1, int x2, int y2) {
        this.computeBounds(this.frameNumber, this.posX, this.posY, 0);
        return GameScreen.rectsOverlap(x1, y1, x2, y2, this.screenRect[0], this.screenRect[1], this.screenRect[2], this.screenRect[3]);
    }

    /**
     * The head cell of skillList is not counted, matching releaseChildren, which treats the head
     * apart from its children.
     */
    int knownSkillCount() {
        return this.skillList.size() - 1;
    }

    void setAttr(int field, int value) {
        this.attributes[field] = (short)value;
    }

    void setAnimation(int anim) {
        this.setAnimationFrame(anim, 0, this.posX, this.posY);
    }

    /**
     * Centres the box on the position. A width of 5 gives an x offset of -2, so the box spans from
     * -2 to 3.
     */
    void setHitSize(int width, int height) {
        this.hitBox[0] = (short)(- (width >> 1));
        this.hitBox[1] = (short)(- (height >> 1));
        this.hitBox[2] = (short)width;
        this.hitBox[3] = (short)height;
    }

    /**
     * Builds the union of all piece rectangles, starting from an empty box at the origin, so the
     * origin stays inside it. Pieces (-8,-16,16,16) and (4,0,10,8) give left -8, top -16, width
     * 22, height 24. With FLIP_X the box is reflected about x, giving x - 14 instead of x - 8. A
     * frame with no pieces leaves all four values at 0.
     */
    public void computeBounds(int frame, int x, int y, int flags) {
        int count = this.getPieceCount(frame);
        this.screenRect[0] = 0;
        this.screenRect[1] = 0;
        this.screenRect[2] = 0;
        this.screenRect[3] = 0;
        if (count > 0) {
            int idx = 0;
            int left = 0;
            int top = 0;
            int width = 0;
            int height = 0;
            while (idx < count) {
                this.getPieceBounds(this.screenRect, idx, frame);
                int minLeft = Math.min(left, this.screenRect[0]);
                int minTop = Math.min(top, this.screenRect[1]);
                width = Math.max(left + width, this.screenRect[0] + this.screenRect[2]) - minLeft;
                height = Math.max(top + height, this.screenRect[1] + this.screenRect[3]) - minTop;
                left = minLeft;
                top = minTop;
                ++idx;
            }
            int newX = (flags & FLIP_X) != 0 ? x - (left + width) : x + left;
            int newY = (flags & FLIP_Y) != 0 ? y - (top + height) : y + top;
            this.screenRect[0] = (short)newX;
            this.screenRect[1] = (short)newY;
            this.screenRect[2] = (short)width;
            this.screenRect[3] = (short)height;
        }
    }

    /**
     * Returns the frame number at the given slot of an animation; the slot is not checked against
     * the animation length.
     */
    int getFrameId(int anim, int index) {
        short start = animStarts[this.sheet][anim];
        return frameIndexes[this.sheet][start + index] & 0xFF;
    }

    /**
     * next is read before unlink so the walk can continue after the cell is detached.
     */
    void releaseChildren() {
        Cell child = this.skillList.next;
        while (child != null) {
            Cell next = child.next;
            child.unlink();
            child.release();
            child = next;
        }
    }

    /**
     * While a walk direction is held, moves 6 units, or 12 with the alternate walk set, and allows
     * a slide. Otherwise a walk animation 4 to 7 drops to its standing animation, and
     * lastAnimation is set to that standing id.
     */
    void resetState() {
        this.paused = false;
        if (GameScreen.walkDirection >= 0) {
            this.moveWithCollision(GameScreen.walkDirection, this.attributes[14] == 1 ? 12 : 6, true);
        } else if (this.animation >= 4 && this.animation <= 7) {
            this.setAnimation(this.animation - 4);
            this.lastAnimation = this.animation;
            this.looping = true;
        }
    }

    /**
     * Storage starts at three pairs and grows by two pairs when full; adding a fourth point grows
     * the array from 6 to 10 ints.
     */
    void addWaypoint(int x, int y) {
        if (this.waypoints == null) {
            this.waypoints = new int[6];
        }
        if (this.waypoints.length <= this.pointCount * 2) {
            int[] grown = new int[this.waypoints.length + 4];
            for (int i = 0; i < this.waypoints.length; ++i) {
                grown[i] = this.waypoints[i];
            }
            this.waypoints = null;
            this.waypoints = grown;
        }
        this.waypoints[this.pointCount * 2] = x;
        this.waypoints[this.pointCount * 2 + 1] = y;
        ++this.pointCount;
    }

    /**
     * Order matters: movement runs first, so the animation and the linked sprite see this tick's
     * position. When the countdown in attributes[9] reaches 0, attributes[1] returns to 1, which
     * lets motion mode 4 detect contact again.
     */
    void update() {
        this.updateState();
        this.advanceAnimation();
        this.notifyLinked();
        if (this.attributes[6] == 1 && this.attributes[9] != 0) {
            this.attributes[9]--;
            if (this.attributes[9] <= 0) {
                this.attributes[1] = 1;
            }
        }
    }

    /**
     * Each axis moves by its velocity but stops on the target; a zero velocity takes the Math.min
     * branch.
     */
    void clampToTarget() {
        if (this.velX >= 0) {
            this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
        } else {
            this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
        }
        if (this.velY >= 0) {
            this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
        } else {
            this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
        }
    }

    /**
     * Returns -1 when no image is drawn, in renderMode 0 or with a null image; otherwise the
     * rectangle's unsigned width.
     */
    public int getFrameWidth(int index) {
        return (this.renderMode != 0 ? this.image : null) != null ? sourceRects[this.sheet][(index << 2) + 2] & 0xFFFF : -1;
    }

    public int getFrameHeight(int index) {
        return (this.renderMode != 0 ? this.image : null) != null ? sourceRects[this.sheet][(index << 2) + 3] & 0xFFFF : -1;
    }

    void updateState() {
        // attributes[0] picks the motion mode. 0 is free motion, where position uses the old
        // velocity before acceleration is added. 1 follows the queued path. 2 glides to a target
        // and stops. 4 wanders and chases the selected actor. 5 glides to a target without
        // stopping.
        switch (this.attributes[0]) {
            case 0: {
                this.posX += this.velX;
                this.posY += this.velY;
                this.velX += this.accX;
                this.velY += this.accY;
                break;
            }
            case 1: {
                // When the path ends, the mode returns to 0 with all motion zeroed and the point
                // list emptied, and pathDone stays set.
                if (this.stepPath()) {
                    this.pathDone = true;
                    this.attributes[0] = 0;
                    this.pathLength = 0;
                    this.pathIndex = 0;
                    this.velX = 0;
                    this.velY = 0;
                    this.accX = 0;
                    this.accY = 0;
                }
                break;
            }
            case 2: {
                if (this.velX >= 0) {
                    this.posX = (short)Math.min(this.targetX, this.posX + this.velX);
                } else {
                    this.posX = (short)Math.max(this.targetX, this.posX + this.velX);
                }
                if (this.velY >= 0) {
                    this.posY = (short)Math.min(this.targetY, this.posY + this.velY);
                } else {
                    this.posY = (short)Math.max(this.targetY, this.posY + this.velY);
                }
                if (this.posX != this.targetX || this.posY != this.targetY) break;
                this.attributes[0] = 0;
                this.velX = 0;
                this.velY = 0;
                this.accX = 0;
                this.accY = 0;
                // Only sheets 0 to 3 drop from walking to standing on arrival.
                if (this.sheet < 0 || this.sheet > 3) break;
                // A walk animation, 4 to 7 or the alternate 12 to 15, drops to the standing one
                // four below it.
                if (this.animation >= 4 && this.animation <= 7 || this.animation >= 12 && this.animation <= 15) {
                    this.setAnimation(this.animation - 4);
                }
                break;
            }
            case 4: {
                // follow the selected actor when it is near; on contact pick a weighted waypoint entry
                if (this.attributes[1] == 1 && GameScreen.selectedActor != null && GameScreen.selectedActor.attributes[14] != 1 && (GameScreen.selectedActor.posX > this.posX - 50 && GameScreen.selectedActor.posX < this.posX + 50 && GameScreen.selectedActor.posY > this.posY - 50 && GameScreen.selectedActor.posY < this.posY + 50)) {
                    if (this.posX != GameScreen.selectedActor.posX) {
                        this.posX = (short)(this.posX + (GameScreen.selectedActor.posX - this.posX > 0 ? 8 : -8));
                    }
                    if (this.posY != GameScreen.selectedActor.posY) {
                        this.posY = (short)(this.posY + (GameScreen.selectedActor.posY - this.posY > 0 ? 8 : -8));
                    }
                    if (GameScreen.selectedActor.attributes[15] == 0 && GameScreen.rectsOverlap(this.posX + this.hitBox[0], this.posY + this.hitBox[1], this.hitBox[2], this.hitBox[3], GameScreen.selectedActor.posX + GameScreen.selectedActor.hitBox[0], GameScreen.selectedActor.posY + GameScreen.selectedActor.hitBox[1], GameScreen.selectedActor.hitBox[2], GameScreen.selectedActor.hitBox[3])) {
                        // Weighted pick over the waypoint weights. With weights 3 and 1, a roll of
                        // 2 gives 2 - 3 = -1 and picks entry 0. A roll of 4 gives 1 after the
                        // first weight and 0 after the second, so it picks entry 1. If no entry
                        // brings the roll to 0 or below, the last entry is used.
                        int total = 0;
                        for (int k = 0; k < this.pointCount; ++k) {
                            total += this.waypoints[k * 2 + 1];
                        }
                        int roll = GameScreen.randomInRange(0, total);
                        int chosen = this.pointCount - 1;
                        for (int k = 0; k < this.pointCount; ++k) {
                            roll -= this.waypoints[k * 2 + 1];
                            if (roll <= 0) {
                                chosen = k;
                                break;
                            }
                        }
                        // Once encounterPending is set, later contacts do not overwrite
                        // pendingFormation.
                        if (!GameScreen.encounterPending) {
                            GameScreen.pendingFormation = this.waypoints[chosen * 2];
                            // Contact turns itself off and loads the countdown from attributes[8];
                            // update re-enables it when the countdown ends.
                            this.attributes[1] = 0;
                            this.attributes[9] = this.attributes[8];
                        }
                        GameScreen.encounterPending = true;
                    }
                    break;
                }
                this.clampToTarget();
                if (this.posX != this.targetX || this.posY != this.targetY) break;
                int tx;
                int ty;
                int distToPos;
                int distToAnchor;
                // Draws points within 32 units of the anchor until one lies within 16 units
                // (squared distance below 256) of the current position or of the anchor.
                do {
                    tx = this.anchorX + GameScreen.randomInRange(-32, 32);
                    ty = this.anchorY + GameScreen.randomInRange(-32, 32);
                    distToPos = GameScreen.distanceSquared(tx, ty, this.posX, this.posY);
                    distToAnchor = GameScreen.distanceSquared(tx, ty, this.anchorX, this.anchorY);
                } while (distToPos >= 256 && distToAnchor >= 256);
                int steps = GameScreen.randomInRange(4, 8);
                this.targetX = tx;
                this.targetY = ty;
                // Velocity is the distance divided by 4 to 8 ticks, rounded up, so a 20-unit gap
                // over 4 ticks moves 5 per tick. clampToTarget then stops it exactly on the point.
                this.velX = (short)GameScreen.divideRoundUp(this.targetX - this.posX, steps);
                this.velY = (short)GameScreen.divideRoundUp(this.targetY - this.posY, steps);
                this.accX = 0;
                this.accY = 0;
                break;
            }
            case 5: {
                // Mode 5 only glides; arriving at the target changes no state.
                if (this.posX == this.targetX && this.posY == this.targetY) {
                    int roll = GameScreen.randomInRange(0, 2);
                }
                this.clampToTarget();
            }
        }
    }

    /**
     * Returns the key stored at the given position of the skill list.
     */
    int queryGroup(int index) {
        return this.skillList.keyAt(index);
    }

    /**
     * Keeps the linked sprite 32 units above this one and updates it, using up one tick of
     * attributes[10] per call.
     */
    void notifyLinked() {
        if (this.attributes[10] > 0 && this.linked != null) {
            this.linked.setPosition(this.posX, this.posY - 32);
            this.linked.update();
            this.attributes[10]--;
        }
    }

    /**
     * Each piece takes four shorts, so the span of shorts is shifted right by 2: a span of 12 is
     * three pieces.
     */
    public int getPieceCount(int frame) {
        short start = frameStarts[this.sheet][frame];
        return frameStarts[this.sheet][frame + 1] - start >> 2;
    }

    /**
     * Timers are unsigned, so a duration of 0 advances after one tick just like 1. A non-looping
     * animation sets finished at its end and keeps the last frame, with frameIndex left one past
     * the final slot.
     */
    void advanceAnimation() {
        if (this.sheet != -1 && !this.finished) {
            --this.frameTimer;
            if (this.frameTimer <= 0) {
                ++this.frameIndex;
                short start = animStarts[this.sheet][this.animation];
                int len = animStarts[this.sheet][this.animation + 1] - start;
                if (this.frameIndex >= len) {
                    if (!this.looping) {
                        this.finished = true;
                        return;
                    }
                    this.frameIndex = 0;
                }
                this.frameNumber = frameIndexes[this.sheet][this.frameIndex + start] & 0xFF;
                this.frameTimer = frameTimes[this.sheet][this.frameIndex + start] & 0xFF;
                this.offsetX = frameOffsets[this.sheet][this.frameIndex + start << 1];
                this.offsetY = frameOffsets[this.sheet][(start + this.frameIndex << 1) + 1];
            }
        }
    }

    /**
     * Number of slots in the given animation, 0 for an empty one.
     */
    int getAnimLength(int anim) {
        short start = animStarts[this.sheet][anim];
        return animStarts[this.sheet][anim + 1] - start;
    }

    /**
     * Empties the queued points but leaves pathDone as it is.
     */
    void resetPath() {
        this.pathLength = 0;
        this.pathIndex = 0;
    }

    /**
     * If skill 7 is missing and its row links to 3, which is known, this returns true.
     */
    boolean knowsSkill(int skillId) {
        if (this.skillList.findByKey(skillId) == null) {
            do {
                // Column 12 of the table links each id to a fallback id. The walk follows that
                // chain until the skill list holds an id, or returns false at a negative link.
                if (GameScreen.skillTable[skillId][12] < 0) {
                    return false;
                }
                skillId = GameScreen.skillTable[skillId][12];
            } while (this.skillList.findByKey(skillId) == null);
        }
        return true;
    }

    /**
     * Replays the queued points from the first one; clearing pathDone lets stepPath move again.
     */
    void resetPathProgress() {
        this.pathIndex = 0;
        this.pathDone = false;
    }

    /**
     * Rebuilds bonuses 0 to 27 from scratch. Each active effect in slots 28 to 46 applies up to
     * three target/value pairs from its itemTable row. Targets of 0 or below are skipped, and a
     * later effect overwrites an earlier value for the same target.
     */
    void computeStats() {
        for (int stat = 0; stat < 28; ++stat) {
            this.modifiers[stat] = 0;
        }
        for (int stat = 28; stat < 47; ++stat) {
            if (this.modifiers[stat] <= 0) continue;
            for (int col = 0; col <= 4; col += 2) {
                int target = GameScreen.itemTable[stat][col];
                if (target <= 0) continue;
                this.modifiers[target] = GameScreen.itemTable[stat][col + 1];
            }
        }
        // Listed stats then turn their value into a percentage of a base stat with integer
        // division; modifiers[2] of 25 with stats[3] of 200 gives 50. Others keep the raw value.
        for (int stat = 1; stat < 23; ++stat) {
            if (this.modifiers[stat] == 0) continue;
            int value = this.modifiers[stat];
            switch (stat) {
                case 2: {
                    value = this.stats[3] * this.modifiers[stat] / 100;
                    break;
                }
                case 4: {
                    value = this.stats[4] * this.modifiers[stat] / 100;
                    break;
                }
                case 8: {
                    value = this.stats[3] * this.modifiers[stat] / 100;
                    break;
                }
                case 11: {
                    value = this.stats[9] * this.modifiers[stat] / 100;
                    break;
                }
                case 16: {
                    value = this.stats[7] * this.modifiers[stat] / 100;
                    break;
                }
                case 18: {
                    value = this.stats[8] * this.modifiers[stat] / 100;
                    break;
                }
                case 21: {
                    value = this.stats[12] * this.modifiers[stat] / 100;
                    break;
                }
            }
            this.modifiers[stat] = value;
        }
    }

    /**
     * Each active effect loses one tick, and one that reaches 0 drops out in the recompute that
     * follows.
     */
    void tickEffects() {
        for (int stat = 28; stat < 47; ++stat) {
            if (this.modifiers[stat] <= 0) continue;
            this.modifiers[stat]--;
        }
        this.computeStats();
    }

    /**
     * The stats array is shared by reference, so later stat changes through either sprite show in
     * both; the 17 attributes are copied by value.
     */
    void copyStateFrom(AnimatedSprite other) {
        this.stats = null;
        this.stats = other.stats;
        System.arraycopy(other.attributes, 0, this.attributes, 0, 17);
    }

}
