package app.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.Test;

import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;
import app.core.res.FrameBank;
import app.game.GameState;
import app.sprite.GameScreen;
import app.sprite.Sprite;

/**
 * The model classes on data the test makes: a map layer with a linked layer and
 * tiles, a collision and event set, a frame record, written as FrameBank files into a folder on
 * the classpath and read through MapScreen/MapSection and SpriteCache; and the hit boxes of Sprite.
 */
public class MapLoadTest {
    static final int SKY = 0x102030, RED = 0xFF0000, BLUE = 0x0000FF, GREEN = 0x00FF00, YELLOW = 0xFFFF00, CYAN = 0x00FFFF;
    /**
     * Every bank file written here is deleted after the class.
     */
    static final List<File> written = new ArrayList<File>();

    static {
        try {
            // Loading the class runs GameDriver's static device setup, which Image.createImage
            // needs.
            Class.forName(GameDriver.class.getName()); // sets up the device: pictures need it
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /** Writes a FrameBank file "/name.bin" into the classpath folder of the tests. */
    static FrameBank bank(String name, byte[]... entries) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        // The file layout is a count, then count + 1 start offsets ending with the total, then the
        // bytes. Entries of 3 and 5 bytes give 2, 0, 3, 8.
        d.writeInt(entries.length);
        int at = 0;
        for (byte[] e : entries) {
            d.writeInt(at);
            at += e.length;
        }
        d.writeInt(at);
        for (byte[] e : entries) d.write(e);
        // Writing into the test classes' folder lets getResourceAsStream("/name.bin") find the
        // file.
        File f = new File(new File(MapLoadTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name + ".bin");
        FileOutputStream file = new FileOutputStream(f);
        file.write(out.toByteArray());
        file.close();
        written.add(f);
        return new FrameBank(name, entries.length, entries.length);
    }

    /**
     * This is kept at class load so the after-class step can restore the bank a test replaces.
     */
    static final FrameBank guiStore = MapData.guiStore;

    @AfterClass
    public static void removeFilesAndReopenTheGameBanks() {
        for (File f : written) f.delete();
        // Reopens the game's own banks, which setStatic swapped for test files.
        MapSection.initStores();
        MapData.guiStore = guiStore;
    }

    /** A w x h PNG; the left half has colour left, the right half colour right. */
    static byte[] png(int w, int h, int left, int right) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) img.setRGB(x, y, x < w / 2 ? left : right);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    /** Builds big-endian bytes from (size, value) pairs: size 1, 2 or 4. */
    static byte[] bytes(int... sizeValue) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        for (int i = 0; i < sizeValue.length; i += 2) {
            // Any other size writes four bytes; writeByte and writeShort keep only the low bits,
            // so -1 becomes 0xFF.
            if (sizeValue[i] == 1) d.writeByte(sizeValue[i + 1]);
            else if (sizeValue[i] == 2) d.writeShort(sizeValue[i + 1]);
            else d.writeInt(sizeValue[i + 1]);
        }
        return out.toByteArray();
    }

    static void setStatic(String name, Object value) throws Exception {
        Field f = MapSection.class.getDeclaredField(name);
        f.setAccessible(true);
        // A null owner sets a static field.
        f.set(null, value);
    }

    static int rgb(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        // The alpha byte is dropped so results compare with plain RGB constants.
        return px[0] & 0xFFFFFF;
    }

