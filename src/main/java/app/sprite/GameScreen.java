/*
 * Runs the front end of the game: it loads assets in stages, switches between scenes, draws the
 * splash, menu, help, tips, settings and debug screens, and plays a curtain transition. loadScene
 * is called with rising progress values, and each tens range loads one group of assets. The last
 * group reads the saved settings and asks for scene 0. requestScene only records a pending id, and
 * switchScreen later applies it and runs that scene's setup between uiRenderer.beginScene and
 * endScene. paintScene both draws the current scene and reads CanvasPainter key state, so input
 * and drawing happen in one pass per frame. The static world, fonts and line buffer are shared by
 * the instance code and the static drawing helpers.
 */
package app.sprite;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.canvas.CanvasPainter;
import app.core.canvas.SoundRequest;
import app.core.canvas.TextTable;
import app.game.GameState;
import app.map.MapData;
import app.map.MapSection;
import app.map.SpriteCache;
import app.gfx.SpriteDrawer;
import app.core.res.FrameBank;
import app.core.res.Palette;

public final class GameScreen {
	/**
	 * Appended to the end of every purchase prompt message built in promptPurchase.
	 */
	private String siteText = "欢迎光临：portal.example";
	private PurchaseDialog screen;
	/**
	 * promptPurchase overwrites this with 1 before switching on it.
	 */
	public static int actionType = -1;
	public static boolean musicEnabled;
	public static boolean paused;
	Overlay uiRenderer;
	/**
	 * Selects the branch taken by updateScene, switchScreen and paintScene; the constructor sets
	 * -1, which matches no branch until the first switch.
	 */
	static int sceneId;
	/**
	 * -1 means no switch is pending; requestScene sets it and switchScreen consumes it.
	 */
	private static int pendingSceneId;
	static int previousSceneId;
	/**
	 * Reset to 0 on every scene switch and then wrapped per scene: with & 7 on the splash and with
	 * & 3 in the menu.
	 */
	public static int frameTick;
	public static int subTick;
	private int selectedItem;
	/**
	 * Created in loadScene's first stage; the static helpers such as drawBackdrop draw through it,
	 * so they need that stage to have run first.
	 */
	static GameScreen2 world;
	private FrameBank resourceFile;
	private int cloudX;
	private int cloudY;
	private int animFrame;
	public int menuIndex;
	public Random random;
	/**
	 * When false, switchScreen applies the new id but skips the per-scene setup for that one
	 * switch; the static initializer and requestScene both set it to true.
	 */
	private static boolean sceneChanged;
	private static Font smallFont;
	private static Font mediumFont;
	private static Font largeFont;
	/**
	 * Used only by debug scene 9, as the height of the white bar it fills.
	 */
	private int textHeight;
	/**
	 * Kept in the range 0..2 by scene 9 and mapped to a font by applyFontSize.
	 */
	private int fontIndex;
	private int counter;
	private Image pressKeyImage;
	private TextTable pageTexts;
	private TextTable tipTexts;
	public TextTable dataTexts;
	private int pageIndex;
	private int pageCount;
	/**
	 * Indexes 0 and 1 are the help page headers drawn by paintHelpScene; scene 14 draws its tip
	 * headers with pageIndex + 2.
	 */
	private Image[] pageFrames;
	private int headerX;
	private int headerY;
	private int textPadding;
	private int textTop;
	private int textViewHeight;
	private int scrollBarX;
	private int scrollBarY;
	private int scrollThumbY;
	/**
	 * Always 0 or negative; it is added to each line's y, so a value of -10 moves the text up by
	 * 10 pixels.
	 */
	private int scrollOffset;
	public boolean subScreenOpen;
	private Image[] itemImages;
	/**
	 * Current screen positions of the five menu slots; slot i's image is drawn 19 pixels below
	 * posY[i].
	 */
	private int[] posX;
	private int[] posY;
	/**
	 * Counts menu intro frames; it drives the slide-in and the cursor drop, and is reset to 0 once
	 * the drop finishes.
	 */
	private int stepTimer;
	/**
	 * Intro step from 0 to 3: slide in, overshoot, settle, and then done.
	 */
	private int animPhase;
	/**
	 * Runs from 0 to 7; divided by 2 it picks one of four wobble moves for the selected slot.
	 */
	private int wobbleFrame;
	private boolean menuReady;
	/**
	 * True while the cursor sprite falls in during the intro.
	 */
	private boolean cursorDropping;
	/**
	 * Runs from 0 to 8 during a cursor hop; 0 means idle, and the selection changes at step 4.
	 */
	private int hopPhase;
	/**
	 * Always savedY + 12, the y at which the cursor sprite is drawn next to the selected slot.
	 */
	private int cursorY;
	/**
	 * Shifts the whole menu column; at -40, slot 0's top sits at 142 minus the sprite anchor.
	 */
	private int baseY;
	/**
	 * Undisturbed position of the selected slot, restored when the selection moves so the wobble
	 * leaves no offset behind.
	 */
	private int savedX;
	private int savedY;
	private int nextIndex;
	/**
	 * Cleared when a hop starts and set again when it ends, so up and down keys are ignored until
	 * the hop finishes.
	 */
	private boolean canAdvance;
	/**
	 * While true, menu keys go to the exit dialog instead of moving the selection.
	 */
	private boolean showingDialog;
	public int curtainMode;
	/**
	 * Curtain frame from 0 to 5, stepped by paintCurtain; values outside that range draw nothing.
	 */
	private int curtainStep;
	public boolean curtainClosed;
	/**
	 * Reused by wrapText to collect lines, and set back to null after each call.
	 */
	private static Vector lineBuffer;
	private static SoundRequest bgmSound;
	public static int modeFlag;
	public static Palette[] palettes;

	/**
	 * Asks the platform to open the request and then ends the MIDlet; the empty catch lets the
	 * exit happen even when the request fails.
	 */
	private static void openPortal() {
		try {
			// 跳转升级地址
			STA.midlet.platformRequest("http://portal.example/wapindex.asp?siteid=1000&classid=1245&path=download/index.asp&sid=");
		} catch (Exception ex) {
		}
		
		STA.midlet.notifyDestroyed();//退出主程序
	}

	// left labels
	public static void drawFooter(String label, int color) {
		CanvasPainter.screenGraphics.setColor(color);
		CanvasPainter.screenGraphics.drawString(label, 6, 301,Graphics.LEFT|Graphics.TOP);
	}

