/*
 * Draws text with a one-pixel black shadow using a single small system font, and loads per-scene
 * text lines from an archive file chosen by setKey. loadTextLines reads either a whole scene into
 * lines and lineKinds, cached by sceneId, or one line into singleLine; getText decodes a key
 * holding the scene in the high 16 bits and the line in the low 16 and uses whichever applies.
 * readNextChar walks the cached lineKinds and hands out such keys. Drawing goes through
 * TimerUtil.graphics, and drawWrappedText restores its colour afterwards.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// ====================
// 텍스트 렌더링 관리
// ====================
public final class TextRenderer {
    // 기본 폰트 캐시
    public static final Font defaultFont;
    /**
     * lines and lineKinds are parallel, one entry per line of scene sceneId.
     */
    public static String[] lines;
    public static byte[] lineKinds;
    public static String textFile;
    public static String singleLine;
    public static int readPos, nextPos;
	public static int sceneId;

    static {
        // 폰트 생성
        defaultFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        sceneId = -1;
    }

    /**
     * fontSel is ignored; every selection gets the same font, so only getPadding and the shadow
     * style differ by selection.
     */
    public static final Font getFont(int fontSel) {
        return defaultFont;
    }

    // 폰트 높이
    public static final int getFontHeight(int fontSel) {
        return getFont(fontSel).getHeight();
    }

    // 폰트 여백(패딩)
    public static final int getPadding(int fontSel) {
        return fontSel == 0 ? 1 : 2;
    }

    // 문자열 픽셀 폭
    public static final int measureWidth(String text, int fontSel) {
        if (text == null || text.length() <= 0) return 0;
        return getFont(fontSel).stringWidth(text);
    }

    // 줄바꿈 렌더링
    public static final int drawWrappedText(int screenX, int yPos, int width, int height, String text, int fontSel, int startIdx, int endIdx, boolean centerMode) {

        Font f = getFont(fontSel);
        // Width of a wide CJK glyph, used as the per-character estimate when a line must be cut.
        int w = f.charWidth('测');
        int h = f.getHeight();
        TimerUtil.graphics.setFont(f);

        int idx = startIdx, newlineIdx = startIdx;
        int x = screenX;
        
        int y = yPos, origColor = TimerUtil.graphics.getColor();
        // Lines are drawn until the text ends or another line of height h would pass yPos +
        // height; y advances by h per line.
        for (; idx < text.length() && 
        		startIdx < text.length() - 1 && (yPos + height - h - y > 0); y += h) {
            newlineIdx = text.indexOf('\n', startIdx);
            if (-1 == newlineIdx)
                idx = text.length();
            else
                idx = newlineIdx;
            String sub;
            if (width >= f.stringWidth(text.substring(startIdx, idx))) {
                sub = text.substring(startIdx, idx);
            } else {
                // When the text up to the newline is too wide, the cut is estimated from the glyph
                // width: width 100 and w 12 keep (100 - 12) / 12 = 7 characters, capped below
                // endIdx.
                idx = startIdx + (width - w) / w;
                if (idx >= endIdx) idx = endIdx - 1;
                sub = text.substring(startIdx, idx);
            }
            // A space or newline at the cut is consumed so the next line does not start with it.
            if (idx < text.length() && ('\n' == text.charAt(idx) || ' ' == text.charAt(idx))) {
                startIdx = idx + 1;
            } else {
                startIdx = idx;
            }
            int sw = measureWidth(sub, fontSel);
            if (centerMode) {
                x = screenX + ((width - sw) >> 1);
            }

            // 폰트별 그림자 처리
            switch (fontSel) {
            // Font 1 is drawn in black only; other fonts get a black copy one pixel down and
            // right, then white on top.
            case 1:
                TimerUtil.graphics.setColor(0);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                TimerUtil.graphics.drawString(sub, x, y, 20);
                break;
            default:
            	TimerUtil.graphics.setColor(0);
                TimerUtil.graphics.drawString(sub, x + 1, y + 1, 20);
                TimerUtil.graphics.setColor(0xFFFFFF);
                
                TimerUtil.graphics.drawString(sub, x, y, 20);
                break;
            }

        }

        TimerUtil.graphics.setColor(origColor);

        // Returns the index where undrawn text begins, so a caller can continue from there.
        return startIdx;
    }

    // ====================
    // 그림자 텍스트 (가운데 정렬)
    // ====================
    public static final void drawShadowText(int screenX, int screenY, String text, int fontSel) {
        if (text == null || text.length() <= 0) return;
        int offsetX = screenX;
        int strW = measureWidth(text, fontSel);
        // -1000 asks for centring on a 128 pixel width: a 40 pixel string starts at x 44.
        if (screenX == -1000) {
            offsetX = (128 - strW) >> 1;
        }
        Font f = getFont(fontSel);
        int h = f.getHeight();
        Graphics g = TimerUtil.graphics;

        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        TimerUtil.graphics.setFont(f);

        // 그림자 (검정)
        TimerUtil.graphics.setColor(0);
        TimerUtil.graphics.drawString(text, offsetX + 1, screenY + 1, 20);
        // 본체 (흰색)
        TimerUtil.graphics.setColor(0xFFFFFF);
        TimerUtil.graphics.drawString(text, offsetX, screenY, 20);

        // The dirty rectangle is one pixel larger each way to cover the shadow.
        DirtyRects.addRect(offsetX, screenY, strW + 1, h + 1);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    // ====================
    // 텍스트 파일 지정 및 캐시 초기화
    // ====================
    public static final void setKey(String file) {
        clearCache();
        textFile = file;
    }
    /**
     * Resetting sceneId to -1 makes the next whole-scene load read the archive again.
     */
    public static final void clearCache() {
        lines = null;
        singleLine = null;
        sceneId = -1;
    }
    public static final void resetReader() {
        readPos = nextPos = 0;
    }

    public static final int readNextChar() {
        readPos = nextPos;
        if (lineKinds != null && readPos < lineKinds.length) {
            byte b = lineKinds[readPos];
            if (b == 0) return -1;
            nextPos = readPos + 1;
            // 같은 kind가 이어지는 줄은 하나로 묶음
            byte next;
            while (nextPos < lineKinds.length && (next = lineKinds[nextPos]) != 0 && next == b) {
                nextPos++;
            }
            return readPos + (sceneId << 16);
        }
        return -1;
    }

    /** 씬의 텍스트 줄을 읽어들임 (lineId < 0 이면 씬 전체) */
    public static final String[] loadTextLines(int scene, int lineId) {
        TimerUtil.log("loadText( scene:" + scene + ", line:" + lineId + " )");
        // A repeated whole-scene request reuses the cache and only rewinds readNextChar.
        if (lineId < 0 && scene == sceneId) {
            resetReader();
            return lines;
        }
        if (!ResourceArchive.openByName(textFile)) {
            lines = null;
            lineKinds = null;
        }
        int encodingType = ResourceArchive.readUnsignedByte();
        // Encoding types 2 and up store each line as a kind byte and a string; type 1 stores a
        // kind byte and single-byte characters.
        boolean isText = encodingType / 2 > 0;
        int totalScenes = ResourceArchive.readUnsignedByte();
        if (scene >= totalScenes) {
            ResourceArchive.closeAndReset();
            return lines;
        }

        // 씬 오프셋 읽기 및 위치 이동
        ResourceArchive.skipBytes(scene * 2);
        int sceneOffset = ResourceArchive.readUnsignedShort();
        // Scene offsets count from the end of the offset table. With 3 scenes and scene 1, the
        // code skips 2 bytes, reads 2, then skips the offset plus 2.
        ResourceArchive.skipBytes(sceneOffset + (totalScenes - scene - 1) * 2);
        int lineCount = ResourceArchive.readUnsignedShort();
        int lineLen[] = new int[lineCount];
        if (lineId < 0) {
            resetReader();
            lines = new String[lineCount];
            lineKinds = new byte[lineCount];
            sceneId = scene;
            for (int i = 0; i < lineCount; i++) {
                lineLen[i] = ResourceArchive.readUnsignedShort();
                ResourceArchive.readUnsignedShort();
            }
        } else if (lineId >= lineCount) {
            ResourceArchive.closeAndReset();
            return lines;
        } else {
            // Each line entry holds a length and an offset in 4 bytes; with 4 lines and lineId 1
            // the code skips 4, reads 4, then skips the offset plus 8.
            ResourceArchive.skipBytes(lineId * 4);
            lineLen[0] = ResourceArchive.readUnsignedShort();
            int lineOffset = ResourceArchive.readUnsignedShort();
            ResourceArchive.skipBytes(lineOffset + (lineCount - lineId - 1) * 4);
        }
        for (int i = 0; i < lineCount; i++) {
            // One is taken off the stored length, so with encoding 1 a length of 5 reads the kind
            // byte and four characters.
            lineLen[i]--;
            if (lineLen[i] < 0) lineLen[i] = 0;
            int kind = 0;
            String textCell = null;
            if (isText) {
                kind = ResourceArchive.readUnsignedByte();
                textCell = ResourceArchive.readString();
            } else {
                char[] tmp = new char[lineLen[i]];
                if (encodingType == 1) {
                    kind = ResourceArchive.readUnsignedByte();
                    for (int j = 0; j < lineLen[i]; j++) {
                        tmp[j] = (char) ResourceArchive.readUnsignedByte();
                    }
                }
                textCell = String.valueOf(tmp);
            }
            // For a single line only the first record after the seek is read; lines and lineKinds
            // are left as they were.
            if (lineId >= 0) {
                singleLine = textCell;
                break;
            }
            lineKinds[i] = (byte) kind;
            lines[i] = textCell;
        }
        ResourceArchive.closeAndReset();
        return lines;
    }

    // ====================
    // 텍스트 읽기
    // ====================
    public static final String getText(int key) {
        if (lines == null || sceneId != (key >> 16)) {
            loadTextLines(key >> 16, key & 0xFFFF);
            return singleLine;
        } else {
            return lines[key & 0xFFFF];
        }
    }
}
