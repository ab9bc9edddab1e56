package unnamed;

/**
 * Tracks the current round's score, misses, and timing.
 */
  public final class RoundState {

    /** Running total for the current round, reset via {@link #startRound()}. */
    public static int roundScore;

    /** Number of misses accumulated this round; ending = 3. */
    public static int missCount;

    /** Whether the round is currently in progress. */
    public static boolean roundActive;

    /** Delay between ball spawns; decreases as round progresses. */
    public static int spawnDelay;

    /** Time at which to spawn the next ball. */
    public static long nextSpawnTime;

    public static boolean paused;

    /**
     * Starts a new round: resets score, misses, and the ball spawner,
     * plays the round and returns the result of {@link Level#playRound}.
     */
    public static final int startRound() {
        roundScore = 0;
        missCount = 0;
        roundActive = true;

        spawnDelay = 6000;
        nextSpawnTime = SysUtil.getElapsedTime() + 1500L;
        int result;
        // The current side's balls go in through pendingBalls. Afterwards, anything above 5 moves
        // to the other side, which is capped at 5. For example, 8 and 4 become 5 and 5.
        Level.pendingBalls = Level.ballCounts[Level.currentSide];
        result = Level.playRound(50);

        Level.resultPending = false;
        Level.ballCounts[Level.currentSide] = Level.pendingBalls;
        if (Level.ballCounts[Level.currentSide] > 5) {
            int otherSide = 1;
            if (Level.currentSide == otherSide) otherSide = 2;
            Level.ballCounts[otherSide] += Level.ballCounts[Level.currentSide] - 5;
            Level.ballCounts[Level.currentSide] = 5;
            if (Level.ballCounts[otherSide] > 5) Level.ballCounts[otherSide] = 5;
        }

        paused = false;
        roundActive = false;


        Level.resetBoard();

        return result;
    }

    /**
     * Spawns balls on a timer and plays the lose scene once three misses are reached.
     *
     * @return   
     *   {@code true} if the round ended (miss limit reached).
     */
    public static final boolean checkRoundEnd() {
        // The first spawn comes 1500 ms after the round starts. The delay then starts at 6000 ms
        // and drops 200 ms per spawn, reaching its 700 ms floor on the 27th spawn.
        if (nextSpawnTime < SysUtil.getElapsedTime()) {
            nextSpawnTime = SysUtil.getElapsedTime() + spawnDelay;

            // Gives x in 9..165 when nextRandom is non-negative.
            int ballX = (9 + (SysUtil.nextRandom() % 157));

            EffectSpawner.spawnEffect(ballX, 51,  1);

            Level.spawnBall(ballX, 51);

            spawnDelay -= 200;
            if (spawnDelay < 700) spawnDelay = 700;
        }

        // Three misses end the round; the lose scene plays with loading blocked.
        if (missCount >= 3) {
            //Round lost
            LoadFlags.loadingBlocked = true;
            GameView.playScene(17, 1);
            LoadFlags.loadingBlocked = false;

            return true;
        }

        return false;
    }
}
