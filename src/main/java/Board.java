/**
 * Draws and drives a vertical menu of up to ten entries, each one or two image pieces placed side
 * by side and centred on centerX. handleKey moves the cursor with wrap-around and reports the
 * outcome through its return value. tick advances stepCounter, which times a three-step scroll in
 * looping mode and makes the selection arrows bob. draw lists entries from 0 in plain mode, or in
 * looping mode shows a window centred on the cursor that wraps past the end, optionally inside a
 * clipped frame.
 */
public final class Board {
    public boolean enabled;
    public int centerX;
    public int top;
    public int spacing;
    public int visibleCount;
    public int length;
    public boolean looping;
    public boolean framed;
    /**
     * Per entry, the image ids of its left and right pieces; a right id of -1 means the entry has
     * only the left piece.
     */
    public int[][] itemIds = new int[10][2];
    /**
     * Per entry and piece, the source x and y inside the image; itemSizes holds each piece's width
     * and height, and an entry's width is its two piece widths added.
     */
    public int[][][] itemOffsets = new int[10][2][2];
    public int[][][] itemSizes = new int[10][2][2];
    public boolean[] itemFlags = new boolean[10];
    /**
     * 0 when idle, 1 after the cursor moved up, 2 after it moved down; only the looping layout
     * animates with it.
     */
    public int moveDirection;
    public int cursor;
    public int previousCursor;
    public int stepCounter;

    public final void draw() {
        int start;
        int color = 16761398;
        int y = this.top + (this.framed ? 12 : 0);
        int screenWidth = Painter.getWidth();
        if (this.framed) {
            int x = this.centerX;
            ScaledImage frame = ImageCache.getImage(3033);
            int frameWidth = frame.width;
            int frameHeight = frame.height;
            int frameX = x - (frameWidth / 2);
            int frameY = this.top;
            // The frame image is drawn in slices: a 27-row top, a 16-row middle from source row 27
            // repeated visibleCount-2 times, and a 21-row bottom from row 43, so 5 visible rows
            // take 27+48+21 = 96 pixels; with 3 rows the whole image is used as is.
            if (this.visibleCount != 3) {
                Painter.drawImage(frameX, frameY, frameWidth, 27, frame, 0, 0, 1);
                frameY += 27;
                for (int row = 0; row < this.visibleCount - 2; row++) {
                    Painter.drawImage(frameX, frameY, frameWidth, 16, frame, 0, 27, 1);
                    frameY += 16;
                }
                Painter.drawImage(frameX, frameY, frameWidth, 21, frame, 0, 43, 1);
            } else {
                Painter.drawImage(frameX, frameY, frameWidth, frameHeight, frame, 0, 0, 1);
            }
            // Clipping to the row area hides entries sliding in or out during a scroll; the clip
            // is put back to the full screen at the end of draw.
            Painter.clipTop = this.top + 12;
            Painter.clipBottom = this.top + 12 + (this.visibleCount * this.spacing);
        }
        if (this.looping) {
            if (this.moveDirection == 1) {
                // The window is centred on the cursor: with 5 visible rows, cursor 1 and length 8,
                // start is 1-2 = -1, wrapped below to 7, so the rows show entries 7, 0, 1, 2, 3.
                start = cursor - (this.visibleCount >> 1);
                // Moving up draws from the new cursor but one spacing higher, so step 0 matches
                // the old layout and it slides down as stepCounter reaches 3; moving down draws
                // from the old cursor and slides up one spacing, so both end on the idle layout.
                y = (short) (y - ((3 - this.stepCounter) * spacing) / 3);
            } else if (this.moveDirection == 2) {
                start = previousCursor - (this.visibleCount >> 1);
                y = (short) (y - (spacing * this.stepCounter) / 3);
            } else {
                start = cursor - (this.visibleCount >> 1);
            }
            if (start < 0) {
                start += this.length;
            }
            // One extra row is drawn while scrolling so the entry entering the window can appear;
            // when idle the loop stops at visibleCount.
            for (int row = 0; row < this.visibleCount + 1 && (this.moveDirection != 0 || row != this.visibleCount); row++) {
                // The list wraps around at its end
                int item = start + row;
                if (item >= this.length) {
                    item -= this.length;
                }
                int itemWidth = this.itemSizes[item][0][0] + this.itemSizes[item][1][0];
                int itemX = this.centerX - (itemWidth >> 1);
                int itemY = y + (spacing * row);
                if (this.moveDirection == 0 || (itemY >= this.top + 12 && itemY <= this.top + 12 + (spacing * (this.visibleCount - 1)))) {
                    ScaledImage leftImage = ImageCache.getImage(this.itemIds[item][0]);
                    Painter.drawImage(itemX, itemY, this.itemSizes[item][0][0], this.itemSizes[item][0][1], leftImage, this.itemOffsets[item][0][0], this.itemOffsets[item][0][1], 1);
                    if (this.itemIds[item][1] != -1) {
                        ScaledImage rightImage = ImageCache.getImage(this.itemIds[item][1]);
                        Painter.drawImage(this.itemSizes[item][0][0] + itemX, itemY, this.itemSizes[item][1][0], this.itemSizes[item][1][1], rightImage, this.itemOffsets[item][1][0], this.itemOffsets[item][1][1], 1);
                    }
                }
            }
            if (this.moveDirection == 0) {
                int selected = start + (this.visibleCount / 2);
                if (selected >= this.length) {
                    selected -= this.length;
                }
                int selectedY = y + ((this.visibleCount / 2) * this.spacing);
                ScaledImage arrows = ImageCache.getImage(3007);
                int arrowWidth = arrows.width;
                // The arrow image stacks two arrows: its top half goes above the selected entry
                // and its bottom half below it, each pushed one pixel outward on odd steps so they
                // bob.
                int arrowHeight = arrows.height / 2;
                int arrowX = this.centerX - (arrowWidth / 2);
                int upperArrowY = selectedY - 2 - arrowHeight - (this.stepCounter & 1);
                Painter.drawImage(arrowX, upperArrowY, arrowWidth, arrowHeight, arrows, 0, 0, 1);
                int width = this.itemSizes[selected][0][0] + this.itemSizes[selected][1][0];
                int lineX = this.centerX - (width / 2);
                if (!this.framed) {
                    Painter.fillRect(lineX, selectedY - 2, width, 1, color);
                }
                int selectedBottom = this.itemSizes[selected][0][1] + selectedY;
                if (!this.framed) {
                    Painter.fillRect(lineX, selectedBottom + 1, width, 1, color);
                }
                Painter.drawImage(this.centerX - (arrowWidth / 2), selectedBottom + 2 + (this.stepCounter & 1), arrowWidth, arrowHeight, arrows, 0, arrowHeight, 1);
            }
        } else {
            for (int row = 0; row < this.visibleCount; row++) {
                int itemWidth = this.itemSizes[row][0][0] + this.itemSizes[row][1][0];
                int itemX = this.centerX - (itemWidth >> 1);
                int itemY = y + (row * spacing);
                int item = row;
                // Without a frame, the cursor row gets a filled bar spanning the screen width less
                // 4 pixels each side, drawn first so the entry's images sit on top.
                if (!this.framed && item == this.cursor) {
                    Painter.fillRect((this.centerX - (screenWidth / 2)) + 4, itemY - 1, screenWidth - 8, this.itemSizes[item][0][1] + 2, 6553600);
                }
                ScaledImage leftImage = ImageCache.getImage(this.itemIds[item][0]);
                Painter.drawImage(itemX, itemY, this.itemSizes[item][0][0], this.itemSizes[item][0][1], leftImage, this.itemOffsets[item][0][0], this.itemOffsets[item][0][1], 1);
                if (this.itemIds[item][1] != -1) {
                    ScaledImage rightImage = ImageCache.getImage(this.itemIds[item][1]);
                    Painter.drawImage(this.itemSizes[item][0][0] + itemX, itemY, this.itemSizes[item][1][0], this.itemSizes[item][1][1], rightImage, this.itemOffsets[item][1][0], this.itemOffsets[item][1][1], 1);
                }
            }
        }
        if (this.framed) {
            Painter.clipTop = 0;
            Painter.clipBottom = Painter.getHeight();
        }
    }

