package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

import app.billing.SmsGateway;
import app.core.canvas.GameDriver;

/** The activation gate: the stage select of an unpaid game loads nothing; two sent messages unlock it for good. */
public class PurchaseTest {
    /**
     * Reads the game state from the world object by field name, so a renamed field fails here
     * rather than in an assertion.
     */
    static int state() {
        return GameDriver.getInt(GameScreen.world, "state");
    }

    static boolean flag(Object owner, String name) {
        return ((Boolean) GameDriver.get(owner, name)).booleanValue();
    }

    /** Runs frames until the game state is s, at most n frames. */
    static GameDriver runUntil(GameDriver d, int s, int n) {
        // The bound n keeps a stalled game from hanging the test; the caller's later assertion
        // then fails instead.
        for (int i = 0; i < n && state() != s; i++) d.frame();
        return d;
    }

    /** Turns speech pages (53) until the game state is s. */
    static GameDriver talkUntil(GameDriver d, int s) {
        // Capped at 300 presses for the same reason: a scene that never ends fails an assertion
        // instead of looping.
        for (int i = 0; i < 300 && state() != s; i++) d.press(53);
        return d;
    }

    /** Holds right for at most n frames, jumping up-right where the hero is stopped; ends when the state is no longer 1. */
    static GameDriver walkRight(GameDriver d, int n) {
        int lastX = -1, stuck = 0;
        for (int i = 0; i < n && state() == 1; i++) {
            int x = ((Actor) GameDriver.get(GameScreen.world, "player")).x;
            // stuck counts consecutive frames with x unchanged; any movement resets it to 0.
            stuck = x == lastX ? stuck + 1 : 0;
            lastX = x;
            // Three unchanged frames in a row mean a wall or step. Right is released first so the
            // 51 press starts a jump on its own, and 10 frames leave time to land before walking
            // resumes.
            if (stuck > 2) {
                d.release(-4).press(51).frames(10);
                stuck = 0;
            } else {
                d.holdFrame(-4);
            }
        }
        // Right is released on every exit, so the next step never starts with it still held.
        return d.release(-4);
    }

    /**
     * A first start without activation, played through the tutorial (0/0) to its goal and tally;
     * ends on the stage select (state 4) with the result text closed.
     */
    static GameDriver clearTutorial() {
        GameDriver d = GameDriver.fresh().start();
        ((GameScreen) GameDriver.get(GameScreen.world, "engine")).random = new Random(1);
        // The same opening keys as RulesTest.toPlay: through the splash, the main menu and the
        // first-play title into the tutorial's load.
        d.press(-5).frames(20).press(-5).frames(5).press(-5);
        for (int i = 0; i < 400 && state() != 6; i++) d.holdFrame(53); // the story page scrolls faster
        d.release(53);
        talkUntil(d, 1);
        walkRight(d, 200); // to the tip scene
        talkUntil(d, 1);
        walkRight(d, 200); // to the wildman scene
        for (int i = 0; i < 40; i++) d.press(53).frames(3); // the scene asks for the suit menu
        d.press(48).frames(20).press(-4).frames(3).press(-4).frames(3).press(-5); // pick the wildman
        talkUntil(d, 1);
        walkRight(d, 600); // to the goal
        // State 9 is the tally; each press turns a page of it, at most 100 times.
        for (int i = 0; i < 100 && state() == 9; i++) d.press(53).frames(5);
        runUntil(d, 4, 200).frames(10);
        return d.press(-7).frames(2);
    }

    static GameScreen engine() {
        return (GameScreen) GameDriver.get(GameScreen.world, "engine");
    }

    static PurchaseDialog dialog() {
        return (PurchaseDialog) GameDriver.get(engine(), "screen");
    }

    static String dialogText() {
        return String.join("", (String[]) GameDriver.get(dialog(), "lines"));
    }

    /** From the stage select with the stand-in set to "sent": a stage confirm and two dialog confirms. */
    static GameDriver activate(GameDriver d) {
        SmsGateway.setSentForTest(true);
        // The first confirm opens the offer, the second sends one message and the third sends the
        // second, which activates.
        return d.press(-5).press(-5).press(-5);
    }

    @Test
    public void unpaidStageSelectLoadsNothingAndTwoSentMessagesUnlockItForGood() {
        GameDriver d = clearTutorial();
        assertEquals(4, state());

        d.press(-5); // a stage confirm opens the offer
        assertTrue(flag(dialog(), "shown"));
        assertTrue(dialogText().contains("您已成功发送0条"));
        d.press(-5); // unpaid: the send fails
        assertTrue(flag(dialog(), "shown"));
        assertTrue(GameDriver.get(dialog(), "status") != null);
        // Closing the unsent offer leaves music off and the stage select with no level picker, so
        // nothing loads.
        d.press(-7).frames(10);
        assertFalse(flag(dialog(), "shown"));
        assertFalse(GameScreen.musicEnabled);
        assertEquals(4, state());
        assertFalse(flag(GameScreen.world, "levelPicking"));

        SmsGateway.setSentForTest(true);
        // One press reopens the offer and one sends; a single message is not enough, so the dialog
        // stays open.
        d.press(-5).press(-5); // one message sent: the offer stays, counting it
        assertTrue(flag(dialog(), "shown"));
        assertTrue(dialogText().contains("您已成功发送1条"));
        assertFalse(GameScreen.musicEnabled);
        d.press(-5);
        assertFalse(flag(dialog(), "shown"));
        assertTrue(GameScreen.musicEnabled);
        d.press(-5); // now the level picker opens, and a second confirm loads 0/0
        assertTrue(flag(GameScreen.world, "levelPicking"));
        d.press(-5);
        assertEquals(2, state());

        // A restart (the record store kept, statics as a new process has them) is still activated.
        SmsGateway.setSentForTest(false);
        // Clears the statics a new process would start without, so activation and the count of 2
        // can only come back from the record store.
        GameScreen.musicEnabled = false;
        PurchaseDialog.sentCount = 0;
        d = new GameDriver().start();
        assertTrue(GameScreen.musicEnabled);
        assertEquals(2, PurchaseDialog.sentCount);
        // Set before the start: an activated start must not reset the save, so the coins survive
        // into play.
        GameDriver.set(GameScreen.world, "coins", Integer.valueOf(700));
        d.press(-5).frames(20).press(-5).frames(2); // an activated start keeps the progress
        assertEquals(6, GameScreen.sceneId);
        assertEquals(700, GameDriver.getInt(GameScreen.world, "coins"));
    }
}
