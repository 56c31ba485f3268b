/*
 * Runs a ten-ball keypad drill frame by frame: update loads it in two steps, and nextState returns
 * 36 while it runs, then the following state once the result is confirmed. A ball counts as hit
 * only when its target digit alone is pressed within the last five steps of its flight; finish
 * raises phaseCode after seven hits on the highest unlocked level.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the game's training engine, which is not rebuilt here. A run is a drill of ten
 * balls on the match's court: the keypad shows the key each ball must be hit with, and the key
 * pressed in the last frames of the ball's flight hits it. Higher levels fly faster. Seven hits
 * pass the level and unlock the next; in the career the hits earn a reward to the player's
 * skills and end the week's event. The right soft key pauses the run with the help menu.
 */
public final class InputHandler {

    /** Runs that keep the match loaded; the stand-in keeps none. */
    public static int pendingCount;
    /** 1 loading, 2 the drill, 3 the pause menu or the result over the court. */
    public static int loadPhase;
    public static int maxPhase = 5;
    /** The highest unlocked level. */
    public static int phaseCode;
    /** The training chosen in the menus (0 to 4) and its level. */
    static int drill;
    static int level;

    /** The keys of each training: serve, forehand, backhand, volley, smash. */
    private static final int[][] KEYS = {{2, 8}, {3, 6, 9}, {1, 4, 7}, {1, 2, 3}, {7, 8, 9}};
    private static final int BALLS = 10;
    private static final int PASS = 7;
    private static final int WINDOW = 5;

    private static int loadStep;
    private static int ball;
    private static int hits;
    private static int target;
    private static int flight;
    private static int step;
    private static boolean paused;

    /** Loads a run in steps: the percentage done, then -1. */
    public static int update() {
        switch (++loadStep) {
            case 1:
                if (AnimationData.screenImage == null) {
                    AnimationData.screenImage = GameCanvas.createImage(130, 130);
                    AnimationData.refresh();
                }
                break;
            case 2:
                ball = hits = 0;
                flight = 18 - 2 * level;
                paused = false;
                nextBall();
                break;
            default:
                loadStep = 0;
                loadPhase = 2;
                return -1;
        }
        loadPhase = 1;
        return loadStep * 50;
    }

    private static void nextBall() {
        int[] keys = KEYS[drill];
        target = keys[GameCanvas.randomInt(0, keys.length - 1)];
        step = 0;
    }

    /** Plays a frame of the run: 36 while it goes on, then the state that follows it. */
    public int nextState() {
        int keys = GameCanvas.keyState;
        if (paused) {
            if (GameCanvas.updateInfoMenu() == -1) {
                GameCanvas.popMenuState();
                paused = false;
                loadPhase = 2;
            }
            return 36;
        }
        if (loadPhase == 3) {
            showResult();
            if ((keys & 0x14020) != 0) {
                return finish();
            }
            return 36;
        }
        if ((keys & 0x8000) != 0) {
            GameCanvas.pushMenuState();
            GameCanvas.initInfoMenu();
            paused = true;
            loadPhase = 3;
            return 36;
        }
        // The digit keys 1 to 9 have the bits 2 to 512.
        int digits = keys & 0x3FE;
        step++;
        if (digits != 0 || step >= flight) {
            if (digits == 1 << target && step > flight - WINDOW) {
                hits++;
            }
            if (++ball == BALLS) {
                loadPhase = 3;
            } else {
                nextBall();
            }
        }
        draw();
        return 36;
    }

    /** The run is over: a passed level unlocks the next, and the career takes its reward. */
    private static int finish() {
        loadPhase = 0;
        if (hits >= PASS && level == phaseCode && phaseCode < maxPhase - 1) {
            phaseCode++;
        }
        if (GameCanvas.careerMode) {
            GameCanvas.addReward(drill, hits * 4 / BALLS);
            GameCanvas.endLevel(true);
            return 23;
        }
        return 5;
    }

    private static void draw() {
        Graphics g = GameCanvas.graphics;
        g.drawImage(AnimationData.screenImage, -AnimationData.scrollX, -AnimationData.scrollY, 0);
        g.setColor(0xFFF000);
        g.fillRect(63, 14 + 50 * step / flight, 4, 4);
        int tile = target < 5 ? target - 1 : target - 2;
        GameCanvas.drawKeypad(65, 90, 0, 22 + tile, 0, 0, 0, false);
        GameCanvas.drawHeader(1, -1, true);
        GameCanvas.smallFont2.drawString(g, new StringBuffer().append(hits).append('/').append(BALLS).toString(), 2, 2, Graphics.TOP | Graphics.LEFT);
    }

    private static void showResult() {
        GameCanvas.drawBackdropMessage(null, -1, 0);
        GameCanvas.smallFont.drawString(GameCanvas.graphics, new StringBuffer().append(hits).append(" / ").append(BALLS).toString(),
                65, 60, Graphics.HCENTER | Graphics.TOP);
    }
}
