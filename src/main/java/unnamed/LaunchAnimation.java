/*
 * Moves a large jewel from GenieGame's position to (64, 74) over two seconds while dropping ten
 * coins from it, then may show a ring of jewel icons until a key press. reset must run first,
 * since update does nothing while phase is 0; update is then called each frame and steps phase
 * from 1 to 4, while draw renders the jewel at the interpolated position. update returns true once
 * phase 4 is reached and no icon display is pending.
 */
package unnamed;

public final class LaunchAnimation {
	public static int[] offsets = { 0, 1, 0, -1, -1, 0, 1, 0};
	private static int duration;
	private static int index;
	private static boolean wrapped;
	private static int currentY;
	private static int targetX;
	private static int targetY;
	private static int startX;
	private static int startY;
	private static int currentX;
	private static long now;
	private static int phase;
	private static int stepCount;
	private static long startTime;
	private static int baseX;
	private static int baseY;
	private static int iconCount;
	public static boolean ready;
	private static boolean animating = false;
	private static boolean firstFrame;
	private static int stepInterval;
	public static final boolean update() {
		if (phase != 1) {
			if (phase == 2) {
				initPositions();
				phase = 3;
			} else if (phase == 3) {
				// The first coin is dropped on the first phase 3 frame, which also unpauses the
				// timer and sets the start time that interpolate measures from.
				if (stepCount < 1) {
					TimerUtil.setPaused(false);
					spawnStep();
					stepCount++;
					startTime = TimerUtil.getElapsed();
					lastStepTime = startTime;
				}
				
				// 평행이동 관련 부분
				if( currentX != targetX || currentY != targetY )
					interpolate();
				
				
				now = TimerUtil.getElapsed();
				if (now - lastStepTime > stepInterval
						&& stepCount != 10) {
					spawnStep();
					stepCount++;
					lastStepTime = now;
				}

				// index follows the motion through the first half of Game.blockTypes; once it
				// reaches the end it restarts at 0 and wrapped stops interpolate from moving it.
				if (index >= Game.blockTypes.length / 2) {
					index = 0;
					wrapped = true;
				}
				
				if ( stepCount == 10 ) 
					phase = 4;
			}
		} else {
			if( PuzzleBoard.bonusIndex == 4 )
				animating = true;
			
			if (GameLevels.bigJewelImage == null) {
				GameLevels.bigJewelImage = GameView
						.loadImage("icon_bJewel.png", "");
			}
			
			targetX = 64;
			targetY = 74;
			TimerUtil.setPaused(true);
			phase = 2;
		}

		return (phase == 4 && !animating);
	}

	private static long lastStepTime;

	private static void initPositions() {
		baseX = GenieGame.posX;
		baseY = GenieGame.posY;
		currentX = baseX;
		currentY = baseY;
		startX = currentX;
		startY = currentY;
		ready = true;
	}

	private static void interpolate() {
		now = TimerUtil.getElapsed();
		int elapsed = (int) (now - startTime);
		elapsed = elapsed > duration ? duration : elapsed;
		// Linear over duration: from startX 10 toward 64 at 1000 of 2000 ms gives 10 + 54 * 1000 /
		// 2000 = 37.
		if( currentX != targetX )
			currentX = startX + ((targetX - startX) * elapsed / duration);
		
		if (!wrapped) {
			index = Game.blockTypes.length * elapsed / duration;
			index /= 2;
		}
		
		if( currentY != targetY )
			currentY = startY + ((targetY - startY) * elapsed / duration);
	}

	private static void spawnStep() {
		int x = currentX;
		int y = currentY - 20 - (Game.blockTypes[index] - 15);
		FallingItems.spawn( x, y, 1 );
	}

	public static final void reset() {
		phase = 1;
		stepCount = 0;
		wrapped = false;
		ready = false;
		duration = 2000;
		stepInterval = 300;
		index = 0;
		currentY = currentX = targetX = targetY = startY = startX = 0;
		lastStepTime = 0;
		firstFrame = true;
		iconCount = 0;
	}

	public static final void draw() {
		int x = currentX - 20;
		int y = currentY - 20 - (( Game.blockTypes[index] - 40 ) / 80 );
		
		if (animating) {
			if (phase == 4 && Game.fallingItemCount == 0 ) {
				drawIntroIcons();
			}
		}

		DirtyRects.drawImageRect( GameLevels.bigJewelImage , x, y );
	}

	
	private static void drawIntroIcons() {
		now = TimerUtil.getElapsed();
		if( firstFrame ) {
			startTime = now;
			firstFrame = false;
		}
		
		int x = currentX - 20;
		int y = currentY - 20 - (( Game.blockTypes[index] - 40 ) / 80 );
		
		// offsets holds four x steps then four y steps, so icons sit 20 px above, right of, below
		// and left of the jewel.
		for (int i = 0; i < 4; i++)
			if (i < iconCount)
				DirtyRects.drawImageRect(GameLevels.bigJewelImage, x
						+ (offsets[i] * 20), y + (offsets[i + 4] * 20));
		
		// A new icon appears each second; the fifth count draws nothing more and only enables the
		// key check below.
		if( now > startTime + 1000 && iconCount < 5 ) {
			iconCount++;
			startTime = now;
		}
		
		// Only a fresh press of key bit 1, set now but not last frame, ends the display.
		if (iconCount >= 5 && (GameView.keyState & 1) > 0
				&& (GameView.prevKeyState & 1) == 0) {
			animating = false;
		}

	}
}
