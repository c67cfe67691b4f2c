/*
 * Runs a tile-rotation puzzle game as a MIDlet. The board is a grid of cells, each holding
 * pieceSize tiles (3, 4 or 6), and neighbouring cells share tile slots; the player rotates the
 * tiles of the cell under the cursor, and a cell whose tiles all show one state is cleared,
 * refilled and scored. The constructor loads sprites and palettes into the ImageBank and shows
 * GameCanvas, and startApp launches run() on its own thread. run() walks the splash screens, then
 * a menu state machine keyed by screenState, then a round loop that spends at least 35 ms on each
 * frame. Within a frame, updateTiles advances tile timers and draws the tiles, updateEffects draws
 * and ages the 64-entry effect pool, a match scan starts clears, and input moves the cursor or
 * calls rotateCell. Most state lives in static fields that GameCanvas and ImageBank read when
 * painting, while persistState keeps settings, high scores, help flags and a saved game in one
 * record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;

/**
 * The MIDlet owns one game thread, created in the constructor. Every blocking wait below (splash
 * screens, menus, help and result screens) polls key flags and forces repaints inside that thread,
 * so startApp only has to start it and return.
 */
public class RotateItApp extends MIDlet implements Runnable {
    /**
     * Replaced at round start, on resume from pause and on each track change, and the old player
     * is closed first. Only the title music and advanceTransition call start, so creating a player
     * here does not play it.
     */
    public static Player musicPlayer;
    /**
     * viewWidthTiles and viewHeightTiles are set to 22 and 26 in run. Shifted left by 3 they give
     * the 176 by 208 pixel area that paintGame uses, and shifted left by 2 they give the point
     * (88, 104) around which cellScreenX and cellScreenY centre the board.
     */
    public static int viewWidthTiles;
    /**
     * Frames left of the pause item's effect. While it is above zero, timeLeft does not count down
     * and the mode-4 meter does not drain; the round loop lowers it by one each frame, and a
     * matched type-2 effect sets it to 225.
     */
    public static int pauseTimer = 0;
    /**
     * Cursor animation counter. The round loop adds one per frame and wraps it at 8, so the cursor
     * sprite is 248 + animPhase / 2 (248 to 251). rotateCell sets it to 8 after the cursor has
     * been drawn, so the next three frames step it to 9, 10 and 11 and show sprites 252, 253 and
     * 253 before it wraps at 12.
     */
    public static int animPhase = 0;
    public static int viewHeightTiles;
    /**
     * Score meter from 0 to 100, clamped at both ends wherever it changes. paintGame draws one
     * fill image per point, and reaching 100 ends a normal round in modes 1 and 2.
     */
    public static int pressureMeter = 0;
    /**
     * 0 means no background image, and 1 to 5 load /BG_n.png. The options menu cycles it modulo 6,
     * and it is persisted.
     */
    public static int backgroundIndex = 0;
    /**
     * High-score row whose name is being edited on screen -13, or -1 when no row is being edited.
     * insertHighscore sets it, and confirming the name resets it.
     */
    public static int selectedSlot = -1;
    /**
     * Scroll origin added to every sprite position. run fixes it at (1960, 24) before the menus,
     * and it is passed to renderer.setScroll each time a game starts.
     */
    public int originX = 0;
    public int originY = 0;
    /**
     * One entry per cell in row-major order, giving the index in cellTileSlots of the cell's first
     * tile, which is cell * pieceSize. A negative value marks a cell that drawing, matching and
     * cursor moves leave out. markCenterCells creates these, and code that must still read such a
     * cell uses Math.abs.
     */
    private static int[] cellStarts;
    /**
     * Holds pieceSize consecutive entries per cell, each the tileStates index of one tile.
     * Neighbouring cells list the same slot where they share a tile, so rotating or clearing one
     * cell also changes what its neighbours show.
     */
    private static int[] cellTileSlots;
    /**
     * Sprite id for each tile slot. It is a base for the piece size (0 for 4, 56 for 3, 152 for 6)
     * plus a colour from 0 to 3. Adding 4 more gives the variant, which scores as flipped and
     * blinks when drawn.
     */
    private static int[] tileStates;
    /**
     * Per-slot animation clock, where 0 means idle. rotateCell sets -3 and updateTiles counts it
     * up to 0, hiding the tile meanwhile. A clear starts at 1; drawTiles then jumps it to 20,
     * updateTiles gives the tile a new state at 21, and past 35 the timer returns to 0 and the
     * meter is updated.
     */
    private static int[] tileTimers;
    /**
     * Tiles per cell: 3, 4 or 6, picked on screen -10 or restored from savedState. It chooses the
     * board layout, the sprite base and every per-shape drawing branch.
     */
    public static int pieceSize;
    /**
     * currentTrack picks the music file "<n>.mid" and runs from 0 to tracksUnlocked.
     * transitionTimer rises by 2 per frame up to 40, and only at 40 is the player started or a
     * track change accepted.
     */
    public static byte currentTrack = 0;
    public static byte transitionTimer = 0;
    /**
     * Number of extra music tracks earned, from 0 to 5, and persisted. Loading the record also
     * selects the highest of these as the current track.
     */
    public static byte tracksUnlocked = 0;
    /**
     * Saved game for the continue option: [0] levels finished, [1] pieceSize, [2] total score, [3]
     * game mode. It is written at the start of each level after the first, except in mode 4, and
     * [0] > 0 means a save exists. Its length is part of the persisted record layout.
     */
    public static int[] savedState;
    /**
     * Pixel x of the letter being edited in a high-score name. It starts at 60 and moves by the
     * font width of each letter stepped over.
     */
    public int textCursorX = 60;
    /**
     * Frame and meter images drawn by paintGame, loaded near the end of showSplashScreens.
     */
    private static Image bottomImage,
            bottomFillImage,
            soundtrackAnim,
            topImage,
            topFillImage,
            topGlow1,
            topGlow2,
            topGlow3,
            verticalFillImage,
            verticalMoveImage;
    /**
     * Board size: 25 cells in 5 rows and 5 columns for pieceSize 4 and 6, or 28 cells in 4 rows
     * and 7 columns for pieceSize 3. It is set when a game starts, before the first buildBoard of
     * that game.
     */
    public static int cellCount;
    public static int rowCount;
    public static int colCount;
    /**
     * Mostly the count of tile slots with a non-zero timer, so 0 means the board is still. The
     * round loop also reuses it as a temporary blocker count before a rotation or a track change.
     */
    public static byte animatingTiles = 0;
    public static int cursorRow = 0;
    public static int cursorCol = 0;
    public Random random;
    /**
     * A non-zero value unlocks game modes 2 and 4 on screen -9. It is set to 2 when a normal
     * mode-1 level starts with more than 4000 points, and it is persisted.
     */
    public static byte bonusState = 0;
    public static int totalScore = 0;
    /**
     * 1, 2 or 4, chosen on screen -9. Besides selecting rules (mode 2 is timed, and mode 4 starts
     * at half meter and drains over time), it multiplies every score term.
     */
    public static int gameMode = 1;
    /**
     * 0 for a normal level; 1 and 2 are the special rounds. Round type 1 masks the board centre
     * and is won when the tiles around it all match. Round type 2 gives one colour the variant
     * state, moves that colour periodically, and lets aligned tiles lower the meter instead of
     * raising it.
     */
    public static int roundType = 0;
    /**
     * Colour from 0 to 3 whose tiles get the +4 variant in round type 2. The round loop moves it
     * to another colour at fixed frame intervals.
     */
    public static int specialTileIndex = 0;
    /**
     * Frames remaining. The round loop takes one per frame unless paused, and each live type-9
     * effect takes one more. Only mode 2 and the special rounds end when it reaches 0.
     */
    public static long timeLeft = 0L;
    public static int levelNumber = 0;
    /**
     * Frames an effect lives before updateEffects removes it. It is also the base of the spawn
     * period: a new effect appears when timeLeft is a multiple of tileLifetime + 75, which is 375.
     */
    private static int tileLifetime = 300;
    /**
     * 64 effect entries of five ints: type (0 means free), parameter, row and column (pixel x and
     * y for type 11), and age in frames.
     */
    private static int[][] effects;
    /**
     * Tile states of the last rotated cell, taken after the rotation. The type-10 effect reads
     * them to draw the tiles in motion.
     */
    private static int[] pieceSpriteIds;
    /**
     * Free entry indexes kept as a ring. Allocation reads at effectWritePos and release writes at
     * effectReadPos, both masked to 0 to 63, so the number of live entries is effectWritePos -
     * effectReadPos.
     */
    private static byte[] freeEffectSlots;
    private static int effectWritePos = 0;
    private static int effectReadPos = 0;
    /**
     * Level map size in tiles, read from the level file as powers of two.
     */
    private static int gridWidth;
    public static int gridHeight;
    /**
     * Counts the frames after a round-type-1 win is detected, and the round ends at 15. While it
     * is non-zero, rotations and track changes are refused.
     */
    public static int winTimer;
    private static short[] mapData;
    public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /**
     * Persisted. When false, no music player is started and the track key does nothing.
     */
    public boolean soundEnabled;
    /**
     * Set in round type 2 when the special colour is due to move. The move waits for a still
     * board, and rotations and track changes are refused until it happens.
     */
    public boolean rotationPending;
    /**
     * Per-round scoring tallies, reset at each level. At round end the score gains 5 per aligned
     * tile, 10 per flipped tile, 50 per bonus item and 250 per bonus tile, each multiplied by
     * gameMode.
     */
    public static int alignedTiles = 0;
    public static int flippedTiles = 0;
    public static int bonusCount = 0;
    public static int bonusTiles = 0;
    private static Thread gameThread;
    private static ImageBank renderer;
    private static GameCanvas canvas;
    /**
     * Cycles from 0 to 4, once per updateTiles call. On steps 3 and 4 variant tiles are drawn as
     * their plain colour, so they blink for two frames in every five.
     */
    public byte animStep = 0;
    /**
     * The flippedTiles and alignedTiles values already added to the meter, so updateTiles adds
     * only the difference.
     */
    public int lastFlipped = 0;
    public int lastAligned = 0;
    private boolean started;
    public static int[] highscores;
    public static String[] highscoreNames;
    /**
     * Set to 12 when the track key is pressed while no track has been unlocked.
     */
    public static byte messageTimer = 0;
    public int soundStatus = 0;
    /**
     * Cursor on whichever menu is shown. It is reset to 0 each time the menus are entered, but not
     * between menu screens.
     */
    public int menuCursor = 0;
    /**
     * Chooses what the canvas paints and which loop in run handles input. Negative values are
     * splash and menu screens, 29 is play, and 30 continues a save. 31 and 36 are the pause menu
     * and its quit confirmation, 32 to 35 are round results, 41 to 55 are messages and help
     * screens, and 6 and 7 are confirmations.
     */
    public int screenState;
    /**
     * One counter per help screen. Entries 0 to 8 belong to effect types 1 to 9, and entries 9 and
     * 10 are checked for round types 1 and 2; a non-zero entry means the screen was already shown.
     * Persisted.
     */
    public int[] helpSeen = new int[11];
    /**
     * lastMeter trails pressureMeter: after the meter changes, paintGame shows a glow for 12
     * frames, counted in meterFrames, and then copies the new value. The round loop tests
     * lastMeter, so a full meter ends the round only after the glow has played.
     */
    public int lastMeter;
    public int meterFrames;

    /**
     * Called at the start of every level, so the end-of-round score and the track-unlock
     * projection count only this round's clears.
     */
    private void resetRoundCounters() {
        alignedTiles = 0;
        flippedTiles = 0;
        bonusCount = 0;
        bonusTiles = 0;
        lastFlipped = 0;
        lastAligned = 0;
    }

    /**
     * Builds the masked centre for round type 1 by making cell starts negative. center is the
     * middle cell: 2 * 7 + 3 = 17 on the 4 by 7 board and 2 * 5 + 2 = 12 on 5 by 5. Negating works
     * because buildBoard has just made every start except the first positive.
     */
    private void markCenterCells() {
        int center = (rowCount >> 1) * colCount + (colCount >> 1);
        // Four cells: the centre, its left and right neighbours, and the cell above.
        if (pieceSize == 3) {
            cellStarts[center] *= -1;
            cellStarts[center - 1] *= -1;
            cellStarts[center + 1] *= -1;
            cellStarts[center - colCount] *= -1;
        }
        // A solid block of colCount - 2 by rowCount - 2 cells starting at cell (1, 1), set to -1
        // rather than negated. On the 5 by 5 board that is cells 6 to 8, 11 to 13 and 16 to 18,
        // which leaves a one-cell ring around it for the win test in updateTiles.
        if (pieceSize == 4) {
            center = colCount + 1;
            for (int row = 0; row < colCount - 2; row++)
                for (int col = 0; col < rowCount - 2; col++)
                    cellStarts[center + row + col * colCount] = -1;
        }
        // Seven cells: the centre with its left and right neighbours, the two cells above starting
        // at the centre column, and the two cells below.
        if (pieceSize == 6) {
            cellStarts[center] *= -1;
            cellStarts[center + 1] *= -1;
            cellStarts[center - 1] *= -1;
            cellStarts[center - colCount] *= -1;
            cellStarts[center - colCount + 1] *= -1;
            cellStarts[center + colCount] *= -1;
            cellStarts[center + colCount + 1] *= -1;
        }
    }

    /**
     * Drops the old pool before allocating, so both pools are not held at once, then fills the
     * free ring with every index from 0 to 63. It runs when a board is built and when a game or
     * level starts, and it removes every running effect.
     */
    private void resetEffects() {
        effects = null;
        freeEffectSlots = null;
        System.gc();
        effects = new int[64][5];
        freeEffectSlots = new byte[64];
        for (int slot = 0; slot < 64; slot++)
            freeEffectSlots[slot] = (byte) slot;
        effectWritePos = 0;
        effectReadPos = 0;
    }

    public void showMessage(String message) {}

    public void queueEffectAt(int type, int x, int y) {
        queueEffect(type, x, y, 0);
    }

