/**
 * The career records of the five categories: how many times each was played and the running
 * total of its results. GameCanvas.resetState clears them for a new career.
 */
public final class Records {

    /**
     * Indexed by category 0 to 4; counts[i] and totals[i] describe the same category.
     */
    public static int[] counts = new int[5];
    public static int[] totals = new int[5];
}
