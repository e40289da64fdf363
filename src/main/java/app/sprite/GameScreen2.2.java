package app.sprite;

import app.game.GameState;
import app.core.gfx.GameDeckUi;
import app.core.gfx.ImageCache;
import app.map.SpriteCache;
import app.core.gfx.TileCache;
import app.core.media.DataBlock;
import app.core.media.SoundPlayer;
import app.core.media.SoundRequest;
import app.core.res.FrameBank;
import javax.microedition.lcdui.Image;

public final class GameScreen2 {
    private int state;
    private int nextState = -1;
    private int previousState = -1;
    private int selection;
    private int scrollOffset;
    private int optionCount;
    private GameScreen engine;
    private byte loadMode;
    private boolean firstRun = true;
    private boolean loading;
    private boolean gameOver;
    private Actor player;
    private Actor2[] enemies;
    private Boss boss;
    private int[] layerOffsets;
    private int[] layerSpeeds;
    private Effect[] bonusSprites;
    private Effect powerUp;
    private Effect[] rewardItems;
    private Effect[] healthItems;
    private byte characterIndex;
    private byte menuCursor;
    private boolean talking;
    private boolean storyPending;
    /**
     * Maps selection slot characterIndex (0..5) to a character id. It holds each of 0..5 exactly
     * once.
     */
    private static final byte[] CHARACTER_ORDER = {5, 2, 4, 0, 1, 3};
    private boolean[] storySeen = new boolean[6];
    private GameDeckUi hud = null;
    public SpriteCache spriteSheet = null;
    public SpriteCache painter = null;
    public FrameBank audioPlayer = null;
    private FrameBank rawBank = null;
    private DataBlock introText = null;
    private DataBlock hintText = null;
    private DataBlock menuText = null;
    private DataBlock storyText = null;
    private SoundRequest endingSound = null;
    public GameState world = null;
    private int unlockedWorld;
    private int unlockedStage;
    public boolean paused;
    private boolean tutorialDone;
    private int comboCount;
    private int comboTimer;
    private int pendingHeal;
    /**
     * Entries 0..4 record that each world's opening story has played. Entries 5 and 6 mark the two
     * ending pages.
     */
    private boolean[] worldCleared = new boolean[7];
    private boolean endingActive;
    private byte endingPage;
    private int floodStart;
    private int floodLine;
    private int floodTimer;
    private boolean pickupEffect;
    private boolean comboActive;
    private int bonusX;
    private int bonusY;
    private int pickupTimer;
    private int bonusTimer;
    private int loadStep;
    private boolean bossRevealed;
    private int flashTimer;
    private int shakeX;
    private int shakeY;
    private int[] rewardIds;
    private int loadProgress;
    private int panelX = 64;
    private int panelY = 170;
    private int panelSpeed = 5;
    private boolean tipMove;
    private boolean tipJump;
    private boolean tipAttack;
    private boolean tipClimb;
    private boolean tipStory;
    private boolean tipRoleA;
    private boolean tipRoleB;
    private boolean tipPitA;
    private boolean tipPitB;
    private boolean tipRoleC;
    private int tipStep;
    private int tipTimer;
    private int offsetX = -22;
    private int recoverTimer;
    private int offsetY = -13;
    private int lives;
    private int totalScore;
    /**
     * Multiplier applied to the finish score. Each respawn resets it to checkpointBonus.
     */
    private int coinMultiplier = 100;
    private int checkpointBonus;
    public long stageStartTime;
    private boolean[] achievements = new boolean[20];
    private int worldIndex;
    private int stageIndex;
    private boolean showResult;
    private boolean newStageUnlocked;
    private int resultMode;
    /**
     * Static, so it is shared by every instance. Entries 1 and 3 size the shot scans of characters
     * 4 and 3.
     */
    public static byte[] weaponLevels = new byte[4];
    private int displayScore;
    private boolean eventDone;
    private boolean goalReached;
    private byte[] bestRanks;
    private byte rank;
    private int deathCount;
    private Image portraitA;
    private Image portraitB;
    private int dialogTimer;
    private int dialogChoice;
    private boolean dialogClosed;
    private boolean storyFinished;
    private Image shadeLight;
    private Image shadeMid;
    private Image shadeDark;
    private boolean introScroll;

