/**
 * The levels' fixed data.
 */
public interface LevelData {
	/** Number of levels; GameCanvas keeps a best score for each. */
	int LEVEL_COUNT = 15;
	/** Time limit of each level, in seconds. */
	int[] TIME_LIMITS = { 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 60, 90 };
}
