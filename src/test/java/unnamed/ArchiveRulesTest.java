package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * ResourceArchive: name CRCs, the index, missing names and reads through one bank stream; PackReader:
 * its header, packages and external files.
 */
public class ArchiveRulesTest {
    /**
     * Rule tests need the phone's device (fonts, images, RMS) but not the game loop: MicroEmulator
     * starts its idle launcher; the canvas is made and a graphics context wired (offscreen) as
     * GameView.run and Game.runGame do, and the game is not run, so nothing else touches the
     * static state under test. Sound starts off, as the harness answers the sound question.
     */
    static synchronized void boot() {
        if (GameView.instance != null) {
            return;
        }
        Headless.main(new String[] {"--appclassloader", "system",
            "--device", "org/microemu/device/default/wallbreaker2.xml"});
        try {
            for (int i = 0; i < 400 && MIDletBridge.getCurrentMIDlet() == null; i++) {
                Thread.sleep(50);
            }
            new GameView();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        GameView.graphics = Image.createImage(128, 160).getGraphics();
        Game.screenGraphics = TimerUtil.graphics = DirtyRects.graphics = GameView.graphics;
        SoundManager.enabled = false;
        ResourceArchive.loadIndex();
        Game.loadText();
    }

    @BeforeClass
    public static void start() {
        boot();
    }

    @Test
    public void nameCrcFindsTheEntryAndMissingNamesFail() {
        // CRC-16/CCITT-FALSE over the UTF-16BE bytes of the name, kept as a signed short
        assertEquals(2895, ResourceArchive.computeCrc("ball.pim"));
        assertEquals(-1302, ResourceArchive.computeCrc("levels.set"));
        assertEquals(32389, ResourceArchive.computeCrc("\u9375"));
        assertEquals(-25007, ResourceArchive.computeCrc("\u6d4b\u8bd5.pim"));

        int ball = ResourceArchive.findIndex(ResourceArchive.computeCrc("ball.pim"));
        assertTrue(ball >= 0);
        assertEquals(ResourceArchive.computeCrc("ball.pim"), ResourceArchive.crcs[ball]);
        byte[] data = ResourceArchive.readEntryBytes(ResourceArchive.crcs[ball]);
        assertEquals(ResourceArchive.sizes[ball], data.length);
        assertEquals(ResourceArchive.sizes[ball], ResourceArchive.dataSize);

        assertEquals(-1, ResourceArchive.findIndex(ResourceArchive.computeCrc("missing.pim")));
        assertFalse(ResourceArchive.openByName("missing.pim"));
        assertNull(ResourceArchive.readEntryBytes(ResourceArchive.computeCrc("missing.pim")));
    }

    @Test
    public void readsFollowTheEntryAndRunOnThroughTheBank() {
        byte[] levels = ResourceArchive.readEntryBytes(ResourceArchive.computeCrc("levels.set"));
        assertTrue(ResourceArchive.openByName("levels.set"));
        assertEquals(levels[0] & 255, ResourceArchive.readUnsignedByte());
        assertEquals((short) (levels[1] << 8 | levels[2] & 255), ResourceArchive.readShort());
        assertEquals((levels[3] & 255) << 8 | levels[4] & 255, ResourceArchive.readUnsignedShort());
        assertEquals(levels[5], ResourceArchive.readByte());
        ResourceArchive.skipBytes(10);
        // the second argument is where in dest the bytes go, not a length
        byte[] dest = new byte[6];
        assertSame(dest, ResourceArchive.readInto(dest, 2, 4));
        assertArrayEquals(new byte[] {0, 0, levels[16], levels[17], levels[18], levels[19]}, dest);

        // an entry is only a start offset in its bank: reading past its end reads the next entry
        int text = ResourceArchive.findIndex(ResourceArchive.computeCrc("text_cn.bin"));
        assertEquals(ResourceArchive.offsets[text] + ResourceArchive.sizes[text],
            ResourceArchive.offsets[ResourceArchive.findIndex(ResourceArchive.computeCrc("levels.set"))]);
        assertTrue(ResourceArchive.openByName("text_cn.bin"));
        ResourceArchive.skipBytes(ResourceArchive.sizes[text]);
        assertEquals(levels[0] & 255, ResourceArchive.readUnsignedByte());

        // past the end of the bank every read answers its error value
        assertTrue(ResourceArchive.openByName("levels.set"));
        ResourceArchive.skipBytes(levels.length);
        assertEquals(-1, ResourceArchive.readUnsignedByte());
        assertEquals(-1, ResourceArchive.readUnsignedShort());
        assertEquals(-1, ResourceArchive.readShort());
        assertEquals(-1, ResourceArchive.readByte());
        ResourceArchive.closeStream();
        assertNull(ResourceArchive.stream);
        ResourceArchive.closeStream();
    }

    @Test(timeout = 20000)
    public void packReaderFindsItsFilesAndKeepsPackagesAndExternalFilesApart() throws Exception {
        // package 5 holds the bytes 0 to 99; c.bin, to be cached whole, claims 20 bytes from 90
        byte[] pack = new byte[100];
        for (int i = 0; i < pack.length; i++) {
            pack[i] = (byte) i;
        }
        PackReader.buildCrcTable();
        byte[] head = new byte[2 + 3 * 10];
        head[1] = 3;
        entry(head, 0, "a.bin", -1, 10, 4);
        entry(head, 1, "b.bin", -1, 50, 4);
        entry(head, 2, "c.bin", 0, 90, 20);
        File dir = new File(ArchiveRulesTest.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        write(new File(dir, "head.bfc"), head);
        write(new File(dir, "5.bfc"), pack);
        write(new File(dir, "ext.txt"), new byte[] {'x', 'y'});

        PackReader.loadHeader();
        assertEquals(3, PackReader.fileCount);
        assertTrue(PackReader.openExternal("a.bin"));
        assertEquals(10, PackReader.readUnsignedByte());
        // a file outside the pack is read from the resources; the package is opened afresh after it
        assertTrue(PackReader.openExternal("/ext.txt"));
        assertEquals('x', PackReader.readUnsignedByte());
        assertTrue(PackReader.openFile(PackReader.computeCrc("b.bin")));
        assertEquals(50, PackReader.readUnsignedByte());
        // a file the package cannot fill is not opened
        assertFalse(PackReader.openFile(PackReader.computeCrc("c.bin")));
        PackReader.closeStream();

        // skipping past the end of a stream stops there
        PackReader.stream = new DataInputStream(new ByteArrayInputStream(new byte[3]));
        PackReader.skipBytes(10);
        assertEquals(-1, PackReader.readByte());
        PackReader.closeStream();
        ResourceArchive.stream = new DataInputStream(new ByteArrayInputStream(new byte[3]));
        ResourceArchive.skipBytes(10);
        assertEquals(-1, ResourceArchive.readByte());
        ResourceArchive.closeStream();
    }

    /** One 10-byte header entry: CRC, flag, 3-byte offset, package 5, 3-byte size. */
    private static void entry(byte[] head, int i, String name, int flag, int offset, int size) {
        int p = 2 + i * 10;
        short crc = PackReader.computeCrc(name);
        byte[] e = {(byte) (crc >> 8), (byte) crc, (byte) flag, 0, 0, (byte) offset, 5, 0, 0, (byte) size};
        System.arraycopy(e, 0, head, p, e.length);
    }

    private static void write(File f, byte[] data) throws Exception {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
