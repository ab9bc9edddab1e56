package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

/**
 * Reads files from .bfc packages.
 */

public final class PackReader
{

    /** The stream of the currently opened package or external file */
    public static DataInputStream stream = null;

    /** Size of the currently opened file */
    public static int fileSize;

    /** If true, every file opening calls GameView.drawFrame() */
    public static boolean debug = false;

    /** Read position inside the currently opened package */
    public static int position = -1;

    /** Id of the currently opened package, -1 if none */
    public static int currentBfcId = -1;

    /** The currently opened file's index */
    public static int currentIndex = -1;

    /** If file is loaded as a whole, it is true, else it is false */
    public static boolean inMemory = false;

    /** Cached files */
    public static byte[][] cache;

    /** Offset inside the cache */
    public static int memPos = 0;

    /** CRCs of the files */
    public static short[] crcs;

    /** Per-file flags; a non-negative flag caches the file when it is opened */
    public static byte[] flags;

    /** Offsets of the files inside their package */
    public static int[] offsets;

    /** Package ids of files */
    public static byte[] bfcIds;

    /** Sizes of files */
    public static int[] sizes;

    /** The total number of files */
    public static int fileCount;

    /** CRC-16 polynomial, the lookup table is built from it at runtime */
    private static int polynomial = 4129;

    /**
     * Entry i holds the CRC of byte i after eight shift rounds. buildCrcTable fills it, and it
     * must run before computeCrc.
     */
    private static int[] crcTable = new int[256];

