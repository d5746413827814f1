/** The running level's progress: bonus, tutorial lesson, its end and the counters of its events. */
public final class Progress {
    /** Bonus points earned in the level (shown by the result screen). */
    public static int bonus;
    /** A tutorial lesson runs. */
    public static boolean tutorial;
    /** The level's scene is done: the level ends with the result screen. */
    static boolean done;
    /** Triggers' counters of the running level: {event, value}. */
    static int[][] counters;

    /** A level starts: nothing earned or counted yet. */
    static void start() {
        bonus = 0;
        tutorial = false;
        done = false;
        counters = null;
        LevelProgress.prepare();
    }

    /**
     * Saves the level's state. Triggers' save(-1, 0, {0}): the running level (-1) reached its
     * end (checkpoint 0): it is finished and the next level opens.
     */
    public static void save(int level, int checkpoint, int[] data) {
        if (level < 0) {
            level = Player.getLevel();
        }
        done = true;
        if (level >= 0) {
            LevelProgress.finish(level);
        }
    }

    public static void saveCounter(int value, int event) {
        for (int i = 0; counters != null && i < counters.length; i++) {
            if (counters[i][0] == event) {
                counters[i][1] = value;
                return;
            }
        }
        int[][] extended = new int[counters == null ? 1 : counters.length + 1][];
        for (int i = 0; i < extended.length - 1; i++) {
            extended[i] = counters[i];
        }
        extended[extended.length - 1] = new int[]{event, value};
        counters = extended;
    }
}
