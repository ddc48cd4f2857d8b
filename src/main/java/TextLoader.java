/*
 * Loads the resource "txt.hkr" into static tables and maps numeric text offsets to pages of short
 * characters. The resource holds an index count, that many triples, a page count, and then each
 * page as a length followed by its shorts. Each triple maps a run of consecutive offsets to
 * consecutive pages, and getPageForOffset searches those runs. stringLength and intToChars handle
 * zero-ended and numeric short strings.
 */
import java.io.InputStream;

public final class TextLoader
{
    private static int pageCount  = 0;
    private static int indexCount = 0;
    // Triples of (first offset, first page, offset count)
    private static int[] index = null;

    private static short[][] pages = null;
    /**
     * One past the last offset any entry covers, taken from the last triple, so entries must be
     * sorted by first offset.
     */
    private static int dataEnd    = 0;

    /**
     * Though an instance method, it fills the static tables every static method reads. On failure
     * index is cleared, so lookups return null.
     */
    public final boolean load()
    {
        try {
            InputStream in = getClass().getResourceAsStream("txt.hkr");
            if (in == null) {
                return false;
            }

            indexCount = ImageCache.readInt(in);
            index = new int[indexCount * 3];
            ImageCache.readIntArray(in, index, indexCount * 3);

            dataEnd = index[(indexCount - 1) * 3] + index[(indexCount - 1) * 3 + 2];

            pageCount = ImageCache.readInt(in);
            pages = new short[pageCount][];

            for (int i = 0; i < pageCount; i++) {
                int len = ImageCache.readShort(in);
                pages[i] = new short[len];
                ImageCache.readShortArray(in, pages[i], len);
            }
            in.close();

            return true;
        } catch (Exception e) {
            index = null;
            return false;
        }
    }

    public static boolean unload()
    {
        index = null;
        for (int i = 0; i < pageCount; i++) {
            pages[i] = null;
        }
        pages = null;
        return true;
    }

    public static final short[] getPageForOffset(int offset)
    {
        // pageCount serves as the not-found marker.
        int pageIndex = pageCount;

        if (index == null || offset < index[0] || offset >= dataEnd) {
            return null;
        }

        int lo = 0;
        int hi = indexCount - 1;

        while (true) {
            int mid = (lo + hi) / 2;

            if (index[mid * 3] > offset) {
                if (hi == mid) break;
                hi = mid;
            } else {
                if (mid >= lo + 2) {
                    lo = mid;
                    continue;
                }
                if (index[mid * 3] + index[mid * 3 + 2] > offset) {
                    // Offsets inside the matching run map linearly: for the triple (100, 5, 10),
                    // offset 103 returns page 5 + 3 = 8.
                    pageIndex = offset - index[mid * 3] + index[mid * 3 + 1];
                    break;
                }
                // An offset between the end of one run and the start of the next belongs to no
                // page.
                if (index[(mid + 1) * 3] > offset) {
                    break;
                }
                if (mid > lo) {
                    lo = mid;
                    continue;
                }
                lo = mid + 1;
            }
        }

        return (pageIndex == pageCount) ? null : pages[pageIndex];
    }

    public static final int stringLength(short[] str)
    {
        if (str == null) {
            return 0;
        }

        int len = str.length;
        int count = 0;

        for (int i = 0; i < len; i++) {
            // Counting stops at the first zero, or at the array end if there is none.
            if (str[i] == 0) {
                break;
            }
            count++;
        }

        return count;
    }

    /**
     * Builds decimal digits as character codes, with a leading '-' for negatives: -45 gives ['-',
     * '4', '5'] and 0 gives ['0'].
     */
    public static final short[] intToChars(int value, int extra)
    {
        int digitCount = 0;
        int absVal = value;
        int sign   = 0;

        if (absVal < 0) {
            absVal = -value;
            // Reserves a slot for the minus sign.
            ++digitCount;
        }

        if (absVal != 0) {
            while (absVal > 0) {
                ++digitCount;
                absVal /= 10;
            }
        } else {
            ++digitCount;
        }

        short[] chars = new short[digitCount];

        absVal = value;
        if (value < 0) {
            ++sign;
            chars[0] = 45;
            absVal = -value;
        }

        if (absVal != 0) {
            while (absVal > 0) {
                // Digits fill from the right end back toward the sign slot.
                --digitCount;
                chars[digitCount] = (short)(48 + absVal % 10);
                absVal /= 10;
            }
        } else {
            chars[sign] = 48;
        }

        return chars;
    }
}
