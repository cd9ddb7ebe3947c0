import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The handset for the tests: MicroEmulator, without a window, runs the MIDlet from target/classes
 * as the start command does. Keys and taps go through the calls the host makes on the canvas. The
 * game's state is read from the MIDlet's own class loader, since MicroEmulator instruments the
 * classes it loads and the test's copies are other classes with other statics.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

    private Phone() {
    }

    /** Starts the MIDlet; a fresh phone has no record store yet. */
    static void start(boolean fresh) throws Exception {
        if (fresh) {
            // Removing this folder gives the fresh start, with no record store from an earlier
            // run.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        Headless.main(new String[] { "--device", "handset/device.xml", "--rms", "file", "--appclasspath",
                "target/classes", "IniD_3D_PLUS" });
        // Both must exist, since scene() and splashStage() read display().getCurrent().
        waitFor("the MIDlet", 20000, () -> MIDletBridge.getCurrentMIDlet() != null && display().getCurrent() != null);
    }

    /** Starts the MIDlet and answers the splash's sound prompt, then waits for the main menu. */
    static void toMainMenu(boolean fresh) throws Exception {
        start(fresh);
        waitFor("the sound prompt", 20000, () -> splashStage() == 2);
        // SOFT_LEFT takes the other answer from LaunchTest's SOFT_RIGHT, which saves volume 0.
        press(SOFT_LEFT);
        waitFor("the main menu", 60000, Phone::inMainMenu);
    }

    static int splashStage() {
        Object splash = field(cls("GameScreen"), "splash", display().getCurrent());
        // -1 until the splash is built.
        return splash == null ? -1 : ((Integer) field(splash.getClass(), "stage", splash)).intValue();
    }

    /** The main menu takes keys: no fade, no open menu, its idle state. */
    static boolean inMainMenu() {
        return num("GameScreen2", "mode") == 0 && num("GameScreen2", "menuPage") == 1 && idle() && scene() != null
                && ((Integer) field(scene().getClass(), "state", scene())).intValue() == 0;
    }

    /** Moves the main menu's cursor down to label m and chooses it. */
    static void choose(int m) throws Exception {
        waitFor("the main menu", 20000, Phone::inMainMenu);
        int at = ((Integer) field(scene().getClass(), "selectedItem", scene())).intValue();
        // The cursor only moves down, wrapping modulo the nine labels.
        for (int k = at; k != m; k = (k + 1) % 9) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu, picks mode label m and waits for the selection screen to take keys. */
    static void toSelection(int m) throws Exception {
        choose(m);
        waitFor("the selection screen", 20000, Phone::inSelection);
    }

    /** The selection screen has loaded and takes keys. */
    static boolean inSelection() {
        // num reads the boolean loading as 1 or 0.
        return num("GameScreen2", "mode") == 1 && num("GameScreen2", "loading") == 0 && idle();
    }

    /** Starts the race from the selection screen and waits until it has loaded. */
    static void startRace() throws Exception {
        press(FIRE);
        waitFor("the race", 20000, () -> num("GameScreen2", "mode") == 2 && num("GameScreen2", "loading") == 0);
    }

    /** A private field of the running RaceScreen. */
    static int race(String name) {
        // Number covers fields held as byte, short or int.
        return ((Number) field(scene().getClass(), name, scene())).intValue();
    }

    /** The race is on: the countdown or the drive, with no menu or fade over it. */
    static boolean racing() {
        return num("GameScreen2", "mode") == 2 && (race("state") == 0 || race("state") == 1) && idle();
    }

    /** Opens the pause menu in the race and chooses item i. */
    static void pause(int item) throws Exception {
        waitFor("the race", 20000, Phone::racing);
        press(SOFT_LEFT);
        waitFor("the pause menu", 2000, () -> num("GameScreen2", "menuOpen") == 1);
        for (int i = 0; i < item; i++) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** The text box is open. */
    static boolean textShown() {
        // Only the low four bits of drawState tell whether the text box is open.
        return (num("GameScreen2", "drawState") & 0xf) != 0;
    }

    /** No fade runs and no in-game menu is open. */
    static boolean idle() {
        return num("GameScreen2", "fadeState") == 0 && num("GameScreen2", "menuOpen") == 0;
    }

    static Object scene() {
        return field(cls("GameScreen"), "scene", display().getCurrent());
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Class<?> cls(String name) {
        try {
            MIDlet midlet = MIDletBridge.getCurrentMIDlet();
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of a game class, or an instance field when owner is given. */
    static Object field(Class<?> c, String name, Object owner) {
        try {
            Field f = c.getDeclaredField(name);
            // The fields are private in the game classes.
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object get(String c, String name) {
        return field(cls(c), name, null);
    }

    /** A static number of a game class, as an int. */
    static int num(String c, String name) {
        Object v = get(c, name);
        // Booleans come back as 1 or 0 so callers compare ints alone.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Element i of a static array of a game class, as an int. */
    static int at(String c, String name, int i) {
        return ((Number) Array.get(get(c, name), i)).intValue();
    }

    /** Presses and releases a key, each held for more than one 66 ms tick. */
    static void press(int key) throws InterruptedException {
        // 150 ms outlasts a 66 ms tick, and the pause after release keeps the next press separate.
        hold(key, 150);
        Thread.sleep(150);
    }

    static void hold(int key, long ms) throws InterruptedException {
        display().keyPressed(key);
        Thread.sleep(ms);
        display().keyReleased(key);
    }

    static void tap(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(150);
        display().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** Record 1 of save.dat, as the game stored it. */
    static byte[] saved() throws Exception {
        RecordStore store = RecordStore.openRecordStore("save.dat", false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** The big-endian int at offset, as the game stores its times. */
    static int savedInt(byte[] data, int offset) {
        // Bytes 0, 0, 0x27, 0x10 give 10000.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
                | data[offset + 3] & 0xff;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(String what, long timeoutMs, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            try {
                if (condition.holds()) {
                    return;
                }
            } catch (RuntimeException notYet) {
                // the game has not built what the condition reads yet
            }
            // The deadline is checked after the condition, so it is tried at least once.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children go first, since File.delete fails on a folder that is not empty.
                delete(child);
            }
        }
        f.delete();
    }
}
