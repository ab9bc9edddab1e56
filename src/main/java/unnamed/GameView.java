package unnamed;

import dk.torlatro.wallbreaker2.PMMIDlet;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Canvas plus static helpers for the whole game: key polling, PIM-to-PNG decoding, the loading
 * animation and speaker dialogue. All state is static, so only one instance and one image decode
 * can be in progress at a time.
 */
public final class GameView extends GameCanvas implements Runnable {
    // graphics context for the MIDlet's screen
    public static Graphics graphics;
    // reference for the current GameView instance
    public static GameView instance;
    public static boolean debugMode = false;
    // set by the quit page; the MIDlet ends once runGame returns
    public static boolean quitRequested;
    // reference for the current PMMIDlet instance
    public static PMMIDlet midlet = null;
    // text drawn below the loading animation
    public static String title;
    // is the title text still to be loaded?
    public static boolean titlePending = true;
    // bitfield that shows which keys are currently pressed down
    public static int keyState = 0;
    // bitfield that shows which keys were pressed down in the previous frame
    public static int prevKeyState = 0;
    // bitfield that shows which keys are currently pressed down (including hidden keys)
    public static int keyMask = 0;
    // bitfield that shows which keys have been pressed since the last key poll
    public static int keyEdges = 0;
    // table describing the protocol keycodes for each logical button
    public static final short[][] keyCodeGroups = {
        { 53, -22, -20 },
        { 35 },
        { -21 },
        { 52, -2 },
        { 54, -5 },
        { 50, -1 },
        { 56, -6 }
    };
    // CRC-32 table for dword data
    public static long[] crcTable;
    // temporary buffer for PIM decoding
    public static byte[] bitBuffer;
    // current bit position for PIM decoding
    public static int bitPos;

    // height of the speaker face images
    public static int faceHeight = 0;
    // should the speaker sounds be played?
    public static boolean soundEnabled = true;
    // are dialogues enabled?
    public static boolean enabled = true;

    // does the pending dialogue text start with '$' (sad face)?
    public static boolean isQuoteText;
    // does the current speaker's text use the sad face?
    public static boolean wasQuoteText;

    // sad faces of the speakers
    public static Image[] sadImages;
    // normal faces of the speakers
    public static Image[] happyImages;
    // speech bubbles of the speakers
    public static Image[] bubbleImages;
    // scrolling arrow up
    public static Image upArrow;
    // scrolling arrow down
    public static Image downArrow;

    // final x-coordinate of each speaker's face
    public static int[] targetX = {0, 82, 0};
    // y-coordinate of each speaker's face
    public static int[] targetY = {112, 112, 115};
    // start x-coordinate of each speaker's face
    public static int[] startX = {-38, 128, -36};
    // x-coordinate of each speech bubble
    public static int[] bubbleX = {35, 9, 35};
    // y-coordinate of each speech bubble
    public static int[] bubbleY = {114, 114, 114};

    // text box offset and size inside each speech bubble
    public static short[] boxBounds = {
        11, 3, 66, 29,
        6, 4, 57, 29,
        11, 3, 66, 29
    };

    // x-offset of the scroll arrow inside each speech bubble
    public static short[] arrowDx = {
        64,
        50,
        64
    };
    // y-offset of the scroll arrow inside each speech bubble
    public static short[] arrowDy = {
        26,
        26,
        26
    };

    // current dialogue text
    public static String dialogText;
    // index of the last character to show
    public static int charEnd;
    // index of the first character to show
    public static int charStart;
    // which speaker is talking?
    public static int currentSpeaker;
    // which speaker will talk?
    public static int pendingSpeaker;
    // Is the current speech bubble visible?
    public static boolean bubbleShown;
    // animation tick for the speakers' faces
    public static int anim;
    /**
     * Updates the sound, handles a pending skip request and flushes the screen.
     */
    public final void renderFrame() {
        // Play music/sounds
        SoundManager.update();
        // A skip request is acted on only while neither the menu nor a game is running.
        if (Game.skipRequested && !Game.inMenu && !Game.inGame) {
            Game.runMenu();
        }
        // flush graphics
        this.flushGraphics();
    }
    /**
     * Creates a new GameView screen.
     * @throws IOException on error
     */
    public GameView() throws IOException {
        // Passing false keeps key events flowing to keyPressed and keyReleased, which every key
        // bitfield here depends on.
        super(false);
        // enters fullscreen mode
        this.setFullScreenMode(true);
        // stores a reference for the object
        instance = this;
        // keyPressed and keyReleased remap codes under the same flag, so the table must be set
        // before any key arrives.
        if (TimerUtil.debugEnabled) {
            // initializes the key table
            KeyMapper.setKeyTable(1);
        }
    }
    /**
     * Called when the canvas is hidden.
     */
    public final void hideNotify() {
        // While SmsSender.confirmed is set, hiding leaves the key state and skip request
        // untouched.
        if (SmsSender.confirmed) {
            return;
        }
        // clears all pressed keys
        keyMask = 0;
        // Keys held at hide time may never get a release event, so keyMask is cleared above
        // instead of keeping stuck bits. The skip is then handled by renderFrame.
        Game.skipRequested = true;
    }
    /**
     * Called when the canvas is shown.
     */
    public final void showNotify() {
    }
    /**
     * Starts the main game loop.
     * @param f_midlet the current PMMIDlet object
     */
    public final void start(PMMIDlet f_midlet) {
        // copy the reference to midlet
        midlet = f_midlet;
        // start the main game loop
        Thread l_mainloop = new Thread(this);
        l_mainloop.setPriority(Thread.NORM_PRIORITY);
        l_mainloop.start();
    }
    /**
     * Entry point for the main game loop thread
     */
    public final void run() {
        // get a graphics instance
        graphics = this.getGraphics();
        while (graphics == null) {
            TimerUtil.sleep(300L);
        }
        // stores the graphics context
        TimerUtil.graphics = graphics;
        // wipes the screen to black
        graphics.setColor(0, 0, 0);
        // 128 x 149 is the screen area used by every full-screen clip and dirty rectangle in this
        // file.
        graphics.fillRect(0, 0, 128, 149);
        TimerUtil.setSeed(0);
        // constructs the game's data and start the game loop
        Game.runGame(graphics);
        midlet.quitIfAllowed();
    }

