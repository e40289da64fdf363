package app.sprite;

import app.game.GameState;
import game.engine.media.CanvasPainter;
import game.engine.media.SoundRequest;
import game.engine.res.FrameBank;
import app.map.SpriteCache;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 游戏主场景数据
 */
public final class GameScreen2 {
    private Actor player;
    private Actor2[] enemies;
    private int enemyCount;
    private int target;
    private boolean[] enemyActive = new boolean[6];
    public SpriteCache painter = null;
    public FrameBank assets = null;
    public GameState world = null;
    private int state = 0;
    private boolean paused2;
    private boolean actionDone = false;

    private int cntr2=0;
    private int cntr =0;
    private int cntr3=0;


    private GameScreen engine;
    private int clockRightMargin=5;//时间右侧边距

    private int clockTop =5;
    private int clockSpacing=10;
    private int fdch;

    //用数字图片绘制整数，每个数字占图片宽度的十分之一
    private static void drawNumber(Image image, int value, int x, int y, boolean flag) {
        String s = String.valueOf(value);
        int digitWidth = image.getWidth() / 10;
        int height = image.getHeight();
        int step = digitWidth + 1;
        for (int i = 0; i < s.length(); i++) {
            CanvasPainter.drawRegion(image, x + step * i, y, Integer.valueOf(s.substring(i, i + 1)).intValue() * digitWidth, 0, digitWidth, height);
        }
    }

