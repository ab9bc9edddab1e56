package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import dk.torlatro.wallbreaker2.PMMIDlet;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** SmsSender: prompt wrapping, the invite number field, and a send that fails. */
public class SmsRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
    }

    @Test
    public void wrapTextBreaksAtNewlinesAfterSpacesOrBeforeTheOverflowingCharacter() {
        Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        assertNull(SmsSender.wrapText(null, f, 88));
        assertEquals(0, SmsSender.wrapText("", f, 88).length);
        assertArrayEquals(new String[] {"ab", "cd"}, SmsSender.wrapText("ab\ncd", f, 1000));
        // the line ends before the word that follows the space
        assertArrayEquals(new String[] {"aaa ", "bbb"},
            SmsSender.wrapText("aaa bbb", f, f.stringWidth("aaa b")));
        // without spaces (CJK, or one long word) it ends before the character that overflows
        assertArrayEquals(new String[] {"一二", "三四", "五"},
            SmsSender.wrapText("一二三四五", f, f.stringWidth("一二")));
        assertArrayEquals(new String[] {"abc", "def"},
            SmsSender.wrapText("abcdef", f, f.stringWidth("abc") + 1));
    }

    @Test
    public void theNumberFieldTakesElevenDigitsAndStarDeletes() {
        PMMIDlet.pendingText = "";
        SmsSender.handleKey(42);
        assertEquals("", PMMIDlet.pendingText);
        for (int key = 48; key <= 57; key++) {
            SmsSender.handleKey(key);
        }
        GameView.instance.keyPressed(49);
        GameView.instance.keyReleased(49);
        assertEquals("01234567891", PMMIDlet.pendingText);
        SmsSender.handleKey(50);
        assertEquals("01234567891", PMMIDlet.pendingText);
        SmsSender.handleKey(42);
        assertEquals("0123456789", PMMIDlet.pendingText);
        // other keys are kept for scrolling until any key is released
        SmsSender.handleKey(-6);
        assertEquals(-6, SmsSender.lastKey);
        assertEquals("0123456789", PMMIDlet.pendingText);
        GameView.instance.keyReleased(-1);
        assertEquals(0, SmsSender.lastKey);
    }

    @Test
    public void aSendThatFailsSetsSendFailedAndNeverSent() {
        SmsSender.state = 3;
        SmsSender.startSend();
        Phone.waitFor("failed purchase", () -> SmsSender.sendFailed);
        assertTrue(SmsSender.smsUrl.startsWith("sms://"));
        assertFalse(SmsSender.sent);

        // a page with no message of its own prepares no address, and the send fails too
        SmsSender.state = 5;
        SmsSender.startSend();
        assertNull(SmsSender.smsUrl);
        Phone.waitFor("failed send", () -> SmsSender.sendFailed);
        assertFalse(SmsSender.sent);
    }
}
