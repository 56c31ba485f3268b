/**
 * The numeric tables that GameCanvas.loadResources reads for the play engines; the number in
 * each name is the table's offset in the resource index.
 */
public final class Tables {

    /**
     * Each table stays null until something assigns it, so reading one before the resources are
     * loaded throws a NullPointerException.
     */
    public static int[] table1624;
    public static int[] table1635;
    public static int[] table1646;
    public static int[] table1657;
    public static int[] table1668;
    public static int[] table1679;
    public static int[] table1690;
    public static int[] table1701;
    public static int[] table1712;
    public static int[] table1723;
    public static int[] table1734;
    public static int[] table1745;
    public static int[] table1756;
    public static int[] table1767;
    public static int[] table1778;
    public static int[] table1789;
    public static int[] table1800;
    public static int[] table1822;
    public static int[] table1833;
    public static int[] table1844;
    /**
     * A two-level table: each entry is itself an int array, read with two subscripts.
     */
    public static int[][] table1855;
    public static int[] table1898;
    public static int[] table1909;
    public static int[] table1920;
    public static int[] table1931;
    public static int[] table1942;
    public static int[][] table1953;
    public static int[][] table2036;
    public static int[][] table2119;
    public static int[] table2154;
    /**
     * The deepest table, four levels of arrays, read with four subscripts.
     */
    public static int[][][][] table2165;
    public static int[][] table2648;
    public static int[][] table2683;
    public static int[][] table2710;
    public static int[][][] table2781;
}