    //倒计时并绘制剩余时间(分:秒)
    private void updateClock() {
        lastTickMillis = System.currentTimeMillis();
        if (state == 1 && player.state != 10){
            // Only whole seconds are subtracted. The leftover milliseconds from earlier calls are
            // added in before dividing.
            coinMultiplier = (int)(coinMultiplier - ((lastTickMillis - lastTickTime + accumulatedMillis) / 1000));
        }
        if (coinMultiplier < 0) {
            coinMultiplier = 0;
            // The death setup and sound run only once, because player.state is already 8 on later
            // calls. A sound failure is only logged.
            if (player.state != 8){
                player.state = 8;
                player.velY = -10;
                player.velX = player.direction ==1 ? 2 : -2;

                try {
                    CanvasPainter.playSound(new SoundRequest("06") ,false);
                } catch (Exception localException) {
                    System.out.println("soundplay error!!! @ sound : 06");
                    localException.printStackTrace();
                }
            }
        }
        // At 10 seconds or less, the larger 11x17 image 213 shows on calls where a full second has
        // passed and image 212 shows otherwise, so the digits pulse once per second.
        if (coinMultiplier <= 10) {
            if (lastTickMillis - lastTickTime + accumulatedMillis >= 1000L) {
                assets.loadImage(213);
                fdw = 11;
                fdh = 17;
                fdch = 1;
            } else {
                assets.loadImage(212);
                fdw = 9;
                fdh = 13;
                fdch = 3;
            }
        } else {
            assets.loadImage(211);
            fdw = 9;
            fdh = 13;
            fdch = 3;
        }
        // This must run after the checks above, which read the old accumulatedMillis and
        // lastTickTime. It keeps the part below one second so fractions are not lost: 700 ms
        // carried plus 450 ms elapsed subtracts 1 second and keeps 150.
        accumulatedMillis = ((lastTickMillis - lastTickTime + accumulatedMillis) % 1000L);
        lastTickTime = lastTickMillis;
        // Minutes and seconds, e.g. 125 gives 2 and 5, shown as 02:05.
        int i = coinMultiplier / 60;
        int j = coinMultiplier % 60;
        // Digits are right-aligned to the 240-pixel width and drawn right to left. With fdw 9,
        // fdch 3 and margin 5, k is 226 and i1 is 12, so the columns fall at x 226, 214, 202
        // (separator), 190 and 178.
        int k = 240 - clockRightMargin - fdw;
        int l = (clockTop +clockSpacing +fdch +5);
        int i1 = fdw +fdch;
        CanvasPainter.drawRegion(assets.image, k, l, Integer.valueOf(String.valueOf(j % 10)).intValue() * fdw, 0, fdw, fdh);
        CanvasPainter.drawRegion(assets.image, k - i1, l, Integer.valueOf(String.valueOf(j / 10)).intValue() * fdw, 0, fdw, fdh);

        // Offset 10*fdw is the eleventh cell of the strip, after the ten digits. The strip must
        // hold at least 11 cells.
        CanvasPainter.drawRegion(assets.image, k - (i1 << 1), l, 10 * fdw, 0, fdw, fdh);

        CanvasPainter.drawRegion(assets.image, k - i1*3, l, Integer.valueOf(String.valueOf(i % 10)).intValue() * fdw, 0, fdw, fdh);
        CanvasPainter.drawRegion(assets.image, k - (i1 << 2), l, Integer.valueOf(String.valueOf(i / 10)).intValue() * fdw, 0, fdw, fdh);
    }
    public final void drawDialog(Graphics graphics, String inpstr, boolean flag, boolean flag1) {
        // An empty inpstr means the text comes from dialogType. Type 2 joins the text, counter and
        // dialogText and breaks lines at '|'. Types 3, 21 and 22 put message in front. The wrap
        // width is 240 minus both margins: 240-110 = 130.
        String[] wlda = "".equals(inpstr) ? (dialogType == 2?GameScreen.wrapText(engine.dataTexts.getText(dialogType)+ counter + " 。|"+dialogText , '|' , 240 - ((minBrightness ) << 1)):
                (dialogType == 3 || dialogType == 21 || dialogType == 22)?GameScreen.wrapText(message+engine.dataTexts.getText(dialogType) , ' ' , 240 - ((minBrightness ) << 1)):
                GameScreen.wrapText(engine.dataTexts.getText(dialogType) , ' ' , 240 - ((minBrightness ) << 1))):
                GameScreen.wrapText(inpstr , ' ' , 240 - ((minBrightness ) << 1));
        drawFade(graphics, 50);
        if(dialogType == 2||dialogType == 23){
            painter.setFrame(73);
        }else {
            painter.setFrame(72);
        }
        painter.draw(120 - painter.getHalfWidth(), 160 - painter.getHalfHeight(), 0, false);
        if(dialogType == 2||dialogType == 23){
            // Types 2 and 23 scroll through brightnessOffset. The clip is a 130-pixel window so
            // lines scrolled outside it are hidden. The full clip is restored before the soft keys
            // are drawn.
            graphics.setClip(0, maxBrightness-25, 240, 130);
        }
        graphics.setColor(6559242);
        graphics.setFont(CanvasPainter.defaultFont);



        for (int i = 0; i < wlda.length; i++){
            if(dialogType == 2||dialogType == 23)
            graphics.drawString(wlda[i] , minBrightness, maxBrightness+brightnessOffset +((CanvasPainter.fontHeight+2) * i), 20);
            else if(dialogType == 17||dialogType == 18||dialogType == 19||dialogType == 20)
                graphics.drawString(wlda[i] , 120, maxBrightness +((CanvasPainter.fontHeight+2) * i), 17);
            else
            graphics.drawString(wlda[i] , minBrightness, maxBrightness+((CanvasPainter.fontHeight+2) * i), 20);
        }
        if(dialogType == 2||dialogType == 23){
            dialogHeight = wlda.length * (CanvasPainter.fontHeight+2);//当前对话高度
            if(dialogHeight>130){//高度超过可显示高度
                // Thumb offset is the scrolled distance scaled to an 83-pixel track. For height
                // 200 (70 of overflow) and offset -60, that gives 35*83/70 = 41. It only runs when
                // height exceeds 130, so the divisor is never zero.
                drawPointer(190, 115, Math.abs(brightnessOffset+25)*83/(dialogHeight-130));
            }
        }
        graphics.setClip(0, 0, 240, 320);
        if (flag) {
            engine.uiRenderer.drawLeftSoftKey(graphics);
        }
        engine.uiRenderer.drawRightSoftKey(graphics);
    }
    private int dialogType;
    private int minBrightness= 55;

    private int maxBrightness= 130;
    private int brightnessOffset = -25;

    private int fdw,fdh;
    private int dialogHeight;
    private void clipPanel(Graphics graphics, int i, int j) {
        // With the current values this is x=i, y=j+88, width 198, height 250-88-18 = 144.
        graphics.setClip(i, j + highlightLevel, accentRed, accentAlpha - highlightLevel - 18);
    }

