/*
 * Steps one Sprite animation as it is drawn. setAnimation picks the sprite, animation and loop
 * count and zeroes the step, tick and play counters. Each draw paints the current frame and then
 * adds one tick: when a step's ticks run out it moves to the next step, wraps to step 0 at the
 * end, or, for a limited loop count, rests on the last step and sets animDone. The four draw
 * methods that take only a position all draw to GameCanvas.graphics, so any of them advances the
 * animation once per call.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Plays one animation of a Sprite at a position, on GameCanvas.graphics where no Graphics is
 * passed. Each draw shows the current step and moves the animation on by one tick.
 */
public final class BoardView {

    /** The sprite played; model and animSprite are the same sprite, set with it. */
    public Sprite sprite;
    public Sprite model;
    public Sprite animSprite;
    /** The sprite frame of the current step. */
    public int frame;
    /**
     * Index into the sprite's animations; the frame, the ticks and the length are all read with
     * it.
     */
    public int animId;
    /** Set when an animation played a set number of times has ended. */
    public boolean animDone;
    /** 0 plays for ever; a positive count plays that many times, a negative one once. */
    public int loopCount;
    /** A counter that the caller owns. */
    public int timer;

    /**
     * The current step; after each draw it lies between 0 and the animation length minus one.
     */
    private int step;
    /**
     * Draws spent on the current step, compared with that step's tick count.
     */
    private int ticks;
    /**
     * Full passes completed, compared with loopCount.
     */
    private int played;

    public BoardView(Sprite sprite, int anim, int loops) {
        setAnimation(sprite, anim, loops);
    }

    /** Switches to an animation of a sprite and starts it from its first step. */
    public void setAnimation(Sprite s, int anim, int loops) {
        sprite = model = animSprite = s;
        animId = anim;
        loopCount = loops;
        animDone = false;
        step = 0;
        ticks = 0;
        played = 0;
        // A null sprite leaves frame at 0, and draw then returns at once.
        frame = s == null ? 0 : s.animationFrame(anim, 0);
    }

    public void draw(Graphics g, int x, int y) {
        if (sprite == null) {
            return;
        }
        // The frame is drawn before anything moves on, so the first draw after setAnimation always
        // shows step 0.
        sprite.drawPart(g, frame, 0, x, y);
        if (animDone) {
            return;
        }
        // ++ticks is at least 1, so a step with a tick count of 0 or 1 lasts for exactly one draw.
        if (++ticks >= sprite.animationTicks(animId, step)) {
            ticks = 0;
            if (++step == sprite.animationLength(animId)) {
                played++;
                // With loopCount 2 the first wrap makes played 1 and restarts, and the second
                // makes played 2 and ends. A negative count gives max(count, 1) = 1, so the first
                // pass ends it; 0 never ends.
                if (loopCount != 0 && played >= Math.max(loopCount, 1)) {
                    animDone = true;
                    // Steps back so that the frame read below stays in range and the animation
                    // rests on its last frame.
                    step--;
                } else {
                    step = 0;
                }
            }
            // The frame is read only when the step changes, never on the ticks in between.
            frame = sprite.animationFrame(animId, step);
        }
    }

    /**
     * animate, draw(x, y), drawAt and paint do the same thing, and each call adds one tick.
     */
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
