package app.game;

import app.map.MapScreen;

/**
 * Moves the map view left/right based on the scroll direction.
 */
public final class ScrollController {

    private GameState state;
    private MapScreen  view;

    public ScrollController(GameState s, MapScreen v) {
        state = s;
        view  = v;
    }

    /**
     * Scrolls the map left (direction == 1) or right (direction == 2) by 10px.
     * Does nothing for any other direction value.
     */
    public final void nudgeScroll() {
        // Only direction values 1 and 2 scroll; any other value, including 0, leaves both the stored
        // offset and the view unchanged.
        switch (state.scrollDirection) {
            case 1:
                // The stored offset and the view are moved by the same amount so that scrollX
                // stays in step with what the renderer shows.
                state.scrollX -= 10;
                view.scrollHorizontal(-10);
                break;
            case 2:
                state.scrollX += 10;
                view.scrollHorizontal(10);
                break;
        }
    }

    /**
     * Adds delta (positive = right, negative = left) to the horizontal scroll.
     *
     * @param delta pixels to scroll
     */
    public final void scrollBy(int delta) {
        System.out.println(" === " + delta);
        // No clamping happens here, so scrollX can go negative or past the map width if callers
        // pass large deltas.
        state.scrollX += delta;
        view.scrollHorizontal(delta);
    }
}
