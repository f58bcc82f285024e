import javax.microedition.lcdui.Graphics;

/**
 * The walker. He walks by himself in his direction, falls, lands and turns around at walls and at
 * the world's bounds; the user only switches the gadgets. His position is the point between his
 * feet, in fixed point: the anchor that triggers are hit at.
 */
public final class Player {
	/** Half the body width and the body height, in pixels. */
	private static final int HALF_WIDTH = 6;
	private static final int HEIGHT = 24;
	/** Gravity a tick, the fastest fall, and the jump speeds, all pixels << 10. */
	private static final int GRAVITY = 512;
	private static final int MAX_FALL = 12 << 10;
	private static final int JUMP = 7 << 10;
	private static final int HIGH_JUMP = 10 << 10;
	/** Where a run starts: the record's position and direction. */
	private static int spawnX, spawnY, spawnDirection;
	/** Walks twice as fast. */
	boolean speedUp;
	/** Jumps higher. */
	boolean boosted;
	/** Hops whenever he lands. */
	boolean jumping;
	/** Takes bonuses from further. */
	boolean magnetic;
	/** Ignores bumpers. */
	boolean shielded;
	/** False while a teleporter carries him: he does not move. */
	boolean controllable = true;
	/** True while he stands on something. */
	boolean landed;
	Sprite sprite = new Sprite(0, '\0');
	private Vec2 position = new Vec2();
	private Vec2 center = new Vec2();
	/** 1 walks right, -1 left. */
	private int direction;
	/** Vertical speed, pixels << 10, down is positive. */
	private int speedY;
	/** What he stands on. */
	private Actor ground;
	/** The bumper touched this tick and the one touched the tick before. */
	private Trigger contact;
	private Trigger lastContact;
	/** The actors and buttons of the running update. */
	private Actor[] actors;
	private boolean[] buttonEnabled;

	/** Places the player at the record's position; left is his start direction. */
	void init(int x, int y, boolean left) {
		spawnX = x;
		spawnY = y;
		spawnDirection = left ? -1 : 1;
		spawn();
	}

	/** Puts the player where the level's runs start. */
	void spawn() {
		position.set(spawnX, spawnY);
		direction = spawnDirection;
		speedY = 0;
	}

	/** Clears the power-ups and the state of a run. */
	void reset() {
		speedUp = false;
		boosted = false;
		jumping = false;
		magnetic = false;
		shielded = false;
		controllable = true;
		landed = false;
		speedY = 0;
		ground = null;
		contact = null;
		lastContact = null;
		sprite.setAnimation(0);
	}

	/** One tick: rides the lift he stands on, walks, turns, falls or lands, and uses the gadgets. */
	void update(int ticks, Actor[] actors, boolean[] buttonEnabled) {
		if (!controllable) {
			return;
		}
		this.actors = actors;
		this.buttonEnabled = buttonEnabled;
		if (ground != null) {
			position.add(ground.dx << 10, ground.dy << 10);
		}
		int x = position.getX();
		int y = position.getY();
		int nextX = x + direction * (speedUp ? 4 : 2);
		// On the ground he steps up a ledge of at most half a tile, such as a lift's edge.
		int rise = 0;
		while (landed && rise < HEIGHT / 2 && solidAt(nextX, y - HEIGHT - rise, y - rise) != null) {
			rise++;
		}
		if (nextX - HALF_WIDTH < WorldBounds.left || nextX + HALF_WIDTH > WorldBounds.right
				|| solidAt(nextX, y - HEIGHT - rise, y - rise) != null) {
			direction = -direction;
		} else {
			x = nextX;
			y -= rise;
			position.y -= rise << 10;
		}
		position.x = x << 10;
		fall(x, y);
		for (int i = 0; i < actors.length; i++) {
			Actor actor = actors[i];
			int type = actor.getType();
			if ((type == 0 || type == 2 || type == 3) && actor.covers(x, position.getY())
					&& actor.isOn(buttonEnabled)) {
				if (type == 2) {
					direction = -1;
				} else if (type == 3) {
					direction = 1;
				} else if (landed) {
					jump();
				}
			}
		}
		if (landed && jumping) {
			jump();
		}
		animate(direction > 0 ? 1 : 2);
	}

	/** Moves down or up by the vertical speed, pixel by pixel, stopping on ground or at a ceiling. */
	private void fall(int x, int y) {
		speedY = Math.min(speedY + GRAVITY, MAX_FALL);
		int targetY = (position.y + speedY) >> 10;
		landed = false;
		ground = null;
		if (y >= WorldBounds.bottom + HEIGHT) {
			speedY = 0;
			return;
		}
		while (true) {
			Actor obstacle = speedY >= 0 ? solidAt(x, y, y + 1) : solidAt(x, y - HEIGHT - 1, y - HEIGHT);
			if (obstacle != null) {
				landed = speedY >= 0;
				ground = landed ? obstacle : null;
				speedY = 0;
				position.y = y << 10;
				return;
			}
			if (y == targetY) {
				break;
			}
			y += speedY >= 0 ? 1 : -1;
		}
		position.y += speedY;
	}

	/** Leaves the ground with the jump speed. */
	private void jump() {
		speedY = -(boosted ? HIGH_JUMP : JUMP);
		landed = false;
		ground = null;
	}

	/** @return the first actor solid in the body's columns at x between top and bottom */
	private Actor solidAt(int x, int top, int bottom) {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].blocks(x - HALF_WIDTH, top, x + HALF_WIDTH, bottom, buttonEnabled)) {
				return actors[i];
			}
		}
		return null;
	}

	/** Plays the given animation, one frame a call. */
	void animate(int animation) {
		if (sprite.animation != animation) {
			sprite.setAnimation(animation);
		} else {
			sprite.update();
		}
	}

	/** Stops the vertical movement. */
	void halt() {
		speedY = 0;
	}

	/** Places the player, in pixels. */
	void setPosition(int x, int y) {
		position.set(x, y);
	}

	/** @return the point between his feet */
	Vec2 getAnchor() {
		return position;
	}

	/** @return the point between his feet, where he leaves the map below */
	Vec2 getFeet() {
		return position;
	}

	/** @return the point a teleporter moves him by */
	Vec2 getOrigin() {
		return position;
	}

	/** @return the middle of his body */
	Vec2 getCenter() {
		center.set(position.getX(), position.getY() - HEIGHT / 2);
		return center;
	}

	/** Starts the contacts of a tick: a bumper turns him once a contact. */
	void prepareContacts() {
		lastContact = contact;
		contact = null;
	}

	/** A bumper touches him: he turns around when the contact begins, unless shielded. */
	void touch(Trigger bumper) {
		if (bumper != lastContact && !shielded) {
			direction = -direction;
		}
		contact = bumper;
	}

	/** @return true when he stands on the ground after the finish */
	boolean hasFinished() {
		return landed;
	}

	void draw(Graphics g, int camX, int camY) {
		sprite.draw(g, position.getX() + camX, position.getY() + camY);
	}

	/** Lets go of the sprite. */
	void release() {
		sprite.release();
	}
}
