/**
 * Drives the front-end menu as a tick-based state machine over one Board reel and one TextPager,
 * and reads and fills the shared save slots and player record through CMainApp.instance. State 0
 * is the idle main menu. State 1 slides the menu off to the right over six ticks and then builds
 * the chosen sub-screen: class picker, save slots, options, or one of two text pagers. State 2
 * slides that sub-screen in over four ticks, state 3 takes input, state 4 slides it out and
 * rebuilds the menu, and state 5 slides the menu back in. A full-screen dialog freezes all
 * ticking. Picking a class or a used slot calls begin, and onFinish phase 1 then fills playerData
 * and switches currentScreen to a MenuScreen.
 */
public final class PlayScreen extends GameScene {
    /**
     * One widget that each menu reconfigures in place; onTick animates its centerX to slide it on
     * and off the screen.
     */
    private Board reel;
    /**
     * Created lazily by setupTextBox and then reused with its pages cleared; it slides by changing
     * originX.
     */
    private TextPager textBox;
    /**
     * Main-menu entry that was picked (0 class picker, 1 save slots, 2 options, 3 and 4 text
     * pagers); it stays fixed while the sub-screen is open and decides which drawing and key
     * branches run.
     */
    private int selection;
    /**
     * Reel cursor captured in a sub-screen: the class index for a new record or the slot to copy
     * in onFinish.
     */
    private int chosenIndex;
    /**
     * Values 0 to 5 follow the slide cycle in onTick; state 6 skips the backdrop, and keys are
     * ignored in every state except 0, 3 and 6.
     */
    private int state;
    /**
     * Tick count within one slide, reset to 0 at each state change; slides of the main menu take
     * six ticks and sub-screen slides take four.
     */
    private int slideStep;
    /**
     * True when onFinish should copy a save slot, false when it should build a fresh record.
     */
    private boolean fromSaved;
    // Soft-key icon frames; frame 8 hides the icon
    private short[] softKeyFrames = new short[2];
    /**
     * Height of one of the seven stacked frames in image 3008; the sound toggle's frame offset is
     * a multiple of it.
     */
    private int cellSize;
    /**
     * Fixed source widths used to cut the option label and its on/off toggle out of image 3008.
     */
    private int labelWidth;
    private int toggleWidth;
    /**
     * Row height of the current reel items; setupTextBox uses it to start the text area just below
     * the header frame.
     */
    private int rowSize;
    private int spriteWidth;
    /**
     * While true, onTick does nothing and onDraw paints only the dialog.
     */
    private boolean showingDialog;
    /**
     * Reset to 0 whenever the dialog opens.
     */
    private int dialogTicks;

    protected final boolean onPause() {
        return true;
    }

    /**
     * Resets to the idle main menu; selection takes the reel cursor, which setupMainMenu has just
     * set to 0.
     */
    protected final boolean onShow() {
        begin(1, 4, 0, true);
        setupMainMenu();
        this.reel.enabled = true;
        this.selection = this.reel.cursor;
        this.state = 0;
        this.chosenIndex = 0;
        this.showingDialog = false;
        this.dialogTicks = 0;
        return true;
    }

    // Draws the soft-key bar along the bottom edge of the screen
    private void drawSoftKeys() {
        int screenWidth = Painter.getWidth();
        int screenHeight = Painter.getHeight();
        ScaledImage image;
        Painter.fillRect(0, screenHeight - 14, screenWidth, 14, 0);
        if (this.softKeyFrames[1] != 8) {
            image = ImageCache.getImage(3011);
            int width = image.width;
            // Image 3011 holds eight equal frames stacked vertically, and frame index times frame
            // height gives the source y; for example, a 64-pixel-tall image with frame 2 reads
            // from y 16. The right icon is right-aligned and the left icon sits at x 0.
            int height = image.height / 8;
            Painter.drawImage(screenWidth - width, screenHeight - height, width, height, image, 0, this.softKeyFrames[1] * height, 0);
        }
        if (this.softKeyFrames[0] != 8) {
            image = ImageCache.getImage(3011);
            int width = image.width;
            int height = image.height / 8;
            Painter.drawImage(0, screenHeight - height, width, height, image, 0, this.softKeyFrames[0] * height, 0);
        }
    }

