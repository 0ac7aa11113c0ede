/*
 * Drives the main menu's screens with key presses: the high-score table and how scores enter it,
 * the options with their wrapping values, the nick editor's multi-tap typing, help and about
 * pages, and exit. Each test begins on a fresh MIDlet with new record stores, so the table always
 * starts from its five default entries. settingsNickAndHighScoresComeBackAfterExit instead exits
 * and restarts on the same stores to read the kept values back. Screens are told apart by the
 * menu's screenState number. The tests wait on it after each key, because a key's effect appears
 * only once the menu has handled it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** High scores, options, help and about, settings kept over a restart, and exit. */
public class MenusTest extends Harness {
    @Before
    public void startMidlet() throws Exception {
        fresh();
    }

    /** From the title screen to a menu item's screen. */
    private void openMenuItem(int item, int state) throws Exception {
        pressOnTitle(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 1);
        for (int i = 0; i < item; i++) {
            pressAction(Canvas.DOWN);
        }
        // Selecting only after the cursor shows item keeps a slow DOWN from making the selection
        // land on the entry before. The main-menu entries count from New Game at 0 up to Exit at
        // 6.
        waitFor("the cursor", () -> cursor() == item);
        press(LEFT_SOFT);
        waitFor("the screen", () -> menuState() == state);
    }

    private String[] names() throws Exception {
        return (String[]) get(midlet(), "highScoreNames");
    }

    private int[] scores() throws Exception {
        return (int[]) get(midlet(), "highScores");
    }

    /**
     * Copies the four-slot char array into a String, so the comparisons below include the trailing
     * spaces.
     */
    private String nick() throws Exception {
        return new String((char[]) get(midlet(), "nickname"));
    }