	/**
	 * The color set here is overridden inside drawOutlinedString, which sets both colors itself.
	 */
	public static void drawLeftLabel(String label, int textColor, int outlineColor) {
		CanvasPainter.screenGraphics.setColor(textColor);
		drawOutlinedString(CanvasPainter.screenGraphics, label, 6, 301,
				Graphics.LEFT | Graphics.TOP, textColor, outlineColor);
	}

	// right labels
	public static void drawRightLabel(String label, int textColor, int outlineColor) {
		CanvasPainter.screenGraphics.setColor(textColor);
		drawOutlinedString(CanvasPainter.screenGraphics, label, 234, 301,
				Graphics.RIGHT | Graphics.TOP, textColor, outlineColor);
	}

	/**
	 * Draws four copies offset by one pixel left, right, up and down in shadowColor, then the text
	 * on top; the text must come last or the outline would cover it.
	 */
	public static void drawOutlinedString(Graphics graphics, String text, int x,
			int y, int anchor, int textColor, int shadowColor) {
		graphics.setColor(shadowColor);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(textColor);
		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * actionType is forced to 1, so the first message, which includes PurchaseDialog.sentCount, is
	 * always the one shown. screen is only created in loadScene's last stage, so this needs that
	 * stage to have run; it returns true once the dialog has been told to show the message.
	 */
	public final boolean promptPurchase(int itemIndex) {
		actionType = 1;
		String message = null;
		boolean shouldPurchase = false;
		switch (actionType) {
		case 1:
			message = new StringBuffer()
			.append("激活游戏，获得完整版，只需2元，需发送2条短信，1元/条（portal.example破解），您已成功发送")
			.append(PurchaseDialog.sentCount).append("条。").append(siteText)
			.toString();
			shouldPurchase = true;
			break;
		case 2:
			message = new StringBuffer()
			.append("只能升到1星，继续升级请解除升级限制，只需1元，即可解除所有变装的升级限制，并赠送10000点经验值，需发送1条短信，1元/条（不含通信费）。")
			.append(siteText).toString();
			shouldPurchase = true;
			break;
		}
		if (shouldPurchase) {
			screen.showMessage(message, 1);
			return true;
		}
		return false;
	}

	public static void saveRecords() {
		CanvasPainter.resetInput();
	}

	/**
	 * The offsets 961 and 945 must match the ones read back in loadScene's last stage, or the
	 * purchase count and music flag would load from the wrong places.
	 */
	public static void saveSettings() {
		CanvasPainter.putInt(PurchaseDialog.sentCount, 961);
		CanvasPainter.putByte((byte) (musicEnabled ? 1 : 0), 945);
		CanvasPainter.commit();
	}

	/**
	 * Sets the layout defaults used by the help and tip text views and creates the Overlay with a
	 * back-reference to this screen; no assets are loaded until loadScene runs.
	 */
	public GameScreen(CanvasPainter canvas) {
		cloudX = 50;
		cloudY = 80;
		textHeight = 0;
		fontIndex = 0;
		counter = 0;
		pressKeyImage = null;
		headerX = 82;
		headerY = 80;
		textPadding = 50;
		textTop = 113;
		textViewHeight = 144;
		scrollBarX = 185;
		scrollBarY = 125;
		baseY = -40;
		canAdvance = true;
		curtainMode = -1;
		String[] menuKeys = { "开始游戏", "游戏设置", "帮助关于", "退出游戏" };
		posX = new int[5];
		posY = new int[5];
		menuReady = false;
		cursorDropping = false;
		sceneId = -1;
		uiRenderer = new Overlay(this);
	}

	/**
	 * progress / 10 picks the stage, so 0 to 9 run stage 0 and 27 runs stage 2. Every call reruns
	 * its stage's work, which makes the stage-0 world and text tables be built again on each call.
	 * The stages depend on each other in order: stage 0 creates world, which stages 2 to 5 fill
	 * in.
	 */
	public final void loadScene(int progress) {
		switch (progress / 10) {
		case 0: {
			world = new GameScreen2(this);
			// The raw bank holds the page, tip and data text tables plus the block handed to
			// CanvasPainter.setData.
			resourceFile = new FrameBank("raw", 1, 0);
			pageTexts = new TextTable(
					resourceFile.readBytes(17));
			tipTexts = new TextTable(
					resourceFile.readBytes(1));
			dataTexts = new TextTable(
					resourceFile.readBytes(20));
			CanvasPainter.setData(resourceFile.readBytes(21));
			resourceFile.load();
			break;
		}
		case 1:
			break;

		case 2: {
			world.world = new GameState();

			// 加载MAP资源
			try {
				MapSection.initStores();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				FrameBank bank = new FrameBank("gui_pic", 236, 0);
				bank.load();

				// If any one of the six icons is missing, all six are reloaded from the bank.
				if (uiRenderer.menuIcon == null
						|| uiRenderer.titleIcon == null
						|| uiRenderer.cursorIcon == null
						|| uiRenderer.bgIcon == null
						|| uiRenderer.buttonIcon == null
						|| uiRenderer.frameIcon == null) {

					uiRenderer.menuIcon = bank
							.getImage(55);
					uiRenderer.titleIcon = bank
							.getImage(56);
					uiRenderer.cursorIcon = bank
							.getImage(57);
					uiRenderer.bgIcon = bank
							.getImage(58);
					uiRenderer.buttonIcon = bank
							.getImage(53);
					uiRenderer.frameIcon = bank
							.getImage(54);
				}

				if (itemImages == null) {
					itemImages = new Image[5];
					itemImages[0] = bank
							.getImage(179);
					// Slot 1's image comes from a separate JAR resource instead of the bank.
					itemImages[1] = Image
							.createImage("/menu.png");
					itemImages[2] = bank
							.getImage(190);
					itemImages[3] = bank
							.getImage(201);
					itemImages[4] = bank
							.getImage(202);
				}

				// The bank is released once its images are taken, and gc is asked to reclaim its
				// memory; the extracted Images stay referenced.
				bank.release();

				System.gc();
			} catch (Exception e) {
				// Failures only build a message that is discarded, so the images that did not load
				// stay null.
				new StringBuffer().append("err @ create sound pic : ")
				.append(e.getMessage()).toString();
			}
			break;
		}

		case 3: {
			// The whole block runs only while pressKeyImage is null, so a later call in this stage
			// skips the loading.
			if (pressKeyImage == null)
				try {
					FrameBank bank = new FrameBank("gui_pic", 236, 0);

					bank.load();
					pressKeyImage = bank.getImage(171);

					if (pageFrames == null) {
						pageFrames = new Image[4];
						pageFrames[0] = bank.getImage(207); //文档背景

						pageFrames[1] = bank.getImage(180);
						pageFrames[2] = bank.getImage(181);
						pageFrames[3] = bank.getImage(182);
					}

					if (world.worldIcons == null) {
						world.worldIcons = new Image[6];
						world.worldIcons[0] = bank
								.getImage(105);
						world.worldIcons[1] = bank
								.getImage(107);
						world.worldIcons[2] = bank
								.getImage(109);
						world.worldIcons[3] = bank
								.getImage(111);
						world.worldIcons[4] = bank
								.getImage(113);
						world.worldIcons[5] = bank
								.getImage(115);
						// The background is loaded only together with worldIcons, and so only when
						// worldIcons was null.
						world.backgroundImage = bank.getImage(48);
					}

					if (world.worldIconsAlt == null) {
						world.worldIconsAlt = new Image[6];
						world.worldIconsAlt[0] = bank
								.getImage(106);
						world.worldIconsAlt[1] = bank
								.getImage(108);
						world.worldIconsAlt[2] = bank
								.getImage(110);
						world.worldIconsAlt[3] = bank
								.getImage(112);
						world.worldIconsAlt[4] = bank
								.getImage(114);
						world.worldIconsAlt[5] = bank
								.getImage(116);
					}

					if (world.symbolImages == null) {
						world.symbolImages = new Image[6];
						world.symbolImages[0] = bank
								.getImage(188);
						world.symbolImages[1] = bank
								.getImage(189);
						world.symbolImages[2] = bank
								.getImage(191);
						world.symbolImages[3] = bank
								.getImage(192);
						world.symbolImages[4] = bank
								.getImage(193);
						world.symbolImages[5] = bank
								.getImage(194);
					}
					if (world.iconImages == null) {
						world.iconImages = new Image[6];
						world.iconImages[0] = bank
								.getImage(117);
						world.iconImages[1] = bank
								.getImage(118);
						world.iconImages[2] = bank
								.getImage(119);
						world.iconImages[3] = bank
								.getImage(120);
						world.iconImages[4] = bank
								.getImage(121);
						world.iconImages[5] = bank
								.getImage(85);
					}
					bank.release();
					System.gc();
				} catch (Exception e) {
					new StringBuffer().append("err @ create sound pic : ")
					.append(e.getMessage()).toString();
				}
			break;
		}

		case 4: {
			// Unlike the earlier stages, these banks and caches stay loaded because the scenes
			// draw from them every frame. MapData gets its own separate FrameBank instances of the
			// same files.
			world.guiBank = new FrameBank("gui_pic", 236, 236);
			world.guiBank.load();
			world.roleBank = new FrameBank("role_pic", 215, 215);
			world.roleBank.load();
			world.enemyBank = new FrameBank("enemy_pic", 258, 258);
			world.enemyBank.load();

			MapData.roleStore = new FrameBank("role_pic",
					215, 215);
			MapData.roleStore.load();
			MapData.enemyStore = new FrameBank("enemy_pic", 258, 258);
			MapData.enemyStore.load();
			MapData.guiStore = new FrameBank("gui_pic", 236, 236);
			MapData.guiStore.load();
			world.roleSprites = new SpriteCache("role", 141);
			world.enemySprites = new SpriteCache("enemy", 159);
			world.guiSprites = new SpriteCache("gui", 124);
			FrameBank enemyBank = world.enemyBank;
			SpriteCache enemySprites = world.enemySprites;

			FrameBank bank = enemyBank;

			// AssetHolder is given the same enemy bank and sprite cache that world uses.
			AssetHolder.frameBank = enemyBank;
			AssetHolder.spriteCache = enemySprites;

			break;
		}

		case 5: {
			// The store is opened before world.loadProgress and before the two settings are read,
			// which use the same offsets that saveSettings writes.
			SpriteDrawer.reset();
			bgmSound = new SoundRequest("01");

			GameScreen self = this;

			CanvasPainter.openStore();
			world.loadProgress();

			if (self.screen == null) {
				// The purchase dialog is created only once and reused on later calls.
				self.screen = new PurchaseDialog(self);
			}

			PurchaseDialog.sentCount = CanvasPainter
					.getInt(961);
			musicEnabled = (CanvasPainter.readByte(945) == 1);
			self.random = new Random(System.currentTimeMillis());

			// Queues the splash scene; switchScreen makes it current.
			requestScene(0);
			break;
		}
		}
	}

	/**
	 * Scenes 0 and 1 keep the background music request going every update. Scene 6 advances world
	 * one tick only while its clock reports stopped, then restamps clockBaseTime with the current
	 * time.
	 */
	public final void updateScene() {
		screen.handleKeys(); // the purchase dialog, while shown, takes the keys before the scene
		switch (sceneId) {
		case 0:
		case 1:
			CanvasPainter.playSound(bgmSound);
			return;

		case 6:
			if (world.isClockStopped()) {
				world.tick();
				world.clockBaseTime = System.currentTimeMillis();
			}
			return;
		}
	}

	public final void updateMenu() {
		screen.update();
	}

	/**
	 * Example: after requestScene(3), one call moves sceneId to 3, stores the old id in
	 * previousSceneId and clears the pending id. It resets the frame counters and then runs scene
	 * 3's setup. A call with nothing pending returns at once.
	 */
	public final void switchScreen() {
		if (pendingSceneId < 0) {
			return;
		}

		GameScreen self = this;
		previousSceneId = sceneId;
		sceneId = pendingSceneId;
		pendingSceneId = -1;

		if (!sceneChanged) {
			sceneChanged = true;
			return;
		}

		frameTick = 0;
		subTick = 0;
		self.uiRenderer.beginScene();

		switch (sceneId) {
		case 1:
			CanvasPainter.playSound(bgmSound);
			break;

		case 2:
			self.selectedItem = 0;
			CanvasPainter.resetInput();
			break;

		case 7:
			self.selectedItem = 0;
			break;

		case 3:
			// The help scene pages wrap over exactly as many pages as the text table holds; scene
			// 14 uses the tip table the same way.
			self.pageCount = self.pageTexts.pageCount;
			break;

		case 14:
			self.pageCount = self.tipTexts.pageCount;
			break;

		case 6:
			// Entering the game scene puts world into state 0, applies it, and resets menuIndex.
			world.changeState(0);
			world.applyState();
			self.menuIndex = 0;
			break;
		}

		self.uiRenderer.endScene();
	}

	/**
	 * Only the last request before the next switchScreen takes effect.
	 */
	public static void requestScene(int newScene) {
		if (!sceneChanged) {
			sceneChanged = true;
		}
		pendingSceneId = newScene;
	}

	/**
	 * Each case draws its scene and handles its keys in the same pass. Key handling runs before
	 * drawing in the menu and after drawing in the help and tip scenes, so a requested switch
	 * shows on the next frame.
	 */
	public final void paintScene(Graphics g) {
		GameScreen self = this;

		GameScreen self1;
		int chosenItem;
		int i;
		switch (sceneId) {
		case 0:
			// Any key queues the menu and rewinds the intro counters, so the menu slides in from
			// the start.
			if (CanvasPainter.keyCode != CanvasPainter.NO_KEY) {
				requestScene(2);
				self.animPhase = 0;
				self.stepTimer = 0;
			}

			CanvasPainter.screenGraphics.setColor(16777215);
			CanvasPainter.screenGraphics.fillRect(0, 0, 240, 320);
			self.uiRenderer.drawSplash();

			Image image = self.pressKeyImage;
			// frameTick cycles from 0 to 7, so the prompt image shows for 4 frames out of every 8
			// and blinks. Anchor 17 is HCENTER|TOP.
			if (frameTick < 4) {
				CanvasPainter.screenGraphics.drawImage(image, 120, 230, 17);
			}

			frameTick = ++frameTick & 7;
			break;
		case 3:
			this.paintHelpScene(g);
			break;

		// Debug scene for font sizes. Keys 50, 56, 52, 54 and 48 are the digit keys 2, 8, 4, 6 and
		// 0: 2 and 8 change the bar height, 4 and 6 step the font, and 0 returns to the menu.
		case 9:
			GameScreen self4 = this;
			CanvasPainter.setPaintColor(0);
			g.fillRect(0, 0, 240, 320);
			g.setColor(16777215);
			g.setColor(16777215);
			g.fillRect(0, 0, 240, self4.textHeight);
			g.setColor(16711680);

			String content = new StringBuffer()
			.append("字体高度:").append(smallFont.getHeight())
			.append("|").append(mediumFont.getHeight())
			.append("|").append(largeFont.getHeight())
			.toString();
			g.drawString(content, 120, 0, 17);
			g.setColor(16777215);
			g.drawString(new StringBuffer().append("当前高度：")
					.append(self4.textHeight).toString(), 120, 30,
					17);

			switch (CanvasPainter.keyCode) {
			case 50:
				if (self4.textHeight > 0) {
					self4.textHeight--;
				}
				break;
			case 56:
				self4.textHeight++;
				break;

			case 52:
				if (self4.fontIndex > 0) {
					self4.fontIndex--;
					self4.applyFontSize();
				}
				break;

			case 54:
				if (self4.fontIndex < 2) {
					self4.fontIndex++;
					self4.applyFontSize();
				}
				break;
			case 48:
				requestScene(2);
				break;
			}
			break;

		// Debug scene for memory: it shows the total heap, runs gc, and then shows total minus
		// free memory.
		case 10:
			CanvasPainter.setPaintColor(0);
			g.setColor(16777215);
			g.drawString(new StringBuffer().append("总内存：")
					.append(Runtime.getRuntime().totalMemory()).toString(),
					120, 0, 17);
			System.gc();
			g.drawString(
					new StringBuffer()
					.append("已占用：")
					.append(Runtime.getRuntime().totalMemory()
							- Runtime.getRuntime().freeMemory())
							.toString(), 120, 30, 17);

			switch (CanvasPainter.keyCode) {
			case 48:
				requestScene(2);
				break;
			}
			break;

		case 11:
			CanvasPainter.setPaintColor(0);
			g.setColor(16777215);
			g.drawString(new StringBuffer().append("键值：")
					.append(CanvasPainter.keyValue).toString(), 120, 20, 17);

			switch (CanvasPainter.keyCode) {
			case 48:
				requestScene(2);
				break;
			}
			break;

		// The counter rises once per painted frame, so it shows how many frames this scene has
		// drawn.
		case 12:
			GameScreen self6 = this;
			CanvasPainter.setPaintColor(0);
			g.setColor(16777215);
			g.drawString("请打电话或者发短信！", 120, 0, 17);

			g.drawString(new StringBuffer().append("计数器：")
					.append(self6.counter).toString(), 120, 30, 17);
			self6.counter++;

			switch (CanvasPainter.keyCode) {
			case 48:
				requestScene(2);
				break;
			}
			break;

		case 6:
			world.update();
			world.paintAll(g);
			break;

		// Main menu scene. Input is read only once the intro has finished, and the exit dialog
		// takes the keys while it is showing.
		case 2:
			chosenItem = -1;
			if (self.menuReady) {
				if (self.showingDialog) {
					switch (CanvasPainter.keyCode) {
					// Key -7 closes the exit dialog; -6, -5 and the 5 key stop the sound and end
					// the MIDlet.
					case -7:
						self.showingDialog = false;
						break;
					case -6:
					case -5:
					case 53:
						CanvasPainter.stopSound();
						STA.midlet.notifyDestroyed();
						break;
					}
				} else {
					switch (CanvasPainter.keyCode) {
					case -5:
					case -6:
					case 53:
						// A confirm remembers the current slot; it is acted on in the chosenItem
						// switch below during this same frame.
						chosenItem = self.selectedItem;
						self.canAdvance = true;
						try {
							CanvasPainter.playSound(new SoundRequest("04"), false);
						} catch (Exception e) {
							System.out.println("SoundPlay error!!! @ create sound : 04");
							e.printStackTrace();
						}
						break;
					case -1:
					case 50:
						// Starts a hop only when none is running: the target index wraps over the
						// five slots, and hopPhase goes from 0 to 1.
						if (self.canAdvance) {
							self.nextIndex = CanvasPainter.prevIndex(
									self.selectedItem, 5, true);
							self.hopPhase++;

							self.canAdvance = false;
							try {
								CanvasPainter.playSound(new SoundRequest("03"), false);
							} catch (Exception e) {
								System.out.println("SoundPlay error!!! @ create sound : 03");
								e.printStackTrace();
							}
						}
						break;
					case -2:
					case 56:
						if (self.canAdvance) {
							self.nextIndex = CanvasPainter.nextIndex(
									self.selectedItem, 5, true);
							self.hopPhase++;

							self.canAdvance = false;
							try {
								CanvasPainter.playSound(new SoundRequest("03"), false);
							} catch (Exception e) {
								System.out.println("SoundPlay error!!! @ create sound : 03");
								e.printStackTrace();
							}
						}
					}
				}
			}

			// Slot 0 starts the game and clears saved progress when musicEnabled is false. Slot 1
			// leaves through openPortal, slot 2 opens settings (scene 13), slot 3 opens help
			// (scene 3), and slot 4 shows the exit dialog.
			switch (chosenItem) {
			case 0:
				if (!musicEnabled) {
					world.resetProgress();
				}
				requestScene(6);
				break;

			case 1:
				openPortal();
				break;

			case 2:
				requestScene(13);
				self.uiRenderer.resetAnim();
				self.uiRenderer.animStep = 0;
				CanvasPainter.resetInput();
				break;

			case 3:
				requestScene(3);
				self.animFrame = 0;
				self.pageIndex = 0;
				break;

			case 4:
				world.setDialogId(0);
				self.showingDialog = true;
				break;
			}

			CanvasPainter.setPaintColor(16777215); // 白色背景
			drawBackdrop();

			// 画组合精灵
			world.guiSprites.setFrame(65);

			// Wobble over 8 frames: in frames 0, 1, 4 and 5 the slot is reset to (120, savedY); in
			// frames 2 and 3 it moves 2 left and 1 up; in frames 6 and 7 it moves 2 right and 1
			// up.
			if (self.menuReady) {
				for (i = 0; i < 5; i++) {
					if (self.selectedItem == i) {
						switch (self.wobbleFrame / 2) {
						case 0:
						case 2:
							self.posX[i] = 120;
							self.posY[i] = self.savedY;
							break;
						case 1:
							self.posX[i] -= 2;
							self.posY[i]--;
							break;
						case 3:
							self.posX[i] += 2;
							self.posY[i]--;
							break;
						}
					}
				}

				self.wobbleFrame++;
				self.wobbleFrame %= 8;
			} else if (self.stepTimer == 0) {
				// At the start of the intro every slot is parked off-screen at x = -120 and
				// stacked 44 pixels apart. With baseY at -40, slot i's y is 142 - anchorY + 44 *
				// i.
				for (i = 0; i < 5; i++) {
					self.posX[i] = -120;
					self.posY[i] = 160 + self.baseY
					- world.guiSprites.getAnchorY() + 22 + i * 44; // 间隔高度
				}
			} else {
				// Going from 4 down to 1 makes each slot copy its neighbour's x from the previous
				// frame, so slot i trails slot 0 by i frames.
				for (i = 4; i > 0; i--) {
					self.posX[i] = self.posX[i - 1];
				}
			}

			// 第一步走进去
			switch (self.animPhase) {
			case 0:
				// Slot 0 moves 24 pixels per frame: it is at 0 when stepTimer is 5, at 120 at 10,
				// and overshoots to 144 at 11, which is also when the cursor drop starts.
				self.posX[0] = -120
				+ 120 * self.stepTimer / 5; // 分5次进场
				if (self.stepTimer >= 11) {
					self.cursorDropping = true;
					self.animPhase++;
				}
				break;
			case 1:
				// The one-frame overshoot back to 96, before settling at 120, gives a bounce.
				self.posX[0] = 96;
				self.animPhase++;
				break;
			case 2:
				self.posX[0] = 120; // 回到中央
				// stepTimer reaches 17 here, while the cursor lands. The selected slot's position
				// is saved and the cursor placed 12 pixels below it.
				if (self.stepTimer == 17) { // 第二步走进去
					self.menuReady = true;
					self.wobbleFrame = 0;
					self.savedX = self.posX[self.selectedItem];
					self.savedY = self.posY[self.selectedItem];
					self.cursorY = self.savedY + 12;
					self.animPhase++;
				}
				break;
			}

			self.stepTimer++;

			frameTick = ++frameTick & 3;

			// The cursor falls 20 pixels per frame (y = 20 at stepTimer 12, 40 at 13). From 14 on
			// it lands at y 63 and plays frames 143, 142 and 141 before resting on 140. After 17
			// the drop ends and stepTimer returns to 0; because menuReady is already true, the
			// slots are not parked again.
			if (self.cursorDropping) { // 显示效果
				if (self.stepTimer > 13) {
					if (self.stepTimer - 14 > 3) {
						world.enemySprites.setFrame(140);
					} else {
						world.enemySprites
						.setFrame(143 - (self.stepTimer - 14));
					}

					world.enemySprites.drawAt(10, 63, 2, false);

					if (self.stepTimer > 17) {
						self.cursorDropping = false;
						self.stepTimer = 0;
					}
				} else {
					world.enemySprites.setFrame(142);
					world.enemySprites.drawAt(10, (self.stepTimer - 11)
							* 20, 2, false);
				}
			}

			if (self.menuReady) {
				// A hop plays frames 141, 142, 143, 142, 142, 142, 143, 142 and 141 over steps 1
				// to 8; step 8 returns to idle and lets input move the cursor again.
				switch (self.hopPhase) {
				case 0:
					world.enemySprites.setFrame(140);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);
					break;
				case 1:
				case 8:
					world.enemySprites.setFrame(141);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);
					if (self.hopPhase == 1) {
						self.hopPhase++;
					} else {
						self.hopPhase = 0;

						self.canAdvance = true;
					}
					break;
				case 2:
				case 7:
					world.enemySprites.setFrame(142);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);
					self.hopPhase++;
					break;
				case 3:
				case 6:
					world.enemySprites.setFrame(143);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);
					self.hopPhase++;

					break;
				case 4:
					world.enemySprites.setFrame(142);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);

