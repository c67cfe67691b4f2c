/*
 * Exits the game through its menu and restarts it in the same JVM, then checks that the level,
 * score, mode, background and settings come back from storage, and that Exit first asks for
 * confirmation. exitAndRestart waits for the old MIDlet to leave before it zeroes the board and
 * game fields and starts a new one. saveRecordReadsBackEveryField calls persistState by
 * reflection, with argument 1 to write and 0 to read. The tests share one phone and run in name
 * order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The saved game across a restart, Exit, and the save record.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    /** From the main menu: Exit, confirmed; then the phone starts the game again. */
    private static void exitAndRestart() throws Exception {
        // UP then LEFT_SOFT from the main menu reaches Exit; screen 6 is the "Are you sure?"
        // prompt.
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(6);
        Phone.press(Phone.LEFT_SOFT);
        // Phone.start below must run only once the old instance is no longer the bridge's current
        // MIDlet.
        Phone.waitFor("the game ended", () -> MIDletBridge.getCurrentMIDlet() != Phone.app);
        // the game's class stays loaded in this JVM: its board and game fields go back to what a
        // fresh start of the phone has
        RotateItApp.cellCount = RotateItApp.rowCount = RotateItApp.colCount = RotateItApp.pieceSize = 0;
        // Without this reset, the level, score and background asserted after the restart could be
        // left over from the old run instead of read back from storage.
        RotateItApp.levelNumber = RotateItApp.totalScore = RotateItApp.backgroundIndex = 0;
        RotateItApp.gameMode = 1;
        Phone.start();
    }

    @Test
    public void job13ExitKeepsTheGameAndNewGameOffersToContinueIt() throws Exception {
        RotateItApp.tracksUnlocked = 5;
        Phone.newGame(0, 1);
        // A full meter ends level 1, and that level end writes savedState.
        RotateItApp.pressureMeter = 100;
        Phone.waitForScreen(32);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        int score = RotateItApp.totalScore;
        // After the restart this record continues as level 2 with pieceSize 4, this score and
        // gameMode 1, as the asserts at the end show.
        assertArrayEquals(new int[] {1, 4, score, 1, 0}, RotateItApp.savedState);
        Phone.quitToMenu();
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT, Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);

        exitAndRestart();
        // exitAndRestart zeroed backgroundIndex, so this 1 can only have been read back at start,
        // along with its image.
        assertEquals(1, RotateItApp.backgroundIndex);
        assertNotNull(((ImageBank) Phone.get("renderer")).backgroundImage);
        // Opens New game, then backs out of its warning on screen -16, and finally takes Continue
        // from screen -15.
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-15);
        assertTrue(Phone.shown().contains("Continue\nNew game"));
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(-9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-16);
        assertTrue(Phone.shown().contains("will be"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-15);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(2, RotateItApp.levelNumber);
        assertEquals(4, RotateItApp.pieceSize);
        assertEquals(score, RotateItApp.totalScore);
        assertEquals(1, RotateItApp.gameMode);
        Phone.quitToMenu();
    }

    @Test
    public void job14ExitAsksFirstThenEndsTheGame() throws Exception {
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(6);
        assertTrue(Phone.shown().contains("Are you sure?"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);
        // Kept so the test can show that the confirmed Exit left a new instance in Phone.app.
        RotateItApp before = Phone.app;
        exitAndRestart();
        assertFalse(before == Phone.app);
    }

    @Test
    public void saveRecordReadsBackEveryField() throws Exception {
        RotateItApp app = Phone.app;
        app.soundEnabled = false;
        RotateItApp.backgroundIndex = 3;
        RotateItApp.tracksUnlocked = 4;
        RotateItApp.bonusState = 2;
        RotateItApp.highscoreNames[4] = "ZED";
        RotateItApp.highscores[4] = 77;
        app.helpSeen[10] = 1;
        RotateItApp.savedState = new int[] {3, 6, 900, 2, 0};
        // Every field above holds a non-default value, so each one is checked by the read that
        // follows.
        Phone.call("persistState", new Class<?>[] {byte.class}, (byte) 1);

        // Every field is overwritten here, so the read-back can pass only if loading restores each
        // one.
        app.soundEnabled = true;
        RotateItApp.backgroundIndex = RotateItApp.tracksUnlocked = RotateItApp.bonusState = 0;
        RotateItApp.highscoreNames[4] = "";
        RotateItApp.highscores[4] = app.helpSeen[10] = 0;
        RotateItApp.savedState = new int[5];
        Phone.call("persistState", new Class<?>[] {byte.class}, (byte) 0);
        assertFalse(app.soundEnabled);
        assertEquals(3, RotateItApp.backgroundIndex);
        assertEquals(4, RotateItApp.tracksUnlocked);
        // currentTrack is never written above, yet it reads back as 4, the same value as
        // tracksUnlocked.
        assertEquals(4, RotateItApp.currentTrack);
        assertEquals(2, RotateItApp.bonusState);
        assertEquals("ZED", RotateItApp.highscoreNames[4]);
        assertEquals(77, RotateItApp.highscores[4]);
        assertEquals(1, app.helpSeen[10]);
        assertArrayEquals(new int[] {3, 6, 900, 2, 0}, RotateItApp.savedState);
    }
}