    @Test
    public void highScoresShowTheTableAndASavedGameMovesUpWithMore() throws Exception {
        openMenuItem(2, 15);
        // The defaults every fresh record store starts with.
        assertArrayEquals(new String[] {"TOST", "MAD ", "ASIA", "PONY", "ANNA"}, names());
        assertArrayEquals(new int[] {300, 250, 200, 150, 100}, scores());
        press(RIGHT_SOFT);
        waitFor("the main menu", () -> menuState() == 1);
        // Back leaves the cursor on High scores (2), and two UPs reach New Game.
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        press(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        // 160 enters at slot 3, between 200 and 150, and ANNA's 100 drops off the end.
        saveThroughThePauseMenu(0, 160);
        assertArrayEquals(new String[] {"TOST", "MAD ", "ASIA", "AAAA", "PONY"}, names());
        // Each round continues the same saved game and saves it again. The final table holds AAAA
        // only once, at 290, so the saved game's row moves up instead of new rows being added.
        for (int score : new int[] {280, 290}) {
            pressAction(Canvas.DOWN);
            press(LEFT_SOFT);
            saveThroughThePauseMenu(0, score);
        }
        assertArrayEquals(new String[] {"TOST", "AAAA", "MAD ", "ASIA", "PONY"}, names());
        assertArrayEquals(new int[] {300, 290, 250, 200, 150}, scores());
    }

    @Test
    public void aNewScoreEntersAboveEqualScoresAndATooLowOneDoesNot() throws Exception {
        // 50 is below the lowest entry, 100, so no slot is taken (-1) and the table is unchanged.
        call(menu(), "recordScore", 50);
        assertEquals(-1, num(midlet(), "lastScoreSlot"));
        assertArrayEquals(new int[] {300, 250, 200, 150, 100}, scores());
        // 250 ties MAD's score and enters above it, at slot 1, pushing ANNA off.
        call(menu(), "recordScore", 250);
        assertEquals(1, num(midlet(), "lastScoreSlot"));
        assertArrayEquals(new String[] {"TOST", "AAAA", "MAD ", "ASIA", "PONY"}, names());
        assertArrayEquals(new int[] {300, 250, 250, 200, 150}, scores());
    }

    @Test
    public void theNickIsTypedByMultiTapOkKeepsItAndBackRestoresIt() throws Exception {
        // Options is item 3 (state 4). Its first row, the nick, opens the editor (state 2) with
        // four blank slots.
        openMenuItem(3, 4);
        press(LEFT_SOFT);
        waitFor("the nick editor", () -> menuState() == 2);
        assertEquals("    ", nick());
        // Two taps of 2 give B. Pressing 3, a different key, commits B, moves to the next slot and
        // starts at D.
        press('2');
        press('2');
        press('3');
        waitFor("B, then D in the next slot", () -> nick().equals("BD  "));
        // No key is pressed here: a pause alone commits D and moves the cursor to slot 2.
        waitFor("a pause commits the letter", () -> cursor() == 2);
        press('4');
        waitFor("G in the new slot", () -> nick().equals("BDG "));
        press(LEFT_SOFT);
        waitFor("OK keeps it", () -> menuState() == 4 && nick().equals("BDG "));
        press(LEFT_SOFT);
        waitFor("the nick editor", () -> menuState() == 2);
        // The 9 is typed and then thrown away by Back, which restores the nick kept on entry.
        press('9');
        press(RIGHT_SOFT);
        waitFor("Back restores it", () -> menuState() == 4 && nick().equals("BDG "));
    }

    @Test
    public void eachKeyCyclesItsLettersAndLeftDeletes() throws Exception {
        openMenuItem(3, 4);
        press(LEFT_SOFT);
        waitFor("the nick editor", () -> menuState() == 2);
        String cycle = "";
        // Each tap steps through the key's letters and then its digit before wrapping: A, B, C, 2,
        // then A again.
        for (int i = 0; i < 5; i++) {
            press('2');
            cycle += nick().charAt(0);
        }
        assertEquals("ABC2A", cycle);
        press('7');
        cycle = "";
        // The 7 was pressed once before the loop, so each read comes before the next tap: P, Q, R,
        // S, 7.
        for (int i = 0; i < 5; i++) {
            cycle += nick().charAt(1);
            press('7');
        }
        assertEquals("PQRS7", cycle);
        press('0');
        assertEquals(' ', nick().charAt(2));
        // The two LEFTs leave only the first letter and move the cursor back to 0. A third LEFT at
        // slot 0 keeps the cursor at 0.
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        waitFor("two deleted", () -> cursor() == 0 && nick().equals("A   "));
        pressAction(Canvas.LEFT);
        assertEquals("nothing before the first letter", 0, cursor());
    }

    @Test
    public void optionsSwitchSoundVibrationsAndWrapVolumeAndDifficulty() throws Exception {
        soundOn();
        Object sound = get(midlet(), "sound");
        Player title = (Player) get(sound, "titleMusic");
        waitFor("the title music", () -> title.getState() == Player.STARTED);
        // soundOn left the cursor on the sound row, so the left soft key switches sound off again
        // and stops the title tune.
        press(LEFT_SOFT);
        waitFor("Sound: Off", () -> !(Boolean) call(midlet(), "getSoundOn") && title.getState() != Player.STARTED);
        pressAction(Canvas.DOWN);
        assertEquals(5, num(midlet(), "volume"));
        // Each FIRE raises the volume by one: 5 + 5 = 10.
        for (int i = 0; i < 5; i++) {
            pressAction(Canvas.FIRE);
        }
        waitFor("volume 10", () -> num(midlet(), "volume") == 10);
        // RIGHT past 10 wraps to 1, and LEFT from 1 wraps back to 10.
        pressAction(Canvas.RIGHT);
        waitFor("volume wraps to 1", () -> num(midlet(), "volume") == 1);
        pressAction(Canvas.LEFT);
        waitFor("and back to 10", () -> num(midlet(), "volume") == 10);
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        waitFor("Vibrations: On", () -> (Boolean) call(midlet(), "getVibrationOn"));
        pressAction(Canvas.DOWN);
        assertEquals("Medium", 1, num(midlet(), "difficulty"));
        // LEFT steps down from Medium (1) to Easy (0), and the second LEFT wraps to Hard (2). FIRE
        // steps upward, so from Hard it wraps to Easy.
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        waitFor("Easy wraps to Hard", () -> num(midlet(), "difficulty") == 2);
        pressAction(Canvas.FIRE);
        waitFor("Hard wraps to Easy", () -> num(midlet(), "difficulty") == 0);
        // DOWN on the difficulty row, the last of five (nick, sound, volume, vibrations,
        // difficulty), wraps the cursor to the first.
        pressAction(Canvas.DOWN);
        waitFor("the cursor wraps", () -> cursor() == 0);
        press(RIGHT_SOFT);
        waitFor("the main menu on Options", () -> menuState() == 1 && cursor() == 3);
    }

    private void startLevelOneAt(int difficulty) throws Exception {
        set(midlet(), "difficulty", (byte) difficulty);
        newGame();
    }

    @Test
    public void difficultyChangesTheLevelTime() throws Exception {
        startLevelOneAt(2);
        // The base time of 90 s changes by a fifth, 18 s: Hard gives 90 - 18 = 72 and Easy gives
        // 90 + 18 = 108.
        assertEquals("Hard: 90 s less a fifth", 72, num(type("GameCanvas"), "timeLeft"));
        // A fresh MIDlet is needed because the first run is already in play.
        fresh();
        startLevelOneAt(0);
        assertEquals("Easy: 90 s and a fifth", 108, num(type("GameCanvas"), "timeLeft"));
    }

    private boolean aDevilStopsTheRival() throws Exception {
        pressAction(Canvas.FIRE);
        Object walker = null;
        for (Object e : (Object[]) canvas("enemies")) {
            // Keeps the last enemy of kind 52, the patrolling walker in PlayTest.
            walker = num(e, "kind") == 52 ? e : walker;
        }
        Object r = rival();
        set(r, "powerTimer", 1);
        waitFor("the rival's shield gone", () -> num(r, "power") == 0);
        // The wait for the floor (y 184) and jumpStep 0 places the rival where the walker can
        // touch it. The walker is then moved onto the rival's x, and the sleep gives the game time
        // to handle the touch.
        waitFor("the rival on the floor", () -> num(r, "y") == 184 && num(r, "jumpStep") == 0);
        set(walker, "x", num(r, "x"));
        Thread.sleep(300);
        return num(r, "stunTimer") > 0;
    }

    @Test
    public void onEasyDevilsAlsoStopTheRival() throws Exception {
        startLevelOneAt(0);
        // The same touch stuns the rival on Easy but not on Medium.
        assertTrue(aDevilStopsTheRival());
        fresh();
        startLevelOneAt(1);
        assertFalse(aDevilStopsTheRival());
    }

    @Test
    public void helpAndAboutPageWithWrapAndGoBack() throws Exception {
        String[] help = (String[]) get(type("GameRenderer"), "helpLines");
        assertEquals(4, help.length);
        assertTrue(help[1], help[1].startsWith("Collect more than|"));
        assertTrue(help[2], help[2].startsWith("Bonuses:|<G|"));
        openMenuItem(4, 5);
        // RIGHT and DOWN each go forward one page, from 0 to 2. UP then goes back to 1, and the
        // two LEFTs reach 0 and then wrap to 3.
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.DOWN);
        waitFor("page 3", () -> num(menu(), "listIndex") == 2);
        pressAction(Canvas.UP);
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        waitFor("wrapped to the last page", () -> num(menu(), "listIndex") == 3);
        pressAction(Canvas.RIGHT);
        waitFor("wrapped to the first page", () -> num(menu(), "listIndex") == 0);
        // Back returns to the main menu with the cursor still on Help (4), so one DOWN selects
        // About (5).
        press(RIGHT_SOFT);
        waitFor("the main menu on Help", () -> menuState() == 1 && cursor() == 4);
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        waitFor("About", () -> menuState() == 6);
        assertTrue(((String[]) get(type("GameRenderer"), "aboutLines"))[0].contains("Walenty|Version 1.0.0|"));
        press(RIGHT_SOFT);
        waitFor("the main menu on About", () -> menuState() == 1 && cursor() == 5);
    }

