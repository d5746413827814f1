/*
 * Runs the game's numbered screens from one object. The caller feeds each screen through update,
 * which returns -1 to stay or another code or screen number; paintScreen and paintOverlay draw it,
 * and handleKey routes its input. changeScreen, loadStage, initStage, releaseResources and
 * onTransition set up and free resources as screens change. Most per-screen work goes to static
 * classes such as LevelController, CutsceneScreen, Achievements, MiniGameScreen and PanelScreen.
 * Progress is read once in the constructor and written by saveGame in the same field order.
 * Settings go to a separate six-byte record, and menu forms are filled through addItem and its
 * siblings, which filter entries with isActionAllowed.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {
    // digit key codes that switch on cheat mode when typed on screen 0
    private static final int[] cheatSequence = {55, 56, 54, 51, 50, 50, 52, 51, 50, 56};
    /**
     * Progress of the swipe on screens 34 and 37, in the units of update's elapsed. It is static,
     * so both screens use one counter; changeScreen resets it to 0 on entering either one, and
     * paintScreen caps it at 600.
     */
    private static int transitionProgress;

    /**
     * Overwritten with the screen number on each update call; public and static, so it can be read
     * without an instance.
     */
    public static int currentScreen;
    private Image exitImage = null;

    private LevelController levelController;

    private int screenId;

    /**
     * The form handed to the last changeScreen; runAction reads its focusIndex and selectedIndex
     * values.
     */
    private ItemList pendingForm;

    /**
     * The message box built when the cheat sequence matches; only paintOverlay on screen 0 draws
     * it.
     */
    private ItemList overlay;

    /**
     * Set to 2000 with the overlay; update subtracts elapsed and releases the overlay once this
     * reaches zero or less.
     */
    private int overlayTimer;

    /**
     * True on platform 4. It is set in the constructor and again from a nonzero PlatformUi.update
     * result; getText uses it to swap the caption of form 3, item 0.
     */
    private boolean isSpecialPlatform = false;

    private PlatformUi uiController;

    /**
     * Sound id last passed through playScreenMusic, or -1. A track equal to this is not restarted,
     * so resetting it to -1 makes the next call start the music again.
     */
    private int playingMusicId = -1;

    private GraphicsState menuBox;

    private Font2 textFont;
    private Font2 labelFont;
    private Font2 titleFont;
    private Font2 warningFont;
    /**
     * Makes initStage(0) load the particles and warning font only once until releaseResources(0)
     * clears it; while it is set, getStageStepCount reports no steps for group 0.
     */
    private boolean fontsLoaded;

    private String[] subtitleLines;
    /**
     * Filled from PlatformUi option 2 in initStage(3, 0); it gates opening the UI in initStage(3,
     * 1) and answers hasFeature(42).
     */
    private boolean canContinue;
    /**
     * Only changeScreen to 25 sets this; while it is false, update requests a full redraw on every
     * tick.
     */
    private boolean levelActive;
    private boolean skipNextTick;
    private static Backdrop menuBackground;
    private static Backdrop splashBackground;
    private boolean needsRefresh;
    /**
     * Countdown for screen 18. Starting from 5000, with elapsed at 50 the 100th tick leaves
     * exactly 0 and the 101st goes below zero, returns -2 and reloads 5000.
     */
    private int idleTimer = 5000;

    private String[] infoLines;
    private boolean cheatUnlocked;
    /**
     * Ring buffer of the last typed key numbers, allocated on the first cheat-eligible key;
     * keyHistoryIndex counts every key written and is never wrapped itself.
     */
    private int[] keyHistory;
    private int keyHistoryIndex;

    /**
     * Restores saved progress into the static screen classes before the loaders are initialised;
     * music starts with no track recorded as playing.
     */
    public GameScene(DCSuper midlet, Font2 textFont, Font2 labelFont, Font2 titleFont) {
        this.levelController = new LevelController(textFont);

        this.textFont = textFont;
        this.labelFont = labelFont;
        this.titleFont = titleFont;
        this.uiController = Keys.getPlatformUi();

        // Seeds the platform-4 flag; update can change it later from the PlatformUi result.
        this.isSpecialPlatform = this.uiController.getPlatform() == 4;

        try {
            new Font2(Font.getFont(32, 0, 8), 0, -1);
        } catch (IOException e) {
        }

        byte[] savedData;
        // A missing record leaves the static progress classes as they were. The read order must
        // match saveGame's write order exactly, or every later field shifts.
        if ((savedData = Keys.loadRecord("gamedata")) != null) {
            try {
                ByteArrayInputStream byteStream = new ByteArrayInputStream(savedData);

                DataInputStream in;
                CutsceneScreen.read(in = new DataInputStream(byteStream));
                LevelProgress.read(in);
                Achievements.load(in);
                MiniGameScreen.read(in);
                // Consumes the single trailing byte that saveGame writes as 0.
                in.read();
            } catch (IOException e) {
            }
        }

        this.playingMusicId = -1;

        UpArrowLoader.init();
        PanelScreen.init(textFont, titleFont);
    }


    /**
     * On the next update, screen-specific resume work is redone (level resume, mini-game pause),
     * and clearing playingMusicId makes playScreenMusic restart even the same track.
     */
    public final void requestRefresh() {
        this.needsRefresh = true;
        this.playingMusicId = -1;
    }

    /**
     * Advances one screen by elapsed. It returns -1 when the screen stays; otherwise it returns
     * -2, -3, a screen number such as 9, 37, 39 or 40, or whatever PanelScreen.update or
     * Achievements.update returns.
     */
    public final int update(int screen, int elapsed) {
        currentScreen = screen;
        if (!this.levelActive) {
            GameCanvas.fullRedraw = true;
        }

        // The tick requested by skipTick is consumed before refresh handling and all screen work,
        // so that tick does nothing else.
        if (this.skipNextTick) {
            this.skipNextTick = false;
            return -1;
        }

        if (this.needsRefresh) {
            this.needsRefresh = false;
            // needsRefresh is already cleared here, so a level that isn't in state 5 sends the
            // caller to 37 once and is not resumed.
            if (screen == 25) {
                if (this.levelController.state != 5) {
                    return 37;
                }

                this.levelController.resume();
                this.playScreenMusic(screen);
            } else if (screen == 36) {
                MiniGameScreen.pause();
            } else {
                this.playScreenMusic(screen);
            }
        }

        // a paused level opens its options menu
        if ((screen == 25 || screen == 38) && this.levelController.state == 1) {
            return 9;
        }

        switch (screen) {
            case 18:
                this.idleTimer -= elapsed;
                if (this.idleTimer < 0) {
                    this.idleTimer = 5000;
                    return -2;
                }
                break;
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                int result;
                // A nonzero result ends the platform screens: screen 24 reports -3 and the others
                // -2. A result of 4 also marks the special platform.
                if ((result = this.uiController.update(elapsed)) != 0) {
                    this.isSpecialPlatform = result == 4;
                    if (screen == 24) {
                        return -3;
                    }

                    return -2;
                }
                break;
            }
            case 25: {
                int result;
                // Level results map as 1 to 37, 3 to 39 and 2 to 40; any other result continues to
                // the shared tail below.
                if ((result = this.levelController.update(elapsed)) == 1) {
                    return 37;
                }

                if (result == 3) {
                    return 39;
                }

                if (result == 2) {
                    return 40;
                }
                break;
            }
            case 33:
                return PanelScreen.update(elapsed);
            case 34: {
                int result;
                // While the cutscene reports 2 and the swipe is below 600, the screen stays and
                // the swipe advances, so -2 comes only after it completes. Result 1 starts music
                // once, only when none is recorded as playing.
                if ((result = CutsceneScreen.update(elapsed)) == 2 && transitionProgress < 600) {
                    transitionProgress += elapsed;
                    return -1;
                } else if (result == 1 && this.playingMusicId == -1) {
                    this.playScreenMusic(screen);
                    return -1;
                } else {
                    return result == 2 ? -2 : -1;
                }
            }
            case 35:
                return Achievements.update(elapsed);
            case 36: {
                int result;
                // Result 1 saves, 4 stops the music and forgets the track, 2 restarts the
                // mini-game music, and 3 saves and returns -2. The screen returns -1 in every case
                // but 3.
                if ((result = MiniGameScreen.update(elapsed)) == 1) {
                    this.saveGame();
                } else if (result == 4) {
                    this.playingMusicId = -1;
                    Keys.stopMusic();
                } else if (result == 2) {
                    this.playScreenMusic(screen);
                } else if (result == 3) {
                    this.saveGame();
                    return -2;
                }
                return -1;
            }
            case 37:
                // Screen 37 doesn't touch the cutscene until the swipe reaches 600; with elapsed
                // at 100 that takes six ticks.
                if (transitionProgress < 600) {
                    transitionProgress += elapsed;
                } else {
                    int result;
                    if ((result = CutsceneScreen.update(elapsed)) == 2 && transitionProgress < 600) {
                        transitionProgress += elapsed;
                        return -1;
                    }

                    if (result == 1 && this.playingMusicId == -1) {
                        this.playScreenMusic(screen);
                        return -1;
                    }

                    if (result == 2) {
                        return -2;
                    }
                }
                return -1;
            case 38:
                if (this.levelController.update(elapsed) == 1) {
                    return 37;
                }
                break;
            case 39:
                return -3;
            case 40:
                return -2;
            default:
                break;
        }

        // Particles advance on any screen except 25, 36 and 49.
        if (screen != 25 && screen != 36 && screen != 49) {
            ParticleEffect.update(elapsed);
        }

        // Only screens that leave the switch through break reach this countdown, screen 0 among
        // them (through default). Screens that return early skip it.
        if (this.overlayTimer > 0) {
            this.overlayTimer -= elapsed;
            if (this.overlayTimer <= 0) {
                if (this.overlay != null) {
                    this.overlay.release();
                    this.overlay = null;
                }
            }
        }

        return -1;
    }

    /**
     * Draws the given screen. Level screens draw by controller state, and every exit from the
     * level branch restores the shared GraphicsState settings.
     */
    public final void paintScreen(int screen, Graphics g) {
        switch (screen) {
            case 18: {
                g.setColor(0);
                g.fillRect(0, 0, Keys.getWidth(), Keys.getHeight());
                int lineHeight = this.textFont.getHeight();

                for (int line = 0; line < this.infoLines.length; ++line) {
                    // Centres the block vertically and leaves one pixel between lines. With height
                    // 320, three lines and lineHeight 16, the top is (320 - 48) >> 1 = 136, giving
                    // lines at 136, 153 and 170.
                    this.textFont.drawString(g, this.infoLines[line], Keys.getWidth() >> 1, (Keys.getHeight() - this.infoLines.length * lineHeight >> 1) + line * (lineHeight + 1), 17);
                }
                return;
            }
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                paintBackground(g, screen);
                PlatformUi ui = this.uiController;
                // The platform panel is drawn only while the UI is active and has one.
                if (ui.active && ui.panel != null) {
                    ui.panel.paint(g, 0, 0);
                }
                return;
            }
            case 25:
            case 38: {
                LevelController controller = this.levelController;
                // States 1, 12 and 13 show the menu overlay over the world, 2 and 11 the loader, 3
                // the full HUD, and 5 the result screen, with the world behind it only when
                // ResultScreen says it is an overlay.
                switch (controller.state) {
                    case 1:
                    case 12:
                    case 13:
                        controller.world.paint(g);
                        Hud.paint(g, controller.world.getPlayer());
                        MenuOverlay.paint(g);
                        break;
                    case 2:
                    case 11:
                        controller.world.paint(g);
                        Hud.paint(g, controller.world.getPlayer());
                        DownArrowLoader.paint(g);
                        break;
                    case 3: {
                        controller.world.paint(g);
                        Hud.paint(g, controller.world.getPlayer());
                        MessageBanner.render(g);
                        HudIcons.frame.draw(g, 0, 0);
                        // A positive delta shows the alert frame, a count of one or less shows the
                        // low frame, and otherwise the alert frame is rewound to frame 0.
                        if (HudState.iconDelta > 0) {
                            HudIcons.alertFrame.draw(g, 0, 0);
                        } else if (HudState.iconCount <= 1) {
                            HudIcons.lowFrame.draw(g, 0, 0);
                        } else {
                            HudIcons.alertFrame.setFrame(0);
                        }

                        // True for the upper half of each 300-unit cycle: remainders 151 to 299
                        // blink, 0 to 150 don't.
                        boolean blink = HudState.blinkTimer % 300 > 150;
                        for (int slot = 0; slot < HudState.iconCount; slot++) {
                            // With iconCount 5 and iconDelta 2, slots 3 and 4 alternate to frame 1
                            // while blink is true.
                            if (HudState.iconDelta > 0 && slot >= HudState.iconCount - HudState.iconDelta && blink) {
                                HudIcons.icon.setFrame(1);
                            } else {
                                HudIcons.icon.setFrame(0);
                            }
                            HudIcons.icon.draw(g, HudIcons.slots[slot].x, HudIcons.slots[slot].y);
                        }

                        if (HudState.iconDelta < 0 && blink) {
                            HudIcons.icon.setFrame(2);
                            // A negative delta draws frame 2 at iconCount + step for step 0 down
                            // to iconDelta + 1. With iconCount 3 and iconDelta -2 that is slots 3
                            // and 2; Math.max keeps the index from going below 0.
                            for (int step = 0; step > HudState.iconDelta; step--) {
                                int slot = Math.max(HudState.iconCount + step, 0);
                                HudIcons.icon.draw(g, HudIcons.slots[slot].x, HudIcons.slots[slot].y);
                            }
                        }

                        ForegroundLayer.paint(g);
                        // level title letters rise from the bottom one after another
                        if (LevelTitle.elapsed < 2400) {
                            int width = Keys.getWidth();
                            int height = Keys.getHeight();
                            int x = (width >> 1) - (LevelTitle.font.stringWidth(LevelTitle.text) >> 1);
                            // Each letter's delay grows by 4 times its index after it is drawn, so
                            // the delays are d, d, d+4, d+12 and so on. With height 320 and delay
                            // 1200, y is 320 - 160 = 160, less a quarter of the wave value.
                            int delay = LevelTitle.elapsed - LevelTitle.letters.length * 5;
                            for (int letter = 0; letter < LevelTitle.letters.length; letter++) {
                                int y = height - delay * height / 2400 - (UpArrowLoader.wave(delay * 360 / 2400) >> 2);
                                LevelTitle.font.drawString(g, LevelTitle.letters[letter], x, y, 36);
                                delay += letter << 2;
                                x += LevelTitle.font.stringWidth(LevelTitle.letters[letter]);
                            }
                        }

                        OverlayLayer.paint(g);
                        break;
                    }
                    case 5:
                        if (ResultScreen.isOverlay()) {
                            controller.world.paint(g);
                        }
                        ResultScreen.paint(g);
                        break;
                    default:
                        break;
                }
                // The effect, flip and scale are shared static state, so they are reset here to
                // keep later drawing from inheriting the level's settings.
                GraphicsState.setEffect(0, null);
                GraphicsState.setFlip(0);
                GraphicsState.setScale(1024, 1024);
                return;
            }
            case 33:
                PanelScreen.paint(g);
                return;
            case 34:
            case 37:
                CutsceneScreen.paint(g);
                // The swipe exists only after progress starts. Screen 34 passes bounds running
                // from minus half to half of the screen, and screen 37 from half to one and a half
                // times; both go to Sprites.interpolate with progress out of 600.
                if (transitionProgress > 0) {
                    int halfWidth = Keys.getWidth() >> 1;
                    int halfHeight = Keys.getHeight() >> 1;
                    if (transitionProgress > 600) {
                        transitionProgress = 600;
                    }

                    if (screen == 34) {
                        Achievements.drawAll(g, Sprites.interpolate(-halfWidth, halfWidth, transitionProgress, 600), Sprites.interpolate(-halfHeight, halfHeight, transitionProgress, 600), (boolean[]) null);
                        return;
                    }
                    if (screen == 37) {
                        Achievements.drawAll(g, Sprites.interpolate(halfWidth, halfWidth * 3, transitionProgress, 600), Sprites.interpolate(halfHeight, halfHeight * 3, transitionProgress, 600), (boolean[]) null);
                        return;
                    }
                }
                break;
            case 35:
                Achievements.render(g);
                return;
            case 36:
                MiniGameScreen.paint(g);
                break;
            case 40:
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, Keys.getWidth(), Keys.getHeight());
                // If changeScreen(…, 40) found no image, only the black fill is shown.
                if (this.exitImage != null) {
                    g.drawImage(this.exitImage, Keys.getWidth() / 2, Keys.getHeight() / 2, 3);
                }
                return;
            default:
                break;
        }

    }

    /**
     * Runs setup for the new screen, saves settings when leaving the settings forms, then sets its
     * music and records its form and id for later calls.
     */
    public final void changeScreen(int previousScreen, int newScreenId, ItemList form) {
        // Cleared first so that only entering screen 25 leaves it set.
        this.levelActive = false;
        switch (newScreenId) {
            case 6:
                // Screens 6 and 40 replace the soft-key commands with their own pair.
                Keys.clearCommands();
                Keys.addCommand(2, Keys.RIGHT);
                Keys.addCommand(7, Keys.LEFT);
                break;
            case 25:
                this.levelActive = true;
                break;
            case 33:
                PanelScreen.enter();
                break;
            case 34:
            case 37:
                // Resetting the shared swipe counter lets the swipe replay each time 34 or 37 is
                // entered.
                transitionProgress = 0;
                CutsceneScreen.enter();
                break;
            case 35:
                Achievements.reset();
                break;
            case 36:
                MiniGameScreen.enter();
                break;
            case 39:
                try {
                    // The exit flag is set before the platform request, so it stays set even when
                    // the request throws and is ignored.
                    GameCanvas.midlet.exitPending = true;
                    GameCanvas.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                } catch (ConnectionNotFoundException e) {
                }
                break;
            case 40:
                Keys.clearCommands();
                Keys.addCommand(6, Keys.RIGHT);
                Keys.addCommand(1, Keys.LEFT);
                this.exitImage = Keys.getImage(65537);
                if (this.exitImage == null) {
                    System.out.println("mGplusExitScreenImage");
                }
                break;
            default:
                break;
        }

        // Screens 4 and 9 hold the volume and banner choices (see updateFormValue), so leaving
        // either one persists them.
        if (previousScreen == 4 || previousScreen == 9) {
            saveSettings();
        }

        this.playScreenMusic(newScreenId);
        this.pendingForm = form;
        this.screenId = newScreenId;
    }

    /**
     * Routes a key to the current screen. Here confirmed means key number 53 as a plain key, or
     * command type 0 as a command key; only screen 18 uses it.
     */
    public final void handleKey(int screenId, int keyCode, int keyType) {
        int keyNumber = Keys.toKeyNumber(keyCode);
        boolean confirmed = keyType == 0 && keyNumber == 53 || keyType == 3 && Keys.getCommandType(keyCode) == 0;
        switch (screenId) {
            case 0:
                // The cheat check runs only for plain keys and only when property 16 is present;
                // the method returns after each such key.
                if (keyType == 0 && Keys.getProperty(16) != null) {
                    if (this.keyHistory == null) {
                        this.keyHistory = new int[cheatSequence.length];
                    }

                    // The new key goes into slot index % 10. The loop then reads slots index+1
                    // through index+10, oldest first and ending at the slot just written. After
                    // the tenth key (index 9), it reads slots 0 to 9 in typing order.
                    this.keyHistory[this.keyHistoryIndex % cheatSequence.length] = keyNumber;
                    boolean mismatch = false;
                    for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
                        if (this.keyHistory[(this.keyHistoryIndex + i + 1) % cheatSequence.length] != cheatSequence[i]) {
                            mismatch = true;
                        }
                    }

                    if (!mismatch) {
                        this.cheatUnlocked = true;
                        this.levelController.cheatMode = true;
                        Achievements.setEnabled();
                        PanelScreen.onCheatEnabled();
                        LevelProgress.onCheatEnabled();
                        // The box takes three quarters of each dimension, less the soft-key
                        // height, and is centred; the shift applies to the whole difference. With
                        // width 240, boxWidth is 180 and boxX is 30.
                        int boxWidth = Keys.getWidth() - (Keys.getWidth() >> 2);
                        int boxHeight = Keys.getHeight() - (Keys.getHeight() >> 2) - Keys.getSoftKeyHeight();
                        int boxX = Keys.getWidth() - boxWidth >> 1;
                        int boxY = Keys.getHeight() - boxHeight >> 1;
                        this.overlayTimer = 2000;
                        this.overlay = new ItemList();
                        this.overlay.init(1, 1, 3);
                        this.overlay.setItem(0, 1, Keys.getString(21), null, -1);
                        this.overlay.pressKeys[0] = 1;
                        this.overlay.setMode(4);
                        this.overlay.setBounds(boxX, boxY, boxWidth, boxHeight);
                    }

                    // Advances after the check, so the next key overwrites the oldest entry.
                    this.keyHistoryIndex++;
                    return;
                }
                break;
            case 7:
            case 22:
            case 23:
            case 24:
            case 27:
            case 28: {
                PlatformUi ui = this.uiController;
                // Keys are dropped while the platform UI is busy or inactive.
                if (ui.active && !ui.busy) {
                    if (ui.panel != null) {
                        ui.panel.handleKey(keyCode, keyType);
                    }
                    return;
                }
                return;
            }
            case 16:
                // Once the cheat is on, key number 49 on screen 16 marks every level as unlocked.
                if (this.cheatUnlocked && keyNumber == 49) {
                    System.out.println("Unlocking all Levels");

                    for (int level = 0; level < LevelProgress.unlocked.length; ++level) {
                        LevelProgress.unlocked[level] = true;
                    }
                }
                break;
            case 18:
                if (screenId == 18 && confirmed) {
                    this.idleTimer = 0;
                    return;
                }
                break;
            case 19:
            case 20:
            case 21:
            case 26:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
                PanelScreen.handleKey(keyCode, keyType, keyNumber);
                return;
            case 25:
            case 38: {
                LevelController controller = this.levelController;
                switch (controller.state) {
                    case 2:
                        return;
                    case 3:
                        // Command 9 asks the controller to move to state 4 through pendingState
                        // and does not pass the key to the world.
                        if (keyCode == 9 && keyType == 3) {
                            controller.pendingState = 4;
                            return;
                        }
                        controller.world.handleKey(keyType, keyNumber);
                        return;
                    case 5:
                        ResultScreen.handleKey(keyCode, keyType, keyNumber);
                        return;
                    case 11:
                        DownArrowLoader.handleKey(keyCode, keyType, keyNumber);
                        // In state 11, both the loader and the world receive the key.
                        controller.world.handleKey(keyType, keyNumber);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 34:
            case 37:
                CutsceneScreen.handleKey(keyCode, keyType, keyNumber);
                return;
            case 35:
                Achievements.onKey(keyCode, keyType, keyNumber);
                return;
            case 36:
                MiniGameScreen.handleKey(keyCode, keyType, keyNumber);
                return;
            case 40:
                // Confirm or command 1 flags exit and opens the fixed external address; command 6
                // only flags exit.
                if (keyType == 0 && keyNumber == 53 || keyType == 3 && keyCode == 1) {
                    try {
                        GameCanvas.midlet.exitPending = true;
                        GameCanvas.midlet.platformRequest("http://go.i139.cn/gcomm1/portal/spchannel.do?url=http://gamepie.i139.cn/wap/s.do?j=3channel");
                    } catch (ConnectionNotFoundException e) {
                        e.printStackTrace();
                    }
                    return;
                }

                if (keyType == 3 && keyCode == 6) {
                    GameCanvas.midlet.exitPending = true;
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Reports whether a menu node is available. Most answers are fixed; the rest come from stored
     * flags, platform options or progress.
     */
    public final boolean hasFeature(int node) {
        switch (node) {
            case 41:
                return false;
            case 42:
                return this.canContinue;
            case 43:
                return true;
            case 44:
                return false;
            case 45:
                return this.uiController.hasOption(3);
            case 46:
                return this.uiController.hasOption(5);
            case 47:
                return false;
            case 48:
                return false;
            case 49:
                return CutsceneScreen.isAvailable();
            case 50:
                // True only when progress is finished and the current level is the last, index
                // count - 1.
                return LevelProgress.hasFinished() && LevelProgress.getCurrentLevel() == LevelData.count() - 1;
            case 51:
                return MiniGameScreen.isUnlocked();
            case 52:
                return true;
            case 53:
                return true;
            default:
                return false;
        }
    }

    /**
     * Layout forms (modes 4 and 5) get a flat fill, and other forms get the screen background. The
     * cheat overlay is painted after the form, so it appears on top on screen 0.
     */
    public final void paintOverlay(int screen, Graphics g, ItemList form) {
        if (isLayoutForm(form)) {
            g.setColor(16777215);
            g.fillRect(0, 0, Keys.getWidth(), Keys.getHeight());
        } else {
            paintBackground(g, screen);
        }

        form.paint(g);
        if (screen == 0 && this.overlay != null) {
            this.overlay.paint(g);
        }

    }


    /**
     * Screens 7, 22 and 26 get a plain fill; every other screen gets a different fill with
     * particles drawn over it.
     */
    private static void paintBackground(Graphics g, int screen) {
        if (screen == 7 || screen == 22 || screen == 26) {
            g.setColor(0);
            g.fillRect(0, 0, Keys.getWidth(), Keys.getHeight());
            return;
        }
        g.setColor(930445);
        g.fillRect(0, 0, Keys.getWidth(), Keys.getHeight());
        ParticleEffect.render(g);

    }

    /**
     * Carries out a menu action on pendingForm: starting or resuming a level, applying volume,
     * banner and reset choices, and saving settings where needed.
     */
    public final void runAction(int action) {
        switch (action) {
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
                // The focused row becomes both the stored selection and the level id, then control
                // continues into the level start below.
                LevelController.levelId = LevelData.levelIdAt(LevelProgress.selectedIndex = this.pendingForm.focusIndex);
                // falls through to start the chosen level
            case 2:
            case 48:
                this.levelController.startLevel();
                break;
            case 4:
                this.levelController.startLevel();
                return;
            case 41:
                this.levelController.resume();
                return;
            case 42:
            case 43:
            case 52:
            case 53:
            case 57:
            case 59: {
                // Action 53 reads column 1, which matches form 4's layout in updateFormValue, and
                // the other volume actions read column 2, which matches form 9's. The chosen level
                // is applied, confirmed with a sound and saved.
                int column = action == 53 ? 1 : 2;
                int volume;
                Keys.setVolumeLevel(volume = this.pendingForm.selectedIndex[column]);
                Keys.applyVolume(volume);
                Keys.playSound(65551, 1);
                saveSettings();
                return;
            }
            case 44:
            case 56:
            case 58:
                MessageBanner.enable();
                CutsceneScreen.reset();
                LevelProgress.reset();
                Achievements.clearAll();
                MiniGameScreen.reset();
                Achievements.clearPendingFlags();
                // Clears every progress holder, then writes a null gamedata record.
                Keys.saveRecord("gamedata", (byte[]) null, 1);
                MessageBanner.setEnabled(true);
                return;
            case 45:
            case 54:
            case 55:
                // Form 4 keeps the banner choice in column 3 and form 9 in column 6, matching the
                // positions updateFormValue writes.
                MessageBanner.setEnabled(this.pendingForm.selectedIndex[3] != 0);
                saveSettings();
                return;
            case 46:
                MessageBanner.setEnabled(this.pendingForm.selectedIndex[6] != 0);
                saveSettings();
                return;
            case 49:
                this.levelController.startLevel();
                return;
            default:
                break;
        }

    }

    /**
     * Form 3, item 0 shows caption 20 on the special platform; form 0, item 0 shows the platform
     * UI's label. Every other case looks up textId.
     */
    public final String getText(int formId, int textId, int item) {
        if (formId == 3) {
            if (item == 0 && this.isSpecialPlatform) {
                textId = 20;
            }
        } else if (formId == 0 && item == 0) {
            return this.uiController.getLabel();
        }

        return Keys.getString(textId);
    }

    public final void setSoftKey(ItemList form, int key, int slot) {
        form.pressKeys[slot] = key;
    }

    /**
     * Only phase 2 does anything here: it loads the current volume and banner flag into the form
     * columns that runAction later reads, or scrolls the list.
     */
    public final void updateFormValue(int formId, ItemList form, int phase) {
        if (phase != 0 && phase != 1 && phase == 2) {
            int volume = Keys.getVolumeLevel();
            switch (formId) {
                case 0:
                    // On screen 21, form 0 scrolls to item 9.
                    if (this.screenId == 21) {
                        form.scrollToItem(9);
                        return;
                    }
                    break;
                case 4:
                    form.selectedIndex[1] = volume;
                    form.selectedIndex[3] = MessageBanner.isEnabled() ? 1 : 0;
                    return;
                case 9:
                    form.selectedIndex[2] = volume;
                    form.selectedIndex[6] = MessageBanner.isEnabled() ? 1 : 0;
                    return;
                case 16:
                    form.scrollToItem(LevelProgress.getCurrentLevel());
                    break;
                default:
                    break;
            }
        }
    }

    // group a stays loaded while group b is shown: the base (0) under the menus (4), the menus under the level select (1) and the platform (3)
    public static boolean sharesResources(byte a, byte b) {
        return a == 0 && b == 4 || a == 4 && (b == 1 || b == 3);
    }

    /**
     * False only for forms 7 and 8.
     */
    public static boolean isScriptForm(int formId) {
        if (formId != 7 && formId != 8) {
            return true;
        }
        return false;
    }

    /**
     * True for keyCode 1 with key type 0 or 2, and for keyCode 5 with key type 2; everything else
     * is false.
     */
    public static boolean isMenuKey(int keyType, int keyCode) {
        if (keyCode == 1) {
            if (keyType == 0 || keyType == 2) {
                return true;
            }
        } else {
            if (keyCode == 5) {
                if (keyType == 2) {
                    return true;
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Number of initStage calls the caller makes per resource group. Group 0 needs none once the
     * fonts are loaded.
     */
    public final int getStageStepCount(int group) {
        switch (group) {
            case 0:
                if (this.fontsLoaded) {
                    return 0;
                }
                return 1;
            case 2:
                return 1;
            case 3:
                return 6;
            case 4:
                return 20;
            case 5:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Loads one step of a resource group, with param as the step index or, for groups 2 and 5, the
     * level index given to buildHud.
     */
    public final void initStage(int stage, int param) {
        switch (stage) {
            case 0:
                if (!this.fontsLoaded) {
                    ParticleEffect.init();
                    Font font = Font.getFont(32, 1, 8);

                    try {
                        this.warningFont = new Font2(font, 0, 16711680);
                    } catch (IOException e) {
                    }

                    this.fontsLoaded = true;
                }
                break;
            case 2:
                this.buildHud(param);
                break;
            case 3:
                if (param == 0) {
                    this.canContinue = this.uiController.hasOption(2);
                } else if (param == 1) {
                    if (this.canContinue) {
                        this.uiController.open();
                    }
                }
                break;
            // Of the 20 steps reported for group 4, only params 0 to 3 do work here.
            case 4:
                if (param == 0) {
                    this.menuBox = new GraphicsState(Sprites.loadImage(65555), false);
                } else if (param == 1) {
                    // Wraps text 45 to the screen width less 18 for screen 18's info page;
                    // releaseResources(4) drops it.
                    this.infoLines = ItemList.wrapTextWithFont(Keys.getString(45), this.textFont, Keys.getWidth() - 18);
                } else if (param == 2) {
                    Keys.loadSound(65550);
                    Keys.loadSound(65551);
                } else if (param == 3) {
                    splashBackground = new Backdrop(196742);
                    Renderer.getInstance().getSprite(196741);
                    menuBackground = new Backdrop(65597);

                    for (int index = 0; index < Achievements.ACHIEVEMENT_COUNT; ++index) {
                        Achievements.getSprite(index);
                    }

                    // Wraps the same text for the loading screen that paintTransition draws;
                    // releaseResources doesn't clear this copy.
                    this.subtitleLines = ItemList.wrapTextWithFont(Keys.getString(45), this.textFont, Keys.getWidth() - 18);
                }
                break;
            case 5:
                LevelProgress.prepare();
                this.buildHud(param);
                break;
            default:
                break;
        }

    }

    /**
     * Builds one HUD sprite and shares it across the result screen, the message banner and the
     * loader, together with the arrow sprite.
     */
    private void buildHud(int levelIdx) {
        GraphicsState hudSprite = new GraphicsState(Sprites.load(327743, true));
        GraphicsState arrowSprite = new GraphicsState(Sprites.load(327744, true));
        ResultScreen.init(hudSprite, this.textFont, this.titleFont);
        MessageBanner.init(hudSprite, this.labelFont);
        DownArrowLoader.init(levelIdx, this.textFont, hudSprite, arrowSprite);
    }

    /**
     * Group 0 only clears the flag so the next initStage(0) reloads. Group 4 expects initStage(4,
     * 0) to have created menuBox.
     */
    public final void releaseResources(int stage) {
        switch (stage) {
            case 0:
                this.fontsLoaded = false;
                break;
            case 4:
                this.menuBox.release();
                this.menuBox = null;
                this.infoLines = null;
                break;
            default:
                break;
        }

    }

    /**
     * Load-step count for each screen, which the caller uses to drive loadStage; unlisted screens
     * need none.
     */
    public final int getLoadStepCount(int screen) {
        switch (screen) {
            case 19:
            case 20:
            case 21:
            case 24:
            case 32:
                return 100;
            case 25:
            case 38:
                return 30;
            case 33:
                return 6;
            case 34:
            case 37:
                return 4;
            case 35:
                return 6;
            case 36:
                return 3;
            default:
                return 0;
        }
    }

    /**
     * On gaining focus, the music is stopped and its id forgotten, so the next playScreenMusic
     * restarts it; on losing focus the midlet is notified.
     */
    public final void handleFocus(boolean focusGained) {
        if (focusGained) {
            Keys.stopMusic();
            Keys.onShow();
            this.playingMusicId = -1;
        } else {
            GameCanvas.midlet.notifyHidden();
        }

    }

    /**
     * Runs one load step for the given screen. Level screens save progress before each load step;
     * screen 38 loads a fixed level id.
     */
    public final void loadStage(int screen, int param) {
        switch (screen) {
            case 19:
            case 20:
            case 21:
            case 24:
                if (param == 1) {
                    this.uiController.hasOption(4);
                    this.uiController.open();
                }

                return;
            case 25:
            case 32:
                this.saveGame();
                this.levelController.load(param);
                return;
            case 33:
                PanelScreen.load(param);
                return;
            case 34: {
                // Screen 34's cutscene uses three images and a text table with a -1 entry passed
                // as is; screen 37 uses one image and four texts.
                int[] imageIds = new int[]{196701, 196702, 196703};
                int[] textIds = new int[]{66, 67, 68, 69, 70, 71, 72, -1, 73, 74, 75, 76};
                CutsceneScreen.load(param, this.titleFont, imageIds, textIds, 196705);
                return;
            }
            case 35:
                Achievements.init(param, this.titleFont);
                return;
            case 36:
                MiniGameScreen.load(param, this.textFont);
                return;
            case 37: {
                int[] imageIds = new int[]{196700};
                int[] textIds = new int[]{77, 78, 79, 80};
                CutsceneScreen.load(param, this.titleFont, imageIds, textIds, 196705);
                return;
            }
            case 38:
                this.saveGame();
                LevelController.levelId = 1441833;
                this.levelController.load(param);
                return;
            default:
        }
    }

    /**
     * Leaving a level or screen 10 for anything other than 9 frees level sprites and releasable
     * cache entries; going to 9 (the options menu) keeps them. Progress is saved in both cases.
     */
    public final void onTransition(int screen, int nextScreen) {
        switch (screen) {
            case 10:
            case 25:
                if (nextScreen != 9) {
                    LevelController controller;
                    if ((controller = this.levelController).sprites != null) {
                        for (int index = 0; index < controller.sprites.length; ++index) {
                            if (controller.sprites[index] != null) {
                                controller.sprites[index].release();
                            }
                        }

                        controller.sprites = null;
                    }

                    Renderer renderer;
                    SpriteCache cache = (renderer = Renderer.getInstance()).cache;
                    // Only entries flagged releasable are cleared, and their state is reset to 0.
                    // Other entries stay loaded.
                    for (int group = 0; group < cache.states.length; ++group) {
                        if (cache.entries[group] != null) {
                            for (int index = 0; index < cache.entries[group].length; ++index) {
                                if (cache.releasable[group][index]) {
                                    if (cache.entries[group][index] != null) {
                                        ((GraphicsState) cache.entries[group][index]).release();
                                    }

                                    cache.entries[group][index] = null;
                                    cache.states[group][index] = 0;
                                    cache.releasable[group][index] = true;
                                }
                            }
                        }
                    }

                    // Drops the renderer's last-sprite reference, since that sprite may have just
                    // been released.
                    renderer.lastSprite = null;
                }

                this.saveGame();
                break;
            case 33:
            case 34:
            case 36:
            case 37:
                this.saveGame();
                return;
            default:
                break;
        }

    }

    /**
     * Maps a screen to its track. Level music is left to the controller, and unlisted screens stop
     * the music. A track already recorded as playing isn't restarted.
     */
    private void playScreenMusic(int screenCode) {
        int soundId = -1;
        switch (screenCode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 15:
            case 17:
            case 34:
            case 35:
            case 37:
                soundId = 65550;
                break;
            case 25:
                this.levelController.restoreMusic();
                return;
            case 33:
                soundId = 65553;
                break;
            case 36:
                soundId = 65552;
                break;
            default:
                break;
        }

        if (soundId == -1) {
            Keys.stopMusic();
        } else if (soundId != this.playingMusicId) {
            Keys.playSound(soundId, -1);
        }

        this.playingMusicId = soundId;
    }

    /**
     * Writes six bytes: volume at index 1, a 0 at index 3 and the banner flag at index 5. Indexes
     * 0, 2 and 4 stay 0 from the new array.
     */
    private static void saveSettings() {
        byte[] settings;
        (settings = new byte[6])[1] = (byte) Keys.getVolumeLevel();
        settings[3] = 0;
        settings[5] = MessageBanner.isEnabled() ? (byte) 1 : (byte) 0;
        Keys.saveRecord("settings", settings, 1);
    }

    /**
     * Skipped on platform 4 and after the cheat is on, so cheat progress is never written. The
     * field order must match the constructor's read order, ending with one zero byte.
     */
    private void saveGame() {
        if (Keys.getPlatformUi().getPlatform() == 4) {
            return;
        }

        if (this.cheatUnlocked) {
            return;
        }

        ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(byteStream);

        try {
            CutsceneScreen.write(out);
            LevelProgress.write(out);
            Achievements.save(out);
            MiniGameScreen.write(out);
            out.write(0);
            out.close();
            Keys.saveRecord("gamedata", byteStream.toByteArray(), 0);
        } catch (IOException e) {
        }

    }

    /**
     * Makes the next update return -1 at once.
     */
    public final void skipTick() {
        this.skipNextTick = true;
    }


    private static boolean isLayoutForm(ItemList form) {
        if (form.mode != 4 && form.mode != 5) {
            return false;
        }
        return true;
    }

    /**
     * Hides specific actions per form and allows everything not listed. Form 0 hides action 0 when
     * the platform UI has no label, and form 2 shows action 2 only once the mini-game is unlocked.
     */
    private boolean isActionAllowed(int formId, int actionCode) {
        switch (formId) {
            case 0:
                if (actionCode == 4) {
                    break;
                } else {
                    if (actionCode == 10) {
                        return false;
                    }

                    if (actionCode == 1) {
                        return false;
                    }

                    if (actionCode == 9) {
                        return false;
                    }

                    if (actionCode == 5) {
                        return false;
                    }

                    if (actionCode == 0) {
                        if (this.uiController.getLabel() != null) {
                            break;
                        }

                        return false;
                    }

                    if (actionCode == 14) {
                        return false;
                    }

                    if (actionCode == 6) {
                        return false;
                    }

                    if (actionCode == 12) {
                        return false;
                    }

                    if (actionCode == 3) {
                        return false;
                    }
                }
                break;
            case 2:
                if (actionCode == 2) {
                    return MiniGameScreen.isUnlocked();
                }
                break;
            case 4:
                if (actionCode == 0) {
                    return false;
                }

                if (actionCode == 1) {
                    break;
                } else {
                    if (actionCode == 2) {
                        return false;
                    }

                    if (actionCode == 5) {
                        return false;
                    }

                    if (actionCode == 4) {
                        return false;
                    }
                }
                break;
            case 9:
                if (actionCode == 1) {
                    return false;
                }

                if (actionCode == 2) {
                    break;
                } else {
                    if (actionCode == 4) {
                        return false;
                    }

                    if (actionCode == 3) {
                        return false;
                    }
                }
                break;
            case 16:
                if (actionCode >= 10 && actionCode <= 29) {
                    return true;
                }
                break;
            default:
                break;
        }

        return true;
    }

    public static void setFormBounds(ItemList form, int columns, int rows, int flags) {
        form.init(columns, rows, flags);
    }


    public static void setFormLabel(ItemList form, String text, GraphicsState sprite, int flags) {
        // A sprite replaces the text title; the text is used only when the sprite is null.
        form.setTitleSprite(sprite == null ? text : null, sprite, flags);
    }

    public static void setFormImageLabel(ItemList form, String text, Image image, int flags) {
        form.setTitle(image == null ? text : null, image);
    }


    public static void setFormMode(ItemList form, int mode) {
        form.setMode(mode);
    }


    /**
     * Adds an allowed item, with a sprite taking the place of images. On screen 16, locked levels
     * are marked with state 1 and get caption 47.
     */
    public final void addItem(int screenId, ItemList form, int actionCode, int param, String text, GraphicsState sprite, Image[] images, int flags) {
        if (this.isActionAllowed(screenId, actionCode)) {
            // locked levels get the placeholder caption
            if (screenId == 16 && !LevelProgress.unlocked[actionCode]) {
                form.itemStates[actionCode] = 1;
                text = Keys.getString(47);
            }

            if (sprite != null) {
                form.setItem(actionCode, param, text, null, flags);
                form.itemSprites[actionCode] = sprite;
            } else {
                form.setItem(actionCode, param, text, images, flags);
            }
        }

        // Screen 0's action 7 gets the warning font even when the item wasn't allowed; itemFonts
        // is sized to itemCount on first use.
        if (actionCode == 7 && screenId == 0) {
            if (form.itemFonts == null) {
                form.itemFonts = new Font2[form.itemCount];
            }
            form.itemFonts[actionCode] = this.warningFont;
        }
    }


    public final void addChoiceItem(int screenId, ItemList form, int actionCode, String text, GraphicsState sprite, Image[] images, String[] options, GraphicsState optionSprite, Image[] optionImages, int flags) {
        if (this.isActionAllowed(screenId, actionCode)) {
            if (sprite != null || optionSprite != null) {
                form.setChoiceItem(actionCode, text, null, options, null, flags);
                // With sprites, the row height is raised to the option sprite's height when that
                // is taller.
                form.itemHeights[actionCode] = Math.max(form.itemHeights[actionCode], optionSprite != null ? optionSprite.getHeight() : 0);
                form.itemSprites[actionCode] = sprite;
                form.optionSprites[actionCode] = optionSprite;
                return;
            }

            form.setChoiceItem(actionCode, text, images, options, optionImages, flags);
        }
    }

    public final void addGaugeItem(int screenId, ItemList form, int actionCode, String text, GraphicsState sprite, Image[] images, int min, int max, int value) {
        if (this.isActionAllowed(screenId, actionCode)) {
            if (sprite != null) {
                form.setSliderItem(actionCode, text, null, min, max, value);
                form.itemSprites[actionCode] = sprite;
                return;
            }

            form.setSliderItem(actionCode, text, images, min, max, value);
        }
    }

    /**
     * Modes 4 and 5 shrink to the widest item and centre in the area above the soft keys; other
     * forms fill the screen.
     */
    public final void layoutForm(ItemList form) {
        int width = Keys.getWidth();
        int height = Keys.getHeight();
        int x = 0;
        int y = 0;
        if (isLayoutForm(form)) {
            int areaWidth = Keys.getWidth();
            int areaHeight = Keys.getHeight() - Keys.getSoftKeyHeight();
            // Lays out with unbounded height so the widths can be measured before the real height
            // is chosen.
            form.layout(areaWidth, Integer.MAX_VALUE, true);
            int minWidth = 0;
            if (!form.drawFrame) {
                minWidth = Math.max(0, 0);
            }

            // shrink the form to its widest item
            int widestItem = 0;
            for (int item = 0; item < form.itemCount; item++) {
                widestItem = Math.max(widestItem, form.itemLayout[(item << 2) + 2]);
            }

            // With viewWidth 200, contentWidth 180 and a widest item of 120, the width is 140, and
            // on a 240-wide screen x is (240 - 140) >> 1 = 50.
            width = Math.max(minWidth, form.viewWidth - (form.contentWidth - widestItem));
            height = form.measureHeight(width, areaHeight);
            x = areaWidth - width >> 1;
            y = areaHeight - height >> 1;
        }

        form.setBounds(x, y, width, height);
    }


    /**
     * False only for screens 7 and 18.
     */
    public static boolean isNonInteractive(int screen) {
        switch (screen) {
            case 7:
            case 18:
                break;
            default:
                return true;
        }

        return false;
    }

    /**
     * Draws the loading screen with a progress bar, where progress runs from 0 to 100. With a
     * 240x320 screen, the bar is 192 by 10 at x 24 and y 320 - ((80 - 10) >> 1) = 285, and
     * progress 50 fills 190 * 50 / 100 = 95 pixels.
     */
    public final void paintTransition(Graphics g, int progress) {
        int width = Keys.getWidth();
        int height = Keys.getHeight();
        int barWidth = width * 80 / 100;
        int barHeight = Math.max(height >> 5, 7);
        int barX = width - barWidth >> 1;
        int barY = height - ((height >> 2) - barHeight >> 1);
        int fillWidth = (barWidth - 2) * progress / 100;
        // These target screens show the menu backdrop with achievements. Others show a white fill,
        // and all but 48 and 7 also get the splash image and wrapped subtitle.
        if (this.screenId == 25 || this.screenId == 33 || this.screenId == 34 || this.screenId == 50 || this.screenId == 52) {
            menuBackground.draw(g, 0, 0);
            Achievements.drawAll(g, width >> 1, height >> 1, (boolean[]) null);
            Achievements.drawHeader(g, width >> 1, this.textFont.getHeight(), this.textFont);
        } else {
            g.setColor(16777215);
            g.fillRect(0, 0, width, height);
            if (this.screenId != 48 && this.screenId != 7) {
                g.setColor(930445);
                g.fillRect(0, 0, width, height);
                splashBackground.draw(g, 0, 0);
                Renderer.getInstance().getSprite(196741).draw(g, Keys.getWidth() >> 1, Keys.getHeight() >> 1);
                g.setColor(16777215);
                int lineHeight = this.textFont.getHeight();

                for (int line = 0; line < this.subtitleLines.length; ++line) {
                    this.textFont.drawString(g, this.subtitleLines[line], Keys.getWidth() >> 1, (Keys.getHeight() - this.subtitleLines.length * lineHeight >> 1) + line * (lineHeight + 1), 17);
                }
            }
        }

        g.setColor(0);
        g.fillRect(barX, barY, barWidth, barHeight);
        g.setColor(9737364);
        g.drawRect(barX, barY + 1, barWidth - 1, barHeight - 1);
        g.setColor(16777215);
        g.drawRect(barX, barY, barWidth - 1, barHeight - 1);
        // Clipping to the filled width keeps the gradient and highlight line inside the finished
        // part of the bar.
        g.setClip(barX + 1, barY, fillWidth, barHeight);
        ItemList.fillGradient(g, barX + 1, barY + 2, barWidth - 2, barHeight - 3, 16472832, 16776960, 2);
        g.setColor(6099988);
        g.drawLine(barX, barY + 1, barX + (barWidth - 2), barY + 1);
        // Restores a full-screen clip so later drawing isn't cut to the bar.
        g.setClip(0, 0, width, height);
    }
}
