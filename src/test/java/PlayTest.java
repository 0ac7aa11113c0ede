/*
 * Plays level 1 through the real level files and checks movement, pickups, enemies, bonuses, the
 * rival and the level's end, mostly by reading and writing the canvas's fields between key
 * presses. Tiles are indexed as tiles[row][column] on 24-pixel cells. To bring an event about
 * quickly, the tests set fields such as powerTimer, remainingPickups or a bonus's position instead
 * of playing up to it. Each test starts on a fresh MIDlet, and most press FIRE once after newGame
 * to leave the level board (stage 1) for play (stage 0).
 */
import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.*;

/** New game, play a level and its end, through the real level files. */
public class PlayTest extends Harness {
    @Before
    public void startMidlet() throws Exception {
        fresh();
    }

    @Test
    public void newGamePicksTheGirlAndPlaysLevelOne() throws Exception {
        pressOnTitle(LEFT_SOFT);
        waitFor("the player choice", () -> menuState() == 9);
        // RIGHT chooses the girl and LEFT the boy; the test picks the girl again before going on.
        pressAction(Canvas.RIGHT);
        waitFor("the girl", () -> (Boolean) get(type("WalentyMIDlet"), "girlMode"));
        pressAction(Canvas.LEFT);
        waitFor("the boy", () -> !(Boolean) get(type("WalentyMIDlet"), "girlMode"));
        pressAction(Canvas.RIGHT);
        press(LEFT_SOFT);
        waitFor("the instructions", () -> (Boolean) get(menu(), "showingInstructions"));
        press(LEFT_SOFT);
        waitPlaying();
        assertTrue((Boolean) get(type("WalentyMIDlet"), "girlMode"));
        // Level numbers count from 0, so 0 is Level 1.
        assertEquals(0, num(type("GameCanvas"), "level"));
        assertEquals("the Level 1 board", 1, num(game(), "stage"));
        pressAction(Canvas.FIRE);
        waitFor("play", () -> num(game(), "stage") == 0);
    }

    @Test
    public void walkingTakesAHeartWhileTheClockCountsDown() throws Exception {
        newGame();
        byte[][] tiles = (byte[][]) canvas("tiles");
        // The heart's tile, 49 at row 8, column 3, becomes 0 once it is taken, and the pickup
        // count drops by one.
        assertEquals(49, tiles[8][3]);
        int pickups = num(type("GameCanvas"), "remainingPickups");
        int time = num(type("GameCanvas"), "timeLeft");
        holdUntil(action(Canvas.RIGHT), "the heart", () -> num(player(), "hearts") == 1);
        assertEquals(0, tiles[8][3]);
        assertEquals(pickups - 1, num(type("GameCanvas"), "remainingPickups"));
        waitFor("the clock", () -> num(type("GameCanvas"), "timeLeft") < time);
    }

    /**
     * Returns how high a single jump rises. y grows downward, so the smallest y seen while jumping
     * is the top, and the height is ground minus top. Landing must bring the player back to the
     * same ground y.
     */
    private int jumpTop(int code) throws Exception {
        waitFor("standing", () -> num(player(), "jumpStep") == 0);
        int ground = num(player(), "y");
        int[] top = {ground};
        press(code);
        waitFor("landing", () -> {
            top[0] = Math.min(top[0], num(player(), "y"));
            return num(player(), "jumpStep") == 0;
        });
        assertEquals(ground, num(player(), "y"));
        return ground - top[0];
    }

