/**
 * Runs a six-tab game menu: statistics, weapons, items, save slots, stages and options, with
 * details pages for a chosen weapon or stage. onShow resets the state and opens the stages tab.
 * onDraw repaints the frame, the active tab's rows, the scrollbar thumb and the soft-key hints.
 * onKey buys, saves, toggles or opens pages in place, and moves the selection or scroll position.
 * Tab changes and the back key set phase 2 and call onFinish, which applies the pending tab.
 * rowCount and visibleRows are shared: onDraw fills them in when rowCount is 0, and onKey clamps
 * against them, so each view change zeroes rowCount.
 */
public final class MenuScreen extends GameScene {

    /**
     * Left and top edges of the list area; each row's fill starts one pixel below its slot and is
     * two pixels shorter than the row height.
     */
    private static final int LIST_INSET_X = 16, LIST_INSET_Y = 20;
    /**
     * BORDER offsets the upper scroll arrow. WEDGE trims the list width and positions the left
     * soft-key hint. INNER_GAP is added to the font height for the stats, save and options rows.
     */
    private static final int BORDER = 5, WEDGE = 4, INNER_GAP = 4;
    /**
     * The hint image holds eight frames stacked vertically, so values 0 to 7 pick a frame and this
     * value makes onDraw skip that hint.
     */
    private static final int NAV_NONE = 8; // hint frame index that is not drawn

    /**
     * COL_ROW fills unselected rows. COL_PANEL fills the bars and the selected row. COL_ACCENT
     * draws the tab bubble, the scrollbar thumb and the selected row's text.
     */
    private static final int COL_BACKGROUND = 26750;
    private static final int COL_PANEL = 10546;
    private static final int COL_ROW = 16462;
    private static final int COL_ACCENT = 16762949;
    private static final int COL_TEXT = 2289663;

    /**
     * Codes compared with keyCode in onKey; any other code makes onKey return false.
     */
    private static final int KEY_SELECT = 13;
    private static final int KEY_LEFT = 14;
    private static final int KEY_RIGHT = 15;
    private static final int KEY_UP = 16;
    private static final int KEY_DOWN = 17;
    private static final int KEY_SOFT_BACK = 20;
    private static final int KEY_FIRE = 21;

    /**
     * Tab indices also select the title frame (height / 6 per tab) and set the left/right cycling
     * order, which wraps between TAB_STATS and TAB_OPTIONS.
     */
    static final int TAB_STATS = 0;
    static final int TAB_WEAPONS = 1;
    static final int TAB_ITEMS = 2;
    static final int TAB_SAVE = 3;
    static final int TAB_STAGES = 4;
    static final int TAB_OPTIONS = 5;

    /**
     * Tab painted by onDraw; it changes only in onFinish phase 2.
     */
    private int activeTab;
    /**
     * Highlighted row in list tabs, the shown item on the items tab, and the weapon or stage whose
     * details page is open.
     */
    private int selectedIndex;
    /**
     * Set to 1 when a tab switch or back-out starts; onFinish phase 2 resets it to 0, and a value
     * of 2 makes phase 2 only clear it.
     */
    private int layoutState;
    /**
     * Tab picked by left/right, copied into activeTab by onFinish phase 2.
     */
    private int destinationTab;
    /**
     * Index 0 is the left hint's frame and index 1 the right hint's; each is a row in the
     * eight-frame hint image or NAV_NONE.
     */
    private int[] softKeyFrames = new int[2];
    /**
     * First visible row. Details pages and stats scroll it directly; list tabs move it only to
     * keep selectedIndex in view.
     */
    private int scrollOffset;
    /**
     * Total rows of the current view; 0 means unknown until the next onDraw of that view records
     * it along with visibleRows.
     */
    private int rowCount;
    /**
     * Rows that fit on screen, recorded together with rowCount and used by onKey to clamp
     * scrolling.
     */
    private int visibleRows;
    /**
     * Set by the back key outside a details page; onFinish phase 2 then jumps to the options tab.
     */
    private boolean backToOptions;
    /**
     * The detail flags pick which branch onDraw and onKey take for their tab; the saved scroll
     * values restore the list position when the back key closes a page.
     */
    private boolean stageDetailsOpen;
    private int stageListScroll;
    private boolean weaponDetailsOpen;
    private int weaponListScroll;

    /**
     * Base EXP per stage index, scaled by the class pointScale as a percentage, e.g. index 1 with
     * pointScale 150 gives 9000 * 150 / 100 = 13500. The stage list reads indices 0 to 9.
     */
    private static final int[] STAGE_EXP = {0, 9000, 12000, 15000, 17000, 20000, 23000, 26000, 29000, 32000, 35000, 38000, 41000, 44000};

    /**
     * Pausing has no effect beyond reporting success.
     */
    protected final boolean onPause() { return true; }

    /**
     * Closes both details pages, clears their saved scrolls, and opens the stages tab with row 0
     * selected, the left hint at frame 6 and no right hint.
     */
    protected final boolean onShow() {
        stageDetailsOpen = false;
        stageListScroll = 0;
        weaponDetailsOpen = false;
        weaponListScroll = 0;
        backToOptions = false;
        layoutState = 0;
        activeTab = TAB_STAGES;
        destinationTab = activeTab;
        selectedIndex = 0;
        softKeyFrames[0] = 6;
        softKeyFrames[1] = NAV_NONE;

        begin(1, 4, 0, true);
        return true;
    }

