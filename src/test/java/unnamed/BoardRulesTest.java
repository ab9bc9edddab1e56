package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameLevels and PuzzleBoard: goals, level states, what a hit does to each tile, level end. */
public class BoardRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
        SaveGame.initGrid(50);
        GameLevels.loadLevels();
    }

    /** Sets the board of a level up as Game.playLevel does, the appear pattern done at once. */
    private static void play(int level) {
        PuzzleBoard.initGame(11, 115, 133, level);
        PuzzleBoard.resetCells();
        SequencePlayer.setPattern(SequencePlayer.scratch, false);
        PuzzleBoard.syncCells(level, true);
        PuzzleBoard.initMatchQueue();
    }

    /** The cells queued by explosions, in order, with their values. */
    private static String queued() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; PuzzleBoard.matchCells[i] != -1; i++) {
            s.append(PuzzleBoard.matchCells[i]).append(PuzzleBoard.matchValues[i] == -1 ? "* " : " ");
        }
        return s.toString().trim();
    }

    @Test
    public void goalsAreReadPerLevelAndClearingUnlocksOnce() {
        // types 0 and 1 are stored shifted by 7 bits, the others as they are
        assertArrayEquals(new byte[] {3, 2, 3}, GameLevels.levelTypes[0]);
        assertArrayEquals(new short[] {0, 3, 700}, GameLevels.levelValues[0]);
        assertArrayEquals(new byte[] {3, 1, 3}, GameLevels.levelTypes[1]);
        assertArrayEquals(new short[] {0, 2, 1200}, GameLevels.levelValues[1]);
        assertArrayEquals(new short[] {0, 3, 8}, GameLevels.levelValues[9]);

        assertTrue(GameLevels.isLocked(3));
        assertFalse(GameLevels.isPlayable(3));
        GameLevels.setLevelCleared(3, true);
        GameLevels.setLevelCleared(3, true);
        assertFalse(GameLevels.isLocked(3));
        assertEquals(2, GameLevels.levelState[3]);
        assertEquals(-256, SaveGame.grid[3]);
        assertEquals(3, SaveGame.selection);
        // a saved result is kept, and selection only grows
        SaveGame.grid[5] = 2 << 8 | 3;
        GameLevels.setLevelCleared(5, true);
        GameLevels.setLevelCleared(1, true);
        assertEquals(2 << 8 | 3, SaveGame.grid[5]);
        assertEquals(5, SaveGame.selection);
        assertFalse(GameLevels.anyFailedBefore(1));
        assertTrue(GameLevels.anyFailedBefore(2));

        // the bonus levels start in state 1, the only playable one before clearing
        assertTrue(GameLevels.isLocked(9));
        assertTrue(GameLevels.isPlayable(9));
        GameLevels.setLevelCleared(9, true);
        assertTrue(GameLevels.isPlayable(9));
        assertFalse(GameLevels.isLocked(9));

        // re-locking wipes the result; a locked level cannot be re-locked
        GameLevels.setLevelCleared(5, false);
        GameLevels.setLevelCleared(0, false);
        assertTrue(GameLevels.isLocked(5));
        assertEquals(0, SaveGame.grid[5]);
        assertEquals(0, GameLevels.levelState[0]);
        GameLevels.setLevelCleared(50, true);
        assertTrue(GameLevels.isLocked(50));
        assertFalse(GameLevels.isPlayable(-1));
    }

    @Test
    public void aHitBreaksPlainTilesKeepsFixedOnesAndQueuesBlastsInsideTheBoard() {
        play(5);
        short[] board = PuzzleBoard.cells[0];
        assertEquals(9 << 8 | 5, board[16]);
        assertEquals(7, board[27]);
        PuzzleBoard.ballState[0] = 1;
        Game.pendingScore = 0;
        Game.bonusPoints = 0;

        assertTrue(PuzzleBoard.hitCell(0, 12));
        assertEquals(0, board[12]);
        assertEquals(50, Game.pendingScore);
        assertEquals(1, Game.bonusPoints);
        // the same type again is a combo: x2 adds 20
        assertTrue(PuzzleBoard.hitCell(0, 13));
        assertEquals(2, PuzzleBoard.comboStreak);
        assertEquals(120, Game.pendingScore);
        // a bullet scores 100 and another type ends the combo
        assertTrue(PuzzleBoard.hitCell(-2, 25));
        assertEquals(220, Game.pendingScore);
        assertEquals(0, PuzzleBoard.comboStreak);
        // the hidden item drops from its tile (item 9 is falling type 27)
        assertTrue(PuzzleBoard.hitCell(0, 16));
        assertEquals(0, board[16]);
        assertTrue(Arrays.stream(FallingItems.type).anyMatch(t -> t == 27));

        // a fixed tile stays for balls and bullets; a charged ball loses its charge on it
        board[0] = 8;
        int score = Game.pendingScore;
        assertFalse(PuzzleBoard.hitCell(0, 0));
        assertFalse(PuzzleBoard.hitCell(-2, 0));
        PuzzleBoard.ballState[0] = 2;
        PuzzleBoard.ballVelY[0] = -400;
        assertFalse(PuzzleBoard.hitCell(0, 0));
        assertEquals(1, PuzzleBoard.ballState[0]);
        assertEquals(-200, PuzzleBoard.ballVelY[0]);
        assertEquals(8, board[0]);
        assertEquals(score, Game.pendingScore);

        // an explosive tile hit by a ball stays and queues itself and its live neighbours
        assertFalse(PuzzleBoard.hitCell(0, 27));
        assertEquals(7, board[27]);
        assertEquals("27* 15 17 26 28 37 38 39", queued());
        // the queue's own hit on the centre removes it without a new blast
        assertTrue(PuzzleBoard.hitCell(-1, 27));
        assertEquals(0, board[27]);
        assertEquals("27* 15 17 26 28 37 38 39", queued());

        // at the left edge and bottom row no neighbour wraps to the other side or past the board
        PuzzleBoard.initMatchQueue();
        board[143] = 7;
        board[132] = board[133] = board[144] = board[142] = 5;
        PuzzleBoard.hitCell(0, 143);
        assertEquals("143* 132 133 144", queued());
        PuzzleBoard.initMatchQueue();
        board[54] = 7;
        board[53] = board[65] = board[44] = board[55] = 5;
        PuzzleBoard.hitCell(0, 54);
        assertEquals("54* 42 53 65", queued());
        // the top-left cell is queued like any other, and its blast comes in turn
        PuzzleBoard.initMatchQueue();
        PuzzleBoard.initExplodeQueue();
        Arrays.fill(board, (short) 0);
        board[12] = 7;
        board[0] = 5;
        PuzzleBoard.hitCell(0, 12);
        assertEquals("12* 0", queued());
        PuzzleBoard.enqueueExplosion((short) 0, (short) -1);
        assertEquals(0, PuzzleBoard.explodeCells[0]);
    }

    @Test
    public void aLevelEndsWhenOnlyFixedTilesAreLeftAndNoBallFlies() {
        play(0);
        assertFalse(PuzzleBoard.isLevelComplete());
        Arrays.fill(PuzzleBoard.cells[0], (short) 0);
        PuzzleBoard.cells[0][5] = 8;
        assertTrue(PuzzleBoard.isLevelComplete());

        PuzzleBoard.ballState[3] = 1;
        assertFalse(PuzzleBoard.isLevelComplete());
        PuzzleBoard.ballState[3] = 0;
        PuzzleBoard.cells[1][7] = 2;
        assertFalse(PuzzleBoard.isLevelComplete());
        PuzzleBoard.cells[1][7] = 0;
        GenieGame.active = true;
        assertFalse(PuzzleBoard.isLevelComplete());
        GenieGame.active = false;

        // on a bonus level the genie decides
        PuzzleBoard.bonusLevel = true;
        GenieGame.lives = 1;
        GenieGame.gameOver = false;
        assertFalse(PuzzleBoard.isLevelComplete());
        GenieGame.lives = 0;
        Game.paddleLives = 0;
        Game.ballsInPlay = 0;
        assertTrue(PuzzleBoard.isLevelComplete());
    }

    @Test
    public void aBulletFiredAtTheRightWallFliesPastTheBoard() {
        play(0);
        FallingItems.load();
        Arrays.fill(PuzzleBoard.cells[0], (short) 0);
        Arrays.fill(PuzzleBoard.ballState, 0);
        Arrays.fill(PuzzleBoard.shotX, 0);
        for (int row = 1; row < 13; row++) {
            PuzzleBoard.cells[0][row * 11] = 5;
        }
        // the gun fires from the paddle's right edge, which stands at the wall
        FallingItems.active[4] = true;
        PuzzleBoard.shotSide = 1;
        PuzzleBoard.nextShotTime = TimerUtil.getElapsed() - 1;
        PuzzleBoard.paddleX = 100000 - PuzzleBoard.paddleWidths[1];
        PuzzleBoard.updateGame(false, false, false, false);
        assertEquals(100000, PuzzleBoard.shotX[0]);
        FallingItems.active[4] = false;
        for (int i = 0; i < 100 && PuzzleBoard.shotX[0] != 0; i++) {
            PuzzleBoard.updateGame(false, false, false, false);
        }
        assertEquals(0, PuzzleBoard.shotX[0]);
        for (int row = 1; row < 13; row++) {
            assertEquals(5, PuzzleBoard.cells[0][row * 11]);
        }
    }
}
