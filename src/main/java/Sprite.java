/*
 * Parses a packed sprite page into module sizes, frame part lists, animation steps and palettes.
 * It draws a frame by painting each part's module as a block of one colour taken from the current
 * palette. Module images are built the first time they are needed, per palette and module, and
 * each sprite holding images sits in the static cached array, so releaseCache, dispose and
 * clearAll can drop them and the next draw builds them again. Text uses the glyph advances in
 * data: each character other than a space is painted as a slice of the ink module of frame 0.
 * layoutText stores the lines that drawLabel and setText reuse while the text stays the same. The
 * static width, height and layoutMode are shared by all sprites and hold only the last
 * measurement.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An indexed-colour sprite read from a resource pack page: modules, frames, animations and
 * palettes, and the text drawing of the fonts. Each name a caller uses is a member; the names of
 * one member share one body.
 *
 * A page holds, big-endian: the module count and per module its width, height (shorts) and
 * palette entry (byte); the frame count and per frame its part count and per part a module
 * (byte) and an x and y offset from the frame's origin (shorts); the animation count and per
 * animation its step count and per step a frame and a tick count (bytes); the palette count, the
 * palette size and the ARGB colours. Entry 0 of a palette is transparent.
 *
 * A font also gets the shared glyph page in data: the advance width of each character from 32
 * to 127 (0 when the font has none). Its frame 0 is the character cell, and the last part of
 * frame 0 is the module whose height and colour every glyph takes.
 */
public final class Sprite {

    /** Part flags: mirror the frame left to right, and top to bottom. */
    public static final int FLIP_X = 1;
    public static final int FLIP_Y = 2;

    /** The line count of the last layout. */
    public static int layoutMode;
    /** The size of the text block measured by the last setText. */
    public static int width;
    /**
     * It is always the line count times the line height of the font that did the measuring.
     */
    public static int height;

    /** The sprites that hold module images, so that releaseCache can free them. */
    private static Sprite[] cached = new Sprite[16];

    /** The shared glyph page of a font. */
    public byte[] data;

    private short[] moduleWidth;
    private short[] moduleHeight;
    /**
     * Per module, the index of its one colour within a palette.
     */
    private byte[] moduleColor;
    /** Per frame: module, x and y of each part. */
    private short[][] frames;
    /** Per animation: frame and ticks of each step. */
    private byte[][] animations;
    /**
     * Every row read by load has the same length, the palette size given on the page.
     */
    private int[][] palettes;
    /**
     * The palette used by drawModule; load resets it to 0.
     */
    private int palette;
    /**
     * load sets this to the number of frames, init to the number of characters with an advance,
     * and setFrameCount to any value; no draw reads it.
     */
    private int frameCount;
    /** Module images per palette, built when first drawn. */
    private Image[][] images;
    /** The text of the last layout and its lines. */
    private String laidOut;
    /**
     * null until the first layout; drawLabel lays the text out when laidOut differs, so it never
     * reads lines while they are null.
     */
    private String[] lines;

    /** Makes room for the given number of sprites with images. */
    public static void reserveSlots(int[] sizes) {
        // Images are freed before the array is replaced, so no sprite keeps images that the new
        // array does not track.
        releaseCache(-1);
        // Only sizes[0] is read; it becomes the number of sprites that can hold images at the same
        // time.
        cached = new Sprite[sizes[0]];
    }

    /** Frees the module images of one cached sprite, or of all with -1. */
    public static void releaseCache(int slot) {
        // A slot outside the array matches nothing, so nothing is freed.
        for (int i = 0; i < cached.length; i++) {
            if (cached[i] != null && (slot == -1 || slot == i)) {
                // Clearing images makes that sprite's next moduleImage call build its images again
                // and take a cache slot again.
                cached[i].images = null;
                cached[i] = null;
            }
        }
    }

    public static void clearAll() {
        releaseCache(-1);
        GameCanvas.reclaimMemory();
    }

