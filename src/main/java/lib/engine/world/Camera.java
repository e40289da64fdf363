package lib.engine.world;

/**
 * Top-left corner of the view in world pixels; the game screen points it at the scroll
 * position before each paint.
 */
public class Camera {
    /**
     * A world point (wx, wy) appears on screen at (wx - x, wy - y).
     */
    public int x;
    public int y;
}
