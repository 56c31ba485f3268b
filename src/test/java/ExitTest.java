/*
 * Drives the main menu's exit entry in the running game: opening it shows the info screen, key
 * code -7 closes it back to state 7, and a second confirm with '5' clears GameCanvas.ready and
 * stops frameCount.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The exit question of the main menu. */
public class ExitTest {

    @Test
    public void theExitQuestionStaysOnNoAndEndsOnYes() throws Exception {
        new MenusTest().atTheMainMenu();
        // Entry 9 of the menu, since open turns mode 11 into cursor index 11 - 2.
        MenusTest.open(11);
        assertTrue((Boolean) Host.field("infoScreenShown"));
        Host.press(-7);
        assertFalse((Boolean) Host.field("infoScreenShown"));
        Host.waitFor(7, 2000);
        Host.press('5');
        assertTrue((Boolean) Host.field("infoScreenShown"));
        Host.press('5');
        assertFalse(GameCanvas.ready);
        // The next frame stops the loop and hands the end to the host.
        Thread.sleep(500);
        int frames = GameCanvas.frameCount;
        Thread.sleep(500);
        assertEquals(frames, GameCanvas.frameCount);
    }
}
