/*
 * Tests the career rules in GameCanvas directly. Each test loads the resources as the splash
 * screen does, prepares the screen through Host, turns career mode on and calls resetState; it
 * then writes private static fields through reflection and calls the rule under test through Host.
 * The checks cover the conversions between points and rank, handedness under reduceHealth and its
 * use in adjustForHandedness, event entry through updateSlotMenu, the week wrap in nextStage, name
 * entry, and training rewards together with the level filter.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

/** The rules the career rests on: rank, form, entry to events, the calendar and the name. */
public class CareerRulesTest {

    @Before
    public void setUp() throws Exception {
        new ResourcePacksTest().loadLikeTheSplash();
        Host.screen();
        GameCanvas.careerMode = true;
        Host.call("resetState");
    }

    /**
     * The field is set with a null target, so it must be static. The value must unbox to the
     * field's type, which is why Byte is used for byte fields and Integer for int fields.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int get(String name) throws Exception {
        // Number covers byte and int fields alike.
        return ((Number) Host.field(name)).intValue();
    }

    @Test
    public void pointsGiveTheRankAndTheRankItsPoints() throws Exception {
        // The arrays pair up by index: 0 points is rank 150 and 5960 is rank 1. The last pair, 790
        // and 36, is checked in only one direction, because the second loop stops at six.
        int[] points = {0, 120, 460, 1360, 2960, 5960, 790};
        int[] ranks = {150, 100, 50, 10, 3, 1, 36};
        for (int i = 0; i < points.length; i++) {
            assertEquals(ranks[i], Host.call("pointsToRank", points[i]));
        }
        for (int i = 0; i < 6; i++) {
            assertEquals(points[i], Host.call("rankToPoints", ranks[i]));
        }
    }

    @Test
    public void formFallsWithStrainRisesWithRestAndScalesThePlayer() throws Exception {
        // A strain of 500 leaves handedness at 50; after three rests of 250 it is 100, and a
        // strain of 2000 brings it to 0, so in these cases it stays between 0 and 100.
        GameCanvas.reduceHealth(500);
        assertEquals(50, get("handedness"));
        Tile player = new Tile();
        Tile opponent = new Tile();
        opponent.x = 1;
        // At handedness 50 the player's 200 becomes 130, while the tile with x 1 keeps 200, so
        // only the tile whose x is left at its default is scaled.
        assertEquals(130, GameCanvas.adjustForHandedness(200, player));
        assertEquals(200, GameCanvas.adjustForHandedness(200, opponent));
        GameCanvas.reduceHealth(-250);
        GameCanvas.reduceHealth(-250);
        GameCanvas.reduceHealth(-250);
        assertEquals(100, get("handedness"));
        GameCanvas.reduceHealth(2000);
        assertEquals(0, get("handedness"));
    }

    @Test
    public void aBigEventNeedsAGoodRank() throws Exception {
        // Week 12 offers event 0, open to rank 40 and better.
        set("currentWeek", Byte.valueOf((byte) 12));
        set("calendarMessage", Byte.valueOf((byte) -1));
        // keyState is set before the call so that updateSlotMenu handles a press. With the
        // starting rank points it sets calendarMessage to 2; with 1360 points, which the first
        // test shows is rank 10, it opens calendarPanel 1.
        GameCanvas.keyState = 0x20;
        Host.call("updateSlotMenu");
        assertEquals(2, get("calendarMessage"));
        set("calendarMessage", Byte.valueOf((byte) -1));
        set("rankPoints", Integer.valueOf(1360));
        Host.call("updateSlotMenu");
        assertEquals(1, get("calendarPanel"));
    }

    @Test
    public void theCalendarStartsAgainAfterWeek52() throws Exception {
        set("currentWeek", Byte.valueOf((byte) 50));
        // Weeks run from 0 to 51: from 51, nextStage goes to 0 and sets firstShownWeek to -1.
        Host.call("nextStage");
        assertEquals(51, get("currentWeek"));
        Host.call("nextStage");
        assertEquals(0, get("currentWeek"));
        assertEquals(-1, get("firstShownWeek"));
    }

    @Test
    public void aNameHasAtMostSixLettersAndTheBKeyDeletes() throws Exception {
        set("playerName", "ABCDEF");
        set("keyRow", Integer.valueOf(0));
        set("keyCol", Integer.valueOf(0));
        // The name already has six letters, so selecting the first key adds nothing.
        GameCanvas.keyState = 0x20;
        Host.call("drawNameEntry");
        assertEquals("ABCDEF", Host.field("playerName"));
        // The delete key stands last in the grid's last row.
        set("keyRow", Integer.valueOf(4));
        set("keyCol", Integer.valueOf(5));
        // The key at row 4, column 5 removes the last letter; on an empty name it leaves the name
        // empty.
        Host.call("drawNameEntry");
        assertEquals("ABCDE", Host.field("playerName"));
        GameCanvas.keyState = 0x20;
        set("playerName", "");
        Host.call("drawNameEntry");
        assertEquals("", Host.field("playerName"));
    }

    @Test
    public void aTrainingRewardGoesToItsSkillsAndLevelsAboveTheUnlockedAreLocked() throws Exception {
        int[] skills = (int[]) Host.field("skillExperience");
        skills[2] = 10;
        // Kind 0 rewards skills 2 and 4 by the tier's experience.
        GameCanvas.addReward(0, 3);
        // Skill 2 keeps its 10 and gains skillRewards[3], and skill 0 is untouched.
        // shownExperience[2] still holds 10, so the shown value does not follow the reward at
        // once.
        assertEquals(10 + GameCanvas.skillRewards[3], skills[2]);
        assertEquals(GameCanvas.skillRewards[3], skills[4]);
        assertEquals(0, skills[0]);
        assertEquals(10, ((int[]) Host.field("shownExperience"))[2]);
        // With phaseCode 1, itemFilter lists only levels 2, 3 and 4; with phaseCode 4 it is null.
        InputHandler.phaseCode = 1;
        Host.call("showLevelMenu");
        org.junit.Assert.assertArrayEquals(new int[] {2, 3, 4}, (int[]) Host.field("itemFilter"));
        InputHandler.phaseCode = 4;
        Host.call("showLevelMenu");
        assertEquals(null, Host.field("itemFilter"));
    }
}
