import javax.microedition.lcdui.Graphics;

/**
 * An indexed-colour sprite read from a resource pack page: modules, frames, animations and
 * palettes, and the text drawing of the fonts. Each name a caller uses is a member; the names of
 * one member share one body.
 */
public final class Sprite {

    /** The line count of the last layout. */
    public static int layoutMode;
    /** The size of the text block measured by the last setText. */
    public static int width;
    public static int height;

    /** The shared font page of the fonts. */
    public byte[] data;

    public static void reserveSlots(int[] sizes) {
        // Sprite and BoardView, and their sprite pages
    }

    public static void releaseCache(int slot) {
        // Sprite and BoardView, and their sprite pages
    }

    public static void clearAll() {
        // Sprite and BoardView, and their sprite pages
    }

    public void load(byte[] page, int offset) {
        // Sprite and BoardView, and their sprite pages
    }

    public void init() {
        // Sprite and BoardView, and their sprite pages
    }

    public void dispose(boolean all) {
        // Sprite and BoardView, and their sprite pages
    }

    public int getFrameCount() {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public void setFrameCount(int count) {
        // Sprite and BoardView, and their sprite pages
    }

    public void setAnimation(int set) {
        // Sprite and BoardView, and their sprite pages
    }

    public void setFrame(int palette) {
        // Sprite and BoardView, and their sprite pages
    }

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

    public void setPalette(int[] colors, int slot, Object unused) {
        // Sprite and BoardView, and their sprite pages
    }

    public void applyPalette(int[] colors, int slot, Object unused) {
        setPalette(colors, slot, unused);
    }

    public void setImage(int[] colors, int slot, Object unused) {
        setPalette(colors, slot, unused);
    }

    public int[] getPaletteRow(int palette) {
        // Sprite and BoardView, and their sprite pages
        return null;
    }

    public int[] getImage(int palette) {
        return getPaletteRow(palette);
    }

    public int getWidth(int frame) {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public int frameWidth(int frame) {
        return getWidth(frame);
    }

    public int getHeight(int frame) {
        // Sprite and BoardView, and their sprite pages
        return 0;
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

    public int getModuleIndex(int frame, int k) {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public int getModuleWidth(int module) {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public int getModuleHeight(int module) {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public void paintFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        // Sprite and BoardView, and their sprite pages
    }

    public void drawFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        paintFrame(g, frame, x, y, a, b, c);
    }

    public void drawAnimFrame(Graphics g, int frame, int x, int y, int a, int b, int c) {
        paintFrame(g, frame, x, y, a, b, c);
    }

    public void drawPart(Graphics g, int frame, int flags, int x, int y) {
        // Sprite and BoardView, and their sprite pages
    }

    public void drawFrame(Graphics g, int frame, int flags, int x, int y) {
        drawPart(g, frame, flags, x, y);
    }

    public void draw(Graphics g, int frame, int flags, int x, int y) {
        drawPart(g, frame, flags, x, y);
    }

    public void drawText(Graphics g, String s, int x, int y, int anchor) {
        // Sprite and BoardView, and their sprite pages
    }

    public void drawString(Graphics g, String s, int x, int y, int anchor) {
        drawText(g, s, x, y, anchor);
    }

    public void drawLabel(Graphics g, String s, int x, int y, int anchor) {
        // Sprite and BoardView, and their sprite pages
    }

    public void drawLines(Graphics g, String s, int x, int y, int anchor) {
        drawLabel(g, s, x, y, anchor);
    }

    public void drawWrapped(Graphics g, String s, int x, int y, int anchor, int maxWidth) {
        // Sprite and BoardView, and their sprite pages
    }

    public void layoutText(String s, int maxWidth) {
        // Sprite and BoardView, and their sprite pages
    }

    public void layout(String s, int maxWidth) {
        layoutText(s, maxWidth);
    }

    public void wrapText(String s, int maxWidth) {
        layoutText(s, maxWidth);
    }

    public void setText(String s) {
        // Sprite and BoardView, and their sprite pages
    }

    public int stringWidth(String s) {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public int textWidth(String s) {
        return stringWidth(s);
    }

    public int lineHeight() {
        // Sprite and BoardView, and their sprite pages
        return 0;
    }

    public int getLineHeight() {
        return lineHeight();
    }
}
