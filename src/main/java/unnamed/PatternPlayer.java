/*
 * Steps through a pattern of 16-bit entries over time and turns each non-delay entry into changes
 * of PuzzleBoard cell values. start must run before tick: it stores the pattern, rewinds noteIndex
 * and takes the start time from either TimerUtil.getElapsed or System.currentTimeMillis, and tick
 * then reads the clock that the same flag selects. Each tick whose time has reached nextTickTime
 * handles exactly one entry. A negative entry pushes nextTickTime forward. Any other entry goes to
 * enableNote or disableNote, chosen by the timer flag; these copy or flag cells in
 * PuzzleBoard.cells and mark PuzzleBoard.columnDirty for the entry's instrument.
 */
package unnamed;

public final class PatternPlayer
{

    /**
     * Time at or after which tick handles the next entry. Only delay entries move it forward, so
     * note entries that follow each other are handled one per tick call.
     */
    private static long nextTickTime;

    /**
     * Index into pattern of the entry tick handles next; it wraps to 0 after the last entry.
     */
    public static short noteIndex;

    public static short[] pattern;

    public static boolean usePreciseTimer = true;

    public static short[] drumPattern;

    public static short[] leadPattern;

    /** Played when start is given an empty pattern */
    public static short[] bassPattern;

    static
    {
        // built but never stored
        short[] introPattern = new short[]
            { 56, 5176, -32738, 4112, 4096, 3600, 3584, 3088, 3072, 2576, 2560, 2064, 2048, 28, 1552, 1536, 1040, 1024, 528, 512, 1056, 1024, 1600, 56, 1536, 2176, 5232, 2048, 2816, 2560, 3200, 5344, 3072, 3648, 3584, 4128, 5232, 4096, 4624, 4608, 5240, 5176, -32738, 0, 5120 };
        // Ends with -32318, a delay of 10 × 450 = 4500 clock units before the pattern wraps back
        // to its start.
        bassPattern = new short[]
            { 511, 1023, 0, 1535, 512, 2047, 1024, 2559, 1536, 3071, 2048, 3583, 2560, 4095, 3072, 4607, 3584, 5119, 4096, 5631, 4608, 5120, -32318 };
        short[] fillPattern = new short[]
            { 4624, 2576, 528, -32618, 238, 596, 254, 766, 1148, 1262, 1604, 124, 1278, 1774, 2116, 0, 636, 1790, 2302, 2684, 512, 1148, 2798, 3140, 1024, 1660, 2814, 3326, 3708, 1536, 2172, 3822, 4164, 2048, 2684, 3838, 4334, 4692, 2560, 3196, 4350, 4862, 5244, 3072, 3708, 5374, 3584, 4220, 4096, 4732, 4608, 5244, 5120, -32368 };
        short[] outroPattern = new short[]
            { 518, 1030, 2182, 2758, 3206, 4102, 4614, 2726, 2710, 2702, 2178, 2688, 3210, 2048, 3200, 3728, 2560, 3712, 4262, 3072, 4230, 4806, 3584, 4774, 5248, 4758, 4750, 4226, 4738, 5256, 4224, 4752, 5248, 4256, 4736, 3776, 4224, 5120, 3136, 3712, 2592, 3200, 4608, 2064, 2560, 1544, 2048, 514, 1026, 512, 1024, 1536, 2064, 2048, 2720, 4096, 2688, 3264, 3200, 2176, 3584, 2048, 2560, 3072, -32568 };
    }

    public static final void start(short[] pattern, boolean useMicroTimer)
    {
        // An empty pattern is replaced by bassPattern; a null pattern throws here on length.
        if (pattern.length < 1)
        {
            pattern = bassPattern;
        }
        PatternPlayer.pattern = pattern;
        noteIndex = 0;
        // tick picks its clock from the same flag, so nextTickTime and the current time are
        // compared in one time base.
        if (useMicroTimer)
        {
            nextTickTime = TimerUtil.getElapsed();
        }
        else
        {
            nextTickTime = System.currentTimeMillis();
        }
        usePreciseTimer = useMicroTimer;
    }

    public static final void tick()
    {
        long currentTime;
        if (usePreciseTimer)
        {
            currentTime = TimerUtil.getElapsed();
        }
        else
        {
            currentTime = System.currentTimeMillis();
        }

        if (currentTime >= nextTickTime)
        {
            // Entries with the sign bit set are delays: masking with (short)32768 keeps only that
            // bit, and the shift leaves a nonzero value.
            if (((pattern[noteIndex] & (short) 32768) >> 15) != 0) // if the note is a delay pause
            {
                // The low 15 bits times 10 give the wait; for -32738 the low bits are 30, so the
                // next entry waits 300 units of the chosen clock.
                nextTickTime = currentTime + 10 * (pattern[noteIndex] & (short) 32767); // set the next time to play based off
                // the duration variable
            }
            else
            {
                // With the precise timer the entry sets or clears bit 64 on cells that are already
                // nonzero; otherwise it copies target values into cells.
                if (usePreciseTimer)
                {
                    disableNote(pattern[noteIndex]);
                }
                else
                {
                    enableNote(pattern[noteIndex]);
                }
            }

            noteIndex++;

            if (noteIndex >= pattern.length)
            {
                noteIndex = 0; // next pattern playin time
            }
        }
    }

    // bits 9-12 select the instrument, bits 0-8 the triggered notes
    private static final void enableNote(short note)
    {
        int instrument;

        instrument = note >> 9 & 15;

        boolean triggsig = false;

        // Only bits 0-8 survive the 511 mask, so the passes with i from 9 to 13 never trigger.
        for (short i = 0; i < 14; i++)
        {
            triggsig = ((note & 511) >> i & 1) == 1;

            if (triggsig)
            {
                // Each instrument uses every 11th slot; note 1056 gives instrument 2 and bit 5, so
                // n = 2 + 5 × 11 = 57.
                short n = (short)(instrument + i * 11);

                // Copies layer by layer and stops at the first layer whose target value is 0, so
                // later layers keep their current values.
                for (short c = 0; c < PuzzleBoard.targetCells.length && PuzzleBoard.targetCells[c][n] != 0; c++)
                {
                    PuzzleBoard.cells[c][n] = PuzzleBoard.targetCells[c][n];
                    PuzzleBoard.columnDirty[instrument] |= true;
                }
            }
        }
    }

    private static final void disableNote(short note)
    {
        int instrument;

        instrument = note >> 9 & 15;
        boolean triggsig = false;

        for (short i = 0; i < 9; i++)
        {
            // Only the nine note bits are touched; n reaches up to 15 + 8 × 11 = 103, so each of
            // the 4 PuzzleBoard.cells layers needs at least 104 entries.
            short n = (short)(instrument + i * 11);
            triggsig = ((note & 511) >> i & 1) == 1;

            // Only nonzero cells change: a set note bit adds 64 and a clear one removes it, in
            // each of the 4 layers.
            for (short channel = 0; channel < 4; channel++)
            {
                if (PuzzleBoard.cells[channel][n] != 0)
                {
                    if (triggsig)
                    {
                        PuzzleBoard.cells[channel][n] |= 64;
                    }
                    else
                    {
                        PuzzleBoard.cells[channel][n] &= ~64;
                    }
                    PuzzleBoard.columnDirty[instrument] |= true;
                }
            }
        }
    }
}
