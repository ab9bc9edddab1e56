/*
 * Draws a flickering bolt from the paddle up to the lowest filled cell in the paddle's column, and
 * breaks that cell once the bolt has held on it for a second. resetTimer must run before the first
 * drawProgressBar. After that drawProgressBar runs each frame and uses lastIndex and startTime to
 * restart the timing whenever the column changes. Every line is drawn by drawJaggedLine, which
 * reports its bounding box to DirtyRects.
 */
package unnamed;

public final class ProgressChart {

    public static int lastIndex;
    public static long startTime;

    public static final void resetTimer() {
        lastIndex = -1;
        startTime = TimerUtil.getElapsed();
    }

    public static final void drawProgressBar() {
        int px = PuzzleBoard.getPaddlePixelX() + 6;
        int py = PuzzleBoard.getPaddlePixelY() + 17;
        int paddleHalf = PuzzleBoard.getPaddlePixelWidth() / 2;

        drawJaggedLine(px - paddleHalf, py + 5, px, py - 20, 8, 6);
        drawJaggedLine(px + paddleHalf, py + 5, px, py - 20, 8, 6);

        // The column is the 10-pixel slot under the bolt tip, clamped to 0..10 (px 57 gives 5);
        // rows are scanned from 13 down to 0 for the first non-empty cell.
        int row = 13;
        int col = (px - 6) / 10;

        if (col < 0) {
            col = 0;
        }
        if (col >= 11) {
            col = 10;
        }

        while (row >= 0) {
            if (PuzzleBoard.cells[0][row * 11 + col] != 0) {
                break;
            }
            --row;
        }

        if (lastIndex != col) {
            startTime = TimerUtil.getElapsed();
        }
        int elapsed = (int) (TimerUtil.getElapsed() - startTime);

        if (row >= 0) {
            int step = elapsed;
            if (elapsed > 500) {
                step = 500;
            }
            int targetY = 17 + (row + 1) * 7;
            // Over the first 500 ms the bolt grows toward the cell's center and the line under its
            // row. Between 500 and 1000 ms a band under the cell thickens (amplitude 13 at 750
            // ms). After that the cell is hit, and col -1 forces a new timer.
            drawJaggedLine(px, py - 20, 6 + col * 10 + 5, py - 20 + (step * (targetY - (py - 20))) / 500, 8, 16);
            if (elapsed > 500) {
                if (elapsed > 1000) {
                    PuzzleBoard.hitCell(-2, row * 11 + col);
                    col = -1;
                } else {
                    int w = (elapsed * 16) / 1000;
                    drawJaggedLine(6 + col * 10, targetY, 6 + (col + 1) * 10, targetY, 8, 1 + w);
                }
            }
        }
        lastIndex = col;
    }

    /**
     * Draws the line twice, first gray and then bluish, as steps - 1 jittered segments that
     * advance by a seventh of the span and snap to the end at t 7, so with steps 8 the line ends
     * exactly at (x1, y1). amplitude must be positive because it is used as a modulus.
     */
    public static final void drawJaggedLine(int x0, int y0, int x1, int y1, int steps, int amplitude) {
        int minX = 149, minY = 128, maxX = 0, maxY = 0;
        int dx = (x1 - x0) / 7;
        int dy = (y1 - y0) / 7;
        int t = 1;
        int gray = 0;
        int bx = 0;
        int by = 0;
        int tempX = x0;
        int tempY = y0;

        for (int pass = 0; pass < 2; pass++) {

            t = 1;
            tempX = x0;
            tempY = y0;
            gray = 111 + TimerUtil.nextRandom() % 140;

            if (pass == 0) {
                Game.screenGraphics.setColor(gray, gray, gray);
            } else {
                Game.screenGraphics.setColor(gray, gray, 0xFF);
            }

            while (t < steps) { // Iteracija po tackama i iscrtavanje linije
                bx = tempX;
                by = tempY;
                tempX = x0 + t * dx + TimerUtil.nextRandom() % amplitude - amplitude / 2;
                tempY = y0 + t * dy + (TimerUtil.nextRandom() % amplitude) - amplitude / 2;
                if (t == 7) {
                    tempX = x1;
                    tempY = y1;
                }
                Game.screenGraphics.drawLine(bx, by, tempX, tempY);

                if (bx > maxX || tempX > maxX) {
                    maxX = (bx > tempX ? bx : tempX);
                }

                if (bx < minX || tempX < minX) {
                    minX = (bx < tempX ? bx : tempX);
                }

                if (by > maxY || tempY > maxY) {
                    maxY = (by > tempY ? by : tempY);
                }

                if (by < minY || tempY < minY) {
                    minY = (by < tempY ? by : tempY);
                }
                t++;
            }
        }
        DirtyRects.addRect(minX, minY, maxX - minX + 1, maxY - minY + 1);
    }
}
