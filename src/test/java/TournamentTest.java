/*
 * Drives a whole three-round tournament through the game's screens with simulated key presses, and
 * checks the bracket's save slot 5 across a lost match, a return to the menu, an emptied memory
 * and three won rounds. The two helpers poll the match engine's private fields through Host.intOf
 * every few milliseconds and tap fire only when the engine would take it, so each match's outcome
 * is steered from outside. The numbers given to Host.waitFor are gameState values, waited on with
 * a timeout in milliseconds.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A tournament played through the real screens, and continued from its save. */
public class TournamentTest {

    /** Plays the running match well: serves, and hits every shot that reaches the player in time. */
    static void playMatchWell() throws Exception {
        Host.waitFor(11, 10000);
        while (GameCanvas.gameState == 11) {
            int step = Host.intOf(AnimationData.class, "ballStep");
            boolean serve = Host.intOf(AnimationData.class, "waitingServe") == 1;
            // A shot counts as coming only while it flies to side 0 and no pause is running.
            boolean coming = Host.intOf(AnimationData.class, "ballTo") == 0 && Host.intOf(AnimationData.class, "pauseFrames") == 0;
            // Steps 8 to 10 are taken as inside the hit window at the end of the flight; a tap
            // while over is set moves on from the result.
            if (serve || coming && step >= 8 && step <= 10 || Host.intOf(AnimationData.class, "over") == 1) {
                Host.tap('5');
                // The pause lets the returned ball leave before the next poll, so one shot gets
                // one tap.
                Thread.sleep(150);
            }
            Thread.sleep(10);
        }
    }

    /** Loses the running match: the player serves but returns nothing. */
    static void loseMatch() throws Exception {
        Host.waitFor(11, 10000);
        while (GameCanvas.gameState == 11) {
            // Only serves and the finished match are tapped, so every incoming ball is missed and
            // each point is lost.
            if (Host.intOf(AnimationData.class, "waitingServe") == 1 || Host.intOf(AnimationData.class, "over") == 1) {
                Host.tap('5');
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void aTournamentIsPlayedToItsEndAndContinuedFromItsSave() throws Exception {
        new MenusTest().atTheMainMenu();
        MenusTest.open(4);
        Host.waitFor(14, 2000);
        Host.press('5');
        Host.waitFor(12, 2000);
        // Row 0 picks the event: event 8 has three rounds and fixes games, sets and court.
        for (int i = 0; i < 8; i++) {
            Host.press('6');
        }
        assertEquals(8, Host.field("eventIndex"));
        Host.press('5');
        Host.waitFor(13, 2000);
        Host.press('5');
        Host.waitFor(18, 10000);
        assertEquals(3, GameCanvas.stageCount);
        // The bracket is already saved in slot 5 once it is drawn up, before any match is played.
        assertTrue(GameCanvas.hasSaveSlot(5));
        // The first match is lost: the player serves but returns nothing.
        Host.press('5');
        loseMatch();
        Host.waitFor(18, 30000);
        // After a lost match lastDirection is -1; after each won round below it is 1.
        assertEquals(-1, ((Integer) Host.field("lastDirection")).intValue());
        // Back leaves the lost bracket, which stays saved.
        int player = GameCanvas.slotTeams[GameCanvas.playerSlot];
        Host.press(-7);
        Host.waitFor(7, 5000);
        assertTrue(GameCanvas.hasSaveSlot(5));
        // As after a restart, nothing of the bracket is left in memory; continue reads it back.
        Host.call("clearSlots");
        Host.call("resetRound");
        MenusTest.open(4);
        Host.waitFor(14, 2000);
        // With a save present the menu opens on row 1, the row that continues the bracket.
        assertEquals(1, GameCanvas.cursorIndex);
        Host.press('5');
        Host.waitFor(18, 2000);
        assertEquals(player, GameCanvas.slotTeams[GameCanvas.playerSlot]);
        assertEquals(-1, ((Integer) Host.field("lastDirection")).intValue());
        // Yes replays the match; played well, the three rounds are won.
        for (int round = 0; round < 3; round++) {
            assertEquals(round, GameCanvas.currentStage);
            Host.press('5');
            playMatchWell();
            Host.waitFor(18, 30000);
            // The short wait lets the result settle before lastDirection is read.
            Thread.sleep(200);
            assertEquals(1, ((Integer) Host.field("lastDirection")).intValue());
        }
        // Won: confirm leaves, and the tournament's save is gone.
        assertEquals(3, GameCanvas.currentStage);
        Host.press('5');
        Host.waitFor(7, 5000);
        assertFalse(GameCanvas.hasSaveSlot(5));
    }
}