    public final void drawPointer(int i, int j, int k) {
        painter.setFrame(96);
        painter.draw(i, j, 0, false);
        painter.setFrame(97);
        // Frame 96 is the track and frame 97 the thumb, 7 left of the track and k pixels down.
        painter.draw(i - 7, j + 1+k, 0, false);
    }

    private int accentRed = 198;
    private int accentAlpha = 250;
    private int highlightLevel = 88;
    public Image[] numberImages = null;
    public Image[] letterImages = null;
    public Image[] symbolImages = null;
    public Image[] cellImages = null;
    public Image backgroundImage = null;
    private void drawBackground(Graphics graphics) {
        graphics.drawImage(backgroundImage, 0, 0, 20);

        graphics.setColor(169937);
        graphics.fillRect(0, 160, 240, 160);
        // The ring turns by scrollTarget degrees per frame until 60 degrees, one of six slots, has
        // passed. Then the selection moves by one, wrapping within 0..5. The angle resets to 270
        // and holdCount restarts the shake.
        if (scrollTarget != 0) {
            tabRange += scrollTarget;
            slideOffset += Math.abs(scrollTarget);
        }
        if (slideOffset >= 60) {

            if (scrollTarget >= 0) {
                actionType--;
                if (actionType < 0) {
                    actionType += 6;
                }
            } else {
                actionType++;
                if (actionType >= 6) {
                    actionType -= 6;
                }
            }

            slideOffset = 0;
            scrollTarget = 0;
            tabRange = 270;
            holdCount = 0;
        }

        // The other five items sit 60 degrees apart on an ellipse with radii rowGap and columnGap;
        // sin and cos are read as thousandths. They are drawn back to front (tabRange+180 first),
        // so the selected item at tabRange, drawn last, overlaps the rest.
        graphics.drawImage(numberImages[(actionType + 3) % 6], 120 + ((CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange + 180))) * rowGap / 1000 ), 160 + rowHeightBase - ((CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange + 180)))*columnGap / 1000), 33);
        graphics.drawImage(numberImages[(actionType + 4) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange + 240))* rowGap / 1000), 160 + rowHeightBase - (CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange + 240))*columnGap / 1000), 33);
        graphics.drawImage(numberImages[(actionType + 2) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange + 120))* rowGap / 1000), 160 + rowHeightBase - (CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange + 120))*columnGap / 1000), 33);
        graphics.drawImage(numberImages[(actionType + 5) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange + 300))* rowGap / 1000), 160 + rowHeightBase -( CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange + 300))*columnGap / 1000), 33);
        graphics.drawImage(numberImages[(actionType + 1) % 6], 120 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange + 60))* rowGap / 1000), 160 + rowHeightBase - (CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange + 60))*columnGap / 1000), 33);


        // The selected icon switches image every 2 frames. On holdCount 1 and 3 it is nudged 5
        // pixels left and right, which gives a short shake after each turn.
        Image img = (holdCount / 2) % 2 == 0 ? letterImages[actionType] : numberImages[actionType];
        switch (holdCount) {
            case 1:
                graphics.drawImage(img, 115 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange)) * rowGap / 1000), 160 + rowHeightBase - (CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange))*columnGap / 1000), 33);
                break;
            case 3:
                graphics.drawImage(img, 125 + (CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange)) * rowGap / 1000), 160 + rowHeightBase - (CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange))*columnGap / 1000), 33);
                break;
            default:
                graphics.drawImage(img, 120 + ((CanvasPainter.cos(CanvasPainter.normalizeAngle(tabRange)))* rowGap / 1000 ), 160 + rowHeightBase - ((CanvasPainter.sin(CanvasPainter.normalizeAngle(tabRange)))*columnGap / 1000), 33);
                break;
        }


        holdCount++;

        painter.setFrame(1);
        // Two mirrored bubbles are drawn. Every fourth frame they move 2 pixels outward.
        if(bubbleFrame==3){
            painter.draw(bubbleX-2, bubbleY, 2, false);
            painter.draw(240-bubbleX+2-painter.getWidth(), bubbleY, 0, false);
        }else {
            painter.draw(bubbleX, bubbleY, 2, false);
            painter.draw(240-bubbleX-painter.getWidth(), bubbleY, 0, false);
        }

        bubbleFrame++;
        bubbleFrame%=4;

        if (blink) {
            drawFade(graphics, 50);
        }

        // Phase 0 drops the header in over 4 frames (y 0, 5, 10, 15), and phase 1 settles it at 5.
        // This method never leaves phase 2 by itself. In phase 2 the icon jitters by 2 pixels
        // while a turn is in progress.
        switch (animPhase) {

            case 0: {
                painter.setFrame(66);
                painter.draw(120 - painter.getHalfWidth(), 15*animStep2/3+28, 0, false);
                if (actionType == 5) {
                    graphics.drawImage(symbolImages[actionType], 120, 15*animStep2/3+28+iconOffsetY, 17);
                } else {
                    painter.setFrame(60 + actionType);
                    painter.draw(120 - painter.getHalfWidth(), 15*animStep2/3+28+iconOffsetY, 0, false);
                }
                painter.setFrame(65);
                painter.draw(120 - painter.getHalfWidth(), 15*animStep2/3, 0, false);
                if (animStep2 == 3) {
                    animPhase++;
                    break;
                }
                animStep2++;
            }
            break;
            case 1: {
                painter.setFrame(66);
                painter.draw(120 - painter.getHalfWidth(), 33, 0, false);
                if (actionType == 5) {
                    graphics.drawImage(symbolImages[actionType], 120, 33+iconOffsetY, 17);
                } else {
                    painter.setFrame(60 + actionType);
                    painter.draw(120 - painter.getHalfWidth(), 33+iconOffsetY, 0, false);
                }
                painter.setFrame(65);
                painter.draw(120 - painter.getHalfWidth(), 5, 0, false);
                animPhase++;
            }
            break;
            case 2: {
                painter.setFrame(66);
                painter.draw(120 - painter.getHalfWidth(), leftPadding + 28, 0, false);
                int i = 0;
                if (slideOffset != 0) {
                    i = (slideOffset / 15) % 2 == 0 ? -2 : 2;
                }
                if (actionType == 5) {
                    graphics.drawImage(symbolImages[actionType], 120 + i, leftPadding + 28+iconOffsetY, 17);
                } else {
                    painter.setFrame(60 + actionType);
                    painter.draw(((120 - painter.getHalfWidth()) + i), leftPadding + 28+iconOffsetY, 0, false);
                }
                painter.setFrame(65);
                painter.draw(120 - painter.getHalfWidth(), leftPadding, 0, false);
            }
            break;
            case 3: {
                // animStep2 is still 3 from phase 0, so the panel slides from 42+leftPadding to
                // 70+leftPadding. Phases 4-6 then bounce it through 100, 90 and 95.
                drawPanel(graphics, 85 * animStep2 / 6 + leftPadding);
                if (animStep2 == 5) {
                    animPhase++;
                }
                animStep2++;
            }
            break;
            case 4: {
                drawPanel(graphics, 100);
                animPhase++;
                break;
            }
            case 5:
                drawPanel(graphics, 90);
                animPhase++;
                break;

            case 6:
                drawPanel(graphics, 95);
                break;
        }

        // While paused2 is set, the soft keys are hidden.
        if(!paused2) {
            engine.uiRenderer.drawLeftSoftKey(graphics);
            engine.uiRenderer.drawRightSoftKey(graphics);
        }
        // The dialog is drawn last so it covers the whole scene.
        if (scrolling) {
            drawDialog(graphics, "", false, true);
        }
    }

    private int rowHeightBase;
    private int rowGap;
    private int columnGap;

    private int leftPadding;
    private int iconOffsetY;

    private int bubbleX;
    private int bubbleY;
    private int bubbleFrame;

    /**
     * Argument i is the panel top. Type 5 shows the board; other types show five cells.
     */
    private void drawPanel(Graphics graphics, int i) {
        if (actionType == 5) {
            painter.setFrame(118);
        } else {
            painter.setFrame(117);
        }
        int j = 120 - painter.getHalfWidth();
        painter.draw(j, i, 0, false);
        painter.setFrame(66);
        painter.draw(120 - painter.getHalfWidth(), leftPadding + 28+15, 0, false);
        if (actionType == 5) {
            graphics.drawImage(symbolImages[actionType], 120, leftPadding + 28+15+iconOffsetY, 17);
        } else {
            painter.setFrame(60 + actionType);
            painter.draw(120 - painter.getHalfWidth(), leftPadding + 28+15+iconOffsetY, 0, false);
        }
        painter.setFrame(65);
        painter.draw(120 - painter.getHalfWidth(), leftPadding+15, 0, false);
        if (actionType == 5) {
            drawBoard(graphics, j, i);
        } else {
            for (int k = 0; k < 5; k++) {

                painter.setFrame(36);

                painter.draw(j + cellOffsetX[k], i + cellOffsetY[k], 0, false);

                assets.loadImage(132);
                // Each cell label uses 7-pixel glyphs: type, the glyph in column 5, then cell
                // number. Type 2, cell 3 reads columns 2, 5, 3.
                CanvasPainter.drawRegion(assets.image, j + cellOffsetX[k] + 8, i + cellOffsetY[k] + 42, actionType * 7, 0, 7, 10);
                CanvasPainter.drawRegion(assets.image, j + cellOffsetX[k] + 8 + 9, i + cellOffsetY[k] + 42, 35, 0, 7, 10);
                CanvasPainter.drawRegion(assets.image, j + cellOffsetX[k] + 8 + 18, i + cellOffsetY[k] + 42, k * 7, 0, 7, 10);

                // The cursor on actionStep flips between frames 37 and 38 every two calls, since
                // cntr2 cycles 0..3.
                if (k == actionStep) {
                    painter.setFrame(cntr2/2%2 == 0?37:38);
                    painter.draw(j + cellOffsetX[k]-painter.getHalfWidth(), i + cellOffsetY[k]-painter.getHalfHeight(), 0, false);
                }
                // Types below fadeLevel are fully open. In type fadeLevel, cells before focusIndex
                // are open and focusIndex is the current one. Everything else falls through to the
                // locked image cellImages[5].
                if (actionType <= fadeLevel) {
                    if (actionType != fadeLevel) {
                        graphics.drawImage(cellImages[actionType], j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                        // bestTimes holds 5 entries per type. The badge image id counts down from
                        // 156, e.g. a value of 2 loads image 154.
                        assets.loadImage(156 - bestTimes[actionType*5+k]);
                        graphics.drawImage(assets.image, j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                        continue;
                    }
                    if (k <= focusIndex) {
                        if (k == focusIndex) {
                            // In phase 6 only, the unlock flash plays images 59-63 over 10 calls.
                            // Then it ends and the cursor moves to focusIndex.
                            if(flashActive) {
                                graphics.drawImage(cellImages[5], j + cellOffsetX[k] + cellShiftX + 5, i + cellOffsetY[k] + cellShiftY + 1, 20);
                                if (animPhase == 6) {
                                    assets.loadImage(59+ cntr/2);
                                    graphics.drawImage(assets.image, j + cellOffsetX[k] + cellShiftX + 14, i + cellOffsetY[k] + cellShiftY + 13, 3);
                                    cntr++;
                                    if (cntr >= 10) {
                                        cntr = 0;
                                        flashActive = false;
                                        actionStep = focusIndex;
                                    }
                                }
                            }else {
                                graphics.drawImage(cellImages[actionType], j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                            }
                            if(actionType == 4&&k == 4 && enemyActive[3]){
                                assets.loadImage(156 - bestTimes[actionType*5+k]);
                                graphics.drawImage(assets.image, j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                            }
                            continue;
                        }
                        graphics.drawImage(cellImages[actionType], j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                        assets.loadImage(156 - bestTimes[actionType*5+k]);
                        graphics.drawImage(assets.image, j + cellOffsetX[k] + cellShiftX, i + cellOffsetY[k] + cellShiftY, 20);
                        continue;
                    }
                }
                graphics.drawImage(cellImages[5], j + cellOffsetX[k] + cellShiftX + 5, i + cellOffsetY[k] + cellShiftY + 1, 20);
            }
        }
        cntr2++;
        cntr2%=4;
    }

    private int[] cellOffsetX;
    private int[] cellOffsetY;
    private int cellShiftX;
    private int cellShiftY;

    private void drawBoard(Graphics graphics, int i, int j) {
        // The rows sit in a 198x139 window 26 pixels below the panel top, spaced 45 pixels apart.
        // Rows before holdCount2 are skipped, so the list scrolls by whole rows.
        graphics.setClip(i, j + 26, 198, 139);
        painter.setFrame(10);
        painter.draw(i + boardX, j + boardY, 0, false);
        for (int k = holdCount2; k < 4; k++) {
            if (k == hintTimer) {
                painter.setFrame(cursorBlink/2%2 == 0?37:38);
                painter.draw(((i + cardWidth)-painter.getHalfWidth()), (j + cardHeight + ((k - holdCount2) * 45))-painter.getHalfHeight(), 0, false);
                assets.loadImage( 43);
            } else {
                painter.setFrame(36);
                painter.draw(i + cardWidth, j + cardHeight + ((k - holdCount2) * 45), 0, false);
            }
            // Rows 0-3 depend on enemyActive entries 2, 4, 1 and 3 in that order. A row whose flag
            // is false shows the locked image.
            switch (k) {
                case 0:
                    if (enemyActive[2]) {
                        painter.setFrame(32);
                        painter.draw(((i + cardWidth)-painter.getHalfWidth()), (j + cardHeight + ((k - holdCount2) * 45))-painter.getHalfHeight(), 0, false);
                    } else {
                        graphics.drawImage(cellImages[5], i + cardWidth + cellShiftX + 5, j + cardHeight + ((k - holdCount2) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 1:
                    if (enemyActive[4]) {
                        painter.setFrame(34);
                        painter.draw(i + cardWidth -painter.getHalfWidth(), j + cardHeight + ((k - holdCount2) * 45)-painter.getHalfHeight(), 0, false);
                    } else {
                        graphics.drawImage(cellImages[5], i + cardWidth + cellShiftX + 5, j + cardHeight + ((k - holdCount2) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 2:
                    if (enemyActive[1]) {
                        painter.setFrame(31);
                        painter.draw(i + cardWidth-painter.getHalfWidth(), j + cardHeight + ((k - holdCount2) * 45)-painter.getHalfHeight(), 0, false);
                    } else {
                        graphics.drawImage(cellImages[5], i + cardWidth + cellShiftX + 5, j + cardHeight + ((k - holdCount2) * 45) + cellShiftY + 1, 20);
                    }
                    break;
                case 3:
                    if (enemyActive[3]) {
                        painter.setFrame(33);
                        painter.draw(i + cardWidth-painter.getHalfWidth(), j + cardHeight + ((k - holdCount2) * 45)-painter.getHalfHeight(), 0, false);
                    } else {
                        graphics.drawImage(cellImages[5], i + cardWidth + cellShiftX + 5, j + cardHeight + ((k - holdCount2) * 45) + cellShiftY + 1, 20);
                    }
                    break;
            }

            for (int l = 0; l < 3; l++) {
                // Each row has three slots, and the first cellCounts[k] are filled. cellCounts is
                // static and shared by every instance. hasCover plays images 59-63 once on the
                // last filled slot of the hinted row.
                if (l < cellCounts[k]) {
                    assets.loadImage(125);
                    graphics.drawImage(assets.image, i + cardOffset + (l * 20), j + cardSpacing + ((k - holdCount2) * 45), 20);
                    if(hasCover&&k == hintTimer&&l==cellCounts[k]-1){
                        assets.loadImage(59+ cntr3);
                        graphics.drawImage(assets.image, i + cardOffset + (l * 20)+8, j + cardSpacing + ((k - holdCount2) * 45)+7, 3);
                        cntr3++;
                        if (cntr3 >= 5) {
                            cntr3 = 0;
                            hasCover = false;
                        }
                    }
                } else {
                    assets.loadImage(126);
                    graphics.drawImage(assets.image, i + cardOffset + (l * 20), j + cardSpacing + ((k - holdCount2) * 45), 20);
                }
            }
        }
        assets.loadImage( 43);
        // When cursorBlink is 2, the button shifts by one pixel.
        if(cursorBlink==2){
            graphics.drawImage(assets.image, i + buttonX2, j + buttonY2-1, 20);
            CanvasPainter.drawTransformed(assets.image, i + buttonX2, j + buttonLabelY+1, 20, 3);
        }else {
            graphics.drawImage(assets.image, i + buttonX2, j + buttonY2, 20);
            CanvasPainter.drawTransformed(assets.image, i + buttonX2, j + buttonLabelY, 20, 3);
        }
        // The clip is reset here so the footer, which lies outside the row window, is visible.
        graphics.setClip(0, 0, 240, 320);
        assets.loadImage( 164);
        graphics.drawImage(assets.image, i + cardGap, j + cardLimit, 20);
        assets.loadImage( 170);
        graphics.drawImage(assets.image, 28 + i + cardGap, j + cardLimit, 20);
        assets.loadImage( 130);
        drawNumber(assets.image, bonusValue, i + cardGap + 80, j + cardLimit + 5, true);
        cursorBlink ++;
        cursorBlink %= 4;
    }

    private int actionType;
    private int actionStep;
    private int tabRange;
    private int slideOffset;
    private int scrollTarget;
    private boolean blink;
    private boolean sfw;
    private boolean sfw2;
    private boolean scrolling;
    private int animPhase;
    private int animStep2;
    private int fadeLevel;
    private int focusIndex;


    private boolean flashActive;
    /**
     * Only i of 0 or 1 picks a banner; any other value reuses the last one. The banner slides in
     * from screenWidth by 66 pixels a frame, overshoots to 125 and settles. Stage 3 moves the bar
     * from 63 to 151 over 5 frames, and stage 5 slides the banner out to -96.
     */
    private void drawTransition(Graphics graphics, int i) {
        switch (i) {
            case 0:
                img = primaryBanner;
                break;
            case 1:
                img = secondaryBanner;
                break;
        }
        switch (animStage2) {
            case 0:
                drawFramedImage(graphics, screenWidth - 198 * animStage / 3, screenHeight, img, 0, screenCenterY, false);
                animStage++;
                if (animStage > 3) {
                    animStage = 0;
                    animStage2++;
                    return;
                }
                break;
            case 1:
                drawFramedImage(graphics, 125, screenHeight, img, -12, screenCenterY, false);
                animStage2++;
                return;
            case 2:
            case 4:
                drawFramedImage(graphics, 120, screenHeight, img, 5, screenCenterY, false);
                animStage2++;
                return;
            case 3:
                drawFramedImage(graphics, 120, screenHeight, img, 0, screenCenterY, false);
                graphics.drawImage(barImage, 63 + 88 * animStage / 4, 113, 20);
                animStage++;
                if (animStage > 4) {
                    animStage = 0;
                    animStage2++;
                    return;
                }
                break;
            case 5:
                drawFramedImage(graphics, 120 - 216 * animStage / 3, screenHeight, img, 5, screenCenterY, false);
                animStage++;
                if (animStage > 3) {
                    animStage2 = 0;
                    animStage = 0;
                    // At the end of the transition, sfw is set and sfw2 cleared. actionDone is set
                    // only on a first run, for type 0 step 0, while stage 0 is not yet cleared.
                    sfw2 = false;
                    sfw = true;
                    if (world.firstRun && actionType == 0 && actionStep == 0 && !world.stageCleared[0]) {
                        actionDone = true;
                        return;
                    }
                    return;
                }
                break;
        }
    }

    /**
     * Remaining countdown seconds. The starting 100 shows as 01:40, and updateClock clamps it at
     * zero.
     */
    private int coinMultiplier = 100;
    /**
     * Set this to the current time before the first updateClock. While it is 0, the first call in
     * state 1 counts the whole epoch as elapsed and drops the clock straight to zero.
     */
    public long lastTickTime;
    private long lastTickMillis;
    private long accumulatedMillis = 0L;

    private int counter;
    private String message;
    private String dialogText;

    private byte[] bestTimes;
    private int holdCount;
    public static byte[] cellCounts = new byte[4];

    private int holdCount2;
    private int hintTimer;
    private int cursorBlink;
    private int boardX;
    private int boardY;
    private int cardWidth;
    private int cardHeight;
    private int cardGap;
    private int cardLimit;
    private int cardOffset;
    private int cardSpacing;
    private int buttonY2;
    private int buttonLabelY;
    private int buttonX2;
    private int bonusValue;
    private boolean hasCover;

    private Image primaryBanner;
    private Image secondaryBanner;
    private Image img;
    private int screenWidth;
    private int screenHeight;
    private int animStage;
    private int animStage2;
    private int screenCenterY;
    private Image barImage;
}
