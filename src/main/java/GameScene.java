/**
 * Base for screens that run a fixed cycle. open resets state and calls onShow, render draws
 * through onDraw, step advances through onTick, handleInput routes keys to onKey, and close defers
 * to onClose. Two overlays sit above these hooks. A message box started by showMessage is shared
 * on CMainApp.instance.dialog; while it is up it draws over the scene, takes every key and halts
 * the transition. A transition started by begin draws a grid of growing or shrinking squares and
 * blocks onKey; when it ends it calls onFinish if phase is nonzero. open clears the transition, so
 * begin must come after open for one to show.
 */
public abstract class GameScene
{
    private int transitionType;
    private int elapsed;
    private int duration;

    /**
     * A nonzero value makes step call onFinish once the current transition ends.
     */
    protected int phase;
    private boolean fullScreen;
    private int messageTimer;
    /**
     * 0 means no message and 1 closes itself after messageDuration steps; 2, 3 and 4 wait for the
     * keys handleInput checks.
     */
    protected int messageMode;
    private int messageDuration;

    public int frame;

    private boolean firstFrame = true;

    protected abstract boolean onShow();
    protected abstract boolean onDraw();
    protected abstract boolean onTick();
    protected abstract boolean onKey(int type, int code);
    protected abstract boolean onClose();
    protected abstract boolean onFinish();
    protected abstract boolean onPause();

    public final void begin(int transitionType, int duration, int phase, boolean fullScreen)
    {
        this.transitionType = transitionType;
        elapsed        = 0;
        this.duration  = duration;
        this.phase     = phase;
        this.fullScreen = fullScreen;
    }

    public final boolean open()
    {
        transitionType = 0;
        frame      = 0;
        firstFrame = true;

        // Images are dropped before onShow so the scene can load its own. firstFrame stays true
        // meanwhile, so a render during loading paints the white loading screen instead of calling
        // onDraw.
        ImageCache.clearImages();
        System.gc();
        onShow();

        firstFrame = false;
        return true;
    }

    public final boolean render()
    {
        int alpha = 0;

        if (firstFrame) {
            Painter.fillRect(0, 0, Painter.getWidth(), Painter.getHeight(), 0xffffff);
            Painter.drawText(CMainApp.instance.loadingText, 0, -1, 0,
                             Painter.getHeight() - Painter.getFontHeight(), 0);
            return true;
        }

        onDraw();

        if (messageMode != 0) {
            CMainApp.instance.dialog.draw();
        }

        if (transitionType != 0) {
            int scrW = Painter.getWidth();
            int scrH = Painter.getHeight();

            int fillColor;
            if (transitionType == 1 || transitionType == 2) {
                fillColor = 0xffffff;
            } else {
                fillColor = 0;
            }

            // Types 1 and 3 shrink the squares from 32 to 0 as elapsed rises, uncovering the
            // scene; any other type grows them to cover it. With duration 8, elapsed 2 and type 1,
            // alpha is 32*6/8 = 24.
            if (transitionType == 1 || transitionType == 3) {
                alpha = 32 * (duration - elapsed) / duration;
            } else {
                alpha = 32 * elapsed / duration;
            }

            // Centers each square in its 32 pixel cell: for alpha 24 the offset is 4, so squares
            // start at 4, 36, 68 on both axes.
            int startX = (32 - alpha) / 2;

            for (int y = startX; y < scrH; y += 32) {
                for (int x = startX; x < scrW; x += 32) {
                    Painter.fillRect(x, y, alpha, alpha, fillColor);
                }
            }

            if (fullScreen) {
                int textY = Painter.getHeight() - Painter.getFontHeight();
                // The text is black on the white fills of types 1 and 2 and white on the black
                // fill otherwise.
                if (transitionType == 1 || transitionType == 2) {
                    Painter.drawText(CMainApp.instance.loadingText, 0, -1, 0, textY, 0);
                } else {
                    Painter.drawText(CMainApp.instance.loadingText, 0, -1, 0, textY, 0xffffff);
                }
            }
        }

        return true;
    }

    public final boolean close()
    {
        return onClose();
    }

    public final boolean step()
    {
        if (messageMode != 0) {
            CMainApp.instance.dialog.advanceTimer();
            // With messageDuration 4 the timer passes 4 on the fifth step, which closes a mode 1
            // message; other modes wait for handleInput.
            messageTimer++;
            if (messageMode == 1 && messageTimer > messageDuration) {
                messageMode = 0;
                messageTimer = 0;
            }
            // The transition and onTick stay frozen while a message is up.
            return true;
        } else if (transitionType != 0) {
            elapsed++;
            // A transition lasts duration + 1 steps. A false onFinish is passed back to the
            // caller, and onTick is skipped for that step.
            if (elapsed > duration) {
                transitionType = 0;
                elapsed    = 0;
                if (phase != 0) {
                    if (!onFinish()) {
                        return false;
                    }
                }
            }
        }

        return onTick();
    }

    public final boolean handleInput(int type, int code)
    {
        if (messageMode != 0) {
            // The dialog sees each key first, so a scroll key it uses never closes the box. Mode 1
            // ignores keys entirely.
            if (!CMainApp.instance.dialog.handleKey(type, code) && messageMode != 1) {
                if (messageMode == 2) {
                    if (type == 0 && (code == 13 || code == 21)) {
                        messageMode = 0;
                        messageTimer = 0;
                    }
                } else if (messageMode == 3) {
                    if (type == 0 && code == 20) {
                        messageMode = 0;
                        messageTimer = 0;
                    }
                } else if (messageMode == 4 && type == 0) {
                    messageMode = 0;
                    messageTimer = 0;
                }
            }
            // Keys are swallowed while a message shows, whether or not they closed it.
            return true;
        }

        if (transitionType == 0) {
            return onKey(type, code);
        }

        // During a transition keys are refused and onKey is not called.
        return false;
    }

    public final void showMessage(int mode, int unused, int textOffset)
    {
        short[] page = TextLoader.getPageForOffset(textOffset);

        // The box is built once and kept on CMainApp.instance. On a 240 by 320 screen it spans x 4
        // to 236 and y 80 to 240.
        if (CMainApp.instance.dialog == null) {
            TextPager pager = new TextPager();
            int scrW = Painter.getWidth();
            int scrH = Painter.getHeight();
            pager.setArea(4, scrH / 4, scrW - 8, scrH / 2, 6, 6);
            pager.setScrollStep(Painter.getFontHeight());
            pager.setColor(0xffffff);
            pager.resetScroll();
            CMainApp.instance.dialog = pager;
        }

        TextPager dlg = CMainApp.instance.dialog;
        // A null page from TextLoader is dropped by addPage, which leaves only the footer, if
        // there is one.
        dlg.clearPages();
        dlg.addPage(page);

        if (mode == 2 || mode == 4 || mode == 3) {
            // Modes 2, 3 and 4 append footers 0, 1 and 2.
            dlg.addPage(CMainApp.instance.messageFooters[mode - 2]);
        }

        messageMode = mode;

        if (mode == 1) {
            messageDuration = 4;
        }

        messageTimer = 0;
        // onPause runs after the message state is set, so the subclass already sees the new
        // messageMode.
        onPause();
    }
}
