import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import javax.microedition.media.Player;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Job 10: the host hides the game; the pause overlay shows until a soft key or FIRE resumes; a clip
 * prepared meanwhile is released when another replaces it.
 */
public class SuspendTest {
    private static int paused() {
        return Phone.num("GameScreen", "paused");
    }

    @Test
    public void hiddenGameShowsThePauseOverlayUntilResumed() throws Exception {
        Phone.toMainMenu(true);
        // paused is set before pauseApp returns, so no wait is needed.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertEquals(1, paused());
        // hidden, a clip is only prepared, and the next clip closes its player
        Class<?> sound = Phone.cls("SoundManager");
        // With the old player gone, the player read after playLoop is the new clip's.
        Phone.waitFor("the music to stop", 2000, () -> Phone.field(sound, "player", null) == null);
        Method loop = sound.getDeclaredMethod("playLoop", int.class, int.class);
        loop.setAccessible(true);
        loop.invoke(null, 2, 1);
        Player prepared = (Player) Phone.field(sound, "player", null);
        // The clip is prefetched, not started, since the game is hidden.
        assertEquals(Player.PREFETCHED, prepared.getState());
        loop.invoke(null, 3, 1);
        assertEquals(Player.CLOSED, prepared.getState());
        Phone.press(Phone.DOWN);
        assertEquals("nothing moves under the overlay", 0,
                Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene()));
        Phone.press(Phone.SOFT_LEFT);
        Phone.waitFor("the resume", 2000, () -> paused() == 0);

        MIDletBridge.getMIDletAccess().pauseApp();
        Phone.press(Phone.FIRE);
        Phone.waitFor("the resume", 2000, () -> paused() == 0);
        assertEquals("the resuming FIRE does not also choose", 0, Phone.num("GameScreen2", "nextMode"));
        Phone.press(Phone.DOWN);
        // After the resume, the same key moves the cursor again.
        assertEquals(1, Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene()));
    }
}
