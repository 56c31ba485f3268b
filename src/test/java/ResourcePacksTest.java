/*
 * Before each test, opens the /it pack and runs splash loading ticks 1 and 3 by reflection, then
 * checks that the tables and string tables they fill hold values within the ranges the screens
 * index with. Other tests read the /d2 and /ads packs through loadPages and readPage, comparing
 * preloaded with on-demand reading, and check the error for a missing pack. The assert helpers
 * give each failure a message naming the table, the row and the value.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The resource packs as the game's own loading steps read them. */
public class ResourcePacksTest {

    static Object field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    /** Runs one tick of the splash loader, as updateSplash does. */
    static void loadStep(int tick) throws Exception {
        // runLoadStep chooses its work from menuTicks, so setting it first picks the tick to run.
        GameCanvas.menuTicks = tick;
        Method m = GameCanvas.class.getDeclaredMethod("runLoadStep");
        m.setAccessible(true);
        m.invoke(null);
    }

    /** The splash's first steps: state 1 opens /it, ticks 1 and 3 read the tables and strings. */
    @Before
    public void loadLikeTheSplash() throws Exception {
        GameCanvas.gameState = 2;
        // Both string tables are cleared first, because tick 3 reads only cleared tables.
        GameCanvas.clearStrings(0);
        GameCanvas.clearStrings(1);
        GameCanvas.loadSprite("/it", true, 0, false);
        loadStep(1);
        loadStep(3);
        // Closes the pack once both ticks have read from it.
        GameCanvas.releaseStream();
    }

    /**
     * Bounds are inclusive, and the message names the index and the value.
     */
    static void assertRange(String what, int[] values, int min, int max) {
        for (int i = 0; i < values.length; i++) {
            assertTrue(what + "[" + i + "] = " + values[i], values[i] >= min && values[i] <= max);
        }
    }

    /**
     * The row count must match exactly, but a row may be longer than columns; every cell is
     * checked against min and max.
     */
    static void assertRows(String what, int[][] rows, int count, int columns, int min, int max) {
        assertEquals(what + " rows", count, rows.length);
        for (int i = 0; i < rows.length; i++) {
            assertTrue(what + "[" + i + "] columns", rows[i].length >= columns);
            assertRange(what + "[" + i + "]", rows[i], min, max);
        }
    }

    /**
     * Checks only the first rowCount rows, each of which must have that column.
     */
    static void assertColumn(String what, int[][] rows, int rowCount, int column, int min, int max) {
        for (int i = 0; i < rowCount; i++) {
            assertTrue(what + "[" + i + "][" + column + "] = " + rows[i][column], rows[i][column] >= min && rows[i][column] <= max);
        }
    }

    @Test
    public void tablesHoldWhatTheScreensRead() throws Exception {
        int[][] events = GameCanvas.eventTable;
        assertRows("eventTable", events, 14, 7, 0, 7);
        assertColumn("eventTable", events, 14, 0, 0, 2);
        assertColumn("eventTable", events, 14, 1, 0, 4);
        assertColumn("eventTable", events, 14, 2, 0, 1);
        // Column 3, from 1 to 7, is compared below with the length of a roundPoints row.
        assertColumn("eventTable", events, 14, 3, 1, 7);
        assertColumn("eventTable", events, 14, 4, 1, 7);
        assertColumn("eventTable", events, 14, 5, 0, 4);
        assertTrue(GameCanvas.playerAges.length >= 11 && GameCanvas.playerWeights.length >= 11);
        // Country indexes 0 to 10 match the 11 countryNames checked in the texts test.
        assertRange("playerCountries", GameCanvas.playerCountries, 0, 10);
        assertRange("playerStars", GameCanvas.playerStars, 0, 5);
        assertRows("playerSkills", GameCanvas.playerSkills, 11, 5, 0, 6);
        assertRows("playerBonuses", GameCanvas.playerBonuses, 10, 5, 0, 127);
        assertRows("styleSkills", GameCanvas.styleSkills, 3, 5, 0, 4);
        assertEquals(6, GameCanvas.colourChoices.length);
        assertEquals(14, ((int[]) field("eventIcons")).length);

        // The name grid: equal rows, a delete key, and no blank first cell, row or column.
        int[][] grid = (int[][]) field("nameGrid");
        assertEquals(5, grid.length);
        // Character 32 is a space, so the first cell must hold something else.
        assertTrue(grid[0][0] != 32);
        String all = "";
        for (int row = 0; row < grid.length; row++) {
            assertEquals(grid[0].length, grid[row].length);
            String line = "";
            for (int col = 0; col < grid[row].length; col++) {
                line += (char) grid[row][col];
            }
            // trim drops the spaces, so a row of nothing but spaces fails.
            assertTrue(line.trim().length() > 0);
            all += line;
        }
        assertTrue(all.indexOf('b') >= 0);
        for (int col = 0; col < grid[0].length; col++) {
            boolean blank = true;
            for (int row = 0; row < grid.length; row++) {
                // A column fails only if all five rows hold a space there.
                blank &= grid[row][col] == 32;
            }
            assertTrue("column " + col + " is blank", !blank);
        }

        // The calendar: 52 weeks of at most two events, and what each event needs.
        int[][] weeks = (int[][]) field("weekEvents");
        assertRows("calendar", weeks, 52, 3, -1, 13);
        for (int[] week : weeks) {
            assertTrue(week[2] == -1 || week[1] == -1 || week[0] == -1);
        }
        int[][] points = (int[][]) field("roundPoints");
        int[][] entry = (int[][]) field("eventRules");
        assertEquals(3, points.length);
        assertRows("event classes", entry, 13, 8, 0, 150);
        assertColumn("event classes", entry, 13, 2, 1, 150);
        assertColumn("event classes", entry, 13, 7, 0, 2);
        boolean openToNewPlayers = false;
        for (int e = 0; e < 13; e++) {
            // Column 7, from 0 to 2, picks one of the three roundPoints rows, which must be at
            // least as long as column 3 of the same event's eventTable row; a 5 in column 3, for
            // example, needs 5 entries.
            assertTrue(points[entry[e][7]].length >= events[e][3]);
            // Column 2 runs from 1 to 150, so reaching 150 means the top of its range.
            openToNewPlayers |= entry[e][2] >= 150;
        }
        assertTrue(openToNewPlayers);
        assertTrue(GameCanvas.skillRewards.length >= 5);
        // Each reward lies between 1 and 32767, the largest signed 16-bit value.
        assertRange("skillRewards", GameCanvas.skillRewards, 1, 32767);
        assertTrue(GameCanvas.skillThresholds.length >= 5);
        for (int need : GameCanvas.skillThresholds) {
            // Thresholds are whole multiples of 25 from 25 up, such as 25, 50 or 75.
            assertTrue(need >= 25 && need % 25 == 0);
        }
        assertNotNull(Tables.table2165);
        assertNotNull(Tables.table2781);
        assertNotNull(AnimationData.frames);
        assertNotNull(AnimationData.timings);
    }

