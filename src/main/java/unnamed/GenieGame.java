/*
 * Drives one sprite on the puzzle board as a static state machine. reset prepares it for a level,
 * update advances it on each call using TimerUtil's clock, draw paints it, and checkHit tests a
 * shot position against it. The sprite waits off screen, blinks into view, then switches between
 * turning in place and straight moves to random targets. When it stops at a target it drops a tile
 * into the board cell beneath it, and it spawns falling items while idle or moving. In the bonus
 * level it has lives and a hit only pauses it; otherwise one hit scores and deactivates it. reset
 * must run before update or draw so that frames is loaded.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class GenieGame {
    /**
     * Flipped on every draw call in state 3, so the appearing sprite shows only on alternate
     * frames.
     */
    private static boolean blink;
    /**
     * Milliseconds one move takes from start to target; reset derives it from difficulty in the
     * bonus level.
     */
    public static int moveDuration = 2000;
    /**
     * Images indexed [direction][frame]; row 2 borrows its first and last images from rows 0 and
     * 1.
     */
    public static Image[][] frames;
    public static int frameIndex;
    /**
     * Row of frames to draw: 0 for a move toward smaller x, 1 toward larger x, and 2 while
     * appearing and idle.
     */
    public static int direction;
    /**
     * Added to the 200 ms clock cycle in state 1 so the idle animation starts from the frame the
     * last move ended on.
     */
    public static int angleOffset;
    public static int posX;
    public static int posY;
    /**
     * Start point of the current move, captured when state 1 picks a new target.
     */
    public static int startX;
    public static int startY;
    public static int targetX;
    public static int targetY;
    public static int state;    // 0=off screen, 1=idle, 2=moving to target, 3=appearing, 4=hit
    public static int lives;    // lives remaining during the bonus level
    /**
     * Value written into an empty board cell under the genie when an idle pause ends; 0 drops
     * nothing.
     */
    public static short dropTile;
    /**
     * Row of shotItems to fire from; 0 turns shooting off.
     */
    public static short shotRow;
    public static boolean active;
    public static long nextTime;    // timestamp for next wander step or next lives-decrement
    public static long nextShot;    // time of the next shot
    public static long shotInterval;
    /**
     * Time of the first idle update after reset, used to scale the score of a hit; 0 means not yet
     * set.
     */
    public static long startTime;
    public static boolean gameOver;
    /**
     * Both tables are indexed by PuzzleBoard.difficulty in reset.
     */
    public static byte[] dropTiles = new byte[]{0, 0, 1, 1, 1};
    public static byte[] shotRows = new byte[]{0, 1, 1, 2, 2};
    /**
     * Row 0 is empty. Shots are fired only while shotRow > 0, so the modulo never runs on an
     * empty row.
     */
    public static short[][] shotItems = new short[][]{new short[0], {20, 13, 14, 18}, {17, 12, 19, 15, 18}};
    /**
     * Appearing timer: tick rises by 2 on each update, and countdown falls once tick passes 80.
     */
    public static int countdown;
    public static int tick;

    public static final void loadFrames() {
        ResourceArchive.debugMode = true;
        frames = null;
        frames = new Image[3][];
        frames[0] = new Image[4];
        for (int index = 0; index < 4; index++) {
            frames[0][index] = GameView.loadImage("genie_l_" + index + ".png", "");
        }
        frames[1] = new Image[4];
        for (int index = 0; index < 4; index++) {
            frames[1][index] = GameView.loadImage("genie_r_" + index + ".png", "");
        }
        frames[2] = new Image[4];
        for (int index = 0; index < 2; index++) {
            frames[2][index + 1] = GameView.loadImage("genie_t_" + index + ".png", "");
        }
        // Slots 0 and 3 of row 2 reuse the first images of rows 0 and 1, so the idle turn begins
        // and ends on the two move facings.
        frames[2][0] = frames[0][0];
        frames[2][3] = frames[1][0];
        ResourceArchive.debugMode = false;
    }

    public static final void reset(boolean bonusLevel) {
        gameOver = false;
        lives = 5;
        frameIndex = 0;
        state = 0;
        direction = 0;
        active = true;
        shotRow = 0;
        dropTile = 1;
        moveDuration = 2000;
        startTime = 0;
        if (bonusLevel) {
            // In both branches the genie stays in state 0 for 100000 ms before update may bring it
            // in.
            nextTime = TimerUtil.getElapsed() + 100000;
            // PuzzleBoard.difficulty indexes the 5-entry tables, so it runs from 0 to 4. For example,
            // difficulty 2 gives moveDuration 1600, shotInterval 1700, shotRow 1 and dropTile 1.
            moveDuration = (5 - PuzzleBoard.difficulty) * 200 + 1000;
            shotInterval = (5 - PuzzleBoard.difficulty) * 300 + 800;
            shotRow = shotRows[PuzzleBoard.difficulty];
            dropTile = dropTiles[PuzzleBoard.difficulty];
        } else {
            nextTime = TimerUtil.getElapsed() + 100000;
        }
        // Frames load only once; later resets reuse them.
        if (frames == null) {
            loadFrames();
        }
    }

    /**
     * A hit needs the point within 10 pixels of posX and posY on both axes, with the genie on
     * screen, not appearing and not already hit.
     */
    public static final boolean checkHit(int xPos, int yPos, boolean isCurrentBoss) {
        if (!active || state == 3 || state == 4) {
            return false;
        }
        if (Math.abs(xPos - posX) >= 11 || Math.abs(yPos - posY) >= 11 || state == 0) {
            return false;
        }
        if (PuzzleBoard.bonusLevel) {
            state = 4;
            // The genie holds state 4 for 2000 ms before update removes a life; gameOver is raised
            // now when this hit will take the last life.
            nextTime = TimerUtil.getElapsed() + 2000;
            if (lives <= 1) {
                gameOver = true;
            }
        } else {
            // The sooner the genie is hit, the more points it gives
            long points = (14000L - (TimerUtil.getElapsed() - startTime)) / 300L;
            if (points < 10) {
                points = 10;
            }
            if (points <= 100) {
                Game.pendingScore = (int) (Game.pendingScore + points * 50L);
                Game.addPopup(String.valueOf((int) (points * 50)), xPos, yPos);
            }
            active = false;
        }
        SoundManager.requestPlay(0, 1);
        TimerUtil.vibrate(105);
        return true;
    }

    public static final void update() {
        if (!active) {
            return;
        }
        long elapsed = TimerUtil.getElapsed();
        // Shots fire only while idle or moving; state 4 keeps pushing nextShot ahead so none fire
        // straight after a hit.
        if (shotRow > 0 && (state == 1 || state == 2)) {
            if (nextShot < elapsed) {
                nextShot = elapsed + shotInterval;
                FallingItems.spawn(posX, posY, shotItems[shotRow][TimerUtil.nextRandom() % shotItems[shotRow].length]);
            }
        }
        int desiredFrame = frameIndex;
        if (state == 0) {
            // Kept left of the board on every update while waiting.
            posX = -33;
            if (nextTime < elapsed) {
                if (!PuzzleBoard.hasLiveBlocks()) {
                    // With no live blocks left, entry is put off by another 99999 ms and checked
                    // again then.
                    nextTime = elapsed + 99999;
                } else {
                    countdown = 20;
                    tick = 0;
                    state = 3;
                    angleOffset = 0;
                    // Appears at a fixed point using row 2, with the target set to its own
                    // position so no move is pending.
                    direction = 2;
                    posX = 56;
                    posY = 49;
                    targetX = posX;
                    targetY = posY;
                    SoundManager.requestPlay(4, 1);
                }
            }
        } else if (state == 1) {
            // Set only on the first idle update, because reset clears it to 0.
            if (startTime == 0) {
                startTime = elapsed;
            }
            if (nextTime < elapsed) {
                if (dropTile > 0) {
                    // Drop a block into the board cell under the genie
                    int col = (posX - 6) / 10;
                    int row = ((posY - 17) / 7) + 1;
                    if (col >= 0 && col < 11 && row >= 0 && row < 9 && PuzzleBoard.cells[0][(row * 11) + col] == 0) {
                        PuzzleBoard.cells[0][(row * 11) + col] = dropTile;
                        PuzzleBoard.columnDirty[col] = true;
                    }
                }
                // nextTime now marks the start of the move that state 2 interpolates. Until the
                // facing check below starts that move, each later idle update past this time drops
                // again and picks a new target.
                nextTime = elapsed;
                startX = posX;
                startY = posY;
                targetX = 22 + (TimerUtil.nextRandom() % 82);
                targetY = 34 + (TimerUtil.nextRandom() % 63);
            }
            // cycle counts 0 to 7 every 200 ms. The offset taken on the first idle update makes
            // angle start at 0 after a move toward smaller x, or at 4 after one toward larger x.
            // Setting direction to 2 then keeps that offset fixed.
            int cycle = (int) ((TimerUtil.getElapsed() / 200) % 8);
            if (direction == 0) {
                angleOffset = -cycle;
            }
            if (direction == 1) {
                angleOffset = 4 - cycle;
            }
            int angle = cycle + angleOffset;
            if (angle < 0) {
                angle += 8;
            }
            if (angle >= 8) {
                angle -= 8;
            }
            // Folds 0..7 into 0,1,2,3,3,2,1,0 so the turn runs one way and back; for example,
            // angle 5 becomes frame 2.
            if (angle >= 4) {
                angle = 7 - angle;
            }
            desiredFrame = angle;
            direction = 2;
            // The move starts only once last update's frame faces the target: frame 3 for a target
            // at larger x, frame 0 for smaller x.
            if (targetX > posX && frameIndex == 3) {
                state = 2;
            }
            if (targetX < posX && frameIndex == 0) {
                state = 2;
            }
        } else if (state == 2) {
            // With startX 30, targetX 90 and moveDuration 2000, 1000 ms in gives 30 + 60 * 1000 /
            // 2000 = 60. Clamping progress makes the move end exactly on the target.
            int progress = (int) (elapsed - nextTime);
            if (progress > moveDuration) {
                progress = moveDuration;
            }
            posX = startX + (((targetX - startX) * progress) / moveDuration);
            posY = startY + (((targetY - startY) * progress) / moveDuration);
            if (posX == targetX && posY == targetY) {
                state = 1;
                // The next idle pause lasts 500 ms plus five times a random value.
                nextTime = elapsed + 500 + (TimerUtil.nextRandom() * 5);
            }
            // direction is still 2 only on a move's first update, so the row is chosen once per
            // move.
            if (direction == 2) {
                if (posX > targetX) {
                    direction = 0;
                } else {
                    direction = 1;
                }
            }
            // Walking frames cycle 0 to 3 every 100 ms.
            desiredFrame = (int) ((TimerUtil.getElapsed() / 100) % 4);
        } else if (state == 3) {
            // From tick 0, countdown first drops on the 41st update and reaches 0 on the 60th, so
            // the genie goes idle on the 61st.
            if (countdown <= 0) {
                state = 1;
                // The hint dialog appears only on levels 0 and 1, outside the bonus round, and
                // only while GameView.enabled is set.
                if (!(PuzzleBoard.currentLevel >= 2 || Game.bonusRound || !GameView.enabled)) {
                    if (PuzzleBoard.currentLevel == 0) {
                        GameView.runDialog(7, 1);
                    } else {
                        GameView.runDialog(10, 1);
                    }
                    // Marks the dialog strip for redraw, shows the message for 3000 ms and pauses
                    // the game clock.
                    DirtyRects.addRect(0, 112, 128, 37);
                    Game.messageShown = true;
                    Game.messageEnd = System.currentTimeMillis() + 3000;
                    Game.waiting = true;
                    TimerUtil.setPaused(true);
                }
            }
            tick += 2;
            if (tick > 80 && countdown > 0) {
                countdown--;
            }
        } else if (state == 4) {
            nextShot = elapsed + shotInterval;
            if (nextTime < elapsed) {
                state = 1;
                if (lives > 0) {
                    lives--;
                }
                if (lives == 0) {
                    active = false;
                }
            }
            // Alternates -1 and 0 every 100 ms; draw skips frame -1, so the hit genie flickers.
            desiredFrame = ((int) ((TimerUtil.getElapsed() / 100) % 2)) - 1;
        }
        frameIndex = desiredFrame;
    }

    public static final void draw() {
        if (!active) {
            return;
        }
        if (state == 3) {
            // Blinks while appearing
            Image spriteImg = frames[direction][frameIndex];
            if (blink) {
                // posX and posY lie 16 pixels right of and 17 below the image's top-left corner.
                int x = posX - 16;
                int y = posY - 17;
                Game.screenGraphics.setClip(x, y, spriteImg.getWidth(), spriteImg.getHeight());
                DirtyRects.drawImageRect(spriteImg, x, y);
            }
            blink = !blink;
            return;
        }
        // State 0 is never drawn, and frame -1 from state 4 leaves a gap.
        if (frameIndex >= 0 && state > 0) {
            Game.screenGraphics.setClip(0, 0, 128, 149);
            DirtyRects.drawImageRect(frames[direction][frameIndex], posX - 16, posY - 17);
        }
    }
}
