/*
 * Draws onto one shared MIDP Graphics through static methods, so every call paints to whatever
 * context the last init call stored. init records the screen size, resets the clip bounds to the
 * full screen and caches font metrics. Images are clipped to their source bounds before
 * drawRegion. drawNumber lays digits out from a strip image through drawImage. drawLine hands
 * straight lines to fillRect and plots sloped ones pixel by pixel in 16.16 fixed point. drawImage,
 * pickVariant, fillRect and drawRect return false or null until init has stored a Graphics.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class Painter {

    public static final int getHeight() {
        return height;
    }

    public static final int getWidth() {
        return width;
    }

    public static final int getFontHeight() {
        return fontHeight;
    }

    public static final int getCharWidth() {
        return charWidth;
    }

    /**
     * Returns true only when the size differs from the last stored one; since the fields start at
     * 0, the first call with a nonzero size returns true.
     */
    public static final boolean init(Graphics g, int w, int h) {

        // Stored before the size check, so a new Graphics is picked up even when the method
        // returns false.
        graphics = g;

        if (width == w && height == h) {
            return false;
        }

        width = w;
        height = h;

        // The clip bounds are reset only when the size changes, so any narrowing set through
        // clipTop or clipBottom survives calls at the same size.
        Painter.clipLeft = 0;
        Painter.clipTop = 0;
        Painter.clipRight = width;
        Painter.clipBottom = height;

        Font f = g.getFont();
        fontHeight = f.getHeight();
        // Width of one fixed wide character in the current font.
        charWidth = f.charWidth('溣');

        return true;
    }

    /**
     * 画像を描画する
     * @param x 領域の x 位置
     * @param y 領域の y 位置
     * @param w 領域の w幅
     * @param h 領域の h高さ
     * @param img コピー元の画像
     * @param sx コピー元の x位置
     * @param sy コピー元の y位置
     * @param flags 2 のビットで左右反転
     * @return  成功したら true、失敗したら false。
     */
    public static final boolean drawImage(int x, int y, int w, int h, ScaledImage img, int sx, int sy, int flags) {
        if (img == null || img.image == null || graphics == null) {
            return false;
        }

        int iw = img.image.getWidth();
        int ih = img.image.getHeight();
        int transform = Sprite.TRANS_NONE;

        // Only the bit worth 2 matters. drawNumber passes 1 or 9, which both leave it clear, so
        // digits are never mirrored.
        if ((flags & 2) == 0x2) {
            transform = Sprite.TRANS_MIRROR;
        }

        // A negative source origin is raised to 0 without moving the destination.
        if (sx < 0) {
            sx = 0;
        }
        if (sy < 0) {
            sy = 0;
        }
        // A source origin past the image edge draws nothing, yet still counts as success.
        if (sx >= iw || sy >= ih) {
            return true;
        }
        // Trims the region to the image; for example, with iw=64, sx=50 and w=32, w becomes 14.
        if (sx + w > iw) {
            w = iw - sx;
        }
        if (sy + h > ih) {
            h = ih - sy;
        }
        if (w <= 0 || h <= 0) {
            return true;
        }
        graphics.drawRegion(img.image, sx, sy, w, h, transform, x, y, Graphics.LEFT | Graphics.TOP);

        return true;
    }

    /**
     * 変形後の高さに近い縮小画像を選ぶ。
     * @param bitmap 変形前の画像
     * @param targetHeight 変形後の高さ
     * @return
     */
    public static final ScaledImage pickVariant(ScaledImage bitmap, int targetHeight) {

        // Returns null when no variant table exists, even if the full image could be used.
        if (bitmap == null || bitmap.image == null || graphics == null || bitmap.variants == null) {
            return null;
        }

        int fullHeight = bitmap.height;
        ScaledImage variant = null;

        // Thresholds are sixteenths of the full height, truncated; for example, with
        // fullHeight=160 and targetHeight=100, the 150, 130 and 110 tests fail, 100>=90 passes,
        // and variants[2] is returned. A small target reaches variants[7], so eight entries are
        // needed.
        if (targetHeight >= fullHeight * 15 / 16) {
            variant = bitmap;
        } else if (targetHeight >= fullHeight * 13 / 16) {
            variant = bitmap.variants[0];
        } else if (targetHeight >= fullHeight * 11 / 16) {
            variant = bitmap.variants[1];
        } else if (targetHeight >= fullHeight * 9 / 16) {
            variant = bitmap.variants[2];
        } else if (targetHeight >= fullHeight * 7 / 16) {
            variant = bitmap.variants[3];
        } else if (targetHeight >= fullHeight * 5 / 16) {
            variant = bitmap.variants[4];
        } else if (targetHeight >= fullHeight * 3 / 16) {
            variant = bitmap.variants[5];
        } else if (targetHeight >= fullHeight * 2 / 16) {
            variant = bitmap.variants[6];
        } else {
            variant = bitmap.variants[7];
        }

        return variant;
    }

    /**
     * 矩形を描画する。
     * @param x
     * @param y
     * @param w
     * @param h
     * @param color
     * @return
     */
    public static final boolean fillRect(int x, int y, int w, int h, int color) {
        if (graphics == null) {
            return false;
        }
        // The colour stays set on the shared Graphics after the call.
        graphics.setColor(color);
        graphics.fillRect(x, y, w, h);
        return true;
    }

    /**
     * 矩形を描画する。
     * @param x
     * @param y
     * @param w
     * @param h
     * @param color
     * @return
     */
    public static final boolean drawRect(int x, int y, int w, int h, int color) {
        if (graphics == null) {
            return false;
        }
        graphics.setColor(color);
        graphics.drawRect(x, y, w, h);
        return true;
    }

    /**
     * 文字列を描画する。
     * @param src
     * @param offset
     * @param length
     * @param x
     * @param y
     * @param color
     * @return
     */
    public static final int drawText(short[] src, int offset, int length, int x, int y, int color) {

        // A negative length means the rest of the array from offset.
        if (length < 0) {
            length = src.length - offset;
        }
        // Each short becomes one UTF-16 char, so the text is taken as raw code units.
        char[] sa = new char[length];
        for (int i = 0; i < length; i++) {
            sa[i] = (char) src[i + offset];
        }

        graphics.setColor(color);
        String s = new String(sa);
        graphics.drawString(s, x, y, Graphics.LEFT | Graphics.TOP);
        // Always returns 1 after drawing.
        return 1;
    }

    public static final int measureText(short[] src) {

        char[] sa = new char[src.length];
        for (int i = 0; i < src.length; i++) {
            sa[i] = (char) src[i];
        }
        String s = new String(sa);

        // Width of the whole array in the font currently set on the stored Graphics.
        return graphics.getFont().stringWidth(s);
    }

    /**
     * 数字を描画する。
     * @param number 描画する数字
     * @param x 描画する位置
     * @param y
     * @param img 数字の画像
     * @param srcX 未使用
     * @param srcY 未使用
     * @param srcW 数字画像切り出し幅
     * @param srcH 数字画像切り出し高さ
     * @param style 表示スタイル。1桁ごとに縦に並んでいるのか、横に並んでいるのか、桁数表示、中央表示、右揃えなど。
     * @return
     */
    public static final boolean drawNumber(int number, int x, int y, ScaledImage img, int srcX, int srcY, int srcW, int srcH, int style) {
        int max;
        boolean vertical = false;

        // The sign is dropped, so -42 is drawn as 42.
        if (number < 0) {
            number = -number;
        }
        max = 0;

        if ((style & 128) == 128) {
            vertical = true;
            style &= ~128;
        }

        // When the 64 bit is set, bits 8 to 15 give a fixed digit count, which pads with leading
        // zeros or keeps only the lowest digits.
        if ((style & 64) == 64) {
            max = (style & 65280) >> 8;
            style &= ~64;
        }

        // Bits 16 to 23 only choose between the flags 1 and 9 passed to drawImage below.
        int bs = (style & 16711680) >> 16;
        // After bits 128 and 64 are cleared, the low byte is the alignment: 1 centres, 2
        // right-aligns and any other value left-aligns at x.
        int align = (style & 255);
        if (bs < 0) {
            bs = 0;
        }
        if (bs > 32) {
            bs = 32;
        }

        int i;
        if (img == null) {
            return false;
        }
        // Counts decimal digits, so 305 gives 3; 0 leaves the loop unrun and is forced to 1 so a
        // single "0" is drawn.
        if (max == 0) {
            for (i = number; i > 0; i /= 10) {
                max++;
            }
            if (max == 0) {
                max = 1;
            }
        }

        // For example, 3 digits 8 pixels wide centred gives x -= 12.
        if (align == 1) {
            x -= ((max * srcW) >> 1);
        } else if (align == 2) {
            x -= max * srcW;
        }
        // Digits come out least significant first and fill slots from the right, so the strip must
        // hold 0 to 9 in order, across or down.
        for (i = 0; i < max; i++) {
            int digit = number % 10;
            number /= 10;
            int wx, wy;
            wx = 0;
            wy = 0;
            if (!vertical) {
                wx += (digit * srcW);
            } else {
                wy += (digit * srcH);
            }

            if (bs == 32) {
                drawImage(x + (max - i - 1) * srcW, y, srcW, srcH, img, wx, wy, 1);
            } else {
                drawImage(x + (max - i - 1) * srcW, y, srcW, srcH, img, wx, wy, 9);
            }
        }
        return true;
    }

    /**
     * 線分を描画する。
     * @param x0
     * @param y0
     * @param x1
     * @param y1
     * @param color
     * @return
     */
    public static final boolean drawLine(int x0, int y0, int x1, int y1, int color) {
        int x;
        int y;

        // 垂直
        if (x0 == x1) {
            if (y0 < y1) {
                // The span covers |y1-y0| pixels and stops short of the far end, so (2,5) to (2,1)
                // fills y from 1 to 4.
                fillRect(x0, y0, 1, y1 - y0, color);
            } else {
                fillRect(x0, y1, 1, y0 - y1, color);
            }
            return true;
        }
        // 水平
        if (y0 == y1) {
            if (x0 < x1) {
                fillRect(x0, y0, x1 - x0, 1, color);
            } else {
                fillRect(x1, y0, x0 - x1, 1, color);
            }
            return true;
        }
        // 垂直でも水平でも無い
        graphics.setColor(color);
        // Steps along the longer axis and excludes the end point.
        if ((x = x1 - x0) < 0) {
            x = -x;
        }
        if ((y = y1 - y0) < 0) {
            y = -y;
        }
        if (x > y) {
            if (x0 > x1) {
                int t;
                // The slope is taken before swapping, which does not matter because swapping
                // negates both deltas.
                int m = ((y1 - y0) << 16) / (x1 - x0);
                t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
                int f = 0;
                for (x = x0; x < x1; x++) {
                    // For example, from (0,0) to (10,3), m=(3<<16)/10=19660, and at x=4 f=78640,
                    // giving y=1.
                    y = y0 + (f >> 16);
                    // Only pixels with x in [0, clipRight) and y in [clipTop, clipBottom) are
                    // plotted.
                    if (x >= 0 && x < clipRight && y >= clipTop && y < clipBottom) {
                        graphics.fillRect(x, y, 1, 1);
                    }
                    f += m;
                }
            } else {
                int m = ((y1 - y0) << 16) / (x1 - x0);
                int f = 0;
                for (x = x0; x < x1; x++) {
                    y = y0 + (f >> 16);
                    if (x >= 0 && x < clipRight && y >= clipTop && y < clipBottom) {
                        graphics.fillRect(x, y, 1, 1);
                    }
                    f += m;
                }
            }
        } else {
            if (y0 > y1) {
                int t;
                int m = ((x1 - x0) << 16) / (y1 - y0);
                t = x0;
                x0 = x1;
                x1 = t;
                t = y0;
                y0 = y1;
                y1 = t;
                int f = 0;
                for (y = y0; y < y1; y++) {
                    x = x0 + (f >> 16);
                    if (x >= 0 && x < clipRight && y >= clipTop && y < clipBottom) {
                        graphics.fillRect(x, y, 1, 1);
                    }
                    f += m;
                }
            } else {
                int m = ((x1 - x0) << 16) / (y1 - y0);
                int f = 0;
                for (y = y0; y < y1; y++) {
                    x = x0 + (f >> 16);
                    if (x >= 0 && x < clipRight && y >= clipTop && y < clipBottom) {
                        graphics.fillRect(x, y, 1, 1);
                    }
                    f += m;
                }
            }
        }


        return true;
    }
    private static Graphics graphics;
    private static int width;
    private static int height;
    private static int clipLeft, clipRight;
    /**
     * Public, so callers can narrow the vertical band that sloped lines may touch.
     */
    public static int clipTop, clipBottom;
    private static int fontHeight;
    private static int charWidth;
    public static Painter instance;
}
