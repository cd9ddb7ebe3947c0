/*
 * Sends raw keyPressed and keyReleased calls to the display and reads the main menu's selectedItem
 * by reflection to see how KeyInput turns them into counted presses. Both tests start from a fresh
 * phone, and their asserts take the cursor to start at item 0.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** KeyInput's rules, through the main menu: short taps count once; after reset() nothing counts. */
public class KeyInputTest {
    private static int selected() {
        return ((Integer) Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene())).intValue();
    }

    @Test
    public void aTapShorterThanATickCountsOnce() throws Exception {
        Phone.toMainMenu(true);
        Phone.display().keyPressed(Phone.DOWN);
        Phone.display().keyReleased(Phone.DOWN);
        Thread.sleep(300);
        // The release comes before a tick can see the key held, and 300 ms covers several ticks,
        // so a cursor at exactly 1 shows the press was latched once and not repeated.
        assertEquals(1, selected());
    }

    @Test
    public void afterResetNothingCountsUntilEveryKeyIsUp() throws Exception {
        Phone.toMainMenu(true);
        Phone.display().keyPressed(Phone.RIGHT);
        Thread.sleep(200);
        // reset() runs while RIGHT is still held, so the DOWN pressed after it must not move the
        // cursor.
        Phone.cls("KeyInput").getDeclaredMethod("reset").invoke(null);
        Phone.display().keyPressed(Phone.DOWN);
        Thread.sleep(300);
        assertEquals("RIGHT is still held", 0, selected());
        Phone.display().keyReleased(Phone.DOWN);
        Phone.display().keyReleased(Phone.RIGHT);
        Thread.sleep(300);
        // Only after both keys are up does a fresh press count again.
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());
    }
}