    @Test
    public void aLayerWithItsLinkTilesAndSetsLoadsIntoGameState() throws Exception {
        // pictures: 0 sky-coloured, 1 red tile, 2 blue sprite, 3 green sprite
        FrameBank pics = bank("test_map_pic", png(24, 24, SKY, SKY), png(24, 24, RED, RED), png(24, 24, BLUE, BLUE),
                png(24, 24, GREEN, GREEN));
        // layer 0: 216 x 360 (9 x 15 cells); an animated plain sprite (picture 2 at 100,100), then a
        // link to layer 1 drawn at (24, 0) as the last entry; red tiles at row 5 col 0 and row 13 col 8
        byte[] layer0 = bytes(1, 2, 2, 216, 2, 360, 4, 0x7F000000 | SKY,
                2, 2, 1, 1, 1, 0, 1, 3, 2, 100, 2, 100,
                2, 0x8001, 1, 1, 1, -1, 2, 24, 2, 0,
                2, 2, 1, 24, 1, 24,
                2, 5 * 9, 2, 1, 1, 1,
                2, 13 * 9 + 8, 2, 1, 1, 1);
        // layer 1: one green sprite at (0, 48), no tiles
        byte[] layer1 = bytes(1, 1, 2, 216, 2, 360, 4, SKY, 2, 3, 1, 1, 1, -1, 2, 0, 2, 48, 2, 0);
        FrameBank maps = bank("test_map", layer0, layer1);
        // set 0: ground on row 14, a wall, a slope
        byte[] attr = bytes(1, 1, 2, 15, 2, 9, 2, 3, 2, 14 * 9 + 1, 1, 1, 2, 14 * 9 + 2, 1, 3, 2, 13 * 9 + 6, 1, 99);
        // events: enemy 53 at (13,2), 70 at (13,3) ignored, item 75 at (13,4), block 85 at (12,7)
        byte[] event = bytes(1, 1, 2, 15, 2, 9, 2, 4,
                2, 13 * 9 + 2, 2, 53, 1, 0, 2, 13 * 9 + 3, 2, 70, 1, 0,
                2, 13 * 9 + 4, 2, 75, 1, 0, 2, 12 * 9 + 7, 2, 85, 1, 0);
        setStatic("map1Store", maps);
        setStatic("picStore", pics);
        setStatic("attrStore", bank("test_map_attr", attr));
        setStatic("eventStore", bank("test_map_event", event));
        MapSection.setMapIndex(1);
        GameState state = new GameState();
        MapScreen map = new MapScreen(0, 2, state);
        map.loadCurrent();
        assertNotNull("the linked layer is loaded with it", map.layers[1]);
        assertEquals(1, map.layers[1].spriteCount);
        assertEquals(SKY, map.getTileGrid()[0]);
        map.loadAttributes(0);

        // the layout published by pushToState, and the camera at the bottom
        assertEquals(216, state.mapWidth);
        assertEquals(360, state.mapHeight);
        assertEquals(24, state.cellWidth);
        assertEquals(24, state.cellHeight);
        assertEquals(15, state.gridRows);
        assertEquals(9, state.gridColumns);
        assertEquals(24, state.eventCellWidth);
        assertEquals(24, state.eventCellHeight);
        assertEquals(15, state.eventRows);
        assertEquals(9, state.eventCols);
        assertEquals(0, state.scrollX);
        // 360 - 24 - 320 = 16: the view's bottom edge rests one 24-pixel row above the map's
        // bottom.
        assertEquals(360 - 24 - 320, state.scrollY);

        int[] solid = state.solidMap;
        // Cells named in the attr set get their value, and every other cell stays -1.
        assertEquals(1, solid[14 * 9 + 1]);
        assertEquals(3, solid[14 * 9 + 2]);
        assertEquals(-1, solid[14 * 9 + 3]);
        // the block's 2x2 footprint ends at its cell; standable top, edges beside the top
        int c = 12 * 9 + 7;
        // c = 12 * 9 + 7 = 115. Its 2 x 2 footprint, cells 115, 114, 106 and 105, becomes 99, like
        // the wall cell 13 * 9 + 6.
        for (int cell : new int[] { c, c - 1, c - 9, c - 10, 13 * 9 + 6 }) assertEquals(99, solid[cell]);
        // The row above the footprint (97, 96) is 1, with 98 on its left at 95 and 97 on its right
        // at 98.
        assertEquals(1, solid[c - 18]);
        assertEquals(1, solid[c - 19]);
        assertEquals(98, solid[c - 20]);
        assertEquals(97, solid[c - 17]);
        // enemies (50..69) and items (71..99) listed by cell; 70 in neither
        assertEquals(1, state.enemyCount);
        assertEquals(13 * 9 + 2, state.enemyCells[0]);
        assertEquals(2, state.itemCount);
        assertEquals(13 * 9 + 4, state.itemCells[0]);
        assertEquals(c, state.itemCells[1]);
        assertEquals(70, state.eventMap[13 * 9 + 3]);

        Image screen = Image.createImage(240, 320);
        CanvasPainter.graphics = screen.getGraphics();
        map.renderCurrent();
        int top = -state.scrollY;
        // Row 5, column 0 centres at (12, 5 * 24 + 12 - 16) = (12, 116).
        assertEquals("tile painted though the last entry is a link", RED, rgb(screen, 12, top + 5 * 24 + 12));
        assertEquals(RED, rgb(screen, 8 * 24 + 12, top + 13 * 24 + 12));
        // The tile at row 5, column 0 is cell 45; a wrapping read would place that same index at
        // row 4, column 9 (4 * 9 + 9).
        assertEquals("no tile wraps into the column past the map", SKY, rgb(screen, 9 * 24 + 12, top + 4 * 24 + 12));
        // A 24-pixel sprite at (100, 100) centres at (112, 112).
        assertEquals("plain sprite", BLUE, rgb(screen, 112, top + 112));
        // The link offset (24, 0) plus the sprite's (0, 48) places its centre at (36, 60) before
        // scrolling.
        assertEquals("linked layer's sprite at the link offset", GREEN, rgb(screen, 24 + 12, top + 48 + 12));
        // Nothing green shows at the unshifted x, so the offset was applied.
        assertEquals(SKY, rgb(screen, 12, top + 48 + 12));
    }

