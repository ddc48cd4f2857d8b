/*
 * Checks the helper routines under the game against the standard library. Trig is tested for
 * fixed-point sin, cos and tan (65536 is 1.0), for rounded distance, and for angle in tenths of a
 * degree. ZipDecoder must return the first entry of archives built here with ZipOutputStream, and
 * TextLoader must map offsets to pages. The tests also cover TextPager drawing and RankStore
 * saving. The loader helper reloads the game's default-package classes in a fresh class loader
 * whose resource streams give at most three bytes per read, so loading code must cope with short
 * reads.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/* The helper rules under the game: fixed-point trig, zip inflating, text page lookup, saved records */
public class RulesTest {

    @Test
    public void sinCosFollowTheCircleForAnyDegree() {
        // Degrees outside 0..359 wrap onto the circle: -90 and 270 both give -1.0.
        assertEquals(-65536, Trig.sin(-90));
        assertEquals(-65536, Trig.sin(270));
        assertEquals(-65536, Trig.cos(-180));
        assertEquals(0, Trig.cos(450));
        // Integer.MAX_VALUE is 127 mod 360, so the wrap must work for the largest int as well as
        // for small angles.
        assertEquals(Trig.cos(Integer.MAX_VALUE % 360), Trig.cos(Integer.MAX_VALUE));
        for (int d = -1000; d <= 1000; d++) {
            double r = Math.toRadians(d);
            // Each whole degree must equal the library value rounded to the nearest 1/65536, not
            // merely come close to it.
            assertEquals("sin " + d, Math.round(Math.sin(r) * 65536), Trig.sin(d));
            assertEquals("cos " + d, Math.round(Math.cos(r) * 65536), Trig.cos(d));
        }
    }

    @Test(timeout = 10000) // an overflowed square would loop for ever
    public void distanceIsTheRoundedLengthWithoutOverflow() {
        assertEquals(5, Trig.distance(3, 4));
        assertEquals(50000, Trig.distance(40000, 30000));
        // Here 46341² is 2147488281, past Integer.MAX_VALUE, so the squares do not fit an int; the
        // true length 65536.07 rounds to 65536.
        assertEquals(65536, Trig.distance(-46341, 46341));
        // These squares exceed int range by far; the 3-4-5 triangle scaled up must still come out
        // exactly as 2000000000.
        assertEquals(2000000000, Trig.distance(1200000000, -1600000000));
        for (int x = -40; x <= 40; x++) {
            for (int y = -40; y <= 40; y++) {
                assertEquals(x + "," + y, Math.round(Math.sqrt(x * x + y * y)), Trig.distance(x, y));
            }
        }
    }

    @Test
    public void angleIsInRoundedTenthsFrom0To3599() {
        assertEquals(0, Trig.angle(1, 0));
        assertEquals(900, Trig.angle(0, 1));
        assertEquals(1800, Trig.angle(-1, 0));
        assertEquals(2700, Trig.angle(0, -1));
        assertEquals(450, Trig.angle(5, 5));
        // atan2 gives -0.57 tenths, which rounds to -1 and wraps to 3599.
        assertEquals(3599, Trig.angle(1000, -1));
        // Here the angle is -0.0057 tenths, which rounds to 0 and must stay 0, never 3600.
        assertEquals(0, Trig.angle(100000, -1));
        // atan2(30000, 40000) is 36.87 degrees, which becomes 369 tenths.
        assertEquals(369, Trig.angle(40000, 30000));
        // Both coordinates at Integer.MIN_VALUE must still give 225.0 degrees, since negating
        // MIN_VALUE overflows an int.
        assertEquals(2250, Trig.angle(Integer.MIN_VALUE, Integer.MIN_VALUE));
        for (int x = -40; x <= 40; x++) {
            for (int y = -40; y <= 40; y++) {
                if (x != 0 || y != 0) {
                    long tenths = Math.round(Math.toDegrees(Math.atan2(y, x)) * 10);
                    // Adding 3600 and taking the remainder maps atan2's -1800..1800 into 0..3599,
                    // as Trig.angle is expected to do.
                    assertEquals(x + "," + y, (tenths + 3600) % 3600, Trig.angle(x, y));
                }
            }
        }
    }

    @Test
    public void tanGivesTheTangentInFixedPoint() {
        assertEquals(0, Trig.tan(0));
        // A tolerance of 1 allows the last bit of rounding at 45, 225, -45 and 135 degrees.
        assertEquals(65536, Trig.tan(45), 1);
        assertEquals(65536, Trig.tan(225), 1);
        assertEquals(-65536, Trig.tan(-45), 1);
        assertEquals(-65536, Trig.tan(135), 1);
        assertEquals(11556, Trig.tan(10)); // 11555.8, rounded
        assertEquals(-11556, Trig.tan(170));
        // At the poles the tangent is clamped to the int extremes: +MAX at 90 and MIN at 270.
        assertEquals(Integer.MAX_VALUE, Trig.tan(90));
        assertEquals(Integer.MIN_VALUE, Trig.tan(270));
    }

