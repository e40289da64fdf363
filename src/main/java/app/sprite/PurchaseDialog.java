package app.sprite;

import javax.microedition.lcdui.Graphics;

import app.billing.SmsGateway;
import app.core.canvas.CanvasPainter;

/**
 * The activation offer, drawn over the screen while it is shown. Confirm (-5, -6, 53) sends
 * one activation message through the SMS gateway; -7 closes the offer. When the messages the
 * offer asks for have been sent, the game is activated (GameScreen.musicEnabled) and saved.
 * While shown, the keys belong to the dialog.
 */
public final class PurchaseDialog {
	/** Activation messages sent so far (record code 961). */
	public static int sentCount;
	/** Messages the activation offer (kind 1) asks for: "需发送2条短信". */
	private static final int REQUIRED = 2;

	private GameScreen engine;
	private boolean shown;
	private int kind;
	private String[] lines;
	private String status;

	public PurchaseDialog(GameScreen engine) {
		this.engine = engine;
	}

	public final void showMessage(String message, int kind) {
		this.kind = kind;
		// 200-pixel lines fit the box: the text starts at x 20 inside a fill from x 10 to 230.
		lines = GameScreen.wrapText(message, '|', 200);
		status = null;
		shown = true;
		// Clears pending input so a key already pressed is not taken as a reply.
		CanvasPainter.resetInput();
	}

	/** Called each frame after the scene is painted: keys, then the dialog over the scene. */
	public final void update() {
		handleKeys();
		if (shown) {
			draw(CanvasPainter.screenGraphics);
		}
	}

	/** Takes this frame's key while the dialog is shown, so the scene below does not see it. */
	public final void handleKeys() {
		if (!shown) {
			return;
		}

		switch (CanvasPainter.keyCode) {
		case -5:
		case -6:
		case 53:
			// A failed send counts nothing and keeps the dialog open; the status appears as an
			// extra red line.
			if (!SmsGateway.send(kind)) {
				status = "短信发送失败，请稍后再试。";
				break;
			}
			sentCount++;
			// Example: the second successful send of kind 1 makes sentCount 2 and closes the
			// offer.
			if (kind == 1 && sentCount >= REQUIRED) {
				GameScreen.musicEnabled = true;
				shown = false;
			} else {
				engine.promptPurchase(kind);
			}
			// Saved after every successful send, not only on activation.
			GameScreen.saveSettings();
			break;
		case -7:
			shown = false;
			break;
		}
		// Runs for every key while the dialog is shown, so no key reaches the scene.
		CanvasPainter.resetInput();
	}

	private void draw(Graphics g) {
		int lineHeight = CanvasPainter.fontHeight + 2;
		int count = lines.length + (status == null ? 0 : 1);
		int height = count * lineHeight + 20;
		// Centred on y 160. For example, three lines with fontHeight 14 give a height of 68 and a
		// top of 126.
		int top = 160 - height / 2;

		g.setClip(0, 0, 240, 320);
		g.setColor(16777215);
		g.fillRect(10, top, 220, height);
		g.setColor(6559242);
		// One pixel smaller than the fill, so the border stays inside it.
		g.drawRect(10, top, 219, height - 1);
		g.setFont(CanvasPainter.font);
		for (int i = 0; i < lines.length; i++) {
			g.drawString(lines[i], 20, top + 10 + i * lineHeight, Graphics.LEFT | Graphics.TOP);
		}
		if (status != null) {
			g.setColor(16711680);
			g.drawString(status, 20, top + 10 + lines.length * lineHeight, Graphics.LEFT | Graphics.TOP);
		}

		engine.uiRenderer.drawLeftSoftKey(g);
		engine.uiRenderer.drawRightSoftKey(g);
	}
}
