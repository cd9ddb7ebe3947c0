import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: a race run to its finish gives a result and writes its record at its offset in save.dat;
 * "play again" restarts; with the brake held the race times out; "no" returns to the selection.
 */
public class RaceTest {
    @Test
    public void finishSavesTheRecordPlayAgainRestartsBrakeTimesOutNoReturns() throws Exception {
        Phone.toMainMenu(true);
        Phone.toSelection(1);
        // Three RIGHT presses step the course from 0 to 3.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        Phone.startRace();
        Phone.waitFor("the result", 90000, () -> Phone.race("state") == 30);
        assertEquals("finished", 2, Phone.num("GameScreen2", "endState"));
        int time = Phone.race("scoreTime");
        byte[] saved = Phone.saved();
        // Records sit at 192 + 80 * car + 20 * course, five ints per course: here 252.
        int offset = 192 + 80 * 0 + 20 * 3;
        assertEquals("car 0 on course 3", time, Phone.savedInt(saved, offset));
        // On a fresh save the next place is still empty.
        assertEquals(0, Phone.savedInt(saved, offset + 4));

        // UP moves to "play again".
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the restart", 20000, Phone::racing);
        assertTrue(Phone.race("scoreTime") < time);

        // The key stays down until released, so the brake is held through the race.
        Phone.display().keyPressed(Phone.DOWN);
        Phone.waitFor("the time-out", 90000, () -> Phone.race("state") == 30);
        Phone.display().keyReleased(Phone.DOWN);
        assertEquals("timed out", 1, Phone.num("GameScreen2", "endState"));

        Phone.press(Phone.FIRE);
        Phone.waitFor("the selection screen", 20000, Phone::inSelection);
        // Returning to selection keeps the course raced.
        assertEquals(3, Phone.num("GameScreen2", "course"));
    }
}
