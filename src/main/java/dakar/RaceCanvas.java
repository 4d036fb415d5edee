/*
 * Runs the whole game on a full-screen canvas as a byte-coded state machine driven by a 100 ms
 * tick that requeues itself. Each tick, run calls updateState and then paints at once through
 * paintState, which picks a paint method by state. setState(127) moves along a fixed chain (title,
 * loading, menu, stage intro, race; results, rankings, then the next stage intro or the raid end,
 * then the menu), while other values jump straight to that state. Key handlers mostly just set
 * pendingState, so most changes happen at the start of the next tick. During a race, updateRace
 * drives the racer, the camera and the clock, and renderTrack scrolls the play area by reusing
 * last frame's pixels from frameBuffer and redrawing only the newly exposed tile strips.
 */
package dakar;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Canvas that runs the whole game as one state machine. Each state value is drawn by one paint
 * method: 7 paintTitle, 2 paintLoading, 1 paintMenu, 3 paintStageIntro, 4 paintRace, 9
 * paintResults, 10 paintRankings, 8 paintRaidEnd.
 */
public class RaceCanvas extends FullCanvas implements Runnable, GameConstants {

    // --- Screen & intro ---
    public static int            screenWidth, screenHeight;
    /**
     * Title-screen images: frame 2 is tiled by paintTitle and frames 0 and 1 are the jittering
     * logos. setState clears this on entering the loading state so the memory can be reclaimed.
     */
    public static FrameSet       introFrames;
    /**
     * Single racer shared by every stage and player and created in initialize. The upper 16 bits
     * of its posX and posY are whole map pixels, as the >> 16 shifts below show.
     */
    public static Racer          racer;
    /**
     * introSound is stopped and cleared when the menu first advances to a stage intro; titleSound
     * is stopped and cleared when loading begins. Every play goes through playSound, so the sound
     * toggle and pause are always respected.
     */
    public static Sound          introSound, titleSound, waitSound, pickupSound;
    public static Sound          finishSound, timeOutSound, gameOverSound;

    public static short[]        paletteColors;
    /**
     * Filled with 64 ints from tabCosSen.bin during loading step 2; it is only loaded here.
     */
    public static int[]          cosTable          = new int[64];
    /**
     * pauseState is 0 while running and -1 while paused; pauseSelection picks one of the two rows
     * in drawPauseMenu, and leaving pause with row 1 selected returns to the menu.
     */
    public static byte           pauseState, pauseSelection;
    /**
     * Holds key code 52, 53 or 54 while that key is down during a race, and is cleared by
     * keyReleased.
     */
    public static byte           lastKey;
    /**
     * Glyph frames read by drawText; callers set paletteIndexes[0] to 3 or 4 before drawing to
     * pick the palette the glyphs decode with.
     */
    public static FrameSet       fontSprites, screenSprite;
    public static FrameSet       arrowSprites, digitSprites;
    public static FrameSet       bikeSprites, iconSprites;

    // --- Track geometry ---
    public static byte[]         stageData          = new byte[200];
    /**
     * 200 bytes from STAGESI.BIN: one of three per-stage blocks, chosen by trackVariant in
     * loadTrackVariant. stageData, on the line above, holds the matching 200 bytes from
     * STAGES.BIN.
     */
    public static byte[]         pickupFlags        = new byte[200];
    /**
     * 64 blocks of 8 × 8 entries, each entry a 6-pixel tile, so a block covers 48 × 48 map pixels.
     * Each short carries a transform index in bits 5–7 and a tile number in bits 8–15, which
     * tileIndex unpacks.
     */
    public static short[]        tileBlocks         = new short[4096];
    /**
     * 64 super tiles of 32 bytes (8 blocks across, 4 down), so each covers 384 × 192 pixels. A
     * value above 63 names block value − 64 drawn mirrored left to right.
     */
    public static byte[]         superTiles         = new byte[2048];
    /**
     * charSprites holds tiles 0..63 as images; charSpritesBig holds the tiles from 64 up as raw
     * pixel arrays drawn with drawPixels.
     */
    public static FrameSet       charSprites, charSpritesBig;
    /**
     * lineData (2559 shorts) and lineOffsets (64 shorts) are read in loading step 2 from
     * LINEAS.BIN and LINEASO.BIN.
     */
    public static short[]        lineData           = new short[2559];
    public static short[]        lineOffsets        = new short[64];

    // --- Tile rendering state ---
    public static short[]        frameBuffer        = new short[4680];
    /**
     * Map pixel at the top-left of the 78 × 60 play area, which sits 5 pixels below the top of the
     * screen. frameBuffer, above, holds exactly 78 × 60 = 4680 pixels of that area from the last
     * frame.
     */
    public static int            viewX, viewY;
    /**
     * View position on the previous frame; updateViewDelta turns the difference into deltaX and
     * deltaY for renderTrack.
     */
    public static int            prevViewX, prevViewY;
    /**
     * Makes the next renderTrack draw the whole play area instead of scrolling; setupRace sets it
     * so each race starts from a complete picture.
     */
    public static boolean        needsRedraw;
    /**
     * Both are set outside the code shown; arrowIndex selects the arrowFrames row whose transform
     * drawArrow applies.
     */
    public static boolean        showArrow;
    public static byte           arrowIndex;

    // --- Race state ---
    public static byte           playerCount;
    /**
     * Player racing now, 0 or 1; playerCount, above, is 1 or 2 and is set by the play menu before
     * the first stage.
     */
    public static byte           currentPlayer;
    /**
     * Per-player countdown set to 90000 when a race starts and reduced every clock tick by
     * timePenalties; reaching 0 marks the player as timed out.
     */
    public static int[]          playerTimers       = new int[2];
    /**
     * Per-player time for each of the 4 stages. Lower is better, and 200000 is written to every
     * stage on a timeout so that player ranks behind the others.
     */
    public static int[][]        playerScores       = new int[2][4];
    /**
     * Sum of each player's stage times, added when results move on to rankings.
     */
    public static int[]          playerTotals       = new int[2];
    /**
     * Slots 0..playerCount hold the sorted times and slots 3..3+playerCount hold who owns each
     * one. The owner is 0 or 1 for a player and 2 for the reference time, and it indexes names,
     * colours and playerDone.
     */
    public static int[]          rankBuffer         = new int[6];

    // --- Input ---
    public static byte           clockRunning;
    /**
     * Index 0 or 1 is 1 once that player has timed out. Index 2 is never set, so a reference row
     * in the results is always drawn as a time. clockRunning, above, must be 1 for accumulateScore
     * to run.
     */
    public static byte[]         playerDone         = new byte[3];

    // --- Static constants ---
    public static FrameSet       barSprites;
    /**
     * Indexed by the 3-bit tile flag. With DirectGraphics constants, bit 0 adds FLIP_HORIZONTAL
     * (8192), bit 1 adds FLIP_VERTICAL (16384) and bit 2 adds ROTATE_90 (90); for example, flag 5
     * gives 8192 + 90 = 8282.
     */
    public static final short[]  tileTransforms = {
        0,             8192,         16384,        24576,
        90,            8282,         16474,        24666
    };
    public static final byte[]   mirroredCells = {
        0,1,2, 8,7,6,5,4,3, 9,10,18,17,16,15,14,13,12,11, 19,20,21
    };

    // --- Pairs whose second value is used as a draw transform ---
    public static final short[][] arrowFrames = {
        {0,0},{1,0},{2,0},{3,0},{4,0},{5,0},{6,0},{7,0},{8,0},{9,0},{10,0},{11,0},{12,0},{13,0},{14,0},{15,0},
        {0,8192},{1,8192},{2,8192},{3,8192},{4,8192},{5,8192},{6,8192},{7,8192},{8,90},{9,8192},{10,8192},{11,8192},{12,8192},{13,8192},{14,8192},{15,8192},
        {1,16384},{2,16384},{12,16384},{1,180},{2,180},{12,180},
        {0,90},{1,90},{2,90},{3,90},{4,90},{5,90},{6,90},{10,90},{11,90},{12,90},{13,90},{14,90},
        {0,8282},{1,8282},{2,8282},{3,8282},{4,8282},{5,8282},{6,8282},{10,8282},{11,8282},{12,8282},{14,8282},
        {4,270},{5,270},{7,270},{4,8462},{5,8462},{7,8462},{8,8282}
    };

    // --- Game engine state holders ---
    private static Math           mathHelper;
    private static Random        random;

    // --- State machine ---
    private byte                 state, pendingState, loadStep;
    /**
     * Ticks since the last state change. It is reset to 0 by every setState and only counts while
     * not paused, and many screens use it to act on one exact frame. state, pendingState and
     * loadStep are declared above; pendingState 0 means no change is waiting.
     */
    public  static int           stateTimer;

    // --- Timing / score tables ---
    private final short[]        timePenalties = { 132,133,132,136,148,136,127,119,125,119,119,122 };
    /**
     * Both tables, including timePenalties above, hold 12 entries: 3 track variants for each of
     * the 4 stages.
     */
    private final short[]        scoreIncrements = { 105,100,97,114,122,115,145,129,130,142,135,136 };

    /**
     * Drawn with the system font by paintStageIntro, so non-ASCII letters never go through
     * drawText's glyph table.
     */
    private final String[]       trackNames = { "Tanger > Néma", "Mopti > Dioulasso", "Dioulas. > Bamako", "Bamako > Dakar" };

    // --- Misc ---
    private Font                 largeFont, smallFont;
    /**
     * Corners of the four-sided panel drawn over the play area for the timeout and finish
     * messages.
     */
    int[]                        panelX = {7, 72, 72, 7};
    int[]                        panelY = {8, 8, 63, 63};

    /**
     * Menu labels joined into one string and repeated three times, so the strip drawn around
     * menuCursorX can wrap at either end.
     */
    private String               menuText;
    private short                menuCursorX;
    private byte                 menuIndex;
    private byte                 menuId;
    /**
     * 1 shows the scrolling menu list, 0 the record pages and 2 the help pages; menuScroll is the
     * page within modes 0 and 2.
     */
    private byte                 menuMode;
    /**
     * Pixel width of each label in menuText, in menu order; it is rebuilt by every setMenu.
     */
    private byte[]               itemWidths;
    private byte                 menuScroll;
    /**
     * Holds -6 or -7 only while handleCommand runs, so the repaint it forces draws that soft-key
     * box highlighted.
     */
    private byte                 softKeyCode = 0;

