/*
 * Starts the game with moregames.jad, opens the more-games screen from its menu entry, moves
 * through its areas and entries, and checks that confirming an entry prints its address on
 * standard output.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;

import org.junit.Test;

/** The more-games screen, enabled by the application's properties in moregames.jad. */
public class MoreGamesTest {

    @Test
    public void theScreenOpensFromItsMenuEntryAndHandsAnAddressToTheHost() throws Exception {
        Host.device("GloftTO2007", new File("moregames.jad").getAbsolutePath());
        new MenusTest().atTheMainMenu();
        // Entries 0 and 1 stand alone, 3 and 4 share an area, and 11 and 12 stand alone.
        assertTrue(GameCanvas.adsEnabled);
        assertEquals(5, GameCanvas.adCount);
        assertArrayEquals(new int[] {3, 4}, GameCanvas.adSlots[2]);
        String[] labels = (String[]) Host.field("labels");
        // Eleven labels, one more than without ads: the new entry at index 6 takes text 4:0 and
        // pushes text 1:8 to index 7.
        assertEquals(11, labels.length);
        assertEquals(GameCanvas.getString(4, 0), labels[6]);
        assertEquals(GameCanvas.getString(1, 8), labels[7]);
        while (GameCanvas.cursorIndex != 6) {
            Host.press('8');
        }
        Host.press('5');
        Host.waitFor(38, 2000);
        // The visit is remembered in slot 12.
        assertTrue(GameCanvas.hasSaveSlot(12));
        // Left wraps to the last area; right and down reach the second entry of the shared area.
        Host.press('4');
        // From area 0, left wraps to area 4, the last of five; the three rights then go round
        // through 0 and 1 to area 2, whose slots are 3 and 4.
        assertEquals(4, GameCanvas.adArea);
        Host.press('6');
        Host.press('6');
        Host.press('6');
        Host.press('8');
        Host.press('8');
        assertEquals(1, GameCanvas.adItem);
        // Confirm queues the entry's address, and the next frame hands it to the host.
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Standard output goes to an autoflushing buffer so the address can be searched for, and
        // the finally block restores it even after a timeout.
        System.setOut(new PrintStream(log, true));
        try {
            Host.press('5');
            Host.waitUntil("the address handed on", 3000, new Host.Condition() {
                public boolean holds() {
                    return log.toString().indexOf("http://127.0.0.1:8080/games/golf") >= 0;
                }
            });
        } finally {
            System.setOut(out);
        }
        Host.press(-7);
        Host.waitFor(7, 2000);
        assertNull(GameCanvas.message);
    }
}