    // Advances the current screen by one frame.
    public final void update() {
        screen:
        switch (this.state) {
            case 0:
            case 4:
            case 8:
                return;
            case 1: {
                // Play is left only while the player is in goal state 10 and goalReached is true.
                // Every goal branch below sets it false, so it has to be set true again after the
                // goal is reached.
                if (this.player.state == 10 && goalReached) {
                    changeState(9);
                    applyState();
                    break;
                }
                // Death is resolved only once engine.ready is set. Until then the player keeps
                // falling under the state 8 gravity further down.
                if (this.player.state == 8 && engine.ready) {
                    // The camera before the respawn is kept so the HUD can be shifted by exactly
                    // the distance the camera jumps.
                    int oldCameraX = world.cameraX;
                    int oldCameraY = world.cameraY;
                    // Every movement flag is cleared so no jump, grab, charge or attack carries
                    // over into the respawn. landed is reset only in world 2, the one world that
                    // records landed and landingX.
                    player.onGround = true;
                    player.jumping = false;
                    player.secondJump = false;
                    player.charged = false;
                    player.chargeLost = false;
                    player.invincible = false;
                    player.grabbing = false;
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
                            world.cameraX = GameState.playerX - 30;
                        } else {
                            world.cameraX = GameState.playerX - 86;
                        }
                        // Vertical respawn framing. With tileSize 16 and playerY 500, cameraY = 48
                        // + 8 + 500 - 320 = 236, which puts the player 264 px below the top of the
                        // view.
                        world.cameraY = world.tileSize * 3 + 8 + GameState.playerY - 320;
                        player.placeAt(GameState.playerX, GameState.playerY);
                        hud.scrollX(world.cameraX - oldCameraX);
                        hud.scrollY(world.cameraY - oldCameraY);
                        if (worldIndex == 3 && stageIndex == 3) {
                            // The flood restarts at cameraY + 320, the same bottom-of-view offset
                            // the drop-out test uses, and its timer restarts from 0.
                            floodLine = world.cameraY + 320;
                            floodTimer = 0;
                        }
                        player.direction = 0;
                        // characterIndex must be 0..5 to index CHARACTER_ORDER. The selection
                        // screen wraps it into that range.
                        player.character = CHARACTER_ORDER[characterIndex];
                        player.refresh();
                        player.state = 0;
                        player.speedX = 0;
                        player.speedY = 0;
                        player.health = player.maxHealth;
                        // On respawn the finish multiplier goes back to the checkpoint's value,
                        // which is 133 once any checkpoint has been passed.
                        coinMultiplier = checkpointBonus;
                        if (world.bossStage) {
                            // Boss stages rebuild the boss on respawn after resetObjects.
                            spawnBoss();
                        }
                        resetControls();
                    }
                    refreshScreen();
                    break;
                }
                // The intro scroll flag clears for good once the camera passes x 320.
                if (introScroll && world.cameraX > 320) {
                    introScroll = false;
                }
                // Checkpoints
                if (worldIndex == 1 && stageIndex == 2) {
                    // This stage's checkpoint is decided by height. Once the player is above y
                    // 1290, respawn moves to (65, 1276).
                    if (this.player.y < 1290) {
                        world.checkpointX = 65;
                        world.checkpointY = 1276;
                        checkpointBonus = 133;
                    }
                } else if (this.player.x >= GameState.checkpointXs[worldIndex][stageIndex]) {
                    world.checkpointX = GameState.checkpointXs[worldIndex][stageIndex];
                    // The checkpoint stands on a row counted up from the map bottom. With
                    // mapHeight 640, tileSize 16 and 9 rows, y = 640 - 144 - 8 = 488.
                    world.checkpointY = world.mapHeight - world.tileSize * GameState.checkpointRows[worldIndex][stageIndex] - 8;
                    checkpointBonus = 133;
                }
                // Tutorial tips
                if (world.tutorial && worldIndex == 0 && stageIndex == 0) {
                    // Tips latch on x marks 180, 300 and 580, and never come back once their
                    // hintShown entry is set. Reaching the attack tip hides the jump tip and
                    // restarts tipTimer.
                    if (this.player.x > 180 && !world.hintShown[1] && !tipJump) {
                        tipJump = true;
                    }
                    if (this.player.x > 300 && !world.hintShown[2] && !tipAttack) {
                        tipAttack = true;
                        tipTimer = 0;
                        tipJump = false;
                    }
                    if (this.player.x > 580 && !world.hintShown[3] && !tipClimb) {
                        tipClimb = true;
                    }
                    // This is an extra tutorial checkpoint at x 980. The != 980 test keeps the
                    // bonus from being reapplied every frame once it is set.
                    if (this.player.x >= 980 && world.checkpointX != 980) {
                        world.checkpointX = 980;
                        world.checkpointY = world.mapHeight - world.tileSize * 9 - 8;
                        checkpointBonus = 133;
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
                                // ground contact, and a clear storySeen entry. The player is
                                // forced idle so the dialog starts from state 0.
                                if (world.tutorial && this.player.x > 456 && this.player.y < 312 && this.player.y > 264
                                        && !world.hintShown[10]) {
                                    changeState(6);
                                    applyState();
                                    break stage;
                                }
                                if (storyPending && this.player.x > 710 && this.player.onGround && world.tutorial && !storySeen[4]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            case 2:
                                if (storyPending && this.player.x > 140 && this.player.onGround && !storySeen[2]) {
                                    this.player.state = 0;
                                    this.talking = true;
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
                                if (storyPending && this.player.x > 290 && this.player.y < 340 && this.player.onGround && !storySeen[0]) {
                                    this.player.state = 0;
                                    this.talking = true;
                                    changeState(6);
                                    applyState();
                                }
                                break stage;
                            case 3:
                                if (storyPending && this.player.x > 80 && this.player.onGround && !eventDone && !storySeen[1]) {
                                    this.player.state = 0;
                                    this.talking = true;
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
                                    floodLine -= 10;
                                    floodTimer = 0;
                                }
                                // This break leaves the stage switch, so the slow-rate test below
                                // is skipped while the player is above 1848.
                                break;
                            }
                            if (floodTimer > 20) {
                                floodLine -= 10;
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
                        player.speedY += 5;
                        // A dying player keeps falling at 5 px per frame per frame. The event
                        // finishes once its top is more than 320 px below the camera and deathMode
                        // is non-zero.
                        if (player.y - player.pivotY - world.cameraY > 320 && engine.deathMode != 0) {
                            player.speedX = 0;
                            player.speedY = 0;
                            finishEvent();
                        }
                    } else {
                        // Goal reached
                        if (worldIndex == 1 && stageIndex == 2) {
                            // This stage ends at a raised ledge (x past 300, y at or above 108)
                            // rather than at the map's right end. The state 10 test keeps the
                            // score from being added twice.
                            if (player.x > 300 && player.y <= 108 && player.onGround && player.state != 10) {
                                player.state = 10;
                                goalReached = false;
                                // Finishing adds coinMultiplier * 100 to the raw score, and the
                                // display shows the raw score / 100. With multiplier 133, the raw
                                // score rises by 13300 and the display by 133.
                                totalScore += coinMultiplier * 100;
                                displayScore = totalScore / 100;
                                tallyScore();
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
                                goalReached = false;
                                totalScore += coinMultiplier * 100;
                                displayScore = totalScore / 100;
                                tallyScore();
                                try {
                                    SoundPlayer.play(new SoundRequest("05"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 05");
                                    e.printStackTrace();
                                }
                            }
                        } else if (!world.bossStage && player.x > world.mapWidth - 50 && player.onGround && player.state != 10) {
                            player.state = 10;
                            goalReached = false;
                            totalScore += coinMultiplier * 100;
                            displayScore = totalScore / 100;
                            tallyScore();
                            try {
                                SoundPlayer.play(new SoundRequest("05"), false);
                            } catch (Exception e) {
                                System.out.println("soundplay error!!! @ sound : 05");
                                e.printStackTrace();
                            }
                        }
                        // Boss defeated: drop its reward or finish the stage
                        if (world.bossStage && !boss.active && player.onGround && rewardItems == null) {
                            if (!achievements[GameState.bossRewards[worldIndex][stageIndex][0]]) {
                                rewardItems = new Effect[1];
                                rewardItems[0] = new Effect();
                                rewardItems[0].setKind(GameState.bossRewards[worldIndex][stageIndex][0]);
                                rewardItems[0].x = player.x - 12;
                                // The reward appears above the player's head, 12 px left and 40 px
                                // above the top. Frame 1 makes it visible and collectable straight
                                // away.
                                rewardItems[0].y = player.y - player.height - 30 - 10;
                                rewardItems[0].sheet = painter;
                                rewardItems[0].frame = 1;
                                rewardItems[0].init();
                                rewardItems[0].setBounds(rewardItems[0].x - rewardItems[0].pivotX, rewardItems[0].y - rewardItems[0].pivotY,
                                        rewardItems[0].width, rewardItems[0].height);
                            } else if (player.state != 10) {
                                player.state = 10;
                                goalReached = false;
                                totalScore += coinMultiplier * 100;
                                displayScore = totalScore / 100;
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
                            // death line. The player dies once y comes within 20 px of floodLine.
                            // Velocity is zeroed every frame the condition holds.
                            if (player.y > floodLine - 20 && engine.deathMode != 0) {
                                if (player.state != 8) {
                                    player.state = 8;
                                    try {
                                        SoundPlayer.play(new SoundRequest("06"), false);
                                    } catch (Exception e) {
                                        System.out.println("soundplay error!!! @ sound : 06");
                                        e.printStackTrace();
                                    }
                                }
                                player.speedX = 0;
                                player.speedY = 0;
                                finishEvent();
                            }
                        } else if (player.y - player.pivotY - world.cameraY > 320 && engine.deathMode != 0) {
                            if (player.state != 8) {
                                player.state = 8;
                                try {
                                    SoundPlayer.play(new SoundRequest("06"), false);
                                } catch (Exception e) {
                                    System.out.println("soundplay error!!! @ sound : 06");
                                    e.printStackTrace();
                                }
                            }
                            player.speedX = 0;
                            player.speedY = 0;
                            finishEvent();
                        }
                        // World 2 records the x of the first ground contact after each jump. The
                        // first jump clears landed again.
                        if (worldIndex == 2 && !player.landed && player.onGround && player.state != 12) {
                            player.landed = true;
                            player.landingX = player.x;
                        }
                        updateMovers();
                        // Enemies turn toward or attack the player
                        for (int i = 0; i < world.enemyVisible.length; i++) {
                            if (world.enemyVisible[i]) {
                                // Kinds 59 and 61 are handled as shooters in the else branch.
                                // Kinds 54 and 60 are melee, and all other kinds are left alone
                                // here.
                                if (enemies[i].getKind() != 59 && enemies[i].getKind() != 61) {
                                    if (enemies[i].getKind() == 54 || enemies[i].getKind() == 60) {
                                        // The attack box is set before hitBy, so the test uses the
                                        // 15 px reach box, not the body. Facing 0 puts it at x +
                                        // pivotX, and facing 1 puts it 15 px left of x - pivotX.
                                        // Kind 54's box starts 10 px below the top and kind 60's
                                        // starts 20 px below.
                                        switch (enemies[i].direction) {
                                            case 0:
                                                if (enemies[i].getKind() == 54) {
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].pivotX,
                                                            enemies[i].y - enemies[i].pivotY + 10, 15, enemies[i].height - 10);
                                                } else {
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].pivotX,
                                                            enemies[i].y - enemies[i].pivotY + 20, 15, enemies[i].height - 20);
                                                }
                                                if (player.hitBy(enemies[i])) {
                                                    // A hit starts an attack (state 9) only when the
                                                    // enemy is not already in state 8 or 9 and not
                                                    // attacking. Its frame and timer restart at 0.
                                                    if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].attacking) {
                                                        enemies[i].state = 9;
                                                        enemies[i].frame = 0;
                                                        enemies[i].attacking = true;
                                                        enemies[i].timer = 0;
                                                    }
                                                    break;
                                                }
                                                // Out of reach, the enemy walks (state 1) and its
                                                // box goes back to the whole body. Enemies in state
                                                // 8 or 9 keep their current box.
                                                if (enemies[i].state != 8 && enemies[i].state != 9) {
                                                    enemies[i].state = 1;
                                                    enemies[i].setAttackBox(enemies[i].x + enemies[i].pivotX - enemies[i].width,
                                                            enemies[i].y - enemies[i].pivotY, enemies[i].width, enemies[i].height);
                                                }
                                                break;
                                            case 1:
                                                if (enemies[i].getKind() == 54) {
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].pivotX - 15,
                                                            enemies[i].y - enemies[i].pivotY + 10, 15, enemies[i].height - 10);
                                                } else {
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].pivotX - 15,
                                                            enemies[i].y - enemies[i].pivotY + 20, 15, enemies[i].height - 20);
                                                }
                                                if (player.hitBy(enemies[i])) {
                                                    if (enemies[i].state != 8 && enemies[i].state != 9 && !enemies[i].attacking) {
                                                        enemies[i].state = 9;
                                                        enemies[i].frame = 0;
                                                        enemies[i].attacking = true;
                                                        enemies[i].timer = 0;
                                                    }
                                                    break;
                                                }
                                                if (enemies[i].state != 8 && enemies[i].state != 9) {
                                                    enemies[i].state = 1;
                                                    enemies[i].setAttackBox(enemies[i].x - enemies[i].pivotX,
                                                            enemies[i].y - enemies[i].pivotY, enemies[i].width, enemies[i].height);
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
                                                        && enemies[i].missile == null) {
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
                                                        && enemies[i].missile == null) {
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
                        updateShots();
                        playerState:
                        switch (player.state) {
                            // States 0 and 1 switch on speedX alone. A return to state 0 ends any
                            // jump and run.
                            case 0:
                                if (player.jumping) {
                                    player.jumping = false;
                                    player.secondJump = false;
                                }
                                if (player.running) {
                                    player.running = false;
                                }
                                // Characters 3 and 4 keep attacking while they have a shots array.
                                // Any other character, or one without shots, drops attacking when
                                // idle.
                                if (player.character != 4 && player.character != 3 || player.shots == null) {
                                    player.attacking = false;
                                }
                                if (player.speedX != 0) {
                                    player.state = 1;
                                }
                                break;
                            case 1:
                                if (player.speedX == 0) {
                                    player.state = 0;
                                }
                                break;
                            case 2:
                                // Landing from the air goes through state 3 with a fresh timer
                                // before play returns to idle.
                                if (player.onGround) {
                                    player.state = 3;
                                    player.timer = 0;
                                    break;
                                }
                                if (player.grabbing) {
                                    // The grab test reads the tile row-major at the player's row
                                    // and at the column it is about to move into.
                                    if (isGrabbable(tileAt(player.y / world.tileHeight * world.tileColumns
                                            + (player.x + player.speedX) / world.tileWidth))) {
                                        // Snaps the player to 8 px above the bottom of its current
                                        // tile row. With tileHeight 16 and y 100: (6 + 1) * 16 - 8
                                        // - 100 = 4.
                                        player.speedY = (player.y / world.tileHeight + 1) * world.tileHeight - 8 - player.y;
                                        player.onGround = true;
                                        player.grabbing = false;
                                        player.ledgeHold = false;
                                        break;
                                    }
                                    // With nothing to climb onto, the player slides down 3 px per
                                    // frame. After 11 frames (timer > 10) it lets go and falls in
                                    // state 5.
                                    player.speedY = 3;
                                    player.timer++;
                                    if (player.timer > 10) {
                                        player.grabbing = false;
                                        player.state = 5;
                                    }
                                } else {
                                    // Gravity is 5 px per frame per frame, the same value used for
                                    // falling enemies, bosses and the dying player.
                                    player.speedY += 5;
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
                                                player.state = 2;
                                                player.jumpStarted = true;
                                                player.speedY = -10;
                                                break;
                                            }
                                            player.state = 0;
                                            player.jumping = false;
                                            player.secondJump = false;
                                            break;
                                        }
                                        player.state = 2;
                                        player.secondJump = true;
                                        player.jumpStarted = true;
                                        player.speedY = -21;
                                        // A running take-off also sets 7 px per frame sideways in
                                        // the facing direction and ends the run.
                                        if (player.running) {
                                            switch (player.direction) {
                                                case 0:
                                                    player.speedX = 7;
                                                    break;
                                                case 1:
                                                    player.speedX = -7;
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
                                    player.jumping = true;
                                    player.speedY = -25;
                                    if (player.running) {
                                        switch (player.direction) {
                                            case 0:
                                                player.speedX = 7;
                                                break;
                                            case 1:
                                                player.speedX = -7;
                                                break;
                                            default:
                                                break;
                                        }
                                        player.running = false;
                                    }
                                    moveVertical();
                                    // The role A tip advances a step only when character 2 jumps
                                    // at or past x 240.
                                    if (tipRoleA && tipStep == 1 && CHARACTER_ORDER[characterIndex] == 2 && player.x >= 240) {
                                        tipStep++;
                                        tipTimer = 0;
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
                                player.speedY += 5;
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
                                    player.secondJump = false;
                                }
                                if (player.grabbing) {
                                    player.grabbing = false;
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
                                    player.speedY = 0;
                                }
                                break;
                            case 7:
                                offsetX = offsetX;
                                offsetY = offsetY;
                                player.timer++;
                                // State 7 lasts 5 frames (timer > 4). The dialog state ends it the
                                // same way, so it cannot stall while play is paused.
                                if (player.timer > 4) {
                                    player.state = 0;
                                    recoverTimer = 0;
                                }
                                break;
                            case 8:
                                player.speedY += 5;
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
                                        player.speedX = player.direction == 0 ? 10 : -10;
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
                                        player.speedX = 5;
                                        player.speedY = 0;
                                        player.state = 5;
                                        player.onGround = false;
                                        break playerState;
                                    }
                                    case 98: {
                                        player.speedX = -5;
                                        player.speedY = 0;
                                        player.state = 5;
                                        player.onGround = false;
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
                    Actor2 enemy = enemies[i];
                    enemyState:
                    switch (enemy.state) {
                        case 1:
                            switch (enemy.getKind()) {
                                case 53:
                                    // Kind 53 walks whatever tile is under it.
                                    enemy.speedX = enemy.direction == 1 ? -enemy.walkSpeed : enemy.walkSpeed;
                                    enemy.speedY = 0;
                                    break enemyState;
                                case 54:
                                case 55:
                                case 57:
                                case 58:
                                case 60:
                                case 61:
                                    switch (tileAt(tileIndexAt(enemy, 0, 0))) {
                                        case 1:
                                            enemy.speedX = enemy.direction == 1 ? -enemy.walkSpeed : enemy.walkSpeed;
                                            enemy.speedY = 0;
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
                                            enemy.speedX = enemy.direction == 1 ? -enemy.walkSpeed : enemy.walkSpeed;
                                            enemy.speedY = 0;
                                            if (enemy.direction == 0) {
                                                enemy.speedY += 5;
                                                dropFromEdge(enemy);
                                            }
                                            break enemyState;
                                        case 98:
                                            enemy.speedX = enemy.direction == 1 ? -enemy.walkSpeed : enemy.walkSpeed;
                                            enemy.speedY = 0;
                                            if (enemy.direction == 1) {
                                                enemy.speedY += 5;
                                                dropFromEdge(enemy);
                                            }
                                            break enemyState;
                                        default:
                                            break enemyState;
                                    }
                                // Kind 62 moves only vertically, at climbSpeed, up or down
                                // according to movingUp.
                                case 62:
                                    enemy.speedX = 0;
                                    enemy.speedY = enemy.movingUp ? -enemy.climbSpeed : enemy.climbSpeed;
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
                            if (enemy.active) {
                                enemy.speedY += 5;
                                switch (enemy.side) {
                                    case 0:
                                        enemy.speedX = 3;
                                        break;
                                    case 1:
                                        enemy.speedX = -3;
                                        break;
                                    default:
                                        break;
                                }
                                if (enemy.y - enemy.height - world.cameraY >= 320) {
                                    enemy.active = false;
                                    enemy.speedX = 0;
                                    enemy.speedY = 0;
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
                        if (rewardItems[i] != null && rewardItems[i].active && rewardItems[i].frame > 0) {
                            rewardItems[i].update();
                        }
                    }
                }
                if (healthItems != null) {
                    for (int i = 0; i < healthItems.length; i++) {
                        if (healthItems[i] != null && healthItems[i].active && healthItems[i].frame > 0) {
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
                        if (boss.active) {
                            boss.speedY += 5;
                            switch (boss.side) {
                                case 0:
                                    boss.speedX = 3;
                                    break;
                                case 1:
                                    boss.speedX = -3;
                                    break;
                                default:
                                    break;
                            }
                            // A falling boss uses the same 320 px bottom-of-view test as enemies.
                            if (boss.y - boss.height - world.cameraY >= 320) {
                                boss.active = false;
                                boss.speedX = 0;
                                boss.speedY = 0;
                            }
                        }
                    } else {
                        switch (boss.getPattern()) {
                            case 0:
                                // This pattern has two standing heights, 208 and 280. A route is
                                // chosen only when boss.y equals one of them exactly, so every
                                // route must end exactly on 208 or 280.
                                if (player.x < 72) {
                                    if (boss.state == 0) {
                                        if (boss.y == 280) {
                                            if (player.y > 208) {
                                                if (!boss.attacking && boss.bullet == null) {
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
                                            if (!boss.attacking && boss.bullet == null) {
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
                                                if (!boss.attacking && boss.bullet == null) {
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
                                            if (!boss.attacking && boss.bullet == null) {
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
                                            boss.timer = 0;
                                            boss.frame = 0;
                                            boss.state = 13;
                                        }
                                        // While idle, the boss is kept at least 7 + width - pivotX
                                        // from the left edge, and mirrored on the right.
                                        if (boss.x < 7 + boss.width - boss.pivotX && boss.state == 0) {
                                            boss.x = 7 + boss.width - boss.pivotX;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x - 40 < 108 && boss.state != 13) {
                                            boss.attacking = true;
                                            boss.timer = 0;
                                            boss.frame = 0;
                                            boss.state = 13;
                                        }
                                        if (boss.x > world.mapWidth - 7 - boss.width + boss.pivotX && boss.state == 0) {
                                            boss.x = world.mapWidth - 7 - boss.width + boss.pivotX;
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
                                        if (!boss.attacking && boss.timer > 10) {
                                            boss.attacking = true;
                                            boss.timer = 0;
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
                                                boss.speedX = 5;
                                            }
                                            break;
                                        case 1:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.speedX = -5;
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
                                        // The boss bounces between 7 + pivotX and 233 - width +
                                        // pivotX, reversing speed at each wall.
                                        if (boss.x > 233 - boss.width + boss.pivotX) {
                                            boss.x = 233 - boss.width + boss.pivotX;
                                            boss.direction = 1;
                                            boss.speedX = -5;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x < 7 + boss.pivotX) {
                                            boss.x = 7 + boss.pivotX;
                                            boss.direction = 0;
                                            boss.speedX = 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!boss.attacking && boss.timer > 10) {
                                    boss.attacking = true;
                                    boss.timer = 0;
                                    boss.state = 9;
                                    // Attack 1 or 2 is chosen at random. Attack 2 is aimed: side
                                    // becomes 1 when boss.x + 45 is right of the player.
                                    boss.setAttack(nextRandom() % 2 == 0 ? 1 : 2);
                                    if (boss.getAttack() == 2) {
                                        boss.side = boss.x + 45 - player.x > 0 ? (byte) 1 : (byte) 0;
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
                                            boss.timer = 0;
                                            boss.frame = 0;
                                            boss.state = 2;
                                        }
                                        if (boss.x < 7 + boss.width - boss.pivotX && boss.state == 0) {
                                            boss.x = 7 + boss.width - boss.pivotX;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x - 40 < 108 && boss.state != 2) {
                                            boss.attacking = true;
                                            boss.timer = 0;
                                            boss.frame = 0;
                                            boss.state = 2;
                                        }
                                        if (boss.x > world.mapWidth - 7 - boss.width + boss.pivotX && boss.state == 0) {
                                            boss.x = world.mapWidth - 7 - boss.width + boss.pivotX;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (boss.state != 2) {
                                    if (Math.abs(boss.x - player.x) < 110) {
                                        if (!boss.attacking && boss.timer > 10) {
                                            boss.attacking = true;
                                            boss.timer = 0;
                                            boss.frame = 0;
                                            boss.state = 9;
                                        }
                                        break;
                                    }
                                    switch (boss.direction) {
                                        case 0:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.speedX = 5;
                                            }
                                            break;
                                        case 1:
                                            if (!boss.attacking && boss.state != 1) {
                                                boss.state = 1;
                                                boss.speedX = -5;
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
                                            boss.speedX = -5;
                                        }
                                        break;
                                    case 1:
                                        if (boss.x < 7) {
                                            boss.x = 7;
                                            boss.direction = 0;
                                            boss.speedX = 5;
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (!boss.attacking && boss.timer > 10) {
                                    boss.attacking = true;
                                    boss.timer = 0;
                                    boss.frame = 0;
                                    boss.state = 9;
                                    // One of three attacks at random. Only attack 1 is aimed,
                                    // using boss.x + 30.
                                    switch (nextRandom() % 3) {
                                        case 0:
                                            boss.setAttack(1);
                                            boss.side = boss.x + 30 - player.x > 0 ? (byte) 1 : (byte) 0;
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
                // Bounds are mirrored by facing. With width 30 and pivotX 10, facing 0 starts at x
                // - 10 and facing 1 at x - 20. They must be set after all movement and before
                // checkHazards and the item tests that read them.
                this.player.setBounds(player.x - (player.direction == 0 ? player.pivotX : player.width - player.pivotX),
                        player.y - player.pivotY, player.width, player.height);
                checkHazards();
                // Item and block collisions
                for (int i = 0; i < world.itemVisible.length; i++) {
                    if (world.itemVisible[i]) {
                        // Plain items are collected on touch. Breakable and trigger blocks never
                        // are.
                        if (player.touches(bonusSprites[i]) && !bonusSprites[i].isBreakable() && !bonusSprites[i].isTrigger()) {
                            bonusSprites[i].active = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            bonusSprites[i].collect(player.x, player.y, world.cameraX, world.cameraY, false);
                        }
                        if (player.bumps(bonusSprites[i])) {
                            if (bonusSprites[i].isBreakable() || bonusSprites[i].isTrigger()) {
                                bonusSprites[i].state = 6;
                                // Restore the collision cells around the block that was hit
                                int cell = bonusSprites[i].y / world.gridHeight * world.gridColumns + bonusSprites[i].x / world.gridWidth;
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
                                if (world.tiles[cell + (world.gridColumns << 1)] >= 80
                                        && world.tiles[cell + (world.gridColumns << 1)] <= 93) {
                                    if (world.solidMap[cell + (world.gridColumns << 1)] == 99) {
                                        world.solidMap[cell] = 1;
                                        world.solidMap[cell - 1] = 1;
                                        if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] != 99) {
                                                if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - 2] = 98;
                                                    }
                                                } else if (world.baseSolid[cell - 2] == -1) {
                                                    world.solidMap[cell - 2] = 98;
                                                } else {
                                                    world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                }
                                            }
                                        } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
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
                                        if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] != 99) {
                                                if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                        world.solidMap[cell + 1] = 97;
                                                    }
                                                } else if (world.baseSolid[cell + 1] == -1) {
                                                    world.solidMap[cell + 1] = 97;
                                                } else {
                                                    world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                }
                                            }
                                        } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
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
                                        if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                world.solidMap[cell - 1] = -1;
                                            } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                    world.solidMap[cell - 1] = 97;
                                                } else {
                                                    world.solidMap[cell - 1] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                            }
                                        } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                            if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                world.solidMap[cell - 1] = 97;
                                            } else {
                                                world.solidMap[cell - 1] = -1;
                                            }
                                        } else {
                                            world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                        }
                                        if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                world.solidMap[cell] = -1;
                                            } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                    world.solidMap[cell] = 98;
                                                } else {
                                                    world.solidMap[cell] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell] = world.baseSolid[cell];
                                            }
                                        } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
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
                                if (world.tiles[cell - (world.gridColumns << 1)] >= 80
                                        && world.tiles[cell - (world.gridColumns << 1)] <= 93) {
                                    if (world.solidMap[cell - (world.gridColumns << 1)] != 99) {
                                        if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        }
                                        if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                    if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                        if (world.solidMap[cell - 2] == 99) {
                                            if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                        if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
                                            if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        } else {
                                            world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                    - (world.gridColumns << 1) - 2];
                                        }
                                    }
                                    if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                        if (world.solidMap[cell + 2] == 99) {
                                            if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                        if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].active
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                rewardItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        case 91:
                                            if (healthItems != null && bonusSprites[i].getLinkIndex() < healthItems.length
                                                    && healthItems[bonusSprites[i].getLinkIndex()] != null
                                                    && healthItems[bonusSprites[i].getLinkIndex()].active
                                                    && healthItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                healthItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                        } else if (player.shots != null && (bonusSprites[i].isTrigger() || bonusSprites[i].isBreakable())) {
                            // Number of shot slots scanned: character 4 uses weaponLevels[1] + 1
                            // and character 3 uses weaponLevels[3] + 1. Any other character scans
                            // none. At level 2 that is 3 slots, so player.shots must be at least
                            // that long.
                            for (int s = 0; s
                                    < (player.character == 4 ? weaponLevels[1] + 1 : player.character == 3 ? weaponLevels[3] + 1 : 0); s++) {
                                if (player.shots[s] != null && player.shots[s].bumps(bonusSprites[i])
                                        && bonusSprites[i].state != 6 && player.shots[s].active) {
                                    // Up to four sparks per block. A hit takes the first free
                                    // slot, 10 px right of and 10 px above the shot, and is
                                    // dropped without error when all four are busy.
                                    for (int d = 0; d < 4; d++) {
                                        if (!bonusSprites[i].sparkActive[d]) {
                                            bonusSprites[i].sparkActive[d] = true;
                                            bonusSprites[i].sparkPos[d][0] = player.shots[s].x + 10;
                                            bonusSprites[i].sparkPos[d][1] = player.shots[s].y - 10;
                                            break;
                                        }
                                    }
                                    // Character 4's shots never break breakable blocks. The shot
                                    // is spent, flung up at -10, and the scan over this block's
                                    // shots ends.
                                    if (bonusSprites[i].isBreakable() && player.character == 4) {
                                        player.shots[s].active = false;
                                        player.shots[s].speedY = -10;
                                        player.shots[s].timer = 0;
                                        break;
                                    }
                                    bonusSprites[i].state = 6;
                                    // Restore the collision cells around the block that was shot
                                    int cell = bonusSprites[i].y / world.gridHeight * world.gridColumns + bonusSprites[i].x / world.gridWidth;
                                    world.solidMap[cell - world.gridColumns] = world.baseSolid[cell - world.gridColumns];
                                    world.solidMap[cell - world.gridColumns - 1] = world.baseSolid[cell - world.gridColumns - 1];
                                    if (world.tiles[cell + (world.gridColumns << 1)] >= 80
                                            && world.tiles[cell + (world.gridColumns << 1)] <= 93) {
                                        if (world.solidMap[cell + (world.gridColumns << 1)] == 99) {
                                            world.solidMap[cell] = 1;
                                            world.solidMap[cell - 1] = 1;
                                            if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] != 99) {
                                                    if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                            && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                        if (world.solidMap[cell + (world.gridColumns << 1) - 2] != 99) {
                                                            world.solidMap[cell - 2] = 98;
                                                        }
                                                    } else if (world.baseSolid[cell - 2] == -1) {
                                                        world.solidMap[cell - 2] = 98;
                                                    } else {
                                                        world.solidMap[cell - 2] = world.baseSolid[cell - 2];
                                                    }
                                                }
                                            } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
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
                                            if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] != 99) {
                                                    if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                            && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                        if (world.solidMap[cell + (world.gridColumns << 1) + 2] != 99) {
                                                            world.solidMap[cell + 1] = 97;
                                                        }
                                                    } else if (world.baseSolid[cell + 1] == -1) {
                                                        world.solidMap[cell + 1] = 97;
                                                    } else {
                                                        world.solidMap[cell + 1] = world.baseSolid[cell + 1];
                                                    }
                                                }
                                            } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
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
                                            if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] == 99) {
                                                    world.solidMap[cell - 1] = -1;
                                                } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                        world.solidMap[cell - 1] = 97;
                                                    } else {
                                                        world.solidMap[cell - 1] = -1;
                                                    }
                                                } else {
                                                    world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                                }
                                            } else if (world.tiles[cell + (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell + (world.gridColumns << 1) - 2] == 99) {
                                                    world.solidMap[cell - 1] = 97;
                                                } else {
                                                    world.solidMap[cell - 1] = -1;
                                                }
                                            } else {
                                                world.solidMap[cell - 1] = world.baseSolid[cell - 1];
                                            }
                                            if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] == 99) {
                                                    world.solidMap[cell] = -1;
                                                } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
                                                    if (world.solidMap[cell + (world.gridColumns << 1) + 2] == 99) {
                                                        world.solidMap[cell] = 98;
                                                    } else {
                                                        world.solidMap[cell] = -1;
                                                    }
                                                } else {
                                                    world.solidMap[cell] = world.baseSolid[cell];
                                                }
                                            } else if (world.tiles[cell + (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell + (world.gridColumns << 1) + 2] <= 93) {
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
                                    if (world.tiles[cell - (world.gridColumns << 1)] >= 80
                                            && world.tiles[cell - (world.gridColumns << 1)] <= 93) {
                                        if (world.solidMap[cell - (world.gridColumns << 1)] != 99) {
                                            if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                                if (world.solidMap[cell - 2] == 99) {
                                                    if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                            && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                                    if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                            && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                    if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                        world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                                - (world.gridColumns << 1) - 2];
                                                    }
                                                } else {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            }
                                            if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                                if (world.solidMap[cell + 2] == 99) {
                                                    if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                            && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                    if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                            && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                        if (world.tiles[cell - 2] >= 80 && world.tiles[cell - 2] <= 93) {
                                            if (world.solidMap[cell - 2] == 99) {
                                                if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) - 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) - 2] <= 93) {
                                                if (world.solidMap[cell - (world.gridColumns << 1) - 2] != 99) {
                                                    world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                            - (world.gridColumns << 1) - 2];
                                                }
                                            } else {
                                                world.solidMap[cell - (world.gridColumns << 1) - 2] = world.baseSolid[cell
                                                        - (world.gridColumns << 1) - 2];
                                            }
                                        }
                                        if (world.tiles[cell + 2] >= 80 && world.tiles[cell + 2] <= 93) {
                                            if (world.solidMap[cell + 2] == 99) {
                                                if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                        && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                            if (world.tiles[cell - (world.gridColumns << 1) + 2] >= 80
                                                    && world.tiles[cell - (world.gridColumns << 1) + 2] <= 93) {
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
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].active
                                                    && rewardItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                rewardItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        case 91:
                                            if (healthItems != null && bonusSprites[i].getLinkIndex() < healthItems.length
                                                    && healthItems[bonusSprites[i].getLinkIndex()] != null
                                                    && healthItems[bonusSprites[i].getLinkIndex()].active
                                                    && healthItems[bonusSprites[i].getLinkIndex()].frame == 0) {
                                                healthItems[bonusSprites[i].getLinkIndex()].frame++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // The shot is spent after breaking the block, so it cannot
                                    // also break a later block in this frame.
                                    player.shots[s].active = false;
                                    player.shots[s].speedY = -10;
                                    player.shots[s].timer = 0;
                                }
                            }
                        }
                        // Touching a trigger block costs 2 health. State 6 and invincibility block
                        // repeat hits, so damage lands once per knock-back. If the player is in
                        // state 8 after the damage, it gets a small bounce away from its facing
                        // instead of a knock-back.
                        if (player.hitBy(bonusSprites[i]) && bonusSprites[i].isTrigger()) {
                            if (player.state != 6 && !player.invincible) {
                                player.timer = 0;
                                player.frame = 0;
                                player.damage(2);
                                if (player.state == 8) {
                                    player.speedY = -10;
                                    player.speedX = player.direction == 1 ? 2 : -2;
                                } else {
                                    player.state = 6;
                                }
                            }
                        } else if (bonusSprites[i].hazards != null && bonusSprites[i].isTrigger()) {
                            for (int h = 0; h < bonusSprites[i].hazards.length; h++) {
                                if (bonusSprites[i].hazards[h] != null && player.hitBy(bonusSprites[i].hazards[h])
                                        && bonusSprites[i].hazards[h].active && player.state != 6 && !player.invincible) {
                                    player.timer = 0;
                                    player.frame = 0;
                                    bonusSprites[i].hazards[h].active = false;
                                    player.damage(2);
                                    if (player.state == 8) {
                                        player.speedY = -10;
                                        player.speedX = player.direction == 1 ? 2 : -2;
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
                if (powerUp != null && powerUp.active && player.touches(powerUp)) {
                    switch (powerUp.getKind()) {
                        case 75:
                            powerUp.collect(player.x, player.y, world.cameraX, world.cameraY, true);
                            pendingHeal = 2;
                            break;
                        case 76:
                            powerUp.collect(player.x, player.y, world.cameraX, world.cameraY, true);
                            pendingHeal = player.maxHealth;
                            break;
                        default:
                            break;
                    }
                    powerUp.active = false;
                }
                if (rewardItems != null) {
                    for (int i = 0; i < rewardItems.length; i++) {
                        if (rewardItems[i] != null && rewardItems[i].active && rewardItems[i].frame > 0 && player.touches(rewardItems[i])) {
                            rewardItems[i].active = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            rewardItems[i].collect(player.x, player.y, world.cameraX, world.cameraY, false);
                            // Outside boss stages the achievement comes from rewardIds[i], so
                            // rewardIds must run parallel to rewardItems.
                            if (world.bossStage) {
                                achievements[GameState.bossRewards[worldIndex][stageIndex][0]] = true;
                            } else {
                                achievements[rewardIds[i]] = true;
                            }
                        }
                    }
                }
                if (healthItems != null) {
                    for (int i = 0; i < healthItems.length; i++) {
                        if (healthItems[i] != null && healthItems[i].active && healthItems[i].frame > 0 && player.touches(healthItems[i])) {
                            healthItems[i].active = false;
                            pickupEffect = true;
                            pickupTimer = 0;
                            healthItems[i].collect(player.x, player.y, world.cameraX, world.cameraY, true);
                            pendingHeal = 2;
                        }
                    }
                }
                if (world.bossStage) {
                    updateBoss();
                }
                break;
            }
            case 2:
                switch (loadMode) {
                    case 0:
                        // Each frame runs the step that loadProgress selects and then counts
                        // loadStep. This method never changes loadProgress; it only reads it here
                        // and in the above-50 test.
                        if (loading) {
                            switch (loadProgress) {
                                case 0: {
                                    // After a game over, caches and images are released and
                                    // objects reset before the stage is rebuilt. deathCount is
                                    // zeroed only on a load that does not follow a game over.
                                    if (gameOver) {
                                        gameOver = false;
                                        TileCache.clear();
                                        ImageCache.clear();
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
                                    tipRoleA = false;
                                    tipRoleB = false;
                                    tipPitA = false;
                                    tipRoleC = false;
                                    tipStep = 0;
                                    tipTimer = 0;
                                    break;
                                }
                                case 1:
                                    loadTiles();
                                    break;
                                case 2:
                                    loadEnemies();
                                    break;
                                case 3:
                                    loadItems();
                                    break;
                                case 4:
                                    loadPlayer();
                                    break;
                                case 5:
                                    loadExtras();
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
                                        hintText = new DataBlock(rawBank.getData(19));
                                        // Intro text exists only for stages whose id is 0 or more.
                                        // storyPending is set with it, so stages without one never
                                        // trigger story dialogs.
                                        if (GameState.introTextIds[worldIndex][stageIndex] >= 0) {
                                            introText = new DataBlock(rawBank.getData(GameState.introTextIds[worldIndex][stageIndex]));
                                            storyPending = true;
                                        }
                                        menuText = new DataBlock(rawBank.getData(2));
                                        storyText = new DataBlock(rawBank.getData(18));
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
                        // Once loadProgress passes 50, a world's first stage plays its story
                        // (state 5) unless the world is already cleared. Listed event stages open
                        // a dialog (state 6), and all other stages start play directly with
                        // eventDone set.
                        if (loadProgress > 50) {
                            resetControls();
                            if (stageIndex == 0) {
                                if (worldCleared[worldIndex]) {
                                    eventDone = true;
                                    stageStartTime = System.currentTimeMillis();
                                    changeState(1);
                                    applyState();
                                } else {
                                    switch (worldIndex) {
                                        case 0:
                                            // Portraits are loaded once and kept for later visits.
                                            if (portraitA == null) {
                                                try {
                                                    FrameBank bank = new FrameBank("role_pic", 215, 0);
                                                    bank.process();
                                                    portraitA = bank.getImage(103);
                                                    portraitB = bank.getImage(102);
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
                                stageStartTime = System.currentTimeMillis();
                                changeState(1);
                                applyState();
                            }
                        }
                        break screen;
                    case 1:
                        switch (loadStep) {
                            case 2:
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
                                        // stage before the tutorial and rank checks below read
                                        // them.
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
                                } else if (rank > bestRanks[worldIndex * 5 + stageIndex]) {
                                    bestRanks[worldIndex * 5 + stageIndex] = rank;
                                }
                                if (world.bossStage) {
                                    this.boss = null;
                                }
                                break;
                            case 3:
                                if (paused) {
                                    paused = false;
                                }
                                break;
                            case 4:
                                resetObjects();
                                break;
                            case 5:
                                TileCache.clear();
                                ImageCache.clear();
                                releaseImages();
                                break;
                            default:
                                break;
                        }
                        loadStep++;
                        if (loadProgress > 50) {
                            // Only the final stage with worldCleared[6] still clear goes to the
                            // ending story. Everything else goes to the result screen.
                            if (worldIndex == 4 && stageIndex == 4 && !worldCleared[6]) {
                                endingActive = true;
                                if (!storySeen[3]) {
                                    storySeen[3] = true;
                                }
                                changeState(5);
                                applyState();
                                SoundPlayer.play(endingSound);
                            } else {
                                showResult = true;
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
                                    hud = new GameDeckUi(4, 15, world);
                                    TileCache.load(7);
                                    hud.load();
                                    hud.reset();
                                    world.cameraY = 0;
                                    hud.scrollY(8);
                                    break;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                            default:
                                break;
                        }
                        loadStep++;
                        if (loadProgress > 50) {
                            changeState(8);
                            applyState();
                        }
                        break screen;
                    default:
                        break screen;
                }
            case 3:
                // Character selection wraps around
                if (characterIndex < 0) {
                    characterIndex += 6;
                    break;
                }
                if (characterIndex >= 6) {
                    characterIndex -= 6;
                }
                break;
            case 5:
                if (storyFinished) {
                    storyFinished = false;
                    // After a world's opening story, worlds 0, 2, 3 and 4 go on into a dialog.
                    // World 1 starts play directly.
                    if (stageIndex == 0 && (worldIndex == 0 || worldIndex == 2 || worldIndex == 3 || worldIndex == 4)) {
                        changeState(6);
                        applyState();
                        break;
                    }
                    // The ending has two pages. worldCleared[5] marks the first and
                    // worldCleared[6] the second, after which results load with loadMode 1.
                    if (endingActive) {
                        if (endingPage == 0) {
                            if (!worldCleared[5 + endingPage]) {
                                worldCleared[5 + endingPage] = true;
                            }
                            endingPage++;
                            changeState(5);
                            applyState();
                            break;
                        }
                        endingActive = false;
                        if (!worldCleared[5 + endingPage]) {
                            worldCleared[5 + endingPage] = true;
                        }
                        changeState(2);
                        applyState();
                        loadStep = 0;
                        loadProgress = 0;
                        loadMode = 1;
                        break;
                    }
                    eventDone = true;
                    stageStartTime = System.currentTimeMillis();
                    changeState(1);
                    applyState();
                    // Marking the world cleared keeps its opening story from replaying when the
                    // first stage loads again.
                    if (!worldCleared[worldIndex]) {
                        worldCleared[worldIndex] = true;
                    }
                }
                break;
            case 6:
                if (this.player != null && this.player.state == 7) {
                    this.player.timer++;
                    if (this.player.timer > 4) {
                        this.player.state = 0;
                        recoverTimer = 0;
                    }
                }
                if (dialogClosed) {
                    // The first dialog close in world 1 stage 4 reveals the boss and reloads the
                    // stage, so load step 6 builds it. Later closes end the event normally.
                    if (worldIndex == 1 && stageIndex == 4 && !bossRevealed) {
                        dialogClosed = false;
                        bossRevealed = true;
                        changeState(2);
                        applyState();
                        loadStep = 0;
                        loadProgress = 0;
                        loadMode = 0;
                    } else {
                        dialogClosed = false;
                        storyPending = false;
                        finishEvent();
                    }
                }
                // The dialog ends once engine.ready is set. Per-stage flags are applied, then play
                // resumes with a new stageStartTime.
                if (engine.ready) {
                    if (this.talking) {
                        this.talking = false;
                    }
                    refreshScreen();
                    dialogEnd:
                    switch (worldIndex) {
                        case 0:
                            if (stageIndex == 0) {
                                // In the tutorial, choice 0 marks the event done and choice 2
                                // turns on the story tip.
                                if (dialogChoice == 0) {
                                    eventDone = true;
                                    break;
                                }
                                if (dialogChoice == 2) {
                                    tipStory = true;
                                }
                                break;
                            }
                            if (stageIndex == 2) {
                                // A role tip starts at step 1 only when the current character
                                // matches that role.
                                tipRoleA = true;
                                if (this.player.character == 2) {
                                    tipStep = 1;
                                }
                            }
                            break;
                        case 1:
                            switch (stageIndex) {
                                case 0:
                                    eventDone = true;
                                    break dialogEnd;
                                case 1:
                                    tipRoleB = true;
                                    if (this.player.character == 0) {
                                        tipStep = 1;
                                    }
                                    break dialogEnd;
                                case 3:
                                    tipRoleC = true;
                                    if (this.player.character == 1) {
                                        tipStep = 1;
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
                    stageStartTime = System.currentTimeMillis();
                    changeState(1);
                    applyState();
                    if (!worldCleared[worldIndex]) {
                        worldCleared[worldIndex] = true;
                    }
                    dialogTimer = 0;
                }
                break;
            default:
                break;
        }
        // The camera follows at most 5 px per frame, and the HUD moves with it. Mode 1 scrolls
        // left while the player is less than 154 px (240 - 86) right of the camera. Mode 2 scrolls
        // right while the player is more than 86 px right of it. For example, cameraX 100 and
        // player.x 200 give 100 > 86, so cameraX becomes 105.
        if (this.state == 1) {
            // Scroll the camera after the player
            switch (world.scrollMode) {
                case 1:
                    if (world.cameraX + 240 - player.x > 86) {
                        world.cameraX -= 5;
                        hud.scrollX(-5);
                    }
                    break;
                case 2:
                    if (player.x - world.cameraX > 86) {
                        world.cameraX += 5;
                        hud.scrollX(5);
                    }
                    break;
                default:
                    break;
            }
            scrollScenery();
            animateScenery();
            updateMovers();
            updateShots();
        }
        // In these four stages the scenery keeps moving while a dialog is open.
        if (this.talking) {
            if (worldIndex == 2 && stageIndex == 4) {
                scrollScenery();
                animateScenery();
                return;
            }
            if (worldIndex == 3 && stageIndex == 4) {
                scrollScenery();
                animateScenery();
                return;
            }
            if (worldIndex == 4 && stageIndex == 2) {
                scrollScenery();
                animateScenery();
                return;
            }
            if (worldIndex == 4 && stageIndex == 4) {
                scrollScenery();
                animateScenery();
            }
        }
    }
}
