/*
 * Checks RaceScreen's result rules in two ways: lookupLevel is invoked directly, and full races
 * run on the handset after GameScreen2.saveData has been edited in place, with save.dat record 1
 * then read back. Phone.get returns the array object itself, so the edits are what the race
 * compares with.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules the race's results rest on: the record table, the opponent's skill, the medal bands. */
public class RaceRulesTest {
    /**
     * Big-endian, the layout Phone.savedInt reads back: 0x01020304 becomes the bytes 1, 2, 3, 4.
     */
    private static void putInt(byte[] data, int offset, int value) {
        for (int i = 0; i < 4; i++) {
            data[offset + i] = (byte) (value >>> 24 - 8 * i);
        }
    }

    @Test
    public void medalBandsOfLookupLevel() throws Exception {
        Method lookup = RaceScreen.class.getDeclaredMethod("lookupLevel", int.class, int.class);
        lookup.setAccessible(true);
        // slot 0: thresholds 2800, 3150 and 3500 hundredths; slot 16: 16000, 17000, 18000
        int[][] cases = { { 0, 0, -1 }, { 0, 27990, 0 }, { 0, 28000, 1 }, { 0, 31500, 2 }, { 0, 35000, 3 },
                { 0, 990000, 3 }, { 16, 169990, 1 }, { 16, 170000, 2 } };
        // Each case is slot, time, expected band: just under the first threshold gives 0, reaching
        // it gives 1, and time 0 gives -1.
        for (int[] c : cases) {
            assertEquals("slot " + c[0] + ", " + c[1] + " ms", c[2], lookup.invoke(null, c[0], c[1]));
        }
    }

    @Test
    public void topFiveStaySortedAndAWinNeverTakesSkillBelowZero() throws Exception {
        Phone.toMainMenu(true);
        byte[] save = (byte[]) Phone.get("GameScreen2", "saveData");
        // These five sorted times leave a gap between 20000 and 90000, where the assert expects
        // the new time to land.
        int[] before = { 10000, 20000, 90000, 95000, 99000 };
        for (int i = 0; i < 5; i++) { // car 0, course 0
            putInt(save, 192 + 4 * i, before[i]);
        }
        Phone.toSelection(1);
        Phone.startRace();
        Phone.waitFor("the result", 90000, () -> Phone.race("state") == 30);
        int time = Phone.race("scoreTime");
        byte[] saved = Phone.saved();
        int[] after = new int[5];
        for (int i = 0; i < 5; i++) {
            after[i] = Phone.savedInt(saved, 192 + 4 * i);
        }
        assertArrayEquals("the new time in its place, the slowest dropped",
                new int[] { 10000, 20000, time, 90000, 95000 }, after);

        Phone.press(Phone.FIRE);
        Phone.waitFor("the selection screen", 20000, Phone::inSelection);
        Phone.press(Phone.SOFT_LEFT);
        Phone.toSelection(3); // versus: car 0 against car 1 on course 0
        // Byte 53 is cleared once the selection screen is up, just before the race, so the won
        // race must keep it at 0 and not take it below zero.
        save[52 + 1] = 0;
        Phone.startRace();
        Phone.waitFor("the result", 90000, () -> Phone.race("state") == 30);
        assertEquals("won", 2, Phone.num("GameScreen2", "endState"));
        assertEquals(0, Phone.saved()[52 + 1]);
    }
}
