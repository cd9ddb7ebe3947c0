/*
 * Opens the selection screen for labels 1, 3, 2 and 0 in turn, sets rows with keys, starts the
 * race and checks what StageScreen wrote into GameScreen2. It then quits to the main menu through
 * the pause menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 3: for each mode the selection screen starts a race with what was chosen; left soft goes back. */
public class SelectionTest {
    /**
     * gateRow is 3 + course in modes 0, 1 and 3, but in mode 2 it comes from the challenge slot's
     * second column.
     */
    private static void assertRace(int mode, int course, int car, int opponent, int gateRow) {
        assertEquals(mode, Phone.num("GameScreen2", "raceMode"));
        assertEquals(course, Phone.num("GameScreen2", "course"));
        assertEquals(car, Phone.at("GameScreen2", "cars", 0));
        assertEquals(opponent, Phone.at("GameScreen2", "cars", 1));
        assertEquals(gateRow, Phone.num("GameScreen2", "gateRow"));
        assertEquals("the menu's mode stays", mode, Phone.num("GameScreen2", "menuMode"));
    }

    /** Pause menu, quit: back to the main menu. */
    private static void quit() throws Exception {
        Phone.waitFor("the race", 20000, () -> Phone.racing() || Phone.textShown());
        if (Phone.textShown()) {
            Phone.press(Phone.SOFT_LEFT); // skips the challenge's text
            Phone.waitFor("the race", 20000, Phone::racing);
        }
        Phone.pause(4);
    }

    @Test
    public void eachModeRacesWhatWasChosenAndLeftSoftGoesBack() throws Exception {
        Phone.toMainMenu(true);
        Phone.toSelection(1);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.RIGHT);
        Phone.startRace();
        // RIGHT sets course 1, DOWN moves to the car row and RIGHT picks car 1; mode 1 always sets
        // the opponent to -1.
        assertRace(1, 1, 1, -1, 4);
        quit();

        Phone.toSelection(3);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.UP);
        Phone.press(Phone.RIGHT);
        Phone.startRace();
        // LEFT wraps course 0 to 3, UP wraps the cursor to the opponent row, and RIGHT steps from
        // car 1 to 2, so gateRow is 3 + 3.
        assertRace(3, 3, 0, 2, 6);
        assertEquals("the win bit's course", 3, Phone.num("GameScreen2", "pageStep"));
        quit();

        Phone.toSelection(2);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.startRace();
        assertRace(2, 1, 0, -1, 9);
        assertEquals(3, Phone.num("GameScreen2", "raceLevel"));
        quit();

        Phone.toSelection(0);
        // Going back out and in again must still start chapter 0 against car 1.
        Phone.press(Phone.SOFT_LEFT);
        Phone.toSelection(0);
        Phone.startRace();
        assertRace(0, 0, 0, 1, 3);
        assertEquals(1, Phone.num("GameScreen2", "storyRival"));
        assertEquals(0, Phone.num("GameScreen2", "raceLevel"));
    }
}
