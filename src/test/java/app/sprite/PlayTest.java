package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

import app.core.canvas.GameDriver;
import app.core.res.FrameBank;
import app.game.GameState;

/** Play on the tutorial stage: moves, enemies, items, clock, death, continue, suit and pause menus, saving. */
public class PlayTest {
    /**
     * Delegates to TutorialTest so both classes read the same fields the same way.
     */
    static int state() {
        return TutorialTest.state();
    }

    static Actor player() {
        return TutorialTest.player();
    }

    static int field(String name) {
        return TutorialTest.field(name);
    }

    static Sprite enemy(int type) {
        for (Object o : (Object[]) GameDriver.get(GameScreen.world, "enemies")) {
            if (o != null && GameDriver.getInt(o, "type") == type) return (Sprite) o;
        }
        // Null when no enemy of that type is in the array.
        return null;
    }

    static int cameraX() {
        return GameScreen.world.world.scrollX;
    }

    @Test
    public void walkingTurnsFirstMovesTenPxPerFrameAndTheCameraKeepsItsMargin() {
        GameDriver d = TutorialTest.toPlay();
        Actor p = player();
        assertEquals(0, p.direction);
        // against the facing: the first frame only turns
        d.holdFrame(-3);
        assertEquals(1, p.direction);
        assertEquals(86, p.x);
        d.holdFrame(-3);
        assertEquals(76, p.x);
        d.release(-3).holdFrame(-4);
        assertEquals(0, p.direction);
        assertEquals(76, p.x);
        for (int i = 0; i < 8; i++) {
            int x = p.x;
            d.holdFrame(-4);
            assertEquals(x + 10, p.x);
            // A 240 px view keeps at least 86 px on both sides; e.g. camera 0 and x 154 leaves 154
            // and 86.
            assertTrue(p.x - cameraX() >= 86 && cameraX() + 240 - p.x >= 86);
        }
        d.release(-4);
        // a diagonal jump carries the hero past the margin; the camera follows 5 px a frame
        d.press(51);
        int cam = cameraX();
        d.frame();
        // The camera catches up 5 px a frame; 30 frames later the hero is back at the 86 px
        // margin.
        assertEquals(cam + 5, cameraX());
        d.frames(30);
        assertEquals(86, p.x - cameraX());
    }

    @Test
    public void jumpsDiagonalJumpsDoubleJumpsAndTheWallJump() {
        GameDriver d = TutorialTest.toPlay();
        Actor p = player();
        // up: a straight jump, and a second one in the air (normal suit 5)
        d.press(-1);
        assertEquals(2, p.state);
        assertTrue(p.jumping && p.velY < 0 && p.velX == 0);
        d.frames(2).press(-1);
        assertTrue(p.doubleJumped);
        assertTrue(p.velY < 0);
        int top = p.y;
        d.frames(3);
        assertTrue(p.y < top);
        d.press(-1);
        // A third press in the air gives no lift.
        assertTrue("only one second jump", p.velY >= 0);
        d.frames(20);
        assertTrue(p.onGround && !p.jumping && !p.doubleJumped);
        // 51: a diagonal jump to the right, then the second jump in the air
        int x = p.x;
        d.press(51);
        assertTrue(p.jumping && p.velX == 7 && p.velY < 0);
        d.frames(2).press(51);
        assertTrue(p.doubleJumped);
        d.frames(20);
        assertTrue(p.x > x + 50);
        // 49: turns left and jumps diagonally to the left
        x = p.x;
        d.press(49);
        assertEquals(1, p.direction);
        assertTrue(p.jumping && p.velX == -7);
        d.frames(20);
        assertTrue(p.x < x);
        // the wall jump: clinging to a wall (the monkey suit's cling) in the air, 51 pushes off it
        d.press(-1);
        // Set directly to put the hero against a wall in the air without reaching one.
        p.onWall = true;
        d.holdFrame(51);
        assertEquals(0, p.direction);
        assertFalse(p.onWall);
        assertEquals(10, p.velX);
        // -31 + 5 = -26, so one frame of gravity is 5 here.
        assertEquals("vy -31 less one frame of gravity", -26, p.velY);
        // no second jump after a wall jump
        d.release(51).press(51);
        assertFalse(p.doubleJumped);
    }

