/*
 * Decodes palette-indexed sprite records into MIDP images and composes each game frame in an
 * off-screen image that is then copied to a screen Graphics. setViewport creates that image,
 * advanceFrame clears it and paints the background and HUD, drawSprite layers sprites shifted by
 * the position given to setScroll, and drawBackdrop copies the result out. loadImages must run
 * before prepareTile, and setViewport before any drawing call, since the arrays and the frame
 * start out null.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's renderer: it turns the sprite records into images and draws each game frame
 * off-screen (background, the HUD from RotateItApp.paintGame, then the board's sprites), which
 * GameCanvas copies onto the screen.
 */
public class ImageBank {
    /**
     * Per sprite: [0] width, [1] height, then width × height palette indices, one per pixel.
     */
    public byte[][] spriteData;
    /**
     * Two palettes of RGB triples; colour 0 is transparent.
     */
    public byte[][] palettes;
    /**
     * Indexed [palette set][sprite index]; a slot stays null until prepareTile fills it.
     */
    public Image[][] imageSets;
    /**
     * When null, advanceFrame leaves the frame plain black.
     */
    public Image backgroundImage;
    public short[] levelMap;
    public int mapWidth;
    public int mapHeight;
    public int pixelWidth;
    public int pixelHeight;
    private RotateItApp app;
    private Image frame;
    private Graphics frameGraphics;
    /**
     * Subtracted from world positions in drawSprite, so a sprite placed at the scroll position is
     * centred on the frame's top-left corner.
     */
    private int scrollX = 0;
    private int scrollY = 0;
    /**
     * The Sprite transform for each of the game's transform codes.
     */
    private static final int[] TRANSFORMS = {Sprite.TRANS_NONE, Sprite.TRANS_ROT90, Sprite.TRANS_ROT180, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT90, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT270};

    public ImageBank(RotateItApp app) {
        this.app = app;
    }

    public void loadImages() {
        // Two sets of 304 empty slots; calling this again discards every prepared image.
        imageSets = new Image[2][304];
    }

    /**
     * Decodes spriteData[index] with palettes[set] into imageSets[set][index].
     */
    public void prepareTile(int index, int set) {
        byte[] record = spriteData[index];
        byte[] palette = palettes[set];
        int width = record[0] & 0xff;
        int height = record[1] & 0xff;
        int[] argb = new int[width * height];
        for (int pixel = 0; pixel < argb.length; pixel++) {
            // The index times three points at that colour's RGB triple, so index 1 reads palette
            // bytes 3 to 5; index 0 leaves the pixel at 0, which is fully transparent.
            int colour = (record[2 + pixel] & 0xff) * 3;
            if (colour > 0)
                argb[pixel] = 0xff000000 | (palette[colour] & 0xff) << 16 | (palette[colour + 1] & 0xff) << 8 | (palette[colour + 2] & 0xff);
        }
        // processAlpha is true, so the zero pixels stay see-through.
        imageSets[set][index] = Image.createRGBImage(argb, width, height, true);
    }

    /**
     * Makes the off-screen frame, 8 pixels a tile. layer is not used.
     */
    public void setViewport(int widthTiles, int heightTiles, int layer) {
        // Example: 22 × 26 tiles give a 176 × 208 frame.
        frame = Image.createImage(widthTiles << 3, heightTiles << 3);
        frameGraphics = frame.getGraphics();
    }

    /**
     * Sets the world position of the frame's top-left corner.
     */
    public void setScroll(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /**
     * Begins a game frame: black, the chosen background centred, then the HUD.
     */
    public void advanceFrame() {
        frameGraphics.setColor(0);
        frameGraphics.fillRect(0, 0, frame.getWidth(), frame.getHeight());
        if (backgroundImage != null)
            frameGraphics.drawImage(backgroundImage, frame.getWidth() >> 1, frame.getHeight() >> 1, Graphics.HCENTER | Graphics.VCENTER);
        app.paintGame(frameGraphics);
    }

    /**
     * Draws a sprite centred on a world position. transform is the game's code: bits 0..1 the
     * number of quarter turns, bit 2 a left-right mirror. A sprite not prepared into that set is
     * skipped.
     */
    public void drawSprite(int x, int y, int frame, int set, int transform) {
        Image sprite = imageSets[set][frame];
        // Example: with scroll (1000, 20), a sprite at (1160, 120) is centred at (160, 100) on the
        // frame. A transform code outside 0 to 7 runs past the end of TRANSFORMS.
        if (sprite != null)
            frameGraphics.drawRegion(sprite, 0, 0, sprite.getWidth(), sprite.getHeight(), TRANSFORMS[transform], x - scrollX, y - scrollY, Graphics.HCENTER | Graphics.VCENTER);
    }

    public void drawBackdrop(Graphics g, int x, int y) {
        g.drawImage(frame, x, y, Graphics.TOP | Graphics.LEFT);
    }
}
