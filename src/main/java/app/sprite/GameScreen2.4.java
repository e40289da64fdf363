package app.sprite;
import javax.microedition.lcdui.Image;
import app.game.GameState;
import app.game.ScrollController;
import app.map.MapScreen;
import app.map.MapSection;
import app.map.SpriteCache;
import app.engine.res.FrameBank;

public final class GameScreen2 {
    private int state;
    private int frameCounter;
    private GameScreen engine;
    private byte phase;
    private boolean inIntro;
    private boolean exitRequested;
    private Actor player;
    private Actor2[] enemies;
    private CharacterSprite boss;
    private int[] columnWidths;                                              // start x of each level sprite
    private int[] cellBackup;                                                // start y of each level sprite
    private Effect[] buttonList;
    private Effect bonus;
    private Effect[] bonusSprites;
    private Effect[] drops;
    private byte direction2;
    private byte colorIndex;
    private boolean paused2;
    private boolean active2;
    private static final byte[] slotOrder = {5, 2, 4, 0, 1, 3};
    private boolean[] slotEnabled = new boolean[6];
    private MapScreen hud = null;
    public SpriteCache gameSpriteSheet = null;
    public SpriteCache spriteSheet = null;
    public SpriteCache painter = null;
    public FrameBank audioPlayer = null;
    public GameState world = null;
    private ScrollController audioQueue = null;
    private int fadeLevel;
    private boolean finished2;
    private int cameraX;
    private int cameraY;
    private boolean[] enemyDefeated = new boolean[7];
    private int cursorX;
    private int baseY;
    private int animTick;
    private int bounceStartX;
    private int bounceY;
    private int bounceTimer;
    private int battleTimer;
    private boolean alerted;
    private int bonusPoints;
    private int dragStartY;
    private int bossCount;
    private int counter;
    private int[] pathPoints;
    private Image backgroundImage2 = null;
    private Image frameImage = null;
    private Image digitsImage = null;
    private Image[] imgDigits = null;
    private Image heartFull = null;
    private Image heartHalf = null;
    private Image barFiller = null;
    private int barOffsetY = -22;
    private int baseMax = -13;
    private int coinMultiplier = 100;
    private int health;
    private boolean[] achievements = new boolean[20];
    private int actionType;
    private int actionStep;
    private Image[] cardImages;
    private int cardColumns;
    private Image helpImage;
    private Image imgPlayerRight;
    private Image imgButton;
    private Image barImage;
    private Image imgBrick;
    private Image imgSpike;
    private Image fillImage;
    private Image coverImage;
    private int chapterMode;
    private int bossTimer;
    private boolean hasBossBar;
    private Image[] badgeImages;

    /**
     * Order matters. loadMap sets GameState.defaultTile and frameCounter for the player spawn and
     * creates painter, which initEnemies uses. initBoss reads player.y, so it must follow
     * initPlayer.
     */
    public final void initLevel() {
        loadMap();
        loadImages();
        initPlayer();
        initPickups();
        initEnemies();
        initBoss();
    }

    private void releaseResources() {
        hud = null;
        player = null;
        enemies = null;
        buttonList = null;
        bonus = null;
        bonusSprites = null;
        drops = null;
        boss = null;
    }

