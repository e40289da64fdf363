package app.game;

/**
 * Holds all shared game data: scroll position, map slice info,
 * sprite and event arrays, and cursor state.
 */
public final class GameState {

    // --- Lookup tables ---
    public static final int[][] speedTable = new int[][]{{2, 6, 9, 12, 15}, {2, 4, 7, 9, 11}, {2, 4, 6, 8, 10}, {2, 4, 6, 7, 11}, {1, 3, 6, 9, 12}};
    public static final byte[][] introTextIds = new byte[][]{{3, -1, 6, -1, -1}, {-1, 7, -1, 8, 9}, {10, -1, -1, -1, 11}, {12, -1, -1, -1, 13}, {14, -1, 15, -1, 16}};

    /**
     * Each cell holds a variable-length list, and an empty array means no neighbours; callers must
     * handle zero-length entries.
     */
    public static final int[][][] tileNeighbors = new int[][][]{
        {new int[0],     new int[0],        new int[]{13},       new int[0],       new int[0]},
        {new int[]{14},  new int[]{1},      new int[0],          new int[]{2},     new int[]{18}},
        {new int[0],     new int[0],        new int[]{3, 4},     new int[]{15},    new int[]{10}},
        {new int[0],     new int[]{16},     new int[]{5},        new int[0],       new int[]{11}},
        {new int[0],     new int[]{6,7,8,17}, new int[]{12},     new int[]{9},     new int[]{19}}
    };

    public static final byte[][] tileWeights = new byte[][]{{3, 3, 9, 3, 3}, {3, 4, 2, 3, 2}, {3, 4, 3, 3, 2}, {3, 3, 3, 2, 1}, {3, 3, 2, 3, 2}};

    public static final int[][] checkpointXs = new int[][]{{86, 1440, 1780, 1490, 1150}, {1050, 1410, 86, 1390, 30}, {1100, 1240, 1490, 1080, 30}, {1190, 1430, 1130, 86, 30}, {1740, 1560, 30, 1640, 30}};
    public static final byte[][] tileCosts     = new byte[][]{{3, 6, 6, 6, 8}, {1, 4, 2, 12, 2}, {4, 3, 7, 8, 2}, {9, 11, 11, 2, 1}, {20, 12, 2, 3, 2}};

    // --- Game progress ---
    public static boolean pauseRequested = false;
    public static boolean soundEnabled   = false;
    public static boolean debugEnabled   = false;
    /**
     * Eleven slots, so valid stage indexes are 0 to 10.
     */
    public boolean[] stageCleared        = new boolean[11];

    // --- Cursor ---
    public int  cursorIndex = 0;
    public boolean moving, fired;

    // --- Map slice layout ---
    public int mapHeight   = 0;
    public int mapWidth    = 0;
    public int tileWidth   = 0;
    public int tileHeight  = 0;
    public int scrollX     = 0;
    public int scrollY     = 0;
    public int sliceWidth  = 0;
    public int sliceHeight = 0;
    public int sliceCols   = 0;
    public int gridColumns = 0;
    public int[] solidMap;
    public int[] baseSolid;

    // --- Event map (what is at each screen slot) ---
    public int eventTileX      = 0;
    public int eventRows       = 0;
    public int eventCols       = 0;
    public int eventCount      = 0;
    public int eventCellWidth  = 0;
    public int eventCellHeight = 0;
    public int[] tiles;

    // --- Sprite / image mode flags (used with FrameBank.select) ---
    public static boolean flashMode = false;
    public static boolean dimMode   = false;

    public int checkpointX, checkpointY;
    /**
     * Shared by all instances because it is static.
     */
    public static int defaultTile = 86;
    public static int frameCounter = 0;
    public boolean attrLoaded   = false;
    public boolean sliceLoaded  = false;
    public int eventIndex, eventValue, eventFlag;
    public int[] spriteIds, spriteTypes;
    public boolean[] spriteVisible;
    public int spriteCount = 0;
    public int[] spriteStates;
    public boolean[] spriteActive;
    public int bulletCount = 0;

    /** Resets scroll to the left edge and the bottom of the map. */
    public final void resetScroll() {
        scrollX = 0;
        // mapWidth holds the section's pixel height (pushToState swaps the names), so this puts
        // the 320px-tall viewport at the bottom. Example: height 1000, tileHeight 24 gives 1000 -
        // 24 - 320 = 656.
        scrollY = mapWidth - tileHeight - 320;
    }
}
