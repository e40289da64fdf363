package app.map;

import app.gfx.SpriteDrawer;
import app.core.res.FrameBank;

/**
 * One frame record of a sprite sheet: its size, its anchor and the picture parts it is drawn from.
 * Selects a frame bank per part kind (0, 7 or 8).
 */
public final class MapData {

    protected int frameIndex;

    private int   tileCount;
    protected int pixelWidth, pixelHeight, anchorX, anchorY;
    private int[] tileIds, tileXs, tileYs, tileKinds;
    private FrameBank currentStore;

    public static FrameBank roleStore;
    public static FrameBank enemyStore;
    public static FrameBank guiStore;

    protected MapData(int idx) { frameIndex = idx; }

    /** Discards all loaded tile data and clears the active FrameBank reference. */
    protected final void clear() { tileCount = 0; pixelWidth = 0; pixelHeight = 0; tileIds = null; tileXs = null; tileYs = null; currentStore = null; tileKinds = null; }

    /**
     * Paints all loaded tiles.
     * Selects the correct FrameBank per tile kind before drawing;
     * other kinds keep the previously selected bank.
     *
     * @param x         passed to the drawer
     * @param y         passed to the drawer
     * @param transform passed to the drawer as its last argument
     * @param spr       not used
     */
    protected final void paintTiles(int x, int y, int transform, boolean spr) {
        // Tiles are painted from last to first, so earlier entries end up on top.
        for (int i = tileCount - 1; i >= 0; i--) {
            // The low 12 bits are the frame index; bits 12 to 14 are passed to the drawer as a
            // transform. Example: 0x3005 gives frame 5 and transform 3.
            int idx = tileIds[i] & 0xFFF;
            switch (tileKinds[i]) {
            case 0:
                currentStore = roleStore;
                break;

            case 7:
                currentStore = guiStore;
                break;

            case 8:
                currentStore = enemyStore;
                break;

            // An unknown kind keeps the bank from the previous tile. If the first tile painted has
            // such a kind, currentStore is still null and select throws.
            default:
                break;
            }
            currentStore.select(idx);
            SpriteDrawer.draw(currentStore.image, tileXs[i], tileYs[i], x, y, pixelWidth, pixelHeight, tileIds[i] >> 12 & 7, transform);
        }

    }

    /**
     * Parses binary tile data into the tile arrays.
     * Binary format:
     * [byte] tileCount, [short] pixelWidth, [short] pixelHeight,
     * [short] anchorX, [short] anchorY,
     * For each tile: [short] id, [byte] kind, [short] x, [short] y
     *
     * @param data  raw byte array
     * @param start byte offset to begin parsing from
     */
    protected final void load(byte[] data, int start) {
        try {
		    // The count is read as unsigned, so a map holds 0 to 255 tiles.
		    tileCount   = data[start] & 0xFF;
		    start++;
		    pixelWidth  = readShort(data, start);
		    start += 2;
		    pixelHeight = readShort(data, start);
		    start += 2;
		    // The anchor is read as signed shorts, so values above 32767 come out negative.
		    anchorX     = readShort(data, start);
		    start += 2;
		    anchorY     = readShort(data, start);
		    start += 2;
		    tileIds    = new int[tileCount];
		    tileXs     = new int[tileCount];
		    tileYs     = new int[tileCount];
		    tileKinds  = new int[tileCount];
		    for (int i = 0; i < tileCount; i++) {
		        tileIds[i]   = readShort(data, start); start += 2;
		        tileKinds[i] = data[start] & 0xFF;     start++;
		        tileXs[i]    = readShort(data, start); start += 2;
		        tileYs[i]    = readShort(data, start); start += 2;
		    }

        } catch (Exception e) {
		    clear();
        }
    }

    /** Reads a big-endian 16-bit signed short from the byte array at offset. */
    private static short readShort(byte[] buf, int offset) {
        // The low byte is masked so that sign extension does not overwrite the high byte. Example:
        // bytes 0x01,0xFF give 511.
        return (short)(buf[offset] << 8 | buf[offset + 1] & 255);
    }

    /** Frees all static shared role/enemy/gui banks from memory. */
    public static void releaseAll() {
        // All three static banks must have been assigned, or this throws on the first null one.
        roleStore.release();
        enemyStore.release();
        guiStore.release();
    }
}
