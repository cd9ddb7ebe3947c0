/*
 * Runs the title and main menu screen. A staged loader unpacks one packed image resource into
 * shared sprites and layout frames. A state machine then either plays an intro animation or enters
 * the menu, and turns key presses into page changes, submenu openings or requests to leave. Almost
 * all positions, timers, pages and images live in static fields of GameScreen2 (counters,
 * menuPage, menuMode, sprites), so update and render talk to each other mainly through that shared
 * state. Call init first, then update and render each frame: while GameScreen2.loading is set,
 * update only advances the loader and render draws nothing. After loading, state 255 runs one-time
 * setup, state 101 picks between the intro (states 5 and 15 to 21) and the menu, and state 0
 * handles input.
 */
import javax.microedition.lcdui.Graphics;

/**
 * One instance holds only the loader buffers, the menu and grid cursors and the dialog choices;
 * everything else it reads or writes is static on GameScreen2.
 */
public final class MainMenuScreen implements Screen {
    /**
     * Phase of update's state machine: 255 means setup is pending, 0 is the interactive menu, 5
     * and 15 to 21 are the intro, 100 is the sound prompt and 101 chooses between intro and menu.
     * render draws nothing for 240 to 255.
     */
    private int state;
    /**
     * Stays 0 until the menu's looping music starts, then stays 1, because nothing after the
     * constructor clears it; coming back to state 0 does not restart the loop.
     */
    private int musicStarted;
    /**
     * Highlighted option in the dialogs on menuPage 5 and 119. 0 picks the left label, which quits
     * or follows the link; 1 picks the right label, which returns to page 1. Both dialogs open
     * with 1.
     */
    private int exitChoice;
    /**
     * Holds the raw resource bytes. Ten slots are made but only slot 3 is filled, and the whole
     * array is released at loadProgress 20.
     */
    private byte[][] imageData;
    /**
     * Byte arrays unpacked from the resource. Fixed indexes pick particular images, for example 2,
     * 3 and 7 for sprites 0, 1 and 2. Released at loadProgress 50.
     */
    private byte[][] imageChunks;
    private int reserved;
    /**
     * Row chosen in the state 100 prompt: 0 is the first option passed to drawOptionList and turns
     * sound on, 1 is the second and stores volume 0.
     */
    private int soundOption;
    private int redrawFlag;
    /**
     * Maps selectedItem to the action code that confirm handles; used while
     * SplashScreen.showMoreGames is false.
     */
    private int[] menuActions;
    /**
     * Same list with action 119 inserted at index 5, so every later item shifts by one position;
     * used while SplashScreen.showMoreGames is true.
     */
    private int[] menuActionsWithLink;
    /**
     * Index of the highlighted label, shared by menuLabels and the action arrays; wrapping keeps
     * it between 0 and menuLabels.length - 1.
     */
    private int selectedItem;
    /**
     * Column, 0 to 4, of the grid cursor on menuPage 3; passed with cursorRow to buildPopup.
     */
    private int cursorColumn;
    /**
     * Row, 0 to 5, of the grid cursor on menuPage 3.
     */
    private int cursorRow;

    public MainMenuScreen() {
        // 255 makes the first update after loading run the one-time setup, and render skips
        // drawing while it is set.
        this.state = 255;
        this.musicStarted = 0;
        this.exitChoice = 0;
        this.imageData = null;
        this.imageChunks = null;
        this.reserved = 0;
        this.soundOption = 0;
        this.menuActions = new int[]{0, 1, 2, 3, 5, 6, 7, 8};
        this.menuActionsWithLink = new int[]{0, 1, 2, 3, 5, 119, 6, 7, 8};
    }

    @Override
    public final void init() {
        // Setting loading starts it on the next update; loadProgress is its progress counter.
        GameScreen2.loading = true;
        GameScreen2.loadProgress = 0;
    }