    /**
     * Side result of tileIndex and tileIndexFlipped, read right after each call to pick a
     * tileTransforms entry.
     */
    private byte                 tileFlag;
    /**
     * Source and destination offsets for blitBuffer and the size of the part of last frame that is
     * still visible, set by the prepareScroll methods.
     */
    private int                  copyDstX, copyDstY;
    private int                  visibleRows, visibleCols;
    private int                  copySrcX, copySrcY;
    /**
     * Screen offset, map start and count of the tile strips left uncovered by a scroll.
     */
    private int                  tileOffsetX, tileCountX;
    private int                  tileStartX, tileOffsetY, tileCountY;
    private int                  tileStartY, deltaX, deltaY;
    private int                  mapX, mapY;

    /**
     * Stage 0..3; it reaches 4 only for the moment setState switches to the raid end.
     */
    private byte                 stageIndex;
    private short                cameraOffsetX, cameraOffsetY;
    private byte                 trackVariant;
    private byte                 lastTrackVariant;

    private byte                 bonusFlag;
    /**
     * One x, y start pair for each stage and variant, read at index stageIndex × 6 + trackVariant
     * × 2. For example, stage 1, variant 2 reads entries 10 and 11: 1602, 7614.
     */
    private short[]              startPositions = {
        450,7614, 66,7422, 1218,7614, 450,7614, 834,7614, 1602,7614,
        450,7614, 1602,7614, 1602,7038, 450,7614, 1218,7614, 1602,7614
    };

    // -------------------------------------------------------------------------

    public RaceCanvas() {
        // initialize ends by calling run once, which starts the tick loop; an exception thrown
        // before then is caught here and the loop never starts.
        try {
            initialize();
        } catch (Exception e) {}
    }

    /**
     * One tick per call: update, paint synchronously, wait out the rest of the 100 ms tick, then
     * requeue through callSerially so key events run between ticks. The loop stops once
     * MainClass.app is null.
     */
    public void run() {
        // The tick start is taken before updating and painting, so the sleep below makes up only
        // the rest of the 100 ms; for example, 30 ms of work gives a 70 ms sleep, and work over
        // 100 ms gives none.
        long tickStart = System.currentTimeMillis();
        updateState();
        repaint();
        // Painting finishes inside this tick, so the state drawn is always the one updateState
        // just produced.
        serviceRepaints();
        try { Thread.sleep(Math.max(0, tickStart + 100 - System.currentTimeMillis())); } catch (InterruptedException e) {}
        if (MainClass.app != null)
            Display.getDisplay(MainClass.app).callSerially(this);
    }

    /**
     * Plays a sound once, at loop count 1.
     */
    public static void playSound(Sound s) {
        // Sounds play only while the second options toggle (soundOn) is 1 and the game is
        // not paused.
        if (MainClass.app.soundOn == 1 && pauseState == 0)
            s.play(1);
    }

    /**
     * Starts the vibrator at full frequency (100) for duration milliseconds.
     */
    public static void vibrate(int duration) {
        // Vibration follows the first options toggle (vibrationOn). IllegalStateException stops the
        // vibrator.
        if (MainClass.app.vibrationOn == 1)
            try { DeviceControl.startVibra(100, duration); } catch (IllegalStateException e) { DeviceControl.stopVibra(); }
    }

    /**
     * Returns an integer 0..max by splitting 0..99 into equal bands. For max = 2 the band is 101 /
     * 3 = 33, so 0–32 give 0, 33–65 give 1, 66–98 give 2, and 99 gives 3, which is clamped to 2.
     * For a max above 100 the divisor becomes 0.
     */
    public static int randomUpTo(int max) {
        int r = Math.abs(random.nextInt()) % 100 / (101 / (max + 1));
        return r > max ? max : r;
    }

    /** Initialises the RNG, the racer, the sprite images, the fonts and the first state. */
    private void initialize() throws Exception {
        // Creates the shared RNG and racer, blank 16 × 16 icon images and both fonts, then enters
        // the title state. Resetting pendingState after setState makes sure no change waits for
        // the first tick.
        System.gc();
        random = new Random();
        racer  = new Racer();
        // Eight blank images shared with Racer: drawPickups draws slots 0..3, and the help pages
        // build slot 4.
        for (int i = 0; i < 8; i++)
            Racer.icons[i] = DirectUtils.createImage(16, 16, 0);
        stateTimer   = 0;
        pauseState   = 0;
        screenWidth  = getWidth();
        screenHeight = getHeight();
        largeFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        smallFont    = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
        setState((byte) 7);
        pendingState = 0;
        run();
    }

    /** Resets score/time state for a new 1- or 2-player session. */
    private void resetPlayers() {
        // Clears timeouts, totals and every stage time for both players, and restarts from stage 0
        // with player 0. setState runs this each time the menu is entered.
        playerDone[1] = playerDone[0] = playerDone[2] = 0;
        stageIndex = 0;
        currentPlayer = 0;
        bonusFlag     = 0;
        playerTotals[1] = playerTotals[0] = 0;
        for (int i = 0; i < 4; i++)
            playerScores[1][i] = playerScores[0][i] = 0;
    }

    /** Core state-machine tick, called each frame from run(). */
    private void updateState() {
        // A waiting state change uses up the whole tick: stateTimer is not advanced, so every new
        // state is painted once with stateTimer 0 before it counts.
        if (pendingState != 0) {
            setState(pendingState);
            pendingState = 0;
            return;
        }
        if (pauseState == 0) stateTimer++;
        // The title plays its sound at tick 5 and moves on after tick 20, once titleSound reports
        // state 1.
        if (state == 7) {
            if (stateTimer == 5) playSound(titleSound);
            if (stateTimer > 20 && titleSound.getState() == 1)
                setState((byte) 127);
        } else if (state == 2) {
            // Loading does one resource step per tick while loadStep counts down from 5; when
            // loadStep reaches 0 the next tick moves on to the menu.
            if (stateTimer == 1) playSound(introSound);
            if (loadStep != 0)
                loadNextResource();
            else {
                System.gc();
                setState((byte) 127);
            }
        } else if (state == 4 && pauseState == 0) {
            updateRace();
        }
    }

    /** Per-frame logic during an active stage. */
    private void updateRace() {
        // A race has three phases. In the first 20 ticks only the start sound plays and the racer
        // does not move. After a timeout, the game waits 30 ticks and then hands over or ends.
        // Otherwise the racer, camera and clock advance each tick.
        if (stateTimer <= 20 && playerDone[currentPlayer] == 0 && !racer.finished) {
            if (stateTimer == 1) playSound(waitSound);
        } else if (playerDone[currentPlayer] == 1) {
            if (stateTimer == 2) playSound(timeOutSound);
            if (stateTimer > 30) {
                // With two players, as long as not both have timed out, player 0's timeout hands
                // over to player 1 through a new stage intro, and player 1's leads to results. A
                // single player's timeout, or a second timeout, returns to the menu.
                if (playerCount != 1 && (playerDone[0] != 1 || playerDone[1] != 1)) {
                    if (currentPlayer == 0) { currentPlayer++; setState((byte) 3); }
                    else                    { setState((byte) 9); }
                } else {
                    pendingState = 1;
                }
            }
        } else {
            // The racer moves before the camera follows it, and the clock is charged after both.
            racer.update();
            updateViewDelta();
            accumulateScore();
            if (racer.finished) {
                if      (stateTimer == 3)  playSound(finishSound);
                else if (stateTimer > 25) {
                    // After a finish, player 0 hands over to player 1 unless player 1 has already
                    // timed out. bonusFlag records that player 1 finished after player 0 timed
                    // out, which lets loadTrackVariant choose a new variant for player 1 later.
                    if   (playerCount == 2 && currentPlayer == 0 && playerDone[1] == 0) { currentPlayer++; pendingState = 3; }
                    else                   { if (currentPlayer == 1 && playerDone[0] == 1) bonusFlag = 1; pendingState = 9; }
                }
            }
        }
    }

    /** Adds stage time and drains the current player's timer while the clock runs. */
    private void accumulateScore() {
        // Charges one tick of stage time and clock. For example, stage 0, variant 1 uses index 1,
        // adding 100 to the stage time and taking 133 from the timer, so a full 90000 timer lasts
        // 677 ticks.
        if (clockRunning != 1 || racer.finished || playerDone[currentPlayer] != 0) return;
        // Tables hold 3 variants per stage: index stageIndex × 3 + trackVariant, 0..11. Lower
        // totals rank higher; both change only on frames where clockRunning is 1.
        playerScores[currentPlayer][stageIndex] += scoreIncrements[stageIndex * 3 + trackVariant];
        playerTimers[currentPlayer]            -= timePenalties[stageIndex * 3 + trackVariant];
        // Clamping at 0 keeps drawTimer from showing a negative time, and resetting stateTimer
        // starts the 30-tick timeout wait in updateRace.
        if (playerTimers[currentPlayer] <= 0) {
            playerTimers[currentPlayer] = 0;
            stateTimer = 0;
            playerDone[currentPlayer]   = 1;
            for (int i = 0; i < 4; i++)
                playerScores[currentPlayer][i] = 200000;
        }
    }

    /** Fills rankBuffer sorted ascending: times at 0..playerCount, owner indexes at 3..; owner 2 is the reference time. */
    private void buildRanking(byte mode) {
        // Mode 5 ranks overall totals against the sum of scoreDefaults for stages 0..stageIndex;
        // any other mode is the stage index and ranks that stage's times against
        // scoreDefaults[mode]. The bubble sort swaps times and owners together. For one player
        // with time 70000 and reference 65000, the single pass swaps them, leaving owner 2 first.
        int i;
        if (mode == 5) {
            for (i = 0; i < playerCount; i++) { rankBuffer[i] = playerTotals[i]; rankBuffer[i + 3] = i; }
            // i now equals playerCount, so the reference time goes in the slot right after the
            // players.
            rankBuffer[i] = 0;
            for (int j = 0; j < stageIndex + 1; j++)
                rankBuffer[i] += scoreDefaults[j];
        } else {
            for (i = 0; i < playerCount; i++) { rankBuffer[i] = playerScores[i][stageIndex]; rankBuffer[i + 3] = i; }
            rankBuffer[i] = scoreDefaults[mode];
        }
        // The owner slot of the reference entry is always 2.
        rankBuffer[i + 3] = 2;
        for (int j = 0; j < playerCount; j++)
            for (int k = 0; k < playerCount - j; k++)
                if (rankBuffer[k] > rankBuffer[k + 1]) {
                    int t = rankBuffer[k];              rankBuffer[k]     = rankBuffer[k + 1]; rankBuffer[k + 1] = t;
                    int u = rankBuffer[k + 3];          rankBuffer[k + 3] = rankBuffer[k + 3 + 1]; rankBuffer[k + 3 + 1] = u;
                }
    }

