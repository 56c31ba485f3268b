import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Sprite at a position, on GameCanvas.graphics where no Graphics is
 * passed.
 */
public final class BoardView {

    /** The sprite played; model and animSprite name the same field in other files. */
    public Sprite sprite;
    public Sprite model;
    public Sprite animSprite;
    public int frame;
    public int animId;
    public boolean animDone;
    public int loopCount;
    /** A counter that the caller owns. */
    public int timer;

    public BoardView(Sprite sprite, int anim, int loops) {
        setAnimation(sprite, anim, loops);
    }

    public void setAnimation(Sprite s, int anim, int loops) {
        // Sprite and BoardView, and their sprite pages
    }

    public void draw(Graphics g, int x, int y) {
        // Sprite and BoardView, and their sprite pages
    }

    public void animate(int x, int y) {
        draw(GameCanvas.graphics, x, y);
    }

    public void draw(int x, int y) {
        draw(GameCanvas.graphics, x, y);
    }

    public void drawAt(int x, int y) {
        draw(GameCanvas.graphics, x, y);
    }

    public void paint(int x, int y) {
        draw(GameCanvas.graphics, x, y);
    }
}