    @Test
    public void decodeInflatesTheFirstDeflatedEntry() throws Exception {
        byte[] first = sample(8000);
        byte[] zip = zip(first, false, -1);
        // With no output buffer, the result must be a new array of exactly the entry's length.
        assertArrayEquals(first, ZipDecoder.decode(zip, zip.length, null));
        byte[] out = new byte[first.length + 10];
        // A buffer larger than the entry is filled from index 0 and the same array is returned.
        assertSame(out, ZipDecoder.decode(zip, zip.length, out));
        assertArrayEquals(first, Arrays.copyOf(out, first.length));
        // A buffer one byte too small makes decode return null.
        assertNull(ZipDecoder.decode(zip, zip.length, new byte[first.length - 1]));
        // Only data[0..length) is the archive, not the end-of-directory signatures after it
        byte[] buffer = Arrays.copyOf(zip, zip.length + 200);
        for (int i = zip.length; i < buffer.length; i++) {
            buffer[i] = (byte) "PK\5\6".charAt(i % 4);
        }
        assertArrayEquals(first, ZipDecoder.decode(buffer, zip.length, null));
        // A short entry gets fixed Huffman codes, level 0 stored deflate blocks
        byte[] text = "the hub, the hub, the hub again".getBytes("US-ASCII");
        byte[] small = zip(text, false, -1);
        assertArrayEquals(text, ZipDecoder.decode(small, small.length, null));
        byte[] level0 = zip(first, false, 0);
        // Level 0 writes stored deflate blocks inside a deflated entry, a third block kind to
        // inflate.
        assertArrayEquals(first, ZipDecoder.decode(level0, level0.length, null));
    }

    @Test
    public void decodeCopiesTheFirstStoredEntry() throws Exception {
        byte[] first = sample(3000);
        // The entry uses the STORED method, so its bytes are copied rather than inflated.
        byte[] zip = zip(first, true, -1);
        assertArrayEquals(first, ZipDecoder.decode(zip, zip.length, null));
    }

    @Test(timeout = 10000) // a broken search can loop for ever
    public void textOffsetsResolveToTheirPagesAndGapsToNull() {
        // All offset checks below read pages through the static lookup that load fills.
        assertTrue(new TextLoader().load());
        assertEquals("[SELECT: close]", text(1));
        assertEquals("Loading...", text(4));
        assertEquals("Saved.", text(6));
        assertEquals("[Help]", text(1201));
        assertTrue(text(1206).startsWith("Weapons:"));
        assertTrue(text(1211).startsWith("Hub:"));
        assertEquals("Exit the game?", text(4000));
        assertEquals("Yes", text(4002));
        Set<String> help = new HashSet<String>();
        for (int offset = 1201; offset <= 1211; offset++) {
            help.add(text(offset));
        }
        // Eleven distinct strings show that each help offset resolves to its own page.
        assertEquals(11, help.size());
        // The offsets cover before the first page, inside gaps between groups and past the last
        // page; each must give null, not a neighbouring page.
        for (int offset : new int[] {-1, 0, 5, 7, 1212, 1300, 2806, 2900, 3999, 4003, 9999}) {
            assertNull("offset " + offset, TextLoader.getPageForOffset(offset));
        }
    }

    @Test
    public void textAndRulesAndStagesLoadFromStreamsThatGiveAFewBytesARead() throws Exception {
        // Loading once in this test's class loader gives reference values; the reloaded classes
        // keep their own statics, so their pages and scene are built again from three-byte reads.
        assertTrue(new TextLoader().load());
        GameScene2 game = new GameScene2();
        game.loadGlobalData();
        game.loadScene(0);
        ClassLoader trickle = loader(null, null);
        Class<?> text = trickle.loadClass("TextLoader");
        assertEquals(true, text.getMethod("load").invoke(text.newInstance()));
        for (int offset : new int[] {1, 1201, 2851, 4002}) {
            // The reloaded class is a distinct type, so its static lookup is called by reflection
            // and compared with the directly loaded pages.
            assertArrayEquals(TextLoader.getPageForOffset(offset), (short[]) text.getMethod("getPageForOffset", int.class).invoke(null, offset));
        }
        Object scene = trickle.loadClass("GameScene2").newInstance();
        scene.getClass().getMethod("loadGlobalData").invoke(scene);
        scene.getClass().getMethod("loadScene", int.class).invoke(scene, 0);
        // Fields of the reloaded scene are read by name because their types differ from this
        // test's GameScene2.
        assertEquals(game.view.shiftBits, GameHost.field(GameHost.field(scene, "view"), "shiftBits"));
        Object level = GameHost.field(scene, "level");
        assertEquals(game.level.stageExp, GameHost.field(level, "stageExp"));
        Object last = ((Object[]) GameHost.field(level, "entities"))[game.level.entityCount - 1];
        assertEquals(game.level.entities[game.level.entityCount - 1].sizeX, GameHost.field(last, "sizeX"));
    }

