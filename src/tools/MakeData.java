/*
 * Turns the text sources images.txt, texts.txt and levels.txt into binary entries, collected in
 * the shared static map entries. It then packs those entries into numbered bank files plus a dict
 * index, and writes a fixed MIDI file for each sound name. main must run images, texts and levels
 * before pack, because pack only sees what the map holds when it is called. The dict stores a
 * CRC-16 of each entry name instead of the name, so two names with the same CRC stop the build.
 */
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.zip.Deflater;

/**
 * Builds the game's data from the plain sources in src/data (formats described at the top of
 * each source file; byte layouts as read by ResourceArchive, GameView.decodeImage, TextRenderer,
 * GameLevels.loadLevels, PuzzleBoard.loadLevel and SoundManager).
 * Usage: java src/tools/MakeData.java src/data target/classes
 * Writes: dict and 0.cb (1.cb, ... when full) holding every image as name.pim, text_cn.bin and
 * levels.set; and the silent placeholder sounds name.mid.
 */
public class MakeData {
    /**
     * Insertion order fixes dict order and bank placement. A repeated key, such as two images with
     * one name, replaces the earlier bytes but keeps the first position.
     */
    static Map<String, byte[]> entries = new LinkedHashMap<String, byte[]>();

    public static void main(String[] args) throws Exception {
        // args[0] is the source directory and args[1] the output directory.
        File src = new File(args[0]), out = new File(args[1]);
        out.mkdirs();
        images(read(src, "images.txt"));
        entries.put("text_cn.bin", texts(read(src, "texts.txt")));
        entries.put("levels.set", levels(read(src, "levels.txt")));
        pack(out);
        // The sounds are written after pack as separate files, so they are not part of the banks
        // or the dict.
        String[] sounds = {"theme", "map_theme", "hit_explode", "boy_speak", "girl_speak", "genie", "all3gems", "rounddone", "gameover"};
        for (String s : sounds) {
            // format 0, one track, 96 ticks per beat; the track is a rest of one beat, then end of track
            write(new File(out, s + ".mid"), new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                'M', 'T', 'r', 'k', 0, 0, 0, 4, 96, (byte) 0xFF, 0x2F, 0});
        }
    }

    static List<String> read(File dir, String name) throws IOException {
        return Files.readAllLines(new File(dir, name).toPath(), StandardCharsets.UTF_8);
    }

    static void write(File f, byte[] b) throws IOException {
        FileOutputStream o = new FileOutputStream(f);
        o.write(b);
        o.close();
    }

    static void fail(String msg) {
        throw new IllegalArgumentException(msg);
    }

    /** CRC-16/CCITT-FALSE over the UTF-16BE bytes of the name (ResourceArchive.computeCrc). */
    static int crc16(String s) {
        int crc = 0xFFFF;
        // Each char feeds two bytes, high byte first, so "A" (0x0041) feeds 0x00 and then 0x41.
        for (int i = 0; i < s.length() * 2; i++) {
            int b = i % 2 == 0 ? s.charAt(i / 2) >> 8 : s.charAt(i / 2) & 255;
            crc ^= b << 8;
            // Polynomial 0x1021 is applied MSB-first with no reflection. The shift can carry into
            // bit 16, which the mask on the next line removes.
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            crc &= 0xFFFF;
        }
        return crc;
    }

    /** dict: count, then per entry crc, offset, bank, size; banks hold the entries end to end. */
    static void pack(File out) throws IOException {
        ByteArrayOutputStream dict = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(dict);
        ByteArrayOutputStream bank = new ByteArrayOutputStream();
        Set<Integer> crcs = new HashSet<Integer>();
        // bin is the number of the bank file being filled; it is the bank byte stored in each dict
        // record.
        int bin = 0;
        // After the u16 entry count, each record is 7 bytes: crc u16, offset u16, bank u8, size
        // u16.
        d.writeShort(entries.size());
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            byte[] data = e.getValue();
            // The 32767 limit keeps the size within a signed short.
            if (data.length > 32767) fail(e.getKey() + " is larger than 32767 bytes");
            if (!crcs.add(crc16(e.getKey()))) fail(e.getKey() + ": CRC already used");
            // The bank is closed only once it has already reached 32767 bytes, and an entry is
            // never split. With entries of 30000 and 5000 bytes, both go in 0.cb at offsets 0 and
            // 30000, and the next entry starts 1.cb at offset 0. Each stored offset is below
            // 32767.
            if (bank.size() >= 32767) {
                write(new File(out, bin++ + ".cb"), bank.toByteArray());
                bank.reset();
            }
            d.writeShort(crc16(e.getKey()));
            d.writeShort(bank.size());
            d.writeByte(bin);
            d.writeShort(data.length);
            bank.write(data);
        }
        // The last bank is always written, even if it is empty.
        write(new File(out, bin + ".cb"), bank.toByteArray());
        write(new File(out, "dict"), dict.toByteArray());
    }

    /**
     * Each image becomes a PIM entry: 2-colour palette (24-bit), depth 1, and the zlib stream of
     * the PNG rows. Index 0 is the background (transparent for modes o, b and p), index 1 the colour.
     */
    static void images(List<String> lines) throws IOException {
        for (int i = 0; i < lines.size(); i++) {
            // Fields are name, width, height, hex colour and an optional mode. A "p" image is
            // followed by h pattern rows.
            String[] f = lines.get(i).trim().split("\\s+");
            if (f[0].length() == 0 || f[0].startsWith("#")) continue;
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]), rgb = Integer.parseInt(f[3], 16);
            String mode = f.length > 4 ? f[4] : "";
            if (!mode.matches("[obp]?")) fail(f[0] + ": unknown mode " + mode);
            // Bytes per row, rounded up: w=10 gives 2.
            int stride = (w + 7) / 8;
            ByteArrayOutputStream rows = new ByteArrayOutputStream();
            for (int y = 0; y < h; y++) {
                String row = mode.equals("p") ? lines.get(i + 1 + y).trim() : null;
                if (row != null && row.length() != w) fail(f[0] + ": pattern row " + y + " is not " + w + " wide");
                // The leading zero byte in each row is the PNG filter type None. The bits follow
                // it.
                byte[] r = new byte[1 + stride];
                for (int x = 0; x < w; x++) {
                    // dx and dy are doubled offsets of the pixel centre from the image centre, so
                    // the oval test has no fractions. For w=h=4, pixel (0,0) gives 144+144=288>256
                    // and stays off, while (1,0) gives 16+144=160 and is on.
                    long dx = 2 * x + 1 - w, dy = 2 * y + 1 - h;
                    // Mode "b" lights everything except the last column and last row. No mode
                    // lights every pixel.
                    boolean on = row != null ? row.charAt(x) == '#'
                        : mode.equals("o") ? dx * dx * h * h + dy * dy * w * w <= (long) w * w * h * h
                        : !mode.equals("b") || x < w - 1 && y < h - 1;
                    // Pixels are packed MSB-first: x=0 is bit 0x80 of the first data byte.
                    if (on) r[1 + x / 8] |= 0x80 >> (x % 8);
                }
                rows.write(r);
            }
            // Skips the pattern rows so the outer loop does not read them as image lines.
            if (mode.equals("p")) i += h;
            Deflater z = new Deflater(9);
            z.setInput(rows.toByteArray());
            z.finish();
            byte[] buf = new byte[65536];
            int n = z.deflate(buf);
            // Any mode makes index 0 transparent. With no mode, both palette entries are rgb.
            boolean clear = mode.length() > 0;
            ByteArrayOutputStream pim = new ByteArrayOutputStream();
            DataOutputStream o = new DataOutputStream(pim);
            o.writeByte(0);              // depth 1
            o.writeByte(0);              // one palette block
            // Width and height are stored minus one.
            o.writeShort(w - 1);
            o.writeShort(h - 1);
            o.writeByte(1);              // two colours
            o.writeByte(clear ? 0x21 : 0x20);  // 24-bit palette, transparent index flag
            if (clear) o.writeByte(0);   // index 0 is transparent
            int bg = clear ? 0 : rgb;
            o.write(new byte[] {(byte) (bg >> 16), (byte) (bg >> 8), (byte) bg, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            // The compressed length is a u16 ahead of the zlib stream.
            o.writeShort(n);
            o.write(buf, 0, n);
            entries.put(f[0] + ".pim", pim.toByteArray());
        }
    }

    /**
     * "# scene N" starts a scene; every other line up to the next header is one text line (empty
     * lines count, trailing empty ones are dropped). "K|" in front sets the kind byte K (default
     * 0); "\n" stands for a line break.
     */
    static byte[] texts(List<String> lines) throws IOException {
        List<List<String>> scenes = new ArrayList<List<String>>();
        List<String> cur = null;
        for (String l : lines) {
            if (l.startsWith("# scene ")) {
                // The number must equal the count of scenes so far, so scenes run 0, 1, 2 with no
                // gaps.
                int n = Integer.parseInt(l.substring(8).trim().split("\\s+")[0]);
                if (n != scenes.size()) fail("scene " + n + " out of order");
                scenes.add(cur = new ArrayList<String>());
            } else if (!l.startsWith("#") && cur != null) {
                cur.add(l);
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int[] sceneOffsets = new int[scenes.size()];
        for (int s = 0; s < scenes.size(); s++) {
            List<String> sc = scenes.get(s);
            while (!sc.isEmpty() && sc.get(sc.size() - 1).trim().length() == 0) sc.remove(sc.size() - 1);
            ByteArrayOutputStream table = new ByteArrayOutputStream(), recs = new ByteArrayOutputStream();
            DataOutputStream t = new DataOutputStream(table), r = new DataOutputStream(recs);
            // Table: line count, then per line a length and an offset into the record area that
            // follows the table.
            t.writeShort(sc.size());
            for (String l : sc) {
                int kind = 0;
                // Only a single digit 0-9 can be a kind.
                if (l.length() > 1 && l.charAt(1) == '|' && Character.isDigit(l.charAt(0))) {
                    kind = l.charAt(0) - '0';
                    l = l.substring(2);
                }
                // The literal backslash-n is replaced after the kind prefix is removed, so the
                // prefix is never affected.
                l = l.replace("\\n", "\n");
                // The stored length is the char count plus one.
                t.writeShort(l.length() + 1);
                t.writeShort(recs.size());
                r.writeByte(kind);
                r.writeShort(l.length());
                // writeUTF adds its own u16 byte count before the modified UTF-8 bytes. A record
                // is kind, char count, byte count, bytes.
                r.writeUTF(l);
            }
            // Scene offsets count from the start of body, which begins after the 2-byte header and
            // the offset table.
            sceneOffsets[s] = body.size();
            body.write(table.toByteArray());
            body.write(recs.toByteArray());
        }
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        o.writeByte(2);                  // text lines: kind byte, u16, UTF string
        // The scene count is a single byte.
        o.writeByte(scenes.size());
        for (int off : sceneOffsets) o.writeShort(off);
        o.write(body.toByteArray());
        return all.toByteArray();
    }

    /**
     * "types f1 .. fN" gives the tile flags; "layout NAME" is followed by up to 9 rows of 11
     * characters ('.' empty, 1-8 tile type); "level key=value ..." adds the next record.
     */
    static byte[] levels(List<String> lines) throws IOException {
        Map<String, List<String>> layouts = new HashMap<String, List<String>>();
        List<String> rows = null;
        byte[] flags = null;
        ByteArrayOutputStream recs = new ByteArrayOutputStream();
        List<Integer> offsets = new ArrayList<Integer>();
        for (String line : lines) {
            // Text after "#" is stripped before matching keywords.
            String l = line.replaceAll("#.*", "").trim();
            if (l.length() == 0) continue;
            String[] f = l.split("\\s+");
            if (f[0].equals("types")) {
                flags = new byte[f.length - 1];
                for (int i = 1; i < f.length; i++) flags[i - 1] = (byte) Integer.parseInt(f[i]);
            } else if (f[0].equals("layout")) {
                // rows now points at this layout, so the next plain lines are added to it.
                layouts.put(f[1], rows = new ArrayList<String>());
            } else if (!f[0].equals("level")) {
                // A row must be exactly 11 characters, and a layout takes at most 9 rows.
                if (l.length() != 11 || rows.size() == 9) fail("bad layout row: " + l);
                rows.add(l);
            } else {
                Map<String, String> kv = new HashMap<String, String>();
                for (int i = 1; i < f.length; i++) kv.put(f[i].split("=")[0], f[i].split("=")[1]);
                List<String> grid = layouts.get(kv.get("layout"));
                if (grid == null) fail("unknown layout " + kv.get("layout"));
                // 11x9 grid, with cell index y*11+x.
                short[] cells = new short[99];
                for (int y = 0; y < grid.size(); y++)
                    for (int x = 0; x < 11; x++) {
                        char c = grid.get(y).charAt(x);
                        if (c == '.') continue;
                        // A tile digit must be from 1 up to the number of type flags, and never
                        // above 8.
                        if (c < '1' || c > '0' + flags.length || c > '8') fail("bad tile " + c);
                        cells[y * 11 + x] = (short) (c - '0');
                    }
                if (kv.containsKey("hide"))
                    for (String h : kv.get("hide").split(",")) {
                        String[] p = h.split(":");
                        int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]), k = Integer.parseInt(p[2]);
                        if (cells[y * 11 + x] == 0 || k < 1 || k > 20 || k == 2 || k == 5) fail("bad hide " + h);
                        // The hide kind goes in the high byte, with the tile type kept low. Tile 3
                        // with kind 4 becomes 0x0403. The kind must be 1-20 but not 2 or 5, and
                        // the cell must hold a tile.
                        cells[y * 11 + x] |= k << 8;
                    }
                ByteArrayOutputStream items = new ByteArrayOutputStream();
                int count = 0;
                for (int i = 0; i < 99; i++) {
                    if (cells[i] == 0) continue;
                    count++;
                    items.write(i % 11);
                    items.write(i / 11);
                    items.write(1);      // one layer
                    // Each item is x, y, a layer count of 1, then the tile. A hidden tile writes
                    // type|0x40 and then the kind, so 0x0403 becomes 0x43, 0x04.
                    if (cells[i] > 255) {
                        items.write(cells[i] & 255 | 0x40);
                        items.write(cells[i] >> 8);
                    } else {
                        items.write(cells[i]);
                    }
                }
                // Offsets count from the start of the record area, not the file.
                offsets.add(recs.size());
                DataOutputStream o = new DataOutputStream(recs);
                // The 12-byte header is bg, 0, layerCount 4, item count u16, 0, genie and five
                // zero bytes. Three goals follow, then four zero bytes, then the items.
                o.writeByte(Integer.parseInt(kv.get("bg")));
                o.writeByte(0);
                o.writeByte(4);          // layerCount
                o.writeShort(count);
                o.writeByte(0);
                o.writeByte(Integer.parseInt(kv.get("genie")));
                o.write(new byte[5]);
                String[] goals = kv.get("goals").split(",");
                if (goals.length != 3) fail("need three goals");
                for (String g : goals) {
                    int type = Integer.parseInt(g.split(":")[0]), value = Integer.parseInt(g.split(":")[1]);
                    if (type < 0 || type > 3) fail("bad goal " + g);
                    o.writeShort(type);
                    // Goal types 0 and 1 store value×128 (value 3 becomes 384). Types 2 and 3
                    // store the value unchanged.
                    o.writeShort(type < 2 ? value << 7 : value);
                }
                o.write(new byte[4]);
                o.write(items.toByteArray());
            }
        }
        // Exactly 51 level records are required.
        if (offsets.size() != 51) fail("need 51 levels, found " + offsets.size());
        ByteArrayOutputStream all = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(all);
        // Layout: flag count byte, the flags, 51 u16 record offsets, then the records.
        o.writeByte(flags.length);
        o.write(flags);
        for (int off : offsets) o.writeShort(off);
        o.write(recs.toByteArray());
        return all.toByteArray();
    }
}
