package app.core.canvas;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import app.billing.SmsGateway;
import app.sprite.STA;

import org.microemu.DisplayComponent;
import org.microemu.MIDletBridge;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Runs the game's canvas without a window: the MicroEmulator device and an in-memory record
 * store are set up once, with the MIDlet as the current one (it serves the resources), then each step is one frame of the canvas loop painted into an image.
 */
public class GameDriver {
    public final CanvasPainter canvas;
    /**
     * This image matches Screen's 240 x 320, and every frame paints into it so tests can read
     * pixels afterwards.
     */
    public final Image screen = Image.createImage(240, 320);

    public GameDriver() {
        canvas = new CanvasPainter();
    }

    static {
        EmulatorContext context = new EmulatorContext() {
            // With no window, painting reaches only the images it is given.
            private final DisplayComponent display = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the test classpath, so the files the tests write beside their
            // classes are found.
            public java.io.InputStream getResourceAsStream(String name) { return GameDriver.class.getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        List params = new ArrayList();
        // Records live in memory and vanish with the JVM; tests in one JVM still share them, which
        // is why fresh deletes "save".
        params.add("--rms");
        params.add("memory");
        new Common(context).initParams(params,
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
                J2SEDevice.class);
        // The static block runs once per JVM, and the STA constructor also sets STA.midlet.
        MIDletBridge.setCurrentMIDlet(new STA());
    }

    /** A first start: no saved record, the billing stand-in unpaid. */
    public static GameDriver fresh() {
        try {
            // Deletion throws when no store exists, and that case is ignored. The name matches
            // Screen's store.
            RecordStore.deleteRecordStore("save");
        } catch (Exception e) {
        }
        SmsGateway.setSentForTest(false);
        return new GameDriver();
    }

    /** A private field of the game, read by name. */
    public static Object get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields declared on the owner's runtime class, not
            // inherited ones.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static int getInt(Object owner, String name) {
        // A field that is not a Number throws ClassCastException.
        return ((Number) get(owner, name)).intValue();
    }

    public static void set(Object owner, String name, Object value) {
        try {
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            f.set(owner, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** One frame: loop step, then paint. */
    public GameDriver frame() {
        canvas.frame();
        canvas.paint(screen.getGraphics());
        return this;
    }

    public GameDriver frames(int n) {
        for (int i = 0; i < n; i++) frame();
        return this;
    }

    /** Loads the game and runs until the splash is up. */
    public GameDriver start() {
        while (!canvas.isLoaded()) frame();
        // The loading loop above has no frame limit.
        return frames(2);
    }

    /** Presses and releases a key within one frame, then runs one more frame. */
    public GameDriver press(int key) {
        // The key is down during one frame, so code that checks the held key sees it.
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        return frame();
    }

    /** Presses and releases a key between two frames (a quick tap on the phone), then runs one frame. */
    public GameDriver tap(int key) {
        // The release comes before any frame, so only what keyPressed recorded is left for the
        // frame to see.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
        return frame();
    }

    /** One frame with a key held down (pressed on the first of them). */
    public GameDriver holdFrame(int key) {
        // Pressing only when the held key differs keeps a hold from registering a new press every
        // frame.
        if (CanvasPainter.keyValue != key) canvas.keyPressed(key);
        return frame();
    }

    public GameDriver release(int key) {
        canvas.keyReleased(key);
        return frame();
    }

    /** Holds a key down for n frames, then releases it. */
    public GameDriver hold(int key, int n) {
        // This runs n frames with the key down and one after release, n + 1 in all.
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
        return frame();
    }
}
