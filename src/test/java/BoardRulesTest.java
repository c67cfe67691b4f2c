/*
 * Exercises the game's rule methods directly rather than through keys. startGame plays into a
 * squares game through Phone and fills the meter so that the game settles on screen 32. Each test
 * then rebuilds boards and sets the static fields it needs. The @After step restores the round
 * type, the mode, a piece-size 4 board and screen 32, so no test depends on another. Board
 * contents are read and written through Phone.get and Phone.slotsOf.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of the board, items and special rounds, worked while the game waits on its "level
 * complete" screen, whose loop leaves the board, the effects and the screen state alone.
 */
public class BoardRulesTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
        Phone.newGame(0, 1);
        RotateItApp.pressureMeter = 100;
        Phone.waitForScreen(32);
    }

    /** Sets up a new board of a piece size as the game does for a round. */
    private static void newBoard(int pieceSize) throws Exception {
        RotateItApp.pieceSize = pieceSize;
        // Piece size 3 gives 4 rows of 7, the 28 triangles; sizes 4 and 6 give 5 × 5 = 25 cells.
        // All sizes are set before buildBoard runs.
        RotateItApp.rowCount = pieceSize == 3 ? 4 : 5;
        RotateItApp.colCount = pieceSize == 3 ? 7 : 5;
        RotateItApp.cellCount = RotateItApp.rowCount * RotateItApp.colCount;
        Phone.app.buildBoard();
    }

    @After
    public void backToTheSquaresLevel() throws Exception {
        RotateItApp.roundType = 0;
        RotateItApp.gameMode = 1;
        newBoard(4);
        Phone.app.screenState = 32;
    }

    /**
     * Counts the entries of the private effects table whose first value is the given item type.
     */
    private static int count(int type) throws Exception {
        int live = 0;
        for (int[] effect : (int[][]) Phone.get("effects"))
            if (effect[0] == type)
                live++;
        return live;
    }

    @Test
    public void newBoardsHaveNoCellOfOneColourAndShareTilesWithNeighbours() throws Exception {
        for (int pieceSize : new int[] {3, 4, 6}) {
            newBoard(pieceSize);
            assertTrue((Boolean) Phone.call("checkMatches", new Class<?>[] {boolean.class}, false));
            // listed[slot] counts the cells that use each tile slot, and shared sums the extra
            // uses over a cell's tiles. Example: a corner square shares its right and bottom
            // tiles, giving 2.
            int[] listed = new int[((int[]) Phone.get("tileStates")).length];
            for (int cell = 0; cell < RotateItApp.cellCount; cell++)
                for (int slot : Phone.slotsOf(cell))
                    listed[slot]++;
            for (int cell = 0; cell < RotateItApp.cellCount; cell++) {
                int shared = 0;
                for (int slot : Phone.slotsOf(cell)) {
                    assertTrue(listed[slot] <= 2);
                    shared += listed[slot] - 1;
                }
                assertTrue(shared >= 2);
            }
        }
        newBoard(4);
        // On the 5 × 5 squares board, position 2 of a cell is position 0 of the cell to its right,
        // and position 3 is position 1 of the cell below. The checks skip the last column and the
        // last row, which have no such neighbour.
        for (int cell = 0; cell < 24; cell++) {
            if (cell % 5 < 4)
                assertEquals(Phone.slotsOf(cell)[2], Phone.slotsOf(cell + 1)[0]);
            if (cell < 20)
                assertEquals(Phone.slotsOf(cell)[3], Phone.slotsOf(cell + 5)[1]);
        }
    }

    /** Starts a cell's tiles on the clear sequence, as a match does, and runs the frames through. */
    private static void clear(int cell, int state) throws Exception {
        int[] states = (int[]) Phone.get("tileStates");
        int[] timers = (int[]) Phone.get("tileTimers");
        for (int slot : Phone.slotsOf(cell)) {
            states[slot] = state;
            timers[slot] = 1;
        }
        // Forty frames of updateTiles let the timers started at 1 play out, so the counters have
        // moved before the asserts.
        for (int frame = 0; frame < 40; frame++)
            Phone.app.updateTiles();
    }

    @Test
    public void clearedTilesScoreAndMoveTheMeterByTheirKind() throws Exception {
        RotateItApp.alignedTiles = RotateItApp.flippedTiles = Phone.app.lastAligned = Phone.app.lastFlipped = 0;
        RotateItApp.pressureMeter = 0;
        // State 5 counts as flipped: 4 tiles move the meter from 0 to 8, two each, and the
        // refilled tiles are not all one colour.
        clear(12, 5);
        assertEquals(4, RotateItApp.flippedTiles);
        assertEquals(8, RotateItApp.pressureMeter);
        int[] states = (int[]) Phone.get("tileStates");
        int[] slots = Phone.slotsOf(12);
        assertTrue(states[slots[0]] != states[slots[1]]);

        // In round type 2, state 1 counts as aligned, and the same 4 tiles take the meter from 50
        // down to 46.
        RotateItApp.roundType = 2;
        RotateItApp.pressureMeter = 50;
        clear(6, 1);
        assertEquals(4, RotateItApp.alignedTiles);
        assertEquals(46, RotateItApp.pressureMeter);
    }

    @Test
    public void itemsShowTheirHelpOnceAndEachModeDropsSomeTypes() throws Exception {
        Phone.call("resetEffects", new Class<?>[0]);
        // The first type-1 item opens help screen 47 and marks helpSeen[0]. The second leaves the
        // game on screen 29, and both items are kept.
        Phone.app.queueEffectAt(1, 0, 0);
        assertEquals(47, Phone.app.screenState);
        Phone.app.screenState = 32;
        Phone.app.queueEffectAt(1, 0, 1);
        assertEquals(29, Phone.app.screenState);
        assertEquals(2, count(1));
        assertEquals(1, Phone.app.helpSeen[0]);

        Phone.app.screenState = 32;
        // With every help marked seen, mode 1 drops types 2 and 9, mode 2 drops type 3 but keeps 2
        // and 9, and mode 4 drops 9; the screen is never changed.
        java.util.Arrays.fill(Phone.app.helpSeen, 1);
        Phone.app.queueEffectAt(2, 1, 1);
        Phone.app.queueEffectAt(9, 1, 1);
        RotateItApp.gameMode = 2;
        Phone.app.queueEffectAt(3, 1, 1);
        assertEquals(0, count(2) + count(3) + count(9));
        assertEquals(32, Phone.app.screenState);
        Phone.app.queueEffectAt(2, 1, 1);
        Phone.app.queueEffectAt(9, 1, 1);
        assertEquals(2, count(2) + count(9));
        RotateItApp.gameMode = 4;
        Phone.app.queueEffectAt(9, 1, 1);
        assertEquals(1, count(9));
        // Twelve type-5 items over five positions leave only 10 in the table.
        for (int k = 0; k < 12; k++)
            Phone.app.queueEffectAt(5, 2, k % 5);
        assertEquals(10, count(5));
    }

    @Test
    public void specialRoundsAreWonBySurroundingTheHiddenCentreInOneColour() throws Exception {
        int[][][] rings = {Phone.TRIANGLE_RING, Phone.SQUARE_RING, Phone.HEXAGON_RING};
        int[] sizes = {3, 4, 6};
        for (int k = 0; k < 3; k++) {
            newBoard(sizes[k]);
            Phone.call("markCenterCells", new Class<?>[0]);
            RotateItApp.roundType = 1;
            // Both counters start at 0 for each piece size, whatever the previous board left in
            // them.
            RotateItApp.animatingTiles = 0;
            RotateItApp.winTimer = 0;
            Phone.paintRing(rings[k]);
            Phone.app.screenState = 29;
            // With the ring in one colour, updateTiles returns true. Raising one ring tile's state
            // breaks that colour, and it then returns false.
            assertTrue(Phone.app.updateTiles());
            int[] ring = rings[k][rings[k].length - 1];
            ((int[]) Phone.get("tileStates"))[Phone.slotsOf(ring[0])[ring[1]]]++;
            assertFalse(Phone.app.updateTiles());
            Phone.app.screenState = 32;
        }
    }
}
