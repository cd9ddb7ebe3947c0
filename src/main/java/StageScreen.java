import javax.microedition.lcdui.Graphics;

/**
 * Race set-up screen between the main menu and RaceScreen. It shows the rows the chosen mode
 * (menuMode) lets the player pick, and on FIRE writes every input RaceScreen reads before
 * switching to it. RaceScreen comes back here after a race the player does not repeat.
 */
public final class StageScreen implements Screen {

    @Override
    public final void init() {
        // Setting loading starts it on the next update; loadProgress is its progress counter.
        GameScreen2.loading = true;
        GameScreen2.loadProgress = 0;
    }

    // Loads sprites[2], the soft key icons, which the scene switch cleared. layoutTable[2] keeps
    // the five-frame split MainMenuScreen made, since nothing resets it.
    private boolean advanceLoading() {
        // The image loads on the second call, when loadProgress reaches 10, so the first update
        // after init returns before any file is read.
        GameScreen2.loadProgress += 5;
        if (GameScreen2.loadProgress == 10) {
            SaveStore.openBytes(SaveStore.loadBytes("image_mid2.out"));
            byte[][] chunks = SaveStore.readByteArrays();
            SaveStore.closeInput();
            GameScreen2.sprites[2] = GameScreen2.loadImageSafe(chunks[7]);
            // Dropping chunks before System.gc() lets the blocks other than the one kept in
            // sprites[2] be freed.
            chunks = null;
            System.gc();
        }

        // As in MainMenuScreen, call 21 (loadProgress 105) finishes loading.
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

    // Runs once, on the update that finishes loading.
    private void setup() {
        // MainMenuScreen sets listSelection to -1 when a mode is picked; the first course, slot
        // and cars are then chosen. Coming back from a race keeps the last choices.
        if (GameScreen2.listSelection == -1) {
            GameScreen2.listSelection = 0;
            GameScreen2.course = 0;
            GameScreen2.raceLevel = 0;
            // A fresh pick starts each car list at its first entry.
            GameScreen2.cars[0] = (byte) GameScreen2.indexMap[0];
            GameScreen2.cars[1] = (byte) GameScreen2.levelSteps[0];
        }

        // In story mode listSelection is the last chapter open in this visit. pageStep comes back
        // as the chapter raced, one higher after a win, so it is below listSelection when an
        // earlier chapter was replayed. Chapter 0 is always open: its rival, car 1, is never
        // disabled.
        if (GameScreen2.menuMode == 0) {
            // listSelection only grows here, so a replayed earlier chapter never closes later
            // ones.
            if (GameScreen2.pageStep > GameScreen2.listSelection) {
                GameScreen2.listSelection = (byte) GameScreen2.pageStep;
            }

            while (GameScreen2.stepValues[GameScreen2.pageStep] == -1) {
                --GameScreen2.pageStep;
            }
        }

        GameScreen2.setHudIcons(0, -1);
        SoundManager.playLoop(0, 0);
        GameScreen2.startFade(1, 0, 400);
    }

    @Override
    public final int update() {
        // While loading is set, every update only advances loading. On the call where loading
        // finishes, the same call runs setup and falls through.
        if (GameScreen2.loading) {
            if (!this.advanceLoading()) {
                return 0;
            }

            this.setup();
        }

        // Rows per mode: 0 chapter; 1 course, car; 2 challenge slot; 3 course, car, opponent.
        int rows = new int[]{1, 2, 1, 3}[GameScreen2.menuMode];
        // Keys are ignored while a fade runs or an in-game menu is open.
        if (GameScreen2.getFadeState() == 0 && GameScreen2.menuOpen == 0) {
            switch (KeyInput.keysPressed) {
                case 4096:
                    // Adding rows keeps the sum non-negative before %, so with 3 rows, offset 0
                    // steps back to 2.
                    GameScreen2.listOffset = (GameScreen2.listOffset + rows - 1) % rows;
                    break;
                case 32768:
                    GameScreen2.listOffset = (GameScreen2.listOffset + 1) % rows;
                    break;
                case 8192:
                    this.changeValue(-1);
                    break;
                case 16384:
                    this.changeValue(1);
                    break;
                case 65536:
                    this.startRace();
                    break;
                case 131072:
                    // nextMode 0 leaves for mode 0, the main menu.
                    GameScreen2.nextMode = 0;
                    break;
                default:
                    break;
            }
        }

        // getPulseColor pulses the focused row with blinkTick.
        ++GameScreen2.blinkTick;
        return 0;
    }

    // Steps the value of the focused row back (-1) or forward (1), with wrap-around.
    private void changeValue(int dir) {
        if (GameScreen2.menuMode == 0) {
            // The count is listSelection + 1, so only chapters up to the last open one can be
            // reached.
            GameScreen2.pageStep = nextIndex(GameScreen2.stepValues, GameScreen2.listSelection + 1, GameScreen2.pageStep, dir);
        } else if (GameScreen2.menuMode == 2) {
            // null means no slot is skipped.
            GameScreen2.raceLevel = (byte) nextIndex(null, GameScreen2.levelData.length, GameScreen2.raceLevel, dir);
        } else if (GameScreen2.listOffset == 0) {
            // dataTables holds one map per course.
            GameScreen2.course = (byte) nextIndex(null, GameScreen2.dataTables.length, GameScreen2.course, dir);
        } else if (GameScreen2.listOffset == 1) {
            GameScreen2.cars[0] = nextCar(GameScreen2.indexMap, GameScreen2.cars[0], dir);
        } else {
            GameScreen2.cars[1] = nextCar(GameScreen2.levelSteps, GameScreen2.cars[1], dir);
        }
    }

    // Returns the index after (or before) index in 0..count-1, skipping indices whose entry in
    // disabled is -1. index itself must not be skipped, or the loop never ends.
    private static int nextIndex(int[] disabled, int count, int index, int dir) {
        do {
            // Adding count keeps the value non-negative for dir -1: count 4, index 0 gives (0 + 4
            // - 1) % 4 = 3.
            index = (index + count + dir) % count;
        } while (disabled != null && disabled[index] == -1);

        return index;
    }

    // Cars are stepped in the order of list; entries MainMenuScreen set to -1 have no image.
    private static byte nextCar(int[] list, int car, int dir) {
        int index = 0;
        // A car not found in list leaves index on the last entry, so stepping starts from there.
        while (index < list.length - 1 && list[index] != car) {
            ++index;
        }

        // The entry is returned, not its index.
        return (byte) list[nextIndex(list, list.length, index, dir)];
    }

    // Column 0 of a challenge row is its course, column 1 its row of RaceScreen's gate table.
    private static int slotValue(int column) {
        // levelData holds strings; a cell that is not a number throws NumberFormatException.
        return Integer.parseInt(GameScreen2.levelData[GameScreen2.raceLevel][column]);
    }

    // Writes every input RaceScreen reads, whatever an earlier race left, then switches to it.
    // Gate table rows 3 to 6 all run the whole course; 3 + course maps them onto the courses.
    private void startRace() {
        // raceMode gets a copy, so menuMode stays as the menu's mode after the race.
        GameScreen2.raceMode = (byte) GameScreen2.menuMode;
        switch (GameScreen2.menuMode) {
            case 0:
                // Car 0 races the chapter's rival. storyRival keeps the rival for RaceScreen to
                // restore after a challenge taken from the story, and raceLevel must equal
                // pageStep.
                GameScreen2.raceLevel = (byte) GameScreen2.pageStep;
                // optionLabels gives each chapter's course as a number string.
                GameScreen2.course = (byte) Integer.parseInt(GameScreen2.optionLabels[GameScreen2.pageStep]);
                GameScreen2.cars[0] = 0;
                GameScreen2.cars[1] = (byte) GameScreen2.stepValues[GameScreen2.pageStep];
                GameScreen2.storyRival = GameScreen2.stepValues[GameScreen2.pageStep];
                GameScreen2.gateRow = 3 + GameScreen2.course;
                break;
            case 1:
                // -1 in cars[1] races with no opponent; modes 1 and 2 set it.
                GameScreen2.cars[1] = -1;
                GameScreen2.gateRow = 3 + GameScreen2.course;
                break;
            case 2:
                GameScreen2.course = (byte) slotValue(0);
                GameScreen2.cars[0] = 0;
                GameScreen2.cars[1] = -1;
                // A challenge takes its gate row from its slot, not from 3 + course.
                GameScreen2.gateRow = slotValue(1);
                break;
            default:
                // A versus win sets bit opponent * 4 + pageStep, one bit per course.
                GameScreen2.pageStep = GameScreen2.course;
                GameScreen2.gateRow = 3 + GameScreen2.course;
                break;
        }

        SoundManager.stopSound(0, false);
        // nextMode 2 switches to RaceScreen once this update returns.
        GameScreen2.nextMode = 2;
    }

    @Override
    public final void render(Graphics graphics) {
        // Nothing is drawn while loading.
        if (GameScreen2.loading) {
            return;
        }

        String[] options;
        switch (GameScreen2.menuMode) {
            case 0:
                // Chapters and challenge slots are shown counting from 1.
                options = new String[]{(GameScreen2.pageStep + 1) + " " + GameScreen2.menuData[GameScreen2.stepValues[GameScreen2.pageStep]][1]};
                break;
            case 1:
                options = new String[]{GameScreen2.modeData[GameScreen2.course][1], GameScreen2.menuData[GameScreen2.cars[0]][1]};
                break;
            case 2:
                options = new String[]{(GameScreen2.raceLevel + 1) + " " + GameScreen2.modeData[slotValue(0)][1]};
                break;
            default:
                options = new String[]{GameScreen2.modeData[GameScreen2.course][1], GameScreen2.menuData[GameScreen2.cars[0]][1], GameScreen2.menuData[GameScreen2.cars[1]][1]};
                break;
        }

        GameScreen2.drawGradientFill(graphics, 0, 0, GameScreen2.viewWidth, GameScreen2.viewHeight, 2097279);
        // listOffset marks the focused row.
        GameScreen2.drawOptionList(graphics, new String[]{GameScreen2.menuLabels[GameScreen2.menuMode]}, options, GameScreen2.listOffset);
        GameScreen2.drawHudIcons(graphics, false);
    }
}