    @Test
    public void aTextFileWithNoIndexFailsToLoadAndHoldsNoPages() throws Exception {
        // txt.hkr is replaced by an eight-byte resource that holds no index.
        Class<?> text = loader("txt.hkr", new byte[8]).loadClass("TextLoader");
        assertEquals(false, text.getMethod("load").invoke(text.newInstance()));
        assertNull(text.getMethod("getPageForOffset", int.class).invoke(null, 1));
    }

    @Test
    public void aCentredLineIsDrawnInsideItsBox() throws Exception {
        GameHost.start(false);
        Painter.fillRect(0, 0, GameHost.WIDTH, GameHost.HEIGHT, 0);
        TextPager pager = new TextPager();
        // The screen was cleared to 0 just before, so any nonzero pixel here is drawn by this
        // pager.
        pager.setArea(100, 0, 76, 60, 4, 4);
        pager.addPage(new short[] {'[', 'O', 'K', ']'});
        pager.draw();
        int drawn = 0;
        for (int y = 0; y < 60; y++) {
            for (int x = 0; x < GameHost.WIDTH; x++) {
                if (x < 100) {
                    // Nothing may be drawn left of column 100 in the top 60 rows.
                    assertEquals(x + "," + y, 0, GameHost.pixel(x, y));
                } else if (GameHost.pixel(x, y) == 0xffff) {
                    drawn++;
                }
            }
        }
        assertTrue(drawn > 0);
    }

    @Test
    public void rankingsRoundTripAllFiveSlots() throws Exception {
        GameHost.start(false);
        PlayerData[] saved = new PlayerData[5];
        for (int i = 0; i < 5; i++) {
            PlayerData p = new PlayerData();
            // Slot 2 is marked unused so that an empty slot must also round-trip.
            p.used = i != 2;
            p.classIndex = (byte) (i + 1);
            p.kills = 100 + i;
            // criticalKills passes 32767, damageTaken reaches 200000 and gold is near 10^8, so
            // these values do not fit a short.
            p.criticalKills = 32768 + i;
            p.damageTaken = 40000 * (i + 1);
            p.gold = 99999999 - i;
            p.stagesPlayed = 7 * i;
            p.experience = 123456 + 1000 * i;
            for (int j = 0; j < 10; j++) {
                p.stageStates[j] = (byte) ((i + j) % 4);
                p.weaponsOwned[j] = (byte) ((i * j) % 10);
            }
            for (int j = 0; j < 7; j++) {
                p.itemsOwned[j] = (byte) ((i + 2 * j) % 10);
            }
            saved[i] = p;
        }
        assertTrue(RankStore.saveSlots(saved));
        // Writing the flags between saving and loading checks that the flags record leaves the
        // slots intact.
        assertTrue(RankStore.saveFlags(true, false));
        PlayerData[] loaded = RankStore.loadSlots();
        for (int i = 0; i < 5; i++) {
            // Whole slots are compared as strings; fields copies stageStates to ten entries, so
            // only the first ten count.
            assertEquals("slot " + i, fields(saved[i]), fields(loaded[i]));
        }
    }

    @Test
    public void effectsFlagIsReadBack() throws Exception {
        GameHost.start(false);
        assertTrue(RankStore.loadEffectsOn());
        // The second argument is the effects flag: false here reads back as effects off.
        assertTrue(RankStore.saveFlags(true, false));
        assertFalse(RankStore.loadEffectsOn());
        assertTrue(RankStore.saveFlags(false, true));
        assertTrue(RankStore.loadEffectsOn());
        RecordStore store = RecordStore.openRecordStore("HKCS.rs", false);
        assertEquals("one record 'O', replaced on each save", 1, store.getNumRecords());
        store.closeRecordStore();
    }