    @Test
    public void upJumpsOneAndThreeJumpSidewaysAndTheSpringThrowsHigher() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        // 48 pixels is two 24-pixel cells, the same for UP, 3 and 1.
        assertEquals(48, jumpTop(action(Canvas.UP)));
        int x = num(player(), "x");
        assertEquals(48, jumpTop('3'));
        assertTrue("3 jumps right", num(player(), "x") > x);
        x = num(player(), "x");
        assertEquals(48, jumpTop('1'));
        assertTrue("1 jumps left", num(player(), "x") < x);
        holdUntil(action(Canvas.RIGHT), "the spring", () -> num(player(), "x") >= 272);
        byte[][] tiles = (byte[][]) canvas("tiles");
        assertEquals(45, tiles[8][12]);
        int keys = num(player(), "keys");
        pressAction(Canvas.UP);
        // Pressing UP on the spring turns its tile from 45 to 46.
        assertEquals("the spring pressed", 46, tiles[8][12]);
        waitFor("both keys over the spring", () -> num(player(), "keys") >= keys + 2);
        // A normal jump from 184 tops out at 136, so a y below 112 (three cells up) can only come
        // from the spring.
        assertTrue("higher than a jump", num(player(), "y") < 184 - 72);
    }

    private Object enemy(int kind) throws Exception {
        for (Object e : (Object[]) canvas("enemies")) {
            if (num(e, "kind") == kind) {
                return e;
            }
        }
        // An AssertionError here fails the test and names the missing kind.
        throw new AssertionError("no enemy " + kind);
    }

    @Test
    public void devilsPatrolAndTheShootingOneFires() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        Object walker = enemy(52), shooter = enemy(53);
        // The walker has no shot object at all. The shooter's shot leaves x -1000 once it is
        // fired.
        assertNull(get(walker, "shot"));
        int x = num(walker, "x");
        waitFor("the patrol", () -> num(walker, "x") != x);
        waitFor("the devil's shot", () -> num(get(shooter, "shot"), "x") != -1000);
    }

    @Test
    public void aDevilsTouchStunsThePlayer() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        set(player(), "powerTimer", 1);
        waitFor("the shield gone", () -> num(player(), "power") == 0);
        holdUntil(action(Canvas.RIGHT), "a stun", () -> num(player(), "stunTimer") > 0);
        assertEquals("shielded after the stun", 7, num(player(), "power"));
        int x = num(player(), "x");
        // A 300 ms hold of LEFT must leave x unchanged while the stun lasts.
        hold(action(Canvas.LEFT), 300);
        assertEquals("no walking while stunned", x, num(player(), "x"));
    }

    @Test
    public void theGunShootsWhileItLastsAndItsShotStunsADevil() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        Object shot = get(player(), "arrow");
        pressAction(Canvas.FIRE);
        // Without the gun, a FIRE press leaves the player's arrow at a negative x.
        assertTrue("no gun, no shot", num(shot, "x") < 0);
        Object bonus = canvas("bonusItem");
        set(bonus, "hitCount", 2);
        set(bonus, "x", num(player(), "x"));
        set(bonus, "y", num(player(), "y"));
        waitFor("the gun", () -> num(player(), "power") == 2);
        pressAction(Canvas.FIRE);
        assertTrue("a shot", num(shot, "x") > 0);
        Object walker = enemy(52);
        waitFor("a stunned devil", () -> num(walker, "stunTimer") > 0);
    }

    @Test
    public void fallingOffTheMapRespawnsAtTheStart() throws Exception {
        newGame();
        holdUntil(action(Canvas.RIGHT), "a fall", () -> num(player(), "deathY") != 0);
        waitFor("the respawn", () -> num(player(), "deathY") == 0);
        // The respawn puts the player back at the level's startX, which is 24 on level 1.
        assertEquals(num(type("GameCanvas"), "startX"), num(player(), "x"));
        assertEquals(24, num(player(), "x"));
    }

    @Test
    public void bonusesAppearOnPlatformsAndTheClockGivesTwentySeconds() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        Object bonus = canvas("bonusItem");
        waitFor("a bonus", () -> {
            if (num(bonus, "y") >= 0) {
                return true;
            }
            // spawnTimer is held at 2 whenever it climbs above that, so a bonus appears within a
            // few ticks.
            if (num(type("GameCanvas"), "spawnTimer") > 2) {
                set(type("GameCanvas"), "spawnTimer", 2);
            }
            return false;
        });
        byte[][] tiles = (byte[][]) canvas("tiles");
        // The tile one row below the bonus must be a platform, in the range 1 to 12.
        int ground = tiles[num(bonus, "y") / 24 + 1][num(bonus, "x") / 24];
        assertTrue("on a platform: " + ground, ground >= 1 && ground <= 12);
        int time = num(type("GameCanvas"), "timeLeft");
        set(bonus, "hitCount", 3);
        set(bonus, "x", num(player(), "x"));
        set(bonus, "y", num(player(), "y"));
        waitFor("the time bonus", () -> num(type("GameCanvas"), "timeLeft") >= time + 19);
    }

    @Test
    public void theRivalFollowsThePathEdgesAndCollects() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        int[] target = {-1};
        // The target is recomputed on each poll from the current path edge's column times 24,
        // whenever the rival is following a path with a valid index. It starts at -1, so the wait
        // cannot pass before a column has been read.
        waitFor("the rival at a path edge's column", () -> {
            int i = num(type("GameCanvas"), "pathIndex");
            if ((Boolean) canvas("followingPath") && i >= 0) {
                target[0] = num(((Object[]) canvas("pathEdges"))[i], "column") * 24;
            }
            return num(rival(), "x") == target[0];
        });
        waitFor("the rival's pickups", () -> num(rival(), "hearts") + num(rival(), "gems") + num(rival(), "keys") > 0);
    }

    @Test
    public void theWinnerGoesOnToTheNextLevelWithThePoints() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        // Points are hearts 1, gems 2 and keys 4 each. The player gets 2 + 2 + 4 = 8 against the
        // rival's 3 + 4 + 0 = 7, so the player wins and keeps 8.
        endLevel(2, 1, 1, 3, 2, 0);
        waitPlaying();
        assertEquals(1, num(type("GameCanvas"), "level"));
        assertEquals("hearts 1, gems 2, keys 4 points", 8, num(game(), "score"));
    }

    @Test
    public void moreRivalPointsReplayTheLevelAndATieGoesToThePlayer() throws Exception {
        newGame();
        pressAction(Canvas.FIRE);
        // The player's three hearts (3 points) lose to the rival's one key (4 points). The level
        // is replayed with level and score unchanged.
        endLevel(3, 0, 0, 0, 0, 1);
        waitFor("Try again !", () -> gameState() == 1 && num(game(), "stage") == 2);
        pressAction(Canvas.FIRE);
        waitPlaying();
        assertEquals(0, num(type("GameCanvas"), "level"));
        assertEquals(0, num(game(), "score"));
        pressAction(Canvas.FIRE);
        // Here 2 points tie the rival's 2, and the tie goes to the player: on to level 1 with
        // score 2.
        endLevel(2, 0, 0, 0, 1, 0);
        waitPlaying();
        assertEquals(1, num(type("GameCanvas"), "level"));
        assertEquals(2, num(game(), "score"));
    }

    @Test
    public void takingTheLastPickupEndsTheLevel() throws Exception {
        newGame();
        set(type("GameCanvas"), "remainingPickups", 1);
        holdUntil(action(Canvas.RIGHT), "End of Level!", () -> gameState() == 4);
        assertEquals(1, num(player(), "hearts"));
    }
}
