/*
 * Builds binary resource packs from text sources. main reads packs.txt, where each "pack" line
 * starts a new output file and every line after it becomes one page of that file, built by page
 * according to its kind. Pages are assembled in memory with DataOutputStream, so every multi-byte
 * number is big-endian; writePack then writes the page count, the running end offsets and the
 * pages. Table and string sources each yield a data page and an index page, so a source named on
 * two lines is read and built twice, once for each page.
 */
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Build tool: writes the game's resource packs from the plain text sources in src/main/packs.
 * Run by Maven as {@code java tools/PackGenerator.java SOURCE_DIR OUTPUT_DIR}.
 *
 * <p>A pack is a big-endian int page count, the end offset of each page, then the pages.
 * packs.txt lists the packs and their pages; see its head for the page kinds.
 */
public class PackGenerator {

    /** The marker byte of every table entry: never a width byte (0 to 2). */
    private static final int MARKER = 100;

    /**
     * Every source name, packs.txt included, is resolved against this directory.
     */
    private final File sourceDir;

    PackGenerator(File sourceDir) {
        this.sourceDir = sourceDir;
    }

    public static void main(String[] args) throws IOException {
        PackGenerator generator = new PackGenerator(new File(args[0]));
        File outputDir = new File(args[1]);
        outputDir.mkdirs();
        // packs.txt must open with a pack line, since page lines add to the list that such a line
        // creates.
        List<byte[]> pages = null;
        String pack = null;
        for (String line : generator.lines("packs.txt")) {
            String[] words = line.split("\\s+");
            if (words[0].equals("pack")) {
                if (pack != null) {
                    // A pack is written only when the next one starts; the last one is written
                    // after the loop.
                    writePack(new File(outputDir, pack), pages);
                }
                // The first character of the name is dropped, so "/d2" writes a file named d2.
                pack = words[1].substring(1);
                pages = new ArrayList<>();
            } else {
                pages.add(generator.page(words));
            }
        }
        // Writes the final pack, which no later pack line flushes.
        writePack(new File(outputDir, pack), pages);
    }

