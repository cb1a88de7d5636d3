/*
 * MIDlet entry point that creates the SandCanvas once and shows it, starts its simulation thread
 * on each startApp, pauses it in pauseApp, and publishes itself through the static instance used
 * by the other screens.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class SandApp extends MIDlet {

    SandCanvas canvas;

    public static SandApp instance = null;

    protected void destroyApp(boolean unconditional) {
        instance = null;
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void startApp() {
        instance = this;
        if (canvas == null) {
            Display display = Display.getDisplay(this);
            canvas = new SandCanvas();
            display.setCurrent(canvas);
        }
        canvas.start();
    }
}
