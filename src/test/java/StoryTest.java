import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/**
 * Job 5: a fresh save offers the challenge first; the text box shows the chapter's text and waits
 * for FIRE; a win moves the story on.
 */
public class StoryTest {
    private static String text() {
        // The whole array becomes the string, so it matches only if it holds the text and nothing
        // more.
        return new String((char[]) Phone.get("GameScreen2", "textChars"));
    }

    private static String story(int i) {
        return ((String[]) Phone.field(Phone.scene().getClass(), "stringTable", Phone.scene()))[i];
    }

    /** Reads the open text box with FIRE until it closes. */
    private static void readText() throws Exception {
        // Ten presses bound the loop, so a box that never closes fails instead of hanging.
        for (int i = 0; Phone.textShown(); i++) {
            assertTrue("the text box closes", i < 10);
            Phone.press(Phone.FIRE);
        }
    }

    @Test
    public void theChapterTextThenTheChallengeFirstThenAWinMovesOn() throws Exception {
        Phone.toMainMenu(true);
        Phone.toSelection(0);
        Phone.startRace();
        Phone.waitFor("the chapter's text", 20000, Phone::textShown);
        assertEquals(story(0), text());
        Thread.sleep(3000);
        assertTrue("waits for FIRE", Phone.textShown());
        // a text whose end mark, and a line end after it, follow a full box ends there
        Method layout = Phone.cls("GameScreen2").getDeclaredMethod("layoutText", String.class, int.class, int.class,
                int.class, int.class, int.class, int.class, int.class);
        layout.setAccessible(true);
        // A throw inside arrives wrapped and fails the test, so returning normally is the check.
        layout.invoke(null, "一二三四▼\n", 0, 100, 4, 1, 0, 176, 0);
        readText();

        Phone.waitFor("the challenge notice", 20000, () -> Phone.race("state") == 31);
        Phone.press(Phone.FIRE);
        Phone.waitFor("the challenge's text", 20000, Phone::textShown);
        assertEquals("challenge 1", 2, Phone.num("GameScreen2", "raceMode"));
        assertEquals(story(20), text());
        readText();
        Phone.waitFor("the challenge's result", 90000, () -> Phone.race("state") == 30);
        assertTrue("a medal", Phone.saved()[756] > 0);
        Phone.press(Phone.FIRE); // "no": back to the chapter's race

        // A raceMode of 0 tells the chapter's race apart from the challenge, which ran as 2.
        Phone.waitFor("the chapter's race", 20000, () -> Phone.racing() && Phone.num("GameScreen2", "raceMode") == 0);
        Phone.waitFor("the win's text", 90000, Phone::textShown);
        assertEquals("won against the rival", 2, Phone.num("GameScreen2", "endState"));
        assertEquals(story(1), text());
        readText();
        Phone.waitFor("the selection screen", 20000, Phone::inSelection);
        assertEquals("the next chapter", 1, Phone.num("GameScreen2", "pageStep"));
    }
}