    protected final boolean onDraw() {
        int screenWidth = Painter.getWidth();
        int screenHeight = Painter.getHeight();
        int charWidth = Painter.getCharWidth();
        // The dialog replaces the whole frame and returns early, so nothing else is drawn beneath
        // it.
        if (this.showingDialog) {
            Painter.fillRect(0, 0, screenWidth, screenHeight, 0);
            // A white 4-pixel bar, inset 10 pixels from each side, is drawn 24 pixels above the
            // bottom.
            int boxWidth = screenWidth - 20;
            Painter.fillRect((screenWidth - boxWidth) / 2, screenHeight - 24, boxWidth, 4, 16777215);
            short[] title = TextLoader.getPageForOffset(4000);
            short[] cancelText = TextLoader.getPageForOffset(4001);
            short[] confirmText = TextLoader.getPageForOffset(4002);
            // The title is centred using its measured width; the cancel text sits 10 pixels from
            // the left edge and the confirm text is right-aligned 10 pixels from the right edge,
            // both just above the bottom.
            Painter.drawText(title, 0, -1, (screenWidth - Painter.measureText(title)) / 2, (screenHeight - charWidth) / 2, 16777215);
            Painter.drawText(cancelText, 0, -1, 10, (screenHeight - charWidth) - 2, 16777215);
            Painter.drawText(confirmText, 0, -1, (screenWidth - Painter.measureText(confirmText)) - 10, (screenHeight - charWidth) - 2, 16777215);
            return true;
        }
        if (this.state != 6) {
            ScaledImage backdrop = ImageCache.getImage(1);
            int backdropWidth = backdrop.width;
            int backdropHeight = backdrop.height;
            // The backdrop's bottom sits at three quarters of the screen height. For example, a
            // 208-pixel screen with a 100-pixel backdrop leaves a 56-pixel band above it, filled
            // with a solid colour, and everything below y 156 is filled black.
            int skyHeight = ((screenHeight * 3) / 4) - backdropHeight;
            if (skyHeight > 0) {
                Painter.fillRect(0, 0, screenWidth, skyHeight, 855350);
            }
            if (skyHeight + backdropHeight < screenHeight) {
                Painter.fillRect(0, backdropHeight + skyHeight, screenWidth, (screenHeight - skyHeight) - backdropHeight, 0);
            }
            // Tiling starts 120 pixels left of the edge and repeats until the strip covers the
            // right edge.
            for (int x = -120; x < screenWidth; x += backdropWidth) {
                Painter.drawImage(x, skyHeight, backdropWidth, backdropHeight, backdrop, 0, 0, 0);
            }
            ScaledImage banner = ImageCache.getImage(3002);
            int bannerWidth = banner.width;
            int bannerHeight = banner.height;
            Painter.drawImage((screenWidth - bannerWidth) / 2, 0, bannerWidth, bannerHeight, banner, 0, 0, 1);
            switch (this.state) {
                case 0:
                    this.reel.draw();
                    break;
                case 1:
                    this.reel.draw();
                    ScaledImage slidingItem = ImageCache.getImage(3006);
                    int slidingWidth = slidingItem.width;
                    int slidingHeight = slidingItem.height / 6;
                    int slidingFrameY = this.selection * slidingHeight;
                    int slidingX;
                    int y;
                    if (this.slideStep < 4) {
                        // For the first four ticks the chosen entry rises from 7/8 of the reel's
                        // middle-row y to the top; for example, a middle row at y 120 gives 105,
                        // 60, 15 and 0.
                        int[] eighths = {7, 4, 1, 0};
                        slidingX = (screenWidth - slidingWidth) / 2;
                        y = (((this.reel.top + (this.reel.spacing * (this.reel.visibleCount / 2))) * eighths[this.slideStep]) / 8);
                    } else {
                        // On the last two ticks it moves left at y 0. For example, a 240-pixel
                        // screen and a 100-pixel image give 70 * 1 / 2 = 35 at step 4 and 0 at
                        // step 5, which is where states 2 to 4 draw the header.
                        slidingX = (screenWidth - slidingWidth) / 2 * (5 - this.slideStep) / 2;
                        y = 0;
                    }
                    Painter.drawImage(slidingX, y, slidingWidth, slidingHeight, slidingItem, 0, slidingFrameY, 1);
                    break;
                case 2:
                case 3:
                case 4:
                    // In the sub-screen states the chosen entry's frame is pinned at the top-left
                    // as a header.
                    ScaledImage header = ImageCache.getImage(3006);
                    int headerHeight = header.height / 6;
                    int headerFrameY = this.selection * headerHeight;
                    Painter.drawImage(0, 0, header.width, headerHeight, header, 0, headerFrameY, 1);
                    drawSoftKeys();
                    // Selections 0 and 2 show only the reel, selection 1 adds a portrait, and the
                    // remaining selections show the text pager.
                    if (this.selection != 2 && this.selection != 0) {
                        if (this.selection != 1) {
                            this.textBox.draw();
                            break;
                        } else {
                            // The portrait appears only once the slot reel has settled (state 3
                            // and not moving), and it follows the highlighted slot.
                            if (this.state == 3 && this.reel.moveDirection == 0) {
                                PlayerData slot = CMainApp.instance.saveSlots[this.reel.cursor];
                                ScaledImage portrait;
                                int portraitFrameW;
                                int portraitFrameH;
                                int portraitX;
                                int portraitY;
                                // Image 3029 has five stacked frames: an unused slot shows frame 4
                                // and a used slot shows the frame of its class index, centred two
                                // frame heights above the bottom.
                                if (!slot.used) {
                                    portrait = ImageCache.getImage(3029);
                                    portraitFrameW = portrait.width;
                                    portraitFrameH = portrait.height / 5;
                                    portraitX = (screenWidth - portraitFrameW) / 2;
                                    portraitY = screenHeight - (portraitFrameH << 1);
                                    Painter.drawImage(portraitX, portraitY, portraitFrameW, portraitFrameH, portrait, 0, portraitFrameH << 2, 1);
                                } else {
                                    portrait = ImageCache.getImage(3029);
                                    portraitFrameW = portrait.width;
                                    portraitFrameH = portrait.height / 5;
                                    portraitX = (screenWidth - portraitFrameW) / 2;
                                    portraitY = screenHeight - (portraitFrameH << 1);
                                    Painter.drawImage(portraitX, portraitY, portraitFrameW, portraitFrameH, portrait, 0, portraitFrameH * slot.classIndex, 1);
                                }
                            }
                            this.reel.draw();
                            break;
                        }
                    } else {
                        this.reel.draw();
                        break;
                    }
                default:
                    if (this.state == 5) {
                        this.reel.draw();
                        ScaledImage returningItem = ImageCache.getImage(3006);
                        int returningWidth = returningItem.width;
                        int returningHeight = returningItem.height / 6;
                        int returningFrameY = this.selection * returningHeight;
                        int returningX;
                        int returningY;
                        // Mirrors the state 1 animation. Steps 0 and 1 move the header at y 0 from
                        // x 0 halfway towards the centre, then steps 2 to 5 read the eighths table
                        // backwards (0, 1, 4, 7) so the entry drops back to the middle row.
                        if (this.slideStep >= 2) {
                            int[] eighths = {7, 4, 1, 0};
                            returningX = (screenWidth - returningWidth) / 2;
                            returningY = (((this.reel.top + (this.reel.spacing * (this.reel.visibleCount / 2))) * eighths[5 - this.slideStep]) / 8);
                        } else {
                            returningX = (screenWidth - returningWidth) / 2 * this.slideStep / 2;
                            returningY = 0;
                        }
                        Painter.drawImage(returningX, returningY, returningWidth, returningHeight, returningItem, 0, returningFrameY, 1);
                        break;
                    }
                    break;
            }
        }
        // In the main-menu states the soft keys are drawn last so they sit over the reel; states 2
        // to 4 drew them before their content.
        if (this.state == 1 || this.state == 0 || this.state == 5) {
            drawSoftKeys();
            return true;
        }
        return true;
    }

