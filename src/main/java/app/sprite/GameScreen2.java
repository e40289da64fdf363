package app.sprite;

import app.core.canvas.CanvasPainter;
import app.core.canvas.SoundRequest;
import app.core.canvas.TextTable;
import app.core.media.SoundPlayer;
import app.core.res.FrameBank;
import app.game.GameState;
import app.game.ScrollController;
import app.gfx.SpriteDrawer;
import app.map.MapData;
import app.map.MapScreen;
import app.map.MapSection;
import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.engine.core.Screen;
import lib.engine.world.Camera;


/**
 * Menu and in-game screen of the main game.
 * What it shows and how it reacts to keys depends on the current state.
 */
public final class GameScreen2 {

    private int nextState = -1;
    private int lastState = -1;
    private int tick;

    /** The screen that owns this one. */
    private GameScreen engine;

    /** Resources as GameScreen loads them. */
    public SpriteCache guiSprites, roleSprites, enemySprites;
    public FrameBank guiBank, roleBank, enemyBank;
    public Image[] worldIcons, worldIconsAlt;

    /** Kind of loading started when entering state 2. */
    private byte loadMode;
    private boolean active = true;

    /** The player character. */
    private Actor player;

    /** The sprite of the boss enemy. */
    private CharacterSprite boss;

    /** The blocks and items of the stage. */
    private Effect[] bonusSprites;

    /** Selected slot on the suit menu. */
    private byte suitCursor;
    /**
     * Cursor held on entry to the suit menu; restored on leaving without a change and after a
     * refused pick.
     */
    private byte savedSuitCursor;
    private boolean locked;

    /**
     * Suit index shown at each slot of the suit menu, the suit selection grid and the suit list.
     * It holds each of 0..5 exactly once.
     */
    private static final byte[] SUIT_ORDER = {5, 2, 4, 0, 1, 3};
    /**
     * Indexed by suit, as SUIT_NAMES[SUIT_ORDER[slot]].
     */
    private static final String[] SUIT_NAMES = {"\u7334\u5b50\u88c5", "\u9ebb\u96c0\u88c5", "\u5927\u8c61\u88c5",
            "\u8d85\u4eba\u88c5", "\u91ce\u4eba\u88c5", "\u666e\u901a\u88c5"};
    /**
     * Indexed by suit, not slot. Picking a locked suit shows dialog 21.
     */
    private boolean[] suitUnlocked = new boolean[6];

    public GameState world = null;

    private ScrollController scroller = null;

    private int bonusTimer;
    private int bonusCount;
    private boolean bonusActive;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private boolean hintVisible;
    private boolean hintSeen;
    private int loadStep;
    private boolean introShown;

    /** Tutorial tasks for the elephant, monkey and sparrow suits. */
    private boolean elephantLesson;
    private boolean monkeyLesson;
    private boolean sparrowLesson;
    private int lessonStep;

    public boolean dialogShown;
    private int dialogId;
    /**
     * Top position of the scrolling text; scrolling up stops here.
     * -25 is the resting top offset of the popup text. Scrolling up clamps back to this value and
     * closing the popup restores it.
     */
    private int textScrollY = -25;
    private int cursorAnimFrame;
    private int cursorAnimTick;
    private boolean levelPicking;
    private boolean textShown;
    private int stageFrame;
    private int tabIndex;
    private int tabCount;
    private boolean inputLocked;
    private int endingPhase;
    private int stageTick;

    GameScreen2(GameScreen e) { engine = e; }

    /** Requests state s; {@link #applyState()} enters it. */
    public void changeState(int s) {
        nextState = s;
    }

    /**
     * Enters the requested state. The old one is kept in lastState and the panel counters restart;
     * entering state 2 starts the loading steps.
     */
    public void applyState() {
        lastState = state;
        state = nextState;
        if (state == 2) {
            loading = true;
        }
        // Play (re)starts: every start site sets eventDone just before entering state 1, which
        // left the boss frozen and the 1/3 scene locked for good; only the goal pose ends it.
        if (state == 1) {
            eventDone = false;
        }
        selectPhase = 0;
        slideStep = 0;
        tick = 0;
    }

    /** GameScreen calls this on every frame of a busy state; there is nothing to do. */
    public void tick() {
    }

    /** GameScreen calls this when the game is shown again: play is paused. */
    public void pauseOnShow() {
        if (state == 1) {
            changeState(10);
            applyState();
            tabIndex = 0;
        }
    }

