/** The per-level secret items: one collected flag per level (Achievements). */
public final class Catalog {

    public static int getCount() {
        return LevelData.count();
    }

    /** Whether the level's secret item was collected. */
    public static boolean contains(int level) {
        // Levels outside 0 to count - 1, negative or past the last, count as not collected.
        return level >= 0 && level < getCount() && Achievements.isCollected(level);
    }
}