					// The old slot is put back at its saved position before the selection moves,
					// then the new slot's position is saved and the cursor follows it.
					self.posX[self.selectedItem] = self.savedX;
					self.posY[self.selectedItem] = self.savedY;
					self.selectedItem = self.nextIndex;
					self.savedX = self.posX[self.selectedItem];
					self.savedY = self.posY[self.selectedItem];
					self.cursorY = self.savedY + 12;
					self.hopPhase++;
					break;
				case 5:
					world.enemySprites.setFrame(142);
					world.enemySprites.drawAt(10, self.cursorY, 2, false);
					self.hopPhase++;

					break;
				}
			}

			// Slots are drawn from the bottom up, so a higher slot overlaps the one below it. Slot
			// 4 uses frame 67 and the others use frame 66.
			for (i = 4; i >= 0; i--) {
				if (i == 4) {
					world.guiSprites.setFrame(67);
				} else {
					world.guiSprites.setFrame(66);
				}

				world.guiSprites.drawAt(self.posX[i]
				            - world.guiSprites.getAnchorX(), self.posY[i], 0, false);

				g.drawImage(self.itemImages[i], self.posX[i],
						self.posY[i] + 19, 17);
			}

			world.guiSprites.setFrame(65);
			// The header follows slot 0 during the intro and is pinned to the centre once the menu
			// is ready.
			world.guiSprites.drawAt((self.menuReady ? 120 : self.posX[0])
					- world.guiSprites.getAnchorX(), 160 + self.baseY
					- world.guiSprites.getAnchorY(), 0, false);

			// getImage's return value is ignored; the draw relies on it setting
			// guiBank.currentImage. Anchor 33 is HCENTER|BOTTOM.
			world.guiBank.getImage(176);
			CanvasPainter.screenGraphics.drawImage(world.guiBank.currentImage, 120, 315, 33); // 底下信息
			break;

		// Tips scene: the same text view as the help scene, but over tipTexts, with lines split on
		// '|' and headers taken from pageFrames[pageIndex + 2].
		case 14:

			self1 = this;

			// 渲染
			drawBackdrop();
			world.guiSprites.setFrame(24);
			world.guiSprites.drawAt(120 - world.guiSprites.getAnchorX(), 160
					- world.guiSprites.getAnchorY(), 0, false);

			self1.uiRenderer.drawBase(g);

			self1.updateCloudSprites();

			g.drawImage(self1.pageFrames[self1.pageIndex + 2], self1.headerX,
					self1.headerY, 20);
			int textColor = 6559242;
			g.setColor(textColor);
			g.setFont(CanvasPainter.font);

			// Wrap width is 240 - 2 * 50 - 10, which gives 130 pixels with the default padding.
			String[] lines = wrapText(self1.tipTexts.getText(self1.pageIndex),'|',
					240 - (self1.textPadding << 1) - 10);

			int totalHeight = 0;

			// The clip hides lines scrolled above or below the 144-pixel text window.
			g.setClip(30, 112, 180, self1.textViewHeight);

			for (i = 0; i < lines.length; i++) {
				g.drawString(lines[i], self1.textPadding, self1.textTop
						+ self1.scrollOffset
						+ (CanvasPainter.fontHeight + 2) * i, 20);

				totalHeight += CanvasPainter.fontHeight + 2;
			}

			if (totalHeight > self1.textViewHeight) {
				world.drawScrollBar(self1.scrollBarX, self1.scrollBarY,
						self1.scrollThumbY);
			}

			int windowY = 0;

			// The full-screen clip must be restored before drawTop, or the overlay would be cut to
			// the text window.
			g.setClip(windowY, windowY, 240, 320);
			self1.uiRenderer.drawTop(g);

			int keyCode = CanvasPainter.keyCode;
			switch (keyCode) {
			case -7:
				requestScene(2);
				self1.restartMenuIntro();
				self1.scrollOffset = 0;
				self1.scrollThumbY = 0;
				break;

			case -3:
			case 52:
				// Going left from the first tip page opens help page 1, and going right from tip
				// page 1 opens help page 0; other pages wrap within pageCount.
				if (self1.pageIndex == 0) {
					requestScene(3); // 转换成文本框界面
					self1.pageIndex = 1;
					self1.scrollOffset = 0;
					self1.scrollThumbY = 0;
				} else {
					self1.pageIndex = CanvasPainter.prevIndex(
							self1.pageIndex, self1.pageCount, true);
					self1.scrollOffset = 0;
					self1.scrollThumbY = 0;
				}
				break;

			case -4:
			case 54:
				if (self1.pageIndex == 1) {
					requestScene(3); 
					self1.pageIndex = 0;
					self1.scrollOffset = 0;
					self1.scrollThumbY = 0;
				} else {
					self1.pageIndex = CanvasPainter.nextIndex(
							self1.pageIndex, self1.pageCount, true);
					self1.scrollOffset = 0;
					self1.scrollThumbY = 0;
				}
				break;
			}

			// Page turns read keyCode, while scrolling reads keyValue.
			switch (CanvasPainter.keyValue) {
			case -2:
			case 56:
				// Scrolling down is clamped so the last line stays at the window bottom. With
				// totalHeight 200 and a 144-pixel view, the offset stops at -56, where the thumb
				// is at 81 * 56 / 56 = 81; at -28 the thumb is at 40.
				self1.scrollOffset -= 5;
				if (totalHeight + self1.scrollOffset < self1.textViewHeight) {
					if (totalHeight < self1.textViewHeight) {
						self1.scrollOffset = 0;
					} else {
						self1.scrollOffset = self1.textViewHeight
						- totalHeight;
					}
				}

				if (totalHeight > self1.textViewHeight)
					self1.scrollThumbY = 81 * Math
					.abs(self1.scrollOffset)
					/ (totalHeight - self1.textViewHeight);
				break;

			case -1:
			case 50:
				// Scrolling up stops at 0, where the first line is at textTop.
				self1.scrollOffset += 5;
				if (self1.scrollOffset > 0) {
					self1.scrollOffset = 0;
				}
				if (totalHeight > self1.textViewHeight)
					self1.scrollThumbY = 81 * Math
					.abs(self1.scrollOffset)
					/ (totalHeight - self1.textViewHeight);
			}
			break;

		case 13:
			self.uiRenderer.drawSettings(g);
			if (CanvasPainter.keyCode == -7) {
				requestScene(2);
				// Key -7 leaves settings back to the menu.
				self.restartMenuIntro(); // the menu comes in again from its first item, as from help/about
			}
			break;
		}

		// The frame overlay is drawn on every scene, and the exit dialog, when shown, is drawn on
		// top of it.
		self.uiRenderer.drawFrame();

		if (self.showingDialog) {
			world.drawDialog(g, "", true, true);
		}
	}

	/**
	 * Index 0, 1 or 2 picks the small, medium or large font from the static initializer; any other
	 * value leaves the font unchanged.
	 */
	private void applyFontSize() {
		int fontIndex = this.fontIndex;

		switch (fontIndex) {
		case 0:
			CanvasPainter.screenGraphics.setFont(smallFont);
			break;
		case 1:
			CanvasPainter.screenGraphics.setFont(mediumFont);
			break;
		case 2:
			CanvasPainter.screenGraphics.setFont(largeFont);
			break;
		}
	}

	/**
	 * Help scene: page 1 is split at '|' and the other pages at every space, and width wrapping
	 * applies to both. While subScreenOpen is set, the clouds stop and only -7 is acted on, which
	 * closes the sub-screen instead of leaving.
	 */
	public final void paintHelpScene(Graphics graphics) {
		GameScreen self = this;
		int totalHeight = 0;

		drawBackdrop();
		world.guiSprites.setFrame(24);
		world.guiSprites.drawAt(120 - world.guiSprites.getAnchorX(), 160
				- world.guiSprites.getAnchorY(), 0, false);

		self.uiRenderer.drawBase(graphics);

		if (!self.subScreenOpen) {
			self.updateCloudSprites();
		}

		graphics.drawImage(self.pageFrames[self.pageIndex], self.headerX,
				self.headerY, 20);
		int textColor = 6559242;
		graphics.setColor(textColor);
		graphics.setFont(CanvasPainter.font);
		String content = null;
		String[] lines;

		if (self.pageIndex == 1) {
			content = self.pageTexts.getText(self.pageIndex);
			lines = wrapText(content, '|', 240 - (self.textPadding << 1) - 10);
		} else {
			content = self.pageTexts.getText(self.pageIndex);
			lines = wrapText(content, ' ', 240 - (self.textPadding << 1) - 10);
		}

		graphics.setClip(30, 112, 180, self.textViewHeight);

		for (int i = 0; i < lines.length; i++) {
			graphics.drawString(lines[i], self.textPadding, self.textTop
					+ self.scrollOffset
					+ (CanvasPainter.fontHeight + 2) * i, 20);

			totalHeight += CanvasPainter.fontHeight + 2;
		}

		if (totalHeight > self.textViewHeight) {
			world.drawScrollBar(self.scrollBarX, self.scrollBarY,
					self.scrollThumbY);
		}

		int windowY = 0;
		graphics.setClip(windowY, windowY, 240, 320);

		self.uiRenderer.drawTop(graphics);

		switch (CanvasPainter.keyCode) {
		case -4:
		case 54:
			if (self.subScreenOpen) {
				break;
			}

			// Going right from help page 1 opens tip page 0, and going left from help page 0 opens
			// tip page 1, so the help and tip pages form one loop.
			if (self.pageIndex == 1) {
				requestScene(14);
				self.pageIndex = 0;
				self.scrollOffset = 0;
				self.scrollThumbY = 0;
				break;
			}

			self.pageIndex = CanvasPainter.nextIndex(
					self.pageIndex, self.pageCount, true);
			self.scrollOffset = 0;
			self.scrollThumbY = 0;
			break;

		case -3:
		case 52:
			if (self.subScreenOpen) {
				break;
			}

			if (self.pageIndex == 0) {
				requestScene(14);
				self.pageIndex = 1;
				self.scrollOffset = 0;
				self.scrollThumbY = 0;
			} else {
				self.pageIndex = CanvasPainter.prevIndex(
						self.pageIndex, self.pageCount, true);
				self.scrollOffset = 0;
				self.scrollThumbY = 0;
			}
			break;

		case -7:
			if (self.subScreenOpen) {
				self.subScreenOpen = false;
				self.scrollOffset = 0;
				self.scrollThumbY = 0;
			} else {
				requestScene(2); // 转换成游戏主界面
				self.restartMenuIntro();
				self.scrollOffset = 0;
				self.scrollThumbY = 0;
			}
			break;
		}

		switch (CanvasPainter.keyValue) {
		case -2:
		case 56:
			self.scrollOffset -= 5;
			if (totalHeight + self.scrollOffset < self.textViewHeight) {
				if (totalHeight < self.textViewHeight) {
					self.scrollOffset = 0;
				} else {
					self.scrollOffset = self.textViewHeight
					- totalHeight;
				}
			}

			if (totalHeight > self.textViewHeight)
				self.scrollThumbY = 81 * Math
				.abs(self.scrollOffset)
				/ (totalHeight - self.textViewHeight);
			break;

		case -1:
		case 50:
			self.scrollOffset += 5;
			if (self.scrollOffset > 0) {
				self.scrollOffset = 0;
			}
			if (totalHeight > self.textViewHeight)
				self.scrollThumbY = 81 * Math
				.abs(self.scrollOffset)
				/ (totalHeight - self.textViewHeight);
			break;
		}
	}

	/**
	 * The help scene indexes pageFrames[index] and the tips scene pageFrames[index + 2], so index
	 * must be 0 or 1 for the tips scene and 0 to 3 for help.
	 */
	public final void setPageIndex(int index) {
		GameScreen self = this;
		self.pageIndex = index;
	}

	/**
	 * With stepTimer back at 0 and menuReady false, the next menu frame parks the slots off-screen
	 * again and replays the slide-in.
	 */
	public final void restartMenuIntro() {
		GameScreen s = this;

		s.animPhase = 0;
		s.stepTimer = 0;
		s.menuReady = false;
	}

	/**
	 * Every 4th frame the two clouds sit 2 pixels further out, which makes them twitch. The right
	 * cloud mirrors the left one: with cloudX 50 its x is 190 minus its width, or 192 minus its
	 * width on the twitch frame.
	 */
	public final void updateCloudSprites() {
		GameScreen self = this;

		if (self.animFrame == 3) {
			world.guiSprites.setFrame(0);
			world.guiSprites.drawAt(self.cloudX - 4, self.cloudY, 0, false);
			world.guiSprites.setFrame(2);

			int rightCloudX = 240 - self.cloudX + 2 - world.guiSprites.getWidth();
			world.guiSprites.drawAt(rightCloudX, self.cloudY, 0, false);
		} else {
			world.guiSprites.setFrame(0);
			world.guiSprites.drawAt(self.cloudX - 2, self.cloudY, 0, false);
			world.guiSprites.setFrame(2);
			int rightCloudX = 240 - self.cloudX - world.guiSprites.getWidth();
			world.guiSprites.drawAt(rightCloudX, self.cloudY, 0, false);
		}

		self.animFrame++;
		self.animFrame %= 4;
	}

	/**
	 * Step 0 fills the screen black. Steps 1 to 4 centre frames 36 to 39 and fill black bands
	 * above and below, each (320 - h) / 2 + 1 pixels tall; for h = 100 that gives a 111-pixel band
	 * at the top and one from y 210. Step 5 draws frame 40 at the top and again at the
	 * bottom-left.
	 */
	public final void paintCurtain(Graphics g, int anim) {
		GameScreen s = this;

		g.setColor(0);
		switch (s.curtainStep) {
		case 0:
			g.fillRect(0, 0, 240, 320);
			break;

		case 4:
		case 3:
		case 2:
		case 1:
			int curtainFrame = 36 + s.curtainStep - 1;
			world.guiBank.getImage(curtainFrame);
			g.fillRect(0, 0, 240, (320
					- world.guiBank.currentImage.getHeight() >> 1) + 1);
			g.fillRect(0, 320 + world.guiBank.currentImage
					.getHeight() >> 1,
					240, (320
					- world.guiBank.currentImage.getHeight() >> 1) + 1);
			g.drawImage(world.guiBank.currentImage, 120,
					160, 3);
			break;

		case 5:
			world.guiBank.getImage(40);
			g.drawImage(world.guiBank.currentImage, 0, 0, 20);
			CanvasPainter.drawImage(world.guiBank.currentImage, 0, 320, 36,
					1);
			break;
		}

		switch (anim) {
		case 0:
			// Closing counts down from 5; once it passes 0 the curtain stops and curtainClosed is
			// set, after step 0 has left the screen black.
			s.curtainStep--;
			if (s.curtainStep < 0) {
				s.curtainMode = -1;
				s.curtainClosed = true;
			}
			break;
		case 1:
			// Opening counts up from 0 and stops after step 5; it does not touch curtainClosed.
			s.curtainStep++;
			if (s.curtainStep > 5) {
				s.curtainMode = -1;
			}
			break;
		}
	}

	/**
	 * curtainClosed stays true after a close until this is called.
	 */
	public final void clearCurtainClosed() {
		GameScreen s = this;
		s.curtainClosed = false;
	}

	/**
	 * Centres guiSprites frame 3 on (120, 160) by subtracting its anchor; it is used as the
	 * backdrop behind the menu, help and tips.
	 */
	public static void drawBackdrop() {
		world.guiSprites.setFrame(3);
		world.guiSprites.drawAt(120 - world.guiSprites.getAnchorX(), 160
				- world.guiSprites.getAnchorY(), 0, false);
	}

	public static void drawBackdropAndIcon() {

		world.guiSprites.setFrame(4);
		world.guiSprites.drawAt(120 - world.guiSprites.getAnchorX(), 160
				- world.guiSprites.getAnchorY(), 0, false);

		world.guiBank.getImage(176);
		CanvasPainter.screenGraphics.drawImage(world.guiBank.currentImage, 120, 315, 33); // 底下信息
	}

	/**
	 * Adds up character widths in CanvasPainter.font. A delimiter or newline ends the line and is
	 * dropped. When the width passes maxWidth, the line ends before the current character, which
	 * starts the next line. Example: "ab|cd" with '|' gives "ab" and "cd". Empty text gives one
	 * empty line. Callers draw in the same font, so the measured widths match the drawn text.
	 */
	public static String[] wrapText(String text, char delimiter,int maxWidth) {
		int charIndex = 0;
		int lineWidth = 0;
		int lineStart = 0;

		int textLen = text.length();

		if (lineBuffer == null) {
			lineBuffer = new Vector();
		}

		lineBuffer.removeAllElements();

		for (charIndex = 0; charIndex < textLen; charIndex++) {
			char currentChar = text.charAt(charIndex);

			lineWidth += CanvasPainter.font.charWidth(currentChar);

			if (currentChar == delimiter || currentChar == 0xA) {
				lineBuffer.addElement(text.substring(lineStart, charIndex));
				lineStart = charIndex + 1;
				lineWidth = 0;
			} else if (lineWidth > maxWidth) {
				lineBuffer.addElement(text.substring(lineStart, charIndex));
				lineStart = charIndex;
				lineWidth = CanvasPainter.font.charWidth(currentChar);
			}
		}

		// The remainder is always added, so text ending in a delimiter ends with an empty line.
		lineBuffer.addElement(text.substring(lineStart, charIndex));

		String[] result = new String[lineBuffer.size()];

		for (int i = 0; i < result.length; i++) {
			result[i] = (String) lineBuffer.elementAt(i);
		}

		lineBuffer.removeAllElements();
		lineBuffer = null;

		System.gc();

		return result;
	}

	/**
	 * Mode 0 starts at step 5 for paintCurtain's countdown, and mode 1 starts at step 0 for its
	 * count up; any other mode sets curtainMode but leaves the step as it was.
	 */
	public final void startCurtain(int mode) {
		GameScreen s = this;
		s.curtainMode = mode;

		switch (mode) {
		case 0:
			s.curtainStep = 5;
			break;

		case 1:
			s.curtainStep = 0;
			break;
		}
	}

	/**
	 * Event 2 pauses the world; event 1 and any other value do nothing.
	 */
	public static void handleVisibility(int event) {
		switch (event) {
		case 1:
			return;

		case 2:
			world.pauseOnShow();
			return;
		}
	}

	static {
		sceneChanged = true;
		pendingSceneId = -1;
		previousSceneId = -1;
		// These use MIDP's system face, plain style, and the small, medium and large sizes.
		smallFont = Font.getFont(0, 0, 8);
		mediumFont = Font.getFont(0, 0, 0);
		largeFont = Font.getFont(0, 0, 16);
		lineBuffer = null;
		modeFlag = 0;
		// Ten palettes, each built from two int arrays of equal length.
		palettes = new Palette[]{
				new Palette(new int[] { 10812, 4892 },
						new int[] { 4194424, 1900854 }),
						new Palette(new int[] { 10812, 4892 },
								new int[] { 7209472, 2098176 }),
								new Palette(new int[] { 10812, 4892 },
										new int[] { 5719296, 2233344 }),
										new Palette(new int[] { 10812, 4892 },
												new int[] { 10812, 4892 }),
												new Palette(new int[] { 13801612,
														12615272, 10444872, 3350545,
														2233356, 12744801, 5189145,
														7356715, 16777215, 15587540,
														14528425, 12476762, 12022878,
														14596261, 9795156, 8415526,
														13938587, 7347457, 12228214,
														9339740 }, new int[] { 7853031,
														5093082, 3052217, 468285,
														334632, 3908550, 605535,
														1466757, 16777215, 13430260,
														10085100, 3985628, 3645126,
														10865630, 5534613, 2506112,
														10207444, 87152, 7772858,
														6055822 }),
														new Palette(new int[] { 15990780,
																13565948, 10746623 },
																new int[] { 16770269, 16758912,
														16687433 }),
														new Palette(new int[] { 14662778,
																11829567, 8477741, 16114354 },
																new int[] { 14414586, 5102569,
														3451073, 16449277 }),
														new Palette(new int[] { 4797440,
																16231256, 10713404, 10053415,
																8609326, 7819559, 14927719 },
																new int[] { 2257057, 11201267,
														6472678, 5102567, 6538471,
														864344, 15596025 }),
														new Palette(new int[] { 14662778,
																11829567, 8477741, 16114354 },
																new int[] { 14397096, 10044214,
														5188884, 15785179 }),
														new Palette(new int[] { 4797440,
																16231256, 10713404, 10053415,
																8609326, 7819559, 14927719 },
																new int[] { 8073763, 15971242,
														15107426, 12937053, 15173219,
														5780749, 16379373 }) };
	}

}