    // Loads the menu resources step by step, one step every other call.
    private boolean advanceLoading() {
        GameScreen2.loadProgress += 5;
        // Step 1: ask for a collection, pause, then read the whole packed resource into a single
        // array.
        if (GameScreen2.loadProgress == 10) {
            try {
                // An interrupted sleep or any other exception is ignored, so loading continues
                // either way.
                System.gc();
                Thread.sleep(1000L);
            } catch (Exception e) {
            }

            // Drops buffers left from an earlier load before the large read.
            this.imageData = null;
            this.imageChunks = null;
            // SaveStore keeps one current input between openResource and closeInput, so the read
            // must come between the open and the close.
            SaveStore.openResource("image_mid2.out");
            this.imageData = new byte[10][];
            this.imageData[3] = SaveStore.readRemaining();
            SaveStore.closeInput();
        } else if (GameScreen2.loadProgress == 20) {
            // Needs the bytes read at loadProgress 10; the raw bytes are dropped once unpacked so
            // only the chunks stay referenced.
            SaveStore.openBytes(this.imageData[3]);
            this.imageChunks = SaveStore.readByteArrays();
            SaveStore.closeInput();

            for (int chunk = 0; chunk < this.imageData.length; ++chunk) {
                this.imageData[chunk] = null;
            }

            this.imageData = null;
            System.gc();
        } else if (GameScreen2.loadProgress == 30) {
            // cursorFrame restarts at 0 whenever sprite 0 is reloaded.
            GameScreen2.sprites[0] = GameScreen2.loadImageSafe(this.imageChunks[2]);
            GameScreen2.cursorFrame = 0;
            GameScreen2.sprites[1] = GameScreen2.loadImageSafe(this.imageChunks[3]);
            GameScreen2.sprites[2] = GameScreen2.loadImageSafe(this.imageChunks[7]);
            int width = GameScreen2.sprites[2].getWidth();
            int frameHeight = GameScreen2.sprites[2].getHeight() / 5;

            // Sprite 2 is a vertical strip of five equal frames, and row 2 of layoutTable gets x,
            // y, width and height for each. A strip 100 pixels tall gives frameHeight 20, so frame
            // 3 starts at y 60. Rows left over from the integer division belong to no frame.
            for (int frame = 0; frame < 5; ++frame) {
                GameScreen2.layoutTable[2][frame][0] = 0;
                GameScreen2.layoutTable[2][frame][1] = (short) (frame * frameHeight);
                GameScreen2.layoutTable[2][frame][2] = (short) width;
                GameScreen2.layoutTable[2][frame][3] = (short) frameHeight;
            }
        } else if (GameScreen2.loadProgress == 40) {
            // Sprites 9 and 10 are drawn at the top of the menu, 12 at its bottom, 30 during intro
            // state 5, and 31 and 32 as the two intro logos.
            GameScreen2.sprites[9] = GameScreen2.loadImageSafe(this.imageChunks[0]);
            GameScreen2.sprites[10] = GameScreen2.loadImageSafe(this.imageChunks[1]);
            GameScreen2.sprites[12] = GameScreen2.loadImageSafe(this.imageChunks[33]);
            GameScreen2.sprites[30] = GameScreen2.loadImageSafe(this.imageChunks[44]);
            GameScreen2.sprites[31] = GameScreen2.loadImageSafe(this.imageChunks[59]);
            GameScreen2.sprites[32] = GameScreen2.loadImageSafe(this.imageChunks[60]);
        } else if (GameScreen2.loadProgress == 50) {
            // For each value 2 to 5, if chunk value + 9 (11 to 14) is shorter than 128 bytes,
            // every entry equal to that value in stepValues, indexMap and levelSteps becomes -1.
            // For example, a 40-byte chunk 12 clears every 3 in all three tables.
            for (int value = 2; value < 6; ++value) {
                if (this.imageChunks[value + 9].length < 128) {
                    for (int idx = 0; idx < GameScreen2.stepValues.length; ++idx) {
                        if (GameScreen2.stepValues[idx] == value) {
                            GameScreen2.stepValues[idx] = -1;
                        }
                    }

                    for (int idx = 0; idx < GameScreen2.indexMap.length; ++idx) {
                        if (GameScreen2.indexMap[idx] == value) {
                            GameScreen2.indexMap[idx] = -1;
                        }
                    }

                    for (int idx = 0; idx < GameScreen2.levelSteps.length; ++idx) {
                        if (GameScreen2.levelSteps[idx] == value) {
                            GameScreen2.levelSteps[idx] = -1;
                        }
                    }
                }
            }

            // All sprites were decoded in steps 30 and 40, so nulling each slot and the array lets
            // the unpacked bytes be collected.
            for (int chunk = 0; chunk < this.imageChunks.length; ++chunk) {
                this.imageChunks[chunk] = null;
            }

            this.imageChunks = null;
            System.gc();
            // Resetting state and menuPage to 255 makes the first update after loading run setup.
            // The menu cursor starts at menuMode.
            this.state = 255;
            GameScreen2.menuPage = 255;
            this.selectedItem = GameScreen2.menuMode;
        }

        // loadProgress is the loading counter. It rises by 5 per call, so the steps at 10, 20,
        // 30, 40 and 50 run on calls 2, 4, 6, 8 and 10. Calls 11 to 20 do nothing, and call 21
        // (loadProgress 105) finishes: it resets loadProgress and clears loading so update and render
        // stop loading.
        if (GameScreen2.loadProgress > 100) {
            GameScreen2.loadProgress = 0;
            GameScreen2.loading = false;
            return true;
        } else {
            return false;
        }
    }

    public final void reset() {
    }