    protected final boolean onTick() {
        // The dialog freezes the reel, the pager timer and every slide.
        if (this.showingDialog) {
            return true;
        }
        int screenWidth = Painter.getWidth();
        if (this.reel != null && this.reel.enabled) {
            this.reel.tick();
        }
        if (this.textBox != null && this.textBox.active) {
            this.textBox.advanceTimer();
        }
        switch (this.state) {
            case 1:
                // The menu moves right by a sixth of the width per tick, so after six ticks it has
                // moved one screen width, from the centre to off the right edge; the sub-screen is
                // then built.
                this.slideStep++;
                this.reel.centerX += screenWidth / 6;
                if (this.slideStep >= 6) {
                    this.slideStep = 0;
                    this.state = 2;
                    if (this.selection == 2) {
                        setupOptionsMenu();
                        break;
                    } else if (this.selection == 4) {
                        setupHelpPager();
                        this.reel.enabled = false;
                        this.textBox.active = true;
                        // The text pages have no reel, so the left soft key is hidden with frame 8
                        // and the pager receives input instead.
                        this.softKeyFrames[0] = 8;
                        this.softKeyFrames[1] = 0;
                        break;
                    } else if (this.selection == 1) {
                        setupContinueMenu();
                        break;
                    } else if (this.selection == 0) {
                        if (this.reel == null) {
                            this.reel = new Board();
                        }
                        // Class picker: four stacked frames of image 3020, not looping, started
                        // half a screen to the left so that the state 2 slide brings it to the
                        // centre.
                        ScaledImage classImage = ImageCache.getImage(3020);
                        this.reel.looping = false;
                        this.reel.framed = false;
                        this.reel.length = 4;
                        this.reel.visibleCount = this.reel.length;
                        int itemHeight = classImage.height / this.reel.length;
                        int itemWidth = classImage.width;
                        int screenHeight = Painter.getHeight();
                        // The gap is a tenth of the height left over after four items, capped at
                        // 8; for example, a 208-pixel screen with 40-pixel items gives (208 - 160)
                        // / 10 = 4.
                        int gap = (screenHeight - (itemHeight << 2)) / 10;
                        if (gap > 8) {
                            gap = 8;
                        }
                        this.reel.spacing = itemHeight + gap;
                        // Centres the middle visible row vertically: half the free height plus one
                        // item, then moved up by spacing times half the visible count.
                        this.reel.top = ((screenHeight - itemHeight) / 2) + itemHeight;
                        this.reel.top -= this.reel.spacing * (this.reel.visibleCount / 2);
                        this.reel.centerX = (-screenWidth) / 2;
                        for (int index = 0; index < 6; index++) {
                            this.reel.itemIds[index][0] = 3020;
                            this.reel.itemIds[index][1] = -1;
                            this.reel.itemOffsets[index][0][0] = 0;
                            this.reel.itemOffsets[index][0][1] = itemHeight * index;
                            this.reel.itemOffsets[index][1][0] = 0;
                            this.reel.itemOffsets[index][1][1] = 0;
                            this.reel.itemSizes[index][0][0] = itemWidth;
                            this.reel.itemSizes[index][0][1] = itemHeight;
                            this.reel.itemSizes[index][1][0] = 0;
                            this.reel.itemSizes[index][1][1] = 0;
                            this.reel.itemFlags[index] = true;
                        }
                        this.reel.moveDirection = 0;
                        this.reel.cursor = 0;
                        this.reel.previousCursor = 0;
                        this.reel.stepCounter = 0;
                        this.softKeyFrames[0] = 1;
                        this.softKeyFrames[1] = 0;
                        break;
                    } else if (this.selection == 3) {
                        setupTextBox();
                        // Adds pages 1301 to 1308, eight in all.
                        for (int page = 1301; page < 1309; page++) {
                            this.textBox.addPage(TextLoader.getPageForOffset(page));
                        }
                        this.reel.enabled = false;
                        this.textBox.active = true;
                        this.softKeyFrames[0] = 8;
                        this.softKeyFrames[1] = 0;
                        break;
                    }
                }
                break;
            case 2:
                this.slideStep++;
                // Four steps of a quarter width move a reel from -width/2 to width/2, or move the
                // pager from 4 - width to x 4; selections 0 to 2 slide the reel and the others
                // slide the pager.
                if (this.selection == 2 || this.selection == 1 || this.selection == 0) {
                    this.reel.centerX += screenWidth / 4;
                } else {
                    this.textBox.originX += screenWidth / 4;
                }
                if (this.slideStep >= 4) {
                    this.slideStep = 0;
                    this.state = 3;
                    break;
                }
                break;
            case 4:
                // The sub-screen keeps moving right until it is off screen; then the main menu is
                // rebuilt half a screen to the left with its cursor back on the entry that was
                // picked.
                this.slideStep++;
                if (this.selection == 2 || this.selection == 1 || this.selection == 0) {
                    this.reel.centerX += screenWidth / 4;
                } else {
                    this.textBox.originX += screenWidth / 4;
                }
                if (this.slideStep >= 4) {
                    this.slideStep = 0;
                    this.state = 5;
                    setupMainMenu();
                    this.reel.centerX = (-screenWidth) / 2;
                    this.reel.previousCursor = this.selection;
                    this.reel.cursor = this.selection;
                    this.reel.enabled = true;
                    // Stops the pager's timer once the main menu is back.
                    if (this.textBox != null) {
                        this.textBox.active = false;
                    }
                    this.softKeyFrames[0] = 1;
                    this.softKeyFrames[1] = 2;
                    break;
                }
                break;
            case 5:
                this.slideStep++;
                // Six steps of a sixth width bring the menu back from -width/2, and centerX is
                // then set exactly to the centre to undo integer rounding; for example, width 176
                // gives -88 + 6 * 29 = 86, which is reset to 88.
                this.reel.centerX += screenWidth / 6;
                if (this.slideStep >= 6) {
                    this.slideStep = 0;
                    this.state = 0;
                    this.reel.centerX = screenWidth / 2;
                    break;
                }
                break;
        }
        return true;
    }

