/*
 * Runs the MIDlet lifecycle and holds the state every screen shares: the constructor builds the
 * display, canvas, image cache, painter, text pages, stored settings and save slots, then opens a
 * title screen as currentScreen. The static tick, renderFrame and dispatchKey entry points forward
 * to whatever screen currentScreen holds, and screens change the flow by closing themselves and
 * storing a successor in that static field. Background music is one looping MIDI player that
 * pauseApp closes and startApp rebuilds. destroyApp nulls the subsystems, and after that the three
 * entry points return false.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class CMainApp extends MIDlet {
    /**
     * Set first in the constructor; every static helper below reaches the shared state through it,
     * so none of them may run before construction.
     */
    public static CMainApp instance = null;
    private Display display;
    public GameCanvas canvas;
    private ImageCache imageCache;
    private Painter painter;
    private TextLoader textLoader;
    public TextPager dialog;
    /**
     * Three text pages fetched at startup from loader offsets 1, 2 and 3.
     */
    public short[][] messageFooters = new short[3][];
    public short[] loadingText;
    public boolean soundOn = true;
    public boolean effectsOn = true;
    public PlayerData[] saveSlots;
    public PlayerData playerData = new PlayerData();
    public Player midiPlayer;
    GameScene2 game = new GameScene2();
    /**
     * Receives every step, render and key; PlayScreen replaces it by closing the old screen and
     * opening a new one.
     */
    public static GameScene currentScreen;
    /**
     * Only incremented by tick, and reset to 0 if it wraps negative.
     */
    private static int tickCount = 0;
    /**
     * Makes pauseApp act once per pause, and tells startApp that it is resuming rather than
     * starting fresh.
     */
    public static boolean paused = false;

    public CMainApp() {
        instance = this;
        this.display = Display.getDisplay(this);
        this.canvas = new GameCanvas();
        this.display.setCurrent(this.canvas);
        this.imageCache = new ImageCache();
        this.imageCache.init();
        this.painter = new Painter();
        Painter.instance = this.painter;
        this.textLoader = new TextLoader();
        this.textLoader.load();
        this.loadingText = TextLoader.getPageForOffset(4);
        this.messageFooters[0] = TextLoader.getPageForOffset(1);
        this.messageFooters[1] = TextLoader.getPageForOffset(2);
        this.messageFooters[2] = TextLoader.getPageForOffset(3);
        // Music starts disabled on every launch whatever was stored; only effectsOn is read back
        // from storage.
        this.soundOn = false;
        this.effectsOn = RankStore.loadEffectsOn();
        this.saveSlots = RankStore.loadSlots();
        this.game.loadGlobalData();
        currentScreen = new TitleScreen();
        currentScreen.open();
        InputStream stream = getClass().getResourceAsStream("game.mid");
        try {
            // If the resource or the player fails, the exception is swallowed and midiPlayer stays
            // null.
            this.midiPlayer = Manager.createPlayer(stream, "audio/midi");
            // A loop count of -1 makes the player repeat indefinitely.
            this.midiPlayer.setLoopCount(-1);
        } catch (Exception e) {
        }
    }

    public void startApp() {
        this.canvas.start();
        // Only when resuming: pauseApp closed and nulled the player, so it is built again here
        // before it can be started.
        if (paused) {
            try {
                if (instance.midiPlayer == null) {
                    InputStream stream = getClass().getResourceAsStream("game.mid");
                    instance.midiPlayer = Manager.createPlayer(stream, "audio/midi");
                    instance.midiPlayer.setLoopCount(-1);
                }
                // Music stays silent on the title screen and while sound is off.
                if (!(currentScreen instanceof TitleScreen) && instance.soundOn) {
                    instance.midiPlayer.start();
                }
            } catch (Exception e) {
            }
            paused = false;
        }
    }

    public void pauseApp() {
        // Repeated pause calls notify the screen and release the player only once.
        if (!paused) {
            paused = true;
            if (currentScreen != null) {
                currentScreen.onPause();
            }
            try {
                if (instance != null && instance.midiPlayer != null) {
                    instance.midiPlayer.stop();
                    // The player is closed and dropped rather than just stopped, so startApp must
                    // create a new one.
                    instance.midiPlayer.close();
                    instance.midiPlayer = null;
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Tears down in a fixed order and nulls each field, so the null checks in renderFrame, tick
     * and dispatchKey make them return false from then on.
     */
    public synchronized void destroyApp(boolean unconditional) {
        if (currentScreen != null) {
            currentScreen.close();
            currentScreen = null;
        }
        if (this.dialog != null) {
            this.dialog.dispose();
            this.dialog = null;
        }
        if (this.game != null) {
            this.game.reset();
            this.game = null;
        }
        this.saveSlots = null;
        if (this.textLoader != null) {
            TextLoader.unload();
            this.textLoader = null;
        }
        if (this.imageCache != null) {
            ImageCache.destroy();
            this.imageCache = null;
        }
        if (this.painter != null) {
            this.painter = null;
        }
        if (this.canvas != null) {
            this.canvas.stop();
            this.canvas = null;
        }
        if (this.midiPlayer != null) {
            try {
                this.midiPlayer.stop();
                this.midiPlayer.close();
            } catch (Exception e) {
            }
            this.midiPlayer = null;
        }
    }

    /**
     * Applies the flag to the player at once; any exception, including one from a null player, is
     * ignored so that both flags are still saved. Returns the result of RankStore.saveFlags.
     */
    public static final boolean setSoundOn(boolean enabled) {
        instance.soundOn = enabled;
        try {
            if (!instance.soundOn) {
                instance.midiPlayer.stop();
            } else {
                instance.midiPlayer.start();
            }
        } catch (Exception e) {
        }
        return RankStore.saveFlags(instance.soundOn, instance.effectsOn);
    }

    /**
     * Only stores and persists the flag; no sound is started or stopped here.
     */
    public static final boolean setEffectsOn(boolean enabled) {
        instance.effectsOn = enabled;
        return RankStore.saveFlags(instance.soundOn, instance.effectsOn);
    }

    /**
     * The three static entry points share the class lock, so rendering, stepping and key dispatch
     * never interleave; each returns false once teardown has nulled a subsystem.
     */
    public static final synchronized boolean renderFrame() {
        if (instance.painter == null || instance.imageCache == null || instance.game == null) {
            return false;
        }
        if (currentScreen != null) {
            currentScreen.render();
        }
        return true;
    }

    public static final synchronized boolean tick() {
        if (instance.painter == null || instance.imageCache == null || instance.game == null) {
            return false;
        }
        tickCount++;
        // Past Integer.MAX_VALUE the counter wraps negative and is reset to 0.
        if (tickCount < 0) {
            tickCount = 0;
        }
        if (currentScreen != null) {
            currentScreen.step();
        }
        return true;
    }

    public static final synchronized boolean dispatchKey(int eventType, int keyCode) {
        if (instance.painter == null || instance.imageCache == null || instance.game == null) {
            return false;
        }
        if (currentScreen != null) {
            currentScreen.handleInput(eventType, keyCode);
        }
        return true;
    }
}
