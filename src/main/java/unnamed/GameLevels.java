/*
 * Drives the campaign map: level data is read from a resource archive, map artwork is loaded and
 * released on demand, and a per-level unlock state plus the saved result grid decide which dots,
 * medals and markers are drawn. playLevel runs the map loop: it calls drawMap each frame, checks
 * key sequences through handleCombo, and calls showLevelIntro when a level is picked, then returns
 * the chosen level or -1. levelState is shared by setLevelCleared, isLocked, isPlayable and
 * drawMap. SaveGame.grid holds each level's result in its high byte and its medals in its low
 * bits. loadImages must run before drawMap or showLevelIntro touch the images, and releaseImages
 * undoes it on each exit from playLevel.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameLevels {
    /**
     * Per-level value triples filled by loadLevels, paired index for index with levelTypes and
     * handed to PickerScreen.drawPicker.
     */
    public static short[][] levelValues;
    public static byte[][] levelTypes;
    public static Image[] boatImages;
    /**
     * Ping-pong sequence over the four boat images, indexed by time / 250, so the boat rocks
     * forward and back once every 1.5 s.
     */
    public static int[] boatFrames = {0, 1, 2, 3, 2, 1};
    public static Image mapImage,
            dotImages[],       // visited-level dots (red/green with X) and bonus level marks
            markerImages[],      // current selection marker
            holderIcon,       // medal holder icon
            bigHolderImage,   // large holder image (bonus level)
            medalImages[],       // medal icons: bronze, silver, gold
            bigJewelImage;    // large jewel icon (bonus level)
    /**
     * Pixel offsets of each medal from the holder icon drawn at (49, 121), indexed like
     * medalImages and Game.bitMasks.
     */
    public static int medalOffsetX[] = {2, 15, 9};
    public static int medalOffsetY[] = {13, 13, 2};
    /**
     * Offset of the big jewel inside the big holder drawn at (39, 104).
     */
    public static short jewelOffsetX = 5, jewelOffsetY = 4;
    public static Image arrowRightImage, arrowLeftImage; // > and < navigation arrows
    public static Image ballboxImage;
    /**
     * Set once playLevel has rescaled the position tables, so the in-place scaling is applied a
     * single time.
     */
    public static boolean scaled;
    /**
     * Dot coordinates of the 50 levels in a 176x220 layout; playLevel rescales both tables in
     * place for the 128-pixel screen.
     */
    public static short[] xPositions = {61, 58, 55, 54, 58, 66, 74, 82, 90, 104,
        120, 128, 135, 141, 148, 156, 161, 162, 155, 145,
        144, 146, 148, 146, 140, 132, 125, 124, 129, 125,
        114, 108, 104, 99, 90, 84, 89, 88, 79, 65,
        63, 55, 46, 40, 42, 50, 61, 71, 75, 87};
    public static short[] yPositions = {186, 179, 172, 164, 157, 162, 165, 162, 161, 156,
        146, 141, 136, 131, 126, 121, 115, 107, 99, 86,
        72, 63, 55, 48, 42, 39, 45, 54, 61, 73,
        87, 95, 102, 108, 110, 103, 95, 86, 83, 83,
        69, 68, 65, 55, 45, 40, 38, 42, 32, 22};
    /**
     * Per-level unlock state: 0 or 1 means locked and 2 or 3 unlocked. setLevelCleared only adds
     * or subtracts 2, so it never changes the odd value given here to every tenth level, which is
     * what isPlayable tests.
     */
    public static byte[] levelState =
    {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1,
        0, 0, 0, 0, 0, 0, 0, 0, 0, 1
    };
    /**
     * currentStep is how many dots drawMap reveals and grows over time in playLevel; fadeCounter
     * drives the opening zoom from 100 down to 1.
     */
    public static int currentStep, fadeCounter;
    /**
     * Cleared after the first playLevel call, so welcome dialog 3 can appear at most once per run
     * and is skipped when the zoom intro plays instead.
     */
    public static boolean firstVisit = true;
    /**
     * Map names from text block 38, indexed by levelIdx / 10 in showLevelIntro.
     */
    public static String names[];
    /**
     * Reads three type/value pairs for each of the 50 levels from levels.set by seeking through a
     * table of offsets, then loads the picker titles.
     */
    public static final void loadLevels() {
        ResourceArchive.openByName("levels.set");

        int offsetCount = 51, offsets[];
        byte headerLength;

        // A header byte above 64 flags the longer 60-entry offset table, and the remainder is the
        // header length to skip; for example 70 means skip 6 bytes and read 60 offsets, while 5
        // means skip 5 and read 51.
        if ((headerLength = ResourceArchive.readByte()) > 64) {
            headerLength -= 64;
            offsetCount = 60;
        }
        ResourceArchive.skipBytes(headerLength);

        offsets = new int[offsetCount];
        for (int i = 0; i < offsetCount; i++) {
            offsets[i] = ResourceArchive.readUnsignedShort();
        }

        levelValues = new short[50][];
        levelTypes = new byte[50][];

        // nextStart is the read position relative to the end of the offset table, so each skip is
        // the gap to the level's offset plus 12 unused bytes. Offsets must grow by at least 12 or
        // the count goes negative. Example: offsets 0 and 100 give a skip of 12, then 12 bytes
        // read (position 24), then 100 - 24 + 12 = 88 to reach 112.
        int nextStart = 0;
        for (int i = 0; i < 50; i++) {
            ResourceArchive.skipBytes((offsets[i] - nextStart) + 12);
            // After skipping 12 bytes and reading three 4-byte pairs, the cursor sits 24 bytes
            // past offsets[i].
            nextStart = offsets[i] + 12 + 12;

            levelValues[i] = new short[3];
            levelTypes[i] = new byte[3];

            for (int k = 0; k < 3; k++) {
                levelTypes[i][k] = (byte) ResourceArchive.readUnsignedShort();
                levelValues[i][k] = (short) ResourceArchive.readUnsignedShort();
                // For types 0 and 1 only bits 7 to 15 of the stored word are kept; for example
                // 0x0380 becomes 7.
                if (levelTypes[i][k] < 2) {
                    levelValues[i][k] = (short) ((levelValues[i][k] & 0xFF80) >> 7);
                }
            }
        }

        PickerScreen.titles = TextRenderer.loadTextLines(39, -1);
    }
    /**
     * Loads each map image that is still null, so repeated calls only fill gaps.
     * ResourceArchive.debugMode is held true for the whole load and set back to false at the end.
     */
    public static final void loadImages() {
        ResourceArchive.debugMode = true;

        if (boatImages == null) {
            boatImages = new Image[4];
            for (int j = 0; j < boatImages.length; j++) {
                boatImages[j] = GameView.loadImage("boat" + j + ".png", "");
            }
        }
        if (bigHolderImage == null) {
            bigHolderImage = GameView.loadImage("big_holder.png", "");
        }
        if (bigJewelImage == null) {
            bigJewelImage = GameView.loadImage("icon_bJewel.png", "");
        }
        if (holderIcon == null) {
            holderIcon = GameView.loadImage("icon_holder.png", "");
        }
        if (medalImages == null) {
            medalImages = new Image[3];
            medalImages[0] = GameView.loadImage("icon_bronze.png", "");
            medalImages[1] = GameView.loadImage("icon_silver.png", "");
            medalImages[2] = GameView.loadImage("icon_gold.png", "");
        }
        // Game.infoBackground belongs to this set and is released together with it.
        if (Game.infoBackground == null) {
            Game.infoBackground = GameView.loadImage("info_bg.png", "");
        }
        if (arrowRightImage == null) {
            arrowRightImage = GameView.loadImage("arrow_r.png", "");
        }
        if (arrowLeftImage == null) {
            arrowLeftImage = GameView.loadImage("arrow_l.png", "");
        }
        if (ballboxImage == null) {
            ballboxImage = GameView.loadImage("ballbox.png", "");
        }
        if (dotImages == null) {
            dotImages = new Image[5];
            dotImages[0] = GameView.loadImage("dot_l_red.png", "");
            dotImages[1] = GameView.loadImage("dot_x_red.png", "");
            dotImages[2] = GameView.loadImage("dot_l_green.png", "");
            dotImages[3] = GameView.loadImage("dot_x_green.png", "");
            dotImages[4] = GameView.loadImage("map_x.png", "");
        }
        if (markerImages == null) {
            markerImages = new Image[4];
            for (int j = 0; j < 4; j++) {
                markerImages[j] = GameView.loadImage("marker_" + j + ".png", "");
            }
        }
        if (mapImage == null) {
            mapImage = GameView.loadImage("map.png", "");
        }
        ResourceArchive.debugMode = false;
    }
    // Lazy-loaders
    public static final void loadCoreImages () {
        if (bigHolderImage == null) {
            bigHolderImage = GameView.loadImage("big_holder.png", "");
        }
        if (bigJewelImage == null) {
            bigJewelImage = GameView.loadImage("icon_bJewel.png", "");
        }
        if (holderIcon == null) {
            holderIcon = GameView.loadImage("icon_holder.png", "");
        }
        if (medalImages == null) {
            medalImages = new Image[3];
            medalImages[0] = GameView.loadImage("icon_bronze.png", "");
            medalImages[1] = GameView.loadImage("icon_silver.png", "");
            medalImages[2] = GameView.loadImage("icon_gold.png", "");
        }
        if (arrowRightImage == null) {
            arrowRightImage = GameView.loadImage("arrow_r.png", "");
        }
        if (arrowLeftImage == null) {
            arrowLeftImage = GameView.loadImage("arrow_l.png", "");
        }
        if (ballboxImage == null) {
            ballboxImage = GameView.loadImage("ballbox.png", "");
        }
    }
    // Release map images
    public static final void releaseImages() {
        boatImages = null;
        Game.infoBackground = null;
        dotImages = null;
        markerImages = null;
        mapImage = null;
        medalImages = null;
        bigHolderImage = null;
        bigJewelImage = null;
        holderIcon = null;
        System.gc();
        TimerUtil.sleep(1000);
    }
    /**
     * Moves a level between locked and unlocked; indices past the table are ignored. Unlocking a
     * level whose result high byte is 0 stores -256, whose high byte -1 is the value drawMap draws
     * red and anyFailedBefore looks for. It also raises SaveGame.selection so the dot reveal in
     * playLevel reaches this level. Locking clears the grid entry. A call that asks for the state
     * the level already has changes nothing.
     */
    public static final void setLevelCleared(int levelIdx, boolean cleared) {
        if (levelIdx >= levelState.length) {
            return;
        }

        if (isLocked(levelIdx) && cleared) {
            levelState[levelIdx] += 2/*lvl locked, not played earlier*/;
            if (SaveGame.grid[levelIdx] >> 8 == 0) {
                SaveGame.grid[levelIdx] = -256;
            }
            if (levelIdx > SaveGame.selection) {
                SaveGame.selection = levelIdx;
            }
        }

        if (!isLocked(levelIdx) && !cleared) {
            levelState[levelIdx] -= 2/*lvl unlocked, played earlier*/;
            SaveGame.grid[levelIdx] = 0;
        }
    }
    /**
     * True only for states 1 and 3, which in the initial table are every tenth level; negative
     * indices give false.
     */
    public static final boolean isPlayable(int lvlIndex) {
        if (lvlIndex < 0) {
            return false;
        }
        if (levelState[lvlIndex] != 1 && levelState[lvlIndex] != 3) {
            return false;
        }
        return true;
    }
    /**
     * Scans the levels before lvlIndex for a grid entry whose high byte is -1; with 0 it returns
     * false at once.
     */
    public static final boolean anyFailedBefore(int lvlIndex) {
        for (int j = 0; j < lvlIndex; j++) {
            if (SaveGame.grid[j] >> 8 == -1) {// failed before
                return true;
            }
        }
        return false;
    }
    /**
     * Indices past the table, and any state outside 2..3 including negative ones, count as locked.
     */
    public static final boolean isLocked(int lvlIndex) {
        if (lvlIndex >= levelState.length) {
            return true;
        }

        if (levelState[lvlIndex] >= 0 && levelState[lvlIndex] < 2) {
            return true;
        }

        if (levelState[lvlIndex] >= 2 && levelState[lvlIndex] <= 3) {
            return false;
        }

        return true;
    }

    // Main campaign map
    public static final int playLevel(Graphics g, int levelTo) {
        if (levelTo >= 50) {
            levelTo = 49;
        }

        int prevButtonMask = ButtonIcons.statusFlags;
        boolean prevButtonsVisible = ButtonIcons.hudVisible;
        ButtonIcons.statusFlags = 3;
        ButtonIcons.hudVisible = true;

        // Example of the in-place scaling: (61, 186) becomes (100*61/176 + 14, 128*186/220 + 10) =
        // (48, 118).
        if (!scaled) {
            for (int i = 0; i < xPositions.length; i++) {
                xPositions[i] = (short) (100 * xPositions[i] / 176 + 14);
                yPositions[i] = (short) (128 * yPositions[i] / 220 + 10);
            }
            scaled = true;
        }

        loadImages();
        g.setClip(0, 0, 128, 149);
        g.setColor(0, 0, 0);

        // Level 0 still locked means a new campaign, so it is unlocked and the zoom intro plays.
        int firstOpen = 0;
        if (isLocked(0)) {
            setLevelCleared(0, true);
            firstOpen = 1;
        }

        ButtonIcons.statusFlags = 1;
        // zoom
        {
            // The intro runs 100 frames about 20 ms apart and feeds drawMap negative steps so the
            // map slides into place. Dialog 1 interrupts with 40 frames left and dialog 2 follows,
            // then the dot reveal restarts from zero.
            if (firstOpen != 0) {
                fadeCounter = 100;

                while (fadeCounter > 0) {
                    drawMap(-fadeCounter, -1);
                    GameView.instance.renderFrame();
                    TimerUtil.sleep(20);
                    if (fadeCounter == 40) {
                        GameView.runDialog(1, 2);
                    }
                    fadeCounter--;
                }

                GameView.runDialog(2, 0);

                currentStep = 0;
            } else if (firstVisit) {
                GameView.runDialog(3, 0);
            }
        }

        firstVisit = false;
        GameView.resetState();
        ButtonIcons.statusFlags = 3;
        SoundManager.queueStopAll();
        SoundManager.update();
        // Dots are revealed one every 200 ms until currentStep passes SaveGame.selection.
        long nextStepTime = System.currentTimeMillis() + 200;

        do {
            // Restarts music track 1 whenever it is not playing, stopping other sounds first.
            if (!SoundManager.isPlaying(1, -1)) {
                SoundManager.queueStopAll();
                SoundManager.update();
                SoundManager.requestPlay(1, 1);
            }
            GameView.pollKeys();

            // dev shortcut
            handleCombo();

            // On the frame the select key goes down, position -1 makes drawMap leave out the medal
            // holder.
            if ((GameView.keyState & 1) > 0
                    && (GameView.prevKeyState & 1) == 0) {
                drawMap(currentStep, -1);
            } else {
                drawMap(currentStep, levelTo /*level selector array offest*/);
            }

            if (currentStep <= SaveGame.selection) {
                if (nextStepTime < System.currentTimeMillis()) {
                    currentStep++;
                    nextStepTime = System.currentTimeMillis() + 200;
                }
            }

            // The selection marker cycles its four frames every 100 ms and is drawn offset by (-4,
            // -3) from the dot position.
            g.drawImage(markerImages[(int) (System.currentTimeMillis() / 100 % 4)], xPositions[levelTo] - 4, yPositions[levelTo] - 3, 0);

            // Key 4 opens the pause menu: result 1 leaves the map, 2 or 9999 returns to it, and 0
            // keeps the menu open.
            if ((GameView.keyState & 4) > 0
                    && (GameView.prevKeyState & 4) == 0) {
                GameView.waitForKey(false);
                boolean backToMap = false;

                while (!backToMap) {
                    int menuCommand;
                    if ((menuCommand = MenuData.runMenu(
                            MenuData.listText48, false, 0, 2, true, -1)) != 0) {
                        boolean leaveMap = false;
                        if (menuCommand == 1) {
                            leaveMap = true;
                        } else if (menuCommand == 2
                                || menuCommand == 9999) {
                            backToMap = true;
                            GameView.waitForKey(false);
                            MenuData.currentItems = null;
                        }
                        if (leaveMap) {
                            ButtonIcons.statusFlags = prevButtonMask;
                            ButtonIcons.hudVisible = prevButtonsVisible;
                            releaseImages();

                            return -1;
                        }
                    }
                }
            }

            if ((GameView.keyState & 1) > 0
                    && (GameView.prevKeyState & 1) == 0) {
                int retValue = 0;
                // Levels of any map after the first need that map's SmsSender.buffer flag; while
                // the flag is 0, selecting a level opens the send screen instead of the level.
                if (SmsSender.buffer[levelTo/10/*mapIndex*/] == 0 && levelTo/10 != 0) {
                    // Each frame, key 4 before confirming cancels and key 1 starts a send. Once
                    // sent, selection counts 20 frames before the map flag is set and saved; a
                    // failure shows its message for 20 frames counted in SmsSender.keyState. Every
                    // exit goes back to the map loop, not into the level.
                    while (retValue == 0) {
                        TimerUtil.setDelay(20);
                        SmsSender.state = 4;
                        if (!SmsSender.confirmed) {
                            SmsSender.drawHelp(g);
                        }
                        if ((GameView.keyState & 4) > 0
                                && (GameView.prevKeyState & 4) == 0
                                && !SmsSender.confirmed) {
                            SmsSender.state = 0;
                            SmsSender.confirmed = false;
                            SmsSender.scrollLine = 0;
                            retValue = 1;
                        }
                        if ((GameView.keyState & 1) > 0
                                && (GameView.prevKeyState & 1) == 0
                                && !SmsSender.confirmed) {
                            SmsSender.pending = true;
                            SmsSender.startSend();
                            SmsSender.confirmed = true;
                            SmsSender.scrollLine = 0;
                        }
                        if (SmsSender.pending) {
                            SmsSender.drawWait(g);
                        }

                        if (SmsSender.busy) {
                            SmsSender.drawSendFailed(g);
                        }

                        if (SmsSender.sent) {
                            SmsSender.pending = true;
                            SmsSender.selection++;

                            // if send was successful
                            if (SmsSender.selection >= 20) {
                                SmsSender.buffer[levelTo/10] = 1;
                                Game.saveRecord();
                                SmsSender.pending = false;
                                SmsSender.selection = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;// back to previous state

                                retValue = 1;// exit gallery submenu
                            }

                        }

                        if (SmsSender.sendFailed) {
                            SmsSender.pending = false;
                            SmsSender.busy = true;
                            SmsSender.keyState++;
                            if (SmsSender.keyState >= 20) {
                                SmsSender.busy = false;
                                SmsSender.keyState = 0;
                                SmsSender.sent = false;
                                SmsSender.sendFailed = false;
                                SmsSender.state = 0;
                                SmsSender.confirmed = false;// back to previous state

                                retValue = 1;// exit gallery submenu
                            }

                        }

                        GameView.instance.renderFrame();
                        TimerUtil.waitFrame();
                    }

                } else {
                    // showLevelIntro returns 0 for back, or 1 or 2 for the chosen side, which is
                    // kept in Game.activeSide.
                    Game.activeSide = showLevelIntro(g, levelTo);
                    SoundManager.queueStopAll();
                    SoundManager.update();
                    ButtonIcons.statusFlags = 3;

                    // Once a side is chosen, help screen state 5 stays up until key 1 is pressed,
                    // and then the level index is returned.
                    if (Game.activeSide > 0) {
                        boolean backFromHelp = false;
                        while (!backFromHelp) {
                            TimerUtil.setDelay(20);
                            SmsSender.state = 5;
                            SmsSender.drawHelp(g);

                            if ((GameView.keyState & 1) > 0
                                    && (GameView.prevKeyState & 1) == 0
                                    && !SmsSender.confirmed) {
                                SmsSender.scrollLine = 0;
                                SmsSender.state = 0;
                                backFromHelp = true;
                            }

                            GameView.instance.renderFrame();
                            TimerUtil.waitFrame();
                        }

                        ButtonIcons.statusFlags = prevButtonMask;
                        ButtonIcons.hudVisible = prevButtonsVisible;
                        releaseImages();

                        return levelTo;
                    }
                }
            }

            // Keys 0x10 or 0x20 step forward only onto an unlocked level; the clamp and the locked
            // check then keep levelTo off any locked level.
            if (((GameView.keyState & 0x10) > 0
                    && (GameView.prevKeyState & 0x10) == 0)
                    || ((GameView.keyState & 0x20) > 0
                    && (GameView.prevKeyState & 0x20) == 0)) {
                if (!isLocked(levelTo + 1)) {
                    levelTo++;
                }
                if (levelTo > levelState.length - 1) {
                    levelTo = levelState.length - 1;
                }
                if (isLocked(levelTo)) {
                    levelTo--;
                }
                if (levelTo % 10 == 9) {
                    PuzzleBoard.bonusLevel = true;
                }
            }

            // Keys 0x40 or 8 step back one level when the previous level is unlocked; level 0
            // cannot go lower.
            if ((((GameView.keyState & 0x40) > 0
                    && (GameView.prevKeyState & 0x40) == 0)
                    || ((GameView.keyState & 8) > 0
                    && (GameView.prevKeyState & 8) == 0))
                    && levelTo > 0
                    /*( check for unlocked preveous level )*/) {
                if (!isLocked(levelTo - 1)) {
                    levelTo--;
                }
            }

            // PuzzleBoard.bonusLevel follows the selection each frame and is true for indices
            // ending in 9, which switches drawMap to the big holder and jewel.
            if (levelTo % 10 == 9) {
                PuzzleBoard.bonusLevel = true;
            } else {
                PuzzleBoard.bonusLevel = false;
            }

            ButtonIcons.drawButtons();

            GameView.instance.renderFrame();

            TimerUtil.sleep(20);
        } while (true);

    }
    /**
     * Paints the map screen into Game.screenGraphics. A negative step draws only the sliding map
     * and boat for the intro. Otherwise step limits how many unlocked levels get a result dot, and
     * a position that is not negative selects the level whose medals or jewel are shown.
     */
    public static final void drawMap(int step, int position) {
        Game.screenGraphics.setColor(43, 129, 193);
        Game.screenGraphics.setClip(0, 0, 128, 149);
        Game.screenGraphics.fillRect(0, 0, 128, 149);

        // Show map "zoom" effect (negative steps)
        if (step < 0) {
            // At step -100 the map starts at (128, -139), off screen, and moves toward (0, 10) as
            // the step nears 0; the boat moves from (101, 20) toward (16, 119).
            Game.screenGraphics.drawImage(mapImage, -step * 128 / 100, 10 - -step * 149 / 100, 0);
            Game.screenGraphics.drawImage(boatImages[boatFrames[(int) ((System.currentTimeMillis() / 250) % boatFrames.length)]],
                    16 + -step * 85 / 100,
                    119 - -step * 99 / 100, 0);
            return;
        }

        Game.screenGraphics.drawImage(mapImage, 0, 10, 0);
        Game.screenGraphics.drawImage(boatImages[boatFrames[(int) ((System.currentTimeMillis() / 250) % boatFrames.length)]], 16, 119, 0);
        int n;
        // High byte -1 gives a red dot and a positive one gives a green dot, using the cross
        // variant when isPlayable holds; levels with high byte 0 get no dot.
        for (n = 0; n < levelState.length && n < step; n++) {
            if (isLocked(n)) {
                continue;
            }

            if (SaveGame.grid[n] >> 8 == -1) {
                if (isPlayable(n)) {
                    Game.screenGraphics.drawImage(dotImages[1], xPositions[n] - 2, yPositions[n] - 2, 0);
                } else {
                    Game.screenGraphics.drawImage(dotImages[0], xPositions[n] - 2, yPositions[n] - 2, 0);
                }

            } else if (SaveGame.grid[n] >> 8 > 0) {
                if (isPlayable(n)) {
                    Game.screenGraphics.drawImage(dotImages[3], xPositions[n] - 2, yPositions[n] - 2, 0);
                } else {
                    Game.screenGraphics.drawImage(dotImages[2], xPositions[n] - 2, yPositions[n] - 2, 0);
                }
            }
        }
        // Every tenth level that has not been revealed yet gets the map cross marker, starting
        // where the reveal loop stopped.
        for (int k = n; k < levelState.length; k++) {
            if (k % 10 == 9) {
                Game.screenGraphics.drawImage(dotImages[4], xPositions[k] - 2, yPositions[k] - 2, 0);
            }

        }

        if (position >= 0) {

            if (!PuzzleBoard.bonusLevel) {
                Game.screenGraphics.drawImage(holderIcon, 49, 121, 0);
                for (int i = 0; i < 3; i++) {
                    // Each of the three low bits chosen by Game.bitMasks shows one medal at its
                    // offset inside the holder.
                    if ((SaveGame.grid[position] & Game.bitMasks[i]) > 0) {
                        Game.screenGraphics.drawImage(medalImages[i], 49 + medalOffsetX[i], 121 + medalOffsetY[i], 0);
                    }
                }
            } else // bonus level
            {
                Game.screenGraphics.drawImage(bigHolderImage, 39, 104, 0);
                if (SaveGame.grid[position] >> 8 > 0) {
                    Game.screenGraphics.drawImage(bigJewelImage, 39 + jewelOffsetX, 104 + jewelOffsetY, 0);
                }
            }
        }
    }

    /**
     * Set by showLevelIntro when isPlayable holds for the level and an earlier level has a -1
     * result; in this mode only back is offered.
     */
    public static boolean infoFlag;

    /**
     * Shows a level's intro with one speech bubble per side and loops until a side is chosen or
     * key 4 is pressed. It returns 0 on back or in info mode, otherwise 1 or 2. A side can be
     * chosen only while its Game.lifeCounts entry is above 0.
     */
    public static final int showLevelIntro(Graphics g, int levelIdx) {
        ResourceArchive.debugMode = true;
        infoFlag = false;

        // test whether certain state was reached
        if (isPlayable(levelIdx) && anyFailedBefore(levelIdx)) {
            infoFlag = true;
        }

        names = TextRenderer.loadTextLines(38, -1);
        String textLines[] = TextRenderer.loadTextLines(36, -1);
        int selection = 1;
        String leftText;
        // The left text is the info line, a line for no lives left, a fixed text for each of the
        // first five levels, or one of five random texts.
        if (infoFlag) {
            leftText = textLines[0];
        } else if (Game.lifeCounts[1] == 0) {
            leftText = textLines[1];
        } else if (levelIdx < 5) {
            leftText = TextRenderer.getText(new int[]{0x50000, 0x80000, 0xB0000, 0xD0000, 0xF0000}[levelIdx]);
        } else {
            leftText = TextRenderer.getText(0x120000 + TimerUtil.nextRandom() % 5);
        }

        // The right bubble stays empty in info mode.
        String rightText = "";
        if (!infoFlag) {
            if (Game.lifeCounts[2] == 0) {
                rightText = textLines[2];
            } else if (levelIdx < 5) {
                rightText = TextRenderer.getText(new int[]{0x60000, 0x90000, 0xC0000, 0xE0000, 0x100000}[levelIdx]);
            } else {
                rightText = TextRenderer.getText(0x130000 + TimerUtil.nextRandom() % 4);
            }
        }

        GameView.resetState();
        GameView.showText(leftText);
        // The second label is the map and level number; for example levelIdx 23 gives "3-4" after
        // the textLines[3] prefix.
        String levelNames[] = {names[levelIdx / 10], textLines[3] + " "
                + (1 + levelIdx / 10) + "-" + (1 + levelIdx % 10), ""};
        boolean exitLoop = false;
        if (infoFlag) {
            ButtonIcons.statusFlags = 2;// back
        } else {
            ButtonIcons.statusFlags = 3;
        }

        SoundManager.queueStopAll();
        SoundManager.update();
        ResourceArchive.debugMode = false;

        while (!exitLoop) {
            {
                TimerUtil.setDelay(20);
                GameView.pollKeys();
                g.setColor(43, 129, 193);
                g.setClip(0, 0, 128, 149);
                g.fillRect(0, 0, 128, 149);
                g.drawImage(mapImage, 0, 10, 0);
                g.setClip(0, 0, 128, 149);

            }
            // Keys 8 and 0x10 switch sides while a bubble is shown, and the text is shown again
            // only when the speaker changes.
            if ((GameView.keyState & 8) > 0 && GameView.bubbleShown && !infoFlag) {// if left speech bubble shown

                selection = 1;
                if (GameView.currentSpeaker != 1) {
                    GameView.showText(leftText);
                }
            }
            if ((GameView.keyState & 0x10) > 0 && GameView.bubbleShown && !infoFlag) {// if right speech bubble shown

                selection = 2;
                if (GameView.currentSpeaker != 2) {
                    GameView.showText(rightText);
                }
            }

            // Key 1 confirms only outside info mode and only when the selected side still has
            // lives.
            if ((GameView.keyState & 1) > 0
                    && (GameView.prevKeyState & 1) == 0
                    && !infoFlag && (selection >= 1 && selection <= 2) // valid choice (left or right side)
                    && Game.lifeCounts[selection] > 0
                    ) {
                exitLoop = true;

            }
            // Key 4 backs out with selection 0, also in info mode.
            if ((GameView.keyState & 4) > 0
                    && (GameView.prevKeyState & 4) == 0) {
                selection = 0;
                exitLoop = true;
            }

            PickerScreen.levelIndex = levelIdx;
            PickerScreen.drawPicker(levelNames, levelTypes[levelIdx], levelValues[levelIdx], null);

            g.setClip(0, 0, 128, 149);
            // The arrow blinks on bit 0x200 of the clock, about every half second. The ball box
            // shows the speaker's lives, with right-side balls laid out leftward from x = 117.
            if (GameView.bubbleShown && GameView.currentSpeaker == 1) {
                if ((System.currentTimeMillis() & 0x200) > 0) {
                    g.drawImage(arrowRightImage, 117, 127, 0);
                }
                g.drawImage(ballboxImage, 2, 100, 0);
                for (int i = 0; i < Game.lifeCounts[1]; i++) {
                    g.drawImage(Game.ballImage, 4 + i * 8, 102, 0);
                }

            }
            if (GameView.bubbleShown && GameView.currentSpeaker == 2) {
                if ((System.currentTimeMillis() & 0x200) > 0) {
                    g.drawImage(arrowLeftImage, 2, 127, 0);
                }
                g.drawImage(ballboxImage, 84, 100, 0);
                for (int i = 0; i < Game.lifeCounts[2]; i++) {
                    g.drawImage(Game.ballImage, 125 - (i + 1) * 8, 102, 0);
                }
            }

            GameView.updateText();
            ButtonIcons.drawButtons();
            GameView.instance.renderFrame();
            TimerUtil.waitFrame();
        }
        g.setClip(0, 0, 128, 149);

        if (infoFlag) {
            return 0;
        }

        GameView.resetState();
        return selection;
    }

    /**
     * Tracks two key sequences typed on the keys in fireKeyMask and applies a finished one when
     * key 1 is pressed: sequence 1 unlocks every level with a positive result, and sequence 0 sets
     * both life counts to 5. Any key-1 press resets both progress counters.
     */
    public static final void handleCombo() {

        if ((GameView.keyState & 1) > 0
                && (GameView.prevKeyState & 1) == 0) {

            for (int sequence = 0; sequence < keyCombos.length; sequence++) {
                if (comboProgress[sequence] >= keyCombos[sequence].length) {
                    if (sequence == 1) {
                        for (int j = 0; j < 49; j++) {
                            setLevelCleared(j, true);
                            // Levels 0 to 48 get high byte 1 (256) unless theirs is already
                            // positive; level 49 is only unlocked.
                            if (SaveGame.grid[j] >> 8 < 1) {
                                SaveGame.grid[j] = 256;
                            }
                        }
                        setLevelCleared(49, true);
                    } else if (sequence == 0) {
                        Game.lifeCounts[1] = (Game.lifeCounts[2] = 5);
                    }
                    // Marking key 1 as already held keeps playLevel from also treating this press
                    // as selecting the level.
                    GameView.prevKeyState |= 1;//current key is not processed as player input
                    SoundManager.requestPlay(5, 1);
                }
                comboProgress[sequence] = 0;// reset sequence output


            }

        }

        if ((GameView.keyState & fireKeyMask) > 0
                && (GameView.prevKeyState & fireKeyMask) == 0) {

            // A wrong key resets progress to 0 and is then checked again against the first key, so
            // it can start a new attempt. A finished sequence that was not confirmed with key 1
            // restarts on the next key.
            for (int k = 0; k < keyCombos.length; k++) {
                if (comboProgress[k] >= keyCombos[k].length) {
                    comboProgress[k] = 0;
                }
                if ((GameView.keyState & keyCombos[k][comboProgress[k]]) == 0) {
                    comboProgress[k] = 0;
                }
                if ((GameView.keyState & keyCombos[k][comboProgress[k]]) > 0) //key pressed for some sequence
                {
                    comboProgress[k]++;
                }
            }
        }
    }
    /**
     * 120 covers keys 8, 16, 32 and 64, the only bits used in keyCombos.
     */
    public static int fireKeyMask = 120;
    public static int[][] keyCombos = {{64, 64, 32, 32, 16, 8, 16, 8}, {8, 8, 16, 16, 8, 16}};
    public static int comboProgress[] = new int[2];
}
