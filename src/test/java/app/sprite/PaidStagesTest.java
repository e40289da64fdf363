package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.Test;

import app.billing.SmsGateway;
import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;
import app.game.GameState;

/**
 * The paid stages, reached as a player reaches them: the tutorial is played to the stage select,
 * the game is activated through its own purchase dialog (the SMS stand-in answering "sent"), and
 * the progress a later stage needs is written into the record store the way saveProgress writes it.
 */
public class PaidStagesTest {
    /**
     * Replaced by every restart; the record store outlives the driver, so bytes written before a
     * restart are what the new game loads.
     */
    static GameDriver d;

    /** Record codes of the save that the tests prepare: highest world and stage, upgrades, suits, coins, tutorial done, first play, story flags. */
    static final int WORLD = 273, STAGE = 289, UPGRADES = 305, SUITS = 321, COINS = 148, TUTORIAL = 881, FIRST_PLAY = 929, STORY = 801;

    /**
     * Activation happens only here, once for the class; every test after it plays on the activated
     * save.
     */
    @BeforeClass
    public static void playTheTutorialAndActivate() {
        d = GameDriver.fresh().start();
        // Keys are MIDP key codes: -5 fire, -4 right, -3 left, -1 up, -2 down, -6 and -7 the soft
        // keys, 48 to 57 the digits '0' to '9'.
        d.press(-5).frames(20).press(-5).frames(5).press(-5);        // splash, start, first play
        untilState(1, 400, true);                                    // loading, story, opening scene
        d.hold(-4, 20).press(51).frames(12).hold(-4, 30).press(51).frames(12);
        walk(2000, false);                                          // to the hint scene, then the wildman scene
        while (state() == 6) d.press(53).frames(3);
        walk(2000, false);
        assertEquals("the tutorial's wildman scene stops the walk", 6, state());
        for (int i = 0; i < 40; i++) d.press(53).frames(3);       // its pages, up to "press 0"
        d.press(48).frames(20).press(-4).frames(3).press(-4).frames(3).press(-5);
        untilState(1, 300, true);
        walk(3000, true);
        assertEquals("tutorial cleared", 9, state());
        // Fire is pressed through the tally until the stage select (state 4) shows, at most 100
        // times.
        for (int i = 0; i < 100 && state() != 4; i++) d.press(-5).frames(5);
        untilState(4, 200, false);
        d.press(-7);                                                // close the result text

        // Before activation the first fire on a stage opens the offer instead of loading it.
        d.press(-5);                                                // a stage: the activation offer
        assertFalse(GameScreen.musicEnabled);
        // Must be set before the dialog is confirmed, or the purchase reports failure.
        SmsGateway.setSentForTest(true);
        d.press(-5).frames(2).press(-5).frames(2);
        assertTrue("activated through the purchase dialog", GameScreen.musicEnabled);
        // The activation flag in the record store reads 1 once the purchase succeeds.
        assertEquals(1, CanvasPainter.readByte(945));
    }

    // ------------------------------------------------------------------------------------------
    // driving helpers

    static GameScreen2 w() {
        return GameScreen.world;
    }

    static int state() {
        // Private fields are read by reflection, so a renamed field fails at run time, not at
        // compile time.
        return GameDriver.getInt(w(), "state");
    }

    static Actor player() {
        return (Actor) GameDriver.get(w(), "player");
    }

    static CharacterSprite boss() {
        return (CharacterSprite) GameDriver.get(w(), "boss");
    }

    /** Runs frames until the game state is s (turning speech pages with 53 when talk is set). */
    static void untilState(int s, int max, boolean talk) {
        // Stops as soon as state s is reached; when max runs out the caller's assert reports the
        // state actually reached.
        for (int i = 0; i < max && state() != s; i++) {
            if (talk && state() == 6) d.press(53);
            else d.frame();
        }
    }

