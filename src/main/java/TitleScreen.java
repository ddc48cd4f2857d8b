/**
 * Shows a timed splash sequence and then waits for a sound choice before starting play. onTick
 * counts frames and advances splashStep 0 → 1 → 2 → 3 after 10, 30 and 24 frames, and onDraw picks
 * the image for the current step. onKey, in step 3 only, records whether sound is on and, with
 * phase set to 1, onFinish replaces the current screen with a new PlayScreen.
 */
public final class TitleScreen extends GameScene {

    private int splashStep = 0;

    @Override
    protected final boolean onPause() {
        return true;
    }

    @Override
    protected final boolean onShow() {
        this.splashStep = 0;
        return true;
    }

    @Override
    protected final boolean onDraw() {
        int width = Painter.getWidth();
        int height = Painter.getHeight();
        // Steps 0 and 1 show images 5001 and 5002 centred on a filled background, step 2 shows
        // 5010 the same way, and step 3 draws 5020 against the bottom edge on a differently filled
        // background.
        if (this.splashStep != 0 && this.splashStep != 1) {
            if (this.splashStep == 2) {
                Painter.fillRect(0, 0, width, height, 16777215);
                ScaledImage image = ImageCache.getImage(5010);
                int imageWidth = image.width;
                int imageHeight = image.height;
                Painter.drawImage((width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight, image, 0, 0, 1);
            } else {
                Painter.fillRect(0, 0, width, height, 0);
                ScaledImage image = ImageCache.getImage(5020);
                int imageWidth = image.width;
                int imageHeight = image.height;
                Painter.drawImage((width - imageWidth) / 2, height - imageHeight, imageWidth, imageHeight, image, 0, 0, 0);
            }
        } else {
            Painter.fillRect(0, 0, width, height, 16777215);
            ScaledImage image;
            if (this.splashStep == 0) {
                image = ImageCache.getImage(5001);
            } else {
                image = ImageCache.getImage(5002);
            }
            int imageWidth = image.width;
            int imageHeight = image.height;
            Painter.drawImage((width - imageWidth) / 2, (height - imageHeight) / 2, imageWidth, imageHeight, image, 0, 0, 1);
        }
        return true;
    }

    @Override
    protected final boolean onTick() {
        this.frame++;
        if (this.splashStep == 0) {
            if (this.frame >= 10) {
                this.splashStep = 1;
                this.frame = 0;
            }
        } else if (this.splashStep == 1) {
            if (this.frame >= 30) {
                this.splashStep = 2;
                this.frame = 0;
            }
        } else if (this.splashStep == 2 && this.frame >= 24) {
            this.splashStep = 3;
            this.frame = 0;
        }
        return true;
    }

    @Override
    protected final boolean onKey(int event, int key) {
        // Only event 0 of key 13 or 20 in the last step counts; every other key is consumed
        // without effect, since true is returned either way.
        if (event == 0 && this.splashStep == 3 && (key == 13 || key == 20)) {
            // Key 13 turns sound on, key 20 turns it off
            if (key == 13) {
                CMainApp.instance.soundOn = true;
            } else {
                CMainApp.instance.soundOn = false;
            }
            this.splashStep = 1;
            this.frame = 0;
            this.phase = 1;
            onFinish();
            return true;
        }
        return true;
    }

    @Override
    protected final boolean onClose() {
        return true;
    }

    @Override
    protected final boolean onFinish() {
        switch (this.phase) {
            case 1:
                // The old screen is closed before the new one is created and opened.
                CMainApp.currentScreen.close();
                CMainApp.currentScreen = new PlayScreen();
                CMainApp.currentScreen.open();
                return false;
            default:
                return true;
        }
    }
}
