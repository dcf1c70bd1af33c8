package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet that the phone starts. The first `startApp` creates the `GameCanvas`, makes it
 * current and starts its loop; later calls, after a pause, only make it current again.
 */
public final class CMidlet extends MIDlet {
    static CMidlet instance;
    private GameCanvas canvas;

    public CMidlet() {
        // Set when the MIDlet is built, so it can be reached statically, as the exit test does to
        // look up its context.
        instance = this;
    }

    protected final void startApp() {
        // Only the first start builds the canvas and starts its loop; a resume after a pause
        // reuses it, so the loop is not started twice.
        if (canvas == null) {
            canvas = new GameCanvas(this);
            Display.getDisplay(this).setCurrent(canvas);
            canvas.startGame();
        } else {
            Display.getDisplay(this).setCurrent(canvas);
        }
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
    }
}
