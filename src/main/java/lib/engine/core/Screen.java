package lib.engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import app.core.canvas.SoundRequest;
import app.core.media.SoundPlayer;

/**
 * Base of the game canvas: the screen, key, record store and sound state shared by every
 * screen, all static. Several names stand for one value; they are always set together.
 */
public abstract class Screen extends Canvas {
    /** Key code meaning "no key". */
    public static final int NO_KEY = 268435455;
    /**
     * setPaintColor always fills this fixed 240 x 320 area, whatever size the canvas reports.
     */
    public static final int WIDTH = 240;
    public static final int HEIGHT = 320;

    public static Graphics graphics, screenGraphics, canvasGraphics;
    public static Font font, defaultFont;
    public static int fontHeight, lineHeight;
    /** Key pressed this frame. */
    public static int keyCode = NO_KEY, primaryKey = NO_KEY, keyPressed = NO_KEY, mode = NO_KEY;
    /** Key held down. */
    public static int keyValue = NO_KEY, secondaryKey = NO_KEY, keyHeld = NO_KEY, clipMask = NO_KEY;
    /** Key released this frame. */
    public static int tertiaryKey = NO_KEY;
    /** 1 = sound on, 0 = off. */
    public static int soundLevel = 1;

    /** Record store image; each code is (byte position << 4) | length. */
    private static final String STORE_NAME = "save";
    /**
     * setData and openStore copy at most 61 bytes, and commit always writes exactly 61.
     */
    private static final int STORE_SIZE = 61;
    private static byte[] store = new byte[STORE_SIZE];

    private static Player music;
    private static String musicId;

    /** Sine table for 0..90 degrees, times 1000. */
    private static final short[] SINES = { 0, 17, 35, 52, 70, 87, 105, 122, 139, 156, 174, 191, 208, 225, 242,
            259, 276, 292, 309, 326, 342, 358, 375, 391, 407, 423, 438, 454, 469, 485, 500, 515, 530, 545, 559,
            574, 588, 602, 616, 629, 643, 656, 669, 682, 695, 707, 719, 731, 743, 755, 766, 777, 788, 799, 809,
            819, 829, 839, 848, 857, 866, 875, 883, 891, 899, 906, 914, 921, 927, 934, 940, 946, 951, 956, 961,
            966, 970, 974, 978, 982, 985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000 };

    public static void setFont(Font f) {
        // The aliases are assigned together so that none of them ever holds a different font or
        // height.
        font = defaultFont = f;
        fontHeight = lineHeight = f.getHeight();
    }

    public static void resetInput() {
        // Every alias goes back to NO_KEY so that no key reading carries over to the next screen.
        keyCode = primaryKey = keyPressed = mode = NO_KEY;
        keyValue = secondaryKey = keyHeld = clipMask = NO_KEY;
        tertiaryKey = NO_KEY;
    }

    public static void clearKeys() { resetInput(); }

    /** Fills the whole screen with a colour. */
    public static void setPaintColor(int color) {
        // graphics must be set before any draw call; the tests set it before each paint.
        graphics.setColor(color);
        graphics.fillRect(0, 0, WIDTH, HEIGHT);
    }

    public static void fill(int color) { setPaintColor(color); }

    public static void setTextMode(int color) { setPaintColor(color); }

