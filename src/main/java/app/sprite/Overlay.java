package app.sprite;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.canvas.CanvasPainter;
import app.map.SpriteCache;

/**
 * The shell overlay of GameScreen: the splash picture, the in-game title menu, the settings
 * screen and the soft-key labels drawn over menus and dialogs. The icons are loaded by
 * GameScreen (gui_pic 53-58, loading step 2).
 */
public final class Overlay {
	/**
	 * Set once here; the settings screen uses it to close the pause-menu sub-screen.
	 */
	private GameScreen engine;
	public Image menuIcon;
	public Image titleIcon;
	public Image cursorIcon;
	public Image bgIcon;
	public Image buttonIcon;
	public Image frameIcon;
	/** Blink step of the overlay, 0..7. */
	public int animStep;

	public Overlay(GameScreen engine) {
		this.engine = engine;
	}

	public final void resetAnim() {
		animStep = 0;
	}

	public final void beginScene() {
		resetAnim();
	}

	// Nothing of the overlay has to change after a scene is entered.
	public final void endScene() {
	}

	/** Splash picture: the title icon in the middle of the white screen. */
	public final void drawSplash() {
		// Uses CanvasPainter.screenGraphics directly, so the splash needs no Graphics argument.
		CanvasPainter.screenGraphics.drawImage(titleIcon, 120, 130,
				Graphics.HCENTER | Graphics.VCENTER);
	}

	// Drawn after every scene; the scenes draw their own frames, so nothing is added.
	public final void drawFrame() {
	}

	// The window (gui frame 24) is drawn by the caller; nothing is added beneath the page.
	public final void drawBase(Graphics g) {
	}

	/** Over the help and about pages: the right soft key leaves them. */
	public final void drawTop(Graphics g) {
		drawRightSoftKey(g);
	}

	public final void drawLeftSoftKey(Graphics g) {
		drawKey(g, "确定", 6, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawRightSoftKey(Graphics g) {
		drawKey(g, "返回", 234, Graphics.RIGHT | Graphics.TOP);
	}

	public final void drawYesKey(Graphics g) {
		drawKey(g, "是", 6, Graphics.LEFT | Graphics.TOP);
	}

	public final void drawNoKey(Graphics g) {
		drawKey(g, "否", 234, Graphics.RIGHT | Graphics.TOP);
	}

	/**
	 * Every soft-key label shares the row at y 301; left labels anchor at x 6 and right labels end
	 * at x 234.
	 */
	private static void drawKey(Graphics g, String label, int x, int anchor) {
		g.setFont(CanvasPainter.font);
		GameScreen.drawOutlinedString(g, label, x, 301, anchor, 16777215, 147813);
	}

	/**
	 * In-game title (GameScreen2 state 0). On a first play only the prompt blinks; otherwise
	 * the two choices continue / new game, the cursor at engine.menuIndex. The new-game
	 * confirmation dialog is drawn over it while it is open.
	 */
	public final void drawTitle(Graphics g) {
		GameScreen2 world = GameScreen.world;

		GameScreen.drawBackdrop();
		g.drawImage(titleIcon, 120, 110, Graphics.HCENTER | Graphics.VCENTER);
		g.setFont(CanvasPainter.font);

		if (world.firstPlay) {
			// The prompt shows on steps 0 to 3 and hides on 4 to 7, so it blinks with an
			// eight-frame period.
			if (animStep < 4) {
				GameScreen.drawOutlinedString(g, "按确定键开始游戏", 120, 210,
						Graphics.HCENTER | Graphics.TOP, 16777215, 147813);
			}
		} else {
			String[] items = { "继续游戏", "新游戏" };
			for (int i = 0; i < 2; i++) {
				GameScreen.drawOutlinedString(g, items[i], 120, 200 + i * 32,
						Graphics.HCENTER | Graphics.TOP,
						i == engine.menuIndex ? 16776960 : 16777215, 147813);
			}
			// The cursor's right edge sits at x 66, centred on the selected line: for menuIndex 1
			// its centre is 232 + fontHeight / 2.
			g.drawImage(cursorIcon, 66, 200 + engine.menuIndex * 32
					+ CanvasPainter.fontHeight / 2, Graphics.RIGHT | Graphics.VCENTER);
		}

		drawLeftSoftKey(g);
		drawRightSoftKey(g);
		// Parsed as (animStep + 1) & 7, so step 7 wraps to 0.
		animStep = animStep + 1 & 7;

		// Drawn last so the dialog covers the menu and the soft keys.
		if (world.dialogShown) {
			world.drawDialog(g, "", true, true);
		}
	}

	/**
	 * Settings screen (scene 13, and option 1 of the pause menu). Its one setting is the sound,
	 * CanvasPainter.soundLevel (1 on, 0 off): confirm, left or right toggles it, and turning it
	 * off stops the sound playing. The right soft key leaves: from the pause menu it ends the
	 * sub-screen here; scene 13 returns to the main menu in GameScreen.
	 */
	public final void drawSettings(Graphics g) {
		SpriteCache gui = GameScreen.world.guiSprites;

		GameScreen.drawBackdrop();
		gui.setFrame(24);
		// Subtracting the anchor puts frame 24's anchor point at 120, 160.
		gui.drawAt(120 - gui.getAnchorX(), 160 - gui.getAnchorY(), 0, false);

		g.setFont(CanvasPainter.font);
		g.setColor(6559242);
		g.drawString("游戏设置", 120, 112, Graphics.HCENTER | Graphics.TOP);
		g.drawString(CanvasPainter.soundLevel > 0 ? "声音：开" : "声音：关", 120, 160,
				Graphics.HCENTER | Graphics.TOP);
		g.drawImage(cursorIcon, 76, 160 + CanvasPainter.fontHeight / 2,
				Graphics.RIGHT | Graphics.VCENTER);

		drawLeftSoftKey(g);
		drawRightSoftKey(g);

		// All of the listed codes toggle the one setting; there is no separate on or off choice.
		switch (CanvasPainter.keyCode) {
		case -5:
		case -6:
		case 53:
		case -3:
		case 52:
		case -4:
		case 54:
			// Any positive level becomes 0, and 0 becomes 1.
			CanvasPainter.soundLevel = CanvasPainter.soundLevel > 0 ? 0 : 1;
			// Only turning the sound off acts on playback; turning it on starts nothing here.
			if (CanvasPainter.soundLevel == 0) {
				CanvasPainter.stopSound();
			}
			break;
		case -7:
			// This key only closes the pause-menu sub-screen; any other code does nothing.
			engine.subScreenOpen = false;
			break;
		}
	}
}
