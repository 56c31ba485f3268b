/*
 * Runs the game as a MIDlet. startApp builds the single GameCanvas only on the first start and
 * shows it on every start. pauseApp and startApp set and clear GameCanvas.suspended, while
 * destroyApp and exitApp both clear GameCanvas.ready.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the host creates it and starts it; it shows the one GameCanvas.
 */
public final class GloftTO2007 extends MIDlet {

    /** The running MIDlet. */
    public static GloftTO2007 instance;

    /** The one canvas, which also hears the music players. */
    GameCanvas canvas;

    protected void startApp() {
        // The canvas reads instance while it is built.
        if (canvas == null) {
            instance = this;
            canvas = new GameCanvas();
        }
        // This runs on every start, so a resume after pauseApp clears the flag as well.
        GameCanvas.suspended = false;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
        GameCanvas.suspended = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.ready = false;
    }

    /** Ends the game through the canvas: its next frame stops the music and leaves. */
    static void exitApp() {
        GameCanvas.ready = false;
    }
}
