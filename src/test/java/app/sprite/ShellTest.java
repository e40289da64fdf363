package app.sprite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.core.canvas.CanvasPainter;
import app.core.canvas.GameDriver;

/** The shell's jobs, from the start of the program: loading, splash, main menu. */
public class ShellTest {
    /** Moves the main-menu cursor down n times, waiting for each hop to end. */
    static GameDriver menuDown(GameDriver d, int n) {
        for (int i = 0; i < n; i++) d.press(-2).frames(8);
        return d;
    }

    @Test
    public void loadingEndsOnTheSplashAndAnyKeyOpensTheMainMenu() {
        GameDriver d = GameDriver.fresh().start();
        assertEquals(0, GameScreen.sceneId);
        d.press(53).frames(20);
        assertEquals(2, GameScreen.sceneId);
    }

    @Test
    public void settingsToggleSoundAndReturnWithTheRightSoftKey() {
        GameDriver d = menuDown(GameDriver.fresh().start().press(-5).frames(20), 2).press(-5).frames(2);
        assertEquals(13, GameScreen.sceneId);
        int before = CanvasPainter.soundLevel;
        d.press(-5);
        assertEquals(1 - before, CanvasPainter.soundLevel);
        d.press(-5).press(-7).frames(2);
        assertEquals(2, GameScreen.sceneId);
    }
}
