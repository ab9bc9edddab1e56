/*
 * Shows the end-of-level result screen and then a score count-up screen, both drawn into the
 * 176×204 area of Level.graphics. runBonusScreen loads any missing images, picks three of the four
 * level statistics through Scroller.slotIndex and compares them with Scroller.thresholds. It
 * counts them up on screen through drawResultRows until a rising edge on key bit 1, setting one
 * SaveData.flags bit per reached threshold. animateScoreCounter then counts the score up and
 * spreads balls above five over both sides. infoLines (indexes 0 and 1) and levelIndex must be set
 * before runBonusScreen is called.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class LevelResultScreen 
{
	public static String[] infoLines;

	public static int levelIndex;

	public static final int runBonusScreen(int ballLimit, int shotCount, int goldCount, int hitCount, int scoreValue)
	{
		int i, scoreBeforeCountup;

		if (Level.bgImage == null) Level.bgImage = GameView.loadImage("info_bg.png", "");
		if (Scroller.medalImages == null) 
		{
			Scroller.medalImages = new Image[3];
			Scroller.medalImages[0] = GameView.loadImage("icon_bronze.png", "");
			Scroller.medalImages[1] = GameView.loadImage("icon_silver.png", "");
			Scroller.medalImages[2] = GameView.loadImage("icon_gold.png", "");
		}
		if (Scroller.bigHolderImage == null) Scroller.bigHolderImage = GameView.loadImage("big_holder.png", "");
		if (Scroller.jewelImage == null) Scroller.jewelImage = GameView.loadImage("icon_bJewel.png", "");
		if (Scroller.holderImage == null) Scroller.holderImage = GameView.loadImage("icon_holder.png", "");
		
		String[] strings = {infoLines[0], ""};
		strings[1] += scoreValue;

		int values[] = new int[3];
		int[] data = {shotCount, goldCount, hitCount, scoreValue};

		int value[] = new int[3];
		// Row m shows statistic k when slotIndex[ballLimit][m] == k; e.g. a row {2,0,3} gives
		// value = {hitCount, shotCount, scoreValue}.
		for (int k = 0; k < 4; k++)
		  for (int m = 0; m < 3; m++)
		    if (Scroller.slotIndex[ballLimit][m] == k) value[m] = data[k];

		int starsEarned = 0;
			   
		GameView.resetDialog();

		for (int ii=0; ii<3; ii++) 
		{
			if (value[ii] >= Scroller.thresholds[ballLimit][ii]) starsEarned++;
		}

		String achievMsg;
		int achievIndex = SysUtil.nextRandom()%15;
		achievMsg = Dialogue.getText(0x160000 + achievIndex);

		Level.graphics.setColor(43, 129, 193);
		Level.graphics.setClip(0, 0, 176, 204);
		Level.graphics.fillRect(0, 0, 176, 204);

		boolean completed = false;

		// With a positive resultMode or hiddenStats the counting loop is skipped entirely, so no
		// flags are set there.
		if (Level.resultMode > 0 || AnimTables.hiddenStats) completed = true;

		GameView.sfxEnabled = false;

		HudIcons.hudState = 1;
		while (!completed)
		{
			SysUtil.setFrameDelay(40);

			Level.graphics.setColor(43, 129, 193);
			Level.graphics.setClip(0, 142, 176, 62);//clear dialog icons
			Level.graphics.fillRect(0, 142, 176, 62);

			Level.graphics.setClip(13, 5, 149, 193);
			drawResultRows(strings, Scroller.slotIndex[ballLimit], Scroller.thresholds[ballLimit], values);

			// count the displayed values up towards the reached ones, one row at a time
			boolean valueUpdated = false;
			// Only the first row still below its target advances each frame, so rows fill one
			// after another.
			for (i = 0; i < 3 && !valueUpdated; i++) 
			{
				if (value[i] > values[i]) 
				{
					// Steps by a fifteenth of the remaining gap, at least 1: a target of 300 from
					// 0 shows 20, then 38, and ends in steps of 1.
					int diff = (value[i] - values[i]) / 15;
					if (diff < 1) diff = 1;
					values[i] += diff;
					valueUpdated = true;
				}
			}
			// Runs only once every row has reached its target.
			if (!valueUpdated && GameView.pendingSpeaker == GameView.currentSpeaker) 
			{
				if (starsEarned == 3) ScreenLoader.playCue(5, 1);
				if (((GameView.dialogEnabled)))  GameView.showDialog(achievMsg);
			}

			GameView.updateDialog();

			HudIcons.drawControls();
			GameView.instance.flushFrame();
			GameView.advanceKeys();

			// Acts only on the frame the key goes down, so a held key does not skip the next
			// screen too.
			if ((GameView.keysDown & 1) > 0 && (GameView.prevKeysDown & 1) == 0) 
			{
				for (i = 0; i < 3; i++)
					if (value[i] >= Scroller.thresholds[ballLimit][i])
						SaveData.flags[levelIndex] |= (short)(1 << i);
				
				completed = true;
			} 

			SysUtil.waitFrame();
		}

		GameView.sfxEnabled = true;
		GameView.resetDialog();

		// The count-up runs only in resultMode 0 and when skipResult is off; it starts at
		// slideStart and ends slideLength higher.
		if ((Level.resultMode == 0) && (!Level.skipResult)) 
		{
			scoreBeforeCountup = Level.slideStart;
			animateScoreCounter(Level.slideStart, scoreBeforeCountup + Level.slideLength, starsEarned, Level.pendingBalls);
			// The holder images are dropped after the count-up; the null checks above reload them
			// on the next call.
			Scroller.holderImage = null;
			Scroller.bigHolderImage = null;
		}

		// A positive resultMode reports 0 stars unless hiddenStats is set.
		if (Level.resultMode > 0 && !AnimTables.hiddenStats) return 0;
		else return starsEarned;
	}

	public static final void drawResultRows(String[] rowText, byte icons[], short thresholds[], int value[])
	{
		int ww = 156;
		int x = 13;

		if (Level.bgImage != null)  Level.graphics.drawImage(Level.bgImage, x, 5, 0);

		int y = 23;
		int rowH = Dialogue.textHeight(0);
		for (int i = 0;  i < 2; i++) 
		{
			Dialogue.drawText(-1000, y, rowText[i], 0);
			y += rowH;
		}


		// Called with the counted-up values, so a flag bit is set as soon as the displayed number
		// reaches its threshold.
		if (value != null)
		{
			for (int i = 0; i < 3; i++) 
			{
				if (value[i] >= thresholds[i]) SaveData.flags[levelIndex] |= (short)(1 << i);
			}
		}

		// With rowH 12 this gives listY 45, rowSpace (164-45-60)/4 = 14 and a final listY of 59,
		// so rows start at 59, 93 and 127.
		int listY = 23 + 3 * rowH - 14;
		int rowSpace = (164 - listY - 60) / 4;
		listY += rowSpace;

		String[] numbers = new String[3];
		// Starting at 3 keeps the row layout at least three characters wide for short numbers.
		int lastNumLen = 3;

		for (int i = 0; i < 3; i++) 
		{
			if (value == null) numbers[i] = "*" + thresholds[i];
			else numbers[i] = "*" + value[i];
			if (AnimTables.hiddenStats) numbers[i] = "?";
			if (numbers[i].length() > lastNumLen) lastNumLen = numbers[i].length();
		}

		// Centres each row inside the 156-pixel panel; with digitWidth 8 and lastNumLen 4 this is
		// (156-8-20-8-32)/2 = 44.
		int offsetX = (ww - SysUtil.digitWidth - 20 - SysUtil.digitWidth - (lastNumLen * SysUtil.digitWidth)) / 2;

		if (AnimTables.hiddenStats) {
			Level.graphics.drawImage(Scroller.bigHolderImage, 63, 80, 0);
			// Any bit above the low eight shows the jewel; otherwise a centred "?" is drawn.
			if ((SaveData.flags[levelIndex] >> 8) > 0)  
				Level.graphics.drawImage(Scroller.jewelImage, 68, 84, 0);
			else Dialogue.drawText((176-SysUtil.digitWidth)/2, (204-Dialogue.textHeight(0))/2, "?", 0);
		} 
		else 
		{
			for (int i = 0; i < 3; i++) 
			{
				// value is null when thresholds are previewed, so every medal is drawn in that
				// case.
				if (value == null || value[i] >= thresholds[i]) 
				{
					Level.graphics.drawImage(Scroller.medalImages[i], offsetX + 0, listY + i * (rowSpace + 20) + 0, 0);
					Dialogue.drawText(offsetX + 0 + 20, listY + i * (rowSpace + 20) + (20 - rowH) / 2, "=", 0);
				}
				Level.graphics.drawImage(Level.ballSprites[icons[i]], offsetX + 0 + 20 + SysUtil.digitWidth, listY + i * (rowSpace + 20) + 0, 0);
				Dialogue.drawText(offsetX + 0 + 20 + SysUtil.digitWidth + 20, listY + i * (rowSpace + 20) + (20 - rowH) / 2, numbers[i], 0);
			}   
		}
	}

	/**
	 * Never ends on its own: the loop returns only on a key-bit-1 press, after restoring the saved
	 * HUD state and re-enabling sound.
	 */
	private static final void animateScoreCounter(int startScore, int endScore, int numStars, int ballsRemaining)
	{
		boolean countingDone = false;
		boolean valueMoved = false;

		int curVal = startScore;
		int increment = 0;


		String counterTitle = infoLines[1];

		String scoreStr = null;
		int waitTime;
		long lastTime = SysUtil.getElapsedTime();
		long curTime = lastTime;
	
		int onBoardBalls = 0;

		// sidePaused is the side other than currentSide: 1 when the current side is 2, otherwise
		// 2.
		int sidePaused = 2;
		if (Level.currentSide == sidePaused) sidePaused = 1;

		// At most five balls stay on the current side; e.g. 8 balls leaves 5 there and 3 in
		// extraBalls.
		onBoardBalls = (short) (ballsRemaining > 5 ? 5 : ballsRemaining);
		int extraBalls = ballsRemaining - onBoardBalls;
		Level.ballCounts[Level.currentSide] = (short) onBoardBalls;

		int storedHudState = HudIcons.hudState;
		boolean storedHudVisible = HudIcons.hudVisible;
		HudIcons.hudState = 1;
		HudIcons.hudVisible = true;

		if (AnimTables.hiddenStats) 
		{
			ScreenLoader.playCue(5, 1);
			GameView.sfxEnabled = false;
		}

		boolean barAnimAllowed = false;
		// The completion dialog is offered only for three stars outside hiddenStats, and
		// barAnimAllowed clears after one showing.
		if (numStars == 3 && !AnimTables.hiddenStats) barAnimAllowed = true;
		int finalEndVal = endScore;

		do 
		{
			SysUtil.setFrameDelay(40);

			if (Level.bgImage == null) 
			{
				Level.bgImage = GameView.loadImage("info_bg.png", "");
			}

			Level.graphics.setColor(43, 129, 193);
			Level.graphics.setClip(0, 0, 176, 204);
			Level.graphics.fillRect(0, 0, 176, 204);
			Level.graphics.drawImage(Level.bgImage, 13, 5, 0);

			if (!countingDone) 
			{
				curTime = SysUtil.getElapsedTime();
				if (curTime >= lastTime + 20L) 
				{
					lastTime = curTime;
					// Each 20 ms tick adds 123 plus 5% of the remaining gap, clamped to the end;
					// from 0 to 1000 the first tick gives 123 + 43 = 166.
					curVal += 123;
					increment = 5 * (finalEndVal - curVal) / 100;
					curVal += increment;
					if (curVal > finalEndVal) curVal = finalEndVal;
				}
				if (curVal == finalEndVal) 
				{
					countingDone = true;
					valueMoved = true;
					lastTime = SysUtil.getElapsedTime();
				}
			}

			Dialogue.drawText(-1000, 32, counterTitle, 0);
			scoreStr = Integer.toString(curVal);
			Dialogue.drawText(-1000, 27 + Dialogue.textHeight(0) + 5, scoreStr, 0);

			if (numStars >= 0) 
			{
				if (AnimTables.hiddenStats) 
				{
					Level.graphics.drawImage(Scroller.bigHolderImage, 88 - Scroller.bigHolderImage.getWidth() / 2, 79, 0);
					if (SaveData.flags[levelIndex] >> 8 > 0)
						Level.graphics.drawImage(Scroller.jewelImage, 63 + Scroller.jewelOffsetX, 74 + Scroller.jewelOffsetY + 5, 0);
				} 
				else 
				{
					Level.graphics.drawImage(Scroller.holderImage, 88 - Scroller.holderImage.getWidth() / 2, 79, 0);
					if (numStars >= 0) 
					{
						for (int i = 0; i < 3; i++) 
							if ((SaveData.flags[levelIndex] & Level.starMasks[i]) > 0)
								Level.graphics.drawImage(Scroller.medalImages[i], 64 + Scroller.medalOffsetX[i], 74 + Scroller.medalOffsetY[i] + 5, 0);
					}
				}
			}

			if (Level.ballImage == null) 
			{
				// Loading is unblocked only around these two loads and blocked again right after.
				LoadFlags.loadingBlocked = false;
				Level.ballImage = GameView.loadImage("ball.png", "");
				LoadFlags.loadingBlocked = true;
			}
			if (Level.ballRedImage == null) 
			{
				LoadFlags.loadingBlocked = false;
				Level.ballRedImage = GameView.loadImage("ballred.png", "");
				LoadFlags.loadingBlocked = true;
			}

			GameView.advanceKeys();

			if ((GameView.keysDown & 1) > 0 && (GameView.prevKeysDown & 1) == 0)
			{
				// hand the balls above the limit of five to the current side first, then to the other one
				scoreStr = Integer.toString(endScore);
				byte curB = (byte) extraBalls;

				// Extra balls first top the current side up to five, then the other side; any left
				// after both reach five are not placed.
				for (; curB != 0 && Level.ballCounts[Level.currentSide] != 5; curB--) Level.ballCounts[Level.currentSide]++;
				for (; curB != 0 && Level.ballCounts[sidePaused] != 5; curB--) Level.ballCounts[sidePaused]++;

				GameView.resetDialog();
				GameView.sfxEnabled = true;
				HudIcons.hudState = storedHudState;
				HudIcons.hudVisible = storedHudVisible;
				// A three-star finish outside hiddenStats leaves RoundState.paused set for the
				// caller.
				if (numStars == 3 && !AnimTables.hiddenStats) RoundState.paused = true;
				return;
			}

			waitTime = GameView.updateDialog();

			// Waits until the dialog reports no remaining wait time and the counter has finished.
			if (waitTime == 0 && valueMoved && barAnimAllowed)
			{
				barAnimAllowed = false;
				
				if (((GameView.dialogEnabled)))  
					GameView.showDialog(Dialogue.getText(0x040000));
			}

			if (GameView.currentSpeaker != 0) drawBallIndicators(GameView.currentSpeaker);

			HudIcons.drawControls();

			GameView.instance.flushFrame();
			SysUtil.waitFrame();

		} while (true);

	}

	/**
	 * Draws a side marker and one ball image per ball counted for that side, only while
	 * GameView.bubbleShown is set.
	 */
	private static void drawBallIndicators(int activeBorder) 
	{
		Scroller.drawFrame();

		if (GameView.bubbleShown && activeBorder == 1) 
		{
			Level.graphics.drawImage(Scroller.sideMarker, 2, 204 - 30 - 49, 0);
			// Side 1 balls run rightward from x = 5 in 10-pixel steps.
			for (int i = 0; i < Level.ballCounts[1]; i++) 
				Level.graphics.drawImage(Level.ballImage, 5 + i * 10, 128, 0);
		} 
		else 
		if (GameView.bubbleShown && activeBorder == 2) 
		{
			Level.graphics.drawImage(Scroller.sideMarker, 120, 204 - 30 - 49, 0);
			// Side 2 balls run leftward from x = 162, mirroring side 1.
			for (int i = 0; i < Level.ballCounts[2]; i++) 
				Level.graphics.drawImage(Level.ballImage, 172 - (i + 1) * 10, 128, 0);
		} 
	}
}
