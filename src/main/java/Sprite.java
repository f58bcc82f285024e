import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated picture drawn from a sprite sheet held by {@link SpriteCache}: every frame of every
 * animation lies in one strip, animation 0's frames first, each frame the same size.
 */
final class Sprite {

	/** The sheet id. */
	int id;
	/** The current animation. */
	int animation;
	/** The current frame within the animation. */
	int frame;
	/** True while {@link #update()} advances the frames. */
	boolean playing;
	/**
	 * The sheet's header: frame width, frame height, offset x, offset y, animation count, then the
	 * frame count and loop flag of each animation.
	 */
	private int[] header;
	/** The sheet's frame strip. */
	private Image strip;

	/**
	 * Takes sheet <code>id</code> from the cache (loading it on first use) and starts animation 0.
	 * 
	 * @param id
	 *            the sheet id, 0..24
	 * @param unused
	 *            not used
	 */
	Sprite(int id, char unused) {
		this.id = id;
		header = SpriteCache.load(id);
		strip = SpriteCache.images[id];
		setAnimation(0);
	}

	/**
	 * Plays an animation from its first frame.
	 * 
	 * @param a
	 *            the animation
	 */
	void setAnimation(int a) {
		animation = a;
		frame = 0;
		playing = true;
	}

	/**
	 * Shows one frame, stopped.
	 * 
	 * @param frame
	 *            the frame within the animation
	 * @param animation
	 *            the animation
	 */
	void setFrame(int frame, int animation) {
		this.animation = animation;
		this.frame = frame;
		playing = false;
	}

	/**
	 * One tick: while playing, goes to the next frame. A looping animation starts over after its
	 * last frame; a play-once animation stays on its last frame and stops.
	 */
	void update() {
		if (playing) {
			int count = header[5 + animation * 2];
			if (++frame >= count) {
				if (header[6 + animation * 2] == 1) {
					frame = 0;
				} else {
					frame = count - 1;
					playing = false;
				}
			}
		}
	}

	/**
	 * Draws the current frame with its top left at the point plus the sheet's offset. A frame index
	 * beyond the animation's length wraps around.
	 * 
	 * @param g
	 *            the graphics to draw on
	 * @param x
	 *            the point's x
	 * @param y
	 *            the point's y
	 */
	void draw(Graphics g, int x, int y) {
		int index = frame % header[5 + animation * 2];
		for (int a = 0; a < animation; a++) {
			index += header[5 + a * 2];
		}
		g.drawRegion(strip, index * header[0], 0, header[0], header[1], 0, x + header[2], y + header[3],
				Graphics.TOP | Graphics.LEFT);
	}

	/** @return the frame width */
	int getWidth() {
		return header[0];
	}

	/** @return the frame height */
	int getHeight() {
		return header[1];
	}

	/** @return the x offset of a frame's top left from the drawing point */
	int getOffsetX() {
		return header[2];
	}

	/** @return the y offset of a frame's top left from the drawing point */
	int getOffsetY() {
		return header[3];
	}

	/**
	 * @param anim
	 *            the animation
	 * @param frame
	 *            the frame
	 * @return that frame's width (every frame of a sheet has the same size)
	 */
	int frameWidth(int anim, int frame) {
		return header[0];
	}

	/**
	 * @param anim
	 *            the animation
	 * @param frame
	 *            the frame
	 * @return that frame's height (every frame of a sheet has the same size)
	 */
	int frameHeight(int anim, int frame) {
		return header[1];
	}

	/** Drops this sprite's hold on its sheet; the sprite is not drawn after. */
	void release() {
		header = null;
		strip = null;
	}
}
