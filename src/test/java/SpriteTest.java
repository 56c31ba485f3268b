/*
 * Checks, pixel by pixel, how sprites loaded from the game's packs draw onto an off-screen 130 x
 * 130 image: where a frame lands relative to its origin, mirroring, palette switching, text
 * measuring and wrapping, and board-view animation timing. Each test reads single pixels back
 * through pixel and compares them with 0xRRGGBB values, so the black fill in setUp is what every
 * unpainted pixel reads as.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** Sprites and board views drawn from the game's own sprite pages. */
public class SpriteTest {

    private Image screen;
    private Graphics g;

    @Before
    public void setUp() throws Exception {
        Host.device();
        screen = Image.createImage(130, 130);
        g = screen.getGraphics();
        // Each test starts from a freshly filled black screen, which is why the assertions of 0
        // mark pixels that nothing drew on.
        g.setColor(0);
        g.fillRect(0, 0, 130, 130);
    }

    /**
     * Reads one pixel with getRGB and a scan length of 1, then masks off the alpha byte so the
     * result compares directly with literals such as 0xFFFFFF and 0.
     */
    private int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void framesAreDrawnAtTheirOriginWithFlagsAndPalettes() {
        Sprite tiles = GameCanvas.loadSprite("/d2", true, 14, true);
        // Frame 32 is a 5 x 7 arrow whose top stands 3 above its origin.
        tiles.drawPart(g, 32, 0, 10, 10);
        // With the origin at 10,10 and the top 3 above it, the arrow covers x 10 to 14 and y 7 to
        // 13, so 14,13 is its bottom-right pixel while x 15 and y 14 lie just outside.
        assertEquals(0xFFFFFF, pixel(10, 7));
        assertEquals(0xFFFFFF, pixel(14, 13));
        assertEquals(0, pixel(15, 7));
        assertEquals(0, pixel(10, 14));
        // Mirrored left to right, the arrow ends at its origin.
        tiles.drawPart(g, 32, Sprite.FLIP_X, 40, 10);
        // Flipped, the five columns lie at x 35 to 39, ending at the origin, so x 40 itself stays
        // black.
        assertEquals(0xFFFFFF, pixel(35, 7));
        assertEquals(0, pixel(40, 7));
        // A key tile, centred on its origin, and the same tile highlighted by palette 1.
        tiles.drawFrame(g, 22, 0, 70, 70);
        // A 14 x 12 frame centred on 70,70 has its top-left at 63,64 (70 - 7, 70 - 6), so this is
        // the frame's first pixel.
        assertEquals(0x575757, pixel(63, 64));
        tiles.setStyle(1);
        tiles.drawFrame(g, 22, 0, 100, 70);
        // The style is reset straight after the draw so that later draws use palette 0 again; the
        // second tile's top-left, 93,64, keeps the highlight colour.
        tiles.setStyle(0);
        assertEquals(0xFFF000, pixel(93, 64));
        assertEquals(14, tiles.getWidth(22));
        assertEquals(12, tiles.getHeight(22));
    }

    @Test
    public void aPaletteBuiltFromTheColourChoicesRecoloursThePlayer() {
        Sprite player = GameCanvas.loadSprite("/s3", true, 0, true);
        int[] palette = new int[32];
        // Hair (palette source 1) takes its fourth choice, red.
        GameCanvas.loadPalette(palette, new byte[] {0, 3, 0, 0, 0, 0});
        // The built array goes in at slot 0 and is then selected; drawn again with palette 4, the
        // same pixel shows a different colour, so the hair colour comes from the selected palette
        // alone.
        player.setPalette(palette, 0, null);
        player.setPalette(0);
        player.drawPart(g, 0, 0, 65, 100);
        assertEquals(0xA02010, pixel(65, 73));
        player.setPalette(4);
        player.drawPart(g, 0, 0, 65, 100);
        assertEquals(0x302010, pixel(65, 73));
    }

    @Test
    public void textIsMeasuredAndWrappedIntoLines() {
        Sprite font = GameCanvas.loadSprite("/d2", true, 9, false);
        // Page 5 replaces the sprite's data before init runs, so the widths measured below come
        // from that page.
        font.data = GameCanvas.readPage(5, null);
        GameCanvas.releaseStream();
        font.init();
        // "a" is 5 wide and a blank 3.
        assertEquals(43, font.stringWidth("aaaa aaaa"));
        // layoutMode counts lines here: at a width of 45 the first two words (43) fit on one line
        // and the third wraps, giving 2; at 10 each word gets its own line, giving 3; with -1 only
        // the newline breaks, giving 2.
        font.layout("aaaa aaaa aaaa", 45);
        assertEquals(2, Sprite.layoutMode);
        font.layout("aaaa aaaa aaaa", 10);
        assertEquals(3, Sprite.layoutMode);
        font.layout("aaaa aaaa\naaaa", -1);
        assertEquals(2, Sprite.layoutMode);
        font.setText("aa\naaaa");
        // The width is that of the widest line, "aaaa" at 4 x 5 = 20, not the sum of both lines.
        assertEquals(20, Sprite.width);
        assertEquals(2 * font.lineHeight(), Sprite.height);
        // A block anchored at its bottom centre ends on y and is centred on x.
        font.drawWrapped(g, "aaaa aaaa", 65, 100, Graphics.HCENTER | Graphics.BOTTOM, 20);
        // Each glyph is its width less one, so the last line's first glyph covers x 55 to 58.
        assertEquals(0xFFFFFF, pixel(55, 100 - font.lineHeight() + 3));
        // x 59 is the blank column after the first glyph; the next glyph starts at 60, since each
        // advances 5.
        assertEquals(0, pixel(59, 100 - font.lineHeight() + 3));
        // The block ends on the bottom anchor at y 100, so nothing is drawn below it.
        assertEquals(0, pixel(56, 101));
    }

    @Test
    public void aBoardViewStepsThroughItsAnimation() {
        Sprite dialog = GameCanvas.loadSprite("/d2", true, 13, true);
        // Set before the view is made, so that the view's drawing, which goes through
        // GameCanvas.graphics, lands on the test screen.
        GameCanvas.graphics = g;
        // Animation 5 blinks: frame 5 for four ticks, then frame 11 for four.
        BoardView arrow = new BoardView(dialog, 5, 0);
        for (int tick = 0; tick < 4; tick++) {
            assertEquals(5, arrow.frame);
            // Each call advances one tick; frame 5 holds for the four checks, and after the fourth
            // call the frame is 11.
            arrow.animate(10, 5);
        }
        assertEquals(11, arrow.frame);
        for (int tick = 0; tick < 4; tick++) {
            arrow.animate(10, 5);
        }
        assertEquals(5, arrow.frame);
        // With 0 as the third argument, the animation wraps back to frame 5 after eight ticks and
        // animDone stays false.
        assertFalse(arrow.animDone);
        // Played once, it stops on its last frame.
        arrow.setAnimation(dialog, 5, -1);
        for (int tick = 0; tick < 8; tick++) {
            assertFalse(arrow.animDone);
            // draw also advances the animation: after eight draws, four per frame, animDone turns
            // true and the frame stays on 11.
            arrow.draw(10, 5);
        }
        assertTrue(arrow.animDone);
        assertEquals(11, arrow.frame);
    }
}
