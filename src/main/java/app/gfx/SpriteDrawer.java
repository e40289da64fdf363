package app.gfx;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.canvas.CanvasPainter;

/**
 * Draws pictures onto CanvasPainter.graphics: frame parts placed inside their frame box with
 * the part's and the frame's MIDP transforms combined, and full-screen fades.
 */
public class SpriteDrawer {
    /** The eight MIDP transforms as matrices (a, b, c, d): x' = a x + b y, y' = c x + d y. */
    private static final int[][] MATRIX = { { 1, 0, 0, 1 }, { 1, 0, 0, -1 }, { -1, 0, 0, 1 }, { -1, 0, 0, -1 },
            { 0, 1, 1, 0 }, { 0, -1, 1, 0 }, { 0, 1, -1, 0 }, { 0, -1, -1, 0 } };
    /**
     * Scratch row for drawGradient, reused between calls and grown to the widest area drawn.
     */
    private static int[] row = new int[240];

    public static void reset() {
        row = new int[240];
    }

    /** Draws a picture with its top-left corner at (x, y). */
    public static void draw(Image img, int x, int y, int transform) {
        if (img == null) return;
        CanvasPainter.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform & 7, x, y,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws a frame part: (partX, partY) is its offset inside a frameW x frameH box whose
     * top-left corner is at (x, y); the box is turned by frameTransform, the part by both.
     */
    public static void draw(Image img, int partX, int partY, int x, int y, int frameW, int frameH,
            int partTransform, int frameTransform) {
        if (img == null) return;
        int pt = partTransform & 7, ft = frameTransform & 7;
        // Transforms 4..7 swap the axes, so the drawn width is the picture's height.
        int w = pt < 4 ? img.getWidth() : img.getHeight();
        int h = pt < 4 ? img.getHeight() : img.getWidth();
        int[] f = MATRIX[ft];
        // the part's corners and the box's corners turned by the frame transform
        int ax = f[0] * partX + f[1] * partY, ay = f[2] * partX + f[3] * partY;
        int bx = f[0] * (partX + w) + f[1] * (partY + h), by = f[2] * (partX + w) + f[3] * (partY + h);
        // (ox, oy) is the top-left of the turned box, and subtracting it moves the box back to
        // start at (x, y). Mirrored (transform 2) in a 40-wide box, a 10-wide part at partX 5
        // lands at min(-5, -15) + 40 = 25.
        int ox = Math.min(0, f[0] * frameW) + Math.min(0, f[1] * frameH);
        int oy = Math.min(0, f[2] * frameW) + Math.min(0, f[3] * frameH);
        CanvasPainter.graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), combine(ft, pt),
                x + Math.min(ax, bx) - ox, y + Math.min(ay, by) - oy, Graphics.TOP | Graphics.LEFT);
    }

    /** The transform that applies first, then second. */
    private static int combine(int second, int first) {
        int[] s = MATRIX[second], p = MATRIX[first];
        // Matrix product s * p, so p applies to the point first.
        int a = s[0] * p[0] + s[1] * p[2], b = s[0] * p[1] + s[1] * p[3];
        int c = s[2] * p[0] + s[3] * p[2], d = s[2] * p[1] + s[3] * p[3];
        for (int i = 0; i < 8; i++)
            if (MATRIX[i][0] == a && MATRIX[i][1] == b && MATRIX[i][2] == c && MATRIX[i][3] == d) return i;
        // The eight matrices are closed under products, so one always matches and this line is not
        // reached.
        return 0;
    }

    /** Darkens the area with black whose opacity runs from alpha0 at the top to alpha1 at the bottom. */
    public static void drawGradient(int x, int y, int w, int h, int alpha0, int alpha1) {
        if (row.length < w) row = new int[w];
        for (int j = 0; j < h; j++) {
            // From alpha0 0 to alpha1 200 over h 100, row 50 gets 100. The last row stops one step
            // short of alpha1.
            int alpha = alpha0 + (alpha1 - alpha0) * j / h;
            // Colour bits are zero, so each pixel is black at that opacity.
            for (int i = 0; i < w; i++) row[i] = alpha << 24;
            CanvasPainter.graphics.drawRGB(row, 0, w, x, y + j, w, 1, true);
        }
    }
}