    // Skewed random bytes, a repeated phrase, copies from 1 to 8192 bytes back and runs longer than 258
    private static byte[] sample(int size) {
        Random random = new Random(1234);
        byte[] b = new byte[size];
        int n = 0;
        while (n < size) {
            // The first 50 bytes are always of kind 0, so later copies have history to reach back
            // into.
            int kind = n < 50 ? 0 : random.nextInt(8);
            // Kind 7 writes 300-byte runs of 'x', longer than deflate's 258-byte maximum match.
            int len = Math.min(size - n, kind == 7 ? 300 : 1 + random.nextInt(40));
            // The bound is min(n, 2^k) with k below 14, so dist is 1..8192 and never reaches
            // before index 0.
            int dist = 1 + random.nextInt(Math.min(Math.max(n, 1), 1 << random.nextInt(14)));
            for (int i = 0; i < len; i++, n++) {
                // Kind 0 multiplies two values below 16, which skews bytes toward small products
                // and zero.
                b[n] = kind == 0 ? (byte) (random.nextInt(16) * random.nextInt(16))
                    : kind == 1 ? (byte) "rescue the hostages ".charAt(n % 20) : kind < 7 ? b[n - dist] : (byte) 'x';
            }
        }
        return b;
    }

    // An archive with data as its first entry, then a second entry
    private static byte[] zip(byte[] data, boolean stored, int level) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // A level of -1 selects the library's default compression.
        zip.setLevel(level);
        ZipEntry entry = new ZipEntry("first.bin");
        // A STORED entry needs its size and CRC set before putNextEntry, since ZipOutputStream
        // writes them into the local header.
        if (stored) {
            CRC32 crc = new CRC32();
            crc.update(data);
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(data.length);
            entry.setCrc(crc.getValue());
        }
        zip.putNextEntry(entry);
        zip.write(data);
        zip.closeEntry();
        // The second entry checks that decode stops at the first entry.
        zip.putNextEntry(new ZipEntry("second.txt"));
        zip.write("another entry, not to be returned".getBytes("US-ASCII"));
        zip.close();
        return bytes.toByteArray();
    }

    // The game's classes anew, whose resources come at most three bytes a read; resource name, if given, holds data
    private static ClassLoader loader(final String name, final byte[] data) {
        final ClassLoader parent = RulesTest.class.getClassLoader();
        return new ClassLoader(parent) {
            protected Class<?> loadClass(String n, boolean resolve) throws ClassNotFoundException {
                // Names with a dot, such as the JDK and JUnit classes, come from the parent;
                // default-package game classes are defined again here.
                if (n.indexOf('.') >= 0) {
                    return super.loadClass(n, resolve);
                }
                // The per-name lock and findLoadedClass make sure each class is defined only once
                // in this loader.
                synchronized (getClassLoadingLock(n)) {
                    Class<?> c = findLoadedClass(n);
                    if (c == null) {
                        try {
                            // The class bytes are read from the parent's stream directly, so only
                            // the game's own resource reads trickle.
                            byte[] b = readAll(parent.getResourceAsStream(n + ".class"));
                            c = defineClass(n, b, 0, b.length);
                        } catch (IOException e) {
                            throw new ClassNotFoundException(n, e);
                        }
                    }
                    return c;
                }
            }

            public InputStream getResourceAsStream(String n) {
                // A resource whose name matches is served from the given bytes instead of the
                // classpath.
                InputStream in = n.equals(name) ? new ByteArrayInputStream(data) : parent.getResourceAsStream(n);
                return new FilterInputStream(in) {
                    public int read(byte[] b, int off, int len) throws IOException {
                        // FilterInputStream.read(byte[]) calls this method, so every array read is
                        // cut to three bytes at most.
                        return super.read(b, off, Math.min(len, 3));
                    }
                };
            }
        };
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // Reading stops on end of stream (-1) and also on a read of 0.
        for (int n; (n = in.read(b)) > 0; ) {
            out.write(b, 0, n);
        }
        return out.toByteArray();
    }

    private static String fields(PlayerData p) {
        return p.used + " " + p.classIndex + " " + p.kills + " " + p.criticalKills + " " + p.damageTaken + " " + p.gold + " "
            + p.stagesPlayed + " " + p.experience + " " + Arrays.toString(Arrays.copyOf(p.stageStates, 10)) + " "
            + Arrays.toString(p.weaponsOwned) + " " + Arrays.toString(p.itemsOwned);
    }

    private static String text(int offset) {
        short[] page = TextLoader.getPageForOffset(offset);
        StringBuilder s = new StringBuilder();
        // Characters are taken only up to stringLength, not the whole page array.
        for (int i = 0; i < TextLoader.stringLength(page); i++) {
            s.append((char) page[i]);
        }
        return s.toString();
    }
}