    protected final boolean onKey(int eventType, int keyCode) {
        // Input is ignored during every slide, so an animation always finishes before the next
        // action.
        if (this.state != 0 && this.state != 3 && this.state != 6) {
            return true;
        }
        if (this.showingDialog) {
            // In the dialog, key code 13 on event type 0 closes it and key code 20 on event type 0
            // shuts the application down; every other key is swallowed.
            if (eventType == 0 && keyCode == 13) {
                this.showingDialog = false;
                return true;
            } else if (eventType != 0 || keyCode != 20) {
                return true;
            } else {
                CMainApp.instance.destroyApp(false);
                CMainApp.instance.notifyDestroyed();
                return true;
            }
        } else if (this.reel.enabled) {
            // The reel interprets the key; actions 2 and 3 are handled below, and any other result
            // only records the new cursor.
            int action = this.reel.handleKey(eventType, keyCode);
            if (action == 2) {
                // Action 2 opens the dialog from the idle menu, or starts sliding back out of the
                // class, slot or options sub-screens.
                if (this.state == 0) {
                    this.showingDialog = true;
                    this.dialogTicks = 0;
                    return true;
                } else if (this.state == 3 && (this.selection == 2 || this.selection == 1 || this.selection == 0)) {
                    this.state = 4;
                    this.slideStep = 0;
                    return true;
                }
                return true;
            } else if (action == 3) {
                // Action 3 on the main menu: entries 0 to 4 start the slide-out and entry 5 opens
                // the dialog.
                if (this.state == 0) {
                    this.selection = this.reel.cursor;
                    switch (this.reel.cursor) {
                        case 0:
                            this.state = 1;
                            return true;
                        case 1:
                            this.state = 1;
                            this.slideStep = 0;
                            return true;
                        case 2:
                            this.state = 1;
                            this.slideStep = 0;
                            return true;
                        case 3:
                            this.state = 1;
                            this.slideStep = 0;
                            return true;
                        case 4:
                            this.state = 1;
                            this.slideStep = 0;
                            return true;
                        case 5:
                            this.showingDialog = true;
                            this.dialogTicks = 0;
                            return true;
                        case 7:
                            this.showingDialog = true;
                            this.dialogTicks = 0;
                            return true;
                        default:
                            return true;
                    }
                } else if (this.selection == 1) {
                    this.chosenIndex = this.reel.cursor;
                    // Unused slots are ignored; a used slot is remembered for onFinish and begin
                    // is called.
                    if (CMainApp.instance.saveSlots[this.chosenIndex].used) {
                        this.fromSaved = true;
                        begin(2, 8, 1, true);
                        return true;
                    }
                    return true;
                } else if (this.selection == 0) {
                    this.chosenIndex = this.reel.cursor;
                    this.fromSaved = false;
                    // Any class can be picked; onFinish later builds a fresh record from
                    // chosenIndex.
                    begin(2, 8, 1, true);
                    return true;
                } else if (this.selection == 2) {
                    switch (this.reel.cursor) {
                        case 0:
                            // Toggling sound persists both flags and moves the toggle's source
                            // frame to 0 when sound is on, or one cellSize lower when it is off.
                            boolean soundValue = !CMainApp.instance.soundOn;
                            CMainApp.setSoundOn(soundValue);
                            this.reel.itemOffsets[0][1][1] = (soundValue ? 0 : 1) * this.cellSize;
                            return true;
                        case 1:
                            // Option row 1 leaves the options screen.
                            this.state = 4;
                            this.slideStep = 0;
                            return true;
                        case 2:
                        default:
                            return true;
                        case 3:
                            boolean effectsValue = !CMainApp.instance.effectsOn;
                            CMainApp.setEffectsOn(effectsValue);
                            this.reel.itemOffsets[3][1][1] = (effectsValue ? 0 : 1) * this.cellSize;
                            return true;
                    }
                } else {
                    return true;
                }
            } else if (this.state == 0) {
                this.selection = this.reel.cursor;
                return true;
            } else if (this.state == 3) {
                this.chosenIndex = this.reel.cursor;
                return true;
            } else {
                return true;
            }
        } else if ((this.selection == 4 || this.selection == 3) && eventType == 0) {
            if (keyCode == 20) {
                this.state = 4;
                this.slideStep = 0;
                return true;
            }
            this.textBox.handleKey(eventType, keyCode);
            return true;
        } else {
            return true;
        }
    }

