package app.sprite;

import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;

/**
 * Map item, block or pick-up, placed from the event layer (kinds 71..99) or made by the game.
 * Kinds: 0..19 reward item (achievement id; drawn from the gui frames 75 + kind the caller hands
 * it); 71..79 items collected on touch (75 heal +2 and 76 full heal pop-ups, 77 heal drop, the
 * others score items); 80..89 and 93 breakable blocks; 90..92 trigger blocks (90 hides a reward,
 * 91 a heal drop, 92 nothing), which hurt on touch and throw thorns (hazards) when broken.
 * A sprite without a sheet of its own draws from the gui frames (records 5..8, 11..18, 26..29);
 * trigger blocks draw enemy frame 97 from the sheet the caller hands them.
 * A collected item hands its picture to target, which flies to the HUD: target.kind counts the
 * steps; it is 8 on the one frame the item is credited and 10 on the last frame.
 */
public final class Effect extends Sprite {
    /** World 2 and world 3 look of the breakable blocks; set before resetEffects. */
    public static boolean rainMode, snowMode;
    private static SpriteCache guiSheet;
    /**
     * Frame 26 until resetEffects picks the world look.
     */
    private static int blockFrame = 26;
    // gui frames of kinds 71..79
    private static final int[] ITEM_FRAMES = {11, 12, 13, 14, 5, 6, 7, 15, 16};
    // kind of the thorns a trigger block throws (event value 70 is never an item)
    private static final int THORN = 70;

    public int kind;
    public boolean collected;
    public Effect target;
    public Sprite[] hazards;
    private int linkIndex;
    private int extraThorns;
    private int picture;
    private int startX, startY, endX, endY;

    public Effect() {
    }

    /** Called once per stage load, after rainMode and snowMode are set. */
    public static void resetEffects() {
        if (guiSheet == null) {
            // The gui sheet is built once and kept across stages.
            guiSheet = new SpriteCache("gui", 124);
        }
        // Snow wins when both flags are set.
        blockFrame = snowMode ? 28 : rainMode ? 27 : 26;
    }

    public final void setKind(int kind) {
        this.kind = kind;
    }

    public final int getKind() {
        return kind;
    }

    public final boolean isTrigger() {
        return kind >= 90 && kind <= 92;
    }

    public final boolean isBreakable() {
        return kind >= 80 && kind <= 89 || kind == 93;
    }

    /** Score items; heal items (75..77) are not. */
    public final boolean isCollectible() {
        // That leaves 71..74, 78 and 79.
        return kind >= 71 && kind <= 79 && (kind < 75 || kind > 77);
    }

    /** Index of the reward or heal drop that this trigger block hides. */
    public final void setLinkIndex(int index) {
        linkIndex = index;
    }

    public final int getLinkIndex() {
        return linkIndex;
    }

    /** Trigger blocks: extraThorns + 1 thorns fly out when the block breaks. */
    public final void setExtraThorns(int extraThorns) {
        this.extraThorns = extraThorns;
    }

    /** Score added when the item reaches the HUD. */
    public final int getValue() {
        // An item already credited gives nothing a second time.
        if (collected) {
            return 0;
        }
        if (kind >= 0 && kind < 20) {
            return 1000;
        }
        return isCollectible() ? 100 : 0;
    }

    /** Picks the frame for the kind, takes size and anchor from it and restarts the sprite. */
    public final void prepare() {
        if (animation == null) {
            // A sheet handed in by the caller is kept. Only sprites without one fall back to the
            // gui frames.
            animation = guiSheet;
        }
        if (kind >= 0 && kind < 20) {
            picture = 75 + kind;
        } else if (kind == THORN) {
            picture = 8;
        } else if (kind >= 71 && kind <= 79) {
            // A collected item shows frame 17.
            picture = collected ? 17 : ITEM_FRAMES[kind - 71];
        } else if (isTrigger()) {
            picture = 97;
        } else if (isBreakable()) {
            picture = blockFrame;
        } else {
            picture = 18;
        }
        animation.setFrame(picture);
        width = animation.getWidth();
        height = animation.getHeight();
        anchorX = animation.getAnchorX();
        anchorY = animation.getAnchorY();
        tick = 0;
        if (kind == 75 || kind == 76) {
            velY = -12;
            // Pop-ups jump from where they were placed, and startY is the floor they land back on.
            startY = y;
        }
        if (isTrigger() || kind == THORN) {
            // Only things that hurt get an attack box.
            setAttackBox(x - anchorX, y - anchorY, width, height);
        }
    }

