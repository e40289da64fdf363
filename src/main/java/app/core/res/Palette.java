package app.core.res;

/**
 * A colour table: the source colours and, at the same index, the colours that replace them.
 */
public final class Palette {
	public final int[] sourceColors;
	/**
	 * Needs at least as many entries as sourceColors; entries pair up by index.
	 */
	public final int[] targetColors;

	public Palette(int[] sourceColors, int[] targetColors) {
		this.sourceColors = sourceColors;
		this.targetColors = targetColors;
	}
}