    /**
     * Handles the key input for the current {@link #state}.
     */
    private void handleKeys() {
        switch (state) {
            case 0:
                if (dialogShown) {
                    switch (CanvasPainter.primaryKey) {
                        // With the dialog open, -7 only closes it, and confirm starts loading.
                        case -7:
                            dialogShown = false;
                            break;
                        case -6:
                        case -5:
                        case 53:
                            dialogShown = false;
                            changeState(2);
                            applyState();
                            // These are set after applyState(), so they hold these values whatever
                            // applyState() leaves. This path also calls resetProgress(); the
                            // first-play path below does not.
                            introFrame = 0;
                            loadStep = 0;
                            loadMode = 0;
                            resetProgress();
                            return;
                        default:
                            break;
                    }
                    return;
                }
                switch (CanvasPainter.primaryKey) {
                    case -7:
                        GameScreen.requestScene(2);
                        engine.switchScreen();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // On a first play, confirm goes straight to loading. Otherwise menuIndex 0
                        // opens stage select (state 4) and 1 opens dialog 1.
                        if (firstPlay) {
                            changeState(2);
                            applyState();
                            introFrame = 0;
                            loadStep = 0;
                            loadMode = 0;
                            return;
                        }
                        if (engine.menuIndex == 0) {
                            changeState(4);
                            applyState();
                            stageFrame = 0;
                            stageTick = 0;
                            return;
                        }
                        dialogId = 1;
                        dialogShown = true;
                        return;
                    case -2:
                    case 56:
                        if (!firstPlay) {
                            // menuIndex wraps between 0 and 1, and stays put on a first play.
                            engine.menuIndex++;
                            if (engine.menuIndex > 1) {
                                engine.menuIndex -= 2;
                            }
                        }
                        return;
                    case -1:
                    case 50:
                        if (!firstPlay) {
                            engine.menuIndex--;
                            if (engine.menuIndex < 0) {
                                engine.menuIndex += 2;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;

            case 1:
                if (inputLocked) {
                    return;
                }
                // Play keys are ignored while action is 6, 7, 8, 9, 10 or 99. A suit change sets 7
                // and the special move sets 9, so neither can be cut short from here.
                if (player.state != 6 && player.state != 8 && player.state != 9 && player.state != 10
                        && player.state != 99 && player.state != 7) {
                    // while gliding only the key of the gliding direction is accepted
                    if (player.gliding) {
                        // While gliding, the whole frame is dropped unless tertiaryKey is 51 when
                        // direction is 0 or 49 when it is 1. That frame then reaches the tertiary
                        // switch below, which ends the glide.
                        switch (player.direction) {
                            case 0:
                                if (CanvasPainter.tertiaryKey != 51) {
                                    return;
                                }
                                break;
                            case 1:
                                if (CanvasPainter.tertiaryKey != 49) {
                                    return;
                                }
                                break;
                            default:
                                break;
                        }
                    }

                    switch (CanvasPainter.primaryKey) {
                        case -6:
                            // The options state opens only while action is 0, always at option 0.
                            if (player.state == 0) {
                                changeState(10);
                                applyState();
                                selectPhase = 0;
                                slideStep = 0;
                                tabIndex = 0;
                            }
                            break;

                        case -5:
                        case 53:
                            // Suits 2, 3 and 4 get one special move (action 9) until player.attacking
                            // is cleared.
                            if ((player.suit == 2 || player.suit == 4 || player.suit == 3) && !player.attacking) {
                                player.state = 9;
                                player.frame = 0;
                                player.attacking = true;
                            }
                            break;

                        case -2:
                        case 56:
                            // A stomp needs the air and suit 2 and sets a downward vy of 20, as
                            // jumps here use negative vy.
                            if (player.jumping && player.suit == 2) {
                                player.stomping = true;
                                player.velY = 20;
                                // The lesson test reads the suit at suitCursor, not player.suit.
                                // After a successful change in state 3 the cursor stays on the
                                // chosen slot, so the two match.
                                if (elephantLesson && lessonStep == 2 && SUIT_ORDER[suitCursor] == 2) {
                                    lessonStep = 0;
                                    animCount = 0;
                                    elephantLesson = false;
                                    world.hintShown[5] = true;
                                }
                            }
                            break;

                        case -1:
                        case 50:
                            // While climbing, this key only switches to action 3.
                            if (player.onGround) {
                                player.state = 3;
                                player.frame = 0;
                                break;
                            }
                            // One mid-air action 3 for suits 3, 4 and 5, only from action 2 and
                            // before doubleJumped is set; it stops all speed.
                            if (player.jumping && !player.doubleJumped && player.state == 2
                                    && (player.suit == 5 || player.suit == 4 || player.suit == 3)) {
                                player.state = 3;
                                player.velX = 0;
                                player.velY = 0;
                                player.frame = 0;
                                break;
                            }
                            // From action 4 the player jumps off with vy -30, and doubleJumped
                            // blocks a further mid-air action.
                            if (player.state == 4) {
                                player.state = 2;
                                player.onGround = false;
                                player.jumping = true;
                                player.doubleJumped = true;
                                player.velY = -30;
                                if (monkeyLesson && lessonStep == 2 && SUIT_ORDER[suitCursor] == 0) {
                                    lessonStep = 0;
                                    animCount = 0;
                                    monkeyLesson = false;
                                    world.hintShown[6] = true;
                                }
                            }
                            break;

                        case 48:
                            if (player.state == 0) {
                                // Saved so that leaving the suit menu, or a refused pick, restores
                                // this slot.
                                savedSuitCursor = suitCursor;
                                changeState(3);
                                applyState();
                                selectPhase = 0;
                                slideStep = 0;
                            }
                            break;

                        case 49:
                            // Turning is skipped while onWall, so the wall-jump test below still
                            // sees the old facing.
                            if (player.direction == 0 && !player.onWall) {
                                player.direction = 1;
                                player.velX = 0;
                            }
                            if (player.onGround) {
                                player.state = 3;
                                player.tick = 0;
                                player.running = true;
                            } else if (player.jumping) {
                                // Off a wall, only suits 4 and 5 get the mid-air action 3 from
                                // this key, not after a wall jump or second jump. The up key also
                                // allows suit 3.
                                if (player.onWall) {
                                    // wall jump
                                    if (player.direction == 0) {
                                        player.direction = 1;
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velX = -10;
                                        player.velY = -31;
                                    }
                                } else if (!player.wallJumped && !player.doubleJumped && player.state == 2
                                        && (player.suit == 5 || player.suit == 4)) {
                                    player.state = 3;
                                    player.velX = 0;
                                    player.velY = 0;
                                    player.frame = 0;
                                    player.running = true;
                                }
                            } else if (player.state == 4) {
                                // Jumping off from action 4 also pushes vx -7, toward this key's
                                // side.
                                player.state = 2;
                                player.onGround = false;
                                player.jumping = true;
                                player.doubleJumped = true;
                                player.velY = -30;
                                player.velX = -7;
                            }
                            // scrollDirection and the scroll nudge follow every press of this key,
                            // whatever else happened.
                            world.scrollDirection = 1;
                            scroller.nudgeScroll();
                            break;

                        case 51:
                            if (player.direction == 1 && !player.onWall) {
                                player.direction = 0;
                                player.velX = 0;
                            }
                            if (player.onGround) {
                                player.state = 3;
                                player.tick = 0;
                                player.running = true;
                            } else if (player.jumping) {
                                if (player.onWall) {
                                    // wall jump
                                    if (player.direction == 1) {
                                        player.direction = 0;
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.velX = 10;
                                        player.velY = -31;
                                    }
                                } else if (!player.wallJumped && !player.doubleJumped && player.state == 2
                                        && (player.suit == 5 || player.suit == 4)) {
                                    player.state = 3;
                                    player.velX = 0;
                                    player.velY = 0;
                                    player.frame = 0;
                                    player.running = true;
                                }
                            } else if (player.state == 4) {
                                player.state = 2;
                                player.onGround = false;
                                player.jumping = true;
                                player.doubleJumped = true;
                                player.velY = -30;
                                player.velX = 7;
                            }
                            world.scrollDirection = 2;
                            scroller.nudgeScroll();
                            break;

                        default:
                            break;
                    }

                    switch (CanvasPainter.secondaryKey) {
                        case -4:
                        case 54:
                            // A key against the facing only turns the player and stops vx, unless
                            // onWall. Movement that way needs a later frame.
                            if (player.direction == 1) {
                                if (!player.onWall) {
                                    player.direction = 0;
                                    player.velX = 0;
                                }
                            } else if (player.jumping) {
                                if (!player.onWall) {
                                    player.velX = 7;
                                }
                            } else if (player.state == 4) {
                                // From action 4 the terrain at y offset -(height + 10) decides: -1
                                // stops and switches to action 5, 31 moves on at 10.
                                switch (tileAt(tileIndexAt(player, 0, -player.height - 10))) {
                                    case -1:
                                        player.velX = 0;
                                        player.velY = 0;
                                        player.state = 5;
                                        break;
                                    case 31:
                                        player.velX = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velX = 7;
                            } else {
                                // Terrain at the player's own cell sets the walk. Type 1 moves at
                                // 10 either way; 97 and 98 are mirrored, speed 10 one way and
                                // action 5 at speed 5 the other. Types 2 to 7 call
                                // followSlope().
                                switch (tileAt(tileIndexAt(player, 0, 0))) {
                                    case 1:
                                    case 98:
                                        player.velX = 10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        followSlope(player);
                                        break;
                                    case 97:
                                        player.velX = 5;
                                        player.velY = 0;
                                        player.state = 5;
                                        player.onGround = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On a wall, these keys change neither scrollDirection nor the scroll.
                            if (!player.onWall) {
                                world.scrollDirection = 2;
                                scroller.nudgeScroll();
                            }
                            break;

                        case -3:
                        case 52:
                            if (player.direction == 0) {
                                if (!player.onWall) {
                                    player.direction = 1;
                                    player.velX = 0;
                                }
                            } else if (player.jumping) {
                                if (!player.onWall) {
                                    player.velX = -7;
                                }
                            } else if (player.state == 4) {
                                switch (tileAt(tileIndexAt(player, 0, -player.height - 10))) {
                                    case -1:
                                        player.velX = 0;
                                        player.velY = 0;
                                        player.state = 5;
                                        break;
                                    case 31:
                                        player.velX = -10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.state == 5) {
                                player.velX = -7;
                            } else {
                                switch (tileAt(tileIndexAt(player, 0, 0))) {
                                    case 1:
                                    case 97:
                                        player.velX = -10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        followSlope(player);
                                        break;
                                    case 98:
                                        player.velX = -5;
                                        player.velY = 0;
                                        player.state = 5;
                                        player.onGround = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!player.onWall) {
                                world.scrollDirection = 1;
                                scroller.nudgeScroll();
                            }
                            break;

                        case 49:
                            // A glide starts only in the air, not climbing, with vy at least 0 and
                            // below 5, no glide used yet, and only for suits 1 and 3. Speed is 7
                            // plus upgradeLevels[2] for suit 1 or upgradeLevels[3] for suit 3. For example,
                            // upgradeLevels[2] = 3 gives vx -10 here.
                            if (player.jumping && !player.onGround && player.velY >= 0 && player.velY < 5 && !player.glideUsed
                                    && (player.suit == 1 || player.suit == 3)) {
                                player.gliding = true;
                                player.state = 11;
                                player.tick = 0;
                                if (player.suit == 1) {
                                    player.velX = -(7 + upgradeLevels[2]);
                                } else {
                                    player.velX = -(7 + upgradeLevels[3]);
                                }
                                player.fallTracked = false;
                                scroller.scrollBy(player.velX);
                            }
                            break;

                        case 51:
                            if (player.jumping && !player.onGround && player.velY >= 0 && player.velY < 5 && !player.glideUsed
                                    && (player.suit == 1 || player.suit == 3)) {
                                player.gliding = true;
                                player.state = 11;
                                player.tick = 0;
                                if (player.suit == 1) {
                                    player.velX = 7 + upgradeLevels[2];
                                } else {
                                    player.velX = 7 + upgradeLevels[3];
                                }
                                player.fallTracked = false;
                                scroller.scrollBy(player.velX);
                                // Only this glide direction advances the sparrow lesson, and it
                                // needs lessonStep 1. The elephant and monkey lessons need step 2.
                                if (sparrowLesson && lessonStep == 1 && SUIT_ORDER[suitCursor] == 1) {
                                    lessonStep = 0;
                                    animCount = 0;
                                    sparrowLesson = false;
                                    world.hintShown[9] = true;
                                }
                            }
                            break;

                        default:
                            break;
                    }

                    switch (CanvasPainter.tertiaryKey) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            // Heavy landings are judged only in stage 2. fallTracked is cleared on
                            // every such key there, so one fall is judged once. The drop picks the
                            // impact: under 72 none, under 144 gives 5, 144 to 191 gives 7, 192 or
                            // more gives 8. For example, a drop of 150 gives 7.
                            if (worldIndex == 2) {
                                // a long fall ends in a heavy landing
                                if (Math.abs(player.y - player.fallStartY) >= 72 && player.fallTracked && player.onGround
                                        && player.state != 12) {
                                    player.frame = 0;
                                    player.state = 12;
                                    if (Math.abs(player.y - player.fallStartY) < 144) {
                                        player.landingFrames = 5;
                                    } else if (Math.abs(player.y - player.fallStartY) >= 192) {
                                        player.landingFrames = 8;
                                    } else {
                                        player.landingFrames = 7;
                                    }
                                }
                                player.fallTracked = false;
                            }
                            break;

                        case 49:
                        case 51:
                            // Ending a glide sets glideUsed, so no second glide starts until
                            // glideUsed is cleared.
                            if (player.gliding) {
                                player.state = 5;
                                player.gliding = false;
                                player.glideUsed = true;
                                return;
                            }
                            break;

                        default:
                            break;
                    }
                    return;
                }
                return;

            case 3:
                // Keys are ignored for the first 8 frames of the suit menu.
                if (selectPhase >= 8) {
                    switch (CanvasPainter.primaryKey) {
                        case -7:
                            if (dialogShown) {
                                dialogShown = false;
                                // Closing dialog 22 also returns to play, with the cursor put back
                                // where it was on entry.
                                if (dialogId == 22) {
                                    suitCursor = savedSuitCursor;
                                    changeState(1);
                                    applyState();
                                }
                                return;
                            }
                            // Leaving is blocked while a lesson waits at step 0 for its suit, or
                            // while talking is set and suit 4 is not under the cursor. The
                            // first failing check picks the dialog: 18 elephant, 19 monkey, 20
                            // sparrow, 17 suit 4. The checks read the cursor slot, not the worn
                            // suit.
                            if (elephantLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 2) {
                                dialogId = 18;
                                dialogShown = true;
                                return;
                            }
                            if (monkeyLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 0) {
                                dialogId = 19;
                                dialogShown = true;
                                return;
                            }
                            if (sparrowLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 1) {
                                dialogId = 20;
                                dialogShown = true;
                                return;
                            }
                            if (talking && SUIT_ORDER[suitCursor] != 4) {
                                dialogId = 17;
                                dialogShown = true;
                                return;
                            }
                            suitCursor = savedSuitCursor;
                            changeState(1);
                            applyState();
                            return;

                        case -6:
                        case -5:
                        case 53:
                            // With a dialog open, this key closes only dialog 22 and stays in the
                            // menu. Other dialogs stay open until the -7 case.
                            if (dialogShown) {
                                if (dialogId == 22) {
                                    dialogShown = false;
                                }
                                return;
                            }
                            // The same gate as leaving: a waiting lesson or talking
                            // refuses any other suit.
                            if (elephantLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 2) {
                                dialogId = 18;
                                dialogShown = true;
                                return;
                            }
                            if (monkeyLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 0) {
                                dialogId = 19;
                                dialogShown = true;
                                return;
                            }
                            if (sparrowLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] != 1) {
                                dialogId = 20;
                                dialogShown = true;
                                return;
                            }
                            if (talking && SUIT_ORDER[suitCursor] != 4) {
                                dialogId = 17;
                                dialogShown = true;
                                return;
                            }
                            // A change needs a suit other than the worn one, and it must be
                            // unlocked. Anything else falls through to the dialog below.
                            if (player.suit != SUIT_ORDER[suitCursor] && suitUnlocked[SUIT_ORDER[suitCursor]]) {
                                // Switching into suit 1 or 3 from another suit sets the form
                                // offset to (-2, 7). Switching out of 1 or 3 into 0, 2, 4 or 5
                                // restores the starting (-22, -13). Between 1 and 3 the offset is
                                // kept.
                                if (player.suit != 1 && player.suit != 3) {
                                    if (SUIT_ORDER[suitCursor] == 1 || SUIT_ORDER[suitCursor] == 3) {
                                        barOffsetY = -2;
                                        fillerOffsetY = 7;
                                    }
                                } else if (SUIT_ORDER[suitCursor] == 2 || SUIT_ORDER[suitCursor] == 0
                                        || SUIT_ORDER[suitCursor] == 5 || SUIT_ORDER[suitCursor] == 4) {
                                    barOffsetY = -22;
                                    fillerOffsetY = -13;
                                }
                                player.suit = SUIT_ORDER[suitCursor];
                                // Action 7 is in the set the play state ignores, so play keys do
                                // nothing while it lasts.
                                player.state = 7;
                                player.tick = 0;
                                player.loadMetrics();
                                transforming = true;
                                // Choosing a lesson's suit moves that lesson from step 0 to 1.
                                if (elephantLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 2) {
                                    lessonStep++;
                                    animCount = 0;
                                }
                                if (monkeyLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 0) {
                                    lessonStep++;
                                    animCount = 0;
                                }
                                if (sparrowLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 1) {
                                    lessonStep++;
                                    animCount = 0;
                                }
                                // While talking is set, a change goes to state 6 rather
                                // than back to play. Choosing suit 4 also counts the change and
                                // restarts scriptTick.
                                if (talking) {
                                    if (SUIT_ORDER[suitCursor] == 4) {
                                        scriptLine++;
                                        scriptTick = 0;
                                        changeState(6);
                                        applyState();
                                        // Replaces the pressed key with a code that matches none
                                        // of the key cases in this method.
                                        CanvasPainter.primaryKey = CanvasPainter.NO_KEY;
                                        CanvasPainter.keyCode = CanvasPainter.keyPressed = CanvasPainter.mode = CanvasPainter.NO_KEY;
                                        return;
                                    }
                                    changeState(6);
                                    applyState();
                                    return;
                                }
                                changeState(1);
                                applyState();
                                return;
                            }
                            // suit already worn or not unlocked yet
                            popupSuitName = SUIT_NAMES[SUIT_ORDER[suitCursor]];
                            if (player.suit == SUIT_ORDER[suitCursor]) {
                                dialogId = 22;
                            } else {
                                dialogId = 21;
                            }
                            suitCursor = savedSuitCursor;
                            dialogShown = true;
                            return;

                        case -4:
                        case 54:
                            // Sideways keys move the cursor one slot, up and down move it three.
                            suitCursor++;
                            cursorAnimTick = 0;
                            cursorAnimFrame = 0;
                            break;
                        case -3:
                        case 52:
                            suitCursor--;
                            cursorAnimTick = 0;
                            cursorAnimFrame = 0;
                            return;
                        case -2:
                        case 56:
                            suitCursor += 3;
                            cursorAnimTick = 0;
                            cursorAnimFrame = 0;
                            return;
                        case -1:
                        case 50:
                            suitCursor -= 3;
                            cursorAnimTick = 0;
                            cursorAnimFrame = 0;
                            return;
                        default:
                            break;
                    }
                    return;
                }
                break;

            case 4:
                if (textShown) {
                    switch (CanvasPainter.secondaryKey) {
                        case -7:
                            textShown = false;
                            break;
                        case -2:
                        case 56:
                            textScrollY -= 5;
                            // Scrolling down stops once the text bottom would pass 130. Text
                            // taller than 130 is clamped so its bottom sits at 130; for example,
                            // textHeight 200 gives textScrollY -95. Text that fits falls through
                            // to the reset to -25 below.
                            if (textScrollY + 25 + dialogHeight < 130) {
                                if (dialogHeight > 130) {
                                    textScrollY = 130 - dialogHeight - 25;
                                    return;
                                }
                                break;
                            }
                            return;
                        case -1:
                        case 50:
                            textScrollY += 5;
                            // Scrolling up never passes the top position -25.
                            if (textScrollY > -25) {
                                break;
                            }
                            return;
                        default:
                            // Other keys leave the text and its scroll as they are.
                            return;
                    }
                    textScrollY = -25;
                    return;
                }
                switch (CanvasPainter.primaryKey) {
                    case -7:
                        if (levelPicking) {
                            panelPhase = 0;
                            panelStep = 0;
                            levelPicking = false;
                            return;
                        }
                        GameScreen.requestScene(2);
                        engine.switchScreen();
                        break;

                    case -6:
                    case -5:
                    case 53:
                        // Starting a stage needs GameScreen.musicEnabled. Otherwise
                        // promptPurchase(1) is called and nothing loads.
                        if (!GameScreen.musicEnabled) {
                            engine.promptPurchase(1);
                            return;
                        }
                        // Stage 5 loads at once with loadMode 2, skipping the level picker.
                        if (worldIndex == 5) {
                            changeState(2);
                            applyState();
                            introFrame = 0;
                            loadStep = 0;
                            loadMode = 2;
                            return;
                        }
                        // The first confirm only opens the level picker at panel frame 3; the next
                        // confirm loads.
                        if (!levelPicking) {
                            panelPhase = 3;
                            levelPicking = true;
                            ringIconTick = 0;
                            return;
                        }
                        // A stage loads only if reached: any stage of an earlier world, or up to
                        // unlockedStage in unlockedWorld. A locked pick leaves the picker open and does
                        // nothing.
                        if (worldIndex < unlockedWorld || worldIndex == unlockedWorld && stageIndex <= unlockedStage) {
                            changeState(2);
                            applyState();
                            introFrame = 0;
                            loadStep = 0;
                            loadMode = 0;
                            panelPhase = 0;
                            panelStep = 0;
                            levelPicking = false;
                            if (worldIndex == 1 && stageIndex == 4) {
                                bossRevealed = false;
                                return;
                            }
                        }
                        break;

                    case -4:
                    case 54:
                        if (levelPicking) {
                            // Level keys act only once panelPhase reaches 6. Levels wrap over
                            // 0 to 4; for example, 4 + 1 gives 0.
                            if (panelPhase >= 6) {
                                stageIndex++;
                                if (stageIndex >= 5) {
                                    stageIndex -= 5;
                                }
                            }
                            return;
                        }
                        // Outside the picker, these keys set scrollTarget to 15 or -15 and restart
                        // ringIconTick.
                        scrollTarget = 15;
                        ringIconTick = 0;
                        return;

                    case -3:
                    case 52:
                        if (levelPicking) {
                            if (panelPhase >= 6) {
                                stageIndex--;
                                if (stageIndex < 0) {
                                    stageIndex += 5;
                                }
                            }
                            return;
                        }
                        scrollTarget = -15;
                        ringIconTick = 0;
                        return;

                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Up and down act alike: 0 and 1 go to 2 and 3, 2 and 3 go back to 0 and
                        // 1, and 4 goes to 1.
                        if (levelPicking && panelPhase >= 6) {
                            if (stageIndex < 2) {
                                stageIndex += 2;
                                return;
                            }
                            if (stageIndex == 4) {
                                stageIndex -= 3;
                                return;
                            }
                            stageIndex -= 2;
                            return;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 9:
                // Stage-clear tally keys count only at phase 10 and from phase 13 on.
                if (endingPhase != 10 && endingPhase < 13) {
                    break;
                }
                switch (CanvasPainter.primaryKey) {
                    case -6:
                    case -5:
                    case 53:
                        // Phase 10 moves to 11 with a delay of 3, and phase 13 marks the ending
                        // done. A later phase resets the ending and loads with loadMode 1.
                        if (endingPhase == 10) {
                            endingPhase++;
                            endingStep = 3;
                            return;
                        }
                        if (endingPhase == 13) {
                            tallyPending = true;
                            return;
                        }
                        endingPhase = 0;
                        changeState(2);
                        applyState();
                        introFrame = 0;
                        loadStep = 0;
                        loadMode = 1;
                        break;
                    default:
                        break;
                }
                return;

            case 10:
                // The options state ignores keys while engine.subScreenOpen is set.
                if (engine.subScreenOpen) {
                    return;
                }
                switch (CanvasPainter.primaryKey) {
                    case -7:
                        // With a dialog open on option 3 this key does nothing. Otherwise it
                        // resumes play and records clockBaseTime.
                        if (dialogShown && tabIndex == 3) {
                            break;
                        }
                        clockBaseTime = System.currentTimeMillis();
                        changeState(1);
                        applyState();
                        return;

                    case -4:
                    case 54:
                        tabIndex++;
                        // tabIndex wraps over 0 to tabCount - 1 by one step; for example,
                        // with tabCount 4, 3 + 1 gives 0. Entering an option resets its own
                        // view: option 1 its value, option 2 the credits to 92 and 0, option 3 the
                        // help scroll.
                        if (tabIndex >= tabCount) {
                            tabIndex -= tabCount;
                        }
                        switch (tabIndex) {
                            case 1:
                                suitScroll = 0;
                                break;
                            case 2:
                                achievementScroll = 92;
                                scrollThumb = 0;
                                break;
                            case 3:
                                menuCursor = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    case -3:
                    case 52:
                        tabIndex--;
                        if (tabIndex < 0) {
                            tabIndex += tabCount;
                        }
                        switch (tabIndex) {
                            case 1:
                                suitScroll = 0;
                                break;
                            case 2:
                                achievementScroll = 92;
                                scrollThumb = 0;
                                break;
                            case 3:
                                menuCursor = 0;
                                break;
                            default:
                                break;
                        }
                        return;

                    default:
                        break;
                }
                break;

            default:
                break;
        }
    }

    private int previousState = -1;
    private int selection;
    private int scrollOffset;
    private boolean firstRun = true;
    private boolean loading;
    private boolean gameOver;
    private Enemy[] enemies;
    private int[] layerOffsets;
    private int[] layerSpeeds;
    private Effect powerUp;
    private Effect[] rewardItems;
    private Effect[] healthItems;
    /**
     * Set while a story dialog runs.
     * While set, the suit menu can be left or confirmed only with suit 4 under the cursor.
     */
    private boolean talking;
    private boolean storyPending;
    private FrameBank rawBank = null;
    private SoundRequest endingSound = null;
    private int unlockedStage;
    public boolean firstPlay;
    private int comboCount;
    private int comboTimer;
    private int pendingHeal;
    /**
     * Entries 0..4 record that each world's opening story has played. Entries 5 and 6 mark the two
     * ending pages.
     */
    private boolean[] storySeen = new boolean[7];
    private boolean endingActive;
    private byte endingPage;
    private int floodTimer;
    private boolean pickupEffect;
    private boolean comboActive;
    private int bonusX;
    private int bonusY;
    private int pickupTimer;
    private boolean bossRevealed;
    private int flashTimer;
    private int[] rewardIds;
    private int panelX = 64;
    private int panelY = 170;
    private int panelSpeed = 5;
    private boolean tipJump;
    private boolean tipAttack;
    private boolean tipClimb;
    private boolean tipStory;
    private boolean tipPitA;
    private boolean tipPitB;
    private int offsetX = -22;
    private int recoverTimer;
    private int offsetY = -13;
    private int lives;
    /**
     * Seconds left on the stage clock. Each respawn resets it to respawnTimeLeft.
     * The starting 100 shows as 01:40, and updateClock clamps it at
     * zero.
     */
    private int timeLeft = 100;
    private int respawnTimeLeft;
    /**
     * Set this to the current time before the first updateClock. While it is 0, the first call in
     * state 1 counts the whole epoch as elapsed and drops the clock straight to zero.
     */
    public long clockBaseTime;
    private boolean[] achievements = new boolean[20];
    private boolean newStageUnlocked;
    private int resultMode;
    private int coinBonus;
    private boolean eventDone;
    private boolean clearBannerDone;
    private byte[] bestRanks;
    private int deathCount;
    private boolean storyFinished;
    private Image shadeLight;
    private Image shadeMid;
    private Image shadeDark;
    private boolean introScroll;

    // Advances the current screen by one frame.
    public final void update() {
        handleKeys();
        screen:
        switch (this.state) {
            case 0:
            case 4:
            case 8:
                return;
            case 1: {
                // Play is left only while the player is in goal state 10 and clearBannerDone is true.
                // Every goal branch below sets it false and shows the clear banner (clearBannerShown);
                // the banner sets it true when it ends.
                if (this.player.state == 10 && clearBannerDone) {
                    changeState(9);
                    applyState();
                    break;
                }
                // Death is resolved only once engine.curtainClosed is set. Until then the player keeps
                // falling under the state 8 gravity further down.
                if (this.player.state == 8 && engine.curtainClosed) {
                    // The camera before the respawn is kept so the HUD can be shifted by exactly
                    // the distance the camera jumps.
                    int oldCameraX = world.scrollX;
                    int oldCameraY = world.scrollY;
                    // Every movement flag is cleared so no jump, grab, charge or attack carries
                    // over into the respawn. landed is reset only in world 2, the one world that
                    // records landed and landingX.
                    player.onGround = true;
                    player.jumping = false;
                    player.doubleJumped = false;
                    player.charged = false;
                    player.chargeLost = false;
                    player.invincible = false;
                    player.onWall = false;
                    player.ledgeHold = false;
                    player.jumpQueued = false;
                    player.attacking = false;
                    player.running = false;
                    if (worldIndex == 2) {
                        player.landed = false;
                    }
                    deathCount++;
                    lives--;
                    // Zero or fewer lives ends the game through state 11. Otherwise the player
                    // returns to the last checkpoint with full health.
                    if (lives <= 0) {
                        gameOver = true;
                        changeState(11);
                        applyState();
                    } else {
                        resetObjects();
                        GameState.playerX = world.checkpointX;
                        GameState.playerY = world.checkpointY;
                        if (world.bossStage) {
                            // Outside boss stages the player respawns 86 px right of the camera.
                            // That is exactly the scroll mode 2 threshold, so the camera does not
                            // jump on the first frame. Boss arenas use 30 px instead.
                            world.scrollX = GameState.playerX - 30;
                        } else {
                            world.scrollX = GameState.playerX - 86;
                        }
                        // Vertical respawn framing. With tileHeight 16 and playerY 500, scrollY = 48
                        // + 8 + 500 - 320 = 236, which puts the player 264 px below the top of the
                        // view.
                        world.scrollY = world.tileHeight * 3 + 8 + GameState.playerY - 320;
                        player.setPosition(GameState.playerX, GameState.playerY);
                        levelMap.scrollHorizontal(world.scrollX - oldCameraX);
                        levelMap.scrollVertical(world.scrollY - oldCameraY);
                        if (worldIndex == 3 && stageIndex == 3) {
                            // The flood restarts at scrollY + 320, the same bottom-of-view offset
                            // the drop-out test uses, and its timer restarts from 0.
                            floodY = world.scrollY + 320;
                            floodTimer = 0;
                        }
                        player.direction = 0;
                        // suitCursor must be 0..5 to index SUIT_ORDER. The selection
                        // screen wraps it into that range.
                        player.suit = SUIT_ORDER[suitCursor];
                        player.loadMetrics();
                        player.state = 0;
                        player.velX = 0;
                        player.velY = 0;
                        player.health = player.maxHealth;
                        // On respawn the finish multiplier goes back to the checkpoint's value,
                        // which is 133 once any checkpoint has been passed.
                        timeLeft = respawnTimeLeft;
                        if (world.bossStage) {
                            // Boss stages rebuild the boss on respawn after resetObjects.
                            spawnBoss();
                        }
                        playStageMusic();
                    }
                    openCurtain();
                    break;
                }
                // The intro scroll flag clears for good once the camera passes x 320.
                if (introScroll && world.scrollX > 320) {
                    introScroll = false;
                }
                // Checkpoints
                if (worldIndex == 1 && stageIndex == 2) {
                    // This stage's checkpoint is decided by height. Once the player is above y
                    // 1290, respawn moves to (65, 1276).
                    if (this.player.y < 1290) {
                        world.checkpointX = 65;
                        world.checkpointY = 1276;
                        respawnTimeLeft = 133;
                    }
                } else if (this.player.x >= GameState.checkpointXs[worldIndex][stageIndex]) {
                    world.checkpointX = GameState.checkpointXs[worldIndex][stageIndex];
                    // The checkpoint stands on a row counted up from the map bottom. With
                    // mapHeight 640, tileHeight 16 and 9 rows, y = 640 - 144 - 8 = 488.
                    world.checkpointY = world.mapHeight - world.tileHeight * GameState.checkpointRows[worldIndex][stageIndex] - 8;
                    respawnTimeLeft = 133;
                }
                // Tutorial tips
                if (world.tutorial && worldIndex == 0 && stageIndex == 0) {
                    // Tips latch on x marks 180, 300 and 580, and never come back once their
                    // hintShown entry is set. Reaching the attack tip hides the jump tip and
                    // restarts animCount.
                    if (this.player.x > 180 && !world.hintShown[1] && !tipJump) {
                        tipJump = true;
                    }
                    if (this.player.x > 300 && !world.hintShown[2] && !tipAttack) {
                        tipAttack = true;
                        animCount = 0;
                        tipJump = false;
                    }
                    if (this.player.x > 580 && !world.hintShown[3] && !tipClimb) {
                        tipClimb = true;
                    }
                    // This is an extra tutorial checkpoint at x 980. The != 980 test keeps the
                    // bonus from being reapplied every frame once it is set.
                    if (this.player.x >= 980 && world.checkpointX != 980) {
                        world.checkpointX = 980;
                        world.checkpointY = world.mapHeight - world.tileHeight * 9 - 8;
                        respawnTimeLeft = 133;
                    }
                }
                if (worldIndex == 1 && stageIndex == 1) {
                    if (!world.hintShown[7]) {
                        // tipPitA turns on while the player is down in the pit span (x 697..863,
                        // below y 380). It turns off once the player is back at or left of 760 and
                        // up at y 312 or higher, and hint 7 is then marked as shown for good.
                        // tipPitB does the same for x 1920..2017 and hint 8.
                        if (this.player.x > 696 && this.player.x < 864 && this.player.y > 380) {
                            if (!tipPitA) {
                                tipPitA = true;
                            }
                        } else if (this.player.x <= 760 && this.player.y <= 312 && tipPitA) {
                            tipPitA = false;
                            world.hintShown[7] = true;
                        }
                    }
                    if (!world.hintShown[8]) {
                        if (this.player.x >= 1920 && this.player.x < 2018 && this.player.y > 288) {
                            if (!tipPitB) {
                                tipPitB = true;
                            }
                        } else if (this.player.x <= 1920 && this.player.y <= 288 && tipPitB) {
                            tipPitB = false;
                            world.hintShown[8] = true;
                        }
                    }
                }
                stage:
                switch (worldIndex) {
                    case 0:
                        switch (stageIndex) {
                            case 0:
                                // Each story trigger needs storyPending, which is set only when
                                // the stage has intro text. It also needs an x mark, usually
                                // ground contact, and a clear suitUnlocked entry. The player is
                                // forced idle so the dialog starts from state 0.
                                if (world.tutorial && this.player.x > 456 && this.player.y < 312 && this.player.y > 264
                                        && !world.hintShown[10]) {
                                    cutsceneId = 1;
                                    changeState(6);
                                    applyState();
                                    break stage;
                                }
                                if (storyPending && this.player.x > 710 && this.player.onGround && world.tutorial && !suitUnlocked[4]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    cutsceneId = 2;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            case 2:
                                if (storyPending && this.player.x > 140 && this.player.onGround && !suitUnlocked[2]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    cutsceneId = -1;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            default:
                                break stage;
                        }
                    case 1:
                        switch (stageIndex) {
                            case 1:
                                if (storyPending && this.player.x > 290 && this.player.y < 340 && this.player.onGround && !suitUnlocked[0]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    cutsceneId = -1;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            case 3:
                                if (storyPending && this.player.x > 80 && this.player.onGround && !eventDone && !suitUnlocked[1]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    cutsceneId = -1;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            default:
                                break stage;
                        }
                    case 3:
                        // Rising flood line
                        if (this.player.state != 10) {
                            // Rising speed depends on height. Above y 1848 the line rises 10 px
                            // every third frame (the timer must exceed 2). At or below 1848 it
                            // rises only every 21st frame.
                            floodTimer++;
                            if (this.player.y < 1848) {
                                if (floodTimer > 2) {
                                    floodY -= 10;
                                    floodTimer = 0;
                                }
                                // This break leaves the stage switch, so the slow-rate test below
                                // is skipped while the player is above 1848.
                                break;
                            }
                            if (floodTimer > 20) {
                                floodY -= 10;
                                floodTimer = 0;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // The state may already have changed this frame through a story trigger, so
                // movement rules run only while the stage is still in play.
                if (this.state == 1) {
                    if (player.state == 8) {
                        player.velY += 5;
                        // A dying player keeps falling at 5 px per frame per frame. The event
                        // finishes once its top is more than 320 px below the camera and curtainMode
                        // is non-zero.
                        if (player.y - player.anchorY - world.scrollY > 320 && engine.curtainMode != 0) {
                            player.velX = 0;
                            player.velY = 0;
                            closeCurtain();
                        }
                    } else {
                        // Goal reached
                        if (worldIndex == 1 && stageIndex == 2) {
                            // This stage ends at a raised ledge (x past 300, y at or above 108)
                            // rather than at the map's right end. The state 10 test keeps the
                            // score from being added twice.
                            if (player.x > 300 && player.y <= 108 && player.onGround && player.state != 10) {
                                player.state = 10;
                                clearBannerDone = false;
                                clearBannerShown = true;
                                // Finishing adds timeLeft * 100 to the raw score, and the
                                // display shows the raw score / 100. With multiplier 133, the raw
                                // score rises by 13300 and the display by 133.
                                score += timeLeft * 100;
                                coinBonus = score / 100;
                                updateRank();
                                try {
                                    SoundPlayer.play(new SoundRequest("05"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 05");
                                    e.printStackTrace();
                                }
                            }
                        } else if (worldIndex == 3 && stageIndex == 3) {
                            if (player.x > 310 && player.y <= 192 && player.onGround && player.state != 10) {
                                player.state = 10;
                                clearBannerDone = false;
                                clearBannerShown = true;
                                score += timeLeft * 100;
                                coinBonus = score / 100;
                                updateRank();
                                try {
                                    SoundPlayer.play(new SoundRequest("05"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 05");
                                    e.printStackTrace();
                                }
                            }
                        } else if (!world.bossStage && player.x > world.mapWidth - 50 && player.onGround && player.state != 10) {
                            player.state = 10;
                            clearBannerDone = false;
                            clearBannerShown = true;
                            score += timeLeft * 100;
                            coinBonus = score / 100;
                            updateRank();
                            try {
                                SoundPlayer.play(new SoundRequest("05"), false);
                            } catch (Exception e) {
                                System.out.println("soundplay error!!! @ sound : 05");
                                e.printStackTrace();
                            }
                        }
                        // Boss defeated: drop its reward or finish the stage
                        if (world.bossStage && !boss.alive && player.onGround && rewardItems == null) {
                            if (!achievements[GameState.stageRewards[worldIndex][stageIndex][0]]) {
                                rewardItems = new Effect[1];
                                rewardItems[0] = new Effect();
                                rewardItems[0].setKind(GameState.stageRewards[worldIndex][stageIndex][0]);
                                rewardItems[0].x = player.x - 12;
                                // The reward appears above the player's head, 12 px left and 40 px
                                // above the top. Frame 1 makes it visible and collectable straight
                                // away.
                                rewardItems[0].y = player.y - player.height - 30 - 10;
                                rewardItems[0].animation = guiSprites;
                                rewardItems[0].frame = 1;
                                rewardItems[0].prepare();
                                rewardItems[0].setHitBox(rewardItems[0].x - rewardItems[0].anchorX, rewardItems[0].y - rewardItems[0].anchorY,
                                        rewardItems[0].width, rewardItems[0].height);
                            } else if (player.state != 10) {
                                player.state = 10;
                                clearBannerDone = false;
                                clearBannerShown = true;
                                score += timeLeft * 100;
                                coinBonus = score / 100;
                                try {
                                    SoundPlayer.play(new SoundRequest("05"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 05");
                                    e.printStackTrace();
                                }
                            }
                        }
                        // Falling out of the level
                        if (worldIndex == 3 && stageIndex == 3) {
                            // In this stage the flood line replaces the bottom of the view as the
                            // death line. The player dies once y comes within 20 px of floodY.
                            // Velocity is zeroed every frame the condition holds.
                            if (player.y > floodY - 20 && engine.curtainMode != 0) {
                                if (player.state != 8) {
                                    player.state = 8;
                                    try {
                                        SoundPlayer.play(new SoundRequest("06"), false);
                                    } catch (Exception e) {
                                        System.out.println("soundplay error!!! @ sound : 06");
                                        e.printStackTrace();
                                    }
                                }
                                player.velX = 0;
                                player.velY = 0;
                                closeCurtain();
                            }
                        } else if (player.y - player.anchorY - world.scrollY > 320 && engine.curtainMode != 0) {
                            if (player.state != 8) {
                                player.state = 8;
                                try {
                                    SoundPlayer.play(new SoundRequest("06"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 06");
                                    e.printStackTrace();
                                }
                            }
                            player.velX = 0;
                            player.velY = 0;
                            closeCurtain();
                        }
                        // World 2 records the x of the first ground contact after each jump. The
                        // first jump clears landed again.
                        if (worldIndex == 2 && !player.landed && player.onGround && player.state != 12) {
                            player.landed = true;
                            player.landingX = player.x;
                        }
                        updateEnemies();
                        // Enemies turn toward or attack the player
                        for (int i = 0; i < world.enemyVisible.length; i++) {
                            if (world.enemyVisible[i]) {
                                // Kinds 59 and 61 are handled as shooters in the else branch.
                                // Kinds 54 and 60 are melee, and all other kinds are left alone
                                // here.
                                if (enemies[i].getType() != 59 && enemies[i].getType() != 61) {
                                    if (enemies[i].getType() == 54 || enemies[i].getType() == 60) {
                                        // The attack box is set before isHitBy, so the test uses the
                                        // 15 px reach box, not the body. Facing 0 puts it at x +
                                        // anchorX, and facing 1 puts it 15 px left of x - anchorX.
                                        // Kind 54's box starts 10 px below the top and kind 60's
                                        // starts 20 px below.
                                        switch (enemies[i].direction) {
                                            case 0:
                                                if (enemies[i].getType() == 54) {
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].anchorX,
                                                            enemies[i].y - enemies[i].anchorY + 10, 15, enemies[i].height - 10);
                                                } else {
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].anchorX,
                                                            enemies[i].y - enemies[i].anchorY + 20, 15, enemies[i].height - 20);
                                                }
                                                if (player.isHitBy(enemies[i])) {
                                                    // A hit starts an attack (state 9) only when the
                                                    // enemy is not already in state 8 or 9 and not
                                                    // attacking. Its frame and timer restart at 0.
                                                    if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].attacking) {
                                                        enemies[i].state = 9;
                                                        enemies[i].frame = 0;
                                                        enemies[i].attacking = true;
                                                        enemies[i].tick = 0;
                                                    }
                                                    break;
                                                }
                                                // Out of reach, the enemy walks (state 1) and its
                                                // box goes back to the whole body. Enemies in state
                                                // 8 or 9 keep their current box.
                                                if (enemies[i].state != 8 && enemies[i].state != 9) {
                                                    enemies[i].state = 1;
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].anchorX - enemies[i].width,
                                                            enemies[i].y - enemies[i].anchorY, enemies[i].width, enemies[i].height);
                                                }
                                                break;
                                            case 1:
                                                if (enemies[i].getType() == 54) {
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].anchorX - 15,
                                                            enemies[i].y - enemies[i].anchorY + 10, 15, enemies[i].height - 10);
                                                } else {
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].anchorX - 15,
                                                            enemies[i].y - enemies[i].anchorY + 20, 15, enemies[i].height - 20);
                                                }
                                                if (player.isHitBy(enemies[i])) {
                                                    if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].attacking) {
                                                        enemies[i].state = 9;
                                                        enemies[i].frame = 0;
                                                        enemies[i].attacking = true;
                                                        enemies[i].tick = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemies[i].state != 8 && enemies[i].state != 9) {
                                                    enemies[i].state = 1;
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].anchorX,
                                                            enemies[i].y - enemies[i].anchorY, enemies[i].width, enemies[i].height);
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                } else {
                                    switch (enemies[i].direction) {
                                        case 0:
                                            // Shooters fire only when the player is in front of
                                            // them: to the right for facing 0 and to the left for
                                            // facing 1. They must also not be in state 8 or 9, not
                                            // be invincible, and have no missile still in flight.
                                            if (player.x - enemies[i].x > 0) {
                                                if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].invincible
                                                        && enemies[i].projectile == null) {
                                                    enemies[i].state = 9;
                                                    enemies[i].frame = 0;
                                                }
                                                break;
                                            }
                                            if (enemies[i].state != 8) {
                                                enemies[i].state = 1;
                                            }
                                            break;
                                        case 1:
                                            if (enemies[i].x - player.x > 0) {
                                                if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].invincible
                                                        && enemies[i].projectile == null) {
                                                    enemies[i].state = 9;
                                                    enemies[i].frame = 0;
                                                }
                                                break;
                                            }
                                            if (enemies[i].state != 8) {
                                                enemies[i].state = 1;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        }
                        updateItems();
                        playerState:
                        switch (player.state) {
                            // States 0 and 1 switch on speedX alone. A return to state 0 ends any
                            // jump and run.
                            case 0:
                                if (player.jumping) {
                                    player.jumping = false;
                                    player.doubleJumped = false;
                                }
                                if (player.running) {
                                    player.running = false;
                                }
                                // Characters 3 and 4 keep attacking while they have a projectiles array.
                                // Any other character, or one without projectiles, drops attacking when
                                // idle.
                                if (player.suit != 4 && player.suit != 3 || player.projectiles == null) {
                                    player.attacking = false;
                                }
                                if (player.velX != 0) {
                                    player.state = 1;
                                }
                                break;
                            case 1:
                                if (player.velX == 0) {
                                    player.state = 0;
                                }
                                break;
                            case 2:
                                // Landing from the air goes through state 3 with a fresh timer
                                // before play returns to idle.
                                if (player.onGround) {
                                    player.state = 3;
                                    player.tick = 0;
                                    break;
                                }
                                if (player.onWall) {
                                    // The grab test reads the tile row-major at the player's row
                                    // and at the column it is about to move into.
                                    if (isSolidTile(tileAt(player.y / world.tileHeight * world.gridColumns
                                            + (player.x + player.velX) / world.tileWidth))) {
                                        // Snaps the player to 8 px above the bottom of its current
                                        // tile row. With tileHeight 16 and y 100: (6 + 1) * 16 - 8
                                        // - 100 = 4.
                                        player.velY = (player.y / world.tileHeight + 1) * world.tileHeight - 8 - player.y;
                                        player.onGround = true;
                                        player.onWall = false;
                                        player.ledgeHold = false;
                                        break;
                                    }
                                    // With nothing to climb onto, the player slides down 3 px per
                                    // frame. After 11 frames (timer > 10) it lets go and falls in
                                    // state 5.
                                    player.velY = 3;
                                    player.tick++;
                                    if (player.tick > 10) {
                                        player.onWall = false;
                                        player.state = 5;
                                    }
                                } else {
                                    // Gravity is 5 px per frame per frame, the same value used for
                                    // falling enemies, bosses and the dying player.
                                    player.velY += 5;
                                }
                                moveVertical();
                                break;
                            case 3:
                                // A jump already under way means the player is in a second
                                // take-off. From frame 1, a landed player either launches a queued
                                // jump at -10 or returns to idle. An airborne player gets the
                                // double jump at -21.
                                if (player.jumping) {
                                    if (player.frame >= 1) {
                                        if (player.onGround) {
                                            if (player.jumpQueued) {
                                                player.jumpQueued = false;
                                                player.onGround = false;
                                                player.fallTracked = true;
                                                player.fallStartY = player.y;
                                                player.state = 2;
                                                player.jumpStarted = true;
                                                player.velY = -10;
                                                break;
                                            }
                                            player.state = 0;
                                            player.jumping = false;
                                            player.doubleJumped = false;
                                            break;
                                        }
                                        player.state = 2;
                                        player.doubleJumped = true;
                                        player.jumpStarted = true;
                                        player.velY = -21;
                                        // A running take-off also sets 7 px per frame sideways in
                                        // the facing direction and ends the run.
                                        if (player.running) {
                                            switch (player.direction) {
                                                case 0:
                                                    player.velX = 7;
                                                    break;
                                                case 1:
                                                    player.velX = -7;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            player.running = false;
                                        }
                                        moveVertical();
                                    }
                                    break;
                                }
                                // First take-off from the ground, at -25. It waits for frame 1 of
                                // the crouch.
                                if (player.frame >= 1) {
                                    player.landed = false;
                                    player.state = 2;
                                    player.onGround = false;
                                    player.fallTracked = true;
                                    player.fallStartY = player.y;
                                    player.jumping = true;
                                    player.velY = -25;
                                    if (player.running) {
                                        switch (player.direction) {
                                            case 0:
                                                player.velX = 7;
                                                break;
                                            case 1:
                                                player.velX = -7;
                                                break;
                                            default:
                                                break;
                                        }
                                        player.running = false;
                                    }
                                    moveVertical();
                                    // The role A tip advances a step only when character 2 jumps
                                    // at or past x 240.
                                    if (elephantLesson && lessonStep == 1 && SUIT_ORDER[suitCursor] == 2 && player.x >= 240) {
                                        lessonStep++;
                                        animCount = 0;
                                    }
                                    if (player.chargeLost) {
                                        player.chargeLost = false;
                                    }
                                }
                                break;
                            case 5:
                                if (player.onGround) {
                                    player.state = 0;
                                    break;
                                }
                                player.velY += 5;
                                dropFromEdge(player);
                                break;
                            case 6:
                                if (player.onGround) {
                                    player.onGround = false;
                                }
                                if (player.charged) {
                                    player.charged = false;
                                    player.chargeLost = true;
                                }
                                if (player.jumping) {
                                    player.jumping = false;
                                    player.doubleJumped = false;
                                }
                                if (player.onWall) {
                                    player.onWall = false;
                                }
                                if (player.ledgeHold) {
                                    player.ledgeHold = false;
                                }
                                if (player.jumpQueued) {
                                    player.jumpQueued = false;
                                }
                                // Knock-back shifts the player 10 px against its facing and 10 px
                                // up on frames 0 and 2, 20 px each way in total. From frame 4 it
                                // falls from rest in state 5.
                                if (player.frame == 0) {
                                    if (player.direction == 0) {
                                        player.x -= 10;
                                    } else {
                                        player.x += 10;
                                    }
                                    player.y -= 10;
                                } else if (player.frame == 2) {
                                    if (player.direction == 0) {
                                        player.x -= 10;
                                    } else {
                                        player.x += 10;
                                    }
                                    player.y -= 10;
                                }
                                if (player.frame >= 4) {
                                    player.state = 5;
                                    player.velY = 0;
                                }
                                break;
                            case 7:
                                player.tick++;
                                // State 7 lasts 5 frames (timer > 4). The dialog state ends it the
                                // same way, so it cannot stall while play is paused.
                                if (player.tick > 4) {
                                    player.state = 0;
                                    recoverTimer = 0;
                                }
                                break;
                            case 8:
                                player.velY += 5;
                                break;
                            case 10:
                                // Frame 3 of the goal animation marks the event done, once only.
                                if (player.frame == 3 && !eventDone) {
                                    eventDone = true;
                                }
                                break;
                            case 12:
                                // The ground tile under the player decides motion: 1 gives 10 px
                                // per frame in the facing direction and 2..7 are slopes. 97 pushes
                                // the player off 5 px to the right and 98 pushes it 5 px to the
                                // left, both into a fall.
                                switch (tileAt(tileIndexAt(player, 0, 0))) {
                                    case 1:
                                        player.velX = player.direction == 0 ? 10 : -10;
                                        break playerState;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        followSlope(player);
                                        break playerState;
                                    case 97: {
                                        player.velX = 5;
                                        player.velY = 0;
                                        player.state = 5;
                                        player.onGround = false;
                                        player.fallTracked = true;
                                        player.fallStartY = player.y;
                                        break playerState;
                                    }
                                    case 98: {
                                        player.velX = -5;
                                        player.velY = 0;
                                        player.state = 5;
                                        player.onGround = false;
                                        player.fallTracked = true;
                                        player.fallStartY = player.y;
                                        break playerState;
                                    }
                                    default:
                                        break playerState;
                                }
                            default:
                                break;
                        }
                    }
                }
                this.player.update();
                // Enemy updates stop as soon as the player reaches the goal state. The enemies
                // array must cover both world.enemyCount and world.enemyVisible.length.
                for (int i = 0; i < world.enemyCount && this.player.state != 10; i++) {
                    Enemy enemy = enemies[i];
                    enemyState:
                    switch (enemy.state) {
                        case 1:
                            switch (enemy.getType()) {
                                case 53:
                                    // Kind 53 walks whatever tile is under it.
                                    enemy.velX = enemy.direction == 1 ? -enemy.speed : enemy.speed;
                                    enemy.velY = 0;
                                    break enemyState;
                                case 54:
                                case 55:
                                case 57:
                                case 58:
                                case 60:
                                case 61:
                                    switch (tileAt(tileIndexAt(enemy, 0, 0))) {
                                        case 1:
                                            enemy.velX = enemy.direction == 1 ? -enemy.speed : enemy.speed;
                                            enemy.velY = 0;
                                            break enemyState;
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                            followSlope(enemy);
                                            break enemyState;
                                        // A 97 cell drops an enemy only while it faces 0 (moving
                                        // right), and a 98 cell only while it faces 1 (moving
                                        // left). Facing the other way, the enemy walks across it
                                        // like flat ground.
                                        case 97:
                                            enemy.velX = enemy.direction == 1 ? -enemy.speed : enemy.speed;
                                            enemy.velY = 0;
                                            if (enemy.direction == 0) {
                                                enemy.velY += 5;
                                                dropFromEdge(enemy);
                                            }
                                            break enemyState;
                                        case 98:
                                            enemy.velX = enemy.direction == 1 ? -enemy.speed : enemy.speed;
                                            enemy.velY = 0;
                                            if (enemy.direction == 1) {
                                                enemy.velY += 5;
                                                dropFromEdge(enemy);
                                            }
                                            break enemyState;
                                        default:
                                            break enemyState;
                                    }
                                // Kind 62 moves only vertically, at verticalSpeed, up or down
                                // according to movingUp.
                                case 62:
                                    enemy.velX = 0;
                                    enemy.velY = enemy.movingUp ? -enemy.verticalSpeed : enemy.verticalSpeed;
                                    break enemyState;
                                case 64:
                                    // Kind 64 triggers once the player is within 100 px
                                    // horizontally. The flag is cleared only when the enemy falls
                                    // out of view.
                                    if (Math.abs(player.x - enemy.x) < 100) {
                                        enemy.triggered = true;
                                    }
                                    break enemyState;
                                default:
                                    break enemyState;
                            }
                        case 8:
                            // A defeated enemy falls under gravity, drifting 3 px per frame by its
                            // side. It is deactivated once its top is 320 px below the camera.
                            if (enemy.alive) {
                                enemy.velY += 5;
                                switch (enemy.facing) {
                                    case 0:
                                        enemy.velX = 3;
                                        break;
                                    case 1:
                                        enemy.velX = -3;
                                        break;
                                    default:
                                        break;
                                }
                                if (enemy.y - enemy.height - world.scrollY >= 320) {
                                    enemy.alive = false;
                                    enemy.velX = 0;
                                    enemy.velY = 0;
                                    if (enemy.triggered) {
                                        enemy.triggered = false;
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    enemies[i].update();
                }
                for (int i = 0; i < world.itemCount; i++) {
                    // Breakable blocks always animate. Trigger blocks animate only after being
                    // hit, that is once frame is above 0.
                    if (bonusSprites[i].isBreakable()) {
                        bonusSprites[i].update();
                    } else if (bonusSprites[i].isTrigger() && bonusSprites[i].frame > 0) {
                        bonusSprites[i].update();
                    }
                }
                if (powerUp != null) {
                    powerUp.update();
                }
                if (rewardItems != null) {
                    for (int i = 0; i < rewardItems.length; i++) {
                        if (rewardItems[i] != null && rewardItems[i].alive && rewardItems[i].frame > 0) {
                            rewardItems[i].update();
                        }
                    }
                }
                if (healthItems != null) {
                    for (int i = 0; i < healthItems.length; i++) {
                        if (healthItems[i] != null && healthItems[i].alive && healthItems[i].frame > 0) {
                            healthItems[i].update();
                        }
                    }
                }
                // The player's position is published after player and enemy updates and before the
                // boss rules, so bosses react to this frame's position.
                GameState.playerX = this.player.x;
                GameState.playerY = this.player.y;
                // Boss behaviour
                if (this.boss != null && !eventDone) {
                    if (this.boss.state == 8) {
                        if (boss.alive) {
                            boss.velY += 5;
                            switch (boss.facing) {
                                case 0:
                                    boss.velX = 3;
                                    break;
                                case 1:
                                    boss.velX = -3;
                                    break;
                                default:
                                    break;
                            }
                            // A falling boss uses the same 320 px bottom-of-view test as enemies.
                            if (boss.y - boss.height - world.scrollY >= 320) {
                                boss.alive = false;
                                boss.velX = 0;
                                boss.velY = 0;
                            }
                        }
                    } else {
                        switch (boss.getForm()) {
                            case 0:
                                // This pattern has two standing heights, 208 and 280. A route is
                                // chosen only when boss.y equals one of them exactly, so every
                                // route must end exactly on 208 or 280.
                                if (player.x < 72) {
                                    if (boss.state == 0) {
                                        if (boss.y == 280) {
                                            if (player.y > 208) {
                                                if (!boss.attacking && boss.projectile == null) {
                                                    boss.attacking = true;
                                                    boss.state = 9;
                                                    boss.frame = 0;
                                                }
                                                break;
                                            }
                                            // From 280, with the player at or above 208, the boss
                                            // takes route 0. From 208, with the player below, it
                                            // takes route 1. On the player's level it shoots, but
                                            // only once its last bullet is gone.
                                            boss.setRoute(0);
                                            boss.state = 2;
                                            boss.frame = 0;
                                            break;
                                        }
                                        if (boss.y == 208) {
                                            if (player.y > 208) {
                                                boss.setRoute(1);
                                                boss.state = 2;
                                                boss.frame = 0;
                                                break;
                                            }
                                            if (!boss.attacking && boss.projectile == null) {
                                                boss.attacking = true;
                                                boss.state = 9;
                                                boss.frame = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                if (player.x > 168) {
                                    if (boss.state == 0) {
                                        if (boss.y == 280) {
                                            if (player.y > 208) {
                                                if (!boss.attacking && boss.projectile == null) {
                                                    boss.attacking = true;
                                                    boss.state = 9;
                                                    boss.frame = 0;
                                                }
                                                break;
                                            }
                                            boss.setRoute(0);
                                            boss.state = 2;
                                            boss.frame = 0;
                                            break;
                                        }
                                        if (boss.y == 208) {
                                            if (player.y > 208) {
                                                boss.setRoute(1);
                                                boss.state = 2;
                                                boss.frame = 0;
                                                break;
                                            }
                                            if (!boss.attacking && boss.projectile == null) {
                                                boss.attacking = true;
                                                boss.state = 9;
                                                boss.frame = 0;
                                            }
                                        }
                                    }
                                    break;
                                }
                                // With the player between x 72 and 168, route 2 doubles as the
                                // attack and can start from either height.
                                if (!boss.attacking && boss.state == 0 && (boss.y == 208 || boss.y == 280)) {
                                    boss.attacking = true;
                                    boss.setRoute(2);
                                    boss.state = 2;
                                    boss.frame = 0;
                                }
                                break;
                            case 1:
                                switch (boss.direction) {
                                    case 0:
                                        // Facing 0, the boss turns in state 13 once x + 40 passes
                                        // mapWidth - 108, i.e. x > mapWidth - 148. With mapWidth
                                        // 480 that is x > 332. Facing 1, the mirror is x < 148.
                                        if (boss.x + 40 > world.mapWidth - 108 && boss.state != 13) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 13;
                                        }
                                        // While idle, the boss is kept at least 7 + width - anchorX
                                        // from the left edge, and mirrored on the right.
                                        if (boss.x < 7 + boss.width - boss.anchorX && boss.state == 0) {
                                            boss.x = 7 + boss.width - boss.anchorX;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x - 40 < 108 && boss.state != 13) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 13;
                                        }
                                        if (boss.x > world.mapWidth - 7 - boss.width + boss.anchorX && boss.state == 0) {
                                            boss.x = world.mapWidth - 7 - boss.width + boss.anchorX;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (boss.state != 13) {
                                    // Within 80 px the boss uses melee attack 1, at most once per
                                    // 11 frames (timer > 10). Farther off it walks at 5 px per
                                    // frame in its facing.
                                    if (Math.abs(boss.x - player.x) < 80) {
                                        if (!boss.attacking && boss.tick > 10) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 9;
                                            boss.setAttack(1);
                                        }
                                        break;
                                    }
                                    switch (boss.direction) {
                                        case 0:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.velX = 5;
                                            }
                                            break;
                                        case 1:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.velX = -5;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 2:
                                switch (boss.direction) {
                                    case 0:
                                        // The boss bounces between 7 + anchorX and 233 - width +
                                        // anchorX, reversing speed at each wall.
                                        if (boss.x > 233 - boss.width + boss.anchorX) {
                                            boss.x = 233 - boss.width + boss.anchorX;
                                            boss.direction = 1;
                                            boss.velX = -5;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x < 7 + boss.anchorX) {
                                            boss.x = 7 + boss.anchorX;
                                            boss.direction = 0;
                                            boss.velX = 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!boss.attacking && boss.tick > 10) {
                                    boss.attacking = true;
                                    boss.tick = 0;
                                    boss.state = 9;
                                    // Attack 1 or 2 is chosen at random. Attack 2 is aimed: side
                                    // becomes 1 when boss.x + 45 is right of the player.
                                    boss.setAttack(nextRandom() % 2 == 0 ? 1 : 2);
                                    if (boss.getAttack() == 2) {
                                        boss.facing = boss.x + 45 - player.x > 0 ? (byte) 1 : (byte) 0;
                                    }
                                }
                                break;
                            case 3:
                                switch (boss.direction) {
                                    case 0:
                                        // Same turning rules as pattern 1, but the turn uses state
                                        // 2. Reach is 110 px and no attack type is set.
                                        if (boss.x + 40 > world.mapWidth - 108 && boss.state != 2) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 2;
                                        }
                                        if (boss.x < 7 + boss.width - boss.anchorX && boss.state == 0) {
                                            boss.x = 7 + boss.width - boss.anchorX;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x - 40 < 108 && boss.state != 2) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 2;
                                        }
                                        if (boss.x > world.mapWidth - 7 - boss.width + boss.anchorX && boss.state == 0) {
                                            boss.x = world.mapWidth - 7 - boss.width + boss.anchorX;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (boss.state != 2) {
                                    if (Math.abs(boss.x - player.x) < 110) {
                                        if (!boss.attacking && boss.tick > 10) {
                                            boss.attacking = true;
                                            boss.tick = 0;
                                            boss.frame = 0;
                                            boss.state = 9;
                                        }
                                        break;
                                    }
                                    switch (boss.direction) {
                                        case 0:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.velX = 5;
                                            }
                                            break;
                                        case 1:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.velX = -5;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                switch (boss.direction) {
                                    case 0:
                                        // x is kept within 7..173, and the boss reverses at each
                                        // end.
                                        if (boss.x > 173) {
                                            boss.x = 173;
                                            boss.direction = 1;
                                            boss.velX = -5;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x < 7) {
                                            boss.x = 7;
                                            boss.direction = 0;
                                            boss.velX = 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!boss.attacking && boss.tick > 10) {
                                    boss.attacking = true;
                                    boss.tick = 0;
                                    boss.frame = 0;
                                    boss.state = 9;
                                    // One of three attacks at random. Only attack 1 is aimed,
                                    // using boss.x + 30.
                                    switch (nextRandom() % 3) {
                                        case 0:
                                            boss.setAttack(1);
                                            boss.facing = boss.x + 30 - player.x > 0 ? (byte) 1 : (byte) 0;
                                            break;
                                        case 1:
                                            boss.setAttack(2);
                                            break;
                                        case 2:
                                            boss.setAttack(3);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    this.boss.update();
                }
                // Bounds are mirrored by facing. With width 30 and anchorX 10, facing 0 starts at x
                // - 10 and facing 1 at x - 20. They must be set after all movement and before
                // checkEnemyCollisions and the item tests that read them.
                this.player.setHitBox(player.x - (player.direction == 0 ? player.anchorX : player.width - player.anchorX),
                        player.y - player.anchorY, player.width, player.height);
                checkEnemyCollisions();
                // Item and block collisions
                for (int i = 0; i < world.itemVisible.length; i++) {
                    if (world.itemVisible[i]) {
                        // Plain items are collected on touch. Breakable and trigger blocks never
                        // are.
                        if (player.touches(bonusSprites[i]) && !bonusSprites[i].isBreakable() && !bonusSprites[i].isTrigger()) {
                            bonusSprites[i].alive = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            bonusSprites[i].collect(player.x, player.y, world.scrollX, world.scrollY, false);
                        }
                        if (player.attackHits(bonusSprites[i])) {
                            if (bonusSprites[i].isBreakable() || bonusSprites[i].isTrigger()) {
                                bonusSprites[i].state = 6;
                                // Restore the collision cells around the block that was hit
                                int cell = bonusSprites[i].y / world.cellHeight * world.gridColumns + bonusSprites[i].x / world.cellWidth;
                                // The block covers cells cell - 1 and cell. Its row above always
                                // goes straight back to the stage's original baseSolid values.
                                world.solidMap[cell - world.gridColumns] = world.baseSolid[cell - world.gridColumns];
                                world.solidMap[cell - world.gridColumns - 1] = world.baseSolid[cell - world.gridColumns - 1];
                                // Two rows below is checked for a tile in 80..93. When that cell
                                // is also marked 99, the two block cells become solid (1), and the
                                // outer neighbours cell - 2 and cell + 1 get edge markers. 98 goes
                                // on the left and 97 on the right. This matches the enemy tile
                                // switch, where 98 drops walkers heading left (direction 1) and 97
                                // drops those heading right (direction 0).
                                if (world.eventMap[cell + (world.gridColumns << 1)] >= 80
                                        && world.eventMap[cell + (world.gridColumns << 1)] <= 93) {
                                    if (world.solidMap[cell + (world.gridColumns << 1)] == 99) {
                                        world.solidMap[cell] = 1;
                                        world.solidMap[cell - 1] = 1;
                                        if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] != 99) {
                                                if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - 2] = 98;
                                                    }
                                                } else if (world.baseSolid[cell - 2] == -1) {
                                                    world.solidMap[cell - 2] = 98;
                                                } else {
                                                    world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                }
                                            }
                                        } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                            if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                if (world.baseSolid[cell - 2] == -1) {
                                                    world.solidMap[cell - 2] = 98;
                                                } else {
                                                    world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                }
                                            }
                                        } else if (world.baseSolid[cell - 2] == -1) {
                                            world.solidMap[cell - 2] = 98;
                                        } else {
                                            world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                        }
                                        if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] != 99) {
                                                if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                        world.solidMap[cell + 1] = 97;
                                                    }
                                                } else if (world.baseSolid[cell + 1] == -1) {
                                                    world.solidMap[cell + 1] = 97;
                                                } else {
                                                    world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                }
                                            }
                                        } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                            if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                if (world.baseSolid[cell + 1] == -1) {
                                                    world.solidMap[cell + 1] = 97;
                                                } else {
                                                    world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                }
                                            }
                                        } else if (world.baseSolid[cell + 1] == -1) {
                                            world.solidMap[cell + 1] = 97;
                                        } else {
                                            world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                        }
                                    } else {
                                        // Same tile below, but not marked 99: each block cell
                                        // becomes -1, an edge marker or its baseSolid value,
                                        // depending on what lies two columns out on that side.
                                        if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                world.solidMap[cell - 1] = -1;
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                    world.solidMap[cell - 1] = 97;
                                                } else {
                                                    world.solidMap[cell - 1] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                            }
                                        } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                            if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                world.solidMap[cell - 1] = 97;
                                            } else {
                                                world.solidMap[cell - 1] = -1;
                                            }
                                        } else {
                                            world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                        }
                                        if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                world.solidMap[cell] = -1;
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                    world.solidMap[cell] = 98;
                                                } else {
                                                    world.solidMap[cell] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell] = world.baseSolid[cell];
                                            }
                                        } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                            if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                world.solidMap[cell] = 98;
                                            } else {
                                                world.solidMap[cell] = -1;
                                            }
                                        } else {
                                            world.solidMap[cell] = world.baseSolid[cell];
                                        }
                                    }
                                } else {
                                    world.solidMap[cell] = world.baseSolid[cell];
                                    world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                }
                                // The row two above the block is rebuilt by the same neighbour
                                // rules. 97 marks the left cell and 98 the right one where only
                                // one side still carries a 99 tile.
                                if (world.eventMap[cell - (world.gridColumns << 1)] >= 80
                                        && world.eventMap[cell - (world.gridColumns << 1)] <= 93) {
                                    if (world.solidMap[cell - (world.gridColumns << 1)] != 99) {
                                        if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] == 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 1];
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 1];
                                                if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 2];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) - 1];
                                            if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        }
                                        if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) + 2] == 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                                - (world.gridColumns << 1)];
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                        - (world.gridColumns << 1)];
                                                if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) + 1];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                    - (world.gridColumns << 1)];
                                            if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) + 1];
                                            }
                                        }
                                    }
                                } else {
                                    if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                        if (world.solidMap[cell - 2] == 99) {
                                            if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] == 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 1];
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) - 1];
                                            if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        }
                                    } else {
                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                - (world.gridColumns << 1) - 1];
                                        if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                            if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) - 2];
                                        }
                                    }
                                    if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                        if (world.solidMap[cell + 2] == 99) {
                                            if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) + 2] == 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                            - (world.gridColumns << 1)];
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                    - (world.gridColumns << 1)];
                                            if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) + 1];
                                            }
                                        }
                                    } else {
                                        world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell - (world.gridColumns << 1)];
                                        if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                            if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) + 1];
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) + 1];
                                        }
                                    }
                                }
                                // Trigger blocks reveal their linked item by moving its frame off
                                // 0. Items still at frame 0 are neither updated nor collectable.
                                // The link index is checked against the array length, so a link at
                                // or past the end is ignored.
                                if (bonusSprites[i].isTrigger()) {
                                    if (bonusSprites[i].frame == 0) {
                                        bonusSprites[i].frame++;
                                    }
                                    switch (bonusSprites[i].getKind()) {
                                        case 90:
                                            if (rewardItems != null && bonusSprites[i].getLinkIndex() < rewardItems.length
                                                    && rewardItems[bonusSprites[i].getLinkIndex()] != null
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].alive
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                rewardItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        case 91:
                                            if (healthItems != null && bonusSprites[i].getLinkIndex() < healthItems.length
                                                    && healthItems[bonusSprites[i].getLinkIndex()] != null
                                                    && healthItems[bonusSprites[i].getLinkIndex()].alive
                                                    && healthItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                healthItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else if (player.projectiles != null && (bonusSprites[i].isTrigger() || bonusSprites[i].isBreakable())) {
                            // Number of shot slots scanned: character 4 uses upgradeLevels[1] + 1
                            // and character 3 uses upgradeLevels[3] + 1. Any other character scans
                            // none. At level 2 that is 3 slots, so player.projectiles must be at least
                            // that long.
                            for (int s = 0; s
                                    < (player.suit == 4 ? upgradeLevels[1] + 1 : player.suit == 3 ? upgradeLevels[3] + 1 : 0); s++) {
                                if (player.projectiles[s] != null && player.projectiles[s].attackHits(bonusSprites[i])
                                        && bonusSprites[i].state != 6 && player.projectiles[s].alive) {
                                    // Up to four sparks per block. A hit takes the first free
                                    // slot, 10 px right of and 10 px above the shot, and is
                                    // dropped without error when all four are busy.
                                    for (int d = 0; d < 4; d++) {
                                        if (!bonusSprites[i].hitMarkActive[d]) {
                                            bonusSprites[i].hitMarkActive[d] = true;
                                            bonusSprites[i].hitMarkPositions[d][0] = player.projectiles[s].x + 10;
                                            bonusSprites[i].hitMarkPositions[d][1] = player.projectiles[s].y - 10;
                                            break;
                                        }
                                    }
                                    // Character 4's shots never break breakable blocks. The shot
                                    // is spent, flung up at -10, and the scan over this block's
                                    // shots ends.
                                    if (bonusSprites[i].isBreakable() && player.suit == 4) {
                                        player.projectiles[s].alive = false;
                                        player.projectiles[s].velY = -10;
                                        player.projectiles[s].tick = 0;
                                        break;
                                    }
                                    bonusSprites[i].state = 6;
                                    // Restore the collision cells around the block that was shot
                                    int cell = bonusSprites[i].y / world.cellHeight * world.gridColumns + bonusSprites[i].x / world.cellWidth;
                                    world.solidMap[cell - world.gridColumns] = world.baseSolid[cell - world.gridColumns];
                                    world.solidMap[cell - world.gridColumns - 1] = world.baseSolid[cell - world.gridColumns - 1];
                                    if (world.eventMap[cell + (world.gridColumns << 1)] >= 80
                                            && world.eventMap[cell + (world.gridColumns << 1)] <= 93) {
                                        if (world.solidMap[cell + (world.gridColumns << 1)] == 99) {
                                            world.solidMap[cell] = 1;
                                            world.solidMap[cell - 1] = 1;
                                            if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] != 99) {
                                                    if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                            && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                        if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                            world.solidMap[cell - 2] = 98;
                                                        }
                                                    } else if (world.baseSolid[cell - 2] == -1) {
                                                        world.solidMap[cell - 2] = 98;
                                                    } else {
                                                        world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                    }
                                                }
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                    if (world.baseSolid[cell - 2] == -1) {
                                                        world.solidMap[cell - 2] = 98;
                                                    } else {
                                                        world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                    }
                                                }
                                            } else if (world.baseSolid[cell - 2] == -1) {
                                                world.solidMap[cell - 2] = 98;
                                            } else {
                                                world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                            }
                                            if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] != 99) {
                                                    if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                            && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                        if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                            world.solidMap[cell + 1] = 97;
                                                        }
                                                    } else if (world.baseSolid[cell + 1] == -1) {
                                                        world.solidMap[cell + 1] = 97;
                                                    } else {
                                                        world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                    }
                                                }
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                    if (world.baseSolid[cell + 1] == -1) {
                                                        world.solidMap[cell + 1] = 97;
                                                    } else {
                                                        world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                    }
                                                }
                                            } else if (world.baseSolid[cell + 1] == -1) {
                                                world.solidMap[cell + 1] = 97;
                                            } else {
                                                world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                            }
                                        } else {
                                            if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] == 99) {
                                                    world.solidMap[cell - 1] = -1;
                                                } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                        world.solidMap[cell - 1] = 97;
                                                    } else {
                                                        world.solidMap[cell - 1] = -1;
                                                    }
                                                } else {
                                                    world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                                }
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                    world.solidMap[cell - 1] = 97;
                                                } else {
                                                    world.solidMap[cell - 1] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                            }
                                            if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] == 99) {
                                                    world.solidMap[cell] = -1;
                                                } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                        world.solidMap[cell] = 98;
                                                    } else {
                                                        world.solidMap[cell] = -1;
                                                    }
                                                } else {
                                                    world.solidMap[cell] = world.baseSolid[cell];
                                                }
                                            } else if (world.eventMap[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                    world.solidMap[cell] = 98;
                                                } else {
                                                    world.solidMap[cell] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell] = world.baseSolid[cell];
                                            }
                                        }
                                    } else {
                                        world.solidMap[cell] = world.baseSolid[cell];
                                        world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                    }
                                    if (world.eventMap[cell - (world.gridColumns << 1)] >= 80
                                            && world.eventMap[cell - (world.gridColumns << 1)] <= 93) {
                                        if (world.solidMap[cell - (world.gridColumns << 1)] != 99) {
                                            if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] == 99) {
                                                    if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                            && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                        if (world.solidMap[cell - (world.gridColumns << 1) - 2] == 99) {
                                                            world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                                    - (world.gridColumns << 1) - 1];
                                                        } else {
                                                            world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                        }
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 1];
                                                    if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                            && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                        if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                            world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                    - (world.gridColumns << 1) - 2];
                                                        }
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 2];
                                                    }
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 1];
                                                if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 2];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            }
                                            if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] == 99) {
                                                    if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                            && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                        if (world.solidMap[cell - (world.gridColumns << 1) + 2] == 99) {
                                                            world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                                    - (world.gridColumns << 1)];
                                                        } else {
                                                            world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                        }
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                            - (world.gridColumns << 1)];
                                                    if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                            && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                        if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                            world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                                    - (world.gridColumns << 1) + 1];
                                                        }
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) + 1];
                                                    }
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                        - (world.gridColumns << 1)];
                                                if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) + 1];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            }
                                        }
                                    } else {
                                        if (world.eventMap[cell - 2] >= 80 && world.eventMap[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] == 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 1];
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 1] = 97;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 1];
                                                if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 2];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) - 1] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) - 1];
                                            if (world.eventMap[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        }
                                        if (world.eventMap[cell + 2] >= 80 && world.eventMap[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) + 2] == 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                                - (world.gridColumns << 1)];
                                                    } else {
                                                        world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1)] = 98;
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                        - (world.gridColumns << 1)];
                                                if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) + 1];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1)] = world.baseSolid[cell
                                                    - (world.gridColumns << 1)];
                                            if (world.eventMap[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.eventMap[cell - (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) + 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) + 1];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) + 1] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) + 1];
                                            }
                                        }
                                    }
                                    if (bonusSprites[i].frame == 0) {
                                        bonusSprites[i].frame++;
                                    }
                                    switch (bonusSprites[i].getKind()) {
                                        case 90:
                                            if (rewardItems != null && bonusSprites[i].getLinkIndex() < rewardItems.length
                                                    && rewardItems[bonusSprites[i].getLinkIndex()] != null
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].alive
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                rewardItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        case 91:
                                            if (healthItems != null && bonusSprites[i].getLinkIndex() < healthItems.length
                                                    && healthItems[bonusSprites[i].getLinkIndex()] != null
                                                    && healthItems[bonusSprites[i].getLinkIndex()].alive
                                                    && healthItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                healthItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The shot is spent after breaking the block, so it cannot
                                    // also break a later block in this frame.
                                    player.projectiles[s].alive = false;
                                    player.projectiles[s].velY = -10;
                                    player.projectiles[s].tick = 0;
                                }
                            }
                        }
                        // Touching a trigger block costs 2 health. State 6 and invincibility block
                        // repeat hits, so damage lands once per knock-back. If the player is in
                        // state 8 after the damage, it gets a small bounce away from its facing
                        // instead of a knock-back.
                        if (player.isHitBy(bonusSprites[i]) && bonusSprites[i].isTrigger()) {
                            if (player.state != 6 && !player.invincible) {
                                player.tick = 0;
                                player.frame = 0;
                                player.hit(2);
                                if (player.state == 8) {
                                    player.velY = -10;
                                    player.velX = player.direction == 1 ? 2 : -2;
                                } else {
                                    player.state = 6;
                                }
                            }
                        } else if (bonusSprites[i].hazards != null && bonusSprites[i].isTrigger()) {
                            for (int h = 0; h < bonusSprites[i].hazards.length; h++) {
                                if (bonusSprites[i].hazards[h] != null && player.isHitBy(bonusSprites[i].hazards[h])
                                        && bonusSprites[i].hazards[h].alive && player.state != 6 && !player.invincible) {
                                    player.tick = 0;
                                    player.frame = 0;
                                    bonusSprites[i].hazards[h].alive = false;
                                    player.hit(2);
                                    if (player.state == 8) {
                                        player.velY = -10;
                                        player.velX = player.direction == 1 ? 2 : -2;
                                    } else {
                                        player.state = 6;
                                    }
                                }
                            }
                        }
                    }
                }
                // Kind 75 queues a heal of 2 and kind 76 a full heal. Any other kind is
                // deactivated without effect.
                if (powerUp != null && powerUp.alive && player.touches(powerUp)) {
                    switch (powerUp.getKind()) {
                        case 75:
                            powerUp.collect(player.x, player.y, world.scrollX, world.scrollY, true);
                            pendingHeal = 2;
                            break;
                        case 76:
                            powerUp.collect(player.x, player.y, world.scrollX, world.scrollY, true);
                            pendingHeal = player.maxHealth;
                            break;
                        default:
                            break;
                    }
                    powerUp.alive = false;
                }
                if (rewardItems != null) {
                    for (int i = 0; i < rewardItems.length; i++) {
                        if (rewardItems[i] != null && rewardItems[i].alive && rewardItems[i].frame > 0 && player.touches(rewardItems[i])) {
                            rewardItems[i].alive = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            rewardItems[i].collect(player.x, player.y, world.scrollX, world.scrollY, false);
                            // Outside boss stages the achievement comes from rewardIds[i], so
                            // rewardIds must run parallel to rewardItems.
                            if (world.bossStage) {
                                achievements[GameState.stageRewards[worldIndex][stageIndex][0]] = true;
                                // The boss rule ends the stage only once no reward is pending.
                                rewardItems = null;
                                break;
                            } else {
                                achievements[rewardIds[i]] = true;
                            }
                        }
                    }
                }
                if (healthItems != null) {
                    for (int i = 0; i < healthItems.length; i++) {
                        if (healthItems[i] != null && healthItems[i].alive && healthItems[i].frame > 0 && player.touches(healthItems[i])) {
                            healthItems[i].alive = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            healthItems[i].collect(player.x, player.y, world.scrollX, world.scrollY, true);
                            pendingHeal = 2;
                        }
                    }
                }
                if (world.bossStage) {
                    checkBossCollisions();
                }
                break;
            }
            case 2:
                switch (loadMode) {
                    case 0:
                        // Each frame runs the step that introFrame selects and then counts
                        // loadStep. The loading paint advances it (introFrame); this method reads it here
                        // and in the above-50 test.
                        if (loading) {
                            switch (introFrame) {
                                case 0: {
                                    // After a game over, caches and images are released and
                                    // objects reset before the stage is rebuilt. deathCount is
                                    // zeroed only on a load that does not follow a game over.
                                    if (gameOver) {
                                        gameOver = false;
                                        MapSection.releaseStores();
                                        MapData.releaseAll();
                                        releaseImages();
                                        resetObjects();
                                    } else {
                                        deathCount = 0;
                                    }
                                    tipMove = false;
                                    tipJump = false;
                                    tipAttack = false;
                                    tipClimb = false;
                                    tipStory = false;
                                    elephantLesson = false;
                                    monkeyLesson = false;
                                    tipPitA = false;
                                    tipPitB = false;
                                    sparrowLesson = false;
                                    lessonStep = 0;
                                    animCount = 0;
                                    break;
                                }
                                case 1:
                                    loadMap();
                                    break;
                                case 2:
                                    loadEnemies();
                                    break;
                                case 3:
                                    loadItems();
                                    break;
                                case 4:
                                    initPlayer();
                                    break;
                                case 5:
                                    loadImages();
                                    break;
                                case 6:
                                    // Any boss from before is dropped first. In world 1 the boss
                                    // is built only after bossRevealed, which the first dialog
                                    // close sets before reloading.
                                    this.boss = null;
                                    if (world.bossStage) {
                                        if (worldIndex == 1) {
                                            if (bossRevealed) {
                                                spawnBoss();
                                            }
                                            break;
                                        }
                                        spawnBoss();
                                    }
                                    break;
                                case 8: {
                                    try {
                                        rawBank = new FrameBank("raw", 1, 0);
                                        achievementTexts = new TextTable(rawBank.getData(19));
                                        // Intro text exists only for stages whose id is 0 or more.
                                        // storyPending is set with it, so stages without one never
                                        // trigger story dialogs.
                                        if (GameState.scriptIds[worldIndex][stageIndex] >= 0) {
                                            script = new TextTable(rawBank.getData(GameState.scriptIds[worldIndex][stageIndex]));
                                            // a new script starts at its first line, except when the 1/4 boss reveal reloads the stage
                                            if (!(worldIndex == 1 && stageIndex == 4 && bossRevealed)) {
                                                scriptLine = 0;
                                                scriptTick = 0;
                                            }
                                            storyPending = true;
                                        }
                                        suitTexts = new TextTable(rawBank.getData(2));
                                        storyTexts = new TextTable(rawBank.getData(18));
                                        rawBank.process();
                                    } catch (Exception e) {
                                        System.out.println("load text error!");
                                        e.printStackTrace();
                                    }
                                    shadeLight = createGradient(10, 140, 20, 16777215, 80, 130);
                                    shadeMid = createGradient(10, 140, 20, 16777215, 80, 120);
                                    shadeDark = createGradient(10, 140, 20, 16777215, 80, 110);
                                    break;
                                }
                                case 10:
                                    loading = false;
                                    break;
                                default:
                                    break;
                            }
                            loadStep++;
                            break screen;
                        }
                        // Once introFrame passes 50, a world's first stage plays its story
                        // (state 5) unless its story was already seen. Listed event stages open
                        // a dialog (state 6), and all other stages start play directly with
                        // eventDone set.
                        if (introFrame > 50) {
                            playStageMusic();
                            cutsceneId = -1;
                            if (stageIndex == 0) {
                                if (storySeen[worldIndex]) {
                                    eventDone = true;
                                    clockBaseTime = System.currentTimeMillis();
                                    changeState(1);
                                    applyState();
                                } else {
                                    switch (worldIndex) {
                                        case 0:
                                            // Portraits are loaded once and kept for later visits.
                                            if (leftFigure == null) {
                                                try {
                                                    FrameBank bank = new FrameBank("role_pic", 215, 0);
                                                    bank.process();
                                                    leftFigure = bank.getImage(103);
                                                    rightFigure = bank.getImage(102);
                                                    bank.close();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            this.talking = true;
                                            break;
                                        case 2:
                                        case 3:
                                        case 4:
                                            this.talking = true;
                                            break;
                                        default:
                                            break;
                                    }
                                    changeState(5);
                                    applyState();
                                }
                            } else if (worldIndex == 1 && stageIndex == 4) {
                                // Both branches open the dialog. Only the first visit, before the
                                // boss is revealed, sets talking.
                                if (bossRevealed) {
                                    changeState(6);
                                    applyState();
                                } else {
                                    this.talking = true;
                                    changeState(6);
                                    applyState();
                                }
                            } else if (worldIndex == 2 && stageIndex == 4) {
                                this.talking = true;
                                changeState(6);
                                applyState();
                            } else if (worldIndex == 3 && stageIndex == 4) {
                                this.talking = true;
                                changeState(6);
                                applyState();
                            } else if (worldIndex == 4 && stageIndex == 2) {
                                this.talking = true;
                                changeState(6);
                                applyState();
                            } else if (worldIndex == 4 && stageIndex == 4) {
                                this.talking = true;
                                changeState(6);
                                applyState();
                            } else {
                                eventDone = true;
                                clockBaseTime = System.currentTimeMillis();
                                changeState(1);
                                applyState();
                            }
                        }
                        break screen;
                    case 1:
                        switch (loadStep) {
                            case 2:
                                int cleared = worldIndex * 5 + stageIndex;
                                // Unlock the next stage
                                if (worldIndex == unlockedWorld && stageIndex == unlockedStage) {
                                    newStageUnlocked = true;
                                    unlockedStage++;
                                    if (unlockedStage >= 5) {
                                        unlockedWorld++;
                                        unlockedStage = 0;
                                        if (unlockedWorld >= 5) {
                                            newStageUnlocked = false;
                                            unlockedWorld = 4;
                                            unlockedStage = 4;
                                            try {
                                                endingSound = new SoundRequest("07");
                                            } catch (Exception e) {
                                                System.out.println("load sound error!!! @ create sound : 07");
                                                e.printStackTrace();
                                            }
                                        }
                                        // On a rollover, worldIndex and stageIndex move to the new
                                        // stage; the rank below is still stored under cleared, the
                                        // stage just played.
                                        worldIndex = unlockedWorld;
                                        stageIndex = unlockedStage;
                                    }
                                }
                                // Clearing the tutorial does not count as an unlock. unlockedStage
                                // goes back to 0 and no new stage is flagged.
                                if (world.tutorial && worldIndex == 0 && stageIndex == 0) {
                                    world.tutorial = false;
                                    tutorialDone = true;
                                    unlockedStage = 0;
                                    newStageUnlocked = false;
                                } else if (lastRank > bestRanks[cleared]) {
                                    bestRanks[cleared] = lastRank;
                                }
                                if (world.bossStage) {
                                    this.boss = null;
                                }
                                break;
                            case 3:
                                if (firstPlay) {
                                    firstPlay = false;
                                }
                                break;
                            case 4:
                                resetObjects();
                                break;
                            case 5:
                                MapSection.releaseStores();
                                MapData.releaseAll();
                                releaseImages();
                                break;
                            default:
                                break;
                        }
                        loadStep++;
                        if (introFrame > 50) {
                            // Only the final stage with storySeen[6] still clear goes to the
                            // ending story. Everything else goes to the result screen.
                            if (worldIndex == 4 && stageIndex == 4 && !storySeen[6]) {
                                endingActive = true;
                                if (!suitUnlocked[3]) {
                                    suitUnlocked[3] = true;
                                }
                                changeState(5);
                                applyState();
                                SoundPlayer.play(endingSound);
                            } else {
                                textShown = true;
                                resultMode = 6;
                                changeState(4);
                                applyState();
                            }
                        }
                        break screen;
                    case 2:
                        switch (loadStep) {
                            case 3:
                                try {
                                    levelMap = new MapScreen(4, 15, world);
                                    MapSection.setMapIndex(7);
                                    levelMap.loadCurrent();
                                    levelMap.resetCurrent();
                                    world.scrollY = 0;
                                    levelMap.scrollVertical(8);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            default:
                                break;
                        }
                        loadStep++;
                        if (introFrame > 50) {
                            changeState(8);
                            applyState();
                        }
                        break screen;
                    default:
                        break screen;
                }
            case 3:
                // Character selection wraps around
                if (suitCursor < 0) {
                    suitCursor += 6;
                    break;
                }
                if (suitCursor >= 6) {
                    suitCursor -= 6;
                }
                break;
            case 5:
                if (storyFinished) {
                    storyFinished = false;
                    // After a world's opening story, worlds 0, 2, 3 and 4 go on into a dialog.
                    // World 1 starts play directly.
                    if (stageIndex == 0 && (worldIndex == 0 || worldIndex == 2 || worldIndex == 3 || worldIndex == 4)) {
                        cutsceneId = worldIndex == 0 ? 0 : -1;
                        changeState(6);
                        applyState();
                        break;
                    }
                    // The ending has two pages. storySeen[5] marks the first and
                    // storySeen[6] the second, after which results load with loadMode 1.
                    if (endingActive) {
                        if (endingPage == 0) {
                            if (!storySeen[5 + endingPage]) {
                                storySeen[5 + endingPage] = true;
                            }
                            endingPage++;
                            changeState(5);
                            applyState();
                            break;
                        }
                        endingActive = false;
                        if (!storySeen[5 + endingPage]) {
                            storySeen[5 + endingPage] = true;
                        }
                        changeState(2);
                        applyState();
                        loadStep = 0;
                        introFrame = 0;
                        loadMode = 1;
                        break;
                    }
                    eventDone = true;
                    clockBaseTime = System.currentTimeMillis();
                    changeState(1);
                    applyState();
                    // Marking the story seen keeps its opening story from replaying when the
                    // first stage loads again.
                    if (!storySeen[worldIndex]) {
                        storySeen[worldIndex] = true;
                    }
                }
                break;
            case 6:
                if (this.player != null && this.player.state == 7) {
                    this.player.tick++;
                    if (this.player.tick > 4) {
                        this.player.state = 0;
                        recoverTimer = 0;
                    }
                }
                if (cutsceneDone) {
                    // The first dialog close in world 1 stage 4 reveals the boss and reloads the
                    // stage, so load step 6 builds it. Later closes end the event normally.
                    if (worldIndex == 1 && stageIndex == 4 && !bossRevealed) {
                        cutsceneDone = false;
                        bossRevealed = true;
                        changeState(2);
                        applyState();
                        loadStep = 0;
                        introFrame = 0;
                        loadMode = 0;
                    } else {
                        cutsceneDone = false;
                        storyPending = false;
                        closeCurtain();
                    }
                }
                // The dialog ends once engine.curtainClosed is set. Per-stage flags are applied, then play
                // resumes with a new clockBaseTime.
                if (engine.curtainClosed) {
                    if (this.talking) {
                        this.talking = false;
                    }
                    openCurtain();
                    dialogEnd:
                    switch (worldIndex) {
                        case 0:
                            if (stageIndex == 0) {
                                // In the tutorial, choice 0 marks the event done and choice 2
                                // turns on the story tip.
                                if (cutsceneId == 0) {
                                    eventDone = true;
                                    break;
                                }
                                if (cutsceneId == 2) {
                                    tipStory = true;
                                }
                                break;
                            }
                            if (stageIndex == 2) {
                                // A role tip starts at step 1 only when the current character
                                // matches that role.
                                elephantLesson = true;
                                if (this.player.suit == 2) {
                                    lessonStep = 1;
                                }
                            }
                            break;
                        case 1:
                            switch (stageIndex) {
                                case 0:
                                    eventDone = true;
                                    break dialogEnd;
                                case 1:
                                    monkeyLesson = true;
                                    if (this.player.suit == 0) {
                                        lessonStep = 1;
                                    }
                                    break dialogEnd;
                                case 3:
                                    sparrowLesson = true;
                                    if (this.player.suit == 1) {
                                        lessonStep = 1;
                                    }
                                    break dialogEnd;
                                case 4:
                                    if (bossRevealed) {
                                        eventDone = true;
                                    }
                                    break dialogEnd;
                                default:
                                    break dialogEnd;
                            }
                        case 2:
                        case 3:
                            if (stageIndex != 0 && stageIndex != 4) {
                                break;
                            }
                            eventDone = true;
                            break;
                        case 4:
                            if (stageIndex != 0 && stageIndex != 2 && stageIndex != 4) {
                                break;
                            }
                            eventDone = true;
                            break;
                        default:
                            break;
                    }
                    clockBaseTime = System.currentTimeMillis();
                    changeState(1);
                    applyState();
                    if (!storySeen[worldIndex]) {
                        storySeen[worldIndex] = true;
                    }
                    speechSlide = 0;
                }
                break;
            default:
                break;
        }
        // The camera follows at most 5 px per frame, and the HUD moves with it. Mode 1 scrolls
        // left while the player is less than 154 px (240 - 86) right of the camera. Mode 2 scrolls
        // right while the player is more than 86 px right of it. For example, scrollX 100 and
        // player.x 200 give 100 > 86, so scrollX becomes 105.
        if (this.state == 1) {
            // Scroll the camera after the player
            switch (world.scrollDirection) {
                case 1:
                    if (world.scrollX + 240 - player.x > 86) {
                        world.scrollX -= 5;
                        levelMap.scrollHorizontal(-5);
                    }
                    break;
                case 2:
                    if (player.x - world.scrollX > 86) {
                        world.scrollX += 5;
                        levelMap.scrollHorizontal(5);
                    }
                    break;
                default:
                    break;
            }
            updateCamera();
            clampPlayer();
            updateEnemies();
            updateItems();
        }
        // In these four stages the scenery keeps moving while a dialog is open.
        if (this.talking) {
            if (worldIndex == 2 && stageIndex == 4) {
                updateCamera();
                clampPlayer();
                return;
            }
            if (worldIndex == 3 && stageIndex == 4) {
                updateCamera();
                clampPlayer();
                return;
            }
            if (worldIndex == 4 && stageIndex == 2) {
                updateCamera();
                clampPlayer();
                return;
            }
            if (worldIndex == 4 && stageIndex == 4) {
                updateCamera();
                clampPlayer();
            }
        }
    }

    // Puts every enemy back at its start point (spawnX, spawnY), alive, walking and
    // reset. The player is left as it is: the respawn code uses it right after this call.
    private void resetObjects() {
        if (enemies == null) {
            return;
        }
        for (int i = 0; i < enemies.length; i++) {
            enemies[i].alive = true;
            enemies[i].x = spawnX[i];
            enemies[i].y = spawnY[i];
            enemies[i].state = 1;
            enemies[i].reset();
        }
    }

    // Drops the images loadImages loads only while they are null, so the next stage build loads
    // them again.
    private void releaseImages() {
        statusPanel = null;
        frameImage = null;
        digitsImage = null;
        suitIcons = null;
        heartFull = null;
        heartHalf = null;
        barFiller = null;
        endingMain = null;
        endingStreak = null;
        endingFalling = null;
        endingImpact = null;
        endingResult = null;
        stageNumberStrip = null;
        helpImage = null;
        imgPlayerRight = null;
        tabImages = null;
        transformImages = null;
    }

    private int slideStep;
    private int selectPhase;
    private int blinkTick;
    private boolean playing;
    private TextTable script = null;
    private TextTable suitTexts = null;
    private TextTable achievementTexts = null;
    public Camera camera = null;
    private int rewardCount;
    private int timer;
    private int progress;
    private int dropStep;
    private int introFrame;
    private int barX = 64;
    private int barY = 170;
    private int barFillX = 5;
    private int barFillY = 4;
    private int labelX = 94;
    private int labelY = 225;
    private int dotsX = 51;
    private int dotsY = 5;
    private int introBuddyX = 140;
    private int groundY = 130;
    private int introHeroX = 20;
    private int heroSuit;
    private int chaserKind;
    private int buddyKind;
    private Image statusPanel = null;
    private Image heartFull = null;
    private Image heartHalf = null;
    private int panelOffsetX = 5;
    private int panelOffsetY = 5;
    private int digitWidth = 7;
    private int digitHeight = 10;
    private int digitGap = 1;
    private int livesOffsetX = 46;
    private int livesOffsetY = 20;
    private int heartsOffsetX = 64;
    private int heartsOffsetY = 4;
    private int heartSpacing = 11;
    private int score;
    private int suitScroll;
    private int[] suitEntryHeights;
    private int upgradeCost;
    private String popupSuitName;
    private int menuCursor;
    private int previewFrame;
    private int previewX;
    private int listMarginX = 25;
    /**
     * 92 is the unscrolled offset of the achievement list. The scroll clamp and the scroll bar
     * both measure from 92.
     */
    private int achievementScroll = 92;
    private int scrollBarX = 175;
    private int scrollBarY = 97;
    private int scrollThumb = 0;
    /**
     * 20 entries, matching achievementLines and the fixed loop of 20 in the achievements tab.
     */
    private boolean[] achievementUnlocked = new boolean[20];
    private byte[] achievementLines;
    public Image[] iconImages = null;
    private int lockOffsetX;
    private int lockOffsetY;
    private int quakeOffset;
    private int quakeTick;
    /**
     * Static, with one entry per shop row rather than per suit. Row 0 upgrades suit 2, row 1 suit
     * 4, row 2 suit 1 and row 3 suit 3. The suit list in the pause menu uses the same mapping, so
     * both places must change together. Levels run from 0 to 3. Entry 0 scales stomp and melee
     * damage, entries 1 and 3 set how many shots of suits 4 and 3 are checked, and entries 2 and 3
     * add to the glide speed of suits 1 and 3.
     */
    public static byte[] upgradeLevels = new byte[4];
    private int upgradeCursor;
    private int coins;
    private int shopBuddyX;
    private int shopBuddyY;
    private int shopBuddyFrame;
    private int shopHeroX;
    private int shopHeroY;
    private int shopWalkStep;
    private int panelDropStep;
    private int upgradeAnimStep;
    private boolean heroArrived;
    private boolean shopOpen;
    private boolean upgraded;
    private boolean upgradeAnimating;
    private boolean upgradeConfirmed;
    private int tabX;
    private int tabY;
    private boolean clearBannerShown;
    private int endingStep;
    private Image endingMain;
    private Image endingStreak;
    private Image endingFalling;
    private Image endingImpact;
    private Image endingResult;
    private int endingOffsetY;
    private int fallingX;
    private int fallingY;
    private int resultX;
    private int resultY;
    private int speechSlide;
    private int dialogCursor;
    private Image leftFigure;
    private Image rightFigure;
    private int flashCount;
    private int scriptLine;
    private int scriptTick;
    private int cutsceneId;
    private boolean dialogDone;
    private boolean cutsceneDone;
    private int continuePhase;
    private int continueTick;
    private Image[] transformImages;

    /**
     * Renders one frame for the current state. Afterwards the screen transition is drawn over
     * everything, and the player's speed is cleared unless the player is in one of the listed
     * states.
     * Draws the current game state and also advances it. Counters such as introFrame, slideStep,
     * scriptTick and the shop and ending steps move forward inside paint, and several states read keys
     * here. Each paint call is therefore one animation and input step.
     */
    public final void paintAll(Graphics graphics) {
        camera.x = world.scrollX; camera.y = world.scrollY;
        switch (this.state) {
            case 0:
                engine.uiRenderer.drawTitle(graphics);
                break;
            case 1:
                drawLevel(graphics);
                if (clearBannerShown) {
                    // Overlay variant 1 is shown while the player is in state 10, and variant 0
                    // otherwise.
                    if (this.player.state == 10) {
                        drawClearBanner(graphics, 1);
                        break;
                    }
                    drawClearBanner(graphics, 0);
                }
                break;
            case 2: {
                // Intro chase with loading bar
                Screen.fill(0);
                // Frames 2 to 15 show the buddy running ahead with the hero following, both moving
                // 8 pixels per frame (introFrame << 3). Frames 0 and 1 draw only the loading bar.
                if (introFrame < 16 && introFrame > 1) {
                    // buddyKind picks the run cycle. Kinds not listed fall back to the same frames
                    // as kind 58.
                    switch (buddyKind) {
                        case 50:
                            enemySprites.setFrame(0 + introFrame % 2);
                            break;
                        case 53:
                            enemySprites.setFrame(2 + introFrame % 2);
                            break;
                        case 54:
                            // Kinds 54, 60 and 61 play a four-step cycle that returns to the base
                            // frame on every even step.
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    enemySprites.setFrame(103);
                                    break;
                                case 1:
                                    enemySprites.setFrame(109);
                                    break;
                                case 3:
                                    enemySprites.setFrame(110);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 55:
                            enemySprites.setFrame(111 + introFrame % 3);
                            break;
                        case 56:
                            enemySprites.setFrame(114 + introFrame % 4);
                            break;
                        case 57:
                            enemySprites.setFrame(118 + introFrame % 2);
                            break;
                        case 58:
                            enemySprites.setFrame(120 + introFrame % 2);
                            break;
                        case 59:
                            enemySprites.setFrame(126 + introFrame % 2);
                            break;
                        case 60:
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    enemySprites.setFrame(149);
                                    break;
                                case 1:
                                    enemySprites.setFrame(150);
                                    break;
                                case 3:
                                    enemySprites.setFrame(151);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 61:
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    enemySprites.setFrame(156);
                                    break;
                                case 1:
                                    enemySprites.setFrame(157);
                                    break;
                                case 3:
                                    enemySprites.setFrame(158);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            enemySprites.setFrame(120 + introFrame % 2);
                            break;
                    }
                    // Mirrored draws (third argument 2) place x at x + offsetX - width, while
                    // normal draws use x - offsetX. This keeps the pivot on the same point when
                    // the sprite is flipped.
                    enemySprites.drawAt(introBuddyX + (introFrame << 3) + enemySprites.getAnchorX() - enemySprites.getWidth(),
                            groundY - enemySprites.getAnchorY(), 2, false);
                    // Suit 0 uses the four frames 6 to 9. Any other suit s uses six frames from 6
                    // + (s - 1) * 6 + 4; for example, suit 2 gives frames 16 to 21.
                    roleSprites.setFrame(6 + (heroSuit > 0 ? (heroSuit - 1) * 6 + 4 : 0)
                            + introFrame % (heroSuit > 0 ? 6 : 4));
                    roleSprites.drawAt(introHeroX + (introFrame << 3) - roleSprites.getAnchorX(),
                            groundY - roleSprites.getAnchorY(), 0, false);
                } else if (introFrame >= 16 && introFrame < 24) {
                    // Frames 16 to 23 show the hero alone, starting 120 pixels right of introHeroX
                    // and moving 5 pixels per frame. The hero uses the three frames from 104 +
                    // heroSuit * 3.
                    roleSprites.setFrame(104 + heroSuit * 3 + (introFrame - 8) % 3);
                    roleSprites.drawAt(introHeroX + 120 + (introFrame - 16) * 5 - roleSprites.getAnchorX(),
                            groundY - roleSprites.getAnchorY(), 0, false);
                } else if (introFrame >= 24) {
                    // From frame 24 the hero is mirrored and runs back left at 8 pixels per frame
                    // while a chaser closes in from x 290 at the same rate. "introFrame - 24 << 3"
                    // means (introFrame - 24) * 8, because subtraction binds tighter than the
                    // shift.
                    roleSprites.setFrame(6 + (heroSuit > 0 ? (heroSuit - 1) * 6 + 4 : 0)
                            + introFrame % (heroSuit > 0 ? 6 : 4));
                    roleSprites.drawAt(introHeroX + 120 + 35 - (introFrame - 24 << 3) + roleSprites.getAnchorX()
                            - roleSprites.getWidth(), groundY - roleSprites.getAnchorY(), 2, false);
                    // chaserKind picks the pursuer. Values outside 0 to 4 draw no chaser.
                    switch (chaserKind) {
                        case 0:
                            // Kind 0 hops: over a five-frame cycle it is raised 0, 30, 60, 30 and
                            // 0 pixels above groundY.
                            switch ((introFrame - 24) % 5) {
                                case 0:
                                    enemySprites.setFrame(86);
                                    enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                            groundY - enemySprites.getAnchorY(), 0, false);
                                    break;
                                case 1:
                                    enemySprites.setFrame(87);
                                    enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                            groundY - 30 - enemySprites.getAnchorY(), 0, false);
                                    break;
                                case 2:
                                    enemySprites.setFrame(88);
                                    enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                            groundY - 60 - enemySprites.getAnchorY(), 0, false);
                                    break;
                                case 3:
                                    enemySprites.setFrame(88);
                                    enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                            groundY - 30 - enemySprites.getAnchorY(), 0, false);
                                    break;
                                case 4:
                                    enemySprites.setFrame(86);
                                    enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                            groundY - enemySprites.getAnchorY(), 0, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            enemySprites.setFrame(27 + introFrame % 6);
                            enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                    groundY - enemySprites.getAnchorY(), 0, false);
                            break;
                        case 2:
                            // Kind 2 uses a fixed baseline of 130 and kind 4 uses 80, so neither
                            // follows groundY.
                            enemySprites.setFrame(10 + introFrame % 3);
                            enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                    130 - enemySprites.getAnchorY(), 0, false);
                            break;
                        case 3:
                            switch ((introFrame - 24) % 4) {
                                case 0:
                                case 1:
                                case 2:
                                    // Steps 0 to 2 pick frames 67, 71 and 75 (four apart), and
                                    // step 3 picks 71 again.
                                    enemySprites.setFrame(67 + ((introFrame - 24) % 4 << 2));
                                    break;
                                case 3:
                                    enemySprites.setFrame(71);
                                    break;
                                default:
                                    break;
                            }
                            enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                    groundY - enemySprites.getAnchorY(), 0, false);
                            break;
                        case 4:
                            enemySprites.setFrame(54 + introFrame % 3);
                            enemySprites.drawAt(290 - (introFrame - 24 << 3) - enemySprites.getAnchorX(),
                                    80 - enemySprites.getAnchorY(), 0, false);
                            break;
                        default:
                            break;
                    }
                }
                // The loading bar frame alternates on every paint.
                if (introFrame % 2 == 0) {
                    guiSprites.setFrame(52);
                } else {
                    guiSprites.setFrame(53);
                }
                guiSprites.drawAt(barX, barY, 0, false);
                // The clip limits the fill image to introFrame * 3 pixels of width, so at frame 20
                // the bar is 60 pixels wide. The clip must be reset to the full 240x320 screen
                // afterwards, or later drawing would be cut to the bar.
                graphics.setClip(barX + barFillX, barY + barFillY, introFrame * 3, 3);
                guiBank.select(124);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
                // corner.
                graphics.drawImage(guiBank.image, barX + barFillX, barY + barFillY, 20);
                graphics.setClip(0, 0, 240, 320);
                guiBank.select(177);
                graphics.drawImage(guiBank.image, labelX, labelY, 20);
                // The dots next to the label show only on even frames, which makes them blink.
                if (introFrame % 2 == 0) {
                    guiBank.select(178);
                    graphics.drawImage(guiBank.image, labelX + dotsX, labelY + dotsY, 20);
                }
                // introFrame advances once per paint, so every threshold above is counted in paint
                // calls.
                introFrame++;
                break;
            }
            case 3: {
                // Suit selection
                drawLevel(graphics);
                // The guide buddy hovers 80 pixels above the player's screen y, and its frame
                // changes every 2 ticks.
                if (talking) {
                    enemySprites.setFrame(132 + scriptTick / 2 % 2);
                    enemySprites.drawAt(190 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                            player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                }
                // selectPhase advances one step per paint. Phase 0 slides the panel in, phases 1
                // to 4 settle and open it, phases 5 to 7 draw the grid while opening, and phase 8
                // is the interactive state.
                switch (selectPhase) {
                    case 0:
                        slideStep++;
                        guiSprites.setFrame(68);
                        // With offsetX 50 the slide goes from x -30 at step 0 to 80 at step 11.
                        // Phase 1 then draws at 60 and phases 2 onward at 70, which gives a short
                        // overshoot and settle.
                        guiSprites.drawAt(120 - guiSprites.getAnchorX() * 3 + guiSprites.getAnchorX() * slideStep / 5,
                                160 - guiSprites.getAnchorY(), 0, false);
                        // Phase 0 lasts 11 paints (slideStep 1 to 11).
                        if (slideStep >= 11) {
                            selectPhase++;
                        }
                        break;
                    case 1:
                        guiSprites.setFrame(68);
                        guiSprites.drawAt(120 - guiSprites.getAnchorX() - guiSprites.getAnchorX() / 5, 160 - guiSprites.getAnchorY(), 0,
                                false);
                        selectPhase++;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Phases 2 to 4 draw frames 68 to 70, phases 5 to 7 draw frames 71 to 73,
                        // and phase 8 draws frame 74.
                        guiSprites.setFrame(68 + (selectPhase - 2));
                        guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                        selectPhase++;
                        break;
                    case 5:
                    case 6:
                    case 7: {
                        guiSprites.setFrame(68 + (selectPhase - 2));
                        int left = 120 - guiSprites.getAnchorX();
                        int top = 160 - guiSprites.getAnchorY();
                        guiSprites.drawAt(left, top, 0, false);
                        guiSprites.setFrame(45);
                        guiSprites.drawAt(120 - guiSprites.getAnchorX(), top + 40 - guiSprites.getAnchorY(), 0, false);
                        // The large icon shows the highlighted suit, using frame 39 plus the suit
                        // number.
                        guiSprites.setFrame(39 + SUIT_ORDER[suitCursor]);
                        guiSprites.drawAt(120 - guiSprites.getAnchorX(), top + 40 - guiSprites.getAnchorY(), 0, false);
                        guiSprites.setFrame(36);
                        // Six cell backgrounds, in 3 columns 53 pixels apart and 2 rows 47 pixels
                        // apart.
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                guiSprites.drawAt(left + 26 + col * 53 - guiSprites.getAnchorX(),
                                        top + 45 + 26 + row * 47 - guiSprites.getAnchorY(), 0, false);
                            }
                        }
                        guiSprites.setFrame(37);
                        // The cursor cell is column suitCursor % 3, row suitCursor / 3. suitCursor
                        // 4 lands in column 1, row 1.
                        guiSprites.drawAt(left + 26 + suitCursor % 3 * 53 - guiSprites.getAnchorX(),
                                top + 45 + 26 + suitCursor / 3 * 47 - guiSprites.getAnchorY(), 0, false);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                // Cells are read through SUIT_ORDER, so suitUnlocked is checked by
                                // suit number. Locked suits show iconImages[5] moved by the lock
                                // offsets.
                                if (suitUnlocked[SUIT_ORDER[row * 3 + col]]) {
                                    guiSprites.setFrame(30 + SUIT_ORDER[row * 3 + col]);
                                    guiSprites.drawAt(left + 26 + col * 53 - guiSprites.getAnchorX(),
                                            top + 45 + 26 + row * 47 - guiSprites.getAnchorY(), 0, false);
                                } else {
                                    graphics.drawImage(iconImages[5], left + 26 + col * 53 + lockOffsetX + 5,
                                            top + 45 + 26 + row * 47 + lockOffsetY + 1, 20);
                                }
                            }
                        }
                        // The preview counters are reset on the last setup phase so phase 8 starts
                        // the walk at the left edge with frame 0.
                        if (selectPhase == 7) {
                            blinkTick = 0;
                            previewX = 0;
                            previewFrame = 0;
                        }
                        selectPhase++;
                        break;
                    }
                    case 8: {
                        guiSprites.setFrame(74);
                        int left = 120 - guiSprites.getAnchorX();
                        int top = 160 - guiSprites.getAnchorY();
                        guiSprites.drawAt(left, top, 0, false);
                        guiSprites.setFrame(45);
                        guiSprites.drawAt(120 - guiSprites.getAnchorX(), top + 40 - guiSprites.getAnchorY(), 0, false);
                        guiSprites.setFrame(39 + SUIT_ORDER[suitCursor]);
                        guiSprites.drawAt(120 - guiSprites.getAnchorX(), top + 40 - guiSprites.getAnchorY(), 0, false);
                        guiSprites.setFrame(36);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                guiSprites.drawAt(left + 26 + col * 53 - guiSprites.getAnchorX(),
                                        top + 45 + 26 + row * 47 - guiSprites.getAnchorY(), 0, false);
                            }
                        }
                        // blinkTick cycles from 0 to 3, so the cursor frame switches between 37
                        // and 38 every 2 paints.
                        guiSprites.setFrame(blinkTick / 2 % 2 == 0 ? 37 : 38);
                        guiSprites.drawAt(left + 26 + suitCursor % 3 * 53 - guiSprites.getAnchorX(),
                                top + 45 + 26 + suitCursor / 3 * 47 - guiSprites.getAnchorY(), 0, false);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (suitUnlocked[SUIT_ORDER[row * 3 + col]]) {
                                    guiSprites.setFrame(30 + SUIT_ORDER[row * 3 + col]);
                                    guiSprites.drawAt(left + 26 + col * 53 - guiSprites.getAnchorX(),
                                            top + 45 + 26 + row * 47 - guiSprites.getAnchorY(), 0, false);
                                } else {
                                    graphics.drawImage(iconImages[5], left + 26 + col * 53 + lockOffsetX + 5,
                                            top + 45 + 26 + row * 47 + lockOffsetY + 1, 20);
                                }
                            }
                        }
                        // Preview strip with the hero walking in the chosen suit
                        graphics.setClip(left + 15, top + 45 + 26 + 94, 240 - (left + 15 << 1), 60);
                        // The clip width 240 - 2 * (left + 15) keeps the preview strip centred on
                        // the 240-pixel screen. Suits 1 and 3 use two-frame poses (previewFrame
                        // wraps at 4 and is read % 2). The other suits use six-frame walks, and
                        // the default case reuses the intro walk formula, so suit 2 gives frames
                        // 16 to 21.
                        switch (SUIT_ORDER[suitCursor]) {
                            case 0:
                                graphics.setColor(6559242);
                                graphics.fillRect(left + 15, top + 45 + 26 + 94 + 8, 240 - (left + 15 << 1), 3);
                                roleSprites.setFrame(55 + previewFrame % 6);
                                roleSprites.drawAt(left + previewX - roleSprites.getAnchorX(),
                                        top + 45 + 26 + 94 + 55 - roleSprites.getAnchorY(), 0, false);
                                previewFrame++;
                                previewFrame %= 6;
                                break;
                            case 1:
                                roleSprites.setFrame(134 + previewFrame % 2);
                                roleSprites.drawAt(left + previewX - roleSprites.getAnchorX(),
                                        top + 55 + 26 + 94 + 45 - roleSprites.getAnchorY(), 0, false);
                                previewFrame++;
                                previewFrame %= 4;
                                break;
                            case 3:
                                roleSprites.setFrame(136 + previewFrame % 2);
                                roleSprites.drawAt(left + previewX - roleSprites.getAnchorX(),
                                        top + 55 + 26 + 94 + 45 - roleSprites.getAnchorY(), 0, false);
                                previewFrame++;
                                previewFrame %= 4;
                                break;
                            default:
                                roleSprites.setFrame(6 + ((SUIT_ORDER[suitCursor] - 1) * 6 + 4) + previewFrame % 6);
                                roleSprites.drawAt(left + previewX - roleSprites.getAnchorX(),
                                        top + 45 + 26 + 94 + 55 - roleSprites.getAnchorY(), 0, false);
                                previewFrame++;
                                previewFrame %= 6;
                                break;
                        }
                        // The full screen clip is restored before the soft keys and popup are
                        // drawn.
                        graphics.setClip(0, 0, 240, 320);
                        // The preview hero advances 5 pixels per paint. Once previewX - 20 is
                        // wider than the strip it wraps to 0 and re-enters from the left.
                        previewX += 5;
                        if (previewX - 20 > 240 - (left + 15 << 1)) {
                            previewX = 0;
                        }
                        engine.uiRenderer.drawLeftSoftKey(graphics);
                        engine.uiRenderer.drawRightSoftKey(graphics);
                        // The popup is drawn over the grid. Type 22 passes true as the third
                        // drawDialog argument, and every other type passes false.
                        if (dialogShown) {
                            switch (dialogId) {
                                case 22:
                                    drawDialog(graphics, "", true, true);
                                    break;
                                default:
                                    drawDialog(graphics, "", false, true);
                                    break;
                            }
                        }
                        // Keeps blinkTick within 0 to 3.
                        blinkTick++;
                        if (blinkTick >= 4) {
                            blinkTick -= 4;
                        }
                        break;
                    }
                    default:
                        break;
                }
                break;
            }
            case 4:
                drawStageSelect(graphics);
                break;
            case 5:
                // The two ending story pages use index 5 + endingPage, after the five world
                // openings.
                if (endingActive) {
                    drawStoryPage(graphics, 5 + endingPage);
                    break;
                }
                drawStoryPage(graphics, worldIndex);
                break;
            case 6: {
                // Cutscenes: script lines starting with '&' are animation cues, others are speech
                drawLevel(graphics);
                // A line that starts with "&" is an animation cue. It runs on scriptTick and
                // advances scriptLine itself. Any other line is shown as speech and advances once
                // dialogDone is raised.
                String line = script.get(scriptLine);
                // cutsceneId 0, 1 and 2 are tested before the world and level pairs. Every block
                // ends with break, so the first match wins.
                if (cutsceneId == 0) {
                    // Before the current line is handled, scriptLine ranges decide which
                    // background figures are shown.
                    if (scriptLine < 13 && scriptLine != 5) {
                        graphics.drawImage(leftFigure, player.x - camera.x - 10, player.y - camera.y, 40);
                        graphics.drawImage(rightFigure, player.x - camera.x + 10, player.y - camera.y, 36);
                        roleSprites.setFrame(5);
                        roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                    }
                    if (scriptLine > 7 && scriptLine < 11) {
                        enemySprites.setFrame(54 + scriptTick / 2 % 3);
                        enemySprites.drawAt(135 - enemySprites.getAnchorX(), 120 - enemySprites.getAnchorY(), 0, false);
                    }
                    if (scriptLine > 14 && scriptLine < 17) {
                        roleBank.select(111);
                        graphics.drawImage(roleBank.image, player.x - camera.x, player.y - camera.y + 10, 33);
                        enemySprites.setFrame(136 + scriptTick / 2 % 2);
                        // Results of Screen.cos and Screen.sin are divided by 1000, so they are
                        // used as thousandths. With the fixed angle 0 the buddy rests at one spot,
                        // 30 pixels right of x 150, instead of orbiting.
                        enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + enemySprites.getAnchorX()
                                - enemySprites.getWidth(),
                                player.y - camera.y - enemySprites.getAnchorY() - 80
                                - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                    }
                    if ((scriptLine > 18 && scriptLine < 29 || scriptLine > 58) && scriptLine != 20) {
                        roleSprites.setFrame(5);
                        roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                        enemySprites.setFrame(136 + scriptTick / 2 % 2);
                        enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + enemySprites.getAnchorX()
                                - enemySprites.getWidth(),
                                player.y - camera.y - enemySprites.getAnchorY() - 80
                                - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                    }
                    // Lines 30 to 35 draw the sky scene with the three background pieces. Lines 36
                    // to 58 draw the arena.
                    if (scriptLine > 29 && scriptLine <= 35) {
                        graphics.drawImage(backgroundImage, 0, 0, 20);
                        graphics.setColor(169937);
                        graphics.fillRect(0, 180, 240, 140);
                        graphics.drawImage(worldIcons[2], 120, 200, 33);
                        graphics.drawImage(worldIcons[3], 80, 240, 33);
                        graphics.drawImage(worldIcons[4], 160, 250, 33);
                        guiBank.select(77);
                        graphics.drawImage(guiBank.image, 120, 300, 33);
                    }
                    if (scriptLine >= 36 && scriptLine < 59) {
                        drawStageSelect(graphics);
                    }
                    if (line.startsWith("&")) {
                        // The figures flash tinted on different periods: the left one on ticks 4
                        // to 7 of every 12, the right one on ticks 10 to 14 of every 15. The hero
                        // faces the other way on ticks 0 to 2 of every 9. The cue ends at tick 21.
                        if ("&1;".equals(line)) {
                            if (scriptTick / 4 % 3 == 1) {
                                Screen.drawTinted(leftFigure, player.x - camera.x - 10, player.y - camera.y, 40, 2);
                            } else {
                                graphics.drawImage(leftFigure, player.x - camera.x - 10, player.y - camera.y, 40);
                                roleBank.select(104);
                                graphics.drawImage(roleBank.image,
                                        player.x - camera.x - 10 - (leftFigure.getWidth() >> 1),
                                        player.y - camera.y - 70, 33);
                            }
                            if (scriptTick / 5 % 3 == 2) {
                                Screen.drawTinted(rightFigure, player.x - camera.x + 10, player.y - camera.y, 36, 2);
                            } else {
                                graphics.drawImage(rightFigure, player.x - camera.x + 10, player.y - camera.y, 36);
                                roleBank.select(104);
                                graphics.drawImage(roleBank.image,
                                        player.x - camera.x + 10 + (rightFigure.getWidth() >> 1),
                                        player.y - camera.y - 70, 33);
                            }
                            if (scriptTick / 3 % 3 == 0) {
                                roleSprites.setFrame(5);
                                roleSprites.drawAt(player.x - camera.x + roleSprites.getAnchorX() - roleSprites.getWidth(),
                                        player.y - camera.y - roleSprites.getAnchorY(), 2, false);
                            } else {
                                roleSprites.setFrame(5);
                                roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                        player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                                roleBank.select(104);
                                graphics.drawImage(roleBank.image, player.x - camera.x,
                                        player.y - camera.y - roleSprites.getAnchorY() - 5, 33);
                            }
                            if (scriptTick > 20) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(54 + scriptTick / 2 % 3);
                            // The buddy enters from x 265 at 10 pixels per tick and reaches 125 by
                            // tick 14, when the cue ends.
                            enemySprites.drawAt(265 - scriptTick * 10 - enemySprites.getAnchorX(),
                                    120 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 13) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&3;".equals(line)) {
                            enemySprites.setFrame(35 + scriptTick / 2 % 5);
                            enemySprites.drawAt(140 - enemySprites.getAnchorX(), 140 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            // The cue runs three flash cycles. Each cycle shows image 94 and then
                            // 95 on ticks 0 to 3 and fills the screen white on ticks 6, 7, 10 and
                            // 11. The image is centred at x 80, then 160, then 120, chosen by
                            // flashCount. After the third cycle the screen is filled black and the
                            // script moves on.
                            switch (scriptTick / 2) {
                                case 0:
                                case 1:
                                    guiBank.select(94 + scriptTick / 2);
                                    graphics.drawImage(guiBank.image,
                                            flashCount == 0 ? 80 : flashCount == 1 ? 160 : 120, 0, 17);
                                    break;
                                case 3:
                                case 5:
                                    Screen.fill(16777215);
                                    break;
                                case 6:
                                    // scriptTick is reset here and then incremented at the end of
                                    // the cue, so the next cycle starts at 1 and this case runs
                                    // once per cycle.
                                    scriptTick = 0;
                                    flashCount++;
                                    if (flashCount >= 3) {
                                        Screen.fill(0);
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } else if ("&5;".equals(line)) {
                            roleBank.select(111);
                            graphics.drawImage(roleBank.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            // (12 - scriptTick) << 3 shrinks the curtain from 96 at tick 0 to 0 at
                            // tick 12. This is the reverse of cue &10.
                            dimScreen(graphics, 12 - scriptTick << 3);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            roleBank.select(111);
                            graphics.drawImage(roleBank.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            // The angle 360 - 15 * tick makes a half turn of radius 60 around x
                            // 180 for ticks 0 to 12, then continues on radius 30 around x 150.
                            // Both circles meet at x 120 at 180 degrees, so the switch causes no
                            // jump. At tick 24 the angle is 0, which matches the fixed rest
                            // position used by the other cues.
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&7;".equals(line)) {
                            roleBank.select(111);
                            graphics.drawImage(roleBank.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            enemySprites.setFrame(132 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    orbitY - enemySprites.getAnchorY(), 2, false);
                            // Timeline of the cue. Tick 2 shows effect 181. Ticks 3 to 20 move the
                            // buddy along an arc from 90 to 175 degrees, using frames 98 and 99
                            // and then alternating 100 and 101. Tick 21 holds frame 100 at 180
                            // degrees. Ticks 22 to 24 show effects 183 to 185, and tick 24 fills
                            // the screen white and advances.
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                enemySprites.drawAt(orbitX - 40
                                        + 50 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    // 183 + scriptTick - 22 gives 183, 184 and 185. The cue ends
                                    // at tick 24, so the index never goes past 185.
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 50 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        Screen.fill(16777215);
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&8;".equals(line)) {
                            // transformImages is indexed by scriptTick / 3 for ticks 0 to 14, so
                            // it must hold at least 5 images. Ticks 0 to 8 overlay the prop and
                            // ticks 9 to 14 overlay the standing hero. The cue ends at tick 14.
                            switch (scriptTick / 3) {
                                case 0:
                                case 1:
                                case 2:
                                    roleBank.select(111);
                                    graphics.drawImage(roleBank.image, player.x - camera.x,
                                            player.y - camera.y + 10, 33);
                                    graphics.drawImage(transformImages[scriptTick / 3], player.x - camera.x,
                                            player.y - camera.y + 10, 33);
                                    break;
                                case 3:
                                case 4:
                                    roleSprites.setFrame(5);
                                    roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                            player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                                    graphics.drawImage(transformImages[scriptTick / 3], player.x - camera.x,
                                            player.y - camera.y + 10, 33);
                                    if (scriptTick == 14) {
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            enemySprites.setFrame(136 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    orbitY - enemySprites.getAnchorY(), 2, false);
                        } else if ("&9;".equals(line)) {
                            if (scriptTick / 3 % 3 == 0) {
                                roleSprites.setFrame(5);
                                roleSprites.drawAt(player.x - camera.x + roleSprites.getAnchorX() - roleSprites.getWidth(),
                                        player.y - camera.y - roleSprites.getAnchorY(), 2, false);
                            } else {
                                roleSprites.setFrame(5);
                                roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                        player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                                roleBank.select(104);
                                graphics.drawImage(roleBank.image, player.x - camera.x,
                                        player.y - camera.y - roleSprites.getAnchorY() - 5, 33);
                            }
                            enemySprites.setFrame(136 + scriptTick / 2 % 2);
                            enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + enemySprites.getAnchorX()
                                    - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80
                                    - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                            if (scriptTick > 20) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&10;".equals(line)) {
                            // The curtain grows from 0 at tick 0 to 96 at tick 12, when the cue
                            // ends.
                            dimScreen(graphics, scriptTick << 3);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&11;".equals(line)) {
                            graphics.drawImage(backgroundImage, 0, 0, 20);
                            graphics.setColor(169937);
                            graphics.fillRect(0, 180, 240, 140);
                            graphics.drawImage(worldIcons[2], 120, 200, 33);
                            graphics.drawImage(worldIcons[3], 80, 240, 33);
                            graphics.drawImage(worldIcons[4], 160, 250, 33);
                            guiBank.select(77);
                            graphics.drawImage(guiBank.image, 120, 300, 33);
                            dimScreen(graphics, 12 - scriptTick << 3);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&12;".equals(line)) {
                            // The screen is filled white on ticks 2, 3, 6 and 7.
                            if (scriptTick / 2 == 1 || scriptTick / 2 == 3) {
                                Screen.fill(16777215);
                            }
                            if (scriptTick > 7) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&13;".equals(line)) {
                            enemySprites.setFrame(54 + scriptTick / 2 % 3);
                            // The buddy drops from y 0 at 10 pixels per tick.
                            enemySprites.drawAt(135 - enemySprites.getAnchorX(), scriptTick * 10 - enemySprites.getAnchorY(), 0,
                                    false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&14;".equals(line)) {
                            // The quake is started once, at tick 1. The cue simply waits until
                            // tick 7.
                            if (scriptTick == 1) {
                                quakeOffset = -15;
                                quakeTick = 0;
                            }
                            if (scriptTick > 6) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&15;".equals(line)) {
                            enemySprites.setFrame(90 + scriptTick / 3 % 2);
                            enemySprites.drawAt(105 - enemySprites.getAnchorX(), 220 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&16;".equals(line)) {
                            enemySprites.setFrame(33 + scriptTick / 3 % 2);
                            enemySprites.drawAt(110 - enemySprites.getAnchorX(), 220 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&17;".equals(line)) {
                            enemySprites.setFrame(10 + scriptTick / 2 % 3);
                            enemySprites.drawAt(75 - enemySprites.getAnchorX(), 230 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&18;".equals(line)) {
                            enemySprites.setFrame(79 + scriptTick / 2 % 4);
                            enemySprites.drawAt(120 - enemySprites.getAnchorX(), 220 - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&19;".equals(line)) {
                            dimScreen(graphics, 12 - scriptTick << 3);
                            if (scriptTick > 11) {
                                // World and level are reset to 0 before the script moves on.
                                worldIndex = 0;
                                stageIndex = 0;
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&20;".equals(line)) {
                            roleSprites.setFrame(5);
                            roleSprites.drawAt(player.x - camera.x - roleSprites.getAnchorX(),
                                    player.y - camera.y - roleSprites.getAnchorY(), 0, false);
                            enemySprites.setFrame(132 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    orbitY - enemySprites.getAnchorY(), 2, false);
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                enemySprites.drawAt(orbitX - 40
                                        + 50 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 50 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        Screen.fill(16777215);
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&21;".equals(line)) {
                            guiSprites.setFrame(118);
                            // The panel is clipped 13 pixels below its top, the same cut the shop
                            // panel uses.
                            graphics.setClip(21, 48, guiSprites.getWidth(), guiSprites.getHeight() - 13);
                            guiSprites.drawAt(21, 35, 0, false);
                            graphics.setClip(0, 0, 240, 320);
                            drawUpgradeBoard(graphics, 21, 35);
                            if (scriptTick > 21) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        // Every cue body runs before this increment. A cue that ends on
                        // "scriptTick > N" therefore shows N + 2 frames, ticks 0 to N + 1.
                        scriptTick++;
                        break;
                    }
                    // speechSlide is held at 5 for as long as a speech line is shown. When
                    // dialogDone is raised, it is cleared and the next line starts at tick 0.
                    // Moving past the last line sets cutsceneDone.
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (cutsceneId == 1) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    // The buddy is shown resting only while line 1 is current.
                    if (scriptLine >= 1 && scriptLine < 2) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                    // world.hintShown[10] is set only when this cue is the last line
                                    // of the script.
                                    world.hintShown[10] = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (cutsceneId == 2) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                // The horizontal radius is 0, so the buddy rises and falls
                                // straight up and down instead of following the arc used in
                                // cutscene 0.
                                enemySprites.drawAt(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 0 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&3;".equals(line)) {
                            // The buddy uses frame 95 for ticks 0 to 4 and frame 96 afterwards. It
                            // stands at world y 208, converted to screen space through camera.y.
                            if (scriptTick < 5) {
                                enemySprites.setFrame(95);
                                enemySprites.drawAt(orbitX - 60, 208 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                enemySprites.setFrame(96);
                                enemySprites.drawAt(orbitX - 60, 208 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            enemyBank.select(183 + scriptTick % 2);
                            graphics.drawImage(enemyBank.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            enemySprites.setFrame(96);
                            enemySprites.drawAt(orbitX - 60, 208 - camera.y - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick < 5) {
                                guiSprites.setFrame(119);
                                // The thrown item moves left 5 pixels per tick and rises 5 pixels
                                // per tick for ticks 0 to 4, from y 188 to 168. After that it
                                // falls back at the same rate. The cue ends at tick 11 and clears
                                // dropStep.
                                guiSprites.drawAt(orbitX - 60 - scriptTick * 5 - enemySprites.getAnchorX(),
                                        188 - scriptTick * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                guiSprites.setFrame(119);
                                guiSprites.drawAt(orbitX - 60 - scriptTick * 5 - enemySprites.getAnchorX(),
                                        168 + (scriptTick - 5) * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                dropStep = 0;
                            }
                        } else if ("&5;".equals(line)) {
                            drawTransform(graphics, player.x - camera.x, player.y - camera.y);
                            if (scriptTick > 3) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            // The banner slides in over ticks 0 to 10, holds centred for ticks 11
                            // to 18, and slides right from tick 19 until the cue ends at tick 31.
                            // With offsetX 50 the panel goes from x -30 at tick 0 to 70 at tick
                            // 10, and the text goes from 20 to 120, so both arrive centred
                            // together.
                            String banner = "\u83b7\u5f97\u91ce\u4eba\u88c5\uff01";
                            graphics.setFont(Screen.font);
                            graphics.setColor(6559242);
                            if (scriptTick < 11) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX() * 3 + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (guiSprites.getAnchorX() << 1) + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else if (scriptTick > 18) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 + guiSprites.getAnchorX() * (scriptTick - 23) / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120 + guiSprites.getAnchorX() * (scriptTick - 18) / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120, 160 - guiSprites.getAnchorY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&7;".equals(line)) {
                            guiBank.select(223 + scriptTick / 2 % 2);
                            graphics.drawImage(guiBank.image, player.x - camera.x,
                                    player.y - camera.y - 50 - (scriptTick / 2 % 2 << 1), 33);
                            guiBank.select(225);
                            graphics.drawImage(guiBank.image, player.x - camera.x,
                                    player.y - camera.y - 50 - 6 - (scriptTick / 2 % 2 << 1), 33);
                            // Key 48 is Canvas.KEY_NUM0 and is accepted only while the player is
                            // in state 0. savedSuitCursor is copied before the state change.
                            // selectPhase and slideStep are cleared after applyState so that the
                            // selection panel slides in from the start.
                            if (Screen.keyPressed == 48 && player.state == 0) {
                                savedSuitCursor = suitCursor;
                                changeState(3);
                                applyState();
                                selectPhase = 0;
                                slideStep = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 4 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            suitUnlocked[4] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 0 && stageIndex == 2) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    // Same layout as cutscene 2, but the buddy's vertical travel is 36 instead of
                    // 60 and its ground is at world y 184.
                    if (scriptLine > 1) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                enemySprites.drawAt(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 36 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 36 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 0 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 36 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&3;".equals(line)) {
                            if (scriptTick < 5) {
                                enemySprites.setFrame(95);
                                enemySprites.drawAt(orbitX - 60, 184 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                enemySprites.setFrame(96);
                                enemySprites.drawAt(orbitX - 60, 184 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            enemyBank.select(183 + scriptTick % 2);
                            graphics.drawImage(enemyBank.image, orbitX - 50,
                                    orbitY - 30 + 80 - 36 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            enemySprites.setFrame(96);
                            enemySprites.drawAt(orbitX - 60, 184 - camera.y - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick < 5) {
                                guiSprites.setFrame(120);
                                guiSprites.drawAt(orbitX - 60 - scriptTick * 5 - enemySprites.getAnchorX(),
                                        164 - scriptTick * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                guiSprites.setFrame(120);
                                guiSprites.drawAt(orbitX - 60 - scriptTick * 5 - enemySprites.getAnchorX(),
                                        144 + (scriptTick - 5) * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                dropStep = 0;
                            }
                        } else if ("&5;".equals(line)) {
                            drawTransform(graphics, player.x - camera.x, player.y - camera.y);
                            if (scriptTick > 3) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            String banner = "\u83b7\u5f97\u5927\u8c61\u88c5\uff01";
                            graphics.setFont(Screen.font);
                            graphics.setColor(6559242);
                            if (scriptTick < 11) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX() * 3 + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (guiSprites.getAnchorX() << 1) + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else if (scriptTick > 18) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 + guiSprites.getAnchorX() * (scriptTick - 23) / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120 + guiSprites.getAnchorX() * (scriptTick - 18) / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120, 160 - guiSprites.getAnchorY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 2 becomes selectable when line 8 finishes.
                        if (scriptLine == 8) {
                            suitUnlocked[2] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && stageIndex == 1) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                enemySprites.drawAt(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 0 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&3;".equals(line)) {
                            if (scriptTick < 5) {
                                enemySprites.setFrame(95);
                                // In this scene the ground is at world y 328.
                                enemySprites.drawAt(orbitX - 60, 328 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                enemySprites.setFrame(96);
                                enemySprites.drawAt(orbitX - 60, 328 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            enemyBank.select(183 + scriptTick % 2);
                            graphics.drawImage(enemyBank.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            enemySprites.setFrame(96);
                            enemySprites.drawAt(orbitX - 60, 328 - camera.y - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick < 5) {
                                guiSprites.setFrame(121);
                                // Here the item moves left 4 pixels per tick, not 5.
                                guiSprites.drawAt(orbitX - 60 - (scriptTick << 2) - enemySprites.getAnchorX(),
                                        308 - scriptTick * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                guiSprites.setFrame(121);
                                guiSprites.drawAt(orbitX - 60 - (scriptTick << 2) - enemySprites.getAnchorX(),
                                        288 + (scriptTick - 5) * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                dropStep = 0;
                            }
                        } else if ("&5;".equals(line)) {
                            drawTransform(graphics, player.x - camera.x, player.y - camera.y);
                            if (scriptTick > 3) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            String banner = "\u83b7\u5f97\u7334\u5b50\u88c5\uff01";
                            graphics.setFont(Screen.font);
                            graphics.setColor(6559242);
                            if (scriptTick < 11) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX() * 3 + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (guiSprites.getAnchorX() << 1) + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else if (scriptTick > 18) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 + guiSprites.getAnchorX() * (scriptTick - 23) / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120 + guiSprites.getAnchorX() * (scriptTick - 18) / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120, 160 - guiSprites.getAnchorY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 0 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            suitUnlocked[0] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && stageIndex == 3) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                enemyBank.select(181);
                                graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    enemySprites.setFrame(98 + scriptTick - 3);
                                } else {
                                    enemySprites.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                enemySprites.drawAt(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    enemySprites.setFrame(100);
                                    enemySprites.drawAt(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    enemyBank.select(183 + scriptTick - 22);
                                    graphics.drawImage(enemyBank.image,
                                            orbitX - 30 + 0 * Screen.cos(Screen.angle(180)) / 1000,
                                            orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                    if (scriptTick == 24) {
                                        scriptLine++;
                                        scriptTick = 0;
                                    }
                                }
                            }
                        } else if ("&3;".equals(line)) {
                            if (scriptTick < 5) {
                                enemySprites.setFrame(95);
                                // In this scene the ground is at world y 472.
                                enemySprites.drawAt(orbitX - 60, 472 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                enemySprites.setFrame(96);
                                enemySprites.drawAt(orbitX - 60, 472 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            enemyBank.select(183 + scriptTick % 2);
                            graphics.drawImage(enemyBank.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            enemySprites.setFrame(96);
                            enemySprites.drawAt(orbitX - 60, 472 - camera.y - enemySprites.getAnchorY(), 0, false);
                            if (scriptTick < 5) {
                                guiSprites.setFrame(122);
                                guiSprites.drawAt(orbitX - 60 - (scriptTick << 2) - enemySprites.getAnchorX(),
                                        452 - scriptTick * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            } else {
                                guiSprites.setFrame(122);
                                guiSprites.drawAt(orbitX - 60 - (scriptTick << 2) - enemySprites.getAnchorX(),
                                        432 + (scriptTick - 5) * 5 - camera.y - enemySprites.getAnchorY(), 0, false);
                            }
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                dropStep = 0;
                            }
                        } else if ("&5;".equals(line)) {
                            drawTransform(graphics, player.x - camera.x, player.y - camera.y);
                            if (scriptTick > 3) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            String banner = "\u83b7\u5f97\u9ebb\u96c0\u88c5\uff01";
                            graphics.setFont(Screen.font);
                            graphics.setColor(6559242);
                            if (scriptTick < 11) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX() * 3 + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (guiSprites.getAnchorX() << 1) + guiSprites.getAnchorX() * scriptTick / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else if (scriptTick > 18) {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 + guiSprites.getAnchorX() * (scriptTick - 23) / 5,
                                        160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120 + guiSprites.getAnchorX() * (scriptTick - 18) / 5,
                                        160 - guiSprites.getAnchorY() + 37, 17);
                            } else {
                                guiSprites.setFrame(25);
                                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                                graphics.drawString(banner, 120, 160 - guiSprites.getAnchorY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 1 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            suitUnlocked[1] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && stageIndex == 4) {
                    // When skipAnimation is set, only the speech lines run. Continuing from the
                    // continue prompt clears the flag for this level.
                    if (bossRevealed) {
                        speechSlide = 5;
                        drawSpeech(graphics, line);
                        scriptTick++;
                        if (dialogDone) {
                            dialogDone = false;
                            scriptLine++;
                            scriptTick = 0;
                            if (scriptLine >= script.count) {
                                cutsceneDone = true;
                            }
                        }
                        break;
                    }
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line) && scriptTick > 4) {
                            scriptLine++;
                            scriptTick = 0;
                            cutsceneDone = true;
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 2 && stageIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 2 && stageIndex == 4) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    // The buddy is shown resting on lines 1 and 2.
                    if (scriptLine >= 1 && scriptLine < 3) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 3 && stageIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 3 && stageIndex == 4) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 4 && stageIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        enemySprites.setFrame(132 + scriptTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            enemySprites.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                enemySprites.drawAt(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                enemySprites.drawAt(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        player.y - camera.y - enemySprites.getAnchorY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            enemySprites.setFrame(134 + scriptTick / 2 % 2);
                            enemySprites.drawAt(190 - scriptTick * 10 + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    player.y - camera.y - enemySprites.getAnchorY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                // These levels have speech only.
                if (worldIndex == 4 && stageIndex == 2) {
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 4 && stageIndex == 4) {
                    speechSlide = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                }
                break;
            }
            case 7:
                drawLevel(graphics);
                break;
            case 8: {
                // Upgrade shop
                levelMap.renderCurrent();
                if (shopOpen) {
                    guiSprites.setFrame(118);
                    int panelX = 120 - guiSprites.getAnchorX();
                    // The panel starts fully above the screen and drops 20 pixels per paint until
                    // its top is at 30 or lower on screen. A panel 220 pixels high stops at step
                    // 13 (-220 + 260 = 40).
                    int panelY = -guiSprites.getHeight();
                    graphics.setClip(panelX, panelY + panelDropStep * 20 + 13, guiSprites.getWidth(),
                            guiSprites.getHeight() - 13);
                    guiSprites.drawAt(panelX, panelY + panelDropStep * 20, 0, false);
                    graphics.setClip(0, 0, 240, 320);
                    drawUpgradeBoard(graphics, panelX, panelY + panelDropStep * 20);
                    // The upgrade prompt appears only after the drop has finished.
                    if (panelY + panelDropStep * 20 < 30) {
                        panelDropStep++;
                    } else {
                        // Outlined text: four copies are drawn one pixel off in each direction,
                        // then the centre copy is drawn in the second colour.
                        graphics.setFont(Screen.font);
                        graphics.setColor(1329533);
                        graphics.drawString("\u6309\u3010\u786e\u5b9a\u3011\u8fdb\u884c\u5347\u7ea7", 119, 5, 17);
                        graphics.drawString("\u6309\u3010\u786e\u5b9a\u3011\u8fdb\u884c\u5347\u7ea7", 121, 5, 17);
                        graphics.drawString("\u6309\u3010\u786e\u5b9a\u3011\u8fdb\u884c\u5347\u7ea7", 120, 6, 17);
                        graphics.drawString("\u6309\u3010\u786e\u5b9a\u3011\u8fdb\u884c\u5347\u7ea7", 120, 4, 17);
                        graphics.setColor(3995903);
                        graphics.drawString("\u6309\u3010\u786e\u5b9a\u3011\u8fdb\u884c\u5347\u7ea7", 120, 5, 17);
                    }
                }
                // shopBuddyFrame cycles from 0 to 3, so the buddy's frame changes every 2 paints.
                enemySprites.setFrame(132 + shopBuddyFrame / 2 % 2);
                enemySprites.drawAt(240 - shopBuddyX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                        320 - shopBuddyY - enemySprites.getAnchorY(), 2, false);
                shopBuddyFrame++;
                shopBuddyFrame %= 4;
                // The hero walks in at 5 pixels per paint until its pivot reaches x 10, then
                // stands. heroArrived is set only once, which starts the speech.
                if (shopHeroX + shopWalkStep * 5 - roleSprites.getAnchorX() >= 10) {
                    roleSprites.setFrame(5);
                    if (!heroArrived) {
                        heroArrived = true;
                        speechSlide = 5;
                    }
                } else {
                    roleSprites.setFrame(34 + shopWalkStep % 6);
                    shopWalkStep++;
                }
                roleSprites.drawAt(shopHeroX + shopWalkStep * 5 - roleSprites.getAnchorX(),
                        320 - shopHeroY - roleSprites.getAnchorY(), 0, false);
                if (heroArrived) {
                    // When the speech finishes it fades out and the shop opens. The speech is
                    // still drawn until the fade reaches 0, and then the dialog position is reset.
                    if (dialogDone) {
                        dialogDone = false;
                        speechSlide = -5;
                        shopOpen = true;
                    }
                    if (shopOpen && speechSlide == 0) {
                        pageFirstLine = 0;
                        dialogCursor = 0;
                    } else {
                        drawSpeech(graphics,
                                "s:\u5bf9\u81ea\u5df1\u7684\u80fd\u529b\u4e0d\u6ee1\u610f\u4e86\u5417\uff1f\u6211\u53ef\u4ee5\u5e2e\u52a9\u4f60\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002");
                    }
                }
                if (shopOpen) {
                    engine.uiRenderer.drawLeftSoftKey(graphics);
                    engine.uiRenderer.drawRightSoftKey(graphics);
                }
                if (upgradeAnimating) {
                    dimScreen(graphics, 50);
                    guiSprites.setFrame(9);
                    // x = -98 + step * 219 / 3 gives -98, -25, 48, 121, 194, 267 and 340 for steps
                    // 0 to 6. The banner holds at step 3 (x 121) until it is confirmed or
                    // cancelled.
                    guiSprites.drawAt(-98 + upgradeAnimStep * 219 / 3 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0,
                            false);
                    if (upgradeAnimStep != 3) {
                        upgradeAnimStep++;
                    }
                    // The upgrade is applied only at the end of the animation, and coins are
                    // checked again here. Costs are 500, 1000 and 2000 for levels 0, 1 and 2, and
                    // the level never goes past 3. Progress is saved whenever the upgrade was
                    // confirmed and the level was below 3.
                    if (upgradeAnimStep >= 6) {
                        upgradeAnimating = false;
                        if (upgradeConfirmed && upgradeLevels[upgradeCursor] < 3) {
                            switch (upgradeLevels[upgradeCursor]) {
                                case 0:
                                    if (coins >= 500) {
                                        upgradeLevels[upgradeCursor]++;
                                        upgraded = true;
                                        coins -= 500;
                                    }
                                    break;
                                case 1:
                                    if (coins >= 1000) {
                                        upgradeLevels[upgradeCursor]++;
                                        upgraded = true;
                                        coins -= 1000;
                                    }
                                    break;
                                case 2:
                                    if (coins >= 2000) {
                                        upgradeLevels[upgradeCursor]++;
                                        upgraded = true;
                                        coins -= 2000;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            saveProgress();
                        }
                    }
                }
                // While the popup is open, only its scroll and close keys are handled. The break
                // skips the shop keys below.
                if (dialogShown) {
                    drawDialog(graphics, "", false, true);
                    switch (Screen.keyHeld) {
                        case -7:
                            dialogShown = false;
                            textScrollY = -25;
                            break;
                        case -2:
                        case 56:
                            textScrollY -= 5;
                            // Scrolling down clamps so the bottom of the text stays at 130.
                            // Scrolling up clamps at the resting offset of -25.
                            if (textScrollY + 25 + dialogHeight < 130) {
                                textScrollY = 130 - dialogHeight - 25;
                            }
                            break;
                        case -1:
                        case 50:
                            textScrollY += 5;
                            if (textScrollY > -25) {
                                textScrollY = -25;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Shop actions use keyPressed, so one press gives one action. Codes 50, 53 and 56
                // are Canvas.KEY_NUM2, KEY_NUM5 and KEY_NUM8.
                switch (Screen.keyPressed) {
                    case -7:
                        if (shopOpen) {
                            if (upgradeAnimating) {
                                // During the animation, Back acts only at the hold step 3, where
                                // it cancels the upgrade.
                                if (upgradeAnimStep == 3) {
                                    upgradeAnimStep++;
                                    upgradeConfirmed = false;
                                }
                            } else {
                                // Leaving the shop resets the walk-in, the panel drop and the
                                // opening flags, so the next visit plays the entrance again.
                                changeState(4);
                                applyState();
                                shopWalkStep = 0;
                                panelDropStep = 0;
                                heroArrived = false;
                                shopOpen = false;
                            }
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Confirm is ignored until panelDropStep is exactly 13. The drop stops
                        // there only for a panel height of 211 to 230.
                        if (shopOpen && panelDropStep == 13) {
                            if (!upgradeAnimating) {
                                if (upgradeLevels[upgradeCursor] < 3) {
                                    int suit = 0;
                                    // Maps each shop row to its suit. This must match the level
                                    // lookup in the pause menu's suit list.
                                    switch (upgradeCursor) {
                                        case 0:
                                            suit = 2;
                                            popupSuitName = SUIT_NAMES[2];
                                            break;
                                        case 1:
                                            suit = 4;
                                            popupSuitName = SUIT_NAMES[4];
                                            break;
                                        case 2:
                                            suit = 1;
                                            popupSuitName = SUIT_NAMES[1];
                                            break;
                                        case 3:
                                            suit = 3;
                                            popupSuitName = SUIT_NAMES[3];
                                            break;
                                        default:
                                            break;
                                    }
                                    // For an unlocked suit with enough coins the animation starts,
                                    // and the coins are taken when it ends. Without enough coins,
                                    // a cost popup shows text 5 + row * 3 + level. A locked suit
                                    // shows popup type 3 instead.
                                    if (suitUnlocked[suit]) {
                                        // Not enough coins: show the cost popup instead
                                        switch (upgradeLevels[upgradeCursor]) {
                                            case 0:
                                                if (coins >= 500) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 500;
                                                dialogText = engine.dataTexts.get(5 + upgradeCursor * 3);
                                                dialogId = 2;
                                                dialogShown = true;
                                                break;
                                            case 1:
                                                if (coins >= 1000) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 1000;
                                                dialogText = engine.dataTexts.get(6 + upgradeCursor * 3);
                                                dialogId = 2;
                                                dialogShown = true;
                                                break;
                                            case 2:
                                                if (coins >= 2000) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 2000;
                                                dialogText = engine.dataTexts.get(7 + upgradeCursor * 3);
                                                dialogId = 2;
                                                dialogShown = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        if (popupSuitName == null) {
                                            popupSuitName = "";
                                        }
                                        dialogId = 3;
                                        dialogShown = true;
                                    }
                                }
                            } else if (upgradeAnimStep == 3) {
                                upgradeAnimStep++;
                                upgradeConfirmed = true;
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (shopOpen) {
                            // The visible window is three rows (boardTopRow to boardTopRow + 2).
                            // Wrapping past the last row returns to row 0 with the window at the
                            // top.
                            upgradeCursor++;
                            if (upgradeCursor >= 4) {
                                upgradeCursor -= 4;
                                boardTopRow = 0;
                            }
                            if (upgradeCursor > boardTopRow + 2) {
                                boardTopRow++;
                            }
                        }
                        break;
                    case -1:
                    case 50:
                        if (shopOpen) {
                            upgradeCursor--;
                            if (upgradeCursor < 0) {
                                // Wrapping up from row 0 goes to row 3, and the window top becomes
                                // 1 so the last three rows show.
                                upgradeCursor += 4;
                                boardTopRow = upgradeCursor - 2;
                            }
                            if (upgradeCursor < boardTopRow) {
                                boardTopRow--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                // Stage-clear tally
                drawLevel(graphics);
                // Each phase advances on paint count.
                switch (endingPhase) {
                    case 0:
                        // The image drops in with y at 0, 25, 50 and 75, then bounces at 65, 75
                        // and 70.
                        drawFramedImage(graphics, 120, 75 * endingStep / 3, endingMain, 0, endingOffsetY, true);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 1:
                        drawFramedImage(graphics, 120, 65, endingMain, 0, endingOffsetY + 10, true);
                        endingPhase++;
                        break;
                    case 2:
                        drawFramedImage(graphics, 120, 75, endingMain, 0, endingOffsetY - 10, true);
                        endingPhase++;
                        break;
                    case 3:
                        drawFramedImage(graphics, 120, 70, endingMain, 0, endingOffsetY, true);
                        // The streak moves from x 60 to 148 over steps 0 to 4.
                        graphics.drawImage(endingStreak, 60 + 88 * endingStep / 4, 98 + endingOffsetY, 20);
                        endingStep++;
                        if (endingStep > 4) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 4:
                        drawFramedImage(graphics, 120, 65, endingMain, 0, endingOffsetY + 5, true);
                        endingPhase++;
                        break;
                    case 5:
                        // The image rises from y 65 to 5 over steps 0 to 4.
                        drawFramedImage(graphics, 120, 65 - 60 * endingStep / 4, endingMain, 0, endingOffsetY, true);
                        endingStep++;
                        if (endingStep > 4) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 6:
                        // The scene slides down with y at -40, 6, 52 and 98.
                        drawStatusPanel(graphics, -40 + 138 * endingStep / 3);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 7:
                        drawStatusPanel(graphics, 92);
                        graphics.drawImage(endingStreak, 170, 138 + 48 * endingStep / 3, 20);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 8:
                        drawStatusPanel(graphics, 92);
                        // The impact image shows only at step 2.
                        if (endingStep == 2) {
                            graphics.drawImage(endingImpact, 75, 125, 20);
                        }
                        // The falling image moves 60 pixels left and 40 pixels down per step.
                        graphics.drawImage(endingFalling, fallingX - 120 * endingStep / 2,
                                fallingY + 80 * endingStep / 2, 20);
                        endingStep++;
                        // endingStep clamps at 2 so that phase 9 replays the fall backwards from 2
                        // to 0.
                        if (endingStep > 2) {
                            endingStep = 2;
                            endingPhase++;
                        }
                        break;
                    case 9:
                        drawStatusPanel(graphics, 92);
                        // The result frame is 59 - lastRank.
                        guiSprites.setFrame(59 - lastRank);
                        guiSprites.drawAt(resultX, resultY, 0, false);
                        if (endingStep == 2) {
                            graphics.drawImage(endingResult, 78, 125, 20);
                        }
                        graphics.drawImage(endingFalling, fallingX - 120 * endingStep / 2,
                                fallingY + 80 * endingStep / 2, 20);
                        endingStep--;
                        if (endingStep < 0) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    // Phases 10, 13 and 14 wait for keys here; drawTallyPanel moves 13 on to 14.
                    case 10:
                        drawStatusPanel(graphics, 92);
                        guiSprites.setFrame(59 - lastRank);
                        guiSprites.drawAt(resultX, resultY, 0, false);
                        break;
                    case 11:
                        // The scene runs backwards from the current endingStep down to 0, then
                        // moves to the finale.
                        drawStatusPanel(graphics, -40 + 138 * endingStep / 3);
                        guiSprites.setFrame(59 - lastRank);
                        guiSprites.drawAt(resultX, 6 + 138 * endingStep / 3, 0, false);
                        endingStep--;
                        if (endingStep < 0) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 12:
                        drawTallyPanel(graphics, -40 + 138 * endingStep / 3);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 13:
                    case 14:
                        drawTallyPanel(graphics, 92);
                        break;
                    default:
                        break;
                }
                engine.uiRenderer.drawLeftSoftKey(graphics);
                break;
            }
            case 10: {
                // Pause menu with status, suits, achievements and options tabs
                if (engine.subScreenOpen) {
                    if (menuCursor == 1) {
                        engine.uiRenderer.drawSettings(graphics);
                        break;
                    }
                    engine.paintHelpScene(graphics);
                    break;
                }
                GameScreen.drawBackdrop();
                guiSprites.setFrame(24);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
                engine.uiRenderer.drawBase(graphics);
                engine.updateCloudSprites();
                graphics.drawImage(tabImages[tabIndex], tabX, tabY, 20);
                switch (tabIndex) {
                    case 0: {
                        int panelTop = 119;
                        int panelLeft = 43;
                        graphics.drawImage(statusPanel, panelLeft + panelOffsetX, panelTop + panelOffsetY, 20);
                        // Health counts half-hearts. Health 5 draws 2 full hearts and 1 half
                        // heart.
                        for (int i = 0; i < player.health / 2; i++) {
                            graphics.drawImage(heartFull, panelLeft + panelOffsetX + heartsOffsetX + heartSpacing * i,
                                    panelTop + panelOffsetY + heartsOffsetY, 20);
                        }
                        if (player.health % 2 > 0) {
                            graphics.drawImage(heartHalf,
                                    panelLeft + panelOffsetX + heartsOffsetX + heartSpacing * (player.health / 2),
                                    panelTop + panelOffsetY + heartsOffsetY, 20);
                        }
                        int livesX = panelOffsetX + livesOffsetX;
                        int livesY = panelOffsetY + livesOffsetY;
                        // The first cell is always read from source x 0. The lives digit is read
                        // from (lives + 1) * digitWidth, so 3 lives reads from x 28. Only one
                        // digit is drawn.
                        Screen.drawRegion(digitsImage, panelLeft + livesX, panelTop + livesY, 0, 0, digitWidth,
                                digitHeight);
                        Screen.drawRegion(digitsImage, panelLeft + livesX + digitWidth + digitGap, panelTop + livesY,
                                (lives + 1) * digitWidth, 0, digitWidth, digitHeight);
                        guiBank.select(165);
                        graphics.drawImage(guiBank.image, 48, 174, 20);
                        guiBank.select(130);
                        drawNumber(guiBank.image, score, 83, 179, true);
                        guiBank.select(164);
                        graphics.drawImage(guiBank.image, 48, 194, 20);
                        guiBank.select(170);
                        graphics.drawImage(guiBank.image, 76, 194, 20);
                        guiBank.select(130);
                        drawNumber(guiBank.image, coins, 128, 199, true);
                        break;
                    }
                    case 1: {
                        int totalHeight = 0;
                        // Entry heights are cached per suit the first time each entry is drawn. A
                        // value of 0 means it has not been measured yet.
                        if (suitEntryHeights == null) {
                            suitEntryHeights = new int[6];
                        }
                        clipList(graphics, 21, 27);
                        for (int i = 0; i < 6; i++) {
                            if (suitUnlocked[SUIT_ORDER[i]]) {
                                int above = 0;
                                // An entry's offset is the sum of the heights of earlier entries
                                // in SUIT_ORDER. Locked suits keep height 0, so they take no space.
                                for (int j = 0; j < i; j++) {
                                    above += suitEntryHeights[SUIT_ORDER[j]];
                                }
                                int entryY = above + suitScroll;
                                guiSprites.setFrame(39 + SUIT_ORDER[i]);
                                guiSprites.drawAt(50, 119 - guiSprites.getAnchorY() + entryY, 0, false);
                                guiSprites.setFrame(36);
                                guiSprites.drawAt(48 - guiSprites.getAnchorX(), 144 - guiSprites.getAnchorY() + entryY, 0, false);
                                guiSprites.setFrame(30 + SUIT_ORDER[i]);
                                guiSprites.drawAt(48 - guiSprites.getAnchorX(), 144 - guiSprites.getAnchorY() + entryY, 0, false);
                                byte level;
                                // Uses the same row-to-suit mapping as the shop, read in reverse.
                                // Suits 0 and 5 have no upgrade level.
                                switch (SUIT_ORDER[i]) {
                                    case 1:
                                        level = upgradeLevels[2];
                                        break;
                                    case 2:
                                        level = upgradeLevels[0];
                                        break;
                                    case 3:
                                        level = upgradeLevels[3];
                                        break;
                                    case 4:
                                        level = upgradeLevels[1];
                                        break;
                                    default:
                                        level = 0;
                                        break;
                                }
                                guiBank.select(125);
                                for (int k = 0; k < level; k++) {
                                    graphics.drawImage(guiBank.image, 113 + k * 20, entryY + 157, 20);
                                }
                                graphics.setColor(6559242);
                                graphics.setFont(Screen.font);
                                String[] lines = GameScreen.wrapText(suitTexts.get(SUIT_ORDER[i]), ' ', 140);
                                for (int k = 0; k < lines.length; k++) {
                                    graphics.drawString(lines[k], 50, entryY + 189 + (Screen.fontHeight + 2) * k, 20);
                                }
                                // Height is 70 + (fontHeight + 2) * lines, plus a 5-pixel gap
                                // except after the last entry. With fontHeight 12 and 3 lines that
                                // is 117.
                                if (suitEntryHeights[SUIT_ORDER[i]] == 0) {
                                    suitEntryHeights[SUIT_ORDER[i]] = 70 + (Screen.fontHeight + 2) * lines.length;
                                    suitEntryHeights[SUIT_ORDER[i]] += i == 5 ? 0 : 5;
                                }
                                totalHeight += suitEntryHeights[SUIT_ORDER[i]];
                            }
                        }
                        // The scroll bar appears only when the list is taller than the 144-pixel
                        // view. Its thumb runs from 0 to 81.
                        if (totalHeight > 144) {
                            drawScrollBar(21 + scrollBarX, 27 + scrollBarY,
                                    Math.abs(suitScroll) * 81 / (totalHeight - 144));
                        }
                        graphics.setClip(0, 0, 240, 320);
                        switch (Screen.keyHeld) {
                            case -2:
                            case 56:
                                suitScroll -= 10;
                                // suitScroll stays between 144 - totalHeight and 0. A list shorter
                                // than the view is held at 0.
                                if (totalHeight + suitScroll < 144) {
                                    if (totalHeight < 144) {
                                        suitScroll = 0;
                                    } else {
                                        suitScroll = 144 - totalHeight;
                                    }
                                }
                                break;
                            case -1:
                            case 50:
                                suitScroll += 10;
                                if (suitScroll > 0) {
                                    suitScroll = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 2: {
                        int totalHeight = 0;
                        if (achievementLines == null) {
                            achievementLines = new byte[20];
                        }
                        clipList(graphics, 21, 27);
                        graphics.setColor(6559242);
                        graphics.setFont(Screen.font);
                        // Every achievement takes space. A locked one counts 0 lines, so it takes
                        // 47 plus a 5-pixel gap.
                        for (int i = 0; i < 20; i++) {
                            int above = 0;
                            for (int j = 0; j < i; j++) {
                                above += 47 + achievementLines[j] * (Screen.fontHeight + 2) + 5;
                            }
                            int entryY = above + achievementScroll;
                            guiSprites.setFrame(36);
                            guiSprites.drawAt(21 + listMarginX - guiSprites.getAnchorX(), entryY + 27 - guiSprites.getAnchorY(), 0,
                                    false);
                            if (achievements[i]) {
                                guiSprites.setFrame(i + 75);
                                guiSprites.drawAt(21 + listMarginX - guiSprites.getAnchorX(), entryY + 27 - guiSprites.getAnchorY(),
                                        0, false);
                            } else {
                                graphics.drawImage(iconImages[5], 21 + listMarginX + lockOffsetX + 5,
                                        entryY + 27 + lockOffsetY + 1, 20);
                            }
                            if (achievements[i]) {
                                String[] lines = GameScreen.wrapText(achievementTexts.get(i), ' ',
                                        240 - (21 + listMarginX << 1));
                                for (int k = 0; k < lines.length; k++) {
                                    graphics.drawString(lines[k], 21 + listMarginX,
                                            entryY + 27 + 47 + (Screen.fontHeight + 2) * k, 20);
                                }
                                // The line count is cached the first time an unlocked entry is
                                // drawn. Until then the entry is measured as 0 lines.
                                if (achievementLines[i] == 0) {
                                    achievementLines[i] = (byte) lines.length;
                                }
                            }
                            totalHeight += 47 + achievementLines[i] * (Screen.fontHeight + 2);
                            if (i != 19) {
                                totalHeight += 5;
                            }
                        }
                        drawScrollBar(21 + scrollBarX, 27 + scrollBarY, scrollThumb);
                        graphics.setClip(0, 0, 240, 320);
                        switch (Screen.keyHeld) {
                            case -2:
                            case 56:
                                achievementScroll -= 10;
                                // achievementScroll stays between 236 - totalHeight and 92, where
                                // 236 is 92 + 144.
                                if (totalHeight + (achievementScroll - 92) < 144) {
                                    if (totalHeight < 144) {
                                        achievementScroll = 92;
                                    } else {
                                        achievementScroll = 236 - totalHeight;
                                    }
                                }
                                // The thumb is recomputed only while a scroll key is held.
                                scrollThumb = Math.abs(achievementScroll - 92) * 81 / (totalHeight - 144);
                                break;
                            case -1:
                            case 50:
                                achievementScroll += 10;
                                if (achievementScroll > 92) {
                                    achievementScroll = 92;
                                }
                                scrollThumb = Math.abs(achievementScroll - 92) * 81 / (totalHeight - 144);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    case 3: {
                        for (int i = 0; i < 4; i++) {
                            int shift;
                            // The selected row is shifted 10 pixels left and marked with image 42.
                            if (i == menuCursor) {
                                shift = -10;
                                guiBank.select(42);
                                graphics.drawImage(guiBank.image, 45,
                                        125 + (guiSprites.getHeight() + 2) * i - guiSprites.getAnchorY(), 20);
                            } else {
                                shift = 0;
                            }
                            guiSprites.setFrame(95);
                            guiSprites.drawAt(shift + 120 - guiSprites.getAnchorX(),
                                    119 + (guiSprites.getHeight() + 2) * i - guiSprites.getAnchorY(), 0, false);
                            switch (i) {
                                case 0:
                                    guiBank.select(207);
                                    break;
                                case 1:
                                    guiBank.select(190);
                                    break;
                                case 2:
                                    guiBank.select(180);
                                    break;
                                case 3:
                                    guiBank.select(187);
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawImage(guiBank.image, shift + 120 - 1,
                                    127 + (guiSprites.getHeight() + 2) * i - guiSprites.getAnchorY(), 17);
                        }
                        // A confirm popup is open. Back closes it. Confirm switches screens and
                        // clears keys first, then clears the sprite caches, unloads the level and
                        // releases images.
                        if (dialogShown) {
                            drawDialog(graphics, "", true, true);
                            switch (Screen.keyPressed) {
                                case -7:
                                    dialogShown = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    dialogShown = false;
                                    GameScreen.requestScene(2);
                                    engine.switchScreen();
                                    Screen.clearKeys();
                                    MapSection.releaseStores();
                                    MapData.releaseAll();
                                    unloadLevel();
                                    releaseImages();
                                    break;
                                default:
                                    break;
                            }
                            break;
                        }
                        switch (Screen.keyPressed) {
                            case -6:
                            case -5:
                            case 53:
                                // Options 0 and 2 open sub-screens 0 and 1, option 1 opens help
                                // from its first page, and option 3 asks for confirmation through
                                // popup type 4.
                                switch (menuCursor) {
                                    case 0:
                                        engine.setPageIndex(0);
                                        engine.subScreenOpen = true;
                                        break;
                                    case 1:
                                        engine.subScreenOpen = true;
                                        engine.uiRenderer.resetAnim();
                                        Screen.clearKeys();
                                        break;
                                    case 2:
                                        engine.setPageIndex(1);
                                        engine.subScreenOpen = true;
                                        break;
                                    case 3:
                                        dialogId = 4;
                                        dialogShown = true;
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case -2:
                            case 56:
                                menuCursor++;
                                if (menuCursor >= 4) {
                                    menuCursor -= 4;
                                }
                                break;
                            case -1:
                            case 50:
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor += 4;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The left soft key is shown only on the options tab. The right soft key is shown
                // on every tab.
                if (tabIndex == 3) {
                    engine.uiRenderer.drawLeftSoftKey(graphics);
                }
                engine.uiRenderer.drawRightSoftKey(graphics);
                break;
            }
            case 11: {
                // Continue prompt after losing all lives
                int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                int orbitY = 184 - 30 * Screen.sin(Screen.angle(0)) / 1000 - 60;
                drawLevel(graphics);
                dimScreen(graphics, 50);
                // Phase 0 waits for a key. Phase 1 plays a 25-tick effect that ends at tick 24.
                // Phase 2 holds the standing hero for 11 ticks and then restarts the intro.
                switch (continuePhase) {
                    case 0:
                        roleBank.select(111);
                        graphics.drawImage(roleBank.image, 86, 214, 33);
                        enemySprites.setFrame(136 + continueTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                        graphics.setFont(Screen.font);
                        graphics.setColor(15714724);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 119, 250, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 121, 250, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 249, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 251, 17);
                        graphics.setColor(3022616);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 250, 17);
                        engine.uiRenderer.drawYesKey(graphics);
                        engine.uiRenderer.drawNoKey(graphics);
                        continueTick++;
                        break;
                    case 1:
                        roleBank.select(111);
                        graphics.drawImage(roleBank.image, 86, 214, 33);
                        enemySprites.setFrame(132 + continueTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                        if (continueTick == 2) {
                            enemyBank.select(181);
                            graphics.drawImage(enemyBank.image, orbitX - 40, orbitY - 30, 17);
                        } else if (continueTick > 2 && continueTick < 21) {
                            if (continueTick < 5) {
                                enemySprites.setFrame(98 + continueTick - 3);
                            } else {
                                enemySprites.setFrame(100 + (continueTick - 5) % 2);
                            }
                            enemySprites.drawAt(orbitX - 40
                                    + 50 * Screen.cos(Screen.angle(90 + (continueTick - 3) * 5)) / 1000
                                    + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                    orbitY - 30 + 60
                                    - 60 * Screen.sin(Screen.angle(90 + (continueTick - 3) * 5)) / 1000, 3, false);
                        } else if (continueTick >= 21) {
                            if (continueTick == 21) {
                                enemySprites.setFrame(100);
                                enemySprites.drawAt(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                        + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                        orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                            } else {
                                enemyBank.select(183 + continueTick - 22);
                                graphics.drawImage(enemyBank.image,
                                        orbitX - 30 + 50 * Screen.cos(Screen.angle(180)) / 1000,
                                        orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                                if (continueTick == 24) {
                                    continuePhase++;
                                    continueTick = 0;
                                }
                            }
                        }
                        continueTick++;
                        break;
                    case 2:
                        roleSprites.setFrame(5);
                        roleSprites.drawAt(86 - roleSprites.getAnchorX(), 204 - roleSprites.getAnchorY(), 0, false);
                        enemySprites.setFrame(136 + continueTick / 2 % 2);
                        enemySprites.drawAt(orbitX + enemySprites.getAnchorX() - enemySprites.getWidth(),
                                orbitY - enemySprites.getAnchorY(), 2, false);
                        continueTick++;
                        // Continuing sets lives to 3 and replays the intro (state 2) from frame 0.
                        if (continueTick > 10) {
                            lives = 3;
                            continuePhase = 0;
                            endingPhase = 0;
                            changeState(2);
                            applyState();
                            loadStep = 0;
                            introFrame = 0;
                            loadMode = 0;
                            if (worldIndex == 1 && stageIndex == 4) {
                                bossRevealed = false;
                            }
                        }
                        break;
                    default:
                        break;
                }
                // Keys act only in phase 0. During the effect and the hold they are ignored.
                switch (Screen.keyPressed) {
                    case -7:
                        switch (continuePhase) {
                            case 0:
                                // Back quits to screen 2. Before switching it resets lives, clears
                                // caches, unloads the level and saves.
                                lives = 3;
                                if (worldIndex == 1 && stageIndex == 4) {
                                    bossRevealed = false;
                                }
                                playing = false;
                                MapSection.releaseStores();
                                MapData.releaseAll();
                                unloadLevel();
                                saveProgress();
                                GameScreen.requestScene(2);
                                engine.switchScreen();
                                break;
                            default:
                                break;
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (continuePhase) {
                            case 0:
                                continuePhase++;
                                continueTick = 0;
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        // The transition is drawn after the state, so it covers the whole frame.
        switch (engine.curtainMode) {
            case 0:
                engine.paintCurtain(graphics, 0);
                break;
            case 1:
                engine.paintCurtain(graphics, 1);
                break;
            default:
                break;
        }
        // Player speed is cleared after every paint unless the player is in state 2, 5, 8, 11 or
        // 12. Only those states keep their speed from one frame to the next.
        if (this.player != null && player.state != 2 && player.state != 5 && player.state != 11
                && player.state != 8 && player.state != 12) {
            player.velY = 0;
            player.velX = 0;
        }
    }

    private int frameCounter;
    private byte phase;
    private boolean inIntro;
    private boolean exitRequested;
    private byte colorIndex;
    private MapScreen levelMap = null;
    private int unlockedWorld;
    private boolean tutorialDone;
    private int saveMarker;
    private int cameraY;
    private int shakeStep;
    private int floodY;
    private int bounceStartX;
    private int bounceY;
    private int bounceTimer;
    private int battleTimer;
    private int layerCount;
    private int plainBlockCount;
    private int rewardBlockCount;
    private Image frameImage = null;
    private Image digitsImage = null;
    private Image[] suitIcons = null;
    private Image barFiller = null;
    /**
     * Starting form offset, the same pair restored when leaving suits 1 or 3.
     */
    private int barOffsetY = -22;
    private int fillerOffsetY = -13;
    private int worldIndex;
    private int stageIndex;
    private Image[] tabImages;
    private int cardColumns;
    private Image helpImage;
    private Image imgPlayerRight;
    private Image stageNumberStrip;
    private int raysX;
    private boolean raysShown;

    /**
     * Order matters. loadMap sets GameState.playerX and playerY for the player spawn and
     * creates guiSprites, which loadItems uses. spawnBoss reads player.y, so it must follow
     * initPlayer.
     */
    public final void initLevel() {
        loadMap();
        loadImages();
        initPlayer();
        loadEnemies();
        loadItems();
        spawnBoss();
    }

    private void unloadLevel() {
        levelMap = null;
        player = null;
        enemies = null;
        bonusSprites = null;
        powerUp = null;
        rewardItems = null;
        healthItems = null;
        boss = null;
    }

    private void loadMap() {
        try {
            if (worldIndex == 2) {
                GameState.rainMode = true;
            } else {
                GameState.rainMode = false;
            }
            if (worldIndex == 3) {
                GameState.snowMode = true;
            } else {
                GameState.snowMode = false;
            }
            // tutorial is set only on type 0, step 0 while tutorialDone is false. It also clears the
            // listed progress flags.
            if (!tutorialDone && worldIndex == 0 && stageIndex == 0) {
                world.tutorial = true;
                storySeen[0] = false;
                suitUnlocked[4] = false;
                achievements[0] = false;
            } else {
                world.tutorial = false;
            }

            if (worldIndex == 1 && stageIndex == 4) {
                if (!bossRevealed) {
                    levelMap = new MapScreen(13, 15, world);
                    MapSection.setMapIndex(worldIndex + 2);
                    levelMap.loadCurrent();
                    levelMap.resetCurrent();
                    cutsceneId = -1;
                    world.hintShown[0] = true;
                } else {
                    levelMap = new MapScreen(GameState.stageLayers[worldIndex][stageIndex], 15, world);
                    MapSection.setMapIndex(worldIndex + 2);
                    levelMap.loadCurrent();
                    levelMap.loadAttributes(worldIndex * 5 + stageIndex + 1);
                    cutsceneId = -1;
                    world.hintShown[0] = true;
                }
            } else if (world.tutorial && worldIndex == 0 && stageIndex == 0) {
                levelMap = new MapScreen(1, 3, world);
                MapSection.setMapIndex(1);
                levelMap.loadCurrent();
                levelMap.loadAttributes(0);
                cutsceneId = 0;
                world.hintShown[0] = false;
                world.hintShown[1] = false;
                world.hintShown[2] = false;
                world.hintShown[3] = false;
                world.hintShown[4] = false;
                world.hintShown[10] = false;
            } else {
                // A type outside 0..4 keeps the previous layerCount.
                switch (worldIndex) {
                    case 0:
                        layerCount = 17;
                        break;

                    case 1:
                        layerCount = 15;
                        break;

                    case 2:
                        layerCount = 12;
                        break;

                    case 3:
                        layerCount = 13;
                        break;

                    case 4:
                        layerCount = 14;
                        break;
                }

                levelMap = new MapScreen(GameState.stageLayers[worldIndex][stageIndex], layerCount, world);
                MapSection.setMapIndex(worldIndex + 2);
                levelMap.loadCurrent();
                // Five steps per action type, with attribute set 0 used by the intro stage. For
                // example, type 2, step 3 loads set 14.
                levelMap.loadAttributes(worldIndex * 5 + stageIndex + 1);
                cutsceneId = -1;
                world.hintShown[0] = true;
            }
            scroller = new ScrollController(world, levelMap);
            world.scrollDirection = 2;
            guiSprites = new SpriteCache("gui", 124);
            world.bossStage = false;
            if (stageIndex == 4) {
                if (worldIndex == 1 || worldIndex == 2 || worldIndex == 3 || worldIndex == 4) {
                    world.bossStage = true;
                }
            } else if (stageIndex == 2 && worldIndex == 4) {
                world.bossStage = true;
            }
            if (world.bossStage) {
                world.checkpointX = 30;
            } else {
                world.checkpointX = 86;
            }
            // mapHeight is the vertical extent, since scrollY is capped at mapHeight - 320. With
            // mapHeight 640, tileHeight 16 and startRows 3 the start y is 640 - 48 - 8 = 584.
            world.checkpointY = world.mapHeight - world.tileHeight * GameState.startRows[worldIndex][stageIndex] - 8;
            world.resetScroll();
            GameState.playerX = world.checkpointX;
            if (worldIndex == 1 && stageIndex == 4) {
                if (!bossRevealed) {
                    world.scrollY = 0;
                    levelMap.scrollVertical(8);
                    // Without bossRevealed, stage 1/4 ignores startRows and uses 3 rows.
                    GameState.playerY = world.mapHeight - world.tileHeight * 3 - 8;
                } else {
                    GameState.playerY = world.checkpointY;
                }
            } else {
                GameState.playerY = world.checkpointY;
            }
            if (worldIndex == 3 && stageIndex == 3) {
                floodY = world.scrollY + 320 + 50;
                floodTimer = 0;
            }
            // Parsed as (type is neither 0 nor 1) || bossStage. The light rays only appear on non-boss
            // type 0 and type 1 stages, and never on type 1 steps 2 and 3.
            if (worldIndex != 0 && worldIndex != 1 || world.bossStage) {
                raysShown = false;
            } else {
                if (worldIndex == 1 && (stageIndex == 2 || stageIndex == 3)) {
                    raysShown = false;
                } else {
                    raysX = 300;
                    raysShown = true;
                }
            }
            // The clock is reset to 200 on every load, replacing the initial timeLeft of 100.
            timeLeft = 200;
            respawnTimeLeft = timeLeft;

        } catch (Exception ex) {
            System.out.println("load map error!");
            ex.printStackTrace();
        }
    }

    private void loadImages() {
        try {
            FrameBank bank = new FrameBank("gui_pic", 236, 0);
            bank.open();
            // Each group is loaded only while still null, so repeated initLevel calls reuse the
            // images.
            if (this.statusPanel == null) {
                this.statusPanel = bank.getImage(46);
                this.frameImage = bank.getImage(66);
                this.digitsImage = bank.getImage(129);
            }
            if (this.suitIcons == null) {
                this.suitIcons = new Image[6];
                this.suitIcons[0] = bank.getImage(69);
                this.suitIcons[1] = bank.getImage(72);
                this.suitIcons[2] = bank.getImage(70);
                this.suitIcons[3] = bank.getImage(67);
                this.suitIcons[4] = bank.getImage(71);
                this.suitIcons[5] = bank.getImage(68);
            }
            if (this.heartFull == null) {
                this.heartFull = bank.getImage(75);
                this.heartHalf = bank.getImage(76);
                this.barFiller = bank.getImage(65);
                bank.getImage(185);
                this.endingMain = bank.getImage(197);
                this.endingStreak = bank.getImage(128);
                this.endingFalling = bank.getImage(145);
                this.endingImpact = bank.getImage(147);
                this.endingResult = bank.getImage(148);
                this.stageNumberStrip = bank.getImage(131);
                this.helpImage = bank.getImage(196);
                this.imgPlayerRight = bank.getImage(197);
            }
            if (this.tabImages == null) {
                this.tabImages = new Image[4];
                this.tabImages[0] = bank.getImage(183);
                this.tabImages[1] = bank.getImage(184);
                this.tabImages[2] = bank.getImage(185);
                this.tabImages[3] = bank.getImage(186);
            }
            bank.close();
            bank = new FrameBank("enemy_pic", 258, 0);
            bank.open();
            if (this.transformImages == null) {
                this.transformImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    this.transformImages[i] = bank.getImage(i + 176);
                }
            }
            bank.close();
            System.gc();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("err @ create sound pic : ").append(ex.getMessage()).toString());
        }
    }

    private void initPlayer() {
        player = new Actor(roleSprites);
        player.direction = 0;
        player.setPosition(GameState.playerX, GameState.playerY);
        // suitCursor must be 0..5. For example, suitCursor 0 gives suit 5.
        player.suit = SUIT_ORDER[suitCursor];
        player.loadMetrics();
        player.state = 0;
        player.onGround = true;
        player.maxHealth = 10;
        player.health = player.maxHealth;
        player.resetEnergy(28);
        // Suits 1 and 3 keep whatever bar offsets were already set.
        if (player.suit != 1 && player.suit != 3) {
            barOffsetY = -22;
            fillerOffsetY = -13;
        }
    }

    private void loadEnemies() {
        enemies = new Enemy[world.enemyCount];
        spawnX = new int[world.enemyCount];
        spawnY = new int[world.enemyCount];
        world.enemyVisible = new boolean[world.enemyCount];
        for (int i = 0; i < world.enemyCount; i++) {
            enemies[i] = new Enemy(enemySprites);
            // Ids are row-major cell indices: column = id % eventCols and row = id /
            // eventCols. With eventCols 10, id 23 gives column 3 and row 2, so x = 3 *
            // eventCellWidth and y = 2 * eventCellHeight + 4.
            int col = world.enemyCells[i] % world.eventCols;
            enemies[i].x = col * world.eventCellWidth;
            enemies[i].y = (world.enemyCells[i] - col) / world.eventCols * world.eventCellHeight + 4;
            enemies[i].setType(overlayAt(world.enemyCells[i]));
            enemies[i].direction = 1;
            if (enemies[i].getType() == 62) {
                enemies[i].markOrigin();
            } else if (enemies[i].getType() == 52) {
                enemies[i].setSurfaceY((enemies[i].y + 8) - 4 * world.eventCellHeight);
            }
            enemies[i].resetHealth();
            enemies[i].loadFrame();
            enemies[i].state = 1;
            enemies[i].setSpeeds();
            spawnX[i] = enemies[i].x;
            spawnY[i] = enemies[i].y;
        }
    }

    private void loadItems() {
        Effect.rainMode = false;
        Effect.snowMode = false;
        if (worldIndex == 2) {
            Effect.rainMode = true;
        } else if (worldIndex == 3) {
            Effect.snowMode = true;
        }
        Effect.resetEffects();
        bonusSprites = new Effect[world.itemCount];
        world.itemVisible = new boolean[world.itemCount];
        plainBlockCount = 0;
        rewardBlockCount = 0;
        rewardCount = 0;
        for (int i = 0; i < world.itemCount; i++) {
            bonusSprites[i] = new Effect();
            // Same cell decoding as in loadEnemies.
            int col = world.itemCells[i] % world.eventCols;
            bonusSprites[i].x = col * world.eventCellWidth;
            bonusSprites[i].y = (world.itemCells[i] - col) / world.eventCols * world.eventCellHeight + 4;
            bonusSprites[i].setKind(overlayAt(world.itemCells[i]));
            if (bonusSprites[i].isCollectible()) {
                // On type 4 stages collectibles start already collected, on frame 4.
                if (worldIndex == 4) {
                    bonusSprites[i].collected = true;
                    bonusSprites[i].frame = 4;
                } else {
                    bonusSprites[i].frame = 0;
                }
            }
            if (bonusSprites[i].isTrigger()) {
                bonusSprites[i].animation = enemySprites;
                bonusSprites[i].setExtraThorns(nextInRange(0, 2));
                if (bonusSprites[i].getKind() == 90) {
                    rewardBlockCount++;
                } else {
                    bonusSprites[i].setKind(92);
                    plainBlockCount++;
                }
            }
            bonusSprites[i].prepare();
            bonusSprites[i].setHitBox(bonusSprites[i].x - bonusSprites[i].anchorX, bonusSprites[i].y - bonusSprites[i].anchorY, bonusSprites[i].width, bonusSprites[i].height);
        }

        int[] plainSlots = new int[plainBlockCount];
        int[] rewardSlots = new int[rewardBlockCount];
        int plainSlotCount = 0;
        int rewardSlotCount = 0;
        // The intro stage always gets exactly one bonus, of kind 0. Other stages get one bonus per
        // listed reward id whose achievement flag is still false. Those ids must be below 20,
        // the size of achievements.
        if (world.tutorial) {
            rewardCount = 1;
        } else if (world.bossStage) {
            // Boss stages return before the demotion loop. Their kind-90 slots keep kind 90, and
            // bonusSprites, rewardIds and healthItems are not assigned in this call.
            return;
        } else {
            if (GameState.stageRewards[worldIndex][stageIndex].length > 0) {
                for (int i = 0; i < GameState.stageRewards[worldIndex][stageIndex].length; i++) {
                    if (!achievements[GameState.stageRewards[worldIndex][stageIndex][i]]) {
                        rewardCount++;
                    }
                }
            }
        }
        for (int i = 0; i < bonusSprites.length; i++) {
            if (bonusSprites[i].isTrigger() && bonusSprites[i].getKind() != 90) {
                plainSlots[plainSlotCount++] = i;
            }
        }
        for (int i = 0; i < bonusSprites.length; i++) {
            if (bonusSprites[i].isTrigger() && bonusSprites[i].getKind() == 90) {
                // Every kind-90 slot is demoted to 92 here. The loop below gives 90 back only to
                // the randomly chosen ones, so at most min(rewardCount, rewardBlockCount) slots end up as
                // kind 90.
                bonusSprites[i].setKind(92);
                rewardSlots[rewardSlotCount++] = i;
            }
        }
        if (rewardCount > 0) {
            rewardItems = new Effect[rewardCount];
            rewardIds = new int[rewardCount];
            if (world.tutorial) {
                rewardIds[0] = 0;
            } else {
                int rewardIndex = 0;
                for (int i = 0; i < GameState.stageRewards[worldIndex][stageIndex].length; i++) {
                    if (!achievements[GameState.stageRewards[worldIndex][stageIndex][i]]) {
                        rewardIds[rewardIndex] = GameState.stageRewards[worldIndex][stageIndex][i];
                        rewardIndex++;
                    }
                }
            }
        }
        // pick a random remaining slot, then swap it behind the ones still to choose from
        for (int i = 0; i < rewardCount; i++) {
            // With fewer kind-90 slots than bonuses the loop stops early, and the remaining
            // bonusSprites entries stay null.
            if (rewardBlockCount <= i) {
                break;
            }
            // The range shrinks by one each pass because the chosen index is swapped to rewardBlockCount
            // - 1 - i, out of reach of later draws.
            int pick = nextInRange(0, rewardBlockCount - 1 - i);
            bonusSprites[rewardSlots[pick]].setKind(90);
            bonusSprites[rewardSlots[pick]].setLinkIndex(i);
            rewardItems[i] = new Effect();
            rewardItems[i].setKind(rewardIds[i]);
            rewardItems[i].x = bonusSprites[rewardSlots[pick]].x - 10 - 12;
            rewardItems[i].y = bonusSprites[rewardSlots[pick]].y - 30 - 10;
            rewardItems[i].animation = guiSprites;
            rewardItems[i].frame = 0;
            rewardItems[i].prepare();
            rewardItems[i].setHitBox(rewardItems[i].x - rewardItems[i].anchorX, rewardItems[i].y - rewardItems[i].anchorY, rewardItems[i].width, rewardItems[i].height);
            int temp = rewardSlots[pick];
            rewardSlots[pick] = rewardSlots[rewardBlockCount - 1 - i];
            rewardSlots[rewardBlockCount - 1 - i] = temp;
        }
        // The intro stage gets no drops.
        if (world.tutorial) {
            return;
        }

        healthItems = new Effect[plainBlockCount / 2];
        for (int i = 0; i < healthItems.length; i++) {
            // Same partial shuffle over the non-90 interactive slots. plainBlockCount / 2 rounds down,
            // so 5 such slots give 2 drops and 0 or 1 slots give none.
            int pick = nextInRange(0, plainBlockCount - 1 - i);
            bonusSprites[plainSlots[pick]].setKind(91);
            bonusSprites[plainSlots[pick]].setLinkIndex(i);
            healthItems[i] = new Effect();
            healthItems[i].setKind(77);
            healthItems[i].x = bonusSprites[plainSlots[pick]].x + 10 - 12;
            healthItems[i].y = bonusSprites[plainSlots[pick]].y - 10;
            healthItems[i].frame = 0;
            healthItems[i].prepare();
            healthItems[i].setHitBox(healthItems[i].x - healthItems[i].anchorX, healthItems[i].y - healthItems[i].anchorY, healthItems[i].width, healthItems[i].height);
            int temp = plainSlots[pick];
            plainSlots[pick] = plainSlots[plainBlockCount - 1 - i];
            plainSlots[plainBlockCount - 1 - i] = temp;
        }
    }

    private void spawnBoss() {
        if (boss == null) {
            boss = new CharacterSprite(enemySprites, enemyBank);
        } else {
            // On a reload the new boss instance keeps the previous health.
            int savedHealth = boss.health;
            boss = new CharacterSprite(enemySprites, enemyBank);
            boss.health = savedHealth;
        }
        // setForm is not called for type 0.
        switch (worldIndex) {
            case 1:
                boss.setForm(0);
                break;

            case 2:
                boss.setForm(1);
                break;

            case 3:
                boss.setForm(2);
                break;

            case 4:
                if (stageIndex == 4) {
                    boss.setForm(4);
                } else {
                    boss.setForm(3);
                }
                break;
        }
        boss.resetHealth();
        boss.direction = 1;
        boss.update();
        boss.loadBounds();
        switch (boss.getForm()) {
            case 0:
                boss.state = 0;
                // Puts the sprite's right edge (x - anchorX + width) at 233.
                boss.x = 233 - boss.width + boss.anchorX;
                boss.y = player.y;
                return;

            case 1:
                boss.state = 0;
                boss.x = 233 - boss.width + boss.anchorX;
                boss.y = 280;
                return;

            case 2:
                boss.state = 1;
                boss.x = 233 - boss.width + boss.anchorX;
                boss.y = 150;
                boss.velX = -5;
                return;

            case 3:
                boss.state = 0;
                boss.x = 233 - boss.width + boss.anchorX;
                boss.y = 280;
                break;

            case 4:
                boss.state = 1;
                // Without anchorX, the right edge sits anchorX pixels left of 233.
                boss.x = 233 - boss.width;
                boss.y = 140;
                boss.velX = -5;
                return;
        }
    }

    private void updateCamera() {
        // The levelMap is moved by the difference from these entry values, so they must be read before
        // any change.
        int oldScrollX = world.scrollX;
        int oldScrollY = world.scrollY;
        switch (world.scrollDirection) {
            case 1:
                // The view is 240 by 320. Case 1 keeps the player at least 86 px from the view's
                // right edge, case 2 from its left edge. mapWidth serves as the horizontal
                // extent.
                if ((world.scrollX + 240) - player.x < 86) {
                    world.scrollX = (86 + player.x) - 240;
                }
                if (world.scrollX < 0) {
                    world.scrollX = 0;
                }
                if (world.scrollX > world.mapWidth - 240) {
                    world.scrollX = world.mapWidth - 240;
                }
                levelMap.scrollHorizontal(world.scrollX - oldScrollX);
                break;

            case 2:
                if (player.x - world.scrollX < 86) {
                    world.scrollX = player.x - 86;
                }
                if (world.scrollX < 0) {
                    world.scrollX = 0;
                }
                if (world.scrollX > world.mapWidth - 240) {
                    world.scrollX = world.mapWidth - 240;
                }
                levelMap.scrollHorizontal(world.scrollX - oldScrollX);
                break;

            case 4:
                if (world.scrollY < 0) {
                    world.scrollY = 0;
                }
                break;

            case 8:
                if (world.scrollY > world.mapHeight - 320) {
                    world.scrollY = world.mapHeight - 320;
                }
                break;
        }
        if (worldIndex == 3 && stageIndex == 3) {
            // Stage 3/3 follows the player but never lets the view bottom pass floodY, which was
            // fixed at load as that scrollY + 370.
            if ((player.y + world.tileHeight * 3 + 8) - floodY < 0) {
                world.scrollY = player.y + world.tileHeight * 3 + 8 - 320;
            } else {
                world.scrollY = floodY - 320;
            }
        } else if ((world.scrollY + 320) - player.y != world.tileHeight * 3 + 8) {
            world.scrollY = player.y + world.tileHeight * 3 + 8 - 320;
        }
        // These bounds run after recentring, so they win over the follow rule.
        if (world.scrollY < 0) {
            world.scrollY = 0;
        }
        if (world.scrollY > world.mapHeight - 320) {
            world.scrollY = world.mapHeight - 320;
        }
        levelMap.scrollVertical(world.scrollY - oldScrollY);
    }

    private void clampPlayer() {
        // Only scrollDirection 1 and 2 are clamped. Case 1 uses width - anchorX as the left margin and
        // anchorX as the right. Case 2 mirrors this.
        switch (world.scrollDirection) {
            case 1:
                snapToTileEdge();
                if (player.x - (player.width - player.anchorX) < 0) {
                    player.x = player.width - player.anchorX;
                }
                if (player.x + player.anchorX > world.mapWidth) {
                    player.x = world.mapWidth - player.anchorX;
                }
                break;
            case 2:
                snapToTileEdge();
                if (player.x > world.mapWidth - (player.width - player.anchorX)) {
                    player.x = world.mapWidth - (player.width - player.anchorX);
                }
                if (player.x - player.anchorX < 0) {
                    player.x = player.anchorX;
                }
                break;
        }
    }

// Movement, tile collision and on-screen checks for the player, the enemies and the items.
    private int direction = -1;
    private int[] spawnX;
    private int[] spawnY;
    private int transformFrame;
    private int canvasOriginX = 64;
    private int canvasOriginY = 170;
    private int animCount;

    // Slope tiles (2-7) redirect the sprite's velocity along the slope it stands on.
    private void followSlope(Sprite sprite) {
        // It stays -1 for tiles other than 2 to 7, and then no velocity is changed. The sprite's
        // direction picks which of the six slopeType cases applies.
        int slopeType = -1;
        switch (tileAt(tileIndexAt(sprite, 0, 0))) {
            case 2 -> slopeType = sprite.direction == 1 ? 2 : 1;
            case 3 -> slopeType = sprite.direction == 1 ? 4 : 3;
            case 4 -> slopeType = sprite.direction == 1 ? 6 : 1;
            case 5 -> slopeType = sprite.direction == 1 ? 2 : 5;
            case 6 -> slopeType = sprite.direction == 1 ? 5 : 3;
            case 7 -> slopeType = sprite.direction == 1 ? 4 : 6;
        }

        // This writes the sprite's cell into world.cellCol and world.cellRow as a side
        // effect, just as tileIndexAt does. Any later reader of those fields sees the last call's
        // values.
        world.cellCol = sprite.x / world.cellWidth;
        world.cellRow = sprite.y / world.cellHeight;
        int cellLeft = world.cellCol * world.cellWidth;
        int cellTop = world.cellRow * world.cellHeight;
        int speedX;
        int speedY;
        // The player (Actor) and any other sprite move 7 pixels per axis along a slope; enemies
        // (Enemy) move 2.
        if (sprite instanceof Actor) {
            speedX = 7;
            speedY = 7;
        } else if (sprite instanceof Enemy) {
            speedX = 2;
            speedY = 2;
        } else {
            speedX = 7;
            speedY = 7;
        }

        switch (slopeType) {
            case 1:
                cellTop += world.cellHeight;
                if (Math.abs(sprite.x - cellLeft) == Math.abs(sprite.y - cellTop)) {
                    sprite.velX = speedX;
                    sprite.velY = -speedY;
                } else if (Math.abs(sprite.x - cellLeft) > Math.abs(sprite.y - cellTop)) {
                    // The sprite is past the diagonal sideways, so the horizontal step shrinks by
                    // the excess to land back on it. With speed 7, dx 10 and dy 8, velX becomes 5
                    // and velY -7, giving dx 15 and dy 15 after the move.
                    sprite.velX = speedX - (Math.abs(sprite.x - cellLeft) - Math.abs(sprite.y - cellTop));
                    sprite.velY = -speedY;
                } else {
                    sprite.velX = speedX;
                    sprite.velY = Math.abs(sprite.y - cellTop) - Math.abs(sprite.x - cellLeft) - speedY;
                }

                // A step that would end exactly on a cell corner is pushed one more pixel, so the
                // sprite ends inside the next cell rather than on its boundary.
                if ((sprite.x + sprite.velX) % world.cellWidth == 0 && (sprite.y + sprite.velY) % world.cellHeight == 0) {
                    sprite.velX++;
                    sprite.velY--;
                }
                break;
            case 2:
                cellLeft += world.cellWidth;
                if (Math.abs(sprite.x - cellLeft) == Math.abs(sprite.y - cellTop)) {
                    sprite.velX = -speedX;
                    sprite.velY = speedY;
                } else if (Math.abs(sprite.x - cellLeft) > Math.abs(sprite.y - cellTop)) {
                    sprite.velX = Math.abs(sprite.x - cellLeft) - Math.abs(sprite.y - cellTop) - speedX;
                    sprite.velY = speedY;
                } else {
                    sprite.velX = -speedX;
                    sprite.velY = speedY - (Math.abs(sprite.y - cellTop) - Math.abs(sprite.x - cellLeft));
                }

                if ((sprite.x + sprite.velX) % world.cellWidth == 0 && (sprite.y + sprite.velY) % world.cellHeight == 0) {
                    sprite.velX--;
                    sprite.velY++;
                }
                break;
            case 3:
                if (Math.abs(sprite.x - cellLeft) == Math.abs(sprite.y - cellTop)) {
                    sprite.velX = speedX;
                    sprite.velY = speedY;
                } else if (Math.abs(sprite.x - cellLeft) > Math.abs(sprite.y - cellTop)) {
                    sprite.velX = speedX - (Math.abs(sprite.x - cellLeft) - Math.abs(sprite.y - cellTop));
                    sprite.velY = speedY;
                } else {
                    sprite.velX = speedX;
                    sprite.velY = speedY - (Math.abs(sprite.y - cellTop) - Math.abs(sprite.x - cellLeft));
                }
                break;
            case 4:
                cellLeft += world.cellWidth;
                cellTop += world.cellHeight;
                if (Math.abs(sprite.x - cellLeft) == Math.abs(sprite.y - cellTop)) {
                    sprite.velX = -speedX;
                    sprite.velY = -speedY;
                } else if (Math.abs(sprite.x - cellLeft) > Math.abs(sprite.y - cellTop)) {
                    sprite.velX = Math.abs(sprite.x - cellLeft) - Math.abs(sprite.y - cellTop) - speedX;
                    sprite.velY = -speedY;
                } else {
                    sprite.velX = -speedX;
                    sprite.velY = Math.abs(sprite.y - cellTop) - Math.abs(sprite.x - cellLeft) - speedY;
                }
                break;
            case 5:
                // Puts the sprite 8 pixels above the next tileHeight boundary, or 8 above its own
                // y when it already sits on one. Sprites that are neither Actor nor Enemy get the
                // snap but keep their velocity.
                sprite.y = sprite.y % world.tileHeight == 0 ? sprite.y - 8 : (sprite.y / world.tileHeight + 1) * world.tileHeight - 8;
                if (sprite instanceof Actor) {
                    sprite.velX = sprite.direction == 1 ? -10 : 10;
                    sprite.velY = 0;
                } else if (sprite instanceof Enemy) {
                    sprite.velX = sprite.direction == 1 ? -speedX : speedX;
                    sprite.velY = 0;
                }
                break;
            case 6:
                // Unlike case 5, a sprite exactly on a boundary is moved down a full tile, to 8
                // above the next boundary.
                sprite.y = sprite.y % world.tileHeight == 0 ? sprite.y + world.tileHeight - 8 : (sprite.y / world.tileHeight + 1) * world.tileHeight - 8;
                if (sprite instanceof Actor) {
                    sprite.velX = sprite.direction == 1 ? -10 : 10;
                    sprite.velY = 0;
                } else if (sprite instanceof Enemy) {
                    sprite.velX = sprite.direction == 1 ? -speedX : speedX;
                    sprite.velY = 0;
                }
        }
    }

    // Tile 99 is a wall: it blocks the player sideways and from above.
    private void moveVertical() {
        int frontCol;
        // Direction 0 faces right. frontCol is the column of the leading edge after this frame's
        // horizontal move.
        if (this.player.direction == 0) {
            frontCol = (this.player.x - this.player.anchorX + this.player.velX + this.player.width) / world.cellWidth;
        } else {
            frontCol = (this.player.x + this.player.anchorX + this.player.velX - this.player.width) / world.cellWidth;
        }

        int bottomRow = this.player.y / world.cellHeight;
        int topRow = (this.player.y - this.player.height) / world.cellHeight;
        this.player.stopped = false;
        if (this.player.velY < 0) {
            int targetRow = (this.player.y - this.player.height + this.player.velY) / world.cellHeight;

            int wallRow;
            // Finds the first wall (99) in the front column from head row to foot row; wallRow
            // ends past bottomRow when there is none.
            for (wallRow = topRow; wallRow <= bottomRow && tileAt(wallRow * world.gridColumns + frontCol) != 99; wallRow++) {
            }

            if (wallRow <= bottomRow) {
                // With suit 0 velX is set so the leading edge stops flush with the wall, and the
                // player ducks once. With other suits the player is only marked stopped.
                if (this.player.suit == 0) {
                    if (!this.player.onWall) {
                        if (this.player.direction == 0) {
                            this.player.velX = frontCol * world.cellWidth - this.player.width + this.player.anchorX - this.player.x;
                        } else {
                            this.player.velX = (frontCol + 1) * world.cellWidth + this.player.width - this.player.anchorX - this.player.x;
                        }

                        this.player.onWall = true;
                        this.player.tick = 0;
                        this.player.wallJumped = false;
                    }
                } else {
                    this.player.stopped = true;
                }
            }

            int anchorCol;
            int edgeCol;
            // While stopped or ducking the columns come from the current x, because velX no longer
            // carries the player forward.
            if (this.player.direction == 0) {
                if (!this.player.stopped && !this.player.onWall) {
                    anchorCol = (this.player.x - this.player.anchorX + this.player.velX) / world.cellWidth;
                    edgeCol = (this.player.x - this.player.anchorX + this.player.velX + this.player.width) / world.cellWidth;
                } else {
                    anchorCol = (this.player.x - this.player.anchorX) / world.cellWidth;
                    edgeCol = (this.player.x - this.player.anchorX + this.player.width) / world.cellWidth;
                }
            } else if (!this.player.stopped && !this.player.onWall) {
                anchorCol = (this.player.x + this.player.anchorX + this.player.velX) / world.cellWidth;
                edgeCol = (this.player.x + this.player.anchorX + this.player.velX - this.player.width) / world.cellWidth;
            } else {
                anchorCol = (this.player.x + this.player.anchorX) / world.cellWidth;
                edgeCol = (this.player.x + this.player.anchorX - this.player.width) / world.cellWidth;
            }

            for (int row = topRow; row >= targetRow; row--) {
                if (this.player.direction == 0) {
                    for (int col = anchorCol; col <= edgeCol; col++) {
                        if (tileAt(row * world.gridColumns + col) == 99) {
                            // Clamps the rise so the head stops at the bottom of the wall row. A
                            // positive result is zeroed, so a head already below that edge is
                            // never pushed down.
                            this.player.velY = (row + 1) * world.cellHeight - (this.player.y - this.player.height);
                            if (this.player.velY > 0) {
                                this.player.velY = 0;
                            }
                            return;
                        }
                    }
                } else {
                    for (int col = edgeCol; col <= anchorCol; col++) {
                        if (tileAt(row * world.gridColumns + col) == 99) {
                            this.player.velY = (row + 1) * world.cellHeight - (this.player.y - this.player.height);
                            if (this.player.velY > 0) {
                                this.player.velY = 0;
                            }
                            return;
                        }
                    }
                }
            }
        } else {
            int row = bottomRow;
            int targetRow = (this.player.y + this.player.velY) / world.cellHeight;

            int wallRow;
            for (wallRow = topRow; wallRow <= bottomRow && tileAt(wallRow * world.gridColumns + frontCol) != 99; wallRow++) {
            }

            if (wallRow <= bottomRow) {
                if (this.player.suit == 0) {
                    if (!this.player.onWall) {
                        if (this.player.direction == 0) {
                            this.player.velX = frontCol * world.cellWidth - this.player.width + this.player.anchorX - this.player.x;
                        } else {
                            this.player.velX = (frontCol + 1) * world.cellWidth + this.player.width - this.player.anchorX - this.player.x;
                        }

                        this.player.onWall = true;
                        this.player.tick = 0;
                        this.player.wallJumped = false;
                    }
                } else {
                    this.player.stopped = true;
                }
            }

            while (row <= targetRow) {
                if (isSolidTile(tileAt(row * world.gridColumns + (this.player.x + this.player.velX) / world.cellWidth))) {
                    // Lands the feet 8 pixels above the bottom of the first solid row met: y +
                    // velY equals (row + 1) * cellHeight - 8.
                    this.player.velY = (row + 1) * world.cellHeight - 8 - this.player.y;
                    this.player.onGround = true;
                    this.player.onWall = false;
                    this.player.wallJumped = false;
                    // SUIT_ORDER is indexed by suitCursor, which must stay within 0..5.
                    if (elephantLesson && this.lessonStep == 2 && SUIT_ORDER[this.suitCursor] == 2) {
                        this.lessonStep--;
                        this.animCount = 0;
                    }
                    break;
                }

                if (this.player.onWall) {
                    int offsetX = this.player.direction == 0 ? 20 : -20;
                    int offsetY = (row - bottomRow) * world.cellHeight - 30;
                    // Ducking ends once the cell 20 pixels ahead and 30 above this row reads -1.
                    if (tileAt(tileIndexAt(this.player, offsetX, offsetY)) == -1) {
                        this.player.onWall = false;
                    }
                } else {
                    int offsetY = (row - bottomRow) * world.cellHeight - this.player.height - 10;
                    // Tile 31 a little above head height catches a suit-0 player and ends the
                    // jump or fall in state 4.
                    if (tileAt(tileIndexAt(this.player, this.player.velX, offsetY)) == 31 && this.player.suit == 0) {
                        this.player.velY = (row + 1) * world.cellHeight - 8 - this.player.y;
                        this.player.state = 4;
                        this.player.jumping = false;
                        this.player.falling = false;
                        if (monkeyLesson && this.lessonStep == 1 && SUIT_ORDER[this.suitCursor] == 0 && this.player.x >= 336) {
                            this.lessonStep++;
                            this.animCount = 0;
                        }
                        break;
                    }
                }

                row++;
            }

        }
    }

    private void dropFromEdge(Sprite sprite) {
        int frontCol;
        if (sprite.direction == 0) {
            frontCol = sprite.x - sprite.anchorX + sprite.velX + sprite.width;
            frontCol /= world.cellWidth;
        } else {
            frontCol = sprite.x + sprite.anchorX + sprite.velX - sprite.width;
            frontCol /= world.cellWidth;
        }

        int bottomRow = sprite.y / world.cellHeight;
        int topRow = (sprite.y - sprite.height) / world.cellHeight;

        int row;
        // Same wall scan as for the player, but any other sprite simply loses its horizontal
        // speed.
        for (row = topRow; row <= bottomRow && tileAt(row * world.gridColumns + frontCol) != 99; row++) {
        }

        if (row <= bottomRow) {
            sprite.velX = 0;
        }

        row = bottomRow;
        int targetRow = (sprite.y + sprite.velY) / world.cellHeight;

        // Rows are scanned from the feet down to the row reached after velY. The first solid tile
        // ends the fall 8 pixels above its row's bottom edge.
        while (row <= targetRow) {
            if (isSolidTile(tileAt(row * world.gridColumns + (sprite.x + sprite.velX) / world.cellWidth))) {
                sprite.velY = (row + 1) * world.cellHeight - 8 - sprite.y;
                sprite.onGround = true;
                sprite.jumping = false;
                sprite.falling = false;
                if (this.player.glideUsed) {
                    this.player.glideUsed = false;
                }

                if (this.player.attacking) {
                    this.player.attacking = false;
                    break;
                }
                break;
            }

            row++;
        }

    }

    private void snapToTileEdge() {
        int edgeOffset;
        switch (this.player.direction) {
            case 0:
                edgeOffset = this.player.width - this.player.anchorX;

                // Checks the leading edge from the feet upward, one slice per step, up to the
                // player's height.
                for (int offsetY = 0; Math.abs(offsetY) <= this.player.height; offsetY -= world.cellHeight) {
                    if (tileAt(tileIndexAt(this.player, edgeOffset, offsetY)) == 99) {
                        // Moves the right edge to one pixel left of the wall's column. With
                        // cellWidth 16, an edge at 37 ends at 31.
                        this.player.x = (this.player.x + edgeOffset) / world.cellWidth * world.cellWidth - edgeOffset - 1;
                        break;
                    }
                }

                if (this.player.state != 6) {
                    // State 11 also snaps back when any non-empty tile lies under the leading edge
                    // at foot level.
                    if (this.player.state != 11 || tileAt(tileIndexAt(this.player, edgeOffset, 0)) == -1) {
                        break;
                    }

                    this.player.x = (this.player.x + edgeOffset) / world.cellWidth * world.cellWidth - edgeOffset - 1;
                    break;
                }

                // In state 6 a trailing edge on anything but tile 1 or an empty (-1) cell pushes
                // the player so that edge sits on the start of the next column.
                if (tileAt(tileIndexAt(this.player, -this.player.anchorX, 0)) != 1 && tileAt(tileIndexAt(this.player, -this.player.anchorX, 0)) != -1) {
                    this.player.x = (this.player.x - this.player.anchorX) / world.cellWidth * world.cellWidth + world.cellWidth + this.player.anchorX;
                }
                break;
            case 1:
                edgeOffset = this.player.anchorX - this.player.width;

                for (int offsetY = 0; Math.abs(offsetY) <= this.player.height; offsetY -= world.cellHeight) {
                    if (tileAt(tileIndexAt(this.player, edgeOffset, offsetY)) == 99) {
                        // Mirror of the right-facing snap: the left edge is placed on the first
                        // pixel of the column after the wall.
                        this.player.x = (this.player.x + edgeOffset) / world.cellWidth * world.cellWidth + world.cellWidth - edgeOffset;
                        break;
                    }
                }

                if (this.player.state != 6) {
                    if (this.player.state == 11 && tileAt(tileIndexAt(this.player, edgeOffset, 0)) != -1) {
                        this.player.x = (this.player.x + edgeOffset) / world.cellWidth * world.cellWidth + world.cellWidth - edgeOffset;
                    }
                } else if (tileAt(tileIndexAt(this.player, this.player.anchorX, 0)) != 1 && tileAt(tileIndexAt(this.player, this.player.anchorX, 0)) != -1) {
                    this.player.x = (this.player.x + this.player.anchorX) / world.cellWidth * world.cellWidth - this.player.anchorX - 1;
                }
        }

    }

    // Map cell index under the sprite's point plus an offset, clamped to the map.
    private int tileIndexAt(Sprite sprite, int offsetX, int offsetY) {
        // Java division truncates toward zero, so offsets down to -(cellWidth - 1) already give
        // column 0 before clamping. The clamp keeps the index inside the map, so tileAt never sees
        // an out-of-range index from here.
        world.cellCol = (sprite.x + offsetX) / world.cellWidth;
        world.cellRow = (sprite.y + offsetY) / world.cellHeight;
        if (world.cellCol < 0) {
            world.cellCol = 0;
        } else if (world.cellCol >= world.gridColumns) {
            world.cellCol = world.gridColumns - 1;
        }

        if (world.cellRow < 0) {
            world.cellRow = 0;
        } else if (world.cellRow >= world.gridRows) {
            world.cellRow = world.gridRows - 1;
        }

        // Cells are stored row by row, gridColumns cells per row.
        return world.cellRow * world.gridColumns + world.cellCol;
    }

    /**
     * Any index outside the map reads as -1.
     */
    private int tileAt(int index) {
        if (index < 0) {
            return -1;
        }
        if (index >= world.gridColumns * world.gridRows) {
            return -1;
        }
        return world.solidMap[index];
    }

    /**
     * The same -1 rule applies over the eventCols * eventRows overlay.
     */
    private int overlayAt(int index) {
        if (index < 0) {
            return -1;
        }
        if (index >= world.eventCols * world.eventRows) {
            return -1;
        }
        return world.eventMap[index];
    }

    /**
     * Slopes 2 to 7 count as ground for landing. Wall tile 99 does not; it only blocks sideways
     * and upward.
     */
    private static boolean isSolidTile(int tile) {
        switch (tile) {
            case 1, 2, 3, 4, 5, 6, 7, 97, 98 -> {
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private void updateEnemies() {
        // enemies, spawnX and spawnY must hold at least world.enemyCount entries. The visibility
        // flags are rebuilt from false every frame.
        for (int i = 0; i < world.enemyCount; i++) {
            world.enemyVisible[i] = false;

            // Enemies far enough from the player come back at their spawn point.
            if (!enemies[i].alive && Math.abs(player.x - enemies[i].x) > 480) {
                enemies[i].alive = true;
                enemies[i].x = spawnX[i];
                enemies[i].y = spawnY[i];
                enemies[i].state = 1;
                enemies[i].reset();
            }

            // Direction 1 puts the box's left edge at x - anchorX; otherwise anchorX marks the
            // right edge.
            int left = enemies[i].direction == 1 ? enemies[i].x - enemies[i].anchorX : enemies[i].x + enemies[i].anchorX - enemies[i].width;
            // Type 62 takes its top from getOriginY instead of the anchor.
            int top = enemies[i].getType() == 62 ? enemies[i].getOriginY() : enemies[i].y - enemies[i].anchorY;

            // Tests overlap with a 240 by 320 view at the scroll position. The comparisons are
            // strict, so a box that only touches an edge, or a dead enemy, is not visible.
            boolean visible = left < world.scrollX + 240 && world.scrollX < left + enemies[i].width
                    && top < world.scrollY + 320 && world.scrollY < top + enemies[i].height && enemies[i].alive;
            if (visible) {
                world.enemyVisible[i] = true;
            }
        }
    }

    private void updateItems() {
        // bonusSprites must hold at least world.itemCount entries. Items use the same view test as
        // enemies, with no direction flip.
        for (int i = 0; i < world.itemCount; i++) {
            world.itemVisible[i] = false;

            int left = bonusSprites[i].x - bonusSprites[i].anchorX;
            int top = bonusSprites[i].y - bonusSprites[i].anchorY;

            boolean visible = left < world.scrollX + 240 && world.scrollX < left + bonusSprites[i].width
                    && top < world.scrollY + 320 && world.scrollY < top + bonusSprites[i].height && bonusSprites[i].alive;
            if (visible) {
                world.itemVisible[i] = true;
            }
        }
    }


    private boolean bouncing;

    private void checkEnemyCollisions()
    {
        // Nothing is checked while the player is in state 8 or in the bounce state 99.
        if (player.state == 8 || player.state == 99)
            return;
        // enemies is indexed in parallel with world.enemyVisible, so it must be at least as long.
        // Inactive slots are skipped.
        for (int i = 0; i < world.enemyVisible.length; i++)
        {
            if (world.enemyVisible[i] == false)
                continue;
            enemies[i].updateBounds();
            if (player.touches(enemies[i]) == true)
            {
                if (enemies[i].getType() == 52)
                {
                    // A raised type 52 enemy ends the whole method with return, not continue, so
                    // enemies after it in the array are not checked this frame.
                    if (enemies[i].state != 8 && enemies[i].y - enemies[i].height > enemies[i].getSurfaceY())
                        return;        //it's up!
                }
                // Stomp test: the player is falling, or is not jumping and sits high enough on the
                // enemy. With height 30, enemies[i].y - player.y must be at least 20. Type 56 can
                // never be stomped.
                if (enemies[i].getType() != 56 &&    //missile can't be killed with jumping
                    enemies[i].state != 8 &&
                    (player.velY > 0 || player.velY <= 0 && player.jumping == false &&
                        enemies[i].y - player.y >= enemies[i].height * 2 / 3))
                {
                    // the player landed on the enemy
                    if (player.stomping == true && player.suit == 2)
                    {
                        // Stomp damage with weapon 2 is 4 + upgradeLevels[0]: 4, 5 or 6 for counts 0
                        // to 2. A count of 3 jumps to 8 instead of 7.
                        if (upgradeLevels[0] == 3)
                            enemies[i].hit(8);
                        else enemies[i].hit(4 + upgradeLevels[0]);
                    }
                    else if (worldIndex == 0 && (stageIndex == 0 || stageIndex == 1))
                        enemies[i].hit(enemies[i].maxHealth);        //enemy takes damages, same to its full health
                    else enemies[i].hit(2);
                    // Score and the popup are given only on the hit that moves the enemy into
                    // state 8. facing is 1 when the player is to the enemy's right.
                    if (enemies[i].state == 8)
                    {
                        enemies[i].facing = (byte) (player.x > enemies[i].x ? 1 : 0);
                        enemies[i].velY = -10;
                        showPopup(enemies[i].x, enemies[i].y);
                        score += enemies[i].getScore();
                    }

                    // bounce off the enemy's head
                    player.state = 99;
                    player.frame = 0;
                    player.jumping = false;
                    player.jumping = true;
                    bouncing = true;
                    bounceStartX = player.x;
                    bounceY = enemies[i].y - enemies[i].height + 5;
                    bounceTimer = 0;
                    // The bounce height bounceY is 5 below the player's new y, which sits at
                    // enemies[i].y - height.
                    player.y = enemies[i].y - enemies[i].height;
                }
                else
                {
                    if (enemies[i].state != 8 &&
                        player.state != 6 &&
                        player.invincible == false &&
                        player.state != 7)
                    {
                        //player was damaged
                        player.tick = 0;
                        player.frame = 0;            //cancel all attacks/actions :
                        player.hit((enemies[i].getType() == 56 ? 2 : 1));
                        // State 8 after hit() gets a knockback of -10 up and 2 sideways, positive
                        // when direction is 1. Any other result puts the player in state 6.
                        if (player.state == 8)
                        {
                            player.velY = -10;
                            player.velX = (player.direction == 1 ? 2 : -2);
                            try
                            {
                                // A failing sound is only printed, so the collision pass still
                                // finishes.
                                SoundPlayer.play(new SoundRequest("06"), false);
                            }
                            catch (Exception e)
                            {
                                System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                                e.printStackTrace();
                            }
                        }
                        else player.state = 6;
                    }
                }
            }
            // The state 6 set by the touch branch above keeps this branch from hurting the player
            // again in the same pass.
            if (player.isHitBy(enemies[i]) == true &&
                enemies[i].state == 9 &&
                enemies[i].frame > 1 &&
                player.state != 6 &&
                player.invincible == false &&
                player.state != 7)
            {
                //player was damaged
                player.tick = 0;
                player.frame = 0;            //cancel all attacks/actions :
                player.hit(2);
                if (player.state == 8)
                {
                    player.velY = -10;
                    player.velX = (player.direction == 1 ? 2 : -2);
                    try
                    {
                        SoundPlayer.play(new SoundRequest("06"), false);
                    }
                    catch (Exception e)
                    {
                        System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                        e.printStackTrace();
                    }
                }
                else player.state = 6;
            }
            if (enemies[i].projectile != null)
            {
                if (player.isHitBy(enemies[i].projectile) &&
                    enemies[i].projectile.alive == true &&
                    player.state != 6 &&
                    player.invincible == false &&
                    player.state != 7)
                {
                    //player was damaged
                    player.tick = 0;
                    player.frame = 0;            //cancel all attacks/actions :
                    // The shot is deactivated so it cannot damage the player again on later
                    // frames.
                    enemies[i].projectile.alive = false;
                    player.hit(2);

                    if (player.state == 8)
                    {
                        player.velY = -10;
                        player.velX = (player.direction == 1 ? 2 : -2);
                        try
                        {
                            SoundPlayer.play(new SoundRequest("06"), false);
                        }
                        catch (Exception e)
                        {
                            System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                            e.printStackTrace();
                        }
                    }
                    else player.state = 6;
                }
            }
            if (player.projectiles != null)
            {
                // As above, this return skips the remaining enemies for this frame, not just this
                // one.
                if (enemies[i].getType() == 52 &&
                    enemies[i].state != 8 &&
                    enemies[i].y - enemies[i].height > enemies[i].getSurfaceY())
                    return;        //it's up!
                int shot, mark;
                // The loop bound depends on the weapon: type 4 checks upgradeLevels[1] + 1 slots,
                // type 3 checks upgradeLevels[3] + 1, and any other weapon checks none. With
                // upgradeLevels[1] == 2, three projectiles are tested. projectiles must be at least
                // that long.
                for (shot = 0; shot < (player.suit == 4 ? upgradeLevels[1] + 1 : (player.suit == 3 ? upgradeLevels[3] + 1 : 0)); shot++)
                {
                    if (player.projectiles[shot] != null && player.projectiles[shot].attackHits(enemies[i]) == true && enemies[i].state != 8)
                    {
                        if (player.projectiles[shot].alive == true)
                        {
                            enemies[i].tick = 0;
                            // Records the hit at the first of 4 free mark slots, offset +10 in x
                            // and -10 in y from the projectile. If all four are in use, no mark is
                            // stored but the damage still applies.
                            for (mark = 0; mark < 4; mark++)
                            {
                                if (enemies[i].hitMarkActive[mark] == false)    //find the empty one
                                {
                                    enemies[i].hitMarkActive[mark] = true;
                                    enemies[i].hitMarkPositions[mark][0] = player.projectiles[shot].x + 10;
                                    enemies[i].hitMarkPositions[mark][1] = player.projectiles[shot].y - 10;
                                    break;
                                }
                            }
                            // During worldIndex 0, steps 0 and 1, the enemy takes its own
                            // maxHealth instead of 2.
                            if (worldIndex == 0 && (stageIndex == 0 || stageIndex == 1))
                                enemies[i].hit(enemies[i].maxHealth);        //enemy takes damages, same to its full health
                            else enemies[i].hit(2);
                            if (enemies[i].state == 8)
                            {
                                enemies[i].facing = (byte) (player.x > enemies[i].x ? 1 : 0);
                                enemies[i].velY = -10;
                                showPopup(enemies[i].x, enemies[i].y);
                                score += enemies[i].getScore();
                            }
                            // Each projectile deals damage once: it is deactivated and sent upward
                            // with its timer reset.
                            player.projectiles[shot].alive = false;
                            player.projectiles[shot].velY = -10;
                            player.projectiles[shot].tick = 0;
                        }
                    }
                }
            }
            if (player.attackHits(enemies[i]) == true &&
                player.state == 9 &&
                enemies[i].state != 8)
            {
                // Same early return as above; the rest of the enemy loop is skipped.
                if (enemies[i].getType() == 52 &&
                    enemies[i].state != 8 &&
                    enemies[i].y - enemies[i].height > enemies[i].getSurfaceY())
                    return;        //it's up!
                enemies[i].tick = 0;
                if (player.frame == 2)
                {
                    // Melee damage is 2 + upgradeLevels[0] (2 to 4), with a count of 3 giving 6. Only
                    // attackPhase 2 deals damage; other phases just reset the enemy's stateTimer.
                    if (upgradeLevels[0] == 3)
                        enemies[i].hit(6);
                    else enemies[i].hit(2 + upgradeLevels[0]);
                }
                if (enemies[i].state == 8)
                {
                    enemies[i].facing = (byte) (player.x > enemies[i].x ? 1 : 0);
                    enemies[i].velY = -10;
                    showPopup(enemies[i].x, enemies[i].y);
                    score += enemies[i].getScore();
                }
            }
        }
    }

    private void checkBossCollisions()
    {
        // Same guard as the enemy pass. boss must be non-null here.
        if (player.state == 8 || player.state == 99)
            return;
        if (player.touches(boss) == true &&
            player.state != 6 &&
            player.invincible == false &&
            player.state != 7)
        {
            //player was damaged
            player.tick = 0;
            player.frame = 0;                //cancel all attacks/actions :
            player.hit(1);
            if (player.state == 8)
            {
                player.velY = -10;
                player.velX = (player.direction == 1 ? 2 : -2);
                try
                {
                    SoundPlayer.play(new SoundRequest("06"), false);
                }
                catch (Exception e)
                {
                    System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                    e.printStackTrace();
                }
            }
            else player.state = 6;
        }
        if (player.attackHits(boss) == true)
        {
            // Unlike enemies, the boss takes melee damage only with weapon 2 in attackPhase 2.
            if (player.suit == 2 &&
                player.state == 9 &&
                boss.state != 8 &&
                player.frame == 2)
            {
                if (upgradeLevels[0] == 3)
                    boss.hit(6);
                else boss.hit(2 + upgradeLevels[0]);
            }
        }

        if (player.isHitBy(boss) == true &&
            boss.state == 9 &&
            boss.frame > 1 &&
            player.state != 6 &&
            player.invincible == false &&
            player.state != 7)
        {
            //player was damaged
            player.tick = 0;
            player.frame = 0;                //cancel all attacks/actions :
            player.hit(2);

            if (player.state == 8)
            {
                player.velY = -10;
                player.velX = (player.direction == 1 ? 2 : -2);
                try
                {
                    SoundPlayer.play(new SoundRequest("06"), false);
                }
                catch (Exception e)
                {
                    System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                    e.printStackTrace();
                }
            }
            else player.state = 6;
        }
        if (boss.projectile != null)
        {
            if (player.isHitBy(boss.projectile) &&
                boss.projectile.alive == true &&
                player.state != 6 &&
                player.invincible == false &&
                player.state != 7)
            {
                //player was damaged
                player.tick = 0;
                player.frame = 0;    //cancel all attacks/actions :
                boss.projectile.alive = false;
                player.hit(2);
                if (player.state == 8)
                {
                    player.velY = -10;
                    player.velX = (player.direction == 1 ? 2 : -2);
                    try
                    {
                        SoundPlayer.play(new SoundRequest("06"), false);
                    }
                    catch (Exception e)
                    {
                        System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                        e.printStackTrace();
                    }
                }
                else player.state = 6;
            }
        }
        if (boss.projectiles != null)
        {
            for (int j = 0; j < boss.projectiles.length; j++)
            {
                // Empty slots in boss.projectiles are skipped.
                if (boss.projectiles[j] == null)
                    continue;
                if (player.isHitBy(boss.projectiles[j]) == true &&
                    boss.projectiles[j].alive == true &&
                    player.state != 6 &&
                    player.invincible == false &&
                    player.state != 7)
                {
                    //player was damaged
                    player.tick = 0;
                    player.frame = 0;    //cancel all attacks/actions :
                    boss.projectiles[j].alive = false;
                    player.hit(2);

                    if (player.state == 8)
                    {
                        player.velY = -10;
                        player.velX = (player.direction == 1 ? 2 : -2);
                        try
                        {
                            SoundPlayer.play(new SoundRequest("06"), false);
                        }
                        catch (Exception e)
                        {
                            System.out.println("soundplay error!!!" + " @ " + "sound" + " : " + "06");
                            e.printStackTrace();
                        }
                    }
                    else player.state = 6;
                }
            }
        }

        if (player.projectiles != null)
        {
            int shot, mark;
            for (shot = 0; shot < (player.suit == 4 ?
                upgradeLevels[1] + 1 : (player.suit == 3 ? upgradeLevels[3] + 1 : 0)); shot++)
            {
                if (player.projectiles[shot] != null && player.projectiles[shot].attackHits(boss) == true && boss.state != 8)
                {
                    if (player.projectiles[shot].alive == true)
                    {
                        for (mark = 0; mark < 4; mark++)
                        {
                            if (boss.hitMarkActive[mark] == false)    //find the empty one
                            {
                                boss.hitMarkActive[mark] = true;
                                boss.hitMarkPositions[mark][0] = player.projectiles[shot].x + 10;
                                boss.hitMarkPositions[mark][1] = player.projectiles[shot].y - 10;
                                break;
                            }
                        }
                        boss.hit(2);
                        if (boss.state == 8)
                        {
                            boss.facing = (byte) (player.x > boss.x ? 1 : 0);
                            // Clearing both shot fields makes the null guards skip shot checks
                            // from then on.
                            boss.velY = -10;
                            boss.projectile = null;
                            boss.projectiles = null;
                        }
                        player.projectiles[shot].alive = false;
                        player.projectiles[shot].velY = -10;
                        player.projectiles[shot].tick = 0;
                    }
                }
            }
        }
    }

    private int ati;

    private boolean transforming, initialized2 = true;

    /**
     * Static so other code can start the four-frame shake; drawLevel clears it again when the
     * shake ends.
     */
    public static boolean shaking;

    private int extraCounter;

    private int extraOffset;

    // ========== 배경 및 이미지 ==========

    // ========== 이미지 배열 ==========

    // 상태바 레이아웃
    private int clockRightMargin = 5;
    private int clockTop = 5;
    private int digitSpacing = 1;
    private int hudLivesX = 46;
    private int hudLivesY = 20;
    private int barOffsetX = 22, barBaseX = 63, barBaseY = 17, suitIconX = 10, suitIconY = 3, fillEndX = 78;
    private int heartStartX = 64, heartY = 4, hudHeartSpacing = 11;

    private int actionTypeUnused;

    private int raysFrame;

    /**
     * Paint order is back to front: map, enemies, boss, bullets, pickups, player, effect
     * sequences, then the HUD. Moving a block changes what covers what.
     * drawLevel paints one frame and advances every per-frame counter it
     * touches, so it must run exactly once per frame.
     */
    private void drawLevel(Graphics graphics) {

        // 화면 흔들기: 좌우로 한 번씩 밀었다가 되돌린다
        if(shaking) {

            // The offsets are -5, +5, +5, -5, so after four frames scrollX is back where it
            // started.
            switch(shakeStep){
            case 0:
                world.scrollX -= 5;
                shakeStep++;
                break;

            case 1:
                world.scrollX += 5;
                shakeStep++;
                break;

            case 2:
                world.scrollX += 5;
                shakeStep++;
                break;
            case 3:
                world.scrollX -= 5;
                shaking = false;
                shakeStep=0;
                break;
            }
        }

        levelMap.renderCurrent();

        if(!talking) {

            // enemies must be at least world.enemyCount long.
            for(int i = 0; i < world.enemyCount; i++) {
                if(world.enemyVisible[i] && enemies[i].alive) {
                    enemies[i].paint(graphics, world.scrollX, world.scrollY);
                    // Each sprite has four marker slots. A slot's timer goes 0 to 4 across five
                    // frames and is cleared on the fifth, so drawMarker only ever sees 0 to 4.
                    for(int j = 0; j < 4; j++){
                        if(enemies[i].hitMarkActive[j]){
                            drawMarker(graphics
                                ,enemies[i].hitMarkPositions[j][0] - world.scrollX
                                ,enemies[i].hitMarkPositions[j][1] - world.scrollY
                                ,enemies[i].hitMarkTimers[j]);
                            enemies[i].hitMarkTimers[j]++;
                            if(enemies[i].hitMarkTimers[j] == 5){
                                enemies[i].hitMarkTimers[j] = 0;
                                enemies[i].hitMarkActive[j] = false;
                            }
                        }
                    }
                }
            }
        }
        if(boss != null) {
            if(talking) {
                // While talking, the boss is drawn only in these action/step pairs and hidden
                // otherwise.
                if(worldIndex == 1 && stageIndex == 4 && bossRevealed ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }else if(worldIndex == 4 && stageIndex == 2 ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }else if(worldIndex == 4 && stageIndex == 4 ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }
            }else {
                boss.render(graphics, world.scrollX, world.scrollY);
                for(int i = 0; i < 4; i++){
                    if(boss.hitMarkActive[i]) {
                        drawMarker(graphics
                                 , boss.hitMarkPositions[i][0] - world.scrollX
                                 , boss.hitMarkPositions[i][1] - world.scrollY
                                 , boss.hitMarkTimers[i]);
                        boss.hitMarkTimers[i]++;
                        if(boss.hitMarkTimers[i] == 5){
                            boss.hitMarkTimers[i] = 0;
                            boss.hitMarkActive[i] = false;
                        }
                    }
                }
            }
        }
        // Bullets are painted in their own loop first so that every marker in the next loop lands
        // on top of all bullets. bonusSprites must hold at least world.itemCount entries.
        for(int i = 0; i < world.itemCount; i++) {
            bonusSprites[i].paint(graphics, world.scrollX, world.scrollY);
        }

        for(int i = 0; i < world.itemCount; i++) {
            for(int j = 0; j < 4; j++){
                if(bonusSprites[i].hitMarkActive[j]) {
                    drawMarker(graphics
                                ,bonusSprites[i].hitMarkPositions[j][0] - world.scrollX
                                ,bonusSprites[i].hitMarkPositions[j][1] - world.scrollY
                                ,bonusSprites[i].hitMarkTimers[j]);
                    bonusSprites[i].hitMarkTimers[j]++;
                    if(bonusSprites[i].hitMarkTimers[j] == 5){
                        bonusSprites[i].hitMarkTimers[j] = 0;
                        bonusSprites[i].hitMarkActive[j] = false;
                    }
                }
            }
            if(bonusSprites[i].target != null) {
                if(bonusSprites[i].target.kind == 8) {
                    // This adds on every frame that the target stays kind 8, not once per contact.
                    score += bonusSprites[i].getValue();
                }
            }
        }

        if(powerUp != null) {
            powerUp.paint(graphics, world.scrollX, world.scrollY);
            if(powerUp.target != null){
                if(powerUp.target.kind == 8) {
                    // heal runs on every frame while the target is kind 8.
                    player.heal(pendingHeal);
                }
            }
        }

        // A null array, a null entry, or a frame of 0 are all skipped; only entries with frame > 0
        // are drawn or scored.
        for(int i = 0; rewardItems != null && i < rewardItems.length; i++) {
            if(rewardItems[i] != null && rewardItems[i].frame > 0) {
                rewardItems[i].paint(graphics, world.scrollX, world.scrollY);
                if(rewardItems[i].target != null){
                    if(rewardItems[i].target.kind == 8) {
                        score += rewardItems[i].getValue();
                    }
                }
                // boss is read without a null check, so it must be set whenever world.bossStage can
                // be true here.
                if(world.bossStage && !boss.alive && player.onGround && rewardItems[i].target != null && rewardItems[i].target.kind == 10) {
                    player.state = 10;
                    clearBannerDone = false;
                    clearBannerShown = true;
                    // With the default timeLeft of 100 this adds 10000, and coinBonus keeps
                    // score in hundreds, e.g. 12345 gives 123.
                    score += timeLeft * 100;
                    coinBonus = score/100;
                    try {
                        // A failed sound is only logged; the frame keeps drawing.
                        CanvasPainter.play(new SoundRequest("05"),false);
                    } catch (Exception e) {
                        System.out.println("soundplay error!!! @ sound : 05");
                        e.printStackTrace();
                    }
                }

            }
        }

        for(int i = 0; healthItems != null && i < healthItems.length; i++) {
            if(healthItems[i] != null && healthItems[i].frame > 0) {
                healthItems[i].paint(graphics, world.scrollX, world.scrollY);
                if(healthItems[i].target != null) {
                    if(healthItems[i].target.kind == 8) {
                        player.heal(pendingHeal);
                    }
                }
            }
        }

        // The player is hidden only when talking with worldIndex, stageIndex and cutsceneId all 0.
        if(!(talking  && worldIndex == 0 && stageIndex == 0 && cutsceneId == 0 )) {
            player.paint(graphics, world.scrollX, world.scrollY);
        }

        if(transforming) {
                drawTransform(graphics, player.x - world.scrollX, player.y - world.scrollY);
        }

        // 바운드 애니메이션
        if(bouncing) {
            // With bounceTimer starting at 0, frames 59 to 63 are shown. On the tick that makes it
            // 2, the player is launched upward with velY -25, and on the tick that makes it 5 the
            // bounce ends.
            guiBank.loadFrame(59 + bounceTimer);
            graphics.drawImage(guiBank.currentFrame,bounceStartX - world.scrollX, bounceY - world.scrollY,3);
            bounceTimer++;
            switch(bounceTimer) {
            case 2:
                player.state = 2; player.velY = -25;
                break;
            case 5:
                bouncing = false;
                break;
            }
        }

        // All effect sequences below share animCount. Two running at once would each advance it,
        // halving their length and desyncing their blink.
        if(tipMove) {

            // animCount/2 % 2 gives 0,0,1,1,... so the frame alternates every two ticks, and "<<
            // 1" turns that into a 0 or 2 px bob. For example, at animCount 2 or 3, frame 220 is
            // drawn 2 px higher. Anchor 33 is HCENTER|BOTTOM, 17 HCENTER|TOP, 6 VCENTER|LEFT, 10
            // VCENTER|RIGHT.
            guiBank.loadFrame(219 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame,player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(227);
            graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(219 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame, player.x + 20 - world.scrollX + (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25, 6, 5);

            guiBank.loadFrame(231);
            graphics.drawImage(guiBank.currentFrame, player.x + 20 + 17 - world.scrollX + (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25 - 3, 6);

            guiBank.loadFrame(219 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame, player.x - 20 - world.scrollX - (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25, 10, 4);

            guiBank.loadFrame(229);
            graphics.drawImage(guiBank.currentFrame, player.x - 20 - 8 - world.scrollX - (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25 - 3, 10);

            animCount++;

            // The check runs after the increment, so the sequence shows 21 frames (0 to 20) and
            // then marks hintShown[0]. The other sequences use indices 1 to 4.
            if(animCount > 20) { animCount = 0; tipMove = false; world.hintShown[0] = true;}
        }
        if(tipJump) {

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, 215 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 215 - world.scrollX,325 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 40) { animCount = 0; tipJump = false; world.hintShown[1] = true;}
        }
        if(tipAttack) {

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, 360 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 360 - world.scrollX,325 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, 400 - world.scrollX, 325 - world.scrollY - 100 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 400 - world.scrollX,325 - world.scrollY - 100 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            // The reset check comes first, so after the reset animCount is 0 and the ==1 block
            // below cannot fire again in the same frame.
            if(animCount > 40) { animCount = 0; tipAttack = false; world.hintShown[2] = true;}
            // animCount is 1 only right after the first increment, so block 5 is loaded once, on
            // the first frame. On an exception, dataHeader keeps its previous value.
            if(animCount == 1) {
                cutsceneId = 1; scriptLine = 0;
                try{
                    script = new TextTable(rawBank.readBlock(5));

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(tipClimb) {

            guiBank.loadFrame(219 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, 600 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(227);
            graphics.drawImage(guiBank.currentFrame,600 - world.scrollX, 325 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, 600 - world.scrollX, 325 - world.scrollY - 100 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 600 - world.scrollX,325 - world.scrollY - 100 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 40) { animCount = 0; tipClimb = false; world.hintShown[3] = true; }
            // This fires on the second frame of the sequence, one later than the block-5 load
            // above.
            if(animCount == 2) {
                storyPending = true; cutsceneId = 2; scriptLine = 0;
                try{
                    script = new TextTable(rawBank.readBlock(4));

                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
        if(tipStory) {

            guiBank.loadFrame(223 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(230);
            graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 20) { animCount = 0; tipStory = false; world.hintShown[4] = true; }
        }
        if(elephantLesson) {
            // These stepped sequences never reset animCount; it keeps climbing until other code
            // clears the flag or the counter.
            switch(lessonStep) {
            case 0:

                guiBank.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(225);
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                guiBank.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame, 264 - world.scrollX, 184 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(227);
                graphics.drawImage(guiBank.currentFrame, 264 - world.scrollX, 184 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 2:

                guiBank.loadFrame(219 + (animCount/2 %2));
                CanvasPainter.drawTiled(guiBank.currentFrame,player.x + 0 - world.scrollX, player.y - world.scrollY + 5 + (animCount/2 %2 << 1), 17,3);

                guiBank.loadFrame(233);
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y - world.scrollY + 5 + 13 + (animCount/2 %2 << 1), 17);

                animCount++;
                break;
            }
        }
        if(monkeyLesson) {
            switch(lessonStep){
            case 0:
                guiBank.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(225);
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                guiBank.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame,360 - world.scrollX, 328 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(227);
                graphics.drawImage(guiBank.currentFrame,360 - world.scrollX, 328 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 2:

                guiBank.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame,444 - world.scrollX, 216 - world.scrollY - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(227);
                graphics.drawImage(guiBank.currentFrame,444 - world.scrollX, 216 - world.scrollY - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            }
        }
        if(tipPitA){

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame,816 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 816 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);


            guiBank.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame,854 - world.scrollX, 385 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            guiBank.loadFrame(226);
            graphics.drawImage(guiBank.currentFrame,854 - world.scrollX, 385 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);


            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame,784 - world.scrollX, 346 - world.scrollY - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame,784 - world.scrollX, 346 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);


            guiBank.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame,854 - world.scrollX, 276 - world.scrollY - (animCount/2 %2 << 1), 33, 2);

            guiBank.loadFrame(226);
            graphics.drawImage(guiBank.currentFrame,854 - world.scrollX, 276 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            // The wrap to 0 to 3 keeps the two-phase blink looping for as long as tipPitA stays
            // set.
            animCount %= 4;
        }
        if(tipPitB) {

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame,1968 - world.scrollX, 448 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame, 1968 - world.scrollX, 448 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame,1992 - world.scrollX, 322 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            guiBank.loadFrame(226);
            graphics.drawImage(guiBank.currentFrame,1992 - world.scrollX, 322 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(guiBank.currentFrame,1928 - world.scrollX, 288 - world.scrollY - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(228);
            graphics.drawImage(guiBank.currentFrame,1928 - world.scrollX, 288 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            guiBank.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(guiBank.currentFrame,1992 - world.scrollX, 240 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            guiBank.loadFrame(226);
            graphics.drawImage(guiBank.currentFrame,1992 - world.scrollX, 240 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            animCount %= 4;
        }
        if(sparrowLesson){
            switch(lessonStep){
            case 0:

                guiBank.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(225);
                graphics.drawImage(guiBank.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                guiBank.loadFrame(221 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame,96 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(228);
                graphics.drawImage(guiBank.currentFrame,96 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(guiBank.currentFrame,146 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                guiBank.loadFrame(228);
                graphics.drawImage(guiBank.currentFrame, 146 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            }
        }
        if(worldIndex == 3 && stageIndex == 3) {
            // One column every 30 px, mapWidth/30 + 1 of them, e.g. 240 gives 9. Even columns
            // cycle sprites 46 to 51 with phase offsets 0, 3, 2, 5 so neighbours do not move
            // together; odd columns alternate 50 and 51.
            for(int i = 0; i < (world.mapWidth/30) + 1; i++) {
                switch(i%8) {
                case 0:
                    guiSprites.setFrame(46 + (floodTimer % 6));
                    break;
                case 1:
                    guiSprites.setFrame(50 + (floodTimer % 2));
                    break;
                case 2:
                    guiSprites.setFrame(46 + ((floodTimer+3) % 6));
                    break;
                case 3:
                    guiSprites.setFrame(50 + (floodTimer % 2));
                    break;
                case 4:
                    guiSprites.setFrame(46 + ((floodTimer+2) % 6));
                    break;
                case 5:
                    guiSprites.setFrame(50 + (floodTimer % 2));
                    break;
                case 6:
                    guiSprites.setFrame(46 + ((floodTimer+5) % 6));
                    break;
                case 7:
                    guiSprites.setFrame(50 + (floodTimer % 2));
                    break;
                }
                guiSprites.drawAt(15 + i * 30 - world.scrollX - guiSprites.getAnchorX(), floodY - world.scrollY - guiSprites.getAnchorY(), 0, false);
            }
            // 수면 아래쪽을 채운다
            if(floodY - world.scrollY + 15 < 320) {
                guiSprites.setFrame(50);
                graphics.setClip(0, floodY - world.scrollY + 15, 240, 320 - (floodY - world.scrollY + 15));
                for(int i = 0; i < (world.mapWidth/30) + 1; i++) {
                    for(int j = (320 - (floodY - world.scrollY + 15))/20; j>=0; j--) {
                        guiSprites.drawAt(15 + i * 30 - world.scrollX - guiSprites.getAnchorX(), floodY+15 + j * 20 - world.scrollY - guiSprites.getAnchorY(), 0, false);
                    }
                }
                // Restores the full 240x320 clip for the draws that follow.
                graphics.setClip(0, 0, 240, 320);
            }
        }

        if(raysShown && !talking) {
             // 17 strips, each 10 px further left and 20 px lower: 17 × 20 = 340 covers the 320 px
             // height. raysFrame 2 and 3 both use shadeDark, so that image shows for twice as
             // long.
             for(int i = 0; i < 17; i++) {
                 switch(raysFrame%4) {
                 case 0:

                     CanvasPainter.drawTiled(shadeLight, raysX - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 1:
                     CanvasPainter.drawTiled(shadeMid, raysX - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 2:
                     CanvasPainter.drawTiled(shadeDark, raysX - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 3:
                     CanvasPainter.drawTiled(shadeDark, raysX - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 }
             }
            CanvasPainter.canvasGraphics.setClip(0, 0, 240, 320);
            raysFrame++; raysFrame %= 4;
        }


        if(!talking){

            // Two health points per heart, e.g. health 5 gives 2 full hearts and 1 half.
            int             fullHeartsNum = player.health / 2;
            int             halfHeartNum = player.health % 2;
            int             destX, destY;
            char[]          digits;
            int             digitIndex, digit;


            // 레벨 표시
            guiSprites.setFrame(23);
            guiSprites.drawAt(clockRightMargin + barBaseX, clockTop + barBaseY, 0, false);

            // player.suit indexes suitIcons directly, so it must stay within that array.
            graphics.drawImage(suitIcons[player.suit], clockRightMargin + barBaseX + suitIconX, clockTop + barBaseY + suitIconY, 17);

            // The clip starts at y 5+17-2 = 20, while the frame is drawn at 5+17-22 = 0, so the
            // frame's top 20 rows are cut off.
            graphics.setClip(clockRightMargin + barBaseX + barOffsetX, clockTop + barBaseY - 2, frameImage.getWidth(),frameImage.getHeight());

            graphics.drawImage(frameImage, clockRightMargin + barBaseX + barOffsetX, clockTop + barBaseY + barOffsetY, 20);

            graphics.setClip(0, 0, 240, 320);

            // 에너지가 줄어든 만큼 막대를 덮는다
            for (int i = 0; i < 28 - player.getEnergy(); i++) {
                graphics.drawImage(barFiller, clockRightMargin + barBaseX + fillEndX -
                        (i << 1), clockTop + barBaseY + fillerOffsetY, 24);

            }


            // Drawn after the bar fillers so this image lies over them.
            graphics.drawImage(statusPanel, clockRightMargin - 0, clockTop - 0, 20);

            // 플레이어 체력

            for (int i = 0; i < fullHeartsNum; i++) {
                graphics.drawImage(heartFull, clockRightMargin + heartStartX + hudHeartSpacing * i,
                        clockTop + heartY, 20);
            }
            if (halfHeartNum > 0) {
                graphics.drawImage(heartHalf, clockRightMargin + heartStartX + hudHeartSpacing * fullHeartsNum,
                        clockTop + heartY, 20);

            }

            destX = clockRightMargin + hudLivesX;
            destY = 0 + clockTop + hudLivesY;

            // digitsImage is a strip where column 0 is a fixed glyph and digit d starts at
            // (d+1)*digitWidth.
            CanvasPainter.drawRegion(digitsImage, destX, destY, 0, 0, digitWidth, digitHeight);

            CanvasPainter.drawRegion(digitsImage, destX + digitWidth + digitSpacing, destY, (lives + 1) * digitWidth, 0, digitWidth, digitHeight);

            // 점수는 오른쪽 끝에서부터 한 자리씩 그린다
            digitIndex = 0; digits = String.valueOf(score).toCharArray();

            while (digitIndex < digits.length) {
                digit = Integer.valueOf(String.valueOf(digits[digits.length - (digitIndex + 1)]));
                CanvasPainter.drawRegion(digitsImage, 240 - clockRightMargin - digitWidth - ((digitWidth + digitSpacing) * digitIndex), clockTop, (digit + 1) * digitWidth, 0, digitWidth, digitHeight);
                digitIndex++;
            }

            // The timer only advances while not paused.
            updateClock();
        }
    }

    // 游戏主场景数据
    private int enemyCount;
    private int target;
    private int state = 0;
    private boolean tipMove = false;

    private int pickerCursorTick=0;
    private int unlockFlashTick =0;
    private int upgradeFlashFrame=0;



    private int clockSpacing=10;
    private int clockDigitPad;

    //用数字图片绘制整数，每个数字占图片宽度的十分之一
    private static void drawNumber(Image image, int value, int x, int y, boolean flag) {
        String digits = String.valueOf(value);
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        int step = digitWidth + 1;
        for (int i = 0; i < digits.length(); i++) {
            CanvasPainter.drawRegion(image, x + step * i, y, Integer.valueOf(digits.substring(i, i + 1)).intValue() * digitWidth, 0, digitWidth, height);
        }
    }

    //倒计时并绘制剩余时间(分:秒)
    private void updateClock() {
        lastTickMillis = System.currentTimeMillis();
        if (state == 1 && player.state != 10){
            // Only whole seconds are subtracted. The leftover milliseconds from earlier calls are
            // added in before dividing.
            timeLeft = (int)(timeLeft - ((lastTickMillis - clockBaseTime + accumulatedMillis) / 1000));
        }
        if (timeLeft < 0) {
            timeLeft = 0;
            // The death setup and sound run only once, because player.state is already 8 on later
            // calls. A sound failure is only logged.
            if (player.state != 8){
                player.state = 8;
                player.velY = -10;
                player.velX = player.direction ==1 ? 2 : -2;

                try {
                    CanvasPainter.playSound(new SoundRequest("06") ,false);
                } catch (Exception e) {
                    System.out.println("soundplay error!!! @ sound : 06");
                    e.printStackTrace();
                }
            }
        }
        // At 10 seconds or less, the larger 11x17 image 213 shows on calls where a full second has
        // passed and image 212 shows otherwise, so the digits pulse once per second.
        if (timeLeft <= 10) {
            if (lastTickMillis - clockBaseTime + accumulatedMillis >= 1000L) {
                guiBank.loadImage(213);
                clockDigitWidth = 11;
                clockDigitHeight = 17;
                clockDigitPad = 1;
            } else {
                guiBank.loadImage(212);
                clockDigitWidth = 9;
                clockDigitHeight = 13;
                clockDigitPad = 3;
            }
        } else {
            guiBank.loadImage(211);
            clockDigitWidth = 9;
            clockDigitHeight = 13;
            clockDigitPad = 3;
        }
        // This must run after the checks above, which read the old accumulatedMillis and
        // clockBaseTime. It keeps the part below one second so fractions are not lost: 700 ms
        // carried plus 450 ms elapsed subtracts 1 second and keeps 150.
        accumulatedMillis = ((lastTickMillis - clockBaseTime + accumulatedMillis) % 1000L);
        clockBaseTime = lastTickMillis;
        // Minutes and seconds, e.g. 125 gives 2 and 5, shown as 02:05.
        int minutes = timeLeft / 60;
        int seconds = timeLeft % 60;
        // Digits are right-aligned to the 240-pixel width and drawn right to left. With clockDigitWidth 9,
        // clockDigitPad 3 and margin 5, digitX is 226 and digitPitch is 12, so the columns fall at x 226, 214, 202
        // (separator), 190 and 178.
        int digitX = 240 - clockRightMargin - clockDigitWidth;
        int digitY = (clockTop +clockSpacing +clockDigitPad +5);
        int digitPitch = clockDigitWidth +clockDigitPad;
        CanvasPainter.drawRegion(guiBank.image, digitX, digitY, (seconds % 10) * clockDigitWidth, 0, clockDigitWidth, clockDigitHeight);
        CanvasPainter.drawRegion(guiBank.image, digitX - digitPitch, digitY, (seconds / 10) * clockDigitWidth, 0, clockDigitWidth, clockDigitHeight);

        // Offset 10*clockDigitWidth is the eleventh cell of the strip, after the ten digits. The strip must
        // hold at least 11 cells.
        CanvasPainter.drawRegion(guiBank.image, digitX - (digitPitch << 1), digitY, 10 * clockDigitWidth, 0, clockDigitWidth, clockDigitHeight);

        CanvasPainter.drawRegion(guiBank.image, digitX - digitPitch*3, digitY, (minutes % 10) * clockDigitWidth, 0, clockDigitWidth, clockDigitHeight);
        CanvasPainter.drawRegion(guiBank.image, digitX - (digitPitch << 2), digitY, (minutes / 10) * clockDigitWidth, 0, clockDigitWidth, clockDigitHeight);
    }
    public final void drawDialog(Graphics graphics, String text, boolean showLeftKey, boolean flag1) {
        // An empty text parameter means the lines come from dialogId. Type 2 joins the text, upgradeCost and
        // dialogText and breaks lines at '|'. Types 3, 21 and 22 put popupSuitName in front. The wrap
        // width is 240 minus both margins: 240-110 = 130.
        String[] lines = "".equals(text) ? (dialogId == 2?GameScreen.wrapText(engine.dataTexts.getText(dialogId)+ upgradeCost + " 。|"+dialogText , '|' , 240 - ((dialogTextX ) << 1)):
                (dialogId == 3 || dialogId == 21 || dialogId == 22)?GameScreen.wrapText(popupSuitName+engine.dataTexts.getText(dialogId) , ' ' , 240 - ((dialogTextX ) << 1)):
                GameScreen.wrapText(engine.dataTexts.getText(dialogId) , ' ' , 240 - ((dialogTextX ) << 1))):
                GameScreen.wrapText(text , ' ' , 240 - ((dialogTextX ) << 1));
        dimScreen(graphics, 50);
        if(dialogId == 2||dialogId == 23){
            guiSprites.setFrame(73);
        }else {
            guiSprites.setFrame(72);
        }
        guiSprites.drawAt(120 - guiSprites.getAnchorX(), 160 - guiSprites.getAnchorY(), 0, false);
        if(dialogId == 2||dialogId == 23){
            // Types 2 and 23 scroll through textScrollY. The clip is a 130-pixel window so
            // lines scrolled outside it are hidden. The full clip is restored before the soft keys
            // are drawn.
            graphics.setClip(0, dialogTextY-25, 240, 130);
        }
        graphics.setColor(6559242);
        graphics.setFont(CanvasPainter.defaultFont);



        for (int i = 0; i < lines.length; i++){
            if(dialogId == 2||dialogId == 23)
            graphics.drawString(lines[i] , dialogTextX, dialogTextY+textScrollY +((CanvasPainter.fontHeight+2) * i), 20);
            else if(dialogId == 17||dialogId == 18||dialogId == 19||dialogId == 20)
                graphics.drawString(lines[i] , 120, dialogTextY +((CanvasPainter.fontHeight+2) * i), 17);
            else
            graphics.drawString(lines[i] , dialogTextX, dialogTextY+((CanvasPainter.fontHeight+2) * i), 20);
        }
        if(dialogId == 2||dialogId == 23){
            dialogHeight = lines.length * (CanvasPainter.fontHeight+2);//当前对话高度
            if(dialogHeight>130){//高度超过可显示高度
                // Thumb offset is the scrolled distance scaled to an 83-pixel track. For height
                // 200 (70 of overflow) and offset -60, that gives 35*83/70 = 41. It only runs when
                // height exceeds 130, so the divisor is never zero.
                drawScrollBar(190, 115, Math.abs(textScrollY+25)*83/(dialogHeight-130));
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (showLeftKey) {
            engine.uiRenderer.drawLeftSoftKey(graphics);
        }
        engine.uiRenderer.drawRightSoftKey(graphics);
    }
    private int dialogTextX= 55;

    private int dialogTextY= 130;

    private int clockDigitWidth,clockDigitHeight;
    private int dialogHeight;
    private void clipList(Graphics graphics, int x, int y) {
        // With the current values this is x=x, y=y+88, width 198, height 250-88-18 = 144.
        graphics.setClip(x, y + listClipTop, listClipWidth, listClipBottom - listClipTop - 18);
    }

    public final void drawScrollBar(int x, int y, int thumbY) {
        guiSprites.setFrame(96);
        guiSprites.drawAt(x, y, 0, false);
        guiSprites.setFrame(97);
        // Frame 96 is the track and frame 97 the thumb, 7 left of the track and thumbY pixels down.
        guiSprites.drawAt(x - 7, y + 1+thumbY, 0, false);
    }

    private int listClipWidth = 198;
    private int listClipBottom = 250;
    private int listClipTop = 88;
    public Image[] symbolImages = null;
    public Image backgroundImage = null;
    private void drawStageSelect(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);

        graphics.setColor(169937);
        graphics.fillRect(0, 160, 240, 160);
        // The ring turns by scrollTarget degrees per frame until 60 degrees, one of six slots, has
        // passed. Then the selection moves by one, wrapping within 0..5. The angle resets to 270
        // and ringIconTick restarts the shake.
        if (scrollTarget != 0) {
            ringAngle += scrollTarget;
            ringTurned += Math.abs(scrollTarget);
        }
        if (ringTurned >= 60) {

            if (scrollTarget >= 0) {
                worldIndex--;
                if (worldIndex < 0) {
                    worldIndex += 6;
                }
            } else {
                worldIndex++;
                if (worldIndex >= 6) {
                    worldIndex -= 6;
                }
            }

            ringTurned = 0;
            scrollTarget = 0;
            ringAngle = 270;
            ringIconTick = 0;
        }

        // The other five items sit 60 degrees apart on an ellipse with radii ringRadiusX and ringRadiusY;
        // sin and cos are read as thousandths. They are drawn back to front (ringAngle+180 first),
        // so the selected item at ringAngle, drawn last, overlaps the rest.
        graphics.drawImage(worldIcons[(worldIndex + 3) % 6], 120 + ((CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle + 180))) * ringRadiusX / 1000 ), 160 + ringOffsetY - ((CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle + 180)))*ringRadiusY / 1000), 33);
        graphics.drawImage(worldIcons[(worldIndex + 4) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle + 240))* ringRadiusX / 1000), 160 + ringOffsetY - (CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle + 240))*ringRadiusY / 1000), 33);
        graphics.drawImage(worldIcons[(worldIndex + 2) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle + 120))* ringRadiusX / 1000), 160 + ringOffsetY - (CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle + 120))*ringRadiusY / 1000), 33);
        graphics.drawImage(worldIcons[(worldIndex + 5) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle + 300))* ringRadiusX / 1000), 160 + ringOffsetY -( CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle + 300))*ringRadiusY / 1000), 33);
        graphics.drawImage(worldIcons[(worldIndex + 1) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle + 60))* ringRadiusX / 1000), 160 + ringOffsetY - (CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle + 60))*ringRadiusY / 1000), 33);


        // The selected icon switches image every 2 frames. On ringIconTick 1 and 3 it is nudged 5
        // pixels left and right, which gives a short shake after each turn.
        Image icon = (ringIconTick / 2) % 2 == 0 ? worldIconsAlt[worldIndex] : worldIcons[worldIndex];
        switch (ringIconTick) {
            case 1:
                graphics.drawImage(icon, 115 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle)) * ringRadiusX / 1000), 160 + ringOffsetY - (CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle))*ringRadiusY / 1000), 33);
                break;
            case 3:
                graphics.drawImage(icon, 125 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle)) * ringRadiusX / 1000), 160 + ringOffsetY - (CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle))*ringRadiusY / 1000), 33);
                break;
            default:
                graphics.drawImage(icon, 120 + ((CanvasPainter.cos(CanvasPainter.normalizeAngle(ringAngle)))* ringRadiusX / 1000 ), 160 + ringOffsetY - ((CanvasPainter.sin(CanvasPainter.normalizeAngle(ringAngle)))*ringRadiusY / 1000), 33);
                break;
        }


        ringIconTick++;

        guiSprites.setFrame(1);
        // Two mirrored bubbles are drawn. Every fourth frame they move 2 pixels outward.
        if(bubbleFrame==3){
            guiSprites.drawAt(bubbleX-2, bubbleY, 2, false);
            guiSprites.drawAt(240-bubbleX+2-guiSprites.getWidth(), bubbleY, 0, false);
        }else {
            guiSprites.drawAt(bubbleX, bubbleY, 2, false);
            guiSprites.drawAt(240-bubbleX-guiSprites.getWidth(), bubbleY, 0, false);
        }

        bubbleFrame++;
        bubbleFrame%=4;

        if (levelPicking) {
            dimScreen(graphics, 50);
        }

        // Phase 0 drops the header in over 4 frames (y 0, 5, 10, 15), and phase 1 settles it at 5.
        // This method never leaves phase 2 by itself. In phase 2 the icon jitters by 2 pixels
        // while a turn is in progress.
        switch (panelPhase) {

            case 0: {
                guiSprites.setFrame(66);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 15*panelStep/3+28, 0, false);
                if (worldIndex == 5) {
                    graphics.drawImage(symbolImages[worldIndex], 120, 15*panelStep/3+28+iconOffsetY, 17);
                } else {
                    guiSprites.setFrame(60 + worldIndex);
                    guiSprites.drawAt(120 - guiSprites.getAnchorX(), 15*panelStep/3+28+iconOffsetY, 0, false);
                }
                guiSprites.setFrame(65);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 15*panelStep/3, 0, false);
                if (panelStep == 3) {
                    panelPhase++;
                    break;
                }
                panelStep++;
            }
            break;
            case 1: {
                guiSprites.setFrame(66);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 33, 0, false);
                if (worldIndex == 5) {
                    graphics.drawImage(symbolImages[worldIndex], 120, 33+iconOffsetY, 17);
                } else {
                    guiSprites.setFrame(60 + worldIndex);
                    guiSprites.drawAt(120 - guiSprites.getAnchorX(), 33+iconOffsetY, 0, false);
                }
                guiSprites.setFrame(65);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), 5, 0, false);
                panelPhase++;
            }
            break;
            case 2: {
                guiSprites.setFrame(66);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), headerY + 28, 0, false);
                int jitter = 0;
                if (ringTurned != 0) {
                    jitter = (ringTurned / 15) % 2 == 0 ? -2 : 2;
                }
                if (worldIndex == 5) {
                    graphics.drawImage(symbolImages[worldIndex], 120 + jitter, headerY + 28+iconOffsetY, 17);
                } else {
                    guiSprites.setFrame(60 + worldIndex);
                    guiSprites.drawAt(((120 - guiSprites.getAnchorX()) + jitter), headerY + 28+iconOffsetY, 0, false);
                }
                guiSprites.setFrame(65);
                guiSprites.drawAt(120 - guiSprites.getAnchorX(), headerY, 0, false);
            }
            break;
            case 3: {
                // panelStep is still 3 from phase 0, so the panel slides from 42+headerY to
                // 70+headerY. Phases 4-6 then bounce it through 100, 90 and 95.
                drawPanel(graphics, 85 * panelStep / 6 + headerY);
                if (panelStep == 5) {
                    panelPhase++;
                }
                panelStep++;
            }
            break;
            case 4: {
                drawPanel(graphics, 100);
                panelPhase++;
                break;
            }
            case 5:
                drawPanel(graphics, 90);
                panelPhase++;
                break;

            case 6:
                drawPanel(graphics, 95);
                break;
        }

        // While talking is set, the soft keys are hidden.
        if(!talking) {
            engine.uiRenderer.drawLeftSoftKey(graphics);
            engine.uiRenderer.drawRightSoftKey(graphics);
        }
        // The dialog is drawn last so it covers the whole scene.
        if (dialogShown) {
            drawDialog(graphics, "", false, true);
        }
    }

    private int ringOffsetY;
    private int ringRadiusX;
    private int ringRadiusY;

    private int headerY;
    private int iconOffsetY;

    private int bubbleX;
    private int bubbleY;
    private int bubbleFrame;

    /**
     * Argument top is the panel top. Type 5 shows the board; other types show five cells.
     */
    private void drawPanel(Graphics graphics, int top) {
        if (worldIndex == 5) {
            guiSprites.setFrame(118);
        } else {
            guiSprites.setFrame(117);
        }
        int left = 120 - guiSprites.getAnchorX();
        guiSprites.drawAt(left, top, 0, false);
        guiSprites.setFrame(66);
        guiSprites.drawAt(120 - guiSprites.getAnchorX(), headerY + 28+15, 0, false);
        if (worldIndex == 5) {
            graphics.drawImage(symbolImages[worldIndex], 120, headerY + 28+15+iconOffsetY, 17);
        } else {
            guiSprites.setFrame(60 + worldIndex);
            guiSprites.drawAt(120 - guiSprites.getAnchorX(), headerY + 28+15+iconOffsetY, 0, false);
        }
        guiSprites.setFrame(65);
        guiSprites.drawAt(120 - guiSprites.getAnchorX(), headerY+15, 0, false);
        if (worldIndex == 5) {
            drawUpgradeBoard(graphics, left, top);
        } else {
            for (int cell = 0; cell < 5; cell++) {

                guiSprites.setFrame(36);

                guiSprites.drawAt(left + cellOffsetX[cell], top + cellOffsetY[cell], 0, false);

                guiBank.loadImage(132);
                // Each cell label uses 7-pixel glyphs: type, the glyph in column 5, then cell
                // number. Type 2, cell 3 reads columns 2, 5, 3.
                CanvasPainter.drawRegion(guiBank.image, left + cellOffsetX[cell] + 8, top + cellOffsetY[cell] + 42, worldIndex * 7, 0, 7, 10);
                CanvasPainter.drawRegion(guiBank.image, left + cellOffsetX[cell] + 8 + 9, top + cellOffsetY[cell] + 42, 35, 0, 7, 10);
                CanvasPainter.drawRegion(guiBank.image, left + cellOffsetX[cell] + 8 + 18, top + cellOffsetY[cell] + 42, cell * 7, 0, 7, 10);

                // The cursor on stageIndex flips between frames 37 and 38 every two calls, since
                // pickerCursorTick cycles 0..3.
                if (cell == stageIndex) {
                    guiSprites.setFrame(pickerCursorTick/2%2 == 0?37:38);
                    guiSprites.drawAt(left + cellOffsetX[cell]-guiSprites.getAnchorX(), top + cellOffsetY[cell]-guiSprites.getAnchorY(), 0, false);
                }
                // Types below unlockedWorld are fully open. In type unlockedWorld, cells before unlockedStage
                // are open and unlockedStage is the current one. Everything else falls through to the
                // locked image iconImages[5].
                if (worldIndex <= unlockedWorld) {
                    if (worldIndex != unlockedWorld) {
                        graphics.drawImage(iconImages[worldIndex], left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                        // bestRanks holds 5 entries per type. The badge image id counts down from
                        // 156, e.g. a value of 2 loads image 154.
                        guiBank.loadImage(156 - bestRanks[worldIndex*5+cell]);
                        graphics.drawImage(guiBank.image, left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                        continue;
                    }
                    if (cell <= unlockedStage) {
                        if (cell == unlockedStage) {
                            // In phase 6 only, the unlock flash plays images 59-63 over 10 calls.
                            // Then it ends and the cursor moves to unlockedStage.
                            if(newStageUnlocked) {
                                graphics.drawImage(iconImages[5], left + cellOffsetX[cell] + cellShiftX + 5, top + cellOffsetY[cell] + cellShiftY + 1, 20);
                                if (panelPhase == 6) {
                                    guiBank.loadImage(59+ unlockFlashTick/2);
                                    graphics.drawImage(guiBank.image, left + cellOffsetX[cell] + cellShiftX + 14, top + cellOffsetY[cell] + cellShiftY + 13, 3);
                                    unlockFlashTick++;
                                    if (unlockFlashTick >= 10) {
                                        unlockFlashTick = 0;
                                        newStageUnlocked = false;
                                        stageIndex = unlockedStage;
                                    }
                                }
                            }else {
                                graphics.drawImage(iconImages[worldIndex], left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                            }
                            if(worldIndex == 4&&cell == 4 && suitUnlocked[3]){
                                guiBank.loadImage(156 - bestRanks[worldIndex*5+cell]);
                                graphics.drawImage(guiBank.image, left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                            }
                            continue;
                        }
                        graphics.drawImage(iconImages[worldIndex], left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                        guiBank.loadImage(156 - bestRanks[worldIndex*5+cell]);
                        graphics.drawImage(guiBank.image, left + cellOffsetX[cell] + cellShiftX, top + cellOffsetY[cell] + cellShiftY, 20);
                        continue;
                    }
                }
                graphics.drawImage(iconImages[5], left + cellOffsetX[cell] + cellShiftX + 5, top + cellOffsetY[cell] + cellShiftY + 1, 20);
            }
        }
        pickerCursorTick++;
        pickerCursorTick%=4;
    }

    private int[] cellOffsetX;
    private int[] cellOffsetY;
    private int cellShiftX;
    private int cellShiftY;

    private void drawUpgradeBoard(Graphics graphics, int left, int top) {
        // The rows sit in a 198x139 window 26 pixels below the panel top, spaced 45 pixels apart.
        // Rows before boardTopRow are skipped, so the list scrolls by whole rows.
        graphics.setClip(left, top + 26, 198, 139);
        guiSprites.setFrame(10);
        guiSprites.drawAt(left + boardX, top + boardY, 0, false);
        for (int row = boardTopRow; row < 4; row++) {
            if (row == upgradeCursor) {
                guiSprites.setFrame(cursorBlink/2%2 == 0?37:38);
                guiSprites.drawAt(((left + rowIconX)-guiSprites.getAnchorX()), (top + rowIconY + ((row - boardTopRow) * 45))-guiSprites.getAnchorY(), 0, false);
                guiBank.loadImage( 43);
            } else {
                guiSprites.setFrame(36);
                guiSprites.drawAt(left + rowIconX, top + rowIconY + ((row - boardTopRow) * 45), 0, false);
            }
            // Rows 0-3 depend on suitUnlocked entries 2, 4, 1 and 3 in that order. A row whose flag
            // is false shows the locked image.
            switch (row) {
                case 0:
                    if (suitUnlocked[2]) {
                        guiSprites.setFrame(32);
                        guiSprites.drawAt(((left + rowIconX)-guiSprites.getAnchorX()), (top + rowIconY + ((row - boardTopRow) * 45))-guiSprites.getAnchorY(), 0, false);
                    } else {
                        graphics.drawImage(iconImages[5], left + rowIconX + cellShiftX + 5, top + rowIconY + ((row - boardTopRow) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 1:
                    if (suitUnlocked[4]) {
                        guiSprites.setFrame(34);
                        guiSprites.drawAt(left + rowIconX -guiSprites.getAnchorX(), top + rowIconY + ((row - boardTopRow) * 45)-guiSprites.getAnchorY(), 0, false);
                    } else {
                        graphics.drawImage(iconImages[5], left + rowIconX + cellShiftX + 5, top + rowIconY + ((row - boardTopRow) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 2:
                    if (suitUnlocked[1]) {
                        guiSprites.setFrame(31);
                        guiSprites.drawAt(left + rowIconX-guiSprites.getAnchorX(), top + rowIconY + ((row - boardTopRow) * 45)-guiSprites.getAnchorY(), 0, false);
                    } else {
                        graphics.drawImage(iconImages[5], left + rowIconX + cellShiftX + 5, top + rowIconY + ((row - boardTopRow) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 3:
                    if (suitUnlocked[3]) {
                        guiSprites.setFrame(33);
                        guiSprites.drawAt(left + rowIconX-guiSprites.getAnchorX(), top + rowIconY + ((row - boardTopRow) * 45)-guiSprites.getAnchorY(), 0, false);
                    } else {
                        graphics.drawImage(iconImages[5], left + rowIconX + cellShiftX + 5, top + rowIconY + ((row - boardTopRow) * 45) + cellShiftY + 1, 20);
                    }
                    break;
            }

            for (int slot = 0; slot < 3; slot++) {
                // Each row has three slots, and the first upgradeLevels[row] are filled. upgradeLevels is
                // static and shared by every instance. upgraded plays images 59-63 once on the
                // last filled slot of the hinted row.
                if (slot < upgradeLevels[row]) {
                    guiBank.loadImage(125);
                    graphics.drawImage(guiBank.image, left + starX + (slot * 20), top + starY + ((row - boardTopRow) * 45), 20);
                    if(upgraded&&row == upgradeCursor&&slot==upgradeLevels[row]-1){
                        guiBank.loadImage(59+ upgradeFlashFrame);
                        graphics.drawImage(guiBank.image, left + starX + (slot * 20)+8, top + starY + ((row - boardTopRow) * 45)+7, 3);
                        upgradeFlashFrame++;
                        if (upgradeFlashFrame >= 5) {
                            upgradeFlashFrame = 0;
                            upgraded = false;
                        }
                    }
                } else {
                    guiBank.loadImage(126);
                    graphics.drawImage(guiBank.image, left + starX + (slot * 20), top + starY + ((row - boardTopRow) * 45), 20);
                }
            }
        }
        guiBank.loadImage( 43);
        // When cursorBlink is 2, the button shifts by one pixel.
        if(cursorBlink==2){
            graphics.drawImage(guiBank.image, left + arrowX, top + arrowUpY-1, 20);
            CanvasPainter.drawTransformed(guiBank.image, left + arrowX, top + arrowDownY+1, 20, 3);
        }else {
            graphics.drawImage(guiBank.image, left + arrowX, top + arrowUpY, 20);
            CanvasPainter.drawTransformed(guiBank.image, left + arrowX, top + arrowDownY, 20, 3);
        }
        // The clip is reset here so the footer, which lies outside the row window, is visible.
        graphics.setClip(0, 0, 240, 320);
        guiBank.loadImage( 164);
        graphics.drawImage(guiBank.image, left + coinsX, top + coinsY, 20);
        guiBank.loadImage( 170);
        graphics.drawImage(guiBank.image, 28 + left + coinsX, top + coinsY, 20);
        guiBank.loadImage( 130);
        drawNumber(guiBank.image, coins, left + coinsX + 80, top + coinsY + 5, true);
        cursorBlink ++;
        cursorBlink %= 4;
    }

    private int ringAngle;
    private int ringTurned;
    private int scrollTarget;
    private int panelPhase;
    private int panelStep;


    /**
     * Only variant of 0 or 1 picks a banner; any other value reuses the last one. The banner slides in
     * from bannerStartX by 66 pixels a frame, overshoots to 125 and settles. Stage 3 moves the bar
     * from 63 to 151 over 5 frames, and stage 5 slides the banner out to -96.
     */
    private void drawClearBanner(Graphics graphics, int variant) {
        if (primaryBanner == null) {
            primaryBanner = guiBank.loadImage(145);
            secondaryBanner = guiBank.loadImage(196);
        }
        switch (variant) {
            case 0:
                bannerImage = primaryBanner;
                break;
            case 1:
                bannerImage = secondaryBanner;
                break;
        }
        switch (bannerPhase) {
            case 0:
                drawFramedImage(graphics, bannerStartX - 198 * bannerTick / 3, bannerY, bannerImage, 0, bannerImageOffsetY, false);
                bannerTick++;
                if (bannerTick > 3) {
                    bannerTick = 0;
                    bannerPhase++;
                    return;
                }
                break;
            case 1:
                drawFramedImage(graphics, 125, bannerY, bannerImage, -12, bannerImageOffsetY, false);
                bannerPhase++;
                return;
            case 2:
            case 4:
                drawFramedImage(graphics, 120, bannerY, bannerImage, 5, bannerImageOffsetY, false);
                bannerPhase++;
                return;
            case 3:
                drawFramedImage(graphics, 120, bannerY, bannerImage, 0, bannerImageOffsetY, false);
                graphics.drawImage(endingStreak, 63 + 88 * bannerTick / 4, 113, 20);
                bannerTick++;
                if (bannerTick > 4) {
                    bannerTick = 0;
                    bannerPhase++;
                    return;
                }
                break;
            case 5:
                drawFramedImage(graphics, 120 - 216 * bannerTick / 3, bannerY, bannerImage, 5, bannerImageOffsetY, false);
                bannerTick++;
                if (bannerTick > 3) {
                    bannerPhase = 0;
                    bannerTick = 0;
                    // At the end of the transition, clearBannerDone is set and clearBannerShown cleared. tipMove is set
                    // only on a first run, for type 0 step 0, while hintShown[0] is not set.
                    clearBannerShown = false;
                    clearBannerDone = true;
                    if (world.tutorial && worldIndex == 0 && stageIndex == 0 && !world.hintShown[0]) {
                        tipMove = true;
                        return;
                    }
                    return;
                }
                break;
        }
    }

    private long lastTickMillis;
    private long accumulatedMillis = 0L;

    private String dialogText;

    private int ringIconTick;

    private int boardTopRow;
    private int cursorBlink;
    private int boardX;
    private int boardY;
    private int rowIconX;
    private int rowIconY;
    private int coinsX;
    private int coinsY;
    private int starX;
    private int starY;
    private int arrowUpY;
    private int arrowDownY;
    private int arrowX;

    private Image primaryBanner;
    private Image secondaryBanner;
    private Image bannerImage;
    private int bannerStartX;
    private int bannerY;
    private int bannerTick;
    private int bannerPhase;
    private int bannerImageOffsetY;

	private int frame;
	private TextTable storyTexts = null;
	private SoundRequest sound = null;
	private SoundRequest bgm = null;
	private boolean layoutDirty;
	private int animTick2;
	private int columnCount = 5;
	private int totalScore;
	private int convertedScore;
	private int extra;
	private boolean fightReady;
	private byte lastRank;
	private int badgeX = 12;
	private int badgeY = 10;
	private int buttonX;
	private int buttonY;
	private int iconX;
	private int iconY;
	private int iconSpacing;
	private int tallyX;
	private int tallyY;
	private boolean tallyPending;
	private int tallyMarkFrame;
	private Image footerImage;
	private Image footerDecor;
	private int speechBarY;
	private int decorX;
	private int decorY;
	private int speechBlinkTick;
	private int pageFirstLine;
	private int storyMarginY;
	private int storyTextWidth;
	private int storyLineGap;
	private boolean storyScrolling;
	private int storyScroll;
	private byte upgradeBits;
	private byte suitBits;
	private int achievementBits;
	private byte storyBits;
	private int hintBits;
	private void drawStatusPanel(Graphics g, int top) {
		this.guiSprites.setFrame(117);
		// Places the sprite's anchor at x 120, the screen centre; the other elements are
		// positioned relative to left.
		int left = 120 - this.guiSprites.getAnchorX();
		this.guiSprites.drawAt(left, top, 0, false);
		drawFramedImage(g, 120, 20, this.endingMain, 0, this.endingOffsetY, true);
		this.guiSprites.setFrame(55);
		this.guiSprites.drawAt(left + this.badgeX, top + this.badgeY, 0, false);
		this.guiSprites.setFrame(54);
		this.guiSprites.drawAt(left + this.buttonX, top + this.buttonY, 0, false);
		// In the tutorial at action 0, step 0, frame 235 replaces the three-icon row.
		if ((world.tutorial) && (worldIndex == 0) && (stageIndex == 0)) {
			this.guiBank.loadFrame(235);
			g.drawImage(this.guiBank.image, left + this.iconX + 10, top + this.iconY, 20);
		} else {
			// stageNumberStrip is a strip of 22-pixel tiles. worldIndex and stageIndex pick tiles by
			// index (2 gives source x 44), and the tile at x 110 is drawn between them.
			CanvasPainter.drawRegion(this.stageNumberStrip, left + this.iconX, top + this.iconY, worldIndex * 22, 0, 22, 22);
			CanvasPainter.drawRegion(this.stageNumberStrip, left + this.iconX + this.iconSpacing, top + this.iconY, 110, 0, 22, 22);
			CanvasPainter.drawRegion(this.stageNumberStrip, left + this.iconX + (this.iconSpacing << 1), top + this.iconY, stageIndex * 22, 0, 22, 22);
		}
	}
	private void drawTallyPanel(Graphics g, int top) {
		this.guiSprites.setFrame(117);
		int left = 120 - this.guiSprites.getAnchorX();
		this.guiSprites.drawAt(left, top, 0, false);
		drawFramedImage(g, 120, 20, this.endingMain, 0, this.endingOffsetY, true);
		for (int i = 0; i < 4; i++) {
			this.guiBank.loadFrame(166 + i);
			g.drawImage(this.guiBank.image, left + this.tallyX, top + this.tallyY + i * 20, 20);
			int numberX = this.guiBank.image.getWidth() + 5;
			// Rows 2 and 3 carry an extra frame 170, so their numbers move 48 pixels further
			// right.
			switch (i) {
				case 2:
					this.guiBank.loadFrame(170);
					g.drawImage(this.guiBank.image, left + 55 + this.tallyX, top + this.tallyY + 40, 20);
					numberX += 48;
					break;
				case 3:
					this.guiBank.loadFrame(170);
					g.drawImage(this.guiBank.image, left + 41 + this.tallyX, top + this.tallyY + 60, 20);
					numberX += 48;
					break;
			}
			this.guiBank.loadFrame(130);
			switch (i) {
				case 0:
					drawNumber(this.guiBank.image, this.score, left + this.tallyX + numberX, top + this.tallyY + 3, true);
					break;
				case 1:
					drawNumber(this.guiBank.image, this.totalScore, left + this.tallyX + numberX, top + this.tallyY + 23, true);
					break;
				case 2:
					drawNumber(this.guiBank.image, this.coinBonus, left + this.tallyX + numberX, top + this.tallyY + 44, true);
					break;
				case 3:
				default:
					drawNumber(this.guiBank.image, this.coins, left + this.tallyX + numberX, top + this.tallyY + 64, true);
					break;
			}
		}
		if (this.tallyPending) {
			// Shows marker frames 59 to 63 over five calls, then moves the round's score and bonus
			// into the totals exactly once.
			this.guiBank.loadFrame(59 + this.tallyMarkFrame);
			g.drawImage(this.guiBank.image, left + this.tallyX + 80, top + this.tallyY + 20 - 5, 3);
			g.drawImage(this.guiBank.image, left + this.tallyX + 120, top + this.tallyY + 60 - 5, 3);
			this.tallyMarkFrame += 1;
			if (this.tallyMarkFrame > 4) {
				this.tallyMarkFrame = 0;
				this.tallyPending = false;
				this.endingPhase += 1;
				this.totalScore += this.score;
				this.score = 0;
				// 每满 20000 分加一，最多为 9
				if (this.totalScore - this.convertedScore >= 20000) {
					// Only whole 20000-point steps count, and convertedScore keeps the amount already
					// converted. Example: totalScore 45000 and convertedScore 0 give +2 and convertedScore
					// 40000, and the 5000 left over counts toward the next step.
					this.lives += (this.totalScore - this.convertedScore) / 20000;
					this.convertedScore += (this.totalScore - this.convertedScore) / 20000 * 20000;
					if (this.lives > 9) this.lives = 9;
				}
				this.coins += this.coinBonus;
				this.coinBonus = 0;
			}
		}
	}
	private void drawFramedImage(Graphics g, int x, int y, Image img, int cxOff, int cyOff, boolean bright) {
		if (bright) this.guiSprites.setFrame(66); else this.guiSprites.setFrame(67);
		this.guiSprites.drawAt(x - this.guiSprites.getAnchorX(), y + 28, 0, false);
		// Anchor 17 centers the image horizontally on x, 28 pixels below the frame top.
		g.drawImage(img, x + cxOff, y + 28 + cyOff, 17);
		this.guiSprites.setFrame(65);
		this.guiSprites.drawAt(x - this.guiSprites.getAnchorX(), y, 0, false);
	}
	private void updateRank() {
		// Each part is scaled so full marks give 1000 (20000 points, timeLeft 200, deathCount at
		// 0), and dividing the sum by 30 gives a percentage. Example: score 10000, timeLeft 100
		// and deathCount 0 give (500 + 500 + 1000) / 30 = 66, which is rank 2.
		int scorePart = this.score * 1000 / 20000;
		int clockPart = this.timeLeft * 1000 / 200;
		int noDeathPart = this.deathCount > 0 ? 0 : 1000;
		int percent = (scorePart + clockPart + noDeathPart) / 30;
		if (percent >= 80) this.lastRank = 3;
		else if (percent >= 60) this.lastRank = 2;
		else if (percent >= 20) this.lastRank = 1;
		else this.lastRank = 0;
	}
	/** 按随机概率在指定位置生成奖励效果（5% 为 76 号动画，15% 为 75 号动画） */
	private void showPopup(int x, int y) {
		// A draw of 0..4 gives animation 76, 5..19 gives 75, and anything else shows nothing. An
		// effect that is still alive is never replaced.
		int r = this.nextRandom();
		if ((r >= 0) && (r < 5)) {
			if (this.powerUp == null) {
				this.powerUp = new Effect();
				this.powerUp.setKind(76);
				this.powerUp.x = x;
				this.powerUp.y = y;
				this.powerUp.frame = 0;
				this.powerUp.prepare();
				this.powerUp.setHitBox(this.powerUp.x - this.powerUp.anchorX, this.powerUp.y - this.powerUp.anchorY, this.powerUp.width, this.powerUp.height);
			} else if (!this.powerUp.alive) {
				this.powerUp.setKind(76);
				this.powerUp.x = x;
				this.powerUp.y = y;
				this.powerUp.frame = 0;
				this.powerUp.prepare();
				this.powerUp.setHitBox(this.powerUp.x - this.powerUp.anchorX, this.powerUp.y - this.powerUp.anchorY, this.powerUp.width, this.powerUp.height);
				this.powerUp.alive = true;
			}
		} else if ((r >= 5) && (r < 20)) {
			if (this.powerUp != null) {
				if (!this.powerUp.alive) {
					this.powerUp.setKind(75);
					this.powerUp.x = x;
					this.powerUp.y = y;
					this.powerUp.frame = 0;
					this.powerUp.prepare();
					this.powerUp.setHitBox(this.powerUp.x - this.powerUp.anchorX, this.powerUp.y - this.powerUp.anchorY, this.powerUp.width, this.powerUp.height);
					this.powerUp.alive = true;
				}
			} else {
				this.powerUp = new Effect();
				this.powerUp.setKind(75);
				this.powerUp.x = x;
				this.powerUp.y = y;
				this.powerUp.frame = 0;
				this.powerUp.prepare();
				this.powerUp.setHitBox(this.powerUp.x - this.powerUp.anchorX, this.powerUp.y - this.powerUp.anchorY, this.powerUp.width, this.powerUp.height);
			}
		}
	}
	private void dimScreen(Graphics g, int alpha) {
		// Values outside 1..255 draw nothing; otherwise a full-screen gradient runs from 0 to
		// alpha.
		if ((alpha < 1) || (alpha > 255)) return;
		SpriteDrawer.drawGradient(0, 0, 240, 320, 0, alpha);
	}
	private void drawSpeech(Graphics g, String msg) {
		// The first character picks the bar style, and the first two characters are cut from the
		// text. Other prefixes draw nothing but still advance the blink counter.
		if (msg.startsWith("x")) {
			drawTextBar(g, 0);
			drawScrollText(g, msg.substring(2));
		} else if (msg.startsWith("s")) {
			drawTextBar(g, 1);
			drawScrollText(g, msg.substring(2));
		} else if (msg.startsWith("b")) {
			drawTextBar(g, 2);
			drawScrollText(g, msg.substring(2));
		}
		this.speechBlinkTick += 1;
		this.speechBlinkTick %= 4;
	}
	private void drawTextBar(Graphics g, int graphicType) {
		if (this.footerImage == null) {
			this.footerImage = this.guiBank.loadFrame(2);
			this.footerDecor = this.guiBank.loadFrame(3);
		}
		// The white fill covers the area above the bar as it slides down.
		if (this.speechBarY > 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, this.speechBarY);
		}
		g.drawImage(this.footerImage, 0, this.speechBarY, 20);
		CanvasPainter.drawPattern(this.footerImage, 240, this.speechBarY, 24, 2);
		this.guiBank.loadFrame(1);
		switch (graphicType) {
			case 0:
				g.drawImage(this.footerDecor, this.decorX, this.speechBarY + this.decorY, 20);
				// speechBlinkTick cycles 0..3 in drawSpeech, so the right half of frame 1 shows one
				// call in four.
				if (this.speechBlinkTick == 2) CanvasPainter.drawRegion(this.guiBank.image, 192, this.speechBarY, this.guiBank.image.getWidth() >> 1, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				else CanvasPainter.drawRegion(this.guiBank.image, 192, this.speechBarY, 0, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				break;
			case 1:
				CanvasPainter.drawPattern(this.footerDecor, 240 - this.decorX, this.speechBarY + this.decorY, 24, 2);
				if (this.speechBlinkTick == 2) CanvasPainter.drawRegion(this.guiBank.image, 35, this.speechBarY, this.guiBank.image.getWidth() >> 1, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				else CanvasPainter.drawRegion(this.guiBank.image, 35, this.speechBarY, 0, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				break;
			case 2:
				g.drawImage(this.footerDecor, 120, this.speechBarY + this.decorY + 9, 24);
				CanvasPainter.drawPattern(this.footerDecor, 120, this.speechBarY + this.decorY + 9, 20, 2);
				g.drawImage(this.footerDecor, 27, this.speechBarY + this.decorY - 3, 24);
				g.drawImage(this.footerDecor, 32, this.speechBarY + this.decorY + 2, 20);
				CanvasPainter.drawPattern(this.footerDecor, 208, this.speechBarY + this.decorY + 2, 24, 2);
				CanvasPainter.drawPattern(this.footerDecor, 213, this.speechBarY + this.decorY - 3, 20, 2);
				if (this.speechBlinkTick == 2) CanvasPainter.drawRegion(this.guiBank.image, 192, this.speechBarY, this.guiBank.image.getWidth() >> 1, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				else CanvasPainter.drawRegion(this.guiBank.image, 192, this.speechBarY, 0, 0, this.guiBank.image.getWidth() >> 1, this.guiBank.image.getHeight());
				break;
		}
		this.speechBarY += this.speechSlide;
		// speechBarY slides by speechSlide per call and stops at 0 or at three text lines. Zeroing
		// speechSlide at either limit is what drawScrollText waits for before it turns a page.
		if (this.speechBarY > (CanvasPainter.lineHeight + 2) * 3) {
			this.speechBarY = (CanvasPainter.lineHeight + 2) * 3;
			this.speechSlide = 0;
		} else if (this.speechBarY < 0) {
			this.speechBarY = 0;
			this.speechSlide = 0;
		}
	}
	private void drawScrollText(Graphics g, String msg) {
		String[] lines = GameScreen.wrapText(msg, ' ', 240);
		g.setColor(0);
		g.setFont(CanvasPainter.font);
		if (lines.length > 1) {
			// The clip is at most three lines tall, or the bar's current height while it slides
			// in.
			if (this.speechBarY > CanvasPainter.lineHeight * 3 + 2) g.setClip(0, 0, 240, CanvasPainter.lineHeight * 3 + 2);
			else g.setClip(0, 0, 240, this.speechBarY);
			for (int i = 0; i < lines.length; i++) {
				// pageFirstLine is the first line of the current page. The line before it and the
				// three lines of the page are drawn, shifted by dialogCursor.
				if (i >= this.pageFirstLine - 1) {
					if ((i == this.pageFirstLine - 1) && (0 >= CanvasPainter.lineHeight + 2)) continue;
					if (i > this.pageFirstLine + 3 - 1) break;
					g.drawString(lines[i], 0, this.dialogCursor + (CanvasPainter.lineHeight + 2) * i, 20);
				}
			}
		} else g.drawString(lines[0], 0, 0, 20);
		g.setClip(0, 0, 240, 320);
		switch (CanvasPainter.mode) {
			case 53:
				// 每次向后翻三行，到末尾时回到开头或停在最后一页
				if (this.speechSlide == 0) {
					this.pageFirstLine += 3;
					if (this.pageFirstLine >= lines.length) {
						if (!this.fightReady) {
							this.dialogCursor = 0;
							this.pageFirstLine = 0;
						} else this.pageFirstLine -= 3;
						this.dialogDone = true;
						break;
					}
					this.dialogCursor -= (CanvasPainter.lineHeight + 2) * 3;
					break;
				}
				break;
		}
	}
	private void drawStoryPage(Graphics g, int messageIndex) {
		String[] lines = GameScreen.wrapText(this.storyTexts.getText(messageIndex), ' ', this.storyTextWidth);
		CanvasPainter.setTextMode(0);
		this.guiBank.loadFrame(messageIndex + 29);
		g.drawImage(this.guiBank.image, 120, this.storyMarginY, 17);
		g.setColor(16777215);
		g.setFont(CanvasPainter.font);
		// The shift binds looser than the minus, so this is (240 - storyTextWidth) / 2 and centers
		// the wrapped column. Example: storyTextWidth 200 gives x 20.
		int textX = 240 - this.storyTextWidth >> 1;
		int y = (this.storyMarginY << 1) + this.guiBank.image.getHeight();
		g.setClip(textX, y, this.storyTextWidth, 320 - y - this.storyMarginY);
		for (int i = 0; i < lines.length; i++) {
			if (this.storyScrolling) {
				// While scrolling, a line is skipped once its bottom passes above the clip top.
				// When the last line goes, scrolling stops and storyFinished is set.
				if ((CanvasPainter.lineHeight + this.storyLineGap) * i + CanvasPainter.lineHeight - this.storyScroll <= 0) {
					if (i == lines.length - 1) {
						this.storyScroll = 0;
						this.storyScrolling = false;
						this.storyFinished = true;
					}
				} else g.drawString(lines[i], textX, y + (CanvasPainter.lineHeight + this.storyLineGap) * i - this.storyScroll, 20);
			} else g.drawString(lines[i], textX, y + (CanvasPainter.lineHeight + this.storyLineGap) * i, 20);
		}
		g.setClip(0, 0, 240, 320);
		// When not scrolling, storyScroll acts as a pause counter, and scrolling starts after more
		// than 20 calls.
		if ((!this.storyScrolling) && (this.storyScroll > 20)) {
			this.storyScroll = 0;
			this.storyScrolling = true;
		}
		this.storyScroll += 1;
		// The counter advances 6 per call instead of 1 when clipMask differs from NO_KEY.
		if (CanvasPainter.clipMask != CanvasPainter.NO_KEY) this.storyScroll += 5;
	}
	/** True in the states that stop the stage clock (GameScreen then moves the clock base on). */
	public final boolean isClockStopped() {
		switch (this.state) {
			case 3:
			case 5:
			case 6:
			case 10:
				return true;
		}
		return false;
	}
	/** 生成平行四边形色带图像：两端透明度渐变，中间一段固定半透明，其余使用 endAlpha */
	private static Image createGradient(int left, int fade, int height, int color, int startAlpha, int endAlpha) {
		int width = left + 140;
		Image img = Image.createImage(width, height);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, width, height);
		int cap = 0;
		int rectX = 0;
		int rectY = 0;
		int c = color;
		int baseX = left;
		int topX = width - left;
		int topY = 0;
		int endX = baseX + topX;
		int endY = height;
		g.setColor(c);
		// The two triangles form a parallelogram whose rows are each 140 pixels wide, shifted
		// right by up to left pixels over the height.
		g.fillTriangle(rectX, rectY, baseX, endY, topX, topY);
		g.fillTriangle(baseX, endY, topX, topY, endX, endY);
		int[] rgb = new int[width * height];
		img.getRGB(rgb, 0, width, 0, 0, width, height);
		for (int y = 0; y < height; y++) {
			int xIdx = 0;
			for (int x = 0; x < width; x++) {
				// Pixels left black by the fill keep alpha 0, so a color whose RGB part is 0
				// yields a fully transparent image.
				rgb[(y * width + x)] &= 16777215;
				if ((rgb[(y * width + x)] & 16777215) != 0) {
					// xIdx counts only filled pixels in the row, so the fades follow the slanted
					// edges. Alpha rises from 0 to 78 over the first 40 pixels and falls at the
					// same slope over the last 40; for example, xIdx 101 gives (140 - 101) * 2 =
					// 78.
					if (xIdx < 40) rgb[(y * width + x)] |= xIdx << 1 << 24;
					else if (xIdx > width - left - 40) rgb[(y * width + x)] |= (width - left - xIdx << 1) << 24;
					else if ((xIdx > 50) && (xIdx < 60)) {
						rgb[(y * width + x)] |= 1342177280;
					} else rgb[(y * width + x)] |= (endAlpha > 0 ? endAlpha : 0) << 24;
					xIdx++;
				}
			}
		}
		return Image.createRGBImage(rgb, width, height, true);
	}
	private void drawTransform(Graphics g, int x, int y) {
		g.drawImage(this.transformImages[this.transformFrame], x, y, 33);
		this.transformFrame += 1;
		if (this.transformFrame >= 5) { this.transforming = false; this.transformFrame = 0; }
	}
	private void drawMarker(Graphics g, int x, int y, int frame) {
		this.guiBank.loadFrame(frame + 59);
		g.drawImage(this.guiBank.image, x, y, 3);
	}
	public final void setDialogId(int id) {
		this.dialogId = id;
	}
	private void closeCurtain() {
		this.engine.clearCurtainClosed();
		this.engine.startCurtain(0);
	}
	private void openCurtain() {
		this.engine.clearCurtainClosed();
		this.engine.startCurtain(1);
	}
	public final void playStageMusic() {
		if (CanvasPainter.soundLevel > 0) {
			try {
				if ((this.worldIndex == 3) && (this.stageIndex == 3)) this.sound = new SoundRequest(new StringBuffer().append("l_").append(this.worldIndex + 1).toString());
				else this.sound = new SoundRequest(new StringBuffer().append("l_").append(this.worldIndex + 1).toString());
			} catch (Exception e) {
				// If the request cannot be built, sound keeps its previous value, and that value
				// is played.
				System.out.println(new StringBuffer().append("soundplay error!!! @ sound : l_").append(this.worldIndex + 1).toString());
				e.printStackTrace();
			}
			// When layoutDirty is set, bgm plays instead of the track just built.
			if (this.layoutDirty) {
				CanvasPainter.playMusic(this.bgm);
				return;
			}
			CanvasPainter.playMusic(this.sound);
		}
	}
	private int nextRandom() {
		// Clearing the sign bit keeps the remainder in 0..99; a plain % would give negative values
		// for half the draws.
		return (this.engine.random.nextInt() & 0x7FFFFFFF) % 100;
	}
	private int nextInRange(int min, int max) {
		// The result lies in min..max inclusive. max must be at least min, and max == min - 1
		// divides by zero.
		return (this.engine.random.nextInt() & 0x7FFFFFFF) % (max - min + 1) + min;
	}
	public final void resetProgress() {
		this.lives = 3;
		this.totalScore = 0;
		this.convertedScore = 0;
		this.coins = 0;
		this.extra = 0;
		this.unlockedWorld = 0;
		this.unlockedStage = 0;
		for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = 0;
		for (int i = 0; i < this.suitUnlocked.length; i++) this.suitUnlocked[i] = false;
		this.suitUnlocked[5] = true;
		for (int i = 0; i < this.achievements.length; i++) this.achievements[i] = false;
		for (int i = 0; i < this.bestRanks.length; i++) this.bestRanks[i] = 0;
		for (int i = 0; i < this.storySeen.length; i++) this.storySeen[i] = false;
		for (int i = 0; i < this.world.hintShown.length; i++) this.world.hintShown[i] = false;
		this.tutorialDone = false;
		this.saveMarker = 0;
		this.firstPlay = true;
		// unlockedWorld and unlockedStage were zeroed above, so the current world and stage restart at 0/0.
		// saveProgress must run last so the cleared values and saveMarker are what gets
		// stored.
		this.worldIndex = this.unlockedWorld;
		this.stageIndex = this.unlockedStage;
		this.suitCursor = 0;
		saveProgress();
	}
	/** 将各标志数组按位打包后写入存档 */
	private void saveProgress() {
		// loadProgress treats a stored saveMarker of 0 as never saved, so it is raised to at least 1
		// before every write; resetProgress relies on this to mark its fresh save as existing.
		if (this.saveMarker == 0) this.saveMarker += 1;
		this.upgradeBits = 0;
		// Each upgradeLevels entry takes two bits, so four entries fill the byte exactly; an entry
		// above 3 would spill into the next entry's bits. Example: {1,0,3,2} packs to 1 | 3<<4 |
		// 2<<6 = 0xB1.
		for (int i = 0; i < upgradeLevels.length; i++) this.upgradeBits = (byte)(this.upgradeBits | upgradeLevels[i] << (i << 1));
		this.suitBits = 0;
		for (int i = 0; i < this.suitUnlocked.length; i++) this.suitBits = (byte)(this.suitBits | (this.suitUnlocked[i] ? 1 : 0) << i);
		this.achievementBits = 0;
		for (int i = 0; i < this.achievements.length; i++) this.achievementBits |= (this.achievements[i] ? 1 : 0) << i;
		this.storyBits = 0;
		// Seven flags use bits 0 to 6, so the byte's sign bit is never set.
		for (int i = 0; i < this.storySeen.length; i++) this.storyBits = (byte)(this.storyBits | (this.storySeen[i] ? 1 : 0) << i);
		this.hintBits = 0;
		for (int i = 0; i < this.world.hintShown.length; i++) this.hintBits |= (this.world.hintShown[i] ? 1 : 0) << i;
		CanvasPainter.writeByte((byte)this.lives, 1);
		CanvasPainter.writeInt(this.totalScore, 20, 0);
		CanvasPainter.writeInt(this.convertedScore, 84, 0);
		CanvasPainter.writeInt(this.coins, 148, 0);
		CanvasPainter.writeInt(this.extra, 212, 0);
		CanvasPainter.writeByte((byte)this.unlockedWorld, 273);
		CanvasPainter.writeByte((byte)this.unlockedStage, 289);
		CanvasPainter.writeByte(this.upgradeBits, 305);
		CanvasPainter.writeByte(this.suitBits, 321);
		CanvasPainter.writeInt(this.achievementBits, 340, 0);
		for (int i = 0; i < 25; i++) CanvasPainter.writeInt(this.bestRanks[i], 401, i);
		CanvasPainter.writeByte(this.storyBits, 801);
		CanvasPainter.writeInt(this.hintBits, 820, 0);
		CanvasPainter.writeByte((byte)(this.tutorialDone ? 1 : 0), 881);
		CanvasPainter.writeByte((byte)this.lives, 897);
		CanvasPainter.writeByte((byte)this.saveMarker, 913);
		CanvasPainter.writeByte((byte)(this.firstPlay ? 1 : 0), 929);
		CanvasPainter.save();
	}
	/** 读取存档并解包各标志位；从未保存过时写入初始值 */
	public final void loadProgress() {
		this.lives = CanvasPainter.readByte(1);
		this.totalScore = CanvasPainter.readInt(20, 0);
		this.convertedScore = CanvasPainter.readInt(84, 0);
		this.coins = CanvasPainter.readInt(148, 0);
		this.extra = CanvasPainter.readInt(212, 0);
		this.unlockedWorld = CanvasPainter.readByte(273);
		this.unlockedStage = CanvasPainter.readByte(289);
		this.upgradeBits = CanvasPainter.readByte(305);
		this.suitBits = CanvasPainter.readByte(321);
		this.achievementBits = CanvasPainter.readInt(340, 0);
		for (int i = 0; i < 25; i++) this.bestRanks[i] = ((byte)CanvasPainter.readInt(401, i));
		this.storyBits = CanvasPainter.readByte(801);
		this.hintBits = CanvasPainter.readInt(820, 0);
		this.tutorialDone = (CanvasPainter.readByte(881) == 1);
		this.lives = CanvasPainter.readByte(897);
		this.saveMarker = CanvasPainter.readByte(913);
		this.firstPlay = (CanvasPainter.readByte(929) == 1);
		this.worldIndex = this.unlockedWorld;
		this.stageIndex = this.unlockedStage;
		// The & 0x3 mask drops the sign bits of a negative stored byte, so 0xB1 read back as -79
		// still unpacks to {1,0,3,2}.
		for (int i = 0; i < upgradeLevels.length; i++) upgradeLevels[i] = ((byte)(this.upgradeBits >> (i << 1) & 0x3));
		for (int i = 0; i < this.suitUnlocked.length; i++) this.suitUnlocked[i] = ((this.suitBits >> i & 0x1) == 1);
		if (!this.suitUnlocked[5]) this.suitUnlocked[5] = true;
		for (int i = 0; i < this.achievements.length; i++) this.achievements[i] = ((this.achievementBits >> i & 0x1) == 1);
		for (int i = 0; i < this.storySeen.length; i++) this.storySeen[i] = ((this.storyBits >> i & 0x1) == 1);
		for (int i = 0; i < this.world.hintShown.length; i++) this.world.hintShown[i] = ((this.hintBits >> i & 0x1) == 1);
		// A zero saveMarker means no save exists yet; defaults are applied and written at once so the
		// next load finds a marked record.
		if (this.saveMarker == 0) {
			this.firstPlay = true;
			this.lives = 3;
			saveProgress();
		}
		this.suitCursor = 0;
	}
	{
		bestRanks = new byte[25];
		camera = new Camera();
		// plain layout values for the 240x320 screen, and the tab count
		tabCount = 4;
		lockOffsetX = -20;
		lockOffsetY = -16;
		shopBuddyX = 40;
		shopBuddyY = 100;
		shopHeroX = -30;
		shopHeroY = 40;
		tabX = 60;
		tabY = 88;
		fallingX = 195;
		fallingY = 45;
		resultX = 88;
		resultY = 138;
		ringOffsetY = 80;
		ringRadiusX = 80;
		ringRadiusY = 40;
		headerY = 5;
		bubbleX = 8;
		bubbleY = 220;
		cellOffsetX = new int[] {20, 75, 20, 75, 140};
		cellOffsetY = new int[] {40, 40, 100, 100, 70};
		cellShiftX = 4;
		cellShiftY = 4;
		boardY = 26;
		rowIconX = 40;
		rowIconY = 48;
		coinsX = 30;
		coinsY = 172;
		starX = 80;
		starY = 40;
		arrowUpY = 30;
		arrowDownY = 150;
		arrowX = 178;
		bannerStartX = 318;
		bannerY = 85;
		buttonX = 12;
		buttonY = 40;
		iconX = 90;
		iconY = 10;
		iconSpacing = 24;
		tallyX = 20;
		tallyY = 20;
		decorX = 32;
		decorY = 8;
		storyMarginY = 10;
		storyTextWidth = 200;
		storyLineGap = 2;
	}
}
