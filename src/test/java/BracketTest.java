/*
 * Tests the tournament bracket in GameCanvas by calling its private static methods through
 * reflection. Before each test the resources are loaded the way the splash screen loads them,
 * career mode is turned off, and currentValues[0] is set to 0. Each test draws a bracket, records
 * scores with recordScore, and checks the stage, group, slot and result fields of GameCanvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;

/** The bracket rules of tournaments and career events, on the game's own tables. */
public class BracketTest {

    /**
     * Looks up the method by name with one int parameter per argument, so only static methods
     * whose parameters are all int can be called. A void method yields 0, and a return that is not
     * an Integer fails at the cast.
     */
    static int call(String name, Object... args) throws Exception {
        Class<?>[] types = new Class<?>[args.length];
        for (int i = 0; i < args.length; i++) {
            types[i] = int.class;
        }
        Method m = GameCanvas.class.getDeclaredMethod(name, types);
        // Lets the test reach private methods.
        m.setAccessible(true);
        Object result = m.invoke(null, args);
        return result == null ? 0 : ((Integer) result).intValue();
    }

    @Before
    public void loadTheTables() throws Exception {
        new ResourcePacksTest().loadLikeTheSplash();
        // These are static fields that survive from test to test, so they are reset every time;
        // the first test sets currentValues[0] to 1 to get teams of two.
        GameCanvas.careerMode = false;
        GameCanvas.currentValues[0] = 0;
    }

    /** A bracket of the given rounds with the player's team 4 placed at random. */
    static void draw(int rounds) throws Exception {
        call("startGame", rounds);
        // Fills the places of the first level, sized by nodeSpan from lastLevelSize, with team 4
        // as the player's.
        call("fillSlots", call("nodeSpan", call("lastLevelSize")), 4, -1);
    }

    @Test
    public void roundsArePlayedInGroupsOfThreeOrInDoublesTwo() throws Exception {
        draw(5);
        // Five rounds make a first group of three levels; from stage 3 the two rounds that are
        // left form a group of two.
        assertEquals(3, call("lastLevelSize"));
        GameCanvas.currentStage = 3;
        assertEquals(2, call("lastLevelSize"));
        GameCanvas.currentValues[0] = 1;
        draw(4);
        assertEquals(2, GameCanvas.stagesPerGroup);
        // Two rounds of teams of two fill the same eight places.
        assertEquals(8, call("nodeSpan", call("lastLevelSize")));
        assertEquals(4, GameCanvas.slotTeams[GameCanvas.playerSlot]);
        // The player's partner slot holds a team other than 4.
        assertTrue(GameCanvas.slotTeams[call("partner", GameCanvas.playerSlot)] != 4);
    }

    @Test
    public void eightDifferentPlayersAreDrawnAroundThePlayer() throws Exception {
        draw(3);
        assertEquals(4, GameCanvas.slotTeams[GameCanvas.playerSlot]);
        // Every pair of the eight places is compared, so all eight teams are different.
        for (int i = 0; i < 8; i++) {
            for (int j = i + 1; j < 8; j++) {
                assertNotEquals(GameCanvas.slotTeams[i], GameCanvas.slotTeams[j]);
            }
        }
    }

    @Test
    public void aWinAdvancesAgainstTheWinnerOfTheNextPairAndALossDoesNot() throws Exception {
        draw(3);
        // A 2 to 0 win sets lastDirection to 1 and moves on to stage 1.
        GameCanvas.recordScore(2, 0);
        assertEquals(1, ((Integer) Host.field("lastDirection")).intValue());
        assertEquals(1, GameCanvas.currentStage);
        // Every other pair of the first round was simulated: one winner each.
        for (int i = 0; i < 8; i += 2) {
            assertEquals(2, Math.max(GameCanvas.bracketResults[0][i], GameCanvas.bracketResults[0][i + 1]));
            assertEquals(0, Math.min(GameCanvas.bracketResults[0][i], GameCanvas.bracketResults[0][i + 1]));
        }
        // The next opponent is the leaf reached from the partner of the player's level-1 node. It
        // sits in the player's quarter but in the other pair, and its 2 shows that it won that
        // pair.
        int opponent = call("findLeaf", 1, call("partner", call("nodeIndex", 1)));
        assertEquals(GameCanvas.playerSlot / 4, opponent / 4);
        assertNotEquals(GameCanvas.playerSlot / 2, opponent / 2);
        assertEquals(2, GameCanvas.bracketResults[0][opponent]);
        // A loss sets lastDirection to -1 and leaves the stage where it is.
        GameCanvas.recordScore(0, 2);
        assertEquals(-1, ((Integer) Host.field("lastDirection")).intValue());
        assertEquals(1, GameCanvas.currentStage);
    }

    @Test
    public void aWonGroupDrawsTheNextOneWithThePlayerInIt() throws Exception {
        draw(5);
        // Three wins finish the first group of the five-round bracket.
        for (int round = 0; round < 3; round++) {
            GameCanvas.recordScore(2, 1);
        }
        assertEquals(3, GameCanvas.currentStage);
        assertEquals(1, GameCanvas.groupsStarted);
        // The last group has two rounds: four places, one of them the player's.
        assertTrue(GameCanvas.playerSlot < 4);
        assertEquals(4, GameCanvas.slotTeams[GameCanvas.playerSlot]);
        // The first pair of the new group has no results yet.
        assertEquals(0, GameCanvas.bracketResults[1][0] + GameCanvas.bracketResults[1][1]);
    }
}
