/**
 * A node of a level's path graph, read with the map: the route from the player to the finish,
 * the ends of each lift and the link from a teleporter entrance to its exit.
 */
public final class PathNode {
	/** The nodes of the loaded level. */
	static PathNode[] nodes;
	/** Position in pixels. */
	short x, y;
	/** Indexes into nodes of the linked nodes. */
	byte[] links;
}
