package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.billing.SmsGateway;
import app.core.canvas.GameDriver;
import app.game.GameState;

/** The free tutorial (stage 0/0, map_1) from a first play: loading, scenes, tips, goal, tally, stage select. */
public class TutorialTest {
    static int state() {
        return GameDriver.getInt(GameScreen.world, "state");
    }

    static Actor player() {
        return (Actor) GameDriver.get(GameScreen.world, "player");
    }

    static int field(String name) {
        return GameDriver.getInt(GameScreen.world, name);
    }

    static boolean[] tips() {
        return ((GameState) GameDriver.get(GameScreen.world, "world")).hintShown;
    }

    /** Runs frames until the game state is s (at most n frames); returns the frames run. */
    static int runUntil(GameDriver d, int s, int n) {
        for (int i = 0; i < n; i++) {
            // Checked before each frame, so this returns 0 when the state is already s. It returns
            // n both when s is never reached and when it is reached only after the last frame.
            if (state() == s) return i;
            d.frame();
        }
        return n;
    }

    /** The story pages, sped up with a held key. */
    static void story(GameDriver d) {
        // Capped at 200 frames so a story that never ends cannot hang the test. The loop stops as
        // soon as the state leaves 5.
        for (int i = 0; i < 200 && state() == 5; i++) d.holdFrame(53);
        d.release(53);
    }

    /** Turns speech pages with 53 until the game state is s. */
    static void talkUntil(GameDriver d, int s) {
        // Capped at 600 frames. If s is never reached, the loop simply ends and the caller's
        // asserts fail.
        for (int i = 0; i < 600 && state() != s; i++) d.holdFrame(i % 2 == 0 ? 53 : 42);
        d.release(42);
    }

    /** A first start: splash, main menu "start", the first-play title; ends at the first frame of loading. */
    static GameDriver firstPlay() {
        GameDriver d = GameDriver.fresh().start().press(-5).frames(20).press(-5).frames(5).press(-5);
        return d;
    }

    /** From the first start into play, after the story and the opening scene (player at x 86). */
    static GameDriver toPlay() {
        GameDriver d = firstPlay();
        runUntil(d, 5, 100);
        story(d);
        talkUntil(d, 1);
        return d;
    }

    /** Walks right, jumping (51) whenever the hero is stuck, until x >= target, the goal pose, or play is left. */
    static void walkTo(GameDriver d, int target) {
        // lastX starts at -1, so the first frame counts as movement unless x is -1.
        int lastX = -1, stuck = 0;
        // Stops on reaching target, on leaving play (a scene or the tally), on goal pose 10, or
        // after 800 frames.
        for (int i = 0; i < 800 && state() == 1 && player().x < target && player().state != 10; i++) {
            int x = player().x;
            stuck = x == lastX ? stuck + 1 : 0;
            lastX = x;
            // After three frames at the same x, let go of -4 and jump. The counter restarts so the
            // jump gets frames to clear the obstacle.
            if (stuck > 2) {
                d.release(-4).press(51);
                stuck = 0;
            } else {
                d.holdFrame(-4);
            }
        }
        // Releases -4 so the next step starts with no key held.
        d.release(-4);
    }

    /** From play at the start: past the tips, through the hint scene, up to the wildman scene (state 6). */
    static void toWildmanScene(GameDriver d) {
        // The first walk stops where the hint scene leaves play. The second walk ends at the
        // wildman scene.
        walkTo(d, 2000);
        talkUntil(d, 1);
        walkTo(d, 2000);
    }

    /** In the wildman scene: speech until the suit menu opens (48), wildman picked; ends back in play. */
    static void pickWildman(GameDriver d) {
        for (int i = 0; i < 100 && state() != 3; i++) d.press(53).press(48);
        // These are the same keys the tip test uses to move the cursor to the wildman and confirm
        // it.
        d.frames(20).press(-4).frames(3).press(-4).frames(3).press(-5);
        talkUntil(d, 1);
    }

    @Test
    public void firstPlayLoadsWithTheChaseThenStoryOpeningSceneAndPlay() {
        GameDriver d = firstPlay();
        assertEquals(2, state());
        // the chase runs on the loading counter; the bar is drawn from its left end (64, 170)
        int frames = 0;
        boolean barDrawn = false, heroRunsBack = false;
        while (state() == 2 && frames < 100) {
            d.frame();
            frames++;
            barDrawn |= lit(d, 64, 170, 100, 10);
            // The state is read again after the frame, so introFrame only counts while loading is
            // still running.
            heroRunsBack |= state() == 2 && field("introFrame") >= 24;
        }
        assertTrue(barDrawn);
        assertTrue(heroRunsBack);
        assertTrue(field("introFrame") > 50);
        assertEquals(5, state());
        story(d);
        assertEquals(6, state());
        assertEquals(0, field("cutsceneId"));
        talkUntil(d, 1);
        assertEquals(1, state());
        assertTrue("story and opening seen", ((boolean[]) GameDriver.get(GameScreen.world, "storySeen"))[0]);
        assertEquals(86, player().x);
        assertEquals(3, field("lives"));
        assertEquals(200, field("timeLeft"));
    }

    /** Whether any pixel of the screen area is not black. */
    static boolean lit(GameDriver d, int x, int y, int w, int h) {
        int[] px = new int[w * h];
        d.screen.getRGB(px, 0, w, x, y, w, h);
        // Alpha is masked off, so an opaque black pixel counts as unlit.
        for (int p : px) if ((p & 0xFFFFFF) != 0) return true;
        return false;
    }

