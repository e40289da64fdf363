package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.game.GameState;
import app.map.SpriteCache;
import app.engine.assets.FrameBank;
import app.engine.core.CanvasPainter;
import app.engine.core.SoundRequest;
import app.engine.core.TextTable;
import app.engine.effects.SpriteDrawer;

public final class GameScreen2 {
	private int state;
	private int frame;
	private GameScreen engine;
	private byte phase;
	private Actor player;
	private Actor2[] enemies;
	private CharacterSprite boss;
	private int[] cellBackup;
	private Effect bonus;
	private byte direction2;
	private boolean paused2;
	private boolean[] slotEnabled = new boolean[6];
	public SpriteCache painter = null;
	public FrameBank assets = null;
	private TextTable dataPalette = null;
	private SoundRequest sound = null;
	private SoundRequest bgm = null;
	public GameState world = null;
	private int fadeLevel;
	private int focusIndex;
	public boolean paused;
	private boolean finished2;
	private int lives;
	private int cameraX;
	private boolean[] enemyDefeated = new boolean[7];
	private boolean layoutDirty;
	private boolean animating2;
	private int cursorSpeed;
	private int animTick2;
	private int canvasOriginX = 64;
	private int canvasOriginY = 170;
	private int columnCount = 5;
	private int digitFrame;
	private int colScroll;
	private int rowIndex;
	private int score;
	private int coinMultiplier = 100;
	private int dialogType;
	private boolean[] achievements = new boolean[20];
	private int actionType;
	private int actionStep;
	public static byte[] cellCounts = new byte[4];
	private int bonusValue;
	private int extra;
	private int bonus2;
	private boolean fightReady;
	private int animStep3;
	private byte[] bestTimes;
	private byte lastTime;
	private Image imgButton;
	private int gaugeMin;
	private int labelX;
	private int labelY;
	private int buttonX;
	private int buttonY;
	private int iconX;
	private int iconY;
	private int iconSpacing;
	private Image coverImage;
	private int coverMargin;
	private int coverOffset;
	private boolean finished;
	private int coverAlpha;
	private int coverTimer;
	private Image footerImage;
	private Image footerDecor;
	private int scrollY;
	private int dialogTimer;
	private int stampWidth;
	private int stampHeight;
	private int stampOffset;
	private int hintTimer2;
	private int hintStep;
	private boolean crestVisible;
	private int bannerWidth;
	private int bannerHeight;
	private int bannerStep;
	private boolean bannerVisible;
	private boolean bannerLocked;
	private int bannerX;
	private Image[] badgeImages;
	private byte badgeKind;
	private byte badgeLevel;
	private int achievementBits;
	private byte badgeFlag;
	private int badgeIndex;
	private void drawStatusPanel(Graphics g, int tick) {
		this.painter.selectSprite(117);
		// Places the sprite's anchor at x 120, the screen centre; the other elements are
		// positioned relative to ox.
		int ox = 120 - this.painter.getAnchorX();
		this.painter.drawAt(ox, tick, 0, false);
		drawFramedImage(g, 120, 20, this.imgButton, 0, this.gaugeMin, true);
		this.painter.selectSprite(55);
		this.painter.drawAt(ox + this.labelX, tick + this.labelY, 0, false);
		this.painter.selectSprite(54);
		this.painter.drawAt(ox + this.buttonX, tick + this.buttonY, 0, false);
		// When fired at action 0, step 0, frame 235 replaces the three-icon row.
		if ((world.fired) && (actionType == 0) && (actionStep == 0)) {
			this.assets.loadFrame(235);
			g.drawImage(this.assets.image, ox + this.iconX + 10, tick + this.iconY, 20);
		} else {
			// coverImage is a strip of 22-pixel tiles. actionType and actionStep pick tiles by
			// index (2 gives source x 44), and the tile at x 110 is drawn between them.
			CanvasPainter.drawRegion(this.coverImage, ox + this.iconX, tick + this.iconY, actionType * 22, 0, 22, 22);
			CanvasPainter.drawRegion(this.coverImage, ox + this.iconX + this.iconSpacing, tick + this.iconY, 110, 0, 22, 22);
			CanvasPainter.drawRegion(this.coverImage, ox + this.iconX + (this.iconSpacing << 1), tick + this.iconY, actionStep * 22, 0, 22, 22);
		}
	}
	private void drawRankPanel(Graphics g, int tick) {
		this.painter.selectSprite(117);
		int ox = 120 - this.painter.getAnchorX();
		this.painter.drawAt(ox, tick, 0, false);
		drawFramedImage(g, 120, 20, this.imgButton, 0, this.gaugeMin, true);
		for (int i = 0; i < 4; i++) {
			this.assets.loadFrame(166 + i);
			g.drawImage(this.assets.image, ox + this.coverMargin, tick + this.coverOffset + i * 20, 20);
			int ix = this.assets.image.getWidth() + 5;
			// Rows 2 and 3 carry an extra frame 170, so their numbers move 48 pixels further
			// right.
			switch (i) {
				case 2:
					this.assets.loadFrame(170);
					g.drawImage(this.assets.image, ox + 55 + this.coverMargin, tick + this.coverOffset + 40, 20);
					ix += 48;
					break;
				case 3:
					this.assets.loadFrame(170);
					g.drawImage(this.assets.image, ox + 41 + this.coverMargin, tick + this.coverOffset + 60, 20);
					ix += 48;
					break;
			}
			this.assets.loadFrame(130);
			switch (i) {
				case 0:
					drawNumber(this.assets.image, this.score, ox + this.coverMargin + ix, tick + this.coverOffset + 3, true);
					break;
				case 1:
					drawNumber(this.assets.image, this.colScroll, ox + this.coverMargin + ix, tick + this.coverOffset + 23, true);
					break;
				case 2:
					drawNumber(this.assets.image, this.bonus2, ox + this.coverMargin + ix, tick + this.coverOffset + 44, true);
					break;
				case 3:
				default:
					drawNumber(this.assets.image, this.bonusValue, ox + this.coverMargin + ix, tick + this.coverOffset + 64, true);
					break;
			}
		}
		if (this.finished) {
			// Shows marker frames 59 to 63 over five calls, then moves the round's score and bonus
			// into the totals exactly once.
			this.assets.loadFrame(59 + this.coverAlpha);
			g.drawImage(this.assets.image, ox + this.coverMargin + 80, tick + this.coverOffset + 20 - 5, 3);
			g.drawImage(this.assets.image, ox + this.coverMargin + 120, tick + this.coverOffset + 60 - 5, 3);
			this.coverAlpha += 1;
			if (this.coverAlpha > 4) {
				this.coverAlpha = 0;
				this.finished = false;
				this.animStep3 += 1;
				this.colScroll += this.score;
				this.score = 0;
				// 每满 20000 分加一，最多为 9
				if (this.colScroll - this.rowIndex >= 20000) {
					// Only whole 20000-point steps count, and rowIndex keeps the amount already
					// converted. Example: colScroll 45000 and rowIndex 0 give +2 and rowIndex
					// 40000, and the 5000 left over counts toward the next step.
					this.digitFrame += (this.colScroll - this.rowIndex) / 20000;
					this.rowIndex += (this.colScroll - this.rowIndex) / 20000 * 20000;
					if (this.digitFrame > 9) this.digitFrame = 9;
				}
				this.bonusValue += this.bonus2;
				this.bonus2 = 0;
			}
		}
	}
	private void drawFramedImage(Graphics g, int x, int y, Image img, int cxOff, int cyOff, boolean bright) {
		if (bright) this.painter.selectSprite(66); else this.painter.selectSprite(67);
		this.painter.drawAt(x - this.painter.getAnchorX(), y + 28, 0, false);
		// Anchor 17 centers the image horizontally on x, 28 pixels below the frame top.
		g.drawImage(img, x + cxOff, y + 28 + cyOff, 17);
		this.painter.selectSprite(65);
		this.painter.drawAt(x - this.painter.getAnchorX(), y, 0, false);
	}
	private void updateRank() {
		// Each part is scaled so full marks give 1000 (20000 points, multiplier 200, coverTimer at
		// 0), and dividing the sum by 30 gives a percentage. Example: score 10000, multiplier 100
		// and coverTimer 0 give (500 + 500 + 1000) / 30 = 66, which is rank 2.
		int score1 = this.score * 1000 / 20000;
		int score2 = this.coinMultiplier * 1000 / 200;
		int score3 = this.coverTimer > 0 ? 0 : 1000;
		int avg = (score1 + score2 + score3) / 30;
		if (avg >= 80) this.lastTime = 3;
		else if (avg >= 60) this.lastTime = 2;
		else if (avg >= 20) this.lastTime = 1;
		else this.lastTime = 0;
	}
	/** 按随机概率在指定位置生成奖励效果（5% 为 76 号动画，15% 为 75 号动画） */
	private void showPopup(int x, int y) {
		// A draw of 0..4 gives animation 76, 5..19 gives 75, and anything else shows nothing. An
		// effect that is still alive is never replaced.
		int r = this.nextPercent();
		if ((r >= 0) && (r < 5)) {
			if (this.bonus == null) {
				this.bonus = new Effect();
				this.bonus.setAnimation(76);
				this.bonus.x = x;
				this.bonus.y = y;
				this.bonus.frame = 0;
				this.bonus.prepare();
				this.bonus.setHitBox(this.bonus.x - this.bonus.anchorX, this.bonus.y - this.bonus.anchorY, this.bonus.width, this.bonus.height);
			} else if (!this.bonus.alive) {
				this.bonus.setAnimation(76);
				this.bonus.x = x;
				this.bonus.y = y;
				this.bonus.frame = 0;
				this.bonus.prepare();
				this.bonus.setHitBox(this.bonus.x - this.bonus.anchorX, this.bonus.y - this.bonus.anchorY, this.bonus.width, this.bonus.height);
				this.bonus.alive = true;
			}
		} else if ((r >= 5) && (r < 20)) {
			if (this.bonus != null) {
				if (!this.bonus.alive) {
					this.bonus.setAnimation(75);
					this.bonus.x = x;
					this.bonus.y = y;
					this.bonus.frame = 0;
					this.bonus.prepare();
					this.bonus.setHitBox(this.bonus.x - this.bonus.anchorX, this.bonus.y - this.bonus.anchorY, this.bonus.width, this.bonus.height);
					this.bonus.alive = true;
				}
			} else {
				this.bonus = new Effect();
				this.bonus.setAnimation(75);
				this.bonus.x = x;
				this.bonus.y = y;
				this.bonus.frame = 0;
				this.bonus.prepare();
				this.bonus.setHitBox(this.bonus.x - this.bonus.anchorX, this.bonus.y - this.bonus.anchorY, this.bonus.width, this.bonus.height);
			}
		}
	}
	private void drawFade(Graphics g, int value) {
		// Values outside 1..255 draw nothing; otherwise a full-screen gradient runs from 0 to
		// value.
		if ((value < 1) || (value > 255)) return;
		int top = 0;
		int bottom = value;
		if ((value < 1) || (bottom > 255)) return;
		SpriteDrawer.drawGradient(0, 0, 240, 320, top, bottom);
	}
	private void drawMessage(Graphics g, String msg) {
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
		this.stampOffset += 1;
		this.stampOffset %= 4;
	}
	private void drawTextBar(Graphics g, int graphicType) {
		if (this.footerImage == null) {
			this.footerImage = this.assets.loadFrame(2);
			this.footerDecor = this.assets.loadFrame(3);
		}
		// The white fill covers the area above the bar as it slides down.
		if (this.scrollY > 0) {
			g.setColor(16777215);
			g.fillRect(0, 0, 240, this.scrollY);
		}
		g.drawImage(this.footerImage, 0, this.scrollY, 20);
		CanvasPainter.drawPattern(this.footerImage, 240, this.scrollY, 24, 2);
		this.assets.loadFrame(1);
		switch (graphicType) {
			case 0:
				g.drawImage(this.footerDecor, this.stampWidth, this.scrollY + this.stampHeight, 20);
				// stampOffset cycles 0..3 in drawMessage, so the right half of frame 1 shows one
				// call in four.
				if (this.stampOffset == 2) CanvasPainter.drawRegion(this.assets.image, 192, this.scrollY, this.assets.image.getWidth() >> 1, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				else CanvasPainter.drawRegion(this.assets.image, 192, this.scrollY, 0, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				break;
			case 1:
				CanvasPainter.drawPattern(this.footerDecor, 240 - this.stampWidth, this.scrollY + this.stampHeight, 24, 2);
				if (this.stampOffset == 2) CanvasPainter.drawRegion(this.assets.image, 35, this.scrollY, this.assets.image.getWidth() >> 1, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				else CanvasPainter.drawRegion(this.assets.image, 35, this.scrollY, 0, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				break;
			case 2:
				g.drawImage(this.footerDecor, 120, this.scrollY + this.stampHeight + 9, 24);
				CanvasPainter.drawPattern(this.footerDecor, 120, this.scrollY + this.stampHeight + 9, 20, 2);
				g.drawImage(this.footerDecor, 27, this.scrollY + this.stampHeight - 3, 24);
				g.drawImage(this.footerDecor, 32, this.scrollY + this.stampHeight + 2, 20);
				CanvasPainter.drawPattern(this.footerDecor, 208, this.scrollY + this.stampHeight + 2, 24, 2);
				CanvasPainter.drawPattern(this.footerDecor, 213, this.scrollY + this.stampHeight - 3, 20, 2);
				if (this.stampOffset == 2) CanvasPainter.drawRegion(this.assets.image, 192, this.scrollY, this.assets.image.getWidth() >> 1, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				else CanvasPainter.drawRegion(this.assets.image, 192, this.scrollY, 0, 0, this.assets.image.getWidth() >> 1, this.assets.image.getHeight());
				break;
		}
		this.scrollY += this.dialogTimer;
		// scrollY slides by dialogTimer per call and stops at 0 or at three text lines. Zeroing
		// dialogTimer at either limit is what drawScrollText waits for before it turns a page.
		if (this.scrollY > (CanvasPainter.lineHeight + 2) * 3) {
			this.scrollY = (CanvasPainter.lineHeight + 2) * 3;
			this.dialogTimer = 0;
		} else if (this.scrollY < 0) {
			this.scrollY = 0;
			this.dialogTimer = 0;
		}
	}
	private void drawScrollText(Graphics g, String msg) {
		String[] lines = GameScreen.wrapText(msg, ' ', 240);
		g.setColor(0);
		g.setFont(CanvasPainter.font);
		if (lines.length > 1) {
			// The clip is at most three lines tall, or the bar's current height while it slides
			// in.
			if (this.scrollY > CanvasPainter.lineHeight * 3 + 2) g.setClip(0, 0, 240, CanvasPainter.lineHeight * 3 + 2);
			else g.setClip(0, 0, 240, this.scrollY);
			for (int i = 0; i < lines.length; i++) {
				// hintTimer2 is the first line of the current page. The line before it and the
				// three lines of the page are drawn, shifted by hintStep.
				if (i >= this.hintTimer2 - 1) {
					if ((i == this.hintTimer2 - 1) && (0 >= CanvasPainter.lineHeight + 2)) continue;
					if (i > this.hintTimer2 + 3 - 1) break;
					g.drawString(lines[i], 0, this.hintStep + (CanvasPainter.lineHeight + 2) * i, 20);
				}
			}
		} else g.drawString(lines[0], 0, 0, 20);
		g.setClip(0, 0, 240, 320);
		switch (CanvasPainter.mode) {
			case 53:
				// 每次向后翻三行，到末尾时回到开头或停在最后一页
				if (this.dialogTimer == 0) {
					this.hintTimer2 += 3;
					if (this.hintTimer2 >= lines.length) {
						if (!this.fightReady) {
							this.hintStep = 0;
							this.hintTimer2 = 0;
						} else this.hintTimer2 -= 3;
						this.crestVisible = true;
						break;
					}
					this.hintStep -= (CanvasPainter.lineHeight + 2) * 3;
					break;
				}
				break;
		}
	}
	private void drawLines(Graphics g, int messageIndex) {
		String[] lines = GameScreen.wrapText(this.dataPalette.getText(messageIndex), ' ', this.bannerHeight);
		CanvasPainter.setTextMode(0);
		this.assets.loadFrame(messageIndex + 29);
		g.drawImage(this.assets.image, 120, this.bannerWidth, 17);
		g.setColor(16777215);
		g.setFont(CanvasPainter.font);
		// The shift binds looser than the minus, so this is (240 - bannerHeight) / 2 and centers
		// the wrapped column. Example: bannerHeight 200 gives x 20.
		int width = 240 - this.bannerHeight >> 1;
		int y = (this.bannerWidth << 1) + this.assets.image.getHeight();
		g.setClip(width, y, this.bannerHeight, 320 - y - this.bannerWidth);
		for (int i = 0; i < lines.length; i++) {
			if (this.bannerVisible) {
				// While scrolling, a line is skipped once its bottom passes above the clip top.
				// When the last line goes, scrolling stops and bannerLocked is set.
				if ((CanvasPainter.lineHeight + this.bannerStep) * i + CanvasPainter.lineHeight - this.bannerX <= 0) {
					if (i == lines.length - 1) {
						this.bannerX = 0;
						this.bannerVisible = false;
						this.bannerLocked = true;
					}
				} else g.drawString(lines[i], width, y + (CanvasPainter.lineHeight + this.bannerStep) * i - this.bannerX, 20);
			} else g.drawString(lines[i], width, y + (CanvasPainter.lineHeight + this.bannerStep) * i, 20);
		}
		g.setClip(0, 0, 240, 320);
		// When not scrolling, bannerX acts as a pause counter, and scrolling starts after more
		// than 20 calls.
		if ((!this.bannerVisible) && (this.bannerX > 20)) {
			this.bannerX = 0;
			this.bannerVisible = true;
		}
		this.bannerX += 1;
		// The counter advances 6 per call instead of 1 when clipMask differs from 268435455.
		if (CanvasPainter.clipMask != 268435455) this.bannerX += 5;
	}
	/**
	 * States 1, 3, 5, 6 and 10 count as busy.
	 */
	public final boolean isBusyState() {
		switch (this.state) {
			case 1:
			case 3:
			case 5:
			case 6:
			case 10:
				return true;
		}
		return false;
	}
	/** 生成平行四边形色带图像：两端透明度渐变，中间一段固定半透明，其余使用 endAlpha */
	private static Image createGradientImage(int left, int fade, int height, int color, int startAlpha, int endAlpha) {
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
	private void drawFrameAnimation(Graphics g, int x, int y) {
		g.drawImage(this.badgeImages[this.cursorSpeed], x, y, 33);
		this.cursorSpeed += 1;
		// animating2 is cleared after frames 0..4, but cursorSpeed is not reset here.
		if (this.cursorSpeed >= 5) this.animating2 = false;
	}
	private void drawMarker(Graphics g, int x, int y, int frame) {
		this.assets.loadFrame(frame + 59);
		g.drawImage(this.assets.image, x, y, 3);
	}
	public final void setSeed(int code) {
		this.dialogType = code;
	}
	private void startNewGame() {
		this.engine.clearMenuClosed();
		this.engine.setMenuChoice(0);
	}
	private void startSavedGame() {
		this.engine.clearMenuClosed();
		this.engine.setMenuChoice(1);
	}
	public final void playStageMusic() {
		if (CanvasPainter.soundLevel > 0) {
			try {
				if ((this.actionType == 3) && (this.actionStep == 3)) this.sound = new SoundRequest(new StringBuffer().append("l_").append(this.actionType + 1).toString());
				else this.sound = new SoundRequest(new StringBuffer().append("l_").append(this.actionType + 1).toString());
			} catch (Exception e) {
				// If the request cannot be built, sound keeps its previous value, and that value
				// is played.
				System.out.println(new StringBuffer().append("soundplay error!!! @ sound : l_").append(this.actionType + 1).toString());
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
	private int nextPercent() {
		// Clearing the sign bit keeps the remainder in 0..99; a plain % would give negative values
		// for half the draws.
		return (this.engine.random.nextInt() & 0x7FFFFFFF) % 100;
	}
	private int nextInRange(int min, int max) {
		// The result lies in min..max inclusive. max must be at least min, and max == min - 1
		// divides by zero.
		return (this.engine.random.nextInt() & 0x7FFFFFFF) % (max - min + 1) + min;
	}
	public final void resetSession() {
		this.digitFrame = 3;
		this.lives = 3;
		this.colScroll = 0;
		this.rowIndex = 0;
		this.bonusValue = 0;
		this.extra = 0;
		this.fadeLevel = 0;
		this.focusIndex = 0;
		for (int i = 0; i < cellCounts.length; i++) cellCounts[i] = 0;
		for (int i = 0; i < this.slotEnabled.length; i++) this.slotEnabled[i] = false;
		this.slotEnabled[5] = true;
		for (int i = 0; i < this.achievements.length; i++) this.achievements[i] = false;
		for (int i = 0; i < this.bestTimes.length; i++) this.bestTimes[i] = 0;
		for (int i = 0; i < this.enemyDefeated.length; i++) this.enemyDefeated[i] = false;
		for (int i = 0; i < this.world.stageCleared.length; i++) this.world.stageCleared[i] = false;
		this.finished2 = false;
		this.cameraX = 0;
		this.paused = true;
		// fadeLevel and focusIndex were zeroed above, so the current action restarts at 0/0.
		// saveProgress must run last so the cleared values and the cameraX marker are what gets
		// stored.
		this.actionType = this.fadeLevel;
		this.actionStep = this.focusIndex;
		this.direction2 = 0;
		saveProgress();
	}
	/** 将各标志数组按位打包后写入存档 */
	private void saveProgress() {
		// loadProgress treats a stored cameraX of 0 as never saved, so it is raised to at least 1
		// before every write; resetSession relies on this to mark its fresh save as existing.
		if (this.cameraX == 0) this.cameraX += 1;
		this.badgeKind = 0;
		// Each cellCounts entry takes two bits, so four entries fill the byte exactly; an entry
		// above 3 would spill into the next entry's bits. Example: {1,0,3,2} packs to 1 | 3<<4 |
		// 2<<6 = 0xB1.
		for (int i = 0; i < cellCounts.length; i++) this.badgeKind = (byte)(this.badgeKind | cellCounts[i] << (i << 1));
		this.badgeLevel = 0;
		for (int i = 0; i < this.slotEnabled.length; i++) this.badgeLevel = (byte)(this.badgeLevel | (this.slotEnabled[i] ? 1 : 0) << i);
		this.achievementBits = 0;
		for (int i = 0; i < this.achievements.length; i++) this.achievementBits |= (this.achievements[i] ? 1 : 0) << i;
		this.badgeFlag = 0;
		// Seven flags use bits 0 to 6, so the byte's sign bit is never set.
		for (int i = 0; i < this.enemyDefeated.length; i++) this.badgeFlag = (byte)(this.badgeFlag | (this.enemyDefeated[i] ? 1 : 0) << i);
		this.badgeIndex = 0;
		for (int i = 0; i < this.world.stageCleared.length; i++) this.badgeIndex |= (this.world.stageCleared[i] ? 1 : 0) << i;
		CanvasPainter.writeByte((byte)this.digitFrame, 1);
		CanvasPainter.writeInt(this.colScroll, 20, 0);
		CanvasPainter.writeInt(this.rowIndex, 84, 0);
		CanvasPainter.writeInt(this.bonusValue, 148, 0);
		CanvasPainter.writeInt(this.extra, 212, 0);
		CanvasPainter.writeByte((byte)this.fadeLevel, 273);
		CanvasPainter.writeByte((byte)this.focusIndex, 289);
		CanvasPainter.writeByte(this.badgeKind, 305);
		CanvasPainter.writeByte(this.badgeLevel, 321);
		CanvasPainter.writeInt(this.achievementBits, 340, 0);
		for (int i = 0; i < 25; i++) CanvasPainter.writeInt(this.bestTimes[i], 401, i);
		CanvasPainter.writeByte(this.badgeFlag, 801);
		CanvasPainter.writeInt(this.badgeIndex, 820, 0);
		CanvasPainter.writeByte((byte)(this.finished2 ? 1 : 0), 881);
		CanvasPainter.writeByte((byte)this.lives, 897);
		CanvasPainter.writeByte((byte)this.cameraX, 913);
		CanvasPainter.writeByte((byte)(this.paused ? 1 : 0), 929);
		CanvasPainter.save();
	}
	/** 读取存档并解包各标志位；从未保存过时写入初始值 */
	public final void loadProgress() {
		this.digitFrame = CanvasPainter.readByte(1);
		this.colScroll = CanvasPainter.readInt(20, 0);
		this.rowIndex = CanvasPainter.readInt(84, 0);
		this.bonusValue = CanvasPainter.readInt(148, 0);
		this.extra = CanvasPainter.readInt(212, 0);
		this.fadeLevel = CanvasPainter.readByte(273);
		this.focusIndex = CanvasPainter.readByte(289);
		this.badgeKind = CanvasPainter.readByte(305);
		this.badgeLevel = CanvasPainter.readByte(321);
		this.achievementBits = CanvasPainter.readInt(340, 0);
		for (int i = 0; i < 25; i++) this.bestTimes[i] = ((byte)CanvasPainter.readInt(401, i));
		this.badgeFlag = CanvasPainter.readByte(801);
		this.badgeIndex = CanvasPainter.readInt(820, 0);
		this.finished2 = (CanvasPainter.readByte(881) == 1);
		this.lives = CanvasPainter.readByte(897);
		this.cameraX = CanvasPainter.readByte(913);
		this.paused = (CanvasPainter.readByte(929) == 1);
		this.actionType = this.fadeLevel;
		this.actionStep = this.focusIndex;
		// The & 0x3 mask drops the sign bits of a negative stored byte, so 0xB1 read back as -79
		// still unpacks to {1,0,3,2}.
		for (int i = 0; i < cellCounts.length; i++) cellCounts[i] = ((byte)(this.badgeKind >> (i << 1) & 0x3));
		for (int i = 0; i < this.slotEnabled.length; i++) this.slotEnabled[i] = ((this.badgeLevel >> i & 0x1) == 1);
		if (!this.slotEnabled[5]) this.slotEnabled[5] = true;
		for (int i = 0; i < this.achievements.length; i++) this.achievements[i] = ((this.achievementBits >> i & 0x1) == 1);
		for (int i = 0; i < this.enemyDefeated.length; i++) this.enemyDefeated[i] = ((this.badgeFlag >> i & 0x1) == 1);
		for (int i = 0; i < this.world.stageCleared.length; i++) this.world.stageCleared[i] = ((this.badgeIndex >> i & 0x1) == 1);
		// A zero cameraX means no save exists yet; defaults are applied and written at once so the
		// next load finds a marked record.
		if (this.cameraX == 0) {
			this.paused = true;
			this.digitFrame = 3;
			this.lives = 3;
			saveProgress();
		}
		this.direction2 = 0;
	}
}