    private void loadMap() {
        try {
            if (actionType == 2) {
                GameState.rainMode = true;
            } else {
                GameState.rainMode = false;
            }
            if (actionType == 3) {
                GameState.dimMode = true;
            } else {
                GameState.dimMode = false;
            }
            // fired is set only on type 0, step 0 while finished2 is false. It also clears the
            // listed progress flags.
            if (!finished2 && actionType == 0 && actionStep == 0) {
                world.fired = true;
                enemyDefeated[0] = false;
                slotEnabled[4] = false;
                achievements[0] = false;
            } else {
                world.fired = false;
            }

            if (actionType == 1 && actionStep == 4) {
                if (!alerted) {
                    hud = new MapScreen(13, 15, world);
                    MapSection.setMapIndex(actionType + 2);
                    hud.loadCurrent();
                    hud.resetCurrent();
                    chapterMode = -1;
                    world.stageCleared[0] = true;
                } else {
                    hud = new MapScreen(GameState.speedTable[actionType][actionStep], 15, world);
                    MapSection.setMapIndex(actionType + 2);
                    hud.loadCurrent();
                    hud.loadAttributes(actionType * 5 + actionStep + 1);
                    chapterMode = -1;
                    world.stageCleared[0] = true;
                }
            } else if (world.fired && actionType == 0 && actionStep == 0) {
                hud = new MapScreen(1, 3, world);
                MapSection.setMapIndex(1);
                hud.loadCurrent();
                hud.loadAttributes(0);
                chapterMode = 0;
                world.stageCleared[0] = false;
                world.stageCleared[1] = false;
                world.stageCleared[2] = false;
                world.stageCleared[3] = false;
                world.stageCleared[4] = false;
                world.stageCleared[10] = false;
            } else {
                // A type outside 0..4 keeps the previous bonusPoints.
                switch (actionType) {
                    case 0:
                        bonusPoints = 17;
                        break;

                    case 1:
                        bonusPoints = 15;
                        break;

                    case 2:
                        bonusPoints = 12;
                        break;

                    case 3:
                        bonusPoints = 13;
                        break;

                    case 4:
                        bonusPoints = 14;
                        break;
                }

                hud = new MapScreen(GameState.speedTable[actionType][actionStep], bonusPoints, world);
                MapSection.setMapIndex(actionType + 2);
                hud.loadCurrent();
                // Five steps per action type, with attribute set 0 used by the intro stage. For
                // example, type 2, step 3 loads set 14.
                hud.loadAttributes(actionType * 5 + actionStep + 1);
                chapterMode = -1;
                world.stageCleared[0] = true;
            }
            audioQueue = new ScrollController(world, hud);
            world.cursorIndex = 2;
            painter = new SpriteCache("gui", 124);
            world.moving = false;
            if (actionStep == 4) {
                if (actionType == 1 || actionType == 2 || actionType == 3 || actionType == 4) {
                    world.moving = true;
                }
            } else if (actionStep == 2 && actionType == 4) {
                world.moving = true;
            }
            if (world.moving) {
                world.tileIndex = 30;
            } else {
                world.tileIndex = 86;
            }
            // mapWidth is the vertical extent, since scrollY is capped at mapWidth - 320. With
            // mapWidth 640, tileHeight 16 and weight 3 the start y is 640 - 48 - 8 = 584.
            world.tileValue = world.mapWidth - world.tileHeight * GameState.tileWeights[actionType][actionStep] - 8;
            world.refreshLayout();
            GameState.defaultTile = world.tileIndex;
            if (actionType == 1 && actionStep == 4) {
                if (!alerted) {
                    world.scrollY = 0;
                    hud.scrollVertical(8);
                    // Without alerted, stage 1/4 ignores the weight table and uses a weight of 3.
                    GameState.frameCounter = world.mapWidth - world.tileHeight * 3 - 8;
                } else {
                    GameState.frameCounter = world.tileValue;
                }
            } else {
                GameState.frameCounter = world.tileValue;
            }
            if (actionType == 3 && actionStep == 3) {
                baseY = world.scrollY + 320 + 50;
                animTick = 0;
            }
            // Parsed as (type is neither 0 nor 1) || moving. The bar only appears on non-moving
            // type 0 and type 1 stages, and never on type 1 steps 2 and 3.
            if (actionType != 0 && actionType != 1 || world.moving) {
                hasBossBar = false;
            } else {
                if (actionType == 1 && (actionStep == 2 || actionStep == 3)) {
                    hasBossBar = false;
                } else {
                    bossTimer = 300;
                    hasBossBar = true;
                }
            }
            // Health is reset to 200 on every load, replacing the initial coinMultiplier of 100.
            coinMultiplier = 200;
            health = coinMultiplier;

        } catch (Exception ex) {
            System.out.println("load map error!");
            ex.printStackTrace();
        }
    }

