package app.core.media;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import app.core.canvas.CanvasPainter;
import app.core.canvas.SoundRequest;

/** Plays sound clips through the host's javax.microedition.media players. */
public class SoundPlayer {
    /** Starts a clip once or in a loop; returns its player, or null when sound is off or fails. */
    public static Player play(SoundRequest s, boolean loop) {
        // A level of 0 mutes, and no stream or player is opened.
        if (s == null || CanvasPainter.soundLevel == 0) return null;
        try {
            InputStream in = SoundPlayer.class.getResourceAsStream("/" + s.id + ".wav");
            if (in == null) return null;
            Player p = Manager.createPlayer(in, "audio/x-wav");
            p.realize();
            // -1 repeats until the returned player is stopped, so a looping caller must keep it.
            if (loop) p.setLoopCount(-1);
            p.start();
            return p;
        } catch (Exception e) {
            // Any media failure means silence instead of an exception in the game loop.
            return null;
        }
    }

    public static void play(SoundRequest s) {
        CanvasPainter.playSound(s);
    }
}
