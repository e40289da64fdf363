package app.game;

import app.map.MapScreen;

/**
 * Moves the map view left/right based on the cursor selection.
 */
public final class ScrollController {

    private GameState state;
    private MapScreen  view;

    public ScrollController(GameState s, MapScreen v) {
        state = s;
        view  = v;
    }

    /**
     * Scrolls the map left (cursor == 1) or right (cursor == 2) by 10px.
     * Does nothing for any other cursor value.
     */
    public final void nudgeScroll() {
        // Only cursor values 1 and 2 scroll; any other value, including 0, leaves both the stored
        // offset and the view unchanged.
        switch (state.cursorIndex) {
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