    @Test
    public void touchingAnEnemyHurtsAndKnocksBackAStompKillsItForPoints() {
        GameDriver d = TutorialTest.toPlay();
        TutorialTest.walkTo(d, 215);
        d.frames(10);
        Actor p = player();
        Sprite e = enemy(55);
        int x = p.x;
        // One heart per two health points, 11 px apart from x 69; e.g. maxHealth 6 gives 69 + 11 *
        // 2 = 91.
        int heart = 5 + 64 + 11 * ((p.maxHealth - 1) / 2);
        // Pixel (1,1) of picture 75 is matched while health is full, of picture 76 once it is
        // half.
        assertEquals(pixel(d.screen, heart, 9), pixel(guiPicture(75), 1, 1));
        for (int i = 0; i < 100 && p.health == p.maxHealth; i++) d.frame();
        assertEquals(p.maxHealth - 1, p.health);
        // the HUD's last heart turns into a half heart
        assertEquals(pixel(d.screen, heart, 9), pixel(guiPicture(76), 1, 1));
        assertEquals(6, p.state);
        d.frames(3);
        assertTrue("knocked back", p.x < x);
        // stand in its path and jump as it comes near
        for (int i = 0; i < 100 && !(e.direction == 0 && e.x > 340); i++) d.frame();
        d.hold(-4, 6);
        int score = field("score");
        for (int i = 0; i < 300 && e.state != 8; i++) {
            if (e.direction == 1 && e.x - p.x < 40 && p.onGround && p.state == 0) d.press(-1);
            else d.frame();
        }
        assertEquals(8, e.state);
        // A stomp scores 300.
        assertEquals(score + 300, field("score"));
    }

    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    static Image guiPicture(int id) {
        return new FrameBank("gui_pic", 236, 0).getImage(id);
    }

    /** Into play as the wildman, standing at the wildman scene's spot (x 756). */
    private static GameDriver asWildman() {
        GameDriver d = TutorialTest.toPlay();
        TutorialTest.toWildmanScene(d);
        TutorialTest.pickWildman(d);
        assertEquals(4, player().suit);
        return d;
    }

    private static Effect block(int kind) {
        for (Object o : (Object[]) GameDriver.get(GameScreen.world, "bonusSprites")) {
            if (o != null && ((Effect) o).kind == kind) return (Effect) o;
        }
        return null;
    }

    @Test
    public void wildmanSpecialMoveShootsOncePerAirTimeAndTheShotsKillEnemiesForPoints() {
        GameDriver d = asWildman();
        Actor p = player();
        // in the air: one special move (action 9, one shot at upgrade level 0), a second press waits for the landing
        d.press(-1).press(-5);
        assertEquals(9, p.state);
        assertTrue(p.projectiles[0] != null && p.projectiles[0].alive);
        int shotX = p.projectiles[0].x;
        d.frames(4);
        assertTrue("the shot flies ahead", p.projectiles[0].x > shotX);
        assertTrue(p.state != 9);
        d.press(-5);
        assertTrue(p.state != 9);
        d.frames(20);
        assertTrue(p.onGround);
        d.press(-5);
        assertEquals(9, p.state);
        // the enemy (type 54) on the platform further right dies from a shot: +300
        TutorialTest.walkTo(d, 1460);
        Sprite e = enemy(54);
        int score = field("score");
        for (int i = 0; i < 300 && e.state != 8; i++) {
            if (e.direction == 1 && e.x - p.x < 90 && p.state == 0) d.press(-5);
            else d.frame();
        }
        assertEquals(8, e.state);
        assertEquals(score + 300, field("score"));
    }

    @Test
    public void aShotTriggerBlockBreaksItsRewardPopsOutAndThePickupSetsTheAchievement() {
        GameDriver d = asWildman();
        Actor p = player();
        Effect reward = block(90), other = block(92);
        Effect item = ((Effect[]) GameDriver.get(GameScreen.world, "rewardItems"))[0];
        int id = ((int[]) GameDriver.get(GameScreen.world, "rewardIds"))[0];
        boolean[] achievements = (boolean[]) GameDriver.get(GameScreen.world, "achievements");
        assertEquals(0, item.frame);
        // The blocks are taken in order of x, so the walk only goes right.
        for (Effect b : reward.x < other.x ? new Effect[] {reward, other} : new Effect[] {other, reward}) {
            TutorialTest.walkTo(d, b.x - 66);
            GameState w = GameScreen.world.world;
            // The cell one row above the block's; e.g. row 5, column 10 with 100 columns gives
            // 410.
            int cell = b.y / w.cellHeight * w.gridColumns + b.x / w.cellWidth - w.gridColumns;
            // While the block stands its cell in solidMap differs from baseSolid; the hit restores
            // it.
            assertTrue("the block is solid", w.solidMap[cell] != w.baseSolid[cell]);
            for (int i = 0; i < 10 && b.state != 6; i++) d.press(-5).frames(4);
            assertEquals("block hit", 6, b.state);
            assertEquals("collision map restored", w.baseSolid[cell], w.solidMap[cell]);
            if (b == reward) assertTrue("reward out", item.frame > 0);
        }
        assertFalse(achievements[id]);
        // back to the reward, jump into it
        d.hold(-3, 2);
        for (int i = 0; i < 60 && !achievements[id]; i++) {
            if (p.onGround && Math.abs(p.x - item.x) < 10) d.press(-1);
            else if (p.onGround) d.holdFrame(p.x < item.x ? -4 : -3);
            else d.frame();
        }
        d.release(-4).release(-3);
        assertTrue(achievements[id]);
        assertFalse(item.alive);
    }

