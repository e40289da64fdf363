package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;

import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;
import app.core.canvas.TextTable;
import lib.engine.core.Screen;

/** The shell's jobs, from the start of the program: loading, splash, main menu and its screens, title menu. */
public class ShellTest {
    /** Moves the main-menu cursor down n times, waiting for each hop to end. */
    static GameDriver menuDown(GameDriver d, int n) {
        // Each hop takes 8 frames; a press during a hop is dropped, so waiting is required for n
        // presses to give n moves.
        for (int i = 0; i < n; i++) d.press(-2).frames(8);
        return d;
    }

    /** A fresh start on the main menu, its plates in place. */
    static GameDriver mainMenu() {
        // Twenty frames let the menu plates slide into place before any key is tested.
        return GameDriver.fresh().start().press(-5).frames(20);
    }

    static int state() {
        return PurchaseTest.state();
    }

    static Object staticField(Class c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The host side of the MIDlet, recording what the game asks of it (platform requests, its end). */
    static class Host implements MicroEmulator {
        /**
         * Everything but the platform request and the end is passed to the real host, so the game
         * runs as usual.
         */
        final MicroEmulator real = MIDletBridge.getMicroEmulator();
        final List requests = new ArrayList();
        boolean destroyed;

        public RecordStoreManager getRecordStoreManager() { return real.getRecordStoreManager(); }
        public Launcher getLauncher() { return real.getLauncher(); }
        public String getAppProperty(String key) { return real.getAppProperty(key); }
        public InputStream getResourceAsStream(String name) { return real.getResourceAsStream(name); }
        public void notifyDestroyed(MIDletContext context) { destroyed = true; }
        public void destroyMIDletContext(MIDletContext context) { }
        public int checkPermission(String permission) { return real.checkPermission(permission); }
        public boolean platformRequest(String url) { requests.add(url); return false; }

        /** Runs the steps with this host in place, then puts the real one back. */
        Host run(Runnable steps) {
            // Swapped in only for the steps, so other tests keep the real host even if a step
            // throws.
            MIDletBridge.setMicroEmulator(this);
            try {
                steps.run();
            } finally {
                MIDletBridge.setMicroEmulator(real);
                try {
                    // The game's end marks the shared MIDlet destroyed; the flag is cleared so
                    // later tests can run on the same MIDlet.
                    Field f = MIDlet.class.getDeclaredField("destroyed");
                    f.setAccessible(true);
                    f.setBoolean(STA.midlet, false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }
            return this;
        }
    }

    @Test
    public void loadingEndsOnTheSplashWithMenuMusicAndAnyKeyOpensTheMainMenu() {
        GameDriver d = GameDriver.fresh().start();
        assertEquals(0, GameScreen.sceneId);
        // Loading starts the menu music, which stays on through the splash.
        assertEquals("01", staticField(Screen.class, "musicId"));
        int shown = 0;
        int[] px = new int[1];
        for (int i = 0; i < 8; i++) {
            d.frame();
            // The pixel at (120, 232) lies on the "press any key" picture; white means it is off
            // in that frame.
            d.screen.getRGB(px, 0, 1, 120, 232, 1, 1);
            if ((px[0] & 0xFFFFFF) != 0xFFFFFF) shown++;
        }
        assertEquals(4, shown); // the "press any key" picture blinks, 4 frames of 8
        d.press(53).frames(20);
        assertEquals(2, GameScreen.sceneId);
    }

    @Test
    public void mainMenuCursorMovesAfterEachHopAndWraps() {
        GameDriver d = mainMenu();
        GameScreen engine = PurchaseTest.engine();
        d.press(-2).press(-2).frames(8); // the second press comes during the hop and is dropped
        assertEquals(1, GameDriver.getInt(engine, "selectedItem"));
        // 50 moves up like -1. From item 1 two steps up wrap past 0 to 4, the last of the five
        // items.
        d.press(50).frames(8).press(-1).frames(8);
        assertEquals(4, GameDriver.getInt(engine, "selectedItem"));
        // 56 moves down, and down from the last item wraps to 0.
        d.press(56).frames(8);
        assertEquals(0, GameDriver.getInt(engine, "selectedItem"));
    }

    @Test
    public void startOpensTheFirstPlayTitleWhichLoadsTheTutorialAndAnUnactivatedStartResetsTheSave() {
        GameDriver d = mainMenu();
        // Lives lowered first, so the value of 3 below proves an unactivated start resets the
        // save.
        GameDriver.set(GameScreen.world, "lives", Integer.valueOf(1));
        d.press(53).frames(2);
        assertEquals(6, GameScreen.sceneId);
        assertEquals(0, state());
        assertEquals(3, GameDriver.getInt(GameScreen.world, "lives"));
        assertTrue(GameScreen.world.firstPlay);
        int index = PurchaseTest.engine().menuIndex;
        d.press(-2); // a first play offers no choice: down does nothing, confirm loads the tutorial
        assertEquals(index, PurchaseTest.engine().menuIndex);
        d.press(-5);
        assertEquals(2, state());
        assertEquals(0, GameDriver.getInt(GameScreen.world, "loadMode"));
        assertEquals(0, GameDriver.getInt(GameScreen.world, "worldIndex"));
        assertEquals(0, GameDriver.getInt(GameScreen.world, "stageIndex"));
    }

    @Test
    public void portalOpensTheAddressAndEndsTheMidlet() {
        GameDriver d = menuDown(mainMenu(), 1);
        Host host = new Host().run(() -> d.press(-5));
        assertEquals(1, host.requests.size());
        assertTrue(((String) host.requests.get(0)).startsWith("http://portal.example/wapindex.asp?"));
        assertTrue(host.destroyed);
    }

    @Test
    public void settingsToggleSoundAndReturnWithTheRightSoftKey() {
        CanvasPainter.soundLevel = 1;
        // Item 2 is settings (scene 13); sound starts on at level 1.
        GameDriver d = menuDown(mainMenu(), 2).press(-5).frames(2);
        assertEquals(13, GameScreen.sceneId);
        d.press(-5);
        assertEquals(0, CanvasPainter.soundLevel);
        // Turning sound off also stops the music.
        assertNull(staticField(Screen.class, "musicId"));
        d.press(-4);
        assertEquals(1, CanvasPainter.soundLevel);
        d.press(-7).frames(20);
        assertEquals(2, GameScreen.sceneId);
        // the menu starts again at its first item, the cursor drawn beside it
        GameScreen engine = PurchaseTest.engine();
        assertEquals(0, GameDriver.getInt(engine, "selectedItem"));
        int[] plateY = (int[]) GameDriver.get(engine, "posY");
        // The cursor is placed from plate 1 even though item 0 is selected: savedY = posY[1] - 44,
        // and the cursor is drawn 12 px lower.
        assertEquals(plateY[1] - 44, GameDriver.getInt(engine, "savedY"));
        assertEquals(plateY[1] - 44 + 12, GameDriver.getInt(engine, "cursorY"));
    }

    @Test
    public void helpAndAboutPagesTurnInARingScrollAndLeaveWithTheRightSoftKey() {
        GameDriver d = menuDown(mainMenu(), 3).press(-5).frames(2);
        GameScreen engine = PurchaseTest.engine();
        // Pairs of scene and page: right from help 3/0 steps 3/1, 14/0, 14/1 and back to 3/0, a
        // ring of four pages.
        int[][] ring = { { 3, 1 }, { 14, 0 }, { 14, 1 }, { 3, 0 } };
        for (int i = 0; i < ring.length; i++) {
            d.press(-4).frames(2);
            assertEquals(ring[i][0], GameScreen.sceneId);
            assertEquals(ring[i][1], GameDriver.getInt(engine, "pageIndex"));
        }
        d.hold(-2, 6); // held down: 5 px a frame, up to the text's end, with the bar at full length there
        // Six frames held at 5 px a frame give -30.
        assertEquals(-30, GameDriver.getInt(engine, "scrollOffset"));
        // 100 frames is more than the text needs, so the offset stops at its end.
        d.hold(56, 100);
        int end = GameDriver.getInt(engine, "scrollOffset");
        assertTrue(end < -30);
        assertEquals(81, GameDriver.getInt(engine, "scrollThumbY"));
        d.hold(-1, 3);
        // Three frames up at 5 px give back 15.
        assertEquals(end + 15, GameDriver.getInt(engine, "scrollOffset"));
        d.press(-3).frames(2); // back a page, from 3/0 to 14/1, starting at the top
        assertEquals(14, GameScreen.sceneId);
        assertEquals(1, GameDriver.getInt(engine, "pageIndex"));
        assertEquals(0, GameDriver.getInt(engine, "scrollOffset"));
        d.press(-7).frames(2);
        assertEquals(2, GameScreen.sceneId);
    }

    @Test
    public void aPageExactlyAsTallAsItsViewScrollsNowhereOnHelpAndTips() throws Exception {
        GameDriver d = menuDown(mainMenu(), 3).press(-5).frames(2);
        GameScreen engine = PurchaseTest.engine();
        // as many lines as fill the view exactly: no bar, and nothing to scroll
        int lines = GameDriver.getInt(engine, "textViewHeight") / (CanvasPainter.fontHeight + 2);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Table format as built here: a short page count, then each page as a UTF string.
        out.writeShort(2);
        for (int p = 0; p < 2; p++) {
            String page = "1";
            // Lines are numbered 1..lines, joined with line feeds, so the page fills the view
            // exactly with no line spare.
            for (int i = 2; i <= lines; i++) page += "\n" + i;
            out.writeUTF(page);
        }
        TextTable texts = new TextTable(bytes.toByteArray());
        GameDriver.set(engine, "pageTexts", texts);
        GameDriver.set(engine, "tipTexts", texts);
        for (int i = 0; i < 3; i++) { // help pages 0 and 1, then tips page 0
            // Both directions are tried on each page; neither may move the text or show a bar.
            d.hold(-2, 3).hold(-1, 3);
            assertEquals(0, GameDriver.getInt(engine, "scrollOffset"));
            assertEquals(0, GameDriver.getInt(engine, "scrollThumbY"));
            d.press(-4).frames(2);
        }
        assertEquals(14, GameScreen.sceneId);
    }

    @Test
    public void exitConfirmClosesWithTheRightSoftKeyAndEndsTheMidletOnConfirm() {
        GameDriver d = menuDown(mainMenu(), 4).press(-5);
        GameScreen engine = PurchaseTest.engine();
        assertTrue(PurchaseTest.flag(engine, "showingDialog"));
        d.press(-7);
        assertFalse(PurchaseTest.flag(engine, "showingDialog"));
        d.press(-5);
        Host host = new Host().run(() -> d.press(53));
        assertTrue(host.destroyed);
        assertNull(staticField(Screen.class, "musicId")); // the menu music is stopped
        assertTrue(host.requests.isEmpty());
    }

    @Test
    public void showingTheGameAgainDuringPlayOpensThePauseMenuWhoseSettingsToggleSound() throws Exception {
        GameDriver d = GameDriver.fresh().start().press(-5).frames(20).press(-5).frames(5).press(-5);
        for (int i = 0; i < 400 && state() != 6; i++) d.holdFrame(53);
        d.release(53);
        PurchaseTest.talkUntil(d, 1);
        assertEquals(1, state());
        // showNotify is protected, so it is called by reflection, as the platform would when the
        // game is shown again.
        Method show = d.canvas.getClass().getDeclaredMethod("showNotify");
        show.setAccessible(true);
        show.invoke(d.canvas);
        d.frame();
        assertEquals(10, state());
        assertEquals(0, GameDriver.getInt(GameScreen.world, "tabIndex"));

        // The settings screen from the pause menu's options tab (option 1): toggles sound, RSK back.
        CanvasPainter.soundLevel = 1;
        GameScreen engine = PurchaseTest.engine();
        // Left from tab 0 wraps to tab 3 (options), down picks option 1, and fire opens settings.
        d.press(-3).press(-2).press(-5);
        assertTrue(engine.subScreenOpen);
        // In these settings both 53 and fire toggle the sound.
        d.press(53);
        assertEquals(0, CanvasPainter.soundLevel);
        d.press(-5);
        assertEquals(1, CanvasPainter.soundLevel);
        d.press(-7);
        assertFalse(engine.subScreenOpen);
        assertEquals(10, state());
        assertEquals(3, GameDriver.getInt(GameScreen.world, "tabIndex"));
    }

    /**
     * The in-game title of an activated game after the tutorial: up/down move between continue
     * and new game, continue opens the stage select, RSK returns to the main menu, and new game
     * asks first (RSK cancels), then wipes the progress and loads the tutorial.
     */
    @Test
    public void titleMenuMovesSelectsAndStartsANewGame() {
        GameDriver d = PurchaseTest.activate(PurchaseTest.clearTutorial());
        GameScreen2 world = GameScreen.world;
        GameScreen engine = PurchaseTest.engine();
        d.press(-7).frames(20).press(-5).frames(2); // stage select -> main menu -> start
        assertEquals(6, GameScreen.sceneId);
        assertEquals(0, state());
        assertFalse(world.firstPlay);
        assertEquals(0, engine.menuIndex);
        d.press(-2);
        assertEquals(1, engine.menuIndex);
        // With two items, down from new game wraps to continue, and up from continue wraps back.
        d.press(56);
        assertEquals(0, engine.menuIndex);
        d.press(-1);
        assertEquals(1, engine.menuIndex);
        // Confirm on new game (item 1) opens dialog 1 instead of acting at once.
        d.press(-5); // new game asks first; RSK cancels
        assertTrue(world.dialogShown);
        assertEquals(1, GameDriver.getInt(world, "dialogId"));
        d.press(-7);
        assertFalse(world.dialogShown);
        assertEquals(0, state());
        // 50 moves up to continue and 53 confirms it.
        d.press(50).press(53); // continue
        assertEquals(4, state());

        d.press(-7).frames(20).press(-5).frames(2).press(-7).frames(2); // the title's RSK
        assertEquals(2, GameScreen.sceneId);

        // From the main menu, start opens the title again on continue.
        d.frames(20).press(-5).frames(2);
        // Coins set here must read 0 after the new game, which proves it wipes progress.
        GameDriver.set(world, "coins", Integer.valueOf(700));
        assertTrue(PurchaseTest.flag(world, "tutorialDone")); // the tutorial is marked done
        // Down to new game, fire opens the ask, and -6 confirms it.
        d.press(-2).press(-5).press(-6); // new game, confirmed
        assertEquals(2, state());
        assertEquals(0, GameDriver.getInt(world, "loadMode"));
        assertEquals(0, GameDriver.getInt(world, "worldIndex"));
        assertEquals(0, GameDriver.getInt(world, "stageIndex"));
        assertEquals(0, GameDriver.getInt(world, "coins"));
        assertFalse(PurchaseTest.flag(world, "tutorialDone"));
        assertTrue(world.firstPlay);
    }
}