    /**
     * Breakable blocks crumble for 4 frames once hit (state 6); trigger blocks break and throw their
     * thorns; pop-ups (75, 76) jump up, fall back and vanish after 150 frames; thorns fly and fall.
     */
    public final void update() {
        if (!alive) {
            return;
        }
        tick++;
        if (kind == THORN || kind == 75 || kind == 76) {
            x += velX;
            y += velY;
            // Gravity is 2 per frame. From -12 the pop-up rises 12 + 10 + ... + 2 = 42 pixels in
            // six frames.
            velY += 2;
            if (kind != THORN && y >= startY) {
                y = startY;
                velY = 0;
            }
            setHitBox(x - anchorX, y - anchorY, width, height);
            if (kind == THORN) {
                setAttackBox(x - anchorX, y - anchorY, width, height);
            }
            // Thorns vanish after 15 frames, pop-ups after 151.
            if (tick > (kind == THORN ? 14 : 150)) {
                alive = false;
            }
        } else if (state == 6 && isBreakable()) {
            if (picture != 29) {
                // On the first crumbling frame, switch picture, restart the count and drop the hit
                // box so the block is not hit again.
                picture = 29;
                tick = 0;
                setHitBox(0, 0, 0, 0);
            }
            if (tick >= 4) {
                alive = false;
            }
        } else if (state == 6 && isTrigger()) {
            // Thorns are made once, on the first broken frame, and a non-null hazards marks that.
            if (hazards == null) {
                setHitBox(0, 0, 0, 0);
                setAttackBox(0, 0, 0, 0);
                hazards = new Sprite[extraThorns + 1];
                for (int i = 0; i < hazards.length; i++) {
                    Effect e = new Effect();
                    e.kind = THORN;
                    e.x = x;
                    e.y = y - height / 2;
                    // Speeds spread evenly around 0: with extraThorns 2 they are -8, 0 and 8.
                    e.velX = (i * 2 - extraThorns) * 4;
                    e.velY = -12;
                    e.prepare();
                    hazards[i] = e;
                }
            }
            boolean flying = false;
            for (int i = 0; i < hazards.length; i++) {
                if (hazards[i].alive) {
                    ((Effect) hazards[i]).update();
                    flying = true;
                }
            }
            if (!flying) {
                // The block lives until its last thorn is gone, so paint keeps drawing the thorns.
                alive = false;
            }
        }
    }

    /** Takes the item off the map; heal items fly to the hearts, others to the score. */
    public final void collect(int px, int py, int camX, int camY, boolean heal) {
        Effect e = new Effect();
        e.animation = animation;
        e.picture = picture;
        e.startX = px - camX;
        e.startY = py - camY - height;
        e.endX = heal ? 80 : 200;
        e.endY = 12;
        // The target's kind is its step count and starts at 0.
        e.kind = 0;
        target = e;
    }

    /**
     * Draws the sprite, its thorns and the flying target. The target moves one step per call, so
     * this must run once per frame.
     */
    public final void paint(Graphics g, int sX, int sY) {
        // A broken trigger block shows only its thorns.
        if (alive && !(state == 6 && isTrigger())) {
            animation.setFrame(picture);
            animation.drawAt(x - sX - animation.getAnchorX(), y - sY - animation.getAnchorY(), 0, false);
        }
        for (int i = 0; hazards != null && i < hazards.length; i++) {
            if (hazards[i].alive) {
                ((Effect) hazards[i]).paint(g, sX, sY);
            }
        }
        if (target != null) {
            Effect t = target;
            // Steps 0..7 take two frames each, 8 one, 9 six, 10 one.
            t.tick++;
            if (t.tick > 23) {
                target = null;
                return;
            }
            t.kind = t.tick < 16 ? t.tick / 2 : t.tick == 16 ? 8 : t.tick < 23 ? 9 : 10;
            int p = t.tick < 16 ? t.tick : 16;
            // Position follows tick up to 16 and then stays at the end. startX 40, endX 200 and
            // tick 8 give 120.
            int tx = t.startX + (t.endX - t.startX) * p / 16;
            int ty = t.startY + (t.endY - t.startY) * p / 16;
            t.animation.setFrame(t.picture);
            t.animation.drawAt(tx - t.animation.getAnchorX(), ty - t.animation.getAnchorY(), 0, false);
        }
    }
}
