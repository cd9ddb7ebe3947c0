/*
 * Opens main-menu label 6, presses RIGHT and leaves, then waits until byte 10 of save.dat record 1
 * is 3. It exits through the confirm and the ending screen, then starts again without wiping the
 * store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 9: what one run saves, the next run reads. */
public class SaveTest {
    @Test
    public void theNextRunReadsTheSavedVolume() throws Exception {
        Phone.toMainMenu(true);
        for (int k = 0; k < 6; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the saved volume", 5000, () -> Phone.saved()[10] == 3);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ending screen", 5000, () -> Phone.num("GameScreen2", "nextMode") == 120);
        Thread.sleep(500);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the exit", 5000,
                () -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IniD_3D_PLUS"));

        // start(false) keeps the .microemulator folder, so the first run's record store is what
        // loads.
        Phone.start(false);
        assertEquals(3, Phone.at("GameScreen2", "saveData", 10));
        assertEquals(3, Phone.num("SoundManager", "volumeIndex"));
    }
}
