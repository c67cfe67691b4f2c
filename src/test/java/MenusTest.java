/*
 * Drives the menus with Phone.press, waits for screen states, and checks the strings and images
 * that Phone.shown captures, all on one started game. NAME_ASCENDING runs the methods in name
 * order, so highScores and imageBank run before job01; job01 still holds because it only reads
 * what start recorded. The string-table, high-score and ImageBank tests call methods directly.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Start, the main menu, options and text pages; the string table, wrapped text, high-score
 * insertion and the renderer. Each test starts and ends on the main menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
    @BeforeClass
    public static void startGame() throws Exception {
        Phone.start();
    }

    @Test
    public void job01StartShowsIntroLogoBarsAndLoadingThenTheMenu() throws Exception {
        // Phone.start keeps each new non-zero state once, so this is the whole start sequence,
        // ending on the menu at -1.
        assertEquals(Arrays.asList(-100, -6, -5, -3, -1), Phone.startStates);
        ImageBank bank = (ImageBank) Phone.get("renderer");
        // Loading has already prepared sprites in both palette sets.
        assertNotNull(bank.imageSets[1][0]);
        assertNotNull(bank.imageSets[0][254]);
        assertTrue(Phone.app.soundEnabled);
        assertTrue(Phone.shown().contains("New game\nInstructions\nHigh scores\nOptions\nAbout\nExit"));
    }

    @Test
    public void job02MainMenuWrapsAndOpensEachEntry() throws Exception {
        // The cursor wraps: UP on the first of six entries lands on index 5, and DOWN from there
        // returns to 0.
        Phone.press(Phone.UP);
        assertEquals(5, Phone.app.menuCursor);
        Phone.press(Phone.DOWN);
        assertEquals(0, Phone.app.menuCursor);
        // The screen state each entry opens, Exit included. The loop counts DOWN presses from 0
        // each time, so it relies on the cursor being back on the first entry after RIGHT_SOFT
        // returns to the menu.
        int[] opens = {-9, -12, -13, -11, -14, 6};
        for (int entry = 0; entry < opens.length; entry++) {
            for (int k = 0; k < entry; k++)
                Phone.press(Phone.DOWN);
            Phone.press(Phone.LEFT_SOFT);
            Phone.waitForScreen(opens[entry]);
            Phone.press(Phone.RIGHT_SOFT);
            Phone.waitForScreen(-1);
        }
    }

    @Test
    public void job11OptionsToggleSoundResetScoresAndCycleBackgrounds() throws Exception {
        ImageBank bank = (ImageBank) Phone.get("renderer");
        // Options is the fourth entry. Its first LEFT_SOFT turns sound off, and the next one turns
        // it on again.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(-11);
        Phone.press(Phone.LEFT_SOFT);
        assertFalse(Phone.app.soundEnabled);
        assertTrue(Phone.shown().contains("Sound: Off"));
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(Phone.app.soundEnabled);

        // Two entries further down, each LEFT_SOFT steps the background index. The image arrives
        // later, hence the wait. Five more presses take the index through 2 to 6, which wraps to 0
        // with no image, so there are six settings.
        Phone.press(Phone.DOWN, Phone.DOWN, Phone.LEFT_SOFT);
        assertEquals(1, RotateItApp.backgroundIndex);
        Phone.waitFor("the background", () -> ((ImageBank) Phone.get("renderer")).backgroundImage != null);
        Phone.shown();
        assertTrue(Phone.images.contains(bank.backgroundImage));
        for (int k = 2; k <= 6; k++)
            Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, RotateItApp.backgroundIndex);
        assertNull(bank.backgroundImage);

        // Setting the score to 123 shows that confirming the reset on screen 7 rewrites the table
        // to its defaults, with JACK at 10000.
        RotateItApp.highscores[0] = 123;
        Phone.press(Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(7);
        assertTrue(Phone.shown().contains("Are you sure?"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-13);
        assertEquals(10000, RotateItApp.highscores[0]);
        assertTrue(Phone.shown().contains("JACK\n10000"));
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);
    }

    /** The transforms the scroll arrow is drawn with on the page shown. */
    private static List<Integer> arrows() {
        Phone.shown();
        List<Integer> arrows = new ArrayList<Integer>();
        // Keeps the transform of every drawing of icon 5, in draw order.
        for (int k = 0; k < Phone.images.size(); k++)
            if (Phone.images.get(k) == Phone.canvas.iconImages[5])
                arrows.add(Phone.transforms.get(k));
        return arrows;
    }

    @Test
    public void job12InstructionsAndAboutScrollWithArrows() throws Exception {
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(-12);
        assertTrue(Phone.shown().contains("\nHow to play\n"));
        // At the top, one arrow is drawn, turned 180°. One line down, a mirrored arrow is added
        // before it.
        assertEquals(Arrays.asList(Sprite.TRANS_ROT180), arrows());
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.canvas.scrollOffset);
        assertFalse(Phone.shown().contains("How to play"));
        assertEquals(Arrays.asList(Sprite.TRANS_MIRROR, Sprite.TRANS_ROT180), arrows());
        Phone.press(Phone.UP, Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);

        Phone.press(Phone.UP, Phone.UP, Phone.LEFT_SOFT);
        Phone.waitForScreen(-14);
        assertTrue(Phone.shown().startsWith("RotateItApp\n"));
        Phone.press(Phone.DOWN);
        assertEquals(1, Phone.canvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);
    }

    @Test
    public void wrappedTextKeepsItsScrollWithinTheText() throws Exception {
        Phone.press(Phone.DOWN, Phone.LEFT_SOFT);
        Phone.waitForScreen(-12);
        // Painting clamps the offset: -3 becomes 0, and 1000 becomes the last offset. There the
        // page ends with the text's last line, only the mirrored arrow shows, and DOWN no longer
        // moves it.
        Phone.canvas.scrollOffset = -3;
        Phone.shown();
        assertEquals(0, Phone.canvas.scrollOffset);
        Phone.canvas.scrollOffset = 1000;
        String page = Phone.shown();
        int last = Phone.canvas.scrollOffset;
        assertTrue(page.endsWith("continue it.\n"));
        assertEquals(Arrays.asList(Sprite.TRANS_MIRROR), arrows());
        Phone.press(Phone.DOWN);
        Phone.shown();
        assertEquals(last, Phone.canvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);

        // a description that fits is never scrolled
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-9);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitForScreen(-10);
        // Screen -10 is the piece menu, reached from the mode menu -9. Its description fits, so
        // painting resets the offset from 2 to 0.
        Phone.canvas.scrollOffset = 2;
        assertTrue(Phone.shown().contains("28 triangles"));
        assertEquals(0, Phone.canvas.scrollOffset);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitForScreen(-1);
    }

    @Test
    public void stringTableEntriesCharactersAndMissingIndexes() {
        assertEquals("New game", Phone.canvas.getString(0));
        assertTrue(Phone.canvas.getString(11).contains(" \u00d7 the mode"));
        // A missing index comes back as a question mark followed by the number.
        assertEquals("?76", Phone.canvas.getString(76));
        // String 53 depends on the mode: under mode 4 it equals string 65, and under mode 1 it
        // mentions a clock.
        RotateItApp.gameMode = 4;
        assertEquals(Phone.canvas.getString(65), Phone.canvas.getString(53));
        RotateItApp.gameMode = 1;
        assertTrue(Phone.canvas.getString(53).contains("clock"));
    }

    @Test
    public void highScoresTakeTheFirstRankWithALowerScore() throws Exception {
        RotateItApp.totalScore = 5000;
        // Against the default table, 5000 returns 1 and sets selectedSlot to 2. Lower entries move
        // down, so 3000 ends up last and DAVE appears twice.
        assertEquals(1, Phone.app.insertHighscore());
        assertEquals(2, RotateItApp.selectedSlot);
        assertEquals(Arrays.asList("JACK", "KATE", "DAVE", "DAVE", "SEAN"), Arrays.asList(RotateItApp.highscoreNames));
        assertEquals(3000, RotateItApp.highscores[4]);
        // initHighscores restores the defaults, after which 1500 and 0 both return 0.
        Phone.call("initHighscores", new Class<?>[0]);
        RotateItApp.totalScore = 1500;
        assertEquals(0, Phone.app.insertHighscore());
        RotateItApp.totalScore = 0;
        assertEquals(0, Phone.app.insertHighscore());
        // Clears the slot set by the first insertion, as finishing name entry does.
        RotateItApp.selectedSlot = -1;
    }

    @Test
    public void imageBankDecodesPalettesAndDrawsTurnedSpritesAtTheScrollOffset() throws Exception {
        ImageBank bank = new ImageBank(Phone.app);
        // Sprite 0 is 2 × 1 with palette indices 0 and 1, sprite 1 is 1 × 1 of index 1, sprite 2
        // is never prepared, and sprite 3 is a 2 × 1 bar of indices 1 and 2.
        byte[] two = new byte[2 + 60];
        two[0] = 2;
        two[1] = 1;
        two[3] = 1;
        byte[] one = new byte[1 + 60];
        one[0] = 1;
        one[1] = 1;
        one[2] = 1;
        byte[] bar = {2, 1, 1, 2};
        bank.spriteData = new byte[][] {two, one, null, bar};
        bank.palettes = new byte[2][780];
        // Only colour 1 of set 1 is given a value, 10, 20, 200; colour 2 stays 0, 0, 0 and so
        // decodes to opaque black.
        bank.palettes[1][3] = 10;
        bank.palettes[1][4] = 20;
        bank.palettes[1][5] = (byte) 200;
        bank.loadImages();
        bank.prepareTile(0, 1);
        bank.prepareTile(1, 1);
        int[] pixels = new int[2];
        bank.imageSets[1][0].getRGB(pixels, 0, 2, 0, 0, 2, 1);
        assertEquals(0, pixels[0] >>> 24);
        assertEquals(0xff0a14c8, pixels[1]);

        int[] plain = new int[176 * 208];
        Arrays.fill(plain, 0xff305070);
        bank.backgroundImage = Image.createRGBImage(plain, 176, 208, false);
        // A 176 × 208 frame. With scroll (1000, 20), sprite 1 at (1160, 120) lands on (160, 100)
        // just below plain background, and the unprepared sprite 2 draws nothing.
        bank.setViewport(22, 26, 0);
        bank.setScroll(1000, 20);
        bank.advanceFrame();
        bank.drawSprite(1160, 120, 1, 1, 0);
        bank.drawSprite(1100, 120, 2, 1, 0);
        Image screen = Image.createImage(176, 208);
        bank.drawBackdrop(screen.getGraphics(), 0, 0);
        screen.getRGB(pixels, 0, 1, 160, 99, 1, 2);
        assertEquals(0xff305070, pixels[0]);
        assertEquals(0xff0a14c8, pixels[1]);

        // The game's transform code 1 is a quarter turn: the bar stands upright; 4 mirrors it.
        bank.prepareTile(3, 1);
        // The bar is drawn at (50, 40) turned upright, colour above black, and at (80, 40)
        // mirrored, black left of colour.
        bank.drawSprite(1050, 60, 3, 1, 1);
        bank.drawSprite(1080, 60, 3, 1, 4);
        bank.drawBackdrop(screen.getGraphics(), 0, 0);
        assertTrue(colours(screen, 50, 37, 1, 6).contains("CK"));
        assertTrue(colours(screen, 77, 40, 6, 1).contains("KC"));
    }

    /** The pixels of an area, row by row: C the test colour, K black, . anything else. */
    private static String colours(Image screen, int x, int y, int width, int height) {
        int[] pixels = new int[width * height];
        screen.getRGB(pixels, 0, width, x, y, width, height);
        StringBuilder seen = new StringBuilder();
        for (int pixel : pixels)
            seen.append(pixel == 0xff0a14c8 ? 'C' : pixel == 0xff000000 ? 'K' : '.');
        return seen.toString();
    }
}