    @Test
    public void theClockCountsDownInRealTimeAndAtZeroTheHeroDiesAndRespawnsAtTheCheckpoint() throws Exception {
        GameDriver d = TutorialTest.toPlay();
        TutorialTest.walkTo(d, 150);
        Actor p = player();
        // The clock runs on wall time, so frames are spaced 20 ms apart and the wait is capped at
        // 4 s; sawOne proves it passes through 1.
        GameDriver.set(GameScreen.world, "timeLeft", 2);
        long end = System.currentTimeMillis() + 4000;
        boolean sawOne = false;
        while (p.state != 8 && System.currentTimeMillis() < end) {
            d.frame();
            sawOne |= field("timeLeft") == 1;
            Thread.sleep(20);
        }
        assertTrue(sawOne);
        assertEquals(8, p.state);
        assertEquals(0, field("timeLeft"));
        for (int i = 0; i < 100 && field("lives") == 3; i++) d.frame();
        // one life less; back at the checkpoint with full health, the clock reset
        assertEquals(2, field("lives"));
        assertEquals(1, state());
        GameState w = GameScreen.world.world;
        assertEquals(w.checkpointX, p.x);
        assertEquals("camera reframed", 86, p.x - cameraX());
        assertEquals(0, p.state);
        assertEquals(p.maxHealth, p.health);
        // After a checkpoint the clock restarts at 133, not the stage's 200.
        assertEquals("the clock after a checkpoint", 133, field("timeLeft"));
    }

    /** With one life and one health point left, walks into the first enemy: the continue prompt (state 11). */
    private static void loseTheLastLife(GameDriver d) {
        // One life and one health point, so a single touch ends the last life.
        GameDriver.set(GameScreen.world, "lives", 1);
        player().health = 1;
        TutorialTest.walkTo(d, 215);
        for (int i = 0; i < 300 && state() == 1; i++) d.frame();
        assertEquals(11, state());
    }

    @Test
    public void losingTheLastLifeAsksToContinueAndYesReloadsTheStageWithThreeLives() {
        GameDriver d = TutorialTest.toPlay();
        loseTheLastLife(d);
        d.frames(10).press(-5);
        for (int i = 0; i < 200 && state() == 11; i++) d.frame();
        assertEquals(2, state());
        assertEquals(3, field("lives"));
        // the tutorial starts over: its story and opening scene again, then play at the start
        TutorialTest.runUntil(d, 5, 200);
        TutorialTest.story(d);
        TutorialTest.talkUntil(d, 1);
        assertEquals(1, state());
        assertEquals(86, player().x);
        assertEquals(player().maxHealth, player().health);
    }

    @Test
    public void continueNoSavesAndReturnsToTheMainMenuAndARestartFindsTheProgress() {
        GameDriver d = TutorialTest.toPlay();
        // a tip seen is progress that is saved
        TutorialTest.walkTo(d, 190);
        d.frames(45);
        assertTrue(TutorialTest.tips()[1]);
        loseTheLastLife(d);
        // RSK answers no; scene 2 is the main menu.
        d.frames(10).press(-7).frames(5);
        assertEquals(2, GameScreen.sceneId);
        // restart: the record store is kept
        new GameDriver().start();
        assertTrue(TutorialTest.tips()[1]);
        assertTrue("story seen", ((boolean[]) GameDriver.get(GameScreen.world, "storySeen"))[0]);
        assertEquals(3, field("lives"));
        assertTrue("still a first play", (Boolean) GameDriver.get(GameScreen.world, "firstPlay"));
    }

    private static boolean dialogShown() {
        return (Boolean) GameDriver.get(GameScreen.world, "dialogShown");
    }

