/*
 * Plays a looping sequence of 16-bit words against PuzzleBoard cells. setPattern installs the
 * sequence and starts the clock, and each advance call then consumes at most one word. Pause words
 * hold off later calls. Any other word names a column in bits 9 to 12 and rows in its low nine
 * bits. The clock chosen in setPattern also selects the effect: custom-clock playback sets or
 * clears a 0x40 flag on occupied cells, while wall-clock playback copies in target cells. advance
 * needs setPattern called first.
 */
package unnamed;

public final class SequencePlayer {


    /**
     * Time before which advance does nothing; setPattern sets it to the current time, so the first
     * word runs on the next call.
     */
    private static long lastTime;

    public static short index;

    public static short[] pattern;

    public static boolean useCustomClock = true;

    public static short[] altPattern;

    public static short[] scratch;

    /**
     * For example, 1023 names column 1 with all nine rows. The last word, Short.MIN_VALUE + 450,
     * waits 450 × 10 = 4500 ms before the loop restarts.
     */
    public static short[] defaultPattern = new short[] { 
            511, 1023, 0, 1535, 512, 2047, 1024, 2559, 1536, 3071, 
            2048, 3583, 2560, 4095, 3072, 4607, 3584, 5119, 4096, 5631, 
            4608, 5120, Short.MIN_VALUE + 450 };

    public static final void setPattern(short[] seq, boolean useClock) {
        // An empty sequence falls back to defaultPattern.
        if (seq.length < 1 )
            seq = defaultPattern; 
        pattern = seq;
        index = 0;
        if (useClock) {
            lastTime = TimerUtil.getElapsed();
        } else {
            lastTime = System.currentTimeMillis();
        } 
        useCustomClock = useClock;
    }


    public static final void advance() {
        long currTime;
        if (useCustomClock) {
            currTime = TimerUtil.getElapsed();
        } else {
            currTime = System.currentTimeMillis();
        } 
        // Data words leave lastTime unchanged, so consecutive data words are applied on
        // consecutive calls until a pause word is reached.
        if (currTime < lastTime) {
            return;
        }
        // A set high bit marks a delay in units of 10 ms
        if ((pattern[index] & 32768) >> 15 != 0) {
            lastTime = currTime + (pattern[index] & Short.MAX_VALUE) * 10L;
        } else {
            if (useCustomClock) {
                applyDataWordMuted(pattern[index]);
            } else {
                applyDataWord(pattern[index]);
            } 
        } 
        index++;
        if (index >= pattern.length) {
            index = 0;
        }
    }

    private static final void applyDataWord(short data) {
        // Example: 1023 gives column 1 and mask 0x1FF, so it touches keys 1, 12, 23 … 89, with a
        // row stride of 11. Rows 9 to 13 never match because the mask has only nine bits.
        int column = (data >> 9 & 0xF);
        for (short row = 0; row < 14; row++) {
            boolean active = ((data & 0x1FF) >> row & 0x1) == 1;
            if (active) {
                short key = (short)(column + row * 11);
                // Copies target cells layer by layer, stopping at the first layer whose target cell
                // is zero.
                for (short layerIdx = 0; layerIdx < PuzzleBoard.targetCells.length && PuzzleBoard.targetCells[layerIdx][key] != 0; layerIdx++) {
                    PuzzleBoard.cells[layerIdx][key] = PuzzleBoard.targetCells[layerIdx][key];
                    PuzzleBoard.columnDirty[column] = true;
                }
            } 
        } 
    }

    private static final void applyDataWordMuted(short data) {
        int column = (data >> 9 & 0xF);
        // Only the nine rows that the low bits name are touched.
        for (short row = 0; row < 9; row++) {
            short key = (short)(column + row * 11);
            boolean active = ((data & 0x1FF) >> row & 0x1) == 1;
            for (short layerIdx = 0; layerIdx < 4; layerIdx++) {
                // Inactive rows clear 0x40 (mask 0xFFFFFFBF) and active rows set it. Empty cells
                // are skipped, and only layers 0 to 3 are visited.
                if (PuzzleBoard.cells[layerIdx][key] != 0) {
                    if (active) {
                        PuzzleBoard.cells[layerIdx][key] = (short)(PuzzleBoard.cells[layerIdx][key] | 0x40);
                    } else {
                        PuzzleBoard.cells[layerIdx][key] = (short)(PuzzleBoard.cells[layerIdx][key] & 0xFFFFFFBF);
                    } 
                    PuzzleBoard.columnDirty[column] = true;
                    
                }
            } 
        } 
    }

}