    @Test
    public void rainModeDrawsTheMapInPalette4sColours() throws Exception {
        // This is the first colour pair of palette 4.
        int source = GameScreen.palettes[4].sourceColors[0], target = GameScreen.palettes[4].targetColors[0];
        // picture 1: a colour of palette 4 on the left, one that is in no palette on the right;
        // drawn as a sprite at row 12 and as the tile at row 13, column 0
        setStatic("picStore", bank("test_flash_pic", png(24, 24, SKY, SKY), png(24, 24, source, RED)));
        setStatic("map1Store", bank("test_flash_map", bytes(1, 1, 2, 216, 2, 360, 4, SKY,
                2, 1, 1, 1, 1, -1, 2, 0, 2, 12 * 24,
                2, 1, 1, 24, 1, 24, 2, 13 * 9, 2, 1, 1, 1)));
        MapSection.setMapIndex(1);
        GameState state = new GameState();
        MapScreen map = new MapScreen(0, 1, state);
        map.loadCurrent();
        Image screen = Image.createImage(240, 320);
        CanvasPainter.graphics = screen.getGraphics();
        try {
            // rainMode is static, and finally resets it so no other test sees it on.
            GameState.rainMode = true;
            // The layer is reset after each change of rainMode; the second pass shows the source
            // colours again.
            map.resetCurrent();
            map.renderCurrent();
        } finally {
            GameState.rainMode = false;
        }
        int top = -state.scrollY;
        // x = 6 falls in the left half (0 to 11) of the 24-wide picture.
        assertEquals("tile", target, rgb(screen, 6, top + 13 * 24 + 12));
        assertEquals("sprite", target, rgb(screen, 6, top + 12 * 24 + 12));
        // The right half's colour is in no palette, so it stays unchanged.
        assertEquals(RED, rgb(screen, 18, top + 13 * 24 + 12));
        map.resetCurrent();
        map.renderCurrent();
        assertEquals(source, rgb(screen, 6, top + 13 * 24 + 12));
        assertEquals(source, rgb(screen, 6, top + 12 * 24 + 12));
    }