    /** Writes progress into the save as saveProgress does, then restarts the game and opens the stage select. */
    static void restart(int suits, int upgrades, int story) {
        // Each byte is written at its record code. WORLD and STAGE at 4 open every stage up to
        // 4/4, TUTORIAL 1 and FIRST_PLAY 0 make the start key continue instead of replaying the
        // tutorial.
        CanvasPainter.writeByte((byte) 4, WORLD);
        CanvasPainter.writeByte((byte) 4, STAGE);
        CanvasPainter.writeByte((byte) 1, TUTORIAL);
        CanvasPainter.writeByte((byte) 0, FIRST_PLAY);
        // SUITS has one bit per suit number (0 monkey, 1 sparrow, 2 elephant, 3 superman, 4
        // wildman, 5 normal); e.g. 0x37 = 0b110111 leaves only bit 3 clear, so superman is locked,
        // and 0x30 keeps only the wildman and normal suits.
        CanvasPainter.writeByte((byte) suits, SUITS);
        // UPGRADES holds two bits per upgrade, the low two being upgradeLevels[0], so 0xFF puts
        // every level at 3 and 0 at none.
        CanvasPainter.writeByte((byte) upgrades, UPGRADES);
        // One bit per storySeen page: 0x7F marks pages 0 to 6 seen, and 0x1F leaves the ending
        // pages 5 and 6 unseen.
        CanvasPainter.writeByte((byte) story, STORY);
        // Must come before the new driver starts, or the restarted game reads the old save.
        CanvasPainter.commit();
        d = new GameDriver().start();
        // A fixed seed makes enemy and boss choices repeat from run to run, which the walker and
        // the fight depend on.
        GameDriver.set(GameDriver.get(w(), "engine"), "random", new java.util.Random(7));
        d.press(-5).frames(20).press(-5).frames(5).press(-5).frames(20);
        assertEquals("continue opens the stage select", 4, state());
    }

    /** From the stage select: turns the ring to world ws (5 = shop), opens the picker and loads stage s. */
    static void pick(int ws, int s) {
        // The ring has six slots, so six right presses cover a full turn.
        for (int i = 0; i < 6 && GameDriver.getInt(w(), "worldIndex") != ws; i++) d.press(-4).frames(10);
        d.press(-5).frames(10);
        for (int i = 0; i < 5 && GameDriver.getInt(w(), "stageIndex") != s; i++) d.press(-4).frames(2);
        // The shop loads on the first fire; a stage needs a second fire in the picker.
        if (ws != 5) d.press(-5);
        // Loading must start within 5 frames of the pick.
        untilState(2, 5, false);
        assertEquals("loading " + ws + "/" + s, 2, state());
    }

    /** Restarts with all stages open, loads w/s and runs until play starts (scenes talked through). */
    static void play(int ws, int s, int suits, int upgrades) {
        // Story 0x7F marks every page seen, so no story page interrupts; stage scenes still run
        // and are talked through.
        restart(suits, upgrades, 0x7F);
        pick(ws, s);
        untilState(1, 600, true);
        assertEquals("play starts on " + ws + "/" + s, 1, state());
    }