    /**
     * Returns 0 on every path; its effects go through state and GameScreen2's shared fields.
     */
    @Override
    public final int update() {
        // While loading is set, every update only advances loading. On the call where loading
        // finishes, the same call falls through into the state machine.
        if (GameScreen2.loading && !this.advanceLoading()) {
            return 0;
        }

        // Number of state 21 animations that reached their target during this call.
        int doneCount = 0;
        // Set in states 15 and 18 once any bar passes mid-screen. It is local, so it is worked out
        // again on each call.
        boolean halfwayReached = false;
        // All seven flags are 1, so the item list built from them is always 0 to 6 in counters[20]
        // to [26], with count 7 in counters[19].
        byte[] itemFlags = new byte[]{1, 1, 1, 1, 1, 1, 1};

        switch (this.state) {
            case 0:
                // The menu accepts input only while no fade runs and menuOpen is 0. The intro
                // loop starts on the first such frame only.
                if (GameScreen2.getFadeState() == 0 && GameScreen2.menuOpen == 0) {
                    if (this.musicStarted == 0) {
                        SoundManager.playLoop(0, 0);
                        this.musicStarted = 1;
                    }

                    // 1 keeps the menu; 2 or 4, chosen by the page switch below, is handed to
                    // pageIndex as the next screen.
                    int nextScreen = 1;
                    if (GameScreen2.menuPage == 1) {
                        int action;
                        // The action array must match the label set in use: with the extra link
                        // item, index 5 maps to 119 and not to 5.
                        if (SplashScreen.showMoreGames) {
                            action = this.menuActionsWithLink[this.selectedItem];
                        } else {
                            action = this.menuActions[this.selectedItem];
                        }

                        // Each case matches one exact value of keysPressed; any other value does
                        // nothing this call.
                        switch (KeyInput.keysPressed) {
                            case 4096:
                                // Adding the length before subtracting keeps the left operand
                                // non-negative, so the remainder wraps instead of going negative:
                                // with 8 labels, item 0 moves to 7.
                                this.selectedItem = (this.selectedItem + GameScreen2.menuLabels.length - 1) % GameScreen2.menuLabels.length;
                                this.redrawFlag = 1;
                                break;
                            case 32768:
                                // Item 7 of 8 wraps to 0; the added length does not change the
                                // result.
                                this.selectedItem = (this.selectedItem + GameScreen2.menuLabels.length + 1) % GameScreen2.menuLabels.length;
                                this.redrawFlag = 1;
                                break;
                            case 65536:
                                // Saved so that a confirm which changes the page can be told apart
                                // from one that does not.
                                int previousPage = GameScreen2.menuPage;
                                switch (action) {
                                    // Actions 0 to 3 store the action as menuMode and set menuPage
                                    // 4, which the switch below turns into nextScreen 2.
                                    case 0:
                                        GameScreen2.menuMode = 0;
                                        GameScreen2.menuPage = 4;
                                        break;
                                    case 1:
                                        GameScreen2.menuMode = 1;
                                        GameScreen2.menuPage = 4;
                                        break;
                                    case 2:
                                        GameScreen2.menuMode = 2;
                                        GameScreen2.menuPage = 4;
                                        break;
                                    case 3:
                                        GameScreen2.menuMode = 3;
                                        GameScreen2.menuPage = 4;
                                        break;
                                    case 4:
                                        GameScreen2.menuPage = 8;
                                        break;
                                    case 5:
                                        // Opens the grid page with the cursor on the top-left cell
                                        // and builds its first popup, then zeroes counters 40 to
                                        // 42. render needs counters[41] to be 0 before it draws
                                        // the popup arrows.
                                        GameScreen2.menuPage = 3;
                                        GameScreen2.setHudIcons(0, -1);
                                        this.cursorRow = 0;
                                        this.cursorColumn = 0;
                                        GameScreen2.buildPopup(this.cursorColumn, this.cursorRow);
                                        GameScreen2.counters[40] = 0;
                                        GameScreen2.counters[41] = 0;
                                        GameScreen2.counters[42] = 0;
                                        break;
                                    case 6:
                                        GameScreen2.menuPage = 7;
                                        break;
                                    case 7:
                                        GameScreen2.menuPage = 9;
                                        break;
                                    case 8:
                                        GameScreen2.menuPage = 2;
                                        break;
                                    case 119:
                                        // Opens the link dialog with exitChoice 1, so the option
                                        // that returns to the menu starts highlighted.
                                        GameScreen2.menuPage = 119;
                                        this.exitChoice = 1;
                                        GameScreen2.setHudIcons(-1, 0);
                                        break;
                                    default:
                                        break;
                                }

                                if (previousPage != GameScreen2.menuPage) {
                                    this.redrawFlag = 2;
                                }
                                break;
                            case 262144:
                                // This key opens the quit dialog from any item, again with the
                                // return option preselected.
                                GameScreen2.menuPage = 5;
                                this.exitChoice = 1;
                                GameScreen2.setHudIcons(-1, 0);
                                break;
                            default:
                                break;
                        }
                    } else {
                        // Pages other than 1 that take keys here: 3 is the cursor grid, 5 the quit
                        // dialog and 119 the link dialog. Any other page ignores input.
                        switch (GameScreen2.menuPage) {
                            case 3:
                                switch (KeyInput.keysPressed) {
                                    case 4096:
                                        // Adding count - 1 or count + 1 before the modulo steps by
                                        // one and wraps: row 0 moving back goes to 5 and row 5
                                        // moving on goes to 0. Columns do the same over 5 with 4
                                        // and 6.
                                        this.cursorRow = (this.cursorRow + 5) % 6;
                                        GameScreen2.buildPopup(this.cursorColumn, this.cursorRow);
                                        break;
                                    case 8192:
                                        this.cursorColumn = (this.cursorColumn + 4) % 5;
                                        GameScreen2.buildPopup(this.cursorColumn, this.cursorRow);
                                        break;
                                    case 16384:
                                        this.cursorColumn = (this.cursorColumn + 6) % 5;
                                        GameScreen2.buildPopup(this.cursorColumn, this.cursorRow);
                                        break;
                                    case 32768:
                                        this.cursorRow = (this.cursorRow + 7) % 6;
                                        GameScreen2.buildPopup(this.cursorColumn, this.cursorRow);
                                        break;
                                    case 131072:
                                        // Leaving the grid restores the menu's HUD icons and
                                        // clears the popup, so render stops drawing it.
                                        GameScreen2.setHudIcons(-1, 4);
                                        GameScreen2.menuPage = 1;
                                        GameScreen2.clearPopup();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 5:
                                switch (KeyInput.keysPressed) {
                                    case 8192:
                                    case 16384:
                                        // Math.abs(x - 1) swaps 0 and 1.
                                        this.exitChoice = Math.abs(this.exitChoice - 1);
                                        break;
                                    case 65536:
                                        if (this.exitChoice == 0) {
                                            // The left option requests mode 120 through nextMode
                                            // and stops background music; the right one goes back
                                            // to the menu page.
                                            GameScreen2.nextMode = 120;
                                            SoundManager.stopStaleBgm();
                                        } else if (this.exitChoice == 1) {
                                            GameScreen2.menuPage = 1;
                                            GameScreen2.setHudIcons(-1, 4);
                                        }
                                        break;
                                    case 262144:
                                        // The cancel key closes the dialog just as the right
                                        // option does.
                                        GameScreen2.menuPage = 1;
                                        GameScreen2.setHudIcons(-1, 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case 119:
                                switch (KeyInput.keysPressed) {
                                    case 8192:
                                    case 16384:
                                        this.exitChoice = Math.abs(this.exitChoice - 1);
                                        break;
                                    case 65536:
                                        if (this.exitChoice == 0) {
                                            // Confirming the left option calls enableLink and
                                            // clears GameScreen2.running.
                                            SplashScreen.enableLink();
                                            GameScreen2.running = false;
                                        } else if (this.exitChoice == 1) {
                                            GameScreen2.menuPage = 1;
                                            GameScreen2.setHudIcons(-1, 4);
                                        }
                                        break;
                                    case 262144:
                                        GameScreen2.menuPage = 1;
                                        GameScreen2.setHudIcons(-1, 4);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    // This second switch reads the page left by input handling, so a page chosen
                    // above takes effect in the same call.
                    switch (GameScreen2.menuPage) {
                        case 1:
                            if (this.redrawFlag >= 0) {
                                this.redrawFlag = -1;
                            }
                            break;
                        // Pages 2, 7 and 9 are only passed through: each opens submenu 3, 2 or 4
                        // and returns to page 1 at once.
                        case 2:
                            GameScreen2.openMenu(3);
                            GameScreen2.menuPage = 1;
                            GameScreen2.setHudIcons(0, -1);
                            break;
                        case 4:
                            // Page 4, reached through actions 0 to 3, hands over screen 2 and
                            // resets pageStep, listOffset and listSelection first.
                            nextScreen = 2;
                            GameScreen2.pageStep = 0;
                            GameScreen2.listOffset = 0;
                            GameScreen2.listSelection = -1;
                            break;
                        case 7:
                            GameScreen2.openMenu(2);
                            GameScreen2.menuPage = 1;
                            GameScreen2.setHudIcons(0, -1);
                            break;
                        case 8:
                            nextScreen = 4;
                            break;
                        case 9:
                            GameScreen2.openMenu(4);
                            GameScreen2.menuPage = 1;
                            GameScreen2.setHudIcons(0, -1);
                            break;
                        case 255:
                            // Page 255 is the first menu frame after loading. It restores the HUD
                            // icons, restarts blinkTick and sets menuMode to 0; selectedItem keeps
                            // the value copied from menuMode during loading.
                            GameScreen2.setHudIcons(-1, 4);
                            this.redrawFlag = -1;
                            GameScreen2.blinkTick = 0;
                            GameScreen2.menuMode = 0;
                            GameScreen2.pageStep = 0;
                            GameScreen2.menuPage = 1;
                            break;
                        default:
                            break;
                    }

                    // blinkTick counts menu frames. render uses blinkTick & 3 to draw the arrows
                    // three frames in every four.
                    if (nextScreen == 1) {
                        ++GameScreen2.blinkTick;
                    } else {
                        // Leaving the menu sets nextMode 1, hands pageIndex the next screen and
                        // stops sound 0.
                        GameScreen2.nextMode = 1;
                        GameScreen2.pageIndex = nextScreen;
                        SoundManager.stopSound(0, false);
                    }
                }
                break;
            case 5:
                // Two phases kept in counters[16]. In phase 0, while no fade runs, frame deltas
                // add up in counters[15]; above 1100 a type 2 fade over 700 starts. Phase 1 waits
                // for fade state 3, then sets up the bar slide.
                if (GameScreen2.counters[16] == 0) {
                    if (GameScreen2.getFadeState() == 0) {
                        GameScreen2.counters[15] += GameScreen2.getFrameDelta();
                        if (GameScreen2.counters[15] > 1100) {
                            GameScreen2.startFade(2, 0, 700);
                            GameScreen2.counters[15] = 0;
                            GameScreen2.counters[16]++;
                        }
                    }
                } else if (GameScreen2.getFadeState() == 3) {
                    GameScreen2.startFade(1, 0, 30);
                    this.state = 15;
                    // Puts every bar 1.25 viewWidths to the right and the logo at the right edge,
                    // so the slide starts off screen; a 240-pixel view places each bar at 300.
                    GameScreen2.counters[15] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);

                    for (int idx = 0; idx < 10; ++idx) {
                        GameScreen2.counters[idx + 20] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);
                    }

                    GameScreen2.counters[30] = GameScreen2.viewWidth;
                }
                break;
            case 10:
                if (GameScreen2.getFadeState() == 3) {
                    // Once the fade reaches state 3, counters[8] values 0 to 3 select modes 1, 3,
                    // 4 and 5. Any other value leaves nextMode alone and the check runs again next
                    // call.
                    switch (GameScreen2.counters[8]) {
                        case 0:
                            GameScreen2.nextMode = 1;
                            break;
                        case 1:
                            GameScreen2.nextMode = 3;
                            break;
                        case 2:
                            GameScreen2.nextMode = 4;
                            break;
                        case 3:
                            GameScreen2.nextMode = 5;
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 15: {
                int finished = 0;

                for (int bar = 0; bar < 5; ++bar) {
                    // Each bar moves left by 1.25 × viewWidth scaled by computeDeltaScale, treated
                    // as a 16.16 fixed-point factor, so the multiply is done in long before the
                    // shift. The argument drops from 380 for bar 0 to 220 for bar 4, so every bar
                    // gets its own rate.
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.computeDeltaScale(380 - bar * 40) >> 16);
                    GameScreen2.counters[20 + bar] -= step;
                    if (GameScreen2.counters[20 + bar] < GameScreen2.viewWidth >> 1) {
                        halfwayReached = true;
                    }

                    // A bar that passes 0 is pinned there and counted. Pinned bars are moved and
                    // pinned again on every call, so finished counts every bar that has arrived,
                    // not just new arrivals.
                    if (GameScreen2.counters[20 + bar] < 0) {
                        GameScreen2.counters[20 + bar] = 0;
                        ++finished;
                    }
                }

                // The logo moves only after some bar is past mid-screen. Its target x is viewWidth
                // - width - 10, and the step base reduces to width + 10; a 240 view with a
                // 60-pixel logo stops it at 170.
                if (halfwayReached) {
                    int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.sprites[31].getWidth() - 10)) * GameScreen2.computeDeltaScale(220) >> 16);
                    GameScreen2.counters[30] -= step;
                    if (GameScreen2.counters[30] < GameScreen2.viewWidth - GameScreen2.sprites[31].getWidth() - 10) {
                        GameScreen2.counters[30] = GameScreen2.viewWidth - GameScreen2.sprites[31].getWidth() - 10;
                        ++finished;
                    }
                }

                // Six means all five bars and the logo are pinned in the same call. counters[31]
                // is then reused as the hold timer for state 16.
                if (finished == 6) {
                    GameScreen2.counters[31] = 0;
                    ++this.state;
                }
                break;
            }
            case 16:
                // Holds the assembled picture until the frame deltas add up to more than 1000.
                GameScreen2.counters[31] += GameScreen2.getFrameDelta();
                if (GameScreen2.counters[31] > 1000) {
                    ++this.state;
                }
                break;
            case 17: {
                int finished = 0;

                // Bars go on left at the same rates until pinned at -1.25 × viewWidth. Each bar is
                // viewWidth + viewWidth / 8 wide, so there it is fully past the left edge.
                for (int bar = 0; bar < 5; ++bar) {
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.computeDeltaScale(380 - bar * 40) >> 16);
                    GameScreen2.counters[20 + bar] -= step;
                    if (GameScreen2.counters[20 + bar] < -(GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2))) {
                        GameScreen2.counters[20 + bar] = -(GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2));
                        ++finished;
                    }
                }

                // The logo uses argument 120 and is never pinned. It counts once its x is below
                // -(width + 10), past the left edge.
                int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.sprites[31].getWidth() - 10)) * GameScreen2.computeDeltaScale(120) >> 16);
                GameScreen2.counters[30] -= step;
                if (GameScreen2.counters[30] < -(GameScreen2.sprites[31].getWidth() + 10)) {
                    ++finished;
                }

                // Once everything has left the screen, all positions go back to the right side for
                // the second logo sequence.
                if (finished == 6) {
                    GameScreen2.counters[30] = GameScreen2.viewWidth;

                    for (int idx = 0; idx < 10; ++idx) {
                        GameScreen2.counters[idx + 20] = GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2);
                    }

                    ++this.state;
                }
                break;
            }
            case 18: {
                int finished = 0;

                // Same slide as state 15 but with seven bars, counters[20] to [26]; counters[27]
                // keeps its reset value for state 20.
                for (int bar = 0; bar < 7; ++bar) {
                    int step = (int) ((long) (GameScreen2.viewWidth + (GameScreen2.viewWidth >> 2)) * GameScreen2.computeDeltaScale(380 - bar * 40) >> 16);
                    GameScreen2.counters[20 + bar] -= step;
                    if (GameScreen2.counters[20 + bar] < GameScreen2.viewWidth >> 1) {
                        halfwayReached = true;
                    }

                    if (GameScreen2.counters[20 + bar] < 0) {
                        GameScreen2.counters[20 + bar] = 0;
                        ++finished;
                    }
                }

                if (halfwayReached) {
                    // Shift binds looser than minus, so the target is (viewWidth - width) >> 1,
                    // the centred x. A 240 view with a 100-pixel logo gives target 70 and step
                    // base 170.
                    int step = (int) ((long) (GameScreen2.viewWidth - (GameScreen2.viewWidth - GameScreen2.sprites[32].getWidth() >> 1)) * GameScreen2.computeDeltaScale(220) >> 16);
                    GameScreen2.counters[30] -= step;
                    if (GameScreen2.counters[30] < GameScreen2.viewWidth - GameScreen2.sprites[32].getWidth() >> 1) {
                        GameScreen2.counters[30] = GameScreen2.viewWidth - GameScreen2.sprites[32].getWidth() >> 1;
                        ++finished;
                    }
                }

                // Eight means seven bars plus the logo.
                if (finished == 8) {
                    GameScreen2.counters[31] = 0;
                    ++this.state;
                }
                break;
            }
            case 19:
                GameScreen2.counters[31] += GameScreen2.getFrameDelta();
                // A shorter hold than state 16: more than 800.
                if (GameScreen2.counters[31] > 800) {
                    ++this.state;
                }
                break;
            case 20:
                // counters[27] is the last strip render draws from state 18 on. It slides left by
                // 100 × the scale per call from 1.25 × viewWidth and stops at 0.
                GameScreen2.counters[27] -= (int) (100L * GameScreen2.computeDeltaScale(120) >> 16);
                if (GameScreen2.counters[27] < 0) {
                    GameScreen2.counters[27] = 0;
                    // Sets up state 21: counters[32] is how far sprite 9 is revealed from its
                    // middle, starting at 1, and counters[33] starts at 0.
                    GameScreen2.counters[32] = 1;
                    GameScreen2.counters[33] = 0;
                    GameScreen2.counters[34] = GameScreen2.viewWidth;
                    ++this.state;
                }
                break;
            case 21:
                // Each value grows by its target times the scale and is clamped at the target,
                // where it adds one to doneCount; after clamping it counts again on every later
                // call.
                GameScreen2.counters[33] += (int) ((long) GameScreen2.sprites[10].getHeight() * GameScreen2.computeDeltaScale(320) >> 16);
                if (GameScreen2.counters[33] >= GameScreen2.sprites[10].getHeight()) {
                    GameScreen2.counters[33] = GameScreen2.sprites[10].getHeight();
                    ++doneCount;
                }

                GameScreen2.counters[32] += (int) ((long) (GameScreen2.sprites[9].getHeight() >> 1) * GameScreen2.computeDeltaScale(320) >> 16);
                if ((GameScreen2.sprites[9].getHeight() >> 1) - GameScreen2.counters[32] <= 0) {
                    GameScreen2.counters[32] = GameScreen2.sprites[9].getHeight() >> 1;
                    ++doneCount;
                }

                // When both targets are reached in one call the count of 2 becomes 3 and the intro
                // ends. A single target gives 1, and the state runs again.
                if (doneCount == 2) {
                    ++doneCount;
                }

                if (doneCount == 3) {
                    // Rebuilds the item list in counters[19] to [26], overwriting bar positions,
                    // before handing over to the menu in state 0.
                    GameScreen2.counters[19] = 0;

                    for (int idx = 0; idx < itemFlags.length; ++idx) {
                        if (itemFlags[idx] != 0) {
                            GameScreen2.counters[20 + GameScreen2.counters[19]] = idx;
                            GameScreen2.counters[19]++;
                        }
                    }

                    GameScreen2.setHudIcons(-1, 4);
                    SoundManager.playSound(0, 0);
                    this.state = 0;
                }
                break;
            case 100:
                // Either of the two keys flips the row with XOR 1. The checks are chained, so one
                // key at most is handled per call.
                if (KeyInput.isHeld(4096)) {
                    this.soundOption = this.soundOption ^ 1;
                } else if (KeyInput.isHeld(32768)) {
                    this.soundOption = this.soundOption ^ 1;
                } else if (KeyInput.isHeld(65536)) {
                    // Turning sound on keeps a saved nonzero volume and replaces only 0 with 2;
                    // turning it off stores 0. Either way the value in saveData[10] is applied and
                    // state 101 follows.
                    if (this.soundOption == 0) {
                        if (GameScreen2.saveData[10] == 0) {
                            GameScreen2.saveData[10] = 2;
                        }

                        SoundManager.setVolume(GameScreen2.saveData[10]);
                    } else {
                        GameScreen2.saveData[10] = 0;
                        SoundManager.setVolume(GameScreen2.saveData[10]);
                    }

                    this.state = 101;
                }
                break;
            case 101:
                this.state = 0;
                // render draws the intro only when sprite 31 exists, so without it dataLoaded is
                // forced to 0 and the menu starts directly.
                if (GameScreen2.sprites[31] == null) {
                    GameScreen2.dataLoaded = 0;
                }

                // A nonzero dataLoaded plays the intro: it is cleared, the state 5 timers are
                // zeroed and a type 1 fade over 700 starts. Otherwise the menu's sound plays and a
                // shorter fade over 400 starts.
                if (GameScreen2.dataLoaded != 0) {
                    this.state = 5;
                    GameScreen2.dataLoaded = 0;
                    GameScreen2.counters[15] = 0;
                    GameScreen2.counters[16] = 0;
                    GameScreen2.startFade(1, 0, 700);
                } else {
                    GameScreen2.setHudIcons(-1, 4);
                    SoundManager.playSound(0, 0);
                    GameScreen2.startFade(1, 0, 400);
                }
                break;
            case 255:
                // selectAlpha becomes 1 plus the set bits among the low five bits of menuPadding,
                // capped at 5; lastKeyHold becomes 1 plus the set bits among the low six. For
                // menuPadding 11 (bits 0, 1 and 3) both end up 4.
                GameScreen2.sleepMillis(10);
                GameScreen2.selectAlpha = 1;

                for (int idx = 0; idx < 5; ++idx) {
                    if ((GameScreen2.menuPadding >> idx & 1) != 0) {
                        ++GameScreen2.selectAlpha;
                    }
                }

                if (GameScreen2.selectAlpha > 5) {
                    GameScreen2.selectAlpha = 5;
                }

                GameScreen2.lastKeyHold = 1;

                for (int idx = 0; idx < 6; ++idx) {
                    if ((GameScreen2.menuPadding >> idx & 1) != 0) {
                        ++GameScreen2.lastKeyHold;
                    }
                }

                if (GameScreen2.lastKeyHold > 7) {
                    GameScreen2.lastKeyHold = 7;
                }

                GameScreen2.counters[0] = 128;
                GameScreen2.counters[7] = 0;
                GameScreen2.counters[10] = 0;
                GameScreen2.counters[11] = 0;
                GameScreen2.counters[12] = 180;
                GameScreen2.counters[19] = 0;

                for (int idx = 0; idx < itemFlags.length; ++idx) {
                    if (itemFlags[idx] != 0) {
                        GameScreen2.counters[20 + GameScreen2.counters[19]] = idx;
                        GameScreen2.counters[19]++;
                    }
                }

                GameScreen2.raceMode = 0;
                // With soundCount 0, the stored volume becomes 0 and iconFrame is set to 1.
                if (SoundManager.soundCount == 0) {
                    GameScreen2.iconFrame = 1;
                    GameScreen2.saveData[10] = 0;
                }

                // Both branches go to state 101; iconFrame 0 only adds a type 1 fade over 700 and
                // sets iconFrame to 1.
                if (GameScreen2.iconFrame == 0) {
                    this.state = 101;
                    GameScreen2.iconFrame = 1;
                    GameScreen2.startFade(1, 0, 700);
                } else {
                    this.state = 101;
                }
                break;
            default:
                break;
        }

        return 0;
    }

    /**
     * Draws by priority: nothing while loading or in states 240 to 255, the option list in state
     * 100, background only in 101, the intro when sprite 31 exists, and otherwise the current menu
     * page.
     */
    @Override
    public final void render(Graphics graphics) {
        if (GameScreen2.loading) {
            return;
        }

        // Covers the pending setup state 255 and every other value from 240 to 255.
        if ((this.state & 240) == 240) {
            return;
        }

        // Each frame fills the whole view, then draws the background and a full-screen gradient
        // over it.
        graphics.setColor(16711680);
        graphics.fillRect(0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight);
        GameScreen2.fillBackground(graphics);
        GameScreen2.drawGradientFill(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
        if (this.state == 100) {
            // The sound prompt draws only the option list, with soundOption as the highlighted
            // answer.
            GameScreen2.drawOptionList(graphics, new String[]{"Enable Sounds"}, new String[]{"YES", "NO"}, this.soundOption);
            return;
        }

        if (this.state == 101) {
            return;
        }

        // Intro drawing needs sprite 31; without it every state falls through to the menu drawing
        // below.
        if (GameScreen2.sprites[31] != null) {
            if (this.state == 5) {
                GameScreen2.drawImageAt(graphics, GameScreen2.sprites[30], GameScreen2.viewWidth - GameScreen2.sprites[30].getWidth() >> 1, GameScreen2.viewHeight - GameScreen2.sprites[30].getHeight() >> 1, 0);
                return;
            }

            // States 18 to 29 must be tested before the 15 to 29 branch, which would otherwise
            // take them. Each strip is drawn at its x in counters[20] to [27], viewWidth +
            // viewWidth / 8 wide.
            if (this.state >= 18 && this.state < 30) {
                int centerY = GameScreen2.viewHeight >> 1;
                // On a 128-pixel-wide view the logo sits 8 pixels lower and the strips at
                // counters[25] and [26] are not drawn, though state 18 still moves them.
                if (GameScreen2.viewWidth != 128) {
                    GameScreen2.drawImageAt(graphics, GameScreen2.sprites[32], GameScreen2.counters[30], centerY - 22 - GameScreen2.sprites[32].getHeight() - 6, 0);
                } else {
                    GameScreen2.drawImageAt(graphics, GameScreen2.sprites[32], GameScreen2.counters[30], centerY - 14 - GameScreen2.sprites[32].getHeight() - 6, 0);
                }

                graphics.setColor(5263440);
                graphics.fillRect(GameScreen2.counters[22], centerY - 14, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                if (GameScreen2.viewWidth != 128) {
                    graphics.fillRect(GameScreen2.counters[25], centerY - 22, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                    graphics.fillRect(GameScreen2.counters[26], centerY + 17, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                }

                graphics.fillRect(GameScreen2.counters[21], centerY + 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.setColor(7237230);
                graphics.fillRect(GameScreen2.counters[20], centerY + 5, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 1);
                graphics.fillRect(GameScreen2.counters[23], centerY + 9, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                graphics.setColor(10526880);
                graphics.fillRect(GameScreen2.counters[24], centerY - 6, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                graphics.setColor(16777215);
                graphics.fillRect(GameScreen2.counters[27], GameScreen2.viewHeight - 3 >> 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                if (this.state >= 21) {
                    // Reveals sprite 9 from its middle outward. The source window starts clipTop
                    // rows down, is visibleHeight tall, and is drawn so the image keeps its place.
                    // With height 80 and counters[32] 10, rows 30 to 49 are drawn at y 30.
                    int visibleHeight = GameScreen2.counters[32] << 1;
                    if (visibleHeight > GameScreen2.sprites[9].getHeight()) {
                        visibleHeight = GameScreen2.sprites[9].getHeight();
                    }

                    int clipTop = (GameScreen2.sprites[9].getHeight() >> 1) - GameScreen2.counters[32];
                    if (clipTop < 0) {
                        clipTop = 0;
                    }

                    GameScreen2.drawFrame(graphics, GameScreen2.sprites[9], GameScreen2.viewWidth - GameScreen2.sprites[9].getWidth() >> 1, (GameScreen2.sprites[9].getHeight() >> 1) - GameScreen2.counters[32], 0, clipTop, GameScreen2.sprites[9].getWidth(), visibleHeight, 0);
                    GameScreen2.sprites[10].getHeight();
                }
                return;
            }

            if (this.state >= 15 && this.state < 30) {
                int centerY = GameScreen2.viewHeight >> 1;
                GameScreen2.drawImageAt(graphics, GameScreen2.sprites[31], GameScreen2.counters[30], centerY - 14 - GameScreen2.sprites[31].getHeight() - 6, 0);
                graphics.setColor(5263440);
                graphics.fillRect(GameScreen2.counters[22], centerY - 14, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.fillRect(GameScreen2.counters[21], centerY + 1, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 3);
                graphics.setColor(7237230);
                graphics.fillRect(GameScreen2.counters[20], centerY + 5, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 1);
                graphics.fillRect(GameScreen2.counters[23], centerY + 9, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 5);
                graphics.setColor(10526880);
                graphics.fillRect(GameScreen2.counters[24], centerY - 6, GameScreen2.viewWidth + (GameScreen2.viewWidth >> 3), 6);
                return;
            }
        }

        // Menu pages repeat the gradient and draw sprite 9 at the top when it has been loaded.
        GameScreen2.drawGradientFill(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
        graphics.setColor(5263440);
        if (GameScreen2.sprites[9] != null) {
            GameScreen2.drawImageAt(graphics, GameScreen2.sprites[9], GameScreen2.viewWidth - GameScreen2.sprites[9].getWidth() >> 1, 0, 0);
        }

        if (GameScreen2.menuPage == 1) {
            GameScreen2.drawImageAt(graphics, GameScreen2.sprites[10], GameScreen2.viewWidth - GameScreen2.sprites[10].getWidth() >> 1, 0, 0);
            // labelY centres the label in the space below sprite 9 and raises it 14 pixels; a 320
            // view with a 100-pixel sprite gives 196.
            int labelY = GameScreen2.sprites[9].getHeight() + (GameScreen2.viewHeight - GameScreen2.sprites[9].getHeight() >> 1) - 14;
            int bandHalf = GameScreen2.viewHeight >> 3;
            // Views taller than 240 get half-band height from layoutTable[0][23][3] plus 32 and
            // extra stripe rows above and below the band.
            if (GameScreen2.viewHeight > 240) {
                bandHalf = GameScreen2.layoutTable[0][23][3] + 32;
                GameScreen2.drawStripes(graphics, 0, labelY + (GameScreen2.lineHeight >> 1) - bandHalf - 2 - 24, GameScreen2.viewWidth, 24, 0);
                GameScreen2.drawStripes(graphics, 0, labelY + (GameScreen2.lineHeight >> 1) + bandHalf, GameScreen2.viewWidth, 24, 2);
            }

            int bandY = labelY + (GameScreen2.lineHeight >> 1) - bandHalf;
            int bandHeight = bandHalf << 1;
            // The band style switches to 1 only when the selected label equals that one string.
            int highlight = GameScreen2.menuLabels[this.selectedItem].equals("更多游戏") ? 1 : 0;
            GameScreen2.drawColorBands(graphics, 0, bandY, GameScreen2.viewWidth, bandHeight, highlight);
            graphics.setColor(16777215);
            graphics.drawString(GameScreen2.menuLabels[this.selectedItem], GameScreen2.viewWidth / 2 - GameScreen2.font.stringWidth(GameScreen2.menuLabels[this.selectedItem]) / 2, labelY, Graphics.TOP | Graphics.LEFT);
            // The arrows around the label and the footer image are drawn only while menuOpen is 0.
            if (GameScreen2.menuOpen == 0) {
                if ((GameScreen2.blinkTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 23, GameScreen2.viewWidth >> 1, labelY - 3, Graphics.BOTTOM | Graphics.HCENTER);
                }

                if ((GameScreen2.blinkTick & 3) != 0) {
                    GameScreen2.drawSprite(graphics, 0, 24, GameScreen2.viewWidth >> 1, labelY + GameScreen2.lineHeight + 3, Graphics.TOP | Graphics.HCENTER);
                }

                GameScreen2.drawImageAt(graphics, GameScreen2.sprites[12], GameScreen2.viewWidth - GameScreen2.sprites[12].getWidth() >> 1, GameScreen2.viewHeight - GameScreen2.sprites[12].getHeight(), 0);
            }
        }

        if (GameScreen2.menuPage == 5) {
            GameScreen2.drawImageAt(graphics, GameScreen2.sprites[10], GameScreen2.viewWidth - GameScreen2.sprites[10].getWidth() >> 1, 0, 0);
            // Quit dialog: a 60-pixel box from mid-screen, in which the label matching exitChoice
            // is outlined and the other is plain.
            GameScreen2.drawGradientBox(graphics, 10, GameScreen2.viewHeight >> 1, GameScreen2.viewWidth - 20, 60, 9774112);
            graphics.setColor(13027014);
            graphics.drawString("是否退出游戏?", GameScreen2.viewWidth >> 1, (GameScreen2.viewHeight >> 1) + 3, Graphics.TOP | Graphics.HCENTER);
            if (this.exitChoice == 0) {
                GameScreen2.drawOutlinedText(graphics, "是", (GameScreen2.viewWidth >> 1) - 30, (GameScreen2.viewHeight >> 1) - 3 + 60, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 8421504, 4210752);
                graphics.setColor(13027014);
                graphics.drawString("否", (GameScreen2.viewWidth >> 1) + 30, (GameScreen2.viewHeight >> 1) - 3 + 60, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.exitChoice == 1) {
                graphics.setColor(13027014);
                graphics.drawString("是", (GameScreen2.viewWidth >> 1) - 30, (GameScreen2.viewHeight >> 1) - 3 + 60, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen2.drawOutlinedText(graphics, "否", (GameScreen2.viewWidth >> 1) + 30, (GameScreen2.viewHeight >> 1) - 3 + 60, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 8421504, 4210752);
            }

            GameScreen2.drawHudIcons(graphics, false);
            return;
        }

        if (GameScreen2.menuPage == 119) {
            GameScreen2.drawImageAt(graphics, GameScreen2.sprites[10], GameScreen2.viewWidth - GameScreen2.sprites[10].getWidth() >> 1, 0, 0);
            int panelY;
            // The 75-pixel link panel starts at mid-screen. When half the height is under 75 it is
            // raised so its bottom meets the bottom of the screen: a 120 view gives panelY 45.
            if (GameScreen2.viewHeight >> 1 >= 75) {
                panelY = GameScreen2.viewHeight >> 1;
            } else {
                panelY = (GameScreen2.viewHeight >> 1) - (75 - (GameScreen2.viewHeight >> 1));
            }

            GameScreen2.drawGradientBox(graphics, 10, panelY, GameScreen2.viewWidth - 20, 75, 9774112);
            graphics.setColor(13027014);
            graphics.drawString("是否退出游戏", GameScreen2.viewWidth >> 1, panelY + 1, Graphics.TOP | Graphics.HCENTER);
            graphics.drawString("并连接网络?", GameScreen2.viewWidth >> 1, panelY + 26, Graphics.TOP | Graphics.HCENTER);
            if (this.exitChoice == 0) {
                GameScreen2.drawOutlinedText(graphics, "是", (GameScreen2.viewWidth >> 1) - 30, panelY + 73, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 8421504, 4210752);
                graphics.setColor(13027014);
                graphics.drawString("否", (GameScreen2.viewWidth >> 1) + 30, panelY + 73, Graphics.BOTTOM | Graphics.HCENTER);
            } else if (this.exitChoice == 1) {
                graphics.setColor(13027014);
                graphics.drawString("是", (GameScreen2.viewWidth >> 1) - 30, panelY + 73, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen2.drawOutlinedText(graphics, "否", (GameScreen2.viewWidth >> 1) + 30, panelY + 73, Graphics.BOTTOM | Graphics.HCENTER, 16777215, 8421504, 4210752);
            }

            GameScreen2.drawHudIcons(graphics, false);
            return;
        }

        // Any other page, such as the grid page 3, draws the popup. The four arrows appear only
        // while a popup image exists and counters[41] is 0.
        GameScreen2.drawPopup(graphics);
        if (GameScreen2.popupImage != null && GameScreen2.counters[41] == 0) {
            // popupHeight adds 3 pixels above and below the image, and the up and down arrows sit
            // half of popupHeight above and below mid-screen.
            int popupHeight = GameScreen2.popupImage.getHeight() + 6;
            int popupX = GameScreen2.viewWidth - GameScreen2.popupImage.getWidth() >> 1;
            if ((GameScreen2.blinkTick & 3) != 0) {
                GameScreen2.drawSprite(graphics, 0, 21, popupX - 3, GameScreen2.viewHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
                GameScreen2.drawSprite(graphics, 0, 22, popupX + GameScreen2.popupImage.getWidth() + 3, GameScreen2.viewHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
            }

            if ((GameScreen2.blinkTick & 3) != 0) {
                GameScreen2.drawSprite(graphics, 0, 23, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight - popupHeight >> 1, Graphics.BOTTOM | Graphics.HCENTER);
                GameScreen2.drawSprite(graphics, 0, 24, GameScreen2.viewWidth >> 1, GameScreen2.viewHeight + popupHeight >> 1, Graphics.TOP | Graphics.HCENTER);
            }
        }

        // HUD icons are drawn last, over everything else on these pages.
        GameScreen2.drawHudIcons(graphics, false);
    }
}
