import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 10: the host hides the game; the pause overlay shows until a soft key or FIRE resumes. */
public class SuspendTest {
    private static int paused() {
        return Phone.num("GameScreen", "paused");
    }

    @Test
    public void hiddenGameShowsThePauseOverlayUntilResumed() throws Exception {
        Phone.toMainMenu(true);
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, paused());
        Phone.press(Phone.DOWN);
        assertEquals("nothing moves under the overlay", 0,
                Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene()));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the resume", 2000, () -> paused() == 0);

        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the resume", 2000, () -> paused() == 0);
        assertEquals("the resuming FIRE does not also choose", 0, Phone.num("GameScreen2", "opacity"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene()));
    }
}