    /**
     * Disposes the pager if one was ever created and drops the soft-key frame array.
     */
    protected final boolean onClose() {
        if (this.textBox != null) {
            this.textBox.dispose();
        }
        this.softKeyFrames = null;
        return true;
    }

    /**
     * Only phase 1 is handled: it fills the shared playerData, replaces currentScreen with a
     * MenuScreen and returns false; any other phase returns true.
     */
    protected final boolean onFinish() {
        switch (this.phase) {
            case 1:
                // Scalars and the fixed-size arrays (10 stage states, 10 weapons, 7 items) are
                // copied element by element into playerData's own arrays rather than sharing the
                // slot's arrays.
                if (this.fromSaved) {
                    CMainApp.instance.playerData.used = CMainApp.instance.saveSlots[this.chosenIndex].used;
                    CMainApp.instance.playerData.classIndex = CMainApp.instance.saveSlots[this.chosenIndex].classIndex;
                    CMainApp.instance.playerData.kills = CMainApp.instance.saveSlots[this.chosenIndex].kills;
                    CMainApp.instance.playerData.criticalKills = CMainApp.instance.saveSlots[this.chosenIndex].criticalKills;
                    CMainApp.instance.playerData.damageTaken = CMainApp.instance.saveSlots[this.chosenIndex].damageTaken;
                    CMainApp.instance.playerData.gold = CMainApp.instance.saveSlots[this.chosenIndex].gold;
                    CMainApp.instance.playerData.stagesPlayed = CMainApp.instance.saveSlots[this.chosenIndex].stagesPlayed;
                    CMainApp.instance.playerData.experience = CMainApp.instance.saveSlots[this.chosenIndex].experience;
                    for (int index = 0; index < 10; index++) {
                        CMainApp.instance.playerData.stageStates[index] = CMainApp.instance.saveSlots[this.chosenIndex].stageStates[index];
                    }
                    for (int page = 0; page < 10; page++) {
                        CMainApp.instance.playerData.weaponsOwned[page] = CMainApp.instance.saveSlots[this.chosenIndex].weaponsOwned[page];
                    }
                    for (int index = 0; index < 7; index++) {
                        CMainApp.instance.playerData.itemsOwned[index] = CMainApp.instance.saveSlots[this.chosenIndex].itemsOwned[index];
                    }
                } else {
                    // A new record gets the picked class index and zeroed counters and arrays,
                    // then stage state 0 and weapons 0 and 1 are set to 1.
                    CMainApp.instance.playerData.used = true;
                    CMainApp.instance.playerData.classIndex = (byte) this.chosenIndex;
                    CMainApp.instance.playerData.kills = 0;
                    CMainApp.instance.playerData.criticalKills = 0;
                    CMainApp.instance.playerData.damageTaken = 0;
                    CMainApp.instance.playerData.gold = 0;
                    CMainApp.instance.playerData.stagesPlayed = 0;
                    CMainApp.instance.playerData.experience = 0;
                    for (int index = 0; index < 10; index++) {
                        CMainApp.instance.playerData.stageStates[index] = 0;
                    }
                    for (int index = 0; index < 10; index++) {
                        CMainApp.instance.playerData.weaponsOwned[index] = 0;
                    }
                    for (int index = 0; index < 7; index++) {
                        CMainApp.instance.playerData.itemsOwned[index] = 0;
                    }
                    CMainApp.instance.playerData.stageStates[0] = 1;
                    CMainApp.instance.playerData.weaponsOwned[0] = 1;
                    CMainApp.instance.playerData.weaponsOwned[1] = 1;
                }
                // The screen closes itself and installs its successor through the static field, so
                // the next tick, render and key go to the MenuScreen.
                CMainApp.currentScreen.close();
                CMainApp.currentScreen = new MenuScreen();
                CMainApp.currentScreen.open();
                return false;
            default:
                return true;
        }
    }

