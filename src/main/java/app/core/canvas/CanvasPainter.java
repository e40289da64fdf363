package app.core.canvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.sprite.GameScreen;
import lib.engine.core.Screen;

/**
 * The game's canvas and loop: runs the loading steps, then each frame applies the pending
 * scene and updates, paints and hands the purchase dialog its turn. Key events are kept until
 * the next frame starts, so no press or release is lost between frames.
 */
public class CanvasPainter extends Screen implements Runnable {
    /** Milliseconds per frame. */
    public static final int FRAME_TIME = 80;
    /** Number of loading steps; GameScreen.loadScene takes step * 10. */
    public static final int LOAD_STEPS = 6;

    private final GameScreen game;
    private int loadStep;
    private volatile boolean running;
    private Thread thread;
    /**
     * Written by the event thread under this lock and taken by frame. tappedKey remembers a key
     * pressed and released in the same gap, so its held value is cleared one frame late.
     */
    private int pendingPress = NO_KEY, pendingRelease = NO_KEY, tappedKey = NO_KEY;

    public CanvasPainter() {
        setFullScreenMode(true);
        setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
        game = new GameScreen(this);
    }

    /** Starts the loop thread. */
    public void start() {
        running = true;
        thread = new Thread(this);
        thread.start();
    }

    public void stop() {
        running = false;
    }

    public void run() {
        while (running) {
            long begin = System.currentTimeMillis();
            frame();
            repaint();
            serviceRepaints();
            // Sleeps what is left of the 80 ms frame but never under 10 ms, so an overlong frame
            // still yields. A 95 ms frame gives -15 and sleeps 10.
            long left = FRAME_TIME - (System.currentTimeMillis() - begin);
            try {
                Thread.sleep(left > 10 ? left : 10);
            } catch (InterruptedException e) {
            }
        }
    }

    /** One step of the loop before painting: a loading step, or the scene logic with this frame's keys. */
    public void frame() {
        // Holds the same lock as keyPressed and keyReleased, so no key event lands between copying
        // the pending keys and clearing them.
        synchronized (this) {
            // a key tapped between two frames stays held for the frame that sees the press
            if (tappedKey != NO_KEY && keyValue == tappedKey) keyValue = secondaryKey = keyHeld = clipMask = NO_KEY;
            tappedKey = NO_KEY;
            keyCode = primaryKey = keyPressed = mode = pendingPress;
            tertiaryKey = pendingRelease;
            if (pendingRelease != NO_KEY && keyValue == pendingRelease) {
                // Pressed and released in one gap: the held value stays for this frame so the
                // press is seen, and the next frame clears it.
                if (pendingPress == pendingRelease) tappedKey = pendingRelease;
                else keyValue = secondaryKey = keyHeld = clipMask = NO_KEY;
            }
            pendingPress = pendingRelease = NO_KEY;
        }
        if (loadStep < LOAD_STEPS) {
            // loadScene sees 0, 10 ... 50, and the bar in paint fills as loadStep rises.
            game.loadScene(loadStep++ * 10);
            return;
        }
        game.switchScreen();
        game.updateScene();
    }

    protected void paint(Graphics g) {
        graphics = screenGraphics = canvasGraphics = g;
        g.setFont(font);
        if (loadStep < LOAD_STEPS) {
            g.setColor(0);
            g.fillRect(0, 0, WIDTH, HEIGHT);
            g.setColor(0xFFFFFF);
            g.drawRect(40, 200, 160, 8);
            // The fill grows by a sixth per step. After 3 steps it is 160 * 3 / 6 = 80 pixels.
            g.fillRect(40, 200, 160 * loadStep / LOAD_STEPS, 8);
            return;
        }
        game.paintScene(g);
        game.updateMenu();
        // Press and release values last one frame only. Held keys stay in keyValue until they are
        // released.
        keyCode = primaryKey = keyPressed = mode = NO_KEY;
        tertiaryKey = NO_KEY;
    }

    protected synchronized void keyPressed(int k) {
        pendingPress = k;
        keyValue = secondaryKey = keyHeld = clipMask = k;
    }

    protected synchronized void keyReleased(int k) {
        pendingRelease = k;
    }

    /** Hide and show are passed on once the game is loaded. */
    protected void hideNotify() {
        if (isLoaded()) GameScreen.handleVisibility(1);
    }

    protected void showNotify() {
        if (isLoaded()) GameScreen.handleVisibility(2);
    }

    public boolean isLoaded() {
        return loadStep >= LOAD_STEPS;
    }
}
