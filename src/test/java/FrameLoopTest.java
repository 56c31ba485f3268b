/*
 * Checks GameCanvas's per-frame key handling and its pause while hidden, on the game that Host
 * starts. Before each test the game is started and past state 2. The current displayable is taken
 * as the canvas, so its key and visibility callbacks can be called directly by reflection. Key
 * frames are stepped by hand through the static tickRepeat while GameCanvas.active holds the loop
 * still, so keyState and heldKeys are read between known frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** The rules of the frame loop: key bits, repeat, and pause while hidden. */
public class FrameLoopTest {

    private Object canvas;

    @Before
    public void startAndHold() throws Exception {
        Host.start();
        Host.waitFor(2, 10000);
        canvas = MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    /**
     * Looks the method up on GameCanvas itself, so it must be declared there, not only inherited.
     */
    private void canvasCall(String name, int key) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    private void canvasCall(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        m.invoke(canvas);
    }

    private static void frame() throws Exception {
        Host.call("tickRepeat");
    }

    private static int heldKeys() throws Exception {
        return ((Integer) Host.field("heldKeys")).intValue();
    }

    @Test
    public void keysArePressedHeldRepeatedAndReleased() throws Exception {
        // Stand the loop still, so that the frames below are the only ones.
        GameCanvas.active = true;
        // Lets a frame already under way finish before the keys are reset.
        Thread.sleep(300);
        GameCanvas.resetKeys();
        canvasCall("keyPressed", '5');
        assertEquals(32, GameCanvas.keyState);
        // The press bit, 32 for '5', lasts for one frame only.
        frame();
        assertEquals(0, GameCanvas.keyState);
        // A key still held is not pressed again by the device's repeat, and 5 does not repeat.
        canvasCall("keyPressed", '5');
        for (int i = 0; i < 12; i++) {
            assertEquals(0, GameCanvas.keyState);
            frame();
        }
        canvasCall("keyReleased", '5');
        frame();
        assertEquals(0, heldKeys());

        // A held direction repeats on its tenth frame and then every other frame.
        canvasCall("keyPressed", '2');
        int repeats = 0;
        // The first frame clears the press's own bit, so any bit seen here is a repeat: frames 10,
        // 12 and 14, three in fifteen.
        for (int i = 1; i <= 15; i++) {
            frame();
            if (GameCanvas.keyState != 0) {
                assertEquals(4, GameCanvas.keyState);
                assertTrue("repeat on frame " + i, i == 10 || i == 12 || i == 14);
                repeats++;
            }
        }
        assertEquals(3, repeats);
        canvasCall("keyReleased", '2');
        frame();
        frame();
        assertEquals(0, GameCanvas.keyState);
        assertEquals(0, heldKeys());
        // The next hold repeats first on its tenth frame too.
        canvasCall("keyPressed", '2');
        int first = 0;
        // Stops at the first frame with a bit set; first stays 0 if none comes within ten frames,
        // and the check then fails.
        for (int i = 1; i <= 10 && first == 0; i++) {
            frame();
            first = GameCanvas.keyState != 0 ? i : 0;
        }
        assertEquals(10, first);
        canvasCall("keyReleased", '2');
        // Lets the loop run again for the rest of this JVM's tests.
        GameCanvas.active = false;
    }

    @Test
    public void theGameStandsStillWhileHiddenAndGoesOnWhenShown() throws Exception {
        // Hiding must set active and freeze frameCount; the first 300 ms let a frame under way
        // end.
        canvasCall("hideNotify");
        Thread.sleep(300);
        int frames = GameCanvas.frameCount;
        Thread.sleep(500);
        assertTrue(GameCanvas.active);
        assertEquals(frames, GameCanvas.frameCount);
        // Showing clears active again within 2 s, and frames must then advance within 500 ms.
        canvasCall("showNotify");
        Host.waitUntil("frames again", 2000, new Host.Condition() {
            public boolean holds() {
                return !GameCanvas.active;
            }
        });
        frames = GameCanvas.frameCount;
        Thread.sleep(500);
        assertFalse(GameCanvas.active);
        assertTrue(GameCanvas.frameCount > frames);
    }
}