    /** The non-blank lines of a source file, without # comments. */
    private List<String> lines(String name) throws IOException {
        List<String> result = new ArrayList<>();
        for (String line : Files.readAllLines(new File(sourceDir, name).toPath(), StandardCharsets.UTF_8)) {
            // Only lines whose first character is # are dropped; a # after leading blanks or later
            // in a line stays in.
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                result.add(line.trim());
            }
        }
        return result;
    }

    private byte[] page(String[] words) throws IOException {
        // The first word picks the builder; "values" and "headers", like "strings" and "index",
        // take the first or the second of the pair their builder returns.
        switch (words[0]) {
            case "values":
                return tables(words[1])[0];
            case "headers":
                return tables(words[1])[1];
            case "strings":
                return strings(words[1])[0];
            case "index":
                return strings(words[1])[1];
            case "png":
                return png(Integer.parseInt(words[1]), Integer.parseInt(words[2]));
            case "wav":
                return wav();
            case "sprite":
                return sprite(words[1]);
            case "widths":
                return widths(words[1]);
            default:
                throw new IOException("unknown page kind: " + words[0]);
        }
    }

    private static void writePack(File file, List<byte[]> pages) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(pages.size());
            // Offsets are cumulative ends counted from the start of the page data, not of the
            // file: pages of 10 and 4 bytes give 10 and 14, and each page starts at the previous
            // end (0 for the first).
            int end = 0;
            for (byte[] page : pages) {
                end += page.length;
                out.writeInt(end);
            }
            for (byte[] page : pages) {
                out.write(page);
            }
        }
    }

    /**
     * A string table: lines "ID TEXT" in rising id order, with \n for a line break. Ids that are
     * not listed are empty. Returns the data page (the texts one after another) and the index
     * page (a short start offset per string, then the end).
     */
    private byte[][] strings(String name) throws IOException {
        List<String> texts = new ArrayList<>();
        for (String line : lines(name)) {
            int space = line.indexOf(' ');
            // A line with no space is an id alone and gives an empty text.
            int id = Integer.parseInt(space < 0 ? line : line.substring(0, space));
            // Ids must rise: a repeated id is rejected too, since after its first add it is below
            // the list size.
            if (id < texts.size()) {
                throw new IOException(name + ": id " + id + " out of order");
            }
            // Gaps are filled with empty texts, so ids 0 and 3 give four entries, 1 and 2 empty.
            while (texts.size() < id) {
                texts.add("");
            }
            // The two characters backslash and n become a real newline, the only control character
            // the check below lets through.
            texts.add(space < 0 ? "" : line.substring(space + 1).replace("\\n", "\n"));
        }
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ByteArrayOutputStream index = new ByteArrayOutputStream();
        DataOutputStream indexOut = new DataOutputStream(index);
        for (String text : texts) {
            // Each start offset is the data size so far as a short; texts "ab" and "" give 0, 2
            // and then the end, 2.
            indexOut.writeShort(data.size());
            for (char c : text.toCharArray()) {
                // Only printable ASCII 32 to 126 and newline pass, so each character is one byte
                // and the offsets count characters.
                if (c > 126 || (c < 32 && c != '\n')) {
                    throw new IOException(name + ": not plain ASCII: " + text);
                }
            }
            data.write(text.getBytes(StandardCharsets.US_ASCII));
        }
        indexOut.writeShort(data.size());
        // Offsets above 32767 would read back negative as shorts; the check runs once the whole
        // table is written, so such a table fails as a whole.
        if (data.size() > Short.MAX_VALUE) {
            throw new IOException(name + ": more than 32767 bytes");
        }
        return new byte[][] {data.toByteArray(), index.toByteArray()};
    }

    /**
     * The numeric tables. Each starts with "table OFFSET WIDTH KIND NAME": OFFSET is where its
     * first entry must stand in the header page, WIDTH 0, 1 or 2 for bytes, shorts or ints, KIND
     * array, rows, groups or blocks. Then one line of values per row, "--" between groups and
     * "==" between blocks. In the header page each table has three bytes (the width, then two
     * zeros) and an 8-byte entry per row: the marker, a key (table, block, group, row), the row
     * length and the offset of the row's values in the values page.
     */
    private byte[][] tables(String name) throws IOException {
        ByteArrayOutputStream values = new ByteArrayOutputStream();
        DataOutputStream valuesOut = new DataOutputStream(values);
        ByteArrayOutputStream headers = new ByteArrayOutputStream();
        DataOutputStream headersOut = new DataOutputStream(headers);
        int table = 0;
        int width = 0;
        int block = 0;
        int group = 0;
        int row = 0;
        for (String line : lines(name)) {
            String[] words = line.split("\\s+");
            if (words[0].equals("table")) {
                // Tables are numbered from 1 in file order, because the count goes up before the
                // key uses it.
                table++;
                width = Integer.parseInt(words[2]);
                block = group = row = 0;
                // The three width bytes come before the first entry, so OFFSET must be the header
                // size plus 3: the first table must say 3, and after one table of two rows the
                // next says 3 + 16 + 3 = 22.
                if (headers.size() + 3 != Integer.parseInt(words[1])) {
                    throw new IOException(name + ": " + words[4] + " would start at " + (headers.size() + 3));
                }
                headersOut.write(new byte[] {(byte) width, 0, 0});
            } else if (words[0].equals("--")) {
                // A group separator restarts the row numbers but keeps the block; a block
                // separator restarts both.
                group++;
                row = 0;
            } else if (words[0].equals("==")) {
                block++;
                group = row = 0;
            } else {
                // The row length is stored in one byte and the start of the values in a short,
                // hence both limits; the values size is checked before the row is added.
                if (words.length > 127 || values.size() > Short.MAX_VALUE) {
                    throw new IOException(name + ": row too long or values too many: " + line);
                }
                headersOut.writeByte(MARKER);
                // Table, block, group and row take one byte each, so table 2, block 0, group 1,
                // row 3 give 0x02000103; each must stay below 256 to keep to its own byte.
                headersOut.writeInt(table << 24 | block << 16 | group << 8 | row);
                headersOut.writeByte(words.length);
                headersOut.writeShort(values.size());
                for (String word : words) {
                    // Integer.decode takes a sign and decimal, 0x hex or leading-zero octal.
                    int value = Integer.decode(word);
                    // A round trip through the cast checks the range: width 0 takes -128 to 127
                    // and width 1 takes -32768 to 32767.
                    if (width == 0 && value != (byte) value || width == 1 && value != (short) value) {
                        throw new IOException(name + ": " + value + " does not fit width " + width);
                    }
                    if (width == 0) {
                        valuesOut.writeByte(value);
                    } else if (width == 1) {
                        valuesOut.writeShort(value);
                    } else {
                        valuesOut.writeInt(value);
                    }
                }
                row++;
            }
        }
        return new byte[][] {values.toByteArray(), headers.toByteArray()};
    }

    /**
     * A sprite page, from lines "module W H ENTRY" (a box of W x H in palette entry ENTRY),
     * "frame M X Y ..." (module M with its top left at X, Y from the frame's origin), "anim F T
     * ..." (frame F shown for T ticks) and "palette ARGB ...", each numbered in file order. The
     * page holds the modules, frames, animations and palettes in the layout Sprite.load reads.
     */
    private byte[] sprite(String name) throws IOException {
        List<int[]> modules = new ArrayList<>();
        List<int[]> frames = new ArrayList<>();
        List<int[]> anims = new ArrayList<>();
        List<int[]> palettes = new ArrayList<>();
        for (String line : lines(name)) {
            String[] words = line.split("\\s+");
            int[] numbers = new int[words.length - 1];
            for (int i = 0; i < numbers.length; i++) {
                // Hex words are parsed as long and cut to int, so ARGB colours above 0x7FFFFFFF
                // keep their bits; 0xFF000000 becomes a negative int.
                numbers[i] = (int) Long.parseLong(words[i + 1].replace("0x", ""), words[i + 1].startsWith("0x") ? 16 : 10);
            }
            switch (words[0]) {
                case "module": modules.add(numbers); break;
                case "frame": frames.add(numbers); break;
                case "anim": anims.add(numbers); break;
                case "palette": palettes.add(numbers); break;
                default: throw new IOException(name + ": unknown line: " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Counts and module and frame indices are written as single bytes, so each list must stay
        // under 256 entries to read back unchanged.
        out.writeByte(modules.size());
        for (int[] m : modules) {
            // Module entries are checked against the first palette's length, and only when there
            // is a palette; the loop below makes every palette that length.
            if (palettes.size() > 0 && m[2] >= palettes.get(0).length) {
                throw new IOException(name + ": module entry " + m[2] + " past the palette");
            }
            out.writeShort(m[0]);
            out.writeShort(m[1]);
            out.writeByte(m[2]);
        }
        out.writeByte(frames.size());
        for (int[] f : frames) {
            // A frame line is triples of module, x and y, preceded by one byte giving their
            // number.
            out.writeByte(f.length / 3);
            for (int i = 0; i < f.length; i += 3) {
                if (f[i] >= modules.size()) {
                    throw new IOException(name + ": no module " + f[i]);
                }
                out.writeByte(f[i]);
                out.writeShort(f[i + 1]);
                out.writeShort(f[i + 2]);
            }
        }
        out.writeByte(anims.size());
        for (int[] a : anims) {
            // An animation line is pairs of frame and ticks, each written as one byte.
            out.writeByte(a.length / 2);
            for (int i = 0; i < a.length; i += 2) {
                if (a[i] >= frames.size()) {
                    throw new IOException(name + ": no frame " + a[i]);
                }
                out.writeByte(a[i]);
                out.writeByte(a[i + 1]);
            }
        }
        out.writeByte(palettes.size());
        // The palette size is written once, from the first palette; a page with no palettes writes
        // 0 for both counts.
        out.writeByte(palettes.isEmpty() ? 0 : palettes.get(0).length);
        for (int[] p : palettes) {
            if (p.length != palettes.get(0).length) {
                throw new IOException(name + ": palettes of different sizes");
            }
            for (int color : p) {
                out.writeInt(color);
            }
        }
        return bytes.toByteArray();
    }

    /**
     * A font's glyph page: the advance width of each character from 32 to 127, from lines
     * "CHARACTERS WIDTH" ("space" stands for the blank).
     */
    private byte[] widths(String name) throws IOException {
        // One byte per character from 32 to 127; characters that no line names keep a width of 0.
        byte[] widths = new byte[96];
        for (String line : lines(name)) {
            // The width is the last word, so "abc 5" gives a, b and c a width of 5; the blank
            // needs the word "space" because lines are trimmed.
            int space = line.lastIndexOf(' ');
            String chars = line.substring(0, space);
            if (chars.equals("space")) {
                chars = " ";
            }
            for (char c : chars.toCharArray()) {
                // c - 32 must fall between 0 and 95, so only characters 32 to 127 may be listed.
                widths[c - 32] = (byte) Integer.parseInt(line.substring(space + 1));
            }
        }
        return widths;
    }

    /** A blank placeholder picture. */
    private static byte[] png(int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Every pixel gets the same grey, so only the image's size carries information.
                image.setRGB(x, y, 0x808080);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A silent placeholder sound: a tenth of a second of 8 kHz, 8-bit mono PCM. */
    private static byte[] wav() throws IOException {
        // 800 one-byte samples at 8000 a second last 0.1 s.
        int samples = 800;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // WAV numbers are little-endian while DataOutputStream writes big-endian, so every number
        // below is byte-reversed first.
        out.writeBytes("RIFF");
        // The RIFF size is the file length less 8: 4 for WAVE, 24 for the fmt chunk, 8 for the
        // data chunk's header and the samples, so 36 + 800 = 836.
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        // PCM format 1, then 1 channel, 8000 samples a second, a byte rate of 8000 x 1 channel x 1
        // byte, a block of 1 byte and 8 bits a sample.
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            // Unsigned 8-bit PCM is centred on 128, so this value is silence.
            out.writeByte(128);
        }
        return bytes.toByteArray();
    }
}