    /**
     * Draws the loading animation.
     */
    public static final void drawFrame() {
        // Each ball image loads once, on first use, and then stays cached in Game.
        if (Game.ballImage == null) {
            ResourceArchive.debugMode = false;
            Game.ballImage = loadImage("ball.png", "");
            ResourceArchive.debugMode = true;
        }
        if (Game.redBallImage == null) {
            ResourceArchive.debugMode = false;
            Game.redBallImage = loadImage("ballred.png", "");
            ResourceArchive.debugMode = true;
        }
        int l_x;
        int l_y;
        int l_imageWidth = Game.ballImage.getWidth();
        int l_h = Game.ballImage.getHeight();
        // x-coordinate
        int l_baseX = 128 - Game.wobbleOffsets[3] - l_imageWidth * 2;
        // y-coordinate
        int l_baseY = 149 - Game.wobbleOffsets[3] - l_h * 2;
        int l_llen = Game.wobbleOffsets.length;
        // The highlight moves on at most once per call, after 50 ms, so a slow frame rate slows
        // the cycle.
        long l_maxTime = 50;
        long l_now = System.currentTimeMillis();
        Game.screenGraphics.setClip(0, 0, 128, 149);
        // Without a background image the screen is cleared to solid blue on every call.
        if (!Game.useBackground || Game.backgroundImage == null) {
            Game.screenGraphics.setColor(43, 129, 193);
            Game.screenGraphics.fillRect(0, 0, 128, 149);
        }
        // The title is fetched once, as soon as the text table exists; after that titlePending
        // stays false.
        if (TextRenderer.lines != null && titlePending) {
            ResourceArchive.debugMode = false;
            title = TextRenderer.getText(1);
            ResourceArchive.debugMode = true;
            titlePending = false;
        }
        for (int l_i = 0; l_i < l_llen; ++l_i) {
            l_x = l_baseX + Game.wobbleOffsets[l_i];
            // The y index runs three quarters of the table ahead of the x index. With 16 entries
            // ball 0 takes its y from entry 12 and ball 5 from entry 1.
            l_y = l_baseY + Game.wobbleOffsets[(l_i + Game.wobbleOffsets.length * 3 / 4) % l_llen];
            // draws the highlighted ball or a normal one
            if (Game.loadingBall == l_i) {
                Game.screenGraphics.drawImage(Game.redBallImage, l_x - (Game.redBallImage.getWidth() / 2), l_y - (Game.redBallImage.getHeight() / 2), 0);
            } else {
                graphics.drawImage(Game.ballImage, l_x - (Game.ballImage.getWidth() / 2), l_y - (Game.ballImage.getHeight() / 2), 0);
            }
        }
        if (l_now > Game.startTime + l_maxTime) {
            // Wraps to 0 after the last ball, e.g. 15 -> 0 with 16 entries.
            Game.loadingBall = (Game.loadingBall + 1) % l_llen;
            Game.startTime = l_now;
        }
        if (!titlePending) {
            // draw the title text
            TextRenderer.drawShadowText( -1000, l_baseY - TextRenderer.getFontHeight(0) / 2, title, 0);
        }
        // Resetting and then adding the full screen makes the next dirty-rectangle redraw cover
        // everything the animation touched.
        instance.renderFrame();
        // clear the dirty rectangles
        DirtyRects.reset();
        // add the entire screen
        DirtyRects.addRect(0, 0, 128, 149);
    }

