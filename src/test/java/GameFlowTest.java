/*
 * Plays whole game sessions through Harness's emulated keys and checks the MIDlet's and canvas's
 * fields by reflection after each step. The @Before method starts each test on a fresh MIDlet with
 * new record stores, so a save or high score from one test never reaches the next. Almost every
 * key press is followed by a waitFor poll on a state number or field. The game handles keys on its
 * own threads, so a key's effect shows only some time after the press. pauseMenu, waitLiveMenu,
 * startGameAt and assertPlaying are steps shared by the tests below.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** Pause, save and continue, the ending, game over, the phone's pause and the music. */
public class GameFlowTest extends Harness {
    @Before
    public void startMidlet() throws Exception {
        fresh();
    }

    /**
     * Opens PAUSE with the left soft key, moves down item times and picks the entry. Callers use
     * it with the cursor on the first entry, so 0 is Resume and 1 the help pages.
     */
    private void pauseMenu(int item) throws Exception {
        press(LEFT_SOFT);
        // Waiting for state 3 first makes sure the DOWN presses reach the pause menu and not the
        // screen before it.
        waitFor("PAUSE", () -> gameState() == 3);
        for (int i = 0; i < item; i++) {
            pressAction(Canvas.DOWN);
        }
        press(LEFT_SOFT);
    }

    private void waitLiveMenu() throws Exception {
        // Seeing the main-menu state is not enough on its own. The DOWN press and the cursor check
        // below prove the menu is also taking keys.
        waitFor("the main menu", () -> access().getDisplayAccess().getCurrent() == menu() && menuState() == 1);
        // The cursor is read before the press, so the wait compares against the value from before
        // the key.
        int cursor = cursor();
        pressAction(Canvas.DOWN);
        waitFor("a live menu", () -> cursor() == cursor + 1);
    }

    @Test
    public void pauseMenuResumesShowsHelpAndSavesToTheMainMenu() throws Exception {
        newGame();
        // FIRE leaves the level board (stage 1) for play (stage 0).
        pressAction(Canvas.FIRE);
        waitFor("play", () -> num(game(), "stage") == 0);
        pauseMenu(0);
        waitFor("Resume", () -> gameState() == 0);
        pauseMenu(1);
        waitFor("the help pages", () -> gameState() == 8);
        pressAction(Canvas.RIGHT);
        waitFor("page 2", () -> num(game(), "menuIndex") == 1);
        // From index 1, the first LEFT goes to page 0 and the second wraps to the last page, pages
        // - 1.
        pressAction(Canvas.LEFT);
        pressAction(Canvas.LEFT);
        int pages = ((String[]) get(type("GameRenderer"), "helpLines")).length;
        waitFor("the last page", () -> num(game(), "menuIndex") == pages - 1);
        // Back returns to PAUSE with the cursor still on the help entry, index 1, so UP then
        // selects Resume.
        press(RIGHT_SOFT);
        waitFor("PAUSE again", () -> gameState() == 3 && num(game(), "menuIndex") == 1);
        pressAction(Canvas.UP);
        press(LEFT_SOFT);
        waitFor("Resume", () -> gameState() == 0);
        assertFalse((Boolean) call(midlet(), "hasSave"));
        // 230 enters the default table (300, 250, 200, 150, 100) at slot 2, between 250 and 200.
        saveThroughThePauseMenu(2, 230);
        waitLiveMenu();
        assertTrue((Boolean) call(midlet(), "hasSave"));
        assertEquals("AAAA", ((String[]) get(midlet(), "highScoreNames"))[2]);
        assertEquals(230, ((int[]) get(midlet(), "highScores"))[2]);
    }

