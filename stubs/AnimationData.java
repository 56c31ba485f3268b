import javax.microedition.lcdui.Image;

/**
 * Stand-in for the game's match engine, which is not rebuilt: GameCanvas creates it, loads it
 * through update() and runs it through nextState() until the match ends.
 */
public final class AnimationData {

    /** The court chosen in the menus. */
    public static int mode;
    public static boolean soundOn;
    public static int[] stateFlags = new int[2];
    /** The match statistics, one row per kind, column 0 the player's side. */
    public static int[][] values = new int[10][2];
    public static int bonus;
    public static Image screenImage;
    public static int scrollX;
    public static int scrollY;
    /** -1 while no in-match menu is shown. */
    public static int activeIndex = -1;
    public static int[][] frames;
    public static int[] timings;

    public static int update() {
        // The match: a stand-in engine in stubs/, quick match and exhibition
        return -1;
    }

    public int nextState() {
        // The match: a stand-in engine in stubs/, quick match and exhibition
        return 5;
    }

    public static void refresh() {
        // The match: a stand-in engine in stubs/, quick match and exhibition
    }

    public static void close() {
        // The match: a stand-in engine in stubs/, quick match and exhibition
    }
}
