/*
 * Loads images on demand from PNG resources named after their numeric id, keeping them in a static
 * Hashtable keyed by Integer so each is read once, and builds shrunken copies on request. init
 * must run first, because getImage and clearImages use the table without a null check. The static
 * readers decode little-endian integers from a stream and swallow short reads, reporting them only
 * through a 0 value or a smaller count.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ImageCache {
    private static Hashtable cache = null;

    // Reads until buff is full or the stream ends, however few bytes each read gives; returns the count
    public static final int readFully(InputStream in, byte[] buff) throws IOException {
        int count = 0;
        int n;
        while (count < buff.length && (n = in.read(buff, count, buff.length - count)) > 0) {
            count += n;
        }
        return count;
    }

    public static final int readInt(InputStream in) {
        byte[] buff = new byte[4];
        int result = 0;
        try {
            if (readFully(in, buff) == 4) {
                // Bytes are little-endian: 01 02 00 00 gives 0x0201 = 513; if fewer than 4 bytes
                // arrive the exception is caught and 0 is returned, which looks the same as a
                // stored 0.
                result = (buff[0] & 255) | ((buff[1] & 255) << 8) | ((buff[2] & 255) << 16) | ((buff[3] & 255) << 24);
            } else {
                throw new Exception("ReadIntFromFile: length not enough");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static final int readShort(InputStream in) {
        byte[] buff = new byte[2];
        int result = 0;
        try {
            if (readFully(in, buff) == 2) {
                // The cast sign-extends, so bytes FF FF give -1 rather than 65535.
                result = (short) ((buff[0] & 255) | ((buff[1] & 255) << 8));
            } else {
                throw new Exception("ReadIntFromFile: length not enough");
            }
        } catch (Exception e) {
        }
        return result;
    }

    public static final int readIntArray(InputStream in, int[] buff, int size) {
        byte[] bytes = new byte[4];
        int i = 0;
        try {
            for (i = 0; i < size; i++) {
                if (readFully(in, bytes) != 4) {
                    throw new Exception("ReadIntFromFile: length not enough");
                }
                buff[i] = (bytes[0] & 255) | ((bytes[1] & 255) << 8) | ((bytes[2] & 255) << 16) | ((bytes[3] & 255) << 24);
            }
        } catch (Exception e) {
        }
        // Returns how many values were fully read; on a short read the loop stops there, earlier
        // entries stay filled and later ones are untouched.
        return i;
    }

    public static final int readShortArray(InputStream in, short[] buff, int size) {
        byte[] bytes = new byte[2];
        int i = 0;
        try {
            for (i = 0; i < size; i++) {
                if (readFully(in, bytes) != 2) {
                    throw new Exception("ReadIntFromFile: length not enough");
                }
                buff[i] = (short) ((bytes[0] & 255) | ((bytes[1] & 255) << 8));
            }
        } catch (Exception e) {
        }
        return i;
    }

    public final boolean init() {
        cache = new Hashtable(100);
        return true;
    }

    public static void destroy() {
        clearImages();
        cache = null;
    }

    public static final void clearImages() {
        Enumeration e = cache.elements();
        while (e.hasMoreElements()) {
            Object el = e.nextElement();
            if (el != null && (el instanceof ScaledImage)) {
                ScaledImage si = (ScaledImage) el;
                // Dropping image and variants on each cached entry releases the bitmaps even where
                // other code still holds the ScaledImage.
                si.image = null;
                si.variants = null;
            }
        }
        cache.clear();
    }

    public static final ScaledImage getImage(int imageId) {
        Integer key = new Integer(imageId);
        ScaledImage image = null;
        Object obj = cache.get(key);
        if (obj == null || !(obj instanceof ScaledImage)) {
            ScaledImage loaded = new ScaledImage();
            try {
                // The resource path is a slash, the id and .png, so id 3007 loads /3007.png.
                loaded.image = Image.createImage(new StringBuffer().append("/").append(key.toString()).append(".png").toString());
                if (loaded.image != null) {
                    loaded.width = loaded.image.getWidth();
                    loaded.height = loaded.image.getHeight();
                    loaded.variants = null;
                    cache.put(key, loaded);
                    image = loaded;
                } else {
                    image = null;
                }
            } catch (Exception e) {
            }
        } else {
            image = (ScaledImage) obj;
        }
        return image;
    }

    public static final ScaledImage getScaledImage(int imageId, int frameCount) {
        ScaledImage src = getImage(imageId);
        // Variants are built once per source image and stored on it, so later calls return the
        // same object whatever frameCount they pass.
        if (src.variants == null) {
            int w = src.width;
            int h = src.height;
            int[] srcArr = new int[w * h];
            src.image.getRGB(srcArr, 0, w, 0, 0, w, h);
            // Eight shrunken copies: 7/8 down to 1/8, then 1/16
            src.variants = new ScaledImage[8];
            int numerator = 7;
            int denominator = 8;
            for (int i = 0; i < 8; i++) {
                src.variants[i] = new ScaledImage();
                int newWidth = (src.width * numerator) / denominator;
                // For a frame strip the height is cut to a multiple of frameCount so every frame
                // keeps the same height: a 40x30 image with 3 frames at 7/8 becomes 35 wide and 26
                // rounded down to 24 high.
                int scaledHeight = frameCount > 1 ? (((src.height * numerator) / denominator) / frameCount) * frameCount : (src.height * numerator) / denominator;
                if (newWidth < 1) {
                    newWidth = 1;
                }
                src.variants[i].width = newWidth;
                int newHeight = scaledHeight < 1 ? 1 : scaledHeight;
                src.variants[i].height = newHeight;
                src.variants[i].variants = null;
                int[] scaledArr = new int[newWidth * newHeight];
                for (int y = 0; y < newHeight; y++) {
                    // Nearest-neighbour sampling: each target pixel copies the source pixel at the
                    // proportional position, and createRGBImage keeps its alpha.
                    int sy = y * h / newHeight;
                    for (int x = 0; x < newWidth; x++) {
                        scaledArr[(y * newWidth) + x] = srcArr[(sy * w) + ((x * w) / newWidth)];
                    }
                }
                src.variants[i].image = Image.createRGBImage(scaledArr, newWidth, newHeight, true);
                numerator--;
                // The numerator counts down after each pass, giving 7/8 through 1/8 for the first
                // seven; after the seventh the ratio is set to 1/16 for the last.
                if (i == 6) {
                    numerator = 1;
                    denominator = 16;
                }
            }
        }
        return src;
    }
}
