/*
 * Runs one round and spawns objects at a speeding-up interval. startRound resets the counters,
 * sets the first spawn for 1.5 s ahead and saves the current player's stars. It then plays the
 * round through Game.play(50), restores those stars and moves any stars above five to the other
 * player. tick spawns a particle and an object at a random x whenever the interval has passed, and
 * it returns true after setting the game state once strikes reaches three.
 */
package unnamed;

public final class RoundTimer {
    public static int elapsed = 0;
    public static int strikes = 0;
    public static boolean active = false;
    public static int interval;
    public static long nextTickTime = 0;
    public static boolean paused = false;

    public static final int startRound() {
        elapsed = 0;
        strikes = 0;
        active = true;
        interval = 4000;
        nextTickTime = Engine.now() + 1500L;
        // The saved stars are written back after play, so the round's value is taken from
        // Game.savedStars.
        Game.savedStars = Game.stars[Game.currentPlayer];
        int value = Game.play(50);
        Game.roundRunning = false;
        Game.stars[Game.currentPlayer] = Game.savedStars;
        // Stars above five go to the other player
        if (Game.stars[Game.currentPlayer] > 5) {
            int otherPlayer = (Game.currentPlayer == 1) ? 2 : 1;
            // For example, current 7 and other 4 give the other player 6, capped to 5, and the
            // current player 5.
            Game.stars[otherPlayer] += Game.stars[Game.currentPlayer] - 5;
            Game.stars[Game.currentPlayer] = 5;
            if (Game.stars[otherPlayer] > 5) Game.stars[otherPlayer] = 5;
        }
        paused = false;
        active = false;
        return value;
    }

    public static final boolean tick() {
        // Spawn at a random x each interval; the interval shrinks down to 700 ms
        if (nextTickTime < Engine.now()) {
            nextTickTime = Engine.now() + interval;
            // x lies in 9..165 when Engine.random() is non-negative.
            int spawnX = 9 + Engine.random() % 157;
            int spawnY = 52;
            int quantity = 1;
            Particles.emit(spawnX, spawnY, quantity);
            Game.spawnAt(spawnX, spawnY);
            // The interval goes 4000, 3800, and so on, reaching 800 after sixteen spawns and then
            // staying at the 700 floor.
            interval -= 200;
            if (interval < 700) interval = 700;
        }
        // Only the strike count is checked here, and tick leaves it unchanged.
        if (strikes >= 3) {
            GameCanvas.setState(17, 1);
            return true;
        }
        return false;
    }
}