    /**
     * Adds an effect if fewer than 64 are live, taking the next free index from the ring. Some
     * types are refused by rule: type 9 outside mode 2, type 2 in mode 1, type 3 always, and type
     * 5 once 10 are present. The first time a type from 1 to 9 appears, play switches to its help
     * screen; the first type 4, for example, sets screenState 50 and helpSeen[3] to 1.
     */
    public void queueEffect(int type, int x, int y, int param) {
        if (effectWritePos < 64 + effectReadPos) {
            if (type == 9 && gameMode != 2)
                return;
            if (type == 2 && gameMode == 1)
                return;
            if (type == 3)
                return;
            // Counts every pool entry of type 5. Removed entries have type 0, so only live ones
            // are counted.
            if (type == 5) {
                int count = 0;
                for (int slot = 0; slot < effects.length; slot++)
                    if (effects[slot][0] == type)
                        count++;
                if (count >= 10)
                    return;
            }
            if (type >= 1 && type <= 9) {
                // first appearance of an item type shows its help screen
                screenState = 47 + (type - 1);
                // helpSeen[type - 1] records that the screen was shown. The run loop waits on
                // screens 47..55 for confirm, and a type already seen goes straight back to state
                // 29.
                if (helpSeen[screenState - 47] > 0) {
                    screenState = 29;
                } else {
                    helpSeen[screenState - 47]++;
                }
            }
            // The write position is masked to the ring size, so position 65 uses
            // freeEffectSlots[1]. The age starts at 0 for updateEffects.
            int[] entry = effects[freeEffectSlots[effectWritePos++ & 0x3f]];
            entry[0] = type;
            entry[1] = param;
            entry[2] = x;
            entry[3] = y;
            entry[4] = 0;
        }
    }

    /**
     * Rotates the tile states of the cursor's cell one step around its slots. Slot j takes the
     * state of slot j - 1 and the first slot takes the last, so states [a, b, c, d] become [d, a,
     * b, c]. Because slots are shared, the neighbouring cells change too.
     */
    private void rotateCell() {
        animPhase = 8;
        int idx = cursorRow * colCount + cursorCol;
        int[] colors = new int[pieceSize];
        int[] slots = new int[pieceSize];
        int start = cellStarts[idx];
        for (int j = 0; j < pieceSize; j++) {
            slots[j] = cellTileSlots[start + j];
            colors[j] = tileStates[slots[j]];
        }
        for (int j = pieceSize - 1; j > 0; j--)
            tileStates[slots[j]] = colors[j - 1];
        tileStates[slots[0]] = colors[pieceSize - 1];
        // Snapshots the new states for the type-10 effect, which the caller queues just before
        // this call. For pieceSize 3 and 6 a variant state is moved 4 further before that effect
        // adds its own sprite offsets. The -3 timers hide these tiles for the next two frames,
        // while the effect draws its two poses.
        for (int j = 0; j < pieceSize; j++) {
            pieceSpriteIds[j] = tileStates[slots[j]];
            if (pieceSize == 3 && (pieceSpriteIds[j] - 56) >= 4)
                pieceSpriteIds[j] += 4;
            if (pieceSize == 6 && (pieceSpriteIds[j] - 152) >= 4)
                pieceSpriteIds[j] += 4;
            tileTimers[slots[j]] = -3;
        }
    }

    /**
     * Returns a tile state. The colour is (nextInt() % 10) & 3, which stays between 0 and 3 even
     * for a negative remainder because the mask keeps only the low two bits; fixed replaces it
     * when fixed is 0 or more. Round type 2 turns the special colour into its +4 variant, then the
     * piece-size base is added, so pieceSize 3 with fixed 2 gives 58.
     */
    public int randomTileState(int fixed) {
        int state = Math.abs(random.nextInt() % 10 & 3);
        if (fixed > -1)
            state = fixed;
        if (roundType == 2 && state == specialTileIndex)
            state += 4;
        return state + (pieceSize == 4 ? 0 : (pieceSize == 3 ? 56 : 152));
    }

    /**
     * Frees an entry. Type 0 makes every loop skip it, and the index goes back into the ring at
     * the release position for later reuse.
     */
    private static void removeEffect(int index) {
        effects[index][0] = 0;
        freeEffectSlots[effectReadPos++ & 0x3f] = (byte) index;
    }

