import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: makes the one GameCanvas, shows it full screen and starts its thread.
 */
public class CMIDlet extends MIDlet {
    public static CMIDlet midlet;

    protected void startApp() {
        if (midlet == null) {
            midlet = this;
            GameCanvas canvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
        GameCanvas.paused = false;
    }

    protected void pauseApp() {
        GameCanvas.paused = true;
    }

    protected void destroyApp(boolean unconditional) {
        GameCanvas.running = false;
    }
}
