/*
 * Drives the running game through Phone's key presses and waits, and sets RotateItApp's static
 * fields directly to skip play: a full pressureMeter ends a level, a low timeLeft or an empty
 * meter ends a game, and a set score crosses an unlock. pickingRound and completeLevelBeforeRound
 * force the next special round to a chosen type by placing a seeded Random in the app just before
 * the level-end key. The phone starts once for the class, so the tests share one game and run in
 * name order.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Special rounds, the ends of the modes and their unlock, and music tracks. Each test starts a
 * game from the main menu and ends on it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RoundsTest {
    @BeforeClass
    public static void startGame() throws Exception {
        // Runs once, so whatever state one test leaves behind is where the next test begins.
        Phone.start();
    }

    /** A random source whose first number picks a special round of the given type. */
    private static Random pickingRound(int type) {
        // Tries seeds from 0 upward until a fresh Random's first nextInt, made non-negative,
        // masked to its low bit and plus 1, equals type, then returns a new Random with that seed
        // so the same first number comes out again; seed 0 gives -1155484576, which is even, so it
        // serves type 1, and any type other than 1 or 2 loops forever.
        for (long seed = 0;; seed++)
            if (1 + (Math.abs(new Random(seed).nextInt()) & 1) == type)
                return new Random(seed);
    }

    /** Completes the level in play, as the level before a special round of the given type. */
    private static void completeLevelBeforeRound(int level, int type) throws Exception {
        // One below the target, because completing the level moves levelNumber up by one, as the
        // last assert checks.
        RotateItApp.levelNumber = level - 1;
        RotateItApp.pressureMeter = 100;
        Phone.waitForScreen(32);
        // Swapped in while screen 32 is up and before the key that leaves it, so the draw made on
        // leaving comes from this source; the roundType assert confirms the game picked the wanted
        // type.
        Phone.app.random = pickingRound(type);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForFrame(44);
        assertEquals(type, RotateItApp.roundType);
        assertEquals(level, RotateItApp.levelNumber);
    }

    @Test
    public void job06SpecialRoundsAreWonOrLostThenTheLevelIsPlayedAsANormalOne() throws Exception {
        // Starts with tracks already unlocked, unlike job10, which starts at 0 and meets the
        // unlock frame once its score reaches 1500.
        RotateItApp.tracksUnlocked = 5;
        Phone.newGame(0, 1);
        completeLevelBeforeRound(5, 1);
        assertTrue(Phone.shown().contains("Surround the"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(-1, ((int[]) Phone.get("cellStarts"))[12]);
        RotateItApp.cursorCol = 2;
        Phone.press(Phone.DOWN);
        assertEquals(0, RotateItApp.cursorRow);
        // Read before the ring is painted, so the check below isolates the 2000 points the won
        // round adds.
        int score = RotateItApp.totalScore;
        Phone.paintRing(Phone.SQUARE_RING);
        Phone.waitForScreen(35);
        assertEquals(score + 2000, RotateItApp.totalScore);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        // The round is over, but the level stays at 5 and is played again as a normal one.
        assertEquals(0, RotateItApp.roundType);
        assertEquals(5, RotateItApp.levelNumber);

        // levelNumber is set directly, so the levels between 5 and 9 are never played.
        completeLevelBeforeRound(9, 2);
        assertTrue(Phone.shown().contains("One colour is"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        int special = RotateItApp.specialTileIndex;
        for (int state : (int[]) Phone.get("tileStates"))
            assertTrue(state != special);
        // One above 25 * 15, that is 376; the wait that follows needs the special colour to have
        // moved on from the index read above.
        RotateItApp.timeLeft = 25 * 15 + 1;
        Phone.waitFor("the flipped colour to move on", () -> RotateItApp.specialTileIndex != special);
        // A clock this low runs out at once, so the round ends on screen 34, the losing path.
        RotateItApp.timeLeft = 3;
        Phone.waitForScreen(34);
        assertTrue(Phone.shown().contains("Time is up!"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(0, RotateItApp.roundType);
        assertEquals(9, RotateItApp.levelNumber);
        Phone.quitToMenu();
    }

    @Test
    public void job07ModesEndOnTheClockOrAnEmptyMeterAndOpenAfter4000Points() throws Exception {
        RotateItApp.tracksUnlocked = 5;
        Phone.newGame(0, 1);
        // One point over the 4000 named in the test's name; completing this level then shows frame
        // 45 and bonusState turns 2.
        RotateItApp.totalScore = 4001;
        RotateItApp.pressureMeter = 100;
        Phone.waitForScreen(32);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForFrame(45);
        assertEquals(2, RotateItApp.bonusState);
        assertTrue(Phone.shown().contains("now open!"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        Phone.quitToMenu();

        // Menu entry 1 starts gameMode 2 and entry 2 starts gameMode 4; each game ends on screen
        // 33, and one key then returns to screen -1 with no quitToMenu.
        Phone.newGame(1, 1);
        assertEquals(2, RotateItApp.gameMode);
        RotateItApp.timeLeft = 3;
        Phone.waitForScreen(33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-1);

        Phone.newGame(2, 1);
        assertEquals(4, RotateItApp.gameMode);
        RotateItApp.pressureMeter = 0;
        Phone.waitForScreen(33);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-1);
    }

    @Test
    public void job10PointsUnlockTracksAndTheZeroKeyChangesThem() throws Exception {
        RotateItApp.tracksUnlocked = 0;
        Phone.newGame(0, 1);
        Phone.press(Phone.KEY_0);
        assertTrue(Phone.shown().contains("No track yet"));
        // 1500 points is enough for frame 41 to announce Track 1 and raise tracksUnlocked to 1.
        RotateItApp.totalScore = 1500;
        Phone.waitForFrame(41);
        assertTrue(Phone.shown().contains("Track 1"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(1, RotateItApp.tracksUnlocked);
        // Waits until transitionTimer is exactly 40, so the drop below 40 after KEY_0 can only
        // come from the track change.
        Phone.waitFor("the track shown", () -> RotateItApp.transitionTimer == 40);
        Phone.press(Phone.KEY_0);
        assertEquals(1, RotateItApp.currentTrack);
        assertTrue(RotateItApp.transitionTimer < 40);
        Phone.quitToMenu();
    }
}