    private void loadImages() {
        GameScreen2 _this = this;
        try {
            FrameBank bank = new FrameBank("gui_pic", 236, 0);
            bank.open();
            // Each group is loaded only while still null, so repeated initLevel calls reuse the
            // images.
            if (_this.backgroundImage2 == null) {
                _this.backgroundImage2 = bank.getImage(46);
                _this.frameImage = bank.getImage(66);
                _this.digitsImage = bank.getImage(129);
            }
            if (_this.imgDigits == null) {
                _this.imgDigits = new Image[6];
                _this.imgDigits[0] = bank.getImage(69);
                _this.imgDigits[1] = bank.getImage(72);
                _this.imgDigits[2] = bank.getImage(70);
                _this.imgDigits[3] = bank.getImage(67);
                _this.imgDigits[4] = bank.getImage(71);
                _this.imgDigits[5] = bank.getImage(68);
            }
            if (_this.heartFull == null) {
                _this.heartFull = bank.getImage(75);
                _this.heartHalf = bank.getImage(76);
                _this.barFiller = bank.getImage(65);
                bank.getImage(185);
                _this.imgButton = bank.getImage(197);
                _this.barImage = bank.getImage(128);
                _this.imgBrick = bank.getImage(145);
                _this.imgSpike = bank.getImage(147);
                _this.fillImage = bank.getImage(148);
                _this.coverImage = bank.getImage(131);
                _this.helpImage = bank.getImage(196);
                _this.imgPlayerRight = bank.getImage(197);
            }
            if (_this.cardImages == null) {
                // Four cards are filled, so cardColumns must be at least 4. Otherwise control
                // jumps to the catch below and the enemy_pic images are not loaded.
                _this.cardImages = new Image[_this.cardColumns];
                _this.cardImages[0] = bank.getImage(183);
                _this.cardImages[1] = bank.getImage(184);
                _this.cardImages[2] = bank.getImage(185);
                _this.cardImages[3] = bank.getImage(186);
            }
            bank.close();
            bank = new FrameBank("enemy_pic", 258, 0);
            bank.open();
            if (_this.badgeImages == null) {
                _this.badgeImages = new Image[5];
                for (int i = 0; i < 5; i++) {
                    _this.badgeImages[i] = bank.getImage(i + 176);
                }
            }
            bank.close();
            System.gc();
        } catch (Exception ex) {
            new StringBuffer().append("err @ create sound pic : ").append(ex.getMessage()).toString();
        }
    }

    private void initPlayer() {
        player = new Actor(gameSpriteSheet);
        player.direction = 0;
        player.setPosition(GameState.defaultTile, GameState.frameCounter);
        // direction2 must be 0..5. For example, direction2 0 gives level 5.
        player.level = slotOrder[direction2];
        player.loadMetrics();
        player.state = 0;
        player.visible = true;
        player.maxHealth = 10;
        player.health = player.maxHealth;
        player.resetEnergy(28);
        // Levels 1 and 3 keep whatever bar offsets were already set.
        if (player.level != 1 && player.level != 3) {
            barOffsetY = -22;
            baseMax = -13;
        }
    }

    private void initPickups() {
        enemies = new Actor2[world.spriteCount];
        columnWidths = new int[world.spriteCount];
        cellBackup = new int[world.spriteCount];
        world.spriteVisible = new boolean[world.spriteCount];
        for (int i = 0; i < world.spriteCount; i++) {
            enemies[i] = new Actor2(spriteSheet);
            // Ids are row-major cell indices: column = id % eventCellHeight and row = id /
            // eventCellHeight. With eventCellHeight 10, id 23 gives column 3 and row 2, so x = 3 *
            // eventCols and y = 2 * eventCount + 4.
            int j = world.spriteIds[i] % world.eventCellHeight;
            enemies[i].x = j * world.eventCols;
            enemies[i].y = (world.spriteIds[i] - j) / world.eventCellHeight * world.eventCount + 4;
            enemies[i].setType(overlayAt(world.spriteIds[i]));
            enemies[i].direction = 1;
            if (enemies[i].getType() == 62) {
                enemies[i].markOrigin();
            } else if (enemies[i].getType() == 52) {
                enemies[i].setClipHeight((enemies[i].y + 8) - 4 * world.eventCount);
            }
            enemies[i].setFrameDelay();
            enemies[i].loadFrame();
            enemies[i].state = 1;
            enemies[i].setSpeeds();
            columnWidths[i] = enemies[i].x;
            cellBackup[i] = enemies[i].y;
        }
    }