    /**
     * Paints in a fixed order each call: background, top bar, left scroll track, the branch for
     * activeTab and its subpage flag, then the soft-key hints. Each list branch records rowCount
     * and visibleRows on its first draw and paints a thumb sized to the visible share of rows.
     */
    protected final boolean onDraw() {
        // fh sets row heights and gaps; fw sets how many briefing characters fit on a wrapped
        // line.
        int sw = Painter.getWidth(), sh = Painter.getHeight(), fh = Painter.getFontHeight(), fw = Painter.getCharWidth();
        int ch, cw;

        // ---- Background of the whole screen -----------------------------
        Painter.fillRect(0, 0, sw, sh, COL_BACKGROUND);

        // ---- Background of the top bar, tab selector bubble------------------------
        final int tabsX = 62;
        // The three fills, each one pixel narrower, give the panel left of the tab icons a stepped
        // lower edge.
        Painter.fillRect(0, 2, tabsX, 12, COL_PANEL);
        Painter.fillRect(0, 14, tabsX - 1, 1, COL_PANEL);
        Painter.fillRect(0, 15, tabsX - 2, 1, COL_PANEL);
        int x, w;
        // The bubble behind the active icon: tabs 0 to 2 use 9-pixel slots from tabsX (62), tabs 3
        // to 5 use 10-pixel slots from 89 = 62 + 3 * 9. For example, TAB_OPTIONS starts at 89 + 2
        // * 10 = 109.
        if (activeTab < 3) {
            x = tabsX + activeTab * 9;
            w = 9;
        } else {
            x = 89 + (activeTab - 3) * 10;
            w = 10;
        }
        Painter.fillRect(x, 2, w, 11, COL_ACCENT);

        // ---- Top bar, tab icons, tab title and blinking side arrows ----------------------------
        ScaledImage t;
        // The icon strip is drawn at its own size; the panel colour fills the rest of the bar to
        // the right screen edge.
        t = ImageCache.getImage(3022);
        int tabsWidth = t.width;
        int tabsHeight = t.height;
        Painter.drawImage(tabsX, 2, tabsWidth, tabsHeight, t, 0, 0, 1);
        Painter.fillRect(tabsX + tabsWidth, 2, sw - tabsX - tabsWidth, tabsHeight, COL_PANEL);
        Painter.fillRect(0, 17, sw, 1, COL_PANEL);
        // Six titles are stacked in one image, so the source y is activeTab times one sixth of its
        // height.
        t = ImageCache.getImage(3023);
        int titleWidth = t.width;
        int titleHeight = t.height / 6;
        Painter.drawImage(5, 2, titleWidth, titleHeight, t, 0, titleHeight * activeTab, 1);
        // The arrow image holds two frames side by side. frame & 1 moves the left arrow between x
        // 0 and 1 and the right one between 57 and 56, so the pair moves in and out every tick.
        t = ImageCache.getImage(3024);
        final int arrowWidth = t.width / 2;
        int arrowHeight = t.height;
        int arrowX = frame & 1;
        Painter.drawImage(arrowX, 5, arrowWidth, arrowHeight, t, 0, 0, 1);
        arrowX = tabsX - 5 - (frame & 1);
        Painter.drawImage(arrowX, 5, arrowWidth, arrowHeight, t, arrowWidth, 0, 1);

        // ---- Scroll bar track on the left side -------------------
        Painter.fillRect(4, WEDGE + 21, 7, sh - (WEDGE + 21) - 7, COL_PANEL);
        // Two scroll-arrow frames are stacked; the first is drawn at the top of the track (y =
        // BORDER + 15) and the second at sh - 6.
        t = ImageCache.getImage(3025);
        cw = t.width;
        ch = t.height / 2;      // two arrow frames stacked vertically

        Painter.drawImage(4, BORDER + 15, cw, ch, t, 0, 0, 1);
        Painter.drawImage(4, sh - 6, cw, ch, t, 0, ch, 1);


        // ---- List contents, depending on activeTab------------------------------------------------------
        int rowH, rowY, valNum;
        // Text buffers are short arrays of character codes; TextLoader.stringLength gives the used
        // length, which is what copy loops rely on.
        short[] valStr;
        int e, v;
        int mx;

        // ---- Statistics tab------------------------------
        if (activeTab == TAB_STATS) {
            // Seven fixed stat rows, each with a label from text 1401 + row on the left and its
            // value right-aligned. Unlike the other tabs, the height is trimmed by WEDGE rather
            // than a second LIST_INSET_Y.
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - WEDGE;
            rowH = fh + INNER_GAP;
            int rows = rh / rowH;

            // Stops at the seventh stat or when the screen is full, whichever comes first.
            for (int i = 0; i + scrollOffset < 7 && i < rows; ++i) {
                int bgColor = COL_ROW;
                int fgColor = COL_TEXT;

                Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1 + rowH * i, rw, rowH - 2, bgColor);
                valStr = TextLoader.getPageForOffset(1401 + i + scrollOffset);

                Painter.measureText(valStr);
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, LIST_INSET_Y + 2 + rowH * i, fgColor);

                // Row 0 shows a class name instead of a number; every other row formats valNum
                // below.
                valNum = 0;
                switch (i + scrollOffset) {
                    case 0: valStr = TextLoader.getPageForOffset(1507 + CMainApp.instance.playerData.classIndex); break; // chosen character class
                    case 1: valNum = CMainApp.instance.playerData.stagesPlayed; break; // number of stages played
                    case 2: valNum = CMainApp.instance.playerData.experience; break; // EXP to spend
                    case 3: valNum = CMainApp.instance.playerData.kills; break; // monsters killed
                    case 4: valNum = CMainApp.instance.playerData.criticalKills; break; // critical kills
                    case 5: // critical kills in % of kills
                        // Guards against dividing by zero before any kill; integer division
                        // truncates, e.g. 3 critical kills of 12 gives 25.
                        if (CMainApp.instance.playerData.kills == 0) valNum = 0;
                        else valNum = CMainApp.instance.playerData.criticalKills * 100 / CMainApp.instance.playerData.kills;
                        break;
                    case 6: valNum = CMainApp.instance.playerData.damageTaken; break; // damage taken
                    default: break;
                }

                if ((i + scrollOffset) != 0) valStr = TextLoader.intToChars(valNum, -1);    // for string representation of numerical value.
                // Copies only the used length into a buffer one longer, then places the '%' in the
                // last slot.
                if ((i + scrollOffset) == 5) {  // append a '%' sign
                    final int n = TextLoader.stringLength(valStr);
                    final short[] d = new short[n + 1];
                    for (int j = 0; j < n; ++j) d[j] = valStr[j];
                    d[n] = (short) '%';
                    valStr = d;
                }
                // Right-aligns the value: row right edge minus text width minus a 2-pixel margin.
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + rw - Painter.measureText(valStr) - 2, LIST_INSET_Y + 2 + rowH * i, fgColor);
            }

            // Only the first draw after a reset records totals; later draws leave rowCount alone
            // until something zeroes it.
            if (rowCount == 0) {
                rowCount = 7;
                visibleRows = rows;
            }

            // The thumb is the visible share of a track sh - 32 pixels tall starting at y 25. With
            // sh 160, 4 rows and offset 2, it is 128 * 4 / 7 = 73 tall at y 25 + 256 / 7 = 61.
            // When all rows fit, it fills the track.
            if (rows < 7) {
                int sbH = (sh - 32) * rows / 7;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / 7, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }
        // ---- Weapons tab------------------------------------------
        else if (activeTab == TAB_WEAPONS && !weaponDetailsOpen) {
            // One row per weapon type, fh + 2 high, in an area whose height is reduced by
            // LIST_INSET_Y at both top and bottom.
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - LIST_INSET_Y;
            rowH = fh + 2;
            int rows = rh / rowH;

            for (int i = 0; i + scrollOffset < CMainApp.instance.game.weaponTypeCount; ++i) {
                if (i >= rows) break;

                int bgColor, fgColor;

                // The selected row swaps to the panel background with accent text.
                if (i + scrollOffset == selectedIndex) {
                    bgColor = COL_PANEL;
                    fgColor = COL_ACCENT;
                } else {
                    bgColor = COL_ROW;
                    fgColor = COL_TEXT;
                }
                Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1 + rowH * i, rw, rowH - 2, bgColor);

                // marker for weapons already owned
                if (CMainApp.instance.playerData.weaponsOwned[i + scrollOffset] != 0)
                    Painter.fillRect(LIST_INSET_X + 2, LIST_INSET_Y + 1 + rowH * i + 2, fh - 4, fh - 4, 0xffff00);

                // The name starts fh pixels in, leaving room for the fh - 4 square owned marker.
                valStr = TextLoader.getPageForOffset(1601 + i + scrollOffset);  // weapon name
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + fh, LIST_INSET_Y + 1 + rowH * i, fgColor);
            }

            // rowCount becomes the weapon count, which bounds the wrapping in onKey's list branch.
            int count = CMainApp.instance.game.weaponTypeCount;
            if (rowCount == 0) {
                rowCount = count;
                visibleRows = rows;
            }

            if (rows < count) {
                int sbH = (sh - 32) * rows / count;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / count, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }

        // ---- Weapon details page----------------------------------------------------------
        else if (activeTab == TAB_WEAPONS && weaponDetailsOpen) {
            // Ten fixed rows: name, description (1701 + index), five spec bars labelled 2001 to
            // 2005, price, current EXP and an owned notice. Rows outside the scroll window are
            // skipped without advancing rowY, so the first visible row lands at LIST_INSET_Y.
            int color = 0xffff00;
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - LIST_INSET_Y;
            rowH = fh + 2;
            int rows = rh / rowH;
            int fgColor = COL_TEXT;
            int specVal;
            int specMax;
            int specBarWidth;
            // Bars start at LIST_INSET_X + 4 + 2 * fh, after a label column of twice the font
            // height.
            int barMax = rw - (fh << 1) - 4;   // full width of a spec bar
            rowY = LIST_INSET_Y;

            for (int i = 0; i < 10; ++i) {
                if ((i < scrollOffset) || (i >= scrollOffset + rows)) continue;

                // Row 9 gets its background inside its own branch, after the owned check, so an
                // unowned weapon leaves that slot blank.
                if (i < 9) Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);

                if (i == 0) {
                    valStr = TextLoader.getPageForOffset(1601 + selectedIndex);    // weapon name, centered
                    int tw = Painter.measureText(valStr);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + (rw - tw) / 2, rowY + 1, fgColor);
                } else if (i == 1) {
                    valStr = TextLoader.getPageForOffset(1701 + selectedIndex);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);
                } else if (i < 7) {
                    valStr = TextLoader.getPageForOffset(i + 2001 - 2);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);

                    if (i == 2) {
                        specVal = CMainApp.instance.game.weaponTypes[selectedIndex].baseDamage;
                        specMax = 250;
                    } else if (i == 3) {
                        specVal = CMainApp.instance.game.weaponTypes[selectedIndex].maxRange;
                        specMax = 1000;
                    } else if (i == 4) {
                        // Shows rate as 1000 / shotTicks, e.g. 4 ticks gives 250 out of 1000;
                        // shotTicks must be non-zero, as integer division by zero throws.
                        specVal = 1000 / CMainApp.instance.game.weaponTypes[selectedIndex].shotTicks;
                        specMax = 1000;
                    } else if (i == 5) {
                        specVal = CMainApp.instance.game.weaponTypes[selectedIndex].aimAngle;
                        specMax = 30;
                    } else {
                        specVal = CMainApp.instance.game.weaponTypes[selectedIndex].dropOff;
                        specMax = 100;
                    }

                    // Caps at specMax and scales to barMax, e.g. barMax 100 and damage 80 of 250
                    // gives 32 pixels. A value that rounds down to 0 still draws a 1-pixel bar.
                    if (specVal > specMax) specVal = specMax; // cap value
                    if ((specBarWidth = barMax * specVal / specMax) == 0) specBarWidth = 1;  // scaled bar width, at least 1
                    Painter.fillRect(LIST_INSET_X + 4 + fh * 2, rowY + 4, specBarWidth, rowH - 8, color);
                } else if (i == 7) {
                    valStr = TextLoader.getPageForOffset(1901);
                    int tw = Painter.measureText(valStr);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);

                    // The class priceScale is a percentage, e.g. price 500 at 120 gives 600. It is
                    // the same formula onKey charges, so the shown and charged prices match.
                    valNum = CMainApp.instance.game.weaponTypes[selectedIndex].price * CMainApp.instance.game.characterClasses[CMainApp
                            .instance.playerData.classIndex].priceScale / 100;

                    valStr = TextLoader.intToChars(valNum, -1);
                    // The number follows the label after a gap of one font height.
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2 + tw + fh, rowY + 1, fgColor);
                } else if (i == 8) {
                    valStr = TextLoader.getPageForOffset(1902);
                    int tw = Painter.measureText(valStr);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);

                    valNum = CMainApp.instance.playerData.experience;

                    valStr = TextLoader.intToChars(valNum, -1);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2 + tw + fh, rowY + 1, fgColor);
                } else if (i == 9) {
                    // shown only when the weapon is already owned
                    if (CMainApp.instance.playerData.weaponsOwned[selectedIndex] == 0) continue;

                    Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
                    valStr = TextLoader.getPageForOffset(1903);
                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, 0xff0000);
                }

                rowY += rowH;
            }

            // Row 9 counts only when owned; a purchase in onKey increments rowCount so that row
            // becomes reachable without a recount.
            int count = 9;
            if (CMainApp.instance.playerData.weaponsOwned[selectedIndex] != 0) count = 10;
            if (rowCount == 0) {
                rowCount = count;
                visibleRows = rows;
            }
            if (rows < count) {
                int sbH = (sh - 32) * rows / count;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / count, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }
        // ---- Items tab, one item per page----------------------------------------------------------
        else if (activeTab == TAB_ITEMS) {
            // One item per page with no scrolling: the thumb is 1 / itemCount of the track and
            // placed by selectedIndex. E.g. 7 items and a 128-pixel track give an 18-pixel thumb,
            // at y 25 + 54 = 79 for item 3. itemCount must be non-zero.
            int sbH = (sh - 32) / CMainApp.instance.game.itemCount;
            Painter.fillRect(5, 25 + (sh - 32) * selectedIndex / CMainApp.instance.game.itemCount, 5, sbH, COL_ACCENT);
            int rw = sw - LIST_INSET_X - WEDGE;
            rowH = fh + 2;
            int fgColor = COL_TEXT;

            // Rows: name (1801 + index), price label, price value on its own row, EXP label with
            // value, and an owned notice.
            Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1, rw, rowH - 2, COL_ROW);
            valStr = TextLoader.getPageForOffset(1801 + selectedIndex);
            Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, LIST_INSET_Y + 1, fgColor);

            rowY = rowH + LIST_INSET_Y;
            Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
            valStr = TextLoader.getPageForOffset(1901);
            Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);

            // Same priceScale percentage as the item purchase in onKey.
            valNum = CMainApp.instance.game.items[selectedIndex].baseCost * CMainApp.instance.game.characterClasses[CMainApp
                    .instance.playerData.classIndex].priceScale / 100;

            rowY += rowH;
            Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
            valStr = TextLoader.intToChars(valNum, -1);
            Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);

            rowY += rowH;
            Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
            valStr = TextLoader.getPageForOffset(1902);
            int tw = Painter.measureText(valStr);
            Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, fgColor);
            valStr = TextLoader.intToChars(CMainApp.instance.playerData.experience, -1);
            Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2 + tw + fh, rowY + 1, fgColor);

            // The owned notice is added as a fifth row only for owned items.
            if (CMainApp.instance.playerData.itemsOwned[selectedIndex] != 0) {
                rowY += rowH;
                Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
                valStr = TextLoader.getPageForOffset(1903);
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, rowY + 1, 0xff0000);
            }
        }
        // ---- Save tab----------------------------------------------------------
        else if (activeTab == TAB_SAVE) {
            // Five fixed save slots, each with a title from 1501 + slot followed by the saved
            // class name, or text 1506 when the slot is unused.
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - LIST_INSET_Y;
            rowH = fh + INNER_GAP;
            int rows = rh / rowH;
            int kk;

            for (int i = 0; i + scrollOffset < 5 && i < rows; ++i) {
                int bgColor, fgColor;

                if ((i + scrollOffset) == selectedIndex) {
                    bgColor = COL_PANEL;
                    fgColor = COL_ACCENT;
                } else {
                    bgColor = COL_ROW;
                    fgColor = COL_TEXT;
                }
                Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1 + rowH * i, rw, rowH - 2, bgColor);
                valStr = TextLoader.getPageForOffset(1501 + i + scrollOffset);  // slot title
                int tw = Painter.measureText(valStr);
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, LIST_INSET_Y + 2 + rowH * i, fgColor);

                if (CMainApp.instance.saveSlots[i + scrollOffset].used)
                    valStr = TextLoader.getPageForOffset(1507 + CMainApp.instance.saveSlots[i + scrollOffset].classIndex);     // character class
                else
                    valStr = TextLoader.getPageForOffset(1506);
                // extra gap only when the row is wide enough
                if ((rw / fh) >= 8) kk = fh;
                else kk = 0;
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2 + tw + kk, LIST_INSET_Y + 2 + rowH * i, fgColor);
            }

            // The slot count is fixed, matching the wrap limit of 5 in onKey.
            int count = 5;
            if (rowCount == 0) {
                rowCount = count;
                visibleRows = rows;
            }

            if (rows < count) {
                int sbH = (sh - 32) * rows / count;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / count, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }
        // ---- Stages tab----------------------------------------------------------
        else if (activeTab == TAB_STAGES && !stageDetailsOpen) {
            // Rows are two font lines tall: the stage name on top, and the cost label with the
            // scaled EXP below.
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - LIST_INSET_Y;
            rowH = (fh << 1) + 2;
            int rows = rh / rowH;
            int i;
            ScaledImage osn, ose;

            osn = ImageCache.getImage(3030);
            ose = ImageCache.getImage(3031);

            // Lists the run of non-zero stageStates from index 0, up to 10. Rows past the screen
            // use continue, not break, so i still counts every listed stage.
            for (i = 0; (i + scrollOffset < 10) && (CMainApp.instance.playerData.stageStates[i + scrollOffset] != 0); ++i) {
                if (i >= rows) continue;

                int bgColor, fgColor;

                if ((i + scrollOffset) == selectedIndex) {
                    bgColor = COL_PANEL;
                    fgColor = COL_ACCENT;
                } else {
                    bgColor = COL_ROW;
                    fgColor = COL_TEXT;
                }

                Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1 + rowH * i, rw, rowH - 2, bgColor);

                // Stage state 2 draws image 3030, any other non-zero state image 3031; both are
                // vertically centred using the first image's height.
                if (CMainApp.instance.playerData.stageStates[i + scrollOffset] == 2) {
                    Painter.drawImage(LIST_INSET_X + 2, LIST_INSET_Y + 1 + rowH * i + (rowH - osn.height) / 2, osn.width, osn.height, osn, 0, 0, 1);
                } else {
                    Painter.drawImage(LIST_INSET_X + 2, LIST_INSET_Y + 1 + rowH * i + (rowH - osn.height) / 2, ose.width, ose.height, ose, 0, 0, 1);
                }

                valStr = TextLoader.getPageForOffset(2101 + i + scrollOffset);  // stage names
                Painter.measureText(valStr);
                Painter.drawText(valStr, 0, -1, 22 + osn.width, LIST_INSET_Y + 1 + rowH * i, fgColor);

                valStr = TextLoader.getPageForOffset(2201);
                int wCost = Painter.measureText(valStr);
                Painter.drawText(valStr, 0, -1, 22 + osn.width, LIST_INSET_Y + 1 + rowH * i + fh, fgColor);

                // Cost is the stage's base EXP scaled by the class pointScale percentage.
                valNum = STAGE_EXP[i + scrollOffset] * CMainApp.instance.game.characterClasses[CMainApp.instance.playerData.classIndex].pointScale / 100;

                valStr = TextLoader.intToChars(valNum, -1);
                Painter.drawText(valStr, 0, -1, 22 + osn.width + wCost, LIST_INSET_Y + 1 + rowH * i + fh, fgColor);
            }

            // Adds back the rows scrolled above, so i is the total listed. E.g. offset 2 plus 5
            // counted from there gives 7.
            i = i + scrollOffset;
            if (rowCount == 0) {
                rowCount = i;
                visibleRows = rows;
            }

            // With no listed stage, i is 0 and rows < 0 is false, so the full-track branch is
            // taken and no division by i occurs.
            if (rows < i) {
                int sbH = (sh - 32) * rows / i;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / i, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }
        // ---- Details page of the stages tab----------------------------------------------------------
        else if (activeTab == TAB_STAGES && stageDetailsOpen) {
            // Five header rows, then the briefing wrapped into lines. Unlike the weapon page, rowY
            // starts scrollOffset rows above the list top and advances for every row, so hidden
            // rows shift the visible ones upward.
            int rw = sw - LIST_INSET_X - WEDGE;
            int rh = sh - LIST_INSET_Y - LIST_INSET_Y;
            rowH = fh + 2;
            int rows = rh / rowH;
            int kk;

            rowY = LIST_INSET_Y - scrollOffset * rowH;

            for (int i = 0; i < 5; ++i) {
                if (i >= scrollOffset && i < scrollOffset + rows) {
                    Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);

                    // Headers: centred name, label 2201 with scaled EXP, label 2202, stage text
                    // 2401 + index, and label 2203.
                    if (i == 0) e = 2101 + selectedIndex;  // stage names
                    else if (i == 1) e = 2201;
                    else if (i == 2) e = 2202;
                    else if (i == 3) e = 2401 + selectedIndex;
                    else e = 2203;

                    valStr = TextLoader.getPageForOffset(e);
                    int tw = Painter.measureText(valStr);
                    if (i == 0) kk = (rw - tw) / 2;
                    else kk = 2;

                    Painter.drawText(valStr, 0, -1, LIST_INSET_X + kk, rowY + 1, COL_TEXT);

                    if (i == 1) {
                        valNum = STAGE_EXP[selectedIndex] *
                            CMainApp.instance.game.characterClasses[CMainApp.instance.playerData.classIndex].pointScale / 100;
                        valStr = TextLoader.intToChars(valNum, -1);
                        // The value is drawn right after the label, with no extra gap.
                        Painter.drawText(valStr, 0, -1, LIST_INSET_X + kk + tw, rowY + 1, COL_TEXT);
                    }
                }

                rowY += rowH;
            }

            // Each stage has its own briefing text at 2301 + stage index.
            e = 2301 + selectedIndex;   // string index of the stage briefing
            valStr = TextLoader.getPageForOffset(e);
            int tw = Painter.measureText(valStr);
            // characters per wrapped line
            if (tw <= rw) mx = TextLoader.stringLength(valStr);
            else mx = rw / fw;

            // Characters per line: the whole text if it fits, else rw / fw, assuming fixed-width
            // characters. E.g. rw 140 and fw 6 give 23; with 50 characters that is (50 + 22) / 23
            // = 3 lines of 23, 23 and 4.
            v = mx;
            int totalLen = TextLoader.stringLength(valStr);

            int lines = (totalLen + v - 1) / v;

            // Each line is copied into an array of its exact length; only the last line can be
            // shorter than mx.
            for (v = 0; v < lines; ++v) {
                short[] tmp;
                if (v < lines - 1) {
                    tmp = new short[mx];
                    java.lang.System.arraycopy(valStr, v * mx, tmp, 0, mx);
                } else {
                    tmp = new short[totalLen - v * mx];
                    java.lang.System.arraycopy(valStr, v * mx, tmp, 0, totalLen - v * mx);
                }

                // Briefing line v sits at row v + 5, after the five headers, for the scroll window
                // test.
                if (((v + 5) >= scrollOffset) && ((v + 5) < (scrollOffset + rows))) {
                    Painter.fillRect(LIST_INSET_X, rowY + 1, rw, rowH - 2, COL_ROW);
                    Painter.drawText(tmp, 0, -1, LIST_INSET_X + 2, rowY + 1, COL_TEXT);
                }

                rowY += rowH;
            }

            // The total scrollable rows are the five headers plus the wrapped lines.
            e = lines + 5;
            if (rowCount == 0) {
                rowCount = e;
                visibleRows = rows;
            }

            if (rows < e) {
                int sbH = (sh - 32) * rows / e;
                Painter.fillRect(5, 25 + (sh - 32) * scrollOffset / e, 5, sbH, COL_ACCENT);
            } else {
                Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
            }
        }

        // ---- Options tab----------------------------------------------------------
        else if (activeTab == TAB_OPTIONS) {
            // Row 0 shows text 2501 or 2502 depending on soundOn, and row 1 shows text 2505.
            int rw = sw - LIST_INSET_X - WEDGE;
            rowH = fh + INNER_GAP;

            // The count is always 2, set on every draw; the thumb fills the whole track.
            rowCount = 2;

            for (int i = 0; i < 2; ++i) {
                int bgColor, fgColor;

                if (i == selectedIndex) {
                    bgColor = COL_PANEL;
                    fgColor = COL_ACCENT;
                } else {
                    bgColor = COL_ROW;
                    fgColor = COL_TEXT;
                }

                Painter.fillRect(LIST_INSET_X, LIST_INSET_Y + 1 + rowH * i, rw, rowH - 2, bgColor);

                if (i == 0) {
                    if (CMainApp.instance.soundOn) e = 2501; else e = 2502;
                } else if (i == 3) {
                    if (CMainApp.instance.effectsOn) e = 2503; else e = 2504;
                } else {
                    e = 2505;
                }

                valStr = TextLoader.getPageForOffset(e);
                Painter.drawText(valStr, 0, -1, LIST_INSET_X + 2, LIST_INSET_Y + 2 + rowH * i, fgColor);
            }

            Painter.fillRect(5, 25, 5, sh - 32, COL_ACCENT);
        }
        // ---- Soft key hints at the bottom ----------------------------------------------------
        sw = Painter.getWidth();
        sh = Painter.getHeight();

        // The eight hint frames are stacked vertically and drawn along the bottom edge: the right
        // hint flush with the right edge, the left one at LIST_INSET_X + WEDGE.
        t = ImageCache.getImage(3011);
        final int navW = t.width, navH = t.height / 8;
        x = sh - navH;

        if (softKeyFrames[1] != NAV_NONE)
            Painter.drawImage(sw - navW, x, navW, navH, t, 0, softKeyFrames[1] * navH, 0);
        if (softKeyFrames[0] != NAV_NONE)
            Painter.drawImage(LIST_INSET_X + WEDGE, x, navW, navH, t, 0, softKeyFrames[0] * navH, 0);
        return true;
    }

    /**
     * frame drives the arrow animation; tab switches reset it to 0.
     */
    protected final boolean onTick() {
        ++frame;
        return true;
    }

    /**
     * Only press events (eventType 0) are acted on; others are consumed. An unhandled key returns
     * false.
     */
    protected final boolean onKey(int eventType, int keyCode) {
        GameScene2 game = CMainApp.instance.game;
        if (eventType != 0) return true; // not a press event
        switch (keyCode) {
            case KEY_SELECT:
            case KEY_FIRE:
                // On the weapon list, select opens the details page; on the details page, it tries
                // to buy the shown weapon.
                if (activeTab == TAB_WEAPONS) {
                    if (weaponDetailsOpen) {
                        // The owned check comes before the price check. A purchase sets the owned
                        // flag, deducts EXP and shows message 2602; otherwise message 2601 or 2603
                        // is shown.
                        int price = game.weaponTypes[selectedIndex].price * game.characterClasses[CMainApp.instance.playerData.classIndex].priceScale / 100;
                        if (CMainApp.instance.playerData.weaponsOwned[selectedIndex] != 0) showMessage(2, 4, 2601);
                        else if (CMainApp.instance.playerData.experience < price) showMessage(2, 4, 2603);
                        else {
                            CMainApp.instance.playerData.weaponsOwned[selectedIndex] = 1;
                            CMainApp.instance.playerData.experience -= price;
                            showMessage(2, 4, 2602);
                            ++rowCount;    // the "owned" row is now shown as well
                        }
                    }
                    else {
                        // Saves the list scroll and zeroes rowCount and scrollOffset, so the next
                        // draw recounts the page from the top; the hints switch to frames 3 and 0.
                        weaponDetailsOpen = true;
                        weaponListScroll = scrollOffset;
                        rowCount = 0;
                        scrollOffset = 0;
                        softKeyFrames[0] = 3;
                        softKeyFrames[1] = 0;
                    }
                }
                else if (activeTab == TAB_ITEMS) {
                    // Same rules as weapons; rowCount is untouched because the item page does not
                    // scroll.
                    final int price = game.items[selectedIndex].baseCost * game.characterClasses[CMainApp.instance.playerData.classIndex].priceScale / 100;
                    if (CMainApp.instance.playerData.itemsOwned[selectedIndex] != 0) {
                        showMessage(2, 4, 2601);
                    }
                    else if (CMainApp.instance.playerData.experience < price) {
                        showMessage(2, 4, 2603);
                    }
                    else {
                        CMainApp.instance.playerData.itemsOwned[selectedIndex] = 1;
                        CMainApp.instance.playerData.experience -= price;
                        showMessage(2, 4, 2602);
                    }
                }
                else if (activeTab == TAB_SAVE) {
                    // Copies the current player's fields into the selected slot one by one, with
                    // fixed counts of 10 stage states, 10 weapons and 7 items, so the slot's own
                    // arrays are updated. Message 6 shows only when RankStore.saveSlots reports
                    // success.
                    PlayerData slot = CMainApp.instance.saveSlots[selectedIndex];
                    PlayerData src = CMainApp.instance.playerData;
                    slot.used = src.used;
                    slot.classIndex = src.classIndex;
                    slot.kills = src.kills;
                    slot.criticalKills = src.criticalKills;
                    slot.damageTaken = src.damageTaken;
                    slot.gold = src.gold;
                    slot.stagesPlayed = src.stagesPlayed;
                    slot.experience = src.experience;

                    for (int i = 0; i < 10; i++) {
                        slot.stageStates[i] = src.stageStates[i];
                    }

                    for (int i = 0; i < 10; i++) {
                        slot.weaponsOwned[i] = src.weaponsOwned[i];
                    }

                    for (int i = 0; i < 7; i++) {
                        slot.itemsOwned[i] = src.itemsOwned[i];
                    }

                    if (RankStore.saveSlots(CMainApp.instance.saveSlots)) showMessage(2, 4, 6);
                }
                else if (activeTab == TAB_STAGES) {
                    // The first select opens the stage details; a second select calls begin(2, 8,
                    // 1, true). This branch returns early instead of reaching the break.
                    if (stageDetailsOpen) begin(2, 8, 1, true);
                    else {
                        stageDetailsOpen = true;
                        stageListScroll = scrollOffset;
                        rowCount = 0;
                        scrollOffset = 0;
                        softKeyFrames[0] = 7;
                        softKeyFrames[1] = 0;
                    }
                    return true;
                }
                else if (activeTab == TAB_OPTIONS) {
                    // Option 0 flips the sound setting through CMainApp.setSoundOn; option 1 calls
                    // begin(2, 4, 1, true).
                    switch (selectedIndex) {
                        case 0:
                            boolean fs = !CMainApp.instance.soundOn;
                            CMainApp.setSoundOn(fs);
                            break;
                        case 1:
                            begin(2, 4, 1, true);
                            break;
                        case 3:
                            final boolean es = !CMainApp.instance.effectsOn;
                            CMainApp.setEffectsOn(es);
                            break;
                        default:
                            break;
                    }
                }
                break;
            case KEY_LEFT:
            case KEY_RIGHT:
                // Right from options wraps to stats, and left from stats wraps to options.
                if (keyCode == KEY_RIGHT) {
                    if (activeTab == TAB_OPTIONS)
                        destinationTab = TAB_STATS;
                    else
                        destinationTab = activeTab + 1;
                }
                else {
                    if (activeTab == TAB_STATS)
                        destinationTab = TAB_OPTIONS;
                    else
                        destinationTab = activeTab - 1;
                }

                // The new tab is not applied here: this sets layoutState to 1, resets frame, sets
                // phase 2 and calls onFinish directly. Because layoutState is not 2, onFinish
                // copies destinationTab into activeTab.
                layoutState = 1;
                frame = 0;
                phase = 2;
                onFinish();
                return true;
            case KEY_UP:
            case KEY_DOWN:
                // Selection wraps at both ends of rowCount, then scrollOffset moves just enough to
                // show it. E.g. with 4 visible rows at offset 0, selecting row 4 sets offset 1;
                // wrapping to the last row sets offset rowCount - visibleRows.
                if (activeTab == TAB_WEAPONS && !weaponDetailsOpen) {
                    if (keyCode == KEY_UP)
                        --selectedIndex;
                    else
                        ++selectedIndex;
                    if (selectedIndex >= rowCount) selectedIndex = 0;
                    else if (selectedIndex < 0) selectedIndex = rowCount - 1;
                    if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
                    else if (selectedIndex >= (scrollOffset + visibleRows)) scrollOffset = selectedIndex - visibleRows + 1;
                }
                else if (activeTab == TAB_WEAPONS && weaponDetailsOpen) {
                    // Scroll-only view: clamps to rowCount - visibleRows first and then to 0, so a
                    // view that fits on screen stays at offset 0.
                    if (keyCode == KEY_UP)
                        --scrollOffset;
                    else
                        ++scrollOffset;
                    if (scrollOffset > (rowCount - visibleRows)) scrollOffset = rowCount - visibleRows;
                    if (scrollOffset < 0) scrollOffset = 0;
                }
                else if (activeTab == TAB_ITEMS) {
                    if (keyCode == KEY_UP)
                        --selectedIndex;
                    else
                        ++selectedIndex;
                    // Items wrap over itemCount and have no scroll offset to update.
                    if (selectedIndex >= game.itemCount) selectedIndex = 0;
                    else if (selectedIndex < 0) selectedIndex = game.itemCount - 1;
                }
                else if (activeTab == TAB_SAVE) {
                    if (keyCode == KEY_UP)
                        --selectedIndex;
                    else
                        ++selectedIndex;
                    // Save slots wrap over the fixed five rows, keeping the selection in view like
                    // the other lists.
                    if (selectedIndex >= 5) selectedIndex = 0;
                    else if (selectedIndex < 0) selectedIndex = 5 - 1;
                    if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
                    else if (selectedIndex >= (scrollOffset + visibleRows)) scrollOffset = selectedIndex - visibleRows + 1;
                }
                else if (activeTab == TAB_STAGES && !stageDetailsOpen) {
                    if (keyCode == KEY_UP)
                        --selectedIndex;
                    else
                        ++selectedIndex;
                    // Wraps over the stage count recorded by onDraw.
                    if (selectedIndex >= rowCount) selectedIndex = 0;
                    else if (selectedIndex < 0) selectedIndex = rowCount - 1;
                    if (selectedIndex < scrollOffset) scrollOffset = selectedIndex;
                    else if (selectedIndex >= (scrollOffset + visibleRows)) scrollOffset = selectedIndex - visibleRows + 1;
                }
                else if ((activeTab == TAB_STAGES) && stageDetailsOpen) {
                    if (keyCode == KEY_UP)
                        --scrollOffset;
                    else
                        ++scrollOffset;
                    // Same clamp order as the weapon page: upper bound first, then 0.
                    if (scrollOffset > (rowCount - visibleRows)) scrollOffset = rowCount - visibleRows;
                    if (scrollOffset < 0) scrollOffset = 0;
                }
                else if (activeTab == TAB_STATS) {
                    if (keyCode == KEY_UP)
                        --scrollOffset;
                    else
                        ++scrollOffset;
                    // Stats clamp against the fixed count of 7 instead of rowCount.
                    if (scrollOffset > (7 - visibleRows)) scrollOffset = 7 - visibleRows;
                    if (scrollOffset < 0) scrollOffset = 0;
                }
                else if (activeTab == TAB_OPTIONS) {
                    if (keyCode == KEY_UP)
                        --selectedIndex;
                    else
                        ++selectedIndex;
                    // Options wrap over two rows.
                    if (selectedIndex >= 2) selectedIndex = 0;
                    else if (selectedIndex < 0) selectedIndex = 2 - 1;
                }
                return true;
            case KEY_SOFT_BACK:
                {
                // Closes the stage page, restores the saved list scroll and zeroes rowCount for a
                // recount; selectedIndex is kept, so the same stage stays highlighted.
                if ((activeTab == TAB_STAGES) && stageDetailsOpen) {
                    stageDetailsOpen = false;
                    rowCount = 0;
                    scrollOffset = stageListScroll;
                    softKeyFrames[0] = 6;
                    softKeyFrames[1] = NAV_NONE;
                }
                else if ((activeTab == TAB_WEAPONS) && weaponDetailsOpen) {
                    // Same as closing the stage page, for the weapon list.
                    weaponDetailsOpen = false;
                    rowCount = 0;
                    scrollOffset = weaponListScroll;
                    softKeyFrames[0] = 6;
                    softKeyFrames[1] = NAV_NONE;
                }
                else {
                    // Outside a details page, back goes through the same onFinish phase 2 path as
                    // a tab switch, with backToOptions steering it.
                    backToOptions = true;
                    layoutState = 1;
                    frame = 0;
                    phase = 2;
                    onFinish();
                }
                }
                return true;
            default:
                return false;
        }

        return true;
    }

    protected final boolean onClose() { return true; }

    /**
     * Phase 1 swaps to another screen and phase 2 applies a pending tab change; both return false,
     * and any other phase returns true.
     */
    protected final boolean onFinish() {
        switch (phase) {
            case 1:
                // leaving the menu for another screen
                if (activeTab == TAB_STAGES) {
                    // The stage is captured before closing; the old screen closes, the new
                    // EventSink becomes current with that stage, and only then is it opened.
                    final int sel = selectedIndex;

                    CMainApp.currentScreen.close();

                    {
                        final EventSink s = new EventSink();
                        CMainApp.currentScreen = s;
                        s.stage = sel;
                    }
                    CMainApp.currentScreen.open();
                }
                else if (activeTab == TAB_OPTIONS) {
                    // From the options tab, phase 1 replaces this screen with a new PlayScreen.
                    CMainApp.currentScreen.close();

                    {
                        final PlayScreen d = new PlayScreen();
                        CMainApp.currentScreen = d;
                    }
                    CMainApp.currentScreen.open();
                }
                return false;

            case 2:
                // A layoutState of 2 only resets it to 0 and leaves the tab and selection
                // unchanged.
                if (layoutState == 2) layoutState = 0;
                else if (backToOptions) {
                    // back key outside a sub page jumps to the options tab
                    activeTab = TAB_OPTIONS;
                    // Lands on the options tab with row 1 selected and the left hint at frame 1.
                    selectedIndex = 1;
                    scrollOffset = 0;
                    rowCount = 0;
                    layoutState = 0;
                    frame = 0;
                    softKeyFrames[0] = 1;
                    softKeyFrames[1] = NAV_NONE;
                    backToOptions = false;
                }
                else {
                    // A tab change closes any open details page and resets the selection, scroll
                    // and rowCount, so the next draw recounts the new tab.
                    if (stageDetailsOpen) stageDetailsOpen = false;
                    else if (weaponDetailsOpen) weaponDetailsOpen = false;
                    selectedIndex = 0;
                    scrollOffset = 0;
                    rowCount = 0;
                    layoutState = 0;
                    activeTab = destinationTab;
                    frame = 0;
                    // Sets the hint frames for each tab; stats shows neither hint and the others
                    // show only the left one.
                    switch (activeTab) {
                        case TAB_STATS: // statistics
                            softKeyFrames[0] = NAV_NONE;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        case TAB_WEAPONS: // weapons
                            softKeyFrames[0] = 6;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        case TAB_ITEMS:
                            softKeyFrames[0] = 3;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        case TAB_SAVE: // save
                            softKeyFrames[0] = 5;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        case TAB_STAGES: // stages
                            softKeyFrames[0] = 6;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        case TAB_OPTIONS: // options
                            softKeyFrames[0] = 1;
                            softKeyFrames[1] = NAV_NONE;
                            break;
                        default:
                            break;
                    }
                }
                return false;
            default:
                return true;
        }
    }
}
