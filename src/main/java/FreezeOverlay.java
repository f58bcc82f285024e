import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The frost laid over the game view while the freeze trap holds: a translucent pale-blue picture
 * the size of the view above the bottom bar.
 */
final class FreezeOverlay {

	/** The height of the bar below the game view. */
	private static final int BAR_HEIGHT = 46;
	/** True while the frost is shown. */
	private static boolean enabled;
	/** The frost picture, made on first use and kept until {@link #release()}. */
	private static Image frost;

	/**
	 * Shows or hides the frost.
	 * 
	 * @param on
	 *            true to show it
	 */
	static void setEnabled(boolean on) {
		enabled = on;
	}

	/** Drops the frost picture; it is made again when next drawn. */
	static void release() {
		frost = null;
	}

	/**
	 * Draws the frost over the game view while enabled, nothing otherwise.
	 * 
	 * @param g
	 *            the graphics to draw on
	 * @param x
	 *            the view's left
	 * @param y
	 *            the view's top
	 */
	void draw(Graphics g, int x, int y) {
		if (enabled) {
			if (frost == null) {
				int width = GameCanvas.screenWidth;
				int height = GameCanvas.screenHeight - BAR_HEIGHT;
				int[] argb = new int[width * height];
				for (int i = 0; i < argb.length; i++) {
					argb[i] = 0x60C0E0FF;
				}
				frost = Image.createRGBImage(argb, width, height, true);
			}
			g.drawImage(frost, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