    /**
     * Configures the reel as a looping six-entry menu from image 3006, which holds six stacked
     * frames. Five rows are visible on screens taller than 141 pixels and three otherwise; the
     * menu is centred horizontally with the cursor on entry 0.
     */
    private void setupMainMenu() {
        int screenHeight = Painter.getHeight();
        if (this.reel == null) {
            this.reel = new Board();
        }
        ScaledImage image = ImageCache.getImage(3006);
        this.reel.looping = true;
        this.reel.framed = true;
        this.reel.length = 6;
        if (screenHeight > 141) {
            this.reel.visibleCount = 5;
        } else {
            this.reel.visibleCount = 3;
        }
        this.rowSize = image.height / 6;
        this.spriteWidth = image.width;
        int screenWidth = Painter.getWidth();
        this.reel.spacing = this.rowSize + 1;
        // For example, height 208 with 20-pixel rows gives spacing 21 and top = 20 + 94 - 21 * 2 =
        // 72.
        this.reel.top = this.rowSize + ((screenHeight - this.rowSize) / 2);
        this.reel.top -= this.reel.spacing * (this.reel.visibleCount / 2);
        this.reel.centerX = screenWidth / 2;
        // Each entry draws the frame at y rowSize * index; the second layer has id -1 and zero
        // size.
        for (int index = 0; index < 6; index++) {
            this.reel.itemIds[index][0] = 3006;
            this.reel.itemIds[index][1] = -1;
            this.reel.itemOffsets[index][0][0] = 0;
            this.reel.itemOffsets[index][0][1] = this.rowSize * index;
            this.reel.itemOffsets[index][1][0] = 0;
            this.reel.itemOffsets[index][1][1] = 0;
            this.reel.itemSizes[index][0][0] = image.width;
            this.reel.itemSizes[index][0][1] = this.rowSize;
            this.reel.itemSizes[index][1][0] = 0;
            this.reel.itemSizes[index][1][1] = 0;
            this.reel.itemFlags[index] = true;
        }
        this.reel.moveDirection = 0;
        this.reel.cursor = 0;
        this.reel.previousCursor = 0;
        this.reel.stepCounter = 0;
        this.softKeyFrames[0] = 1;
        this.softKeyFrames[1] = 2;
    }

