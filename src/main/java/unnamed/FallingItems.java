/*
 * Keeps a fixed pool of up to 20 falling pickups, coins and power-up capsules, in parallel arrays,
 * moves and draws them each frame and resolves catches against the paddle. spawn claims the first
 * slot whose type is 0, updateItems advances, draws and retires items and returns how many are
 * still falling, and a capsule catch calls activatePowerUp. Power-up state lives in active and
 * expireTimes, indexed by power-up number and created by load, so load must run before reset,
 * activatePowerUp or updateItems. Positions are kept in quarter pixels and speeds in hundredths of
 * that unit per frame.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class FallingItems {
	/**
	 * Slot count for the item pool; every per-item array has this length, and a type of 0 marks a
	 * free slot.
	 */
	public static final int ITEM_COUNT = 20;
	public static Image[] images;
	public static int[] speedX = new int[ITEM_COUNT];
	public static int[] speedY = new int[ITEM_COUNT];
	public static int[] posX = new int[ITEM_COUNT];
	public static int[] posY = new int[ITEM_COUNT];
	/**
	 * Item kind: 0 free, 1 to 6 a coin on its current animation frame, 20 and above a power-up
	 * whose number is type minus 20.
	 */
	public static int[] type = new int[ITEM_COUNT];
	/**
	 * Paddle bounces taken by a coin, which in a round must reach 2 before the coin is collected.
	 */
	public static int[] bounces = new int[ITEM_COUNT];
	public static boolean[] active;
	/**
	 * Elapsed time at which updateItems clears each power-up flag.
	 */
	public static long[] expireTimes;
	/**
	 * Active time in milliseconds per power-up number, copied into expireTimes on a catch; 9999999
	 * keeps a flag set until reset or its own case in activatePowerUp clears it.
	 */
	public static int[] durations = { 9999999, 9999999, 12000, 15000, 8000,
			9999999, 9999999, 9999999, 9999999, 9999999, 2000, 9999999, 9999999,
			8000, 9999999, 5000, 9999999, 15000, 10000 };
	public static String[] textLines;
	public static Image bulletImage;

	public static final void load() {
		active = new boolean[19];
		expireTimes = new long[19];
		TextRenderer.loadTextLines(24, -1);
		// The text lines are read only once; clearing TextRenderer.lines afterwards makes getText
		// reload from the archive instead of indexing this scene's array.
		if (textLines == null) {
			textLines = TextRenderer.loadTextLines(24, -1);
			TextRenderer.lines = null;
		}
		ResourceArchive.debugMode = true;
		bulletImage = GameView.loadImage("bullet.png", "");
		// Slots 0 to 5 hold the coin frames and 21 to 38 the capsules; updateItems uses
		// images[type - 1] for coins and images[type] for capsules.
		images = new Image[39];
		images[21] = GameView.loadImage("pup_quick.png", "");
		images[22] = GameView.loadImage("pup_sticky.png", "");
		images[24] = GameView.loadImage("pup_mg.png", "");
		images[25] = GameView.loadImage("pup_slowb.png", "");
		images[26] = GameView.loadImage("pup_larger.png", "");
		images[27] = GameView.loadImage("pup_xball.png", "");
		images[28] = GameView.loadImage("pup_safety.png", "");
		images[29] = GameView.loadImage("pup_mball.png", "");
		images[30] = GameView.loadImage("pd_freeze.png", "");
		images[31] = GameView.loadImage("pd_slowerp.png", "");
		images[32] = GameView.loadImage("pd_fasterb.png", "");
		images[33] = GameView.loadImage("pd_invisible.png", "");
		images[34] = GameView.loadImage("pd_thief.png", "");
		images[35] = GameView.loadImage("pd_flipC.png", "");
		images[36] = GameView.loadImage("pd_smlpaddle.png", "");
		images[37] = GameView.loadImage("pd_seasick.png", "");
		images[38] = GameView.loadImage("pd_crazyb.png", "");
		for (int i = 0; i < 6; i++) {
			images[i] = GameView
					.loadImage("coin_" + i + ".png", "");
		}
		ResourceArchive.debugMode = false;
	}

	public static final void spawn(int x, int y, int t) {
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (type[i] != 0)
				continue;
			// Pixel coordinates become quarter pixels. With a random value of 3, speedY is 140 *
			// -13 = -1820, so the item starts by rising.
			posX[i] = x << 2;
			posY[i] = y << 2;
			speedY[i] = 140 * (-10 - TimerUtil.nextRandom() % 5);
			speedX[i] = 140 * (TimerUtil.nextRandom() % 10 - 5);
			type[i] = t;
			// Power-up numbers are shifted past the coin range, so t = 3 becomes type 21 and, once
			// caught, power-up 1.
			if (type[i] > 1)
				type[i] += 18;
			bounces[i] = 0;
			break;
		}
	}

	public static final void activatePowerUp(int powerUp) {
		// The flag is set first; cases below with an immediate effect clear it again, while the
		// rest stay set until updateItems sees expireTimes pass.
		active[powerUp] = true;
		if (powerUp < 10)
			SoundManager.requestPlay(0, 1);
		else
			SoundManager.requestPlay(0, 1);
		switch (powerUp) {
		case 1:
			active[1] = false;
			// This case and case 11 keep difficulty between 0 and 4.
			if (PuzzleBoard.difficulty < 4)
				PuzzleBoard.difficulty++;
			break;
		case 3:
			ProgressChart.resetTimer();
			break;
		case 5:
			active[5] = false;
			PuzzleBoard.decelerateBalls();
			break;
		case 6:
		case 16:
			// Power-ups 6 and 16 cancel each other: catching one while the other is set clears
			// both.
			if (active[16] && active[6]) {
				active[16] = false;
				active[6] = false;
			}
			break;
		case 7:
			Game.paddleLives++;
			active[7] = false;
			break;
		case 9:
			Game.powerMode = true;
			Game.powerTimer = 30;
			Game.ammo = 5;
			active[9] = false;
			break;
		case 11:
			active[11] = false;
			if (PuzzleBoard.difficulty > 0)
				PuzzleBoard.difficulty--;
			break;
		case 12:
			active[12] = false;
			PuzzleBoard.accelerateBalls();
			break;
		case 14:
			active[14] = false;
			Game.ballsLeft -= 4;
			if (Game.ballsLeft < 0)
				Game.ballsLeft = 0;
			break;
		}

	}

	public static final void reset() {
		for (int i = 0; i < active.length; i++) {
			active[i] = false;
			expireTimes[i] = 0;
		}
		// Difficulty returns to 2, the middle of the 0 to 4 range that activatePowerUp keeps.
		PuzzleBoard.difficulty = 2;
		Game.ammo = 0;
		Game.powerMode = false;
	}

	public static final int updateItems() {
		int numFalling = 0;
		long now = TimerUtil.getElapsed();
		for (int i = 0; i < active.length; i++) {
			// Timed flags are cleared first, so an expired power-up no longer counts for the rest
			// of this frame.
			if (active[i] && now > expireTimes[i])
				active[i] = false;
		}

		// draw falling items
		Image img = null;
		for (int i = 0; i < ITEM_COUNT; i++) {
			if (type[i] <= 0)
				continue;
			// Only types below 28 count toward the return value.
			if (type[i] < 28)
				numFalling++;
			// Coins 1 to 6 map to frames images[0..5]; capsules use their own type as the index.
			img = type[i] > 10 ? images[type[i]] : images[type[i] - 1];
			int x = posX[i] >> 2;
			int y = posY[i] >> 2;

			// bouncing off walls
			if (x < 6) {
				x = 6;
				speedX[i] = -speedX[i];
			}
			// Clamping changes only this frame's drawn and tested x; posX keeps moving with the
			// reversed speed.
			if (x > 121 - img.getWidth()) {
				x = 121 - img.getWidth();
				speedX[i] = -speedX[i];
			}

			// falling / moving due to speed
			if (!TimerUtil.isPaused()) {
				// Movement happens only while the timer runs, yet the gravity step below adds 140
				// per frame even while paused, until speedY reaches 1400, or 2240 during a round.
				posX[i] += speedX[i] / 100;
				// Fast upward motion is capped at 22 quarter pixels per frame.
				if(speedY[i] < -2240)
					posY[i] -= 22;
				else 
					posY[i] += speedY[i] / 100;
			}

			// drag
			if (speedY[i] > 1260) {
				// Once falling fast, the item loses 140 of horizontal speed on every odd tick;
				// every speed set here is a multiple of 140, so it stops exactly at 0.
				if ((Game.tickCount & 1) == 1 && !TimerUtil.isPaused()) {
					if (speedX[i] > 0)
						speedX[i] -= 140;
					if (speedX[i] < 0)
						speedX[i] += 140;
				}
			}

			// gravity
			if (speedY[i] < 1400 || speedY[i] < 2240 && RoundController.active)
				speedY[i] += 140;

			
			// draw
			DirtyRects.drawImageRect(img, x, y);
			// Overlap test against the paddle. The paddle x is its center, with half its
			// width on each side.
			if (y + img.getHeight() > 17 + PuzzleBoard.getPaddlePixelY()
					&& y < 17 + PuzzleBoard.getPaddlePixelY()
							+ PuzzleBoard.getCatchPixelMargin()
					&& x < 6 + PuzzleBoard.getPaddlePixelX()
							+ PuzzleBoard.getPaddlePixelWidth() / 2
					&& x + img.getWidth() > 6 + PuzzleBoard.getPaddlePixelX()
							- PuzzleBoard.getPaddlePixelWidth() / 2) {

				// paddle hit
				if (type[i] >= 20) {
					// A capsule catch shows its hint for 1.5 seconds and starts its timer before
					// activatePowerUp, whose immediate cases may clear the flag at once.
					Game.hintIndex = type[i] - 20;
					Game.hintEndTime = now + 1500;
					expireTimes[Game.hintIndex] = now
							+ durations[Game.hintIndex];
					activatePowerUp(type[i] - 20);
					Game.addBurst(x, y);
					type[i] = 0;
				} else if (type[i] < 20) {
					// In a round a coin bounces twice before it counts. The first bounce sets speedY
					// to -3640 and the second to -1820.
					if (!RoundController.active || bounces[i] >= 2) {
						// A collected coin is worth 100 points and one more ball; in a round every
						// fifth coin also grants a paddle life and shows hint 7.
						Game.addPopup("100", x, y);
						Game.pendingScore += 100;
						Game.ballsLeft++;
						SaveGame.level++;
						if (RoundController.active) {
							RoundController.score++;
							if (RoundController.score % 5 == 0) {
								Game.paddleLives++;
								Game.hintIndex = 7;
								Game.hintEndTime = TimerUtil.getElapsed() + 2000;
							}
						}
						SoundManager.requestPlay(0, 1);
						Game.addBurst(x, y);
						type[i] = 0;
					} else {
						bounces[i]++;
						speedY[i] = -(3 - bounces[i]) * 1820;
						// The coin is put back on the paddle's top edge so the next bounce starts
						// from there.
						posY[i] = ((17 + PuzzleBoard.getPaddlePixelY() - img
								.getHeight()) << 2);
						// Rebound grows with distance from the paddle centre: an item centred 10
						// px right of a 40 px paddle gets 140 * (300 / 40) = 140 * 7 = 980, moving
						// right.
						speedX[i] = 140
								* (-((6 + PuzzleBoard.getPaddlePixelX() - (x + img
										.getWidth() / 2)) * 30) / PuzzleBoard
										.getPaddlePixelWidth());
					}
				}

			}

			// Any item below y 149 leaves the pool; in a round each such miss counts as a strike.
			if (y > 149) {
				if (RoundController.active)
					RoundController.strikes++;
				type[i] = 0;
			}

			// Coin types cycle 1 to 6 on each unpaused frame, stepping the coin through its six
			// frames.
			if (type[i] != 0 && type[i] < 10) {
				if (!TimerUtil.isPaused()) {
					type[i]++;
					if (type[i] > 6) {
						type[i] = 1;
					}

				}
			}
		}

		return numFalling;
	}
}
