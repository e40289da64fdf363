package app.sprite;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import app.core.canvas.CanvasPainter;

/** The MIDlet the host starts: shows the game canvas and runs its loop. */
public class STA extends MIDlet {
    public static STA midlet;
    private CanvasPainter canvas;

    public STA() {
        midlet = this;
    }

    protected void startApp() {
        // startApp runs again after a pause, so the null check keeps one canvas and one running
        // loop.
        if (canvas == null) {
            canvas = new CanvasPainter();
            Display.getDisplay(this).setCurrent(canvas);
            canvas.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        if (canvas != null) canvas.stop();
    }
}