    public final void tick() {
        if (this.enabled) {
            this.stepCounter++;
            // Wraps to 0 if the increment overflows to a negative value, keeping the parity and
            // the greater-than-3 test meaningful.
            if (this.stepCounter < 0) {
                this.stepCounter = 0;
            }
            if (this.looping && this.moveDirection != 0 && this.stepCounter > 3) {
                this.moveDirection = 0;
            }
        }
    }

    /**
     * Acts only on event 0 while enabled, otherwise returns 0; returns 1 after a cursor move, 3
     * for keys 13 or 21 when no scroll is running (1 while one is), 2 for key 20, and 0 for any
     * other key.
     */
    public final int handleKey(int event, int key) {
        if (!this.enabled) {
            return 0;
        }
        if (event != 0) {
            return 0;
        }
        switch (key) {
            case 13:
            case 21:
                return this.moveDirection != 0 ? 1 : 3;
            case 16:
                // The cursor wraps: up from 0 goes to length-1 and down from length-1 goes to 0;
                // previousCursor keeps the old value for the downward scroll.
                this.previousCursor = this.cursor;
                if (this.cursor == 0) {
                    this.cursor = this.length - 1;
                } else {
                    this.cursor--;
                }
                this.stepCounter = 0;
                if (this.looping) {
                    this.moveDirection = 1;
                    return 1;
                }
                return 1;
            case 17:
                this.previousCursor = this.cursor;
                if (this.cursor == this.length - 1) {
                    this.cursor = 0;
                } else {
                    this.cursor++;
                }
                this.stepCounter = 0;
                if (this.looping) {
                    this.moveDirection = 2;
                    return 1;
                }
                return 1;
            case 20:
                return 2;
            default:
                return 0;
        }
    }
}
