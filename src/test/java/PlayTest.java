/*
 * Shares one game across all tests, which run in name order from job03 to job09. Each test picks
 * up where the previous one stopped: the menu, level 1, level 2 with an item, pause and game over,
 * then name entry and the table. A failing step leaves the later tests on the wrong screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * One game played through in order: new game, a level, an item, the pause menu, game over and a
 * high score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void job03NewGameOffersModesAndPiecesThenTheModesIntro() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-9);
        // The second mode only shows its 4000-point condition, and the menu stays on -9.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(-9, Phone.app.screenState);
        assertTrue(Phone.shown().contains("Score over 4000 points"));
        // The first mode leads to the piece menu, which starts on triangles; DOWN moves it to
        // squares.
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(-10);
        assertTrue(Phone.shown().contains("28 triangles"));
        Phone.press(Phone.DOWN);
        assertTrue(Phone.shown().contains("25 squares"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForFrame(42);
        assertEquals(4, RotateItApp.pieceSize);
        assertEquals(25, RotateItApp.cellCount);
        assertTrue(Phone.shown().contains("Clear cells"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(1, RotateItApp.levelNumber);
    }

    @Test
    public void job04PlayMovesTurnsAndClearsCellsUntilTheLevelIsComplete() throws Exception {
        // RIGHT and DOWN each move the cursor one cell; the second UP stops at row 0 without
        // wrapping.
        Phone.press(Phone.RIGHT, Phone.DOWN);
        assertEquals(1, RotateItApp.cursorCol);
        assertEquals(1, RotateItApp.cursorRow);
        Phone.press(Phone.LEFT, Phone.UP, Phone.UP);
        assertEquals(0, RotateItApp.cursorCol);
        assertEquals(0, RotateItApp.cursorRow);

        Phone.waitForStillBoard();
        int[] states = (int[]) Phone.get("tileStates");
        int[] slots = Phone.slotsOf(0);
        int[] before = new int[4];
        for (int k = 0; k < 4; k++)
            before[k] = states[slots[k]];
        // A turn moves each tile one position on: [a, b, c, d] becomes [d, a, b, c].
        Phone.press(Phone.SELECT);
        for (int k = 0; k < 4; k++)
            assertEquals(before[(k + 3) % 4], states[slots[k]]);

        Phone.waitForStillBoard();
        // Making cell 12 one colour on a still board lets the game clear it. The wait ends when
        // the meter equals alignedTiles, and the first string painted is the score, 5 points per
        // aligned tile.
        for (int slot : Phone.slotsOf(12))
            states[slot] = 2;
        Phone.waitFor("the cell cleared and the meter moved", () -> RotateItApp.alignedTiles >= 4 && RotateItApp.pressureMeter == RotateItApp.alignedTiles);
        assertTrue(Phone.shown().startsWith(5 * RotateItApp.alignedTiles + "\n"));

        // A full meter completes the level with a total of 5 points per aligned tile, and
        // LEFT_SOFT moves on to level 2.
        RotateItApp.pressureMeter = 100;
        Phone.waitForScreen(32);
        assertTrue(Phone.shown().contains("Level 1 complete"));
        assertEquals(5 * RotateItApp.alignedTiles, RotateItApp.totalScore);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertEquals(2, RotateItApp.levelNumber);
    }

    @Test
    public void job05ItemsShowTheirHelpOnceAndWorkWhenTheirCellClears() throws Exception {
        RotateItApp.timeLeft = 376;
        Phone.waitForFrame(47);
        assertTrue(Phone.shown().replace('\n', ' ').contains("to flip its tiles"));
        ImageBank bank = (ImageBank) Phone.get("renderer");
        boolean animated = false;
        // Any of frames 262 to 265 of set 0 counts, since which one is drawn depends on timing.
        for (int frame = 262; frame <= 265; frame++)
            animated |= Phone.images.contains(bank.imageSets[0][frame]);
        assertTrue(animated);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(29);

        int[][] effects = (int[][]) Phone.get("effects");
        int cell = -1;
        // Effect values [2] and [3] are the row and column; the cell of the last type-1 effect is
        // used.
        for (int[] effect : effects)
            if (effect[0] == 1)
                cell = effect[2] * RotateItApp.colCount + effect[3];
        Phone.waitForStillBoard();
        int[] states = (int[]) Phone.get("tileStates");
        // Putting state 1 on all of the item's tiles clears its cell, counting one bonus and at
        // least 4 flipped tiles.
        for (int slot : Phone.slotsOf(cell))
            states[slot] = 1;
        Phone.waitFor("the item used", () -> RotateItApp.bonusCount == 1 && RotateItApp.flippedTiles >= 4);
        assertEquals(1, Phone.app.helpSeen[0]);
    }

    @Test
    public void job08PauseMenuContinuesTogglesSoundAndQuits() throws Exception {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForFrame(31);
        assertTrue(Phone.shown().contains("Continue\nSound : On\nLeave\n"));
        // DOWN and LEFT_SOFT turn sound off, LEFT_SOFT turns it back on, then UP and LEFT_SOFT
        // continue play.
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        assertFalse(Phone.app.soundEnabled);
        Phone.press(Phone.LEFT_SOFT, Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(29);
        assertTrue(Phone.app.soundEnabled);

        // hideNotify, as when the phone takes the screen away, also pauses the game.
        Phone.canvas.hideNotify();
        Phone.waitForFrame(31);
        RotateItApp.totalScore = 5000;
        // The points added at game over, taken before quitting: gameMode × (5 per aligned tile, 10
        // per flipped tile, 50 per bonus, 250 per bonus tile). Example: mode 1 with 8 aligned, 4
        // flipped and 1 bonus gives 40 + 40 + 50 = 130.
        int points = RotateItApp.gameMode * (RotateItApp.alignedTiles * 5 + RotateItApp.flippedTiles * 10 + RotateItApp.bonusCount * 50 + RotateItApp.bonusTiles * 250);
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(36);
        assertTrue(Phone.shown().contains("Are you sure?"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(33);
        assertEquals(5000 + points, RotateItApp.totalScore);
        assertTrue(Phone.shown().contains("Game over\nScore\n" + RotateItApp.totalScore));
    }

    @Test
    public void job09GameOverTakesANameIntoTheHighScores() throws Exception {
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-13);
        // A score of 5000 plus the points ranks at slot 2.
        assertEquals(2, RotateItApp.selectedSlot);
        Phone.press(Phone.UP);
        assertEquals("MAME", RotateItApp.highscoreNames[2]);
        // DOWN moves a letter forward (M to O after two presses), RIGHT goes to the next letter,
        // and UP on A wraps to Z.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.UP);
        assertEquals("OZME", RotateItApp.highscoreNames[2]);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(-1, RotateItApp.selectedSlot);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);

        // Reopening High scores shows the new entry; SEAN with 3000 has moved down to rank 5.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(-13);
        String table = Phone.shown();
        assertTrue(table.contains("OZME\n" + RotateItApp.totalScore));
        assertTrue(table.contains(" 5 . \nSEAN\n3000"));
    }
}