    @Test
    public void suitMenuCursorWrapsAndPicksTransformOrExplainWhyNot() {
        GameDriver d = asWildman();
        Actor p = player();
        d.press(48);
        assertEquals(3, state());
        assertEquals(2, field("suitCursor"));
        d.press(-4);
        assertEquals("keys wait for the panel", 2, field("suitCursor"));
        d.frames(20);
        // sideways +-1, up/down +-3, wrapping over the 6 slots
        int[][] moves = {{-4, 3}, {-4, 4}, {-4, 5}, {-4, 0}, {-3, 5}, {-1, 2}, {-2, 5}, {-2, 2}};
        for (int[] m : moves) {
            d.press(m[0]);
            assertEquals(m[1], field("suitCursor"));
        }
        // the monkey (slot 3) is locked: dialog 21, the cursor goes back
        d.press(-4).press(-5);
        assertTrue(dialogShown());
        assertEquals(21, field("dialogId"));
        assertEquals(2, field("suitCursor"));
        d.press(-7);
        assertFalse(dialogShown());
        assertEquals(3, state());
        // the wildman is worn: dialog 22, which fire closes
        d.press(-5);
        assertEquals(22, field("dialogId"));
        d.press(-5);
        assertFalse(dialogShown());
        assertEquals(3, state());
        // RSK leaves
        d.press(-7);
        assertEquals(1, state());
        assertEquals(4, p.suit);
        // the normal suit (slot 0) is unlocked: the hero transforms and play goes on
        d.press(48).frames(20).press(-3).press(-3).press(-5);
        assertEquals(1, state());
        assertEquals(5, p.suit);
        // State 7 lasts while transforming; 10 frames later the hero stands in state 0.
        assertEquals(7, p.state);
        d.frames(10);
        assertEquals(0, p.state);
    }

    @Test
    public void pauseMenuTabsWrapOptionsOpenAndCloseQuitAsksFirstAndThePauseStopsTheClock() throws Exception {
        GameDriver d = TutorialTest.toPlay();
        d.press(-6);
        assertEquals(10, state());
        assertEquals(0, field("tabIndex"));
        int[][] moves = {{-4, 1}, {-4, 2}, {-4, 3}, {-4, 0}, {-3, 3}};
        for (int[] m : moves) {
            d.press(m[0]).frames(2);
            assertEquals(m[1], field("tabIndex"));
        }
        // achievements tab: the 20 entries scroll with held down/up
        d.press(-3).frames(2);
        assertEquals(2, field("tabIndex"));
        d.hold(-2, 3);
        // Scroll 92 is the upper limit: held up brings it back there and no further.
        assertTrue(field("achievementScroll") < 92);
        d.hold(-1, 10);
        assertEquals(92, field("achievementScroll"));
        d.press(-4).frames(2);
        // the clock stands still while paused
        long end = System.currentTimeMillis() + 1200;
        while (System.currentTimeMillis() < end) {
            d.frame();
            Thread.sleep(20);
        }
        // The stage starts at 200 seconds, so this proves 1.2 s of pause counted nothing.
        assertEquals(200, field("timeLeft"));
        // options tab: cursor wraps over help, settings, about, quit; each page opens and RSK returns to the menu
        GameScreen engine = (GameScreen) GameDriver.get(GameScreen.world, "engine");
        d.press(-1);
        assertEquals(3, field("menuCursor"));
        d.press(-2);
        assertEquals(0, field("menuCursor"));
        // Opens options 0 to 2 only; option 3 would quit.
        for (int option = 0; option < 3; option++) {
            d.press(-5).frames(2);
            assertTrue("page " + option + " open", engine.subScreenOpen);
            d.press(-7).frames(2);
            assertFalse("page " + option + " closed", engine.subScreenOpen);
            assertEquals(10, state());
            d.press(-2);
        }
        // RSK resumes play; the clock did not count the pause
        d.press(-7).frames(5);
        assertEquals(1, state());
        assertEquals(200, field("timeLeft"));
        // quit asks first (RSK keeps the game), then returns to the main menu
        d.press(-6).press(-3).frames(2);
        for (int i = 0; i < 3; i++) d.press(-2);
        assertEquals(3, field("menuCursor"));
        d.press(-5);
        assertTrue(dialogShown());
        d.press(-7);
        assertFalse(dialogShown());
        assertEquals(10, state());
        // The first fire on quit opens the question, the second confirms it.
        d.press(-5).press(-5).frames(5);
        assertEquals(2, GameScreen.sceneId);
    }
}
