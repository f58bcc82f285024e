import javax.microedition.lcdui.Graphics;

/**
 * A short animation played once at a spot in the world, such as the sparkle of a picked bonus.
 * Held and driven by {@link Effects}.
 */
final class Effect {

	/** The sheet every effect is drawn from. */
	private static final int SHEET = 23;
	/** The effect's picture. */
	private final Sprite sprite;
	/** The animation {@link #start()} plays. */
	private final int animation;
	/** The position in world pixels. */
	private int x, y;
	/** True from {@link #start()} until the animation ends or {@link #stop()}. */
	private boolean running;

	/**
	 * @param animation
	 *            the animation of sheet 23 the effect plays
	 */
	Effect(int animation) {
		this.animation = animation;
		sprite = new Sprite(SHEET, '\0');
	}

	/**
	 * Sets the position.
	 * 
	 * @param x
	 *            world x in pixels
	 * @param y
	 *            world y in pixels
	 */
	void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
	}

	/** Plays the animation from its first frame. */
	void start() {
		sprite.setAnimation(animation);
		running = true;
	}

	/** Stops the effect; it is no longer drawn. */
	void stop() {
		running = false;
	}

	/** @return true until the animation has ended or the effect was stopped */
	boolean isRunning() {
		return running;
	}

	/** Steps the animation one tick; the effect ends when the animation does. */
	void update() {
		sprite.update();
		running = sprite.playing;
	}

	/**
	 * Draws the current frame at the position plus the camera shift.
	 * 
	 * @param g
	 *            the graphics to draw on
	 * @param camX
	 *            added to x
	 * @param camY
	 *            added to y
	 */
	void draw(Graphics g, int camX, int camY) {
		sprite.draw(g, x + camX, y + camY);
	}
}
