/**
 * The limits of the level world: the player turns around at left and right, and falls out below
 * bottom.
 */
public final class WorldBounds {
	/** Limits in pixels. */
	static int left, right, bottom;

	/** Sets the limits for the loaded level. */
	static void setup(int leftX, int rightX, int bottomY) {
		left = leftX;
		right = rightX;
		bottom = bottomY;
	}
}
