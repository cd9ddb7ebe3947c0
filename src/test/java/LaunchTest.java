import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 1: the splash loads, the sound choice is taken, the intro plays, the main menu comes up. */
public class LaunchTest {
    @Test
    public void soundOffIsSavedAndTheMainMenuComesUp() throws Exception {
        Phone.start(true);
        Phone.waitFor("the sound prompt", 20000, () -> Phone.splashStage() == 2);
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the main menu", 60000, Phone::inMainMenu);
        // saveData[10] holds the volume; declining sound with SOFT_RIGHT leaves it 0.
        assertEquals(0, Phone.at("GameScreen2", "saveData", 10));
    }
}
