/**
 * Constants shared by the game class, Widget, AnimatedSprite and the pooled nodes. No methods:
 * IdleListener implements it with an empty body. Layout values are for the 640x360 screen.
 */
public interface Listener {

    // Text: one row of a list or of wrapped text, and the fixed width of one character.
    int lineHeight = 20;
    int textHeight = 20;
    int charWidth = 16;

    // Type-8 message box, setup(8, 220, messageBoxY, 200, messageBoxHeight, ..): centred like the
    // type-2 box at (240, 150, 160, 60).
    int messageBoxY = 150;
    /**
     * 150 + 60 / 2 = 180, the vertical middle of the 360 px screen, the same centre as the type-2
     * box.
     */
    int messageBoxHeight = 60;
    // Type-50 popup at x 240, width 160 (drawPartyList: title, header row, then one row per
    // label/value pair).
    int popupY = 90;
    /**
     * 90 + 180 = 270, so this popup is also centred on y 180; a new height needs y moved by half
     * the change.
     */
    int popupHeight = 180;
    // Type-36 bar from y 235 to the bottom of the screen.
    int infoBarHeight = 125;
    // Types 32/33 list box at x 10, width 196: three 30 px rows from y + 38 and the arrow row
    // 20 px above the bottom, above the type-36 bar at y 235.
    int listBoxY = 40;
    /**
     * 40 + 190 = 230 ends 5 px above the type-36 bar at 235; a taller box would run into it.
     */
    int listBoxHeight = 190;
    // Event pop-ups at x 193, width 255 (type 54: x 184, width 272). Their painters draw the
    // panel at (203, panelTop + 2, 235, panelHeight - 4) and two text rows, so they sit where the
    // panel is.
    int xpPopupY = 150;
    int xpPopupHeight = 60;
    int skillPopupY = 150;
    int skillPopupHeight = 60;
    int rewardPopupY = 150;
    int rewardPopupHeight = 60;
    int dialogY4 = 150;
    int dialogH4 = 60;
    int dialogY5 = 120;
    /**
     * 120 + 120 = 240: the taller dialog keeps the centre at y 180, like the 60 px ones.
     */
    int dialogH5 = 120;
    int dialogY6 = 150;
    int dialogH6 = 60;

    // Option panes from the row where a type-3 box draws 确定/返回 (buttonRowY), below its arrows;
    // the two slots of a type-2 box, 80 apart in 160 px.
    int titleBarHeight = 100;
    int slotOffsetX = 15;

    // Panel at x 203, width 235 behind the banners; the second text line sits one row below the
    // first (py + 5).
    int panelTop = 150;
    int panelHeight = 60;
    int statusLineY = 25;
    int endLineY = 25;
    int infoLineY = 25;
    int buttonRowY = 100;
    int secondButtonY = 230;

    // Soft-key labels, anchored TOP|LEFT (20) and TOP|RIGHT (24).
    int softKeyY = 335;
    int leftSoftKeyX = 5;
    /**
     * 635 is 640 - 5, the same 5 px margin as the left label, measured from the right edge because
     * of the TOP|RIGHT anchor.
     */
    int rightSoftKeyX = 635;

    // Offsets inside panels.
    int headerOffset = 35;
    int subtitleTop = 40;
    int labelOffsetY = 65;
    int digitOffsetX = 24;
    int rowOffset = 20;
    int messageStyle = 0;

    // Battle board: six positions, 2 and 3 without a button, 5 the larger one. The hints are drawn
    // on the same positions. handleBattleBoard moves UP 3->1->4->5 and DOWN back, LEFT/RIGHT from 3 or
    // 4 to 0/2: a column 5, 4, the row 0 1 2, then 3 below.
    int[] boardX = { 510, 560, 610, 560, 560, 560 };
    /**
     * Both arrays are indexed by board position and must keep six entries each.
     */
    int[] boardY = { 270, 270, 270, 320, 220, 165 };

    // Battle positions by slot; a lone member stands at slot 1. spawnOffset* place the formation
    // (enemy sheets 72 on), slot* the party (map sheet + 66), left of the board buttons.
    short[] spawnOffsetX = { 200, 150, 200 };
    /**
     * Index 1 is the middle row at y 180, where a lone member stands; the party's x 420/460 stays
     * left of the board buttons from x 510.
     */
    short[] spawnOffsetY = { 120, 180, 240 };
    short[] slotX = { 420, 460, 420 };
    short[] slotY = { 120, 180, 240 };

    // Gauge colours by stat: 0 HP, 1 MP, 2 experience.
    int[] embossColors = { 16746632, 8947967, 16777096 };
    int[] barColors = { 16711680, 255, 16776960 };
    int[] fillColors = { 11141120, 170, 11184640 };

    // Row text colour by item grade (Cell.extra, drawn by drawItemList).
    int[] gradeColors = { 0, 255, 32768, 8388736, 16744448 };

    // Argument slots per script opcode 0x00..0x44 (executeCommand).
    int[] argCounts = {
        7, 0, 0, 5, 4, 3, 2, 5, 3, 1, 3, 2, 3, 4, 1, 0,
        8, 3, 3, 2, 3, 3, 0, 0, 2, 2, 4, 4, 1, 3, 6, 5,
        2, 5, 3, 3, 1, 3, 3, 3, 1, 7, 7, 5, 7, 6, 0, 1,
        3, 4, 3, 3, 2, 5, 3, 2, 1, 3, 2, 2, 1, 5, 1, 5,
        4, 1, 2, 5, 2 };
}
