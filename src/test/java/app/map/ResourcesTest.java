/*
 * Checks that the game's shipped resources load through its own loaders: picture banks and loose
 * files, the raw text tables, every map layer, the 26 attribute/event sets, and every frame record
 * of three sprite caches. The static block must run before any test, because image creation needs
 * the emulator device. The map test routes System.err into a buffer and requires it to stay empty,
 * so a loader that only logs a problem still fails. The frame test replaces the static stores of
 * MapData that SpriteCache looks part pictures up in.
 */
package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;
import app.core.canvas.TextTable;
import app.core.res.FrameBank;
import app.game.GameState;

/**
 * Every resource the game opens, through the game's own loaders: no missing entry,
 * every map layer, attr/event set and frame record parses.
 */
public class ResourcesTest {
    static {
        try {
            // Class.forName runs GameDriver's static initialiser, which sets up the device and the
            // in-memory record store; it runs once per JVM, so later calls do nothing.
            Class.forName(GameDriver.class.getName()); // sets up the device: pictures need it
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** The entry counts the game passes to its banks. */
    static final String[] IMAGE_BANKS = { "gui_pic", "role_pic", "enemy_pic", "map_pic_1" };
    /**
     * Parallel to IMAGE_BANKS by index; each count is passed as both count arguments of FrameBank.
     */
    static final int[] IMAGE_COUNTS = { 236, 215, 258, 589 };
    /**
     * Indexed by bank number, map_1 to map_7, so slot 0 is never read; each value is the layer
     * count of that bank.
     */
    static final int[] MAP_COUNTS = { 0, 3, 17, 15, 12, 13, 14, 15 };

    /**
     * getDeclaredField looks only at the runtime class itself, so a field inherited from a
     * superclass throws here.
     */
    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void everyPictureBankEntryIsAPicture() throws Exception {
        for (int b = 0; b < IMAGE_BANKS.length; b++) {
            FrameBank bank = new FrameBank(IMAGE_BANKS[b], IMAGE_COUNTS[b], IMAGE_COUNTS[b]);
            for (int i = 0; i < IMAGE_COUNTS[b]; i++)
                assertNotNull(IMAGE_BANKS[b] + " " + i, bank.getImage(i));
        }
        assertNotNull(Image.createImage(getClass().getResourceAsStream("/menu.png")));
        for (String id : new String[] { "01", "03", "04", "05", "06", "07", "l_1", "l_2", "l_3", "l_4", "l_5" })
            assertNotNull("sound " + id, getClass().getResourceAsStream("/" + id + ".wav"));
    }

    @Test
    public void everyRawTextTableParses() {
        FrameBank raw = new FrameBank("raw", 1, 0);
        // least[i] is the minimum page count for raw entry i, with 21 slots so indices 1..20 fit;
        // entries left at 0 are only checked to parse and to give non-null texts.
        int[] least = new int[21];
        least[1] = 2; least[2] = 6; least[17] = 2; least[18] = 7; least[19] = 6; least[20] = 24;
        least[3] = 1;
        for (int w = 0; w < 5; w++)
            for (int s = 0; s < 5; s++)
                if (GameState.scriptIds[w][s] >= 0) least[GameState.scriptIds[w][s]] = 1;
        for (int i = 1; i <= 20; i++) {
            TextTable t = new TextTable(raw.readBytes(i));
            assertTrue("raw " + i + " has " + t.pageCount, t.pageCount >= least[i]);
            for (int k = 0; k < t.pageCount; k++) assertNotNull(t.getText(k));
        }
        // the achievement and suit texts (entries 2 and 19) are one of each
        assertEquals(26, new TextTable(raw.readBytes(2)).pageCount + new TextTable(raw.readBytes(19)).pageCount);
        // Entry 21 is not parsed as a text table; only its byte length is checked.
        assertEquals(61, raw.readBytes(21).length);
    }

    @Test
    public void everyMapLayerAndStageSetParses() throws Exception {
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // The finally block restores stderr even when an assertion fails inside, so later tests
        // still print normally.
        System.setErr(new PrintStream(log));
        try {
            MapSection.initStores();
            for (int b = 1; b <= 7; b++)
                for (int layer = 0; layer < MAP_COUNTS[b]; layer++) {
                    MapSection.setMapIndex(b);
                    MapScreen map = new MapScreen(layer, MAP_COUNTS[b], new GameState());
                    map.loadCurrent();
                    int[] box = map.getTileGrid();
                    assertTrue("map_" + b + " layer " + layer, box[3] > 0 && box[4] > 0);
                }
            // sets: 0 = tutorial (map_1 layer 1), w*5+s+1 = stage w/s
            for (int set = 0; set <= 25; set++) {
                // Set 0 is bank 1, layer 1; otherwise world (set-1)/5 lives in bank world+2, e.g.
                // set 7 gives bank 3 and layer stageLayers[1][1], set 25 gives bank 6 and
                // stageLayers[4][4].
                int bank = set == 0 ? 1 : (set - 1) / 5 + 2;
                int layer = set == 0 ? 1 : GameState.stageLayers[(set - 1) / 5][(set - 1) % 5];
                // A fresh GameState per set keeps layout, maps and counts of the previous set from
                // leaking into these checks.
                GameState state = new GameState();
                MapSection.setMapIndex(bank);
                MapScreen map = new MapScreen(layer, MAP_COUNTS[bank], state);
                map.loadCurrent();
                map.loadAttributes(set);
                String at = "set " + set;
                assertNotNull(at, state.solidMap);
                assertEquals(at, 24, state.cellWidth);
                assertEquals(at, 24, state.cellHeight);
                assertEquals(at, state.mapHeight / 24, state.gridRows);
                assertEquals(at, state.mapWidth / 24, state.gridColumns);
                if (state.eventMap != null) { // events on the same grid
                    assertEquals(at, 24, state.eventCellWidth);
                    assertEquals(at, 24, state.eventCellHeight);
                }
                for (int k = 0; k < state.enemyCount; k++) {
                    int kind = state.eventMap[state.enemyCells[k]];
                    // Enemy kinds are required to fall in 50..65.
                    assertTrue(at + " enemy " + kind, kind >= 50 && kind <= 65);
                }
            }
        } finally {
            System.setErr(err);
        }
        assertEquals("", log.toString());
    }

    @Test
    public void everyFrameRecordHasASizeAndItsPictures() throws Exception {
        // Set before any SpriteCache is built, since part pictures are fetched from these static
        // fields by part kind.
        MapData.roleStore = new FrameBank("role_pic", 215, 215);
        MapData.guiStore = new FrameBank("gui_pic", 236, 236);
        MapData.enemyStore = new FrameBank("enemy_pic", 258, 258);
        String[] names = { "gui", "role", "enemy" };
        int[] counts = { 124, 141, 159 };
        Image target = Image.createImage(240, 320);
        CanvasPainter.graphics = target.getGraphics();
        for (int n = 0; n < 3; n++) {
            SpriteCache cache = new SpriteCache(names[n], counts[n]);
            for (int i = 0; i < counts[n]; i++) {
                String at = names[n] + " " + i;
                MapData frame = cache.setFrame(i);
                assertTrue(at, cache.getWidth() > 0 && cache.getHeight() > 0);
                int parts = (Integer) field(frame, "tileCount");
                int[] ids = (int[]) field(frame, "tileIds");
                int[] kinds = (int[]) field(frame, "tileKinds");
                assertTrue(at, parts > 0);
                for (int p = 0; p < parts; p++) {
                    // Part kinds 0, 7 and 8 select the role, gui and enemy banks; any other kind
                    // yields null and fails the next assertion.
                    FrameBank bank = kinds[p] == 0 ? MapData.roleStore : kinds[p] == 7 ? MapData.guiStore
                            : kinds[p] == 8 ? MapData.enemyStore : null;
                    assertNotNull(at + " part bank " + kinds[p], bank);
                    // Only the low 12 bits of a part id are the picture index; higher bits hold
                    // the part transform, as 0x2002 in MapLoadTest is picture 2 with transform 2.
                    assertNotNull(at + " part picture", bank.getImage(ids[p] & 0xFFF));
                }
                // Each frame is painted off-screen only to show drawing does not throw; no pixels
                // are checked.
                cache.drawAt(120, 160, 0, false);
            }
        }
        // the shop board panel
        SpriteCache gui = new SpriteCache("gui", 124);
        gui.setFrame(118);
        assertTrue(gui.getHeight() >= 211 && gui.getHeight() <= 230);
    }
}
