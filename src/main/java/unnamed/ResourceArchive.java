/*
 * Looks up packed resources by a 16-bit CRC of their name. loadIndex reads the "/dict" resource
 * into parallel per-entry arrays. openEntry finds an entry's CRC there, opens its bank resource
 * "/<bin>.cb" and skips to the entry's offset. The read methods then take big-endian values from
 * that stream, or from banks[bankIndex] at bankOffset while inMemory is set. All state is static
 * and shared, so one entry is open at a time, and opening another closes the previous stream.
 * computeCrc needs the table that buildCrcTable fills, and loadIndex builds that table first.
 */
package unnamed;

import java.io.DataInputStream;

public final class ResourceArchive {


    /**
     * Holds first the index stream, then whichever bank file openEntry last opened.
     */
    public static DataInputStream stream = null;

    /**
     * Byte length of the entry last found by openEntry, taken from sizes; readEntryBytes allocates
     * this many bytes.
     */
    public static int dataSize;

    /**
     * When set, openEntry and SoundManager.loadSound call GameView.drawFrame before doing their
     * work.
     */
    public static boolean debugMode = false;

    public static int bankIndex = -1;

    public static boolean inMemory;

    /**
     * In-memory bank data; while inMemory is set, every read takes bytes from banks[bankIndex]
     * starting at bankOffset and advances bankOffset.
     */
    public static byte[][] banks;

    public static int bankOffset = 0;


    /**
     * crcs, offsets, binIds and sizes are parallel arrays: entry i is described by the i-th
     * element of each.
     */
    public static short[] crcs;

    public static short[] offsets;

    public static byte[] binIds;

    public static short[] sizes;

    public static int entryCount;

    private static int crcPolynomial = 4129;

    private static int[] crcTable = new int[256];


    /**
     * Linear scan over the first entryCount CRCs. It returns the first match, so with duplicate
     * CRCs later entries are unreachable, and it returns -1 when the CRC is absent. Both sides are
     * signed shorts, the same form computeCrc returns.
     */
    public static final int findIndex(short crc) {
        for (int i = 0; i < entryCount; i++) {
            if (crc == crcs[i]) {
                return i;
            }
        }
        return -1;
    }

    public static final void loadIndex() {
        buildCrcTable();
        try {
            stream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/dict"));
            // Index layout: a 2-byte entry count, then 7 bytes per entry holding the CRC, offset,
            // bank id byte and size. Any exception, including a negative count that makes array
            // creation fail, is only printed.
            short entryCount = stream.readShort();
            ResourceArchive.entryCount = entryCount;
            crcs = new short[entryCount];
            offsets = new short[entryCount];
            binIds = new byte[entryCount];
            sizes = new short[entryCount];
            
            for (short i = 0; i < entryCount; i++)
            {
                // The reads must follow the record layout in this order; each readShort is
                // big-endian.
                crcs[i] = stream.readShort();
                offsets[i] = stream.readShort();
                binIds[i] = stream.readByte();
                sizes[i] = stream.readShort();
                if (TimerUtil.debugEnabled) {
                    StringBuffer sb = new StringBuffer("file ");
                    sb.append(i).append(" ->");
                    sb.append("  crc: ").append(crcs[i]);
                    sb.append(", bin: ").append(binIds[i]);
                    sb.append(", off: ").append(offsets[i]);
                    TimerUtil.log(sb.toString());
                }
            }
        } catch (Exception e) {
            System.err.println(new StringBuffer("initCB() -> ").append(e.toString()).toString());
        }
    }

    // Lookup table for a 16-bit CRC with polynomial 0x1021
    public static final void buildCrcTable() {
        int word;
        int value, i;
        int crc;
        for (value = 0; value < 256; ++value) {
            crc = 0;
            word = value << 8;
            for (i = 0; i < 8; i++) {
                if (((crc ^ word) & 0x8000) != 0) {
                    crc = (crc << 1) ^ crcPolynomial;
                } else {
                    crc = (crc << 1);
                }
                word <<= 1;
                crc &= 0xFFFF;
            }
            // Example: for value 1, the set bit reaches 0x8000 only on the eighth step, so
            // crcTable[1] = 0 ^ 4129 = 4129.
            crcTable[value] = crc;
        }
    }

    // Hashes both bytes of every character, high byte first
    public static final short computeCrc(String str) {
        // Starts at 0xFFFF. Each step indexes the table with the top byte of the running hash
        // XORed with the next input byte, then shifts the hash left one byte. Masking with 255
        // discards the sign extension from the (byte) casts.
        int hash = 65535;
        for (int i = 0; i < str.length(); ++i) {
            char chr;
            int temp = 0;
            temp = (byte)((chr = str.charAt(i)) >> 8);
            int idx = (temp ^ hash >> 8) & 255;
            temp = (crcTable[idx] ^ hash << 8) & 65535;
            idx = (int)((byte)(chr & 255) ^ temp >> 8) & 255;
            hash = (crcTable[idx] ^ temp << 8) & 65535;
        }
        hash &= 65535;
        // The cast to short gives the signed form that loadIndex stores in crcs, so findIndex can
        // compare the two directly.
        return (short)(hash);
    }

