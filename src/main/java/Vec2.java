/**
 * A point or vector in fixed point with 10 fraction bits: x and y hold pixels times 1024.
 */
public final class Vec2 {
	/** Coordinates, pixels << 10. */
	int x, y;

	Vec2() {
	}

	/** A vector at the given pixels. */
	Vec2(int px, int py) {
		set(px, py);
	}

	/** A copy of v. */
	Vec2(Vec2 v) {
		copy(v);
	}

	/** Sets the vector to the given pixels. */
	void set(int px, int py) {
		x = px << 10;
		y = py << 10;
	}

	/** Sets the vector to v. */
	void copy(Vec2 v) {
		x = v.x;
		y = v.y;
	}

	/** @return true when both coordinates equal v's */
	boolean equals(Vec2 v) {
		return x == v.x && y == v.y;
	}

	/** Sets the vector to a - b. */
	void sub(Vec2 a, Vec2 b) {
		x = a.x - b.x;
		y = a.y - b.y;
	}

	/** Adds fixed point amounts. */
	void add(long dx, long dy) {
		x += dx;
		y += dy;
	}

	/** @return the length, in fixed point */
	long length() {
		return (long) Math.sqrt((double) x * x + (double) y * y);
	}

	/** @return x in pixels */
	int getX() {
		return x >> 10;
	}

	/** @return y in pixels */
	int getY() {
		return y >> 10;
	}

	/** @return a fixed point value in whole units */
	static int toInt(long value) {
		return (int) (value >> 10);
	}
}
