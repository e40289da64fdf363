/*
 * Loads one map slice from numbered resource streams: sprite entries, an optional sparse tile
 * layer and, through loadAttributes, collision and event grids that are written into the shared
 * GameState. A sprite entry with bit 15 set links to another slice by index; loadSections creates
 * and loads any missing linked slice in the owner's layers array, and paintSections and
 * MapScreen.paint draw it at that entry's offset. setMapIndex and initStores must run before
 * loadSections, because the map bank is picked from the static selection. canvasState must be set
 * before loadAttributes or resetState, which publish the layout into it and reinitialise the
 * shared renderer.
 */
package app.map;

import app.gfx.SpriteDrawer;
import app.core.canvas.CanvasPainter;
import app.core.res.FrameBank;
import app.game.GameState;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Represents a single map slice (a rectangular portion of a map layer).
 * Supports both sprite-based paint and tile-based paint.
 */
public final class MapSection {

    // --- Sprite data ---
    protected int spriteCount;
    /**
     * Set from the first byte of the attribute stream; when false, the attribute grid fields and
     * the GameState collision arrays keep their earlier values.
     */
    private   boolean hasAttrMap;
    private   boolean hasEventMap;
    /**
     * Read as unsigned shorts; they give the tile grid size and the attribute and event cell
     * sizes.
     */
    protected int pixelWidth, pixelHeight;
    /**
     * World pixel offsets, read as signed shorts; for a link entry they are the offset of the
     * linked slice.
     */
    protected int[] spriteX, spriteY;
    /**
     * Passed to selectTileStore for each sprite before it is drawn.
     */
    private   int[] spriteKinds;
    /**
     * Bit 15 marks a link, the low 10 bits hold the tile or linked slice index, and bits 12 to 14
     * are passed to the drawer as the transform.
     */
    protected int[] spriteTiles;
    private   MapScreen owner;
    /**
     * Counts every entry that has a flag type other than -1, and sizes spriteIndexes.
     */
    private   int animCount = 0;
    /**
     * Sprite positions of the entries that have an animation id, in stream order.
     */
    private   int[] spriteIndexes;
    /**
     * A value of -1 means no animation id byte follows in the stream.
     */
    private   int[] spriteFlagTypes;
    private   int[] spriteAnimIds;
    private   int[] spriteFrames;
    private   int[] spriteDelays;

    // --- Layout ---
    private int tileRows;
    /**
     * Rounded up, so a partial column at the right edge still gets a cell; MapScreen.paint divides
     * by this to split an index into row and column.
     */
    protected int tileCols;
    /**
     * Read as signed bytes from the tile layer header, or set to 24 when the slice has no tile
     * layer.
     */
    protected byte tileWidth, tileHeight;

    // --- Attribute data ---
    private int attrRows, attrCols, attrCount, attrCellWidth, attrCellHeight;
    /**
     * tileIds holds -1 for empty cells and otherwise a 12-bit id, tileFlags holds the top 4 bits,
     * and tileAttrs holds the kind byte used to pick a bank.
     */
    private int[] tileIds, tileAttrs, tileFlags;

    // --- Event data ---
    private int eventRows, eventCols, eventCount, eventCellWidth, eventCellHeight;
    /**
     * Scratch values for the attribute parse loop.
     */
    private int currentTileIndex, currentTileValue;

    // --- Map identity ---
    protected int backColor;
    /**
     * Shared state that pushToState and loadAttributes write into.
     */
    public    GameState canvasState;
    /**
     * Taken from the owner in the constructor, so every slice of one MapScreen paints through the
     * same renderer.
     */
    public    TileMapRenderer renderer;
    private   FrameBank tileStore;
    /**
     * Chooses the map bank in loadSections; a value outside 1 to 7 leaves the previously chosen
     * bank in place.
     */
    private static int selectedMapIndex;
    private static FrameBank currentMapStore, map1Store, map2Store, map3Store, map4Store,
        map5Store, map6Store, map7Store, picStore, attrStore, eventStore;
    /**
     * Counts calls to loadSections across all sections.
     */
    private static int loadCount = 0;