    /**
     * Draws and ages every live effect once per frame, after the tiles so that effects appear on
     * top. Board effects (types below 10) are placed at the cell centre plus the pieceXOffset and
     * pieceYOffset nudge. Most animate with age >> 1, so each sprite frame shows for two frames,
     * and they expire once their age passes tileLifetime.
     */
    private void updateEffects() {
        for (int idx = 0; idx < 64; idx++) {
            int[] fx = effects[idx];
            if (fx[0] == 0)
                continue;
            int cellX = cellScreenX(fx[2], fx[3]), cellY = cellScreenY(fx[2], fx[3]);
            if (fx[0] < 10) {
                cellX = pieceXOffset(cellScreenX(fx[2], fx[3]), fx[2], fx[3]);
                cellY = pieceYOffset(cellScreenY(fx[2], fx[3]), fx[2], fx[3]);
            }
            // Type 5 has no age limit, so only a match on its cell removes it. It alternates
            // sprites 287 and 288 every two frames.
            if (fx[0] == 5) {
                fx[4]++;
                int frame = 287 + ((fx[4] >> 1) & 1);
                renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
            } else if (fx[0] == 7) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else if (fx[4] >= tileLifetime - 10) {
                    if (fx[4] == tileLifetime - 5) {
                        pressureMeter -= 10;
                        if (pressureMeter < 0)
                            pressureMeter = 0;
                    }
                    int frame = 301 + (fx[4] >> 1) % 3;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                } else {
                    int frame = 297 + (fx[4] >> 1) % 3;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 9) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    timeLeft -= 1L;
                    int frame = 289 + (fx[4] >> 1) % 8;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 1) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    int frame = 262 + ((fx[4] >> 1) & 3);
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 2) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    int frame = 279 + (fx[4] >> 1) % 8;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 3) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    int frame = 273 + (fx[4] >> 1) % 6;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 4) {
                fx[4]++;
                if (fx[4] == tileLifetime) {
                    removeEffect(idx);
                } else if (fx[4] == tileLifetime + 30) {
                    removeEffect(idx);
                    buildBoard();
                } else if (fx[4] < tileLifetime) {
                    int frame = 266 + ((fx[4] >> 1) & 3);
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 8) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    int frame = 254 + (fx[4] >> 1) % 8;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 6) {
                if (fx[4]++ > tileLifetime) {
                    removeEffect(idx);
                } else {
                    int frame = 270 + (fx[4] >> 1) % 3;
                    renderer.drawSprite(originX + cellX, originY + cellY, frame, 0, 0);
                }
            } else if (fx[0] == 11) {
                if (fx[4]++ > 10) {
                    removeEffect(idx);
                } else {
                    renderer.drawSprite(originX + fx[2], originY + (fx[3] += 3 * fx[4]), fx[1], 1, 0);
                }
            } else if (fx[0] == 10) {
                cellX += 12;
                if (pieceSize != 4)
                    cellY += 12;
                if (fx[4]++ > 2) {
                    removeEffect(idx);
                } else if (fx[4] < 2) {
                    if (pieceSize == 4) {
                        renderer.drawSprite(originX + cellX - 24, originY + cellY - 2, pieceSpriteIds[1] + 8, 1, 1);
                        renderer.drawSprite(originX + cellX - 6, originY + cellY - 9, pieceSpriteIds[2] + 8, 1, 0);
                        renderer.drawSprite(originX + cellX + 1, originY + cellY + 9, pieceSpriteIds[3] + 8, 1, 1);
                        renderer.drawSprite(originX + cellX - 18, originY + cellY + 17, pieceSpriteIds[0] + 8, 1, 0);
                    } else if (pieceSize == 3) {
                        // For pieceSize 3, cells with an even index and cells with an odd index
                        // use opposite layouts, matching the parity test in drawTiles.
                        int cell = fx[2] * colCount + fx[3];
                        if ((cell % 2) == 0) {
                            int sprite = pieceSpriteIds[2] + 72 - 56 + 4;
                            renderer.drawSprite(originX + cellX - 7 + 3, originY + cellY - 15 + 10, sprite, 1, 0);
                            sprite = pieceSpriteIds[0] + 72 - 56;
                            renderer.drawSprite(originX + cellX - 17, originY + cellY - 1 + 6, sprite, 1, 0);
                            sprite = pieceSpriteIds[1] + 72 - 56 - 8;
                            renderer.drawSprite(originX + cellX - 17, originY + cellY - 22 + 7, sprite, 1, 1);
                        } else {
                            int sprite = pieceSpriteIds[1] + 72 - 56 + 4;
                            renderer.drawSprite(originX + cellX - 25, originY + cellY - 11 + 4 - 11, sprite, 1, 0);
                            sprite = pieceSpriteIds[2] + 72 - 56;
                            renderer.drawSprite(originX + cellX - 6, originY + cellY - 20 + 4 - 11, sprite, 1, 0);
                            sprite = pieceSpriteIds[0] + 72 - 56 - 8;
                            renderer.drawSprite(originX + cellX - 6, originY + cellY - 2 + 4 - 11, sprite, 1, 1);
                        }
                    } else if (pieceSize == 6) {
                        int sprite = pieceSpriteIds[3] - 152 + 168 + 4;
                        renderer.drawSprite(originX + cellX - 2 + 1, originY + cellY - 19 - 1, sprite, 1, 1);
                        sprite = pieceSpriteIds[0] - 152 + 168 + 4;
                        renderer.drawSprite(originX + cellX - 20, originY + cellY - 2, sprite, 1, 1);
                        sprite = pieceSpriteIds[4] - 152 + 168;
                        renderer.drawSprite(originX + cellX + 1 + 1, originY + cellY - 7, sprite, 1, 0);
                        sprite = pieceSpriteIds[1] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 25, originY + cellY - 14 - 1, sprite, 1, 0);
                        sprite = pieceSpriteIds[2] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 14, originY + cellY - 22 - 2, sprite, 1, 7);
                        sprite = pieceSpriteIds[5] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 8, originY + cellY + 2, sprite, 1, 7);
                    }
                } else if ((fx[4] >= 2) & (fx[4] < 3)) {
                    if (pieceSize == 4) {
                        renderer.drawSprite(originX + cellX - 17, originY + cellY - 3 - 6, pieceSpriteIds[1] + 16, 1, 1);
                        renderer.drawSprite(originX + cellX - 3 + 3, originY + cellY - 9 + 7, pieceSpriteIds[2] + 16, 1, 0);
                        renderer.drawSprite(originX + cellX - 7, originY + cellY + 9 + 7, pieceSpriteIds[3] + 16, 1, 1);
                        renderer.drawSprite(originX + cellX - 15 - 9, originY + cellY + 16 - 7, pieceSpriteIds[0] + 16, 1, 0);
                    } else if (pieceSize == 3) {
                        int cell = fx[2] * colCount + fx[3];
                        if ((cell % 2) == 0) {
                            int sprite = pieceSpriteIds[0] + 72 - 56 + 4;
                            renderer.drawSprite(originX + cellX - 25, originY + cellY - 11 + 4, sprite, 1, 0);
                            sprite = pieceSpriteIds[1] + 72 - 56;
                            renderer.drawSprite(originX + cellX - 6, originY + cellY - 20 + 4, sprite, 1, 0);
                            sprite = pieceSpriteIds[2] + 72 - 56 - 8;
                            renderer.drawSprite(originX + cellX - 6, originY + cellY - 2 + 4, sprite, 1, 1);
                        } else {
                            int sprite = pieceSpriteIds[2] + 72 - 56 + 4;
                            renderer.drawSprite(originX + cellX - 7 + 3, originY + cellY - 15 + 10 - 11, sprite, 1, 0);
                            sprite = pieceSpriteIds[0] + 72 - 56;
                            renderer.drawSprite(originX + cellX - 17, originY + cellY - 1 + 6 - 11, sprite, 1, 0);
                            sprite = pieceSpriteIds[1] + 72 - 56 - 8;
                            renderer.drawSprite(originX + cellX - 17, originY + cellY - 22 + 7 - 11, sprite, 1, 1);
                        }
                    } else if (pieceSize == 6) {
                        int sprite = pieceSpriteIds[4] - 152 + 168 + 4;
                        renderer.drawSprite(originX + cellX - 3 + 2, originY + cellY - 3, sprite, 1, 0);
                        sprite = pieceSpriteIds[1] - 152 + 168 + 4;
                        renderer.drawSprite(originX + cellX - 23 + 2, originY + cellY - 21, sprite, 1, 0);
                        sprite = pieceSpriteIds[3] - 152 + 168;
                        renderer.drawSprite(originX + cellX + 2, originY + cellY - 17, sprite, 1, 4);
                        sprite = pieceSpriteIds[0] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 25 + 1, originY + cellY - 7, sprite, 1, 4);
                        sprite = pieceSpriteIds[2] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 10 + 2, originY + cellY - 24, sprite, 1, 1);
                        sprite = pieceSpriteIds[5] - 152 + 168;
                        renderer.drawSprite(originX + cellX - 14, originY + cellY + 2, sprite, 1, 3);
                    }
                }
            }
        }
    }

    /**
     * With repeat set, it rerolls complete cells until a full pass finds none, then returns false.
     * Without repeat, it changes nothing and returns true only when no cell is complete.
     * buildBoard uses the repeating form, so a new board starts with no finished cell.
     */
    private boolean resolveAllMatches(boolean repeat) {
        if (repeat) {
            while (checkMatches(true));
            return false;
        }
        return checkMatches(false);
    }

    /**
     * A cell is complete when each of its other pieceSize - 1 tiles equals its first tile, and
     * masked cells (negative start) are ignored. With apply set, each complete cell gets fresh
     * random tiles; because neighbours share slots, that can complete or break other cells, which
     * is why the caller repeats the pass.
     */
    private boolean checkMatches(boolean apply) {
        boolean found = false;
        for (int cell = 0; cell < cellStarts.length; cell++) {
            int start = cellStarts[cell];
            if (start < 0)
                continue;
            int same = 0;
            for (int k = start + 1; k < start + pieceSize; k++)
                if (tileStates[cellTileSlots[start]] == tileStates[cellTileSlots[k]])
                    same++;
            if (same == pieceSize - 1) {
                if (!apply)
                    return false;
                for (int k = start; k < start + pieceSize; k++)
                    tileStates[cellTileSlots[k]] = randomTileState(-1);
                found = true;
            }
        }
        if (!apply)
            return true;
        return found;
    }

    /**
     * Starts the clear of a connected run of same-state tiles, beginning at entry cell of
     * cellTileSlots, where cell / pieceSize is the board cell and cell % pieceSize is the tile
     * within it. It first walks forward and backward around the cell while tiles keep the state,
     * recursing into other cells that share those slots. Then it starts the tile's own clear timer
     * and checks matching tiles of adjacent cells by geometry, for pieceSize 4 and 3. An index off
     * the board throws, and the catch quietly ends that branch.
     */
    private void propagateColor(int cell, int color) {
        showMessage("p");
        try {
            // next and prev list the other positions in ring order. For pieceSize 4, group 7 and
            // pos 1, next is 30, 31, 28 and prev is 28, 31, 30.
            int group = cell / pieceSize;
            int[] prev = new int[pieceSize - 1];
            int[] next = new int[pieceSize - 1];
            int pos = cell % pieceSize;
            for (int k = 0; k < next.length; k++) {
                next[k] = (pos + k + 1) % pieceSize;
                next[k] += group * pieceSize;
            }
            for (int k = 0; k < prev.length; k++) {
                prev[k] = (pos - 1 - k);
                if (prev[k] < 0)
                    prev[k] += pieceSize;
                prev[k] += group * pieceSize;
            }
            // A tile of another state stops the walk in that direction, so tiles beyond it are not
            // visited even when they match.
            boolean nextBlocked = false;
            for (int step = 0; step < next.length; step++)
                if (!nextBlocked)
                    if (tileStates[cellTileSlots[next[step]]] == color) {
                        for (int t = 0; t < cellTileSlots.length; t++)
                            if (cellTileSlots[t] == cellTileSlots[next[step]] && t / pieceSize != group) {
                                propagateColor(t, color);
                            }
                    } else {
                        nextBlocked = true;
                    }
            boolean prevBlocked = false;
            for (int t = 0; t < prev.length; t++) {
                if (!prevBlocked) {
                    if (tileStates[cellTileSlots[prev[t]]] == color) {
                        for (int k = 0; k < cellTileSlots.length; k++)
                            if (cellTileSlots[k] == cellTileSlots[prev[t]] && k / pieceSize != group) {
                                propagateColor(k, color);
                            }
                        continue;
                    }
                    prevBlocked = true;
                }
            }
            // A tile whose timer is already positive is already clearing, and the neighbour search
            // below is skipped for it; otherwise the increment starts its clear just as a normal
            // match would.
            if (tileTimers[cellTileSlots[cell]] > 0)
                return;
            tileTimers[cellTileSlots[cell]]++;
            int col = group % colCount;
            int row = group / colCount;
            // For pieceSize 4, odd positions (1 and 3) look left and right along the row and into
            // the next row, and even positions look up and down and to the side. The position
            // numbers follow the sharing in buildBoard: position 0 of a cell is position 2 of its
            // left neighbour, and position 1 is position 3 of the cell above.
            if (pieceSize == 4) {
                if ((pos & 1) == 1) {
                    if (col > 0 && color == tileStates[cellTileSlots[(group - 1) * pieceSize + pos]])
                        propagateColor((group - 1) * pieceSize + pos, color);
                    if (col < colCount - 1 && color == tileStates[cellTileSlots[(group + 1) * pieceSize + pos]])
                        propagateColor((group + 1) * pieceSize + pos, color);
                    if (row > 0 && pos == 1) {
                        if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize + pos - 1]])
                            propagateColor((group - colCount) * pieceSize + pos - 1, color);
                        if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize + pos + 1]])
                            propagateColor((group - colCount) * pieceSize + pos + 1, color);
                    }
                    if (row < rowCount - 1 && pos == 3) {
                        if (color == tileStates[cellTileSlots[(group + colCount) * pieceSize + pos - 1]])
                            propagateColor((group + colCount) * pieceSize + pos - 1, color);
                        if (color == tileStates[cellTileSlots[(group + colCount) * pieceSize]])
                            propagateColor((group + colCount) * pieceSize, color);
                    }
                } else {
                    if (row > 0 && color == tileStates[cellTileSlots[(group - colCount) * pieceSize + pos]])
                        propagateColor((group - colCount) * pieceSize + pos, color);
                    if (row < rowCount - 1 && color == tileStates[cellTileSlots[(group + colCount) * pieceSize + pos]])
                        propagateColor((group + colCount) * pieceSize + pos, color);
                    if (col > 0 && pos == 0) {
                        if (color == tileStates[cellTileSlots[(group - 1) * pieceSize + pos + 1]])
                            propagateColor((group - 1) * pieceSize + pos + 1, color);
                        if (color == tileStates[cellTileSlots[(group - 1) * pieceSize + pos + 3]])
                            propagateColor((group - 1) * pieceSize + pos + 3, color);
                    }
                    if (col < colCount - 1 && pos == 2) {
                        if (color == tileStates[cellTileSlots[(group + 1) * pieceSize + pos - 1]])
                            propagateColor((group + 1) * pieceSize + pos - 1, color);
                        if (color == tileStates[cellTileSlots[(group + 1) * pieceSize + pos + 1]])
                            propagateColor((group + 1) * pieceSize + pos + 1, color);
                    }
                }
            } else if (pieceSize == 3) {
                if (pos == 0 && (group & 1) == 0) {
                    if (row < rowCount - 1 && color == tileStates[cellTileSlots[(group + colCount) * pieceSize + pos]])
                        propagateColor((group + colCount) * pieceSize + pos, color);
                    if (col < colCount - 1 && color == tileStates[cellTileSlots[(group + 1) * pieceSize + pos + 1]])
                        propagateColor((group + 1) * pieceSize + pos + 1, color);
                    if (row > 0) {
                        if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize + 2]])
                            propagateColor((group - colCount) * pieceSize + 2, color);
                        if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize]])
                            propagateColor((group - colCount) * pieceSize, color);
                    }
                    if (col > 0) {
                        if (color == tileStates[cellTileSlots[(group + colCount - 1) * pieceSize]])
                            propagateColor((group + colCount - 1) * pieceSize, color);
                        if (color == tileStates[cellTileSlots[(group + colCount - 1) * pieceSize + 1]])
                            propagateColor((group + colCount - 1) * pieceSize + 1, color);
                    }
                }
                if (pos == 1)
                    if ((group & 1) == 0) {
                        if (row < rowCount - 1 && color == tileStates[cellTileSlots[(group + colCount) * pieceSize + 2]])
                            propagateColor((group + colCount) * pieceSize + 2, color);
                        if (col > 0 && color == tileStates[cellTileSlots[(group - 1) * pieceSize + 1]])
                            propagateColor((group - 1) * pieceSize + 1, color);
                        if (row > 0) {
                            if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize]])
                                propagateColor((group - colCount) * pieceSize, color);
                            if (color == tileStates[cellTileSlots[(group - colCount) * pieceSize + 2]])
                                propagateColor((group - colCount) * pieceSize + 2, color);
                        }
                        if (col < colCount - 1) {
                            if (color == tileStates[cellTileSlots[(group + colCount) * pieceSize + 2]])
                                propagateColor((group + colCount) * pieceSize + 2, color);
                            if (color == tileStates[cellTileSlots[(group + colCount + 1) * pieceSize + 1]])
                                propagateColor((group + colCount + 1) * pieceSize + 1, color);
                        }
                    } else {
                        if (col < colCount - 1 && color == tileStates[cellTileSlots[(group + 2) * pieceSize + pos]])
                            propagateColor((group + 2) * pieceSize + pos, color);
                        if (col > 0 && color == tileStates[cellTileSlots[(group - 2) * pieceSize + pos]])
                            propagateColor((group - 2) * pieceSize + pos, color);
                    }
                if (pos == 2 && (group & 1) == 0) {
                    if (col < colCount - 1 && color == tileStates[cellTileSlots[(group + 2) * pieceSize + pos]])
                        propagateColor((group + 2) * pieceSize + pos, color);
                    if (col > 0 && color == tileStates[cellTileSlots[(group - 2) * pieceSize + pos]])
                        propagateColor((group - 2) * pieceSize + pos, color);
                }
            }
        } catch (Exception e) {
            return;
        }
        return;
    }

    /**
     * Reads a level map. Two unsigned bytes are size exponents, so a byte of 5 gives 1 << 5 = 32
     * tiles, or 256 pixels; then come width * height big-endian shorts. mapData and
     * renderer.levelMap end up as the same array, and both references are cleared first so the old
     * map can be collected before the new one is allocated.
     */
    private void loadLevel(DataInputStream stream) throws IOException {
        mapData = null;
        renderer.levelMap = null;
        gridWidth = (short) (1 << stream.readUnsignedByte());
        gridHeight = (short) (1 << stream.readUnsignedByte());
        renderer.mapWidth = gridWidth;
        renderer.mapHeight = gridHeight;
        renderer.pixelWidth = gridWidth << 3;
        renderer.pixelHeight = gridHeight << 3;
        renderer.levelMap = mapData = readShorts(stream, gridWidth * gridHeight);
    }

    /**
     * Assets are loaded and the thread is created here, but the thread only starts in startApp.
     */
    public RotateItApp() {
        loadAssets();
        gameThread = new Thread(this);
    }

    /**
     * Loads the 304 sprites from /spr. Each is stored as a width byte, a height byte and then
     * width * height + 58 more bytes, and is kept in an array whose bytes 0 and 1 hold the width
     * and height that spriteWidth and spriteHeight read. Two 780-byte palettes follow from /pal. A
     * read failure is printed, and the canvas is still created with whatever had loaded.
     */
    public void loadAssets() {
        renderer = new ImageBank(this);
        try {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/spr"));
            renderer.spriteData = new byte[304][];
            for (int i = 0; i < 304; i++) {
                int width = stream.readUnsignedByte();
                int height = stream.readUnsignedByte();
                renderer.spriteData[i] = new byte[width * height + 60];
                renderer.spriteData[i][0] = (byte) width;
                renderer.spriteData[i][1] = (byte) height;
                stream.readFully(renderer.spriteData[i], 2, width * height + 58);
            }
            stream.close();
            DataInputStream palStream = new DataInputStream(getClass().getResourceAsStream("/pal"));
            renderer.palettes = new byte[2][];
            for (int i = 0; i < 2; i++)
                renderer.palettes[i] = readBytes(palStream, 780);
            palStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas = new GameCanvas(this, renderer);
        renderer.loadImages();
        Display.getDisplay(this).setCurrent(canvas);
    }

    /**
     * Creates a fresh board for the current pieceSize and board size: random states for every
     * slot, the cell-to-slot table, an empty effect pool, and then rerolls until no cell is
     * already complete. It runs at the start of each level and when a matched type-4 effect
     * expires.
     */
    public void buildBoard() {
        // The meter glow baseline restarts from the current meter, so rebuilding the board does
        // not trigger a glow.
        lastMeter = pressureMeter;
        meterFrames = 0;
        cellStarts = new int[cellCount];
        cellTileSlots = new int[pieceSize * cellCount];
        resetEffects();
        tileStates = new int[pieceSize * cellCount];
        tileTimers = new int[pieceSize * cellCount];
        int cellIndex;
        int slot;
        cellIndex = slot = 0;
        pieceSpriteIds = new int[pieceSize];
        // States are filled before the slot table exists, so every slot has a state whichever cell
        // uses it.
        for (int k = 0; k < pieceSize * cellCount; k++)
            tileStates[k] = randomTileState(-1);
        // The computed table follows the pieceSize 4 sharing rule: position 0 reuses the left
        // cell's position 2, position 1 reuses the upper cell's position 3, and the other
        // positions take new slots. With 5 columns, row 0 gives cell 0 the slots 0, 1, 2, 3, cell
        // 1 the slots 2, 4, 5, 6, and cell 2 the slots 5, 7, 8, 9.
        for (int row = 0; row < rowCount; row++) {
            if (row == 0) {
                for (int col = 0; col < cellCount / rowCount; col++) {
                    if (col == 0) {
                        for (int p = 0; p < pieceSize; p++) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = slot;
                            slot++;
                        }
                    } else {
                        cellTileSlots[row * (colCount * pieceSize) + col * pieceSize] = cellTileSlots[row * (colCount * pieceSize) + (col - 1) * pieceSize + 2];
                        for (int p = 1; p < pieceSize; p++) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = slot;
                            slot++;
                        }
                    }
                    cellStarts[cellIndex] = (row + col) * pieceSize;
                    cellIndex++;
                }
                continue;
            }
            for (int col = 0; col < cellCount / rowCount; col++) {
                if (col == 0) {
                    for (int p = 0; p < pieceSize; p++) {
                        if (p == 1) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = cellTileSlots[(row - 1) * (colCount * pieceSize) + col * pieceSize + 3];
                            continue;
                        }
                        cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = slot;
                        slot++;
                    }
                } else if (col == colCount - 1) {
                    cellTileSlots[row * (colCount * pieceSize) + col * pieceSize] = cellTileSlots[row * (colCount * pieceSize) + (col - 1) * pieceSize + 2];
                    for (int p = 1; p < pieceSize; p++) {
                        if (p == 1) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = cellTileSlots[(row - 1) * (colCount * pieceSize) + col * pieceSize + 3];
                            continue;
                        }
                        cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = slot;
                        slot++;
                    }
                } else {
                    for (int p = 0; p < pieceSize; p++) {
                        if (p == 0) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = cellTileSlots[row * (colCount * pieceSize) + (col - 1) * pieceSize + 2];
                            continue;
                        }
                        if (p == 1) {
                            cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = cellTileSlots[(row - 1) * (colCount * pieceSize) + col * pieceSize + 3];
                            continue;
                        }
                        cellTileSlots[row * (colCount * pieceSize) + col * pieceSize + p] = slot;
                        slot++;
                    }
                }
                cellStarts[cellIndex] = row * (colCount * pieceSize) + col * pieceSize;
                cellIndex++;
            }
        }
        // The other sizes replace the computed slots with fixed tables. Each group of pieceSize
        // entries gives one cell's slots, and a number that appears in two cells is a tile they
        // share. Every value must stay below pieceSize * cellCount, the size of tileStates.
        if (pieceSize == 3)
            cellTileSlots = new int[]{
                    0, 1, 2, 1, 3,
                    4, 4, 5, 6, 5,
                    7, 8, 8, 9, 10,
                    9, 11, 12, 12, 13,
                    14, 15, 2, 16, 16,
                    17, 18, 17, 6, 19,
                    19, 20, 21, 20, 10,
                    22, 22, 23, 24, 23,
                    14, 25, 26, 27, 28,
                    27, 18, 29, 29, 30,
                    31, 30, 21, 32, 32,
                    33, 34, 33, 24, 35,
                    35, 36, 37, 38, 28,
                    39, 39, 40, 41, 40,
                    31, 42, 42, 43, 44,
                    43, 34, 45, 45, 46,
                    47, 46, 37, 48, 49,
                    50, 51, 50, 41, 52,
                    52, 53, 54, 53, 44,
                    55, 55, 56, 57, 56,
                    47, 58, 58, 59, 60
            };
        if (pieceSize == 6)
            cellTileSlots = new int[]{
                    0, 1, 2, 3, 4,
                    5, 3, 6, 7, 8,
                    9, 10, 8, 11, 12,
                    13, 14, 15, 13, 16,
                    17, 18, 19, 20, 18,
                    21, 22, 23, 24, 25,
                    26, 27, 5, 28, 29,
                    30, 28, 4, 10, 31,
                    32, 33, 31, 9, 15,
                    34, 35, 36, 34, 14,
                    20, 37, 38, 39, 37,
                    19, 25, 40, 41, 42,
                    43, 29, 33, 44, 45,
                    46, 44, 32, 36, 47,
                    48, 49, 47, 35, 39,
                    50, 51, 52, 50, 38,
                    42, 53, 54, 55, 53,
                    41, 56, 57, 58, 59,
                    60, 61, 46, 62, 63,
                    64, 62, 45, 49, 65,
                    66, 67, 65, 48, 52,
                    68, 69, 70, 68, 51,
                    55, 71, 72, 73, 71,
                    54, 59, 74, 75, 76,
                    77, 63, 67, 78, 79,
                    80, 78, 66, 70, 81,
                    82, 83, 81, 69, 73,
                    84, 85, 86, 84, 72,
                    76, 87, 88, 89, 87,
                    75, 90, 91, 92, 93
            };
        resolveAllMatches(true);
    }

    private static byte[] readBytes(DataInputStream stream, int count) throws IOException {
        byte[] bytes = new byte[count];
        stream.readFully(bytes);
        return bytes;
    }

    /**
     * Reads count big-endian 16-bit values. The caller supplies the count, because the stream does
     * not carry one.
     */
    private static short[] readShorts(DataInputStream stream, int count) throws IOException {
        short[] shorts = new short[count];
        for (int k = 0; k < count; k++)
            shorts[k] = stream.readShort();
        return shorts;
    }

    /**
     * Small pixel nudges from a cell's centre to where an effect or the cursor is drawn. Only
     * pieceSize 3 varies, by row and column parity, to follow the alternating cells: row 0, column
     * 1 gives x + 2 and y - 3, while row 0, column 0 gives x + 1 and y + 5.
     */
    public int pieceXOffset(int base, int row, int col) {
        if (pieceSize == 3) {
            if ((row % 2) != 0) {
                if ((col % 2) != 0)
                    return base + 1;
                return base + 1;
            }
            if ((col % 2) != 0)
                return base + 2;
            return base + 1;
        }
        if (pieceSize == 6)
            return base + 1;
        return base + 1;
    }

    public int pieceYOffset(int base, int row, int col) {
        if (pieceSize == 3) {
            if ((row % 2) != 0) {
                if ((col % 2) != 0)
                    return base + 4;
                return base - 3;
            }
            if ((col % 2) != 0)
                return base - 3;
            return base + 5;
        }
        if (pieceSize == 6)
            return base + 1;
        return base + 4;
    }

    /**
     * Pixel x of a cell's centre. width is the horizontal pitch, derived from sprite widths, and
     * the board is centred on viewWidthTiles << 2 (88): x = 88 - width * colCount / 2 + col *
     * width + width / 2. If spriteWidth(0) were 20, pieceSize 4 would give width 26, and column 0
     * would sit at 88 - 65 + 13 = 36.
     */
    public int cellScreenX(int row, int col) {
        int base = pieceSize == 4 ? 0 : (pieceSize == 3 ? 56 : 152);
        int width = spriteWidth(base);
        if (pieceSize == 3)
            width = spriteWidth(base + 8) + 1;
        if (pieceSize == 4)
            width = spriteWidth(base) + 6;
        if (pieceSize == 6)
            width = spriteWidth(base + 8) * 2 + 2;
        int offset = col * width;
        // pieceSize 6 shifts even rows right by half a pitch so the rows interlock.
        if (pieceSize == 6) {
            if ((row & 1) == 0)
                offset += spriteWidth(base + 8) + 1;
            offset -= 4;
        }
        if (pieceSize == 3)
            offset += 5;
        return (viewWidthTiles << 2) - (width * colCount >> 1) + offset + (width >> 1);
    }

    /**
     * Pixel y of a cell's centre, centred on viewHeightTiles << 2 (104) in the same way as
     * cellScreenX. For pieceSize 6, each row after the first moves up by spriteHeight(base + 8) +
     * 1 so that the rows overlap.
     */
    public int cellScreenY(int row, int col) {
        int base = pieceSize == 4 ? 0 : (pieceSize == 3 ? 56 : 152);
        int height = spriteWidth(base) + 2;
        if (pieceSize == 4)
            height = spriteWidth(base) + 6;
        if (pieceSize == 6)
            height = spriteHeight(base) + spriteHeight(base + 8) * 2 + 3;
        int offset = row * height;
        if (pieceSize == 3)
            offset -= 4;
        if (pieceSize == 4)
            offset -= 6;
        if (pieceSize == 6) {
            offset += 15;
            if (row > 0)
                offset -= (spriteHeight(base + 8) + 1) * row;
        }
        return (viewHeightTiles << 2) - (height * rowCount >> 1) + offset + (height >> 1);
    }

    /**
     * Runs once per frame while a board is shown. It advances every running tile timer, gives new
     * states to tiles whose clear has reached 21, adds finished clears to the meter, and draws the
     * tiles. In round type 1 it returns true when the tiles around the masked centre all share one
     * state.
     */
    public boolean updateTiles() {
        animStep = (byte) ((animStep + 1) % 5);
        int row = 0;
        int col = 0;
        int[] expired = new int[tileStates.length];
        int expiredCount = 0;
        for (int k = 0; k < expired.length; k++)
            expired[k] = -1;
        // A tile that reaches 21 has just finished its clear. It is counted as flipped if it was a
        // variant and as aligned otherwise, and it is queued for a new state.
        for (int idx = 0; idx < tileTimers.length; idx++) {
            if (tileTimers[idx] != 0)
                tileTimers[idx]++;
            if (tileTimers[idx] == 21) {
                expired[expiredCount] = idx;
                expiredCount++;
                int base = pieceSize == 4 ? 0 : (pieceSize == 3 ? 56 : 152);
                if ((tileStates[idx] - base) >= 4) {
                    flippedTiles++;
                } else {
                    alignedTiles++;
                }
            }
            // When a timer passes 35, the tallies gained since the last update go into the meter.
            // Flipped tiles add two points each ((f - lastF) << 1, since + binds tighter than <<),
            // and aligned tiles add one point, or take one off in round type 2. For example, 3 new
            // flipped and 4 new aligned tiles in a normal round add 10.
            if (tileTimers[idx] > 35) {
                tileTimers[idx] = 0;
                if (lastFlipped != flippedTiles) {
                    pressureMeter += -lastFlipped + flippedTiles << 1;
                    if (pressureMeter > 100)
                        pressureMeter = 100;
                    lastFlipped = flippedTiles;
                }
                if (lastAligned != alignedTiles) {
                    if (roundType == 2) {
                        pressureMeter -= -lastAligned + alignedTiles;
                        if (pressureMeter < 0)
                            pressureMeter = 0;
                    } else {
                        pressureMeter += -lastAligned + alignedTiles;
                        if (pressureMeter > 100)
                            pressureMeter = 100;
                    }
                    lastAligned = alignedTiles;
                }
            }
        }
        // When one batch of up to pieceSize tiles finishes together, the first two new tiles get
        // colours 0 and 1, so they differ and a cell holding both cannot come back already
        // complete. Larger batches get fully random states.
        if (expiredCount <= pieceSize && expiredCount > 0) {
            for (int k = 0; k < 2; k++)
                if (expired[k] != -1)
                    tileStates[expired[k]] = randomTileState(k & 3);
            for (int k = 2; k < expiredCount; k++)
                if (expired[k] != -1)
                    tileStates[expired[k]] = randomTileState(-1);
        } else {
            for (int k = 0; k < expiredCount; k++)
                if (expired[k] != -1)
                    tileStates[expired[k]] = randomTileState(-1);
        }
        drawTiles(row, col);
        // The win test runs only during play, on a still board, and not while a win is already
        // counting down.
        if (roundType == 1 && screenState == 29 && animatingTiles == 0 && winTimer == 0) {
            int center = (rowCount >> 1) * colCount + (colCount >> 1);
            // pieceSize 3: five tiles of the left, right and upper masked cells must equal the
            // first tile of the left cell. Math.abs reads the starts of these masked cells.
            if (pieceSize == 3) {
                if (tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileStates[cellTileSlots[Math.abs(cellStarts[center - 1]) + 2]] - 56 && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileStates[cellTileSlots[Math.abs(cellStarts[center + 1]) + 1]] - 56 && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileStates[cellTileSlots[Math.abs(cellStarts[center + 1]) + 2]] - 56 && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount])]] - 56 && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] - 56 == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount]) + 1]] - 56) {
                    showMessage("You Won");
                    return true;
                }
            } else if (pieceSize == 4) {
                // corner is cell (1,1), and idx * colCount steps one row on the grid of pieceSize
                // 4. The four tests walk the top row, left column, right column and bottom row
                // around the blank block. Each compares the tile facing the block against the
                // first top tile.
                int corner = colCount + 1;
                int matches = 0;
                int idx = 0;
                while (idx < rowCount - 2) {
                    if (tileStates[cellTileSlots[Math.abs(cellStarts[corner - colCount]) + 3]] == tileStates[cellTileSlots[Math.abs(cellStarts[corner + idx - colCount]) + 3]])
                        matches++;
                    if (tileStates[cellTileSlots[Math.abs(cellStarts[corner - colCount]) + 3]] == tileStates[cellTileSlots[Math.abs(cellStarts[corner - 1 + idx * colCount]) + 2]])
                        matches++;
                    if (tileStates[cellTileSlots[Math.abs(cellStarts[corner - colCount]) + 3]] == tileStates[cellTileSlots[Math.abs(cellStarts[corner + 3 + idx * colCount]) + 0]])
                        matches++;
                    if (tileStates[cellTileSlots[Math.abs(cellStarts[corner - colCount]) + 3]] == tileStates[cellTileSlots[Math.abs(cellStarts[corner + idx + 3 * colCount]) + 1]]) {
                        matches++;
                        idx++;
                        continue;
                    }
                    matches = 0;
                    idx++;
                }
                // Twelve is three rows of four tests on the 5 by 5 board. A failed fourth test
                // resets the count, and any earlier failure leaves it below 12.
                if (matches == 12) {
                    showMessage("You Won the Square" + matches);
                    return true;
                }
            } else if (pieceSize == 6) {
                // pieceSize 6: seventeen tiles from the six masked cells around the centre must
                // equal the first tile of the left cell.
                if (tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - 1]) + 1]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - 1]) + 5]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + 1]) + 2]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + 1]) + 3]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + 1]) + 4]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount])]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount]) + 1]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount]) + 2]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount + 1]) + 3]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount + 1]) + 1]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center - colCount + 1]) + 2]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount])]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount]) + 5]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount]) + 4]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount + 1]) + 3]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount + 1]) + 4]] && tileStates[cellTileSlots[Math.abs(cellStarts[center - 1])]] == tileStates[cellTileSlots[Math.abs(cellStarts[center + colCount + 1]) + 5]]) {
                    showMessage("Hexagon is over");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Reads the width byte stored by loadAssets, for a sprite id from 0 to 303.
     */
    public int spriteWidth(int base) {
        return renderer.spriteData[base][0];
    }

    public int spriteHeight(int base) {
        return renderer.spriteData[base][1];
    }

    /**
     * Draws every cell that is not masked. row is passed in as 0 and is incremented at each new
     * board row. Each segment's position is a step from the previous segment's, starting at the
     * cell centre, so the order of the switch cases matters. Exceptions are swallowed, both per
     * tile and for the whole pass.
     */
    private void drawTiles(int row, int col) {
        try {
            for (int cell = 0; cell < cellStarts.length; cell++) {
                int slotIdx = cellStarts[cell];
                if (slotIdx < 0)
                    continue;
                int colIdx;
                if (cell % colCount == 0) {
                    if (cell == 0) {
                        row = 0;
                    } else {
                        row++;
                    }
                    colIdx = 0;
                } else {
                    colIdx = cell % colCount;
                }
                int cellX = cellScreenX(row, colIdx);
                int cellY = cellScreenY(row, colIdx);
                for (int segment = 0; segment < pieceSize; segment++) {
                    int slot = cellTileSlots[slotIdx];
                    int state = tileStates[slot];
                    // Variant tiles blink: on animStep 3 and 4 the plain colour is drawn instead.
                    if ((state - (pieceSize == 4 ? 0 : (pieceSize == 3 ? 56 : 152))) >= 4 && animStep > 2)
                        state -= 4;
                    // For pieceSize 3, even and odd cells are mirrored. In an even cell segment 2
                    // uses the state sprite and the others use state + 8; in an odd cell that role
                    // moves to segment 1.
                    if (pieceSize == 3) {
                        switch (segment) {
                            case 0:
                                cellX -= spriteWidth(state + 8) >> 1;
                                break;
                            case 1:
                                if ((cell & 1) == 0) {
                                    cellX += spriteWidth(state + 8) + 2;
                                    break;
                                }
                                cellX += (spriteWidth(state) >> 1) - (spriteWidth(state + 8) >> 1) + 4;
                                cellY -= (renderer.spriteData[state][0] >> 1) + 1;
                                break;
                            case 2:
                                if ((cell & 1) == 0) {
                                    cellX -= (spriteWidth(state + 8) >> 1) + 2;
                                    cellY += (spriteWidth(state) >> 1) + 2;
                                    break;
                                }
                                cellX += spriteWidth(state) - spriteWidth(state + 8);
                                cellY += (renderer.spriteData[state][0] >> 1) + 1;
                                break;
                        }
                    } else if (pieceSize == 4) {
                        switch (segment) {
                            case 0:
                                cellX -= (renderer.spriteData[state][0] >> 1) + 4;
                                cellY += 4;
                                break;
                            case 1:
                                cellX += (renderer.spriteData[state][0] >> 1) + 4;
                                cellY -= (renderer.spriteData[state][0] >> 1) + 4;
                                break;
                            case 2:
                                cellX += (renderer.spriteData[state][0] >> 1) + 4;
                                cellY += (renderer.spriteData[state][0] >> 1) + 4;
                                break;
                            case 3:
                                cellX -= (renderer.spriteData[state][0] >> 1) + 4;
                                cellY += (renderer.spriteData[state][0] >> 1) + 4;
                                break;
                        }
                    } else if (pieceSize == 6) {
                        switch (segment) {
                            case 0:
                                cellX -= spriteWidth(state + 8);
                                break;
                            case 1:
                                cellX += (spriteWidth(state + 8) >> 1) + 1;
                                cellY -= (spriteHeight(state) >> 1) + (spriteHeight(state + 8) >> 1) + 1;
                                break;
                            case 2:
                                cellX += spriteWidth(state + 8) + 1;
                                break;
                            case 3:
                                cellX += spriteWidth(state + 8) >> 1;
                                cellY += (spriteHeight(state) >> 1) + (spriteHeight(state + 8) >> 1) + 1;
                                break;
                            case 4:
                                cellX -= (spriteWidth(state + 8) >> 1) - 2;
                                cellY += (spriteHeight(state) >> 1) + (spriteHeight(state + 8) >> 1) + 1;
                                break;
                            case 5:
                                cellX -= spriteWidth(state + 8) + 4;
                                break;
                        }
                    }
                    // A negative timer means the tile is mid-rotation, and the type-10 effect
                    // draws it instead.
                    if (tileTimers[slot] < 0) {
                        slotIdx++;
                        continue;
                    }
                    try {
                        if (tileTimers[slot] == 0) {
                            if (pieceSize == 3) {
                                int sprite;
                                int transform;
                                if ((cell & 1) == 0) {
                                    sprite = (segment == 2) ? state : (state + 8);
                                    transform = (segment == 0) ? 4 : 0;
                                } else {
                                    sprite = (segment == 1) ? state : (state + 8);
                                    transform = (segment == 2) ? 4 : 0;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, transform);
                            } else if (pieceSize == 6) {
                                int sprite;
                                if (segment == 0 || segment == 3) {
                                    sprite = state;
                                } else {
                                    sprite = state + 8;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, ((segment == 1) | (segment == 4)) ? 4 : 0);
                            } else if (pieceSize == 4) {
                                renderer.drawSprite(originX + cellX, originY + cellY, state, 1, (slotIdx & 1) == 0 ? 1 : 0);
                            }
                        } else if (tileTimers[slot] < 14) {
                            if (pieceSize == 3) {
                                queueEffect(11, cellX, cellY, 96 + (((cell & 1) == 0) ? ((segment == 2) ? state - 56 : (state + 4 - 56)) : ((segment == 1) ? state - 56 : (state + 4 - 56))) * 7 + 6);
                                tileTimers[slot] = 20;
                            } else if (pieceSize == 4) {
                                queueEffect(11, cellX, cellY, 28 + state * 7 + 6);
                                tileTimers[slot] = 20;
                            } else if (pieceSize == 6) {
                                queueEffect(11, cellX, cellY, 192 + ((segment == 0 || segment == 3) ? state - 152 : (state + 4 - 152)) * 7 + 6);
                                tileTimers[slot] = 20;
                            }
                            tileTimers[slot] = 20;
                        } else if (tileTimers[slot] >= 20 && tileTimers[slot] < 28) {
                            if (pieceSize == 4) {
                                int sprite = 24 + (tileTimers[slot] - 20) / 2;
                                int transform = (slotIdx & 1) == 0 ? 1 : 0;
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, transform);
                            } else if (pieceSize == 3) {
                                int sprite;
                                int transform;
                                if ((cell & 1) == 0) {
                                    sprite = (((segment == 2) ? 88 : 92) + (tileTimers[slot] - 20) / 2);
                                    transform = (segment == 0) ? 4 : 0;
                                } else {
                                    sprite = (((segment == 1) ? 88 : 92) + (tileTimers[slot] - 20) / 2);
                                    transform = (segment == 2) ? 4 : 0;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, transform);
                            } else if (pieceSize == 6) {
                                int sprite;
                                if (segment == 0 || segment == 3) {
                                    sprite = 184;
                                } else {
                                    sprite = 188;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, ((segment == 1) | (segment == 4)) ? 4 : 0);
                            }
                        } else if (tileTimers[slot] >= 28 && tileTimers[slot] < 36) {
                            if (pieceSize == 6) {
                                int sprite;
                                if (segment == 0 || segment == 3) {
                                    sprite = state;
                                } else {
                                    sprite = state + 8;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, ((segment == 1) | (segment == 4)) ? 4 : 0);
                                int overlay = ((segment == 0 || segment == 3) ? 187 : 191) - (tileTimers[slot] - 28) / 5;
                                renderer.drawSprite(originX + cellX, originY + cellY, overlay, 1, ((segment == 1) | (segment == 4)) ? 4 : 0);
                            } else if (pieceSize == 3) {
                                int sprite;
                                int transform;
                                if ((cell & 1) == 0) {
                                    sprite = (segment == 2) ? state : (state + 8);
                                    transform = (segment == 0) ? 4 : 0;
                                } else {
                                    sprite = (segment == 1) ? state : (state + 8);
                                    transform = (segment == 2) ? 4 : 0;
                                }
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, transform);
                                sprite = (((cell & 1) == 0) ? ((segment == 2) ? 91 : 95) : ((segment == 1) ? 91 : 95)) - (tileTimers[slot] - 28) / 5;
                                transform = (cell & 1) == 0 ? ((segment == 0) ? 4 : 0) : ((segment == 2) ? 4 : 0);
                                renderer.drawSprite(originX + cellX, originY + cellY, sprite, 1, transform);
                            } else if (pieceSize == 4) {
                                renderer.drawSprite(originX + cellX, originY + cellY, state, 1, (slotIdx & 1) == 0 ? 1 : 0);
                                renderer.drawSprite(originX + cellX, originY + cellY, 27 - (tileTimers[slot] - 28) / 5, 1, (slotIdx & 1) == 0 ? 1 : 0);
                            }
                        }
                    } catch (Exception e) {
                    }
                    slotIdx++;
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The started flag stops a resume after pauseApp from calling Thread.start a second time,
     * which would throw.
     */
    public void startApp() throws MIDletStateChangeException {
        if (!started)
            gameThread.start();
        started = true;
    }

    /**
     * Saves settings, scores and the saved game before exiting. The exit item of the main menu
     * also calls it.
     */
    public void destroyApp(boolean force) {
        persistState((byte) 1);
        notifyDestroyed();
    }

    public void pauseApp() {}

    /**
     * The key helpers read flags in canvas.keyStates and do not clear them; the calling loop does
     * that. The action and confirm checks share two of their flags.
     */
    private boolean isUpPressed() {
        return canvas.keyStates[1];
    }

    private boolean isRightPressed() {
        return canvas.keyStates[5];
    }

    private boolean isDownPressed() {
        return canvas.keyStates[6];
    }

    private boolean isLeftPressed() {
        return canvas.keyStates[2];
    }

    private boolean isActionPressed() {
        return (canvas.keyStates[8] | canvas.keyStates[14]);
    }

    private boolean isTrackKeyPressed() {
        return canvas.keyStates[13];
    }

    private boolean isCancelPressed() {
        return canvas.keyStates[12];
    }

    private boolean isConfirmPressed() {
        return (canvas.keyStates[11] | canvas.keyStates[14] | canvas.keyStates[8]);
    }

    /**
     * Clears every flag the helpers read, so a press that has already been handled is not seen
     * again on the next pass of a polling loop.
     */
    public void clearInput() {
        canvas.keyStates[6] = canvas.keyStates[1] = canvas.keyStates[2] = canvas.keyStates[5] = canvas.keyStates[8] = canvas.keyStates[12] = canvas.keyStates[11] = canvas.keyStates[13] = canvas.keyStates[14] = false;
    }

    /**
     * Finds the first rank whose score is below totalScore, shifts the lower ranks down one place
     * and drops the fifth, then returns 1 with selectedSlot set; the caller writes the name and
     * score into that row. A tie does not beat a score. For example, 5000 against 10000, 6000,
     * 4500, 3000 and 1500 takes rank 2, and 1500 is dropped.
     */
    public byte insertHighscore() {
        if (totalScore == 0)
            return 0;
        for (byte rank = 0; rank < 5; rank = (byte) (rank + 1)) {
            if (highscores[rank] < totalScore) {
                for (byte shift = 4; shift > rank; shift = (byte) (shift - 1)) {
                    highscores[shift] = highscores[shift - 1];
                    highscoreNames[shift] = highscoreNames[shift - 1];
                }
                selectedSlot = rank;
                return 1;
            }
        }
        return 0;
    }

    /**
     * Default table, used on first run and by the reset-scores confirmation.
     */
    private static void initHighscores() {
        highscoreNames = new String[]{"JACK", "KATE", "DAVE", "SEAN", "JOHN"};
        highscores = new int[]{10000, 6000, 4500, 3000, 1500};
    }

    /**
     * mode 0 loads and mode 1 saves, both through record 1 of the "rotateit" store. Both branches
     * must keep the same field order: sound flag, background, unlocked tracks, bonus state, five
     * name/score pairs, 11 help-seen flags, then savedState. The arrays must already exist with
     * those lengths. Any failure is swallowed, and a load that fails partway keeps what was read
     * before the failure.
     */
    private void persistState(byte mode) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("rotateit", true);
            if (mode == 0) {
                if (store.getNumRecords() > 0) {
                    byte[] record = store.getRecord(1);
                    if (record != null) {
                        ByteArrayInputStream bytesIn = new ByteArrayInputStream(record);
                        DataInputStream dataIn = new DataInputStream(bytesIn);
                        soundEnabled = dataIn.readBoolean();
                        backgroundIndex = dataIn.readInt();
                        tracksUnlocked = dataIn.readByte();
                        // A loaded game starts on the highest unlocked track.
                        currentTrack = tracksUnlocked;
                        bonusState = dataIn.readByte();
                        for (byte idx = 0; idx < 5; idx = (byte) (idx + 1)) {
                            highscoreNames[idx] = dataIn.readUTF();
                            highscores[idx] = dataIn.readInt();
                        }
                        for (byte idx = 0; idx < helpSeen.length; idx = (byte) (idx + 1))
                            helpSeen[idx] = dataIn.readInt();
                        for (byte idx = 0; idx < savedState.length; idx = (byte) (idx + 1))
                            savedState[idx] = dataIn.readInt();
                        dataIn.close();
                        bytesIn.close();
                    }
                } else {
                    // With no record yet these are first-run defaults; bonusState, helpSeen and
                    // savedState keep their current values.
                    soundEnabled = true;
                    backgroundIndex = 0;
                    tracksUnlocked = 0;
                    initHighscores();
                }
            } else if (mode == 1) {
                ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
                DataOutputStream dataOut = new DataOutputStream(bytesOut);
                dataOut.writeBoolean(soundEnabled);
                dataOut.writeInt(backgroundIndex);
                dataOut.writeByte(tracksUnlocked);
                dataOut.writeByte(bonusState);
                for (byte idx = 0; idx < 5; idx = (byte) (idx + 1)) {
                    dataOut.writeUTF(highscoreNames[idx]);
                    dataOut.writeInt(highscores[idx]);
                }
                for (byte idx = 0; idx < helpSeen.length; idx = (byte) (idx + 1))
                    dataOut.writeInt(helpSeen[idx]);
                for (byte idx = 0; idx < savedState.length; idx = (byte) (idx + 1))
                    dataOut.writeInt(savedState[idx]);
                byte[] bytes = bytesOut.toByteArray();
                dataOut.close();
                bytesOut.close();
                // The first record added to a store gets id 1, which is the id read and
                // overwritten later.
                if (store.getNumRecords() == 0) {
                    store.addRecord(bytes, 0, bytes.length);
                } else {
                    store.setRecord(1, bytes, 0, bytes.length);
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /**
     * Icons go into indexes 1 to 5, and the other indexes stay null. A missing file stops loading
     * at that point, and the images after it stay null.
     */
    private void loadMenuImages() {
        canvas.iconImages = new Image[17];
        int idx = 1;
        try {
            for (; idx < 6; idx++) {
                String path = "/menu" + idx + ".png";
                canvas.iconImages[idx] = Image.createImage(path);
            }
            canvas.frameImages = new Image[2];
            canvas.frameImages[0] = Image.createImage("/blur_screen.png");
            canvas.frameImages[1] = Image.createImage("/screen_quadrant.png");
            canvas.backImage = Image.createImage("/rotate.png");
        } catch (Exception e) {
        }
    }

    /**
     * Shows the splash screens in turn (-100, -6, -5, then the title at -3), holding each one
     * until GameCanvas.animTick reaches a limit; this method only resets the counter and repaints.
     * It then starts the title music if sound is on, loads text and images, reads level /0, builds
     * a board and sets the viewport.
     */
    private void showSplashScreens() {
        screenState = -100;
        try {
            canvas.introImage = Image.createImage("/monter.png");
        } catch (Exception e) {
        }
        GameCanvas.animTick = 0;
        // Only this first wait sleeps between repaints; the later waits repaint back to back.
        while (GameCanvas.animTick < 80) {
            try {
                Thread.sleep(16L);
            } catch (Exception e) {
            }
            canvas.repaint();
            canvas.serviceRepaints();
        }
        screenState = -6;
        try {
            canvas.logoImage = Image.createImage("/iglogo.png");
        } catch (Exception e) {
        }
        GameCanvas.animTick = 0;
        while (GameCanvas.animTick < 80) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        screenState = -5;
        GameCanvas.animTick = 0;
        try {
            canvas.sliderImage = Image.createImage("/arrows.png");
            canvas.thumbImage = Image.createImage("/beatthis.png");
        } catch (Exception e) {
        }
        while (GameCanvas.animTick < 50) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
        GameCanvas.animTick = 0;
        if (soundEnabled)
            try {
                musicPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream("title.mid"), "audio/midi");
                musicPlayer.start();
                soundStatus = 24;
            } catch (Exception e) {
                System.out.println("Exception in creating player object" + e);
            }
        screenState = -3;
        canvas.loadData("EnglishRotate");
        try {
            canvas.logoImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }
        GameCanvas.animTick = 0;
        canvas.repaint();
        canvas.serviceRepaints();
        loadMenuImages();
        try {
            // Level /0 is read once here, and gridWidth and gridHeight keep its size afterwards.
            DataInputStream levelStream = new DataInputStream(getClass().getResourceAsStream("/0"));
            loadLevel(levelStream);
            levelStream.close();
            buildBoard();
        } catch (IOException e) {
            e.printStackTrace();
        }
        try {
            bottomImage = Image.createImage("/bottom.png");
            bottomFillImage = Image.createImage("/bottom_fill.png");
            soundtrackAnim = Image.createImage("/soundtrackanim01.png");
            topImage = Image.createImage("/top.png");
            topFillImage = Image.createImage("/top_fill.png");
            topGlow1 = Image.createImage("/topglow1.png");
            topGlow2 = Image.createImage("/topglow2.png");
            topGlow3 = Image.createImage("/topglow3.png");
            verticalFillImage = Image.createImage("/vertical_fill.png");
            verticalMoveImage = Image.createImage("/vertical_move.png");
        } catch (Exception e) {
            System.out.println("Error loading game interface images" + e);
        }
        renderer.setViewport(viewWidthTiles, viewHeightTiles, 0);
    }

    /**
     * Body of the game thread, which returns only through the exit confirmation. At the start,
     * default high scores and a five-int savedState must exist before persistState(0) reads into
     * them, and the stored background index decides the background image. Then come the splash
     * screens, sprite preparation with a progress tick every four sprites, and an endless cycle of
     * menu loop, game setup and round loop.
     */
    public void run() {
        initHighscores();
        savedState = new int[5];
        persistState((byte) 0);
        if (backgroundIndex > 0) {
            try {
                renderer.backgroundImage = Image.createImage("/BG_" + backgroundIndex + ".png");
            } catch (Throwable e) {
            }
        } else {
            renderer.backgroundImage = null;
        }
        viewWidthTiles = 22;
        viewHeightTiles = 26;
        random = new Random();
        showSplashScreens();
        GameCanvas.animTick = 0;
        // Sprites below 254 are prepared with flag 1 and the rest with 0. animTick counts up to 76
        // here, one step per four sprites.
        for (int spriteIndex = 0; spriteIndex < 304; spriteIndex++) {
            int flag = (spriteIndex < 254) ? 1 : 0;
            renderer.prepareTile(spriteIndex, flag);
            if ((spriteIndex & 3) == 0) {
                GameCanvas.animTick++;
                canvas.repaint();
                canvas.serviceRepaints();
            }
        }
        screenState = -1;
        originX = gridWidth - viewWidthTiles << 2;
        originY = gridHeight - viewHeightTiles << 2;
        originX = 1960;
        originY = 24;
        // The title music is stopped before the main menu appears.
        try {
            if (soundEnabled) {
                musicPlayer.stop();
                musicPlayer.deallocate();
                soundStatus = 6;
            }
        } catch (Exception exception) {
        }
        while (true) {
            menuCursor = 0;
            // Menu loop: each pass handles keys for the current screen, then repaints. Main menu
            // items 0 to 5 lead to play (-9, or -15 when a saved game exists), -12, high scores
            // (-13), options (-11), -14, and the exit confirmation (6).
            while (screenState < 29) {
                if (screenState == -1) {
                    if (isDownPressed()) {
                        clearInput();
                        menuCursor = (menuCursor + 1) % 6;
                    } else if (isUpPressed()) {
                        clearInput();
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 5;
                    } else if (isConfirmPressed()) {
                        clearInput();
                        if (menuCursor == 0) {
                            screenState = -9;
                            if (savedState[0] > 0)
                                screenState = -15;
                        } else if (menuCursor == 1) {
                            screenState = -12;
                        } else if (menuCursor == 2) {
                            screenState = -13;
                        } else if (menuCursor == 3) {
                            screenState = -11;
                        } else if (menuCursor == 4) {
                            screenState = -14;
                        } else if (menuCursor == 5) {
                            screenState = 6;
                        }
                    }
                } else if (screenState == 6) {
                    if (isConfirmPressed()) {
                        destroyApp(true);
                        return;
                    }
                    if (isCancelPressed()) {
                        screenState = -1;
                        clearInput();
                    }
                } else if (screenState == 7) {
                    if (isConfirmPressed()) {
                        initHighscores();
                        screenState = -13;
                        clearInput();
                    }
                    if (isCancelPressed()) {
                        screenState = -11;
                        clearInput();
                    }
                } else if (screenState == -9) {
                    if (isDownPressed()) {
                        clearInput();
                        menuCursor = (menuCursor + 1) % 3;
                    } else if (isUpPressed()) {
                        clearInput();
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 2;
                    } else if (isConfirmPressed()) {
                        clearInput();
                        gameMode = (menuCursor == 0) ? 1 : ((menuCursor == 1) ? 2 : 4);
                        // modes other than the first need the bonus unlocked
                        if (bonusState != 0 || menuCursor <= 0) {
                            screenState = -10;
                            if (gameMode != 4 && savedState[0] > 0)
                                screenState = -16;
                        }
                    } else if (isCancelPressed()) {
                        screenState = -1;
                    }
                } else if (screenState == -16) {
                    // Confirm discards the saved game and moves on to shape select; cancel goes
                    // back to the continue choice.
                    if (isConfirmPressed()) {
                        savedState = new int[5];
                        clearInput();
                        screenState = -10;
                    } else if (isCancelPressed()) {
                        clearInput();
                        screenState = -15;
                    }
                } else if (screenState == -10) {
                    if (isDownPressed()) {
                        clearInput();
                        menuCursor = (menuCursor + 1) % 3;
                    } else if (isUpPressed()) {
                        clearInput();
                        menuCursor--;
                        if (menuCursor < 0)
                            menuCursor = 2;
                    } else if (isCancelPressed()) {
                        clearInput();
                        screenState = -1;
                    } else if (isConfirmPressed()) {
                        clearInput();
                        if (menuCursor == 1) {
                            pieceSize = 4;
                        } else if (menuCursor == 0) {
                            pieceSize = 3;
                        } else {
                            pieceSize = 6;
                        }
                        transitionTimer = 0;
                        currentTrack = tracksUnlocked;
                        screenState = 29;
                        break;
                    }
                } else if (screenState != -12 && screenState != -14) {
                    // Continue or new game: up or down toggles the cursor between 0 and 1. 0
                    // continues (state 30), and 1 goes to mode select.
                    if (screenState == -15) {
                        if (!isDownPressed() && !isUpPressed()) {
                            if (isConfirmPressed()) {
                                clearInput();
                                if (menuCursor != 1) {
                                    screenState = 30;
                                    break;
                                }
                                screenState = -9;
                            } else if (isCancelPressed()) {
                                clearInput();
                                screenState = -1;
                            }
                        } else {
                            clearInput();
                            menuCursor = 1 - menuCursor;
                        }
                    } else if (screenState == -13) {
                        // Name entry after a new high score. Up and down step the letter under the
                        // cursor backwards and forwards through A to Z with wrap-around, left and
                        // right move the cursor within the name, and confirm ends editing. When no
                        // row is being edited, cancel returns to the main menu.
                        if (selectedSlot != -1) {
                            if (isUpPressed()) {
                                StringBuffer buffer = new StringBuffer(highscoreNames[selectedSlot]);
                                if (buffer.charAt(menuCursor) != 'A') {
                                    buffer.setCharAt(menuCursor, (char) (buffer.charAt(menuCursor) - 1));
                                } else {
                                    buffer.setCharAt(menuCursor, 'Z');
                                }
                                highscoreNames[selectedSlot] = new String(buffer);
                            }
                            if (isDownPressed()) {
                                StringBuffer buffer = new StringBuffer(highscoreNames[selectedSlot]);
                                if (buffer.charAt(menuCursor) != 'Z') {
                                    buffer.setCharAt(menuCursor, (char) (buffer.charAt(menuCursor) + 1));
                                } else {
                                    buffer.setCharAt(menuCursor, 'A');
                                }
                                highscoreNames[selectedSlot] = new String(buffer);
                            }
                            if (isRightPressed()) {
                                if (menuCursor == 0)
                                    textCursorX = 60;
                                if (menuCursor < highscoreNames[selectedSlot].length() - 1) {
                                    textCursorX += font.charWidth(highscoreNames[selectedSlot].charAt(menuCursor));
                                    menuCursor++;
                                }
                            }
                            if (isLeftPressed()) {
                                if (menuCursor == 0)
                                    textCursorX = 60;
                                if (menuCursor > 0) {
                                    menuCursor--;
                                    textCursorX -= font.charWidth(highscoreNames[selectedSlot].charAt(menuCursor));
                                }
                            }
                            if (isConfirmPressed() && selectedSlot != -1) {
                                selectedSlot = -1;
                                menuCursor = 0;
                                textCursorX = 60;
                            }
                            if (isCancelPressed() && selectedSlot == -1) {
                                selectedSlot = -1;
                                menuCursor = 0;
                                textCursorX = 60;
                                screenState = -1;
                            }
                            clearInput();
                        }
                        if (isCancelPressed()) {
                            clearInput();
                            screenState = -1;
                        }
                    } else if (screenState == -11) {
                        if (isDownPressed()) {
                            clearInput();
                            menuCursor = (menuCursor + 1) % 3;
                        } else if (isUpPressed()) {
                            clearInput();
                            menuCursor--;
                            if (menuCursor < 0)
                                menuCursor = 2;
                        } else if (isConfirmPressed()) {
                            clearInput();
                            if (menuCursor == 0) {
                                soundEnabled = !soundEnabled;
                            } else if (menuCursor == 1) {
                                screenState = 7;
                            } else if (menuCursor == 2) {
                                backgroundIndex = (backgroundIndex + 1) % 6;
                                if (backgroundIndex > 0) {
                                    try {
                                        renderer.backgroundImage = Image.createImage("/BG_" + backgroundIndex + ".png");
                                    } catch (Exception e) {
                                    }
                                } else {
                                    renderer.backgroundImage = null;
                                }
                            }
                        }
                        if (isCancelPressed()) {
                            clearInput();
                            screenState = -1;
                        }
                    }
                } else {
                    if (isUpPressed()) {
                        canvas.keyStates[1] = false;
                        canvas.scrollOffset--;
                    }
                    if (isDownPressed()) {
                        canvas.keyStates[6] = false;
                        canvas.scrollOffset++;
                    } else if (isCancelPressed()) {
                        clearInput();
                        screenState = -1;
                    }
                }
                canvas.repaint();
                canvas.serviceRepaints();
            }
            // Game setup: a fresh effect pool, cleared keys, the scroll origin, and a looping
            // player for currentTrack that advanceTransition will start.
            resetEffects();
            clearInput();
            renderer.setScroll(originX, originY);
            try {
                if (musicPlayer != null)
                    musicPlayer.close();
                soundStatus = 5;
                musicPlayer = Manager.createPlayer(
                        getClass().getResourceAsStream(currentTrack + ".mid"), "audio/midi");
                musicPlayer.setLoopCount(-1);
            } catch (Exception e) {
                System.out.println("Exception in creating player object" + e);
            }
            // State 30 restores a saved game. levelNumber holds the number of levels finished, so
            // the increment at the top of the round loop resumes the level that was in progress.
            if (screenState == 30) {
                levelNumber = savedState[0];
                pieceSize = savedState[1];
                totalScore = savedState[2];
                gameMode = savedState[3];
                screenState = 29;
            } else {
                totalScore = 0;
                levelNumber = 0;
            }
            if (pieceSize == 4 || pieceSize == 6) {
                cellCount = 25;
                rowCount = 5;
                colCount = 5;
            } else {
                cellCount = 28;
                rowCount = 4;
                colCount = 7;
            }
            // roundType starts non-zero, so the special-round test below, which needs roundType ==
            // 0, cannot fire on the first level of this game. A continued game that lands on a
            // special level therefore plays it as a normal level.
            roundType = 1;
            timeLeft = 0L;
            // Round loop: one pass per level or special round, until a result screen sets
            // screenState below 29 and control goes back to the menus.
            roundLoop:
            while (screenState >= 29) {
                // Each level after the first is saved before it starts, except in mode 4, together
                // with the number of levels finished so far.
                if (levelNumber > 0 && gameMode != 4) {
                    savedState[0] = levelNumber;
                    savedState[1] = pieceSize;
                    savedState[2] = totalScore;
                    savedState[3] = gameMode;
                }
                levelNumber++;
                rotationPending = false;
                cursorCol = cursorRow = 0;
                resetRoundCounters();
                // every fourth level is a special round
                if (gameMode != 4 && ((levelNumber - 1) & 0x3) == 0 && levelNumber > 1 && roundType == 0) {
                    // Levels 5, 9, 13 and so on first get a special round of type 1 or 2. That
                    // round ends with levelNumber--, so the same level number comes round again
                    // and, because roundType is then non-zero, it is played as a normal level.
                    roundType = 1 + (Math.abs(random.nextInt()) & 0x1);
                    if (roundType == 1) {
                        buildBoard();
                        markCenterCells();
                    } else {
                        specialTileIndex = Math.abs(random.nextInt()) & 0x3;
                        buildBoard();
                    }
                } else {
                    roundType = 0;
                    buildBoard();
                }
                resetEffects();
                pressureMeter = 0;
                if (gameMode == 4)
                    pressureMeter = 50;
                // timeLeft counts frames of at least 35 ms, with 4500 by default. Mode 2 normal
                // levels get 300 units for levels 1 to 5, 15 fewer per level after that down to
                // 225 at level 10, and 200 from level 11, times 15; level 8 gives 255 * 15 = 3825.
                // Special rounds get 180, 240 or 300 units depending on pieceSize.
                timeLeft = 4500L;
                if (gameMode == 2 && roundType == 0) {
                    timeLeft = (levelNumber < 6) ? 300L : ((levelNumber > 10) ? 200L : (300 - (levelNumber - 5) * 15));
                    timeLeft *= 15L;
                }
                if (roundType != 0) {
                    timeLeft = (pieceSize == 3) ? 180L : ((pieceSize == 4) ? 240L : 300L);
                    timeLeft *= 15L;
                }
                pauseTimer = animPhase = 0;
                // Intro screens: 42 before the first level, 45 when the bonus modes unlock, and 44
                // before a special round whose help entry is still 0. Each one keeps animating the
                // board until confirm is pressed.
                if (levelNumber == 1) {
                    screenState = 42;
                    while (true) {
                        renderer.advanceFrame();
                        updateTiles();
                        if (isConfirmPressed()) {
                            clearInput();
                            screenState = 29;
                            break;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                // The bonus check runs only at the start of a normal mode-1 level, so the 4000
                // points must come from levels already finished.
                if (totalScore > 4000 && gameMode == 1 && roundType == 0 && bonusState == 0) {
                    bonusState = 2;
                    screenState = 45;
                    while (true) {
                        renderer.advanceFrame();
                        updateTiles();
                        if (isConfirmPressed()) {
                            screenState = 29;
                            clearInput();
                            break;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                if (roundType > 0 && helpSeen[9 + roundType - 1] == 0) {
                    screenState = 44;
                    while (true) {
                        renderer.advanceFrame();
                        updateTiles();
                        if (isConfirmPressed()) {
                            clearInput();
                            screenState = 29;
                            break;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                screenState = 29;
                // lastMeter starts equal to the meter so that no glow plays at round start, and
                // any win countdown is cleared.
                lastMeter = pressureMeter;
                winTimer = 0;
                while (true) {
                    // A full meter ends the round once paintGame has brought lastMeter up to it,
                    // except in mode 4 and in round type 1, where the meter does not decide the
                    // round.
                    if (lastMeter >= 100) {
                        if (gameMode != 4 && roundType != 1)
                            break;
                    }
                    if (pauseTimer > 0) {
                        pauseTimer--;
                    } else {
                        pauseTimer = 0;
                    }
                    animPhase++;
                    if (animPhase == 8 || animPhase == 12)
                        animPhase = 0;
                    // Cancel stops the music and opens the pause menu. Item 0 resumes and
                    // recreates the player for the current track, item 1 toggles sound, and item 2
                    // asks to quit (36), whose confirm sets -1 and leaves the round. Confirm is
                    // accepted only once GameCanvas.animTick has reached 55.
                    if (isCancelPressed() || screenState == 31) {
                        clearInput();
                        try {
                            if (musicPlayer != null) {
                                musicPlayer.stop();
                                musicPlayer.close();
                                soundStatus = 4;
                            }
                        } catch (Exception e) {
                            System.out.println("Exception in stopping sound" + e);
                        }
                        screenState = 31;
                        // pause menu and its quit confirmation
                        while (screenState == 31 || screenState == 36) {
                            while (screenState == 31) {
                                if (isUpPressed()) {
                                    if (menuCursor > 0) {
                                        menuCursor--;
                                    } else {
                                        menuCursor = 2;
                                    }
                                }
                                if (isDownPressed()) {
                                    if (menuCursor < 2) {
                                        menuCursor++;
                                    } else {
                                        menuCursor = 0;
                                    }
                                }
                                if (isConfirmPressed() &&
                                        GameCanvas.animTick >= 55) {
                                    clearInput();
                                    if (menuCursor == 0) {
                                        try {
                                            if (musicPlayer != null) {
                                                musicPlayer.close();
                                                soundStatus = 3;
                                            }
                                            musicPlayer = Manager.createPlayer(
                                                    getClass().getResourceAsStream(currentTrack + ".mid"), "audio/midi");
                                            musicPlayer.setLoopCount(-1);
                                        } catch (Exception e) {
                                            System.out.println("Exception in creating sound");
                                        }
                                        screenState = 29;
                                        break;
                                    }
                                    if (menuCursor == 1) {
                                        soundEnabled = !soundEnabled;
                                    } else if (menuCursor == 2) {
                                        screenState = 36;
                                        break;
                                    }
                                }
                                clearInput();
                                canvas.repaint();
                                canvas.serviceRepaints();
                            }
                            while (screenState == 36) {
                                if (isConfirmPressed()) {
                                    clearInput();
                                    screenState = -1;
                                    break;
                                }
                                if (isCancelPressed()) {
                                    clearInput();
                                    screenState = 31;
                                    break;
                                }
                                canvas.repaint();
                                canvas.serviceRepaints();
                            }
                        }
                    }
                    // Any state other than play here means the player quit from the pause menu.
                    if (screenState != 29)
                        break;
                    long frameStart = System.currentTimeMillis();
                    if (pauseTimer == 0)
                        timeLeft--;
                    // Mode 4 loses one meter point every 15 frames unless paused, and the round
                    // ends when the meter is empty.
                    if (gameMode == 4) {
                        if (timeLeft % 15L == 0L && pressureMeter > 0 && pauseTimer == 0)
                            pressureMeter--;
                        if (pressureMeter <= 0)
                            break;
                    }
                    if ((gameMode == 2 || roundType != 0) && timeLeft <= 0L)
                        break;
                    // Effects spawn only in normal rounds, every 375 frames, on a random cell with
                    // no live effect; a free cell must turn up within ten random picks, or nothing
                    // spawns. In mode 1, levels 2 to 5 bring in fixed types, and later levels and
                    // the other modes can produce any type from 1 to 8.
                    if (roundType == 0) {
                        int tries = 0, row, col;
                        do {
                            row = Math.abs(random.nextInt()) % rowCount;
                            col = Math.abs(random.nextInt()) % colCount;
                        } while (isOccupied(row, col) && tries++ <= 10);
                        if (gameMode == 1 && levelNumber <= 5) {
                            if (timeLeft % (tileLifetime + 75) == 0L && tries < 10) {
                                if (levelNumber == 2)
                                    queueEffectAt(1, row, col);
                                if (levelNumber == 3)
                                    queueEffectAt(2 + Math.abs(random.nextInt()) % 2, row, col);
                                if (levelNumber == 4)
                                    queueEffectAt(4 + Math.abs(random.nextInt()) % 2, row, col);
                                if (levelNumber == 5)
                                    queueEffectAt(6 + Math.abs(random.nextInt()) % 2, row, col);
                                if (levelNumber == 6)
                                    queueEffectAt(8 + Math.abs(random.nextInt()) % 2, row, col);
                            }
                        } else if (timeLeft % (tileLifetime + 75) == 0L && tries < 10) {
                            queueEffectAt(1 + Math.abs(random.nextInt()) % 8, row, col);
                        }
                    }
                    // A type 1 to 9 effect queued above may have switched play to its help screen,
                    // which waits here until confirm.
                    if (screenState >= 47 && screenState <= 55)
                        while (true) {
                            if (isConfirmPressed() &&
                                    GameCanvas.animTick >= 55) {
                                clearInput();
                                screenState = 29;
                                break;
                            }
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                    renderer.advanceFrame();
                    // Counted before updateTiles, so the track unlock and the match scan below see
                    // whether any tile is still animating from earlier frames.
                    animatingTiles = 0;
                    int idx;
                    for (idx = 0; idx < tileStates.length; idx++) {
                        if (tileTimers[idx] != 0)
                            animatingTiles++;
                    }
                    // A round-type-1 win starts winTimer. For the next 14 frames the meter climbs
                    // 10 per frame, and then the round ends.
                    if (updateTiles() && roundType == 1)
                        winTimer++;
                    if (winTimer > 0 && roundType == 1) {
                        pressureMeter += 10;
                        if (pressureMeter > 100)
                            pressureMeter = 100;
                        winTimer++;
                        if (winTimer == 15) {
                            winTimer = 0;
                            break;
                        }
                    }
                    byte tracksBefore = tracksUnlocked;
                    // While the board is still, the round's projected score unlocks music tracks:
                    // one per 1500 points, at most 5, so 4600 gives 3. Each new unlock shows
                    // screen 41.
                    if (gameMode != 4 && roundType != 1 && animatingTiles == 0) {
                        idx = (totalScore + alignedTiles * 5 * gameMode + flippedTiles * 10 * gameMode + bonusCount * 50 * gameMode + 250 * bonusTiles * gameMode) / 1500;
                        if (idx > 5)
                            idx = 5;
                        if (idx > tracksUnlocked) {
                            tracksUnlocked = (byte) idx;
                        }
                    }
                    if (tracksBefore < tracksUnlocked) {
                        screenState = 41;
                        while (true) {
                            if (isConfirmPressed() &&
                                    GameCanvas.animTick >= 55) {
                                screenState = 29;
                                clearInput();
                                break;
                            }
                            canvas.repaint();
                            canvas.serviceRepaints();
                        }
                    }
                    updateEffects();
                    // Round type 2 moves the special colour every 20, 25 or 30 units (300, 375 or
                    // 450 frames, by pieceSize). The move waits for a still board, picks the next
                    // colour that has at least 10 tile entries, and rewrites every tile so that
                    // only that colour carries the +4 variant.
                    if (roundType == 2) {
                        if (timeLeft % (((pieceSize == 3) ? 20 : ((pieceSize == 4) ? 25 : 30)) * 15) == 0L)
                            rotationPending = true;
                        if (animatingTiles == 0 && rotationPending) {
                            rotationPending = !rotationPending;
                            do {
                                specialTileIndex = specialTileIndex + 1 & 0x3;
                            } while (countTilesWithState(specialTileIndex) < 10);
                            for (idx = 0; idx < tileStates.length; idx++) {
                                int base = (pieceSize == 4) ? 0 : ((pieceSize == 3) ? 56 : 152);
                                if ((tileStates[idx] - base) >= 4)
                                    tileStates[idx] -= 4;
                                if (tileStates[idx] == specialTileIndex + base)
                                    tileStates[idx] += 4;
                            }
                        }
                    }
                    // Match scan on a still board: every effect sitting on a complete cell is
                    // consumed. Type 1 turns the cell's tiles into variants before they clear,
                    // type 2 pauses the clock, type 4 arms a board rebuild, type 5 counts a bonus
                    // tile, and type 6 starts clearing every tile with the cell's state. Types 3
                    // and 8 replace the normal clear; without them, the cell starts clearing its
                    // own tiles.
                    if (animatingTiles == 0) {
                        int cell = 0;
                        while (cell < cellStarts.length && animatingTiles == 0) {
                            int start = cellStarts[cell];
                            if (start >= 0) {
                                int same = 0;
                                for (int k = start + 1; k < start + pieceSize; k++) {
                                    if (tileStates[cellTileSlots[start]] == tileStates[cellTileSlots[k]])
                                        same++;
                                }
                                if (same == pieceSize - 1) {
                                    byte matched = 0;
                                    int fx = 0;
                                    // All 64 pool entries are checked; free ones have type 0 and
                                    // match none of the branches.
                                    while (fx < effects.length) {
                                        if (effects[fx][0] == 3) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                matched++;
                                                bonusCount++;
                                                try {
                                                    // Type 3 clears the whole same-state region
                                                    // reachable from the cell through shared and
                                                    // adjacent tiles.
                                                    propagateColor(cellStarts[cell], tileStates[cellTileSlots[cellStarts[cell]]]);
                                                } catch (Exception e) {
                                                    showMessage("error " + e);
                                                }
                                                removeEffect(fx);
                                            }
                                        } else if (effects[fx][0] == 7) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusCount++;
                                                removeEffect(fx);
                                            }
                                        } else if (effects[fx][0] == 9) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusCount++;
                                                removeEffect(fx);
                                            }
                                        } else if (effects[fx][0] == 4) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusCount++;
                                                // Setting the age just past tileLifetime starts the
                                                // 30-frame rebuild countdown in updateEffects.
                                                effects[fx][4] = tileLifetime + 1;
                                            }
                                        } else if (effects[fx][0] == 6) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusCount++;
                                                // Type 6 bumps every slot that holds exactly the
                                                // cell's state. The state includes the variant
                                                // offset, so plain and variant tiles of one colour
                                                // are treated separately.
                                                int length = tileStates.length;
                                                while (--length >= 0) {
                                                    if (tileStates[cellTileSlots[start]] == tileStates[length])
                                                        tileTimers[length]++;
                                                }
                                                removeEffect(fx);
                                            }
                                        } else if (effects[fx][0] == 8) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusCount++;
                                                // Type 8 collects the cell and each cell that shares
                                                // a slot with it, then paints them all in the cell's
                                                // state. This raises animatingTiles, which ends the
                                                // scan, and the repainted cells are found complete
                                                // on a later frame.
                                                int[] group = new int[pieceSize + 2];
                                                int groupCount = 0;
                                                group[groupCount++] = cell;
                                                for (int t = 0; t < cellTileSlots.length; t++) {
                                                    for (int k = cellStarts[cell]; k < cellStarts[cell] + pieceSize; k++) {
                                                        if (cellTileSlots[t] == cellTileSlots[k]) {
                                                            boolean seen = false;
                                                            for (int g = 0; g < groupCount; g++) {
                                                                if (t / pieceSize == group[g])
                                                                    seen = true;
                                                            }
                                                            if (!seen)
                                                                group[groupCount++] = t / pieceSize;
                                                        }
                                                    }
                                                }
                                                try {
                                                    for (int t = 0; t < groupCount; t++) {
                                                        for (int k = cellStarts[group[t]]; k < cellStarts[group[t]] + pieceSize; k++)
                                                            tileStates[cellTileSlots[k]] = tileStates[cellTileSlots[start]];
                                                    }
                                                } catch (Exception e) {
                                                }
                                                animatingTiles++;
                                                matched++;
                                                removeEffect(fx);
                                            }
                                        } else if (effects[fx][0] == 5) {
                                            if (cell == effects[fx][2] * colCount + effects[fx][3]) {
                                                bonusTiles++;
                                                removeEffect(fx);
                                            }
                                        } else if ((effects[fx][0] == 1 || effects[fx][0] == 2) &&
                                                cell == effects[fx][2] * colCount + effects[fx][3]) {
                                            bonusCount++;
                                            // Type 1 adds 4 to each tile, so the tiles clear as
                                            // flipped tiles worth 10 points and two meter points
                                            // each.
                                            if (effects[fx][0] == 1) {
                                                for (int k = start; k < start + pieceSize; k++)
                                                    tileStates[cellTileSlots[k]] += 4;
                                            } else {
                                                pauseTimer = 225;
                                            }
                                            removeEffect(fx);
                                        }
                                        fx++;
                                    }
                                    // Starting each timer at 1 hands the clear to drawTiles and
                                    // updateTiles. A slot shared by two complete cells is bumped
                                    // twice.
                                    if (matched == 0) {
                                        for (int k = start; k < start + pieceSize; k++)
                                            tileTimers[cellTileSlots[k]]++;
                                    }
                                }
                            }
                            cell++;
                        }
                    }
                    // Recounted so that the rotation check below sees the clears started this
                    // frame.
                    animatingTiles = 0;
                    for (idx = 0; idx < tileStates.length; idx++) {
                        if (tileTimers[idx] != 0)
                            animatingTiles++;
                    }
                    int pieceX = pieceXOffset(cellScreenX(cursorRow, cursorCol), cursorRow, cursorCol);
                    int pieceY = pieceYOffset(originY + cellScreenY(cursorRow, cursorCol), cursorRow, cursorCol);
                    int frame = 248 + (animPhase >> 1);
                    renderer.drawSprite(originX + pieceX, pieceY, frame, 1, 0);
                    // Advances the music start countdown every frame, whether or not a track
                    // change is pending.
                    advanceTransition();
                    // The cursor moves one cell per handled key press, and never onto a masked
                    // cell or off the board.
                    if (isLeftPressed()) {
                        if (cursorCol > 0 && cellStarts[cursorRow * colCount + cursorCol - 1] >= 0)
                            cursorCol--;
                    } else if (isRightPressed()) {
                        if (cursorCol < colCount - 1 && cellStarts[cursorRow * colCount + cursorCol + 1] >= 0)
                            cursorCol++;
                    } else if (isUpPressed()) {
                        if (cursorRow > 0 && cellStarts[(cursorRow - 1) * colCount + cursorCol] >= 0)
                            cursorRow--;
                    } else if (isDownPressed()) {
                        if (cursorRow < rowCount - 1 && cellStarts[(cursorRow + 1) * colCount + cursorCol] >= 0)
                            cursorRow++;
                    } else if (isActionPressed() && winTimer == 0 && !rotationPending) {
                        for (int ef = 0; ef < 64; ef++) {
                            if (effects[ef][0] == 5) {
                                if (cursorRow == effects[ef][2] && cursorCol == effects[ef][3])
                                    animatingTiles++;
                            } else if (effects[ef][0] == 10) {
                                animatingTiles++;
                            }
                        }
                        if (animatingTiles == 0) {
                            queueEffectAt(10, cursorRow, cursorCol);
                            rotateCell();
                        }
                    } else if (isTrackKeyPressed() && winTimer == 0 && !rotationPending && soundEnabled) {
                        // The 0 key changes the music track. It needs sound on and at least
                        // one unlocked track, and without one only messageTimer is set. The change
                        // itself also needs a finished transition and no rotation or falling piece
                        // on screen. Tracks wrap from tracksUnlocked back to 0.
                        if (tracksUnlocked == 0) {
                            messageTimer = 12;
                        } else {
                            animatingTiles = 0;
                            for (int ef = 0; ef < 64; ef++) {
                                if (effects[ef][0] == 10 || effects[ef][0] == 11)
                                    animatingTiles++;
                            }
                            if (transitionTimer == 40 && animatingTiles == 0) {
                                if (musicPlayer != null) {
                                    musicPlayer.close();
                                    soundStatus = 13;
                                }
                                transitionTimer = 0;
                                if (currentTrack < tracksUnlocked) {
                                    currentTrack++;
                                } else {
                                    currentTrack = 0;
                                }
                                try {
                                    musicPlayer = Manager.createPlayer(
                                            getClass().getResourceAsStream(currentTrack + ".mid"), "audio/midi");
                                    musicPlayer.setLoopCount(-1);
                                    soundStatus = 21;
                                } catch (Exception e) {
                                    System.out.println("Exception in creating sound");
                                }
                            }
                        }
                    }
                    clearInput();
                    canvas.repaint();
                    canvas.serviceRepaints();
                    // Frame pacing: the loop yields until 35 ms have passed since the frame began.
                    // A slower frame is not made up later.
                    while (System.currentTimeMillis() - frameStart < 35L)
                        Thread.yield();
                }
                // After the frame loop, the exit reason is read from the state. -1 is a quit from
                // pause: the round is scored, and the game goes to game over (33) and then, for a
                // high score, to name entry (-13).
                if (screenState == -1) {
                    try {
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        soundStatus = 7;
                    } catch (Exception e) {
                        System.out.println("Exception in stopping sound" + e);
                    }
                    showMessage("jool1");
                    // Round score, for example in mode 2 with 20 aligned, 5 flipped and 1 bonus:
                    // 20 * 5 * 2 + 5 * 10 * 2 + 1 * 50 * 2 = 400.
                    totalScore += alignedTiles * 5 * gameMode + flippedTiles * 10 * gameMode + bonusCount * 50 * gameMode + 250 * bonusTiles * gameMode;
                    screenState = 33;
                    while (true) {
                        if (isConfirmPressed()) {
                            clearInput();
                            if (insertHighscore() > 0) {
                                highscoreNames[selectedSlot] = "NAME";
                                highscores[selectedSlot] = totalScore;
                                screenState = -13;
                                // continue roundLoop re-tests the loop condition, which fails for
                                // -13 and -1, so control returns to the menus.
                                continue roundLoop;
                            }
                            screenState = -1;
                            continue roundLoop;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                // A full meter in a normal mode-1 or mode-2 round completes the level: the round's
                // tallies are added, and screen 32 leads to the next level.
                if (pressureMeter >= 100 && (gameMode == 2 || gameMode == 1) && roundType == 0) {
                    showMessage("jool2");
                    totalScore += alignedTiles * 5 * gameMode + flippedTiles * 10 * gameMode + bonusCount * 50 * gameMode + 250 * bonusTiles * gameMode;
                    screenState = 32;
                    while (true) {
                        if (isConfirmPressed()) {
                            clearInput();
                            screenState = 29;
                            continue roundLoop;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                // An empty meter in mode 4, or time running out in a normal mode-2 round, ends the
                // game in the same way as a quit.
                if (gameMode == 4 && pressureMeter <= 0 || gameMode == 2 && timeLeft <= 0L && roundType == 0) {
                    try {
                        musicPlayer.stop();
                        musicPlayer.deallocate();
                        soundStatus = 9;
                    } catch (Exception e) {
                        System.out.println("Exception in stopping sound" + e);
                    }
                    totalScore += alignedTiles * 5 * gameMode + flippedTiles * 10 * gameMode + bonusCount * 50 * gameMode + 250 * bonusTiles * gameMode;
                    screenState = 33;
                    showMessage("jool3");
                    while (true) {
                        if (isConfirmPressed()) {
                            clearInput();
                            if (insertHighscore() > 0) {
                                highscoreNames[selectedSlot] = "NAME";
                                highscores[selectedSlot] = totalScore;
                                screenState = -13;
                                continue roundLoop;
                            }
                            screenState = -1;
                            continue roundLoop;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
                // Special rounds: type 2 always scores its tallies, while type 1 gains 2000 only
                // when it ended with time left. Screen 34 or 35 shows the result, and
                // levelNumber-- leaves the level count unchanged.
                if (roundType != 0) {
                    if (roundType == 2)
                        totalScore += alignedTiles * 5 * gameMode + flippedTiles * 10 * gameMode + bonusCount * 50 * gameMode + 250 * bonusTiles * gameMode;
                    showMessage("jool4");
                    if (timeLeft <= 0L) {
                        screenState = 34;
                    } else {
                        if (roundType == 1)
                            totalScore += 2000;
                        screenState = 35;
                    }
                    while (true) {
                        if (isConfirmPressed()) {
                            clearInput();
                            screenState = 29;
                            levelNumber--;
                            break;
                        }
                        canvas.repaint();
                        canvas.serviceRepaints();
                    }
                }
            }
        }
    }

    /**
     * True when any live effect has this row and column. Type-11 entries hold pixel positions in
     * those fields and are compared in the same way.
     */
    public boolean isOccupied(int row, int col) {
        for (int k = 0; k < effects.length; k++) {
            if (effects[k][0] != 0 && effects[k][2] == row && effects[k][3] == col)
                return true;
        }
        return false;
    }

    /**
     * Counts cellTileSlots entries whose tile has the given colour, with the variant folded into
     * the plain colour, so a tile shared by two cells counts twice.
     */
    public int countTilesWithState(int state) {
        int count = 0;
        int base = (pieceSize == 4) ? 0 : ((pieceSize == 3) ? 56 : 152);
        for (int k = 0; k < cellTileSlots.length; k++) {
            int value = tileStates[cellTileSlots[k]] - base;
            if (value >= 4)
                value -= 4;
            if (state == value)
                count++;
        }
        return count;
    }

    /**
     * Called once per frame: 20 frames take transitionTimer from 0 to 40, and after that the
     * player is started on every call while sound is on.
     */
    public void advanceTransition() {
        if (transitionTimer < 40) {
            transitionTimer += 2;
        } else {
            try {
                if (soundEnabled) {
                    musicPlayer.start();
                    soundStatus = 12;
                }
            } catch (Exception e) {
            }
        }
    }


    /**
     * Draws the play-screen frame over the board: edge images, a green bar along the bottom for
     * each tile in the early part of its clear, a scrolling strip at the left for each tile in the
     * late part, the meter, and the music indicator. Any exception is printed, and drawing stops
     * at that point.
     */
    public void paintGame(Graphics graphics) {
        try {
            // 65280 below is 0x00FF00, pure green.
            graphics.drawImage(topImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(verticalFillImage, 0, 6, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(bottomFillImage, 0, (viewHeightTiles << 3) - 22 - bottomFillImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            for (int cell = 0; cell < tileTimers.length; cell++) {
                // Timer 20 to 28 widens the bar in steps. Timer 24 gives (24 - 20) / 2 = 2, so x =
                // 176 - 15 - 70 = 91 and the width is 5 + 40 = 45.
                if (tileTimers[cell] >= 20 && tileTimers[cell] <= 28) {
                    graphics.setColor(65280);
                    graphics.fillRect((viewWidthTiles << 3) - 15 - (tileTimers[cell] - 20) / 2 * 35, (viewHeightTiles << 3) - 20 - bottomFillImage.getHeight(), 5 + (tileTimers[cell] - 20) / 2 * 20, 3);
                } else if (tileTimers[cell] > 28) {
                    graphics.setColor(65280);
                    graphics.fillRect(5, 178, 4, 4);
                    graphics.setClip(3, 16, 11, 159);
                    for (int row = 0; row < 20; row++)
                        graphics.drawImage(verticalMoveImage, 3, (viewHeightTiles << 3) - (tileTimers[cell] - 28) - row * 12, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, viewWidthTiles << 3, viewHeightTiles << 3);
                    graphics.setColor(65280);
                    graphics.fillRect(6, 8, 4, 4);
                }
            }
            graphics.drawImage(bottomImage, 0, (viewHeightTiles << 3) - bottomImage.getHeight(), Graphics.TOP | Graphics.LEFT);
            // Meter-change glow: three images for four frames each, then lastMeter takes the new
            // value, which lets the full-meter test in run take effect.
            if (pressureMeter != lastMeter) {
                meterFrames++;
                if (meterFrames < 4) {
                    graphics.drawImage(topGlow1, 45, 5, Graphics.TOP | Graphics.LEFT);
                } else if (meterFrames < 8) {
                    graphics.drawImage(topGlow2, 45, 3, Graphics.TOP | Graphics.LEFT);
                } else if (meterFrames < 12) {
                    graphics.drawImage(topGlow3, 45, 2, Graphics.TOP | Graphics.LEFT);
                } else {
                    lastMeter = pressureMeter;
                    meterFrames = 0;
                }
            }
            // One fill image per meter point, placed one pixel apart starting at x = 45.
            for (int meter = 0; meter < pressureMeter; meter++)
                graphics.drawImage(topFillImage, 45 + meter, 6, Graphics.TOP | Graphics.LEFT);
            if (soundEnabled) {
                // While the transition runs, soundtrackAnim is used as a strip of 27-pixel frames
                // seen through a 27 by 27 clip; transitionTimer 10 shifts it left by 5 * 27, so
                // the sixth frame shows. After the transition, the track number is drawn instead.
                if (transitionTimer < 40) {
                    graphics.setClip(98, 175, 27, 27);
                    graphics.drawImage(soundtrackAnim, 98 - transitionTimer / 2 * 27, 175, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(0, 0, viewWidthTiles << 3, viewHeightTiles << 3);
                } else {
                    canvas.drawText(graphics, "" + currentTrack, 108, 183, Graphics.TOP | Graphics.LEFT, canvas.normalColor);
                }
            }
        } catch (Exception e) {
            System.out.println("Exception in drawing game Interface" + e);
        }
        graphics.setColor(0);
    }
}
