/*
 * Runs the game as a full-screen MIDP canvas: start launches a thread whose loop sleeps to a 75 ms
 * frame period, then calls CMainApp.tick, repaint and serviceRepaints, while paint hands the
 * Graphics to Painter and calls CMainApp.renderFrame. Raw key codes are turned into the game's own
 * key numbers and sent to CMainApp.dispatchKey. hideNotify pauses the game and releases the MIDI
 * player; showNotify unpauses and sets resumeFrames so the loop rebuilds the player four frames
 * later.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements Runnable {
    private long frameDelay = 75L;
    private long lastTickTime;
    private Thread gameThread = null;
    private boolean stopped = false;
    /**
     * Raw codes matched before any digit or game-action mapping; they become keys 13 and 20.
     */
    private static int selectKey = -21;
    private static int backKey = -22;

    private int resumeFrames = 0;

    @Override
    protected final void hideNotify() {
        // The guard makes repeated hide notifications pause and release the player only once.
        if (!CMainApp.paused) {
            CMainApp.paused = true;
            if (CMainApp.currentScreen != null) {
                CMainApp.currentScreen.onPause();
            }
            try {
                if (CMainApp.instance == null || CMainApp.instance.midiPlayer == null) {
                    return;
                }
                CMainApp.instance.midiPlayer.stop();
                // The player is closed and dropped rather than paused, so after a resume a new one
                // has to be built from the resource.
                CMainApp.instance.midiPlayer.close();
                CMainApp.instance.midiPlayer = null;
            } catch (Exception e) {
            }
        }
    }

    @Override
    protected final void showNotify() {
        if (CMainApp.paused) {
            this.resumeFrames = 4;
            CMainApp.paused = false;
            repaint();
            serviceRepaints();
        }
    }

    public GameCanvas() {
        setFullScreenMode(true);
    }

    public final void stop() {
        if (this.gameThread != null) {
            // Clearing the field is how the loop ends: run compares it with the current thread
            // each frame, so the thread finishes after its current iteration.
            this.gameThread = null;
        }
    }

    public final void start() {
        if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.lastTickTime = System.currentTimeMillis();
            this.gameThread.start();
            this.stopped = false;
        }
    }

    @Override
    public final void run() {
        while (this.gameThread == Thread.currentThread()) {
            long nowTime = System.currentTimeMillis();
            long elapsed = nowTime - this.lastTickTime;
            long sleepTime = 5;
            // The sleep fills what is left of the 75 ms period but never drops below 5 ms: after
            // 30 ms of work it sleeps 45, after 80 ms it sleeps 5.
            if (5 < this.frameDelay - elapsed) {
                sleepTime = this.frameDelay - elapsed;
            }
            // lastTickTime is set to the planned wake time, so the next elapsed measures the tick
            // and paint work done after waking.
            this.lastTickTime = nowTime + sleepTime;

            try {
                Thread.sleep(sleepTime);
            } catch (InterruptedException e) {
            }
            try {
                if (!CMainApp.paused) {
                    // Recreate the music player a few frames after the canvas is shown again.
                    if (this.resumeFrames > 0) {
                        this.resumeFrames--;
                        if (this.resumeFrames == 0) {
                            if (CMainApp.instance.midiPlayer == null) {
                                InputStream midiStream = getClass().getResourceAsStream("game.mid");
                                CMainApp.instance.midiPlayer = Manager.createPlayer(midiStream, "audio/midi");
                                // A loop count of -1 makes the player repeat the tune
                                // indefinitely.
                                CMainApp.instance.midiPlayer.setLoopCount(-1);
                            }
                            // Music restarts only when sound is on and the title screen is not
                            // showing.
                            if (!(CMainApp.currentScreen instanceof TitleScreen) && CMainApp.instance.soundOn) {
                                CMainApp.setSoundOn(CMainApp.instance.soundOn);
                            }
                        }
                    }
                    CMainApp.tick();
                    repaint();
                    serviceRepaints();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected final void paint(Graphics g) {
        g.setClip(0, 0, getWidth(), getHeight());
        Painter.init(g, getWidth(), getHeight());
        CMainApp.renderFrame();
    }

    private static final int mapKeyCode(int keyCode) {
        int result = 0;
        if (keyCode == selectKey) {
            return 13;
        }
        if (keyCode == backKey) {
            return 20;
        }
        switch (keyCode) {
            case KEY_POUND:
                result = 11;
                break;
            case KEY_STAR:
                result = 12;
                break;
            case KEY_NUM0:
                result = 1;
                break;
            case KEY_NUM1:
                result = 2;
                break;
            case KEY_NUM2:
                result = 16;
                break;
            case KEY_NUM3:
                result = 4;
                break;
            case KEY_NUM4:
                result = 14;
                break;
            case KEY_NUM5:
                result = 21;
                break;
            case KEY_NUM6:
                result = 15;
                break;
            case KEY_NUM7:
                result = 8;
                break;
            case KEY_NUM8:
                result = 17;
                break;
            case KEY_NUM9:
                result = 10;
                break;
            default:
                // Keys with no digit mapping fall back to the canvas's game action for arrows and
                // fire; anything else maps to 0.
                if (CMainApp.instance != null && CMainApp.instance.canvas != null) {
                    switch (CMainApp.instance.canvas.getGameAction(keyCode)) {
                        case UP:
                            result = 16;
                            break;
                        case LEFT:
                            result = 14;
                            break;
                        case RIGHT:
                            result = 15;
                            break;
                        case DOWN:
                            result = 17;
                            break;
                        case FIRE:
                            result = 21;
                            break;
                    }
                }
                break;
        }
        return result;
    }

    @Override
    protected final void keyPressed(int keyCode) {
        int mapped = mapKeyCode(keyCode);
        // A press is delivered twice, as event 0 and then event 1, while a release arrives as
        // event 2; the menu and the title screen act only on event 0.
        for (int event = 0; event < 2; event++) {
            CMainApp.dispatchKey(event, mapped);
        }
    }

    @Override
    protected final void keyReleased(int keyCode) {
        CMainApp.dispatchKey(2, mapKeyCode(keyCode));
    }
}
