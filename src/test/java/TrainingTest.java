/*
 * Plays training drills through the menus with simulated keys. One drill is run from the main
 * menu, checking that a pass raises the unlocked level phaseCode and that a key sequence unlocks
 * every level; the other is a career week, checking that skills 2 and 4 gain experience and that
 * the week advances. playDrill polls the drill's private fields and taps each ball's target digit
 * shortly before the end of its flight, then confirms the result.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Training runs from the main menu and in a career week. */
public class TrainingTest {

    /** Plays the running drill well: each ball is hit with its key in the last frames. */
    static void playDrill() throws Exception {
        Host.waitFor(36, 15000);
        while (InputHandler.loadPhase != 3) {
            int step = Host.intOf(InputHandler.class, "step");
            int flight = Host.intOf(InputHandler.class, "flight");
            // Steps flight - 4 and flight - 3 fall inside the last frames where a hit counts, with
            // a margin for the delay between polls.
            if (step >= flight - 4 && step <= flight - 3) {
                // The character is '0' plus the digit, so a target of 6 taps '6'.
                Host.tap('0' + Host.intOf(InputHandler.class, "target"));
                Thread.sleep(200);
            }
            Thread.sleep(10);
        }
        // Seven hits are the pass mark that lets the level unlock below.
        assertTrue(Host.intOf(InputHandler.class, "hits") >= 7);
        Host.press('5');
    }

    @Test
    public void aTrainingFromTheMainMenuUnlocksTheNextLevel() throws Exception {
        new MenusTest().atTheMainMenu();
        // As in a fresh game, only the first level is open.
        InputHandler.phaseCode = 0;
        MenusTest.open(7);
        Host.waitFor(30, 5000);
        // Down then select opens the second training, which the assertion below reads as drill 1.
        Host.press('8');
        Host.press('5');
        Host.waitFor(32, 2000);
        assertEquals(1, InputHandler.drill);
        // Only level 1 is open: down stays on it.
        Host.press('8');
        assertEquals(0, GameCanvas.cursorIndex);
        Host.press('5');
        playDrill();
        Host.waitFor(7, 20000);
        // Passing level 0 has raised the unlocked level to 1.
        assertEquals(1, InputHandler.phaseCode);
        // *##* then 1 unlocks every level.
        MenusTest.open(7);
        Host.waitFor(30, 5000);
        Host.press('5');
        Host.waitFor(32, 2000);
        for (char key : "*##*1".toCharArray()) {
            Host.press(key);
        }
        // With phaseCode at 4, three presses of down move the cursor to row 3.
        assertEquals(4, InputHandler.phaseCode);
        Host.press('8');
        Host.press('8');
        Host.press('8');
        assertEquals(3, GameCanvas.cursorIndex);
        Host.press(-7);
        Host.waitFor(30, 2000);
        Host.press(-7);
        Host.waitFor(7, 2000);
    }

    @Test
    public void aCareerTrainingWeekRewardsTheSkillsAndShowsTheResults() throws Exception {
        CareerTest.newCareer();
        // Week 2 is a training camp: skip the first week, then choose the camp.
        Host.press(-7);
        Host.press('8');
        Host.press('5');
        // Select opens the difficulty, confirms it, offers the camp and starts it.
        for (int i = 0; i < 6 && GameCanvas.gameState == 22; i++) {
            Host.press('5');
        }
        Host.waitFor(30, 5000);
        // Cloned so that the comparison below is against the values from before the drill, even if
        // the same array is changed in place.
        int[] skills = ((int[]) Host.field("skillExperience")).clone();
        Host.press('5');
        Host.waitFor(32, 2000);
        Host.press('5');
        playDrill();
        Host.waitFor(24, 20000);
        int[] now = (int[]) Host.field("skillExperience");
        assertTrue(now[2] > skills[2] && now[4] > skills[4]);
        assertEquals(2, CareerTest.field("currentWeek"));
        // The results lead back to the calendar; back and select save and leave the career.
        for (int i = 0; i < 60 && GameCanvas.gameState != 22; i++) {
            Host.press('5');
        }
        Host.press(-7);
        Host.waitFor(25, 2000);
        Host.press('5');
        Host.waitFor(7, 5000);
    }
}
