/**
 * Stand-in for the game's training engine, which is not rebuilt: GameCanvas creates it in state
 * 35, loads it through update() and runs it through nextState() in state 36.
 */
public final class InputHandler {

    public static int pendingCount;
    public static int loadPhase;
    public static int maxPhase = 5;
    /** The highest unlocked phase. */
    public static int phaseCode;

    public static int update() {
        // Training: the training runs (main-menu mode 7 and the career's training weeks)
        return -1;
    }

    public int nextState() {
        // Training: the training runs (main-menu mode 7 and the career's training weeks)
        return 7;
    }
}
