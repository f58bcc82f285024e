import javax.microedition.lcdui.Graphics;

/**
 * The fixed set of effects: [0] the bonus pick-up, [7] the score-screen sparkle (animation 1 of
 * sheet 23), the others animation 0.
 */
final class Effects {

	/** Every effect, created when the class loads. */
	static final Effect[] effects = new Effect[8];

	static {
		for (int i = 0; i < effects.length; i++) {
			effects[i] = new Effect(i == 7 ? 1 : 0);
		}
	}

	/** Steps every running effect one tick. */
	static void update() {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].isRunning()) {
				effects[i].update();
			}
		}
	}

	/**
	 * Draws every running effect.
	 * 
	 * @param g
	 *            the graphics to draw on
	 * @param camX
	 *            added to each effect's x
	 * @param camY
	 *            added to each effect's y
	 * @param advance
	 *            true to also step each drawn effect one tick
	 */
	static void draw(Graphics g, int camX, int camY, boolean advance) {
		for (int i = 0; i < effects.length; i++) {
			if (effects[i].isRunning()) {
				effects[i].draw(g, camX, camY);
				if (advance) {
					effects[i].update();
				}
			}
		}
	}

	/** Stops every effect. */
	static void clear() {
		for (int i = 0; i < effects.length; i++) {
			effects[i].stop();
		}
	}
}