    /**
     * Gets one DirectGraphics per paint and passes it with g to the paint method for the current
     * state. The title, loading and menu screens draw only on some frames, so what is left from
     * the previous frame stays on screen in between.
     */
    private void paintState(Graphics g) {
        DirectGraphics dg = DirectUtils.getDirectGraphics(g);
        if      (state == 7)          paintTitle(g, dg);
        else if (state == 2)      paintLoading(g, dg);
        else if (state == 1)            paintMenu(g, dg);
        else if (state == 3)  paintStageIntro(g, dg);
        else if (state == 9)         paintResults(g, dg);
        else if (state == 10)       paintRankings(g, dg);
        else if (state == 8)   paintRaidEnd(g, dg);
        else if (state == 4)                paintRace(g, dg);
    }

    /**
     * Paused: only the pause box is drawn. Timed out: a panel shows how far the player got.
     * Otherwise the play area, pickups, arrow, bike, dust and HUD are drawn in layers, back to
     * front.
     */
    private void paintRace(Graphics g, DirectGraphics dg) {
        if (pauseState != 0) {
            drawPauseMenu(g);
        } else if (playerDone[currentPlayer] == 1 && stateTimer > 0) {
            dg.fillPolygon(panelX, 0, panelY, 0, 4, 0xCF555555);
            g.setColor(paletteA[currentPlayer]);
            g.setFont(smallFont);
            g.drawString(textMessages[13] + (currentPlayer + 1), 39, 10, 17);
            g.setColor(paletteB[2]);
            // The course starts near y = 7614 and the map is 7680 pixels tall, so the remaining
            // distance to the top gives the completed share. For example, posY of 3840 pixels
            // gives (7680 − 3840) × 100 / 7680 = 50%.
            int completedPct = (7680 - (racer.posY >> 16)) * 100 / 7680;
            g.drawString(menuLabels[8], 39, 24, 17);
            g.drawString(completedPct + "% ", 39, 38, 17);
            g.drawString(menuLabels[11], 39, 50, 17);
        } else {
            renderTrack(g, dg);
            drawPickups(g);
            drawArrow(dg);
            racer.drawBike(dg);
            racer.drawDust(dg);
            drawHud(g);
            racer.drawHud(g);
            drawTimer(g, dg);
            drawSpeedBar(g);
            // The start message shows for the same first 20 ticks in which updateRace holds the
            // racer.
            if (stateTimer < 20 && playerDone[currentPlayer] == 0 && !racer.finished) {
                dg.fillPolygon(new int[]{9, 69, 69, 9}, 0, new int[]{20, 20, 33, 33}, 0, 4, 0xCF555555);
                g.setColor(paletteB[2]);
                g.setFont(smallFont);
                g.drawString(textMessages[14], 39, 22, 17);
            } else if (racer.finished && racer.speed == 0) {
                dg.fillPolygon(panelX, 0, panelY, 0, 4, 0xCF555555);
                g.setColor(paletteB[2]);
                g.setFont(largeFont);
                g.drawString(menuLabels[9], 39, 12, 17);
                g.setFont(smallFont);
                g.drawString(textMessages[16], 39, 34, 17);
                drawTime((short) 39, (short) 46, playerScores[currentPlayer][stageIndex], g);
            }
        }
    }

    /** Loads the stage and places the racer at its start position. */
    private void setupRace() {
        // The stage must be loaded first, because loadTrackVariant sets trackVariant, which picks
        // the start pair here. Setting prevView to the new view makes the first scroll delta zero,
        // and needsRedraw makes the first frame a full draw.
        loadStage(stageIndex);
        needsRedraw = true;
        racer.init(startPositions[stageIndex * 6 + trackVariant * 2], startPositions[stageIndex * 6 + trackVariant * 2 + 1]);
        updateCamera();
        prevViewX = viewX;
        prevViewY = viewY;
        deltaX   = 0;
        deltaY   = 0;
        // 90000 clock units per race, the same for both players.
        playerTimers[currentPlayer] = 90000;
        showArrow    = false;
        clockRunning = 0;
        Racer.loadHudImage((byte) 3, (byte) 4);
        Racer.loadHudImage((byte) 0, (byte) 5);
        Racer.loadHudImage((byte) 1, (byte) 6);
        Racer.loadHudImage((byte) 2, (byte) 7);
    }

    /** Updates the camera and the scroll delta since the last frame. */
    private void updateViewDelta() {
        // The camera is still placed after a finish, but the delta is forced to 0 so renderTrack
        // does not scroll.
        updateCamera();
        if (!racer.finished) {
            deltaX = viewX - prevViewX;
            deltaY = viewY - prevViewY;
        } else {
            deltaY = 0;
            deltaX = 0;
        }
        prevViewY = viewY;
        prevViewX = viewX;
    }

    /** Turns the view angle towards the racer's target angle and positions the camera. */
    private void updateCamera() {
        // Turns savedHeadingFine toward headingFine by 6 units per tick the shorter way round a
        // 320-unit circle, and snaps once within 6. Example: saved 10, target 300 gives a
        // difference of 290, which becomes 30 going down, so saved goes to 4 and then wraps past 0
        // toward 300. Saved 10, target 50 gives +6 to 16.
        boolean neg = false;
        int diff = racer.headingFine - racer.savedHeadingFine;
        if (diff < 0) { neg = true; diff = -diff; }
        if (diff > 160) { diff = 320 - diff; } else { neg = !neg; }
        if (diff < 6) { racer.savedHeadingFine = racer.headingFine; }
        else if (neg) { if ((racer.savedHeadingFine += 6) >= 320) racer.savedHeadingFine -= 320; }
        else          { if ((racer.savedHeadingFine -= 6) <  0)   racer.savedHeadingFine += 320; }
        // The view angle picks how far the racer sits from the view's corner, so the camera leads
        // in the direction the racer faces.
        computeCameraOffset(racer.savedHeadingFine);
        int offX = 12 + cameraOffsetX + 0;
        int offY = 12 + cameraOffsetY + 5;
        if (!racer.finished) {
            // Converts the racer's position to pixels, moves it by 3/4 of the offset pair for the
            // racer's direction, then subtracts the camera offset to get the view's top-left.
            viewX = (racer.posX >> 16) + Racer.FRAME_OFFSETS[racer.direction * 2]     * 6 / 8 - offX;
            viewY = (racer.posY >> 16) + Racer.FRAME_OFFSETS[racer.direction * 2 + 1] * 6 / 8 - offY;
        }
        // Racer position relative to the play-area origin. It is still computed after finishing,
        // when viewX and viewY are frozen.
        racer.screenX = (short) ((racer.posX >> 16) - viewX);
        racer.screenY = (short) ((racer.posY >> 16) - viewY);
    }

    /** Camera offset for the given view angle. */
    private void computeCameraOffset(short seg) {
        // Splits the 0..319 angle into four quarters of 80 and moves the offset along one side of
        // a box in each quarter. Steps are 60/100 of a pixel in x and 40/100 in y, so x runs 0..48
        // and y 0..31. Example: angle 100 is quarter 1 with remainder 20, giving x 0 and y 20 × 40
        // / 100 = 8.
        int split = 80;
        short segWx = (short) (4800 / split);
        short segWy = (short) (3200 / split);
        int quad = 0;
        while (quad < 4 && seg >= (quad + 1) * 80)
            quad++;
        short frac = (short) (seg % 80);
        if (quad == 0) {
            cameraOffsetX = (short) ((split - frac) * segWx / 100);
            cameraOffsetY = 0;
        } else if (quad == 1) {
            cameraOffsetX = 0;
            cameraOffsetY = (short) (frac * segWy / 100);
        } else if (quad == 2) {
            cameraOffsetX = (short) (frac * segWx / 100);
            cameraOffsetY = (short) ((split - 1) * segWy / 100);
        } else {
            cameraOffsetX = (short) ((split - 1) * segWx / 100);
            cameraOffsetY = (short) ((split - frac) * segWy / 100);
        }
    }

    /** Draws the arrow indicator when enabled. */
    private void drawArrow(DirectGraphics dg) {
        if (showArrow) {
            // Centres the arrow in the screen width minus 18 and places it 8 pixels above the
            // vertical centre; it always uses image 0, and only the transform changes.
            int bx = (screenWidth - 18 - ARROW_SIZE[0]) / 2;
            int by = (screenHeight - ARROW_SIZE[0]) / 2 - 8;
            dg.drawImage(arrowSprites.frameImages[0], bx, by, 0, arrowFrames[arrowIndex][1]);
        }
    }

    /**
     * Draws a pickup's icon only when bit 15 of its first field is set, at its map position minus
     * the view, with anchor 20 (TOP | LEFT).
     */
    private void drawPickups(Graphics g) {
        for (int i = 0; i < 4; i++)
            if ((Racer.pickups[i][0] & 0x8000) != 0)
                g.drawImage(Racer.icons[i], Racer.pickups[i][1] - viewX, Racer.pickups[i][2] - viewY, 20);
    }

