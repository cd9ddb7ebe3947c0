import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 11: a tap in the bottom 80 px acts as a soft key, one elsewhere does nothing. */
public class TouchTest {
    @Test
    public void bottomTapsActAsSoftKeys() throws Exception {
        Phone.toMainMenu(true);
        // A tap above the bottom 80 px leaves the menu on page 1.
        Phone.tap(200, 100);
        assertEquals(1, Phone.num("GameScreen2", "menuPage"));
        Phone.tap(200, 300);
        assertEquals("the right half is the right soft key: exit confirm", 5, Phone.num("GameScreen2", "menuPage"));
        // An x of 20 lies in the left half and 200 in the right.
        Phone.tap(20, 250);
        assertEquals("the left half is the left soft key: the exit confirm only takes the right", 5,
                Phone.num("GameScreen2", "menuPage"));
        Phone.tap(200, 250);
        assertEquals("the right soft key answers no", 1, Phone.num("GameScreen2", "menuPage"));
    }
}
