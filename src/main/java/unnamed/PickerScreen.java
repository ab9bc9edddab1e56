/*
 * Shows an end-of-level goal panel and then a score tally. runPicker maps the four reached values
 * onto the level's three goal slots by type code. It animates the shown values toward them through
 * drawPicker each frame, and on a fresh press of key bit 0 records each met goal as a bit in
 * SaveGame.grid[levelIndex]. When phase is 0 and no bonus round is active, it then runs runTally,
 * which counts the score up, draws medals or the jewel from those same grid bits, and on a press
 * hands out lives above 5. levelIndex and titles must be set before runPicker is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class PickerScreen
{
    // Public members
    public static String[] titles;
    public static int levelIndex;

    // Public methods
    public static final int runPicker( int sIndex, int reached0, int reached1, int reached2, int reached3 )
    {
        // Each image loads only while its field is null, so repeated calls reuse it; holderIcon
        // and bigHolderImage are cleared after the tally, so those two load again on the next
        // call.
        if( Game.infoBackground == null )
            Game.infoBackground = GameView.loadImage( "info_bg.png", "" );

        if( GameLevels.medalImages == null )
        {
            GameLevels.medalImages = new Image[3];
            GameLevels.medalImages[ 0 ] = GameView.loadImage( "icon_bronze.png", "" );
            GameLevels.medalImages[ 1 ] = GameView.loadImage( "icon_silver.png", "" );
            GameLevels.medalImages[ 2 ] = GameView.loadImage( "icon_gold.png", "" );
        }

        if( GameLevels.bigHolderImage == null )
            GameLevels.bigHolderImage = GameView.loadImage( "big_holder.png", "" );

        if( GameLevels.bigJewelImage == null )
            GameLevels.bigJewelImage = GameView.loadImage( "icon_bJewel.png", "" );

        if( GameLevels.holderIcon == null )
            GameLevels.holderIcon = GameView.loadImage( "icon_holder.png", "" );


        int goalsMet = 0;
        // The second title line starts empty and has reached3 appended, so with reached3 = 12 it
        // reads "12".
        String[] names = new String[] { titles[ 0 ], ""};
        names[ 1 ] += reached3;

        int[] reached = new int[ 3 ];
        // drawReached holds the values drawn on screen; it starts at 0 and climbs toward reached
        // one step per frame.
        int[] drawReached = new int[ 3 ];

        // valueByType is indexed by type code 0 to 3, and each goal slot b takes the value whose
        // code matches levelTypes[sIndex][b]. With a row {2,0,3}, reached becomes {reached2,
        // reached0, reached3}; a slot whose code is outside 0 to 3 stays 0.
        int[] valueByType = new int[]{ reached0, reached1, reached2, reached3 };
        for( int a = 0; a < 4; a++ )
        {
            for( int b = 0; b < 3; b++ )
                if( GameLevels.levelTypes[ sIndex][ b ] == a )
                    reached[ b ] = valueByType[ a ];
        }

        GameView.resetState();

        for( int a = 0; a < 3; a++ )
        {
            // goalsMet ends between 0 and 3.
            if( reached[a] >= GameLevels.levelValues[sIndex][a] ) goalsMet++;
        }

        // Picks one of 15 consecutive text ids starting at 1441792, chosen by a random value mod
        // 15; the line is shown once the values stop moving.
        String s = TextRenderer.getText( 1441792 + TimerUtil.nextRandom() % 15 );

        Game.screenGraphics.setColor( 0x2b81c1 );
        Game.screenGraphics.setClip( 0, 0, 128, 149 );
        Game.screenGraphics.fillRect( 0, 0, 128, 149 );

        boolean complete = false;
        // In a later phase or on a bonus level the animated panel loop is skipped entirely, so no
        // grid bits are set here.
        if( Game.phase > 0 || PuzzleBoard.bonusLevel )
        {
            complete = true;
        }

        GameView.soundEnabled = false;
        ButtonIcons.statusFlags = 1;

        // Each frame repaints the bottom strip and the panel, advances at most one goal's shown
        // value, and checks for a fresh key press.
        while( !complete )
        {
            TimerUtil.setDelay( 40 );

            Game.screenGraphics.setColor( 0x2b81c1 );
            Game.screenGraphics.setClip( 0, 112, 128, 37 );
            Game.screenGraphics.fillRect( 0, 112, 128, 37 );

            Game.screenGraphics.setClip( 10,14,108,120 );
            drawPicker( names, GameLevels.levelTypes[ sIndex ], GameLevels.levelValues[ sIndex ], drawReached );

            boolean advanced = false;
            for( int a = 0; a < 3 && !advanced; a++ )
            {
                if( reached[a] > drawReached[a] )
                {
                    // Each frame closes 1/15 of the remaining gap, at least 1, and only the first
                    // goal still behind moves; toward 300 from 0 the steps are 20, then 280/15 =
                    // 18, and so on.
                    int step = ( reached[a] - drawReached[a] ) / 15;
                    if( step < 1 ) step = 1;

                    drawReached[a] += step;
                    advanced = true;
                }
            }

            // Runs on every frame once no value moved and the speakers match, so sound 5 (all
            // three goals met) and the random line are requested again on each such frame.
            if( !advanced && GameView.pendingSpeaker == GameView.currentSpeaker )
            {
                if( goalsMet == 3 ) SoundManager.requestPlay( 5, 1 );

                if( GameView.enabled )
                    GameView.showText( s );
            }

            GameView.updateText();

            ButtonIcons.drawButtons();

            GameView.instance.renderFrame();
            GameView.pollKeys();

            // A press counts only when bit 0 is set now but was clear at the previous poll, so
            // holding the key does not repeat it.
            if( ( GameView.keyState & 1 ) > 0 && ( GameView.prevKeyState & 1 ) == 0 )
            {
                // Bits come from the real reached values, so pressing before the animation ends
                // still records every met goal.
                for( int a = 0; a < 3; a++ )
                {
                    if( reached[a] >= GameLevels.levelValues[sIndex][a] )
                        SaveGame.grid[ levelIndex ] |= ( 1 << a );
                }

                complete = true;
            }

            TimerUtil.waitFrame();
        }

        GameView.soundEnabled = true;
        GameView.resetState();
        // The tally counts from score to score + pendingScore and passes paddleLives as the lives
        // to share out.
        if( Game.phase == 0 && !Game.bonusRound )
        {
            runTally( Game.score, Game.score + Game.pendingScore, goalsMet, Game.paddleLives );

            GameLevels.holderIcon = null;
            GameLevels.bigHolderImage = null;
        }

        // The met-goal count is returned only in phase 0 or below or on a bonus level; a later
        // phase returns 0.
        if( Game.phase <= 0 || PuzzleBoard.bonusLevel )
            return goalsMet;
        else
            return 0;
    }


    /**
     * Draws the goal panel; with reached null the targets are shown with every medal. It also sets a
     * goal's grid bit as soon as the animated value reaches its target.
     */
    public static final void drawPicker(
        String[] title, byte[] types, short[] targets, int[] reached )
    {
        if( Game.infoBackground != null )
            Game.screenGraphics.drawImage(Game.infoBackground, 10, 14, 0);

        for (int a = 0; a < 2; a++)
        {
            // Both title lines are drawn at x = -1000, starting at y = 24 and one font height
            // apart.
            TextRenderer.drawShadowText( -1000, 10 + 14 + a * TextRenderer.getFontHeight( 0 ), title[a], 0);
        }

        for( int a = 0; a < 3; a++ )
        {
            if(reached != null && reached[a] >= targets[a])
                SaveGame.grid[ levelIndex ] |= (1 << a);
        }

        // With a font height of 10, iconY = 51 - 14 = 37 and iconSpace = (114 - 37 - 36) / 4 = 10,
        // so the first row sits at 47 and rows are 26 apart.
        int iconY = (10 + 14 + 1 + 3 * TextRenderer.getFontHeight( 0 ) - 4) - 14;
        int iconSpace = (114 - iconY - 36) / 4;

        iconY += iconSpace;

        // Find maximum text length
        String[] valueStr = new String[ 3 ];
        // padChars becomes the longest value string, at least 3; it sets the row width used to
        // centre minX, so longer numbers shift every row left.
        int padChars = 3;
        for (int a = 0; a < 3; a++)
        {
            // Values get a leading '*', so a target of 50 shows as "*50"; on a bonus level each
            // becomes "?".
            if (reached == null) valueStr[a] = '*' + String.valueOf(targets[a]);
            else valueStr[a] = '*' + String.valueOf(reached[a]);

            if (PuzzleBoard.bonusLevel)
                valueStr[a] = "?";

            if (valueStr[a].length() > padChars)
                padChars = valueStr[a].length();
        }

        // With digitWidth 6 and padChars 3, minX = (116 - 6 - 20 - 6 - 18) / 2 = 33.
        int minX = (116 - TimerUtil.digitWidth - 20 - TimerUtil.digitWidth - (padChars * TimerUtil.digitWidth)) / 2;

        if( PuzzleBoard.bonusLevel )
        {
            Game.screenGraphics.drawImage( GameLevels.bigHolderImage, 50 - 11, 60, 0 );

            int grid = SaveGame.grid[ levelIndex ];
            // Only bits from 8 upward of the grid entry lead to the jewel; the goal bits 0 to 2 do
            // not affect this test.
            if( grid >> 8 > 0 )
            {
                Game.screenGraphics.drawImage( GameLevels.bigJewelImage, 44, 64, 0 );
            }
            else
            {
                TextRenderer.drawShadowText(
                        ( 128 - TimerUtil.digitWidth ) / 2,
                        ( 149 - TextRenderer.getFontHeight( 0 ) ) / 2 + 8, "?", 0);
            }
        }
        else
        {
            for( int a = 0; a < 3; a++ )
            {
                // The medal and "=" appear only for met goals, or for every goal when reached is
                // null; the type icon, indexed by types[a], and the value always draw.
                if( reached == null || reached[a] >= targets[a] )
                {
                    Game.screenGraphics.drawImage( GameLevels.medalImages[a], minX, iconY + a * ( iconSpace + 16 ), 0 );
                    TextRenderer.drawShadowText(
                        minX + 12, iconY + a * ( iconSpace + 16 ) + ( ( 16 - TextRenderer.getFontHeight( 0 ) ) / 2 ), "=", 0 );
                }

                Game.screenGraphics.drawImage( Game.reqIcons[ types[a] ], minX + 12 + TimerUtil.digitWidth, iconY + a * ( iconSpace + 16 ) - 2, 0 );
                TextRenderer.drawShadowText(
                    minX + 12 + TimerUtil.digitWidth + 20, iconY + a * ( iconSpace + 16 ) + ( ( 16 - TextRenderer.getFontHeight( 0 ) ) / 2 ), valueStr[a], 0 );
            }
        }
    }



    /**
     * Counts the shown score from startScore to endScore: each 20 ms tick adds 123, then 5% of
     * the remaining gap, clamped to endScore. From 0 to 1000 the first tick gives 123 + 877 * 5 /
     * 100 = 166. The loop exits only on a key press.
     */
    private static final void runTally( int startScore, int endScore, int goalsMet, int lives )
    {
        int shownScore;
        long tick = 0;
      String text;
      String screenText;
      text = titles[1];

      screenText = null;
      tick = TimerUtil.getElapsed();

      shownScore = startScore;

      // otherSide is 1 when activeSide is 2, otherwise 2.
      int otherSide = 2;
      if (Game.activeSide == 2) otherSide = 1;

      // The active side's count is capped at 5 and the excess is held in lifeBonus until the
      // player presses; with 7 lives it stores 5 and lifeBonus is 2.
      Game.lifeCounts[Game.activeSide] = (short) (lives > 5 ? 5 : lives);
      int lifeBonus = lives-Game.lifeCounts[Game.activeSide];

      // The button flags and HUD visibility are saved here and restored when the tally returns.
      int oldButtons = ButtonIcons.statusFlags;
      boolean oldVisible = ButtonIcons.hudVisible;

      ButtonIcons.statusFlags = 1;
      ButtonIcons.hudVisible = true;

      if( PuzzleBoard.bonusLevel )
      {
          SoundManager.requestPlay( 5, 1 );
          GameView.soundEnabled = false;
      }

      // The completion message is shown once, only after counting ends, with all three goals met
      // and not on a bonus level.
      boolean messagePending = false;
      if( goalsMet == 3 && !PuzzleBoard.bonusLevel )
          messagePending = true;

      boolean ready = false;
      boolean countFinished = false;
      while( true )
      {
        TimerUtil.setDelay( 40 );

        if( Game.infoBackground == null )
            Game.infoBackground = GameView.loadImage( "info_bg.png", "" );

        Game.screenGraphics.setColor( 0x2b81c1 );
        Game.screenGraphics.setClip( 0, 0, 128, 149 );
        Game.screenGraphics.fillRect( 0, 0, 128, 149 );

        Game.screenGraphics.drawImage( Game.infoBackground, 10, 14, 0 );

        if( !ready )
        {
            long newTick = TimerUtil.getElapsed();
            // Counting advances at most once per 20 units of elapsed time, whatever the frame
            // rate.
            if( newTick >= tick+20 )
            {
                tick = newTick;

                shownScore += 41 * 3;

                int add = ( endScore - shownScore ) * 5 / 100;
                shownScore += add;
                if( shownScore > endScore )
                {
                    shownScore = endScore;
                }
            }

            // Once shownScore equals endScore, counting stops for good; the tick is reset to the
            // finish time.
            if( shownScore == endScore )
            {
                // Finished
                ready = true;
                countFinished = true;
                tick = TimerUtil.getElapsed();
            }
        }

        TextRenderer.drawShadowText(-1000, 10 + 14 + 6, text, 0);

        screenText = Integer.toString( shownScore );
        TextRenderer.drawShadowText(-1000, 17 + TextRenderer.getFontHeight( 0 ) + 14, screenText, 0);

        if( goalsMet >= 0 )
        {
            if( PuzzleBoard.bonusLevel )
            {
                Game.screenGraphics.drawImage( GameLevels.bigHolderImage, 64 - GameLevels.bigHolderImage.getWidth() / 2, 72, 0 );

                int grid = SaveGame.grid[levelIndex];
                if( grid >> 8 > 0 )
                {
                    Game.screenGraphics.drawImage( GameLevels.bigJewelImage, 39 + GameLevels.jewelOffsetX, 46 + GameLevels.jewelOffsetY + 14 + 12, 0 );
                }
            }
            else
            {
                Game.screenGraphics.drawImage( GameLevels.holderIcon, 64 - GameLevels.holderIcon.getWidth() / 2, 72, 0 );

                if( goalsMet >= 0 )
                {
                    for( int a = 0; a < 3; a++ )
                    {
                        // Medals are drawn from the grid bits set by the panel, each tested
                        // against its mask in Game.bitMasks.
                        if( ( SaveGame.grid[levelIndex] & Game.bitMasks[a] ) > 0 )
                        {
                            Game.screenGraphics.drawImage( GameLevels.medalImages[a], 39 + 10 + GameLevels.medalOffsetX[a], 46 + GameLevels.medalOffsetY[a] + 14 + 12, 0 );
                        }
                    }
                }
            }
        }

        if( Game.ballImage == null )
        {
            // debugMode is switched off only around each of these loads and set back to true
            // afterwards.
            ResourceArchive.debugMode = false;
            Game.ballImage = GameView.loadImage( "ball.png", "" );
            ResourceArchive.debugMode = true;
        }

        if( Game.redBallImage == null )
        {
            ResourceArchive.debugMode = false;
            Game.redBallImage = GameView.loadImage( "ballred.png", "" );
            ResourceArchive.debugMode = true;
        }

        GameView.pollKeys();

        if( ( GameView.keyState & 1 ) > 0 && ( GameView.prevKeyState & 1 ) == 0 )
        {
            // Add the rest
            byte add = (byte)lifeBonus;

            // Deferred lives fill the active side to 5 first, then the other side to 5; any
            // remainder is dropped, so lifeBonus 3 with the other side at 4 gives it 1 and loses
            // 2.
            while( add != 0 && Game.lifeCounts[ Game.activeSide ] != 5 ) { add--; Game.lifeCounts[ Game.activeSide ]++; }
            while( add != 0 && Game.lifeCounts[ otherSide ] != 5 ) { add--; Game.lifeCounts[ otherSide ]++; }

            GameView.resetState();
            GameView.soundEnabled = true;
            ButtonIcons.statusFlags = oldButtons;
            ButtonIcons.hudVisible = oldVisible;

            // finished is set only when all three goals were met on a normal level; startRound
            // clears it again.
            if( goalsMet == 3 && !PuzzleBoard.bonusLevel )
                RoundController.finished = true;

            return;
        }

        // The message waits until updateText returns 0, counting has finished and the message is
        // still pending.
        if( GameView.updateText() == 0 && countFinished && messagePending )
        {
            if( GameView.enabled )
                GameView.showText( TextRenderer.getText( 0x40000 ) );

            messagePending = false;
        }

        if( GameView.currentSpeaker != 0 )
            drawBallCounters( GameView.currentSpeaker );

        ButtonIcons.drawButtons();

        GameView.instance.renderFrame();
        TimerUtil.waitFrame();
      }
    }

    /**
     * Draws a ball box with one ball per life: for speaker 1 on the left, growing right from x =
     * 4, or for speaker 2 on the right, growing left from x = 117; nothing is drawn unless
     * bubbleShown is set.
     */
    private static void drawBallCounters( int iSpeaker )
    {
        GameLevels.loadCoreImages();
        if( GameView.bubbleShown && iSpeaker == 1 )
        {
            Game.screenGraphics.drawImage( GameLevels.ballboxImage, 2, 100, 0 );
            for( int a = 0; a < Game.lifeCounts[1]; a++ )
            {
                Game.screenGraphics.drawImage( Game.ballImage, 4 + a * 8, 102, 0 );
            }
        }
        else if( GameView.bubbleShown && iSpeaker == 2 )
        {
            Game.screenGraphics.drawImage( GameLevels.ballboxImage, 84, 100, 0 );
            for( int a = 0; a < Game.lifeCounts[2]; a++ )
            {
                Game.screenGraphics.drawImage( Game.ballImage, 125 - ( a + 1 ) * 8, 102, 0 );
            }
        }
    }

}