    /**
     * Reads the layout described in the class comment, starting at offset. Counts are unsigned
     * bytes, so each list holds at most 255 entries. For example, a page that starts 1, 0 8, 0 4,
     * 2 gives one module that is 8 wide and 4 high, with palette entry 2.
     */
    public void load(byte[] page, int offset) {
        int p = offset;
        int count = page[p++] & 0xFF;
        moduleWidth = new short[count];
        moduleHeight = new short[count];
        moduleColor = new byte[count];
        for (int i = 0; i < count; i++) {
            moduleWidth[i] = GameCanvas.readShort(page, p);
            moduleHeight[i] = GameCanvas.readShort(page, p + 2);
            moduleColor[i] = page[p + 4];
            p += 5;
        }
        frames = new short[page[p++] & 0xFF][];
        for (int i = 0; i < frames.length; i++) {
            // Each part takes three shorts, module, x and y; a frame with 0 parts draws nothing.
            frames[i] = new short[(page[p++] & 0xFF) * 3];
            for (int j = 0; j < frames[i].length; j += 3) {
                // The module index is read unsigned, from 0 to 255.
                frames[i][j] = (short) (page[p] & 0xFF);
                frames[i][j + 1] = GameCanvas.readShort(page, p + 1);
                frames[i][j + 2] = GameCanvas.readShort(page, p + 3);
                p += 5;
            }
        }
        animations = new byte[page[p++] & 0xFF][];
        for (int i = 0; i < animations.length; i++) {
            animations[i] = new byte[(page[p++] & 0xFF) * 2];
            // Steps are copied as raw (frame, ticks) byte pairs, so animationFrame and
            // animationTicks read them back as signed bytes.
            System.arraycopy(page, p, animations[i], 0, animations[i].length);
            p += animations[i].length;
        }
        // Java evaluates the dimension expressions left to right, so the palette count is read
        // before the palette size; every palette gets the same size.
        palettes = new int[page[p++] & 0xFF][page[p++] & 0xFF];
        for (int i = 0; i < palettes.length; i++) {
            for (int j = 0; j < palettes[i].length; j++) {
                palettes[i][j] = GameCanvas.readInt(page, p);
                p += 4;
            }
        }
        frameCount = frames.length;
        palette = 0;
        // Images built from the old modules are dropped, so they are never drawn with the new
        // ones.
        images = null;
    }

    /** Sets up a font from its glyph page: its frames are then its characters. */
    public void init() {
        // Counts the nonzero advances: a glyph page with 60 nonzero entries gives 60. data must be
        // set first, or data.length throws.
        frameCount = 0;
        for (int c = 0; c < data.length; c++) {
            if (data[c] != 0) {
                frameCount++;
            }
        }
    }

    /** Frees the module images; the sprite builds them again when it is next drawn. */
    public void dispose(boolean all) {
        // The argument is not read; every slot that holds this sprite is freed.
        for (int i = 0; i < cached.length; i++) {
            if (cached[i] == this) {
                releaseCache(i);
            }
        }
    }

    public int getFrameCount() {
        return frameCount;
    }

    public void setFrameCount(int count) {
        frameCount = count;
    }

    /** Builds the module images of a palette before the first draw. */
    public void setAnimation(int set) {
        // Takes set as a palette index and builds that palette's image for every module. Modules
        // whose colour is transparent stay null.
        for (int i = 0; i < moduleWidth.length; i++) {
            moduleImage(set, i);
        }
    }

    /** Selects the palette of the draws that follow. */
    public void setFrame(int palette) {
        this.palette = palette;
    }

    /**
     * setStyle, setPalette(int), setColorMode and selectPalette only select the palette.
     */
    public void setStyle(int palette) {
        setFrame(palette);
    }

    public void setPalette(int palette) {
        setFrame(palette);
    }

    public void setColorMode(int palette) {
        setFrame(palette);
    }

