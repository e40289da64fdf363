package app.map;

import app.game.GameState;
import lib.engine.core.Screen;

import javax.microedition.lcdui.Graphics;

/**
 * Manages a collection of MapSection layers and the TileMapRenderer
 * used to paint them to the screen.
 */
public final class MapScreen {

    protected MapSection[] layers;
    private   int          currentIndex;
    public    TileMapRenderer renderer;
    private   GameState    mapState;

    public static int hudX = 0;
    public static int hudY = 0;
    public static int hudZ = 0;

    /**
     * @param layerIdx  index of the layer to activate
     * @param count     total number of layer slots to allocate
     * @param state     shared game state
     */
    public MapScreen(int layerIdx, int count, GameState state) {
        // The layer index is not range-checked; it must be below count, or the first layer access
        // throws.
        currentIndex = layerIdx;
        layers       = new MapSection[count];
        mapState     = state;
        // The renderer is created before any MapSection exists, because each section copies this
        // reference in its constructor.
        renderer     = new TileMapRenderer(this);
    }

    /** Creates (if needed) and loads the current layer's slice data. */
    public final void loadCurrent() {
        // A section created earlier, for example as a linked child, is reused rather than rebuilt,
        // and it is then given the current state.
        if (layers[currentIndex] == null) {
            layers[currentIndex] = new MapSection(currentIndex, this);
        }
        layers[currentIndex].canvasState = mapState;
        layers[currentIndex].loadSections(currentIndex);
    }

    /** Loads attribute and event data for the given slice. */
    public final void loadAttributes(int sliceIdx) {
        layers[currentIndex].loadAttributes(sliceIdx);
    }

    /** Resets sprite counts and layout data for the current layer. */
    public final void resetCurrent() {
        layers[currentIndex].resetState();
    }

    /** Paints the current layer to the backbuffer graphics context. */
    public final void renderCurrent() {
        layers[currentIndex].paintSections(0, 0);
    }

    /** Asks the renderer to scroll horizontally. */
    public final void scrollHorizontal(int dx) {
        layers[currentIndex].renderer.scrollX(dx);
    }

    /** Asks the renderer to scroll vertically. */
    public final void scrollVertical(int dy) {
        layers[currentIndex].renderer.scrollY(dy);
    }

    /** Paints the tile at tileIdx of the current layer and its linked layers. */
    public final void paint(Graphics g, int px, int py, int tileIdx) {
        MapSection sec = layers[currentIndex];
        // Row and column do not depend on i; they are the same for every entry.
        int row = tileIdx / sec.tileCols;
        int col = tileIdx % sec.tileCols;
        sec.paintTile(g, px, py, sec.tileIndexAt(col * sec.tileWidth, row * sec.tileHeight));
        for (int i = sec.spriteCount - 1; i >= 0; i--) {
            // The top bit of a 16-bit entry marks a link to another layer (1) or a plain sprite
            // (0). The low 10 bits are the linked layer index, so 0x8005 links to layer 5.
            switch (sec.spriteTiles[i] >> 15) {
                case 0:
                    // Plain entries draw nothing here: the base layer's tile is painted once,
                    // before the loop, whatever the entries are.
                    break;
                case 1:
                    MapSection child = layers[sec.spriteTiles[i] & 0x3FF];
                    child.paintTile(g, px, py,
                        child.tileIndexAt(col * child.tileWidth - sec.spriteX[i],
                                          row * child.tileHeight - sec.spriteY[i]));
                    break;
            }
        }
    }

    /** Returns the screen viewport rect: {x, y, width, height}. */
    public final int[] getViewport() {
        // A fixed 240x320 screen; the visibility test in MapSection assumes the same size.
        return new int[]{0, 0, Screen.WIDTH, Screen.HEIGHT};
    }

    /** Returns the tile grid: {backColor, tileWidth, tileHeight, rows, columns}. */
    public final int[] getTileGrid() {
        MapSection sec = layers[currentIndex];
        // Rows and columns are counted in whole 24px boxes, with any remainder dropped. Example:
        // 500px wide gives 20 columns.
        return new int[]{sec.backColor, 24, 24, sec.pixelHeight / 24, sec.pixelWidth / 24};
    }

    public final int getScrollX() { return mapState.scrollX; }
    public final int getScrollY() { return mapState.scrollY; }
}
