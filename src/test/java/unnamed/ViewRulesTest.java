package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.zip.CRC32;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameView: PIM images decoded to PNG, key codes to bits, waiting for keys; KeyMapper tables. */
public class ViewRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void pimDecodesToAnImageOfTheStoredSizeAndColours() {
        Image back = GameView.loadImage("back_0.png", "");
        assertEquals(128, back.getWidth());
        assertEquals(149, back.getHeight());
        assertEquals(0xff14223c, pixel(back, 64, 70));

        // palette index 0 marked transparent: the oval's corner is clear, its centre opaque
        Image boy = GameView.loadImage("boy.png", "");
        assertEquals(38, boy.getWidth());
        assertEquals(37, boy.getHeight());
        assertEquals(0, pixel(boy, 0, 0) >>> 24);
        assertEquals(0xff5080e0, pixel(boy, 19, 18));
        Image arrow = GameView.loadImage("uparrow.png", "");
        assertEquals(0xffffa000, pixel(arrow, 3, 0));
        assertEquals(0, pixel(arrow, 2, 0) >>> 24);

        assertNull(GameView.loadImage("missing.png", ""));
        // the PNG chunk CRC and the palette types the data does not use
        byte[] chunk = "IHDR\0\0\0\u0007".getBytes();
        CRC32 crc = new CRC32();
        crc.update(chunk);
        assertEquals((int) crc.getValue(), GameView.crc32(chunk, 0, chunk.length));
        assertEquals(0xff0000, GameView.expandColor(0xe0, 0));
        assertEquals(0x00ff00, GameView.expandColor(0x07e0, 1));
        assertEquals(0x123456, GameView.expandColor(0x123456, 2));
    }

    @Test
    public void keyCodesSetTheirGroupBitsAndSoftKeysPulseOnce() {
        int[] codes = {-20, 53, 35, -21, -2, 52, -5, 54, -1, 50, -6, 56, 49};
        int[] bits = {1, 1, 2, 4, 8, 8, 16, 16, 32, 32, 64, 64, 1 << 20};
        for (int i = 0; i < codes.length; i++) {
            GameView.instance.keyPressed(codes[i]);
            GameView.pollKeys();
            assertEquals("code " + codes[i], bits[i], GameView.keyState & ~256);
            GameView.instance.keyReleased(codes[i]);
            GameView.pollKeys();
            assertEquals(0, GameView.keyState);
        }

        // a held key reads down on every poll
        GameView.instance.keyPressed(-2);
        GameView.pollKeys();
        GameView.pollKeys();
        assertEquals(8, GameView.keyState);
        assertEquals(8, GameView.prevKeyState);
        GameView.instance.keyReleased(-2);

        // the right soft key is down for one poll only, even while held
        GameView.instance.keyPressed(-22);
        GameView.pollKeys();
        assertEquals(1 | 128, GameView.keyState);
        GameView.pollKeys();
        assertEquals(0, GameView.keyState);
        GameView.instance.keyReleased(-22);
        // a tap of a soft key between two polls leaves its extra bit; a plain key's tap is lost
        GameView.instance.keyPressed(-21);
        GameView.instance.keyReleased(-21);
        GameView.instance.keyPressed(-5);
        GameView.instance.keyReleased(-5);
        GameView.pollKeys();
        assertEquals(256, GameView.keyState);
        GameView.pollKeys();
        assertEquals(0, GameView.keyState);
    }

    private static Thread waiter(final boolean polling, final int mask) {
        Thread t = new Thread(() -> GameView.waitForKeyMask(polling, mask));
        t.start();
        return t;
    }

    /** Holds the key until the waiting thread ends or the time is up, then releases it. */
    private static void hold(Thread waiter, int code, long ms) throws InterruptedException {
        GameView.instance.keyPressed(code);
        waiter.join(ms);
        GameView.instance.keyReleased(code);
    }

    @Test
    public void waitForKeyMaskFirstWaitsForReleaseThenForAKeyOfTheMask() throws Exception {
        // a key held from before must be let go first; without polling that is all
        GameView.instance.keyPressed(-2);
        GameView.pollKeys();
        Thread t = waiter(false, 1);
        TimerUtil.sleep(200);
        assertTrue(t.isAlive());
        GameView.instance.keyReleased(-2);
        t.join(5000);
        assertFalse(t.isAlive());

        // only a key in the mask ends the wait
        t = waiter(true, 1);
        hold(t, -2, 200);
        assertTrue(t.isAlive());
        hold(t, -20, 5000);
        assertFalse(t.isAlive());
        GameView.pollKeys();

        // any key: a code of no group (bit 20) does not count
        t = waiter(true, -65535);
        hold(t, 49, 200);
        assertTrue(t.isAlive());
        hold(t, -1, 5000);
        assertFalse(t.isAlive());
    }

    @Test
    public void keyMapperTurnsAnotherKeypadIntoTheGameCodes() {
        // off until a table is chosen
        assertEquals(-3, KeyMapper.mapKey(-3));
        KeyMapper.setKeyTable(1);
        int[] from = {-1, -2, -3, -4, -5, -6, -7, 53};
        int[] to = {-1, -6, -2, -5, -20, -21, -22, 53};
        for (int i = 0; i < from.length; i++) {
            assertEquals(to[i], KeyMapper.mapKey(from[i]));
        }
        // with debug on, the canvas maps before it sets bits: the other keypad's left is left
        TimerUtil.debugEnabled = true;
        GameView.instance.keyPressed(-3);
        GameView.pollKeys();
        assertEquals(8, GameView.keyState);
        GameView.instance.keyReleased(-3);
        GameView.pollKeys();
        assertEquals(0, GameView.keyState);
        TimerUtil.debugEnabled = false;

        KeyMapper.setKeyTable(2);
        assertEquals(20, KeyMapper.mapKey(-5));
        KeyMapper.setKeyTable(3);
        assertEquals(-3, KeyMapper.mapKey(-3));
        assertEquals(-21, KeyMapper.mapKey(-6));
        // a table past the end falls back to table 0, which maps nothing
        KeyMapper.setKeyTable(4);
        assertEquals(-6, KeyMapper.mapKey(-6));
    }
}
