/**
 * The static state of the level world.
 */
public final class LevelState {

	/** Clears the world's static state before play. */
	static void reset() {
		Actor.movers = null;
		Actor.platforms = null;
		Actor.frozen = false;
		Actor.timeStopped = false;
		PathNode.nodes = null;
		FreezeOverlay.setEnabled(false);
	}
}
