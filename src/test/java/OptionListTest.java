/*
 * Runs GameCanvas's option list one call at a time with a chosen keyState, and checks the cursor,
 * the values and the answer code. Host.screen loads the sprites the list draws with, and setMenu
 * installs three rows over the values array, which the list changes in place.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The rules of the option list that the options, setup and info screens run. */
public class OptionListTest {

    /**
     * JUnit makes a new instance for each test, so each test starts from {0, 1, 2}.
     */
    private final int[] values = {0, 1, 2};

    @Before
    public void aListOfThreeRows() throws Exception {
        Host.screen();
        String[] onOff = {"On", "Off"};
        String[] three = {"1", "2", "3"};
        // No row is fixed, and the entry "Info" has no options.
        GameCanvas.setMenu(new String[] {"Music", "Level", "Info"}, new String[][] {onOff, three, null},
                values, new int[] {40, 40, 40}, 0, null);
    }

    private static int run(int keys) {
        GameCanvas.keyState = keys;
        // As the tests show: -1 when idle, -4 after a value change, -3 for 0x20 on a row with
        // options, the row index for 0x20 on a row without them, and -2 for 0x8000.
        return GameCanvas.runSelectList(4, 10, 12, 130, false);
    }

    @Test
    public void theCursorAndTheValuesGoRound() {
        // From row 0, 0x404 wraps to row 2, and 0x900 wraps from there back to row 0.
        assertEquals(-1, run(0x404));
        assertEquals(2, GameCanvas.cursorIndex);
        assertEquals(-1, run(0x900));
        assertEquals(0, GameCanvas.cursorIndex);
        // Left from the first option gives the last, right from the last the first.
        assertEquals(-4, run(0x1010));
        assertEquals(1, values[0]);
        assertEquals(-4, run(0x2040));
        assertEquals(0, values[0]);
    }

    @Test
    public void aFixedRowKeepsItsValue() {
        GameCanvas.setMenu(new String[] {"Music", "Level", "Info"}, new String[][] {{"On", "Off"}, {"1", "2", "3"}, null},
                values, new int[] {40, 40, 40}, 1, new int[] {1});
        // With row 1 fixed, the call answers -1 instead of -4, and values[1] stays 1.
        assertEquals(-1, run(0x2040));
        assertEquals(1, values[1]);
    }

    @Test
    public void viewsThatAnotherScreenLeftAreReplacedByTheArrows() throws Exception {
        // The player picker leaves views of its own in both.
        Field[] views = {GameCanvas.class.getDeclaredField("boardView"), GameCanvas.class.getDeclaredField("bottomView")};
        for (int i = 0; i < views.length; i++) {
            views[i].setAccessible(true);
            views[i].set(null, new BoardView(null, 0, 0));
        }
        run(0);
        for (int i = 0; i < views.length; i++) {
            // A view built on a null sprite must be swapped for one built on dialogSprite, which
            // Host.screen loads as sprite 13.
            assertSame(GameCanvas.dialogSprite, ((BoardView) views[i].get(null)).sprite);
        }
    }

    @Test
    public void confirmAndBackAreAnswered() {
        assertEquals(-3, run(0x20));
        run(0x404);
        assertEquals(2, run(0x20));
        assertEquals(-2, run(0x8000));
        assertEquals(-1, run(0));
    }
}
