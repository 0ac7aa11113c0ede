/*
 * Checks the title screen and main menu of one MIDlet, started once for the class. One test reads
 * the title state, its images, the missing save and the cloud animation. The other opens the menu,
 * wraps its cursor both ways and returns to the title.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.*;

public class StartAndMenuTest extends Harness {
    @BeforeClass
    public static void startMidlet() throws Exception {
        // This runs once for the whole class, so both tests drive the same MIDlet instance.
        start();
    }

    @Test
    public void startShowsTheTitleScreenWithNewGameAndMenu() throws Exception {
        assertEquals(8, menuState());
        assertNotNull("clouds", get(type("GameRenderer"), "background"));
        assertNotNull("logo", get(type("GameRenderer"), "overlayImage"));
        assertFalse("no save yet, so the left soft key reads New game", (Boolean) call(midlet(), "hasSave"));
        // The array is cloned so the later read is compared against a fixed snapshot rather than
        // the live array.
        int[] clouds = ((int[]) get(menu(), "cloudOffsets")).clone();
        Thread.sleep(200);
        assertFalse("the clouds move", java.util.Arrays.equals(clouds, (int[]) get(menu(), "cloudOffsets")));
    }

    @Test
    public void menuSlidesInAndItsCursorWrapsBothWays() throws Exception {
        pressOnTitle(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 1);
        assertEquals(0, cursor());
        // From entry 0, UP wraps to 6, the last entry, and DOWN from 6 wraps back to 0.
        pressAction(Canvas.UP);
        waitFor("the cursor on Exit", () -> cursor() == 6);
        pressAction(Canvas.DOWN);
        waitFor("the cursor back on New game", () -> cursor() == 0);
        pressAction(Canvas.DOWN);
        waitFor("the cursor on Continue", () -> cursor() == 1);
        press(LEFT_SOFT);
        // A fixed wait, since no state change is expected for waitFor to poll.
        Thread.sleep(200);
        assertEquals("Continue does nothing without a save", 1, menuState());
        press(RIGHT_SOFT);
        waitFor("Back to the title screen", () -> menuState() == 8);
    }
}