    @Test
    public void continueOnTheTitleOrInTheMenuLoadsTheSavedLevelScoreAndPlayer() throws Exception {
        pressOnTitle(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
        // RIGHT picks the girl; the two left soft presses then pass the player choice and the
        // instructions.
        pressAction(Canvas.RIGHT);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        saveThroughThePauseMenu(5, 120);
        // With the cursor on New Game, UP wraps to Exit, the last main-menu entry.
        pressAction(Canvas.UP);
        press(LEFT_SOFT);
        waitFor("the MIDlet's end", () -> !running());
        restart();
        // girlMode reads false after the restart, so the true seen after Continue below must come
        // from the save.
        assertFalse("a new start", (Boolean) get(type("WalentyMIDlet"), "girlMode"));
        // With a save present, the title's left soft key goes straight into play instead of the
        // player choice.
        pressOnTitle(LEFT_SOFT);
        waitPlaying();
        assertEquals(5, num(type("GameCanvas"), "level"));
        assertEquals(120, num(game(), "score"));
        assertTrue("the girl", (Boolean) get(type("WalentyMIDlet"), "girlMode"));
        saveThroughThePauseMenu(6, 140);
        // DOWN moves from New Game to Continue.
        pressAction(Canvas.DOWN);
        press(LEFT_SOFT);
        waitPlaying();
        assertEquals(6, num(type("GameCanvas"), "level"));
        assertEquals(140, num(game(), "score"));
    }

    @Test
    public void newGameOverASaveAsksFirst() throws Exception {
        newGame();
        saveThroughThePauseMenu(0, 0);
        // New Game with a save asks first (state 12). The right soft key answers no and returns to
        // the main menu; the left soft key answers yes and goes on to the player choice.
        press(LEFT_SOFT);
        waitFor("Delete last saved game ?", () -> menuState() == 12);
        press(RIGHT_SOFT);
        waitFor("Back to the menu", () -> menuState() == 1);
        press(LEFT_SOFT);
        waitFor("Delete last saved game ?", () -> menuState() == 12);
        press(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
    }

    private void startGameAt(int level) throws Exception {
        // Starts a level directly, bypassing the menus, so a test can begin at a level no key path
        // reaches quickly. The save makes hasSave true, so the tests can check that the save is
        // later removed.
        call(midlet(), "startGame", level, 0);
        call(get(midlet(), "renderer"), "loadImages");
        call(midlet(), "saveGame");
        assertTrue((Boolean) call(midlet(), "hasSave"));
    }

    private void assertPlaying(String tune) throws Exception {
        Object sound = get(midlet(), "sound");
        // Compares Player objects by identity: the named tune must be the current one and also in
        // the STARTED state.
        waitFor(tune, () -> get(sound, "currentMusic") == get(sound, tune)
                && ((Player) get(sound, tune)).getState() == Player.STARTED);
    }

    @Test
    public void winningTheLastLevelShowsTheEndingThenTheScoreTableAndTheMenu() throws Exception {
        soundOn();
        startGameAt(15);
        waitPlaying();
        pressAction(Canvas.FIRE);
        // Five hearts against the rival's nothing wins level 15, and the level number rises to 16,
        // which leads to the ending (state 7).
        endLevel(5, 0, 0, 0, 0, 0);
        waitFor("the ending", () -> gameState() == 7);
        assertEquals(16, num(type("GameCanvas"), "level"));
        assertPlaying("levelEndMusic");
        waitFor("Congratulations", () -> num(game(), "endTimer") == 61);
        assertTrue("the player walks to 240", num(player(), "x") >= 240);
        assertTrue("the rival walks to 312", num(rival(), "x") <= 312);
        set(game(), "score", 1000);
        pressAction(Canvas.FIRE);
        waitLiveMenu();
        assertFalse((Boolean) call(midlet(), "hasSave"));
        assertEquals(1000, ((int[]) get(midlet(), "highScores"))[0]);
    }

    @Test
    public void aLevelThatCannotBeLoadedEndsTheGame() throws Exception {
        startGameAt(99);
        set(game(), "score", 260);
        // FIRE passes End of Level (4) and the tally (5) whenever they show, until GAME OVER (2)
        // appears.
        waitFor("GAME OVER", () -> {
            if (gameState() == 4 || gameState() == 5) {
                pressAction(Canvas.FIRE);
            }
            return gameState() == 2;
        });
        pressAction(Canvas.FIRE);
        waitLiveMenu();
        assertFalse((Boolean) call(midlet(), "hasSave"));
        // 260 lands in slot 1, between 300 and 250.
        assertEquals(260, ((int[]) get(midlet(), "highScores"))[1]);
    }

    @Test
    public void thePhonesPauseShowsThePauseMenuAndPlayGoesOnButLeavesTheTallyAsItIs() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        access().pauseApp();
        assertEquals(3, gameState());
        access().startApp();
        assertEquals(0, gameState());
        int time = num(type("GameCanvas"), "timeLeft");
        waitFor("the clock", () -> num(type("GameCanvas"), "timeLeft") < time);
        runOutTheClock();
        pressAction(Canvas.FIRE);
        waitFor("the tally", () -> gameState() == 5);
        // A phone pause during the tally must not move it into the pause menu: state 5 stays.
        access().pauseApp();
        access().startApp();
        assertEquals(5, gameState());
    }

    @Test
    public void theTunesPlayAtTheirMomentsWithTheSoundOn() throws Exception {
        soundOn();
        assertPlaying("titleMusic");
        // Back from the options leaves the cursor on Options (3), and three UPs bring it to New
        // Game.
        press(RIGHT_SOFT);
        for (int i = 0; i < 3; i++) {
            pressAction(Canvas.UP);
        }
        press(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
        press(LEFT_SOFT);
        press(LEFT_SOFT);
        waitPlaying();
        assertPlaying("startMusic");
        pressAction(Canvas.FIRE);
        runOutTheClock();
        assertPlaying("levelClearMusic");
        // The rival's single heart beats the player's nothing, so the lost level plays the
        // game-over tune before Try again.
        tally(0, 0, 0, 1, 0, 0);
        assertPlaying("gameOverMusic");
        waitFor("Try again !", () -> num(game(), "stage") == 2);
        pressAction(Canvas.FIRE);
        waitPlaying();
        holdUntil(action(Canvas.RIGHT), "a fall", () -> num(player(), "deathY") != 0);
        assertPlaying("deathMusic");
    }
}