    /**
     * The idx argument is not kept; the slice index is passed again to loadSections.
     */
    protected MapSection(int idx, MapScreen owner) {
        this.owner = owner;
        renderer = owner.renderer;
    }

    /** Selects the picture bank for tile kind 1; other kinds keep the current bank. */
    private void selectTileStore(int kind) {
        // Only kind 1 assigns a bank; for any other kind the bank chosen by an earlier call stays
        // in use.
        switch (kind) {
            case 1:  tileStore = picStore;    break;
        }
    }

    /** Paints a single sprite tile, applying the rain/snow mode flags from GameState. */
    private void drawSprite(int px, int py, int i) {
        boolean visible = false;
        // The low 10 bits are the frame index in the bank.
        int tileIdx = spriteTiles[i] & 0x3FF;
        selectTileStore(spriteKinds[i]);
        // Rain takes priority over snow; variant 4 or 5 is passed to the bank, and otherwise the
        // plain frame is selected.
        if (GameState.rainMode) tileStore.select(tileIdx, (byte) 4);
        else if (GameState.snowMode) tileStore.select(tileIdx, (byte) 5);
        else tileStore.select(tileIdx);

        int sx = spriteX[i];
        int sy = spriteY[i];
        int sw = tileStore.image.getWidth();
        int sh = tileStore.image.getHeight();
        // Sprites starting left of the view need their right edge past scrollX; both branches also
        // need vertical overlap. Example: sx 100, width 40, scrollX 120 gives a right edge of 139,
        // which is at least 120, so it is drawn if it overlaps vertically.
        if (sx < canvasState.scrollX) {
            if (sx + sw - 1 >= canvasState.scrollX && sy <= canvasState.scrollY + CanvasPainter.HEIGHT - 1 && sy + sh - 1 >= canvasState.scrollY)
                visible = true;
        } else if (sx <= canvasState.scrollX + CanvasPainter.WIDTH - 1 && sy <= canvasState.scrollY + CanvasPainter.HEIGHT - 1 && sy + sh - 1 >= canvasState.scrollY)
            visible = true;
        else visible = false;

        // Bits 12 to 14 of the entry give the drawer's transform.
        if (visible)
            SpriteDrawer.draw(tileStore.image,
                px + spriteX[i], py + spriteY[i], spriteTiles[i] >> 12 & 7);
    }

    /** Publishes this section's layout dimensions into GameState. */
    private void pushToState() {
        // The tile size is published as 24 whatever tileWidth and tileHeight were read.
        canvasState.mapWidth        = pixelWidth;
        canvasState.mapHeight       = pixelHeight;
        canvasState.tileWidth       = 24;
        canvasState.tileHeight      = 24;
        canvasState.cellWidth       = attrCellWidth;
        canvasState.cellHeight      = attrCellHeight;
        canvasState.gridRows        = attrRows;
        canvasState.gridColumns     = attrCols;
        canvasState.eventCellWidth  = eventCellWidth;
        canvasState.eventCellHeight = eventCellHeight;
        canvasState.eventRows       = eventRows;
        canvasState.eventCols       = eventCols;
        // This must run after the dimensions are copied, because resetScroll reads mapHeight and
        // tileHeight.
        canvasState.resetScroll();
    }

