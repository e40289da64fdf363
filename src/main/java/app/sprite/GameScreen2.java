package app.sprite;

import app.core.canvas.CanvasPainter;
import app.game.GameState;
import app.game.ScrollController;
import app.core.graphics.FrameBank;
import app.map.SpriteCache;

/**
 * Menu and in-game screen of the main game.
 * What it shows and how it reacts to keys depends on the current state.
 */
public final class GameScreen2 {

    private int state;
    private int nextState = -1;
    private int lastState = -1;
    private int stateTick;
    private int stateFrame;
    private int tick;

    /** The screen that owns this one. */
    private GameScreen engine;

    /** Kind of loading started when entering state 2. */
    private byte loadMode;
    private boolean active = true;

    /** The player character. */
    private Actor player;

    /** The sprite of the boss enemy. */
    private CharacterSprite boss;

    /** The decoration of the screen. */
    private Effect bonus;

    /** The sections of the screen decoration. */
    private Effect[] bonusSprites;

    /** Selected slot on the suit menu. */
    private byte suitCursor;
    /**
     * Cursor held on entry to the suit menu; restored on leaving without a change and after a
     * refused pick.
     */
    private byte savedSuitCursor;
    /**
     * While set, the suit menu can be left or confirmed only with suit 4 under the cursor.
     */
    private boolean wildmanRequired;
    private boolean locked;

    /** Suit index shown at each slot of the suit menu. */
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

    /** The painter to refer to image resources. */
    public SpriteCache painter = null;

    /** The framebuffer for the map drawing. */
    private FrameBank overlayView = null;

    public GameState world = null;

    private ScrollController audioQueue = null;

    private int maxStage;
    private int maxLevel;
    public boolean firstPlay;
    private int bonusTimer;
    private int bonusCount;
    private boolean bonusActive;
    private int shakeX;
    private int shakeY;
    private int shakeTime;
    private boolean hintVisible;
    private boolean hintSeen;
    private int loadProgress;
    private boolean tutorialPending;
    private int loadStep;
    private boolean introShown;

    /** Tutorial tasks for the elephant, monkey and sparrow suits. */
    private boolean elephantLesson;
    private boolean monkeyLesson;
    private boolean sparrowLesson;
    private int lessonStep;
    private int lessonTimer;

    /**
     * Starting form offset, the same pair restored when leaving suits 1 or 3.
     */
    private int formOffsetX = -22;
    private int formOffsetY = -13;
    public long resumeTime;
    private int optionValue;
    public boolean dialogShown;
    private int dialogId;
    /**
     * Top position of the scrolling text; scrolling up stops here.
     */
    private int textScrollY = -25;
    private int textHeight;
    private String suitMessage;
    private int helpScroll;
    private int cursorAnimFrame;
    private int cursorAnimTick;
    /**
     * Credits start position, set again each time option 2 is entered.
     */
    private int creditsY = 92;
    private int creditsOffset = 0;
    private int selectedStage;
    private int selectedLevel;
    private int stageScroll;
    private boolean levelPicking;
    private boolean textShown;
    private int levelPanelFrame;
    private int levelPanelTick;
    private int stageFrame;
    private int scrollTick;
    /**
     * Shared by all instances. Entries 2 and 3 add to the glide speed of suits 1 and 3.
     */
    public static byte[] CARD_CAP = new byte[4];
    private int optionIndex;
    private int optionCount;
    private boolean inputLocked;
    private int endingPhase;
    private int endingDelay;
    private boolean endingDone;
    private int stageTick;
    private int wildmanCount;
    private int wildmanTimer;

