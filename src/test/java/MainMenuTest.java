/*
 * Steps the main menu with Phone.press and checks the cursor's selectedItem and
 * GameScreen2.menuPage, both read by reflection. The first test wraps the labels, refuses and then
 * accepts the exit confirm and waits for the MIDlet to go. The second picks the label five down,
 * confirms, and watches MicroEmulator's Message listener for the text shown on exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** Job 2: moving through the labels; exit confirm and the ending screen; "more games". */
public class MainMenuTest {
    private static int selected() {
        return ((Integer) Phone.field(Phone.scene().getClass(), "selectedItem", Phone.scene())).intValue();
    }

    private static int page() {
        return Phone.num("GameScreen2", "menuPage");
    }

    /**
     * The game has quit once the current MIDlet is no longer its class, and both tests wait on
     * this.
     */
    private static boolean exited() {
        return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("IniD_3D_PLUS");
    }

    @Test
    public void labelsWrapAndExitGoesThroughConfirmAndEnding() throws Exception {
        Phone.toMainMenu(true);
        Phone.press(Phone.UP);
        // UP from item 0 wraps to the last label, 8; two DOWNs then wrap on to 1.
        assertEquals(8, selected());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(1, selected());

        Phone.press(Phone.SOFT_RIGHT);
        assertEquals("exit confirm", 5, page());
        Phone.press(Phone.FIRE);
        assertEquals("the highlighted answer is no", 1, page());

        Phone.press(Phone.SOFT_RIGHT);
        // FIRE on the default answer went back to page 1, so LEFT must move off it before FIRE
        // confirms the exit.
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the ending screen", 5000, () -> Phone.num("GameScreen2", "nextMode") == 120);
        // SOFT_RIGHT is pressed only once the ending's splash reports backStage 1, the state this
        // wait treats as taking keys.
        Phone.waitFor("the ending's keys", 5000, () -> {
            Object splash = Phone.field(Phone.cls("GameScreen"), "splash", Phone.display().getCurrent());
            return ((Integer) Phone.field(splash.getClass(), "backStage", splash)).intValue() == 1;
        });
        Phone.press(Phone.SOFT_RIGHT);
        Phone.waitFor("the exit", 5000, MainMenuTest::exited);
    }

    @Test
    public void moreGamesAsksOpensItsLinkAndExits() throws Exception {
        List<String> shown = new ArrayList<>();
        // The listener is added before the phone starts, so it already listens when the exit text
        // is shown.
        Message.addListener((level, title, text, thrown) -> shown.add(text));
        Phone.toMainMenu(true);
        for (int i = 0; i < 5; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        assertEquals("asks first", 119, page());
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the exit", 5000, MainMenuTest::exited);
        Phone.waitFor("the link", 5000, () -> shown.stream().anyMatch(s -> s.contains("http://")));
        assertTrue(shown.toString(), shown.stream().anyMatch(s -> s.contains("http://")));
        assertNotEquals(0, shown.size());
    }
}
