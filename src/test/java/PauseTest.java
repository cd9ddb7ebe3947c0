/*
 * Runs one race chosen from main-menu label 1 and drives its pause menu by item index: 0 resumes,
 * 3 restarts, 4 quits. Each outcome is checked by waiting on RaceScreen's private fields or on
 * GameScreen2's mode.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: the pause menu in a race: resume, restart, quit to the main menu. */
public class PauseTest {
    @Test
    public void resumeRestartAndQuit() throws Exception {
        Phone.toMainMenu(true);
        Phone.toSelection(1);
        Phone.startRace();
        Phone.waitFor("the drive", 20000, () -> Phone.race("state") == 1);
        Thread.sleep(3000);

        Phone.pause(0);
        Phone.waitFor("the resume", 5000, Phone::racing);
        // scoreTime rising over one second shows the clock runs again; after the restart it must
        // fall below this reading.
        int before = Phone.race("scoreTime");
        Thread.sleep(1000);
        assertTrue("the race goes on", Phone.race("scoreTime") > before);

        Phone.pause(3);
        Phone.waitFor("the restart", 20000, () -> Phone.race("scoreTime") < before);
        assertEquals(2, Phone.num("GameScreen2", "mode"));

        Phone.pause(4);
        Phone.waitFor("the main menu", 20000, Phone::inMainMenu);
    }
}