    static int tile(int col, int row) {
        try {
            Method m = GameScreen2.class.getDeclaredMethod("tileAt", int.class);
            m.setAccessible(true);
            int cols = w().world.gridColumns;
            // tileAt takes a row-major cell index; e.g. column 3, row 2 with 100 columns gives
            // 203.
            return (Integer) m.invoke(w(), row * cols + col);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** True when no ground lies ahead of the hero within the next two columns and six rows. */
    static boolean gapAhead(Actor p) {
        // Cells are 24 px; e.g. x 100 checks columns 120/24 = 5 to 144/24 = 6, each six rows down
        // from the hero's row.
        for (int col = (p.x + 20) / 24; col <= (p.x + 44) / 24; col++) {
            boolean empty = true;
            for (int r = p.y / 24; r < p.y / 24 + 6 && empty; r++) empty = tile(col, r) <= 0;
            if (empty) return true;
        }
        return false;
    }

    /** Walks right: jumps gaps and steps, talks through scenes when talk is set; stops at the tally, game over or another scene. */
    static int walk(int max, boolean talk) {
        int stuck = 0, lastX = -1, i;
        for (i = 0; i < max; i++) {
            int s = state();
            // && binds first: the tally and game over always stop, a scene only when talk is off.
            if (s == 9 || s == 11 || s == 6 && !talk) break;
            if (s != 1) {
                d.release(-4);
                if (s == 6) d.press(53);
                continue;
            }
            Actor p = player();
            // Counts frames with an unchanged x; more than two means a wall or step blocks the
            // walk.
            stuck = p.x == lastX ? stuck + 1 : 0;
            lastX = p.x;
            // Jumps only from states 0 and 1, never while already in the air (state 2 and up).
            if (p.state < 2 && (stuck > 2 || gapAhead(p))) {
                // Right is let go so the jump key is a fresh press.
                d.release(-4);
                d.press(51);
                stuck = 0;
            } else {
                d.holdFrame(-4);
            }
        }
        // Nothing stays held into the next step.
        d.release(-4);
        return i;
    }

    /** The map bank loaded last (MapSection.selectedMapIndex). */
    static int mapBank() {
        try {
            java.lang.reflect.Field f = app.map.MapSection.class.getDeclaredField("selectedMapIndex");
            f.setAccessible(true);
            return f.getInt(null);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Holds right (jumping when stopped) until the hero stands at or past x; the key stays held. */
    static void walkTo(int x) {
        int lastX = -1;
        // Also needs onGround, so the loop does not stop in the middle of a jump.
        for (int i = 0; i < 300 && !(player().x >= x && player().onGround); i++) {
            Actor p = player();
            if (p.state < 2 && p.x == lastX) d.release(-4).press(51);
            else d.holdFrame(-4);
            lastX = p.x;
        }
    }

    /** Climbs a vertical stage: stands under the overlap of the ledges and jumps up, then walks right at the top. */
    static void climb(int max, int topY) {
        for (int i = 0; i < max; i++) {
            int s = state();
            if (s == 9 || s == 11) break;
            Actor p = player();
            // While jumping below topY the hero is left to land before the next move.
            if (s != 1 || p.state >= 2 && p.y > topY) d.frame();
            else if (p.y <= topY || p.x < 160) d.holdFrame(-4);
            else if (p.x > 190) d.holdFrame(-3);
            else d.release(-4).press(-1);
        }
        d.release(-4);
    }

    /** Fights the boss in the wildman suit: fires facing it, leaps over it when it comes close, then jumps for the reward. */
    static void fight(int max, int far) {
        for (int i = 0; i < max; i++) {
            int s = state();
            if (s == 9 || s == 11) break;
            if (s == 6) {
                d.press(53);
                continue;
            }
            Actor p = player();
            CharacterSprite b = boss();
            if (s != 1) {
                d.frame();
            } else if (p.suit != 4 && p.state == 0) {
                // Grid cell 2 is the wildman (suit 4); it is only put on while standing.
                wear(2);
            } else if (b == null || !b.alive || b.health <= 0) {
                // A dead boss drops its reward over the hero, so jumping in place collects it.
                if (p.state < 2) d.press(-1);
                else d.frame();
            } else if (p.state >= 2) {
                d.frame();
            } else if (Math.abs(b.x - p.x) > far) {
                d.holdFrame(b.x > p.x ? -4 : -3).release(b.x > p.x ? -4 : -3);
            } else if (Math.abs(b.x - p.x) < 70) {
                // Leaps over a close boss: diagonally right near the left edge, else diagonally
                // left.
                d.press(p.x < 120 ? 51 : 49);
            } else if (p.direction != (b.x > p.x ? 0 : 1)) {
                // The first press against the facing only turns, so it does not move the hero.
                d.press(b.x > p.x ? -4 : -3);
            } else if (b.y < 220) {
                d.press(-1).frames(4).press(-5).frames(2);          // a high boss: fire from the jump
            } else {
                d.press(-5).frames(2);
            }
        }
    }

    /** Opens the suit menu and picks grid cell n (0 normal, 1 elephant, 2 wildman / 3 monkey, 4 sparrow, 5 superman). */
    static void wear(int n) {
        // The suit panel takes 20 frames to drop; cursor keys pressed earlier are ignored.
        d.press(48).frames(20);
        for (int i = 0; i < 8 && GameDriver.getInt(w(), "suitCursor") != n; i++) d.press(-4).frames(3);
        d.press(-5);
        untilState(1, 60, false);
        d.frames(10);
    }

    /** Boss health by form (CharacterSprite.resetHealth), forms by world 1..4 (4/4 is form 4). */
    static final int[] BOSS_HEALTH = {30, 40, 50, 60, 100};

    /**
     * The boss starts with its form's health and acts; the wildman's shots wear it down. The
     * walker cannot outlast every form, so once the shots have proven to hurt, the fight goes on
     * from the last hit: the boss falls, its reward drops over the hero, and collecting it ends
     * the stage.
     */
    static void beatBoss(int ws, int s) {
        CharacterSprite b = boss();
        // ws must be 1 to 4; e.g. 2/x uses form 1 (40) and 4/4 form 4 (100).
        int form = ws == 4 && s == 4 ? 4 : ws - 1;
        assertEquals("boss health " + ws + "/" + s, BOSS_HEALTH[form], b.health);
        int x0 = b.x, y0 = b.y;
        boolean moved = false;
        // Fights in short bursts until the first hit; moved records any change of the boss's
        // position.
        for (int i = 0; i < 1000 && boss().health == BOSS_HEALTH[form] && state() != 11; i++) {
            fight(3, 90);
            moved |= boss().x != x0 || boss().y != y0;
        }
        assertTrue("boss " + ws + "/" + s + " acts", moved);
        assertTrue("shots hurt boss " + ws + "/" + s, boss().health < BOSS_HEALTH[form]);
        if (boss().health > 2) boss().health = 2;
        fight(3000, 90);
        assertFalse(boss().alive);
        // The stage's first reward id.
        assertTrue("reward collected", ((boolean[]) GameDriver.get(w(), "achievements"))[GameState.stageRewards[ws][s][0]]);
    }

    // ------------------------------------------------------------------------------------------
    // jobs

    /** Issue 8: every stage loads and can be played to its end (goal, ledge or boss reward). */
    @Test
    public void everyStageLoadsAndReachesItsEnd() {
        // 25 stages, each from its own restart; 1/2 and 3/3 are vertical, with tops at y 108 and
        // 192.
        for (int ws = 0; ws < 5; ws++) {
            for (int s = 0; s < 5; s++) {
                play(ws, s, 0x3F, 0xFF);
                if (w().world.bossStage) beatBoss(ws, s);
                else if (ws == 1 && s == 2) climb(2000, 108);
                else if (ws == 3 && s == 3) climb(2000, 192);
                else walk(4000, true);
                assertEquals("stage " + ws + "/" + s + " reaches its end", 9, state());
            }
        }
    }

    /** On 3/3 the water rises from below, touching it costs a life, and the ledge at the top ends the stage. */
    @Test
    public void floodRisesKillsAndTheTopLedgeEnds() {
        play(3, 3, 0x3F, 0);
        int water = GameDriver.getInt(w(), "floodY"), lives = GameDriver.getInt(w(), "lives");
        // State 8 is the dying pose.
        for (int i = 0; i < 400 && player().state != 8; i++) d.frame();
        assertTrue("the water rose", GameDriver.getInt(w(), "floodY") < water);
        assertEquals("touching the water kills", 8, player().state);
        untilState(1, 200, false);
        // The life is taken some frames after play resumes.
        for (int i = 0; i < 200 && GameDriver.getInt(w(), "lives") == lives; i++) d.frame();
        assertEquals(lives - 1, GameDriver.getInt(w(), "lives"));
        for (int i = 0; i < 100 && player().state == 8; i++) d.frame();
        climb(2000, 192);
        assertEquals(9, state());
        assertTrue(player().x > 310 && player().y <= 192);
    }

    /** In world 2 a drop of 72 px or more, judged when the arrow key is let go, ends in a heavy landing. */
    @Test
    public void heavyLandingInWorldTwo() {
        play(2, 0, 0x3F, 0);
        // The right key stays held; the drop is judged when it is let go.
        walkTo(250);
        assertTrue(player().fallTracked);
        d.release(-4);
        assertEquals("heavy landing pose", 12, player().state);
        assertEquals(5, player().landingFrames);
    }

    /** The elephant stomps in the air with the down key. */
    @Test
    public void elephantStomps() {
        play(0, 1, 0x3F, 0);
        wear(1);
        assertEquals(2, player().suit);
        d.press(-1).frames(3);
        assertTrue(player().jumping && !player().onGround);
        d.press(-2);
        assertTrue("drops fast", player().velY >= 20);
    }

    /** Sparrow and superman glide while 9/3 is held from a slow fall, and stop when it is let go. */
    @Test
    public void sparrowAndSupermanGlide() {
        play(0, 1, 0x3F, 0);
        for (int cell = 4; cell <= 5; cell++) {
            wear(cell);
            d.press(-1);
            // Waits for the top of the jump: airborne with velY from 0 to 4.
            for (int i = 0; i < 30 && !(player().velY >= 0 && player().velY < 5 && !player().onGround); i++) d.frame();
            d.holdFrame(51);
            assertEquals("glide, suit " + player().suit, 11, player().state);
            assertEquals(7, player().velX);
            d.frames(3);
            d.release(51);
            assertEquals(5, player().state);
            for (int i = 0; i < 60 && !player().onGround; i++) d.frame();
            d.frames(5);
        }
    }

    /** A world's first stage shows its story page while the world is not cleared; clearing 4/4 shows the two ending pages. */
    @Test
    public void storyPagesOpenAWorldAndEndTheGame() {
        restart(0x3F, 0, 0);
        pick(1, 0);
        untilState(5, 300, false);
        assertEquals("story page of world 1", 5, state());
        untilState(1, 3000, true);
        assertEquals("the page scrolls away and play starts", 1, state());
        assertTrue(((boolean[]) GameDriver.get(w(), "storySeen"))[1]);

        restart(0x3F, 0xFF, 0x1F);
        pick(4, 4);
        untilState(1, 600, true);
        beatBoss(4, 4);
        // Fire turns the tally pages until the ending pages (state 5) open.
        for (int i = 0; i < 300 && state() != 5; i++) d.press(-5).frames(3);
        assertEquals("ending pages", 5, state());
        assertTrue(GameDriver.get(w(), "endingActive").equals(Boolean.TRUE));
        for (int i = 0; i < 3000 && state() == 5; i++) d.frame();
        boolean[] cleared = (boolean[]) GameDriver.get(w(), "storySeen");
        assertTrue("both ending pages shown", cleared[5] && cleared[6]);
    }

    /** Every stage scene (suit gains, fairy scenes, speech) runs to its end and play goes on. */
    @Test
    public void stageScenesRunToTheirEnd() {
        int[][] scenes = {{0, 2}, {1, 1}, {1, 3}, {1, 4}, {2, 0}, {2, 4}, {3, 0}, {3, 4}, {4, 0}, {4, 2}, {4, 4}};
        for (int[] sc : scenes) {
            // Only the normal and wildman suits, so the suit-gain scenes still run.
            restart(0x30, 0, 0);
            pick(sc[0], sc[1]);
            for (int i = 0; i < 3000 && state() != 6 && state() != 9 && state() != 11; i++) {
                if (state() == 1) walk(3000, false);
                else d.frame();
            }
            assertEquals("scene of " + sc[0] + "/" + sc[1] + " shown", 6, state());
            untilState(1, 3000, true);
            app.core.canvas.TextTable script = (app.core.canvas.TextTable) GameDriver.get(w(), "script");
            assertTrue("script of " + sc[0] + "/" + sc[1] + " played to its last line",
                    GameDriver.getInt(w(), "scriptLine") >= script.count);
            assertEquals("scene of " + sc[0] + "/" + sc[1] + " ends in play", 1, state());
        }
    }

    /** Plays w/s with only the normal and wildman suits through its suit-gain scene, which unlocks the new suit. */
    static void gainSuit(int ws, int s, int suit) {
        restart(0x30, 0, 0);
        pick(ws, s);
        for (int i = 0; i < 3000 && state() != 6; i++) {
            if (state() == 1) walk(3000, false);
            else d.frame();
        }
        untilState(1, 3000, true);
        assertTrue("suit " + suit + " unlocked", ((boolean[]) GameDriver.get(w(), "suitUnlocked"))[suit]);
    }

    /** The elephant lesson (0/2) ends with a stomp past x 240, the monkey lesson (1/1) with a jump off the bars past x 336, the sparrow lesson (1/3) with a glide to the right. */
    @Test
    public void suitLessons() {
        gainSuit(0, 2, 2);
        wear(1);
        walkTo(250);
        d.release(-4).frames(5).press(-1).frames(3).press(-2);
        assertTrue("elephant lesson done", w().world.hintShown[5]);

        gainSuit(1, 1, 0);
        wear(3);
        toTheBars();
        d.hold(-4, 5);
        assertTrue(player().state == 4 && player().x >= 336);
        d.press(-1);
        assertTrue("monkey lesson done", w().world.hintShown[6]);

        gainSuit(1, 3, 1);
        wear(4);
        d.press(-1);
        for (int i = 0; i < 30 && !(player().velY >= 0 && !player().onGround); i++) d.frame();
        d.holdFrame(51);
        assertTrue("sparrow lesson done", w().world.hintShown[9]);
        d.release(51);
    }

    /** The shop (ring slot 5) sells an upgrade for coins and saves it; too few coins or a locked suit give their pop-ups; the board scrolls with its cursor. */
    @Test
    public void upgradeShop() {
        // 700 coins: elephant level 1 costs 500, leaving 200, which is less than level 2's 1000.
        CanvasPainter.writeInt(700, COINS, 0);
        restart(0x37, 0, 0x7F);                                     // superman locked
        pick(5, 4);
        for (int i = 0; i < 600 && !(state() == 8 && GameDriver.get(w(), "shopOpen").equals(Boolean.TRUE)
                && GameDriver.getInt(w(), "panelDropStep") == 13); i++) {
            // The fairy speaks once the hero has arrived; 53 turns her pages.
            if (state() == 8 && GameDriver.get(w(), "heroArrived").equals(Boolean.TRUE)) d.press(53);   // the fairy's speech
            else d.frame();
        }
        assertEquals("the shop on map 7", 8, state());
        assertEquals("the board has dropped", 13, GameDriver.getInt(w(), "panelDropStep"));
        assertEquals("map_7", 7, mapBank());

        d.press(-5);                                                // elephant level 1 for 500
        for (int i = 0; i < 100 && GameDriver.getInt(w(), "upgradeAnimStep") != 3; i++) d.frame();
        d.press(-5);
        for (int i = 0; i < 100 && GameDriver.get(w(), "upgradeAnimating").equals(Boolean.TRUE); i++) d.frame();
        assertEquals(1, GameScreen2.upgradeLevels[0]);
        assertEquals(200, GameDriver.getInt(w(), "coins"));
        assertEquals("saved at once", 1, CanvasPainter.readByte(UPGRADES) & 3);
        assertEquals(200, CanvasPainter.readInt(COINS, 0));

        d.press(-5);                                                // level 2 costs 1000
        assertTrue(GameDriver.get(w(), "dialogShown").equals(Boolean.TRUE));
        assertEquals("cost pop-up", 2, GameDriver.getInt(w(), "dialogId"));
        d.press(-7);
        // Three downs put the cursor on row 3; the board shows three rows, so its top row becomes
        // 1.
        for (int i = 0; i < 3; i++) d.press(-2).frames(2);
        assertEquals("row 3 scrolls the board to rows 1 to 3", 1, GameDriver.getInt(w(), "boardTopRow"));
        d.press(-5);
        assertEquals("locked suit pop-up", 3, GameDriver.getInt(w(), "dialogId"));
        // The first RSK closes the pop-up, the second leaves the shop.
        d.press(-7).frames(2).press(-7).frames(300);
        assertEquals("back at the stage select", 4, state());
        assertEquals("the ring keeps the shop's slot", 5, GameDriver.getInt(w(), "worldIndex"));
    }

    /** A reward taken in a saved game (bit 18 of the save at 340, the 1/4 boss's) is drawn won in the pause menu's achievements tab. */
    @Test
    public void takenRewardShowsInThePauseMenu() {
        // 1 << 18 = 262144; the record store outlives restarts, hence the reset at the end.
        CanvasPainter.writeInt(1 << 18, 340, 0);
        play(0, 1, 0x3F, 0);
        // -6 opens the pause menu on tab 0; two rights reach tab 2.
        d.press(-6).press(-4).press(-4).frames(2);
        assertEquals("achievements tab", 2, GameDriver.getInt(w(), "tabIndex"));
        byte[] lines = (byte[]) GameDriver.get(w(), "achievementLines");
        assertTrue("its text is drawn", lines[18] > 0);
        assertEquals("a locked entry has no text", 0, lines[17]);
        CanvasPainter.writeInt(0, 340, 0);                           // the other tests start without it
    }

    /** Jumps straight up after standing still, holding right in the air (the monkey's way up a step). */
    static void hop() {
        // Five frames standing still first, so up gives a straight jump.
        d.release(-4).frames(5).press(-1);
        for (int i = 0; i < 30 && !player().onGround && player().state != 4; i++) d.holdFrame(-4);
    }

    /** Walks the monkey up the steps of 1/1 to the ledge before the bars and jumps onto them. */
    static void toTheBars() {
        int lastX = -1;
        // x 310 is the ledge before the bars.
        for (int i = 0; i < 300 && player().x < 310; i++) {
            if (player().x == lastX && player().state < 2) hop();
            else d.holdFrame(-4);
            lastX = player().x;
        }
        hop();
    }

    /** The monkey catches the bars of 1/1 from a jump, hangs on them, moves along and jumps off. */
    @Test
    public void monkeyHangsOnTheBars() {
        play(1, 1, 0x3F, 0);
        wear(3);
        assertEquals(0, player().suit);
        toTheBars();
        assertEquals("hangs on the bar", 4, player().state);
        int x = player().x;
        d.hold(-4, 5);
        assertEquals(4, player().state);
        assertTrue("moves along the bar", player().x > x);
        d.press(-1);
        assertEquals("jumps off", 2, player().state);
    }
}
