import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Matches played through the real menus with keys, and the scoring they rest on. */
public class MatchTest {

    /** Plays the running match with key 5 every few frames until it is over. */
    static void playMatch() throws Exception {
        Host.waitFor(11, 10000);
        while (GameCanvas.gameState == 11) {
            Host.press('5');
        }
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
        Host.waitFor(7, 20000);
    }

    @Test
    public void anExhibitionInDoublesPicksFourPlayers() throws Exception {
        new MenusTest().atTheMainMenu();
        MenusTest.open(3);
        Host.waitFor(12, 2000);
        // Row 0 of the setup is the mode: doubles.
        Host.press('6');
        assertTrue(GameCanvas.isDoubleMode());
        Host.press('5');
        Host.waitFor(13, 2000);
        for (int pick = 0; pick < 4; pick++) {
            Host.press('5');
        }
        assertTrue(GameCanvas.choiceA != GameCanvas.aceCount && GameCanvas.choiceB != GameCanvas.lastMode);
        playMatch();
        Host.waitFor(7, 20000);
    }

    @Test
    public void pointsGamesAndSetsAreScoredAsTennis() {
        AnimationData.values = new int[10][2];
        AnimationData.start(2, 2);
        // Three points each is deuce; an advantage lost is deuce again.
        for (int i = 0; i < 3; i++) {
            AnimationData.scorePoint(0);
            AnimationData.scorePoint(1);
        }
        AnimationData.scorePoint(0);
        AnimationData.scorePoint(1);
        AnimationData.scorePoint(0);
        assertEquals(0, AnimationData.values[1][0]);
        AnimationData.scorePoint(0);
        assertEquals(1, AnimationData.values[1][0]);
        // A set of two games needs a lead of two, or three games.
        winGame(1);
        winGame(0);
        assertEquals(0, AnimationData.values[3][0]);
        winGame(1);
        winGame(1);
        assertEquals(1, AnimationData.values[3][1]);
        // The match goes to the first side with two sets.
        winGame(0);
        assertFalse(winGame(0));
        winGame(0);
        assertTrue(winGame(0));
        assertEquals(2, AnimationData.values[3][0]);
    }

    private static boolean winGame(int side) {
        boolean over = false;
        for (int i = 0; i < 4; i++) {
            over = AnimationData.scorePoint(side);
        }
        return over;
    }
}