    @Test
    public void aFrameRecordIsDrawnPartByPartAndMirroredInItsBox() throws Exception {
        // pictures: 0 red 10x10, 1 blue 20x10, 2 yellow|cyan 10x10
        FrameBank pics = bank("test_frame_pic", png(10, 10, RED, RED), png(20, 10, BLUE, BLUE), png(10, 10, YELLOW, CYAN));
        // frame 40 x 30, anchor (20, 30); parts drawn last to first: blue at (0,0) under red at (0,0);
        // the two-colour part mirrored (part transform 2) at (20, 20)
        byte[] record = bytes(1, 3, 2, 40, 2, 30, 2, 20, 2, 30,
                2, 0, 1, 7, 2, 0, 2, 0,
                2, 1, 1, 7, 2, 0, 2, 0,
                2, 0x2002, 1, 7, 2, 20, 2, 20);
        // Entry 0 is a one-part 8 x 8 frame, so the frame under test is entry 1.
        bank("test_frames", bytes(1, 1, 2, 8, 2, 8, 2, 0, 2, 0, 2, 0, 1, 7, 2, 0, 2, 0), record);
        // Parts of kind 7 draw from guiStore.
        MapData.guiStore = pics;
        SpriteCache cache = new SpriteCache("test_frames", 2);
        cache.setFrame(1);
        assertEquals(40, cache.getWidth());
        assertEquals(30, cache.getHeight());
        assertEquals(20, cache.getAnchorX());
        assertEquals(30, cache.getAnchorY());

        Image screen = Image.createImage(240, 320);
        CanvasPainter.graphics = screen.getGraphics();
        // With the frame's top-left at (100, 100), red covers 100 to 109 and blue 100 to 119, so x
        // = 115 is blue only.
        cache.drawAt(100, 100, 0, false);
        assertEquals("the first part is drawn last, on top", RED, rgb(screen, 105, 105));
        assertEquals(BLUE, rgb(screen, 115, 105));
        // The part at (20, 20) covers 120 to 129; mirrored, cyan sits at 120 to 124 and yellow at
        // 125 to 129.
        assertEquals("part transform", CYAN, rgb(screen, 122, 125));
        assertEquals(YELLOW, rgb(screen, 128, 125));

        cache.setFrame(1);
        // Mirroring in the 40-wide box maps x..x+w to 40-x-w. Red moves to 130 to 139 and blue to
        // 120 to 139, while the two-colour part moves to 110 to 119, its colours back in order.
        cache.drawAt(100, 200, 2, false);
        assertEquals("mirrored in the frame box", RED, rgb(screen, 135, 205));
        assertEquals(BLUE, rgb(screen, 125, 205));
        assertEquals("mirror of a mirrored part", YELLOW, rgb(screen, 112, 225));
        assertEquals(CYAN, rgb(screen, 118, 225));

        // a frame file that is not there fails at once, naming it, not at the first frame asked for
        try {
            new SpriteCache("test_no_frames", 2);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("test_no_frames"));
        }
    }

    @Test
    public void hitBoxesMeetOnlyWhenTheyOverlap() {
        Sprite a = new Sprite() { }, b = new Sprite() { };
        // Sprites with unset boxes never touch.
        assertFalse("no box set yet", a.touches(b));
        a.setHitBox(0, 0, 20, 20);
        // a covers 0 to 19 and b starts at 19, so they overlap in one pixel at (19, 19).
        b.setHitBox(19, 19, 10, 10);
        assertTrue(a.touches(b));
        assertTrue(b.touches(a));
        // b starts at 20, where a ends, so a shared edge does not count as an overlap.
        b.setHitBox(20, 0, 10, 10);
        assertFalse("edges only touching", a.touches(b));
        // attack box of one against the hit box of the other, not the two hit boxes
        b.setHitBox(100, 100, 10, 10);
        // The attack box, 10 to 14, lies inside a's hit box, 0 to 19.
        b.setAttackBox(10, 10, 5, 5);
        assertTrue(b.attackHits(a));
        assertTrue(a.isHitBy(b));
        assertFalse(a.attackHits(b));
        assertFalse(b.isHitBy(a));
        // The span 95 to 100 meets b's hit box, 100 to 109, at x = 100.
        a.setAttackBox(95, 95, 6, 6);
        assertTrue(a.attackHits(b));
        a.setHitBox(0, 0, 0, 20);
        assertFalse("a zero-width box is never hit", a.isHitBy(b));
    }
}
