package app.sprite;

import app.core.res.FrameBank;
import app.map.SpriteCache;

/**
 * Shared handles to the enemy picture bank and its sprite records, set by GameScreen's loader
 * (step 4).
 */
public final class AssetHolder {
	/**
	 * Null until that loader step has run.
	 */
	public static FrameBank frameBank;
	public static SpriteCache spriteCache;
}
