/*
 * Reaches the main-menu screens with key presses, as a player would, and checks their cursor and
 * value rules. atTheMainMenu is also called by other test classes to bring the shared game to
 * state 7. open moves the cursor to an entry and confirms it.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The screens of the main menu, reached through the menu as a player does. */
public class MenusTest {

    /** The game at its main menu, with the cursor on the first entry. */
    @Before
    public void atTheMainMenu() throws Exception {
        Host.start();
        // The game is shared within the JVM, so a later call finds it already at state 7 and skips
        // the splash.
        if (GameCanvas.gameState != 7) {
            Host.waitUntil("the splash loaded", 30000, new Host.Condition() {
                public boolean holds() {
                    return GameCanvas.gameState == 2 && GameCanvas.menuTicks >= 27;
                }
            });
            Host.press('5');
            Host.waitFor(7, 5000);
        }
    }

    /** Opens the main-menu entry that leads to a mode (entry 0 is mode 2). */
    static void open(int mode) throws Exception {
        // Each '8' press takes 300 ms, so reaching mode 11 (entry 9) from entry 0 takes about 2.7
        // s.
        while (GameCanvas.cursorIndex != mode - 2) {
            Host.press('8');
        }
        Host.press('5');
    }

    @Test
    public void theOptionsChangeTheMusicAndGoBack() throws Exception {
        open(8);
        Host.waitFor(26, 2000);
        int music = GameCanvas.baseValues[0];
        Host.press('6');
        // '6' flips the music value between 0 and 1.
        assertEquals(1 - music, GameCanvas.baseValues[0]);
        // Row 1 (games) goes left from its value round to the last one.
        Host.press('8');
        int games = GameCanvas.baseValues[1];
        Host.press('4');
        // With five values, left from 0 gives (0 + 4) % 5 = 4.
        assertEquals((games + 4) % 5, GameCanvas.baseValues[1]);
        Host.press(-7);
        Host.waitFor(7, 2000);
        // Leaving the options keeps them in slot 1.
        GameCanvas.baseValues[0] = music;
        GameCanvas.accessRecordStore(false, 1);
        assertEquals(1 - music, GameCanvas.baseValues[0]);
    }

    @Test
    public void helpHasFourPagesAndAboutOneScreen() throws Exception {
        open(9);
        Host.waitFor(9, 2000);
        // menuTicks picks the sub-screen here: 1 after confirming the first entry, 2 for the
        // second, 0 for the list.
        Host.press('5');
        assertEquals(1, GameCanvas.menuTicks);
        // Left from the first page wraps to page 3, and two rights go 3, 0, 1, so there are four
        // pages.
        Host.press('4');
        assertEquals(3, ((Integer) Host.field("helpPage")).intValue());
        Host.press('6');
        Host.press('6');
        assertEquals(1, ((Integer) Host.field("helpPage")).intValue());
        Host.press(-7);
        assertEquals(0, GameCanvas.menuTicks);
        Host.press('8');
        Host.press('5');
        assertEquals(2, GameCanvas.menuTicks);
        Host.press(-7);
        Host.press(-7);
        Host.waitFor(7, 2000);
    }

    @Test
    public void theCreditsScrollFasterWithDown() throws Exception {
        open(10);
        Host.waitFor(37, 2000);
        int speed = GameCanvas.creditsSpeed;
        Host.press('8');
        assertEquals(speed + 1, GameCanvas.creditsSpeed);
        int top = GameCanvas.creditsScroll;
        Thread.sleep(500);
        assertTrue(GameCanvas.creditsScroll > top);
        Host.press(-7);
        Host.waitFor(7, 2000);
    }
}
