/*
 * Saves two sets of SaveGame fields, grid cells and the GameView and TimerUtil switches, resets
 * them, and checks that a load brings back the second set. The helper set derives every value from
 * one base number and a flag, and assertLoaded checks the same derivation. The steps must run in
 * this order: a load on an empty store, two saves, a reset, then a load. Only that order shows the
 * values came back from storage and not from memory.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** SaveGame: every saved field survives save and load in record store "PMWB2R"; reset. */
public class SaveRulesTest {
    /**
     * Shared startup from ArchiveRulesTest, run once before the test.
     */
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
    }

    /**
     * Each field gets its own offset from value, so two swapped fields would fail; value 20 gives
     * level 21, selection 22, timer 23 and so on up to bestScore 27.
     */
    private static void set(String text, int value, boolean on) {
        SaveGame.text = text;
        SaveGame.level = value + 1;
        SaveGame.selection = value + 2;
        SaveGame.timer = value + 3;
        SaveGame.musicOn = on;
        SaveGame.volume = value + 4;
        GameView.enabled = on;
        TimerUtil.vibrateEnabled = on;
        SaveGame.side1Lives = value + 5;
        SaveGame.side2Lives = value + 6;
        SaveGame.bestScore = value + 7;
        // The high byte holds value over a low byte of 5, so value 20 gives 20 << 8 | 5 = 5125;
        // the short cast keeps only the low 16 bits.
        SaveGame.grid[0] = (short) (value << 8 | 5);
        // -256 is 0xFF00, a negative cell with a full high byte and an empty low byte.
        SaveGame.grid[49] = -256;
    }

    /**
     * Uses the same offsets as set, so a call with the same arguments checks a full round trip.
     */
    private static void assertLoaded(String text, int value, boolean on) {
        assertEquals(text, SaveGame.text);
        assertEquals(value + 1, SaveGame.level);
        assertEquals(value + 2, SaveGame.selection);
        assertEquals(value + 3, SaveGame.timer);
        assertEquals(on, SaveGame.musicOn);
        assertEquals(value + 4, SaveGame.volume);
        assertEquals(on, GameView.enabled);
        assertEquals(on, TimerUtil.vibrateEnabled);
        assertEquals(value + 5, SaveGame.side1Lives);
        assertEquals(value + 6, SaveGame.side2Lives);
        assertEquals(value + 7, SaveGame.bestScore);
        assertEquals(value << 8 | 5, SaveGame.grid[0]);
        assertEquals(-256, SaveGame.grid[49]);
    }

    @Test
    public void everyFieldSurvivesSaveAndLoadAndResetRestoresTheDefaults() {
        // The grid must exist before loading, and 50 cells make index 49 the last one that set
        // writes; load answers false here, before anything is saved.
        SaveGame.initGrid(50);
        assertFalse(SaveGame.load());

        set("abc", 100000, false);
        SaveGame.save();
        // the second save replaces record 1
        set("PLAYER12345", 20, true);
        // 0x0108 carries bit 3 in its low byte, which the load later shows is not kept.
        SaveGame.grid[1] = 0x0108;
        SaveGame.save();

        // Clearing memory first means any value seen after load came from the store.
        SaveGame.reset();
        assertEquals("", SaveGame.text);
        assertEquals(0, SaveGame.level);
        assertEquals(-1, SaveGame.selection);
        assertEquals(0, SaveGame.timer);
        assertEquals(0, SaveGame.bestScore);
        assertEquals(0, SaveGame.grid[0]);
        assertTrue(SaveGame.musicOn);
        assertEquals(5, SaveGame.volume);
        assertTrue(GameView.enabled);
        assertTrue(TimerUtil.vibrateEnabled);
        assertEquals(5, SaveGame.side1Lives);
        assertEquals(5, SaveGame.side2Lives);
        // Reset turned the three switches on, so they are forced off here; only the saved true can
        // turn them back on.
        SaveGame.musicOn = GameView.enabled = TimerUtil.vibrateEnabled = false;

        assertTrue(SaveGame.load());
        // eight characters are kept
        assertLoaded("PLAYER12", 20, true);
        // a cell keeps its high byte and the three medal bits only
        assertEquals(0x0100, SaveGame.grid[1]);
    }
}
