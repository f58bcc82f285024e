import javax.microedition.lcdui.Graphics;

/**
 * A gadget of the level, switched by the button slot of its type: 0 jump pad, 1 lift, 2 left
 * arrow, 3 right arrow, 4 block. An actor is on when buttonEnabled[type] != inverted. Type -1 is
 * the level's own ground, the tiles of the level map.
 */
public final class Actor {
	/** Lifts and blocks of the loaded level. */
	static Actor[] movers;
	static Actor[] platforms;
	/** True while the freeze trap runs: no actor moves or switches. */
	static boolean frozen;
	/** True while time is stopped: lifts stand still. */
	static boolean timeStopped;
	/** Lift speed in pixels a tick. */
	private static final int LIFT_SPEED = 2;
	/** Blocks: out at the start of a run when on. */
	boolean startOn;
	/** Works the other way round: on while its button is off. */
	boolean inverted;
	/** A block that switches only once a run. */
	boolean limited;
	/** This tick's movement of a lift. */
	int dx, dy;
	private int type;
	/** Position: the record's, and the current one of a lift. */
	private Vec2 anchor;
	private int x, y;
	/** Size in pixels of a block. */
	private int width, height;
	/** Lift path ends and the end it heads for. */
	private int[] endX = new int[2];
	private int[] endY = new int[2];
	private int target;
	/** The button state the actor follows, and whether a limited block has switched. */
	private boolean buttonOn = true;
	private boolean switched;
	private Sprite sprite;

	/**
	 * @param type
	 *            the actor's type, and the button slot that switches it
	 * @param param
	 *            the record's size index, read by GameScreen
	 */
	Actor(int type, int param) {
		this.type = type;
		if (type == 1) {
			sprite = new Sprite(24, '\0');
		} else if (type >= 0 && type != 4) {
			sprite = new Sprite(2, '\0');
		}
	}

	/** @return the type */
	int getType() {
		return type;
	}

	/** Places the actor at the record's position. */
	void setPosition(int px, int py) {
		anchor = new Vec2(px, py);
		x = px;
		y = py;
	}

	/** @return the record's position */
	Vec2 getAnchor() {
		return anchor;
	}

	/** Sets a block's size in tiles. */
	void setRange(int w, int h) {
		width = w * 24;
		height = h * 24;
	}

	/** Sets a lift's path ends. */
	void setPath(int x1, int y1, int x2, int y2) {
		endX[0] = x1;
		endY[0] = y1;
		endX[1] = x2;
		endY[1] = y2;
	}

	/** Puts a lift back at its start for a new run. */
	void resetPath() {
		x = anchor.getX();
		y = anchor.getY();
		target = 0;
		buttonOn = true;
	}

	/** Puts a block back in its start state for a new run. */
	void resetPlatform() {
		buttonOn = true;
		switched = false;
	}

	/**
	 * Follows the button unless frozen; a limited block follows it only once.
	 * 
	 * @return true when the actor is on
	 */
	boolean isOn(boolean[] buttonEnabled) {
		if (!frozen && buttonEnabled[type] != buttonOn && !(limited && switched)) {
			buttonOn = buttonEnabled[type];
			switched = true;
		}
		return buttonOn != inverted;
	}

	/** @return true when a block is out, solid */
	private boolean isOut(boolean[] buttonEnabled) {
		return startOn == isOn(buttonEnabled);
	}

	/** Moves the lifts that are on and switches the blocks, one tick. */
	static void updateAll(boolean[] buttonEnabled) {
		for (int i = 0; i < movers.length; i++) {
			movers[i].moveLift(buttonEnabled);
		}
		for (int i = 0; i < platforms.length; i++) {
			platforms[i].isOn(buttonEnabled);
		}
	}

	/** Moves a lift one step toward the end it heads for, turning back there. */
	private void moveLift(boolean[] buttonEnabled) {
		dx = 0;
		dy = 0;
		if (!isOn(buttonEnabled) || frozen || timeStopped) {
			return;
		}
		dx = Math.max(-LIFT_SPEED, Math.min(LIFT_SPEED, endX[target] - x));
		dy = Math.max(-LIFT_SPEED, Math.min(LIFT_SPEED, endY[target] - y));
		x += dx;
		y += dy;
		if (x == endX[target] && y == endY[target]) {
			target ^= 1;
		}
	}

	/**
	 * @return true when the actor is solid somewhere in the rectangle (right and bottom excluded):
	 *         the ground's tiles, a lift, or a block that is out
	 */
	boolean blocks(int left, int top, int right, int bottom, boolean[] buttonEnabled) {
		if (type == -1) {
			return TileMap.level.isSolid(left, top, right, bottom);
		}
		if (type == 1) {
			return left < x + 24 && x - 24 < right && top < y && y - 12 < bottom;
		}
		return type == 4 && left < x + width && x < right && top < y + height && y < bottom
				&& isOut(buttonEnabled);
	}

	/**
	 * @return true when the point lies on the tile of a jump pad or arrow
	 */
	boolean covers(int px, int py) {
		return px >= x - 12 && px < x + 12 && py > y - 24 && py <= y;
	}

	/** Draws the actor when it lies in the visible rectangle left, top to right, bottom. */
	void draw(Graphics g, int camX, int camY, boolean[] buttonEnabled, int left, int top, int right,
			int bottom) {
		if (type == -1) {
			TileMap.level.paint(g);
		} else if (type == 4) {
			if (isOut(buttonEnabled) && x < right && x + width > left && y < bottom && y + height > top) {
				for (int ty = 0; ty < height; ty += 24) {
					for (int tx = 0; tx < width; tx += 24) {
						g.drawRegion(TileMap.tileCache, 24, 0, 24, 24, 0, x + tx + camX, y + ty + camY,
								Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		} else if (x + 24 > left && x - 24 < right && y > top && y - 24 < bottom) {
			int off = isOn(buttonEnabled) ? 0 : 1;
			sprite.setFrame(0, type == 1 ? off : type * 2 + off);
			sprite.draw(g, x + camX, y + camY);
		}
	}
}
