import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/* Test set-up: MicroEmulator's MIDP classes in this JVM with no window, and the real CMainApp
   driven only through CMainApp.tick, dispatchKey and renderFrame, as GameCanvas drives it. */
final class GameHost {
    /**
     * The screen is 176 by 220. The checks probe (88, 110) as its centre.
     */
    static final int WIDTH = 176;
    static final int HEIGHT = 220;
    static Image screen;
    private static Common common;

    // A new game process: an empty record store unless keepStore, a new CMainApp, one frame drawn
    static CMainApp start(boolean keepStore) throws Exception {
        // The emulator context and screen image are built once per JVM, and later starts reuse
        // them.
        if (common == null) {
            EmulatorContext context = new EmulatorContext() {
                private final DisplayComponent display = new NoUiDisplayComponent();
                private final InputMethod input = new J2SEInputMethod();
                private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
                private final FontManager fonts = new J2SEFontManager();

                public DisplayComponent getDisplayComponent() { return display; }
                public InputMethod getDeviceInputMethod() { return input; }
                public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
                public FontManager getDeviceFontManager() { return fonts; }
                public InputStream getResourceAsStream(String name) { return GameHost.class.getResourceAsStream(name); }
                public boolean platformRequest(String url) { return false; }
            };
            common = new Common(context);
            List params = new ArrayList();
            // The record store lives in memory. keepStore carries data only between starts in the
            // same JVM.
            params.add("--rms");
            params.add("memory");
            common.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            // The MIDP calls the game makes need a current MIDlet to be set.
            MIDletBridge.setCurrentMIDlet(common.getLauncher());
            screen = Image.createImage(WIDTH, HEIGHT);
        }
        if (!keepStore) {
            try {
                // Deleting a store that does not exist throws, and that case already means an
                // empty store.
                RecordStore.deleteRecordStore("HKCS.rs");
            } catch (Exception e) {
            }
        }
        CMainApp app = new CMainApp();
        // a seeded random source, so that the monsters act alike in every run
        java.lang.reflect.Field random = GameScene2.class.getDeclaredField("random");
        random.setAccessible(true);
        // The static field is set after the constructor runs, so any value the constructor stores
        // there is replaced.
        random.set(null, new java.util.Random(1));
        frame();
        return app;
    }

    static void frame() {
        // Painter is pointed at the offscreen image again before every render.
        Painter.init(screen.getGraphics(), WIDTH, HEIGHT);
        CMainApp.renderFrame();
    }

    // n game ticks, each followed by a frame
    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            CMainApp.tick();
            frame();
        }
    }

    // A key pressed and released, as GameCanvas sends it, then a few ticks
    static void key(int code) {
        down(code);
        up(code);
        ticks(2);
    }

    static void down(int code) {
        // Events 0 then 1 make a press. hold() sends only these, so the key stays down until up()
        // sends 2.
        CMainApp.dispatchKey(0, code);
        CMainApp.dispatchKey(1, code);
    }

    static void up(int code) {
        CMainApp.dispatchKey(2, code);
    }

    // Reaches the title menu from a new start, answering the sound prompt with select (sound on) or back
    static CMainApp title(boolean keepStore) throws Exception {
        CMainApp app = start(keepStore);
        // 70 ticks wait out the logos before the sound prompt.
        ticks(70);
        key(13);
        ticks(6);
        return app;
    }

    // From the title menu: new game with character class 0, then the hub
    static void newGame() {
        key(13);
        ticks(12);
        key(13);
        ticks(14);
    }

    // A new game straight into stage n
    static EventSink play(int n) throws Exception {
        title(false);
        newGame();
        return stage(n);
    }

    // Stage n, with the stealth cloak on, so that the monsters stay where they stand
    static EventSink cloaked(int n) throws Exception {
        title(false);
        newGame();
        // The cloak is marked owned before the stage loads. The two keys after loading switch it
        // on.
        CMainApp.instance.playerData.itemsOwned[2] = 1;
        EventSink stage = stage(n);
        key(8);
        key(20);
        return stage;
    }

    static GameScene2 game() {
        return CMainApp.instance.game;
    }

    // From the hub's stages tab: unlocks stages 0..n, starts stage n and waits out its loading
    static EventSink stage(int n) {
        for (int i = 0; i <= n; i++) {
            // Unlocks the stages directly instead of by playing them.
            CMainApp.instance.playerData.stageStates[i] = 1;
        }
        // One tab right and back left lands on the stages tab.
        key(15);
        key(14);
        for (int i = 0; i < n; i++) {
            key(17);
        }
        key(13);
        key(13);
        // 16 ticks cover loading. The cast expects the stage screen to be an EventSink.
        ticks(16);
        return (EventSink) CMainApp.currentScreen;
    }

    // Holds a key down for n ticks
    static void hold(int code, int n) {
        down(code);
        ticks(n);
        up(code);
    }

    // Stands the hero on (x, y) facing heading, as if it had walked there
    static void place(int x, int y, int heading) {
        Actor hero = CMainApp.instance.game.player;
        hero.posX = x;
        hero.posY = y;
        hero.heading = (short) heading;
    }

    // Shoots every monster of the stage from a free spot beside it
    static void killAll() {
        GameMap map = CMainApp.instance.game.level;
        for (int i = 0; i < map.entityCount; i++) {
            kill(map.entities[i]);
        }
        ticks(30);
    }

    static void kill(Entity e) {
        byte[][] tiles = CMainApp.instance.game.level.tileFlags;
        // Only a live kind-4 entity whose type is a target is shot. The loop stops as soon as its
        // hp reaches 0.
        for (int side = 0; side < 4 && e.kind == 4 && CMainApp.instance.game.spriteTypes[e.typeIndex].isTarget && e.hp > 0; side++) {
            // Stand 48 units back along the side's heading. Side 0 gives x - 48, facing heading 0
            // towards the monster.
            int x = e.posX - (Trig.cos(side * 90) * 48 >> 16);
            int y = e.posY - (Trig.sin(side * 90) * 48 >> 16);
            // A side is skipped when the low two flag bits are set at either corner of a 16 by 16
            // box around the spot.
            if ((tiles[(y - 8) / 16][(x - 8) / 16] & 3) != 0 || (tiles[(y + 8) / 16][(x + 8) / 16] & 3) != 0) {
                continue;
            }
            for (int t = 0; t < 60 && e.hp > 0; t++) {
                // The hero is placed again before every shot, so it does not drift between shots.
                place(x, y, side * 90);
                key(21);
            }
        }
    }

    // The text of the message box now shown, or null
    static String message() throws Exception {
        if (CMainApp.currentScreen.messageMode == 0) {
            return null;
        }
        // Only the first page of the message is compared.
        return text(((short[][]) field(CMainApp.instance.dialog, "pages"))[0]);
    }

    static String text(short[] page) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < page.length; i++) {
            // Pages hold one character per short.
            b.append((char) page[i]);
        }
        return b.toString();
    }

    static String page(int offset) {
        return text(TextLoader.getPageForOffset(offset));
    }

    static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // Alpha is masked off, so results compare with plain RGB values.
        return rgb[0] & 0xffffff;
    }
}