    static void assertTexts(int table, int first, int last) {
        for (int id = first; id <= last; id++) {
            assertTrue("text " + table + ":" + id, GameCanvas.getString(table, id).length() > 0);
        }
    }

    @Test
    public void everyTextTheGameReadsIsThere() throws Exception {
        // Only these id ranges are checked; ids between them, such as 0:3 or 0:7 to 0:9, may be
        // empty.
        assertTexts(0, 0, 2);
        assertTexts(0, 4, 6);
        assertTexts(0, 10, 12);
        assertTexts(0, 17, 20);
        assertTexts(0, 34, 72);
        assertTexts(1, 1, 24);
        assertTexts(1, 28, 86);
        assertTexts(1, 88, 92);
        assertTexts(1, 94, 95);
        assertTexts(1, 97, 148);
        assertTexts(1, 150, 174);
        assertTexts(1, 176, 177);
        assertEquals(15, GameCanvas.initials.length);
        assertEquals(15, GameCanvas.surnames.length);
        assertEquals(11, GameCanvas.countryNames.length);
        // The credits draw 20 lines, straight from the table.
        assertTrue(GameCanvas.strings[1][167].split("\n", -1).length >= 20);

        GameCanvas.loadPages("/ads", true);
        // String table 4 is built from pages 4 and 5 of /ads while that pack is open.
        GameCanvas.setStrings(4, GameCanvas.readPage(4, null), GameCanvas.readPage(5, null));
        GameCanvas.releaseStream();
        assertTexts(4, 0, 28);
    }

    @Test
    public void onlyAClearedStringTableIsReadAgain() throws Exception {
        String[] kept = GameCanvas.strings[0];
        GameCanvas.clearStrings(1);
        loadStep(3);
        GameCanvas.releaseStream();
        // Table 0 was not cleared, so tick 3 keeps the very same array; table 1 was cleared and is
        // read again.
        assertSame(kept, GameCanvas.strings[0]);
        assertEquals("Credits", GameCanvas.getString(1, 10));
    }

    @Test
    public void pagesReadOnDemandMatchThePreloadedOnes() {
        GameCanvas.loadPages("/d2", true);
        // Read with preloading first; the same pages read on demand below must give the same
        // bytes.
        byte[] strings = GameCanvas.readPage(2, null);
        byte[] court = GameCanvas.readPage(15, null);
        GameCanvas.releaseStream();
        GameCanvas.loadPages("/d2", false);
        assertArrayEquals(strings, GameCanvas.readPage(2, null));
        assertArrayEquals(court, GameCanvas.readPage(15, null));
        // Tick 13 reads a page twice in one expression.
        assertSame(GameCanvas.readPage(15, null), GameCanvas.readPage(15, null));
        GameCanvas.releaseStream();
    }

    @Test
    public void aMissingPackIsNamedInTheError() {
        try {
            GameCanvas.loadPages("/none", true);
            fail();
        } catch (RuntimeException e) {
            // loadPages fails with an unchecked RuntimeException, not a checked exception.
            assertTrue(e.getMessage(), e.getMessage().indexOf("/none") >= 0);
        }
    }
}