    /**
     * Expects the reel to exist already and reshapes it into a two-row, non-looping options list
     * from image 3008, placed half a screen to the left for the slide-in.
     */
    private void setupOptionsMenu() {
        ScaledImage image = ImageCache.getImage(3008);
        this.reel.looping = false;
        this.reel.framed = false;
        this.reel.length = 2;
        this.reel.visibleCount = 2;
        this.cellSize = image.height / 7;
        this.spriteWidth = image.width;
        int screenHeight = Painter.getHeight();
        int screenWidth = Painter.getWidth();
        int itemHeight = this.cellSize;
        // Five item heights are reserved here; for example, 208 pixels with 24-pixel cells gives
        // (208 - 120) / 10 = 8, which equals the cap.
        int gap = (screenHeight - (itemHeight * 5)) / 10;
        if (gap > 8) {
            gap = 8;
        }
        this.reel.spacing = gap + itemHeight;
        this.reel.top = ((screenHeight - itemHeight) / 2) + itemHeight;
        this.reel.top -= this.reel.spacing * (this.reel.visibleCount / 2);
        this.reel.centerX = (-screenWidth) / 2;
        this.labelWidth = 42;
        this.toggleWidth = 13;
        for (int row = 0; row < 2; row++) {
            this.reel.itemIds[row][0] = 3008;
            this.reel.itemOffsets[row][0][0] = 0;
            this.reel.itemSizes[row][0][1] = this.cellSize;
            this.reel.itemFlags[row] = true;
            // Row 0 is the sound label (frame 3, labelWidth wide) plus a toggle layer whose frame
            // is 0 when sound is on and 1 when it is off; row 1 is a single full-width frame 6.
            if (row == 0) {
                this.reel.itemOffsets[row][0][1] = this.cellSize * 3;
                this.reel.itemSizes[row][0][0] = this.labelWidth;
                this.reel.itemIds[row][1] = 3008;
                this.reel.itemOffsets[row][1][0] = 0;
                this.reel.itemOffsets[row][1][1] = this.cellSize * (CMainApp.instance.soundOn ? 0 : 1);
                this.reel.itemSizes[row][1][0] = this.toggleWidth;
                this.reel.itemSizes[row][1][1] = this.cellSize;
            } else if (row == 3) {
                this.reel.itemOffsets[row][0][1] = this.cellSize * 4;
                this.reel.itemSizes[row][0][0] = this.labelWidth;
                this.reel.itemIds[row][1] = 3008;
                this.reel.itemOffsets[row][1][0] = 0;
                this.reel.itemOffsets[row][1][1] = this.cellSize * (CMainApp.instance.effectsOn ? 0 : 1);
                this.reel.itemSizes[row][1][0] = this.toggleWidth;
                this.reel.itemSizes[row][1][1] = this.cellSize;
            } else if (row == 1) {
                this.reel.itemOffsets[row][0][1] = this.cellSize * 6;
                this.reel.itemSizes[row][0][0] = this.spriteWidth;
                this.reel.itemIds[row][1] = -1;
                this.reel.itemOffsets[row][1][0] = 0;
                this.reel.itemOffsets[row][1][1] = 0;
                this.reel.itemSizes[row][1][0] = 0;
                this.reel.itemSizes[row][1][1] = 0;
            }
        }
        this.reel.moveDirection = 0;
        this.reel.cursor = 0;
        this.reel.previousCursor = 0;
        this.reel.stepCounter = 0;
        this.softKeyFrames[0] = 1;
        this.softKeyFrames[1] = 0;
    }

