package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** SoundManager: slots with one loaded player, queued starts and stops, volumes. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
        SoundManager.enabled = true;
        SoundManager.allocateSlots(9);
    }

    @Test
    public void a_oneSlotHoldsThePlayerAndAStartElsewhereMovesIt() {
        assertEquals(0, SoundManager.loadSound(8, "theme", 1, 1));
        assertTrue(SoundManager.isLoaded(8));
        assertEquals(-2, SoundManager.loadSound(8, "theme", 1, 1));
        assertEquals(-4, SoundManager.loadSound(1, "map_theme", 1, 1));
        assertFalse(SoundManager.isLoaded(1));
        assertEquals(-1, SoundManager.loadSound(2, null, 1, 1));
        assertEquals(-3, SoundManager.loadSound(9, "theme", 1, 1));

        // a queued start counts as playing; update frees the other player and loads this one
        assertTrue(SoundManager.requestPlay(1, 1));
        assertTrue(SoundManager.isPlaying(1, -1));
        SoundManager.update();
        assertFalse(SoundManager.isLoaded(8));
        assertTrue(SoundManager.isLoaded(1));
        assertTrue(SoundManager.isPlaying(1, 1));
    }

    @Test
    public void b_requestsAreRefusedWhilePlayingOrTooSoonAndStopsRunBeforeStarts() {
        TimerUtil.sleep(150);
        assertFalse(SoundManager.requestPlay(1, 1));
        // under 100 ms after the last request, even a refused one
        assertFalse(SoundManager.requestPlay(2, 1));
        TimerUtil.sleep(150);
        // a sampled sound waits while any slot plays
        assertEquals(-4, SoundManager.loadSound(3, "hit", 6, 1));
        assertFalse(SoundManager.requestPlay(3, 1));

        // sound off: requests are answered but nothing is queued, and stops are not queued either
        SoundManager.enabled = false;
        TimerUtil.sleep(150);
        assertTrue(SoundManager.requestPlay(4, 1));
        assertFalse(SoundManager.isPlaying(1, -1));
        SoundManager.queueStopAll();
        SoundManager.stopSound(1);
        SoundManager.enabled = true;
        assertFalse(SoundManager.isPlaying(4, -1));
        SoundManager.update();
        assertTrue(SoundManager.isPlaying(1, 1));

        SoundManager.stopSound(1);
        SoundManager.update();
        assertFalse(SoundManager.isPlaying(1, 1));
        assertTrue(SoundManager.isLoaded(1));
        // a stop and a start queued together leave the slot playing
        TimerUtil.sleep(150);
        assertTrue(SoundManager.requestPlay(1, 1));
        SoundManager.stopSound(1);
        SoundManager.update();
        assertTrue(SoundManager.isPlaying(1, 1));
        SoundManager.queueStopAll();
        SoundManager.update();
        assertFalse(SoundManager.isPlaying(1, 1));

        // a start on a slot that cannot load is dropped, after the other players were freed
        TimerUtil.sleep(150);
        assertTrue(SoundManager.requestPlay(5, 1));
        SoundManager.update();
        assertFalse(SoundManager.isPlaying(5, -1));
        assertFalse(SoundManager.isLoaded(1));
    }

    @Test
    public void c_volumesClampAtZeroOnly() throws Exception {
        Field field = SoundManager.class.getDeclaredField("volumes");
        field.setAccessible(true);
        SoundManager.setAllVolumes(7);
        SoundManager.setVolume(2, -3);
        SoundManager.setVolume(4, 12);
        assertArrayEquals(new int[] {7, 7, 0, 7, 12, 7, 7, 7, 7}, (int[]) field.get(null));
    }
}
