/*
 * Plays matches from the main menu by pressing '5' until they end, and checks the final tallies in
 * AnimationData, both for a quick match and for a doubles exhibition set up through the setup and
 * picker screens.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Matches played through the real menus with keys. */
public class MatchTest {

    /** Plays the running match with key 5 every few frames until it is over. */
    static void playMatch() throws Exception {
        Host.waitFor(11, 10000);
        // At 300 ms a press, the match runs until the state leaves 11, with no time limit of its
        // own.
        while (GameCanvas.gameState == 11) {
            Host.press('5');
        }
        // The two stateFlags tallies must differ and add up to at least one, and soundOn must be
        // true exactly when the first is larger.
        int sets = AnimationData.stateFlags[0] + AnimationData.stateFlags[1];
        assertTrue(AnimationData.stateFlags[0] != AnimationData.stateFlags[1] && sets >= 1);
        assertEquals(AnimationData.soundOn, AnimationData.stateFlags[0] > AnimationData.stateFlags[1]);
    }

    @Test
    public void aQuickMatchIsPlayedAndEndsAtTheMainMenu() throws Exception {
        new MenusTest().atTheMainMenu();
        MenusTest.open(2);
        playMatch();
        assertFalse(GameCanvas.isDoubleMode());
        // Up to 20 s for the game to come back to state 7 after the match.
        Host.waitFor(7, 20000);
    }

    @Test
    public void anExhibitionInDoublesPicksFourPlayers() throws Exception {
        new MenusTest().atTheMainMenu();
        MenusTest.open(3);
        // State 12 is the setup; '5' there leads to state 13, where four '5' presses make the
        // picks.
        Host.waitFor(12, 2000);
        // Row 0 of the setup is the mode: doubles.
        Host.press('6');
        assertTrue(GameCanvas.isDoubleMode());
        Host.press('5');
        Host.waitFor(13, 2000);
        for (int pick = 0; pick < 4; pick++) {
            Host.press('5');
        }
        assertTrue(GameCanvas.playerTeam != GameCanvas.aceCount
                && GameCanvas.opponentTeam != GameCanvas.opponentPartnerTeam);
        playMatch();
        Host.waitFor(7, 20000);
    }
}