    public void selectPalette(int palette) {
        setFrame(palette);
    }

    /** Puts the colours of a palette in place of palette slot; the third argument is unused. */
    public void setPalette(int[] colors, int slot, Object unused) {
        // The row is copied, so later changes to colors do not reach the sprite. Its length may
        // differ from the other palettes.
        palettes[slot] = new int[colors.length];
        System.arraycopy(colors, 0, palettes[slot], 0, colors.length);
        if (images != null) {
            // Only this palette's images are dropped; the next draw in it builds them from the new
            // colours.
            images[slot] = null;
        }
    }

    public void applyPalette(int[] colors, int slot, Object unused) {
        setPalette(colors, slot, unused);
    }

    public void setImage(int[] colors, int slot, Object unused) {
        setPalette(colors, slot, unused);
    }

    public int[] getPaletteRow(int palette) {
        // Returns the sprite's own row. Writing to it changes module images built later, not those
        // already built.
        return palettes[palette];
    }

    public int[] getImage(int palette) {
        return getPaletteRow(palette);
    }

    /** The width of a frame: from its leftmost part, or its origin, to its rightmost edge. */
    public int getWidth(int frame) {
        return extent(frame, 1, moduleWidth);
    }

    public int frameWidth(int frame) {
        return getWidth(frame);
    }

    public int getHeight(int frame) {
        return extent(frame, 2, moduleHeight);
    }

    public int frameHeight(int frame) {
        return getHeight(frame);
    }

    public int fontHeight(int frame) {
        return getHeight(frame);
    }

    public int charHeight(int frame) {
        return getHeight(frame);
    }

    /**
     * low and high start at 0, so the origin always counts. One part at x 5 with width 10 gives
     * low 0 and high 15, so 15. One part at x -3 with width 4 gives low -3 and high 1, so 4. A
     * frame with no parts gives 0.
     */
    private int extent(int frame, int axis, short[] size) {
        int low = 0;
        int high = 0;
        short[] parts = frames[frame];
        for (int j = 0; j < parts.length; j += 3) {
            low = Math.min(low, parts[j + axis]);
            high = Math.max(high, parts[j + axis] + size[parts[j]]);
        }
        return high - low;
    }

    /** The module of part k of a frame. */
    public int getModuleIndex(int frame, int k) {
        // k counts parts, not shorts: part k starts at index 3k.
        return frames[frame][k * 3];
    }

    public int getModuleWidth(int module) {
        return moduleWidth[module];
    }

    public int getModuleHeight(int module) {
        return moduleHeight[module];
    }

    /** The frame, the ticks and the step count of an animation, for BoardView. */
    int animationFrame(int anim, int step) {
        // step is not checked against the length; BoardView keeps it below animationLength.
        return animations[anim][step * 2];
    }

    int animationTicks(int anim, int step) {
        return animations[anim][step * 2 + 1];
    }

    int animationLength(int anim) {
        // Each step takes two bytes.
        return animations[anim].length / 2;
    }

