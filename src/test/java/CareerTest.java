/*
 * Plays a career from start to finish through Host key presses, waiting on gameState after each
 * step. newCareer goes from the main menu into the career, checks that careerStats were cleared,
 * enters a three-letter name and confirms the player. The test then skips three weeks, enters the
 * second event of week 3, loses its match, and checks that the results move the calendar on to
 * week 4. Finally it saves, resets and continues the saved career.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A career played through the real screens: a new player, a week, an event and its results. */
public class CareerTest {

    /**
     * Reads any numeric static field of GameCanvas as an int.
     */
    static int field(String name) throws Exception {
        return ((Number) Host.field(name)).intValue();
    }

    /** A new career through its screens, up to the calendar of its first week. */
    static void newCareer() throws Exception {
        new MenusTest().atTheMainMenu();
        MenusTest.open(5);
        Host.waitFor(19, 2000);
        // The counts that an earlier player left are all cleared for the new one.
        java.util.Arrays.fill(GameCanvas.careerStats, (byte) 4);
        Host.press('5');
        Host.waitFor(20, 2000);
        assertArrayEquals(new byte[6], GameCanvas.careerStats);
        // A name needs three letters at least.
        Host.press(-6);
        assertEquals(20, GameCanvas.gameState);
        for (int i = 0; i < 3; i++) {
            // Each select on the first key of the grid adds an A.
            Host.press('5');
        }
        assertEquals("AAA", Host.field("playerName"));
        Host.press(-6);
        Host.waitFor(21, 2000);
        // Up from the name reaches the style row; select twice confirms the player.
        Host.press('2');
        Host.press('5');
        Host.press('5');
        Host.waitFor(22, 2000);
    }

    @Test
    public void aNewCareerSkipsAWeekPlaysAnEventAndIsContinued() throws Exception {
        newCareer();
        // The first week's events are offered; back closes them, down and select skip the week.
        Host.press(-7);
        Host.press('8');
        Host.press('5');
        assertEquals(1, field("currentWeek"));
        Host.press('8');
        Host.press('5');
        assertEquals(2, field("currentWeek"));
        Host.press('8');
        Host.press('5');
        assertEquals(3, field("currentWeek"));
        // This week has two events. Select opens the difficulty, select confirms it, and select
        // shows the week's events with the pointer on the first; down and select take the second.
        Host.press('5');
        Host.press('5');
        Host.press('5');
        assertEquals(2, field("calendarPanel"));
        assertEquals(0, field("offerIndex"));
        Host.press('8');
        Host.press('5');
        assertEquals(1, field("calendarPanel"));
        assertEquals(1, field("eventColumn"));
        Host.press('5');
        // The event is given up to ten seconds to reach state 18.
        Host.waitFor(18, 10000);
        assertEquals(((int[][]) Host.field("weekEvents"))[3][1], field("eventIndex"));
        // The match is lost, which ends the event with its results.
        Host.press('5');
        TournamentTest.loseMatch();
        Host.waitFor(18, 30000);
        Host.press('5');
        Host.waitFor(24, 5000);
        // Select is pressed on each check until the results screens give way to state 22, the
        // calendar.
        Host.waitUntil("the results shown", 20000, new Host.Condition() {
            public boolean holds() throws Exception {
                Host.press('5');
                return GameCanvas.gameState == 22;
            }
        });
        assertEquals(4, field("currentWeek"));
        // Back and select save the career and leave; continue brings the player back.
        Host.press(-7);
        Host.waitFor(25, 2000);
        Host.press('5');
        Host.waitFor(7, 5000);
        // resetState runs before continuing, so that the name and week checked below are read back
        // from the save.
        Host.call("resetState");
        MenusTest.open(5);
        Host.waitFor(19, 2000);
        // The menu opens on cursorIndex 1; select from there returns to state 22 with the saved
        // name and week.
        assertEquals(1, GameCanvas.cursorIndex);
        assertEquals("AAA", Host.field("playerName"));
        Host.press('5');
        Host.waitFor(22, 2000);
        assertEquals(4, field("currentWeek"));
        assertTrue(GameCanvas.careerMode);
    }
}
