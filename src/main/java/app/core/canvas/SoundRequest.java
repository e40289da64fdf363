package app.core.canvas;

/** A sound by its id; the clip is the resource "/" + id + ".wav". */
public class SoundRequest {
    /**
     * Name stem of the clip; play adds the leading slash and ".wav".
     */
    public final String id;

    public SoundRequest(String id) {
        this.id = id;
    }
}