    /** Draws the part (sx, sy, w, h) of an image with its top-left corner at (x, y). */
    public static void drawRegion(Image img, int x, int y, int sx, int sy, int w, int h) {
        // A null image draws nothing instead of throwing.
        if (img == null) return;
        graphics.drawRegion(img, sx, sy, w, h, 0, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** Draws a whole image at (x, y) with an anchor and one of the eight MIDP transforms. */
    public static void drawTiled(Image img, int x, int y, int anchor, int transform) {
        if (img == null) return;
        // Masking with 7 keeps the transform among the eight MIDP constants, 0 to 7.
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform & 7, x, y, anchor);
    }

    public static void drawFrame(Image img, int x, int y, int anchor, int transform) { drawTiled(img, x, y, anchor, transform); }

    public static void drawPattern(Image img, int x, int y, int anchor, int transform) { drawTiled(img, x, y, anchor, transform); }

    public static void drawTransformed(Image img, int x, int y, int anchor, int transform) { drawTiled(img, x, y, anchor, transform); }

    public static void drawTinted(Image img, int x, int y, int anchor, int transform) { drawTiled(img, x, y, anchor, transform); }

    public static void drawImage(Image img, int x, int y, int anchor, int transform) { drawTiled(img, x, y, anchor, transform); }

    /** Draws an image at its top-left corner (x, y) with a transform. */
    public static void drawImage(Image img, int x, int y, int transform) {
        drawTiled(img, x, y, Graphics.TOP | Graphics.LEFT, transform);
    }

    /** Brings an angle in degrees into 0..359. */
    public static int normalizeAngle(int a) {
        // Java's % keeps the dividend's sign, so -30 % 360 is -30, and adding 360 gives 330.
        a %= 360;
        return a < 0 ? a + 360 : a;
    }

    public static int angle(int a) { return normalizeAngle(a); }

    /** Sine of an angle in degrees, times 1000. */
    public static int sin(int a) {
        a = normalizeAngle(a);
        // Each quadrant mirrors the 0..90 table: 150 gives SINES[30] = 500, 200 gives -SINES[20] =
        // -342.
        if (a <= 90) return SINES[a];
        if (a <= 180) return SINES[180 - a];
        if (a <= 270) return -SINES[a - 180];
        return -SINES[360 - a];
    }

    /** Cosine of an angle in degrees, times 1000. */
    public static int cos(int a) { return sin(a + 90); }

    /** i + 1, wrapping to 0 at n when wrap is set, else staying at n - 1. */
    public static int nextIndex(int i, int n, boolean wrap) {
        // With n = 0 and no wrap, this returns -1, so n must be at least 1. For example,
        // nextIndex(4, 5, true) is 0, and with wrap unset it is 4.
        return i + 1 < n ? i + 1 : (wrap ? 0 : n - 1);
    }

    /** i - 1, wrapping to n - 1 below 0 when wrap is set, else staying at 0. */
    public static int prevIndex(int i, int n, boolean wrap) {
        // prevIndex(0, 5, true) is 4, and prevIndex(0, 5, false) is 0.
        return i > 0 ? i - 1 : (wrap ? n - 1 : 0);
    }

    /** Sets the record image used when no record store exists yet. */
    public static void setData(byte[] data) {
        // A fresh array means that shorter data leaves the remaining bytes zero instead of keeping
        // old values.
        store = new byte[STORE_SIZE];
        if (data != null) System.arraycopy(data, 0, store, 0, Math.min(data.length, STORE_SIZE));
    }

    /** Loads the saved record, or keeps the current image when there is none. */
    public static void openStore() {
        // Any failure leaves the image as it was, and nothing is reported.
        try {
            // Passing true creates an empty store on first run, so the image from setData stays in
            // use.
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            if (rs.getNumRecords() > 0) {
                // Record ids start at 1, and only the first record is read.
                byte[] data = rs.getRecord(1);
                if (data != null) System.arraycopy(data, 0, store, 0, Math.min(data.length, STORE_SIZE));
            }
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    /** Writes the record image to the record store. */
    public static void commit() {
        // A failed save is silent.
        try {
            RecordStore rs = RecordStore.openRecordStore(STORE_NAME, true);
            // Overwriting record 1 keeps the store at a single record.
            if (rs.getNumRecords() > 0) rs.setRecord(1, store, 0, STORE_SIZE);
            else rs.addRecord(store, 0, STORE_SIZE);
            rs.closeRecordStore();
        } catch (Exception e) {
        }
    }

    public static void save() { commit(); }

    /** Reads value idx of the field at code; the code's low four bits give its byte length. */
    public static int readInt(int code, int idx) {
        // Code 0x52 means length 2 at byte 5, so idx 1 reads bytes 7 and 8, big-endian.
        int len = code & 15, pos = (code >> 4) + idx * len, v = 0;
        for (int i = 0; i < len; i++) v = v << 8 | store[pos + i] & 255;
        // Only one-byte fields are sign-extended: 0xFF reads as -1, but a two-byte 0xFFFF reads as
        // 65535.
        return len == 1 ? (byte) v : v;
    }

    public static int getInt(int code) { return readInt(code, 0); }

    /**
     * Only the field's first byte is read; the length bits are ignored.
     */
    public static byte readByte(int code) { return store[code >> 4]; }

    public static void writeInt(int v, int code, int idx) {
        int len = code & 15, pos = (code >> 4) + idx * len;
        // The low byte goes last, and bits beyond the field's length are dropped: 300 in a
        // one-byte field stores 44.
        for (int i = len - 1; i >= 0; i--, v >>= 8) store[pos + i] = (byte) v;
    }

    public static void putInt(int v, int code) { writeInt(v, code, 0); }

    public static void writeByte(byte b, int code) { store[code >> 4] = b; }

    public static void putByte(byte b, int code) { writeByte(b, code); }

    /** Plays a clip in a loop; a clip that is already playing goes on. */
    public static void playSound(SoundRequest s) {
        // With sound off or no request, nothing starts and a clip already playing is left alone.
        if (s == null || soundLevel == 0) return;
        // A player with the same id that has stopped or finished is not STARTED, so it is
        // restarted.
        if (music != null && s.id.equals(musicId) && music.getState() == Player.STARTED) return;
        // The old player is closed first, so only one music player is ever held.
        stopSound();
        music = SoundPlayer.play(s, true);
        musicId = s.id;
    }

    public static void playMusic(SoundRequest s) { playSound(s); }

    /**
     * The player made here is not kept in music, so stopSound never closes it.
     */
    public static void playSound(SoundRequest s, boolean loop) { SoundPlayer.play(s, loop); }

    public static void play(SoundRequest s, boolean loop) { playSound(s, loop); }

    public static void stopSound() {
        if (music != null) {
            try {
                // Errors from close are ignored, and the fields are cleared either way.
                music.close();
            } catch (Exception e) {
            }
        }
        music = null;
        musicId = null;
    }
}