    /**
     * Reads three digits from the timer (ten-thousands, thousands and hundreds) and draws them
     * with a separator glyph (digit 10). Example: 45300 draws 4, 5 and 3. When the timer is
     * between 1 and 10000 during a race, the digits show for 2 of every 4 ticks, so a low clock
     * flashes.
     */
    private void drawTimer(Graphics g, DirectGraphics dg) {
        int xPos = 42;
        byte tSeconds = (byte) (playerTimers[currentPlayer] % 1000 / 100);
        if (playerTimers[currentPlayer] > 10000 || racer.finished || stateTimer % 4 < 2 || playerTimers[currentPlayer] == 0)
            drawDigit(tSeconds, g, (short)  xPos);
        xPos -= 13;
        byte tMinutes = (byte) (playerTimers[currentPlayer] / 10000);
        if (playerTimers[currentPlayer] > 10000 || racer.finished || stateTimer % 4 < 2 || playerTimers[currentPlayer] == 0)
            drawDigit(tMinutes, g, (short) xPos);
        byte tTens = (byte) (playerTimers[currentPlayer] % 10000 / 1000);
        xPos += 4;
        if (playerTimers[currentPlayer] > 10000 || racer.finished || stateTimer % 4 < 2 || playerTimers[currentPlayer] == 0)
            drawDigit(tTens, g, (short) xPos);
        if (playerTimers[currentPlayer] > 10000 || racer.finished || stateTimer % 4 < 2 || playerTimers[currentPlayer] == 0)
            drawDigit((byte) 10, g, (short) (xPos + 4));
    }

    private void drawDigit(byte digit, Graphics g, short x) {
        // Digit glyphs start at frame 5 of digitSprites, so digit d uses frame 5 + d; all are
        // drawn at y = 6.
        g.drawImage(digitSprites.frameImages[5 + digit], x, 6, 0);
    }

    /**
     * Formats a time as whole minutes, "h", zero-padded seconds, "'" and tenths, "''". Example:
     * 62500 becomes "1h02'5''", and 75300 becomes "1h15'3''".
     */
    private void drawTime(short x, short y, int timeMs, Graphics g) {
        String minPad = timeMs % 60000 < 10000 ? "0" : "";
        g.drawString(timeMs / 60000 + "h" + minPad + timeMs % 60000 / 1000 + "'" + timeMs % 1000 / 100 + "''", x, y, 17);
    }

    private void drawHud(Graphics g) {
        g.drawImage(bikeSprites.frameImages[26], 78, 0, 20);
    }

