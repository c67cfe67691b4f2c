/*
 * Runs the game in the emulator and gives the tests helpers to drive and inspect it. start
 * launches the emulator's headless host with a file record store and the system class loader. It
 * then polls until a new RotateItApp reaches screen -1 and keeps it and its canvas in static
 * fields that every test class shares. press feeds key events straight into the canvas, waitFor
 * and its wrappers poll game state under time limits, and shown paints the canvas into a recording
 * Graphics. get, call and slotsOf reach the app's private members by reflection, and newGame and
 * quitToMenu chain presses between the menu and play.
 */
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs RotateItApp in MicroEmulator's headless host inside the test JVM and plays it through the
 * phone's keys. The record store lives in files under a fresh home folder, so a second start in
 * the same JVM reads what the first one saved.
 */
public class Phone {
    /**
     * Raw key codes handed to keyPressed; KEY_0 is the character code of '0'.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, KEY_0 = 48;
    public static RotateItApp app;
    public static GameCanvas canvas;
    /** The screen states seen during the last start, in order. */
    public static List<Integer> startStates = new ArrayList<Integer>();
    /** The images drawn by the last call of shown(). */
    public static List<Image> images = new ArrayList<Image>();
    /** The transforms they were drawn with (0 for drawImage). */
    public static List<Integer> transforms = new ArrayList<Integer>();

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void start() throws Exception {
        // Only before the first launch, so every later start in the same JVM keeps that folder.
        if (app == null)
            System.setProperty("user.home", new File(System.getProperty("java.io.tmpdir"), "rotateit-" + System.nanoTime()).getPath());
        startStates.clear();
        // The MIDlet already running, if any, so the loop waits for the newly created instance
        // instead of returning the old one.
        Object before = MIDletBridge.getCurrentMIDlet();
        Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "RotateItApp"});
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            Object midlet = MIDletBridge.getCurrentMIDlet();
            if (midlet instanceof RotateItApp && midlet != before) {
                int state = ((RotateItApp) midlet).screenState;
                // Skips 0 and repeats of the last state: polling -100, -100, 0, -6 records [-100,
                // -6]. A state that lasts less than one poll can be missed.
                if (state != 0 && (startStates.isEmpty() || startStates.get(startStates.size() - 1) != state))
                    startStates.add(state);
                if (state == -1) {
                    app = (RotateItApp) midlet;
                    break;
                }
            }
            if (System.currentTimeMillis() > end)
                fail("the game did not reach its main menu: " + startStates);
            Thread.sleep(1);
        }
        // Once the menu is up, the displayed screen is taken as the game's canvas.
        canvas = (GameCanvas) Display.getDisplay(app).getCurrent();
    }

    public static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 5 ms for up to 15 s. A condition that throws ends the wait with that
        // exception.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what + " (screen " + app.screenState + ")");
            Thread.sleep(5);
        }
    }

    /** Waits until the game is on a screen and has painted it once. */
    public static void waitForScreen(final int state) throws Exception {
        // lastState is checked too, so assertions see a painted screen and not just a changed
        // state.
        waitFor("screen " + state, () -> app.screenState == state && canvas.lastState == state);
    }

    /** Waits until a framed screen has slid in and takes keys. */
    public static void waitForFrame(int state) throws Exception {
        waitForScreen(state);
        waitFor("the frame in place", () -> GameCanvas.animTick > 66);
    }

    /** Presses and releases each key, giving the game the time to take it. */
    public static void press(int... keys) throws Exception {
        for (int key : keys) {
            // Each key waits up to 400 ms for the game to clear its key states before the release,
            // then 30 ms more. A key the game never takes still ends after that limit.
            canvas.keyPressed(key);
            long end = System.currentTimeMillis() + 400;
            while (anyKeyDown() && System.currentTimeMillis() < end)
                Thread.sleep(2);
            canvas.keyReleased(key);
            Thread.sleep(30);
        }
    }

    private static boolean anyKeyDown() {
        for (boolean down : canvas.keyStates)
            if (down)
                return true;
        return false;
    }

    /** Waits for a still board, where Select turns a cell and matches are resolved. */
    public static void waitForStillBoard() throws Exception {
        waitFor("a still board", () -> {
            for (int timer : (int[]) get("tileTimers"))
                if (timer != 0)
                    return false;
            return true;
        });
    }

    /** Paints the canvas as the phone does and returns the strings it draws, one a line. */
    public static String shown() {
        final StringBuffer text = new StringBuffer();
        images.clear();
        transforms.clear();
        // images and transforms stay index-aligned, one entry per drawImage or drawRegion call,
        // which MenusTest's arrows helper depends on.
        canvas.paint(new Graphics() {
            public void drawString(String s, int x, int y, int anchor) {
                text.append(s).append('\n');
            }

            public void drawImage(Image image, int x, int y, int anchor) {
                images.add(image);
                transforms.add(0);
            }

            public void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int x, int y, int anchor) {
                images.add(image);
                transforms.add(transform);
            }

            public void fillRect(int x, int y, int w, int h) {}

            public void setClip(int x, int y, int w, int h) {}

            public void setColor(int rgb) {}

            public void setColor(int r, int g, int b) {}

            public void setFont(Font font) {}
        });
        return text.toString();
    }

    /** Reads a private static field of RotateItApp. */
    public static Object get(String name) throws Exception {
        // The fields are static, hence get(null); an unknown name throws NoSuchFieldException.
        Field field = RotateItApp.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    /** Calls a private method of the running RotateItApp. */
    public static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        // The parameter types must match the declaration exactly, and results come back boxed,
        // such as the Boolean from checkMatches.
        Method method = RotateItApp.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(app, args);
    }

    /** The slots of cell's tiles in tileStates. */
    public static int[] slotsOf(int cell) throws Exception {
        // Entries of cellStarts can be negative, as paintRing's check shows, so the magnitude is
        // used as the index. The cell's pieceSize slots follow it in cellTileSlots. Example: a
        // start of -8 with pieceSize 4 gives cellTileSlots[8] to [11].
        int start = Math.abs(((int[]) get("cellStarts"))[cell]);
        int[] slots = new int[RotateItApp.pieceSize];
        for (int k = 0; k < slots.length; k++)
            slots[k] = ((int[]) get("cellTileSlots"))[start + k];
        return slots;
    }

    /**
     * From the main menu: New game (past a saved game's prompts), the mode and piece menus, and the
     * level's intro, into play.
     */
    public static void newGame(int modeIndex, int pieceIndex) throws Exception {
        press(LEFT_SOFT);
        // When savedState[0] is above 0, the game first asks on screen -15, where DOWN then
        // LEFT_SOFT goes on to the mode menu -9.
        if (RotateItApp.savedState[0] > 0) {
            waitForScreen(-15);
            press(DOWN, LEFT_SOFT);
        }
        waitForScreen(-9);
        for (int k = 0; k < modeIndex; k++)
            press(DOWN);
        press(LEFT_SOFT);
        // For the first two modes, a saved game brings one more prompt, -16.
        if (modeIndex < 2 && RotateItApp.savedState[0] > 0) {
            waitForScreen(-16);
            press(LEFT_SOFT);
        }
        waitForScreen(-10);
        for (int k = 0; k < pieceIndex; k++)
            press(DOWN);
        press(LEFT_SOFT);
        // The intro frame 42 must have slid in before LEFT_SOFT starts play on 29.
        waitForFrame(42);
        press(LEFT_SOFT);
        waitForScreen(29);
    }

    /** From play: pause, quit, game over and, for a high score, name entry, back to the main menu. */
    public static void quitToMenu() throws Exception {
        press(RIGHT_SOFT);
        waitForFrame(31);
        // Two DOWNs reach Leave in the pause menu; the next steps confirm on 36 and leave game
        // over on 33.
        press(DOWN, DOWN, LEFT_SOFT);
        waitForScreen(36);
        press(LEFT_SOFT);
        waitForScreen(33);
        press(LEFT_SOFT);
        waitFor("the menu or name entry", () -> app.screenState == -1 || app.screenState == -13);
        // Name entry is finished with LEFT_SOFT and left with RIGHT_SOFT.
        if (app.screenState == -13)
            press(LEFT_SOFT, RIGHT_SOFT);
        waitForScreen(-1);
    }

    /** The tiles, as {cell, position}, that a special round of type 1 asks to be one colour: squares. */
    public static final int[][] SQUARE_RING = {{1, 3}, {2, 3}, {3, 3}, {5, 2}, {10, 2}, {15, 2}, {9, 0}, {14, 0}, {19, 0}, {21, 1}, {22, 1}, {23, 1}};
    /** Triangles. */
    public static final int[][] TRIANGLE_RING = {{16, 0}, {16, 2}, {18, 1}, {18, 2}, {10, 0}, {10, 1}};
    /** Hexagons. */
    public static final int[][] HEXAGON_RING = {{11, 0}, {11, 1}, {11, 5}, {13, 2}, {13, 3}, {13, 4}, {7, 0}, {7, 1}, {7, 2},
            {8, 3}, {8, 1}, {8, 2}, {17, 0}, {17, 5}, {17, 4}, {18, 3}, {18, 4}, {18, 5}};

    /**
     * Gives the ring's tiles the piece size's first colour and the other tiles colours that leave
     * no visible cell of one colour.
     */
    public static void paintRing(int[][] ring) throws Exception {
        int base = RotateItApp.pieceSize == 4 ? 0 : (RotateItApp.pieceSize == 3 ? 56 : 152);
        int[] states = (int[]) get("tileStates");
        int[] starts = (int[]) get("cellStarts");
        boolean[] inRing = new boolean[states.length];
        for (int[] tile : ring)
            inRing[slotsOf(tile[0])[tile[1]]] = true;
        int[] next = new int[states.length];
        // Ring tiles get base, and the others alternate between base + 1 and base + 2 by slot
        // parity.
        for (int slot = 0; slot < next.length; slot++)
            next[slot] = inRing[slot] ? base : base + 1 + slot % 2;
        // Any cell still of one colour and with a non-negative start has its first tile outside
        // the ring set to base + 3. A cell wholly inside the ring, or with a negative start, is
        // left as it is.
        for (int cell = 0; cell < starts.length; cell++) {
            int[] slots = slotsOf(cell);
            boolean uniform = starts[cell] >= 0;
            for (int slot : slots)
                uniform &= next[slot] == next[slots[0]];
            for (int k = 0; uniform && k < slots.length; k++)
                if (!inRing[slots[k]]) {
                    next[slots[k]] = base + 3;
                    uniform = false;
                }
        }
        // The new states are built in a copy and written into the game's array in one step at the
        // end.
        System.arraycopy(next, 0, states, 0, next.length);
    }
}
