package app.map;

import app.gfx.SpriteDrawer;
import app.core.res.FrameBank;

/**
 * Loads and renders a single tile-based map slice from a binary data array.
 * Selects a frame bank per tile kind (0, 7 or 8).
 */
public final class MapData {

    protected int layerIndex;

    private int   tileCount;
    protected int pixelWidth, pixelHeight, mapWidth, mapHeight;
    private int[] tileIds, tileXs, tileYs, tileKinds;
    private FrameBank currentStore;

    public static FrameBank tileStore;
    public static FrameBank spriteStore;
    public static FrameBank imageStore;

    /**
     * The final assignment wins, so layerIndex ends as idx.
     */
    protected MapData(int idx) { layerIndex = 0; currentStore = null; layerIndex = idx; }

    /** Discards all loaded tile data and clears the active FrameBank reference. */
    protected final void clear() { tileCount = 0; pixelWidth = 0; pixelHeight = 0; tileIds = null; tileXs = null; tileYs = null; currentStore = null; tileKinds = null; }

    /**
     * Paints all loaded tiles.
     * Selects the correct FrameBank per tile kind before drawing;
     * other kinds keep the previously selected bank.
     *
     * @param clipX passed to the drawer
     * @param clipY passed to the drawer
     * @param col   passed to the drawer as its last argument
     * @param spr   not used
     */
    protected final void paintTiles(int clipX, int clipY, int col, boolean spr) {
        // Tiles are painted from last to first, so earlier entries end up on top.
        for (int i = tileCount - 1; i >= 0; i--) {
            // The low 12 bits are the frame index; bits 12 to 14 are passed to the drawer as a
            // transform. Example: 0x3005 gives frame 5 and transform 3.
            int idx = tileIds[i] & 0xFFF;
            switch (tileKinds[i]) {
            case 0:
                currentStore = tileStore;
                break;

            case 7:
                currentStore = imageStore;
                break;

            case 8:
                currentStore = spriteStore;
                break;

            // An unknown kind keeps the bank from the previous tile. If the first tile painted has
            // such a kind, currentStore is still null and select throws.
            default:
                break;
            }
            currentStore.select(idx);
            SpriteDrawer.draw(currentStore.image, tileXs[i], tileYs[i], clipX, clipY, pixelWidth, pixelHeight, tileIds[i] >> 12 & 7, col);
        }

    }

    /**
     * Parses binary tile data into the tile arrays.
     * Binary format:
     * [byte] tileCount, [short] pixelWidth, [short] pixelHeight,
     * [short] mapW, [short] mapH,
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
		    pixelWidth  = readShortValue(data, start);
		    start += 2;
		    pixelHeight = readShortValue(data, start);
		    start += 2;
		    // Map width and height are signed shorts, so values above 32767 come out negative.
		    mapWidth    = readShort(data, start);
		    start += 2;
		    mapHeight   = readShort(data, start);
		    start += 2;
		    tileIds    = new int[tileCount];
		    tileXs     = new int[tileCount];
		    tileYs     = new int[tileCount];
		    tileKinds  = new int[tileCount];
		    for (int i = 0; i < tileCount; i++) {
		        tileIds[i]   = readShortValue(data, start); start += 2;
		        tileKinds[i] = data[start] & 0xFF;     start++;
		        tileXs[i]    = readShort(data, start); start += 2;
		        tileYs[i]    = readShort(data, start); start += 2;
		    }

        } catch (Exception e) {
		    e.getMessage();
		    clear();
        }
    }

    /** Reads a big-endian 16-bit signed short from the byte array at offset. */
    private static short readShort(byte[] buf, int offset) {
        // The low byte is masked so that sign extension does not overwrite the high byte. Example:
        // bytes 0x01,0xFF give 511.
        return (short)(buf[offset] << 8 | buf[offset + 1] & 255);
    }

    /** Reads a big-endian 16-bit signed short, returned as int. */
    private static int readShortValue(byte[] buf, int offset) {
        short val;
        return val = readShort(buf, offset);
    }


    /** Frees all static shared tile/sprite/image banks from memory. */
    public static void releaseAll() {
        // All three static banks must have been assigned, or this throws on the first null one.
        tileStore.release();
        spriteStore.release();
        imageStore.release();
    }
}