    /**
     * Returns the index of the file in question
     */
    public static final int indexOfCrc(short crc)
    {
        // Linear scan. With duplicate CRCs the first entry wins. Returns -1 when nothing matches,
        // including before loadHeader has run (fileCount is 0).
        for (int i = 0; i < fileCount; i++)
        {
            if (crcs[i] == crc)
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * Drops every cached file and sends the next reads back to the stream. There is one slot per
     * table entry.
     */
    public static final void resetCache(int fileCount)
    {
        cache = new byte[fileCount][];
        for (int i = 0; i < fileCount; i++)
        {
            cache[i] = null;
        }
        inMemory = false;
    }

    public static final void cacheFile(int index)
    {
        try
        {
            // The stream must stand at the file's first byte. Afterwards this file's reads come
            // from the cache, starting at 0.
            currentIndex = index;
            inMemory = true;
            memPos = 0;
            byte[] data = new byte[fileSize];
            int dr;
            int pr = dr = 0;
            int r = fileSize;

            // read may return fewer bytes than asked, so reading repeats until fileSize bytes are
            // in. For example, 1000 bytes arriving as 600 then 400 leave r at 400, then 0.
            while ((r -= dr = stream.read(data, pr, r)) > 0)
            {
                pr += dr;
            }
            cache[index] = data;

            // files sharing the same data share the cached bytes
            for (int i = 0; i < fileCount; i++)
            {
                // Entries with the same package and offset get the same array, so opening any of
                // them later needs no stream access.
                if (i != index && offsets[i] == offsets[index] && bfcIds[i] == bfcIds[index])
                {
                    cache[i] = cache[index];
                }
            }

            // The stream has moved past the whole file, so position follows it. This lets a later
            // openFile in the same package skip forward instead of reopening.
            position += fileSize;
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append("Exception::").append(e.toString()).toString());
            // Nothing is cached, and the stream no longer stands at position, so reads go back to
            // the stream and the next openFile reopens the package.
            inMemory = false;
            currentBfcId = -1;
        }
    }

    /**
     * Reads the file table from /head.bfc
     */
    public static final void loadHeader()
    {
        // Forgets the open package, so the next openFile opens a package instead of reading on
        // from the header stream.
        currentBfcId = -1;
        position = 0;

        // computeCrc relies on this table.
        buildCrcTable();

        try
        {
            stream = new DataInputStream(GameView.instance.getClass().getResourceAsStream("/head.bfc"));

            // Header layout is a 2-byte count, then 10 bytes per file, all big-endian: CRC (2),
            // flag (1), offset (3), package id (1), size (3).
            int numFiles = stream.readUnsignedShort();

            fileCount = numFiles;
            crcs = new short[numFiles];
            flags = new byte[numFiles];
            offsets = new int[numFiles];
            bfcIds = new byte[numFiles];
            sizes = new int[numFiles];

            for (int i = 0; i < numFiles; i++)
            {
                crcs[i] = (short)stream.readUnsignedShort();
                flags[i] = stream.readByte();

                // This is a 24-bit big-endian value, so offsets and sizes range from 0 to
                // 16,777,215. Bytes 01 02 03 give 66051.
                offsets[i] = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();

                bfcIds[i] = (byte)stream.readUnsignedByte();

                fileSize = stream.readUnsignedByte() << 16 | stream.readUnsignedByte() << 8 | stream.readUnsignedByte();

                sizes[i] = fileSize;
            }
        }
        catch (Exception e)
        {
            System.out.println(new StringBuffer().append(e.toString()).toString());
        }

        // Runs even when reading failed, sizing the cache to whatever fileCount then holds.
        resetCache(fileCount);
    }

    /* generate a 256 entry table */
    public static final void buildCrcTable()
    {
        int crc;
        int i;
        int j;

        // This is CRC-16 with polynomial 0x1021 (4129), most significant bit first. Each value is
        // masked to 16 bits.
        for (i = 0; i < 256; i++)
        {
            crc = 0;
            j = (i << 8);
            for (int b = 0; b < 8; b++)
            {
                if (((crc ^ j) & 0x8000) != 0)
                {
                    crc = (crc << 1) ^ polynomial;
                }
                else
                {
                    crc = crc << 1;
                }
                j <<= 1;
                crc &= 0xffff;
            }
            crcTable[i] = crc;
        }
    }

    /* build the checksum */
    public static final short computeCrc(String data)
    {
        int i;
        // Starts at 0xFFFF. Each char is fed as its high byte, then its low byte, so the name is
        // hashed as UTF-16 big-endian.
        int crc = 0xffff;
        for (i = 0; i < data.length(); i++)
        {
            char current = data.charAt(i);
            byte tbyte = (byte)(current >> 8);
            crc = (crcTable[(tbyte ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
            tbyte = (byte)(current & 0xff);
            crc = (crcTable[(tbyte ^ crc >> 8) & 0xff] ^ crc << 8) & 0xffff;
        }
        // The cast may give a negative short. The header CRCs are cast the same way, so the two
        // compare directly.
        return (short)(crc & 0xffff);
    }

    /**
     * Returns the whole file, or null if openFile or the read fails.
     */
    public static final byte[] readBytes(short filename)
    {
        if (!openFile(filename))
        {
            return null;
        }

        byte[] bytes = new byte[fileSize];
        bytes = readInto(bytes, 0, fileSize);

        return bytes;
    }

    public static final short[] readShortArray(short filename)
    {
        if (!openFile(filename))
        {
            return null;
        }

        // Reads big-endian shorts. An odd trailing byte is left unread.
        short[] shorts = new short[fileSize / 2];
        for (int i = 0; i < shorts.length; i++)
        {
            shorts[i] = readShort();
        }

        return shorts;
    }

    public static final boolean openExternal(String filename)
    {
        // Pack files are looked up by the CRC of their name. The resource path is tried only when
        // that fails.
        short crc = computeCrc(filename);

        if (!openFile(crc))
        {
            try
            {
                // check if file exists externally
                InputStream preStream = GameView.instance.getClass().getResourceAsStream(filename);
                if (preStream == null)
                {
                    return false;
                }
                // file does exist externally
                if (stream != null)
                {
                    closeStream();
                }
                stream = new DataInputStream(preStream);
                // openFile has already cleared inMemory, so later reads come from this stream. No
                // package is open any more, so the next openFile reopens one.
                currentBfcId = -1;
                return true;
            }
            catch (Exception e)
            {
                System.out.println(new StringBuffer().append("File not found in jar [").append(filename).append("]").toString());
                return false;
            }
        }
        else
        {
            return true;
        }

    }

    /**
     * Opens the file
     *
     * @param crc The CRC of the file to open
     * @return 'True' if it was successfully opened. 'False' if external checking needs to be done
     */
    public static final boolean openFile(short crc)
    {
        // In debug mode, GameView.drawFrame() runs before every open.
        if (debug)
        {
            GameView.drawFrame();
        }

        int index = indexOfCrc(crc);
        // This state is reset even when the CRC is not found, so a failed open leaves currentIndex
        // at -1.
        currentIndex = index;
        memPos = 0;
        inMemory = false;

        // Cached files need no stream, and reads start at memPos 0.
        if (index >= 0 && cache[index] != null)
        {
            fileSize = sizes[index];
            inMemory = true;
            return true;
        }

        if (index != -1)
        {
            fileSize = sizes[index];

            // Streams only move forward. The open package is reused only when the file lies at or
            // after the current position; otherwise the package is reopened.
            if (currentBfcId == bfcIds[index] && position <= offsets[index])
            {
                skipBytes(offsets[index] - position);

                // A non-negative flag reads the whole file into the cache now, and reads then use
                // memory. With a negative flag, reads come straight from the stream.
                if (flags[index] >= 0)
                {
                    if (cache[index] == null)
                    {
                        cacheFile(index);
                    }
                }

                // A file that could not be cached whole counts as not opened.
                return flags[index] < 0 || cache[index] != null;
            }

            try
            {
                if (stream != null)
                {
                    closeStream();
                }

                // Package files are named "/" + package id + ".bfc", with the id printed as a
                // signed decimal byte.
                stream = new DataInputStream(GameView.instance.getClass().getResourceAsStream(new StringBuffer().append("/").append(bfcIds[index]).append(".bfc").toString()));
                // skipBytes repeats skip, which may skip fewer bytes than asked.
                stream.skipBytes(offsets[index]);

                // Recorded so that later opens can compare against this package and offset.
                currentBfcId = bfcIds[index];
                position = offsets[index];

                if (flags[index] >= 0)
                {
                    if (cache[index] == null)
                    {
                        cacheFile(index);
                    }
                }

                // A file that could not be cached whole counts as not opened.
                return flags[index] < 0 || cache[index] != null;
            }
            catch (Exception e)
            {
                System.out.println(new StringBuffer().append("File not found in bfc, trying external file [").append(index).append("]").toString());
                // False tells callers such as openExternal to try a resource file instead.
                return false;
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Tell the PackReader to skip X num of bytes in the current file
     *
     * @param numBytes Number of Bytes to skip
     */
    public static final void skipBytes(int numBytes)
    {
        // Cached reads only move memPos. position tracks the package stream and stays put.
        if (inMemory)
        {
            memPos += numBytes;
        }
        else
        {
            try
            {
                // skipBytes repeats skip, which may skip fewer bytes than asked, and stops early
                // only at the end of the stream. position moves by what was really skipped.
                position += stream.skipBytes(numBytes);
            }
            catch (Exception e)
            {
                // The stream no longer stands at position, so the next openFile reopens the package.
                currentBfcId = -1;
            }
        }
    }

    /**
     * Reads numBytes bytes of the current file into bytes, starting at offset p
     *
     * @param bytes The array to fill
     * @param p The offset inside bytes
     * @param numBytes Number of bytes to read
     * @return bytes, <b>null</b> on error
     */
    public static final byte[] readInto(byte[] bytes, int p, int numBytes)
    {
        int dr;

        // Callers must keep memPos + numBytes within the cached array and p + numBytes within
        // bytes.
        if (inMemory)
        {
            System.arraycopy(cache[currentIndex], memPos, bytes, p, numBytes);
            memPos += numBytes;
            return bytes;
        }

        // position is advanced up front, so it stays in step with the stream after a complete
        // read.
        position += numBytes;

        dr = 0;

        try
        {
            do
            {
                // read may return fewer bytes than requested. The loop continues until numBytes
                // reaches 0.
                numBytes -= dr = stream.read(bytes, p, numBytes);
                p += dr;
            }
            while (numBytes > 0);
            return bytes;
        }
        catch (Exception e)
        {
            return null;
        }

    }

    /**
     * Reads a UTF string off the current file and returns it
     * .
     *
     * @return The UTF String that was read
     */
    public static final String readString()
    {
        try
        {
            int bytelen = 0;
            String string = null;

            // Layout is a 2-byte length, then a readUTF record (its own 2-byte length plus
            // modified UTF-8 bytes) that the first length covers. For example, "ab" is stored as
            // 00 04 00 02 61 62.
            if (inMemory)
            {
                bytelen = ((cache[currentIndex][memPos] & 0xFF) << 8 | cache[currentIndex][memPos + 1] & 0xFF) & 0xFFFF;
                memPos += 2;
                byte[] bytes = new byte[bytelen];
                System.arraycopy(cache[currentIndex], memPos, bytes, 0, bytelen);
                memPos += bytelen;
                ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
                DataInputStream dis = new DataInputStream(bais);
                string = dis.readUTF();
                dis.close();
                bais.close();
                return string;
            }
            else
            {
                position += 2;
                bytelen = stream.readUnsignedShort();
                // readUTF consumes exactly the bytelen bytes counted here.
                position += bytelen;
                string = stream.readUTF();
                return string;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Read errors yield the string "nil" instead of an exception.
            return "nil";
        }
    }

    /**
     * Reads a <b>positive</b> short off the current file and returns it
     *
     * @return The positive short that was read, <b>-1</b> on error
     */
    public static final int readUnsignedShort()
    {
        if (inMemory)
        {
            // Big-endian, 0 to 65535. The stream path's -1 can therefore never be confused with a
            // value.
            int d = (cache[currentIndex][memPos] & 0xFF) << 8 | cache[currentIndex][memPos + 1] & 0xFF;
            memPos += 2;
            return d;
        }
        else
        {
            position += 2;
            try
            {
                return stream.readUnsignedShort();
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    /**
     * Reads a short possibly a negative short off the current file and returns it
     *
     * @return The short that was read, <b>-1</b> on error
     */
    public static final short readShort()
    {
        if (inMemory)
        {
            // The high byte keeps its sign, so bytes FF FE give -2. A stored -1 cannot be told
            // apart from a read error.
            short s1 = (short)(cache[currentIndex][memPos] << 8 | cache[currentIndex][memPos + 1] & 0xFF);
            memPos += 2;
            return s1;
        }
        else
        {
            position += 2;
            try
            {
                return stream.readShort();
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    /**
     * Reads a single unsigned byte off the current file
     *
     * @return The byte that was read, <b>-1</b> on error
     */
    public static final int readUnsignedByte()
    {
        if (inMemory)
        {
            int i = cache[currentIndex][memPos];
            memPos++;
            return i & 255;
        }
        else
        {
            position++;

            try
            {
                return stream.readUnsignedByte();
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    /**
     * Reads a single possibly negative byte off the Input Stream
     *
     * @return The byte that was read, <b>-1</b> on error
     */
    public static final byte readByte()
    {
        if (inMemory)
        {
            byte b = cache[currentIndex][memPos];
            memPos++;
            return b;
        }
        else
        {
            position++;
            try
            {
                return stream.readByte();
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    /**
     * Reads an integer
     *
     * @return The int read, <b>-1</b> on error
     */
    public static final int readInt()
    {
        if (inMemory)
        {
            // Big-endian. A stored -1 cannot be told apart from the error value.
            int i = (cache[currentIndex][memPos] & 255) << 24 | (cache[currentIndex][memPos + 1] & 255) << 16 | (cache[currentIndex][memPos + 2] & 255) << 8 | cache[currentIndex][memPos + 3] & 255;
            memPos += 4;
            return i;
        }
        else
        {
            position += 4;
            try
            {
                return stream.readInt();
            }
            catch (Exception e)
            {
                return -1;
            }
        }
    }

    /**
     * Close the Stream
     */
    public static final void closeStream()
    {
        try
        {
            // Close errors are ignored, and stream is null afterwards either way.
            stream.close();
        }
        catch (Exception e)
        {
        }
        stream = null;
    }
};
