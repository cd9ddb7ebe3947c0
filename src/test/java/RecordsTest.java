import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 7: the records grid shows a time that a race saved. */
public class RecordsTest {
    /** Opens the records grid on course 0 (column 1), car 0 (row 0) and reads its popup. */
    private static int[] course0Car0() throws Exception {
        Phone.choose(4);
        // RIGHT moves to column 1, course 0.
        Phone.press(Phone.RIGHT);
        Image popup = (Image) Phone.get("GameScreen2", "popupImage");
        int[] pixels = new int[popup.getWidth() * popup.getHeight()];
        // The time is drawn into popupImage, so its pixels are compared.
        popup.getRGB(pixels, 0, popup.getWidth(), 0, 0, popup.getWidth(), popup.getHeight());
        Phone.press(Phone.SOFT_LEFT);
        return pixels;
    }

    @Test
    public void theGridShowsTheTimeARaceSaved() throws Exception {
        Phone.toMainMenu(true);
        int[] empty = course0Car0();
        Phone.toSelection(1);
        Phone.startRace();
        Phone.waitFor("the result", 90000, () -> Phone.race("state") == 30);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the selection screen", 20000, Phone::inSelection);
        Phone.press(Phone.SOFT_LEFT);
        // The popup differs from the one shown before any race.
        assertFalse(Arrays.equals(empty, course0Car0()));
    }
}