    /**
     * Paints the tile layer through the renderer, then each sprite on top.
     * A linked entry paints the sprites of the linked MapSection
     * at that entry's offset.
     */
    protected final void paintSections(int clipX, int clipY) {
        // Tiles are painted first so that the sprites land on top of them.
        renderer.paint(CanvasPainter.graphics);
        // Entries are walked from last to first, so entry 0 is painted last and ends up on top.
        for (int i = spriteCount - 1; i >= 0; i--) {
            switch (spriteTiles[i] >> 15) {
                case 0:
                    // Subtracting the scroll offset turns world coordinates into screen
                    // coordinates.
                    drawSprite(0 - canvasState.scrollX, 0 - canvasState.scrollY, i);
                    break;
                case 1:
                    // The linked slice's sprites are shifted by this entry's world position, minus
                    // the scroll offset.
                    int childX = 0 + spriteX[i] - canvasState.scrollX;
                    int childY = 0 + spriteY[i] - canvasState.scrollY;
                    int childIdx = spriteTiles[i] & 0x3FF;
                    MapSection child = owner.layers[childIdx];
                    // Every entry of the child goes through drawSprite, so link entries inside a
                    // child are drawn as plain sprites and not followed.
                    for (int j = child.spriteCount - 1; j >= 0; j--) {
                        child.drawSprite(childX, childY, j);
                    }
                    break;
            }
        }
    }

    /**
     * Parses binary level data into arrays: sprites and the tile layer.
     * Recursively loads child MapSections for linked sprite-layer slices.
     */
    protected final void loadSections(int idx) {
        loadCount++;
        switch (selectedMapIndex) {
            case 1:  currentMapStore = map1Store;  break;
            case 2:  currentMapStore = map2Store;  break;
            case 3:  currentMapStore = map3Store;  break;
            case 4:  currentMapStore = map4Store;  break;
            case 5:  currentMapStore = map5Store;  break;
            case 6:  currentMapStore = map6Store;  break;
            case 7:  currentMapStore = map7Store;  break;
        }
        try {
            // Stream layout: a count byte, unsigned width and height, a colour int, then for each
            // sprite an unsigned tile short, a kind byte, a flag byte, an id byte when the flag is
            // not -1, and signed x and y shorts.
            DataInputStream raw = currentMapStore.openStream(idx + 0);
            spriteCount = raw.readUnsignedByte();
            pixelWidth  = raw.readUnsignedShort();
            pixelHeight = raw.readUnsignedShort();
            // Only the low 24 bits of the colour are kept.
            backColor = raw.readInt() & 0xffffff;
            spriteTiles     = new int[spriteCount];
            spriteKinds     = new int[spriteCount];
            spriteFlagTypes = new int[spriteCount];
            spriteDelays    = new int[spriteCount];
            spriteFrames    = new int[spriteCount];
            spriteX         = new int[spriteCount];
            spriteY         = new int[spriteCount];
            spriteAnimIds   = new int[spriteCount];
            for (int i = 0; i < spriteCount; i++) {
                spriteTiles[i]    = raw.readUnsignedShort();
                spriteKinds[i]    = raw.readUnsignedByte();
                spriteFlagTypes[i] = raw.readByte();
                spriteAnimIds[i]  = -1;
                spriteFrames[i]   = 0;
                // The animation id byte is present only when the flag type is not -1, so the
                // offset of every later field depends on this test.
                if (spriteFlagTypes[i] != -1) {
                    spriteAnimIds[i] = raw.readByte();
                    animCount++;
                }
                spriteX[i] = raw.readShort();
                spriteY[i] = raw.readShort();
                spriteDelays[i] = 0;
            }

            // The number of non-empty tile cells that follow, each stored with its own cell index.
            int tileLayerCount = raw.readUnsignedShort();
            tileIds = null;
            if (tileLayerCount > 0) {
                tileWidth  = raw.readByte();
                tileHeight = raw.readByte();
                // Example: width 250 with 24px tiles gives 10 columns and a remainder of 10, so
                // tileCols becomes 11.
                tileCols = pixelWidth / tileWidth;
                if (pixelWidth % tileWidth != 0) tileCols++;
                tileRows = pixelHeight / tileHeight;
                if (pixelHeight % tileHeight != 0) tileRows++;
                tileIds = new int[tileRows * tileCols];
                tileAttrs   = new int[tileIds.length];
                tileFlags   = new int[tileIds.length];
                // -1 marks an empty cell, which paintTile skips.
                for (int i = 0; i < tileIds.length; i++) tileIds[i] = -1;
                for (int i = 0; i < tileLayerCount; i++) {
                    int cellIdx = raw.readShort();
                    tileIds[cellIdx] = raw.readShort();
                    // The tile short is split into flags and id. Example: 0x3005 gives flags 3 and
                    // id 5.
                    tileFlags[cellIdx] = tileIds[cellIdx] >> 12 & 15;
                    tileIds[cellIdx] &= 4095;
                    tileAttrs[cellIdx]  = raw.readUnsignedByte();
                }
            } else {
                // Without a tile layer the grid defaults to 24px cells, so tileIndexAt still
                // works; tileIds stays null.
                tileWidth  = 24;
                tileHeight = 24;
                tileCols = pixelWidth / tileWidth;
                if (pixelWidth % tileWidth != 0) tileCols++;
                tileRows = pixelHeight / tileHeight;
                if (pixelHeight % tileHeight != 0) tileRows++;
            }

            raw.close();
            // Fills spriteIndexes in a second pass, once animCount is known.
            int animIndex = 0;
            spriteIndexes = new int[animCount];
            for (int i = 0; i < spriteCount; i++) {
                if (spriteFlagTypes[i] != -1) {
                    spriteIndexes[animIndex] = i;
                    animIndex++;
                }
            }

            raw.close();
            // The bank is loaded only after the whole stream has been parsed.
            currentMapStore.load();

        } catch (Exception e) {
            // On failure the trace is printed and the fields keep whatever had been assigned; the
            // link loop below still runs.
            e.printStackTrace();
        }
        // Linked slices are loaded after this slice's own data, and only when their slot is still
        // empty, so a slice shared by several entries is loaded once.
        for (int i = 0; i < spriteCount; i++) {
            int type;
            if ((type = spriteTiles[i]) >> 15 == 1 && owner.layers[type & 0x3FF] == null) {
                owner.layers[type & 0x3FF] = new MapSection(type & 0x3FF, owner);
                owner.layers[type & 0x3FF].loadSections(type & 0x3FF);
                owner.layers[type & 0x3FF].canvasState = canvasState;
            }
        }
    }