    public static final byte[] readEntryBytes(short crc) {
        // Returns null both when no entry matches and when the read fails.
        if (!openEntry(crc)) {
            TimerUtil.log(new StringBuffer("Cannot open file in byte[], id CRC: ").append(crc).toString());
            return null;
        }
        byte[] buf = new byte[dataSize];
        // null when the read fails partway
        buf = readInto(buf, 0, dataSize);
        return buf;
    }

    public static final boolean openByName(String name) {
        short crc = computeCrc(name);
        return openEntry(crc);
    }

    public static final boolean openEntry(short crc) {
        if (debugMode) {
            GameView.drawFrame();
        }
        int idx = findIndex(crc);
        if (idx != -1) {
            // dataSize is updated before the open is tried, so it changes even when the open then
            // fails.
            dataSize = sizes[idx];
            try {
                if (stream != null) {
                    closeStream();
                }
                // The bank number is appended in decimal, so binIds value 3 opens "/3.cb".
                stream = new DataInputStream(GameView.instance.getClass().getResourceAsStream(new StringBuffer("/").append(binIds[idx]).append(".cb").toString()));
                // A missing bank file surfaces as an exception here, so the method returns false.
                // skipBytes repeats skip, which may skip fewer bytes than asked.
                stream.skipBytes(offsets[idx]);
                return true;
            } catch (Exception e) {
                TimerUtil.log(new StringBuffer("File not found in CB, trying external file [").append(crc).append("]").toString());
                return false;
            }
        }
        return false;
    }

    public static final void skipBytes(int count) {
        // In-memory skipping only moves bankOffset, with no check against the bank's length.
        if (inMemory) {
            bankOffset += count;
            return;
        }
        try {
            // skipBytes repeats skip, which may skip fewer bytes than asked, and stops early only at
            // the end of the stream.
            stream.skipBytes(count);
        } catch (Exception exception) {}
    }

    /**
     * offset is the start offset in dest. The stream path loops because read may return fewer
     * bytes than requested. Any exception returns null.
     */
    public static final byte[] readInto(byte[] dest, int offset, int bytesToRead) {
        if (inMemory) {
            // arraycopy throws if the range passes the bank's end, and this path does not catch
            // it.
            System.arraycopy(banks[bankIndex], bankOffset, dest, offset, bytesToRead);
            bankOffset += bytesToRead;
            return dest;
        }
        try {
            while (bytesToRead > 0) {
                int n = stream.read(dest, offset, bytesToRead);
                bytesToRead -= n;
                offset += n;
            }
        } catch (Exception exception) {
            return null;
        } 
        return dest;
    }

    public static final int readUnsignedShort() {
        if (inMemory) {
            // First byte is the high byte, so bytes 0x01 0x02 give 258. The -1 on stream failure
            // lies outside the 0..65535 range of real values.
            int rNum = ((banks[bankIndex][bankOffset] & 0xFF) << 8 | banks[bankIndex][bankOffset + 1] & 0xFF);
            bankOffset += 2;
            return rNum;
        }
        try {
            return stream.readUnsignedShort();
        } catch (Exception exception) {
            return -1;
        } 
    }

    public static final short readShort() {
        if (inMemory) {
            // The first byte keeps its sign, so bytes 0xFF 0xFE give -2. A stream failure returns
            // -1, the same as a stored -1.
            short rNum = (short)(banks[bankIndex][bankOffset] << 8 | banks[bankIndex][bankOffset + 1] & 0xFF);
            bankOffset += 2;
            return rNum;
        }
        try {
            return stream.readShort();
        } catch (Exception exception) {
            return -1;
        } 
    }

    public static final int readUnsignedByte() {
        if (inMemory) {
            // Masking with 0xFF gives 0..255, so the -1 failure value stays distinct.
            int rNum = banks[bankIndex][bankOffset] & 0xFF;
            bankOffset++;
            return rNum;
        }
        try {
            return stream.readUnsignedByte();
        } catch (Exception exception) {
            return -1;
        } 
    }

    public static final byte readByte() {
        if (inMemory) {
            byte rNum = banks[bankIndex][bankOffset];
            bankOffset++;
            return rNum;
        }
        try {
            return stream.readByte();
        } catch (Exception exception) {
            return -1;
        } 
    }

    public static final String readString() {
        String str = null;
        try {
            // Skips a 2-byte field; readUTF then reads its own 2-byte length followed by modified
            // UTF-8 bytes. This method always reads from stream, even while inMemory is set.
            stream.readUnsignedShort();
            str = stream.readUTF();
        } catch (Exception e) {
            e.printStackTrace();
            return "nil";
        } 
        return str;
    }

    public static final void closeStream() {
        try {
            // With no stream open, close throws NullPointerException, which is swallowed here, so
            // the field simply stays null.
            stream.close();
        } catch (Exception exception) {}
        stream = null;
    }

    public static final void closeAndReset() {
        try {
            // Same steps as closeStream.
            stream.close();
        } catch (Exception exception) {}
        stream = null;
    }

}