    private void initEnemies() {
        Effect.rainMode = false;
        Effect.snowMode = false;
        if (actionType == 2) {
            Effect.rainMode = true;
        } else if (actionType == 3) {
            Effect.snowMode = true;
        }
        Effect.resetEffects();
        buttonList = new Effect[world.bulletCount];
        world.spriteActive = new boolean[world.bulletCount];
        dragStartY = 0;
        bossCount = 0;
        counter = 0;
        for (int i = 0; i < world.bulletCount; i++) {
            buttonList[i] = new Effect();
            // Same cell decoding as in initPickups.
            int j = world.spriteStates[i] % world.eventCellHeight;
            buttonList[i].x = j * world.eventCols;
            buttonList[i].y = (world.spriteStates[i] - j) / world.eventCellHeight * world.eventCount + 4;
            buttonList[i].setKind(overlayAt(world.spriteStates[i]));
            if (buttonList[i].isCollectible()) {
                // On type 4 stages collectibles start already collected, on frame 4.
                if (actionType == 4) {
                    buttonList[i].collected = true;
                    buttonList[i].frame = 4;
                } else {
                    buttonList[i].frame = 0;
                }
            }
            if (buttonList[i].isInteractive()) {
                buttonList[i].animation = spriteSheet;
                buttonList[i].setSlot(nextInRange(0, 2));
                if (buttonList[i].getKind() == 90) {
                    bossCount++;
                } else {
                    buttonList[i].setKind(92);
                    dragStartY++;
                }
            }
            buttonList[i].loadFrameSize();
            buttonList[i].setHitBox(buttonList[i].x - buttonList[i].anchorX, buttonList[i].y - buttonList[i].anchorY, buttonList[i].width, buttonList[i].height);
        }

        int[] tmp_slots = new int[dragStartY];
        int[] boss_slots = new int[bossCount];
        int j = 0;
        int k = 0;
        // The intro stage always gets exactly one bonus, of kind 0. Other stages get one bonus per
        // listed neighbour id whose achievement flag is still false. Those ids must be below 20,
        // the size of achievements.
        if (world.fired) {
            counter = 1;
        } else if (world.moving) {
            // Moving stages return before the demotion loop. Their kind-90 slots keep kind 90, and
            // bonusSprites, pathPoints and drops are not assigned in this call.
            return;
        } else {
            if (GameState.tileNeighbors[actionType][actionStep].length > 0) {
                for (int i = 0; i < GameState.tileNeighbors[actionType][actionStep].length; i++) {
                    if (!achievements[GameState.tileNeighbors[actionType][actionStep][i]]) {
                        counter++;
                    }
                }
            }
        }
        for (int i = 0; i < buttonList.length; i++) {
            if (buttonList[i].isInteractive() && buttonList[i].getKind() != 90) {
                tmp_slots[j++] = i;
            }
        }
        for (int i = 0; i < buttonList.length; i++) {
            if (buttonList[i].isInteractive() && buttonList[i].getKind() == 90) {
                // Every kind-90 slot is demoted to 92 here. The loop below gives 90 back only to
                // the randomly chosen ones, so at most min(counter, bossCount) slots end up as
                // kind 90.
                buttonList[i].setKind(92);
                boss_slots[k++] = i;
            }
        }
        if (counter > 0) {
            bonusSprites = new Effect[counter];
            pathPoints = new int[counter];
            if (world.fired) {
                pathPoints[0] = 0;
            } else {
                int i1 = 0;
                for (int i = 0; i < GameState.tileNeighbors[actionType][actionStep].length; i++) {
                    if (!achievements[GameState.tileNeighbors[actionType][actionStep][i]]) {
                        pathPoints[i1] = GameState.tileNeighbors[actionType][actionStep][i];
                        i1++;
                    }
                }
            }
        }
        // pick a random remaining slot, then swap it behind the ones still to choose from
        for (int i = 0; i < counter; i++) {
            // With fewer kind-90 slots than bonuses the loop stops early, and the remaining
            // bonusSprites entries stay null.
            if (bossCount <= i) {
                break;
            }
            // The range shrinks by one each pass because the chosen index is swapped to bossCount
            // - 1 - i, out of reach of later draws.
            int j1 = nextInRange(0, bossCount - 1 - i);
            buttonList[boss_slots[j1]].setKind(90);
            buttonList[boss_slots[j1]].setOrder(i);
            bonusSprites[i] = new Effect();
            bonusSprites[i].setKind(pathPoints[i]);
            bonusSprites[i].x = buttonList[boss_slots[j1]].x - 10 - 12;
            bonusSprites[i].y = buttonList[boss_slots[j1]].y - 30 - 10;
            bonusSprites[i].animation = painter;
            bonusSprites[i].frame = 0;
            bonusSprites[i].loadFrameSize();
            bonusSprites[i].setHitBox(bonusSprites[i].x - bonusSprites[i].anchorX, bonusSprites[i].y - bonusSprites[i].anchorY, bonusSprites[i].width, bonusSprites[i].height);
            int temp = boss_slots[j1];
            boss_slots[j1] = boss_slots[bossCount - 1 - i];
            boss_slots[bossCount - 1 - i] = temp;
        }
        // The intro stage gets no drops.
        if (world.fired) {
            return;
        }

        drops = new Effect[dragStartY / 2];
        for (int i = 0; i < drops.length; i++) {
            // Same partial shuffle over the non-90 interactive slots. dragStartY / 2 rounds down,
            // so 5 such slots give 2 drops and 0 or 1 slots give none.
            int j1 = nextInRange(0, dragStartY - 1 - i);
            buttonList[tmp_slots[j1]].setKind(91);
            buttonList[tmp_slots[j1]].setOrder(i);
            drops[i] = new Effect();
            drops[i].setKind(77);
            drops[i].x = buttonList[tmp_slots[j1]].x + 10 - 12;
            drops[i].y = buttonList[tmp_slots[j1]].y - 10;
            drops[i].frame = 0;
            drops[i].loadFrameSize();
            drops[i].setHitBox(drops[i].x - drops[i].anchorX, drops[i].y - drops[i].anchorY, drops[i].width, drops[i].height);
            int temp = tmp_slots[j1];
            tmp_slots[j1] = tmp_slots[dragStartY - 1 - i];
            tmp_slots[dragStartY - 1 - i] = temp;
        }
    }