    /**
     * Parses attribute and event binary data into GameState's collision arrays.
     */
    protected final void loadAttributes(int idx) {
        // Counts are cleared first, so a failed event read leaves them at zero.
        canvasState.enemyCount = 0;
        canvasState.itemCount = 0;

        try {
            DataInputStream raw = attrStore.openStream(idx + 0);
            hasAttrMap = raw.readUnsignedByte() > 0;
            if (hasAttrMap) {
                attrRows = raw.readUnsignedShort();
                attrCols = raw.readUnsignedShort();
                attrCount = raw.readUnsignedShort();
                // Example: width 960 with 40 columns gives 24px cells.
                attrCellWidth = pixelWidth / attrCols;
                attrCellHeight = pixelHeight / attrRows;
                // baseSolid keeps the values as loaded, while solidMap is changed further below by
                // events.
                canvasState.solidMap = new int[attrRows * attrCols];
                canvasState.baseSolid = new int[attrRows * attrCols];
                for (int i = 0; i < canvasState.solidMap.length; i++) {
                    canvasState.solidMap[i] = -1;
                    canvasState.baseSolid[i] = -1;
                }
                for (int i = 0; i < attrCount; i++) {
                    currentTileIndex = raw.readUnsignedShort();
                    currentTileValue = raw.readUnsignedByte();
                    canvasState.solidMap[currentTileIndex] = currentTileValue;
                    canvasState.baseSolid[currentTileIndex] = currentTileValue;
                }
            }
            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            DataInputStream raw = eventStore.openStream(idx + 0);
            // Read as a signed byte, so only values 1 to 127 mark the event map as present.
            hasEventMap = raw.readByte() > 0;
            if (hasEventMap) {
                eventRows = raw.readUnsignedShort();
                eventCols = raw.readUnsignedShort();
                eventCount = raw.readUnsignedShort();
                eventCellWidth = pixelWidth / eventCols;
                eventCellHeight = pixelHeight / eventRows;
                canvasState.eventMap = new int[eventRows * eventCols];
                // Sized for the worst case, since every event could be an enemy or an item.
                canvasState.enemyCells = new int[eventCount];
                canvasState.enemyFlags = new int[eventCount];
                canvasState.itemCells = new int[eventCount];
                for (int i = 0; i < canvasState.eventMap.length; i++) canvasState.eventMap[i] = -1;
                for (int i = 0; i < eventCount; i++) {
                    canvasState.eventIndex = raw.readUnsignedShort();
                    canvasState.eventValue = raw.readUnsignedShort();
                    canvasState.eventFlag = raw.readUnsignedByte();
                    // Event checks against eventMap see only the events read before this one;
                    // cells of later events are still -1.
                    canvasState.eventMap[canvasState.eventIndex] = canvasState.eventValue;
                    canvasState.enemyCells[i] = -1;
                    canvasState.enemyFlags[i] = -1;
                    canvasState.itemCells[i] = -1;
                    // Values 50 to 69 are added to the enemy list and values 71 to 99 to the
                    // item list; exactly 70 is added to neither.
                    if (canvasState.eventValue >= 50 && canvasState.eventValue < 70) {
                        canvasState.enemyCells[canvasState.enemyCount] = canvasState.eventIndex;
                        canvasState.enemyFlags[canvasState.enemyCount] = canvasState.eventFlag;
                        canvasState.enemyCount++;
                    } else if (canvasState.eventValue > 70 && canvasState.eventValue <= 99) {
                        canvasState.itemCells[canvasState.itemCount] = canvasState.eventIndex;
                        canvasState.itemCount++;
                        // Values 80 to 93 mark a 2 by 2 block solid with 99. Example: with 40
                        // columns, index 205 marks cells 205, 204, 165 and 164.
                        if (canvasState.eventValue >= 80 && canvasState.eventValue <= 93) {
                            canvasState.solidMap[canvasState.eventIndex] = 99;
                            canvasState.solidMap[canvasState.eventIndex - 1] = 99;
                            canvasState.solidMap[canvasState.eventIndex - eventCols] = 99;
                            canvasState.solidMap[canvasState.eventIndex - eventCols - 1] = 99;
                            // Unless the cell two rows up holds another 80 to 93 value, it and its
                            // left neighbour are set to 1; in the example these are cells 125 and
                            // 124.
                            if (canvasState.eventMap[canvasState.eventIndex - (eventCols << 1)] < 80 || canvasState.eventMap[canvasState.eventIndex - (eventCols << 1)] > 93) {
                                canvasState.solidMap[canvasState.eventIndex - (eventCols << 1)] = 1;
                                canvasState.solidMap[canvasState.eventIndex - (eventCols << 1) - 1] = 1;
                                // Value 83 gets no edge markers.
                                if (canvasState.eventValue != 83) {
                                    // The left marker 98 goes at cell 123 in the example, unless
                                    // that cell is already 99 or the event two cells to the left
                                    // is another 80 to 93 value.
                                    if ((canvasState.eventMap[canvasState.eventIndex - 2] < 80 || canvasState.eventMap[canvasState.eventIndex - 2] > 93) && canvasState.solidMap[canvasState.eventIndex - (eventCols << 1) - 2] != 99)
                                        canvasState.solidMap[canvasState.eventIndex - (eventCols << 1) - 2] = 98;
                                    // The right marker 97 goes at cell 126 in the example, under
                                    // the same rules, checking the event two cells to the right.
                                    if ((canvasState.eventMap[canvasState.eventIndex + 2] < 80 || canvasState.eventMap[canvasState.eventIndex + 2] > 93) && canvasState.solidMap[canvasState.eventIndex - (eventCols << 1) + 1] != 99)
                                        canvasState.solidMap[canvasState.eventIndex - (eventCols << 1) + 1] = 97;
                                }
                            }
                        }
                    }
                }
            }
            raw.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs after both grids are parsed, so GameState gets the new attribute and event sizes
        // before the renderer is reinitialised.
        pushToState();
        renderer.init(15, 12);
        renderer.recenter();
    }

    /** Clears enemy/item counts and reinitialises the renderer. */
    protected final void resetState() {
        // Same publishing as at the end of loadAttributes, but without reading any streams.
        canvasState.enemyCount = 0;
        canvasState.itemCount = 0;
        pushToState();
        renderer.init(15, 12);
        renderer.recenter();
    }

    /** Initialises all FrameBank stores used by MapSection. */
    public static void initStores() {
        // Each bank is loaded as soon as it is created.
        map1Store = new FrameBank("map_1", 3, 0);
        map1Store.load();
        map2Store = new FrameBank("map_2", 17, 0);
        map2Store.load();
        map3Store = new FrameBank("map_3", 15, 0);
        map3Store.load();
        map4Store = new FrameBank("map_4", 12, 0);
        map4Store.load();
        map5Store = new FrameBank("map_5", 13, 0);
        map5Store.load();
        map6Store = new FrameBank("map_6", 14, 0);
        map6Store.load();
        map7Store = new FrameBank("map_7", 15, 0);
        map7Store.load();
        attrStore = new FrameBank("map_attr", 26, 0);
        attrStore.load();
        eventStore = new FrameBank("map_event", 26, 0);
        eventStore.load();
        picStore = new FrameBank("map_pic_1", 589, 589);
        picStore.load();
    }

    /** Releases the picture and map FrameBank stores from memory. */
    public static void releaseStores() {
        picStore.release();
        map1Store.release();
        map2Store.release();
        map3Store.release();
        map4Store.release();
        map5Store.release();
        map6Store.release();
        map7Store.release();
        currentMapStore.release();
    }

    /**
     * Paints a single tile from the tile layer onto the canvas.
     * @param g graphics context
     * @param px  X position
     * @param py  Y position
     * @param idx tile grid index (row * tileCols + col)
     */
    public final void paintTile(Graphics g, int px, int py, int idx) {
        // tileIds is null when the slice has no tile layer.
        if (tileIds == null) return;
        if (idx >= 0 && idx < tileIds.length) {
            if (tileIds[idx] >= 0) {
                selectTileStore(tileAttrs[idx]);
                if (GameState.rainMode) tileStore.select(tileIds[idx], (byte) 4);
                else if (GameState.snowMode) tileStore.select(tileIds[idx], (byte) 5);
                else tileStore.select(tileIds[idx]);

                // drawImage paints on CanvasPainter's static targets, so they are pointed at g for
                // this one tile and then restored to the previous context.
                Graphics prev = CanvasPainter.graphics;
                CanvasPainter.graphics = g;
                CanvasPainter.screenGraphics = CanvasPainter.canvasGraphics = g;
                CanvasPainter.drawImage(tileStore.image, px, py, tileFlags[idx]);
                CanvasPainter.graphics = prev;
                CanvasPainter.screenGraphics = CanvasPainter.canvasGraphics = prev;
            }
        }
    }

    /**
     * Converts a pixel coordinate (x, y) into a 1D tile grid index.
     * @param x world X pixel
     * @param y world Y pixel
     * @return tile index, or -1 if out of bounds
     */
    public final int tileIndexAt(int x, int y) {
        // Division rounds toward zero, so a negative x or y is tested itself: -23 to -1 would
        // give cell 0.
        int row = y / tileHeight;
        int col = x / tileWidth;
        if (y < 0 || row >= tileRows || x < 0 || col >= tileCols) return -1;
        // Example: with 24px tiles and 11 columns, x 50 and y 30 give row 1 and column 2, so the
        // index is 13.
        return row * tileCols + col;
    }

    /** Selects which map index (1–7) is currently active for FrameBank lookups. */
    public static void setMapIndex(int idx) { selectedMapIndex = idx; }
}
