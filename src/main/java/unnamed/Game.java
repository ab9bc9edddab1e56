/*
 * Runs a brick-breaking game on a 128 by 149 pixel screen, from start-up and the menu pages
 * through each level, and holds the run's state in public static fields. runGame shows the logos,
 * asks about sound, loads the save and then loops over menu pages chosen by a page number. On a
 * play page it picks a level and calls playLevel, whose per-tick loop reads keys, advances
 * PuzzleBoard and calls drawFrame to paint through DirtyRects. Level results feed back into
 * lifeCounts, score and SaveGame before SaveGame.save runs. Images are loaded lazily and dropped
 * by releaseResources after each level, and loadRecord and saveRecord keep SmsSender's flags in
 * the "xli" record store.
 */
package unnamed;

import dk.torlatro.wallbreaker2.PMMIDlet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Game {
    /**
     * Graphics of boardBuffer. playLevel creates it only while null, and runGame sets it back to
     * null after each level because the buffer is replaced.
     */
    public static Graphics offscreenGraphics;
    /**
     * Target for nearly all drawing. runGame stores its argument here and hands the same object to
     * DirtyRects.graphics, so both draw to one surface.
     */
    public static Graphics screenGraphics;
    public static Image splashImage;
    // the loading animation keeps backgroundImage instead of clearing the screen while useBackground is set
    public static boolean useBackground;
    public static Image backgroundImage;
    // shows the hidden rows of the in-level pause menu
    public static boolean showAllItems;

    /**
     * Set when a level opens with PuzzleBoard.inactiveFlag and a text is started. While it is set
     * and inactiveFlag holds, no ball can be launched. drawFrame clears it when
     * GameView.updateText stops returning 1, and then sets nextFireTime to 0 so a launch is
     * allowed at once.
     */
    public static boolean hintShown;
    /**
     * Set by resetGame. On its next pass the runGame loop moves the campaign cursor cellIndex back
     * to level 0 and clears the flag.
     */
    private static boolean resetPending;

    /**
     * Hit-burst slots. burstActive holds the next 1-based frame into hitImages, or 0 for a free
     * slot. playLevel allocates 20 of each, but addBurst and drawFrame use only the first four.
     */
    public static int[] burstX;
    public static int[] burstY;
    public static int[] burstActive;
    /**
     * Milliseconds added to nextFireTime before a ball is launched without a key press. With
     * nextFireTime at 10000 a key launches after 10000 and an automatic launch follows after
     * 13000.
     */
    public static int extraDelay = 3000;
    /**
     * Horizontal shift per board layer when raised blocks are redrawn over a ball. playLevel sets
     * it to 0. The loop sets layerOffsetY to 4 on every tick, so layer 2 sits 8 pixels higher than
     * layer 0.
     */
    public static int layerOffsetX;
    public static int layerOffsetY;
    /**
     * Recounted in each drawFrame from the non-zero entries of PuzzleBoard.ballState. playLevel
     * uses the count to decide on launches and on the end of the level.
     */
    public static int ballsInPlay;
    /**
     * Score shown on screen. drawCounter moves it toward pendingScore a fifth of the gap per
     * frame, so it lags behind the real value.
     */
    public static int displayedScore;
    /**
     * Points earned in the current level. In the campaign runGame adds it to score when a level
     * returns a positive result. In a bonus round playLevel seeds it with score, so it carries the
     * running total.
     */
    public static int pendingScore;
    /**
     * Total of the run. In the campaign it is mirrored to SaveGame.timer and restored from it on
     * start and on each menu entry.
     */
    public static int score;
    public static boolean bonusRound;
    /**
     * One-frame flag: drawFrame draws the paddle 2 pixels lower once and then clears it.
     */
    public static boolean paddleHit;
    public static boolean paused;
    /**
     * Lines of text set 52. The game-over pages use entries 0 to 4 as score suffix, new-record
     * line, best-score prefix and button labels.
     */
    public static String[] texts;
    /**
     * Acts like a fresh key bit 4 press inside playLevel, so it opens the pause menu. It is
     * cleared whenever a menu opens or closes.
     */
    public static boolean skipRequested;

    public static Image[] reqIcons;
    /**
     * Elapsed-timer value (TimerUtil.getElapsed) before which no ball may be launched. playLevel
     * starts it 150000 ahead and lowers it once the level intro finishes.
     */
    public static long nextFireTime;
    /**
     * When set, drawFrame fills the whole screen black before drawing the board.
     */
    public static boolean clearScreen;
    /**
     * Lives per side. Index 0 belongs to bonus rounds, and 1 and 2 to the two campaign sides
     * chosen by activeSide. During a campaign level the active side's count is moved into
     * paddleLives and its entry is held at 0. Game over comes when entries 1 and 2 are both 0.
     */
    public static short[] lifeCounts = new short[3];
    public static int activeSide;
    public static final short[] bitMasks = new short[]{1, 2, 4};
    public static int level;
    public static int stage;
    public static boolean firstRun = true;
    public static int[] wobbleOffsets;
    public static long startTime;
    public static int loadingBall;
    public static Image infoBackground;
    /**
     * Level index being played: from GameLevels.playLevel in the campaign, from a random draw in a
     * bonus round.
     */
    public static int chosenIndex;
    /**
     * Block set whose images are loaded, or -1 when none are. loadBlockImages compares against it
     * to skip reloading.
     */
    public static int loadedBlockSet;
    /**
     * Set at the end of initGame. runGame calls initGame only while it is false.
     */
    public static boolean loaded;
    public static boolean inGame;
    public static boolean inMenu;
    /**
     * Points at the same array as PuzzleBoard.wobbleTable after initGame, so a change through
     * either name shows in both.
     */
    public static byte[] blockTypes;
    /**
     * While set, playLevel skips key input and the board update, though frames are still drawn.
     */
    public static boolean cleared;
    /**
     * Counts playLevel frames while waiting is false. Its low bits time the blinking and the
     * every-other-frame steps of explosions and dust.
     */
    public static int tickCount;
    /**
     * In power mode, every 26 ticks one unit of ammo is spent to spawn a ball. With no ammo left
     * the mode turns off. powerTimer counts down from 25 and reloads once it drops below 0, which
     * is 26 decrements per shot.
     */
    public static boolean powerMode;
    public static int powerTimer;
    /**
     * Shots left in power mode. A level cannot end while it is above 0.
     */
    public static int ammo;
    public static int bonusPoints;
    /**
     * Freezes counters, explosions, dust, popups and tickCount while a menu, dialog or countdown
     * is up. It also stops input and board updates in playLevel.
     */
    public static boolean waiting;
    public static int comboCount;
    /**
     * Set each frame from FallingItems.updateItems. playLevel does not end a level while it is
     * above 0.
     */
    public static int fallingItemCount;
    /**
     * Countdown after leaving the pause menu. While messageEnd is ahead of the wall clock,
     * drawFrame shows the seconds left. When it passes, drawFrame clears waiting and unpauses the
     * timer.
     */
    public static boolean messageShown;
    public static long messageEnd;
    /**
     * Lines of text set 37. playLevel starts a hint text with labels[0], and drawFrame shows
     * labels[1] while PuzzleBoard.noLiveBlocks is set and a ball is in play.
     */
    public static String[] labels;
    /**
     * Number of non-fixed tiles still on the board, summed by drawFrame each frame.
     */
    public static int tilesLeft;
    /**
     * 0 until a level is down to one tile. It then holds the elapsed time, 15000 ms ahead, after
     * which playLevel knocks out that tile by itself.
     */
    public static long lastBlockTimer;

    /**
     * Fire-trail history for each ball slot: six screen positions, newest at index 0. Ten rows
     * exist, and drawFrame uses the nine ball slots 0 to 8.
     */
    public static int[][] trailX;
    public static int[][] trailY;
    public static Image[] dustImages;
    public static Image[] exhaustLeft;
    public static Image[] exhaustRight;
    public static Image[] hitImages;
    public static Image[] paddleImages;
    public static Image[] chargeImages;
    public static Image fontImage;
    /**
     * Full board picture. drawFrame paints changed block columns into it and copies it to the
     * screen through DirtyRects.
     */
    public static Image boardImage;
    /**
     * 110 by 87 copy of the empty board, made from boardImage shifted 8 pixels left. drawFrame
     * draws it back at x 8 to wipe one column before repainting that column's blocks.
     */
    public static Image boardBuffer;
    public static Image bombImage;
    public static Image redBlockImage;
    public static Image ballImage;
    public static Image redBallImage;
    public static Image[][] blockImages;
    public static Image gunImage;
    public static Image crosshairImage;

    /**
     * Colours of the fire trail. trailGreen gives the green of the six outer discs, and fadeGreen
     * and fadeBlue the four inner discs, with red fixed at 255.
     */
    public static int[] trailGreen = new int[]{128, 108, 78, 48, 19, 0};
    public static int[] fadeBlue = new int[]{255, 0, 0, 0};
    public static int[] fadeGreen = new int[]{255, 255, 192, 128};

    /**
     * 0 once PuzzleBoard.isLevelComplete reports the level done, 1 otherwise. It is updated after
     * each rendered frame, and outside the first frame a 0 lets the level end.
     */
    public static int phase;
    /**
     * Value shown after the icon at the top right. The automatic last-tile knock-out lowers it by
     * one on each frame it runs while it is above 0.
     */
    public static int ballsLeft;

    /**
     * Lives for the level being played. Each ball that PuzzleBoard.spawnBall launches from a
     * launch check costs one. The extra-lives screen adds 3, with a cap of 5.
     */
    public static short paddleLives;
    /**
     * Hint line index into FallingItems.textLines, or -1 for none. drawFrame clears it after the
     * elapsed time passes hintEndTime.
     */
    public static long hintEndTime;
    public static int hintIndex;
    public static boolean crosshairShown;
    /**
     * Bits 0 and 1 move the left and right gun 2 pixels down in drawFrame, which then clears it to
     * 0 for the next frame.
     */
    public static int gunAnimBits;
    public static Image[] explosionImages;
    /**
     * Explosion slots: frame numbers 1-based into explosionImages, with 0 marking a free slot.
     */
    public static int[] explosionFrame = new int[20];
    public static int[] explosionX = new int[20];
    public static int[] explosionY = new int[20];
    /**
     * Dust animation per board cell, 154 being 11 columns by 14 rows. blockAnim is the current
     * frame and blockAnimMax the length factor. A cell animates while blockAnimMax is above 0.
     */
    public static int[] blockAnim = new int[154];
    public static int[] blockAnimMax = new int[154];

    /* popup text */
    public static int[] popupX = new int[10];
    public static int[] popupY = new int[10];
    public static String[] popupTexts = new String[10];
    /**
     * Frames each popup has left. addPopup starts it at 10, and updatePopups lowers it and lifts
     * the text one pixel per unfrozen frame.
     */
    public static int[] popupLife = new int[10];

    /**
     * Held open only inside loadRecord and saveRecord, and set back to null after closing.
     */
    private static RecordStore recordStore;

    static {
        wobbleOffsets = new int[]{0, -7, 0, 7};
        loadedBlockSet = -1;
        loaded = false;
        inMenu = false;
        waiting = false;
    }

    /**
     * Refills all three sides to 5 lives and zeroes both scores and their saved copies.
     * SaveGame.side1Lives, SaveGame.side2Lives and SaveGame.timer mirror lifeCounts[1],
     * lifeCounts[2] and score. With rollBack set it also rolls progress back to start and saves.
     */
    public static final void restartRun(boolean rollBack) {
        // Index 0 is the bonus-round counter, and it is refilled here along with both campaign
        // sides.
        lifeCounts[0] = 5;
        lifeCounts[1] = 5;
        lifeCounts[2] = 5;
        pendingScore = 0;
        score = 0;
        SaveGame.side1Lives = 5;
        SaveGame.side2Lives = 5;
        SaveGame.timer = 0;

        if (rollBack) {
            int start;
            // start is the first level of the current group of ten, but never more than two levels
            // back. Selection 23 gives 20, and since 20 < 21 start becomes 21. Selection 21 gives
            // 20, and 20 < 19 fails, so start stays 20.
            if ((start = 10 * (SaveGame.selection / 10)) < SaveGame.selection - 2) {
                start = SaveGame.selection - 2;
            }

            // From start to the end of the grid, saved results are wiped and each levelState value
            // of 2 or more is lowered by 2.
            for (int index = start; index < SaveGame.grid.length; ++index) {
                SaveGame.grid[index] = 0;
                if (GameLevels.levelState[index] >= 2) {
                    GameLevels.levelState[index] -= 2;
                }
            }

            // The rollback level itself is re-marked cleared and becomes both the saved selection
            // and GameLevels.currentStep before the save.
            GameLevels.setLevelCleared(start, true);
            SaveGame.selection = start;
            GameLevels.currentStep = start;
            SaveGame.save();
        }
    }

    /**
     * Wipes the whole campaign and saves. restartRun(false) refills lives and scores without
     * saving, and the save happens here after the grid and levelState are also cleared.
     */
    public static final void resetGame() {
        restartRun(false);
        SaveGame.bestScore = 0;
        SaveGame.selection = 0;

        for (int index = 0; index < SaveGame.grid.length; ++index) {
            SaveGame.grid[index] = 0;
        }

        for (int index = 0; index < GameLevels.levelState.length; ++index) {
            if (GameLevels.levelState[index] >= 2) {
                GameLevels.levelState[index] -= 2;
            }
        }

        SaveGame.save();
        // cellIndex is local to runGame, so the reset reaches it through this flag on the loop's
        // next pass.
        resetPending = true;
    }

    /**
     * Loads the three paddle frames for a side and, for side 1 only, the three charge frames.
     * drawFrame picks paddleImages[2] when FallingItems.active[6] holds, [0] when active[16]
     * holds, and [1] otherwise.
     */
    public static final void loadPaddleImages(int paddleType) {
        if (paddleType == 1) {
            chargeImages = null;
            chargeImages = new Image[3];

            for (int index = 0; index < chargeImages.length; ++index) {
                chargeImages[index] = GameView.loadImage("charge_" + index + ".png", "");
            }
        }

        paddleImages = null;
        paddleImages = new Image[3];

        for (int index = 0; index < paddleImages.length; ++index) {
            // Side and frame are joined with no separator: side 2 frame 0 becomes "paddle_20.png".
            String name = "paddle_" + paddleType + index;
            paddleImages[index] = GameView.loadImage(name + ".png", "");
        }
    }

    /**
     * Skipped while RoundController.active, and when blockSet equals loadedBlockSet, the last set
     * loaded. releaseResources resets that to -1 so the next call loads again.
     */
    public static final void loadBlockImages(int blockSet) {
        if (RoundController.active) return;
        if (blockSet == loadedBlockSet) return;

        // The bomb and red block images are kept across block-set changes and loaded only while
        // null.
        if (bombImage == null) {
            bombImage = GameView.loadImage("bomb.png", "");
        }

        if (redBlockImage == null) {
            redBlockImage = GameView.loadImage("redblock.png", "");
        }

        // Row 0 holds the normal tiles and row 1 the alternate "h" tiles, indexed by tile value 1
        // to 8. Index 0 stays null because a tile value of 0 means an empty cell.
        if (blockImages == null) {
            blockImages = new Image[2][];
            blockImages[0] = new Image[9];
            blockImages[1] = new Image[9];
        }

        // The file names do not depend on blockSet. The argument only decides whether a reload is
        // needed.
        for (int index = 1; index <= 6; ++index) {
            blockImages[0][index] = GameView.loadImage("blk_0" + index + ".png", "");
        }

        blockImages[0][7] = GameView.loadImage("blk_07.png", "");
        blockImages[0][8] = GameView.loadImage("blk_08.png", "");

        for (int index = 1; index <= 6; ++index) {
            blockImages[1][index] = GameView.loadImage("blk_h0" + index + ".png", "");
        }

        blockImages[1][7] = GameView.loadImage("blk_h07.png", "");
        // The alternate row shares tile 8 with the normal row rather than loading its own file.
        blockImages[1][8] = blockImages[0][8];
        blockImages[0][1].getWidth();
        blockImages[0][1].getHeight();
        // Recorded last so that a second call with the same set returns at once.
        loadedBlockSet = blockSet;
    }

    /**
     * Draws the splash with an outlined title. With waitForKey false it draws one frame and
     * returns, keeping splashImage loaded. With true it repeats until key bit 1 is seen, then
     * waits for release, drops the image and asks for a collection.
     */
    public static final void showSplash(boolean waitForKey) {
        if (splashImage == null) {
            splashImage = GameView.loadImage("splash.png", "");
        }
        String title = TextRenderer.getText(0);

        // A first poll before the loop, so the loop's key test works from current state.
        GameView.pollKeys();

        // Each pass repaints everything: black fill, splash, nine offset title copies, the title,
        // the buttons when waiting, then a render.
        do {
            TimerUtil.setDelay(20);
            GameView.pollKeys();
            screenGraphics.setClip(0, 0, 128, 149);
            int color = screenGraphics.getColor();
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 128, 149);
            screenGraphics.setColor(color);
            screenGraphics.drawImage(splashImage, 0, 0, 0);

            // outline the title by drawing it shifted around its position
            for (int dy = -1; dy < 2; dy++) {
                for (int dx = -1; dx < 2; dx++) {
                    // dy + 52 places the nine outline copies around y = 52. The main text is drawn
                    // there afterwards with argument 0 instead of 1.
                    TextRenderer.drawWrappedText(dx, dy + 52, 128, 149, title, 1, 0, 999, true);
                }
            }

            // The main title goes over the nine shifted copies, so those show only as a one-pixel
            // rim around it.
            TextRenderer.drawWrappedText(0, 52, 128, 149, title, 0, 0, 999, true);

            if (waitForKey) {
                ButtonIcons.hudVisible = true;
                ButtonIcons.statusFlags = 1;
                ButtonIcons.drawButtons();
            }
            GameView.instance.renderFrame();
            // Leaves before TimerUtil.waitFrame and before the image is dropped, so a one-frame
            // splash stays loaded for the later waiting call.
            if (!waitForKey) return;
            TimerUtil.waitFrame();
        } while ((GameView.keyState & 1) == 0);

        // Waits for the key to be let go so the press does not also act on the next screen.
        GameView.waitForKey(false);
        splashImage = null;
        System.gc();
        TimerUtil.sleep(100L);
    }

    /**
     * Gives SoundManager nine slots and puts the theme in slot 8. initGame and playLevel later
     * fill slots 0 to 7, and runGame plays slot 8 on the menus.
     */
    public static final void initSounds() {
        SoundManager.allocateSlots(9);
        SoundManager.loadSound(8, "theme", 1, 15902);
        GameLevels.scaled = false;
    }

    /**
     * One-time load of the in-game sounds, images and tables. runGame calls it only while loaded
     * is false, and it sets loaded at its end.
     */
    public static final void initGame() {
        ResourceArchive.debugMode = true;
        SoundManager.loadSound(0, "hit_explode", 1, 88);
        SoundManager.loadSound(2, "boy_speak", 1, 112);
        SoundManager.loadSound(3, "girl_speak", 1, 113);
        SoundManager.loadSound(4, "genie", 1, 1834);
        SoundManager.loadSound(5, "all3gems", 1, 696);
        SoundManager.loadSound(6, "rounddone", 1, 497);
        SoundManager.loadSound(7, "gameover", 1, 261);
        SoundManager.loadSound(1, "map_theme", 1, 5810);
        exhaustLeft = new Image[1];
        exhaustRight = new Image[1];
        exhaustLeft[0] = GameView.loadImage("exhaust_l_1.png", "");
        exhaustRight[0] = GameView.loadImage("exhaust_r_1.png", "");
        explosionImages = new Image[4];

        for (int index = 0; index < explosionImages.length; ++index) {
            explosionImages[index] = GameView.loadImage("explosion2_" + index + ".png", "");
        }

        if (infoBackground == null) {
            infoBackground = GameView.loadImage("info_bg.png", "");
        }

        redBlockImage = GameView.loadImage("redblock.png", "");
        reqIcons = new Image[4];
        reqIcons[0] = GameView.loadImage("req_block.png", "");
        reqIcons[1] = GameView.loadImage("req_coin.png", "");
        reqIcons[2] = GameView.loadImage("req_combo.png", "");
        reqIcons[3] = GameView.loadImage("req_pts.png", "");
        fontImage = GameView.loadImage("scorefont.png", "");
        dustImages = new Image[8];

        for (int index = 0; index < dustImages.length; ++index) {
            dustImages[index] = GameView.loadImage("c_dust_" + index + ".png", "");
        }

        crosshairImage = GameView.loadImage("crosshair.png", "");
        loadBlockImages(0);
        gunImage = GameView.loadImage("gun.png", "");
        if (hitImages == null) {
            hitImages = new Image[1];

            for (int index = 0; index < 1; ++index) {
                hitImages[index] = GameView.loadImage("hit2_" + index + ".png", "");
            }
        }

        // Ten rows of six positions each. Zeroed entries mean no trail point yet, so a new trail
        // grows one disc per frame.
        trailX = new int[10][];
        trailY = new int[10][];

        for (int index = 0; index < 10; ++index) {
            trailX[index] = new int[6];
            trailY[index] = new int[6];
        }

        // Loads helper images and texts for the genie, the falling items, the view and the level
        // data, each through its own class.
        GenieGame.loadFrames();
        FallingItems.load();
        GameView.loadImages(0);
        ResourceArchive.debugMode = true;
        burstActive = new int[20];
        burstX = new int[20];
        burstY = new int[20];
        GameLevels.loadLevels();
        labels = TextRenderer.loadTextLines(37, -1);
        // A 38-step curve that rises from 0 to 100 and falls back. drawFrame indexes it by time to
        // wobble the aiming crosshair.
        PuzzleBoard.wobbleTable = new byte[]{0, 2, 5, 10, 15, 21, 28, 35, 43, 50, 58, 66, 73, 80, 85, 90, 94, 97, 99, 100, 99, 97, 94, 90, 85, 80, 73, 66, 58, 50, 43, 35, 28, 21, 15, 10, 5, 2};
        // No copy is made: blockTypes and wobbleTable refer to one array.
        blockTypes = PuzzleBoard.wobbleTable;
        ResourceArchive.debugMode = false;
        // Set last so that a load that throws part-way leaves it false.
        loaded = true;
    }

    /**
     * Always returns true, so the options item that calls it always goes on to reloadTexts.
     */
    public static final boolean loadText() {
        TextRenderer.setKey("text_cn.bin");
        return true;
    }

    /**
     * Shows listText55 until the player picks item 1, with the music stopped, and with inMenu set
     * and skipRequested cleared around it.
     */
    public static final void runMenu() {
        inMenu = true;
        skipRequested = false;
        SoundManager.queueStopAll();
        SoundManager.update();

        // Any result other than 1, the back code 9999 included, reopens the same menu.
        while (MenuData.runMenu(MenuData.listText55, false, 0, 2, true, 1) != 1) {
        }

        skipRequested = false;
        inMenu = false;
        GameView.drawFrame();
    }

    /**
     * screen selects the page: 0 main menu, 1 campaign, 2 bonus rounds, 4 options, 41 reset
     * confirmation, 5 and 6 text pages, 7 best score, 8 platform request, 9 and 45 invite form, 10
     * quit, 50 and 55 SmsSender pages. A runMenu result of 9999 is handled as back. Any exception
     * ends the method after printing.
     */
    public static final void runGame(Graphics graphics) {
        try {
            // DirtyRects gets the same Graphics so its rectangle drawing and the direct calls
            // below land on one surface.
            screenGraphics = graphics;
            DirtyRects.graphics = screenGraphics;
            paddleLives = 5;
            skipRequested = false;
            inGame = true;
            screenGraphics.setColor(255, 0, 0);
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.fillRect(0, 0, 128, 149);
            GameView.instance.renderFrame();
            // The resource index is read before the first GameView.loadImage call below.
            ResourceArchive.loadIndex();

            // publisher and developer logos
            for (int logo = 0; logo < 2; ++logo) {
                Image logoImage;
                if (logo == 0) {
                    logoImage = GameView.loadImage("infusio.png", "");
                } else {
                    logoImage = GameView.loadImage("PMlogo.png", "");
                }

                screenGraphics.setColor(255, 255, 255);
                screenGraphics.setClip(0, 0, 128, 149);
                screenGraphics.fillRect(0, 0, 128, 149);
                // Each logo is centred: an image 100 pixels wide goes at x (128 - 100) / 2 = 14.
                screenGraphics.drawImage(logoImage, (128 - logoImage.getWidth()) / 2, (149 - logoImage.getHeight()) / 2, 0);
                screenGraphics.setColor(0, 0, 0);
                if (logo == 0) {
                    // Centred on the first logo, 1.5 font heights above the bottom: a 12-pixel
                    // font puts it at y 149 - 18 = 131.
                    screenGraphics.drawString("(C) PUBLISHER 2007", (128 - screenGraphics.getFont().stringWidth("(C) PUBLISHER 2007")) / 2, 149 - 3 * screenGraphics.getFont().getHeight() / 2, 0);
                }

                GameView.instance.renderFrame();
                TimerUtil.sleep(1000L);
            }

            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.setColor(43, 129, 193);
            screenGraphics.fillRect(0, 0, 128, 149);
            GameView.instance.renderFrame();
            startTime = System.currentTimeMillis();
            System.gc();
            TimerUtil.sleep(100L);
            ResourceArchive.debugMode = true;
            ButtonIcons.loadIcons();
            ResourceArchive.debugMode = true;
            // Sound is kept off until the player answers the sound question a few lines below.
            SoundManager.enabled = false;
            loadText();
            SaveGame.musicOn = false;
            MenuData.extraItems = TextRenderer.loadTextLines(42, -1);

            // sound on/off question
            int choice;
            // Asks until runMenu returns non-zero. Answer 1 turns sound on, and SaveGame.musicOn
            // holds that choice.
            for (choice = 0; choice == 0; choice = MenuData.runMenu(MenuData.extraItems, false, 0, 2, true, 1)) {
            }

            MenuData.itemVisibility[0] = true;
            // Choice 1 becomes saved option 0, which also sets SaveGame.musicOn and
            // SoundManager.enabled. Any other non-zero answer, 9999 included, leaves sound off.
            MenuData.savedChoices[0] = (short) (choice == 1 ? 1 : 0);
            SaveGame.musicOn = MenuData.savedChoices[0] == 1;
            SoundManager.enabled = SaveGame.musicOn;
            showSplash(false);
            initSounds();
            // The random source is seeded from the clock, so bonus-level picks and outro texts
            // differ from run to run.
            TimerUtil.setSeed((int) System.currentTimeMillis());
            TimerUtil.setElapsed(0L);
            System.gc();
            TimerUtil.sleep(100L);
            screenGraphics.setClip(0, 0, 128, 149);
            System.gc();
            TimerUtil.sleep(100L);
            // The grid is sized for 50 levels before SaveGame.load fills it. runGame treats index
            // 49 as the last level.
            SaveGame.initGrid(50);
            SaveGame.load();
            ResourceArchive.debugMode = false;
            firstRun = false;
            SoundManager.setAllVolumes(SaveGame.volume);
            SoundManager.requestPlay(8, 1);
            SoundManager.update();
            // This splash waits for key bit 1 while the theme plays, unlike the one-frame splash
            // shown earlier.
            showSplash(true);
            ResourceArchive.debugMode = true;
            MenuData.loadTexts();

            // Levels 0 through the saved selection are re-marked cleared, so saved progress shows
            // as unlocked on the map.
            for (int index = 0; index <= SaveGame.selection; ++index) {
                GameLevels.setLevelCleared(index, true);
            }

            boolean needGc = false;
            int screen = 0;
            int cellIndex = 0;
            // Lives and score are restored from the save. The bonus counter at index 0 always
            // starts full.
            lifeCounts[0] = 5;
            lifeCounts[1] = (short) SaveGame.side1Lives;
            lifeCounts[2] = (short) SaveGame.side2Lives;
            score = SaveGame.timer;
            texts = TextRenderer.loadTextLines(52, -1);
            ResourceArchive.debugMode = false;
            inGame = false;
            skipRequested = false;

            // One pass handles the page in screen. A page's block may change screen, and later
            // blocks in the same pass act on the new value. Example: the main menu returning 1
            // falls straight into the campaign block below.
            while (true) {
                if (needGc) {
                    System.gc();
                    needGc = false;
                }

                // Set only by resetGame, on the reset-confirmation page. cellIndex goes back to 0
                // here.
                if (resetPending) {
                    cellIndex = 0;
                    resetPending = false;
                }

                // The theme is restarted on any page other than the two play pages and the
                // SmsSender pages 50 and 55, but only if it is not already playing.
                if (screen != 1 && screen != 2 && screen != 50 && screen != 55 && !SoundManager.isPlaying(8, -1)) {
                    SoundManager.requestPlay(8, 1);
                }

                if (screen == 0) {
                    cellIndex = 0;
                    // Back (9999) on the main menu keeps the main menu.
                    if ((screen = MenuData.runMenu(MenuData.mainMenuItems, false, 0, 0, true, 1)) == 9999) {
                        screen = 0;
                    }

                    // Before play starts: music stopped, a collection asked for, and the one-time
                    // load done if needed. A run with both sides at 0 lives is refilled. The
                    // campaign score comes from the save, and a bonus round starts from 0 with 5
                    // lives.
                    if (screen == 1 || screen == 2) {
                        GameView.drawFrame();
                        SoundManager.queueStopAll();
                        SoundManager.update();
                        System.gc();
                        GameView.drawFrame();
                        if (!loaded) {
                            initGame();
                        }

                        // Both sides out of lives means the last run ended, so lives and scores
                        // are refilled without saving.
                        if (lifeCounts[1] == 0 && lifeCounts[2] == 0) {
                            restartRun(false);
                        }

                        pendingScore = 0;
                        if (screen == 1) {
                            score = SaveGame.timer;
                        } else {
                            score = 0;
                            lifeCounts[0] = 5;
                        }
                    }
                }

                if (screen == 1) {
                    // SmsSender.paused is set by a campaign game over and saved with saveRecord.
                    // While it is set the campaign shows the state 8 screen instead of a level,
                    // until a send completes and clears it.
                    if (SmsSender.paused) {
                        int done = 0;

                        while (done == 0) {
                            TimerUtil.setDelay(20);
                            SmsSender.state = 8;
                            if (!SmsSender.confirmed) {
                                SmsSender.drawHelp(screenGraphics);
                            }

                            // A key counts only on the frame it goes down: set in keyState and
                            // clear in prevKeyState. Bit 4 backs out to the main menu, but not
                            // while a send is under way.
                            if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && !SmsSender.confirmed) {
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                SmsSender.scrollLine = 0;
                                done = 1;
                                screen = 0;
                            }

                            // Bit 1 starts a send and sets confirmed, which stops the help screen
                            // from being drawn again and blocks both keys until the outcome is
                            // handled.
                            if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                                SmsSender.pending = true;
                                SmsSender.startSend();
                                SmsSender.confirmed = true;
                                SmsSender.scrollLine = 0;
                            }

                            if (SmsSender.pending) {
                                SmsSender.drawWait(screenGraphics);
                            }

                            if (SmsSender.busy) {
                                SmsSender.drawSendFailed(screenGraphics);
                            }

                            // SmsSender.selection counts frames after success. After 20 frames the
                            // pause is lifted and saved, the flags are reset, and screen stays at
                            // 1, so the next pass plays a level.
                            if (SmsSender.sent) {
                                SmsSender.pending = true;
                                ++SmsSender.selection;
                                if (SmsSender.selection >= 20) {
                                    SmsSender.paused = false;
                                    saveRecord();
                                    SmsSender.pending = false;
                                    SmsSender.selection = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    screen = 1;
                                }
                            }

                            // SmsSender.keyState counts frames of the failure screen. After 20
                            // frames the flags are reset and the main menu returns, with paused
                            // left set.
                            if (SmsSender.sendFailed) {
                                SmsSender.pending = false;
                                SmsSender.busy = true;
                                ++SmsSender.keyState;
                                if (SmsSender.keyState >= 20) {
                                    SmsSender.busy = false;
                                    SmsSender.keyState = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    screen = 0;
                                }
                            }

                            GameView.instance.renderFrame();
                            TimerUtil.waitFrame();
                        }
                    } else {
                        bonusRound = false;
                        // Both sides' lives are reloaded from the save before each level choice,
                        // since the save is updated at the end of every pass through this branch.
                        lifeCounts[1] = (short) SaveGame.side1Lives;
                        lifeCounts[2] = (short) SaveGame.side2Lives;
                        SoundManager.stopSound(8);
                        SoundManager.update();
                        // Returns the level index picked on the map, or -1 to leave for the main
                        // menu with the music stopped.
                        chosenIndex = GameLevels.playLevel(screenGraphics, cellIndex);
                        if (chosenIndex == -1) {
                            screen = 0;
                            SoundManager.queueStopAll();
                            SoundManager.update();
                            continue;
                        }

                        cellIndex = chosenIndex;
                        // The active side's lives move into paddleLives and the stored count is
                        // held at 0 while the level runs. A negative result writes paddleLives
                        // back.
                        paddleLives = lifeCounts[activeSide];
                        lifeCounts[activeSide] = 0;
                        int levelResult = playLevel(chosenIndex);
                        inGame = false;
                        offscreenGraphics = null;
                        releaseResources();
                        GameView.waitForKey(false);

                        // -1 (quit to map) keeps screen 1, so the map opens again. -2 returns to
                        // the main menu.
                        if (levelResult < 0) {
                            if (levelResult == -2) {
                                screen = 0;
                            }

                            lifeCounts[activeSide] = paddleLives;
                            needGc = true;
                        }

                        // A positive result is a star count. The grid entry keeps the best count
                        // in its high byte and other data in its low byte.
                        short shortResult = (short) levelResult;

                        if (levelResult > 0) {
                            score += pendingScore;
                            int remaining = levelResult;
                            // Only an improvement counts. With a saved 2 and a new 3, remaining
                            // becomes 1 and the entry's high byte becomes 3. On a first win with
                            // 3, remaining stays 3.
                            if (SaveGame.grid[cellIndex] >> 8 < shortResult) {
                                if (SaveGame.grid[cellIndex] >> 8 > 0) {
                                    remaining = shortResult - (SaveGame.grid[cellIndex] >> 8);
                                }

                                SaveGame.grid[cellIndex] = (short) ((shortResult << 8) + (SaveGame.grid[cellIndex] & 255));

                                // unlock as many following levels as stars were gained
                                for (int next = cellIndex + 1; next < GameLevels.levelState.length; ++next) {
                                    // The scan stops at the first playable level after cellIndex,
                                    // whether it was already playable or was unlocked just now, so
                                    // later levels are not reached past it.
                                    if (remaining > 0 && GameLevels.isLocked(next)) {
                                        GameLevels.setLevelCleared(next, true);
                                        --remaining;
                                    }

                                    if (GameLevels.isPlayable(next)) {
                                        break;
                                    }
                                }
                            }

                            // Level 49 is the last; finishing it shows the ending and moves to
                            // page 50.
                            if (cellIndex == 49) {
                                // The final score is handed to PMMIDlet.selectedLevel before the
                                // ending plays.
                                PMMIDlet.selectedLevel = score;
                                showEnding();
                                screen = 50;
                            }

                            ++cellIndex;
                            needGc = true;
                        }

                        // A level can raise lives, but the stored count is capped at 5.
                        if (lifeCounts[activeSide] > 5) {
                            lifeCounts[activeSide] = 5;
                        }

                        // Keeps a new best score.
                        if (SaveGame.bestScore < score) {
                            SaveGame.bestScore = score;
                        }

                        // Both sides empty ends the run. SmsSender.paused is set and saved, so the
                        // campaign later demands the state 8 screen. The game-over sound plays and
                        // the page shows score, record or best, and the offers.
                        if (lifeCounts[1] + lifeCounts[2] == 0) {
                            PMMIDlet.selectedLevel = score;
                            SmsSender.paused = true;
                            saveRecord();
                            int done = 0;
                            boolean newRecord = false;
                            SoundManager.requestPlay(7, 1);
                            MenuData.listText51[1] = score + " " + texts[0];
                            // bestScore was already raised a few lines above, so <= is true
                            // whenever this run beat or matched the old best. With best 100 and
                            // score 150, bestScore becomes 150 and the test passes.
                            if (SaveGame.bestScore <= score) {
                                newRecord = true;
                                MenuData.listText51[2] = texts[1];
                                SaveGame.bestScore = score;
                            } else {
                                MenuData.listText51[2] = texts[2] + " " + SaveGame.bestScore;
                            }

                            MenuData.listText51[4] = texts[4];

                            while (done == 0) {
                                if (newRecord) {
                                    // The record line alternates every 500 ms, chosen each time
                                    // before runMenu is entered.
                                    if (System.currentTimeMillis() / 500L % 2L == 0L) {
                                        MenuData.listText51[2] = texts[1];
                                    } else {
                                        MenuData.listText51[2] = "";
                                    }
                                }

                                // 1 goes to page 50, 2 to page 55, and 3 to the main menu. Other
                                // results show the page again.
                                int selected = MenuData.runMenu(MenuData.listText51, false, 0, 3, true, 1);
                                GameView.waitForKey(false);
                                if (selected == 1) {
                                    screen = 50;
                                    done = 1;
                                }

                                if (selected == 2) {
                                    screen = 55;
                                    done = 1;
                                }

                                if (selected == 3) {
                                    screen = 0;
                                    done = 1;
                                }
                            }

                            SoundManager.stopSound(7);
                            // After any choice the run is refilled, so lifeCounts 1 and 2 are 5
                            // again when saved below.
                            restartRun(false);
                        }

                        // When RoundController reports a finished round, a new round is started. A
                        // -2 from it returns to the main menu.
                        if (RoundController.finished && RoundController.startRound() == -2) {
                            screen = 0;
                        }

                        // Every campaign pass ends by saving both sides' lives and the score.
                        SaveGame.side1Lives = lifeCounts[1];
                        SaveGame.side2Lives = lifeCounts[2];
                        SaveGame.timer = score;
                        SaveGame.save();
                    }
                }

                if (screen == 2) {
                    // Until SmsSender.active is set, the bonus page shows the state 3 screen. A
                    // completed send sets active, saves it, and keeps screen at 2, so the next
                    // pass plays.
                    if (!SmsSender.active) {
                        int done = 0;

                        while (done == 0) {
                            TimerUtil.setDelay(20);
                            SmsSender.state = 3;
                            if (!SmsSender.confirmed) {
                                SmsSender.drawHelp(screenGraphics);
                            }

                            if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && !SmsSender.confirmed) {
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                SmsSender.scrollLine = 0;
                                done = 1;
                                screen = 0;
                            }

                            if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                                SmsSender.pending = true;
                                SmsSender.startSend();
                                SmsSender.confirmed = true;
                                SmsSender.scrollLine = 0;
                            }

                            if (SmsSender.pending) {
                                SmsSender.drawWait(screenGraphics);
                            }

                            if (SmsSender.busy) {
                                SmsSender.drawSendFailed(screenGraphics);
                            }

                            if (SmsSender.sent) {
                                SmsSender.pending = true;
                                ++SmsSender.selection;
                                if (SmsSender.selection >= 20) {
                                    // Set and saved here, so bonus rounds stay open on later runs
                                    // once loadRecord reads the flag back.
                                    SmsSender.active = true;
                                    saveRecord();
                                    SmsSender.pending = false;
                                    SmsSender.selection = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    screen = 2;
                                }
                            }

                            if (SmsSender.sendFailed) {
                                SmsSender.pending = false;
                                SmsSender.busy = true;
                                ++SmsSender.keyState;
                                if (SmsSender.keyState >= 20) {
                                    SmsSender.busy = false;
                                    SmsSender.keyState = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    screen = 0;
                                }
                            }

                            GameView.instance.renderFrame();
                            TimerUtil.waitFrame();
                        }
                    } else {
                        // Shows the state 5 help screen until a fresh key bit 1, then picks a
                        // level and a side at random.
                        int done = 0;

                        while (done == 0) {
                            TimerUtil.setDelay(20);
                            SmsSender.state = 5;
                            SmsSender.drawHelp(screenGraphics);
                            if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                                SmsSender.scrollLine = 0;
                                SmsSender.state = 0;
                                done = 1;
                            }

                            GameView.instance.renderFrame();
                            TimerUtil.waitFrame();
                        }

                        SoundManager.stopSound(8);
                        SoundManager.update();
                        bonusRound = true;
                        int unlockedCount = 0;

                        // Counts levels not locked, with a minimum of 1 so the modulo below never
                        // divides by zero.
                        for (int index = 0; index < GameLevels.levelState.length; ++index) {
                            if (!GameLevels.isLocked(index)) {
                                ++unlockedCount;
                            }
                        }

                        if (unlockedCount == 0) {
                            unlockedCount = 1;
                        }

                        // The random index is then moved off the last level of each group of ten.
                        // With 12 unlocked levels a draw of 9 becomes 8, and a draw of 10 stays
                        // 10.
                        chosenIndex = TimerUtil.nextRandom() % unlockedCount;
                        if ((chosenIndex + 1) % 10 == 0) {
                            --chosenIndex;
                        }

                        // Random side 1 or 2, which picks the paddle images and the outro text
                        // set.
                        activeSide = 1 + TimerUtil.nextRandom() % 2;
                        paddleLives = lifeCounts[0];
                        int levelResult = playLevel(chosenIndex);
                        inGame = false;
                        offscreenGraphics = null;
                        releaseResources();
                        // playLevel seeds pendingScore with score in a bonus round, so
                        // pendingScore already holds the new total.
                        score = pendingScore;
                        lifeCounts[0] = paddleLives;
                        if (lifeCounts[0] > 5) {
                            lifeCounts[0] = 5;
                        }

                        GameView.waitForKey(false);
                        // -1 from the pause menu leaves for the main menu.
                        if (levelResult == -1) {
                            needGc = true;
                            chosenIndex = 0;
                            screen = 0;
                        }

                        // Out of bonus lives: the score page is shown. 1 goes to page 50, 2 starts
                        // a fresh round on the same page with 5 lives and a score of 0, and 3 goes
                        // to the main menu.
                        if (lifeCounts[0] == 0) {
                            PMMIDlet.selectedLevel = score;
                            MenuData.listText51[1] = score + " " + texts[0];
                            if (SaveGame.bestScore < score) {
                                MenuData.listText51[2] = texts[1];
                                SaveGame.bestScore = score;
                            } else {
                                MenuData.listText51[2] = texts[2] + " " + SaveGame.bestScore;
                            }

                            MenuData.listText51[4] = texts[3];
                            int menuDone = 0;

                            while (menuDone == 0) {
                                int selected = MenuData.runMenu(MenuData.listText51, false, 0, 3, true, 1);
                                GameView.waitForKey(false);
                                if (selected == 1) {
                                    screen = 50;
                                    menuDone = 1;
                                }

                                if (selected == 2) {
                                    pendingScore = 0;
                                    score = 0;
                                    lifeCounts[0] = 5;
                                    menuDone = 1;
                                }

                                if (selected == 3) {
                                    screen = 0;
                                    menuDone = 1;
                                }
                            }
                        }
                    }
                }

                if (screen == 4) {
                    // Any non-zero result saves the options. The second-to-last item reloads the
                    // texts, the last opens the reset confirmation, and 9999 returns to the main
                    // menu.
                    int selected = MenuData.runMenu(MenuData.optionItems, false, 0, 1, true, -1);
                    if (selected != 0) {
                        SaveGame.save();
                    }

                    // loadText always returns true, so picking this item always reloads every
                    // cached text set.
                    if (selected == MenuData.optionItems.length - 2 && loadText()) {
                        reloadTexts();
                    }

                    // The reset confirmation opens with selectedIndex 5 set in MenuData.
                    if (selected == MenuData.optionItems.length - 1) {
                        screen = 41;
                        MenuData.selectedIndex = 5;
                    }

                    if (selected == 9999) {
                        screen = 0;
                    }
                }

                if (screen == 41) {
                    // 1 cancels and 2 resets the whole campaign, both returning to options, as
                    // does 9999.
                    int selected = MenuData.runMenu(MenuData.listText45, false, 0, 2, true, -1);
                    if (selected == 1) {
                        screen = 4;
                    } else if (selected == 2) {
                        resetGame();
                        screen = 4;
                    } else if (selected == 9999) {
                        screen = 4;
                    }
                }

                if (screen == 5) {
                    // Text pages are loaded on first use and kept. reloadTexts replaces them after
                    // a text change.
                    if (MenuData.extraPages == null) {
                        MenuData.extraPages = TextRenderer.loadTextLines(41, -1);
                    }

                    if (MenuData.runMenu(MenuData.extraPages, true, 0, 0, true, -1) == 9999 && screen == 5) {
                        screen = 0;
                    }
                }

                if (screen == 6) {
                    if (MenuData.styledPages == null) {
                        MenuData.styledPages = TextRenderer.loadTextLines(40, -1);
                    }

                    if (MenuData.runMenu(MenuData.styledPages, true, 0, 0, true, -1) == 9999) {
                        screen = 0;
                    }
                }

                if (screen == 7) {
                    // The best score is written into row 1 each time the page opens. Any choice
                    // returns to the main menu.
                    MenuData.listText53[1] = "" + SaveGame.bestScore;
                    int selected = MenuData.runMenu(MenuData.listText53, false, 0, 3, true, -1);
                    if (selected > 0) {
                        screen = 0;
                    }
                }

                // Music is stopped before handing a request to the platform. Any exception from
                // the request is ignored, and the main menu follows.
                if (screen == 8) {
                    SoundManager.queueStopAll();
                    SoundManager.update();

                    try {
                        PMMIDlet.instance.platformRequest("http://wap.publisher.example");
                    } catch (Exception e) {
                    }

                    screen = 0;
                }

                // Clears the typed text and the scroll position, then opens the form on page 45.
                // The form's own outcomes come back through here.
                if (screen == 9) {
                    screen = 45;
                    PMMIDlet.pendingText = "";
                    SmsSender.scrollLine = 0;
                }

                if (screen == 10) {
                    GameView.waitForKey(false);
                    // 1 saves, stops the sound, sets GameView.quitRequested and leaves runGame. 2
                    // or back returns to the main menu.
                    int selected = MenuData.runMenu(MenuData.listText54, false, 0, 2, true, -1);
                    if (selected == 1) {
                        SaveGame.save();
                        SoundManager.queueStopAll();
                        SoundManager.update();
                        GameView.quitRequested = true;
                        return;
                    }

                    if (selected == 2 || selected == 9999) {
                        screen = 0;
                    }
                }

                if (screen == 45) {
                    int done = 0;

                    while (done == 0) {
                        TimerUtil.setDelay(20);
                        // The invite form is drawn until a send is confirmed, then only the wait
                        // and failure screens show.
                        if (!SmsSender.confirmed) {
                            SmsSender.drawInvite(screenGraphics);
                        }

                        // A send starts only once the input has levelLimit characters and lastKey
                        // is -22; lastKey -21 leaves.
                        if (PMMIDlet.levelLimit == PMMIDlet.pendingText.length() && SmsSender.lastKey == -22 && !SmsSender.confirmed) {
                            SmsSender.state = 6;
                            SmsSender.pending = true;
                            SmsSender.startSend();
                            SmsSender.confirmed = true;
                            SmsSender.scrollLine = 0;
                        } else if (SmsSender.lastKey == -21 && !SmsSender.confirmed) {
                            done = 1;
                            SmsSender.scrollLine = 0;
                            screen = 0;
                        }

                        if (SmsSender.pending) {
                            SmsSender.drawWait(screenGraphics);
                        }

                        if (SmsSender.busy) {
                            SmsSender.drawSendFailed(screenGraphics);
                        }

                        // An invite takes two sends: success in state 6 starts a second send in
                        // state 7. After 20 frames of state 7 success, the form resets through
                        // page 9.
                        if (SmsSender.sent && SmsSender.state == 6) {
                            SmsSender.state = 7;
                            SmsSender.startSend();
                        }

                        if (SmsSender.sent && SmsSender.state == 7) {
                            SmsSender.pending = true;
                            ++SmsSender.selection;
                            // The 20 counts frames, as on the other send pages, before the flags
                            // reset.
                            if (SmsSender.selection >= 20) {
                                SmsSender.pending = false;
                                SmsSender.selection = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 9;
                            }
                        }

                        if (SmsSender.sendFailed) {
                            SmsSender.pending = false;
                            SmsSender.busy = true;
                            ++SmsSender.keyState;
                            if (SmsSender.keyState >= 20) {
                                SmsSender.busy = false;
                                SmsSender.keyState = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 9;
                            }
                        }

                        GameView.instance.renderFrame();
                        TimerUtil.waitFrame();
                    }
                }

                // The state 1 send page. Backing out, completing a send or failing it all end on
                // the main menu, and nothing else changes here.
                if (screen == 50) {
                    int done = 0;

                    while (done == 0) {
                        TimerUtil.setDelay(20);
                        // The state is set every frame, so drawHelp and the send code see state 1
                        // on this page whatever it held before.
                        SmsSender.state = 1;
                        if (!SmsSender.confirmed) {
                            SmsSender.drawHelp(screenGraphics);
                        }

                        if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && !SmsSender.confirmed) {
                            SmsSender.state = 0;
                            SmsSender.confirmed = false;
                            SmsSender.scrollLine = 0;
                            done = 1;
                            screen = 0;
                        }

                        if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                            SmsSender.pending = true;
                            SmsSender.startSend();
                            SmsSender.confirmed = true;
                            SmsSender.scrollLine = 0;
                        }

                        if (SmsSender.pending) {
                            SmsSender.drawWait(screenGraphics);
                        }

                        if (SmsSender.busy) {
                            SmsSender.drawSendFailed(screenGraphics);
                        }

                        if (SmsSender.sent) {
                            SmsSender.pending = true;
                            ++SmsSender.selection;
                            if (SmsSender.selection >= 20) {
                                SmsSender.pending = false;
                                SmsSender.selection = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 0;
                            }
                        }

                        if (SmsSender.sendFailed) {
                            SmsSender.pending = false;
                            SmsSender.busy = true;
                            ++SmsSender.keyState;
                            if (SmsSender.keyState >= 20) {
                                SmsSender.busy = false;
                                SmsSender.keyState = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 0;
                            }
                        }

                        GameView.instance.renderFrame();
                        TimerUtil.waitFrame();
                    }
                }

                // The same state 8 screen as the paused campaign. It is reached from the game-over
                // page, and success clears paused and goes straight to the campaign.
                if (screen == 55) {
                    int done = 0;

                    while (done == 0) {
                        TimerUtil.setDelay(20);
                        SmsSender.state = 8;
                        if (!SmsSender.confirmed) {
                            SmsSender.drawHelp(screenGraphics);
                        }

                        if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && !SmsSender.confirmed) {
                            SmsSender.state = 0;
                            SmsSender.confirmed = false;
                            SmsSender.scrollLine = 0;
                            done = 1;
                            screen = 0;
                        }

                        if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                            SmsSender.pending = true;
                            SmsSender.startSend();
                            SmsSender.confirmed = true;
                            SmsSender.scrollLine = 0;
                        }

                        if (SmsSender.pending) {
                            SmsSender.drawWait(screenGraphics);
                        }

                        if (SmsSender.busy) {
                            SmsSender.drawSendFailed(screenGraphics);
                        }

                        if (SmsSender.sent) {
                            SmsSender.pending = true;
                            ++SmsSender.selection;
                            if (SmsSender.selection >= 20) {
                                SmsSender.paused = false;
                                saveRecord();
                                SmsSender.pending = false;
                                SmsSender.selection = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 1;
                            }
                        }

                        if (SmsSender.sendFailed) {
                            SmsSender.pending = false;
                            SmsSender.busy = true;
                            ++SmsSender.keyState;
                            if (SmsSender.keyState >= 20) {
                                SmsSender.busy = false;
                                SmsSender.keyState = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                done = 1;
                                screen = 0;
                            }
                        }

                        GameView.instance.renderFrame();
                        TimerUtil.waitFrame();
                    }
                }

                // Every pass ends with the timer unpaused, whatever a page left behind.
                TimerUtil.setPaused(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads the map images for the closing dialogue drawn over the map and shows the closing text
     * over an animated boat until key bit 1.
     */
    public static final void showEnding() {
        GameLevels.loadImages();
        GameLevels.fadeCounter = 0;
        GameView.runDialog(33, 2);
        // The closing text is fetched by id before the loop so it is read once.
        String text = TextRenderer.getText(2228224);
        screenGraphics.setColor(43, 129, 193);
        screenGraphics.setClip(0, 0, 128, 149);
        if (GameLevels.boatImages == null) {
            GameLevels.boatImages = new Image[4];

            for (int index = 0; index < GameLevels.boatImages.length; ++index) {
                GameLevels.boatImages[index] = GameView.loadImage("boat" + index + ".png", "");
            }
        }

        ButtonIcons.hudVisible = true;
        ButtonIcons.statusFlags = 1;
        // Waits for any held key to be released first, so the press that finished the level does
        // not skip the ending.
        GameView.waitForKey(false);

        while ((GameView.keyState & 1) == 0) {
            TimerUtil.setDelay(20);
            GameView.pollKeys();
            screenGraphics.fillRect(0, 0, 128, 149);

            // The frame changes every 250 ms and indexes boatImages through the
            // GameLevels.boatFrames sequence.
            int frame = (int) ((System.currentTimeMillis() / 250L) % GameLevels.boatFrames.length);
            screenGraphics.drawImage(GameLevels.boatImages[GameLevels.boatFrames[frame]], 55, 92, 0);
            TextRenderer.drawWrappedText(12, 12, 104, 125, text, 0, 0, 10000, true);
            ButtonIcons.drawButtons();
            GameView.instance.renderFrame();
            TimerUtil.waitFrame();
        }

        GameView.waitForKey(false);
    }

    /**
     * Takes the first free slot among the first four. When all four are busy the burst is dropped.
     */
    public static final void addBurst(int x, int y) {
        for (int index = 0; index < 4; ++index) {
            if (burstActive[index] == 0) {
                burstActive[index] = 1;
                burstX[index] = x;
                burstY[index] = y;
                return;
            }
        }
    }

    /**
     * Drops image references before the collection request. loadedBlockSet -1 makes
     * loadBlockImages load again.
     */
    public static final void releaseResources() {
        SequencePlayer.altPattern = null;
        SequencePlayer.scratch = null;
        GameView.unloadImages();
        splashImage = null;
        infoBackground = null;
        exhaustLeft = null;
        exhaustRight = null;
        hitImages = null;
        paddleImages = null;
        chargeImages = null;
        boardImage = null;
        boardBuffer = null;
        bombImage = null;
        loadedBlockSet = -1;
        redBlockImage = null;
        blockImages = null;
        gunImage = null;
        crosshairImage = null;
        GameLevels.boatImages = null;
        GameLevels.mapImage = null;
        GameLevels.dotImages = null;
        GameLevels.markerImages = null;
        GameLevels.holderIcon = null;
        GameLevels.bigHolderImage = null;
        GameLevels.medalImages = null;
        GameLevels.bigJewelImage = null;
        GameLevels.arrowRightImage = null;
        GameLevels.arrowLeftImage = null;
        GameLevels.ballboxImage = null;
        FallingItems.images = null;
        FallingItems.bulletImage = null;
        ButtonIcons.unloadIcons();
        System.gc();
        // After the collection request the thread sleeps a full second, so every call adds that
        // pause.
        TimerUtil.sleep(1000L);
    }

    /**
     * Runs one level to its end. It returns -1 for back to the map and -2 for the main menu, and 1
     * to 3 for pause choices 4 to 6. It returns 0 when RoundController ends the game or a bonus
     * level fails, 1 when a bonus round ends, and otherwise the PickerScreen result.
     */
    public static final int playLevel(int levelIndex) {
        SoundManager.queueStopAll();
        SoundManager.update();
        SoundManager.stopSound(1);
        SoundManager.stopSound(8);
        System.gc();
        // Sets up an 11-column board for this level before the cells are reset.
        PuzzleBoard.initGame(11, 115, 133, levelIndex);
        PuzzleBoard.resetCells();
        // Fresh slot arrays, since the end of the previous level set them to null.
        popupLife = new int[10];
        explosionFrame = new int[20];
        burstActive = new int[20];
        blockAnim = new int[154];
        // Paddle frames depend on the side, so they are reloaded for every level.
        loadPaddleImages(activeSide);
        comboCount = 0;
        bonusPoints = 0;
        // Outside a RoundController round, the bullet and gun images are made sure of with archive
        // debug mode off, the mode is restored, and the level score starts at 0.
        if (!RoundController.active) {
            boolean wasDebug = ResourceArchive.debugMode;
            ResourceArchive.debugMode = false;
            if (FallingItems.bulletImage == null) {
                FallingItems.bulletImage = GameView.loadImage("bullet.png", "");
            }

            if (gunImage == null) {
                ResourceArchive.debugMode = false;
                gunImage = GameView.loadImage("gun.png", "");
            }

            ResourceArchive.debugMode = wasDebug;
            pendingScore = 0;
        }

        // A bonus round carries the running total into the level score.
        if (bonusRound) {
            pendingScore = score;
        }

        LaunchAnimation.reset();
        SequencePlayer.index = 0;
        lastBlockTimer = 0L;
        ballsLeft = 0;
        phase = 1;
        ballsInPlay = 0;
        displayedScore = 0;
        PuzzleBoard.holdPressed = false;
        FallingItems.type = new int[20];
        FallingItems.active[0] = false;
        SaveGame.level = 0;
        SaveGame.count = 0;
        layerOffsetX = 0;
        boolean scoreAdded = false;
        boolean textShown = false;
        boolean outroDone = false;
        fallingItemCount = 0;
        screenGraphics.setClip(0, 0, 128, 149);
        FallingItems.reset();
        DirtyRects.reset();
        // The clean board copy is made only once per level, then the board picture is drawn into
        // it shifted 8 pixels left.
        if (boardBuffer == null && !RoundController.active) {
            boardBuffer = Image.createImage(110, 87);
        }

        if (!RoundController.active) {
            if (offscreenGraphics == null) {
                offscreenGraphics = boardBuffer.getGraphics();
            }

            offscreenGraphics.drawImage(boardImage, -8, 0, 0);
        }

        crosshairShown = false;
        boolean firstFrame = true;
        boolean menuOpen = false;
        // Launching stays blocked 150 seconds ahead until the intro finishes and sets a nearer
        // time.
        nextFireTime = TimerUtil.getElapsed() + 150000L;
        // phase starts at 0, but the end test also requires firstFrame to be false, which needs a
        // ball to have been in play.
        phase = 0;
        PuzzleBoard.noLiveBlocks = false;
        hintIndex = -1;
        displayedScore = pendingScore;
        if (FallingItems.images == null) {
            FallingItems.load();
        }

        DirtyRects.addRect(0, 0, 128, 149);
        // Bonus levels open with one of five dialogs chosen by PuzzleBoard.bonusIndex 0 to 4, then
        // the whole screen is marked for redraw.
        if (PuzzleBoard.bonusLevel) {
            GameView.runDialog(new int[]{23, 26, 28, 30, 32}[PuzzleBoard.bonusIndex], 1);
            DirtyRects.addRect(0, 0, 128, 149);
        }

        SequencePlayer.setPattern(SequencePlayer.scratch, false);
        boolean wasDebug = ResourceArchive.debugMode;
        ResourceArchive.debugMode = false;
        SoundManager.loadSound(0, "hit_explode", 1, 88);
        ResourceArchive.debugMode = wasDebug;
        // In a RoundController round the first hint line shows for 2000 ms.
        if (RoundController.active) {
            hintIndex = 0;
            hintEndTime = TimerUtil.getElapsed() + 2000L;
        }

        skipRequested = false;
        inGame = true;

        // One tick: end checks, input and board update, pause menu handling, render, then the
        // phase update.
        while (true) {
            TimerUtil.setDelay(40);
            // RoundController can end the level at the start of any tick with result 0.
            if (RoundController.active && RoundController.isGameOver()) {
                return 0;
            }

            // only one block left: after a while knock it out automatically
            if (!firstFrame && tilesLeft == 1 && !GenieGame.active && !PuzzleBoard.bonusLevel) {
                // The first frame with one tile left arms a 15-second deadline. In level 0 of the
                // campaign, with GameView.enabled, dialog 35 is also shown with the timer paused
                // and a 3-second countdown.
                if (lastBlockTimer == 0L) {
                    if (PuzzleBoard.currentLevel == 0 && !bonusRound && GameView.enabled) {
                        GameView.runDialog(35, 1);
                        DirtyRects.addRect(0, 0, 128, 149);
                        TimerUtil.setPaused(true);
                        messageShown = true;
                        waiting = true;
                        messageEnd = System.currentTimeMillis() + 3000L;
                    }

                    lastBlockTimer = TimerUtil.getElapsed() + 15000L;
                } else if (lastBlockTimer < TimerUtil.getElapsed()) {
                    for (int cell = 0; cell < 154; ++cell) {
                        if (PuzzleBoard.cells[0][cell] > 0 && !PuzzleBoard.isFixedTile(PuzzleBoard.cells[0][cell] & 31)) {
                            PuzzleBoard.hitCell(-2, cell);
                            break;
                        }
                    }

                    if (ballsLeft > 0) {
                        --ballsLeft;
                        --SaveGame.level;
                    }
                }
            }

            // firstFrame stays true until a ball has been in play, which keeps the level from
            // ending before the first launch.
            if (firstFrame && ballsInPlay >= 1) {
                firstFrame = false;
            }

            layerOffsetY = 4;
            GameView.pollKeys();
            // The level ends when all balls and lives are gone, or when the board is complete past
            // the first frame, and in either case only once ammo and falling items are exhausted.
            // Three balls in play or one falling item keeps it going.
            if ((ballsInPlay == 0 && paddleLives == 0 || phase == 0 && !firstFrame) && ammo == 0 && fallingItemCount == 0) {
                // No balls and no lives means a loss, so phase is forced to 1 even if the board
                // was complete.
                if (ballsInPlay == 0 && paddleLives == 0) {
                    phase = 1;
                }

                PuzzleBoard.holdPressed = false;
                // Success: an outro dialog for bonus levels 0 to 3, the round-done sound, and the
                // level score added to SaveGame.timer once, guarded by scoreAdded.
                if (ballsInPlay == 0 && phase == 0) {
                    if (PuzzleBoard.bonusLevel && PuzzleBoard.bonusIndex < 4) {
                        GameView.runDialog(new int[]{25, 27, 29, 31}[PuzzleBoard.bonusIndex], 1);
                    }

                    SoundManager.requestPlay(6, 1);
                    if (!scoreAdded) {
                        SaveGame.timer += pendingScore;
                        scoreAdded = true;
                    }
                }

                // Bonus rounds skip the failure speech.
                if (bonusRound) {
                    outroDone = true;
                }

                // On failure a random speech is shown once: one of 12 texts for side 1 and one of
                // 10 otherwise. Frames are drawn until GameView.updateText returns 0. Key bit 1 or
                // 4 calls startText(4, null).
                if (phase > 0 && !outroDone) {
                    if (!textShown && GameView.enabled) {
                        if (activeSide == 1) {
                            GameView.showText(TextRenderer.getText(1376256 + TimerUtil.nextRandom() % 12));
                        } else {
                            GameView.showText(TextRenderer.getText(1310720 + TimerUtil.nextRandom() % 10));
                        }

                        textShown = true;
                        waiting = true;
                    }

                    drawFrame();
                    if (GameView.updateText() == 0) {
                        outroDone = true;
                        waiting = false;
                    }

                    ButtonIcons.statusFlags = 3;
                    ButtonIcons.drawButtons();
                    DirtyRects.addRect(0, 149 - GameView.faceHeight, 128, GameView.faceHeight);
                    if ((GameView.keyState & 1) > 0 || (GameView.keyState & 4) > 0) {
                        GameView.startText(4, null);
                    }
                }

                // On leaving, every level resource and slot array is released. Bonus rounds return
                // 1, a failed bonus level returns 0, and otherwise the picker screen runs with the
                // level's bonus, ball and score figures and its result is returned.
                if (phase == 0 || outroDone) {
                    GameView.drawFrame();
                    releaseResources();
                    boardImage = null;
                    popupLife = null;
                    blockAnim = null;
                    explosionFrame = null;
                    burstActive = null;
                    boardBuffer = null;
                    FallingItems.type = null;
                    PuzzleBoard.releaseArrays();
                    if (bonusRound) {
                        return 1;
                    }

                    if (PuzzleBoard.bonusLevel && phase > 0) {
                        return 0;
                    }

                    ButtonIcons.hudVisible = true;
                    inGame = false;
                    int pickerResult = PickerScreen.runPicker(PuzzleBoard.currentLevel, bonusPoints, SaveGame.level, SaveGame.count, pendingScore);
                    comboCount = 0;
                    ButtonIcons.hudVisible = false;
                    return pickerResult;
                }
            } else {
                // Input and board updates run only when the level is not cleared and nothing is
                // waiting.
                if (!cleared && !waiting) {
                    // levelIndex at or above 0 means the board's opening animation is still
                    // syncing. A fresh key bit 1 asks syncCells to finish it. When syncCells
                    // returns false the intro is over and levelIndex becomes -1.
                    if (levelIndex > -1) {
                        if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0) {
                            PuzzleBoard.syncCells(levelIndex, true);
                        }

                        if (!PuzzleBoard.syncCells(levelIndex, false)) {
                            levelIndex = -1;
                            SequencePlayer.setPattern(SequencePlayer.altPattern, true);
                            // After the intro, a launch becomes possible 500 ms later. With
                            // inactiveFlag set, a hint text is started instead and launching waits
                            // for it to finish.
                            if (!PuzzleBoard.inactiveFlag) {
                                nextFireTime = TimerUtil.getElapsed() + 500L;
                            } else {
                                GameView.resetState();
                                GameView.startText(activeSide, labels[0]);
                                hintShown = true;
                            }

                            // The genie timer starts at once on bonus levels and 20 seconds later
                            // on others.
                            if (PuzzleBoard.bonusLevel) {
                                GenieGame.nextTime = TimerUtil.getElapsed();
                            } else {
                                GenieGame.nextTime = TimerUtil.getElapsed() + 20000L;
                            }
                        }
                    } else {
                        // With a fresh key bit 1, an inactiveFlag level first calls startText(4,
                        // null), then a launch is tried if no ball is in play and the fire time
                        // has passed.
                        if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0) {
                            if (PuzzleBoard.inactiveFlag) {
                                GameView.startText(4, null);
                            }

                            // A life is spent only when PuzzleBoard.spawnBall reports success.
                            if (paddleLives > 0 && ballsInPlay == 0 && nextFireTime < TimerUtil.getElapsed() && (!PuzzleBoard.inactiveFlag || !hintShown) && PuzzleBoard.spawnBall()) {
                                --paddleLives;
                            }
                        } else if (paddleLives > 0 && ballsInPlay == 0 && nextFireTime + extraDelay < TimerUtil.getElapsed() && (!PuzzleBoard.inactiveFlag || !hintShown) && PuzzleBoard.spawnBall()) {
                            --paddleLives;
                        }

                        // While power mode lasts, one ball is spawned from ammo every 26 ticks,
                        // with no life spent.
                        if (powerMode) {
                            --powerTimer;
                            if (powerTimer < 0) {
                                powerTimer = 25;
                                if (ammo > 0) {
                                    --ammo;
                                    PuzzleBoard.spawnBall();
                                } else {
                                    powerMode = false;
                                }
                            }
                        }

                        // The board update gets key bits 8, 16, 64 and 1 as four held-key flags.
                        PuzzleBoard.updateGame((GameView.keyState & 8) > 0, (GameView.keyState & 16) > 0, (GameView.keyState & 64) > 0, (GameView.keyState & 1) > 0);
                    }

                    // A fresh key bit 2 opens the state 2 send screen inside the level. Every way
                    // out of it leaves the pause menu open with the timer paused.
                    if ((GameView.keyState & 2) > 0 && (GameView.prevKeyState & 2) == 0) {
                        int done = 0;

                        while (done == 0) {
                            TimerUtil.setDelay(20);
                            SmsSender.state = 2;
                            if (!SmsSender.confirmed) {
                                SmsSender.drawHelp(screenGraphics);
                            }

                            if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 && !SmsSender.confirmed) {
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;
                                SmsSender.scrollLine = 0;
                                done = 1;
                                waiting = true;
                                menuOpen = true;
                                TimerUtil.setPaused(true);
                            }

                            if ((GameView.keyState & 1) > 0 && (GameView.prevKeyState & 1) == 0 && !SmsSender.confirmed) {
                                SmsSender.pending = true;
                                SmsSender.startSend();
                                SmsSender.confirmed = true;
                                SmsSender.scrollLine = 0;
                            }

                            if (SmsSender.pending) {
                                SmsSender.drawWait(screenGraphics);
                            }

                            if (SmsSender.busy) {
                                SmsSender.drawSendFailed(screenGraphics);
                            }

                            if (SmsSender.sent) {
                                SmsSender.pending = true;
                                ++SmsSender.selection;
                                if (SmsSender.selection >= 20) {
                                    // A completed send adds 3 lives, capped at 5: 4 lives become
                                    // 5, and 1 becomes 4.
                                    paddleLives += 3;
                                    if (paddleLives > 5) {
                                        paddleLives = 5;
                                    }

                                    SmsSender.pending = false;
                                    SmsSender.selection = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    waiting = true;
                                    menuOpen = true;
                                    TimerUtil.setPaused(true);
                                }
                            }

                            if (SmsSender.sendFailed) {
                                SmsSender.pending = false;
                                SmsSender.busy = true;
                                ++SmsSender.keyState;
                                if (SmsSender.keyState >= 20) {
                                    SmsSender.busy = false;
                                    SmsSender.keyState = 0;
                                    SmsSender.sent = false;
                                    SmsSender.sendFailed = false;
                                    SmsSender.state = 0;
                                    SmsSender.confirmed = false;
                                    done = 1;
                                    waiting = true;
                                    menuOpen = true;
                                    TimerUtil.setPaused(true);
                                }
                            }

                            GameView.instance.renderFrame();
                            TimerUtil.waitFrame();
                        }

                        // Key state is cleared so the press that closed the screen does not act
                        // again this frame.
                        GameView.keyState = 0;
                    }

                    // A fresh key bit 4 or a skip request pauses: timer stopped, waiting and
                    // menuOpen set, keys cleared.
                    if ((GameView.keyState & 4) > 0 && (GameView.prevKeyState & 4) == 0 || skipRequested) {
                        skipRequested = false;
                        waiting = true;
                        menuOpen = true;
                        TimerUtil.setPaused(true);
                        GameView.keyState = 0;
                    }

                    GenieGame.update();
                }

                // No game frame is drawn on the tick the pause menu opens.
                if (!menuOpen) {
                    drawFrame();
                }
            }

            // The pause menu is listText49 in bonus rounds and listText50 in the campaign.
            if (waiting && menuOpen) {
                int menuChoice;
                if (bonusRound) {
                    menuChoice = MenuData.runMenu(MenuData.listText49, false, 0, 2, false, -1);
                } else {
                    menuChoice = MenuData.runMenu(MenuData.listText50, false, 0, 2, false, -1);
                }

                // unlocks every level
                if (menuChoice == 7) {
                    for (int index = 0; index < 50; ++index) {
                        GameLevels.setLevelCleared(index, true);
                        // Any level without a saved result gets a high byte of 1 (256 is 1 shifted
                        // left by 8). The choice then acts as 4 and leaves the level with result
                        // 1.
                        if (SaveGame.grid[index] >> 8 < 1) {
                            SaveGame.grid[index] = 256;
                        }
                    }

                    menuChoice = 4;
                }

                // Choices 4, 5 and 6 end the level with 1, 2 or 3.
                if (menuChoice >= 4 && menuChoice <= 6) {
                    waiting = false;
                    return menuChoice - 3;
                }

                // Resume: the pause closes and a 3-second countdown starts in drawFrame, which
                // unpauses when it ends.
                if (menuChoice == 1 || menuChoice == 9999) {
                    skipRequested = false;
                    menuOpen = false;
                    messageShown = true;
                    messageEnd = System.currentTimeMillis() + 3000L;
                    // Before any ball has been in play, outside RoundController, the countdown
                    // ends at once.
                    if (firstFrame && !RoundController.active) {
                        messageEnd = System.currentTimeMillis();
                    }

                    DirtyRects.reset();
                    DirtyRects.addRect(0, 0, 128, 149);
                    MenuData.currentItems = null;
                }

                // 2 and 3 release the level's resources and leave with -1 or -2.
                if (menuChoice == 2 || menuChoice == 3) {
                    skipRequested = false;
                    releaseResources();
                    boardImage = null;
                    popupLife = null;
                    blockAnim = null;
                    explosionFrame = null;
                    burstActive = null;
                    FallingItems.type = null;
                    boardBuffer = null;
                    PuzzleBoard.releaseArrays();
                    waiting = false;
                    if (menuChoice == 3) {
                        return -2;
                    }

                    MenuData.currentItems = null;
                    return -1;
                }
            }

            GameView.instance.renderFrame();
            // phase is set after rendering, so the end test at the top of the next tick sees it.
            if (PuzzleBoard.isLevelComplete()) {
                phase = 0;
            } else {
                phase = 1;
            }

            TimerUtil.waitFrame();
            // tickCount stands still while waiting, so blinking and animation stepping freeze too.
            if (!waiting) {
                ++tickCount;
            }
        }
    }

    /**
     * Draws a zero-padded counter and returns the value to show next frame. Values only rise:
     * target 100 from 0 gives 20, then 36, then 48, and a shown value above the target stays. The
     * rise stops while waiting.
     */
    public static final int drawCounter(Graphics g, int target, int current, int digits, int x, int y) {
        // move the shown value a fifth of the way towards the target
        if (current < target && !waiting) {
            int step;
            if ((step = (target - current) / 5) == 0) {
                step = 1;
            }

            current += step;
        }

        String text;
        // Pads on the left to digits characters: 42 with 7 digits becomes "0000042". Longer values
        // are drawn in full.
        for (text = "" + current; text.length() < digits; text = "0" + text) {
        }

        drawDigits(g, text, x, y);
        DirtyRects.addRect(x, y, text.length() * TimerUtil.digitWidth + 5, TextRenderer.getFontHeight(0));
        return current;
    }

    /**
     * Draws decimal digits from fontImage, a strip of 4 by 5 pixel glyphs in digit order. The
     * caller's clip is saved and restored.
     */
    public static final void drawDigits(Graphics graphics, String digits, int x, int y) {
        short clipX = (short) graphics.getClipX();
        short clipY = (short) graphics.getClipY();
        short clipWidth = (short) graphics.getClipWidth();
        short clipHeight = (short) graphics.getClipHeight();

        for (int index = 0; index < digits.length(); ++index) {
            // Each character's offset from '0' selects its glyph. For '7' at index 2 the clip is
            // x+8 to x+12, and the strip is drawn at x+8-28 so glyph 7 falls inside it.
            int digit = digits.charAt(index) - 48;
            graphics.setClip(x + index * 4, y, 4, 5);
            DirtyRects.drawImageRect(fontImage, x + index * 4 - digit * 4, y);
        }

        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws one in-level frame through DirtyRects. Along the way it recounts ballsInPlay and
     * tilesLeft and advances the trails and effect slots. Board coordinates map to the screen as
     * (6 + x, 17 + y).
     */
    public static final void drawFrame() {
        if (FallingItems.images == null) {
            FallingItems.load();
        }

        screenGraphics.setClip(0, 0, 128, 149);
        if (clearScreen) {
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.fillRect(0, 0, 128, 149);
        }

        if (128 > boardImage.getWidth()) {
            int color = screenGraphics.getColor();
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.setClip(0, 0, 0, 149);
            screenGraphics.fillRect(0, 0, 0, 149);
            screenGraphics.setClip(128, 0, 0, 149);
            screenGraphics.fillRect(128, 0, 0, 149);
            screenGraphics.setColor(color);
        }
        // drawRects runs before reset, so it still has the rectangles added during the last frame.
        // Everything added below belongs to this frame.
        DirtyRects.drawRects(boardImage, 0, 0);

        DirtyRects.reset();
        screenGraphics.setClip(0, 0, 128, 149);
        // Lives with 2 digits at x 30, the score with 7 digits eased toward pendingScore, then the
        // ball icon and ballsLeft at the top right.
        drawCounter(screenGraphics, paddleLives, paddleLives, 2, 30, 5);
        displayedScore = drawCounter(screenGraphics, pendingScore, displayedScore, 7, 46, 5);
        screenGraphics.setClip(0, 0, 128, 149);
        DirtyRects.drawImageRect(FallingItems.images[0], 88, 5);
        drawCounter(screenGraphics, ballsLeft, ballsLeft, 2, 95 + TimerUtil.digitWidth, 5);
        screenGraphics.setClip(0, 0, 128, 149);

        if (PuzzleBoard.bonusLevel && LaunchAnimation.ready) {
            LaunchAnimation.draw();
        }

        Image paddleImage;
        if (FallingItems.active[6]) {
            paddleImage = paddleImages[2];
        } else if (FallingItems.active[16]) {
            paddleImage = paddleImages[0];
        } else {
            paddleImage = paddleImages[1];
        }

        // The paddle image is centred on the board's paddle pixel, and the board is placed at
        // screen offset (6, 17).
        int paddleX = 6 + PuzzleBoard.getPaddlePixelX() - paddleImage.getWidth() / 2;
        int paddleY = 17 + PuzzleBoard.getPaddlePixelY();
        // While PuzzleBoard.chargeStep is above 0 the paddle jitters by a random small offset on
        // both axes each frame.
        if (PuzzleBoard.chargeStep > 0) {
            paddleX += TimerUtil.nextRandom() % 3 - 1;
            paddleY += TimerUtil.nextRandom() % 3 - 1;
        }

        if (paddleHit) {
            paddleY += 2;
            paddleHit = false;
        }

        // The white line flashes on one frame in 16, when the low four bits of tickCount are all
        // set.
        if (FallingItems.active[8] && (tickCount & 15) == 15) {
            screenGraphics.setColor(255, 255, 255);
            screenGraphics.drawLine(6, paddleY + 5, 121, paddleY + 5);
            DirtyRects.addRect(6, paddleY + 5, 116, 1);
        }

        DirtyRects.drawImageRect(paddleImage, paddleX, paddleY);
        // Charge indicator: stage 0 above 50, stage 1 from 400, stage 2 from 850, blinking when
        // tickCount bit 1 is set. chargeImages is loaded only for side 1.
        if (PuzzleBoard.ultimateCharge > 50) {
            if (PuzzleBoard.ultimateCharge < 400) {
                DirtyRects.drawImageRect(chargeImages[0], paddleX + paddleImage.getWidth() / 2 - 4, paddleY + 3);
            } else if (PuzzleBoard.ultimateCharge < 850) {
                DirtyRects.drawImageRect(chargeImages[1], paddleX + paddleImage.getWidth() / 2 - 4, paddleY + 3);
            } else if ((tickCount & 2) > 0) {
                DirtyRects.drawImageRect(chargeImages[2], paddleX + paddleImage.getWidth() / 2 - 4, paddleY + 3);
            }
        }

        screenGraphics.setClip(0, 0, 128, 149);
        // The progress bar shows while item 3 is active. Otherwise, on side 2 without item 0, it
        // shows only while the hold key is down and its timer resets when released.
        if (FallingItems.active[3]) {
            ProgressChart.drawProgressBar();
        } else if (activeSide == 2 && !FallingItems.active[0]) {
            if (PuzzleBoard.holdPressed) {
                ProgressChart.drawProgressBar();
            } else {
                ProgressChart.resetTimer();
            }
        }

        if (exhaustLeft != null || exhaustRight != null) {
            // Moving right faster than 10 shows the left flame, moving left faster than 10 shows
            // the right one, and any ultimate charge shows both.
            if (PuzzleBoard.paddleVelocity > 10 || PuzzleBoard.ultimateCharge > 0) {
                DirtyRects.drawImageRect(exhaustLeft[0], paddleX - 5, paddleY + 3);
            }

            if (PuzzleBoard.paddleVelocity < -10 || PuzzleBoard.ultimateCharge > 0) {
                DirtyRects.drawImageRect(exhaustRight[0], paddleX + paddleImage.getWidth(), paddleY + 3);
            }
        }

        screenGraphics.setClip(0, 0, 128, 149);
        if (FallingItems.active[4]) {
            // One gun sits 4 pixels outside each paddle edge, raised 4 pixels above the paddle's
            // top, lowered 2 pixels when its bit in gunAnimBits is set.
            DirtyRects.drawImageRect(gunImage, paddleX - 4, paddleY + 10 - 14 + (gunAnimBits & 1) * 2);
            DirtyRects.drawImageRect(gunImage, paddleX + paddleImage.getWidth() - 4, paddleY + 10 - 14 + ((gunAnimBits & 2) >> 1) * 2);
        }

        gunAnimBits = 0;
        screenGraphics.setColor(0, 0, 170);
        Graphics boardGraphics = boardImage.getGraphics();
        // Rebuilt from the per-column counts below on every frame.
        tilesLeft = 0;
        if (!RoundController.active) {
            // redraw changed block columns into the board image
            for (int column = 0; column < 11; ++column) {
                if (PuzzleBoard.columnDirty[column]) {
                    PuzzleBoard.columnCounts[column] = 0;
                    // Screen x of a column: column 3 gives 6 + 30 + 2 = 38. The clean copy is
                    // drawn at x 8, so board pixel x lines up with boardBuffer pixel x - 8.
                    int columnX = 6 + column * 10 + 2;
                    boardGraphics.setClip(columnX, 0, 10, boardBuffer.getHeight());
                    boardGraphics.drawImage(boardBuffer, 8, 0, 0);
                    DirtyRects.addRect(columnX, 0, 10, boardBuffer.getHeight());

                    for (int row = 0; row < 14; ++row) {
                        int cell = row * 11 + column;

                        for (int layer = 0; layer < 4; ++layer) {
                            // Cell values: bits 0 to 4 the tile, bit 5 red, bits 6 and 7 the image
                            // row, bit 14 a bomb overlay. Each layer is drawn layerOffsetY pixels
                            // higher than the one below.
                            if ((PuzzleBoard.cells[layer][cell] & 31) > 0) {
                                short cellValue = PuzzleBoard.cells[layer][cell];
                                int tile = cellValue & 31;
                                if (!PuzzleBoard.isFixedTile(tile)) {
                                    ++PuzzleBoard.columnCounts[column];
                                }

                                if ((cellValue & 32) > 0) {
                                    boardGraphics.drawImage(redBlockImage, columnX, 18 + row * 7 - layerOffsetY * layer, 0);
                                } else {
                                    boardGraphics.drawImage(blockImages[(cellValue & 192) >> 6][tile], columnX, 18 + row * 7 - layerOffsetY * layer, 0);
                                }

                                if ((cellValue & 16384) > 0) {
                                    boardGraphics.drawImage(bombImage, columnX, 18 + row * 7 - layerOffsetY * layer, 0);
                                }
                            } else if (layer > 0) {
                                layer = 100;
                            }
                        }
                    }

                    PuzzleBoard.columnDirty[column] = false;
                }

                // tilesLeft is the number of non-fixed tiles on the board. Counts are recomputed
                // only for dirty columns, but all eleven are summed every frame.
                tilesLeft += PuzzleBoard.columnCounts[column];
            }

            screenGraphics.setClip(0, 0, 128, 149);

            // Dust animations run for every cell with a length set, independent of the dirty
            // columns.
            for (int column = 0; column < 11; ++column) {
                for (int row = 0; row < 14; ++row) {
                    int cell = row * 11 + column;
                    if (blockAnimMax[cell] > 0) {
                        drawBlockAnim(column, row, cell);
                    }
                }
            }
        }

        if (!RoundController.active) {
            // Shots with a positive x are live. Board units are divided by xStep and yStep into
            // pixels and centred on a 4-pixel sprite.
            for (int shot = 0; shot < 10; ++shot) {
                if (PuzzleBoard.shotX[shot] > 0) {
                    DirtyRects.drawImageRect(FallingItems.bulletImage, 6 + PuzzleBoard.shotX[shot] / PuzzleBoard.xStep - 2, 17 + PuzzleBoard.shotY[shot] / PuzzleBoard.yStep - 2);
                }
            }
        }

        // The count is rebuilt here from ballState, and playLevel relies on it for launches and
        // the level's end.
        ballsInPlay = 0;

        for (int ball = 0; ball < 9; ++ball) {
            if (PuzzleBoard.ballState[ball] != 0) {
                ++ballsInPlay;
                int ballX = 6 + PuzzleBoard.ballX[ball] / PuzzleBoard.xStep - 3;
                int ballY = 17 + PuzzleBoard.ballY[ball] / PuzzleBoard.yStep - 3;
                // A ball hitting the genie spawns an explosion and reverses both velocity parts. A
                // fire ball (state 2) becomes a normal ball with half its vertical speed.
                if (GenieGame.checkHit(ballX, ballY, PuzzleBoard.ballState[ball] == 2)) {
                    addExplosion(GenieGame.posX - 14, GenieGame.posY - 14);
                    PuzzleBoard.ballVelX[ball] = -PuzzleBoard.ballVelX[ball];
                    PuzzleBoard.ballVelY[ball] = -PuzzleBoard.ballVelY[ball];
                    if (PuzzleBoard.ballState[ball] == 2) {
                        PuzzleBoard.ballState[ball] = 1;
                        PuzzleBoard.ballVelY[ball] /= 2;
                    }
                }

                // fire ball trail
                if (PuzzleBoard.ballState[ball] == 2) {
                    // Six stored positions, newest first. The outer discs are 9, 9, 8, 8, 7 and 7
                    // px wide with green taken from trailGreen. Four inner discs of 5, 5, 4 and 4
                    // px follow in fadeGreen and fadeBlue. A stored 0 means no position yet.
                    for (int step = 0; step < 6; ++step) {
                        screenGraphics.setColor(255, trailGreen[step], 0);
                        if (trailX[ball][step] != 0) {
                            int size = 9 - step / 2;
                            screenGraphics.fillArc(trailX[ball][step], trailY[ball][step], size, size, 0, 360);
                            DirtyRects.addRect(trailX[ball][step], trailY[ball][step], size, size);
                        }
                    }

                    for (int step = 0; step < 4; ++step) {
                        screenGraphics.setColor(255, fadeGreen[step], fadeBlue[step]);
                        if (trailX[ball][step] != 0) {
                            int size = 5 - step / 2;
                            screenGraphics.fillArc(trailX[ball][step], trailY[ball][step], size, size, 0, 360);
                            DirtyRects.addRect(trailX[ball][step], trailY[ball][step], size, size);
                        }
                    }

                    // The history shifts one step, dropping the oldest, and the new position goes
                    // to the front.
                    for (int step = 4; step >= 0; --step) {
                        trailX[ball][step + 1] = trailX[ball][step];
                        trailY[ball][step + 1] = trailY[ball][step];
                    }

                    trailX[ball][0] = ballX;
                    trailY[ball][0] = ballY;
                }

                // Item 13 hides the ball on 8 frames of every 16, and item 18 alternates it with
                // the red ball on even frames.
                if (!FallingItems.active[13] || (tickCount & 8) > 0) {
                    if (FallingItems.active[18] && (tickCount & 1) == 0) {
                        DirtyRects.drawImageRect(redBallImage, ballX, ballY);
                    } else {
                        DirtyRects.drawImageRect(ballImage, ballX, ballY);
                    }
                }

                // redraw raised blocks over the ball
                screenGraphics.setClip(ballX, ballY, 7, 7);
                // The redraw covers 2 columns by 4 rows starting at the cell under the ball's
                // top-left corner, within the board's 11 by 14 cells.
                int firstColumn = (PuzzleBoard.ballX[ball] - PuzzleBoard.ballHalfSize) / PuzzleBoard.cellWidth;
                int firstRow = (PuzzleBoard.ballY[ball] - PuzzleBoard.ballHalfSize) / PuzzleBoard.cellWidth;
                if (!RoundController.active) {
                    for (int column = firstColumn; column < firstColumn + 2 && column < 11; ++column) {
                        for (int row = firstRow; row < firstRow + 4 && row < 14; ++row) {
                            int cell = row * 11 + column;

                            // Layers above 0 that hold a block are drawn again inside the ball's 7
                            // by 7 clip. The first empty layer stops the stack.
                            for (int layer = 1; layer < 4; ++layer) {
                                if (PuzzleBoard.cells[layer][cell] > 0) {
                                    screenGraphics.drawImage(blockImages[0][PuzzleBoard.cells[layer][cell] & 31], 6 + column * 10 - layerOffsetX * layer, 17 + row * 7 - layerOffsetY * layer, 0);
                                } else {
                                    layer = 10;
                                }
                            }
                        }
                    }
                }

                screenGraphics.setClip(0, 0, 128, 149);
            }
        }

        // While waiting to launch, a ball sits on the paddle and the crosshair wobbles by
        // wobbleTable. X moves 4 * (entry / 2 - 25) / 10, so entry 100 gives +10 and entry 0 gives
        // -10. Y rises by up to 10 pixels.
        if (ballsInPlay == 0 && paddleLives > 0 && nextFireTime < TimerUtil.getElapsed() && PuzzleBoard.hasLiveBlocks()) {
            DirtyRects.drawImageRect(ballImage, 6 + PuzzleBoard.getPaddlePixelX() - 3, paddleY - 7);
            if (crosshairImage == null) {
                ResourceArchive.debugMode = false;
                crosshairImage = GameView.loadImage("crosshair.png", "");
                ResourceArchive.debugMode = true;
            }

            DirtyRects.drawImageRect(crosshairImage, 6 + PuzzleBoard.getPaddlePixelX() - 3 + 4 * (PuzzleBoard.wobbleTable[(int) (TimerUtil.getElapsed() / 100L % PuzzleBoard.wobbleTable.length)] / 2 - 25) / 10, paddleY - 3 - 5 - 4 * (PuzzleBoard.wobbleTable[(int) (TimerUtil.getElapsed() / 50L % PuzzleBoard.wobbleTable.length)] / 4) / 10);
            if (!crosshairShown) {
                crosshairShown = true;
            }
        }

        if (hitImages == null) {
            hitImages = new Image[1];

            for (int index = 0; index < 1; ++index) {
                hitImages[index] = GameView.loadImage("hit2_" + index + ".png", "");
            }
        }

        // burstActive holds the next frame to draw. With one hit image a burst shows for one frame
        // and the slot frees.
        for (int index = 0; index < 4; ++index) {
            if (burstActive[index] > 0) {
                DirtyRects.drawImageRect(hitImages[burstActive[index] - 1], burstX[index] - 7, burstY[index] - 6);
                ++burstActive[index];
                if (burstActive[index] > hitImages.length) {
                    burstActive[index] = 0;
                }
            }
        }

        updateExplosions();
        // The falling-item count is taken during drawing, and playLevel reads it for the end test.
        // Side 1 always keeps item 0 active.
        fallingItemCount = FallingItems.updateItems();
        if (activeSide == 1) {
            FallingItems.active[0] = true;
        }

        updatePopups();
        GenieGame.draw();
        String message = null;
        // Text priority: the countdown overrides the hint line, which overrides the noLiveBlocks
        // label.
        if (PuzzleBoard.noLiveBlocks && ballsInPlay > 0) {
            message = labels[1];
        }

        if (hintIndex > -1) {
            message = FallingItems.textLines[hintIndex];
        }

        // countdown after leaving the pause menu
        if (messageShown) {
            long now = System.currentTimeMillis();
            // Seconds left are rounded up: 2500 ms left shows "3" and 400 ms shows "1". Once
            // expired, the countdown itself lifts waiting and unpauses the timer.
            if (messageEnd > now) {
                message = "" + (1L + (messageEnd - now) / 1000L);
            } else {
                messageShown = false;
                waiting = false;
                TimerUtil.setPaused(false);
            }
        }

        if (message != null) {
            // A timed-out hint index is cleared even when a different message is being shown.
            if (hintEndTime < TimerUtil.getElapsed()) {
                hintIndex = -1;
            }

            // The message blinks in 256 ms halves of the wall clock, centred on the screen.
            if ((System.currentTimeMillis() & 256L) > 0L) {
                int width = TextRenderer.measureWidth(message, 0);
                screenGraphics.setClip(0, 0, 128, 149);
                TextRenderer.drawShadowText((128 - width) / 2, (149 - TextRenderer.getFontHeight(0)) / 2, message, 0);
                DirtyRects.addRect((128 - width) / 2, (149 - TextRenderer.getFontHeight(0)) / 2, width, TextRenderer.getFontHeight(0));
            }
        }

        // When the hint text ends, nextFireTime drops to 0 so a ball can launch at once.
        if (hintShown) {
            if (GameView.updateText() == 1) {
                DirtyRects.addRect(0, 149 - GameView.faceHeight, 128, GameView.faceHeight);
            } else {
                hintShown = false;
                nextFireTime = 0L;
            }
        }

        ButtonIcons.hudVisible = true;
        ButtonIcons.statusFlags = 4;
        int gapHeight;
        // If the board picture is shorter than the screen, the strip below it is filled black each
        // frame.
        if ((gapHeight = 149 - boardImage.getHeight()) > 0) {
            int color = screenGraphics.getColor();
            screenGraphics.setColor(0, 0, 0);
            screenGraphics.setClip(0, 149 - gapHeight, 128, gapHeight);
            screenGraphics.fillRect(0, 149 - gapHeight, 128, gapHeight);
            screenGraphics.setClip(0, 0, 128, 149);
            screenGraphics.setColor(color);
        }

        // Buttons are hidden while the resume countdown runs.
        if (!messageShown) {
            ButtonIcons.drawButtons();
        }
    }

    /**
     * Takes the first free slot of 20 at the given top-left corner. With all slots busy the
     * explosion is dropped.
     */
    public static final void addExplosion(int x, int y) {
        for (int index = 0; index < 20; ++index) {
            if (explosionFrame[index] == 0) {
                explosionFrame[index] = 1;
                explosionX[index] = x;
                explosionY[index] = y;
                return;
            }
        }
    }

    public static final void addExplosionAtCell(int cell) {
        // Converts a board cell to screen pixels, 10 by 7 per cell at offset (6, 17), less 6 to
        // centre the sprite. Cell 25 is column 3, row 2: x = 6 + 30 - 6 = 30, y = 17 + 14 - 6 =
        // 25.
        addExplosion(6 + cell % 11 * 10 - 6, 17 + cell / 11 * 7 - 6);
    }

    /**
     * Frames advance on odd ticks only while not waiting. With four images, frames 1 to 4 are
     * drawn and frame 5 frees the slot.
     */
    public static final void updateExplosions() {
        for (int index = 0; index < explosionFrame.length; ++index) {
            if (explosionFrame[index] > 0) {
                DirtyRects.drawImageRect(explosionImages[explosionFrame[index] - 1], explosionX[index], explosionY[index]);
                if ((tickCount & 1) == 1 && !waiting) {
                    ++explosionFrame[index];
                }

                if (explosionFrame[index] > explosionImages.length) {
                    explosionFrame[index] = 0;
                }
            }
        }
    }

    /**
     * Reloads every cached text set after the text key changes, with archive debug mode on during
     * the loads and off at the end.
     */
    public static final void reloadTexts() {
        ResourceArchive.debugMode = true;
        GameView.drawFrame();
        MenuData.loadTexts();
        MenuData.styledPages = TextRenderer.loadTextLines(40, -1);
        MenuData.extraPages = TextRenderer.loadTextLines(41, -1);
        labels = TextRenderer.loadTextLines(37, -1);
        texts = TextRenderer.loadTextLines(52, -1);
        PickerScreen.titles = TextRenderer.loadTextLines(39, -1);
        // Item texts are replaced only if they were loaded before.
        if (FallingItems.textLines != null) {
            FallingItems.textLines = TextRenderer.loadTextLines(24, -1);
        }

        GameView.title = TextRenderer.getText(1);
        ResourceArchive.debugMode = false;
    }

    /**
     * Starts a dust animation for a cell from frame 0. frames scales its length in drawBlockAnim.
     */
    public static final void setBlockAnim(int column, int row, int frames) {
        int cell = row * 11 + column;
        blockAnim[cell] = 0;
        blockAnimMax[cell] = frames;
    }

    /**
     * Dust images show for frames 0 to 7, and frame 8 draws nothing. The animation ends once the
     * frame passes both 8 and frames * 6: a length of 1 ends at 9 and a length of 2 at 13.
     */
    public static final void drawBlockAnim(int column, int row, int cell) {
        int x = 6 + column * 10;
        int y = 17 + row * 7;
        if (blockAnim[cell] < 8) {
            DirtyRects.drawImageRect(dustImages[blockAnim[cell]], x - 5, y + 4);
        }

        // Frames advance on odd ticks only, and not while waiting.
        if ((tickCount & 1) == 1 && !waiting) {
            ++blockAnim[cell];
        }

        if (blockAnim[cell] > 8 && blockAnim[cell] > blockAnimMax[cell] * 6) {
            blockAnim[cell] = 0;
            blockAnimMax[cell] = 0;
        }
    }

    /**
     * Starts a popup in the first free slot, for 10 unfrozen frames. With all ten in use it is
     * dropped.
     */
    public static final void addPopup(String text, int x, int y) {
        for (int index = 0; index < popupLife.length; ++index) {
            if (popupLife[index] == 0) {
                popupLife[index] = 10;
                popupX[index] = x;
                popupY[index] = y;
                popupTexts[index] = text;
                return;
            }
        }
    }

    /**
     * Each unfrozen frame moves every live popup up 1 pixel and lowers its life. The text is drawn
     * half its width to the right of x.
     */
    public static final void updatePopups() {
        for (int index = 0; index < popupLife.length; ++index) {
            if (popupLife[index] > 0) {
                TextRenderer.drawShadowText(popupX[index] + popupTexts[index].length() * TimerUtil.digitWidth / 2, popupY[index], popupTexts[index], 0);
                DirtyRects.addRect(popupX[index] + popupTexts[index].length() * TimerUtil.digitWidth / 2, popupY[index], popupTexts[index].length() * TimerUtil.digitWidth + 2, TextRenderer.getFontHeight(0));
                if (!waiting) {
                    --popupY[index];
                    --popupLife[index];
                }
            }
        }
    }

    /**
     * Reads SmsSender.active, paused and buffer from the newest record in the "xli" store, in the
     * order saveRecord writes them. If the store is absent or cannot be opened, nothing changes.
     */
    public static final void loadRecord() {
        try {
            recordStore = RecordStore.openRecordStore("xli", false);
            // The newest id is taken as one below getNextRecordID.
            if (recordStore.getNumRecords() != 0) {
                int recordId = recordStore.getNextRecordID() - 1;
                byte[] data = recordStore.getRecord(recordId);
                ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(byteStream);

                // A read that fails part-way keeps the values read before it and still closes the
                // store.
                try {
                    SmsSender.active = dis.readBoolean();
                    SmsSender.paused = dis.readBoolean();

                    for (int i = 0; i < SmsSender.buffer.length; ++i) {
                        SmsSender.buffer[i] = dis.readByte();
                    }
                } catch (Exception ex) {
                }
            }

            recordStore.closeRecordStore();
            recordStore = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Writes the same three values as loadRecord reads, creating the store if needed. A new store
     * gets its first record, and after that record id 1 is overwritten.
     */
    public static final void saveRecord() {
        try {
            recordStore = RecordStore.openRecordStore("xli", true);
            ByteArrayOutputStream byteRecordOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteRecordOutputStream);

            try {
                dataOutputStream.writeBoolean(SmsSender.active);
                dataOutputStream.writeBoolean(SmsSender.paused);

                for (int i = 0; i < SmsSender.buffer.length; ++i) {
                    dataOutputStream.writeByte(SmsSender.buffer[i]);
                }

                dataOutputStream.flush();
                // addRecord is used only on an empty store, so one record is kept at most.
                if (recordStore.getNumRecords() == 0) {
                    recordStore.addRecord(byteRecordOutputStream.toByteArray(), 0, byteRecordOutputStream.size());
                } else {
                    recordStore.setRecord(1, byteRecordOutputStream.toByteArray(), 0, byteRecordOutputStream.size());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            recordStore.closeRecordStore();
            recordStore = null;
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
}
