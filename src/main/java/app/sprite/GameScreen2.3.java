package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import lib.engine.core.Screen;
import lib.engine.core.TextTable;
import lib.engine.image.ImageBank;
import app.sprite.Sprite;
import app.map.SpriteCache;
import lib.engine.sprite.SpriteLayer;
import lib.engine.sprite.SpritePool;
import lib.engine.world.Camera;

/**
 * Draws the current game state and also advances it. Counters such as introFrame, slideStep,
 * scriptTick and the shop and ending steps move forward inside paint, and several states read keys
 * here. Each paint call is therefore one animation and input step.
 */
public final class GameScreen2 {
    private int state;
    private int slideStep;
    private int selectPhase;
    private int blinkTick;
    private Game game;
    private byte subMode;
    private boolean active = true;
    private boolean playing;
    private Player player;
    private Actor[] actors;
    private Stage stage;
    private Item[] items;
    private byte suitCursor;
    private byte chosenSuit;
    private boolean showGuide;
    private boolean paused;
    // Display order of the six suits in the selection grid and the suit list
    private static final byte[] slotOrder = {5, 2, 4, 0, 1, 3};
    /**
     * Indexed by suit number, the same index used by unlockedSlot and by the values in slotOrder.
     * The shop reads a name with the same index it checks in unlockedSlot.
     */
    private static final String[] armorNames = {"\u7334\u5b50\u88c5", "\u9ebb\u96c0\u88c5", "\u5927\u8c61\u88c5",
            "\u8d85\u4eba\u88c5", "\u91ce\u4eba\u88c5", "\u666e\u901a\u88c5"};
    /**
     * Indexed by suit number, not by grid cell. Grid cell n shows suit slotOrder[n].
     */
    private boolean[] unlockedSlot = new boolean[6];
    private SpriteLayer layer = null;
    public Sprite heroSprite = null;
    public Sprite buddySprite = null;
    public Sprite uiSprite = null;
    public ImageBank uiImages = null;
    public ImageBank propImages = null;
    public ImageBank effectImages = null;
    private TextTable script = null;
    private TextTable suitTexts = null;
    private TextTable achievementTexts = null;
    public Camera camera = null;
    private int counter;
    private int timer;
    private boolean bonusMode;
    private byte bonusIndex;
    private int progress;
    private int dropStep;
    private int introStep;
    private boolean skipAnimation;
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
    private Image digitImage = null;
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
    private int lives;
    private int score;
    private int suitScroll;
    private int[] suitEntryHeights;
    public boolean popupVisible;
    private int popupType;
    /**
     * -25 is the resting top offset of the popup text. Scrolling up clamps back to this value and
     * closing the popup restores it.
     */
    private int popupScroll = -25;
    private int popupHeight;
    private int upgradeCost;
    private String popupSuitName;
    private String popupText;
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
    public Image[] backgroundImages = null;
    public Image[] iconImages = null;
    public Image skyImage = null;
    private int lockOffsetX;
    private int lockOffsetY;
    private int worldIndex;
    private int levelIndex;
    private int quakeOffset;
    private int quakeTick;
    /**
     * Static, with one entry per shop row rather than per suit. Row 0 upgrades suit 2, row 1 suit
     * 4, row 2 suit 1 and row 3 suit 3. The suit list in the pause menu uses the same mapping, so
     * both places must change together. Levels run from 0 to 3.
     */
    public static byte[] upgradeLevels = new byte[4];
    private int upgradeCursor;
    private int upgradeTop;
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
    private Image[] tabImages;
    private int tabIndex;
    private int tabX;
    private int tabY;
    private boolean showOverlay;
    private int endingPhase;
    private int endingStep;
    private byte endingVariant;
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
    private int dialogFade;
    private int dialogCursor;
    private int dialogLine;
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
     */
    public final void paint(Graphics graphics) {
        switch (this.state) {
            case 0:
                game.hud.drawTitle(graphics);
                break;
            case 1:
                drawLevel(graphics);
                if (showOverlay) {
                    // Overlay variant 1 is shown while the player is in state 10, and variant 0
                    // otherwise.
                    if (this.player.state == 10) {
                        drawOverlay(graphics, 1);
                        break;
                    }
                    drawOverlay(graphics, 0);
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
                            buddySprite.setFrame(0 + introFrame % 2);
                            break;
                        case 53:
                            buddySprite.setFrame(2 + introFrame % 2);
                            break;
                        case 54:
                            // Kinds 54, 60 and 61 play a four-step cycle that returns to the base
                            // frame on every even step.
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    buddySprite.setFrame(103);
                                    break;
                                case 1:
                                    buddySprite.setFrame(109);
                                    break;
                                case 3:
                                    buddySprite.setFrame(110);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 55:
                            buddySprite.setFrame(111 + introFrame % 3);
                            break;
                        case 56:
                            buddySprite.setFrame(114 + introFrame % 4);
                            break;
                        case 57:
                            buddySprite.setFrame(118 + introFrame % 2);
                            break;
                        case 58:
                            buddySprite.setFrame(120 + introFrame % 2);
                            break;
                        case 59:
                            buddySprite.setFrame(126 + introFrame % 2);
                            break;
                        case 60:
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    buddySprite.setFrame(149);
                                    break;
                                case 1:
                                    buddySprite.setFrame(150);
                                    break;
                                case 3:
                                    buddySprite.setFrame(151);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 61:
                            switch (introFrame % 4) {
                                case 0:
                                case 2:
                                    buddySprite.setFrame(156);
                                    break;
                                case 1:
                                    buddySprite.setFrame(157);
                                    break;
                                case 3:
                                    buddySprite.setFrame(158);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            buddySprite.setFrame(120 + introFrame % 2);
                            break;
                    }
                    // Mirrored draws (third argument 2) place x at x + offsetX - width, while
                    // normal draws use x - offsetX. This keeps the pivot on the same point when
                    // the sprite is flipped.
                    buddySprite.draw(introBuddyX + (introFrame << 3) + buddySprite.offsetX() - buddySprite.width(),
                            groundY - buddySprite.offsetY(), 2, false);
                    // Suit 0 uses the four frames 6 to 9. Any other suit s uses six frames from 6
                    // + (s - 1) * 6 + 4; for example, suit 2 gives frames 16 to 21.
                    heroSprite.setFrame(6 + (heroSuit > 0 ? (heroSuit - 1) * 6 + 4 : 0)
                            + introFrame % (heroSuit > 0 ? 6 : 4));
                    heroSprite.draw(introHeroX + (introFrame << 3) - heroSprite.offsetX(),
                            groundY - heroSprite.offsetY(), 0, false);
                } else if (introFrame >= 16 && introFrame < 24) {
                    // Frames 16 to 23 show the hero alone, starting 120 pixels right of introHeroX
                    // and moving 5 pixels per frame. The hero uses the three frames from 104 +
                    // heroSuit * 3.
                    heroSprite.setFrame(104 + heroSuit * 3 + (introFrame - 8) % 3);
                    heroSprite.draw(introHeroX + 120 + (introFrame - 16) * 5 - heroSprite.offsetX(),
                            groundY - heroSprite.offsetY(), 0, false);
                } else if (introFrame >= 24) {
                    // From frame 24 the hero is mirrored and runs back left at 8 pixels per frame
                    // while a chaser closes in from x 290 at the same rate. "introFrame - 24 << 3"
                    // means (introFrame - 24) * 8, because subtraction binds tighter than the
                    // shift.
                    heroSprite.setFrame(6 + (heroSuit > 0 ? (heroSuit - 1) * 6 + 4 : 0)
                            + introFrame % (heroSuit > 0 ? 6 : 4));
                    heroSprite.draw(introHeroX + 120 + 35 - (introFrame - 24 << 3) + heroSprite.offsetX()
                            - heroSprite.width(), groundY - heroSprite.offsetY(), 2, false);
                    // chaserKind picks the pursuer. Values outside 0 to 4 draw no chaser.
                    switch (chaserKind) {
                        case 0:
                            // Kind 0 hops: over a five-frame cycle it is raised 0, 30, 60, 30 and
                            // 0 pixels above groundY.
                            switch ((introFrame - 24) % 5) {
                                case 0:
                                    buddySprite.setFrame(86);
                                    buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                            groundY - buddySprite.offsetY(), 0, false);
                                    break;
                                case 1:
                                    buddySprite.setFrame(87);
                                    buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                            groundY - 30 - buddySprite.offsetY(), 0, false);
                                    break;
                                case 2:
                                    buddySprite.setFrame(88);
                                    buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                            groundY - 60 - buddySprite.offsetY(), 0, false);
                                    break;
                                case 3:
                                    buddySprite.setFrame(88);
                                    buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                            groundY - 30 - buddySprite.offsetY(), 0, false);
                                    break;
                                case 4:
                                    buddySprite.setFrame(86);
                                    buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                            groundY - buddySprite.offsetY(), 0, false);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 1:
                            buddySprite.setFrame(27 + introFrame % 6);
                            buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                    groundY - buddySprite.offsetY(), 0, false);
                            break;
                        case 2:
                            // Kind 2 uses a fixed baseline of 130 and kind 4 uses 80, so neither
                            // follows groundY.
                            buddySprite.setFrame(10 + introFrame % 3);
                            buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                    130 - buddySprite.offsetY(), 0, false);
                            break;
                        case 3:
                            switch ((introFrame - 24) % 4) {
                                case 0:
                                case 1:
                                case 2:
                                    // Steps 0 to 2 pick frames 67, 71 and 75 (four apart), and
                                    // step 3 picks 71 again.
                                    buddySprite.setFrame(67 + ((introFrame - 24) % 4 << 2));
                                    break;
                                case 3:
                                    buddySprite.setFrame(71);
                                    break;
                                default:
                                    break;
                            }
                            buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                    groundY - buddySprite.offsetY(), 0, false);
                            break;
                        case 4:
                            buddySprite.setFrame(54 + introFrame % 3);
                            buddySprite.draw(290 - (introFrame - 24 << 3) - buddySprite.offsetX(),
                                    80 - buddySprite.offsetY(), 0, false);
                            break;
                        default:
                            break;
                    }
                }
                // The loading bar frame alternates on every paint.
                if (introFrame % 2 == 0) {
                    uiSprite.setFrame(52);
                } else {
                    uiSprite.setFrame(53);
                }
                uiSprite.draw(barX, barY, 0, false);
                // The clip limits the fill image to introFrame * 3 pixels of width, so at frame 20
                // the bar is 60 pixels wide. The clip must be reset to the full 240x320 screen
                // afterwards, or later drawing would be cut to the bar.
                graphics.setClip(barX + barFillX, barY + barFillY, introFrame * 3, 3);
                uiImages.select(124);
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so x and y are the image's top-left
                // corner.
                graphics.drawImage(uiImages.image, barX + barFillX, barY + barFillY, 20);
                graphics.setClip(0, 0, 240, 320);
                uiImages.select(177);
                graphics.drawImage(uiImages.image, labelX, labelY, 20);
                // The dots next to the label show only on even frames, which makes them blink.
                if (introFrame % 2 == 0) {
                    uiImages.select(178);
                    graphics.drawImage(uiImages.image, labelX + dotsX, labelY + dotsY, 20);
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
                if (showGuide) {
                    buddySprite.setFrame(132 + scriptTick / 2 % 2);
                    buddySprite.draw(190 + buddySprite.offsetX() - buddySprite.width(),
                            player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
                }
                // selectPhase advances one step per paint. Phase 0 slides the panel in, phases 1
                // to 4 settle and open it, phases 5 to 7 draw the grid while opening, and phase 8
                // is the interactive state.
                switch (selectPhase) {
                    case 0:
                        slideStep++;
                        uiSprite.setFrame(68);
                        // With offsetX 50 the slide goes from x -30 at step 0 to 80 at step 11.
                        // Phase 1 then draws at 60 and phases 2 onward at 70, which gives a short
                        // overshoot and settle.
                        uiSprite.draw(120 - uiSprite.offsetX() * 3 + uiSprite.offsetX() * slideStep / 5,
                                160 - uiSprite.offsetY(), 0, false);
                        // Phase 0 lasts 11 paints (slideStep 1 to 11).
                        if (slideStep >= 11) {
                            selectPhase++;
                        }
                        break;
                    case 1:
                        uiSprite.setFrame(68);
                        uiSprite.draw(120 - uiSprite.offsetX() - uiSprite.offsetX() / 5, 160 - uiSprite.offsetY(), 0,
                                false);
                        selectPhase++;
                        break;
                    case 2:
                    case 3:
                    case 4:
                        // Phases 2 to 4 draw frames 68 to 70, phases 5 to 7 draw frames 71 to 73,
                        // and phase 8 draws frame 74.
                        uiSprite.setFrame(68 + (selectPhase - 2));
                        uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                        selectPhase++;
                        break;
                    case 5:
                    case 6:
                    case 7: {
                        uiSprite.setFrame(68 + (selectPhase - 2));
                        int left = 120 - uiSprite.offsetX();
                        int top = 160 - uiSprite.offsetY();
                        uiSprite.draw(left, top, 0, false);
                        uiSprite.setFrame(45);
                        uiSprite.draw(120 - uiSprite.offsetX(), top + 40 - uiSprite.offsetY(), 0, false);
                        // The large icon shows the highlighted suit, using frame 39 plus the suit
                        // number.
                        uiSprite.setFrame(39 + slotOrder[suitCursor]);
                        uiSprite.draw(120 - uiSprite.offsetX(), top + 40 - uiSprite.offsetY(), 0, false);
                        uiSprite.setFrame(36);
                        // Six cell backgrounds, in 3 columns 53 pixels apart and 2 rows 47 pixels
                        // apart.
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                uiSprite.draw(left + 26 + col * 53 - uiSprite.offsetX(),
                                        top + 45 + 26 + row * 47 - uiSprite.offsetY(), 0, false);
                            }
                        }
                        uiSprite.setFrame(37);
                        // The cursor cell is column suitCursor % 3, row suitCursor / 3. suitCursor
                        // 4 lands in column 1, row 1.
                        uiSprite.draw(left + 26 + suitCursor % 3 * 53 - uiSprite.offsetX(),
                                top + 45 + 26 + suitCursor / 3 * 47 - uiSprite.offsetY(), 0, false);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                // Cells are read through slotOrder, so unlockedSlot is checked by
                                // suit number. Locked suits show iconImages[5] moved by the lock
                                // offsets.
                                if (unlockedSlot[slotOrder[row * 3 + col]]) {
                                    uiSprite.setFrame(30 + slotOrder[row * 3 + col]);
                                    uiSprite.draw(left + 26 + col * 53 - uiSprite.offsetX(),
                                            top + 45 + 26 + row * 47 - uiSprite.offsetY(), 0, false);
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
                        uiSprite.setFrame(74);
                        int left = 120 - uiSprite.offsetX();
                        int top = 160 - uiSprite.offsetY();
                        uiSprite.draw(left, top, 0, false);
                        uiSprite.setFrame(45);
                        uiSprite.draw(120 - uiSprite.offsetX(), top + 40 - uiSprite.offsetY(), 0, false);
                        uiSprite.setFrame(39 + slotOrder[suitCursor]);
                        uiSprite.draw(120 - uiSprite.offsetX(), top + 40 - uiSprite.offsetY(), 0, false);
                        uiSprite.setFrame(36);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                uiSprite.draw(left + 26 + col * 53 - uiSprite.offsetX(),
                                        top + 45 + 26 + row * 47 - uiSprite.offsetY(), 0, false);
                            }
                        }
                        // blinkTick cycles from 0 to 3, so the cursor frame switches between 37
                        // and 38 every 2 paints.
                        uiSprite.setFrame(blinkTick / 2 % 2 == 0 ? 37 : 38);
                        uiSprite.draw(left + 26 + suitCursor % 3 * 53 - uiSprite.offsetX(),
                                top + 45 + 26 + suitCursor / 3 * 47 - uiSprite.offsetY(), 0, false);
                        for (int row = 0; row < 2; row++) {
                            for (int col = 0; col < 3; col++) {
                                if (unlockedSlot[slotOrder[row * 3 + col]]) {
                                    uiSprite.setFrame(30 + slotOrder[row * 3 + col]);
                                    uiSprite.draw(left + 26 + col * 53 - uiSprite.offsetX(),
                                            top + 45 + 26 + row * 47 - uiSprite.offsetY(), 0, false);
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
                        switch (slotOrder[suitCursor]) {
                            case 0:
                                graphics.setColor(6559242);
                                graphics.fillRect(left + 15, top + 45 + 26 + 94 + 8, 240 - (left + 15 << 1), 3);
                                heroSprite.setFrame(55 + previewFrame % 6);
                                heroSprite.draw(left + previewX - heroSprite.offsetX(),
                                        top + 45 + 26 + 94 + 55 - heroSprite.offsetY(), 0, false);
                                previewFrame++;
                                previewFrame %= 6;
                                break;
                            case 1:
                                heroSprite.setFrame(134 + previewFrame % 2);
                                heroSprite.draw(left + previewX - heroSprite.offsetX(),
                                        top + 55 + 26 + 94 + 45 - heroSprite.offsetY(), 0, false);
                                previewFrame++;
                                previewFrame %= 4;
                                break;
                            case 3:
                                heroSprite.setFrame(136 + previewFrame % 2);
                                heroSprite.draw(left + previewX - heroSprite.offsetX(),
                                        top + 55 + 26 + 94 + 45 - heroSprite.offsetY(), 0, false);
                                previewFrame++;
                                previewFrame %= 4;
                                break;
                            default:
                                heroSprite.setFrame(6 + ((slotOrder[suitCursor] - 1) * 6 + 4) + previewFrame % 6);
                                heroSprite.draw(left + previewX - heroSprite.offsetX(),
                                        top + 45 + 26 + 94 + 55 - heroSprite.offsetY(), 0, false);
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
                        game.hud.drawLeftKey(graphics);
                        game.hud.drawRightKey(graphics);
                        // The popup is drawn over the grid. Type 22 passes true as the third
                        // drawDialog argument, and every other type passes false.
                        if (popupVisible) {
                            switch (popupType) {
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
                drawArena(graphics);
                break;
            case 5:
                // Bonus maps use index 5 + bonusIndex, which puts them after the regular world
                // indices.
                if (bonusMode) {
                    drawMap(graphics, 5 + bonusIndex);
                    break;
                }
                drawMap(graphics, worldIndex);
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
                        heroSprite.setFrame(5);
                        heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                player.y - camera.y - heroSprite.offsetY(), 0, false);
                    }
                    if (scriptLine > 7 && scriptLine < 11) {
                        buddySprite.setFrame(54 + scriptTick / 2 % 3);
                        buddySprite.draw(135 - buddySprite.offsetX(), 120 - buddySprite.offsetY(), 0, false);
                    }
                    if (scriptLine > 14 && scriptLine < 17) {
                        propImages.select(111);
                        graphics.drawImage(propImages.image, player.x - camera.x, player.y - camera.y + 10, 33);
                        buddySprite.setFrame(136 + scriptTick / 2 % 2);
                        // Results of Screen.cos and Screen.sin are divided by 1000, so they are
                        // used as thousandths. With the fixed angle 0 the buddy rests at one spot,
                        // 30 pixels right of x 150, instead of orbiting.
                        buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + buddySprite.offsetX()
                                - buddySprite.width(),
                                player.y - camera.y - buddySprite.offsetY() - 80
                                - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                    }
                    if ((scriptLine > 18 && scriptLine < 29 || scriptLine > 58) && scriptLine != 20) {
                        heroSprite.setFrame(5);
                        heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                player.y - camera.y - heroSprite.offsetY(), 0, false);
                        buddySprite.setFrame(136 + scriptTick / 2 % 2);
                        buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + buddySprite.offsetX()
                                - buddySprite.width(),
                                player.y - camera.y - buddySprite.offsetY() - 80
                                - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                    }
                    // Lines 30 to 35 draw the sky scene with the three background pieces. Lines 36
                    // to 58 draw the arena.
                    if (scriptLine > 29 && scriptLine <= 35) {
                        graphics.drawImage(skyImage, 0, 0, 20);
                        graphics.setColor(169937);
                        graphics.fillRect(0, 180, 240, 140);
                        graphics.drawImage(backgroundImages[2], 120, 200, 33);
                        graphics.drawImage(backgroundImages[3], 80, 240, 33);
                        graphics.drawImage(backgroundImages[4], 160, 250, 33);
                        uiImages.select(77);
                        graphics.drawImage(uiImages.image, 120, 300, 33);
                    }
                    if (scriptLine >= 36 && scriptLine < 59) {
                        drawArena(graphics);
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
                                propImages.select(104);
                                graphics.drawImage(propImages.image,
                                        player.x - camera.x - 10 - (leftFigure.getWidth() >> 1),
                                        player.y - camera.y - 70, 33);
                            }
                            if (scriptTick / 5 % 3 == 2) {
                                Screen.drawTinted(rightFigure, player.x - camera.x + 10, player.y - camera.y, 36, 2);
                            } else {
                                graphics.drawImage(rightFigure, player.x - camera.x + 10, player.y - camera.y, 36);
                                propImages.select(104);
                                graphics.drawImage(propImages.image,
                                        player.x - camera.x + 10 + (rightFigure.getWidth() >> 1),
                                        player.y - camera.y - 70, 33);
                            }
                            if (scriptTick / 3 % 3 == 0) {
                                heroSprite.setFrame(5);
                                heroSprite.draw(player.x - camera.x + heroSprite.offsetX() - heroSprite.width(),
                                        player.y - camera.y - heroSprite.offsetY(), 2, false);
                            } else {
                                heroSprite.setFrame(5);
                                heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                        player.y - camera.y - heroSprite.offsetY(), 0, false);
                                propImages.select(104);
                                graphics.drawImage(propImages.image, player.x - camera.x,
                                        player.y - camera.y - heroSprite.offsetY() - 5, 33);
                            }
                            if (scriptTick > 20) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(54 + scriptTick / 2 % 3);
                            // The buddy enters from x 265 at 10 pixels per tick and reaches 125 by
                            // tick 14, when the cue ends.
                            buddySprite.draw(265 - scriptTick * 10 - buddySprite.offsetX(),
                                    120 - buddySprite.offsetY(), 0, false);
                            if (scriptTick > 13) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&3;".equals(line)) {
                            buddySprite.setFrame(35 + scriptTick / 2 % 5);
                            buddySprite.draw(140 - buddySprite.offsetX(), 140 - buddySprite.offsetY(), 0, false);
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
                                    uiImages.select(94 + scriptTick / 2);
                                    graphics.drawImage(uiImages.image,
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
                            propImages.select(111);
                            graphics.drawImage(propImages.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            // (12 - scriptTick) << 3 shrinks the curtain from 96 at tick 0 to 0 at
                            // tick 12. This is the reverse of cue &10.
                            drawCurtain(graphics, 12 - scriptTick << 3);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&6;".equals(line)) {
                            propImages.select(111);
                            graphics.drawImage(propImages.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            // The angle 360 - 15 * tick makes a half turn of radius 60 around x
                            // 180 for ticks 0 to 12, then continues on radius 30 around x 150.
                            // Both circles meet at x 120 at 180 degrees, so the switch causes no
                            // jump. At tick 24 the angle is 0, which matches the fixed rest
                            // position used by the other cues.
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&7;".equals(line)) {
                            propImages.select(111);
                            graphics.drawImage(propImages.image, player.x - camera.x, player.y - camera.y + 10, 33);
                            buddySprite.setFrame(132 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                    orbitY - buddySprite.offsetY(), 2, false);
                            // Timeline of the cue. Tick 2 shows effect 181. Ticks 3 to 20 move the
                            // buddy along an arc from 90 to 175 degrees, using frames 98 and 99
                            // and then alternating 100 and 101. Tick 21 holds frame 100 at 180
                            // degrees. Ticks 22 to 24 show effects 183 to 185, and tick 24 fills
                            // the screen white and advances.
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                buddySprite.draw(orbitX - 40
                                        + 50 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    // 183 + scriptTick - 22 gives 183, 184 and 185. The cue ends
                                    // at tick 24, so the index never goes past 185.
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                                    propImages.select(111);
                                    graphics.drawImage(propImages.image, player.x - camera.x,
                                            player.y - camera.y + 10, 33);
                                    graphics.drawImage(transformImages[scriptTick / 3], player.x - camera.x,
                                            player.y - camera.y + 10, 33);
                                    break;
                                case 3:
                                case 4:
                                    heroSprite.setFrame(5);
                                    heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                            player.y - camera.y - heroSprite.offsetY(), 0, false);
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
                            buddySprite.setFrame(136 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                    orbitY - buddySprite.offsetY(), 2, false);
                        } else if ("&9;".equals(line)) {
                            if (scriptTick / 3 % 3 == 0) {
                                heroSprite.setFrame(5);
                                heroSprite.draw(player.x - camera.x + heroSprite.offsetX() - heroSprite.width(),
                                        player.y - camera.y - heroSprite.offsetY(), 2, false);
                            } else {
                                heroSprite.setFrame(5);
                                heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                        player.y - camera.y - heroSprite.offsetY(), 0, false);
                                propImages.select(104);
                                graphics.drawImage(propImages.image, player.x - camera.x,
                                        player.y - camera.y - heroSprite.offsetY() - 5, 33);
                            }
                            buddySprite.setFrame(136 + scriptTick / 2 % 2);
                            buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(0)) / 1000 + buddySprite.offsetX()
                                    - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80
                                    - 30 * Screen.sin(Screen.angle(0)) / 1000, 2, false);
                            if (scriptTick > 20) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&10;".equals(line)) {
                            // The curtain grows from 0 at tick 0 to 96 at tick 12, when the cue
                            // ends.
                            drawCurtain(graphics, scriptTick << 3);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&11;".equals(line)) {
                            graphics.drawImage(skyImage, 0, 0, 20);
                            graphics.setColor(169937);
                            graphics.fillRect(0, 180, 240, 140);
                            graphics.drawImage(backgroundImages[2], 120, 200, 33);
                            graphics.drawImage(backgroundImages[3], 80, 240, 33);
                            graphics.drawImage(backgroundImages[4], 160, 250, 33);
                            uiImages.select(77);
                            graphics.drawImage(uiImages.image, 120, 300, 33);
                            drawCurtain(graphics, 12 - scriptTick << 3);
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
                            buddySprite.setFrame(54 + scriptTick / 2 % 3);
                            // The buddy drops from y 0 at 10 pixels per tick.
                            buddySprite.draw(135 - buddySprite.offsetX(), scriptTick * 10 - buddySprite.offsetY(), 0,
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
                            buddySprite.setFrame(90 + scriptTick / 3 % 2);
                            buddySprite.draw(105 - buddySprite.offsetX(), 220 - buddySprite.offsetY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&16;".equals(line)) {
                            buddySprite.setFrame(33 + scriptTick / 3 % 2);
                            buddySprite.draw(110 - buddySprite.offsetX(), 220 - buddySprite.offsetY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&17;".equals(line)) {
                            buddySprite.setFrame(10 + scriptTick / 2 % 3);
                            buddySprite.draw(75 - buddySprite.offsetX(), 230 - buddySprite.offsetY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&18;".equals(line)) {
                            buddySprite.setFrame(79 + scriptTick / 2 % 4);
                            buddySprite.draw(120 - buddySprite.offsetX(), 220 - buddySprite.offsetY(), 0, false);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&19;".equals(line)) {
                            drawCurtain(graphics, 12 - scriptTick << 3);
                            if (scriptTick > 11) {
                                // World and level are reset to 0 before the script moves on.
                                worldIndex = 0;
                                levelIndex = 0;
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&20;".equals(line)) {
                            heroSprite.setFrame(5);
                            heroSprite.draw(player.x - camera.x - heroSprite.offsetX(),
                                    player.y - camera.y - heroSprite.offsetY(), 0, false);
                            buddySprite.setFrame(132 + scriptTick / 2 % 2);
                            int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                            int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                            buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                    orbitY - buddySprite.offsetY(), 2, false);
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                buddySprite.draw(orbitX - 40
                                        + 50 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                            uiSprite.setFrame(118);
                            // The panel is clipped 13 pixels below its top, the same cut the shop
                            // panel uses.
                            graphics.setClip(21, 48, uiSprite.width(), uiSprite.height() - 13);
                            uiSprite.draw(21, 35, 0, false);
                            graphics.setClip(0, 0, 240, 320);
                            drawPanelContents(graphics, 21, 35);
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
                    // dialogFade is held at 5 for as long as a speech line is shown. When
                    // dialogDone is raised, it is cleared and the next line starts at tick 0.
                    // Moving past the last line sets cutsceneDone.
                    dialogFade = 5;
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
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
                            if (scriptTick > 10) {
                                scriptLine++;
                                scriptTick = 0;
                                if (scriptLine >= script.count) {
                                    cutsceneDone = true;
                                    // camera.flags[10] is set only when this cue is the last line
                                    // of the script.
                                    camera.flags[10] = true;
                                }
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    dialogFade = 5;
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
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                // The horizontal radius is 0, so the buddy rises and falls
                                // straight up and down instead of following the arc used in
                                // cutscene 0.
                                buddySprite.draw(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                                buddySprite.setFrame(95);
                                buddySprite.draw(orbitX - 60, 208 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                buddySprite.setFrame(96);
                                buddySprite.draw(orbitX - 60, 208 - camera.y - buddySprite.offsetY(), 0, false);
                            }
                            effectImages.select(183 + scriptTick % 2);
                            graphics.drawImage(effectImages.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            buddySprite.setFrame(96);
                            buddySprite.draw(orbitX - 60, 208 - camera.y - buddySprite.offsetY(), 0, false);
                            if (scriptTick < 5) {
                                uiSprite.setFrame(119);
                                // The thrown item moves left 5 pixels per tick and rises 5 pixels
                                // per tick for ticks 0 to 4, from y 188 to 168. After that it
                                // falls back at the same rate. The cue ends at tick 11 and clears
                                // dropStep.
                                uiSprite.draw(orbitX - 60 - scriptTick * 5 - buddySprite.offsetX(),
                                        188 - scriptTick * 5 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                uiSprite.setFrame(119);
                                uiSprite.draw(orbitX - 60 - scriptTick * 5 - buddySprite.offsetX(),
                                        168 + (scriptTick - 5) * 5 - camera.y - buddySprite.offsetY(), 0, false);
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
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX() * 3 + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (uiSprite.offsetX() << 1) + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else if (scriptTick > 18) {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 + uiSprite.offsetX() * (scriptTick - 23) / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120 + uiSprite.offsetX() * (scriptTick - 18) / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120, 160 - uiSprite.offsetY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&7;".equals(line)) {
                            uiImages.select(223 + scriptTick / 2 % 2);
                            graphics.drawImage(uiImages.image, player.x - camera.x,
                                    player.y - camera.y - 50 - (scriptTick / 2 % 2 << 1), 33);
                            uiImages.select(225);
                            graphics.drawImage(uiImages.image, player.x - camera.x,
                                    player.y - camera.y - 50 - 6 - (scriptTick / 2 % 2 << 1), 33);
                            // Key 48 is Canvas.KEY_NUM0 and is accepted only while the player is
                            // in state 0. chosenSuit is copied before the state change.
                            // selectPhase and slideStep are cleared after initState so that the
                            // selection panel slides in from the start.
                            if (Screen.keyPressed == 48 && player.state == 0) {
                                chosenSuit = suitCursor;
                                setState(3);
                                initState();
                                selectPhase = 0;
                                slideStep = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    dialogFade = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 4 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            unlockedSlot[4] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 0 && levelIndex == 2) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    // Same layout as cutscene 2, but the buddy's vertical travel is 36 instead of
                    // 60 and its ground is at world y 184.
                    if (scriptLine > 1) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                buddySprite.draw(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 36 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 36 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                                buddySprite.setFrame(95);
                                buddySprite.draw(orbitX - 60, 184 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                buddySprite.setFrame(96);
                                buddySprite.draw(orbitX - 60, 184 - camera.y - buddySprite.offsetY(), 0, false);
                            }
                            effectImages.select(183 + scriptTick % 2);
                            graphics.drawImage(effectImages.image, orbitX - 50,
                                    orbitY - 30 + 80 - 36 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            buddySprite.setFrame(96);
                            buddySprite.draw(orbitX - 60, 184 - camera.y - buddySprite.offsetY(), 0, false);
                            if (scriptTick < 5) {
                                uiSprite.setFrame(120);
                                uiSprite.draw(orbitX - 60 - scriptTick * 5 - buddySprite.offsetX(),
                                        164 - scriptTick * 5 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                uiSprite.setFrame(120);
                                uiSprite.draw(orbitX - 60 - scriptTick * 5 - buddySprite.offsetX(),
                                        144 + (scriptTick - 5) * 5 - camera.y - buddySprite.offsetY(), 0, false);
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
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX() * 3 + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (uiSprite.offsetX() << 1) + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else if (scriptTick > 18) {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 + uiSprite.offsetX() * (scriptTick - 23) / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120 + uiSprite.offsetX() * (scriptTick - 18) / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120, 160 - uiSprite.offsetY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    dialogFade = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 2 becomes selectable when line 8 finishes.
                        if (scriptLine == 8) {
                            unlockedSlot[2] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && levelIndex == 1) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                buddySprite.draw(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                                buddySprite.setFrame(95);
                                // In this scene the ground is at world y 328.
                                buddySprite.draw(orbitX - 60, 328 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                buddySprite.setFrame(96);
                                buddySprite.draw(orbitX - 60, 328 - camera.y - buddySprite.offsetY(), 0, false);
                            }
                            effectImages.select(183 + scriptTick % 2);
                            graphics.drawImage(effectImages.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            buddySprite.setFrame(96);
                            buddySprite.draw(orbitX - 60, 328 - camera.y - buddySprite.offsetY(), 0, false);
                            if (scriptTick < 5) {
                                uiSprite.setFrame(121);
                                // Here the item moves left 4 pixels per tick, not 5.
                                uiSprite.draw(orbitX - 60 - (scriptTick << 2) - buddySprite.offsetX(),
                                        308 - scriptTick * 5 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                uiSprite.setFrame(121);
                                uiSprite.draw(orbitX - 60 - (scriptTick << 2) - buddySprite.offsetX(),
                                        288 + (scriptTick - 5) * 5 - camera.y - buddySprite.offsetY(), 0, false);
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
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX() * 3 + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (uiSprite.offsetX() << 1) + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else if (scriptTick > 18) {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 + uiSprite.offsetX() * (scriptTick - 23) / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120 + uiSprite.offsetX() * (scriptTick - 18) / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120, 160 - uiSprite.offsetY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    dialogFade = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 0 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            unlockedSlot[0] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && levelIndex == 3) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine > 0) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            if (scriptTick == 2) {
                                effectImages.select(181);
                                graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                            } else if (scriptTick > 2 && scriptTick < 21) {
                                if (scriptTick < 5) {
                                    buddySprite.setFrame(98 + scriptTick - 3);
                                } else {
                                    buddySprite.setFrame(100 + (scriptTick - 5) % 2);
                                }
                                buddySprite.draw(orbitX - 40
                                        + 0 * Screen.cos(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60
                                        - 60 * Screen.sin(Screen.angle(90 + (scriptTick - 3) * 5)) / 1000, 3,
                                        false);
                            } else if (scriptTick >= 21) {
                                if (scriptTick == 21) {
                                    buddySprite.setFrame(100);
                                    buddySprite.draw(orbitX - 40 + 0 * Screen.cos(Screen.angle(180)) / 1000
                                            + buddySprite.offsetX() - buddySprite.width(),
                                            orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                                } else {
                                    effectImages.select(183 + scriptTick - 22);
                                    graphics.drawImage(effectImages.image,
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
                                buddySprite.setFrame(95);
                                // In this scene the ground is at world y 472.
                                buddySprite.draw(orbitX - 60, 472 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                buddySprite.setFrame(96);
                                buddySprite.draw(orbitX - 60, 472 - camera.y - buddySprite.offsetY(), 0, false);
                            }
                            effectImages.select(183 + scriptTick % 2);
                            graphics.drawImage(effectImages.image, orbitX - 50,
                                    orbitY - 30 + 80 - 60 * Screen.sin(Screen.angle(180)) / 1000, 17);
                            if (scriptTick > 11) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&4;".equals(line)) {
                            buddySprite.setFrame(96);
                            buddySprite.draw(orbitX - 60, 472 - camera.y - buddySprite.offsetY(), 0, false);
                            if (scriptTick < 5) {
                                uiSprite.setFrame(122);
                                uiSprite.draw(orbitX - 60 - (scriptTick << 2) - buddySprite.offsetX(),
                                        452 - scriptTick * 5 - camera.y - buddySprite.offsetY(), 0, false);
                            } else {
                                uiSprite.setFrame(122);
                                uiSprite.draw(orbitX - 60 - (scriptTick << 2) - buddySprite.offsetX(),
                                        432 + (scriptTick - 5) * 5 - camera.y - buddySprite.offsetY(), 0, false);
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
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX() * 3 + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner,
                                        120 - (uiSprite.offsetX() << 1) + uiSprite.offsetX() * scriptTick / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else if (scriptTick > 18) {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 + uiSprite.offsetX() * (scriptTick - 23) / 5,
                                        160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120 + uiSprite.offsetX() * (scriptTick - 18) / 5,
                                        160 - uiSprite.offsetY() + 37, 17);
                            } else {
                                uiSprite.setFrame(25);
                                uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                                graphics.drawString(banner, 120, 160 - uiSprite.offsetY() + 37, 17);
                            }
                            if (scriptTick > 30) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        }
                        scriptTick++;
                        break;
                    }
                    dialogFade = 5;
                    drawSpeech(graphics, line);
                    scriptTick++;
                    if (dialogDone) {
                        dialogDone = false;
                        // Suit 1 becomes selectable when line 7 finishes.
                        if (scriptLine == 7) {
                            unlockedSlot[1] = true;
                        }
                        scriptLine++;
                        scriptTick = 0;
                        if (scriptLine >= script.count) {
                            cutsceneDone = true;
                        }
                    }
                    break;
                }
                if (worldIndex == 1 && levelIndex == 4) {
                    // When skipAnimation is set, only the speech lines run. Continuing from the
                    // continue prompt clears the flag for this level.
                    if (skipAnimation) {
                        dialogFade = 5;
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
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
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
                    dialogFade = 5;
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
                if (worldIndex == 2 && levelIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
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
                    dialogFade = 5;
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
                if (worldIndex == 2 && levelIndex == 4) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    // The buddy is shown resting on lines 1 and 2.
                    if (scriptLine >= 1 && scriptLine < 3) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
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
                    dialogFade = 5;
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
                if (worldIndex == 3 && levelIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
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
                    dialogFade = 5;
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
                if (worldIndex == 3 && levelIndex == 4) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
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
                    dialogFade = 5;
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
                if (worldIndex == 4 && levelIndex == 0) {
                    int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                    int orbitY = player.y - camera.y - 80 - 30 * Screen.sin(Screen.angle(0)) / 1000;
                    if (scriptLine >= 1 && scriptLine < 2) {
                        buddySprite.setFrame(132 + scriptTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                    }
                    if (line.startsWith("&")) {
                        if ("&1;".equals(line)) {
                            buddySprite.setFrame(138 + scriptTick / 2 % 2);
                            if (scriptTick <= 12) {
                                buddySprite.draw(180 + 60 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 60 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            } else {
                                buddySprite.draw(150 + 30 * Screen.cos(Screen.angle(360 - scriptTick * 15)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        player.y - camera.y - buddySprite.offsetY() - 80
                                        - 30 * Screen.sin(Screen.angle(360 - scriptTick * 15)) / 1000, 2, false);
                            }
                            if (scriptTick > 23) {
                                scriptLine++;
                                scriptTick = 0;
                            }
                        } else if ("&2;".equals(line)) {
                            buddySprite.setFrame(134 + scriptTick / 2 % 2);
                            buddySprite.draw(190 - scriptTick * 10 + buddySprite.offsetX() - buddySprite.width(),
                                    player.y - camera.y - buddySprite.offsetY() - 80, 2, false);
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
                    dialogFade = 5;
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
                if (worldIndex == 4 && levelIndex == 2) {
                    dialogFade = 5;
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
                if (worldIndex == 4 && levelIndex == 4) {
                    dialogFade = 5;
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
                layer.update();
                if (shopOpen) {
                    uiSprite.setFrame(118);
                    int panelX = 120 - uiSprite.offsetX();
                    // The panel starts fully above the screen and drops 20 pixels per paint until
                    // its top is at 30 or lower on screen. A panel 220 pixels high stops at step
                    // 13 (-220 + 260 = 40).
                    int panelY = -uiSprite.height();
                    graphics.setClip(panelX, panelY + panelDropStep * 20 + 13, uiSprite.width(),
                            uiSprite.height() - 13);
                    uiSprite.draw(panelX, panelY + panelDropStep * 20, 0, false);
                    graphics.setClip(0, 0, 240, 320);
                    drawPanelContents(graphics, panelX, panelY + panelDropStep * 20);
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
                buddySprite.setFrame(132 + shopBuddyFrame / 2 % 2);
                buddySprite.draw(240 - shopBuddyX + buddySprite.offsetX() - buddySprite.width(),
                        320 - shopBuddyY - buddySprite.offsetY(), 2, false);
                shopBuddyFrame++;
                shopBuddyFrame %= 4;
                // The hero walks in at 5 pixels per paint until its pivot reaches x 10, then
                // stands. heroArrived is set only once, which starts the speech.
                if (shopHeroX + shopWalkStep * 5 - heroSprite.offsetX() >= 10) {
                    heroSprite.setFrame(5);
                    if (!heroArrived) {
                        heroArrived = true;
                        dialogFade = 5;
                    }
                } else {
                    heroSprite.setFrame(34 + shopWalkStep % 6);
                    shopWalkStep++;
                }
                heroSprite.draw(shopHeroX + shopWalkStep * 5 - heroSprite.offsetX(),
                        320 - shopHeroY - heroSprite.offsetY(), 0, false);
                if (heroArrived) {
                    // When the speech finishes it fades out and the shop opens. The speech is
                    // still drawn until the fade reaches 0, and then the dialog position is reset.
                    if (dialogDone) {
                        dialogDone = false;
                        dialogFade = -5;
                        shopOpen = true;
                    }
                    if (shopOpen && dialogFade == 0) {
                        dialogLine = 0;
                        dialogCursor = 0;
                    } else {
                        drawSpeech(graphics,
                                "s:\u5bf9\u81ea\u5df1\u7684\u80fd\u529b\u4e0d\u6ee1\u610f\u4e86\u5417\uff1f\u6211\u53ef\u4ee5\u5e2e\u52a9\u4f60\u63d0\u5347\u4f60\u7684\u80fd\u529b\u3002");
                    }
                }
                if (shopOpen) {
                    game.hud.drawLeftKey(graphics);
                    game.hud.drawRightKey(graphics);
                }
                if (upgradeAnimating) {
                    drawCurtain(graphics, 50);
                    uiSprite.setFrame(9);
                    // x = -98 + step * 219 / 3 gives -98, -25, 48, 121, 194, 267 and 340 for steps
                    // 0 to 6. The banner holds at step 3 (x 121) until it is confirmed or
                    // cancelled.
                    uiSprite.draw(-98 + upgradeAnimStep * 219 / 3 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0,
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
                if (popupVisible) {
                    drawDialog(graphics, "", false, true);
                    switch (Screen.keyHeld) {
                        case -7:
                            popupVisible = false;
                            popupScroll = -25;
                            break;
                        case -2:
                        case 56:
                            popupScroll -= 5;
                            // Scrolling down clamps so the bottom of the text stays at 130.
                            // Scrolling up clamps at the resting offset of -25.
                            if (popupScroll + 25 + popupHeight < 130) {
                                popupScroll = 130 - popupHeight - 25;
                            }
                            break;
                        case -1:
                        case 50:
                            popupScroll += 5;
                            if (popupScroll > -25) {
                                popupScroll = -25;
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
                                setState(4);
                                initState();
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
                                            popupSuitName = armorNames[2];
                                            break;
                                        case 1:
                                            suit = 4;
                                            popupSuitName = armorNames[4];
                                            break;
                                        case 2:
                                            suit = 1;
                                            popupSuitName = armorNames[1];
                                            break;
                                        case 3:
                                            suit = 3;
                                            popupSuitName = armorNames[3];
                                            break;
                                        default:
                                            break;
                                    }
                                    // For an unlocked suit with enough coins the animation starts,
                                    // and the coins are taken when it ends. Without enough coins,
                                    // a cost popup shows text 5 + row * 3 + level. A locked suit
                                    // shows popup type 3 instead.
                                    if (unlockedSlot[suit]) {
                                        // Not enough coins: show the cost popup instead
                                        switch (upgradeLevels[upgradeCursor]) {
                                            case 0:
                                                if (coins >= 500) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 500;
                                                popupText = game.texts.get(5 + upgradeCursor * 3);
                                                popupType = 2;
                                                popupVisible = true;
                                                break;
                                            case 1:
                                                if (coins >= 1000) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 1000;
                                                popupText = game.texts.get(6 + upgradeCursor * 3);
                                                popupType = 2;
                                                popupVisible = true;
                                                break;
                                            case 2:
                                                if (coins >= 2000) {
                                                    upgradeAnimStep = 0;
                                                    upgradeAnimating = true;
                                                    break;
                                                }
                                                upgradeCost = 2000;
                                                popupText = game.texts.get(7 + upgradeCursor * 3);
                                                popupType = 2;
                                                popupVisible = true;
                                                break;
                                            default:
                                                break;
                                        }
                                    } else {
                                        if (popupSuitName == null) {
                                            popupSuitName = "";
                                        }
                                        popupType = 3;
                                        popupVisible = true;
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
                            // The visible window is three rows (upgradeTop to upgradeTop + 2).
                            // Wrapping past the last row returns to row 0 with the window at the
                            // top.
                            upgradeCursor++;
                            if (upgradeCursor >= 4) {
                                upgradeCursor -= 4;
                                upgradeTop = 0;
                            }
                            if (upgradeCursor > upgradeTop + 2) {
                                upgradeTop++;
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
                                upgradeTop = upgradeCursor - 2;
                            }
                            if (upgradeCursor < upgradeTop) {
                                upgradeTop--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                break;
            }
            case 9: {
                // Ending sequence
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
                        drawEndingScene(graphics, -40 + 138 * endingStep / 3);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 7:
                        drawEndingScene(graphics, 92);
                        graphics.drawImage(endingStreak, 170, 138 + 48 * endingStep / 3, 20);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 8:
                        drawEndingScene(graphics, 92);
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
                        drawEndingScene(graphics, 92);
                        // The result frame is 59 - endingVariant.
                        uiSprite.setFrame(59 - endingVariant);
                        uiSprite.draw(resultX, resultY, 0, false);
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
                    // This method never moves endingPhase on from phase 10, 13 or 14.
                    case 10:
                        drawEndingScene(graphics, 92);
                        uiSprite.setFrame(59 - endingVariant);
                        uiSprite.draw(resultX, resultY, 0, false);
                        break;
                    case 11:
                        // The scene runs backwards from the current endingStep down to 0, then
                        // moves to the finale.
                        drawEndingScene(graphics, -40 + 138 * endingStep / 3);
                        uiSprite.setFrame(59 - endingVariant);
                        uiSprite.draw(resultX, 6 + 138 * endingStep / 3, 0, false);
                        endingStep--;
                        if (endingStep < 0) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 12:
                        drawEndingFinale(graphics, -40 + 138 * endingStep / 3);
                        endingStep++;
                        if (endingStep > 3) {
                            endingStep = 0;
                            endingPhase++;
                        }
                        break;
                    case 13:
                    case 14:
                        drawEndingFinale(graphics, 92);
                        break;
                    default:
                        break;
                }
                game.hud.drawLeftKey(graphics);
                break;
            }
            case 10: {
                // Pause menu with status, suits, achievements and options tabs
                if (game.subScreenActive) {
                    if (menuCursor == 1) {
                        game.hud.drawHelp(graphics);
                        break;
                    }
                    game.drawSubScreen(graphics);
                    break;
                }
                Game.dimBackground();
                uiSprite.setFrame(24);
                uiSprite.draw(120 - uiSprite.offsetX(), 160 - uiSprite.offsetY(), 0, false);
                game.hud.drawPauseFrame(graphics);
                game.tickPause();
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
                        Screen.drawRegion(digitImage, panelLeft + livesX, panelTop + livesY, 0, 0, digitWidth,
                                digitHeight);
                        Screen.drawRegion(digitImage, panelLeft + livesX + digitWidth + digitGap, panelTop + livesY,
                                (lives + 1) * digitWidth, 0, digitWidth, digitHeight);
                        uiImages.select(165);
                        graphics.drawImage(uiImages.image, 48, 174, 20);
                        uiImages.select(130);
                        drawNumber(uiImages.image, score, 83, 179, true);
                        uiImages.select(164);
                        graphics.drawImage(uiImages.image, 48, 194, 20);
                        uiImages.select(170);
                        graphics.drawImage(uiImages.image, 76, 194, 20);
                        uiImages.select(130);
                        drawNumber(uiImages.image, coins, 128, 199, true);
                        break;
                    }
                    case 1: {
                        int totalHeight = 0;
                        // Entry heights are cached per suit the first time each entry is drawn. A
                        // value of 0 means it has not been measured yet.
                        if (suitEntryHeights == null) {
                            suitEntryHeights = new int[6];
                        }
                        drawListFrame(graphics, 21, 27);
                        for (int i = 0; i < 6; i++) {
                            if (unlockedSlot[slotOrder[i]]) {
                                int above = 0;
                                // An entry's offset is the sum of the heights of earlier entries
                                // in slotOrder. Locked suits keep height 0, so they take no space.
                                for (int j = 0; j < i; j++) {
                                    above += suitEntryHeights[slotOrder[j]];
                                }
                                int entryY = above + suitScroll;
                                uiSprite.setFrame(39 + slotOrder[i]);
                                uiSprite.draw(50, 119 - uiSprite.offsetY() + entryY, 0, false);
                                uiSprite.setFrame(36);
                                uiSprite.draw(48 - uiSprite.offsetX(), 144 - uiSprite.offsetY() + entryY, 0, false);
                                uiSprite.setFrame(30 + slotOrder[i]);
                                uiSprite.draw(48 - uiSprite.offsetX(), 144 - uiSprite.offsetY() + entryY, 0, false);
                                byte level;
                                // Uses the same row-to-suit mapping as the shop, read in reverse.
                                // Suits 0 and 5 have no upgrade level.
                                switch (slotOrder[i]) {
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
                                uiImages.select(125);
                                for (int k = 0; k < level; k++) {
                                    graphics.drawImage(uiImages.image, 113 + k * 20, entryY + 157, 20);
                                }
                                graphics.setColor(6559242);
                                graphics.setFont(Screen.font);
                                String[] lines = Game.wrapText(suitTexts.get(slotOrder[i]), ' ', 140);
                                for (int k = 0; k < lines.length; k++) {
                                    graphics.drawString(lines[k], 50, entryY + 189 + (Screen.fontHeight + 2) * k, 20);
                                }
                                // Height is 70 + (fontHeight + 2) * lines, plus a 5-pixel gap
                                // except after the last entry. With fontHeight 12 and 3 lines that
                                // is 117.
                                if (suitEntryHeights[slotOrder[i]] == 0) {
                                    suitEntryHeights[slotOrder[i]] = 70 + (Screen.fontHeight + 2) * lines.length;
                                    suitEntryHeights[slotOrder[i]] += i == 5 ? 0 : 5;
                                }
                                totalHeight += suitEntryHeights[slotOrder[i]];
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
                        drawListFrame(graphics, 21, 27);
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
                            uiSprite.setFrame(36);
                            uiSprite.draw(21 + listMarginX - uiSprite.offsetX(), entryY + 27 - uiSprite.offsetY(), 0,
                                    false);
                            if (achievementUnlocked[i]) {
                                uiSprite.setFrame(i + 75);
                                uiSprite.draw(21 + listMarginX - uiSprite.offsetX(), entryY + 27 - uiSprite.offsetY(),
                                        0, false);
                            } else {
                                graphics.drawImage(iconImages[5], 21 + listMarginX + lockOffsetX + 5,
                                        entryY + 27 + lockOffsetY + 1, 20);
                            }
                            if (achievementUnlocked[i]) {
                                String[] lines = Game.wrapText(achievementTexts.get(i), ' ',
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
                                uiImages.select(42);
                                graphics.drawImage(uiImages.image, 45,
                                        125 + (uiSprite.height() + 2) * i - uiSprite.offsetY(), 20);
                            } else {
                                shift = 0;
                            }
                            uiSprite.setFrame(95);
                            uiSprite.draw(shift + 120 - uiSprite.offsetX(),
                                    119 + (uiSprite.height() + 2) * i - uiSprite.offsetY(), 0, false);
                            switch (i) {
                                case 0:
                                    uiImages.select(207);
                                    break;
                                case 1:
                                    uiImages.select(190);
                                    break;
                                case 2:
                                    uiImages.select(180);
                                    break;
                                case 3:
                                    uiImages.select(187);
                                    break;
                                default:
                                    break;
                            }
                            graphics.drawImage(uiImages.image, shift + 120 - 1,
                                    127 + (uiSprite.height() + 2) * i - uiSprite.offsetY(), 17);
                        }
                        // A confirm popup is open. Back closes it. Confirm switches screens and
                        // clears keys first, then clears the sprite caches, unloads the level and
                        // releases images.
                        if (popupVisible) {
                            drawDialog(graphics, "", true, true);
                            switch (Screen.keyPressed) {
                                case -7:
                                    popupVisible = false;
                                    break;
                                case -6:
                                case -5:
                                case 53:
                                    popupVisible = false;
                                    Game.switchScreen(2);
                                    game.enterScreen();
                                    Screen.clearKeys();
                                    SpriteCache.clear();
                                    SpritePool.clear();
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
                                        game.openSubScreen(0);
                                        game.subScreenActive = true;
                                        break;
                                    case 1:
                                        game.subScreenActive = true;
                                        game.hud.resetHelp();
                                        game.hud.helpPage = 0;
                                        Screen.clearKeys();
                                        break;
                                    case 2:
                                        game.openSubScreen(1);
                                        game.subScreenActive = true;
                                        break;
                                    case 3:
                                        popupType = 4;
                                        popupVisible = true;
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
                    game.hud.drawLeftKey(graphics);
                }
                game.hud.drawRightKey(graphics);
                break;
            }
            case 11: {
                // Continue prompt after losing all lives
                int orbitX = 150 + 30 * Screen.cos(Screen.angle(0)) / 1000;
                int orbitY = 184 - 30 * Screen.sin(Screen.angle(0)) / 1000 - 60;
                drawLevel(graphics);
                drawCurtain(graphics, 50);
                // Phase 0 waits for a key. Phase 1 plays a 25-tick effect that ends at tick 24.
                // Phase 2 holds the standing hero for 11 ticks and then restarts the intro.
                switch (continuePhase) {
                    case 0:
                        propImages.select(111);
                        graphics.drawImage(propImages.image, 86, 214, 33);
                        buddySprite.setFrame(136 + continueTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                        graphics.setFont(Screen.font);
                        graphics.setColor(15714724);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 119, 250, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 121, 250, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 249, 17);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 251, 17);
                        graphics.setColor(3022616);
                        graphics.drawString("\u662f\u5426\u7ee7\u7eed\u6e38\u620f\uff1f", 120, 250, 17);
                        game.hud.drawYesKey(graphics);
                        game.hud.drawNoKey(graphics);
                        continueTick++;
                        break;
                    case 1:
                        propImages.select(111);
                        graphics.drawImage(propImages.image, 86, 214, 33);
                        buddySprite.setFrame(132 + continueTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                        if (continueTick == 2) {
                            effectImages.select(181);
                            graphics.drawImage(effectImages.image, orbitX - 40, orbitY - 30, 17);
                        } else if (continueTick > 2 && continueTick < 21) {
                            if (continueTick < 5) {
                                buddySprite.setFrame(98 + continueTick - 3);
                            } else {
                                buddySprite.setFrame(100 + (continueTick - 5) % 2);
                            }
                            buddySprite.draw(orbitX - 40
                                    + 50 * Screen.cos(Screen.angle(90 + (continueTick - 3) * 5)) / 1000
                                    + buddySprite.offsetX() - buddySprite.width(),
                                    orbitY - 30 + 60
                                    - 60 * Screen.sin(Screen.angle(90 + (continueTick - 3) * 5)) / 1000, 3, false);
                        } else if (continueTick >= 21) {
                            if (continueTick == 21) {
                                buddySprite.setFrame(100);
                                buddySprite.draw(orbitX - 40 + 50 * Screen.cos(Screen.angle(180)) / 1000
                                        + buddySprite.offsetX() - buddySprite.width(),
                                        orbitY - 30 + 60 - 60 * Screen.sin(Screen.angle(180)) / 1000, 3, false);
                            } else {
                                effectImages.select(183 + continueTick - 22);
                                graphics.drawImage(effectImages.image,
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
                        heroSprite.setFrame(5);
                        heroSprite.draw(86 - heroSprite.offsetX(), 204 - heroSprite.offsetY(), 0, false);
                        buddySprite.setFrame(136 + continueTick / 2 % 2);
                        buddySprite.draw(orbitX + buddySprite.offsetX() - buddySprite.width(),
                                orbitY - buddySprite.offsetY(), 2, false);
                        continueTick++;
                        // Continuing sets lives to 3 and replays the intro (state 2) from frame 0.
                        if (continueTick > 10) {
                            lives = 3;
                            continuePhase = 0;
                            endingPhase = 0;
                            setState(2);
                            initState();
                            introStep = 0;
                            introFrame = 0;
                            subMode = 0;
                            if (worldIndex == 1 && levelIndex == 4) {
                                skipAnimation = false;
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
                                if (worldIndex == 1 && levelIndex == 4) {
                                    skipAnimation = false;
                                }
                                playing = false;
                                SpriteCache.clear();
                                SpritePool.clear();
                                unloadLevel();
                                saveProgress();
                                Game.switchScreen(2);
                                game.enterScreen();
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
        switch (game.transition) {
            case 0:
                game.drawTransition(graphics, 0);
                break;
            case 1:
                game.drawTransition(graphics, 1);
                break;
            default:
                break;
        }
        // Player speed is cleared after every paint unless the player is in state 2, 5, 8, 11 or
        // 12. Only those states keep their speed from one frame to the next.
        if (this.player != null && player.state != 2 && player.state != 5 && player.state != 11
                && player.state != 8 && player.state != 12) {
            player.speedY = 0;
            player.speedX = 0;
        }
    }
}