    private void drawSpeedBar(Graphics g) {
        // Scales speed to 0..20 steps with 13056 as the full bar. Example: 6528 gives 10.
        byte fillPx = (byte) (racer.speed * 20 / 13056);
        // The first clip keeps the coloured bar up to the fill point and the second keeps the
        // empty bar after it, 3 pixels per step. Restoring the full clip is needed so later
        // drawing is not cut off.
        g.setClip(0, 0, 78 - (20 - fillPx) * 3, 5);
        g.drawImage(barSprites.frameImages[0], 0, 0, 20);
        g.setClip(17 + fillPx * 3, 0, 64 - fillPx * 3, 5);
        g.drawImage(digitSprites.frameImages[0], 14, 0, 20);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    // -------------------------------------------------------------------------
    // TILE-BASED MAP RENDERING — DirectGraphics optimized
    // -------------------------------------------------------------------------

    private void renderTrack(Graphics g, DirectGraphics dg) {
        // Only one period is removed, so viewX must lie within one map width of 0..1919. Example:
        // 1925 becomes 5, −3 becomes 1917.
        mapX = viewX;
        // The full redraw draws 14 × 11 tiles (84 × 66 pixels) from a 6-pixel-aligned map point,
        // so the 78 × 60 area is covered whatever its offset within a tile. The grab afterwards
        // stores the result for the next frame's scroll.
        mapY = viewY;
        if      (mapX >= 1920) mapX -= 1920;
        else if (mapX < 0)     mapX += 1920;

        if (needsRedraw) {
            // Full redraw, then keep a copy of the play area for scrolling
            drawTilesRowMajor(mapX - mapX % 6, mapY - mapY % 6 + 5, 14, 11, -mapX % 6 + 0, -mapY % 6 + 5, dg, g);
            dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
            needsRedraw = false;
        } else {
            // The part of last frame's picture that is still visible after moving by the delta.
            // Example: deltaX −4 leaves 74 columns.
            visibleRows = 60 - Math.abs(deltaY);
            visibleCols = 78 - Math.abs(deltaX);

            if (deltaX <= 0) {
                // Shift the old picture, redraw the uncovered left/top strips
                prepareScrollLeft();
                if (deltaY <= 0) {
                    prepareScrollUp();
                    blitBuffer(dg);
                    // Up and left together: full-height tile columns fill the exposed left edge,
                    // then tile rows fill the top strip only across the remaining 14 − tileCountX
                    // columns, so no tile is drawn twice.
                    drawTilesColumnMajor(tileStartX, tileStartY, tileCountX, 11, tileOffsetX + 0, tileOffsetY + 5, dg, g);
                    drawTilesRowMajor(tileStartX + tileCountX * 6, tileStartY, 14 - tileCountX, tileCountY, tileOffsetX + tileCountX * 6 + 0, tileOffsetY + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else if (deltaY > 0) {
                    prepareScrollDown();
                    blitBuffer(dg);
                    drawTilesColumnMajor(tileStartX, mapY - mapY % 6 + 5, tileCountX, 11, tileOffsetX + 0, -mapY % 6 + 5, dg, g);
                    drawTilesRowMajor(tileStartX + tileCountX * 6, tileStartY, 14 - tileCountX, tileCountY, tileOffsetX + tileCountX * 6 + 0, tileOffsetY + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else {
                    copySrcY = 0;
                    copyDstY = 0;
                    blitBuffer(dg);
                    drawTilesColumnMajor(tileStartX, mapY - mapY % 6 + 5, tileCountX, 11, tileOffsetX + 0, -mapY % 6 + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            } else if (deltaX > 0) {
                // Shift the old picture, redraw the uncovered right strip
                prepareScrollRight();
                if (deltaY < 0) {
                    prepareScrollUp();
                    blitBuffer(dg);
                    drawTilesColumnMajor(tileStartX, tileStartY, tileCountX, 11, tileOffsetX + 0, tileOffsetY + 5, dg, g);
                    // For a move to the right, the row strip starts at the view's left tile,
                    // because the exposed columns are at the right end.
                    drawTilesRowMajor(mapX - mapX % 6, tileStartY, 14 - tileCountX, tileCountY, -mapX % 6 + 0, tileOffsetY + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else if (deltaY > 0) {
                    prepareScrollDown();
                    blitBuffer(dg);
                    drawTilesColumnMajor(tileStartX, mapY - mapY % 6 + 5, tileCountX, 11, tileOffsetX + 0, -mapY % 6 + 5, dg, g);
                    drawTilesRowMajor(mapX - mapX % 6, tileStartY, 14 - tileCountX, tileCountY, -mapX % 6 + 0, tileOffsetY + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                } else {
                    copySrcY = 0;
                    copyDstY = 0;
                    blitBuffer(dg);
                    drawTilesColumnMajor(tileStartX, mapY - mapY % 6 + 5, tileCountX, 11, tileOffsetX + 0, -mapY % 6 + 5, dg, g);
                    dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
                }
            } else if (deltaY < 0) {
                prepareScrollUp();
                copySrcX = 0;
                copyDstX = 0;
                blitBuffer(dg);
                // A vertical-only scroll copies the full width and redraws tileCountY rows across
                // all 14 tile columns.
                drawTilesRowMajor(mapX - mapX % 6, tileStartY, 14, tileCountY, -mapX % 6 + 0, tileOffsetY + 5, dg, g);
                dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
            } else if (deltaY > 0) {
                prepareScrollDown();
                copySrcX = 0;
                copyDstX = 0;
                blitBuffer(dg);
                drawTilesRowMajor(mapX - mapX % 6, tileStartY, 14, tileCountY, -mapX % 6 + 0, tileOffsetY + 5, dg, g);
                dg.getPixels(frameBuffer, 0, 78, 0, 5, 78, 60, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
    }

    /** Prepares scroll-left state. */
    private void prepareScrollLeft() {
        // After a move left by d pixels, the old picture is copied d pixels to the right, and the
        // redraw starts at the tile containing mapX. Example: mapX 100 and deltaX −4 give offset
        // −4, (5 + 4 + 4) / 6 = 2 columns starting at map x 96, and screen columns −4..7, which
        // cover the exposed 0..3.
        copySrcX   = 0;
        copyDstX   = -deltaX;
        tileOffsetX = -mapX % 6;
        tileCountX  = (5 - tileOffsetX - deltaX) / 6;
        tileStartX  = wrapSubtract(mapX, -tileOffsetX);
    }

    /** Prepares scroll-right state. */
    private void prepareScrollRight() {
        // After a move right by d pixels, the copy starts d pixels into the old picture, and the
        // redraw starts at the first tile edge inside the exposed strip or just before it.
        // Example: mapX 104, d 4 and 74 visible columns give offset 4 + 66 = 70, 2 columns, and
        // map start 174.
        copySrcX    = deltaX;
        copyDstX    = 0;
        int off     = 6 - mapX % 6;
        tileOffsetX = off + (visibleCols - off) / 6 * 6;
        tileCountX  = (78 - tileOffsetX + 5) / 6;
        tileStartX  = wrapAdd(mapX, tileOffsetX);
    }

    /** Prepares scroll-up state. */
    private void prepareScrollUp() {
        // Same as the left case on the vertical axis: the old picture moves down by −deltaY, and
        // enough tile rows are counted from the tile containing mapY to cover the exposed top
        // strip.
        copySrcY   = 0;
        copyDstY   = -deltaY;
        tileOffsetY = -mapY % 6;
        tileCountY  = (5 - tileOffsetY - deltaY) / 6;
        tileStartY  = mapY + tileOffsetY;
    }

    /** Prepares scroll-down state. */
    private void prepareScrollDown() {
        // Same as the right case on the vertical axis, with 60 play-area rows instead of 78
        // columns.
        copySrcY   = deltaY;
        copyDstY   = 0;
        int off    = 6 - mapY % 6;
        tileOffsetY = off + (visibleRows - off) / 6 * 6;
        tileCountY = (60 - tileOffsetY + 5) / 6;
        tileStartY = mapY + tileOffsetY;
    }

    /**
     * Copies the still-visible rectangle of last frame's play area back to the screen at its
     * shifted place, 78 pixels per stored row, with the 5-pixel offset of the play area.
     */
    private void blitBuffer(DirectGraphics dg) {
        dg.drawPixels(frameBuffer, false, copySrcX + copySrcY * 78, 78, copyDstX + 0, copyDstY + 5, visibleCols, visibleRows, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Looks up a stage cell, which holds a super-tile number. The map is 5 cells of 384 pixels
     * across (1920, the wrap width) and 40 of 192 down, and the caller passes y already as row ×
     * 5. stageData holds these 200 cells for the stage.
     */
    private int stageRowIndex(int x, int y) {
        return stageData[y + x / (48 * 8)];
    }

    /**
     * Column-first version: x is already the stage column and y is a map pixel.
     */
    private int stageColumnIndex(int x, int y) {
        return stageData[y / (48 * 4) * 5 + x];
    }

    /**
     * Picks a block from a super tile: idx × 32, plus the block row (precomputed × 8 in y), plus
     * the block column from x.
     */
    private int superTileIndex(int x, int y, int idx) {
        return superTiles[idx * 4 * 8 + y + x % (48 * 8) / 48];
    }

    private int superTileOffset(int x, int y, int idx) {
        return superTiles[idx * 4 * 8 + y % (48 * 4) / 48 * 8 + x];
    }

    /**
     * Unpacks one tile from a block: bits 5–7 go to tileFlag and bits 8–15 are the tile number.
     * For a block above 63, the column is read as 7 − column and bit 0 of the flag is toggled,
     * which adds or removes the horizontal flip. Example: x = 100 reads column 0, or column 7 when
     * mirrored.
     */
    private int tileIndex(int x, int y, int blockIdx) {
        short val;
        if (blockIdx > 63) {
            blockIdx -= 64;
            val = tileBlocks[blockIdx * 8 * 8 + y + (7 - x % 48 / 6)];
            val >>= 5;
            tileFlag = (byte)((val & 7) ^ 1);
        } else {
            val = tileBlocks[blockIdx * 8 * 8 + y + x % 48 / 6];
            val >>= 5;
            tileFlag = (byte)(val & 7);
        }
        val = (short)(val >> 3);
        return val & 255;
    }

    /**
     * Same unpacking as tileIndex, but x is an already-computed tile column 0..7 and y is a map
     * pixel.
     */
    private int tileIndexFlipped(int x, int y, int blockIdx) {
        short val;
        if (blockIdx > 63) {
            blockIdx -= 64;
            val = tileBlocks[blockIdx * 8 * 8 + y % 48 / 6 * 8 + (7 - x)];
            val >>= 5;
            tileFlag = (byte)((val & 7) ^ 1);
        } else {
            val = tileBlocks[blockIdx * 8 * 8 + y % 48 / 6 * 8 + x];
            val >>= 5;
            tileFlag = (byte)(val & 7);
        }
        val = (short)(val >> 3);
        return val & 255;
    }

    /**
     * Draws tiles row by row. The stage, super-tile and tile rows are worked out once per row from
     * startY, and startX is restored after each row. Tiles below 64 are drawn from images, without
     * a transform when possible; larger ones are raw pixel data.
     */
    private void drawTilesRowMajor(int startX, int startY, int cols, int rows,
                                    int destX, int destY, DirectGraphics dg, Graphics g) {
        for (int row = 0; row < rows; row++) {
            int origStartX = startX;
            int origDestX  = destX;
            int stageRow   = startY / 192 * 5;
            int superRow   = startY % 192 / 48 * 8;
            int tileRow    = startY % 48 / 6 * 8;
            for (int col = 0; col < cols; col++) {
                int tile = tileIndex(startX, tileRow, superTileIndex(startX, superRow, stageRowIndex(startX, stageRow)));
                try {
                    if (tile < 64) {
                        if (tileTransforms[tileFlag] == 0) {
                            g.drawImage(charSprites.frameImages[tile], destX, destY, 0);
                        } else {
                            dg.drawImage(charSprites.frameImages[tile], destX, destY, 0, tileTransforms[tileFlag]);
                        }
                    } else {
                        dg.drawPixels(charSpritesBig.frameData[tile - 64], false, 0, 6, destX, destY, 6, 6, tileTransforms[tileFlag], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (RuntimeException e) {}
                destX += 6;
                // Wraps at 1920, so a row that runs past the right edge of the map goes on from
                // column 0.
                startX = wrapAdd(startX, 6);
            }
            destY += 6;
            startY += 6;
            destX  = origDestX;
            startX = origStartX;
        }
    }

    /**
     * Draws tiles column by column; the parts of the address taken from x are worked out once per
     * column. superRow holds the stage column startX / 384.
     */
    private void drawTilesColumnMajor(int startX, int startY, int cols, int rows,
                                       int destX, int destY, DirectGraphics dg, Graphics g) {
        int origStartY = startY;
        int origDestY  = destY;
        for (int col = 0; col < cols; col++, destX += 6, startX = wrapAdd(startX, 6)) {
            startY = origStartY;
            destY  = origDestY;
            int superRow = startX / (48 * 8);
            int superCol = startX % (48 * 8) / 48;
            int tileRow  = startX % 48 / 6;
            for (int row = 0; row < rows; row++, destY += 6, startY += 6) {
                int blockIdx = superTileOffset(superCol, startY, stageColumnIndex(superRow, startY));
                int tile     = tileIndexFlipped(tileRow, startY, blockIdx);
                try {
                    if (tile < 64) {
                        if (tileTransforms[tileFlag] == 0) {
                            g.drawImage(charSprites.frameImages[tile], destX, destY, 0);
                        } else {
                            dg.drawImage(charSprites.frameImages[tile], destX, destY, 0, tileTransforms[tileFlag]);
                        }
                    } else {
                        dg.drawPixels(charSpritesBig.frameData[tile - 64], false, 0, 6, destX, destY, 6, 6, tileTransforms[tileFlag], DirectGraphics.TYPE_USHORT_4444_ARGB);
                    }
                } catch (RuntimeException e) {}
            }
        }
    }

    // -------------------------------------------------------------------------
    // HELPERS
    // -------------------------------------------------------------------------

    public static int wrapAdd(int a, int b) {
        int v = a + b;
        if (v >= 1920) v -= 1920;
        return v;
    }

    /**
     * Both wrap helpers remove one 1920-pixel period at most, so b must be within 0..1919 for the
     * result to stay on the map.
     */
    public static int wrapSubtract(int a, int b) {
        int v = a - b;
        if (v < 0) v += 1920;
        return v;
    }

    /**
     * 127 means "advance" and follows the chain from the current state; any other value becomes
     * the state directly. Setup on arrival follows, whichever way the state was reached: loading
     * frees the title and starts at step 5, the menu resets players, results rank the stage and
     * rankings rank the totals.
     */
    private void setState(byte s) {
        System.gc();
        if (s != 127) {
            state     = s;
            stateTimer = 0;
        } else if (state == 7) {
            state = 2;
            stateTimer = 0;
        } else if (state == 2) {
            state = 1;
            stateTimer = 0;
        } else if (state == 1) {
            if (introSound != null) { introSound.stop(); introSound = null; }
            state = 3;
            stateTimer = 0;
        } else if (state == 3) {
            state = 4;
            stateTimer = 0;
            setupRace();
        } else if (state == 9) {
            // Totals must be updated before state 10's buildRanking(5), which reads them.
            for (int i = 0; i < playerCount; i++)
                playerTotals[i] += playerScores[i][stageIndex];
            state = 10;
            stateTimer = 0;
        } else if (state == 10) {
            stateTimer = 0;
            // Player 0 starts the next stage unless they have timed out, so a player who is out is
            // skipped for the rest of the raid.
            currentPlayer = playerDone[0] == 0 ? (byte) 0 : (byte) 1;
            stageIndex++;
            if (stageIndex == 4) state = 8;
            else                 state = 3;
        } else if (state == 8) {
            stateTimer = 0;
            gameOverSound.stop();
            state = 1;
        }
        if (state == 2) {
            titleSound.stop();
            introFrames = null;
            titleSound  = null;
            System.gc();
            loadStep = 5;
        } else if (state == 1) {
            resetPlayers();
            setMenu((byte)0, MENU_START_ITEMS[0]);
        } else if (state == 9) {
            buildRanking(stageIndex);
        } else if (state == 10) {
            buildRanking((byte) 5);
        }
    }

    // --- Resource loader: one step per frame ---
    private void loadNextResource() {
        // One resource group per tick, from loadStep 5 down to 1, so paintLoading can grow its bar
        // between steps; the count is lowered after each step.
        if      (loadStep == 5) loadBlocks();
        else if (loadStep == 4) loadCharSprites();
        else if (loadStep == 3) {
            loadSuperTiles();
            bikeSprites = new FrameSet(null, "/dakar/resources/Imag4bits.bin", (short) 27, (short) 0, BIKE_SPRITE_PALETTES, BIKE_SPRITE_TRANSPARENCY, (byte) 6, BIKE_SPRITE_SIZES);
        } else if (loadStep == 2) {
            digitSprites = new FrameSet(null, "/dakar/resources/Imag3bits.bin", (short) 16, (short) 0, DIGIT_PALETTES, TRANSPARENT, (byte) 5, DIGIT_SIZES);
            loadCosTable();
            loadLines();
        } else if (loadStep == 1) {
            arrowSprites = new FrameSet(null, "/dakar/resources/flechas.bin", (short) 16, (short) 0, ARROW_PALETTE, TRANSPARENT, (byte) 9, ARROW_SIZE);
            iconSprites = new FrameSet(null, "/dakar/resources/byteArrays.bin", (short) 13, (short) 0, ICON_PALETTES, OPAQUE, (byte) 10, ICON_SIZES);
            barSprites = new FrameSet(null, "/dakar/resources/BarColor.bin", (short) 1, (short) 0, BAR_PALETTE, OPAQUE, (byte) 6, BAR_SIZE);
        }
        loadStep--;
    }

    private void loadBlocks() {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/BLOQUES.BIN");
            DataInputStream dis = new DataInputStream(is);
            // 4096 big-endian shorts: 64 blocks × 64 entries.
            for (int i = 0; i < 4096; i++)
                tileBlocks[i] = dis.readShort();
            is.close(); is = null;
            dis.close(); dis = null;
        } catch (IOException e) {}
    }

    private void loadCharSprites() {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/PALTABLE.BIN");
            byte[] palette = new byte[174];
            short[] w = { 6, 6 };
            for (int i = 0; i < 174; i++)
                palette[i] = (byte)(is.read() + 6);
            // Both sets decode CARACTER.BIN with the same palette: frames 0..63 as images and 110
            // frames from 64 as raw pixels, matching the tile < 64 test in the drawing loops.
            charSprites   = new FrameSet(null, "/dakar/resources/CARACTER.BIN",  (short) 64, (short) 0,  palette, OPAQUE, (byte) 6,  w);
            charSpritesBig = new FrameSet(null, "/dakar/resources/CARACTER.BIN", (short) 110, (short) 64, palette, OPAQUE, (byte) 18, w);
            w = null;
            is.close(); is = null;
        } catch (IOException e) {}
    }

    private void loadStageData(byte slot) {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/STAGES.BIN");
            // Each stage has 40 × 5 = 200 bytes; stage 2, for example, starts at byte 400.
            is.skip(slot * 40 * 5);
            new DataInputStream(is).readFully(stageData);
            is.close();
            is = null;
        } catch (IOException e) {}
    }

    private void loadTrackVariant(byte slot) {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/STAGESI.BIN");
            // Player 0 draws a random variant 0..2 and player 1 reuses it, so both race the same
            // layout. A fresh draw for player 1 happens only when player 0 has timed out and
            // bonusFlag is set.
            if (currentPlayer == 0 || (playerDone[0] == 1 && bonusFlag == 1)) {
                trackVariant = (byte) randomUpTo(2);
                lastTrackVariant = trackVariant;
            } else {
                trackVariant = lastTrackVariant;
            }
            // Skips 600 bytes per stage and 200 per variant. Example: stage 1, variant 2 starts at
            // byte 1000.
            is.skip(slot * 40 * 5 * 3 + trackVariant * 40 * 5);
            new DataInputStream(is).readFully(pickupFlags);
            is.close();
            is = null;
        } catch (IOException e) {}
    }

    private void loadSuperTiles() {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/SUPER.BIN");
            new DataInputStream(is).readFully(superTiles);
            is.close();
            is = null;
        } catch (IOException e) {}
    }

    private void loadCosTable() {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/tabCosSen.bin");
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 64; i++)
                cosTable[i] = dis.readInt();
            is.close(); is = null;
            dis.close(); dis = null;
        } catch (IOException e) {}
    }

    /**
     * The stage cells must be read first; the variant read here then sets trackVariant, which
     * setupRace needs.
     */
    private void loadStage(byte slot) {
        loadStageData(slot);
        loadTrackVariant(slot);
        System.gc();
    }

    private void loadLines() {
        try {
            InputStream is = getClass().getResourceAsStream("/dakar/resources/LINEAS.BIN");
            DataInputStream dis = new DataInputStream(is);
            for (int i = 0; i < 2559; i++)
                lineData[i] = dis.readShort();
            dis.close();
            is = getClass().getResourceAsStream("/dakar/resources/LINEASO.BIN");
            dis = new DataInputStream(is);
            for (int i = 0; i < 64; i++)
                lineOffsets[i] = dis.readShort();
            is.close(); is = null;
            dis.close(); dis = null;
        } catch (IOException e) {}
    }

    /**
     * Decodes the image one row at a time from the stream into the start of frameBuffer, then
     * draws that row at height i; size is the number of rows drawn (51 for the top band,
     * screenHeight for a full screen). This overwrites the stored play area, and setupRace's full
     * redraw rebuilds it.
     */
    private void drawIntroImage(DirectGraphics dg, short size, InputStream is, byte[] palette) {
        try {
            for (int i = 0; i < size; i++) {
                screenSprite = new FrameSet(is, null, (short) 1, (short) 0, palette, OPAQUE, (byte) 10, SCREEN_ROW_SIZE);
                screenSprite.decodeBytes(screenSprite.compressedRows[0], frameBuffer, screenSprite.paletteIndexes[0], screenWidth, 0, 0);
                dg.drawPixels(frameBuffer, false, 0, screenWidth, 0, i, screenWidth, 1, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            is.close();
            is = null;
            screenSprite = null;
            System.gc();
        } catch (Exception e) {}
    }

    /**
     * The title is drawn twice, first in a darker colour 1 pixel lower and to the right as a
     * shadow. The pause box is drawn last so it appears above everything else.
     */
    private void paintStageIntro(Graphics g, DirectGraphics dg) {
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(largeFont);
        g.setColor(-10207403);
        g.drawString(textMessages[11] + (stageIndex + 1), 49, 7, 17);
        g.setColor(paletteB[2]);
        g.drawString(textMessages[11] + (stageIndex + 1), 48, 6, 17);
        g.setFont(smallFont);
        g.drawString(textMessages[7], 48, 54, 17);
        g.setColor(paletteA[2]);
        g.drawString(trackNames[stageIndex], 48, 20, 17);
        g.setColor(currentPlayer == 0 ? paletteA[0] : paletteA[1]);
        g.drawString(textMessages[13] + (currentPlayer + 1), 48, 32, 17);
        g.drawString(textMessages[14], 48, 42, 17);
        drawPauseMenu(g);
    }

    private void paintResults(Graphics g, DirectGraphics dg) {
        g.setColor(-13434880);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(paletteA[2]);
        g.drawString(textMessages[11] + (stageIndex + 1) + textMessages[12], 48, 4, 17);
        for (int i = 0; i < playerCount + 1; i++) {
            g.setColor(paletteA[rankBuffer[i + 3]]);
            // A new stage record for one player: the player beat the reference, was not timed out,
            // and matched or beat the stored best. It flashes on 8 of every 16 ticks, and the best
            // is saved once, on the stateTimer 0 frame.
            if (i == 0 && playerCount == 1 && rankBuffer[3] != 2 && rankBuffer[0] <= MainClass.scores[stageIndex] && playerDone[rankBuffer[i + 3]] == 0 && stateTimer % 16 < 8) {
                g.drawString(textMessages[3], 1, 18, 20);
                if (stateTimer == 0) { MainClass.scores[stageIndex] = rankBuffer[0]; MainClass.app.saveScores((byte) 0); }
            } else {
                g.drawString(textMessages[rankBuffer[i + 3]], 1, 18 + i * 12, 20);
                if (playerDone[rankBuffer[i + 3]] == 1) g.drawString(textMessages[5], 30, 18 + i * 12, 20);
                else                                    drawTime((short) 50, (short)(18 + i * 12), rankBuffer[i], g);
            }
            // Rows after the leader show whole seconds behind, each time truncated before
            // subtracting. Example: 75300 against 71900 shows "+4'".
            if (i > 0 && playerDone[rankBuffer[i + 3]] == 0)
                g.drawString("+" + (rankBuffer[i] / 1000 - rankBuffer[0] / 1000) + "'", 72, 18 + i * 12, 20);
        }
        g.setColor(paletteA[2]);
        g.drawString(textMessages[7], 48, 54, 17);
        drawPauseMenu(g);
    }

    private void paintRankings(Graphics g, DirectGraphics dg) {
        g.setColor(-16764160);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(paletteB[2]);
        g.drawString((stageIndex == 3 ? textMessages[8] : textMessages[9]) + textMessages[10], 48, 4, 17);
        for (int i = 0; i < playerCount + 1; i++) {
            g.setColor(paletteB[rankBuffer[i + 3]]);
            // Same record check as in paintResults, but against the overall best in slot 4, and
            // only after the last stage.
            if (i == 0 && playerCount == 1 && rankBuffer[3] != 2 && rankBuffer[0] <= MainClass.scores[4] && stateTimer % 16 < 8 && stageIndex == 3) {
                g.drawString(textMessages[4], 1, 18, 20);
                if (stateTimer == 0) { MainClass.scores[4] = rankBuffer[0]; MainClass.app.saveScores((byte) 0); }
            } else {
                g.drawString(textMessages[rankBuffer[i + 3]], 1, 18 + i * 12, 20);
                if (playerDone[rankBuffer[i + 3]] == 1) g.drawString(textMessages[5], 30, 18 + i * 12, 20);
                else                                    drawTime((short) 50, (short)(18 + i * 12), rankBuffer[i], g);
            }
            if (i > 0 && playerDone[rankBuffer[i + 3]] == 0)
                g.drawString("+" + (rankBuffer[i] / 1000 - rankBuffer[0] / 1000) + "'", 72, 18 + i * 12, 20);
        }
        g.setColor(paletteB[2]);
        g.drawString(textMessages[7], 48, 54, 17);
        drawPauseMenu(g);
    }

    private void paintRaidEnd(Graphics g, DirectGraphics dg) {
        // The game-over sound starts on the first counted tick, and setState stops it when leaving
        // for the menu.
        if (stateTimer == 1) playSound(gameOverSound);
        g.setColor(0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setFont(smallFont);
        g.setColor(paletteB[2]);
        if (stateTimer % 8 < 4)
            g.drawString(textMessages[6], 48, 6, 17);
        int yOff = 18;
        for (int pi = 0; pi < playerCount; pi++) {
            g.setColor(paletteA[pi]);
            // Only players who did not time out are listed, so yOff grows by 12 for each one.
            if (playerDone[pi] == 0) { g.drawString(textMessages[13] + (pi + 1), 48, yOff, 17); yOff += 12; }
        }
        g.setColor(paletteB[2]);
        g.drawString(textMessages[18], 48, yOff, 17);
        g.drawString(textMessages[7], 48, 54, 17);
        drawPauseMenu(g);
    }

    /**
     * The intro band and label are drawn once, on the stateTimer 0 frame; the bar is then redrawn
     * every tick. Its width grows by fifths as loadStep falls. Example: loadStep 3 fills 2/5.
     */
    private void paintLoading(Graphics g, DirectGraphics dg) {
        if (stateTimer == 0) {
            drawIntro(dg, (short) 51);
            g.setColor(-11184811);
            g.fillRect(0, 51, screenWidth, screenHeight - 51);
            g.setColor(0);
            g.fillRect(0, 51, screenWidth, 1);
            fontSprites.paletteIndexes[0] = 3;
            drawText(menuLabels[2], 4, 53, 4, dg);
        }
        g.setColor(0);
        g.fillRect(measureText(menuLabels[2]) + 8, 55, LOADING_BAR_SIZE[0] + 2, LOADING_BAR_SIZE[1] + 2);
        g.setColor(-65536);
        g.fillRect(measureText(menuLabels[2]) + 9, 56, LOADING_BAR_SIZE[0] / 5 * (5 - loadStep), LOADING_BAR_SIZE[1]);
    }

    private void paintTitle(Graphics g, DirectGraphics dg) {
        // Each tick turns the tiled background a further 90 degrees, and odd rows start 180
        // degrees apart.
        int baseAngle = stateTimer % 4 * 90;
        // jitterPeriod is at least 1, so the modulo below is safe. jitter is 0 or 1 and switches
        // the jitter on and off.
        int jitterPeriod = randomUpTo(15) + 1;
        int jitter = stateTimer % jitterPeriod * 2 / jitterPeriod;
        int row = 0;
        int y = 0;
        while (row < 3) {
            int angle = baseAngle + row % 2 * 180;
            if (angle >= 360) angle = 0;
            int col = 0;
            int x = 0;
            while (col < 3) {
                dg.drawImage(introFrames.frameImages[2], x, y, 0, angle);
                angle += 90;
                if (angle >= 360) angle = 0;
                col++;
                x += introFrames.frameSizes[4];
            }
            row++;
            y += introFrames.frameSizes[5];
        }
        g.setColor(153, 170, 0);
        for (int i = 0; i < screenHeight / 2; i++)
            g.fillRect(0, i * 2, screenWidth, 1);
        // Each logo is skipped on ticks that divide evenly by a random period, which makes it
        // flicker; jitter decides whether its random shift is applied.
        if (stateTimer % (30 + randomUpTo(5)) != 0)
            dg.drawImage(introFrames.frameImages[0], randomUpTo(4) * jitter, 20 + randomUpTo(3) * jitter, 0, 0);
        if (stateTimer % (20 + randomUpTo(6)) != 0)
            dg.drawImage(introFrames.frameImages[1], 20 + randomUpTo(2) * jitter, 44 + randomUpTo(1) * jitter, 0, 0);
    }

    // -------------------------------------------------------------------------
    // MENU SYSTEM
    // -------------------------------------------------------------------------

    private void setMenu(byte id, byte idx) {
        // idx 127 keeps the current selection, so toggling an option rebuilds its labels without
        // moving the cursor. The options menu adds the on/off word to its first two labels.
        if (idx != 127) menuIndex = idx;
        menuId = id;
        menuMode  = 1;
        menuText  = "";
        itemWidths = new byte[menuItemLabels[menuId].length];
        for (int i = 0; i < menuItemLabels[menuId].length; i++) {
            String label = menuItemLabels[menuId][i];
            if (menuId == 1) {
                if (i == 0) label += onOffLabels[MainClass.app.vibrationOn];
                else if (i == 1) label += onOffLabels[MainClass.app.soundOn];
            }
            menuText  += label;
            itemWidths[i] = (byte) measureText(label);
        }
        // Three copies so the scrolling strip wraps around
        menuText = menuText + (menuText + menuText);
    }

    /**
     * Resetting stateTimer and the page makes paintRecords draw its first page on the next tick,
     * because it draws only when stateTimer is 1.
     */
    private void showHighScores() {
        menuMode = 0;
        stateTimer = 0;
        menuScroll  = 0;
    }

    /**
     * Opens help page 0, with the same redraw-on-next-tick rule as the records.
     */
    private void showControls() {
        menuMode = 2;
        stateTimer = 0;
        menuScroll  = 0;
    }

    private void paintMenu(Graphics g, DirectGraphics dg) {
        if (menuMode == 1) paintMenuList(g, dg);
        else if (menuMode == 0) paintRecords(g, dg);
        else if (menuMode == 2) paintHelpScreens(g, dg);
    }

    /**
     * The intro band is drawn on tick 1; after that, the strip is redrawn every tick. menuCursorX
     * places the middle copy of the label strip so the selected label is centred. The selected
     * label is then drawn again with "<" in palette 3 over the strip in palette 4.
     */
    private void paintMenuList(Graphics g, DirectGraphics dg) {
        if (stateTimer == 1) {
            drawIntro(dg, (short) 51);
        } else if (stateTimer >= 1) {
            if (softKeyCode == 0) {
                menuCursorX = (short)(screenWidth / 2);
                for (int i = 0; i < menuItemLabels[menuId].length; i++)
                    menuCursorX -= itemWidths[i];
                for (int i = 0; i < menuIndex; i++)
                    menuCursorX -= itemWidths[i];
                menuCursorX -= itemWidths[menuIndex] / 2 - measureText(">") / 2;
                g.setColor(-11184811);
                g.fillRect(0, 51, screenWidth, screenHeight - 51);
                fontSprites.paletteIndexes[0] = 4;
                drawText(menuText, menuCursorX, 54, 4, dg);
                fontSprites.paletteIndexes[0] = 3;
                String arrow = "<" + menuItemLabels[menuId][menuIndex];
                if (menuId == 1) {
                    if (menuIndex == 0) arrow += onOffLabels[MainClass.app.vibrationOn];
                    else if (menuIndex == 1) arrow += onOffLabels[MainClass.app.soundOn];
                }
                drawText(arrow, screenWidth / 2 - itemWidths[menuIndex] / 2 - measureText(">") / 2 - 1, 54, 4, dg);
            }
            g.setColor(0);
            g.fillRect(0, 51, screenWidth, 1);
            g.fillRect(0, 51, 20, screenWidth - 51);
            // softKeyCode −6 or −7 is set only during handleCommand's forced repaint, so the
            // soft-key box lights up for that frame.
            if (softKeyCode == -6) {
                g.setColor(-33024);
                g.fillRect(1, 52, 18, screenWidth - 51 - 2);
            }
            g.setColor(0);
            g.fillRect(screenWidth - 20, 51, 20, screenWidth - 51);
            if (softKeyCode == -7) {
                g.setColor(-33024);
                g.fillRect(screenWidth - 19, 52, 18, screenWidth - 51 - 2);
            }
            drawText(menuLabels[10], 3, 54, 4, dg);
            drawText(menuLabels[10], screenWidth - 17, 54, 4, dg);
        }
    }

    /**
     * Drawn only on tick 1, so each key (which resets stateTimer) brings a single redraw. Page 0
     * lists the four stage bests and page 1 the overall best from slot 4, each in drawTime's
     * format.
     */
    private void paintRecords(Graphics g, DirectGraphics dg) {
        if (stateTimer == 1) {
            paintMenuHeader(g, dg, (byte) 5, (byte) 4, (byte) 3);
            if (menuScroll == 0) {
                for (int i = 0; i < 4; i++) {
                    String pad = MainClass.scores[i] % 60000 < 10000 ? "0" : "";
                    drawText(textMessages[11] + (i + 1) + "  " + MainClass.scores[i] / 60000 + "h" + pad + MainClass.scores[i] % 60000 / 1000 + "'" + MainClass.scores[i] % 1000 / 100 + "''", 8, 12 + 10 * i, 4, dg);
                }
            } else {
                drawText(textMessages[15], 48, 20, 1, dg);
                String pad = MainClass.scores[4] % 60000 < 10000 ? "0" : "";
                drawText(String.valueOf(MainClass.scores[4] / 60000) + "h" + pad + MainClass.scores[4] % 60000 / 1000 + "'" + MainClass.scores[4] % 1000 / 100 + "''", 48, 34, 1, dg);
            }
        }
        if (menuScroll > 0) drawText("^", screenWidth / 2, 54, 1, dg);
        if (menuScroll < 1) drawText("_", screenWidth / 2, 58, 1, dg);
    }

    private void paintHelpScreens(Graphics g, DirectGraphics dg) {
        if (stateTimer == 1) {
            paintMenuHeader(g, dg, (byte) 6, (byte) 7, (byte) 3);
            if (menuScroll < 2) {
                drawText(helpPages[menuScroll][0], 3, 12, 4, dg);
                for (int i = 0; i < helpPages[menuScroll].length - 1; i++)
                    drawText(helpPages[menuScroll][i + 1], 3, 12 + 10 * (i + 1), 4, dg);
            } else if (menuScroll < 9) {
                // Pages 2..8 each build one icon frame (page + 2) into Racer.icons[4] and show it
                // beside the text.
                iconSprites.buildFrames((byte)(menuScroll - 2 + 4), (byte) 1);
                iconSprites.drawFrames((byte) 0, (byte) 1, Racer.icons[4], null);
                g.drawImage(Racer.icons[4], 70, 23, 0);
                for (int i = 0; i < helpPages[menuScroll].length; i++)
                    drawText(helpPages[menuScroll][i], 3, 14 + 10 * i, 4, dg);
            }
        }
        if (menuScroll > 0) drawText("^", screenWidth / 2, 54, 1, dg);
        // The down hint shows while pages remain, and the up hint shows after the first page.
        if (menuScroll < helpPages.length - 1) drawText("_", screenWidth / 2, 58, 1, dg);
    }

    /**
     * Draws the full intro image under a shaded cover, then a header bar with a centred title and
     * a bottom bar with left- and right-aligned labels (align 4 and 8).
     */
    private void paintMenuHeader(Graphics g, DirectGraphics dg, byte title, byte leftLabel, byte rightLabel) {
        drawIntro(dg, (short) screenHeight);
        dg.fillPolygon(new int[]{0, screenWidth, screenWidth, 0}, 0, new int[]{0, 0, screenHeight, screenHeight}, 0, 4, 0xCF555555);
        fontSprites.paletteIndexes[0] = 3;
        g.setColor(-33024);
        g.fillRect(0, 0, screenWidth, 11);
        drawText(menuLabels[title], screenWidth / 2, 1, 1, dg);
        g.setColor(-11184811);
        g.fillRect(0, 51, screenWidth, screenHeight - 51);
        g.setColor(0);
        g.fillRect(0, 51, screenWidth, 1);
        drawText(menuLabels[leftLabel], 2, 53, 4, dg);
        drawText(menuLabels[rightLabel], screenWidth - 2, 53, 8, dg);
    }

    /**
     * Main menu: records, help, play menu, options or quit. Play menu: 1 or 2 players, which
     * advances toward the first stage intro, or back. Options: ~x & 1 switches a setting between 0
     * and 1 and rebuilds the labels in place; the last item returns to the main menu and saves.
     */
    private void activateMenuItem() {
        if (menuId == 0) {
            if (menuIndex == 0) showHighScores();
            else if (menuIndex == 1) showControls();
            else if (menuIndex == 2) setMenu((byte) 2, MENU_START_ITEMS[2]);
            else if (menuIndex == 3) setMenu((byte) 1, MENU_START_ITEMS[1]);
            else if (menuIndex == 4) MainClass.quitGame();
        } else if (menuId == 2) {
            if (menuIndex == 0) { playerCount = 1; setState((byte) 127); }
            else if (menuIndex == 1) { playerCount = 2; setState((byte) 127); }
            else if (menuIndex == 2) setMenu((byte) 0, MENU_START_ITEMS[0]);
        } else if (menuId == 1) {
            if (menuIndex == 0) { MainClass.app.vibrationOn = ~MainClass.app.vibrationOn & 1; setMenu((byte) 1, (byte) 127); }
            else if (menuIndex == 1) { MainClass.app.soundOn = ~MainClass.app.soundOn & 1; setMenu((byte) 1, (byte) 127); }
            else { setMenu((byte) 0, MENU_START_ITEMS[0]); MainClass.app.saveScores((byte) 0); }
        }
    }

    /**
     * The right soft key goes back and the left soft key resets the page shown (defaults on page
     * 0, the last score on page 1), then saves. Up and down move between the two pages, and every
     * key forces a redraw.
     */
    private void handleHighScoresKey(int key) {
        if (key == -7) setMenu((byte) 0, MENU_START_ITEMS[0]);
        else if (key == -6) {
            if (menuScroll == 0) MainClass.loadDefaultScores();
            else                 MainClass.resetLastScore();
            MainClass.app.saveScores((byte) 0);
        } else if (key == -1) {
            if (menuScroll != 0) menuScroll--;
        } else if (key == -2) {
            if (menuScroll < 1) menuScroll++;
        }
        stateTimer = 0;
    }

    /**
     * The right soft key goes back; up and down move through the help pages, held within
     * 0..helpPages.length − 1.
     */
    private void handleControlsKey(int key) {
        if (key == -7) setMenu((byte) 0, MENU_START_ITEMS[0]);
        else if (key == -1) {
            if (menuScroll != 0) menuScroll--;
        } else if (key == -2) {
            if (menuScroll < helpPages.length - 1) menuScroll++;
        }
        stateTimer = 0;
    }

    // --- Text rendering ---

    private void drawText(String text, int x, int y, int align, DirectGraphics dg) {
        // Draws each character by decoding its glyph frame (char code − 32) into one reused buffer
        // and drawing it with transparency, then moving right by that character's width. Align 8
        // right-aligns, 1 centres, and anything else left-aligns. Every character must have a code
        // of at least 32 and an entry in CHAR_WIDTHS.
        byte[] bytes = text.getBytes();
        int width  = measureText(text);
        int drawX = x;
        if (align == 8)      drawX = x - width;
        else if (align == 1) drawX = x - width / 2;
        short[] glyph = new short[fontSprites.frameSizes[0] * fontSprites.frameSizes[1]];
        for (int i = 0; i < text.length(); drawX += CHAR_WIDTHS[bytes[i] - 32], i++) {
            if (drawX > -10 || drawX < screenWidth) {
                fontSprites.decodeFrame(glyph, (byte)(bytes[i] - 32));
                dg.drawPixels(glyph, true, 0, fontSprites.frameSizes[0], drawX, y, fontSprites.frameSizes[0], fontSprites.frameSizes[1], 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
        }
        bytes = null;
    }

    /**
     * Sum of CHAR_WIDTHS for each character, the same widths drawText advances by. Example: "<"
     * plus a label is the label width plus the width of "<".
     */
    private int measureText(String text) {
        byte[] bytes = text.getBytes();
        int count    = text.length();
        int total    = 0;
        for (int i = 0; i < count; i++)
            total += CHAR_WIDTHS[bytes[i] - 32];
        return total;
    }

    /**
     * Draws a two-row box only while paused, with the selected row (pauseSelection × 12 pixels
     * down) highlighted.
     */
    private void drawPauseMenu(Graphics g) {
        int yPos = 20;
        if (pauseState != 0) {
            g.setColor(0);
            g.fillRect(6, yPos, 82, 26);
            g.setColor(-11184811);
            g.fillRect(7, yPos + 1, 80, 24);
            g.setColor(-33024);
            g.fillRect(7, yPos + 1 + pauseSelection * 12, 80, 12);
            g.setFont(smallFont);
            g.setColor(-1);
            g.drawString(menuLabels[0], screenWidth / 2, yPos + 2, 17);
            g.drawString(menuLabels[1], screenWidth / 2, yPos + 15, 17);
        }
    }

    /**
     * Reopens the intro image resource for each draw, because drawIntroImage reads the stream to
     * the end and closes it.
     */
    private void drawIntro(DirectGraphics dg, short wy) {
        drawIntroImage(dg, wy,
                getClass().getResourceAsStream("/dakar/resources/Dakar_SCR.bin"), SCREEN_PALETTE);
    }

    // --- Input handling ---

    protected synchronized void keyPressed(int key) {
        // Soft keys (−6, −7) set softKeyCode just for the command. The arrow keys and keys 4, 5
        // and 6 (codes 52–54) navigate or are stored for the race. Any non-soft key also advances
        // the title, stage intro, results, rankings and raid end screens on the next tick.
        if (key == -6 || key == -7) {
            softKeyCode = (byte) key;
            handleCommand(key);
            softKeyCode = 0;
        } else {
            if      (key == -1)                   moveUp();
            else if (key == -2)                   moveDown();
            else if (key == -3 || key == 52)      handleLeftKey(52);
            else if (key == -4 || key == 54)      handleRightKey(54);
            else if (key == 53)                   storeKey(key);

            if (pauseState == 0 && state != 1 && state != 2 && state != 4)
                pendingState = 127;
        }
    }

    /**
     * Clears the stored race key, so a key counts only while it is held.
     */
    protected synchronized void keyReleased(int key) {
        lastKey = 0;
    }

    /**
     * In the menu, the repaint runs before the action so the soft-key highlight shows. Stage
     * intro, results and rankings advance. Other screens, except the title and loading, pause;
     * when already paused, a soft key resumes, or quits to the menu if row 1 is selected.
     */
    protected void handleCommand(int scancode) {
        if (state == 1) {
            repaint(); serviceRepaints();
            if      (menuMode == 1) activateMenuItem();
            else if (menuMode == 0)        handleHighScoresKey(scancode);
            else                           handleControlsKey(scancode);
        } else if (state == 3 || state == 9 || state == 10) {
            pendingState = 127;
        } else if (pauseState == 0 && state != 7 && state != 2) {
            // Any soft key pauses the race and the other screens not handled above, but not the
            // title or the loading screen.
            pauseState    = (byte) -1;
            pauseSelection = 0;
        } else if (pauseState != 0) {
            pauseState = 0;
            if (pauseSelection != 0) pendingState = 1;
        }
    }

    /**
     * In the menu list, moves the selection back and wraps. Example: index 0 of five items becomes
     * 4. Landing on the menu's start item rebuilds the menu. While paused, it selects row 0.
     */
    protected void moveUp() {
        if (state == 1) {
            if      (menuMode == 2)        handleControlsKey(-1);
            else if (menuMode == 0)        handleHighScoresKey(-1);
            else                           { menuIndex--; if (menuIndex < 0) menuIndex = (byte)(menuItemLabels[menuId].length - 1); menuCursorX += itemWidths[menuIndex]; if (MENU_START_ITEMS[menuId] == menuIndex) setMenu(menuId, MENU_START_ITEMS[menuId]); }
        } else if (pauseState != 0 && pauseSelection != 0) {
            pauseSelection = 0;
        }
    }

    /**
     * Moves the selection forward in the menu list, wrapping from the last item to 0, or selects
     * pause row 1.
     */
    protected void moveDown() {
        if (state == 1) {
            if      (menuMode == 2)        handleControlsKey(-2);
            else if (menuMode == 0)        handleHighScoresKey(-2);
            else                           { menuCursorX -= itemWidths[menuIndex]; menuIndex++; if (menuIndex > menuItemLabels[menuId].length - 1) menuIndex = 0; if (MENU_START_ITEMS[menuId] == menuIndex) setMenu(menuId, MENU_START_ITEMS[menuId]); }
        } else if (pauseState != 0 && pauseSelection != 1) {
            pauseSelection = 1;
        }
    }

    /**
     * In the menu it acts like up; in a race it stores key code 52 for the racer.
     */
    protected void handleLeftKey(int key) {
        if      (state == 1)              { menuIndex--; if (menuIndex < 0) menuIndex = (byte)(menuItemLabels[menuId].length - 1); menuCursorX += itemWidths[menuIndex]; if (MENU_START_ITEMS[menuId] == menuIndex) setMenu(menuId, MENU_START_ITEMS[menuId]); }
        else if (state == 4)              lastKey = (byte) key;
    }

    /**
     * Only during a race is key 53 stored.
     */
    protected void storeKey(int key) {
        if (state == 4) lastKey = (byte) key;
    }

    /**
     * In the menu it acts like down; in a race it stores key code 54.
     */
    protected void handleRightKey(int key) {
        if      (state == 1)              { menuCursorX -= itemWidths[menuIndex]; menuIndex++; if (menuIndex > menuItemLabels[menuId].length - 1) menuIndex = 0; if (MENU_START_ITEMS[menuId] == menuIndex) setMenu(menuId, MENU_START_ITEMS[menuId]); }
        else if (state == 4)              lastKey = (byte) key;
    }

    protected void paint(Graphics g) {
        paintState(g);
    }

    /**
     * Hiding the canvas during a stage intro, race, results, rankings or raid end pauses the game
     * with row 0 selected; the title, loading and menu are left as they are.
     */
    protected void hideNotify() {
        if (state != 7 && state != 2 && state != 1) {
            pauseState    = (byte) -1;
            pauseSelection = 0;
        }
    }
}
