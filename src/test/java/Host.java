/*
 * Sets up one MicroEmulator device per JVM without a display, and gives tests reflective access to
 * GameCanvas's private static fields and methods. device builds the emulator once from a MIDlet
 * class and a descriptor. start uses it to launch the game, while screen loads only the menu
 * sprites, for tests that draw without the game running. press and tap send key events through the
 * emulator's display access, and waitUntil and waitFor poll the game's static state against
 * deadlines.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator without a display, set up as its headless host does: the default device alone,
 * or with the game's MIDlet started. Each test class runs in a JVM of its own.
 */
final class Host {

    interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * Created by the first device call and kept for the life of the JVM.
     */
    private static Common emulator;

    /** The device, with the MIDlet started when a class name is given, and its descriptor if any. */
    static synchronized Common device(String midlet, String jad) throws Exception {
        // Only the first call sets the device up: later calls ignore midlet and jad and return the
        // same emulator, so a test that needs a descriptor must call this before start or
        // MenusTest.atTheMainMenu.
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            // The emulator is a private field of a fresh Headless, taken by reflection.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(new Headless());
            List<String> params = new ArrayList<String>();
            // Arguments as on a command line: an in-memory record store, the system class loader
            // for the MIDlet's classes, the MIDlet class and the descriptor's properties.
            params.add("--rms");
            params.add("memory");
            params.add("--appclassloader");
            params.add("system");
            if (midlet != null) {
                params.add(midlet);
            }
            if (jad != null) {
                params.add("--propertiesjad");
                params.add(jad);
            }
            // The default device description from MicroEmulator's own resources, with J2SEDevice
            // as its implementation.
            emulator.initParams(params, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            if (midlet != null) {
                emulator.initMIDlet(true);
            }
        }
        return emulator;
    }

    static Common device() throws Exception {
        return device(null, null);
    }

    /** The device with the menu sprites and fonts loaded and a 130 x 130 screen to draw on. */
    static void screen() throws Exception {
        device();
        GameCanvas.graphics = javax.microedition.lcdui.Image.createImage(130, 130).getGraphics();
        // The /d2 pages are read up front, so the sprites below and page 5 come from memory;
        // releaseStream closes the pack at the end.
        GameCanvas.loadPages("/d2", true);
        GameCanvas.smallFont = GameCanvas.loadSprite(null, false, 6, false);
        GameCanvas.buttonSprite = GameCanvas.loadSprite(null, false, 7, false);
        GameCanvas.smallFont2 = GameCanvas.loadSprite(null, false, 9, false);
        Sprite[] fonts = {GameCanvas.smallFont, GameCanvas.buttonSprite, GameCanvas.smallFont2};
        for (int i = 0; i < fonts.length; i++) {
            // All three font sprites share page 5's bytes and need them in place before init.
            fonts[i].data = GameCanvas.readPage(5, null);
            fonts[i].init();
        }
        GameCanvas.dialogSprite = GameCanvas.loadSprite(null, false, 13, false);
        GameCanvas.tileSheet = GameCanvas.loadSprite(null, false, 14, false);
        GameCanvas.releaseStream();
    }

    /** Starts the game as the host does and waits for its first frames. */
    static void start() throws Exception {
        device("GloftTO2007", null);
    }

    /** A key pressed and released as the device sends it, a frame apart. */
    static void press(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        // Each press takes 300 ms in all.
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(150);
    }

    /** A short tap, held for less than a frame. */
    static void tap(int code) throws Exception {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
        Thread.sleep(60);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
        Thread.sleep(30);
    }

    /** A private static field of another class. */
    static int intOf(Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        // A Boolean field reads as 1 or 0; any other type must be an Integer, or the cast throws.
        return f.get(null) instanceof Boolean ? (((Boolean) f.get(null)).booleanValue() ? 1 : 0) : ((Integer) f.get(null)).intValue();
    }

    static void waitUntil(String what, long millis, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // Polls every 20 ms and tests the condition before the deadline, so a condition that
        // already holds returns at once; the error names the game state at the timeout.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " in state " + GameCanvas.gameState);
            }
            Thread.sleep(20);
        }
    }

    static void waitFor(final int state, long millis) throws Exception {
        waitUntil("state " + state, millis, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state;
            }
        });
        // A key pressed before the frame that changed the state ends is dropped with that frame.
        final int frame = GameCanvas.frameCount;
        // Waits up to 1 s for frameCount to change, so this times out if the loop has stopped.
        waitUntil("the end of the frame", 1000, new Condition() {
            public boolean holds() {
                return GameCanvas.frameCount != frame;
            }
        });
    }

    static Object field(String name) throws Exception {
        // Static fields only: the field is read with a null instance.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static Object call(String name) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(null);
    }

    static Object call(String name, int argument) throws Exception {
        Method m = GameCanvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        return m.invoke(null, argument);
    }
}