    @Test
    public void tipsShowOnceThenHintAndWildmanScenesWhereOnlyTheWildmanIsAccepted() {
        GameDriver d = toPlay();
        // the jump tip shows at x 180 for 40 frames, is marked, and does not come back
        walkTo(d, 190);
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "tipJump"));
        d.frames(45);
        assertTrue(tips()[1]);
        assertFalse((Boolean) GameDriver.get(GameScreen.world, "tipJump"));
        d.frames(5);
        assertFalse((Boolean) GameDriver.get(GameScreen.world, "tipJump"));
        // then the hint scene at x 456
        walkTo(d, 2000);
        assertEquals(6, state());
        assertEquals(1, field("cutsceneId"));
        talkUntil(d, 1);
        assertTrue(tips()[10]);
        walkTo(d, 2000);
        // the attack (x 300) and climb (x 580) tips were shown and marked on the way
        assertTrue(tips()[2]);
        assertTrue(tips()[3]);
        // the wildman scene: speech, then 48 opens the suit menu
        assertEquals(6, state());
        assertEquals(2, field("cutsceneId"));
        for (int i = 0; i < 100 && state() != 3; i++) d.press(53).press(48);
        assertEquals(3, state());
        d.frames(20);
        // the normal suit is refused with dialog 17; the cursor then moves to the wildman
        d.press(-5);
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "dialogShown"));
        assertEquals(17, field("dialogId"));
        d.press(-7).press(-4).frames(3).press(-4).frames(3).press(-5);
        assertEquals(6, state());
        assertEquals(4, player().suit);
        talkUntil(d, 1);
        assertEquals(4, player().suit);
        assertTrue("wildman unlocked", ((boolean[]) GameDriver.get(GameScreen.world, "suitUnlocked"))[4]);
    }

    @Test
    public void goalLeadsToTallyRankExtraLifeAndStageSelect() {
        GameDriver d = toPlay();
        toWildmanScene(d);
        pickWildman(d);
        walkTo(d, 1900);
        int before = field("score");
        // the map end: goal pose, time left x 100 added to the score
        walkTo(d, 5000);
        assertEquals(10, player().state);
        int score = field("score");
        // For example, 150 frames of time left adds 15000 to the score.
        assertEquals(before + field("timeLeft") * 100, score);
        // then the clear banner, and the tally
        for (int i = 0; i < 100 && state() == 1; i++) d.frame();
        assertEquals(9, state());
        // the tally runs its phases; keys count only at phase 10 (panel leaves) and from 13 on
        for (int i = 0; i < 300 && field("endingPhase") < 10; i++) d.frame();
        // The 20 extra frames show the phase stays put without a key.
        d.frames(20);
        assertEquals("waits for a key", 10, field("endingPhase"));
        d.press(-5);
        for (int i = 0; i < 300 && field("endingPhase") < 13; i++) d.frame();
        d.frames(20);
        assertEquals("waits for a key", 13, field("endingPhase"));
        assertEquals(score, field("score"));
        d.press(-5).frames(10);
        assertEquals(14, field("endingPhase"));
        d.press(-5);
        // the tally moved the score into the total, +1 life per 20000 points; rank 3 for a clear without deaths
        assertEquals(score, field("totalScore"));
        // Integer division: a score of 12345 gives 123 coins.
        assertEquals("coins", score / 100, field("coins"));
        // 3 + 1 holds only when the tally awards exactly one life, i.e. the score is at least
        // 20000 and below 40000.
        assertEquals(4, field("lives"));
        assertEquals(3, field("lastRank"));
        assertEquals(2, state());
        assertEquals(1, field("loadMode"));
        runUntil(d, 4, 100);
        assertEquals(4, state());
        // the tutorial is marked done; stage select opens with the result text
        assertFalse(((GameState) GameDriver.get(GameScreen.world, "world")).tutorial);
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "tutorialDone"));
        assertFalse("first play over", (Boolean) GameDriver.get(GameScreen.world, "firstPlay"));
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "textShown"));
        stageSelectRingAndPicker(d);
    }

    /** In stage select the result text closes, the ring turns, the picker opens, its level moves and wraps, RSK closes it. */
    private static void stageSelectRingAndPicker(GameDriver d) {
        // the result text closes on the held right soft key, also when it is only tapped between frames
        d.tap(-7);
        assertFalse((Boolean) GameDriver.get(GameScreen.world, "textShown"));
        int world = field("worldIndex");
        d.press(-4).frames(20);
        assertTrue(world != field("worldIndex"));
        d.press(-3).frames(20);
        assertEquals(world, field("worldIndex"));
        // the picker sits behind the activation: activate through the dialog the confirm opens
        d.press(-5);
        assertFalse((Boolean) GameDriver.get(GameScreen.world, "levelPicking"));
        // From here on, every send answers "sent", so the activation counts as paid.
        SmsGateway.setSentForTest(true);
        d.press(-5).press(-5);
        assertTrue(GameScreen.musicEnabled);
        d.press(-5).frames(10);
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "levelPicking"));
        // With level 0 as the start, -3 wraps to 4 and -4 wraps back to 0.
        d.press(-3);
        assertEquals(4, field("stageIndex"));
        d.press(-4);
        assertEquals(0, field("stageIndex"));
        d.press(-2);
        assertEquals(2, field("stageIndex"));
        // level 2 of world 0 is still locked: confirming it does nothing
        d.press(-5).frames(2);
        assertEquals(4, state());
        assertTrue((Boolean) GameDriver.get(GameScreen.world, "levelPicking"));
        // The first -7 only closes the picker. The second leaves stage select for scene 2.
        d.press(-7);
        assertFalse((Boolean) GameDriver.get(GameScreen.world, "levelPicking"));
        assertEquals(4, state());
        d.press(-7).frames(5);
        assertEquals(2, GameScreen.sceneId);
    }
}
