import javax.microedition.lcdui.Graphics;

/**
 * A thing the player touches, drawn by the sprite of its kind: 1 finish, 8 teleporter, 9 bumper,
 * 10 freeze, 11 checkpoint, 12 speed, 13 time stop, 14 high jump, 15 clock +20 s, 16 magnet, 17
 * slow, 18 hopping, 19 clock -20 s, 20 bonus, 21 shield. GameScreen decides what a touch does.
 * Its position is the middle of its bottom edge.
 */
public final class Trigger {
	/** How much further a magnetic player takes a bonus from, in pixels. */
	private static final int MAGNET_REACH = 48;
	Sprite sprite;
	/** False once taken. */
	boolean active;
	/** Size in pixels. */
	int height;
	private int width;
	/** A teleporter entrance's exit. */
	Trigger linked;
	private int kind;
	private int x, y;
	/** The sprite's first animation. */
	private int firstAnimation;

	/**
	 * @param flag
	 *            the record's flag, not used by triggers
	 * @param firstAnimation
	 *            the sprite's first animation
	 */
	Trigger(int kind, int x, int y, int flag, int firstAnimation) {
		this.kind = kind;
		this.x = x;
		this.y = y;
		this.firstAnimation = firstAnimation;
		sprite = new Sprite(kind, '\0');
		sprite.setAnimation(firstAnimation);
		width = sprite.getWidth();
		height = sprite.getHeight();
	}

	int getKind() {
		return kind;
	}

	int getX() {
		return x;
	}

	int getY() {
		return y;
	}

	int getCenterX() {
		return x;
	}

	int getCenterY() {
		return y - height / 2;
	}

	/** Makes the trigger ready for the first run. */
	void load() {
		active = true;
	}

	/** Makes the trigger active again with its first animation. */
	void reset() {
		active = true;
		sprite.setAnimation(firstAnimation);
	}

	/** @return true when the point px, py lies on the trigger; a magnet widens a bonus */
	boolean hits(Player player, int px, int py) {
		int reach = kind == 20 && player.magnetic ? MAGNET_REACH : 0;
		return px >= x - width / 2 - reach && px < x + width / 2 + reach && py > y - height - reach
				&& py <= y + reach;
	}

	void draw(Graphics g, int camX, int camY) {
		sprite.draw(g, x + camX, y + camY);
	}
}
