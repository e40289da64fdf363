package app.game;

import lib.engine.core.Screen;

/**
 * Holds all shared game data: scroll position, map slice info,
 * enemy and item arrays, and scroll direction.
 */
public final class GameState {

    // --- Lookup tables ---
    public static final int[][] stageLayers = new int[][]{{2, 6, 9, 12, 15}, {2, 4, 7, 9, 11}, {2, 4, 6, 8, 10}, {2, 4, 6, 7, 11}, {1, 3, 6, 9, 12}};
    public static final byte[][] scriptIds = new byte[][]{{3, -1, 6, -1, -1}, {-1, 7, -1, 8, 9}, {10, -1, -1, -1, 11}, {12, -1, -1, -1, 13}, {14, -1, 15, -1, 16}};

    /**
     * Each cell holds a variable-length list, and an empty array means no rewards; callers must
     * handle zero-length entries.
     */
    public static final int[][][] stageRewards = new int[][][]{
        {new int[0],     new int[0],        new int[]{13},       new int[0],       new int[0]},
        {new int[]{14},  new int[]{1},      new int[0],          new int[]{2},     new int[]{18}},
        {new int[0],     new int[0],        new int[]{3, 4},     new int[]{15},    new int[]{10}},
        {new int[0],     new int[]{16},     new int[]{5},        new int[0],       new int[]{11}},
        {new int[0],     new int[]{6,7,8,17}, new int[]{12},     new int[]{9},     new int[]{19}}
    };

    public static final byte[][] startRows = new byte[][]{{3, 3, 9, 3, 3}, {3, 4, 2, 3, 2}, {3, 4, 3, 3, 2}, {3, 3, 3, 2, 1}, {3, 3, 2, 3, 2}};

    public static final int[][] checkpointXs = new int[][]{{86, 1440, 1780, 1490, 1150}, {1050, 1410, 86, 1390, 30}, {1100, 1240, 1490, 1080, 30}, {1190, 1430, 1130, 86, 30}, {1740, 1560, 30, 1640, 30}};
    public static final byte[][] checkpointRows = new byte[][]{{3, 6, 6, 6, 8}, {1, 4, 2, 12, 2}, {4, 3, 7, 8, 2}, {9, 11, 11, 2, 1}, {20, 12, 2, 3, 2}};

    // --- Game progress ---
    public static boolean pauseRequested = false;
    public static boolean soundEnabled   = false;
    public static boolean debugEnabled   = false;
    /**
     * Eleven slots, so valid hint indexes are 0 to 10.
     */
    public boolean[] hintShown           = new boolean[11];

    // --- Scroll direction, stage kind ---
    public int  scrollDirection = 0;
    public boolean bossStage, tutorial;

    // --- Map slice layout ---
    public int mapWidth    = 0;
    public int mapHeight   = 0;
    public int tileWidth   = 0;
    public int tileHeight  = 0;
    public int scrollX     = 0;
    public int scrollY     = 0;
    public int cellWidth   = 0;
    public int cellHeight  = 0;
    public int gridRows    = 0;
    public int gridColumns = 0;
    public int[] solidMap;
    public int[] baseSolid;

    // --- Event map (what is at each screen slot) ---
    public int cellCol         = 0;
    public int cellRow         = 0;
    public int eventCellWidth  = 0;
    public int eventCellHeight = 0;
    public int eventRows       = 0;
    public int eventCols       = 0;
    public int[] eventMap;

    // --- Sprite / image mode flags (used with FrameBank.select) ---
    public static boolean rainMode = false;
    public static boolean snowMode = false;

    public int checkpointX, checkpointY;
    /**
     * Shared by all instances because it is static.
     */
    public static int playerX = 86;
    public static int playerY = 0;
    public boolean attrLoaded   = false;
    public boolean sliceLoaded  = false;
    public int eventIndex, eventValue, eventFlag;
    public int[] enemyCells, enemyFlags;
    public boolean[] enemyVisible;
    public int enemyCount = 0;
    public int[] itemCells;
    public boolean[] itemVisible;
    public int itemCount = 0;

    /** Resets scroll to the left edge and the bottom of the map. */
    public final void resetScroll() {
        scrollX = 0;
        // mapHeight holds the section's pixel height, so this puts
        // the 320px-tall viewport at the bottom. Example: height 1000, tileHeight 24 gives 1000 -
        // 24 - 320 = 656.
        scrollY = mapHeight - tileHeight - Screen.HEIGHT;
    }
}
