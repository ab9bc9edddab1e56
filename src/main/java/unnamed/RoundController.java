/*
 * Runs one item-dropping round. startRound resets the round state, plays a level, then moves any
 * lives above 5 on the active side to the other side, capped at 5. isGameOver spawns a falling
 * item each time the interval elapses, shortening the interval by 200 down to a floor of 700, and
 * returns true once strikes reaches 3.
 */
package unnamed;

public final class RoundController
{

  public static int score;
  public static int strikes;
  public static boolean active;		// Round active
  public static int interval;		// Time between item slides
  public static long nextEventTime;				// When to slide item

  public static boolean finished;


  // Public methods
  public static final int startRound()
  {
    score = strikes = 0;
    active = true;
    interval = 6000;
    // The first item drops 1500 after the start, then every interval: 6000, 5800, and so on down
    // to 700.
    nextEventTime = TimerUtil.getElapsed() + 1500;

    Game.paddleLives = Game.lifeCounts[Game.activeSide];

    // Run round
    int result = Game.playLevel( 50 );

    Game.inGame = false;
    Game.lifeCounts[Game.activeSide] = Game.paddleLives;

    if( Game.lifeCounts[Game.activeSide] > 5 )
    {
      // Move to other guy
      int player = 1;
      if( Game.activeSide == 1 ) player = 2;

      Game.lifeCounts[player] += (Game.lifeCounts[Game.activeSide] - 5);
      Game.lifeCounts[Game.activeSide] = 5;

      if( Game.lifeCounts[player] > 5 ) Game.lifeCounts[player] = 5;
    }

    finished = false;
    active = false;

    Game.releaseResources();
    return result;
  }

  public static final boolean isGameOver()
  {
    if( nextEventTime < TimerUtil.getElapsed() )
    {
      // Roll item, and slide
      nextEventTime =  TimerUtil.getElapsed() + interval;

      // Spawn item
      int xPos = 6 + ( TimerUtil.nextRandom() % (121 - 5 - 1) );

      FallingItems.spawn( xPos, 37, 1 );
      Game.addBurst( xPos, 37 );

      // Adjust interval
      interval -= 200;
      if( interval < 700 ) interval = 700;
    }

    if( strikes >= 3 )
    {
        ResourceArchive.debugMode = true;
        GameView.runDialog( 17, 1 );
        ResourceArchive.debugMode = false;

        return true;
    }

    return false;
  }

}
