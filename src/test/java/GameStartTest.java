/*
 * Starts the game, waits for state 2 and then for the splash loader to reach menuTicks 27, and
 * checks that '5' leads to state 7 with ten menu labels and ads off when no descriptor is given.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The game started by the host, from the splash to the main menu. */
public class GameStartTest {

    @Test
    public void theSplashLoadsAndKey5OpensTheMainMenu() throws Exception {
        Host.start();
        Host.waitFor(2, 10000);
        Host.waitUntil("the splash loaded", 20000, new Host.Condition() {
            public boolean holds() {
                return GameCanvas.menuTicks >= 27;
            }
        });
        Host.press('5');
        Host.waitFor(7, 5000);
        // With no application property set, the more-games entry stays away.
        assertEquals(10, ((String[]) Host.field("labels")).length);
        assertFalse(GameCanvas.adsEnabled);
    }
}