    /** Draws a frame with flags, moved by (dx, dy) from (x, y). */
    public void paintFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        // dx and dy only shift the origin: x 10, y 5 with dx 2 and dy -1 draws at (12, 4). The
        // flags pass through unchanged.
        drawPart(g, frame, flags, x + dx, y + dy);
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        paintFrame(g, frame, x, y, flags, dx, dy);
    }

    public void drawAnimFrame(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
        paintFrame(g, frame, x, y, flags, dx, dy);
    }

    /** Draws a frame in the current palette with its origin at (x, y); flags mirror it. */
    public void drawPart(Graphics g, int frame, int flags, int x, int y) {
        short[] parts = frames[frame];
        for (int j = 0; j < parts.length; j += 3) {
            int module = parts[j];
            // Mirroring reflects the part around the origin. A part at offset 3 with width 8,
            // drawn at x 100 with FLIP_X, lands at 89 instead of 103, so its right edge is at 97.
            // The image itself is one colour, so moving it is enough.
            int px = (flags & FLIP_X) != 0 ? x - parts[j + 1] - moduleWidth[module] : x + parts[j + 1];
            int py = (flags & FLIP_Y) != 0 ? y - parts[j + 2] - moduleHeight[module] : y + parts[j + 2];
            drawModule(g, module, moduleWidth[module], px, py);
        }
    }

    public void drawFrame(Graphics g, int frame, int flags, int x, int y) {
        drawPart(g, frame, flags, x, y);
    }

    public void draw(Graphics g, int frame, int flags, int x, int y) {
        drawPart(g, frame, flags, x, y);
    }

    /** Draws the left w pixels of a module; a transparent module draws nothing. */
    private void drawModule(Graphics g, int module, int w, int x, int y) {
        Image image = moduleImage(palette, module);
        // moduleImage returns null for a transparent colour, and a width at or below 0 draws
        // nothing; drawText relies on this for a glyph with advance 0.
        if (image != null && w > 0) {
            // Only the left w columns of the full-height image are copied, so one module can serve
            // glyphs of different widths.
            g.drawRegion(image, 0, 0, w, moduleHeight[module], 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    private Image moduleImage(int palette, int module) {
        // This is the first image since load or a release, so the sprite takes the first free
        // cache slot.
        if (images == null) {
            images = new Image[palettes.length][];
            int free = 0;
            while (free < cached.length && cached[free] != null) {
                free++;
            }
            // Every slot is taken: all cached sprites lose their images, images is made again in
            // case the release cleared it, and this sprite takes slot 0.
            if (free == cached.length) {
                releaseCache(-1);
                images = new Image[palettes.length][];
                free = 0;
            }
            cached[free] = this;
        }
        if (images[palette] == null) {
            images[palette] = new Image[moduleWidth.length];
        }
        // The colour comes from the palette that was passed in; drawModule passes the current one
        // and setAnimation passes its own.
        int color = palettes[palette][moduleColor[module]];
        // Alpha 0 means transparent. No image is stored, so such a module is checked again on
        // every draw and always returns null.
        if (images[palette][module] == null && (color >>> 24) != 0) {
            // Each pixel of the width-by-height array takes the one colour.
            int[] rgb = new int[moduleWidth[module] * moduleHeight[module]];
            for (int i = 0; i < rgb.length; i++) {
                rgb[i] = color;
            }
            images[palette][module] = GameCanvas.createRgbImage(rgb, moduleWidth[module], moduleHeight[module], true);
        }
        return images[palette][module];
    }

    // --- Text ---

    /** The advance of a character; 0 for a character the font lacks. */
    private int advance(char c) {
        // Characters below 32 or past the page, and every character of a sprite with no data,
        // advance 0. With a 96-entry page, code 127 reads data[95].
        return data == null || c < 32 || c >= 32 + data.length ? 0 : data[c - 32];
    }

    public int stringWidth(String s) {
        // Adds up the advances: "AB" with advances 6 and 7 measures 13. The empty string measures
        // 0.
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += advance(s.charAt(i));
        }
        return w;
    }

    public int textWidth(String s) {
        return stringWidth(s);
    }

    public int lineHeight() {
        // The line height is the height of frame 0, the character cell.
        return getHeight(0);
    }

    public int getLineHeight() {
        return lineHeight();
    }

    /** Draws one line; the anchor places it, VCENTER included. */
    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= stringWidth(s);
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= lineHeight() / 2;
        } else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0) {
            y -= lineHeight();
        }
        short[] cell = frames[0];
        // ink is the module of the last part of frame 0; that part's x and y, the last two shorts,
        // place each glyph inside the cell.
        int ink = cell[cell.length - 3];
        for (int i = 0; i < s.length(); i++) {
            int w = advance(s.charAt(i));
            // A space only advances. Any other character draws a box one pixel narrower than its
            // advance, capped at the module width, which leaves a one-pixel gap between glyphs.
            if (s.charAt(i) != ' ') {
                drawModule(g, ink, Math.min(w - 1, moduleWidth[ink]), x + cell[cell.length - 2], y + cell[cell.length - 1]);
            }
            x += w;
        }
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }

    /**
     * Draws a block of lines, the anchor placing the whole block: the lines of the last layout
     * of the same text, or else the text split at its line breaks.
     */
    public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        // The layout is redone only when the text changes. A wrapped layout of the same text is
        // kept, but drawing a different text first replaces it.
        if (!s.equals(laidOut)) {
            layoutText(s, -1);
        }
        int h = lines.length * lineHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= h;
        }
        // Only the horizontal bits reach each line, and each line is drawn from its own top at y
        // plus i times the line height.
        int lineAnchor = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        for (int i = 0; i < lines.length; i++) {
            drawText(g, lines[i], x, y + i * lineHeight(), lineAnchor);
        }
    }

    public void drawLines(Graphics g, String s, int x, int y, int anchor) {
        drawLabel(g, s, x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        // The wrapped layout is stored first, so drawLabel finds laidOut equal to s and keeps it.
        layoutText(s, maxWidth);
        drawLabel(g, s, x, y, anchor);
    }

    /**
     * Breaks a text into lines at its line breaks and, unless maxWidth is -1, between words so
     * that no line is wider than maxWidth; a word wider than that stands alone. The line count
     * goes to layoutMode.
     */
    public void layoutText(String s, int maxWidth) {
        // Lines are at most the spaces plus the newlines plus one, which is never more than the
        // length plus one, so found cannot overflow.
        String[] found = new String[s.length() + 1];
        int count = 0;
        int start = 0;
        // The <= makes an empty string, or a text ending in a newline, give a final empty line: ""
        // gives one empty line, and "A\n" gives "A" and "".
        while (start <= s.length()) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            String line = "";
            int wordStart = start;
            while (wordStart <= end) {
                int wordEnd = s.indexOf(' ', wordStart);
                // A space past the newline belongs to a later line, so the word stops at the
                // newline.
                if (wordEnd < 0 || wordEnd > end) {
                    wordEnd = end;
                }
                String word = s.substring(wordStart, wordEnd);
                String joined = line.length() == 0 ? word : new StringBuffer(line).append(' ').append(word).toString();
                // A line breaks only when it already holds a word, so a word wider than maxWidth
                // stands alone instead of leaving an empty line. If every character, spaces
                // included, advances 5 and maxWidth is 20, "AB C DE" gives "AB C", which is
                // exactly 20, and then "DE". A run of spaces gives empty words, so the spaces are
                // kept.
                if (maxWidth != -1 && line.length() > 0 && stringWidth(joined) > maxWidth) {
                    found[count++] = line;
                    line = word;
                } else {
                    line = joined;
                }
                wordStart = wordEnd + 1;
            }
            found[count++] = line;
            start = end + 1;
        }
        lines = new String[count];
        System.arraycopy(found, 0, lines, 0, count);
        laidOut = s;
        // layoutMode receives the same count as lines.length.
        layoutMode = count;
    }

    public void layout(String s, int maxWidth) {
        layoutText(s, maxWidth);
    }

    public void wrapText(String s, int maxWidth) {
        layoutText(s, maxWidth);
    }

    /** Measures a text block: the widest line and the height of all lines. */
    public void setText(String s) {
        // Measures without wrapping and replaces the stored layout, so a later drawLabel of the
        // same text draws the unwrapped lines.
        layoutText(s, -1);
        width = 0;
        for (int i = 0; i < lines.length; i++) {
            width = Math.max(width, stringWidth(lines[i]));
        }
        // Two lines of widths 30 and 42 with line height 9 give width 42 and height 18.
        height = lines.length * lineHeight();
    }
}