    @Test
    public void settingsNickAndHighScoresComeBackAfterExit() throws Exception {
        soundOn();
        // From the sound row, this sequence turns volume 5 up to 6 and switches vibrations on. It
        // then raises difficulty from 1 to 2, climbs four rows back to the nick, and types 6 to
        // give M.
        pressAction(Canvas.DOWN);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        pressAction(Canvas.DOWN);
        pressAction(Canvas.RIGHT);
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        pressAction(Canvas.UP);
        press(LEFT_SOFT);
        press('6');
        press(LEFT_SOFT);
        waitFor("the options", () -> menuState() == 4 && num(midlet(), "difficulty") == 2 && num(midlet(), "volume") == 6);
        press(RIGHT_SOFT);
        // 222 enters at slot 2 under the nick "M   ", between 250 and 200.
        call(menu(), "recordScore", 222);
        exit();
        restart();
        assertTrue("sound", (Boolean) call(midlet(), "getSoundOn"));
        assertTrue("vibrations", (Boolean) call(midlet(), "getVibrationOn"));
        assertEquals(6, num(midlet(), "volume"));
        assertEquals(2, num(midlet(), "difficulty"));
        assertEquals("M   ", nick());
        assertArrayEquals(new String[] {"TOST", "MAD ", "M   ", "ASIA", "PONY"}, names());
        assertEquals(222, scores()[2]);
    }

    @Test
    public void theOptionsRecordOfTheFirstStartIsReadAtTheNext() throws Exception {
        set(midlet(), "volume", (byte) 0);
        set(midlet(), "difficulty", (byte) 0);
        call(midlet(), "loadSettings");
        assertEquals(5, num(midlet(), "volume"));
        assertEquals("Medium", 1, num(midlet(), "difficulty"));
    }

    private void exit() throws Exception {
        waitFor("the main menu", () -> menuState() == 1);
        // From New Game, UP wraps to Exit (6).
        pressAction(Canvas.UP);
        waitFor("Exit", () -> cursor() == 6);
        press(LEFT_SOFT);
        waitFor("the MIDlet's end", () -> !running());
    }

    @Test
    public void exitEndsTheMidlet() throws Exception {
        pressOnTitle(RIGHT_SOFT);
        exit();
        // After the exit, MicroEmulator's own launcher becomes the current MIDlet, so running()
        // turns false.
        assertEquals("MicroEmulator's launcher", "org.microemu.app.launcher.Launcher", midlet().getClass().getName());
    }
}
