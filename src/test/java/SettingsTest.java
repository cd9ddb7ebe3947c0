import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 8: the volume steps and wraps within 0..4 and is saved; help and about scroll. */
public class SettingsTest {
    private static int scroll() {
        return Phone.num("GameScreen2", "scrollOffset");
    }

    /** Moves the main-menu cursor down to label i and opens it. */
    private static void open(int i) throws Exception {
        Phone.waitFor("the main menu", 10000, Phone::inMainMenu);
        for (int k = 0; k < i; k++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.waitFor("the menu", 5000, () -> Phone.num("GameScreen2", "menuOpen") == 1);
    }

    @Test
    public void volumeWrapsAndIsSavedHelpAndAboutScroll() throws Exception {
        Phone.toMainMenu(true);
        open(6);
        int start = Phone.at("GameScreen2", "saveData", 10);
        assertEquals("sound on at the splash", 2, start);
        // From 2, three steps right give 3, 4, then wrap to 0.
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        assertEquals("4 wraps to 0", 0, Phone.at("GameScreen2", "saveData", 10));
        Phone.press(Phone.LEFT);
        assertEquals("0 wraps to 4", 4, Phone.at("GameScreen2", "saveData", 10));
        Phone.press(Phone.SOFT_LEFT);
        // Poll the store, since the write may land after the key press.
        Phone.waitFor("the saved volume", 5000, () -> Phone.saved()[10] == 4);

        open(2); // help is two below settings, at label 8
        Phone.hold(Phone.DOWN, 400);
        Phone.waitFor("help to scroll", 2000, () -> scroll() > 0);
        // Holding up longer than down shows the scroll stops at 0 instead of going below it.
        Phone.hold(Phone.UP, 1500);
        assertEquals(0, scroll());
        Phone.press(Phone.SOFT_LEFT);

        // From help, eight steps down wrap round the menu to about.
        open(8); // about, at label 7
        Phone.hold(Phone.DOWN, 400);
        Phone.waitFor("about to scroll", 2000, () -> scroll() > 0);
        assertTrue(Phone.num("GameScreen2", "menuState") == 4);
    }
}