    private void initBoss() {
        if (boss == null) {
            boss = new CharacterSprite(spriteSheet, audioPlayer);
        } else {
            // On a reload the new boss instance keeps the previous health.
            int i = boss.health;
            boss = null;
            boss = new CharacterSprite(spriteSheet, audioPlayer);
            boss.health = i;
        }
        // setState is not called for type 0.
        switch (actionType) {
            case 1:
                boss.setState(0);
                break;

            case 2:
                boss.setState(1);
                break;

            case 3:
                boss.setState(2);
                break;

            case 4:
                if (actionStep == 4) {
                    boss.setState(4);
                } else {
                    boss.setState(3);
                }
                break;
        }
        boss.direction = 1;
        boss.update();
        boss.loadBounds();
        switch (boss.getState()) {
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

    private void clampCamera() {
        // The hud is moved by the difference from these entry values, so they must be read before
        // any change.
        int oldScrollX = world.scrollX;
        int oldScrollY = world.scrollY;
        switch (world.cursorIndex) {
            case 1:
                // The view is 240 by 320. Case 1 keeps the player at least 86 px from the view's
                // right edge, case 2 from its left edge. mapHeight serves as the horizontal
                // extent.
                if ((world.scrollX + 240) - player.x < 86) {
                    world.scrollX = (86 + player.x) - 240;
                }
                if (world.scrollX < 0) {
                    world.scrollX = 0;
                }
                if (world.scrollX > world.mapHeight - 240) {
                    world.scrollX = world.mapHeight - 240;
                }
                hud.scrollHorizontal(world.scrollX - oldScrollX);
                break;

            case 2:
                if (player.x - world.scrollX < 86) {
                    world.scrollX = player.x - 86;
                }
                if (world.scrollX < 0) {
                    world.scrollX = 0;
                }
                if (world.scrollX > world.mapHeight - 240) {
                    world.scrollX = world.mapHeight - 240;
                }
                hud.scrollHorizontal(world.scrollX - oldScrollX);
                break;

            case 4:
                if (world.scrollY < 0) {
                    world.scrollY = 0;
                }
                break;

            case 8:
                if (world.scrollY > world.mapWidth - 320) {
                    world.scrollY = world.mapWidth - 320;
                }
                break;
        }
        if (actionType == 3 && actionStep == 3) {
            // Stage 3/3 follows the player but never lets the view bottom pass baseY, which was
            // fixed at load as that scrollY + 370.
            if ((player.y + world.tileHeight * 3 + 8) - baseY < 0) {
                world.scrollY = player.y + world.tileHeight * 3 + 8 - 320;
            } else {
                world.scrollY = baseY - 320;
            }
        } else if ((world.scrollY + 320) - player.y != world.tileHeight * 3 + 8) {
            world.scrollY = player.y + world.tileHeight * 3 + 8 - 320;
        }
        // These bounds run after recentring, so they win over the follow rule.
        if (world.scrollY < 0) {
            world.scrollY = 0;
        }
        if (world.scrollY > world.mapWidth - 320) {
            world.scrollY = world.mapWidth - 320;
        }
        hud.scrollVertical(world.scrollY - oldScrollY);
    }

    private void clampPlayer() {
        // Only cursorIndex 1 and 2 are clamped. Case 1 uses width - anchorX as the left margin and
        // anchorX as the right. Case 2 mirrors this.
        switch (world.cursorIndex) {
            case 1:
                snapToTileEdge();
                if (player.x - (player.width - player.anchorX) < 0) {
                    player.x = player.width - player.anchorX;
                }
                if (player.x + player.anchorX > world.mapHeight) {
                    player.x = world.mapHeight - player.anchorX;
                }
                break;
            case 2:
                snapToTileEdge();
                if (player.x > world.mapHeight - (player.width - player.anchorX)) {
                    player.x = world.mapHeight - (player.width - player.anchorX);
                }
                if (player.x - player.anchorX < 0) {
                    player.x = player.anchorX;
                }
                break;
        }
    }
}
