import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the host creates it and starts it; it shows the one GameCanvas.
 */
public final class GloftTO2007 extends MIDlet {

    /** The running MIDlet. */
    public static GloftTO2007 instance;

    protected void startApp() {
        // Start the game: the MIDlet, the frame loop, loading and the splash, to the main menu
    }

    protected void pauseApp() {
        // Start the game: the MIDlet, the frame loop, loading and the splash, to the main menu
    }

    protected void destroyApp(boolean unconditional) {
        // Start the game: the MIDlet, the frame loop, loading and the splash, to the main menu
    }

    static void exitApp() {
        // Start the game: the MIDlet, the frame loop, loading and the splash, to the main menu
    }
}
