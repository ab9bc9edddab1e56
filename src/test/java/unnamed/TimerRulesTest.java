/*
 * Checks the TimerUtil clock under pause, resume and long gaps, the frame wait, and the seeded
 * random generator. The static state is shared across the tests, so each test first sets it with
 * setElapsed, setDelay or setSeed. Timing checks allow slack windows, such as under 200 ms, for
 * thread scheduling.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** TimerUtil: the game clock (pause, resume, gaps), frame pacing and the random generator. */
public class TimerRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
    }

    @Test
    public void pauseFreezesTheClockAndResumeGoesOnFromThere() {
        // The first read must land between 5000 and 5500 ms after setting.
        TimerUtil.setElapsed(5000);
        long e = TimerUtil.getElapsed();
        assertTrue(e >= 5000 && e < 5500);
        assertFalse(TimerUtil.isPaused());

        TimerUtil.setPaused(true);
        assertTrue(TimerUtil.isPaused());
        long paused = TimerUtil.getElapsed();
        // While paused, 300 ms of sleep leaves the reading unchanged.
        TimerUtil.sleep(300);
        assertEquals(paused, TimerUtil.getElapsed());
        // pausing again keeps the clock paused
        TimerUtil.setPaused(true);
        assertTrue(TimerUtil.isPaused());
        TimerUtil.sleep(100);
        assertEquals(paused, TimerUtil.getElapsed());

        // Resuming carries on from the frozen value rather than jumping by the paused time, so the
        // reading stays within 200 ms of it.
        TimerUtil.setPaused(false);
        assertFalse(TimerUtil.isPaused());
        e = TimerUtil.getElapsed();
        assertTrue(e >= paused && e < paused + 200);
        // A second resume must not add the paused time either.
        TimerUtil.setPaused(false);
        assertTrue(TimerUtil.getElapsed() < paused + 200);
    }

    @Test
    public void gapsOfOverASecondBetweenReadsAreSkipped() {
        TimerUtil.setElapsed(0);
        // This read sets the starting point that the next gap is measured from.
        TimerUtil.getElapsed();
        TimerUtil.sleep(300);
        long a = TimerUtil.getElapsed();
        assertTrue(a >= 300);
        // A gap over one second is dropped entirely, so b moves less than 200 ms past a.
        TimerUtil.sleep(1300);
        long b = TimerUtil.getElapsed();
        assertTrue(b - a < 200);
        TimerUtil.sleep(100);
        // A normal 100 ms gap is still counted.
        assertTrue(TimerUtil.getElapsed() >= b + 100);
    }

    @Test
    public void framesWaitOutTheDelayAndRandomsRepeatPerSeed() {
        TimerUtil.setDelay(200);
        long t = System.currentTimeMillis();
        TimerUtil.waitFrame();
        // Allows 10 ms of slack below the 200 ms delay.
        assertTrue(System.currentTimeMillis() - t >= 190);
        // a frame that already took longer does not wait
        TimerUtil.setDelay(100);
        // The 300 ms sleep is longer than the 100 ms delay, so waitFrame returns at once.
        TimerUtil.sleep(300);
        t = System.currentTimeMillis();
        TimerUtil.waitFrame();
        assertTrue(System.currentTimeMillis() - t < 50);

        int[] first = new int[50];
        int[] again = new int[50];
        // Reseeding with 42 must replay the same sequence, and every value must lie in 0..255.
        TimerUtil.setSeed(42);
        for (int i = 0; i < first.length; i++) {
            first[i] = TimerUtil.nextRandom();
            assertTrue(first[i] >= 0 && first[i] <= 255);
        }
        TimerUtil.setSeed(42);
        for (int i = 0; i < again.length; i++) {
            again[i] = TimerUtil.nextRandom();
        }
        assertArrayEquals(first, again);
        // The first three values must not all be equal, which rules out a constant output.
        assertTrue(first[0] != first[1] || first[1] != first[2]);
    }
}