    /**
     * Handles the key input for the current {@link #state}.
     */
    public final void update() {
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
                            setState(2);
                            initState();
                            // These are set after initState(), so they hold these values whatever
                            // initState() leaves. This path also calls resetProgress(); the
                            // first-play path below does not.
                            loadProgress = 0;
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
                        GameScreen.setNextScreen(2);
                        engine.switchScreen();
                        return;
                    case -6:
                    case -5:
                    case 53:
                        // On a first play, confirm goes straight to loading. Otherwise menuIndex 0
                        // opens stage select (state 4) and 1 opens dialog 1.
                        if (firstPlay) {
                            setState(2);
                            initState();
                            loadProgress = 0;
                            loadStep = 0;
                            loadMode = 0;
                            return;
                        }
                        if (engine.menuIndex == 0) {
                            setState(4);
                            initState();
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
                if (player.action != 6 && player.action != 8 && player.action != 9 && player.action != 10
                        && player.action != 99 && player.action != 7) {
                    // while gliding only the key of the gliding direction is accepted
                    if (player.gliding) {
                        // While gliding, the whole frame is dropped unless tertiaryKey is 51 when
                        // facing 0 or 49 when facing 1. That frame then reaches the tertiary
                        // switch below, which ends the glide.
                        switch (player.facing) {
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
                            if (player.action == 0) {
                                setState(10);
                                initState();
                                stateFrame = 0;
                                stateTick = 0;
                                optionIndex = 0;
                            }
                            break;

                        case -5:
                        case 53:
                            // Suits 2, 3 and 4 get one special move (action 9) until specialUsed
                            // is cleared.
                            if ((player.suit == 2 || player.suit == 4 || player.suit == 3) && !player.specialUsed) {
                                player.action = 9;
                                player.actionFrame = 0;
                                player.specialUsed = true;
                            }
                            break;

                        case -2:
                        case 56:
                            // A stomp needs the air and suit 2 and sets a downward vy of 20, as
                            // jumps here use negative vy.
                            if (player.inAir && player.suit == 2) {
                                player.stomping = true;
                                player.vy = 20;
                                // The lesson test reads the suit at suitCursor, not player.suit.
                                // After a successful change in state 3 the cursor stays on the
                                // chosen slot, so the two match.
                                if (elephantLesson && lessonStep == 2 && SUIT_ORDER[suitCursor] == 2) {
                                    lessonStep = 0;
                                    lessonTimer = 0;
                                    elephantLesson = false;
                                    world.stageCleared[5] = true;
                                }
                            }
                            break;

                        case -1:
                        case 50:
                            // While climbing, this key only switches to action 3.
                            if (player.climbing) {
                                player.action = 3;
                                player.actionFrame = 0;
                                break;
                            }
                            // One mid-air action 3 for suits 3, 4 and 5, only from action 2 and
                            // before doubleJumped is set; it stops all speed.
                            if (player.inAir && !player.doubleJumped && player.action == 2
                                    && (player.suit == 5 || player.suit == 4 || player.suit == 3)) {
                                player.action = 3;
                                player.vx = 0;
                                player.vy = 0;
                                player.actionFrame = 0;
                                break;
                            }
                            // From action 4 the player jumps off with vy -30, and doubleJumped
                            // blocks a further mid-air action.
                            if (player.action == 4) {
                                player.action = 2;
                                player.climbing = false;
                                player.inAir = true;
                                player.doubleJumped = true;
                                player.vy = -30;
                                if (monkeyLesson && lessonStep == 2 && SUIT_ORDER[suitCursor] == 0) {
                                    lessonStep = 0;
                                    lessonTimer = 0;
                                    monkeyLesson = false;
                                    world.stageCleared[6] = true;
                                }
                            }
                            break;

                        case 48:
                            if (player.action == 0) {
                                // Saved so that leaving the suit menu, or a refused pick, restores
                                // this slot.
                                savedSuitCursor = suitCursor;
                                setState(3);
                                initState();
                                stateFrame = 0;
                                stateTick = 0;
                            }
                            break;

                        case 49:
                            // Turning is skipped while onWall, so the wall-jump test below still
                            // sees the old facing.
                            if (player.facing == 0 && !player.onWall) {
                                player.facing = 1;
                                player.vx = 0;
                            }
                            if (player.climbing) {
                                player.action = 3;
                                player.animFrame = 0;
                                player.actionQueued = true;
                            } else if (player.inAir) {
                                // Off a wall, only suits 4 and 5 get the mid-air action 3 from
                                // this key, not after a wall jump or second jump. The up key also
                                // allows suit 3.
                                if (player.onWall) {
                                    // wall jump
                                    if (player.facing == 0) {
                                        player.facing = 1;
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.vx = -10;
                                        player.vy = -31;
                                    }
                                } else if (!player.wallJumped && !player.doubleJumped && player.action == 2
                                        && (player.suit == 5 || player.suit == 4)) {
                                    player.action = 3;
                                    player.vx = 0;
                                    player.vy = 0;
                                    player.actionFrame = 0;
                                    player.actionQueued = true;
                                }
                            } else if (player.action == 4) {
                                // Jumping off from action 4 also pushes vx -7, toward this key's
                                // side.
                                player.action = 2;
                                player.climbing = false;
                                player.inAir = true;
                                player.doubleJumped = true;
                                player.vy = -30;
                                player.vx = -7;
                            }
                            // lastDirection and the scroll nudge follow every press of this key,
                            // whatever else happened.
                            world.lastDirection = 1;
                            audioQueue.nudgeScroll();
                            break;

                        case 51:
                            if (player.facing == 1 && !player.onWall) {
                                player.facing = 0;
                                player.vx = 0;
                            }
                            if (player.climbing) {
                                player.action = 3;
                                player.animFrame = 0;
                                player.actionQueued = true;
                            } else if (player.inAir) {
                                if (player.onWall) {
                                    // wall jump
                                    if (player.facing == 1) {
                                        player.facing = 0;
                                        player.wallJumped = true;
                                        player.onWall = false;
                                        player.vx = 10;
                                        player.vy = -31;
                                    }
                                } else if (!player.wallJumped && !player.doubleJumped && player.action == 2
                                        && (player.suit == 5 || player.suit == 4)) {
                                    player.action = 3;
                                    player.vx = 0;
                                    player.vy = 0;
                                    player.actionFrame = 0;
                                    player.actionQueued = true;
                                }
                            } else if (player.action == 4) {
                                player.action = 2;
                                player.climbing = false;
                                player.inAir = true;
                                player.doubleJumped = true;
                                player.vy = -30;
                                player.vx = 7;
                            }
                            world.lastDirection = 2;
                            audioQueue.nudgeScroll();
                            break;

                        default:
                            break;
                    }

                    switch (CanvasPainter.secondaryKey) {
                        case -4:
                        case 54:
                            // A key against the facing only turns the player and stops vx, unless
                            // onWall. Movement that way needs a later frame.
                            if (player.facing == 1) {
                                if (!player.onWall) {
                                    player.facing = 0;
                                    player.vx = 0;
                                }
                            } else if (player.inAir) {
                                if (!player.onWall) {
                                    player.vx = 7;
                                }
                            } else if (player.action == 4) {
                                // From action 4 the terrain at y offset -(height + 10) decides: -1
                                // stops and switches to action 5, 31 moves on at 10.
                                switch (resolveTerrainPointType(resolveFieldCellIndex(player, 0, -player.height - 10))) {
                                    case -1:
                                        player.vx = 0;
                                        player.vy = 0;
                                        player.action = 5;
                                        break;
                                    case 31:
                                        player.vx = 10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.action == 5) {
                                player.vx = 7;
                            } else {
                                // Terrain at the player's own cell sets the walk. Type 1 moves at
                                // 10 either way; 97 and 98 are mirrored, speed 10 one way and
                                // action 5 at speed 5 the other. Types 2 to 7 call
                                // adjustAlleyAltitude().
                                switch (resolveTerrainPointType(resolveFieldCellIndex(player, 0, 0))) {
                                    case 1:
                                    case 98:
                                        player.vx = 10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        adjustAlleyAltitude(player);
                                        break;
                                    case 97:
                                        player.vx = 5;
                                        player.vy = 0;
                                        player.action = 5;
                                        player.climbing = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            // On a wall, these keys change neither lastDirection nor the scroll.
                            if (!player.onWall) {
                                world.lastDirection = 2;
                                audioQueue.nudgeScroll();
                            }
                            break;

                        case -3:
                        case 52:
                            if (player.facing == 0) {
                                if (!player.onWall) {
                                    player.facing = 1;
                                    player.vx = 0;
                                }
                            } else if (player.inAir) {
                                if (!player.onWall) {
                                    player.vx = -7;
                                }
                            } else if (player.action == 4) {
                                switch (resolveTerrainPointType(resolveFieldCellIndex(player, 0, -player.height - 10))) {
                                    case -1:
                                        player.vx = 0;
                                        player.vy = 0;
                                        player.action = 5;
                                        break;
                                    case 31:
                                        player.vx = -10;
                                        break;
                                    default:
                                        break;
                                }
                            } else if (player.action == 5) {
                                player.vx = -7;
                            } else {
                                switch (resolveTerrainPointType(resolveFieldCellIndex(player, 0, 0))) {
                                    case 1:
                                    case 97:
                                        player.vx = -10;
                                        break;
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 6:
                                    case 7:
                                        adjustAlleyAltitude(player);
                                        break;
                                    case 98:
                                        player.vx = -5;
                                        player.vy = 0;
                                        player.action = 5;
                                        player.climbing = false;
                                        break;
                                    default:
                                        break;
                                }
                            }
                            if (!player.onWall) {
                                world.lastDirection = 1;
                                audioQueue.nudgeScroll();
                            }
                            break;

                        case 49:
                            // A glide starts only in the air, not climbing, with vy at least 0 and
                            // below 5, no glide used yet, and only for suits 1 and 3. Speed is 7
                            // plus CARD_CAP[2] for suit 1 or CARD_CAP[3] for suit 3. For example,
                            // CARD_CAP[2] = 3 gives vx -10 here.
                            if (player.inAir && !player.climbing && player.vy >= 0 && player.vy < 5 && !player.glideUsed
                                    && (player.suit == 1 || player.suit == 3)) {
                                player.gliding = true;
                                player.action = 11;
                                player.animFrame = 0;
                                if (player.suit == 1) {
                                    player.vx = -(7 + CARD_CAP[2]);
                                } else {
                                    player.vx = -(7 + CARD_CAP[3]);
                                }
                                player.fallTracked = false;
                                audioQueue.scrollBy(player.vx);
                            }
                            break;

                        case 51:
                            if (player.inAir && !player.climbing && player.vy >= 0 && player.vy < 5 && !player.glideUsed
                                    && (player.suit == 1 || player.suit == 3)) {
                                player.gliding = true;
                                player.action = 11;
                                player.animFrame = 0;
                                if (player.suit == 1) {
                                    player.vx = 7 + CARD_CAP[2];
                                } else {
                                    player.vx = 7 + CARD_CAP[3];
                                }
                                player.fallTracked = false;
                                audioQueue.scrollBy(player.vx);
                                // Only this glide direction advances the sparrow lesson, and it
                                // needs lessonStep 1. The elephant and monkey lessons need step 2.
                                if (sparrowLesson && lessonStep == 1 && SUIT_ORDER[suitCursor] == 1) {
                                    lessonStep = 0;
                                    lessonTimer = 0;
                                    sparrowLesson = false;
                                    world.stageCleared[9] = true;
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
                            if (selectedStage == 2) {
                                // a long fall ends in a heavy landing
                                if (Math.abs(player.y - player.fallStartY) >= 72 && player.fallTracked && player.climbing
                                        && player.action != 12) {
                                    player.actionFrame = 0;
                                    player.action = 12;
                                    if (Math.abs(player.y - player.fallStartY) < 144) {
                                        player.impactLevel = 5;
                                    } else if (Math.abs(player.y - player.fallStartY) >= 192) {
                                        player.impactLevel = 8;
                                    } else {
                                        player.impactLevel = 7;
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
                                player.action = 5;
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
                if (stateFrame >= 8) {
                    switch (CanvasPainter.primaryKey) {
                        case -7:
                            if (dialogShown) {
                                dialogShown = false;
                                // Closing dialog 22 also returns to play, with the cursor put back
                                // where it was on entry.
                                if (dialogId == 22) {
                                    suitCursor = savedSuitCursor;
                                    setState(1);
                                    initState();
                                }
                                return;
                            }
                            // Leaving is blocked while a lesson waits at step 0 for its suit, or
                            // while wildmanRequired is set and suit 4 is not under the cursor. The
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
                            if (wildmanRequired && SUIT_ORDER[suitCursor] != 4) {
                                dialogId = 17;
                                dialogShown = true;
                                return;
                            }
                            suitCursor = savedSuitCursor;
                            setState(1);
                            initState();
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
                            // The same gate as leaving: a waiting lesson or wildmanRequired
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
                            if (wildmanRequired && SUIT_ORDER[suitCursor] != 4) {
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
                                        formOffsetX = -2;
                                        formOffsetY = 7;
                                    }
                                } else if (SUIT_ORDER[suitCursor] == 2 || SUIT_ORDER[suitCursor] == 0
                                        || SUIT_ORDER[suitCursor] == 5 || SUIT_ORDER[suitCursor] == 4) {
                                    formOffsetX = -22;
                                    formOffsetY = -13;
                                }
                                player.suit = SUIT_ORDER[suitCursor];
                                // Action 7 is in the set the play state ignores, so play keys do
                                // nothing while it lasts.
                                player.action = 7;
                                player.animFrame = 0;
                                player.applySuit();
                                // Choosing a lesson's suit moves that lesson from step 0 to 1.
                                if (elephantLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 2) {
                                    lessonStep++;
                                    lessonTimer = 0;
                                }
                                if (monkeyLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 0) {
                                    lessonStep++;
                                    lessonTimer = 0;
                                }
                                if (sparrowLesson && lessonStep == 0 && SUIT_ORDER[suitCursor] == 1) {
                                    lessonStep++;
                                    lessonTimer = 0;
                                }
                                // While wildmanRequired is set, a change goes to state 6 rather
                                // than back to play. Choosing suit 4 also counts the change and
                                // restarts wildmanTimer.
                                if (wildmanRequired) {
                                    if (SUIT_ORDER[suitCursor] == 4) {
                                        wildmanCount++;
                                        wildmanTimer = 0;
                                        setState(6);
                                        initState();
                                        // Replaces the pressed key with a code that matches none
                                        // of the key cases in this method.
                                        CanvasPainter.primaryKey = 268435455;
                                        return;
                                    }
                                    setState(6);
                                    initState();
                                    return;
                                }
                                setState(1);
                                initState();
                                return;
                            }
                            // suit already worn or not unlocked yet
                            suitMessage = SUIT_NAMES[SUIT_ORDER[suitCursor]];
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
                            if (textScrollY + 25 + textHeight < 130) {
                                if (textHeight > 130) {
                                    textScrollY = 130 - textHeight - 25;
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
                            levelPanelFrame = 0;
                            levelPanelTick = 0;
                            levelPicking = false;
                            return;
                        }
                        GameScreen.setNextScreen(2);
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
                        if (selectedStage == 5) {
                            setState(2);
                            initState();
                            loadProgress = 0;
                            loadStep = 0;
                            loadMode = 2;
                            return;
                        }
                        // The first confirm only opens the level picker at panel frame 3; the next
                        // confirm loads.
                        if (!levelPicking) {
                            levelPanelFrame = 3;
                            levelPicking = true;
                            scrollTick = 0;
                            return;
                        }
                        // A level loads only if reached: any level of an earlier stage, or up to
                        // maxLevel in maxStage. A locked pick leaves the picker open and does
                        // nothing.
                        if (selectedStage < maxStage || selectedStage == maxStage && selectedLevel <= maxLevel) {
                            setState(2);
                            initState();
                            loadProgress = 0;
                            loadStep = 0;
                            loadMode = 0;
                            levelPanelFrame = 0;
                            levelPanelTick = 0;
                            levelPicking = false;
                            if (selectedStage == 1 && selectedLevel == 4) {
                                tutorialPending = false;
                                return;
                            }
                        }
                        break;

                    case -4:
                    case 54:
                        if (levelPicking) {
                            // Level keys act only once levelPanelFrame reaches 6. Levels wrap over
                            // 0 to 4; for example, 4 + 1 gives 0.
                            if (levelPanelFrame >= 6) {
                                selectedLevel++;
                                if (selectedLevel >= 5) {
                                    selectedLevel -= 5;
                                }
                            }
                            return;
                        }
                        // Outside the picker, these keys set stageScroll to 15 or -15 and restart
                        // scrollTick.
                        stageScroll = 15;
                        scrollTick = 0;
                        return;

                    case -3:
                    case 52:
                        if (levelPicking) {
                            if (levelPanelFrame >= 6) {
                                selectedLevel--;
                                if (selectedLevel < 0) {
                                    selectedLevel += 5;
                                }
                            }
                            return;
                        }
                        stageScroll = -15;
                        scrollTick = 0;
                        return;

                    case -2:
                    case -1:
                    case 50:
                    case 56:
                        // Up and down act alike: 0 and 1 go to 2 and 3, 2 and 3 go back to 0 and
                        // 1, and 4 goes to 1.
                        if (levelPicking && levelPanelFrame >= 6) {
                            if (selectedLevel < 2) {
                                selectedLevel += 2;
                                return;
                            }
                            if (selectedLevel == 4) {
                                selectedLevel -= 3;
                                return;
                            }
                            selectedLevel -= 2;
                            return;
                        }
                        break;

                    default:
                        break;
                }
                return;

            case 9:
                // Ending keys count only at phase 10 and from phase 13 on.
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
                            endingDelay = 3;
                            return;
                        }
                        if (endingPhase == 13) {
                            endingDone = true;
                            return;
                        }
                        endingPhase = 0;
                        setState(2);
                        initState();
                        loadProgress = 0;
                        loadStep = 0;
                        loadMode = 1;
                        break;
                    default:
                        break;
                }
                return;

            case 10:
                // The options state ignores keys while engine.busy is set.
                if (engine.busy) {
                    return;
                }
                switch (CanvasPainter.primaryKey) {
                    case -7:
                        // With a dialog open on option 3 this key does nothing. Otherwise it
                        // resumes play and records resumeTime.
                        if (dialogShown && optionIndex == 3) {
                            break;
                        }
                        resumeTime = System.currentTimeMillis();
                        setState(1);
                        initState();
                        return;

                    case -4:
                    case 54:
                        optionIndex++;
                        // optionIndex wraps over 0 to optionCount - 1 by one step; for example,
                        // with optionCount 4, 3 + 1 gives 0. Entering an option resets its own
                        // view: option 1 its value, option 2 the credits to 92 and 0, option 3 the
                        // help scroll.
                        if (optionIndex >= optionCount) {
                            optionIndex -= optionCount;
                        }
                        switch (optionIndex) {
                            case 1:
                                optionValue = 0;
                                break;
                            case 2:
                                creditsY = 92;
                                creditsOffset = 0;
                                break;
                            case 3:
                                helpScroll = 0;
                                break;
                            default:
                                break;
                        }
                        break;

                    case -3:
                    case 52:
                        optionIndex--;
                        if (optionIndex < 0) {
                            optionIndex += optionCount;
                        }
                        switch (optionIndex) {
                            case 1:
                                optionValue = 0;
                                break;
                            case 2:
                                creditsY = 92;
                                creditsOffset = 0;
                                break;
                            case 3:
                                helpScroll = 0;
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
}
