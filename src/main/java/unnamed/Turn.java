/*
 * Runs one player's turn: beginTurn resets the shared counters and spawn schedule, passes the
 * player's lives to GameController.playLevel as ballsLeft, and writes the remainder back with
 * spill-over. updateTimeout spawns an effect whenever the schedule has passed and reports once
 * hitCount reaches 3.
 */
package unnamed;

public final class Turn {
   public static int moveCount;
   public static int hitCount;
   public static boolean ready;
   public static int interval;
   public static long nextTick;
   public static boolean paused;

   public static final int beginTurn() {
      moveCount = 0;
      hitCount = 0;
      ready = true;
      interval = 4000;
      nextTick = Timer.getElapsed() + 1500L;
      GameController.ballsLeft = GameController.lives[GameController.playerMode];
      int result = GameController.playLevel(50);
      GameController.inGame = false;
      GameController.lives[GameController.playerMode] = GameController.ballsLeft;
      // lives above five spill over to the other player, also capped at five
      if(GameController.lives[GameController.playerMode] > 5) {
         int other;
         if((other = 1) == GameController.playerMode) {
            other = 2;
         }

         // For example 8 lives against the other's 4 give the other 7, capped to 5, and the
         // current player 5.
         GameController.lives[other] += GameController.lives[GameController.playerMode] - 5;
         GameController.lives[GameController.playerMode] = 5;
         if(GameController.lives[other] > 5) {
            GameController.lives[other] = 5;
         }
      }

      paused = false;
      ready = false;
      return result;
   }

   public static final boolean updateTimeout() {
      // spawn at a random column; the delay shrinks down to 700 ms
      if(nextTick < Timer.getElapsed()) {
         nextTick = Timer.getElapsed() + (long)interval;
         int x = 9 + Timer.nextRandom() % 157;
         int unused = 0;
         EffectSpawner.spawn(x, 55, 1);
         GameController.spawnEffect(x, 55);
         // Falling by 200 from 4000, the interval reaches the 700 floor on the 17th spawn.
         interval -= 200;
         if(interval < 700) {
            interval = 700;
         }
      }

      if(hitCount >= 3) {
         GameCanvas.runMenu(17, 1);
         return true;
      } else {
         return false;
      }
   }
}
