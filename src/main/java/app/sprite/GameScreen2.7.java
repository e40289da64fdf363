package app.sprite;

import app.game.GameState;
import app.map.MapScreen;
import app.map.SpriteCache;
import app.engine.media.CanvasPainter;
import app.engine.media.DataHeader;
import app.engine.media.SoundRequest;
import app.engine.resource.FrameBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Holds the play-screen state; drawScene paints one frame and advances every per-frame counter it
 * touches, so it must run exactly once per frame.
 */
public final class GameScreen2 {

    private int state, ati;

    private boolean paused2, active2, animating2, initialized2 = true;

    private byte phase, direction2;

    private GameScreen engine;

    /** 플레이어 */
    private Actor player;
    private Actor2[] enemies;

    /** 보스 */
    private CharacterSprite boss;

    private Effect[] buttonList;
    private Effect[] bonusSprites;
    private Effect bonus;
    private Effect[] drops;

    private MapScreen hud = null;

    public SpriteCache spriteSheet = null, painter = null;
    public FrameBank   assets = null;
    private FrameBank  overlayView = null;
    private DataHeader dataHeader = null;
    public GameState   world = null;

    private int focusIndex, cameraY;

    /**
     * Static so other code can start the four-frame shake; drawScene clears it again when the
     * shake ends.
     */
    public static boolean debugMode;

    private int cursorX, baseY, animTick;
    private boolean bouncing, alerted;
    private int bounceStartX, bounceY, bounceTimer, extraCounter;

    private int extraOffset;
    private int canvasOriginX = 64, canvasOriginY = 170;

    /** 연출 시퀀스 구동 플래그 */
    private boolean actionDone, canSelect, canConfirm, canCancel, canScroll, bonusA, bonusB, canRotate, canFlip, bonusC;

    private int animCount, animStep, actionType, actionStep;

    private boolean bonusPending, hasBossBar;

    // ========== 배경 및 이미지 ==========
    private Image backgroundImage2, frameImage, digitsImage, heartFull, heartHalf, barFiller;

    // ========== 이미지 배열 ==========
    private Image[] imgDigits = null;

    // 상태바 레이아웃
    private int clockRightMargin = 5;
    private int clockTop = 5;
    private int digitWidth = 7;
    private int digitHeight = 10;
    private int digitSpacing = 1;
    private int gridOffsetX = 46;
    private int footerHeight = 20;
    private int barOffsetX = 22, barOffsetY = -22, barBaseX = 63, barBaseY = 17, dotRadius = 10, dotGap = 3, fillEndX = 78, baseMax = -13;
    private int heartStartX = 64, heartY = 4, colSpacing = 11;

    private int digitFrame;

    /** 점수 */
    private int score, coinMultiplier = 100;
    private int bonus2;

    private int actionTypeUnused;

    private Image menuImage1, medalImage, menuImage3;

    private int chapterMode, crestWidth, bossTimer, tileFrame;