    /**
     * Reuses one pager across both text screens by clearing its pages, so each caller must add its
     * own pages afterwards.
     */
    private void setupTextBox() {
        if (this.textBox == null) {
            this.textBox = new TextPager();
        } else {
            this.textBox.clearPages();
        }
        int screenWidth = Painter.getWidth();
        int screenHeight = Painter.getHeight();
        // The area starts a full screen width to the left (x = 4 - width) so that the state 2
        // slide ends at x 4; it begins 4 pixels below the header row, and its height leaves room
        // for the bottom bar.
        this.textBox.setArea(4 - screenWidth, this.rowSize + 4, screenWidth - 8, screenHeight - this.rowSize - 20 - 8, 4, 4);
        this.textBox.setScrollStep(Painter.getFontHeight());
        this.textBox.setColor(16777215);
    }

    /**
     * Save-slot list of five looping rows, each one frame of image 3028, placed half a screen to
     * the left; rowSize is replaced by this item height.
     */
    private void setupContinueMenu() {
        if (this.reel == null) {
            this.reel = new Board();
        }
        ScaledImage image = ImageCache.getImage(3028);
        this.reel.looping = true;
        this.reel.framed = false;
        this.reel.length = 5;
        this.reel.visibleCount = 5;
        int itemHeight = image.height / this.reel.length;
        this.spriteWidth = image.width;
        int screenHeight = Painter.getHeight();
        int screenWidth = Painter.getWidth();
        int gap = (screenHeight - (itemHeight * 5)) / 10;
        if (gap > 8) {
            gap = 8;
        }
        this.reel.spacing = gap + itemHeight;
        this.reel.top = ((screenHeight - itemHeight) / 2) + itemHeight;
        this.reel.top -= this.reel.spacing * (this.reel.visibleCount / 2);
        this.reel.centerX = (-screenWidth) / 2;
        this.rowSize = itemHeight;
        for (int row = 0; row < 6; row++) {
            this.reel.itemIds[row][0] = 3028;
            this.reel.itemIds[row][1] = -1;
            this.reel.itemOffsets[row][0][0] = 0;
            this.reel.itemOffsets[row][0][1] = row * itemHeight;
            this.reel.itemOffsets[row][1][0] = 0;
            this.reel.itemOffsets[row][1][1] = 0;
            this.reel.itemSizes[row][0][0] = image.width;
            this.reel.itemSizes[row][0][1] = itemHeight;
            this.reel.itemSizes[row][1][0] = 0;
            this.reel.itemSizes[row][1][1] = 0;
            this.reel.itemFlags[row] = true;
        }
        this.reel.moveDirection = 0;
        this.reel.cursor = 0;
        this.reel.previousCursor = 0;
        this.reel.stepCounter = 0;
        this.softKeyFrames[0] = 1;
        this.softKeyFrames[1] = 0;
    }

    /**
     * Adds pages 1201 to 1211, eleven in all, to a freshly reset pager.
     */
    private void setupHelpPager() {
        setupTextBox();
        for (int index = 1201; index < 1212; index++) {
            this.textBox.addPage(TextLoader.getPageForOffset(index));
        }
    }
}
