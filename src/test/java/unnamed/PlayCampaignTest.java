package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign as a player meets it, in order: the first map visit, level 1 played and cleared by
 * breaking its blocks, the result panel, the coin round a three-goal win starts, the new level on
 * the map, and a power-up falling out of a block on a level it opened.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayCampaignTest {
    @Test
    public void a_firstVisitZoomsIntoTheMapWithItsDialogues() {
        Phone.startToMainMenu();
        Phone.choose(0);
        // the zoom stops at count 40 for the first dialogue (scene 1)
        Pilot.await("zoom dialogue", 20000, () -> "这就是宝藏群岛！".equals(GameView.dialogText));
        assertEquals(40, GameLevels.fadeCounter);
        Pilot.pressUntil(Phone.SELECT, "second line", () -> "听说岛上藏着很多钻石。".equals(GameView.dialogText));
        // after the zoom, the second dialogue (scene 2) over the map at rest
        Pilot.pressUntil(Phone.SELECT, "map dialogue", () -> "选一个关卡出发吧。".equals(GameView.dialogText));
        assertEquals(0, GameLevels.fadeCounter);
        Pilot.pressUntil(Phone.SELECT, "map", () -> GameView.dialogText == null && !GameLevels.firstVisit);
        assertFalse(GameLevels.isLocked(0));
        assertTrue(GameLevels.isLocked(1));
    }

    @Test
    public void b_level1IsPlayedAndClearedByBreakingItsBlocks() {
        // select on the map opens the intro: the left side speaks first, right picks the other side
        Phone.press(Phone.SELECT);
        Pilot.await("level intro", 10000, () -> "第一关，\n小心别漏球。".equals(GameView.dialogText));
        assertEquals(0, PickerScreen.levelIndex);
        Phone.press(Phone.RIGHT);
        Pilot.await("right side", 5000, () -> "加油，\n我相信你！".equals(GameView.dialogText));
        Phone.press(Phone.LEFT);
        Pilot.await("left side", 5000, () -> GameView.currentSpeaker == 1);
        Phone.press(Phone.SELECT);
        // the "# buys balls" note, then the board is built
        Pilot.await("note", 5000, () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        Pilot.await("board", 15000, () -> Game.inGame && Game.tilesLeft == 9);
        assertEquals(1, Game.activeSide);
        assertEquals(1, PuzzleBoard.cells[0][2 * 11 + 5] & 31);
        // launch with select: the ball costs a life
        Pilot.pressUntil(Phone.SELECT, "launch", () -> Game.ballsInPlay == 1);
        assertEquals(4, Game.paddleLives);
        // left and right move the paddle
        int x = PuzzleBoard.paddleX;
        Pilot.hold(Phone.LEFT, 200);
        assertTrue(PuzzleBoard.paddleX < x);
        x = PuzzleBoard.paddleX;
        Pilot.hold(Phone.RIGHT, 200);
        assertTrue(PuzzleBoard.paddleX > x);

        Pilot pilot = Pilot.start(Pilot.BLOCKS);
        try {
            Pilot.await("first block broken", 20000, () -> Game.bonusPoints > 0);
            assertTrue(Game.pendingScore >= 50);
            Pilot.playUntil("level cleared", 90000, () -> PuzzleBoard.cells == null);
        } finally {
            pilot.finish();
        }
        assertEquals(9, Game.bonusPoints);
    }

    @Test
    public void c_theResultPanelCountsTheGoalsAndSavesTheMedals() {
        // the panel counts each goal up and sets its medal bit as the count reaches it
        Pilot.await("medals", 20000, () -> !GameView.soundEnabled && (SaveGame.grid[0] & 7) == 7);
        Phone.press(Phone.SELECT);
        // the score tally, then the three goals start the coin round
        Pilot.await("tally", 10000, () -> GameView.soundEnabled);
        Pilot.pressUntil(Phone.SELECT, "coin round", () -> RoundController.active);
        assertEquals(3, SaveGame.grid[0] >> 8);
    }

    @Test
    public void d_threeMissedCoinsEndTheCoinRound() {
        Pilot pilot = Pilot.start(Pilot.AVOID_ITEMS);
        try {
            Pilot.await("third strike", 40000, () -> RoundController.strikes >= 3);
        } finally {
            pilot.finish();
        }
        // the round's closing dialogue (scene 17)
        Pilot.await("closing dialogue", 10000, () -> "金币环节\n结束了。".equals(GameView.dialogText));
        Pilot.pressUntil(Phone.SELECT, "map", () -> !RoundController.active && GameLevels.mapImage != null && GameView.dialogText == null);
    }

    @Test
    public void e_theStarsUnlockTheNextLevelsAndTheMapOpensOnTheNewOne() {
        for (int level = 1; level <= 3; level++) {
            assertFalse(GameLevels.isLocked(level));
        }
        assertTrue(GameLevels.isLocked(4));
        assertEquals(3, SaveGame.selection);
        // the cursor stands on level 2 now (index 1): select opens its intro
        Phone.press(Phone.SELECT);
        Pilot.await("level 2 intro", 10000, () -> GameView.currentSpeaker == 1);
        assertEquals(1, PickerScreen.levelIndex);
        Phone.press(Phone.SOFT_LEFT);
        Pilot.await("map", 10000, () -> GameView.currentSpeaker == 0 && GameLevels.mapImage != null);
    }

    @Test
    public void f_aPowerUpFallsFromItsBlockAndActsWhenCaught() {
        // level 4 (index 3) hides the larger-paddle power-up (item 8, power-up 6) at column 5, row 3
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.SELECT);
        Pilot.await("level 4 intro", 10000, () -> GameView.currentSpeaker == 1 && PickerScreen.levelIndex == 3);
        Phone.press(Phone.SELECT);
        Pilot.await("note", 5000, () -> SmsSender.state == 5);
        Phone.press(Phone.SELECT);
        Pilot.await("board", 15000, () -> Game.inGame && PuzzleBoard.cells != null && PuzzleBoard.cells[0][3 * 11 + 5] != 0);
        assertEquals(8, PuzzleBoard.cells[0][3 * 11 + 5] >> 8);
        Pilot pilot = Pilot.start(Pilot.BLOCKS);
        pilot.preferCell = 3 * 11 + 5;
        try {
            Pilot.playUntil("power-up caught", 90000, () -> FallingItems.active[6]);
            // the next frame plays with the larger paddle
            Pilot.await("larger paddle", 5000, () -> PuzzleBoard.paddleHalfWidth == PuzzleBoard.paddleWidths[2]);
        } finally {
            pilot.finish();
        }
    }

    @Test
    public void g_progressBestScoreAndLivesSurviveARestart() {
        // leave the level through its pause menu, to the main menu
        Phone.press(Phone.SOFT_LEFT);
        Pilot.await("pause menu", 10000, () -> MenuData.currentItems == MenuData.listText50);
        Phone.choose(4);
        Pilot.await("main menu", 15000, Phone::onMainMenu);
        short grid0 = SaveGame.grid[0];
        int best = SaveGame.bestScore;
        short lives = Game.lifeCounts[1];
        assertTrue(best > 0);
        assertTrue(lives < 5);

        Pilot.restart();

        assertEquals(grid0, SaveGame.grid[0]);
        assertEquals(3, SaveGame.selection);
        assertFalse(GameLevels.isLocked(3));
        assertTrue(GameLevels.isLocked(4));
        assertEquals(best, SaveGame.bestScore);
        assertEquals(lives, Game.lifeCounts[1]);
        assertEquals(5, Game.lifeCounts[2]);
    }

    /**
     * Plays like a player with the left and right keys, from its own thread: it keeps the paddle
     * under the ball and picks the spot on the paddle that sends the ball to a block (or the genie),
     * catches falling power-ups, or dodges the ball or the falling coins. It only reads the game's
     * state; the helpers below drive the rest of the game with the keys.
     */
    static final class Pilot extends Thread {
        static final int BLOCKS = 1, AVOID_BALL = 2, AVOID_ITEMS = 3, GENIE = 4, PARK = 5;
        final int mode;
        volatile boolean running = true;
        volatile int preferCell = -1;
        /** Where PARK keeps the paddle. */
        volatile int parkX;
        private int held;
        private int aim, aimX = -1000000;
        private long aimTime;

        private Pilot(int mode) {
            this.mode = mode;
            setDaemon(true);
        }

        static Pilot start(int mode) {
            Pilot p = new Pilot(mode);
            p.start();
            return p;
        }

        void finish() {
            running = false;
            try {
                join(2000);
            } catch (InterruptedException e) {
            }
        }

        public void run() {
            while (running) {
                int want = 0;
                try {
                    if (Game.inGame && !Game.waiting && PuzzleBoard.ballState != null) {
                        want = key(target());
                    }
                } catch (RuntimeException e) {
                    // the level's arrays are freed while it ends
                }
                press(want);
                TimerUtil.sleep(8);
            }
            press(0);
        }

        private void press(int want) {
            if (want != held) {
                if (held != 0) {
                    GameView.instance.keyReleased(held);
                }
                if (want != 0) {
                    GameView.instance.keyPressed(want);
                }
                held = want;
            }
        }

        /**
         * Left or right towards the paddle target, releasing in time to stop near it (and the other
         * way round while the flipped-controls power-down acts).
         */
        private static int key(int target) {
            int v = PuzzleBoard.paddleVelocity;
            int rest = target - PuzzleBoard.paddleX - 6 * v;
            boolean flipped = FallingItems.active[15];
            if (rest > 700) {
                return flipped ? Phone.LEFT : Phone.RIGHT;
            }
            if (rest < -700) {
                return flipped ? Phone.RIGHT : Phone.LEFT;
            }
            return 0;
        }

        private int target() {
            if (mode == PARK) {
                return parkX;
            }
            int ball = -1;
            for (int i = 0; i < PuzzleBoard.ballCount; i++) {
                if (PuzzleBoard.ballState[i] != 0 && (ball < 0 || PuzzleBoard.ballY[i] > PuzzleBoard.ballY[ball])) {
                    ball = i;
                }
            }
            int item = lowestItem();
            if (mode == AVOID_ITEMS) {
                return item < 0 ? PuzzleBoard.paddleX : (itemX(item) < 50000 ? 100000 : 0);
            }
            if (ball < 0) {
                return item >= 0 ? itemX(item) : PuzzleBoard.paddleX;
            }
            int landing = landing(ball);
            if (mode == AVOID_BALL) {
                return landing < 50000 ? 100000 : 0;
            }
            if (mode == BLOCKS && item >= 0 && FallingItems.type[item] >= 20) {
                // a power-up is worth more than the ball
                return itemX(item);
            }
            if (PuzzleBoard.ballVelY[ball] < 0) {
                return PuzzleBoard.ballX[ball];
            }
            if (mode == GENIE) {
                int[] aim = genie();
                return aim == null ? landing : landing - offset(landing, aim[0], aim[1]);
            }
            return landing - aimAtBlocks(landing);
        }

        private static int lowestItem() {
            int best = -1;
            for (int i = 0; i < FallingItems.ITEM_COUNT; i++) {
                if (FallingItems.type[i] != 0 && (best < 0 || FallingItems.posY[i] > FallingItems.posY[best])) {
                    best = i;
                }
            }
            return best;
        }

        private static int itemX(int item) {
            return ((FallingItems.posX[item] >> 2) + 4 - 6) * PuzzleBoard.xStep;
        }

        /** Where the ball will cross the paddle's height, walls folded in. */
        private static int landing(int ball) {
            int half = PuzzleBoard.ballHalfSize;
            int vy = PuzzleBoard.ballVelY[ball];
            if (vy <= 0) {
                return PuzzleBoard.ballX[ball];
            }
            long steps = (PuzzleBoard.paddleY - half - PuzzleBoard.ballY[ball]) / (4L * vy) + 1;
            return fold(PuzzleBoard.ballX[ball] + 4L * PuzzleBoard.ballVelX[ball] * steps);
        }

        private static int fold(long x) {
            int half = PuzzleBoard.ballHalfSize;
            long span = 100000 - 2 * half;
            long p = Math.floorMod(x - half, 2 * span);
            return (int) (half + (p > span ? 2 * span - p : p));
        }

        /** The paddle offset whose bounce carries the ball from x to (tx, ty). */
        private static int offset(int x, int tx, int ty) {
            int hw = PuzzleBoard.paddleHalfWidth;
            byte[] curve = PuzzleBoard.bounceCurve;
            long rise = PuzzleBoard.paddleY - ty;
            int best = 0;
            long bestErr = Long.MAX_VALUE;
            for (int o = -hw + 600; o < hw - 600; o += 100) {
                int k = o * curve.length / (2 * hw) + curve.length / 2;
                int vy = 2 * curve[k];
                int vx = 4 * (o * curve.length / hw);
                long err = Math.abs(fold(x + vx * rise / vy) - tx) + Math.abs(o) / 50;
                if (err < bestErr) {
                    bestErr = err;
                    best = o;
                }
            }
            return best;
        }

        /**
         * The paddle offset that sends a ball landing at x to the preferred tile, else to any
         * breakable one, else back down, but not into a fixed tile: the middle of the longest run
         * of offsets with the best outcome, so that a paddle a little off still makes it.
         */
        private int aimAtBlocks(int x) {
            long now = System.currentTimeMillis();
            if (Math.abs(x - aimX) < 300 && now - aimTime < 100) {
                return aim;
            }
            aimX = x;
            aimTime = now;
            int hw = PuzzleBoard.paddleHalfWidth;
            int best = -1, bestStart = 0, bestLength = 0, runScore = -1, runStart = 0;
            for (int o = -hw + 300; o <= hw - 300; o += 100) {
                int cell = firstHit(x, o);
                int tile = cell < 0 ? 0 : PuzzleBoard.cells[0][cell] & 31;
                int score = cell < 0 ? 1 : cell == preferCell ? 3 : PuzzleBoard.isFixedTile(tile) ? 0 : 2;
                if (score != runScore) {
                    runScore = score;
                    runStart = o;
                }
                int length = o - runStart + 100;
                if (score > best || score == best && length > bestLength) {
                    best = score;
                    bestStart = runStart;
                    bestLength = length;
                }
            }
            aim = bestStart + (bestLength - 100) / 2;
            return aim;
        }

        /** The first tile a ball leaving the paddle at x, hit at offset o, would reach, or -1. */
        private static int firstHit(int x, int o) {
            int hw = PuzzleBoard.paddleHalfWidth;
            byte[] curve = PuzzleBoard.bounceCurve;
            short[] layer = PuzzleBoard.cells[0];
            int half = PuzzleBoard.ballHalfSize;
            int vy = -2 * curve[o * curve.length / (2 * hw) + curve.length / 2];
            int vx = 4 * (o * curve.length / hw);
            int bx = x;
            int by = PuzzleBoard.paddleY - half;
            for (int step = 0; step < 2000; step++) {
                bx += 4 * (vx == 0 ? 1 : vx);
                by += 4 * vy;
                if (bx - half < 0 && vx < 0 || bx + half > 100000 && vx > 0) {
                    vx = -vx;
                }
                if (by < 0) {
                    by = 0;
                    vy = -vy;
                }
                if (by > PuzzleBoard.paddleY) {
                    return -1;
                }
                // the ball's top, left, right and bottom points, as PuzzleBoard.bounceOffCells
                int hit = -1;
                for (int j = 0; j < 4; j++) {
                    int cx = (j == 1 ? bx - half : j == 2 ? bx + half : bx) / PuzzleBoard.cellWidth;
                    int cy = (j == 0 ? by - half : j == 3 ? by + half : by) / PuzzleBoard.cellHeight;
                    if (cx >= 0 && cx < 11 && cy < 13 && (layer[cy * 11 + cx] & 31) != 0) {
                        hit = cy * 11 + cx;
                    }
                }
                if (hit >= 0) {
                    return hit;
                }
            }
            return -1;
        }

        private static int[] genie() {
            if (!GenieGame.active || (GenieGame.state != 1 && GenieGame.state != 2)) {
                return null;
            }
            int gx = GenieGame.state == 2 ? GenieGame.targetX : GenieGame.posX;
            int gy = GenieGame.state == 2 ? GenieGame.targetY : GenieGame.posY;
            return new int[] {(gx - 3) * PuzzleBoard.xStep, (gy - 14) * PuzzleBoard.yStep};
        }

        /**
         * Quits through the menu and starts the MIDlet again on the same record stores, as the
         * phone does. What a new start does not know yet is wiped first: the saved progress, the
         * unlocks, the lives and scores, the SMS flags and the loaded assets.
         */
        static void restart() {
            Phone.choose(8);
            await("quit confirmation", 10000, () -> MenuData.currentItems == MenuData.listText54);
            Phone.choose(2);
            await("MIDlet end", 10000, () -> !Phone.midletRunning());

            SaveGame.initGrid(50);
            SaveGame.side1Lives = 0;
            SaveGame.side2Lives = 0;
            GameLevels.levelState = new byte[50];
            for (int i = 9; i < 50; i += 10) {
                GameLevels.levelState[i] = 1;
            }
            GameLevels.firstVisit = true;
            Game.lifeCounts = new short[3];
            Game.score = 0;
            Game.loaded = false;
            SmsSender.active = false;
            SmsSender.paused = false;
            SmsSender.buffer = new byte[SmsSender.buffer.length];
            GameView.quitRequested = false;
            GameView old = GameView.instance;
            ((org.microemu.app.Common) org.microemu.MIDletBridge.getMicroEmulator()).initMIDlet(true);

            await("sound question", 20000, () -> GameView.instance != old && MenuData.currentItems == MenuData.extraItems);
            Phone.press(Phone.DOWN);
            Phone.press(Phone.SELECT);
            await("splash", 20000, () -> Game.splashImage != null && ButtonIcons.statusFlags == 1);
            Phone.press(Phone.SELECT);
            await("main menu", 20000, Phone::onMainMenu);
        }

        /** Holds a key for a while, as a player does to move the paddle. */
        static void hold(int key, int ms) {
            GameView.instance.keyPressed(key);
            TimerUtil.sleep(ms);
            GameView.instance.keyReleased(key);
            TimerUtil.sleep(100);
        }

        /**
         * Waits while playing: launches the ball with select when none is out and clicks through
         * any dialogue that stops the level.
         */
        static void playUntil(String what, long ms, Phone.Condition done) {
            await(what, ms, () -> {
                if (done.holds()) {
                    return true;
                }
                if (PuzzleBoard.cells != null && (!Game.inGame || Game.ballsInPlay == 0 && Game.paddleLives > 0)) {
                    Phone.press(Phone.SELECT);
                }
                return false;
            });
        }

        /**
         * From the main menu, with every level before it won (one star each) and the bonus level
         * itself open, walks the map to that bonus level and picks it.
         */
        static void pickBonusLevelFromSave(int bonus) {
            for (int level = 0; level <= bonus; level++) {
                GameLevels.setLevelCleared(level, true);
                SaveGame.grid[level] = (short) (level < bonus ? 1 << 8 : -1 << 8);
            }
            Phone.choose(0);
            pressUntil(Phone.SELECT, "map", () -> !GameLevels.firstVisit && GameView.dialogText == null);
            for (int step = 0; step < bonus; step++) {
                Phone.press(Phone.RIGHT);
            }
            Phone.press(Phone.SELECT);
            await("level intro", 10000, () -> GameView.currentSpeaker == 1);
        }

        /** Presses the key until the condition holds, checking before each press. */
        static void pressUntil(int key, String what, Phone.Condition c) {
            await(what, 20000, () -> {
                if (c.holds()) {
                    return true;
                }
                Phone.press(key);
                return false;
            });
        }

        static void await(String what, long ms, Phone.Condition c) {
            long end = System.currentTimeMillis() + ms;
            while (!c.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                TimerUtil.sleep(50);
            }
        }
    }
}