    /**
     * Polls the key state.
     */
    public static final void pollKeys() {
        // The short sleep gives other threads, including key delivery, time to run. Order matters:
        // keyState must copy keyMask before the edge bits are cleared, or one-poll pulses would be
        // lost.
        TimerUtil.sleep(5L);
        // keyPressed and keyReleased hold the same lock, so no key event falls between the steps.
        synchronized (instance) {
            // store the state of the current pressed keys
            prevKeyState = keyState;
            // read the current key state
            keyState = keyMask;
            // release the keys pressed since the last poll
            keyMask &= ~keyEdges;
            // initialize the key bitflags storage
            keyEdges = 0;
        }
    }
    /**
     * Converts a protocol keycode to a logical button id
     * @param f_keyCode the key code to parse
     * @return the bit containing the key bitflags
     */
    private static int keyToBit(int f_keyCode) {
        // Group i becomes bit 1 << i, so the seven groups use bits 0 to 6. A code listed in two
        // groups maps to the first. Unknown codes give bit 20, which waitForKeyMask ignores.
        for (int l_i = 0; l_i < keyCodeGroups.length; ++l_i) {
            for (int l_j = 0; l_j < keyCodeGroups[l_i].length; ++l_j) {
                if (f_keyCode == keyCodeGroups[l_i][l_j]) {
                    return (1 << l_i);
                }
            }
        }
        // unknown key
        return (1 << 20);
    }
    /**
     * Called when a key is pressed, polls the key state.
     * @param f_keyCode the key code to poll
     */
    public final synchronized void keyPressed(int f_keyCode) {
        // keyReleased applies the same mapping, so a press and its release resolve to the same
        // bit.
        if (TimerUtil.debugEnabled) {
            f_keyCode = KeyMapper.mapKey(f_keyCode);
        }
        // set the appropriate bitflag
        keyMask |= keyToBit(f_keyCode);
        // process the event via super's event handler
        super.keyPressed(f_keyCode);
        SmsSender.handleKey(f_keyCode);
        // These two codes also set bits 128 and 256, which no group produces. Because all their
        // bits go into keyEdges, pollKeys reports them for exactly one poll and then clears them.
        // Holding the key therefore reads as down for a single poll. keyReleased clears only bits
        // 1 and 4, so 128 or 256 survives a tap that ends before the next poll.
        if (f_keyCode == -22) {
            // note that the confirm key has been pressed
            keyEdges |= 1;
            // note that the confirm key has been pressed
            keyEdges |= 128;
            // apply in the key state mask
            keyMask |= 128;
        }
        // set the softkey bit if the softkey was pressed
        if (f_keyCode == -21) {
            // note that the softkey has been pressed
            keyEdges |= 4;
            // note that the softkey has been pressed
            keyEdges |= 256;
            // apply in the key state mask
            keyMask |= 256;
        }
    }
    /**
     * Called when a key is released, polls the key state.
     * @param f_keyCode the key code to poll
     */
    public final synchronized void keyReleased(int f_keyCode) {
        if (TimerUtil.debugEnabled) {
            f_keyCode = KeyMapper.mapKey(f_keyCode);
        }
        // clear the appropriate bitflag
        keyMask &= ~keyToBit(f_keyCode);
        // process the event via super's event handler
        super.keyReleased(f_keyCode);
        // Any release clears SmsSender.lastKey, whichever key it was.
        SmsSender.lastKey = 0;
    }
    /**
     * Waits for user input.
     * @param f_polling enable/disable polling the key presses
     */
    public static final void waitForKey(boolean f_polling) {
        // -65535 is the value waitForKeyMask treats as "any key".
        waitForKeyMask(f_polling, -65535);
    }
    /**
     * Waits for user input.
     * @param f_polling enable/disable polling the key presses
     * @param f_keyMask the key mask to use (-65535 for any key)
     */
    public static final void waitForKeyMask(boolean f_polling, int f_keyMask) {
        // Waits for every mapped key to be released first, so a key held from earlier cannot
        // satisfy the wait. With f_polling false the method returns right after that.
        while ((keyState & ~(1 << 20)) != 0) {
            System.gc();
            // wait a bit until the user releases the keys
            TimerUtil.sleep(10L);
            pollKeys();
        }
        // clear the currently pressed keys
        keyState = 0;
        // wait until the user presses a key
        if (f_polling) {
            // The sentinel is compared by value, so it is never used as a bit mask.
            if (f_keyMask == -65535) {
                // any key is significant
                while ((keyState & ~(1 << 20)) == 0) {
                    System.gc();
                    TimerUtil.sleep(10L);
                    pollKeys();
                }
            } else {
                // only check keys in the mask
                while ((keyState & f_keyMask) == 0) {
                    System.gc();
                    TimerUtil.sleep(10L);
                    pollKeys();
                }
            }
        }
    }
    /**
     * Reads a number of integer bits from the specified array.
     * Does not modify the original byte array or the bit buffer position.
     * @param f_in the array to read from
     * @param f_pos the offset to start reading from
     * @param f_bitLength the number of bits to read
     * @return an unsigned integer containing the bits read
     */
    public static final int peekBits(byte[] f_in, int f_pos, int f_bitLength) {
        // Bits are read most significant first. Example: byte 0xB0 (1011 0000) with pos 1 and
        // length 3 gives bits 0, 1, 1, which is 3. A 32-bit read can come back negative; beyond 32
        // bits the leading bits are lost.
        int l_result = 0;
        // Both position and length must be multiples of 8 for the byte-wise path. For example, pos
        // 16 and length 16 reads bytes 2 and 3.
        if (((f_pos & 7) | (f_bitLength & 7)) == 0) {
            // optimized case
            f_bitLength >>= 3;
            for (int l_i = 0; l_i < f_bitLength; ++l_i) {
                l_result <<= 8;
                l_result += f_in[f_pos >> 3] & 255;
                f_pos += 8;
            }
        } else {
            // for each bit beginning with the most significant bit
            for (int l_i = 1; l_i <= f_bitLength; ++l_i) {
                // Bits inside a byte count from the top: pos 10 is byte 1, shifted right by 7 - 2
                // = 5.
                int l_bitchunkoffset = f_pos >> 3;
                // move the new bit into its place in the result
                l_result += ((f_in[l_bitchunkoffset] >> (7 - (f_pos - (l_bitchunkoffset << 3)))) & 1) << (f_bitLength - l_i);
                // update bit index
                ++f_pos;
            }
        }
        return l_result;
    }
    /**
     * Writes a number of integer bits into the specified array.
     * @param f_out the array to store the bits in
     * @param f_pos the offset to start writing from
     * @param f_bitLength the number of bits to write
     * @param f_value the bits to write
     */
    public static final void writeBits(byte[] f_out, int f_pos, int f_bitLength, int f_value) {
        // Writes the low f_bitLength bits of f_value, most significant first. Each target bit is set
        // or cleared individually, so neighbouring bits are kept. Higher bits of f_value are ignored,
        // so a negative byte writes its low 8 bits.
        // current bit position
        int l_startPos = f_pos;
        // For 32 bits this mask is the sign bit, which is why the test compares with the mask
        // instead of checking > 0.
        int l_bitMaskMSBit = 1 << (f_bitLength - 1);
        for (int l_i = 0; l_i < f_bitLength; ++l_i) {
            int l_chunkOffset = l_startPos >> 3;
            // note that the msb is at index 7 and counts down to zero
            byte l_bitMask = (byte)(1 << (7 - (l_startPos - (l_chunkOffset << 3))));
            if ((f_value & l_bitMaskMSBit) == l_bitMaskMSBit) {
                // set the bit
                f_out[l_chunkOffset] = (byte)(f_out[l_chunkOffset] | l_bitMask);
            } else {
                // clear the bit
                f_out[l_chunkOffset] = (byte)(f_out[l_chunkOffset] & ~l_bitMask);
            }
            // shift the bits
            f_value <<= 1;
            ++l_startPos;
        }
    }
    /**
     * Reads a number of integer bits.
     * Modifies the bit buffer position.
     * @param f_bits the number of bits to read
     * @return an unsigned integer containing the bits read
     */
    public static final int readBits(int f_bits) {
        // Peeking and then skipping keeps bitPos in step with exactly what was consumed.
        int l_result = peekBits(bitBuffer, bitPos, f_bits);
        skipBits(f_bits);
        return l_result;
    }
    /**
     * Adds the specified amount of bits to the bit buffer position.
     * @param f_bits the amount of bits to skip
     */
    public static final void skipBits(int f_bits) {
        bitPos += f_bits;
    }
    /**
     * Adds the specified amount of bytes to the bit buffer position.
     * @param f_bytes the amount of bytes to skip
     */
    public static final void skipBytes(int f_bytes) {
        bitPos += f_bytes << 3;
    }
    /**
     * Reads a byte from the bit buffer, then increases the position by 8 bits.
     * @return the requested byte
     */
    public static final byte readByte() {
        return (byte)readBits(8);
    }
    /**
     * Reads a specified amount of bytes, then increases the bit buffer position accordingly.
     * @param f_length the number of bytes to read
     * @return a byte array containing the byte input
     */
    public static final byte[] readBytes(int f_length) {
        // Aligned reads copy straight from bitBuffer, while an unaligned start falls back to 8
        // bits per byte. Both paths advance bitPos by 8 per byte.
        byte[] l_bits = new byte[f_length];
        // check if the bytes are starting at a byte boundary
        if ((bitPos & 7) != 0) {
            for (int l_i = 0; l_i < f_length; ++l_i) {
                l_bits[l_i] = readByte();
            }
        } else {
            System.arraycopy(bitBuffer, bitPos >> 3, l_bits, 0, f_length);
            skipBytes(f_length);
        }
        return l_bits;
    }
    /**
     * Calculates a CRC-32 value from the specified data chunk.
     * @param f_data the byte array to calculate the value from
     * @param f_start the offset to start reading from
     * @param f_end the index after the last byte (end - start = length)
     * @return an integer containing the CRC-32 value
     */
    public static final int crc32(byte[] f_data, int f_start, int f_end) {
        // PNG-style CRC: start with all ones, run each byte through the table, invert at the end.
        // The & 255 drops the sign extension of negative bytes. The value stays below 2^32, so >>
        // 8 shifts in zeros. An empty range returns 0.
        long l_crc = 4294967295L;
        for (int l_i = f_start; l_i < f_end; ++l_i) {
            l_crc = crcTable[(int)((l_crc ^ f_data[l_i]) & 255L)] ^ (l_crc >> 8);
        }
        return (int)(l_crc ^ 4294967295L);
    }
    /**
     * Returns the RGB representation of the specified color.
     * @param f_color the color to expand
     * @param f_paletteType the palette type
     * @return a 24-bit RGB value
     */
    public static final int expandColor(int f_color, int f_paletteType) {
        int l_r;
        int l_g;
        int l_b;
        // f_paletteType 0 packs 3-3-2 bits of red, green and blue into 8 bits,
        // and 1 packs 5-6-5 into 16 bits. Any other value is returned as 24-bit RGB.
        switch (f_paletteType) {
            case 0:
                // Each field is scaled to 0..255, e.g. red 7 -> 255 and red 3 -> 109.
                l_r = (f_color >> 5) * 255 / 7;
                l_g = ((f_color >> 2) & 7) * 255 / 7;
                l_b = (f_color & 3) * 255 / 3;
                break;
            case 1:
                // Example: 0xF800 gives red 31 -> 255 with green and blue 0, so 0xFF0000.
                l_r = (f_color >> 11) * 255 / 31;
                l_g = ((f_color >> 5) & 63) * 255 / 63;
                l_b = (f_color & 31) * 255 / 31;
                break;
            default:
                return f_color;
        }
        return (l_r << 16) | (l_g << 8) | l_b;
    }
    /**
     * Precalculates the CRC-32 table used for rapidly calculating the CRC-32 checksum of an input string.
     */
    public static final void initCrcTable() {
        // Reflected CRC-32 table with polynomial 0xEDB88320, the form PNG chunk CRCs require.
        crcTable = new long[256];
        for (int l_n = 0; l_n < 256; l_n++) {
            long l_c = l_n;
            for (int l_k = 0; l_k < 8; l_k++) {
                // basically, if c is odd (the LSB is 1), then c = 0xedb88320L ^ (c >> 1);
                if ((l_c & 1) == 1) {
                    l_c = 0xedb88320L ^ (l_c >> 1);
                } else {
                    l_c >>= 1;
                }
            }
            crcTable[l_n] = l_c;
        }
    }
    /**
     * Loads an image.
     * @param f_srcPath the image file to load
     * @param f_selector the PIM selector to use
     * @return an Image object
     */
    public static final Image loadImage(String f_srcPath, String f_selector) {
        // update file extension
        int l_extIndex = f_srcPath.indexOf(".png");
        // Everything from the first ".png" on is replaced, so "a.png.bak" becomes "a.pim". Paths
        // without ".png" are hashed unchanged.
        if (-1 != l_extIndex) {
            f_srcPath = f_srcPath.substring(0, l_extIndex) + ".pim";
        }
        return decodeImage(ResourceArchive.computeCrc(f_srcPath), ResourceArchive.computeCrc(f_selector));
    }
    /**
     * Decodes a PIM image into a PNG image.
     * @param f_fileID the file ID (hashcode) to decode
     * @param f_selID the selector ID
     * @return an Image object
     */
    public static final Image decodeImage(short f_fileID, short f_selID) {
        Image l_image = null;
        // When the entry cannot be read, this returns null and leaves bitBuffer null.
        bitBuffer = ResourceArchive.readEntryBytes(f_fileID);
        if (bitBuffer == null) {
            System.err.println("Cannot load raw bytes from img.res: " + f_fileID);
            return null;
        }
        // generate the CRC-32 table if required
        if (crcTable == null) {
            initCrcTable();
        }
        // current bit position
        bitPos = 0;
        // decode the header
        int l_imageBitDepth = readBits(8) + 1;
        // get the number of selectors
        int l_selectors = readBits(8) + 1;
        // get the image width
        int l_width = readBits(16) + 1;
        // get the image height
        int l_height = readBits(16) + 1;
        // get the size of each palette
        int l_colorTableSize = readBits(8) + 1;
        // Header fields are stored minus one, so 8 bits give 1..256 and 16 bits give 1..65536.
        int[] l_palette = new int[l_colorTableSize];
        int l_hasTransparency = 0;
        int l_transIndex = -1;
        // for each selector
        for (int l_i = 0; l_i < l_selectors; ++l_i) {
            // Every selector stores its own palette block, but only the first one is decoded; the
            // rest are skipped using their own type field.
            if (l_i == 0) {
                // decode the palette
                int l_paletteType = readBits(4);
                // Only a flag value of 1 is followed by a transparent index.
                if ((l_hasTransparency = readBits(4)) == 1) {
                    l_transIndex = readBits(8);
                }
                // for each item in the palette
                for (int l_j = 0; l_j < l_colorTableSize; ++l_j) {
                    // The shift binds after the addition, so entries are (type + 1) * 8 bits wide:
                    // 8 for type 0, 16 for type 1, 24 for type 2.
                    l_palette[l_j] = expandColor(readBits(1 + l_paletteType << 3), l_paletteType);
                }
            } else {
                // skip the palette
                int l_paletteType2 = readBits(4);
                // Skips (type + 1) bytes per entry, matching the width decoded in the first
                // branch.
                if (readBits(4) == 1) {
                    // skip the transparency index
                    skipBits(8);
                }
                // skip the entire palette
                skipBytes(l_colorTableSize * (1 + l_paletteType2));
            }
        }
        // compressed image data
        int l_dataLength = readBits(16);
        // The PNG needs 69 fixed bytes: 8 for the signature, 25 for IHDR, and 12 each for the
        // PLTE, IDAT and IEND framing. Add 3 per palette entry, the data length, and 12 +
        // transIndex + 1 for tRNS. Example: 16 colours and 100 data bytes without transparency
        // give 69 + 48 + 100 = 217.
        byte[] l_data = readBytes(l_dataLength);
        // byte array for storing PNG data
        byte[] l_bitsfinal = new byte[69 + l_hasTransparency * (12 + l_transIndex + 1) + l_colorTableSize * 3 + l_dataLength];
        // PNG signature
        writeBits(l_bitsfinal, 0, 32, 0x89504e47);
        writeBits(l_bitsfinal, 32, 32, 0xd0a1a0a);
        // IHDR length
        writeBits(l_bitsfinal, 64, 32, 13);
        // "IHDR" ascii = 0x49484452
        writeBits(l_bitsfinal, 96, 32, 0x49484452);
        // image width
        writeBits(l_bitsfinal, 128, 32, l_width);
        // image height
        writeBits(l_bitsfinal, 160, 32, l_height);
        // bit depth
        writeBits(l_bitsfinal, 192, 8, l_imageBitDepth);
        // color type, compression, filter, interlace
        writeBits(l_bitsfinal, 200, 32, 0x3000000);
        // CRC-32
        writeBits(l_bitsfinal, 232, 32, crc32(l_bitsfinal, 12, 29));
        // PLTE length
        writeBits(l_bitsfinal, 264, 32, l_colorTableSize * 3);
        // "PLTE" ascii = 0x504c5445
        writeBits(l_bitsfinal, 296, 32, 0x504c5445);
        // upload palette data
        for (int l_i = 0; l_i < l_colorTableSize; ++l_i) {
            // Palette entries are 24 bits each, starting at byte 41 after the PLTE length and
            // type.
            writeBits(l_bitsfinal, 328 + l_i * 24, 24, l_palette[l_i]);
        }
        // The shift binds after the additions, so the CRC lands at byte 41 + 3n, right after the
        // palette. It covers bytes 37 to 41 + 3n, the type plus data.
        writeBits(l_bitsfinal, 264 + (8 + l_colorTableSize * 3 << 3), 32, crc32(l_bitsfinal, 37, 41 + l_colorTableSize * 3));
        // Bit offset of the next chunk: byte 45 + 3n, past PLTE's 12 + 3n bytes.
        int l_chunkPos = 264 + (8 + l_colorTableSize * 3 + 4 << 3);
        // if the transparency chunk is expected
        if (l_hasTransparency == 1) {
            writeBits(l_bitsfinal, l_chunkPos, 32, l_transIndex + 1);
            // "tRNS" ascii = 0x74524e53
            writeBits(l_bitsfinal, l_chunkPos + 32, 32, 0x74524e53);
            // opaque entries up to the transparent index
            int l_i;
            // tRNS holds transIndex + 1 alpha bytes. Entries before the transparent index are
            // opaque and that index gets 0; PNG treats entries beyond the list as opaque. Example
            // with index 2: 255, 255, 0.
            for (l_i = 0; l_i < l_transIndex; l_i++) {
                writeBits(l_bitsfinal, l_chunkPos + 64 + (l_i << 3), 8, 255);
            }
            writeBits(l_bitsfinal, l_chunkPos + 64 + (l_i << 3), 8, 0);
            // Chunk CRCs start 4 bytes into the chunk, skipping the length, and cover type plus
            // data.
            writeBits(l_bitsfinal, l_chunkPos + (8 + (l_transIndex + 1) << 3), 32, crc32(l_bitsfinal, (l_chunkPos >> 3) + 4, (l_chunkPos >> 3) + 4 + 4 + (l_transIndex + 1)));
            // Advances past the length, type, transIndex + 1 data bytes and CRC.
            l_chunkPos += 8 + (l_transIndex + 1) + 4 << 3;
        }
        // image data
        writeBits(l_bitsfinal, l_chunkPos, 32, l_dataLength);
        // "IDAT" ascii = 0x49444154
        writeBits(l_bitsfinal, l_chunkPos + 32, 32, 0x49444154);
        // Compressed bytes are copied unchanged, so the stored data must already be a valid IDAT
        // zlib stream.
        for (int l_i = 0; l_i < l_dataLength; ++l_i) {
            writeBits(l_bitsfinal, l_chunkPos + 64 + (l_i << 3), 8, l_data[l_i]);
        }
        writeBits(l_bitsfinal, l_chunkPos + (8 + l_dataLength << 3), 32, crc32(l_bitsfinal, (l_chunkPos >> 3) + 4, (l_chunkPos >> 3) + 4 + 4 + l_dataLength));
        // IEND has no data, so its CRC covers only the 4 type bytes.
        int l_endPos = l_chunkPos + (8 + l_dataLength + 4 << 3);
        // end chunk
        writeBits(l_bitsfinal, l_endPos, 32, 0);
        // "IEND" ascii = 0x49454e44
        writeBits(l_bitsfinal, l_endPos + 32, 32, 0x49454e44);
        // CRC-32 checksum
        writeBits(l_bitsfinal, l_endPos + 64, 32, crc32(l_bitsfinal, (l_endPos >> 3) + 4, (l_endPos >> 3) + 4 + 4 + 0));
        // deinitialize the bit buffer
        bitBuffer = null;
        // generate a new image from the array
        try {
            // Bytes that createImage rejects make it throw; the exception is swallowed and null is
            // returned.
            l_image = Image.createImage(l_bitsfinal, 0, l_bitsfinal.length);
        } catch (Exception l_e) {
        }
        return l_image;
    }
    /**
     * Pre-loads the dialogue images.
     */
    public static final void loadImages(int f_whichPuppet) {
        // -1 turns ResourceArchive.debugMode on for these loads; it is always switched off at the
        // end.
        if (f_whichPuppet == -1) {
            ResourceArchive.debugMode = true;
        }
        // Each set loads only while null, so repeat calls cost nothing until unloadImages. All
        // three speakers load whatever the argument is.
        if (happyImages == null) {
            happyImages = new Image[3];
            happyImages[0] = loadImage("boy.png", "");
            happyImages[1] = loadImage("girl.png", "");
            happyImages[2] = loadImage("genie_face.png", "");
            faceHeight = happyImages[0].getHeight();
        }
        if (upArrow == null) {
            upArrow = loadImage("uparrow.png", "");
        }
        if (downArrow == null) {
            downArrow = loadImage("downarrow.png", "");
        }
        if (sadImages == null) {
            sadImages = new Image[3];
            sadImages[0] = loadImage("boy_sad.png", "");
            sadImages[1] = loadImage("girl_sad.png", "");
            sadImages[2] = loadImage("genie_sad.png", "");
        }
        if (bubbleImages == null) {
            bubbleImages = new Image[3];
            bubbleImages[0] = loadImage("boy_bubble.png", "");
            bubbleImages[1] = loadImage("girl_bubble.png", "");
            // The third speaker shares the first speaker's bubble.
            bubbleImages[2] = bubbleImages[0];
        }
        ResourceArchive.debugMode = false;
        // mark as entire screen for redrawing
        DirtyRects.addRect(0, 0, 128, 149);
    }
    /**
     * Unloads the dialogue images.
     */
    public static final void unloadImages() {
        happyImages = null;
        bubbleImages = null;
        upArrow = null;
        downArrow = null;
        sadImages = null;
    }
    /**
     * Resets the state.
     */
    public static final void resetState() {
        dialogText = null;
        currentSpeaker = 0;
        pendingSpeaker = 0;
        bubbleShown = false;
        anim = 0;
        isQuoteText = false;
        wasQuoteText = false;
    }
    /**
     * Reads the first character to determine who speaks.
     */
    public static final void showText(String s) {
        // The first character picks the speaker and is removed: 'P' gives 1, 'H' gives 2, anything
        // else 3. null gives 4, which dismisses the current speaker. Strings of one character or
        // less keep speaker 0 and pass through whole.
        int who = 0;
        if (s == null) {
            who = 4;
        } else if (s.length() > 1) {
            char c = s.charAt(0);
            who = 3;
            if (c == 'P') {
                who = 1;
            } else if (c == 'H') {
                who = 2;
            }
            s = s.substring(1);
        }
        startText(who, s);
    }
    /**
     * Starts a dialogue string.
     * Also initializes the string.
     */
    public static final void startText(int f_who, String s) {
        // finish current quote before starting the new one
        if (pendingSpeaker == 0) {
            // A line arriving while another is still pending is dropped. A dismiss (4) with nobody
            // speaking is ignored, which keeps speaker 4 from ever being drawn as an array index.
            if ((f_who != 4) || (currentSpeaker != 0)) {
                pendingSpeaker = f_who;
                // 1 is a marker that updateText replaces with the text length minus one.
                charEnd = 1;
                charStart = 0;
                loadImages(f_who);
                // A leading '$' picks the sad face and is not shown.
                if ((s != null) && (s.charAt(0) == '$')) {
                    dialogText = s.substring(1);
                    isQuoteText = true;
                } else {
                    dialogText = s;
                    isQuoteText = false;
                }
            }
        }
    }
    /**
     * Updates a dialogue string.
     * Also handles the speaker's animation.
     * @return 0 when no dialogue is active, else 1
     */
    public static final int updateText() {
        // Returning 0 here ends runDialog's loop.
        if ((currentSpeaker == 0) && (pendingSpeaker == 0)) {
            return 0;
        }
        // a new speaker is waiting: remove the current one
        if ((currentSpeaker != 0) && (pendingSpeaker != 0)) {
            // A pending speaker replaces the current one within the same call.
            bubbleShown = false;
            anim = 0;
            if (anim <= 0) {
                currentSpeaker = 0;
                anim = 0;
                // A pending dismiss ends the dialogue and returns 0 without drawing.
                if (pendingSpeaker == 4) {
                    pendingSpeaker = 0;
                    return 0;
                }
                loadImages(pendingSpeaker);
            }
        }
        // bring in the pending speaker
        if ((currentSpeaker == 0) && (pendingSpeaker != 0)) {
            anim = 19;
            if (anim < 19) {
                anim += 2;
                if (anim > 19) {
                    anim = 19;
                }
            } else {
                bubbleShown = true;
                currentSpeaker = pendingSpeaker;
                wasQuoteText = isQuoteText;
                isQuoteText = false;
                pendingSpeaker = 0;
                // Speakers 1, 2 and 3 request sounds 2, 3 and 4 once on entry, only while
                // soundEnabled.
                if (currentSpeaker == 1 && soundEnabled) {
                    SoundManager.requestPlay(2, 1);
                }
                if (currentSpeaker == 2 && soundEnabled) {
                    SoundManager.requestPlay(3, 1);
                }
                if (currentSpeaker == 3 && soundEnabled) {
                    SoundManager.requestPlay(4, 1);
                }
            }
        }
        boolean f_isquote = wasQuoteText;
        int f_who = currentSpeaker;
        if (f_who == 0) {
            f_who = pendingSpeaker;
            f_isquote = isQuoteText;
        }
        // Speakers 1..3 become indices 0..2 into the image and layout arrays.
        f_who--;
        TimerUtil.graphics.setClip(0, 0, 128, 149);
        if (f_isquote) {
            // wobbleTable[anim] is a percentage of the way from startX to targetX. A value of 50
            // would put speaker 2's face at 128 + 50 * (82 - 128) / 100 = 105. anim must stay a
            // valid wobbleTable index.
            TimerUtil.graphics.drawImage(sadImages[f_who], startX[f_who] + (PuzzleBoard.wobbleTable[anim] * (targetX[f_who] - startX[f_who]) / 100), targetY[f_who], 0);
        } else {
            TimerUtil.graphics.drawImage(happyImages[f_who], startX[f_who] + (PuzzleBoard.wobbleTable[anim] * (targetX[f_who] - startX[f_who]) / 100), targetY[f_who], 0);
        }
        {
            if (charEnd == 1) {
                charEnd = dialogText.length() - 1;
            }
            if (bubbleShown) {
                TimerUtil.graphics.drawImage(bubbleImages[f_who], bubbleX[f_who], bubbleY[f_who], 0);
                int f_end = TextRenderer.drawWrappedText(bubbleX[f_who] + boxBounds[f_who * 4], bubbleY[f_who] + boxBounds[f_who * 4 + 1], boxBounds[f_who * 4 + 2], boxBounds[f_who * 4 + 3], dialogText, 1, charStart, charEnd, false);
                // The arrow blinks while text remains, because bit 9 of the clock flips every 512
                // ms.
                if ((charEnd < dialogText.length()) && ((System.currentTimeMillis() & 512L) > 0)) {
                    TimerUtil.graphics.setClip(0, 0, 128, 149);
                    TimerUtil.graphics.drawImage(downArrow, bubbleX[f_who] + arrowDx[f_who], bubbleY[f_who] + arrowDy[f_who], 0);
                }
                // Acts only on the poll where bit 6 turns on, so a held key advances once.
                if (((keyState & (1 << 6)) > 0) && ((prevKeyState & (1 << 6)) == 0)) {
                    // An f_end below the length means the text overran the box. A press while
                    // charEnd is before f_end extends it; otherwise the next box starts at f_end.
                    // Text that fit sets charEnd to the full length.
                    if (f_end < dialogText.length()) {
                        if (charEnd < f_end) {
                            charEnd = dialogText.length() - 1;
                        } else {
                            charStart = f_end;
                            charEnd = dialogText.length() - 1;
                        }
                    } else {
                        charEnd = dialogText.length();
                    }
                }
                // charEnd grows by one per frame while f_end is ahead of it.
                if (f_end > charEnd) {
                    charEnd++;
                }
            }
            return 1;
        }
    }
    /**
     * General dialogue controller.
     */
    public static final void runDialog(int f_recordID, int f_effectID) {
        // With dialogues disabled nothing is shown and no state changes.
        if (!enabled) {
            return;
        }
        // save and override the game and button state
        boolean l_wasInGame = Game.inGame;
        // Game state, button state and pause are saved here and restored after the loop, so the
        // caller gets its state back.
        Game.inGame = false;
        int l_lastButtonMask = ButtonIcons.statusFlags;
        boolean l_buttonsVisible = ButtonIcons.hudVisible;
        ButtonIcons.hudVisible = true;
        ButtonIcons.statusFlags = 3;
        boolean pauseDisable = false;
        // Pause is set only if it was off and cleared at the end only then, so an already paused
        // game stays paused.
        if (!TimerUtil.isPaused()) {
            pauseDisable = true;
            TimerUtil.setPaused(true);
        }
        // load the textbox data
        TextRenderer.loadTextLines(f_recordID, -1);
        boolean f_exit = false;
        // read the first line to start the initial quote
        int l_textKey = TextRenderer.readNextChar();
        // A negative value means no line; with none at all the loop never runs.
        if (l_textKey >= 0) {
            showText(TextRenderer.getText(l_textKey));
        } else {
            f_exit = true;
        }
        while (!f_exit) {
            pollKeys();
            // f_effectID picks what is redrawn under the dialogue each frame: 0 and 2 the level
            // map, 1 the game frame. Other values redraw nothing.
            if (f_effectID == 0) {
                // draw levels on the background
                GameLevels.drawMap(0, -1);
            }
            if (f_effectID == 1) {
                // mark the puppet area as dirty
                DirtyRects.addRect(0, 110, 128, 39);
                // draw the current frame
                Game.drawFrame();
            }
            if (f_effectID == 2) {
                GameLevels.drawMap( -GameLevels.fadeCounter, -1);
            }
            if (updateText() == 0) {
                f_exit = true;
            }
            // A new press of the bit 2 key ends the whole dialogue at once.
            if (((keyState & (1 << 2)) > 0) && ((prevKeyState & (1 << 2)) == 0)) {
                if (f_effectID == 1) {
                    // mark the puppet area as dirty
                    DirtyRects.addRect(0, 110, 128, 39);
                }
                // clear the textbox cache
                resetState();
                f_exit = true;
            }
            // A new press of the bit 0 key shows the next line. After the last line, null
            // dismisses the speaker and updateText then ends the loop.
            if (((keyState & (1 << 0)) > 0) && ((prevKeyState & (1 << 0)) == 0)) {
                if ((l_textKey = TextRenderer.readNextChar()) >= 0) {
                    showText(TextRenderer.getText(l_textKey));
                } else {
                    showText(null);
                }
            }
            // No frame is flushed on the exiting pass.
            if (!f_exit) {
                ButtonIcons.statusFlags = 3;
                ButtonIcons.drawButtons();
                instance.renderFrame();
            }
        }
        if (pauseDisable) {
            TimerUtil.setPaused(false);
        }
        // restore the game and button state
        Game.inGame = l_wasInGame;
        ButtonIcons.hudVisible = l_buttonsVisible;
        ButtonIcons.statusFlags = l_lastButtonMask;
    }
}
