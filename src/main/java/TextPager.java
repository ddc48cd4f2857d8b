/**
 * Draws a scrolling box of text pages: a dark red frame with a 10 pixel top strip, the pages as
 * wrapped lines, and up and down arrows when more text lies above or below. Pages are added with
 * addPage after clearPages, and draw lays them out every frame. handleKey moves scrollOffset by
 * scrollStep, and advanceTimer animates the arrows. The scrollable height is measured once, on the
 * first draw after resetScroll or clearPages, so scrolling down works only after a draw has run.
 */
public final class TextPager
{
    public int originX;
    private int originY;
    private int width;
    private int height;
    private int marginX;
    private int marginY;
    private int color = 0xffc236;

    public boolean active = false;

    private int arrowTick   = 0;
    private int scrollOffset = 0;
    private int scrollStep;
    private int totalHeight = 0;
    private int visibleHeight = 0;

    private int pageCount = 0;
    /**
     * Holds at most 50 pages; addPage ignores any further pages and null ones.
     */
    private short[][] pages = new short[50][];

    public final void dispose()
    {
        clearPages();
        pages = null;
    }

    public final void setArea(int x, int y, int width, int height, int marginX, int marginY)
    {
        originX = x;
        originY = y;
        this.width   = width;
        this.height  = height;
        this.marginX = marginX;
        this.marginY = marginY;
    }

    public final void setColor(int color)
    {
        this.color = color;
    }

    public final void setScrollStep(int step)
    {
        scrollStep = step;
    }

    public final void resetScroll()
    {
        arrowTick    = 0;
        scrollOffset = 0;
        totalHeight  = 0;
        visibleHeight = 0;
    }

    public final void clearPages()
    {
        for (int i = 0; i < pageCount; i++) {
            pages[i] = null;
        }
        pageCount = 0;
        resetScroll();
    }

    public final void addPage(short[] page)
    {
        if (pageCount >= 50 || page == null) {
            return;
        }
        pages[pageCount++] = page;
    }

    public final void draw()
    {
        int titleBg = 0x320000;

        int[] contentRect = new int[4];

        Painter.fillRect(originX, originY, width, 10, titleBg);

        Painter.fillRect(originX, originY, 1, height, titleBg);
        Painter.fillRect(originX + width - 1, originY, 1, height, titleBg);
        Painter.fillRect(originX, originY + height - 1, width, 1, titleBg);

        Painter.fillRect(originX + 1, originY + 10, width - 2, height - 11, 0x640000);

        contentRect[0] = originX + marginX;
        contentRect[1] = originY + 16;
        // The content area loses marginX on both sides and 16 pixels at the top. A line is drawn
        // only when it fits wholly inside this area.
        contentRect[2] = width - (marginX << 1);
        contentRect[3] = height - 18;

        int drawX = contentRect[0];
        int drawY = contentRect[1] - scrollOffset;
        int contentHeight = 0;
        int lineH     = Painter.getFontHeight();
        int charW     = Painter.getCharWidth();

        for (int p = 0; p < pageCount; p++) {
            int lineCount;

            // Pages starting with '[' are drawn as a single centered line
            if (pages[p][0] != '[') {
                short[] pageText = pages[p];
                int maxChars;
                int pageLen = pageText.length;

                // A page too wide for one line is cut into equal chunks of as many characters as
                // fit at the font's char width. A width of 220 with 6 pixel chars gives 36, so 80
                // characters make lines of 36, 36 and 8.
                if (Painter.measureText(pageText) <= contentRect[2]) {
                    maxChars = pageLen;
                } else {
                    maxChars = contentRect[2] / charW;
                }

                // Guards the division below when the area is narrower than one character.
                if (maxChars <= 0) {
                    maxChars = 1;
                }

                lineCount = (pageLen + maxChars - 1) / maxChars;

                for (int ln = 0; ln < lineCount; ln++) {
                    short[] chunk;
                    if (ln < lineCount - 1) {
                        chunk = new short[maxChars];
                        System.arraycopy(pageText, ln * maxChars, chunk, 0, maxChars);
                    } else {
                        int tailLen = pageLen - ln * maxChars;
                        chunk = new short[tailLen];
                        System.arraycopy(pageText, ln * maxChars, chunk, 0, tailLen);
                    }

                    if (drawY >= contentRect[1] && drawY + lineH <= contentRect[1] + contentRect[3]) {
                        Painter.drawText(chunk, 0, -1, drawX, drawY, color);
                    }
                    // drawY advances for hidden lines too, so they still push later lines down.
                    drawY += lineH;
                }
            } else {
                lineCount = 1;
                int spareWidth = contentRect[2] - Painter.measureText(pages[p]);
                int centeredX = drawX + spareWidth / 2;
                if (drawY >= contentRect[1] && drawY + lineH <= contentRect[1] + contentRect[3]) {
                    // Bracketed lines are centered by half the spare width and drawn in 65535
                    // instead of the pager color.
                    Painter.drawText(pages[p], 0, -1, centeredX, drawY, 65535);
                }
                drawY += lineH;
            }

            contentHeight += lineCount * lineH;
        }

        // Measured only while totalHeight is zero, so later page changes count only after
        // resetScroll or clearPages. visibleHeight is height less both marginY and the 10 pixel
        // strip, for example 160 - 12 - 10 = 138.
        if (totalHeight == 0) {
            totalHeight = contentHeight;
            visibleHeight = height - (marginY << 1) - 10;
        }

        // Image 3007 holds the up arrow in its top half and the down arrow in its bottom half.
        // arrowTick % 4 makes each arrow bob by up to 3 pixels.
        ScaledImage arrowImg = ImageCache.getImage(3007);
        int arrowW = arrowImg.width;
        int arrowH = arrowImg.height / 2;

        if (scrollOffset > 0) {
            Painter.drawImage(originX + width - arrowW - marginX,
                              originY + 10 + marginY + (arrowTick % 4),
                              arrowW, arrowH, arrowImg, 0, 0, 1);
        }

        if (scrollOffset + visibleHeight < totalHeight) {
            Painter.drawImage(originX + width - arrowW - marginX,
                              originY + height - marginY - arrowH - (arrowTick % 4),
                              arrowW, arrowH, arrowImg, 0, arrowH, 1);
        }
    }

    public final void advanceTimer()
    {
        arrowTick++;
        // Wraps to 0 on overflow so that arrowTick % 4 never goes negative.
        if (arrowTick < 0) {
            arrowTick = 0;
        }
    }

    /**
     * Only type 0 events scroll. Keys 16 and 17 are consumed, and any other key returns false so
     * the caller can act on it.
     */
    public final boolean handleKey(int type, int key)
    {
        if (type != 0) {
            return false;
        }

        switch (key) {
            case 16:
                // Scrolling up stops at 0.
                if (scrollOffset < scrollStep) {
                    scrollOffset = 0;
                } else {
                    scrollOffset -= scrollStep;
                }
                return true;

            case 17:
                // Scrolling down is clamped so the view never passes the end. With totalHeight
                // 100, visibleHeight 64, step 12 and offset 36, the next step reaches 48 and is
                // pulled back to 36. Content shorter than the view never scrolls.
                if (scrollOffset + visibleHeight <= totalHeight) {
                    scrollOffset += scrollStep;
                    if (scrollOffset + visibleHeight > totalHeight) {
                        scrollOffset = totalHeight - visibleHeight;
                    }
                }
                return true;

            default:
                return false;
        }
    }
}
