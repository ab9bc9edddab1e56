package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.BeforeClass;
import org.junit.Test;

/** TextRenderer: scenes and single lines of text_cn.bin, dialogue runs, wrapped text pages. */
public class TextRulesTest {
    @BeforeClass
    public static void start() {
        ArchiveRulesTest.boot();
    }

    @Test
    public void wholeScenesAreCachedAndSingleLinesLeaveTheCache() {
        String[] scene1 = TextRenderer.loadTextLines(1, -1);
        assertArrayEquals(new String[] {"P这就是宝藏群岛！", "H听说岛上藏着很多钻石。", "P我们一起去找吧！"}, scene1);
        assertArrayEquals(new byte[] {1, 2, 1}, TextRenderer.lineKinds);
        assertEquals(1, TextRenderer.sceneId);

        // one line of another scene fills singleLine only
        assertSame(scene1, TextRenderer.loadTextLines(3, 1));
        assertEquals("H我们继续冒险吧。", TextRenderer.singleLine);
        assertEquals(1, TextRenderer.sceneId);

        // getText reads the cached scene from memory and any other scene line by line
        scene1[2] = "cached";
        assertEquals("cached", TextRenderer.getText(1 << 16 | 2));
        assertEquals("P欢迎回来！", TextRenderer.getText(3 << 16));
        assertSame(scene1, TextRenderer.lines);

        // asking again for the cached scene only rewinds the reader
        TextRenderer.readPos = TextRenderer.nextPos = 2;
        assertSame(scene1, TextRenderer.loadTextLines(1, -1));
        assertEquals("cached", scene1[2]);
        assertEquals(0, TextRenderer.nextPos);

        // a line past its scene or a scene past the file reads nothing
        TextRenderer.singleLine = null;
        assertSame(scene1, TextRenderer.loadTextLines(3, 2));
        assertSame(scene1, TextRenderer.loadTextLines(56, 0));
        assertNull(TextRenderer.singleLine);

        // setKey drops the cache, so the same scene is read again
        TextRenderer.setKey("text_cn.bin");
        assertEquals("P我们一起去找吧！", TextRenderer.loadTextLines(1, -1)[2]);
    }

    @Test
    public void readNextCharGivesOneKeyPerRunOfAKindUntilKindZero() {
        TextRenderer.loadTextLines(1, -1);
        assertEquals(1 << 16, TextRenderer.readNextChar());
        assertEquals(1 << 16 | 1, TextRenderer.readNextChar());
        assertEquals(1 << 16 | 2, TextRenderer.readNextChar());
        assertEquals(-1, TextRenderer.readNextChar());

        TextRenderer.lineKinds = new byte[] {2, 2, 3, 0, 1};
        TextRenderer.resetReader();
        assertEquals(1 << 16, TextRenderer.readNextChar());
        assertEquals(1 << 16 | 2, TextRenderer.readNextChar());
        assertEquals(-1, TextRenderer.readNextChar());
        assertEquals(-1, TextRenderer.readNextChar());
    }

    @Test
    public void drawWrappedTextReturnsWhereTheNextPageStarts() {
        int w = TextRenderer.defaultFont.charWidth('测');
        int h = TextRenderer.getFontHeight(0);
        // lines end at '\n', which is skipped; the height runs out after two lines
        assertEquals(6, TextRenderer.drawWrappedText(0, 0, 128, 2 * h + 1, "一二\n三四\n五六", 0, 0, 999, true));
        assertEquals(8, TextRenderer.drawWrappedText(0, 0, 128, 3 * h + 1, "一二\n三四\n五六", 0, 0, 999, true));
        // an overlong line is cut by a glyph count with one glyph of slack; a space there is skipped
        assertEquals(3, TextRenderer.drawWrappedText(0, 0, 3 * w, h + 1, "一二 三四五六七", 1, 0, 999, false));
        // the cut never passes the end index (the dialogue's typed-out part)
        assertEquals(2, TextRenderer.drawWrappedText(0, 0, 5 * w, h + 1, "一二三四五六七八", 1, 0, 3, false));
    }
}