    /**
     * Paint order is back to front: map, enemies, boss, bullets, pickups, player, effect
     * sequences, then the HUD. Moving a block changes what covers what.
     */
    private void drawScene(Graphics graphics) {

        // 화면 흔들기: 좌우로 한 번씩 밀었다가 되돌린다
        if(debugMode) {

            // The offsets are -5, +5, +5, -5, so after four frames scrollX is back where it
            // started.
            switch(cursorX){
            case 0:
                world.scrollX -= 5;
                cursorX++;
                break;

            case 1:
                world.scrollX += 5;
                cursorX++;
                break;

            case 2:
                world.scrollX += 5;
                cursorX++;
                break;
            case 3:
                world.scrollX -= 5;
                debugMode = false;
                cursorX=0;
                break;
            }
        }

        hud.renderCurrent();

        if(!paused2) {

            // enemies must be at least world.spriteCount long.
            for(int i = 0; i < world.spriteCount; i++) {
                if(world.spriteVisible[i] && enemies[i].alive) {
                    enemies[i].paint(graphics, world.scrollX, world.scrollY);
                    // Each sprite has four marker slots. A slot's timer goes 0 to 4 across five
                    // frames and is cleared on the fifth, so drawMarker only ever sees 0 to 4.
                    for(int j = 0; j < 4; j++){
                        if(enemies[i].spawned[j]){
                            drawMarker(graphics
                                ,enemies[i].positions[j][0] - world.scrollX
                                ,enemies[i].positions[j][1] - world.scrollY
                                ,enemies[i].timers[j]);
                            enemies[i].timers[j]++;
                            if(enemies[i].timers[j] == 5){
                                enemies[i].timers[j] = 0;
                                enemies[i].spawned[j] = false;
                            }
                        }
                    }
                }
            }
        }
        if(boss != null) {
            if(paused2) {
                // While paused, the boss is drawn only in these action/step pairs and hidden
                // otherwise.
                if(actionType == 1 && actionStep == 4 && alerted ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }else if(actionType == 4 && actionStep == 2 ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }else if(actionType == 4 && actionStep == 4 ) {
                    boss.render(graphics, world.scrollX, world.scrollY);
                }
            }else {
                boss.render(graphics, world.scrollX, world.scrollY);
                for(int i = 0; i < 4; i++){
                    if(boss.spawned[i]) {
                        drawMarker(graphics
                                 , boss.positions[i][0] - world.scrollX
                                 , boss.positions[i][1] - world.scrollY
                                 , boss.timers[i]);
                        boss.timers[i]++;
                        if(boss.timers[i] == 5){
                            boss.timers[i] = 0;
                            boss.spawned[i] = false;
                        }
                    }
                }
            }
        }
        // Bullets are painted in their own loop first so that every marker in the next loop lands
        // on top of all bullets. buttonList must hold at least world.bulletCount entries.
        for(int i = 0; i < world.bulletCount; i++) {
            buttonList[i].paint(graphics, world.scrollX, world.scrollY);
        }

        for(int i = 0; i < world.bulletCount; i++) {
            for(int j = 0; j < 4; j++){
                if(buttonList[i].spawned[j]) {
                    drawMarker(graphics
                                ,buttonList[i].positions[j][0] - world.scrollX
                                ,buttonList[i].positions[j][1] - world.scrollY
                                ,buttonList[i].timers[j]);
                    buttonList[i].timers[j]++;
                    if(buttonList[i].timers[j] == 5){
                        buttonList[i].timers[j] = 0;
                        buttonList[i].spawned[j] = false;
                    }
                }
            }
            if(buttonList[i].target != null) {
                if(buttonList[i].target.kind == 8) {
                    // This adds on every frame that the target stays kind 8, not once per contact.
                    score += buttonList[i].getValue();
                }
            }
        }

        if(bonus != null) {
            bonus.paint(graphics, world.scrollX, world.scrollY);
            if(bonus.target != null){
                if(bonus.target.kind == 8) {
                    // heal runs on every frame while the target is kind 8.
                    player.heal(cameraY);
                }
            }
        }

        // A null array, a null entry, or a frame of 0 are all skipped; only entries with frame > 0
        // are drawn or scored.
        for(int i = 0; bonusSprites != null && i < bonusSprites.length; i++) {
            if(bonusSprites[i] != null && bonusSprites[i].frame > 0) {
                bonusSprites[i].paint(graphics, world.scrollX, world.scrollY);
                if(bonusSprites[i].target != null){
                    if(bonusSprites[i].target.kind == 8) {
                        score += bonusSprites[i].getValue();
                    }
                }
                // boss is read without a null check, so it must be set whenever world.moving can
                // be true here.
                if(world.moving && !boss.alive && player.visible && bonusSprites[i].target != null && bonusSprites[i].target.kind == 10) {
                    player.state = 10;
                    bonusPending = false;
                    // With the default coinMultiplier of 100 this adds 10000, and bonus2 keeps
                    // score in hundreds, e.g. 12345 gives 123.
                    score += coinMultiplier * 100;
                    bonus2 = score/100;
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

        for(int i = 0; drops != null && i < drops.length; i++) {
            if(drops[i] != null && drops[i].frame > 0) {
                drops[i].paint(graphics, world.scrollX, world.scrollY);
                if(drops[i].target != null) {
                    if(drops[i].target.kind == 8) {
                        player.heal(cameraY);
                    }
                }
            }
        }

        // The player is hidden only when paused with actionType, actionStep and chapterMode all 0.
        if(!(paused2  && actionType == 0 && actionStep == 0 && chapterMode == 0 )) {
            player.paint(graphics, world.scrollX, world.scrollY);
        }

        if(animating2) {
                drawFrameAnimation(graphics, player.x - world.scrollX, player.y - world.scrollY);
        }

        // 바운드 애니메이션
        if(bouncing) {
            // With bounceTimer starting at 0, frames 59 to 63 are shown. On the tick that makes it
            // 2, the player is launched upward with velY -25, and on the tick that makes it 5 the
            // bounce ends.
            assets.loadFrame(59 + bounceTimer);
            graphics.drawImage(assets.currentFrame,bounceStartX - world.scrollX, bounceY - world.scrollY,3);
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
        if(actionDone) {

            // animCount/2 % 2 gives 0,0,1,1,... so the frame alternates every two ticks, and "<<
            // 1" turns that into a 0 or 2 px bob. For example, at animCount 2 or 3, frame 220 is
            // drawn 2 px higher. Anchor 33 is HCENTER|BOTTOM, 17 HCENTER|TOP, 6 VCENTER|LEFT, 10
            // VCENTER|RIGHT.
            assets.loadFrame(219 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame,player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(227);
            graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(219 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame, player.x + 20 - world.scrollX + (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25, 6, 5);

            assets.loadFrame(231);
            graphics.drawImage(assets.currentFrame, player.x + 20 + 17 - world.scrollX + (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25 - 3, 6);

            assets.loadFrame(219 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame, player.x - 20 - world.scrollX - (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25, 10, 4);

            assets.loadFrame(229);
            graphics.drawImage(assets.currentFrame, player.x - 20 - 8 - world.scrollX - (animCount/2 %2 << 1), player.y + 0 - world.scrollY - 25 - 3, 10);

            animCount++;

            // The check runs after the increment, so the sequence shows 21 frames (0 to 20) and
            // then marks stageCleared[0]. The other sequences use indices 1 to 4.
            if(animCount > 20) { animCount = 0; actionDone = false; world.stageCleared[0] = true;}
        }
        if(canSelect) {

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, 215 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 215 - world.scrollX,325 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 40) { animCount = 0; canSelect = false; world.stageCleared[1] = true;}
        }
        if(canConfirm) {

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, 360 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 360 - world.scrollX,325 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, 400 - world.scrollX, 325 - world.scrollY - 100 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 400 - world.scrollX,325 - world.scrollY - 100 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            // The reset check comes first, so after the reset animCount is 0 and the ==1 block
            // below cannot fire again in the same frame.
            if(animCount > 40) { animCount = 0; canConfirm = false; world.stageCleared[2] = true;}
            // animCount is 1 only right after the first increment, so block 5 is loaded once, on
            // the first frame. On an exception, dataHeader keeps its previous value.
            if(animCount == 1) {
                chapterMode = 1; crestWidth = 0;
                try{
                    dataHeader = new DataHeader(overlayView.readBlock(5));

                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }
        if(canCancel) {

            assets.loadFrame(219 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, 600 - world.scrollX, 325 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(227);
            graphics.drawImage(assets.currentFrame,600 - world.scrollX, 325 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, 600 - world.scrollX, 325 - world.scrollY - 100 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 600 - world.scrollX,325 - world.scrollY - 100 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 40) { animCount = 0; canCancel = false; world.stageCleared[3] = true; }
            // This fires on the second frame of the sequence, one later than the block-5 load
            // above.
            if(animCount == 2) {
                active2 = true; chapterMode = 2; crestWidth = 0;
                try{
                    dataHeader = new DataHeader(overlayView.readBlock(4));

                }catch(Exception e){
                    e.printStackTrace();
                }
            }

        }
        if(canScroll) {

            assets.loadFrame(223 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(230);
            graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            if(animCount > 20) { animCount = 0; canScroll = false; world.stageCleared[4] = true; }
        }
        if(bonusA) {
            // These stepped sequences never reset animCount; it keeps climbing until other code
            // clears the flag or the counter.
            switch(animStep) {
            case 0:

                assets.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(225);
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                assets.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame, 264 - world.scrollX, 184 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(227);
                graphics.drawImage(assets.currentFrame, 264 - world.scrollX, 184 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 2:

                assets.loadFrame(219 + (animCount/2 %2));
                CanvasPainter.drawTiled(assets.currentFrame,player.x + 0 - world.scrollX, player.y - world.scrollY + 5 + (animCount/2 %2 << 1), 17,3);

                assets.loadFrame(233);
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y - world.scrollY + 5 + 13 + (animCount/2 %2 << 1), 17);

                animCount++;
                break;
            }
        }
        if(bonusB) {
            switch(animStep){
            case 0:
                assets.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(225);
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                assets.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame,360 - world.scrollX, 328 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(227);
                graphics.drawImage(assets.currentFrame,360 - world.scrollX, 328 - world.scrollY - 50 - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 2:

                assets.loadFrame(219 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame,444 - world.scrollX, 216 - world.scrollY - (animCount/2 %2 << 1), 33);

                assets.loadFrame(227);
                graphics.drawImage(assets.currentFrame,444 - world.scrollX, 216 - world.scrollY - 13 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            }
        }
        if(canRotate){

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame,816 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 816 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);


            assets.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame,854 - world.scrollX, 385 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            assets.loadFrame(226);
            graphics.drawImage(assets.currentFrame,854 - world.scrollX, 385 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);


            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame,784 - world.scrollX, 346 - world.scrollY - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame,784 - world.scrollX, 346 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);


            assets.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame,854 - world.scrollX, 276 - world.scrollY - (animCount/2 %2 << 1), 33, 2);

            assets.loadFrame(226);
            graphics.drawImage(assets.currentFrame,854 - world.scrollX, 276 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            // The wrap to 0 to 3 keeps the two-phase blink looping for as long as canRotate stays
            // set.
            animCount %= 4;
        }
        if(canFlip) {

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame,1968 - world.scrollX, 448 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame, 1968 - world.scrollX, 448 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame,1992 - world.scrollX, 322 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            assets.loadFrame(226);
            graphics.drawImage(assets.currentFrame,1992 - world.scrollX, 322 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(221 + (animCount/2 %2));
            graphics.drawImage(assets.currentFrame,1928 - world.scrollX, 288 - world.scrollY - (animCount/2 %2 << 1), 33);

            assets.loadFrame(228);
            graphics.drawImage(assets.currentFrame,1928 - world.scrollX, 288 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            assets.loadFrame(221 + (animCount/2 %2));
            CanvasPainter.drawTiled(assets.currentFrame,1992 - world.scrollX, 240 - world.scrollY - (animCount/2 %2 << 1), 33,2);

            assets.loadFrame(226);
            graphics.drawImage(assets.currentFrame,1992 - world.scrollX, 240 - world.scrollY - 6 - (animCount/2 %2 << 1), 33);

            animCount++;

            animCount %= 4;
        }
        if(bonusC){
            switch(animStep){
            case 0:

                assets.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(225);
                graphics.drawImage(assets.currentFrame, player.x + 0 - world.scrollX, player.y + 0 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            case 1:

                assets.loadFrame(221 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame,96 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(228);
                graphics.drawImage(assets.currentFrame,96 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(223 + (animCount/2 %2));
                graphics.drawImage(assets.currentFrame,146 - world.scrollX, 472 - world.scrollY - 50 - (animCount/2 %2 << 1), 33);

                assets.loadFrame(228);
                graphics.drawImage(assets.currentFrame, 146 - world.scrollX, 472 - world.scrollY - 50 - 6 - (animCount/2 %2 << 1), 33);

                animCount++;
                break;
            }
        }
        if(actionType == 3 && actionStep == 3) {
            // One column every 30 px, mapHeight/30 + 1 of them, e.g. 240 gives 9. Even columns
            // cycle sprites 46 to 51 with phase offsets 0, 3, 2, 5 so neighbours do not move
            // together; odd columns alternate 50 and 51.
            for(int i = 0; i < (world.mapHeight/30) + 1; i++) {
                switch(i%8) {
                case 0:
                    painter.selectSprite(46 + (animTick % 6));
                    break;
                case 1:
                    painter.selectSprite(50 + (animTick % 2));
                    break;
                case 2:
                    painter.selectSprite(46 + ((animTick+3) % 6));
                    break;
                case 3:
                    painter.selectSprite(50 + (animTick % 2));
                    break;
                case 4:
                    painter.selectSprite(46 + ((animTick+2) % 6));
                    break;
                case 5:
                    painter.selectSprite(50 + (animTick % 2));
                    break;
                case 6:
                    painter.selectSprite(46 + ((animTick+5) % 6));
                    break;
                case 7:
                    painter.selectSprite(50 + (animTick % 2));
                    break;
                }
                painter.drawAt(15 + i * 30 - world.scrollX - painter.getAnchorX(), baseY - world.scrollY - painter.getAnchorY(), 0, false);
            }
            // 수면 아래쪽을 채운다
            if(baseY - world.scrollY + 15 < 320) {
                painter.selectSprite(50);
                graphics.setClip(0, baseY - world.scrollY + 15, 240, 320 - (baseY - world.scrollY + 15));
                for(int i = 0; i < (world.mapHeight/30) + 1; i++) {
                    for(int j = (320 - (baseY - world.scrollY + 15))/20; j>=0; j--) {
                        painter.drawAt(15 + i * 30 - world.scrollX - painter.getAnchorX(), baseY+15 + j * 20 - world.scrollY - painter.getAnchorY(), 0, false);
                    }
                }
                // Restores the full 240x320 clip for the draws that follow.
                graphics.setClip(0, 0, 240, 320);
            }
        }

        if(hasBossBar && !paused2) {
             // 17 strips, each 10 px further left and 20 px lower: 17 × 20 = 340 covers the 320 px
             // height. tileFrame 2 and 3 both use menuImage3, so that image shows for twice as
             // long.
             for(int i = 0; i < 17; i++) {
                 switch(tileFrame%4) {
                 case 0:

                     CanvasPainter.drawTiled(menuImage1, bossTimer - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 1:
                     CanvasPainter.drawTiled(medalImage, bossTimer - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 2:
                     CanvasPainter.drawTiled(menuImage3, bossTimer - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 case 3:
                     CanvasPainter.drawTiled(menuImage3, bossTimer - world.scrollX - (i*10), 0 + (i*20), 24,2);
                     break;
                 }
             }
            CanvasPainter.canvasGraphics.setClip(0, 0, 240, 320);
            tileFrame++; tileFrame %= 4;
        }


        if(!paused2){
            Graphics g = graphics;

            // Two health points per heart, e.g. health 5 gives 2 full hearts and 1 half.
            int             fullHeartsNum = player.health / 2;
            int             halfHeartNum = player.health % 2;
            int             destX, destY;
            char[]          cArray;
            int             counter, scoreSum;


            // 레벨 표시
            painter.selectSprite(23);
            painter.drawAt(clockRightMargin + barBaseX, clockTop + barBaseY, 0, false);

            // player.level indexes imgDigits directly, so it must stay within that array.
            g.drawImage(imgDigits[player.level], clockRightMargin + barBaseX + dotRadius, clockTop + barBaseY + dotGap, 17);

            // The clip starts at y 5+17-2 = 20, while the frame is drawn at 5+17-22 = 0, so the
            // frame's top 20 rows are cut off.
            g.setClip(clockRightMargin + barBaseX + barOffsetX, clockTop + barBaseY - 2, frameImage.getWidth(),frameImage.getHeight());

            g.drawImage(frameImage, clockRightMargin + barBaseX + barOffsetX, clockTop + barBaseY + barOffsetY, 20);

            g.setClip(0, 0, 240, 320);

            // 에너지가 줄어든 만큼 막대를 덮는다
            for (int i = 0; i < 28 - player.getEnergy(); i++) {
                g.drawImage(barFiller, clockRightMargin + barBaseX + fillEndX -
                        (i << 1), clockTop + barBaseY + baseMax, 24);

            }


            // Drawn after the bar fillers so this image lies over them.
            g.drawImage(backgroundImage2, clockRightMargin - 0, clockTop - 0, 20);

            // 플레이어 체력

            for (int i = 0; i < fullHeartsNum; i++) {
                g.drawImage(heartFull, clockRightMargin + heartStartX + colSpacing * i,
                        clockTop + heartY, 20);
            }
            if (halfHeartNum > 0) {
                g.drawImage(heartHalf, clockRightMargin + heartStartX + colSpacing * fullHeartsNum,
                        clockTop + heartY, 20);

            }

            destX = clockRightMargin + gridOffsetX;
            destY = 0 + clockTop + footerHeight;

            // digitsImage is a strip where column 0 is a fixed glyph and digit d starts at
            // (d+1)*digitWidth.
            CanvasPainter.drawRegion(digitsImage, destX, destY, 0, 0, digitWidth, digitHeight);

            CanvasPainter.drawRegion(digitsImage, destX + digitWidth + digitSpacing, destY, (digitFrame + 1) * digitWidth, 0, digitWidth, digitHeight);

            // 점수는 오른쪽 끝에서부터 한 자리씩 그린다
            counter = 0; cArray = String.valueOf(score).toCharArray();

            while (counter < cArray.length) {
                scoreSum = Integer.valueOf(String.valueOf(cArray[cArray.length - (counter + 1)]));
                CanvasPainter.drawRegion(digitsImage, 240 - clockRightMargin - digitWidth - ((digitWidth + digitSpacing) * counter), clockTop, (scoreSum + 1) * digitWidth, 0, digitWidth, digitHeight);
                counter++;
            }

            // The timer only advances while not paused.
            updateTimer();
        }
    }
}
